/*
 * Records, while the subsidiary ledger is exported for printing, the first printed page of each
 * account and assist-value pair, and caches the result for the catalogue print. loadCustomData
 * keeps the page id and reads org and booktype from the report filter. afterOutputWidget pairs
 * each assist widget with the most recent account text. endExport writes the map as JSON to the
 * distributed report cache, under a key built from the form id, page id, org and booktype. The
 * reporthead data source must load before endExport runs, or the key is built from the empty
 * defaults.
 */
package kd.fi.gl.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class SubsiDiaryCataloguePlugin extends AbstractPrintPlugin {
    private static final Log LOGGER = LogFactory.getLog(SubsiDiaryCataloguePlugin.class);
    /**
     * startPageMap : 科目+辅助账户、科目对应的起始页插件集合
     */
    private Map<String, Integer> startPageMap = new LinkedHashMap<>(6);
    /**
     * account : 科目的控件 Key
     */
    private static final String ACCOUNT = "Text10";
    /**
     * assist : 辅助核算的控件 Key
     */
    private static final String ASSIST = "Text12";
    /**
     * headBaseDataFieldKeys : 账簿类型、组织的基础数据字段名的集合
     */
    private static final String[] headBaseDataFieldKeys = {"org", "booktype"};
    /**
     * EMPTY : ""
     */
    private static final String EMPTY = "";
    /**
     * account : ""
     */
    private String account = EMPTY;
    /**
     * assist : ""
     */
    private String assist = EMPTY;
    /**
     * org : ""
     */
    private String org = EMPTY;
    /**
     * booktype : ""
     */
    private String booktype = EMPTY;
    /**
     * pageId : ""
     */
    private String pageId = EMPTY;

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        // Kept in a field because endExport needs the same page id to build the cache key.
        pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        // Without a list model nothing is read, and org and booktype keep their earlier values.
        if (model == null) {
            return;
        }
        if ("reporthead".equals(dataSource.getDsName())) {
            List<String> field = dataSource.getQueryField();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            DataRowSet dsRow = new DataRowSet();
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            // String.valueOf turns a missing field into "null" rather than null, so the cache key
            // can always be built.
            org = String.valueOf(dsRow.getField("org"));
            booktype = String.valueOf(dsRow.getField("booktype"));
        }
    }

    /**
     * afterOutputWidget : 输出完报表控件的后触发事件
     * @param evt : 输出完一个控件触发的事件
     */
    public void afterOutputWidget(AfterOutputWidgetEvent evt) {
        String widgetKey = evt.getWidgetKey();
        int pageIndex = evt.getPageIndex();
        // The account text is kept across events, so a later assist widget is paired with the last
        // account printed before it.
        if (ACCOUNT.equals(widgetKey)) {
            TextField outputValue = (TextField) evt.getOutputValue();
            account = (String) outputValue.getValue();
        }
        // Reset on every event so that only assist widget outputs add map entries.
        boolean assistValue = false;
        if (ASSIST.equals(widgetKey)) {
            TextField outputValue = (TextField) evt.getOutputValue();
            assist = (String) outputValue.getValue();
            assistValue = true;
        }
        // Assist values printed before any account are ignored.
        if (!account.equals(EMPTY) && assistValue) {
            StringBuilder accountAssist = new StringBuilder();
            accountAssist.append(account).append(";").append(assist);
            // The first occurrence wins. For example, if "1001;Dept A" appears at page indexes 0
            // and 1, pageIndex 0 gives a stored value of 1, and the later page is skipped.
            if (!startPageMap.containsKey(String.valueOf(accountAssist))) {
                startPageMap.put(String.valueOf(accountAssist), pageIndex + 1);
            }
        }
    }

    /**
     * endExport : 打印输出结束事件
     * @param evt : 打印输出结束事件
     */
    public void endExport(EndExportEvent evt) {
        String entity = evt.getPrtAttach().getFormId();
        // The key must match the one SubsiDiaryRptCataloguePrint builds from its own form id, page
        // id, org and booktype, or the catalogue finds nothing.
        String cacheKey = ReportPrintHelper.getCatalogueKey(entity, pageId, org, booktype);
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        // A later export with the same key replaces the previous map.
        cache.put(cacheKey, SerializationUtils.toJsonString(startPageMap));
        LOGGER.info("This is SubsiDiaryCataloguePlugin cacheValue:" + SerializationUtils.toJsonString(startPageMap));
    }
}
