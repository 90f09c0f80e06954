/*
 * Filters queries for the reciprocal reports. verifyQuery first copies the selected accounting
 * dimensions into the filter and rejects a query that uses more dimension types than the
 * configured limit. Only then does it fill in the query parameters. getAssistByAcc returns the
 * dimension ids that are enabled on an account.
 */
package kd.fi.gl.report;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.util.GlFormUtil;

/**
 * 表格过滤插件：公共
 */
 public class ReciprocalRptFilterPlugin extends AssistRptFilterPlugin
{
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A missing query parameter or filter stops the query without showing a tip.
        if (queryParam == null || queryParam.getFilter() == null)
        {
            return false;
        }

        // 1.查询前，先将选中的核算维度设置到过滤参数中
        EntryGrid entryGrid = this.getControl("entryentity");
        GlFormUtil.setSelectedFlexItems(this.getModel(), entryGrid, queryParam.getFilter());

        // 2.核算维度过滤参数不能超过assistFilterLimit个
        int assistFilterLimit = BillParamService.getIntersectionReportAssistFilterLimit();
        // For example, with a limit of 3, four selected dimension types show a tip and return
        // false.
        if (queryParam.getFilter().getFlexFilterItems().size() > assistFilterLimit)
        {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("“核算维度”类型组合最多“%s”个。", "SubsiDiaryTreeFormRpt_21", "fi-gl-formplugin", new Object[0]), assistFilterLimit));
            return false;
        }

        // Parameters are set only after both checks pass.
        this.beforeQuerySetParam(queryParam);
        return true;
    }

    @Override
    protected Set<Long> getAssistByAcc(long accId) {


        // LinkedHashSet keeps the order of the check item entries and drops duplicates; entries
        // whose enaccheck is false are skipped.
        Set<Long> result = new LinkedHashSet<>();
        QFilter accFilter = new QFilter("id", QCP.equals, accId);
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview",
                "checkitementry.asstactitem assist,checkitementry.enaccheck enaccheck",
                new QFilter[]{accFilter});
        for (DynamicObject col : cols) {
            boolean ena = col.getBoolean("enaccheck");
            if (ena) {
                result.add(col.getLong("assist"));
            }
        }

        return result;
    }
}
