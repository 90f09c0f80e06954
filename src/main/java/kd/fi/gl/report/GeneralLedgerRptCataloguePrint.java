/*
 * Print plugin that fills the general ledger catalogue. The reporthead source adds one head row
 * with org, book type, period and currency values. It also records the org used in the cache key.
 * The reportlist source reads the account-to-page map that the ledger print plugins cached, then
 * emits one row per account holding the account, a dot leader and the page. The head source must
 * be loaded before the list in the same instance, because the list's cache key depends on org. If
 * no map is cached, a business exception tells the user to print the ledger first.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSON;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class GeneralLedgerRptCataloguePrint extends AbstractPrintPlugin {

	private static final Log LOGGER = LogFactory.getLog(GeneralLedgerRptCataloguePrint.class);

	/**
	 * Only the keys that also appear in the data source's query fields are filled into the head
	 * row.
	 */
	private static final String[] headBaseDataFieldKeys = new String[] { "org", "booktype", "startperiod", "endperiod" };
	private static final String CURRENCY_HEAD = "currency";

	private static final String[] reportListFieldKeys = new String[] { "account", "dot", "page" };

	private static final String[] headDataFields = new String[] { "org", "booktype" };
	private String org = "";

	public GeneralLedgerRptCataloguePrint() {

	}

	@Override
	public void loadCustomData(CustomDataLoadEvent event) {
		super.loadCustomData(event);
		CustomDataSource dataSource = event.getDataSource();
		String pageId = dataSource.getPageId();

		// Without a list model for the page, a warning is logged and no rows are added for either
		// source.
		ReportListModel model = ReportPrintHelper.getListModel(pageId);
		if (null == model) {
			LOGGER.warn("GeneralLedgerRptCataloguePrint model is null");
			return;
		}
		if ("reporthead".equals(dataSource.getDsName())) {

			ReportQueryParam param = model.getReportQueryParam();
			FilterInfo filter = param.getFilter();

			List<String> field = dataSource.getQueryField();

			String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field,
					GeneralLedgerRptCataloguePrint.headBaseDataFieldKeys);
			DataRowSet dsRow = new DataRowSet();
			ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);

			// Writes the currency name resolved from the filter into the "currency" field of the
			// same head row.
			ReportPrintHelper.handleCurrencyNameById(filter, dsRow,
					GeneralLedgerRptCataloguePrint.CURRENCY_HEAD);

			List<DataRowSet> customDataRows = event.getCustomDataRows();
			customDataRows.add(dsRow);

			// This second row set is not added to the output. It only derives org the same way the
			// ledger print plugins do, so the cache key matches theirs.
			String[] headDataFieldkeys = ReportPrintHelper.getExistFileds(field,
					GeneralLedgerRptCataloguePrint.headDataFields);

			DataRowSet dataRowSet = new DataRowSet();
			ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dataRowSet, headDataFieldkeys);
			this.org = String.valueOf(dataRowSet.getField("org"));

		}
		if ("reportlist".equals(dataSource.getDsName())) {
			List<String> field = dataSource.getQueryField();
			String[] rowDataStringFields = ReportPrintHelper.getExistListFileds(field,
					GeneralLedgerRptCataloguePrint.reportListFieldKeys);

			List<DataRowSet> custDataRows = event.getCustomDataRows();
			String entity = dataSource.getFormId();
			// The fourth part is empty, matching the keys written by the ledger print plugins'
			// endExport.
			String cacheKey = ReportPrintHelper.getCatalogueKey(entity, pageId, this.org, "");
			DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);

			String paramStr = cache.get(cacheKey);
			// A missing or empty cache value, for example when the catalogue is printed before the
			// ledger, stops printing with an exception.
			if (StringUtils.isEmpty(paramStr)) {
				LOGGER.warn("Cache paramStr is null or empty !");
				throw new KDBizException(ResManager.loadKDString("请先打印总分类账数据，再来打印目录。",
						"GeneralLedgerRptCataloguePrint_0", "fi-gl-formplugin"));
			}
			// Parsing into a LinkedHashMap keeps the JSON order, so catalogue rows follow the
			// order in which accounts first appeared.
			LinkedHashMap<String, Integer> mapTypes = JSON.parseObject(paramStr, new LinkedHashMap().getClass());
			String dot = "....................................................";
			Iterator<Map.Entry<String, Integer>> it = mapTypes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Integer> entry = it.next();
				String account = entry.getKey();
				String page = entry.getValue().toString();
				DataRowSet dataRowSet = new DataRowSet();
				// The values are in the same order as reportListFieldKeys: account, dot leader,
				// page. For example, a map entry with value 3 yields page "3".
				String[] headListField = new String[] { account, dot, page };
				ReportPrintHelper.handleCatalogary(headListField, dataRowSet, rowDataStringFields);
				custDataRows.add(dataRowSet);
			}
		}

	}

}
