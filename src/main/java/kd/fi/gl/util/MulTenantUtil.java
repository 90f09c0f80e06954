/*
 * Answers multi-tenant questions for the general ledger. Two GL parameters tell whether
 * cross-tenant collaboration is on and whether this tenant is the main one. The gl_multenant table
 * maps organizations to a tenant id and accountid, and the main row is flagged ismain.
 * queryVoucherInfo sends a query body to the voucher web API of the tenant named by tenantId and
 * accountId.
 */
package kd.fi.gl.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.bd.util.BillParamUtil;

/**
 * 多租户：总账参数 fi.gl.multenant.open（是否启用多租户协同）与 fi.gl.multenant.main（当前是否主租户）；
 * 协同的租户（gl_multenant：租户、数据中心、是否主租户、所属组织）及其总账接口（/v2/gl/gl_voucher/...）
 */
public class MulTenantUtil {

    /** 对方租户总账凭证接口的路径前缀 */
    public static final String VOUCHER_API = "/v2/gl/gl_voucher/";

    private static final String TENANT = "gl_multenant";

    public static boolean isOpenMulTenant() {
        // Defaults to false, so an unset parameter means collaboration is off.
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.multenant.open", false);
    }

    public static boolean isMainTenant() {
        // Defaults to true, so an unset parameter treats this tenant as the main one.
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, "fi.gl.multenant.main", true);
    }

    /**
     * 跨租户凭证同步检查的许可
     */
    public static boolean hasLicense() {
        // Boolean.TRUE.equals makes a null license flag count as no license.
        return Boolean.TRUE.equals(LicenseServiceHelper.checkLicense("gl_voucher_synccheck").getHasLicense());
    }

    /**
     * 主租户（共享）；没有时为 null
     */
    public static CtsyTenant getMainTenant() {
        DynamicObject row = QueryServiceHelper.queryOne(TENANT, "tenantid,accountid", new QFilter("ismain", "=", true).toArray());
        // A CtsyTenant is built from the row's tenantid text and its accountid read as a long.
        return row == null ? null : new CtsyTenant(row.getString("tenantid"), row.getLong("accountid"));
    }

    /**
     * 组织所属的租户（板块）；没有时为 null
     */
    public static CtsyTenant getCtsyTenant(Long orgId) {
        // Looks up a one-element list. An organization without a gl_multenant row gives null.
        return getTenantByOrgIds(Collections.singletonList(orgId)).get(orgId);
    }

    /**
     * 各组织所属的租户；没有租户的组织不在其中
     */
    public static Map<Long, CtsyTenant> getTenantByOrgIds(List<Long> orgIds) {
        // If one organization has several rows, the last row read wins, because put overwrites.
        Map<Long, CtsyTenant> tenants = new HashMap<>(orgIds.size());
        for (DynamicObject row : QueryServiceHelper.query(TENANT, "org,tenantid,accountid", new QFilter("org", "in", orgIds).toArray())) {
            tenants.put(row.getLong("org"), new CtsyTenant(row.getString("tenantid"), row.getLong("accountid")));
        }
        return tenants;
    }

    /**
     * 对方租户上的凭证（id、凭证号、状态、是否过账）：接口的应答 {status, data: {rows}}
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> queryVoucherInfo(List<Long> voucherIds, long orgId, String tenantId, String accountId) {
        // Resulting request body: {"data": {"filter": {"id": [voucher ids]}}}, sent to VOUCHER_API
        // + "query".
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("filter", Collections.singletonMap("id", voucherIds));
        // The response is cast unchecked to a map, so a reply of any other type fails with
        // ClassCastException.
        return (Map<String, Object>) CtsyApiDispatchServiceHelper.invokeWebApi(tenantId, accountId, VOUCHER_API + "query",
                Collections.singletonMap("data", data));
    }
}
