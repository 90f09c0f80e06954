/*
 * Calls another tenant's general-ledger web API through CtsyApiDispatchServiceHelper to update
 * vouchers or page through them. Both methods send one map under the key "data" to VOUCHER_API
 * plus an action name. Both log and throw IllegalStateException when the reply's status is not
 * Boolean true.
 */
package kd.fi.gl.voucher.multenant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.fi.gl.util.MulTenantUtil;

/**
 * 多租户凭证：通过租户的总账接口查询、更新其凭证
 */
public class MulTenantVoucherUtil {

    private static final Log log = LogFactory.getLog(MulTenantVoucherUtil.class);

    /** 每次查询的凭证数 */
    private static final int PAGE_SIZE = 100;

    /**
     * 更新租户上凭证的字段（如凭证号）
     *
     * @param vchInfos 凭证 id -> 字段 -> 值
     */
    public static void updateVchInfo(Map<Long, Map<String, Object>> vchInfos, CtsyTenant tenant) {
        // Each row copies the field map and adds the voucher id under "id", so the caller's maps
        // are left unchanged. A field map that already holds "id" has that value replaced by the
        // map key.
        List<Map<String, Object>> rows = new ArrayList<>(vchInfos.size());
        for (Map.Entry<Long, Map<String, Object>> vchInfo : vchInfos.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>(vchInfo.getValue());
            row.put("id", vchInfo.getKey());
            rows.add(row);
        }
        Map<?, ?> result = (Map<?, ?>) CtsyApiDispatchServiceHelper.invokeWebApi(tenant.getTenantId(), String.valueOf(tenant.getAccountId()),
                MulTenantUtil.VOUCHER_API + "update", Collections.singletonMap("data", rows));
        // A missing status, or any value other than Boolean.TRUE (even the string "true"), counts
        // as failure.
        if (!Boolean.TRUE.equals(result.get("status"))) {
            log.error("MulTenantVoucherUtil.updateVchInfo: " + result.get("message"));
            throw new IllegalStateException("MulTenantVoucherUtil.updateVchInfo: " + result.get("message"));
        }
    }

    /**
     * 租户上某组织、账簿类型、期间（均为编码）的凭证，按页查询，最多查询 loopTimes 页
     *
     * @return 凭证 id -> 凭证（是否本租户：来源租户为空）
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, VoucherRow> queryVoucherByOrgApi(CtsyTenant tenant, String orgNumber, String bookTypeNumber,
                                                             String periodNumber, int loopTimes) {
        // The filter is keyed by code paths such as org.number and is the same for every page.
        Map<String, Object> filter = new LinkedHashMap<>();
        filter.put("org.number", orgNumber);
        filter.put("booktype.number", bookTypeNumber);
        filter.put("period.number", periodNumber);
        Map<Long, VoucherRow> vouchers = new LinkedHashMap<>();
        // Pages start at 1 and loopTimes caps the calls. loopTimes 0 returns an empty map without
        // calling the API, and at most loopTimes*100 vouchers are read.
        for (int pageNo = 1; pageNo <= loopTimes; pageNo++) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("filter", filter);
            data.put("pageNo", pageNo);
            data.put("pageSize", PAGE_SIZE);
            Map<String, Object> result = (Map<String, Object>) CtsyApiDispatchServiceHelper.invokeWebApi(tenant.getTenantId(),
                    String.valueOf(tenant.getAccountId()), MulTenantUtil.VOUCHER_API + "query", Collections.singletonMap("data", data));
            if (!Boolean.TRUE.equals(result.get("status"))) {
                log.error("MulTenantVoucherUtil.queryVoucherByOrgApi: " + result.get("message"));
                throw new IllegalStateException("MulTenantVoucherUtil.queryVoucherByOrgApi: " + result.get("message"));
            }
            List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) result.get("data")).get("rows");
            for (Map<String, Object> row : rows) {
                // id and sourcetenant are parsed from their string form. A missing value becomes
                // "null", which Long.parseLong rejects with NumberFormatException.
                long id = Long.parseLong(String.valueOf(row.get("id")));
                // The own-tenant flag is true when sourcetenant is 0. An id seen again on a later
                // page replaces the earlier row.
                vouchers.put(id, new VoucherRow(id, String.valueOf(row.get("billno")),
                        Long.parseLong(String.valueOf(row.get("sourcetenant"))) == 0L));
            }
            // A short page ends the loop. For example, 250 vouchers come in pages of 100, 100 and
            // 50, stopping after the third; exactly 200 need a third call that returns 0 rows.
            if (rows.size() < PAGE_SIZE) {
                break;
            }
        }
        return vouchers;
    }
}
