package kd.fi.gl.interfaces.service.voucher;

/**
 * 凭证权限服务
 */
public interface IVoucherPermissionService {

    /**
     * 用户对凭证（按其核算组织）是否有表单的权限项
     */
    boolean checkPermission(long voucherId, long userId, String entityId, String permItemId);
}
