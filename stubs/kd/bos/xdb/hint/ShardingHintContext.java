// Stand-in for the platform's sharding hint: a scope telling sharded queries which keys they touch (the store is not sharded).
package kd.bos.xdb.hint;

import java.util.ArrayList;
import java.util.List;

public class ShardingHintContext implements AutoCloseable {
    private final String table;
    private final List<Object> keys;

    public ShardingHintContext(String table, List<?> keys) {
        this.table = table;
        this.keys = new ArrayList<>(keys);
    }

    public String getTable() {
        return table;
    }

    public List<Object> getKeys() {
        return keys;
    }

    @Override
    public void close() {
        // the hint ends with its scope
    }
}
