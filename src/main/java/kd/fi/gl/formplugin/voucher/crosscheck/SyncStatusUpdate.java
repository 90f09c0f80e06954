/*
 * Sorts voucher IDs by the status operation each still needs, then sends each group either as a
 * cross-tenant web API call or as a local gl_voucher operation. statusHandle is called once per
 * source/target voucher pair and only fills sets on the two SyncStatusManage instances. syncStatus
 * is then called to send everything gathered, so both calls must use the same object and every
 * statusHandle call must come before syncStatus. On the main tenant, target IDs are sent to the
 * organisation's tenant. On any other tenant, pending target submits go to the main tenant;
 * otherwise, source IDs are run locally.
 */
package kd.fi.gl.formplugin.voucher.crosscheck;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.OperateOption;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.MulTenantUtil;

/**
 * 同步更新凭证对应的状态
 */
public class SyncStatusUpdate {
    /**
     * Shared by all instances and by the static updateVchInfo; the debug logs only write when
     * DebugTrace is enabled.
     */
    private static final Log log = LogFactory.getLog(SyncStatusUpdate.class.getName());

    /**
     * 源端状态更新
     */
    private final SyncStatusManage srcStatusUpdate = new SyncStatusManage();
    /**
     * 目标端状态更新
     */
    private final SyncStatusManage tarStatusUpdate = new SyncStatusManage();


    /**
     * 业务分发
     *
     * @param srcVoucherId 源凭证id
     * @param srcBillStatus 源凭证状态
     * @param srcIsPost 源凭证是否过账
     * @param tarVoucherId 目标凭证id
     * @param tarBillStatus 目标凭证状态
     * @param tarIsPost 目标凭证是否过账
     */
    protected void statusHandle(long srcVoucherId, String srcBillStatus, boolean srcIsPost,
                                long tarVoucherId, String tarBillStatus, boolean tarIsPost) {

        // Logs the raw inputs and which tenant branch will run, before any set is touched.
        if (DebugTrace.enable()) {
            log.info("SyncStatusUpdate.statusHandle:\nsrcVoucherId:{},\n" +
                            "srcBillStatus:{},\nsrcIsPost:{},\n" +
                            "tarVoucherId:{},\ntarBillStatus:{},\n" +
                            "tarIsPost:{},\nMulTenantUtil.isMainTenant:{}", srcVoucherId, srcBillStatus, srcIsPost,
                    tarVoucherId, tarBillStatus, tarIsPost, MulTenantUtil.isMainTenant());
        }

        // On the main tenant only the target status is read; the source arguments are ignored.
        // Each known status queues the rest of the forward chain in order, e.g. tarBillStatus "B"
        // adds tarVoucherId to audit, check and post but not submit. An unknown status queues
        // nothing and falls through to the final log.
        if (MulTenantUtil.isMainTenant()) {
            if ("A".equals(tarBillStatus)) {
                tarStatusUpdate.getBatchSubmit().add(tarVoucherId);
                tarStatusUpdate.getBatchAudit().add(tarVoucherId);
                tarStatusUpdate.getBatchCheck().add(tarVoucherId);
                tarStatusUpdate.getBatchPost().add(tarVoucherId);
                return;
            } else if ("B".equals(tarBillStatus)) {
                tarStatusUpdate.getBatchAudit().add(tarVoucherId);
                tarStatusUpdate.getBatchCheck().add(tarVoucherId);
                tarStatusUpdate.getBatchPost().add(tarVoucherId);
                return;
            } else if ("C".equals(tarBillStatus)) {
                tarStatusUpdate.getBatchCheck().add(tarVoucherId);
                tarStatusUpdate.getBatchPost().add(tarVoucherId);
                return;
            }
        } else {
            // Checked first, so a source "B" with a target "A" only queues the target submit and
            // skips both posting checks below.
            if ("B".equals(srcBillStatus) && "A".equals(tarBillStatus)) {
                tarStatusUpdate.getBatchSubmit().add(tarVoucherId);
               return;
            }
            // The target is posted and the source is not, so the source is moved forward from its
            // current status: "B" queues audit, check and post, and "C" queues check and post.
            if (tarIsPost && !srcIsPost) {
                if ("A".equals(srcBillStatus)) {
                    srcStatusUpdate.getBatchSubmit().add(srcVoucherId);
                    return;
                } else if ("B".equals(srcBillStatus)) {
                    srcStatusUpdate.getBatchAudit().add(srcVoucherId);
                    srcStatusUpdate.getBatchCheck().add(srcVoucherId);
                    srcStatusUpdate.getBatchPost().add(srcVoucherId);
                    return;
                } else if ("C".equals(srcBillStatus)) {
                    srcStatusUpdate.getBatchCheck().add(srcVoucherId);
                    srcStatusUpdate.getBatchPost().add(srcVoucherId);
                    return;
                }
            }
            // The target is not posted, so the source is rolled back in reverse order: a posted
            // source queues unpost, uncheck and unaudit, while an unposted "C" source queues only
            // uncheck and unaudit.
            if (!tarIsPost) {
                if (srcIsPost) {
                    srcStatusUpdate.getAntIsPost().add(srcVoucherId);
                    srcStatusUpdate.getBatchVoucherUnCheck().add(srcVoucherId);
                    srcStatusUpdate.getAntAudit().add(srcVoucherId);
                    return;
                } else if ("C".equals(srcBillStatus)) {
                    srcStatusUpdate.getBatchVoucherUnCheck().add(srcVoucherId);
                    srcStatusUpdate.getAntAudit().add(srcVoucherId);
                    return;
                }
            }
        }

        // Reached only when no branch above returned, so it logs the sets only for inputs that
        // queued nothing.
        if (DebugTrace.enable()) {
            log.info("SyncStatusUpdate.statusHandle: \n tarStatusUpdate:{}, \n srcStatusUpdate:{}",tarStatusUpdate,srcStatusUpdate);
        }

    }

