/*
 * Opens the subsidiary ledger report gl_rpt_subledger in a new main tab for one clicked row, and
 * holds the package-level helpers that NavToAssRpt reuses. Data flows navFilter, then navOptions,
 * then showReport. navFilter starts a fresh FilterInfo with the row's org and account plus four
 * values read from the source filter. navOptions adds optional items to that same object.
 * showReport wraps it in a new ReportQueryParam and opens the form. SLBuilder gathers the inputs,
 * and apply() runs the steps in that order.
 */
package kd.fi.gl.report;

import java.util.Collections;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;

/**
 * 联查明细账：以来源报表的账簿类型、起止期间、科目表，加所点行的组织、科目（与币别），在新页签打开明细账
 */
public class NavToSubLedgerRpt {

    private final SLBuilder builder;

    private NavToSubLedgerRpt(SLBuilder builder) {
        this.builder = builder;
    }

    public void apply() {
        FilterInfo filter = navFilter(builder.queryParam, builder.orgId, builder.accountId);
        // Unlike navOptions, this step keeps a currency id of 0; only null is skipped.
        if (builder.currencyId != null) {
            filter.addFilterItem("currency", builder.currencyId);
        }
        // Currency and measurement unit are passed as null so navOptions adds neither. The
        // currency item, if any, was already set above.
        navOptions(builder.queryParam, filter, builder.orgIds, null, null, builder.rowData);
        // The orgview item is only added on this path; NavToAssRpt has no such option.
        if (builder.orgView != null) {
            filter.addFilterItem("orgview", builder.orgView);
        }
        showReport(builder.view, "gl_rpt_subledger", filter);
    }

    /** 联查的过滤条件：来源报表的账簿类型、起止期间、科目表，加所点行的组织、科目 */
    static FilterInfo navFilter(ReportQueryParam source, Long orgId, Long accountId) {
        FilterInfo filter = new FilterInfo();
        // Wrapped in a one-element list because the orgs item holds a list of ids.
        filter.addFilterItem("orgs", Collections.singletonList(orgId));
        for (String key : new String[] {"booktype", "startperiod", "endperiod", "accounttable"}) {
            // getLong reads each of the four keys as an id. The new report therefore starts from
            // the same book type, period range and account table as the source report.
            filter.addFilterItem(key, source.getFilter().getLong(key));
        }
        filter.addFilterItem("account", accountId);
        return filter;
    }

    /**
     * 联查的其它条件：多个组织（代替所点行的组织）、币别（非 0）、计量单位，所点行的公共维度
     */
    static void navOptions(ReportQueryParam source, FilterInfo filter, java.util.List<Long> orgIds, Long currencyId, Long measureunitId,
            kd.bos.dataentity.entity.DynamicObject rowData) {
        // An empty list is treated like null, so the filter keeps only the clicked row's org.
        if (orgIds != null && !orgIds.isEmpty()) {
            filter.addFilterItem("orgs", orgIds);
        }
        // Here 0 counts as no currency, so a currency id of 0 adds no currency filter.
        if (currencyId != null && currencyId != 0L) {
            filter.addFilterItem("currency", currencyId);
        }
        if (measureunitId != null && measureunitId != 0L) {
            // The single unit is wrapped in a set because the measureunits item takes a
            // collection.
            filter.addFilterItem("measureunits", Collections.singleton(measureunitId));
        }
        if (rowData != null) {
            kd.fi.gl.util.CommonAssistUtil.addComassitHyperParam(source, rowData, filter);
        }
    }

    /** 以该过滤条件在新页签打开报表 */
    static void showReport(IFormView view, String formId, FilterInfo filter) {
        // A new query parameter is built each time, so only the filter assembled here reaches the
        // opened report.
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId(formId);
        // MainNewTabPage opens the report as a new tab in the main window rather than replacing
        // the source view.
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        report.setQueryParam(queryParam);
        view.showForm(report);
    }

    /** 联查明细账的构建器 */
    public static class SLBuilder {
        private final ReportQueryParam queryParam;
        private final IFormView view;
        private Long orgId;
        private Long accountId;
        private Long currencyId;

        public SLBuilder(ReportQueryParam queryParam, IFormView view) {
            this.queryParam = queryParam;
            this.view = view;
        }

        public SLBuilder orgId(Long orgId) {
            this.orgId = orgId;
            return this;
        }

        public SLBuilder accountId(Long accountId) {
            this.accountId = accountId;
            return this;
        }

        public SLBuilder currencyId(Long currencyId) {
            this.currencyId = currencyId;
            return this;
        }

        private java.util.List<Long> orgIds;
        private Long orgView;
        private kd.bos.dataentity.entity.DynamicObject rowData;

        public SLBuilder orgIds(java.util.List<Long> orgIds) {
            this.orgIds = orgIds;
            return this;
        }

        public SLBuilder orgView(Long orgView) {
            this.orgView = orgView;
            return this;
        }

        public SLBuilder rowData(kd.bos.dataentity.entity.DynamicObject rowData) {
            this.rowData = rowData;
            return this;
        }

        public NavToSubLedgerRpt build() {
            return new NavToSubLedgerRpt(this);
        }
    }
}
