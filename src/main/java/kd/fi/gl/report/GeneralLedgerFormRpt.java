/*
 * Form plugin for the general ledger report. Hyperlinks on account number, currency and period
 * open the sub-ledger report through NavToSubLedgerRpt. Period links appear only on rows whose
 * orderStr is "2". processRowData recasts amount columns by account debit and credit direction.
 * afterQuery drops the cached catalogue page map for the current view and org, so page
 * numbers from an earlier run are not reused.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportList;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class GeneralLedgerFormRpt extends GLRptTemplatePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList control = (ReportList) (Object) this.getControl("reportlistap");
        control.addHyperClickListener(evt -> {
            // The clicked row is found through the model's current row index of reportlistap. If
            // that index has no row data, nothing happens.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
            if (!Objects.nonNull(rowData)) {
                return;
            }
            String name = evt.getFieldName();
            // Account number navigation passes account and org. The currency link also passes the
            // row's currency, and the period link delegates to configureSubLedgerReportWithPeriod.
            if ("accountnumber".equals(name)) {
                Long accId = rowData.getLong("acct_id");
                Long orgId = this.getQueryParam().getFilter().getLong("org");
                new NavToSubLedgerRpt.SLBuilder(this.getQueryParam(), this.getView())
                        .accountId(accId)
                        .orgId(orgId)
                        .build()
                        .apply();
            } else if ("currencyname".equals(name)) {
                Long accId = rowData.getLong("acct_id");
                Long curId = rowData.getLong("currencyid_id");
                Long orgId = this.getQueryParam().getFilter().getLong("org");
                new NavToSubLedgerRpt.SLBuilder(this.getQueryParam(), this.getView())
                        .accountId(accId)
                        .currencyId(curId)
                        .orgId(orgId)
                        .build()
                        .apply();
            } else if ("period".equals(name)){
                configureSubLedgerReportWithPeriod(rowData);
            }
        });
        // Runs as each row is packaged. Adding "period" to the no-link keys renders the period as
        // plain text on every row whose orderStr is not "2", including rows where it is null.
        control.addPackageDataListener(dataEvent -> {
            if (Objects.nonNull(dataEvent.getRowData())) {
                String orderStr = dataEvent.getRowData().getString("orderStr");
                // orderStr 不为 2 的行，期间字段不生成链接
                if (!Objects.equals(orderStr, "2")) {
                    dataEvent.getNoLinkKey().add("period");
                }
            }
        });
    }

    /**
     * 以行上的期间为起止期间，联查明细账
     * @param rowData 行数据
     */
    protected void configureSubLedgerReportWithPeriod(DynamicObject rowData) {
        Long accountId = rowData.getLong("acct_id");
        Long currencyId = rowData.getLong("currencyid_id");
        Long orgId = this.getQueryParam().getFilter().getLong("org");

        // A period id of 0 means the row carries no period, and navigation is skipped.
        long periodId = rowData.getLong("period.id");
        if (periodId==0){
            return;
        }

        // The start and end period filter items are set in place on this query parameter. A row in
        // period P therefore opens the sub-ledger for the range P to P. The same parameter object
        // is handed to the builder.
        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();

        FilterItemInfo startPeriodFilter = filter.getFilterItem("startperiod");
        // If the filter has no startperiod or endperiod item, that bound is left as it is.
        if (startPeriodFilter != null) {
            startPeriodFilter.setValue(periodId);
        }

        FilterItemInfo endPeriodFilter = filter.getFilterItem("endperiod");
        if (endPeriodFilter != null) {
            endPeriodFilter.setValue(periodId);
        }

        // 使用NavToSubLedgerRpt构建器进行穿透
        new NavToSubLedgerRpt.SLBuilder(queryParam,this.getView())
                .accountId(accountId)
                .currencyId(currencyId)
                .orgId(orgId)
                .build()
                .apply();
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        Long defaultOrg = this.getParentOrg();
        // Local amounts are always included. Foreign and quantity amounts are added only when the
        // row type has endfor or endqty columns.
        List<String> amountTypes = this.getAmountType(rowData.getDynamicObjectType().getProperties());
        // The parameter uses the parent org and the accounttable filter value. It merges the debit
        // and credit columns and links the "end" balance to its "direction" field.
        // showRowDataByActDC then rewrites rowData with these settings.
        ShowByAccountDCParam param = new ShowByAccountDCParam(defaultOrg, queryParam.getFilter().getLong("accounttable"));
        param.setMergeDebitAndCreditCol(Boolean.TRUE);
        param.setAmountTypes(amountTypes);
        param.addBalAndDCField("end", "direction");
        ReportUtils.showRowDataByActDC(param, rowData);
    }

    private List<String> getAmountType(DataEntityPropertyCollection props) {
        List<String> amountTypes = new ArrayList(3);
        amountTypes.add("local");
        if (props.containsKey("endfor")) {
            amountTypes.add("for");
        }
        if (props.containsKey("endqty")) {
            amountTypes.add("qty");
        }
        return amountTypes;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        Long org = filter.getLong("org");
        // The key uses the view's entity id and page id with the query's org and an empty fourth
        // part, as the catalogue prints write it. It is removed after every query, including a
        // query that returns nothing.
        String cacheKey = ReportPrintHelper.getCatalogueKey(this.getView().getEntityId(), this.getView().getPageId(), String.valueOf(org), "");
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        cache.remove(cacheKey);
    }
}
