// Stand-in for the platform's data set: rows read once by iteration, or reshaped into new data sets.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    DataSet filter(String expression);

    DataSet select(String... fields);

    DataSet orderBy(String[] fields);

    DataSet addField(String expression, String alias);

    DataSet distinct();

    DataSet union(DataSet other);

    DataSet top(int count);

    DataSet range(int from, int count);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    GroupbyDataSet groupBy(String[] fields);

    boolean isEmpty();

    @Override
    void close();
}
