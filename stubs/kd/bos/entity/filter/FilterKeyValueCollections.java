// Stand-in for the platform's filter value collection: the values of one kind of filter, named by its key.
package kd.bos.entity.filter;

public class FilterKeyValueCollections {
    private final String filterKey;

    public FilterKeyValueCollections(String filterKey) {
        this.filterKey = filterKey;
    }

    public String getFilterKey() {
        return filterKey;
    }
}
