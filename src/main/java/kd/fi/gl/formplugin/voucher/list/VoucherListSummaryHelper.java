/*
 * Computes list totals for the local-currency debit and credit amount columns. It queries the list
 * entity with the list's own filters and sums row by row in memory. Only the amount fields that
 * actually appear in the selected fields are summed; when neither appears, the caller gets an
 * empty Optional.
 */
package kd.fi.gl.formplugin.voucher.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * 凭证列表合计：所选字段中分录的本位币借、贷方金额按过滤条件合计
 */
public class VoucherListSummaryHelper {

    /**
     * Only selected fields that equal one of these are totalled.
     */
    private static final List<String> AMOUNT_FIELDS = Arrays.asList("entries.debitlocal", "entries.creditlocal");

    /**
     * 合计结果；所选字段没有可合计的金额时为空（由列表自行合计）
     *
     * @param queryBuilder 列表查询
     * @param comAssistTable 公共维度表（合计不分维度，未用），可为 null
     */
    public static Optional<List<SummaryResult>> getSummaryResult(QueryBuilder queryBuilder, ComAssistTable comAssistTable) {
        List<String> fields = new ArrayList<>();
        // A null select string is treated as empty, which splits into one blank field, matches
        // nothing, and leads to the empty result.
        for (String field : (queryBuilder.getSelectFields() == null ? "" : queryBuilder.getSelectFields()).split(",")) {
            if (AMOUNT_FIELDS.contains(field.trim())) {
                fields.add(field.trim());
            }
        }
        if (fields.isEmpty()) {
            return Optional.empty();
        }
        List<SummaryResult> results = new ArrayList<>();
        // A single query fetches only the matched amount columns for every row that passes the
        // list filters.
        List<DynamicObject> rows = QueryServiceHelper.query(queryBuilder.getEntityName(), String.join(",", fields), queryBuilder.getFilters());
        for (String field : fields) {
            // The sum starts at zero, so when no rows match, each selected field totals 0.
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                total = total.add(row.getBigDecimal(field));
            }
            results.add(new SummaryResult(field, total));
        }
        return Optional.of(results);
    }
}
