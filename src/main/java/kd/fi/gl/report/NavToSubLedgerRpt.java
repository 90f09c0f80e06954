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
        if (builder.currencyId != null) {
            filter.addFilterItem("currency", builder.currencyId);
        }
        showReport(builder.view, "gl_rpt_subledger", filter);
    }

    /** 联查的过滤条件：来源报表的账簿类型、起止期间、科目表，加所点行的组织、科目 */
    static FilterInfo navFilter(ReportQueryParam source, Long orgId, Long accountId) {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("orgs", Collections.singletonList(orgId));
        for (String key : new String[] {"booktype", "startperiod", "endperiod", "accounttable"}) {
            filter.addFilterItem(key, source.getFilter().getLong(key));
        }
        filter.addFilterItem("account", accountId);
        return filter;
    }

    /** 以该过滤条件在新页签打开报表 */
    static void showReport(IFormView view, String formId, FilterInfo filter) {
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId(formId);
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

        public NavToSubLedgerRpt build() {
            return new NavToSubLedgerRpt(this);
        }
    }
}
