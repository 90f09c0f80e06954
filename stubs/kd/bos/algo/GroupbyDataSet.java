// Stand-in for the platform's data-set grouping in the making: aggregates, then finish.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    DataSet finish();
}
