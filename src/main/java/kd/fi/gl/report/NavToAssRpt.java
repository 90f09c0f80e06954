/*
 * Opens the assistant-dimension balance report, or another report set by navKey, in a new main
 * tab, filtered to one clicked row. The Builder gathers the source query parameter, the view and
 * the row's ids. build() wraps the builder. apply() then uses NavToSubLedgerRpt's package helpers
 * in order: navFilter builds the base filter, the assgrp item and one flex item per dimension are
 * added, navOptions adds the optional items, and showReport opens the form.
 */
package kd.fi.gl.report;

import java.util.Collections;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.fi.gl.util.FlexUtils;

/**
 * 联查核算维度余额表：以来源报表的账簿类型、起止期间、科目表，加所点行的组织、科目、核算维度组合，在新页签打开核算维度余额表
 */
public class NavToAssRpt {

    /**
     * Holds every value apply() reads. build() passes the builder itself, so setters called on it
     * after build() still change what apply() uses.
     */
    private final Builder builder;

    private NavToAssRpt(Builder builder) {
        this.builder = builder;
    }

    public void apply() {
        FilterInfo filter = NavToSubLedgerRpt.navFilter(builder.queryParam, builder.orgId, builder.accountId);
        // Adds the combination id itself as the assgrp item, on top of the per-dimension flex
        // items built next. An id with no entry in FlexUtils falls back to an empty map and adds
        // no flex items.
        filter.addFilterItem("assgrp", builder.assgrpId);
        // 核算维度组合的各维度值作为核算维度过滤项：基础资料、辅助资料为值 id 的集合，手工文本为文本
        FlexUtils.assgrpIdsToValue(Collections.singleton(builder.assgrpId)).getOrDefault(builder.assgrpId, Collections.emptyMap())
                .forEach((field, value) -> filter.getFlexFilterItems().add(new FilterItemInfo(field,
                        value instanceof String ? value : Collections.singleton(((Number) value).longValue()), "in")));
        // Runs after the flex items so that extra organisations, currency, unit and the row's
        // common dimensions go into the same filter. A currency or unit that is null or 0 is left
        // out.
        NavToSubLedgerRpt.navOptions(builder.queryParam, filter, builder.orgIds, builder.currencyId, builder.measureunitId, builder.rowData);
        NavToSubLedgerRpt.showReport(builder.view, builder.navKey, filter);
    }

    /** 联查核算维度余额表的构建器 */
    public static class Builder {
        private final ReportQueryParam queryParam;
        private final IFormView view;
        private Long orgId;
        private Long accountId;
        private Long assgrpId;

        /**
         * queryParam supplies booktype, startperiod, endperiod and accounttable to the new report.
         * view is the form whose showForm opens the new tab.
         */
        public Builder(ReportQueryParam queryParam, IFormView view) {
            this.queryParam = queryParam;
            this.view = view;
        }

        public Builder orgId(Long orgId) {
            this.orgId = orgId;
            return this;
        }

        public Builder accountId(Long accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder assgrpId(Long assgrpId) {
            this.assgrpId = assgrpId;
            return this;
        }

        /** 联查的报表（默认核算维度余额表） */
        private String navKey = "gl_rpt_assistbalance";
        private java.util.List<Long> orgIds;
        private Long currencyId;
        private Long measureunitId;
        private kd.bos.dataentity.entity.DynamicObject rowData;

        /**
         * Lets the same filter open a different report form. If it is never called, the value
         * stays gl_rpt_assistbalance.
         */
        public Builder navKey(String navKey) {
            this.navKey = navKey;
            return this;
        }

        public Builder orgIds(java.util.List<Long> orgIds) {
            this.orgIds = orgIds;
            return this;
        }

        public Builder currencyId(Long currencyId) {
            this.currencyId = currencyId;
            return this;
        }

        public Builder measureunitId(Long measureunitId) {
            this.measureunitId = measureunitId;
            return this;
        }

        /**
         * Row whose common dimensions navOptions copies into the filter. Null skips that step.
         */
        public Builder rowData(kd.bos.dataentity.entity.DynamicObject rowData) {
            this.rowData = rowData;
            return this;
        }

        public NavToAssRpt build() {
            return new NavToAssRpt(this);
        }
    }
}
