/*
 * Shows the invoices linked to a voucher, opened from either a voucher list or a voucher form. The
 * voucher id yields related bill ids, which are grouped by owning app and entity. Each app's
 * ViewInvoiceService returns one InvoiceResult per bill. Failures are shown together as one tip. A
 * single success opens its own form, while several open a navigation page whose parameter is held
 * in a static cache under a key built from the voucher id. execute wraps the whole path and turns
 * any throwable into a generic error notification.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.ext.fi.servicehelper.ServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.relation.VchRelationId;
import kd.fi.gl.voucher.relation.VoucherRelationHelper;

/**
 * 凭证查看发票 工具
 */
public class ViewInvoiceExecutor {

    /**
     * Single shared instance; it holds no per-call fields, and the navigation cache below is
     * static.
     */
    private static final ViewInvoiceExecutor INSTANCE = new ViewInvoiceExecutor();

    private static final Log logger = ExtLogFactory.getLog(ViewInvoiceExecutor.class, "---showinvoice---");

    private static final String EXECUTOR_MSERVICE_NAME = "ViewInvoiceService";
    private static final String EXECUTOR_MSERVICE_METHOD = "getInvoiceResult";

    /**
     * Display time passed to showTipNotification for the failure message.
     */
    private static final int DEFAULT_MSG_DURATION = 5000;

    private static final String INVOICE_NAV_FORM_ID = "gl_invoicecloudpage";

    private ViewInvoiceExecutor() {
    }

    public static ViewInvoiceExecutor getINSTANCE() {
        return INSTANCE;
    }


    /**
     * Any failure, including errors, is logged and replaced by a generic error notification, so
     * the caller never sees the exception.
     */
    protected void execute(IFormView formView) {
        try {
            internalExecute(formView);
        } catch (Throwable e) {
            logger.error(e);
            formView.showErrorNotification(ResManager.loadKDString("查看发票出现异常，请联系管理员处理。", "ShowInvoiceExecutor_0", GLApp.instance.formpluginModule()));
        }
    }

    void internalExecute(IFormView formView) {
        //凭证ID
        long voucherId;
        // From a list only the first selected row is used; from a bill form the voucher id comes
        // from the model's id field.
        if (formView instanceof IListView) {
            BillList voucerList = (BillList) formView.getControl("billlistap");
            ListSelectedRowCollection selectedRows = voucerList.getSelectedRows();
            voucherId = (long) selectedRows.get(0).getPrimaryKeyValue();
        } else {
            voucherId = (long) formView.getModel().getValue("id");
        }

        List<VchRelationId> relations = VoucherRelationHelper.getVoucherRelationIds(voucherId);
        //日志打印
        logger.info("method:internalExecute voucherId={}, relations={}", voucherId, relations.toString());

        //获取结果列表
        List<InvoiceResult> invoiceResultList = buildResultList(relations);
        // Empty only when no related bill produced any result, failed or successful.
        if (invoiceResultList.isEmpty()) {
            //显示提示信息
            formView.showTipNotification(ResManager.loadKDString("未获取到有效发票信息。", "ShowInvoiceExecutor_1", GLApp.instance.formpluginModule()));
            return;
        }
        //处理（打开成功、失败信息界面）
        buildAndShowFailedMsg(formView, invoiceResultList);
        openSuccessForms(formView, invoiceResultList, voucherId);
    }

    List<InvoiceResult> buildResultList(List<VchRelationId> relations) {
        // Groups relations by the app owning each bill's entity, then by entity, giving one
        // service call per app. Example: bills 1 and 2 of entity E1 and bill 3 of E2, both in app
        // A, yield one call with {E1:[1,2], E2:[3]}. Entity order follows first appearance, while
        // app order is not fixed.
        List<InvoiceResult> results =
                relations.stream()
                .collect(Collectors.groupingBy(r -> EntityMetadataCache.getDataEntityType(r.getEntityId()).getAppId(),
                        HashMap::new,
                        Collectors.groupingBy(VchRelationId::getEntityId, LinkedHashMap::new,
                                Collectors.mapping(VchRelationId::getBillId, Collectors.toList()))))
                .entrySet().stream().flatMap(entry -> invokeService(entry.getKey(), entry.getValue()).stream())
                .collect(Collectors.toList());
        return results;
    }

    List<InvoiceResult> invokeService(String appId, Map<String, List<Long>> billTypeIdsMap) {
        logger.info("method:invokeService param:appId={}, map={}", appId, billTypeIdsMap.toString());
        // Routes the call to the service app hosting appId, invoking getInvoiceResult of
        // ViewInvoiceService through ServiceFactory with the app id and the entity-to-bill-ids
        // map.
        String serviceAppId = ServiceLookup.getServiceAppId(appId);
        List<InvoiceResult> result = (List<InvoiceResult>) ServiceLookup.lookup(DispatchService.class, serviceAppId)
                .invoke(ServiceFactory.class.getName(), EXECUTOR_MSERVICE_NAME,
                        EXECUTOR_MSERVICE_METHOD, new Object[]{appId, billTypeIdsMap});
        logger.info("method:invokeService result={}", result);
        return result;
    }

