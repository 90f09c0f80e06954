/*
 * Print plugin for the grid-style general ledger. It records the page on which each account first
 * appears and stores the map in the distributed report cache when export ends. loadCustomData
 * captures the page id, plus org and book type, from the report head source. afterOutputWidget
 * scans every output row of DataGrid and builds an account key by joining the number and name
 * cells. The column title row is skipped. endExport writes the map as JSON under a key that uses
 * org and an empty fourth part, which is the key the catalogue print reads.
 */
package kd.fi.gl.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterOutputGridEvent;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class GeneralLedgerCataloguePlugin extends AbstractPrintPlugin {
    private static final Log LOGGER = LogFactory.getLog(GeneralLedgerCataloguePlugin.class);
    /**
     * Insertion order is the order in which accounts are first printed; each key keeps the page of
     * its first occurrence.
     */
    private Map<String, Integer> startPageMap = new LinkedHashMap(6);
    private static final String EMPTY = "";
    /**
     * Holds the last account key built. Its value is only read inside afterOutputWidget.
     */
    private String account = "";
    private static final String[] headBaseDataFieldKeys = new String[] { "org", "booktype" };
    private String org = "";
    private String booktype = "";
    private String pageId = "";

    public GeneralLedgerCataloguePlugin() {

    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        // Set before the model check, so endExport has a page id for the cache key even when the
        // model is missing.
        this.pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(this.pageId);
        if (model == null) {
            return;
        }
        if ("reporthead".equals(dataSource.getDsName())) {
            List<String> field = dataSource.getQueryField();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field,
                GeneralLedgerCataloguePlugin.headBaseDataFieldKeys);
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            DataRowSet dsRow = new DataRowSet();
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            this.org = String.valueOf(dsRow.getField("org"));
            this.booktype = String.valueOf(dsRow.getField("booktype"));
        }
    }

    public void afterOutputWidget(AfterOutputWidgetEvent evt) {
        int pageIndex = evt.getPageIndex();
        if ("DataGrid".equals(evt.getWidgetKey())) {
            // Cell 1 holds the account number and cell 2 the account name. A row is skipped when
            // either cell is missing or its text is empty.
            for (int i = 0; i < ((AfterOutputGridEvent) (Object) evt).getWidget().getOutputRows().size(); ++i) {
                AbstractPWGridCell accountNumberCell = ((AfterOutputGridEvent) (Object) evt).getWidget().getOutputRow(i).getCell(1);
                AbstractPWGridCell accountNameCell = ((AfterOutputGridEvent) (Object) evt).getWidget().getOutputRow(i).getCell(2);
                if (null != accountNumberCell && null != accountNameCell) {
                    String accountNumber = accountNumberCell.getOutputText();
                    String accountName = accountNameCell.getOutputText();
                    if (!StringUtils.isEmpty(accountNumber) && !StringUtils.isEmpty(accountName)) {
                        this.account = accountNumber + accountName;
                        // The title row joins the two column headings into the localized string
                        // compared here, which keeps it out of the map. For example, an account
                        // printed at page indexes 3 and 4 is stored once, with page 4.
                        if (!this.account
                            .equals(ResManager.loadKDString("科目编码科目名称", "GeneralLedgerCataloguePlugin_0", "fi-gl-formplugin")) && !this.startPageMap.containsKey(this.account)) {
                            this.startPageMap.put(this.account, pageIndex + 1);
                        }
                    }
                }
            }
        }
    }

    public void endExport(EndExportEvent evt) {
        String entity = evt.getPrtAttach().getFormId();
        // Must use the same key parts as GeneralLedgerRptCataloguePrint, which passes org and an
        // empty string.
        String cacheKey = ReportPrintHelper.getCatalogueKey(entity, this.pageId, this.org, "");
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        cache.put(cacheKey, SerializationUtils.toJsonString(this.startPageMap));
        LOGGER.info("This is GeneralLedgerCataloguePlugin cacheValue:"
            + SerializationUtils.toJsonString(this.startPageMap));
    }
}
