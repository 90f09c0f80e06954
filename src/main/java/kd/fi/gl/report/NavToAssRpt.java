package kd.fi.gl.report;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

/**
 * 联查核算维度余额表：以来源报表的账簿类型、起止期间、科目表，加所点行的组织、科目、核算维度组合，在新页签打开核算维度余额表
 */
public class NavToAssRpt {

    private final Builder builder;

    private NavToAssRpt(Builder builder) {
        this.builder = builder;
    }

    public void apply() {
        FilterInfo filter = NavToSubLedgerRpt.navFilter(builder.queryParam, builder.orgId, builder.accountId);
        filter.addFilterItem("assgrp", builder.assgrpId);
        NavToSubLedgerRpt.showReport(builder.view, "gl_rpt_assistbalance", filter);
    }

    /** 联查核算维度余额表的构建器 */
    public static class Builder {
        private final ReportQueryParam queryParam;
        private final IFormView view;
        private Long orgId;
        private Long accountId;
        private Long assgrpId;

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

        public NavToAssRpt build() {
            return new NavToAssRpt(this);
        }
    }
}
