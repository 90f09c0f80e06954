/*
 * Gathers rows from several batch queries and re-sorts them in memory by the QueryBuilder's order
 * string. The row meta must be set before build. Without it, or without an order string, rows come
 * back in arrival order.
 */
package kd.fi.gl.formplugin.voucher.list.result;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.list.QueryBuilder;

/**
 * 分批查询的结果行：收集各批的行，按查询的排序重新排列
 */
public class VoucherRowsResultBuilder {

    private final QueryBuilder queryBuilder;
    private final List<Row> rows = new ArrayList<>();
    private RowMeta rowMeta;

    public VoucherRowsResultBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * 按排序字段（查询了的）排好的行
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Row> build() {
        List<Row> sorted = new ArrayList<>(rows);
        String orderBys = queryBuilder.getOrderBys();
        if (orderBys == null || rowMeta == null) {
            return sorted;
        }
        // Starts as all-equal, and List.sort is stable, so rows that tie on every key keep their
        // arrival order.
        Comparator<Row> order = (a, b) -> 0;
        for (String orderBy : orderBys.split(",")) {
            String[] parts = orderBy.trim().split("\\s+");
            // Order fields missing from the row meta are skipped rather than causing a failure.
            if (parts[0].isEmpty() || rowMeta.getFieldIndex(parts[0]) < 0) {
                continue;
            }
            // Values are compared as Comparable with nulls first; "desc" reverses the whole
            // comparator, so nulls then come last.
            Comparator<Row> next = Comparator.comparing(r -> (Comparable) r.get(parts[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT)) ? next.reversed() : next);
        }
        sorted.sort(order);
        return sorted;
    }
}
