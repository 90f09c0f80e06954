/*
 * Validates a report's query filter before it runs, and rebuilds the dimension combination entry
 * from the selected accounts. verifyQuery first copies the grid's selected flex items into the
 * filter. It then rejects the query when there are more dimension types than a parameter limit, or
 * when no account is chosen. On the first passing query it adds a counterpart filter taken from
 * the form's custom parameters. propertyChanged reacts to the account field: setFlexField gathers
 * each account's enabled check items and passes their combination to setEntryEntity.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.util.GlFormUtil;

public class GLRptRecilogPlugin extends AssistRptFilterPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        if (queryParam == null || queryParam.getFilter() == null) {
            return false;
        }
        FilterInfo filterInfo = queryParam.getFilter();

        // 核算维度组合设置
        GlFormUtil.setSelectedFlexItems(this.getModel(), (EntryGrid) this.getControl("entryentity"), filterInfo);

        // The count is read after setSelectedFlexItems above, so it reflects the grid. For
        // example, a limit of 5 with 6 flex items shows the tip and returns false.
        int assistFilterLimit = BillParamService.getIntersectionReportAssistFilterLimit();
        if (queryParam.getFilter().getFlexFilterItems().size() > assistFilterLimit) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“核算维度”类型组合最多“%s”个。",
                    "SubsiDiaryTreeFormRpt_21", "fi-gl-formplugin"), assistFilterLimit));
            return false;
        }

        if (filterInfo.getDynamicObjectCollection("account") == null || filterInfo.getDynamicObjectCollection("account").isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择科目。", "GLRptRecilogPlugin_0",
                    "fi-gl-formplugin"));
            return false;
        }

        // The page cache entry means this block runs only for the first query of the page that has
        // the custom parameter. The added filter matches rows whose buyerentry or writeoffentry
        // equals that id.
        Object acccurrentId = this.getView().getFormShowParameter().getCustomParam("acccurrent");
        if (this.getPageCache().get("acccurrent") == null && acccurrentId != null) {
            this.getPageCache().put("acccurrent", String.valueOf(acccurrentId));
            queryParam.getFilter().getCommFilter().put("acccurrent", new QFilter("buyerentry", "=", acccurrentId).or(new QFilter("writeoffentry", "=", acccurrentId)));
        }

        // beforeQuerySetParam is reached only when every check above has passed.
        this.beforeQuerySetParam(queryParam);
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 目前仅科目影响核算维度
        String propertyName = e.getProperty().getName();
        // Only the first change set entry is read. Clearing the field (null) or leaving an empty
        // account list returns early, so the entry keeps its current rows.
        Object value = e.getChangeSet()[0].getNewValue();

        if (value == null) {
            return;
        }
        switch (propertyName) {
            case "account":
                DynamicObjectCollection accCols = (DynamicObjectCollection) value;
                if (accCols.size() == 0) {
                    return;
                }
                this.setFlexField(accCols);
                break;
            default:
        }
    }

    @Override
    protected void setFlexField(DynamicObjectCollection accounts) {
        // Holds one set of dimension ids per account, in the order the accounts were selected.
        // getUnion then combines the sets.
        List<Set<Long>> assList = new ArrayList();
        for (DynamicObject account : accounts) {
            // fbasedataid_id is the base data id held by each row of the multi-select account
            // value.
            long id = account.getLong("fbasedataid_id");
            Set<Long> assistIds = this.getAssistByAcc(id);
            assList.add(assistIds);
        }
        Set<Long> assCom = this.getUnion(assList);
        this.setEntryEntity(assCom);
    }

    @Override
    protected Set<Long> getAssistByAcc(long accId) {
        Set<Long> result = new LinkedHashSet(8);
        QFilter accFilter = new QFilter("id", "=", accId);
        // The query returns one row per check item entry of the account. Only rows with enaccheck
        // true are kept. The LinkedHashSet keeps query order and drops repeated ids. An id that
        // matches no account gives an empty set.
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview",
                "checkitementry.asstactitem assist,checkitementry.enaccheck enaccheck", new QFilter[]{accFilter});
        for (DynamicObject col : cols) {
            if (col.getBoolean("enaccheck")) {
                result.add(col.getLong("assist"));
            }
        }
        return result;
    }

}
