package kd.fi.gl.formplugin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;

/**
 * 期末处理表单工具：异步生成凭证、方案账簿的历史打开期间、生成后查询凭证
 */
public class FPFormUtil {

    /**
     * 生成凭证的进度界面：在后台按方案生成凭证，结束时以 success、message、ismerge、FinalProcessingVouchers
     * 返回给发起操作的 "createvoucher" 回调
     */
    static final String GEN_VOUCHER_PROGRESS = "gl_genvoucher_progress";

    /**
     * 按方案生成凭证（异步），选项随生成一起传递
     */
    public static void doGenerateVoucherWithOptionAsync(DefaultEntityOperate operate, Object[] schemeIds, OperateOption option) {
        doGenerateVoucherAsync(operate, schemeIds, false, option);
    }

    /**
     * 按方案合并生成凭证（异步）
     */
    public static void doGenerateVoucherWithMergeVoucherAsync(DefaultEntityOperate operate, Object[] schemeIds) {
        doGenerateVoucherAsync(operate, schemeIds, true, OperateOption.create());
    }

    /**
     * 按方案合并生成凭证（异步），选项随生成一起传递
     */
    public static void doGenerateVoucherWithMergeVoucherAsync(DefaultEntityOperate operate, Object[] schemeIds, OperateOption option) {
        doGenerateVoucherAsync(operate, schemeIds, true, option);
    }

    /**
     * 按方案在指定的（历史打开）期间生成凭证（异步）
     */
    public static void doGenerateVoucherWithSpecifiedPeriodAsync(DefaultEntityOperate operate, Object[] schemeIds, Long periodId) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("specifiedperiod", String.valueOf(periodId));
        doGenerateVoucherAsync(operate, schemeIds, false, option);
    }

    private static void doGenerateVoucherAsync(DefaultEntityOperate operate, Object[] schemeIds, boolean merge, OperateOption option) {
        IFormView view = operate.getView();
        FormShowParameter show = new FormShowParameter();
        show.setFormId(GEN_VOUCHER_PROGRESS);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("entity", view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId());
        show.setCustomParam("schemeids", Arrays.asList(schemeIds));
        show.setCustomParam("ismerge", String.valueOf(merge));
        show.setCustomParam("option", new LinkedHashMap<>(option.getVariables()));
        // 生成结果回到操作类的 closedCallBack
        show.setCloseCallBack(new CloseCallBack(operate.getClass().getName(), "createvoucher"));
        view.showForm(show);
    }

    /**
     * 方案所属账簿（核算组织 + 账簿类型）的历史打开期间（gl_openedperiod）
     */
    public static Set<Long> getGeneratePeriodByFinalProcessScheme(String entityId, Object[] schemeIds) {
        String bookTypeKey = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(entityId);
        Set<Long> periodIds = new LinkedHashSet<>();
        for (DynamicObject scheme : QueryServiceHelper.query(entityId, "org," + bookTypeKey,
            new QFilter("id", "in", schemeIds).toArray())) {
            QFilter filter = new QFilter("org", "=", scheme.getLong("org")).and("booktype", "=", scheme.getLong(bookTypeKey));
            for (DynamicObject opened : QueryServiceHelper.query("gl_openedperiod", "period", filter.toArray(), "period")) {
                periodIds.add(opened.getLong("period"));
            }
        }
        return periodIds;
    }

    /**
     * 列出可选的历史打开期间，选中的期间返回给回调
     */
    public static void showOpenedPeriodListOnFinalProcessView(IFormView view, Set<Long> periodIds, CloseCallBack closeCallBack) {
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_listf7");
        show.setBillFormId("bd_period");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.getListFilterParameter().getQFilters().add(new QFilter("id", "in", periodIds));
        show.setCloseCallBack(closeCallBack);
        view.showForm(show);
    }

    /**
     * 生成凭证后打开凭证列表，只列出生成的凭证（选项 FinalProcessingVouchers：凭证 id 的 JSON 数组）
     */
    public static void queryVcouherAfterDoGenVchOp(IFormView view, OperateOption option) {
        String vouchers = option.getVariableValue("FinalProcessingVouchers");
        if (StringUtils.isBlank(vouchers)) {
            return;
        }
        List<Long> voucherIds = JSON.parseArray(vouchers, Long.class);
        if (voucherIds.isEmpty()) {
            return;
        }
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_list");
        show.setBillFormId("gl_voucher");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.getListFilterParameter().getQFilters().add(new QFilter("id", "in", voucherIds));
        view.showForm(show);
    }
}
