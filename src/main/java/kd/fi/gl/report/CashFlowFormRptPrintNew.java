/*
 * Supplies custom rows to a cash flow print template, using the print-core API of DataRowSet rows
 * and TextField cells. loadCustomData finds the report model of the page being printed, reads its
 * filter, and fills either the "head" source with one row of query conditions or "gl_rpt_cf_prt"
 * with one row per report line. Each line is built in order: row number, item name, and
 * local-currency amounts through the shared fobj format. After that, OriAmountRowProcessor adds
 * original-currency amounts when the filter asks for them. Rows with organisation or
 * auxiliary-group detail are then dropped according to the showorg and showassist filters.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.DateUtil;

public class CashFlowFormRptPrintNew extends AbstractPrintPlugin {

	private static final String LOCAL_CURRENCY_ID = "currencylocalid";
	private static final String YEARAMOUNT = "yearamount";
	private static final String AMOUNT = "amount";
	private static final String ORG = "org";
	private static final String ROWNUMBER = "rownumber";
	private static final String ASSGRP = "assgrp";
	private static final String SIGN = "sign";
	/**
	 * Per-user format settings shared by all rows; handleMoneyWithCur resets its symbol and
	 * precision for every row before formatting.
	 */
	private FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
	private List<DataRowSet> customDataRows;

	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {

		super.loadCustomData(evt);

		CustomDataSource dataSource = evt.getDataSource();
		// The framework's row list for this data source is kept, and both handlers append to it
		// directly, so nothing needs to be set back on the event.
		customDataRows = evt.getCustomDataRows();
		String pageId = dataSource.getPageId();
		ReportListModel listModel = getListModel(pageId);
		// When the page's view is not in the session, no rows are added.
		if (listModel == null) {
			return;
		}
		ReportQueryParam param = listModel.getReportQueryParam();
		FilterInfo filterInfo = param.getFilter();
		String dsName = dataSource.getDsName();
		switch (dsName) {
		case "head": // 查询条件
			handleHeadDataSource(customDataRows, filterInfo);
			break;
		case "gl_rpt_cf_prt": // 行数据
			try {
				// Any failure while reading or formatting rows is rethrown wrapped in
				// BOSException.
				handleRowDataSource(customDataRows, listModel, filterInfo);
			} catch (Exception exp) {
				throw new BOSException(exp);
			}
			break;
		default:
			break;
		}

	}

	private void handleRowDataSource(List<DataRowSet> dyns, ReportListModel model, FilterInfo filterInfo) {
		int count = model.getRowCount();
		// Fetches all rows, from index 0 up to the model's row count; no rows means nothing is
		// appended.
		DynamicObjectCollection ds = model.getRowData(0, count);
		if (ds == null || ds.isEmpty()) {
			return;
		}

		boolean isShowAssgrp = filterInfo.getBoolean("showassist");
		boolean isShowOrg = filterInfo.getBoolean("showorg");
		// Built once for the whole print run, so the currency lookup and formatter setup happen
		// once rather than per row.
		OriAmountRowProcessor oriAmountRowProcessor = new OriAmountRowProcessor(filterInfo);
		for (DynamicObject d : ds) {
			DataRowSet printRow = new DataRowSet();
			// Numbering follows the list size, so skipped rows leave no gaps: kept rows A and C
			// around a skipped B get 1 and 2 on an empty list.
			int rowNo = dyns.size() + 1;
			printRow.put(ROWNUMBER, new TextField(String.valueOf(rowNo)));
			handelRow(d, printRow);
			// Runs for every row, including rows the checks below then discard.
			oriAmountRowProcessor.processRow(d, printRow);
			// 按核算组织分录打印
			if (isShowOrg) {
				DynamicObject roworg = d.getDynamicObject("orgid");
				if (roworg != null) {
					continue;
				}
			}
			// 按辅助核算附表打印
			DynamicObject assgrpDyn = d.getDynamicObject(ASSGRP);
			// Rows carrying an auxiliary group are discarded only while showassist is on.
			if ((assgrpDyn != null) && isShowAssgrp) {
				continue;
			}
			dyns.add(printRow);
		}
	}

	private void handleHeadDataSource(List<DataRowSet> customDataRows, FilterInfo filterInfo) {
		try {
			String orgName = "";
			Object orgID = filterInfo.getCommFilter("parentOrg").getValue();
			// A missing organisation record leaves the org cell as an empty string.
			DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "name",
					new QFilter("id", "=", orgID).toArray());
			if (orgDyn != null) {
				orgName = orgDyn.getString("name");
			}
			DataRowSet customD = new DataRowSet();
			customD.put(ORG, new TextField(orgName));
			String bookType = filterInfo.getDynamicObject("booktype").getString("name");
			customD.put("booktype", new TextField(bookType));
			Boolean isQueryByPeriod = filterInfo.getBoolean("isquerybyperiod");
			// Period queries print the start period name; otherwise begin and end dates print with
			// "~" only if both are present.
			if (isQueryByPeriod) {
				DynamicObject beginPeriod = filterInfo.getDynamicObject("startperiod");
				if (beginPeriod != null) {
					String period = beginPeriod.getString("name");
					customD.put("period", new TextField(period));
				}
			} else {
				Date dateBegin = filterInfo.getDate("datebegin");
				Date dateEnd = filterInfo.getDate("dateend");
				// The end date is moved to the end of its day before it is formatted.
				dateEnd = parseDate(dateEnd, false);
				if (dateBegin != null && dateEnd != null) {
					customD.put("begindate", new TextField(TimeServiceHelper.formatDate(dateBegin)));
					customD.put("enddate", new TextField(TimeServiceHelper.formatDate(dateEnd)));
					customD.put(SIGN, new TextField("~"));
				}
			}
			customDataRows.add(customD);
		} catch (Exception exp) {
			throw new BOSException(exp);
		}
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

	private void handelRow(DynamicObject d, DataRowSet printRow) {
		if (d == null) {
			return;
		}
		try {
			String cashFlowItem = d.getString("name");
			if (cashFlowItem != null) {
				// Tabs in the item name become three spaces each in the printed text.
				printRow.put("name", new TextField(cashFlowItem.replace("\t", "   ")));
			}

			handleMoney(d, printRow);
		} catch (Exception e) {
			throw new BOSException(e);
		}
	}

	private void handleMoney(DynamicObject d, DataRowSet printRow) {
		// Amounts are filled only when the row has a local currency; otherwise the amount cells
		// are never added.
		DynamicObject curDynFor = d.getDynamicObject("currencylocalid");
		if (curDynFor != null) {
			handleMoneyWithCur(d, printRow, curDynFor);
		}
	}

	private void handleMoneyWithCur(DynamicObject d, DataRowSet printRow, DynamicObject curDyn) {
		int amtprecision = curDyn.getInt("amtprecision");
		String signStr = curDyn.getString(SIGN) == null ? "" : curDyn.getString(SIGN);
		fobj.getCurrencyFormat().setCurrencySymbols(signStr);
		fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
		Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
		BigDecimal amount = d.getBigDecimal(AMOUNT);
		// A zero amount leaves its cell absent instead of printing a formatted zero; yearamount
		// follows the same rule.
		if (BigDecimal.ZERO.compareTo(amount) != 0) {
			printRow.put(AMOUNT, new TextField(format.format(amount)));
		}
		BigDecimal yearAmount = d.getBigDecimal(YEARAMOUNT);
		if (BigDecimal.ZERO.compareTo(yearAmount) != 0) {
			printRow.put(YEARAMOUNT, new TextField(format.format(yearAmount)));
		}
	}

	private ReportListModel getListModel(String pageId) {
		// Looks up the view for pageId in the current session and returns its report model, or
		// null if the view is gone.
		ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			return null;
		}
		ReportList list = view.getReportList();
		return (ReportListModel) list.getReportModel();
	}

	/**
	 * 处理每一行的原币信息
	 */
	protected static class OriAmountRowProcessor {

		/**
		 * Stays false unless the constructor finds an original currency was requested; then
		 * processRow does nothing.
		 */
		private boolean enableProcessor = false;
		Format currencyFormatter = null;

		protected OriAmountRowProcessor(FilterInfo filterInfo) {
			// The processor is enabled only when isenableoriginalcurrency is on and currency holds
			// something other than empty or "basecurrency"; that value is then parsed as a
			// bd_currency id.
			boolean enableOriCurrency = filterInfo.getBoolean("isenableoriginalcurrency");
			String currencyStr = filterInfo.getString("currency");
			if (!enableOriCurrency || StringUtils.isEmpty(currencyStr) || currencyStr.equals("basecurrency")) {
				return;
			}
			enableProcessor = true;

			// 需要处理原币，获取Format对象备用
			DynamicObject curDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(currencyStr),
					"bd_currency");
			// Uses its own FormatObject instead of the outer fobj, so the per-row local-currency
			// changes never alter this formatter.
			FormatObject formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
			formatObject.getCurrencyFormat()
					.setCurrencySymbols(curDyn.getString("sign") == null ? "" : curDyn.getString("sign"));
			// Precision comes from the chosen currency's amtprecision as the minimum number of
			// fraction digits.
			formatObject.getCurrencyFormat().setMinimumFractionDigits(curDyn.getInt("amtprecision"));
			currencyFormatter = FormatFactory.get(FormatTypes.Currency).getFormat(formatObject);
		}

		private static final String ORI_BD_AMOUNT_FTAG = "amountfor";
		private static final String ORI_BD_YEAR_AMOUNT_FTAG = "yearamountfor";

		/**
		 * 处理单条记录的原币信息
		 * 
		 * @param rowDyn    包含原币信息的数据行
		 * @param targetRow 目标打印行
		 */
		protected void processRow(DynamicObject rowDyn, DataRowSet targetRow) {
			if (!enableProcessor) {
				return;
			}
			// Original amounts are written under amountfor and yearamountfor, and only when they
			// are nonzero.
			BigDecimal amountFor = rowDyn.getBigDecimal(ORI_BD_AMOUNT_FTAG);
			if (amountFor.signum() != 0) {
				targetRow.put(ORI_BD_AMOUNT_FTAG, new TextField(currencyFormatter.format(amountFor)));
			}

			BigDecimal yearAmountFor = rowDyn.getBigDecimal(ORI_BD_YEAR_AMOUNT_FTAG);
			if (yearAmountFor.signum() != 0) {
				targetRow.put(ORI_BD_YEAR_AMOUNT_FTAG, new TextField(currencyFormatter.format(yearAmountFor)));
			}
		}

	}
}
