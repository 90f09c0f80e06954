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

    private final java.util.List<java.util.Map<String, java.util.List<Object>>> values = new java.util.ArrayList<>();

    /** The host: the filter values (rows of FieldName, Compare and Value). */
    public FilterKeyValueCollections(String filterKey, java.util.List<java.util.Map<String, java.util.List<Object>>> values) {
        this(filterKey);
        this.values.addAll(values);
    }

    public java.util.List<java.util.Map<String, java.util.List<Object>>> createFilterValuesList() {
        return new java.util.ArrayList<>(values);
    }
}
