/*
 * Serves a page of a voucher list that is sorted by org first, without one global offset query. It
 * counts rows per filtered org and walks the orgs in sort order, accumulating those counts to find
 * which orgs overlap the requested window. It then queries each org's slice separately with its
 * own offset and limit. The slices are unioned in range order, which is the org order.
 */
package kd.fi.gl.formplugin.voucher.list.range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.formplugin.voucher.list.enums.SortType;
import kd.fi.gl.formplugin.voucher.list.query.QueryBuilderWrapper;
import kd.fi.gl.formplugin.voucher.list.utils.QFilterUtil;
import kd.fi.gl.formplugin.voucher.list.utils.SortUtil;

/**
 * 凭证范围查询：按组织排序时，先按组织计数（凭证数或分录数），算出一页落在哪些组织的哪几行，再逐段查询
 */
public class VoucherRangesHelper {

    /**
     * 一页的组织分段；排序不以组织开头、过滤中没有组织、或页内没有行时为空
     */
    public static Optional<List<VoucherRange>> tryGetPageRanges(VoucherRangesParam param) {
        Optional<SortType> orgSort = SortUtil.tryGetSortType(param.getOrderBy(), "org");
        List<Long> orgIds = new ArrayList<>(QFilterUtil.getFilterIds(Arrays.asList(param.getFilters()), "org"));
        // Org must be the leading sort key; for example, "billno asc,org asc" finds a direction
        // for org but is rejected by the startsWith check.
        if (!orgSort.isPresent() || !param.getOrderBy().trim().startsWith("org") || orgIds.isEmpty()) {
            return Optional.empty();
        }
        orgIds.sort(orgSort.get().getComparator());
        Map<Long, Integer> counts = new HashMap<>();
        // Selecting entries.id makes each org's count the number of entry rows rather than
        // vouchers, for lists that show one row per entry.
        String select = param.isEntryCounted() ? "org,entries.id" : "org";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherRangesHelper.class.getName(), "gl_voucher", select,
                param.getFilters(), null).groupBy(new String[]{"org"}).count("count").finish()) {
            for (Row row : dataSet) {
                counts.put(row.getLong("org"), row.getInteger("count"));
            }
        }
        // A negative limit means no upper bound, and a maxLimit of zero or more caps the end.
        int end = param.getLimit() < 0 ? Integer.MAX_VALUE : param.getStart() + param.getLimit();
        if (param.getMaxLimit() >= 0) {
            end = Math.min(end, param.getMaxLimit());
        }
        List<VoucherRange> ranges = new ArrayList<>();
        int offset = 0;
        for (Long orgId : orgIds) {
            // An org in the filter with no matching rows counts as 0 and produces no range.
            int count = counts.getOrDefault(orgId, 0);
            // Intersects the window [start, end) with this org's rows [offset, offset+count); for
            // example, start 20, end 40 and counts A=15, B=30 give no range for A (0–15), and for
            // B (15–45) from 20, to 40, range (B, 5, 20).
            int from = Math.max(param.getStart(), offset);
            int to = Math.min(end, offset + count);
            if (from < to) {
                ranges.add(new VoucherRange(orgId, from - offset, to - from));
            }
            offset += count;
        }
        return ranges.isEmpty() ? Optional.empty() : Optional.of(ranges);
    }

    /**
     * 各段（组织、组织内起始行与行数）按查询条件逐段查询，依次合并
     */
    public static DataSet queryDataSet(List<VoucherRange> ranges, QueryBuilderWrapper wrapper) {
        DataSet result = null;
        for (VoucherRange range : ranges) {
            // Each slice adds an org equality filter to the wrapper's temp filters and uses the
            // temp order with the range's own start and limit.
            List<QFilter> filters = new ArrayList<>(Arrays.asList(wrapper.getTempFilters()));
            filters.add(new QFilter("org", "=", range.getOrgId()));
            DataSet part = wrapper.getOrm().queryDataSet(VoucherRangesHelper.class.getName(), wrapper.getQueryBuilder().getEntityName(),
                    wrapper.getSelect(), filters.toArray(new QFilter[0]), wrapper.getTempOrderBys(), range.getStart(), range.getLimit(),
                    WithEntityEntryDistinctable.get());
            result = result == null ? part : result.union(part);
        }
        // Null when ranges is empty.
        return result;
    }
}
