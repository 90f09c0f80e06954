// Stand-in for the platform's batched report query: what the batches are cut by (its cache id).
package kd.bos.entity.report;

public interface IReportBatchQueryInfo {
    BatchBy getBatchBy();

    /** What a batched query is cut by. */
    interface BatchBy {
        String getCacheId();
    }
}