    /**
     * 存储导航参数的静态缓存
     */
    private static final ConcurrentHashMap<String, InvoiceNavParam> NAV_PARAM_CACHE = new ConcurrentHashMap<>();

    /**
     * 导航参数缓存 key前缀
     */
    private static final String CACHE_KEY_PREFIX = "invoiceNav_";

    /**
     * 存储导航参数到ConcurrentHashMap
     *
     * @param key   键
     * @param navParam 导航参数
     */
    static void putNavParam(String key, InvoiceNavParam navParam) {
        NAV_PARAM_CACHE.put(key, navParam);
    }

    /**
     * 从ConcurrentHashMap中获取导航参数
     */
    public static InvoiceNavParam getNavParam(String key) {
        return NAV_PARAM_CACHE.get(key);
    }

    /**
     * 从ConcurrentHashMap中移除导航参数
     */
    public static InvoiceNavParam removeNavParam(String key) {
        return NAV_PARAM_CACHE.remove(key);
    }


    void openSuccessForms(IFormView formView, List<InvoiceResult> invoiceResultList, long voucherId) {
        // Only successful results are opened: one opens its own show parameter directly, while two
        // or more go through the navigation page.
        List<InvoiceResult> successList = invoiceResultList.stream().filter(InvoiceResult::isSuccess)
                .collect(Collectors.toList());
        if (successList.isEmpty()) {
            // 没有需要展示的内容
            return;
        }
        if (successList.size() == 1) {
            formView.showForm(successList.get(0).getFormShowParameter());
        } else {
            // 多张发票 ，使用导航
            InvoiceNavParam navParam = new InvoiceNavParam(successList, 0);
            this.fillBillLabels(navParam);
            // Key example: voucher 1001 gives invoiceNav_1001. The page receives only this key, so
            // the parameter must be fetched from the static cache with it. The entry stays there
            // until removeNavParam is called, and opening the same voucher again replaces it.
            String cacheKey = CACHE_KEY_PREFIX + voucherId;
            putNavParam(cacheKey, navParam);

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(INVOICE_NAV_FORM_ID);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setShowTitle(true);
            parameter.getCustomParams().put("invoiceNavParam", cacheKey);

            logger.info("method:openSuccessForms multi-invoice navigation, total={}, cacheKey={}",
                    successList.size(), cacheKey);

            formView.showForm(parameter);
        }
    }

    void fillBillLabels(InvoiceNavParam navParam) {
        List<InvoiceResult> successList = navParam.getInvoiceResultList();
        // Labels are stored by position in the success list, so label i belongs to result i.
        for (int i = 0; i < successList.size(); i++) {
            InvoiceResult result = successList.get(i);
            navParam.putBillLabel(i, buildBillLabel(result));
        }
    }

    /**
     * Falls back step by step: the entity id when metadata is missing, and the type name when the
     * entity has no bill-number property or the bill has no number. Any exception is logged and
     * yields the entity id.
     */
    String buildBillLabel(InvoiceResult result) {
        String entityId = result.getEntityId();
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
            if (type == null) {
                return entityId;
            }
            String billTypeName = type.getDisplayName() != null
                    ? type.getDisplayName().getLocaleValue()
                    : entityId;
            if (StringUtils.isBlank(billTypeName)) {
                billTypeName = entityId;
            }
            if (!(type instanceof BillEntityType)) {
                return billTypeName;
            }
            String billNoProp = ((BillEntityType) type).getBillNo();
            if (!StringUtils.isNotBlank(billNoProp)) {
                return billTypeName;
            }
            DynamicObject obj = QueryServiceHelper.queryOne(entityId, billNoProp,
                    QFilterBuilder.create("id", "=", result.getBillId()).toArray(new QFilter[0]));
            String billNo = obj != null ? obj.getString(billNoProp) : null;
            if (!StringUtils.isNotBlank(billNo)) {
                return billTypeName;
            }
            // Type name and bill number are joined with no separator, e.g. a type name directly
            // followed by 001.
            return billTypeName + billNo;
        } catch (Exception e) {
            logger.warn("fillBillLabels failed for entityId={}, billId={}", entityId, result.getBillId());
            return entityId;
        }
    }

    void buildAndShowFailedMsg(IFormView formView, List<InvoiceResult> invoiceResultList) {
        // Builds one line per failed result (type name, bill number, colon, error message), joined
        // by the platform line separator; nothing is shown when every result succeeded.
        String failedMsg = invoiceResultList.stream().filter(r -> !r.isSuccess())
                .map(result -> {
                    return String.format("%s:%s", buildBillLabel(result), result.getErrorMsg());
                }).collect(Collectors.joining(System.lineSeparator()));
        if (StringUtils.isNotBlank(failedMsg)) {
            formView.showTipNotification(failedMsg, DEFAULT_MSG_DURATION);
        }
    }

}
