// Stand-in for the platform's list query: the rows of a query builder and the result of the last query.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IQuery {
    DynamicObjectCollection getData(QueryBuilder queryBuilder);

    QueryResult getQueryResult();
}
