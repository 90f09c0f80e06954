// Stand-in for the platform's cached filter values of a filter container: which kind of filter ran last.
package kd.bos.filter;

import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues {
    private FilterKeyValueCollections otherFilterValues;

    public FilterKeyValueCollections getOtherFilterValues() {
        return otherFilterValues;
    }

    public void setOtherFilterValues(FilterKeyValueCollections otherFilterValues) {
        this.otherFilterValues = otherFilterValues;
    }
}
