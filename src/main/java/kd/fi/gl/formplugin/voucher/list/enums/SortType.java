/*
 * Ascending or descending direction, each mapped to a Long comparator used to sort ids such as org
 * ids.
 */
package kd.fi.gl.formplugin.voucher.list.enums;

import java.util.Comparator;

/**
 * 排序方向
 */
public enum SortType {
    ASC,
    DESC;

    public Comparator<Long> getComparator() {
        return this == ASC ? Comparator.naturalOrder() : Comparator.reverseOrder();
    }
}
