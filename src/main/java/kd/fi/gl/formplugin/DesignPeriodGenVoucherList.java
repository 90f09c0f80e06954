/*
 * Lets the user pick an accounting period before generating vouchers, either singly or merged, for
 * the final-processing schemes selected in a list. A click on either toolbar button first checks
 * that all selected schemes resolve to one period type. It does this by collecting the schemes'
 * organisations and book types and then reading the matching account books. If the check passes,
 * the clicked button key goes into the page cache and a modal period picker opens. When the picker
 * closes with a period, the cached key decides which voucher operation is invoked, with the period
 * passed as an operation variable.
 */
package kd.fi.gl.formplugin;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 期间指定生成凭证
 */

public class DesignPeriodGenVoucherList extends AbstractListPlugin {

    /**
     * Used both as the selected field in gl_accountbook and as the custom-parameter key the period
     * picker reads its period type from.
     */
    private static final String PERIODTYPE = "periodtype";

    /**
     * Toolbar item keys; the clicked one is also the value stored under GEN_VCH_WAYS so the close
     * callback can tell the two buttons apart.
     */
    private static final String DESIGN_GEN_VCH = "designgenvch";
    private static final String DESIGN_MERGE_GEN_VCH = "designmergegenvch";
    public static final String GEN_VCH_WAYS = "genvchways";
    /**
     * Operation keys invoked once a period has been chosen; they receive the chosen period through
     * the "designperiod" variable.
     */
    private static final String GL_CREATE_VOUCHER_OPERATION = "glcreatevoucher";
    private static final String GL_MERGE_VOUCHER_OPERATION = "glmergevoucher";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(DESIGN_GEN_VCH, DESIGN_MERGE_GEN_VCH);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (DESIGN_GEN_VCH.equals(itemKey) || DESIGN_MERGE_GEN_VCH.equals(itemKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] ids = selectedRows.getPrimaryKeyValues();
            // With nothing selected the period-type check would have no input, so the user is told
            // to select rows and nothing else runs.
            if (null == ids || ids.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "DesignPeriodGenVoucher_0", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // 取期间类型的同时，后台校验所有所选方案中 期间类型是否都一致，如不一致提示
            long defaultPeriodId = this.getDefaultPeriodTypeId();
            // Zero comes back when no account book matched the selected schemes; in that case no
            // picker opens and no message is shown. A period-type mismatch never reaches here,
            // because getDefaultPeriodTypeId throws first.
            if (defaultPeriodId != 0) {
                // The key must be cached before the modal opens, because closedCallBack runs later
                // and reads it from the page cache to choose the operation.
                this.getPageCache().put(GEN_VCH_WAYS, itemKey);
                this.showDesignationForm(defaultPeriodId);
            }
        }
    }

    /**
     * Returns the single period type shared by the account books behind the selected schemes, or 0
     * if none match. It throws KDBizException when two different types appear. For example, books
     * with types 5 and 5 give 5, while types 5 and 7 throw on the second distinct row.
     */
    private long getDefaultPeriodTypeId() {

        long defaultPeriodTypeId = 0;

        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();

        String billFormId =
            ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();

        // Left holds organisation ids and right holds book-type ids; hash sets drop duplicates
        // repeated across schemes.
        Pair<Set<Long>, Set<Long>> pair = Pair.of(Sets.newHashSet(), Sets.newHashSet());
        Set<Pair<Long, Long>> orgBookTypes = Sets.newHashSet();

        // 按单据实体取核算账簿字段
        String bookType = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(billFormId);

        // 获取所选方案中 所有会计主体和核算账簿id集合
        try (DataSet dataSet = BatchProcessUtil.batchQueryDataSet(Arrays.asList(ids), part -> {
            // BatchProcessUtil splits the ids into parts and queries each part; distinct() removes
            // repeated org/book-type rows within a part.
            QFilter filter = new QFilter("id", "in", part);
            return QueryServiceHelper
                .queryDataSet(this.getClass().getName(), billFormId, "org," + bookType,
                    filter.toArray(), null)
                .distinct();
        })) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                pair.getLeft().add(next.getLong("org"));
                // The book-type column name comes from FinalProcessCommonFieldKey for this bill
                // entity, so the same code serves any scheme entity it maps.
                long booksType = next.getLong(bookType);
                pair.getRight().add(booksType);
                orgBookTypes.add(Pair.of(next.getLong("org"), booksType));
            }
        }

        // 在账簿表中 利用账簿id和会计主体id去判读 对应的期间类型取值是否唯一
        try (DataSet dataSet = BatchProcessUtil.batchQueryDataSet(pair.getLeft(), part -> {
            // Each batch of organisations is combined with every collected book type; rows whose
            // org/book-type pairing was not selected are skipped below.
            QFilter filter = new QFilter("org", "in", part);
            filter.and(new QFilter("bookstype", "in", pair.getRight().toArray()));
            return QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "gl_accountbook", "org,bookstype," + PERIODTYPE,
                    filter.toArray(), null)
                .distinct();
        })) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (!orgBookTypes.contains(Pair.of(row.getLong("org"), row.getLong("bookstype")))) {
                    continue;
                }
                long periodType = row.getLong(PERIODTYPE);
                // 如果不等于0和当前期间类型 则直接抛出异常
                if (defaultPeriodTypeId > 0 && defaultPeriodTypeId != periodType) {
                    throw new KDBizException(ResManager.loadKDString("所选方案“期间类型”不一致，请重新选择。",
                        "DesignPeriodGenVoucher_1", "fi-gl-formplugin", new Object[0]));
                }
                // The first row seeds the value; each later row must equal it or the exception
                // above is thrown.
                defaultPeriodTypeId = periodType;
            }
        }

        return defaultPeriodTypeId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        // Null return data means the picker was closed without confirming, so no operation is
        // invoked.
        if ("designperiod".equals(actionId) && null != evt.getReturnData()) {

            // 将用户指定的期间，传递到具体的生成凭证操作上
            OperateOption operateOption = OperateOption.create();
            // The period id is passed as a string; FinalProcessing only checks whether this
            // variable exists to choose the designated-period path.
            operateOption.setVariableValue("designperiod", String.valueOf(evt.getReturnData()));

            // 有两个按钮统一操作，使用变量记录用户当前选择的哪一个按钮，在弹窗选择期间回调时，判断操作哪个生成凭证
            String genVchWays = (String)this.getPageCache().get(GEN_VCH_WAYS);

            if (DESIGN_GEN_VCH.equals(genVchWays)) {
                this.getView().invokeOperation(GL_CREATE_VOUCHER_OPERATION, operateOption);
            }

            if (DESIGN_MERGE_GEN_VCH.equals(genVchWays)) {
                this.getView().invokeOperation(GL_MERGE_VOUCHER_OPERATION, operateOption);
            }
        }
    }

    /**
     * 显示指定期间form
     */
    private void showDesignationForm(long periodTypeId) {
        // Opens gl_designated_period modally with the resolved period type; the callback action id
        // must stay "designperiod" to match closedCallBack.
        FormShowParameter show = new FormShowParameter();
        show.setFormId("gl_designated_period");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam(PERIODTYPE, periodTypeId);
        show.setCloseCallBack(new CloseCallBack(this, "designperiod"));
        this.getView().showForm(show);
    }

}
