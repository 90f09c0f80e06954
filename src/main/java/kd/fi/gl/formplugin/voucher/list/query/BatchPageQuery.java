/*
 * Pages through rows that come from several separate queries, one per batch parameter, as if they
 * were one ordered stream. Rows before the page start go to the skip consumer, and the next limit
 * rows go to the collect consumer. No further batches are fetched once the page is full or the
 * batches run out. The batch iterator is consumed, so one instance serves one query call.
 */
package kd.fi.gl.formplugin.voucher.list.query;

import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 分批分页查询：依次按每批参数查询，跳过起始行之前的行、收集一页的行，取满一页即止
 *
 * @param <T> 每批的查询参数（如一批组织 id）
 */
public class BatchPageQuery<T> {

    private final Iterator<T> batches;
    private final Consumer<Row> skipped;
    private final Consumer<Row> collected;
    private final Function<BatchParam<T>, DataSet> query;

    public BatchPageQuery(Iterator<T> batches, Consumer<Row> skipped, Consumer<Row> collected, Function<BatchParam<T>, DataSet> query) {
        this.batches = batches;
        this.skipped = skipped;
        this.collected = collected;
        this.query = query;
    }

    /**
     * 每批查询前 start+limit 行（已跳过、已收集的不再计入）：前 start 行交给跳过处理，其后 limit 行交给收集
     */
    public void query(int start, int limit) {
        // A negative start is treated as 0, and a limit of 0 or less means the loop never queries.
        int skip = Math.max(start, 0);
        int need = limit;
        while (need > 0 && batches.hasNext()) {
            // Each batch is asked for at most skip+need rows from its own first row; for example,
            // start 15 and limit 10 with a first batch of 12 rows leaves skip 3 and need 10, so
            // the second batch is asked for 13 rows.
            try (DataSet dataSet = query.apply(new BatchParam<>(batches.next(), 0, skip + need))) {
                for (Row row : dataSet) {
                    if (skip > 0) {
                        skipped.accept(row);
                        skip--;
                    } else if (need > 0) {
                        collected.accept(row);
                        need--;
                    }
                }
            }
        }
    }

    /**
     * 一批的查询参数与分页
     */
    public static class BatchParam<T> {
        private final T param;
        /**
         * Always 0 when created by query, because the page offset is applied here by skipping rows
         * instead of in the batch query.
         */
        private final int start;
        private final int limit;

        BatchParam(T param, int start, int limit) {
            this.param = param;
            this.start = start;
            this.limit = limit;
        }

        public T getParam() {
            return param;
        }

        public int getStart() {
            return start;
        }

        public int getLimit() {
            return limit;
        }
    }
}
