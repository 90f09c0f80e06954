/*
 * Fills the data sources of a cash flow print template from the report page that is open in the
 * current session. customPrintDataEntities finds the page's ReportListModel through getListModel,
 * takes the query filter from it, and branches on the data source name. One source gets a blank
 * placeholder row, "head" gets a single row of query conditions, and "gl_rpt_cashflow_prt" gets
 * one text row per report row. That last path runs handleRowDataSource, handelRow, handleMoney and
 * handleMoneyWithCur, which all reuse the per-user fobj format object.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.DateUtil;

public class CashFlowFormRptPrint extends AbstractPrintServicePlugin {

	private static final String LOCAL_CURRENCY_ID = "currencylocalid";
	private static final String YEARAMOUNT = "yearamount";
	private static final String AMOUNT = "amount";
	private static final String ORG = "org";
	private static final String ROWNUMBER = "rownumber";
	private static final String ASSGRP = "assgrp";
	private static final String SIGN = "sign";
	/**
	 * Created once per plugin instance; handleMoneyWithCur overwrites its currency symbol and
	 * precision for every row before building a formatter from it.
	 */
	private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));

	@Override
	public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
		super.customPrintDataEntities(e);
		List<DynamicObject> dyns = e.getDataEntities();
		String pageId = e.getPageId();
		// If the page's view is no longer in the session, the print data is left exactly as the
		// framework passed it in.
		ReportListModel listModel = getListModel(pageId);
		if (listModel == null) {
			return;
		}
		ReportQueryParam param = listModel.getReportQueryParam();
		FilterInfo filterInfo = param.getFilter();
		String dataSource = e.getDataSourceName();
		switch (dataSource) {
		case "gl_rpt_cashflow":
			// Adds one row of a one-property type with nothing set, so this data source prints a
			// single blank row.
			DynamicObjectType customDt = new DynamicObjectType("dt");
			customDt.registerProperty("name", String.class, "", false);
			DynamicObject customD = new DynamicObject(customDt);
			dyns.add(customD);
			e.setDataEntities(dyns);
			break;
		case "head": // 查询条件
			handleHeadDataSource(e, dyns, filterInfo);
			break;
		case "gl_rpt_cashflow_prt": // 行数据
			try {
				int count = listModel.getRowCount();
				// Reads every report row, from index 0 up to the current row count; an empty or
				// missing result leaves the print rows unchanged.
				DynamicObjectCollection ds = listModel.getRowData(0, count);
				if (ds == null || ds.isEmpty()) {
					return;
				}
				handleRowDataSource(dyns, filterInfo, ds);
				e.setDataEntities(dyns);
			} catch (Exception exp) {
				throw new BOSException(exp);
			}
			break;
		default:
			break;
		}

	}

	private void handleRowDataSource(List<DynamicObject> dyns, FilterInfo filterInfo, DynamicObjectCollection ds) {
		DynamicObjectType customDt = new DynamicObjectType("gl_rpt_cashflow_prt");
		customDt.registerProperty("name", String.class, "", false);
		customDt.registerProperty(ORG, String.class, "", false);
		customDt.registerProperty(ASSGRP, String.class, "", false);
		customDt.registerProperty(ROWNUMBER, String.class, "", false);
		customDt.registerProperty(AMOUNT, String.class, "", false);
		customDt.registerProperty(YEARAMOUNT, String.class, "", false);

		boolean isShowAssgrp = filterInfo.getBoolean("showassist");
		boolean isShowOrg = filterInfo.getBoolean("showorg");
		for (DynamicObject d : ds) {
			DynamicObject printRow = new DynamicObject(customDt);
			// Numbers continue after any rows already in the list and stay consecutive, because
			// skipped rows are never added: with two existing rows and report rows A (kept), B
			// (skipped), C (kept), A gets 3 and C gets 4.
			int rowNo = dyns.size() + 1;
			printRow.set(ROWNUMBER, rowNo);
			handelRow(d, printRow);
			 // 按核算组织分录打印
			if (isShowOrg) {
				// The print row is already built here, but rows that carry an orgid are dropped
				// whenever showorg is on.
				DynamicObject roworg = d.getDynamicObject("orgid");
				if (roworg != null) {
					continue;
				}
			}
			// 按辅助核算附表打印
			DynamicObject assgrpDyn = d.getDynamicObject(ASSGRP);
			// Rows with an auxiliary group are dropped only when showassist is on; otherwise they
			// print like any other row.
			if ((assgrpDyn != null) && isShowAssgrp) {
				continue;
			}
			dyns.add(printRow);
		}
	}

	private void handleHeadDataSource(CustomPrintDataEntitiesArgs e, List<DynamicObject> dyns, FilterInfo filterInfo) {
		try {
			String orgName = "";
			// If no bos_org record matches the parentOrg filter value, the printed org stays an
			// empty string.
			Object orgID = filterInfo.getCommFilter("parentOrg").getValue();
			DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", "=", orgID).toArray());
			if (orgDyn != null) {
				orgName = orgDyn.getString("name");
			}
			DynamicObjectType customDt = null;
			// The head row uses the type supplied by the framework for this data source, not a
			// locally registered one.
			customDt = e.getDynamicObjectType();
			DynamicObject customD = new DynamicObject(customDt);
			customD.set(ORG, orgName);
			customD.set("booktype", filterInfo.getDynamicObject("booktype").getString("name"));
			Boolean isQueryByPeriod = filterInfo.getBoolean("isquerybyperiod");
			// Period queries print only the start period name; date queries print both dates with
			// the "~" sign only when both dates are set.
			if (isQueryByPeriod) {
				DynamicObject beginperiodDyn = filterInfo.getDynamicObject("startperiod");
				if (beginperiodDyn != null) {
					String beginperiod = beginperiodDyn.getString("name");
					customD.set("period", beginperiod);
				}
			} else {
				Date dateBegin = filterInfo.getDate("datebegin");
				Date dateEnd = filterInfo.getDate("dateend");
				dateEnd = parseDate(dateEnd, false);
				if (dateBegin != null && dateEnd != null) {
					customD.set("begindate", TimeServiceHelper.formatDate(dateBegin));
					customD.set("enddate", TimeServiceHelper.formatDate(dateEnd));
					customD.set(SIGN, "~");
				}
			}
			dyns.add(customD);
		} catch (Exception exp) {
			throw new BOSException(exp);
		}
		e.setDataEntities(dyns);
	}

	private Date parseDate(Date date, boolean isBeginDay) {
		if (date == null) {
			return null;
		}
		if (isBeginDay) {
			return DateUtil.makeDateOnDayStrart(date);
		} else {
			return DateUtil.makeDateOnDayEnd(date);
		}

	}

	private void handelRow(DynamicObject d, DynamicObject printRow) {
		if (d == null) {
			return;
		}
		try {
			String cashFlowItem = d.getString("name");
			if (cashFlowItem != null) {
				// Each tab becomes three spaces, so "a", a tab and "b" print as "a", three spaces
				// and "b".
				printRow.set("name", cashFlowItem.replace("\t", "   "));
			}

			handleMoney(d, printRow);
		} catch (Exception e) {
			throw new BOSException(e);
		}
	}

	private void handleMoney(DynamicObject d, DynamicObject printRow) {
		// Without a local currency on the row, both amount cells stay empty.
		DynamicObject curDynFor = d.getDynamicObject("currencylocalid");
		if (curDynFor != null) {
			handleMoneyWithCur(d, printRow, curDynFor);
		}
	}

	private void handleMoneyWithCur(DynamicObject d, DynamicObject printRow, DynamicObject curDyn) {
		int amtprecision = curDyn.getInt("amtprecision");
		String signStr = curDyn.getString(SIGN) == null ? "" : curDyn.getString(SIGN);
		fobj.getCurrencyFormat().setCurrencySymbols(signStr);
		// With amtprecision 2, an amount of 12.5 is formatted with at least two fraction digits,
		// giving 12.50 plus the user's grouping and symbol settings.
		fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
		Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
		BigDecimal amount = d.getBigDecimal(AMOUNT);
		// Zero amounts are not written, so those cells print blank instead of a formatted zero;
		// the year amount follows the same rule.
		if (BigDecimal.ZERO.compareTo(amount) != 0) {
			printRow.set(AMOUNT, format.format(amount));
		}
		BigDecimal yearAmount = d.getBigDecimal(YEARAMOUNT);
		if (BigDecimal.ZERO.compareTo(yearAmount) != 0) {
			printRow.set(YEARAMOUNT, format.format(yearAmount));
		}
	}

	private ReportListModel getListModel(String pageId) {
		// Returns the report model of the view registered under pageId in the current session, or
		// null when that view is gone.
		ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			return null;
		}
		ReportList list = view.getReportList();
		ReportListModel listModel = (ReportListModel) list.getReportModel();
		return listModel;
	}
}
