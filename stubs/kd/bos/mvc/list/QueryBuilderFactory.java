// Stand-in for the platform's list query-builder factory: the query of a data provider with its page.
package kd.bos.mvc.list;

import kd.bos.entity.list.QueryBuilder;

public class QueryBuilderFactory {
    /** The provider's query (entity, fields, filters) for rows from start, at most limit; the flags (cache, totals, sql) change nothing here. */
    public static QueryBuilder createQueryBuilder(ListDataProvider provider, int start, int limit, boolean useCache, boolean summary, boolean forceSql) {
        QueryBuilder builder = provider.getQueryBuilder();
        builder.setStart(start);
        builder.setLimit(limit);
        return builder;
    }
}
