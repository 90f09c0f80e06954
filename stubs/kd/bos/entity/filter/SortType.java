// Stand-in for the platform's list column sort type.
package kd.bos.entity.filter;

public enum SortType {
    NotOrder, ASC, DESC
}
