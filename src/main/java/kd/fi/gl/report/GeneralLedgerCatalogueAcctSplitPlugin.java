/*
 * Print plugin that records the page on which each account in widget Text4 first appears, then
 * stores that map in the distributed report cache when export ends. loadCustomData runs first: it
 * captures the page id and, from the report head source, the org; both go into the cache key.
 * afterOutputWidget fills the map during output, and endExport writes the map as JSON.
 * GeneralLedgerRptCataloguePrint reads a map back under a key built the same way.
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
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class GeneralLedgerCatalogueAcctSplitPlugin extends AbstractPrintPlugin {
    private static final Log LOGGER = LogFactory.getLog(GeneralLedgerCatalogueAcctSplitPlugin.class);
    /**
     * Insertion order is the order in which accounts are first printed, and this becomes the
     * catalogue's row order. Only the first page seen for an account is kept.
     */
    private Map<String, Integer> startPageMap = new LinkedHashMap(6);
    private static final String EMPTY = "";
    private static final String[] headBaseDataFieldKeys = new String[] { "org" };
    private String org = "";
    private String pageId = "";

    public GeneralLedgerCatalogueAcctSplitPlugin() {

    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        // pageId is stored before the model check, so endExport still builds a key when no model
        // is found. In that case org stays empty.
        this.pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(this.pageId);
        if (model == null) {
            return;
        }
        if ("reporthead".equals(dataSource.getDsName())) {
            List<String> field = dataSource.getQueryField();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field,
                GeneralLedgerCatalogueAcctSplitPlugin.headBaseDataFieldKeys);
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            DataRowSet dsRow = new DataRowSet();
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            this.org = String.valueOf(dsRow.getField("org"));
        }
    }

    @Override
    public void afterOutputWidget(AfterOutputWidgetEvent evt) {
        int pageIndex = evt.getPageIndex();
        if ("Text4".equals(evt.getWidgetKey())) {
            Field outputValue = evt.getOutputValue();
            // The widget's output text is the map key. The page is stored as pageIndex + 1, so an
            // account first output at index 2 is recorded as page 3. Later pages for the same
            // account are ignored.
            String account = outputValue.getValue().toString();
            if (!this.startPageMap.containsKey(account)) {
                this.startPageMap.put(account, pageIndex + 1);
            }
        }
    }

    @Override
    public void endExport(EndExportEvent evt) {

        String entity = evt.getPrtAttach().getFormId();
        // The fourth key part is empty, matching the key the catalogue print builds when it reads
        // the map.
        String cacheKey = ReportPrintHelper.getCatalogueKey(entity, this.pageId, this.org, "");
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        cache.put(cacheKey, SerializationUtils.toJsonString(this.startPageMap));
        LOGGER.info("This is GeneralLedgerCatalogueAcctSplitPlugin cacheValue:"
            + SerializationUtils.toJsonString(this.startPageMap));
    }
}