    /**
     * 同步状态
     *
     * @param orgId 组织
     */
    protected void syncStatus(Long orgId) {
        // On the main tenant the target sets go to the tenant found for orgId, and that overload
        // empties them afterwards.
        if (MulTenantUtil.isMainTenant()) {
            batchUpdateVchInfo(tarStatusUpdate, MulTenantUtil.getCtsyTenant(orgId));
        } else {
            // On other tenants, pending target submits take priority: when any exist, they are
            // sent to the main tenant and the source operations wait for a call where this set is
            // empty.
            Set<Long> batchSubmit = tarStatusUpdate.getBatchSubmit();
            if (batchSubmit.size() > 0) {
                updateVchInfo(MulTenantUtil.getMainTenant(), getApiUrl("batchSubmit"), batchSubmit);
            } else {
                batchUpdateVchInfo(srcStatusUpdate);
            }
        }
    }

    /**
     * 批量更新凭证状态
     *
     * @param syncStatusManage 状态管理
     */
    private void batchUpdateVchInfo(SyncStatusManage syncStatusManage, CtsyTenant ctsyTenant) {
        //提交
        Set<Long> batchSubmit = syncStatusManage.getBatchSubmit();
        // Batches are sent in a fixed order: submit, the combined submits, audit, check, post,
        // then unpost, uncheck, unaudit. Forward steps follow the voucher lifecycle and reversals
        // undo it from the last step back. An empty set sends no request.
        if (batchSubmit.size() > 0) {
            updateVchInfo(ctsyTenant, getApiUrl("batchSubmit"), batchSubmit);
        }
        //提交&&审核
        Set<Long> submitAndAudit = syncStatusManage.getSubmitAndAudit();
        if (submitAndAudit.size() > 0) {
            updateVchInfo(ctsyTenant, getApiUrl("submitAndAudit"), submitAndAudit);
        }
        //提交&&过账
        Set<Long> submitAndPost = syncStatusManage.getSubmitAndPost();
        if (submitAndPost.size() > 0) {
            updateVchInfo(ctsyTenant, getApiUrl("submitAndPost"), submitAndPost);
        }
        //审核
        Set<Long> audit = syncStatusManage.getBatchAudit();
        if (audit.size() > 0) {
            updateVchInfo(ctsyTenant, getApiUrl("batchAudit"), audit);
        }
        //校验
        Set<Long> batchCheck = syncStatusManage.getBatchCheck();
        if (batchCheck.size() > 0) {
            updateVchInfo(ctsyTenant, getApiUrl("batchCheck"), batchCheck);
        }
        //过账
        Set<Long> batchPost = syncStatusManage.getBatchPost();
        if (batchPost.size() > 0) {
            updateVchInfo(ctsyTenant, getApiUrl("batchPost"), batchPost);
        }
        //反过账
        Set<Long> antIsPost = syncStatusManage.getAntIsPost();
        if (antIsPost.size() > 0) {
            updateVchInfo(ctsyTenant, getApiUrl("antIsPost"), antIsPost);
        }
        //反校验
        Set<Long> batchVoucherUnCheck = syncStatusManage.getBatchVoucherUnCheck();
        if (batchVoucherUnCheck.size() > 0) {
            updateVchInfo(ctsyTenant, getApiUrl("batchVoucherUnCheck"), batchVoucherUnCheck);
        }
        //反审核
        Set<Long> antAudit = syncStatusManage.getAntAudit();
        if (antAudit.size() > 0) {
            updateVchInfo(ctsyTenant, getApiUrl("antAudit"), antAudit);
        }
        //清空分拣
        syncStatusManage.clear();

    }


