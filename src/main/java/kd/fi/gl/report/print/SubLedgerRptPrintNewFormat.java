/*
 * Prints the sub-ledger report by splitting its rows into one print page per page key built from
 * each row and its common assists. afterLoadData runs first on the main data source: it groups
 * consecutive rows with the same key, emits one row per group whose id is the group's first fseq,
 * and stores the groups and their page keys in ThreadCache. loadCustomData then receives that id
 * as the pkId of the "reporthead" and "reportlist" sources and reads the cached maps back, so both
 * callbacks must run on the same thread, in that order.
 */
package kd.fi.gl.report.print;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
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
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.service.dataprovider.utils.DataRowSetHelper;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.report.ReportPrintHelper;
import kd.fi.gl.report.subledger.print.SLPrintPageKey;

/**
 * 辅助账通用报表打印插件
 *
 */
public class SubLedgerRptPrintNewFormat extends AbstractPrintPlugin {
    /**
     * ThreadCache keys that carry state from afterLoadData to the later loadCustomData calls for
     * each page.
     */
    private static final String rowDataCacheKey = "SubLedgerRptPrint_RowDatas";
    private static final String pageHeadCacheKey = "SubLedgerRptPrint_PageHead";


    //list 数据打印字段
    private String[] rowDataStringFieldKeys =
            new String[]{"voucherno", "desc", "measureunit.name", "currencycolumn.name",
                    "currencyrptid.name", "basecurrency.name"};
    //对方科目字段拼接
    private static final String[] opAccountStringJointFields = new String[]{"opaccount.number", "opaccount.name"};
    //筛选条件固有字段
    private static final String[] headFieldKeys = {
            "org", "orgview", "booktype", "periodtype", "startperiod", "endperiod",
            "accounttable", "currencyrpt"};
    /**
     * Date filter fields, formatted with the user's date format held in timeFormat.
     */
    private static final String[] headDateFieldKeys = {"datebegin", "dateend"};

    private static final String DC = "dc";
    /**
     * Row sequence field: it names the group a row belongs to, and it is rewritten from 1 in each
     * printed page.
     */
    private static final String SEQ = "fseq";

    /**
     * Date format taken from the current user's settings when the plugin instance is created.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
    private Format timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);

    
	/**
     * 更新壹打印片区各个字段对应的值
     */
	@Override
	public void afterLoadData(AfterLoadDataEvent e) {
		super.afterLoadData(e);
		PrtDataSource dataSource = e.getDataSource();
		if (dataSource instanceof MainDataSource) {
			ReportListModel listModel = getListModel(((MainDataSource) dataSource).getPageId());
			if (listModel == null) {
				return;
			}
			String tempPageKey = "";
			DynamicObjectCollection ds = listModel.getRowData(0, listModel.getRowCount());
			Map<Integer, List<DynamicObject>> rowDatas = new HashMap<>(1);
			Map<Integer, String> pageHeadAccount = new HashMap<>(1);
			// Current group key, which is the fseq of the first row of the running group.
			int key = 1;

			FilterInfo filter = listModel.getReportQueryParam().getFilter();
			ComAssistTable comAssistService =
					ComAssistTable.getComAssistTable(filter.getString("commonassisttype"));
			// Adds an "<assist key>id.name" field for each common assist of the filtered assist
			// type.
			List<String> keys = new ArrayList<>(Arrays.asList(rowDataStringFieldKeys));
			comAssistService.getCommonAssists().forEach(commonAssist -> {
				keys.add(commonAssist.key + "id.name");
			});
			rowDataStringFieldKeys = keys.toArray(new String[0]);

			// The assists that make up the page key; the showsumcomassist filter chooses which
			// ones are used.
			List<CommonAssist> commonAssists =
					comAssistService.getComAssistForGroup(filter.getBoolean("showsumcomassist"));
			List<DataRowSet> dataRows = new ArrayList<>(1);
			for (DynamicObject dyo : ds) {
				DataRowSet printRow = new DataRowSet();
				Optional<SLPrintPageKey> optionalPageKey = SLPrintPageKey.createPK(dyo, commonAssists);
				// Rows that produce no page key are neither printed nor grouped.
				if (!optionalPageKey.isPresent()) {
					continue;
				}
				SLPrintPageKey printPageKey = optionalPageKey.get();
				String pageKey = printPageKey.toString();
				int rowNo = dyo.getInt(SEQ);

				// A new group starts whenever the page key differs from the previous row's key.
				// Example: rows with fseq 1, 2, 3 and keys A, A, B give groups {1: [r1, r2], 3:
				// [r3]}, page ids "1" and "3", and page heads {1: A, 3: B}.
				if (!pageKey.equals(tempPageKey)) {
					tempPageKey = pageKey;
					key = rowNo;
					printRow.put("id", new TextField(rowNo + ""));
					pageHeadAccount.put(key, pageKey);
					dataRows.add(printRow);
				}

				if (rowDatas.get(key) == null) {
					List<DynamicObject> datas = new ArrayList<>(1);
					datas.add(dyo);
					rowDatas.put(key, datas);
				} else {
					rowDatas.get(key).add(dyo);
				}
			}

			// One output row per group drives one page; its id comes back later as the pkId of the
			// custom data sources.
			e.setDataRowSets(dataRows);
			ThreadCache.put(rowDataCacheKey, rowDatas);
			ThreadCache.put(pageHeadCacheKey, pageHeadAccount);
		}
	}

