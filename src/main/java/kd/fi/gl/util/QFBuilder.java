/*
 * Collects QFilter conditions in a private list in the order they are added, and returns them as
 * an array or a list in that same order. Each add returns the builder, so calls can be chained.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构造器：逐条添加条件，最后取出条件数组（各条件之间为“且”）。
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    /** 以一条条件开始 */
    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFBuilder add(QFilter filter) {
        // A null filter is ignored, so an optional condition can be passed in without a check.
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public List<QFilter> toList() {
        // Returns a copy, so changes to the list do not reach the builder.
        return new ArrayList<>(filters);
    }
}
