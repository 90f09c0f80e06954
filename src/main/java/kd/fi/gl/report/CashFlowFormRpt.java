/*
 * Rewrites the name column of cash flow report rows as they are processed. Each row with a
 * cfitemid item gets the name of that item's version valid for the query's orgId and endPeriodId.
 * It keeps the item's own name when either id is missing or no version or record is found. The
 * name is prefixed by two full-width spaces per level below level one. A running row count per
 * page is read from the report distributed cache under pageId plus "count" and written back, so
 * each later batch continues the count.
 */
package kd.fi.gl.report;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * 现金流量表：查询行的处理。行的现金流量项目（cfitemid）显示为组织（查询参数 orgId）在期间（endPeriodId）有效版本的名称，
 * 按项目级次缩进（每级两个全角空格）；页面（pageId）已处理的行数在报表缓存“页面 id + count”中累计，分批处理时接着计数。
 */
public class CashFlowFormRpt extends AbstractReportFormPlugin {

    private static final String COUNT = "count";

    private static final String INDENT = "\u3000\u3000";

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        Long orgId = toLong(customParam.get("orgId"));
        Long periodId = toLong(customParam.get("endPeriodId"));
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        String countKey = customParam.get("pageId") + COUNT;
        String counted = cache.get(countKey);
        // A missing or empty cache entry starts the count at 0.
        int count = counted == null || counted.isEmpty() ? 0 : Integer.parseInt(counted);
        for (DynamicObject row : rowData) {
            // The count goes up for every row, including the rows skipped just below.
            count++;
            DynamicObject item = row.containsProperty("cfitemid") ? row.getDynamicObject("cfitemid") : null;
            if (item == null || !row.containsProperty("name")) {
                continue;
            }
            String name = item.getString("name");
            if (orgId != null && periodId != null) {
                Optional<CashFlowItemVO> version = CashFlowItemHelper.loadSingleForVersion(item.getLong("id"), orgId, periodId);
                if (version.isPresent()) {
                    DynamicObject versionItem = QueryServiceHelper.queryOne("gl_cashflowitem", "name",
                            new QFilter[] {new QFilter("id", "=", version.get().getId())});
                    name = versionItem == null ? name : versionItem.getString("name");
                }
            }
            StringBuilder indent = new StringBuilder();
            // Level 1 gets no indent; level 3 gets two INDENT units, that is four full-width
            // spaces.
            for (int level = 1; level < item.getInt("level"); level++) {
                indent.append(INDENT);
            }
            row.set("name", indent + name);
        }
        cache.put(countKey, String.valueOf(count));
    }

    private static Long toLong(Object value) {
        // Null or empty parameters give null, and a null orgId or periodId skips the version
        // lookup in processRowData.
        return value == null || value.toString().isEmpty() ? null : Long.valueOf(value.toString());
    }
}
