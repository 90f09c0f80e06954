// Stand-in for the base module's sharding helper: runs an operation on an entity's tables with the sharding hints its filters give (the stand-in keeps one database, unsharded: no hints).
package kd.fi.bd.util.xdb;

import java.util.function.BiFunction;

import kd.fi.bd.util.filter.QFilterBuilder;

public class FIXDBShardingHelper {
    public static Object doSharingTableOperation(String entityName, QFilterBuilder filters, BiFunction<Object, Object, Object> operation) {
        return operation.apply(null, null);
    }
}
