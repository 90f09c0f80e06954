// Stand-in for the base module's batch utilities: runs a query over values in batches and joins the results.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;

public class BatchProcessUtil {
    private static final int BATCH_SIZE = 1000;

    /** The query run on each batch of at most 1000 values, the data sets joined one after another. */
    public static <T> DataSet batchQueryDataSet(Collection<T> values, Function<List<T>, DataSet> query) {
        List<T> all = new ArrayList<>(values);
        DataSet result = null;
        int from = 0;
        do {
            DataSet part = query.apply(new ArrayList<>(all.subList(from, Math.min(from + BATCH_SIZE, all.size()))));
            result = result == null ? part : result.union(part);
            from += BATCH_SIZE;
        } while (from < all.size());
        return result;
    }

    /** The query run on each batch of at most 1000 values, the rows joined (a batch that returns null adds none). */
    public static <T> kd.bos.dataentity.entity.DynamicObjectCollection batchQueryDynColl(Collection<T> values,
        Function<List<T>, kd.bos.dataentity.entity.DynamicObjectCollection> query) {
        kd.bos.dataentity.entity.DynamicObjectCollection result = new kd.bos.dataentity.entity.DynamicObjectCollection();
        batchProcess(values, batch -> {
            kd.bos.dataentity.entity.DynamicObjectCollection part = query.apply(batch);
            if (part != null) {
                result.addAll(part);
            }
            return null;
        });
        return result;
    }

    /** The work run on each batch of at most 1000 values. */
    public static <T, R> void batchProcess(Collection<T> values, Function<List<T>, R> work) {
        List<T> all = new ArrayList<>(values);
        for (int from = 0; from < all.size(); from += BATCH_SIZE) {
            work.apply(new ArrayList<>(all.subList(from, Math.min(from + BATCH_SIZE, all.size()))));
        }
    }

    /** The action run on each batch of at most the given size of the values. */
    public static <T, R> void batchProcess(int batchSize, List<T> values, Function<List<T>, R> action) {
        for (int from = 0; from < values.size(); from += batchSize) {
            action.apply(new ArrayList<>(values.subList(from, Math.min(from + batchSize, values.size()))));
        }
    }

    /** The action run on each batch of at most the given size of the values. */
    public static <T, R> void batchProcess(int batchSize, java.util.Set<T> values, Function<List<T>, R> action) {
        batchProcess(batchSize, new ArrayList<>(values), action);
    }
}
