package kd.fi.gl.report;

import java.util.Collections;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;

/**
 * 联查核算维度余额表：以来源报表的账簿类型、起止期间、科目表，加所点行的组织、科目、核算维度组合，在新页签打开核算维度余额表
 */
public class NavToAssRpt {

    private final Builder builder;

    private NavToAssRpt(Builder builder) {
        this.builder = builder;
    }

    public void apply() {
        FilterInfo source = builder.queryParam.getFilter();
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("orgs", Collections.singletonList(builder.orgId));
        for (String key : new String[] {"booktype", "startperiod", "endperiod", "accounttable"}) {
            filter.addFilterItem(key, source.getLong(key));
        }
        filter.addFilterItem("account", builder.accountId);
        filter.addFilterItem("assgrp", builder.assgrpId);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("gl_rpt_assistbalance");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        report.setQueryParam(queryParam);
        builder.view.showForm(report);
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
