// Stand-in for the platform's sharding hint context: the stand-in's store is one database, so a hint picks no shard.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    private final String table;
    private final HintCondition[] conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions.clone();
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext(table, conditions);
    }

    public ShardingHintContext prepareShardingIndex() {
        return this;
    }

    public String getTable() {
        return table;
    }

    public HintCondition[] getConditions() {
        return conditions.clone();
    }

    @Override
    public void close() {
        // one database: nothing was set
    }
}
