package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;

/**
 * 业务编号列表的取数：有业务编号的凭证分录（每行一条分录），其公共维度取值在给定的取值中（只按公共维度表内的维度过滤；没有表时不按维度过滤）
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
        filters.add(new QFilter("entries.businessnum", "!=", ""));
        if (comAssistTable != null) {
            for (CommonAssist assist : comAssistTable.getCommonAssists()) {
                Set<Object> values = propValues.get(assist.getKey());
                if (values != null && !values.isEmpty()) {
                    filters.add(new QFilter("entries." + assist.getKey(), "in", values));
                }
            }
        }
        getQueryBuilder().setFilters(filters.toArray(new QFilter[0]));
        return new VoucherSqlQuery().getData(getQueryBuilder());
    }
}