    /**
     * 批量更新凭证状态
     *
     * @param syncStatusManage 状态管理
     */
    private void batchUpdateVchInfo(SyncStatusManage syncStatusManage) {

        //提交
        Set<Long> batchSubmit = syncStatusManage.getBatchSubmit();
        if (batchSubmit.size() > 0) {
            OperationServiceHelper.executeOperate("submit", "gl_voucher", batchSubmit.toArray(), OperateOption.create());
        }

        //审核
        Set<Long> batchAudit = syncStatusManage.getBatchAudit();
        // Runs the gathered source IDs as local operations on the gl_voucher entity, one
        // executeOperate call per non-empty set, in the same order as the web API overload: submit,
        // audit, vouchercheck, post, then antipost, voucheruncheck, unaudit.
        if (batchAudit.size() > 0) {
            OperationServiceHelper.executeOperate("audit", "gl_voucher", batchAudit.toArray(), OperateOption.create());
        }

        //校验
        Set<Long> batchCheck = syncStatusManage.getBatchCheck();
        if (batchCheck.size() > 0) {
            OperationServiceHelper.executeOperate("vouchercheck", "gl_voucher", batchCheck.toArray(), OperateOption.create());
        }

        //过账
        Set<Long> batchPost = syncStatusManage.getBatchPost();
        if (batchPost.size() > 0) {
            OperationServiceHelper.executeOperate("post", "gl_voucher", batchPost.toArray(), OperateOption.create());
        }

        //反过账
        Set<Long> antIsPost = syncStatusManage.getAntIsPost();
        if (antIsPost.size() > 0) {
            OperationServiceHelper.executeOperate("antipost", "gl_voucher", antIsPost.toArray(), OperateOption.create());
        }
        //反校验
        Set<Long> batchVoucherUnCheck = srcStatusUpdate.getBatchVoucherUnCheck();
        // Reads the uncheck set from the srcStatusUpdate field instead of the parameter;
        // syncStatus passes srcStatusUpdate, so both refer to the same set there.
        if (batchVoucherUnCheck.size() > 0) {
            OperationServiceHelper.executeOperate("voucheruncheck", "gl_voucher", batchVoucherUnCheck.toArray(), OperateOption.create());
        }
        //反审核
        Set<Long> antAudit = syncStatusManage.getAntAudit();
        if (antAudit.size() > 0) {
            OperationServiceHelper.executeOperate("unaudit", "gl_voucher", antAudit.toArray(), OperateOption.create());
        }

    }


