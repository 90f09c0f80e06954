/*
 * This supplies business-number list data filtered by common assist values. The constructor takes
 * a map from assist flex field to allowed values, plus an optional common assist table.
 * getEntityType retypes the common assist fields through that table, and getData adds one "in"
 * filter per assist before delegating to standard paging.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;

/**
 * 业务编号列表的取数：列表实体（往来记录）中公共维度取值在给定取值中的记录。给定取值为核算维度的弹性域字段 → 取值；
 * 公共维度表内的维度按其核算维度（bd_asstacttype）的弹性域字段取值过滤，没有表或没有该维度的取值时不按它过滤
 */
public class BizNumberDataProvider extends ListDataProvider {

    private final Map<String, Set<Object>> propValues;
    private final ComAssistTable comAssistTable;

    public BizNumberDataProvider(Map<String, Set<Object>> propValues, ComAssistTable comAssistTable) {
        this.propValues = propValues;
        this.comAssistTable = comAssistTable;
    }

    /**
     * 有公共维度表时，实体的公共维度字段引用各维度的值来源
     */
    @Override
    public EntityType getEntityType() {
        EntityType type = super.getEntityType();
        return comAssistTable == null || type == null ? type : ComAssistTableService.modifyEntityType(comAssistTable, type);
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(getQueryBuilder().getFilters()));
        if (comAssistTable != null) {
            for (CommonAssist assist : comAssistTable.getCommonAssists()) {
                // The assist's flex field name is read from bd_asstacttype by id, which means one
                // query per assist on every page load.
                DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "flexfield", new QFilter("id", "=", assist.getId()).toArray());
                Set<Object> values = type == null ? null : propValues.get(type.getString("flexfield"));
                // An assist with no type row, or with no values or empty values for its flex
                // field, adds no filter and so does not narrow the list.
                if (values != null && !values.isEmpty()) {
                    filters.add(new QFilter(assist.getKey(), "in", values));
                }
            }
        }
        // Writing the merged filters back to the query builder lets super.getData apply them
        // together with the existing ones.
        getQueryBuilder().setFilters(filters.toArray(new QFilter[0]));
        return super.getData(start, limit);
    }
}
