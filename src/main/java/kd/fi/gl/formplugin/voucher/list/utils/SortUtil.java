/*
 * Parses comma-separated "field [asc|desc]" order strings and orders id sets with an optional
 * starting id.
 */
package kd.fi.gl.formplugin.voucher.list.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.Comparator;

import kd.fi.gl.formplugin.voucher.list.enums.SortType;

/**
 * 排序工具
 */
public class SortUtil {

    /**
     * 排序（"字段 [asc|desc], ..."）中该字段（或其 id）的方向，未按该字段排序时为空
     */
    public static Optional<SortType> tryGetSortType(String orderBys, String field) {
        if (orderBys == null) {
            return Optional.empty();
        }
        for (String orderBy : orderBys.split(",")) {
            String[] parts = orderBy.trim().split("\\s+");
            // The first matching term wins; a term with no direction, or with any word other than
            // "desc", counts as ascending.
            if (parts[0].equals(field) || parts[0].equals(field + ".id")) {
                return Optional.of(parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT)) ? SortType.DESC : SortType.ASC);
            }
        }
        return Optional.empty();
    }

    /**
     * 排好序的 id；给出起点时从起点（含）开始
     */
    public static List<Long> sort(Set<Long> ids, Comparator<Long> comparator, Long startId) {
        List<Long> sorted = new ArrayList<>(ids);
        sorted.sort(comparator);
        int from = startId == null ? -1 : sorted.indexOf(startId);
        // The list is cut only when startId sits past index 0; for example, sorted [3,5,8] gives
        // [5,8] for startId 5, and the full list for 3, 7 or null.
        return from > 0 ? new ArrayList<>(sorted.subList(from, sorted.size())) : sorted;
    }
}