    /**
     * 通过反射获取请求地址
     *
     * @param fieldName api function
     * @return api 请求地址
     */
    private String getApiUrl(String fieldName) {
        // Finds the SyncStatusManage field whose name is fieldName and returns its @ApiMapping
        // path, e.g. "batchPost" gives "/v2/gl/gl_voucher/batchPost". The string must match a
        // field name exactly, because renaming a field is not caught at compile time.
        Class<SyncStatusManage> syncStatusManageClass = SyncStatusManage.class;
        Field field;
        try {
            field = syncStatusManageClass.getDeclaredField(fieldName);
            if (field.isAnnotationPresent(ApiMapping.class)) {
                ApiMapping apiMapping = field.getAnnotation(ApiMapping.class);
                return apiMapping.value();
            }
            // A field without @ApiMapping yields null, and updateVchInfo then sends nothing.
            return null;
        } catch (NoSuchFieldException e) {
            // A name that matches no field is wrapped unchecked, so it stops the caller's whole
            // batch sequence.
            throw new RuntimeException(e);
        }
    }


    /**
     * 凭证状态更新
     *
     * @param tenant CtsyTenant
     * @param apiUrl 请求地址
     * @param ids    主键
     */
    @SuppressWarnings("unchecked")
    public static void updateVchInfo(CtsyTenant tenant, String apiUrl, Collection ids) {
        // A null path means no mapping exists, so no request is built or sent.
        if (Objects.isNull(apiUrl)) return;
        Map<String, Object> body = new HashMap<>();
        // Builds the request body as {"data": {"id": ids}}; computeIfAbsent on the new map always
        // creates the inner map.
        Map<String, Object> reqData = (Map<String, Object>) body.computeIfAbsent("data", k -> new HashMap<>());
        reqData.put("id", ids);
        if (DebugTrace.enable()) {
            log.info("SyncStatusUpdate.updateVchInfo: reqData:{},apiUrl:{},CtsyTenant:{}", reqData, apiUrl, tenant);
        }
        try {
            // Calls the web API on the given tenant, passing its account ID as a string. Any
            // exception is only logged, so one failed batch does not stop the batches sent after
            // it.
            Object result = CtsyApiDispatchServiceHelper.invokeWebApi(tenant.getTenantId(), String.valueOf(tenant.getAccountId()), apiUrl, body);
            if (DebugTrace.enable()) {
                log.info("SyncStatusUpdate.updateVchInfo: result:{}", result);
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 状态更新汇总
     */
    protected static class SyncStatusManage {
        /**
         * 提交
         */
        @ApiMapping("/v2/gl/gl_voucher/batchSubmit")
        private Set<Long> batchSubmit;

        /**
         * 提交&审核
         */
        @ApiMapping("/v2/gl/gl_voucher/submitAndAudit")
        private Set<Long> submitAndAudit;

        /**
         * 提交&过账
         */
        @ApiMapping("/v2/gl/gl_voucher/submitAndPost")
        private Set<Long> submitAndPost;

        /**
         * 审核
         */
        @ApiMapping("/v2/gl/gl_voucher/batchAudit")
        private Set<Long> batchAudit;

        /**
         * 反审核
         */
        @ApiMapping("/v2/gl/gl_voucher/batchunaudit")
        private Set<Long> antAudit;


        /**
         * 校验
         */
        @ApiMapping("/v2/gl/gl_voucher/batchCheck")
        private Set<Long> batchCheck;

        /**
         * 反校验
         */
        @ApiMapping("/v2/gl/gl_voucher/batchvoucheruncheck")
        private Set<Long> batchVoucherUnCheck;

        /**
         * 过账
         */
        @ApiMapping("/v2/gl/gl_voucher/batchPost")
        private Set<Long> batchPost;

        /**
         * 反过账
         */
        @ApiMapping("/v2/gl/gl_voucher/batchantipost")
        private Set<Long> antIsPost;

        /**
         * Each getter creates its HashSet (initial capacity 8) on first use and returns that live
         * set, so callers add IDs straight into the manager's state. Because it is a set, a
         * voucher queued twice is sent once.
         */
        public Set<Long> getBatchSubmit() {
            if (Objects.isNull(batchSubmit)) {
                batchSubmit = new HashSet<>(8);
            }
            return batchSubmit;
        }

        /**
         * Lazily created like batchSubmit; read when sending to the web API.
         */
        public Set<Long> getSubmitAndAudit() {
            if (Objects.isNull(submitAndAudit)) {
                submitAndAudit = new HashSet<>(8);
            }
            return submitAndAudit;
        }

        /**
         * Lazily created like batchSubmit; read when sending to the web API.
         */
        public Set<Long> getSubmitAndPost() {
            if (Objects.isNull(submitAndPost)) {
                submitAndPost = new HashSet<>(8);
            }
            return submitAndPost;
        }

        /**
         * Feeds both the batchAudit web API call and the local "audit" operation.
         */
        public Set<Long> getBatchAudit() {
            if (Objects.isNull(batchAudit)) {
                batchAudit = new HashSet<>(8);
            }
            return batchAudit;
        }

        /**
         * Feeds the batchunaudit web API call and the local "unaudit" operation.
         */
        public Set<Long> getAntAudit() {
            if (Objects.isNull(antAudit)) {
                antAudit = new HashSet<>(8);
            }
            return antAudit;
        }


        /**
         * Feeds the batchCheck web API call and the local "vouchercheck" operation.
         */
        public Set<Long> getBatchCheck() {
            if (Objects.isNull(batchCheck)) {
                batchCheck = new HashSet<>(8);
            }
            return batchCheck;
        }

        /**
         * Feeds the batchvoucheruncheck web API call and the local "voucheruncheck" operation.
         */
        public Set<Long> getBatchVoucherUnCheck() {
            if (Objects.isNull(batchVoucherUnCheck)) {
                batchVoucherUnCheck = new HashSet<>(8);
            }
            return batchVoucherUnCheck;
        }

        /**
         * Feeds the batchPost web API call and the local "post" operation.
         */
        public Set<Long> getBatchPost() {
            if (Objects.isNull(batchPost)) {
                batchPost = new HashSet<>(8);
            }
            return batchPost;
        }

        /**
         * Feeds the batchantipost web API call and the local "antipost" operation.
         */
        public Set<Long> getAntIsPost() {
            if (Objects.isNull(antIsPost)) {
                antIsPost = new HashSet<>(8);
            }
            return antIsPost;
        }

        /**
         * Empties each listed set in place, and only if it has been allocated; a set still null is
         * skipped, so no set is created here.
         */
        public void clear() {
            if (Objects.nonNull(batchSubmit)) {
                batchSubmit.clear();
            }
            if (Objects.nonNull(submitAndAudit)) {
                submitAndAudit.clear();
            }
            if (Objects.nonNull(submitAndPost)) {
                submitAndPost.clear();
            }
            if (Objects.nonNull(batchAudit)) {
                batchAudit.clear();
            }
            if (Objects.nonNull(antAudit)) {
                antAudit.clear();
            }
            if (Objects.nonNull(batchCheck)) {
                batchCheck.clear();
            }
            if (Objects.nonNull(batchVoucherUnCheck)) {
                batchVoucherUnCheck.clear();
            }
            if (Objects.nonNull(batchPost)) {
                batchPost.clear();
            }
            if (Objects.nonNull(antIsPost)) {
                antIsPost.clear();
            }
        }

        /**
         * Used by the debug log in statusHandle to print the queued IDs of both managers.
         */
        @Override
        public String toString() {
            return "SyncStatusManage{" +
                    "batchSubmit=" + batchSubmit +
                    ", submitAndAudit=" + submitAndAudit +
                    ", submitAndPost=" + submitAndPost +
                    ", audit=" + batchAudit +
                    ", antAudit=" + antAudit +
                    ", batchPost=" + batchPost +
                    ", antIsPost=" + antIsPost +
                    '}';
        }
    }

}
