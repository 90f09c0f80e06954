/*
 * Supports a shortcut count for the voucher list. checkFilterOptEnable decides whether every
 * filter field belongs to gl_voucher, optimizeVoucherFilters flattens the filters, and the two
 * query methods count entry rows or distinct vouchers. The counts query gl_voucher with the
 * filters as given, so they fit filters that pass the check.
 */
package kd.fi.gl.voucher.count;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证列表计数：过滤条件都落在凭证（含分录）字段上时，直接按凭证或分录计数
 */
public class VoucherCountHelper {

    private static final String VOUCHER = "gl_voucher";

    /**
     * 是否可直接计数：每个过滤条件（含组合条件的各部分）的字段都是凭证或其分录的字段
     */
    public static boolean checkFilterOptEnable(QFilter[] filters) {
        // Every part is checked against this one voucher metadata.
        MainEntityType type = EntityMetadataCache.getDataEntityType(VOUCHER);
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            for (QFilter part : filter.recombine()) {
                // Only the first path segment is checked, so "entries.x" passes whenever entries
                // is a voucher property, whatever x is.
                String first = part.getProperty().split("\\.")[0];
                // id passes even if the metadata does not list it as a property.
                if (type.getProperty(first) == null && !"id".equals(first)) {
                    // A single foreign field anywhere makes the whole filter set ineligible.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 计数用的过滤条件：去掉空条件，并列条件拆开
     */
    public static List<QFilter> optimizeVoucherFilters(QFilter[] filters) {
        List<QFilter> result = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                for (QFilter part : filter.recombine()) {
                    result.add(part);
                }
            }
        }
        return result;
    }

    /**
     * 符合条件的分录行数
     */
    public static int queryEntryCount(List<QFilter> filters) {
        // Selecting entries.id yields one row per entry, so the row count is the entry count.
        return QueryServiceHelper.query(VOUCHER, "id,entries.id", filters.toArray(new QFilter[0])).size();
    }

    /**
     * 符合条件的凭证张数
     */
    public static int queryVoucherCount(List<QFilter> filters) {
        // The id query may return the same voucher more than once, so ids are deduplicated: a
        // voucher returned three times counts once.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(VOUCHER, "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        return ids.size();
    }
}
