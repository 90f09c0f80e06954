/*
 * Base filter plugin that keeps the dimension entry in step with the chosen accounts. A change to
 * account collects each account's dimension types through the overridable getAssistByAcc, merges
 * them in first-seen order and rebuilds the entry with one row per type. Before a query,
 * beforeQuerySetParam copies the property names of the filter's flex items into the custom
 * parameter flexfields. Subclasses supply the per-account lookup; the base returns no types, so
 * without an override the entry stays empty.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 带核算维度分录（entryentity：fieldname 维度类型）的报表过滤插件基类：选择科目（account）后，分录列出所选科目启用的核算维度；
 * 查询前把所选维度的弹性域字段放入查询参数（flexfields）
 */
public abstract class AssistRptFilterPlugin extends AbstractReportFormPlugin {

    protected static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("account".equals(e.getProperty().getName())) {
            // The cast requires account to be a multi-valued field; each element holds the account
            // id in fbasedataid_id.
            setFlexField((DynamicObjectCollection) getModel().getValue("account"));
        }
    }

    /**
     * 按所选科目重建核算维度分录
     */
    protected void setFlexField(DynamicObjectCollection accounts) {
        List<Set<Long>> assList = new ArrayList<>();
        for (DynamicObject account : accounts) {
            assList.add(getAssistByAcc(account.getLong("fbasedataid_id")));
        }
        setEntryEntity(getUnion(assList));
    }

    /**
     * 各科目核算维度的并集（按先后顺序）
     */
    protected Set<Long> getUnion(List<Set<Long>> assList) {
        Set<Long> union = new LinkedHashSet<>();
        // The LinkedHashSet keeps a type shared by several accounts at its first position, e.g.
        // {A,B} and {B,C} give A,B,C.
        assList.forEach(union::addAll);
        return union;
    }

    /**
     * 分录每行一个核算维度类型
     */
    protected void setEntryEntity(Set<Long> assistIds) {
        // Old rows are cleared first in every case, so choosing no accounts leaves the entry
        // empty.
        getModel().deleteEntryData(ENTRY_ENTITY);
        if (!assistIds.isEmpty()) {
            // All rows are created in one batch and then filled by index, in the set's iteration
            // order.
            getModel().batchCreateNewEntryRow(ENTRY_ENTITY, assistIds.size());
            int row = 0;
            for (Long assistId : assistIds) {
                getModel().setValue("fieldname", assistId, row++);
            }
        }
    }

    /**
     * 科目启用的核算维度类型，子类按其科目取
     */
    protected Set<Long> getAssistByAcc(long accId) {
        return Collections.emptySet();
    }

    /**
     * 校验通过后设置查询参数：所选维度的弹性域字段（flexfields）
     */
    protected void beforeQuerySetParam(ReportQueryParam queryParam) {
        List<String> flexFields = new ArrayList<>();
        for (FilterItemInfo item : queryParam.getFilter().getFlexFilterItems()) {
            flexFields.add(item.getPropName());
        }
        queryParam.getCustomParam().put("flexfields", flexFields);
    }
}
