// Stand-in for the platform's query entity type: an entity defined by a query over other entities.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }
}
