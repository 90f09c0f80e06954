/*
 * Wraps a voucher query so that, when the switch parameter is on, order by fields starting with
 * entries. are dropped before the query runs, and the full original order is reapplied to the
 * returned DataSet in memory. A null wrapper, query entity types, and the RestfullList and
 * ExportListTask forms skip this and run queryFunc unchanged. The wrapper's temporary order by is
 * left in its stripped form after the call.
 */
package kd.fi.gl.formplugin.voucher.list.query.impl;

import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.QueryEntityType;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.formplugin.voucher.list.query.QueryBuilderWrapper;

/**
 * 去除分录排序的查询辅助类.
 */
public class WithoutEntryOrderQuery{
    private static final String COMMA = ",";
    private static final String ENTRY_PREF = "entries.";

    /**
     * 优化分录排序查询辅助方法。
     * 排序处理：先去除分录排序，待主表过滤数据后，在内存中做排序
     * 
     * @return 查询后的DataSet
     */
    public static DataSet query(QueryBuilderWrapper queryBuilder, Function<QueryBuilderWrapper, DataSet> queryFunc) {
        if (queryBuilder == null || queryBuilder.getQueryBuilder().getEntityType() instanceof QueryEntityType) {
            return queryFunc.apply(queryBuilder);
        } else if (OperationContext.get() != null
                && "kd.fi.gl.voucher.list.RestfullList".equals(OperationContext.get().getFormName())) {
            // API列表查询不做此优化
            return queryFunc.apply(queryBuilder);
        } else if (OperationContext.get() != null
                && "kd.bos.mvc.export.ExportListTask".equals(OperationContext.get().getFormName())) {
            return queryFunc.apply(queryBuilder);
        }

        // 参数未打开，进行旧逻辑
        if (!GLBillParamEnum.VOUCHER_QUERY_WITHOUT_ENTRY_ORDER_ENABLE.getBooleanValue()) {
            return queryFunc.apply(queryBuilder);
        }
        String orderBys = queryBuilder.getTempOrderBys();
        String withoutEntryOrderBys = removeEntryOrderBys(orderBys);
        queryBuilder.setTempOrderBys(withoutEntryOrderBys);
        DataSet dataSet = queryFunc.apply(queryBuilder);
        // Re-sorting happens only when something was removed, detected by a length change. For
        // example, bookeddate desc,entries.seq asc becomes bookeddate desc, and the DataSet is
        // then sorted by both original fields.
        if (StringUtils.isNotBlank(orderBys) && withoutEntryOrderBys.length() != orderBys.length()) {
            // 去除过分录排序时，重新对查询到的DataSet进行排序
            dataSet = dataSet.orderBy(orderBys.split(COMMA));
        }
        return dataSet;
    }

    /**
     * 从排序中去除以entries.开头的分录字段，其余字段以","拼接返回。
     * 
     * @param orderBys
     *            排序字段
     * @return 返回排除分录字段
     */
    protected static String removeEntryOrderBys(String orderBys) {
        StringBuilder withoutEntryOrderBys = new StringBuilder();
        if (StringUtils.isBlank(orderBys)) {
            // Blank input, including null, is returned unchanged; query's isNotBlank check keeps a
            // null result away from the length comparison.
            return orderBys;
        }
        String[] orderByArray = orderBys.split(COMMA);
        for (String orderBy : orderByArray) {
            // Only the prefix test trims; kept fields are appended untrimmed, so " id desc" keeps
            // its leading space.
            if (!orderBy.trim().startsWith(ENTRY_PREF)) {
                if (withoutEntryOrderBys.length() > 0) {
                    withoutEntryOrderBys.append(COMMA);
                }
                withoutEntryOrderBys.append(orderBy);
            }
        }
        return withoutEntryOrderBys.toString();
    }
}