    @Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		super.loadCustomData(evt);
		CustomDataSource dataSource = evt.getDataSource();
		String pageId = dataSource.getPageId();
		ReportListModel model = getListModel(pageId);
		if (model == null) {
			return;
		}


		ReportQueryParam param = model.getReportQueryParam();
		FilterInfo filter = param.getFilter();
		// Page header: rebuilds the page key from its cached string, writes its fields, then adds
		// the filter values that the template asks for.
		if ("reporthead".equals(dataSource.getDsName())) {
			Map<Integer, String> pageHeadAccounts = (Map<Integer, String>) ThreadCache.get(pageHeadCacheKey);
			List<DataRowSet> customDataRows = evt.getCustomDataRows();

			DataRowSet dsRow = new DataRowSet();
			// The pkId is the group id set in afterLoadData, so it keys the cached page-head map.
			SLPrintPageKey.fromStr(pageHeadAccounts.get(Integer.parseInt(dataSource.getPkId().toString())))
					.addPageField((k, v) -> {
						dsRow.put(k, new TextField(v));
					});

			List<String> field = dataSource.getQueryField();
			String[] headFields = ReportPrintHelper.getExistFileds(field, headFieldKeys);
			String[] headDateFields = ReportPrintHelper.getExistFileds(field, headDateFieldKeys);
			// Only the head fields that the data source actually queries get filled from the
			// filter.
			ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headFields);
			ReportPrintHelper.handleMulCur(filter, dsRow, field);
			ReportPrintHelper.handleDateFilterInfo(filter, dsRow, timeFormat, headDateFields);
			ReportPrintHelper.handleCurrencyNameById(filter, dsRow, "currency");
			customDataRows.add(dsRow);
		} else if ("reportlist".equals(dataSource.getDsName())) {
			// Page body: prints the cached rows of the group named by pkId, in their original
			// order.
			Map<Integer, List<DynamicObject>> rowDatas = (Map<Integer, List<DynamicObject>>) ThreadCache.get(rowDataCacheKey);
			int index = Integer.parseInt(dataSource.getPkId().toString());
			List<DynamicObject> datas = rowDatas.get(index);

			List<String> field = dataSource.getQueryField();
			boolean showopaccount = filter.getBoolean("showopaccount");
			List<DataRowSet> customDataRows = evt.getCustomDataRows();
			// The sequence restarts at 1 for every page, replacing the report's own fseq.
			int tempSeq = 1;
			DataRowSetHelper dataRowSetHelper = new DataRowSetHelper();
			for (DynamicObject rowData : datas) {
				DataRowSet printRow = dataRowSetHelper.toDataRowSet(rowData, field);
				printRow.put(SEQ, new TextField(tempSeq++ + ""));
				if (showopaccount) {
					// When showopaccount is set, the opaccount field is the account number and
					// name joined by a space.
					ReportPrintHelper.handleStringJointField(rowData, printRow, "opaccount", " ",
							opAccountStringJointFields);
				}
				// The org field prints the orgname_id value as text.
				printRow.put("org",new TextField(String.valueOf(rowData.getLong("orgname_id"))));
				customDataRows.add(printRow);
			}
		}
	}
	 /**
	  * Finds the report model of the view open under pageId, or returns null when the session has
	  * no such view.
	  */
	 private ReportListModel getListModel(String pageId)
	    {
	        ReportView view = (ReportView)SessionManager.getCurrent().getView(pageId);
	        if (view == null) {
	            return null;
	        }
	        ReportList list = view.getReportList();
	        ReportListModel listModel = (ReportListModel)list.getReportModel();

	        // When the print request carries pageIDForPrint, the model is switched to the task
	        // result and page id cached under that id, so printing reads that query's rows.
	        Object param = getExtParam().get("pageIDForPrint");
	        if (param != null) {
	            String pageIDForPrint = param.toString();
	            listModel.setReportTaskResult(listModel.getReportCache().getReportTaskResult(pageIDForPrint, "reportlistap"));
	            listModel.setPageId(pageIDForPrint);
	        }
	        return listModel;
	    }
}
