/*
 * Groups voucher-related UI actions. These open a voucher, the print settings, the dimension
 * default-value dialog, or the subledger and subsidiary ledger reports, in a new main tab or a
 * modal. Others block a list copy when several vouchers are chosen, read the supplement-adjustment
 * status, and fill empty flex-field dimensions from a chosen base-data record. Both ledger
 * drill-downs build their filter in ledgerFilter and open the report through showLedger, so they
 * share the organization, book type, single period, account table, account and currency keys.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.report.ReportShowParameter;

/**
 * 凭证工具
 */
public class VoucherUtil {

    /**
     * 联查凭证：在新页签打开凭证
     */
    public static void hyperVoucher(Long voucherId, IFormView view) {
        // This overload opens the voucher without setting an "org" custom parameter, unlike the
        // orgId overloads.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_voucher");
        parameter.setPkId(voucherId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 按关联带出核算维度：弹性域的一个维度（子字段 $$弹性域__维度）选了值后，同一弹性域里还没有值的其它维度，
     * 若所选值有字段引用该维度的资料，就取该字段的值
     *
     * @param plugin 表单插件
     * @param alias  所改维度的弹性域字段
     * @param value  所选的值
     * @param key    所改子字段标识
     * @param model  数据模型
     */
    public static void setAssgrpByRelation(AbstractFormPlugin plugin, String alias, Object value, String key, IDataModel model) {
        // Only base-data records are handled, and the key must contain "__", which marks a flex
        // sub-field. Anything else returns at once.
        if (!(value instanceof DynamicObject) || key.indexOf("__") < 0) {
            return;
        }
        DynamicObject chosen = (DynamicObject) value;
        // The prefix runs up to and including the first "__". Key "assgrp__dept" gives "assgrp__",
        // so "assgrp__proj" counts as a sibling in the same flex field.
        String prefix = key.substring(0, key.indexOf("__") + 2);
        for (DynamicProperty property : fieldsBeside(model, key)) {
            // Skips fields of other flex fields, the changed sub-field itself, fields that are not
            // base data, and dimensions that already hold a value.
            if (!property.getName().startsWith(prefix) || property.getName().equals(key) || !(property instanceof BasedataProp)
                    || model.getValue(property.getName()) != null) {
                continue;
            }
            // The base-data entity that the empty dimension refers to.
            String related = ((BasedataProp) property).getBaseEntityId();
            // Scans the chosen record's own fields for one that references the same entity and has
            // a value. The first match is copied, and break stops later matches from replacing it.
            // Example: choosing a record whose field points at the department entity fills an
            // empty department dimension with that department.
            for (DynamicProperty field : chosen.getDataEntityType().getProperties()) {
                if (field instanceof BasedataProp && related.equals(((BasedataProp) field).getBaseEntityId())
                        && chosen.get(field.getName()) != null) {
                    model.setValue(property.getName(), chosen.get(field.getName()));
                    break;
                }
            }
        }
    }

    /**
     * 与该字段同在表头或同一分录的字段
     */
    private static Iterable<DynamicProperty> fieldsBeside(IDataModel model, String key) {
        // A header field gets every header property as its siblings. Otherwise the entries are
        // searched.
        if (model.getDataEntityType().getProperty(key) != null) {
            return model.getDataEntityType().getProperties();
        }
        for (DynamicProperty property : model.getDataEntityType().getProperties()) {
            // The first entry whose row type has the key supplies the row's properties as the
            // siblings.
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
            }
        }
        // A key found in neither the header nor any entry gives no siblings, so nothing is filled.
        return java.util.Collections.emptyList();
    }

    /**
     * 联查组织的凭证：在凭证所属组织下新页签打开
     */
    public static void hyperVoucher(long orgId, Long voucherId, IFormView view) {
        // Passes a setter that does nothing. A null voucherId fails when it is unboxed into the
        // long parameter.
        hyperVoucher(orgId, voucherId, view, parameter -> { });
    }

    /**
     * 联查凭证：在凭证所属组织下新页签打开凭证，打开前可调整显示参数
     */
    public static void hyperVoucher(long orgId, long voucherId, IFormView view, java.util.function.Consumer<BillShowParameter> setter) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_voucher");
        parameter.setPkId(voucherId);
        parameter.setCustomParam("org", orgId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The setter runs after the defaults are set, so it can change the form id, primary key,
        // "org" or show type before the form opens.
        setter.accept(parameter);
        view.showForm(parameter);
    }

    /**
     * 打开凭证打印设置
     */
    public static void showPrintSetting(IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_voucherprintsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 复制限制：列表上只能复制一张凭证，选了多张时提示并取消
     */
    public static void copyLimit(IFormView view, BeforeDoOperationEventArgs args) {
        // Only list views are checked. From any other view the copy goes ahead.
        if (!(view instanceof IListView)) {
            return;
        }
        // Primary keys are collected into a set, so selected rows that share one voucher id count
        // once.
        Set<Object> voucherIds = ((IListView) view).getSelectedRows().stream()
                .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (voucherIds.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("只能选择一张凭证进行复制。", "VoucherUtil_0", GLApp.instance.formpluginModule()));
            // Cancelling the event stops the copy operation after the tip is shown.
            args.setCancel(true);
        }
    }

    /**
     * 联查凭证分录科目的明细账（凭证期间、分录币别）
     */
    public static void hyperSublidger(DynamicObject voucher, long acctId, long curId, IFormView view, long accountTableId) {
        // Opens gl_rpt_subledger with the shared filter: the voucher's organization, book type and
        // period, plus the account table, account and currency.
        showLedger("gl_rpt_subledger", ledgerFilter(voucher, acctId, curId, accountTableId), view);
    }

    /**
     * 联查凭证分录科目与核算维度的辅助明细账（凭证期间、分录币别；有数量时含数量）
     */
    public static void hyperSubsidiaryledger(DynamicObject voucher, long acctId, long curId, DynamicObject assgrp, BigDecimal qty,
            IFormView view, long accountTableId) {
        FilterInfo filter = ledgerFilter(voucher, acctId, curId, accountTableId);
        // Without an assist group, the assgrp filter is 0.
        filter.addFilterItem("assgrp", assgrp == null ? 0L : assgrp.getLong("id"));
        // Quantity columns are shown only for a non-zero quantity. Null or zero hides them.
        filter.addFilterItem("showqty", qty != null && qty.signum() != 0);
        showLedger("gl_rpt_subsidiaryledger", filter, view);
    }

    private static FilterInfo ledgerFilter(DynamicObject voucher, long acctId, long curId, long accountTableId) {
        FilterInfo filter = new FilterInfo();
        // The voucher must carry org_id, booktype_id and period_id. Start and end period are both
        // the voucher's own, so the report covers that single period.
        filter.addFilterItem("orgs", Collections.singletonList(voucher.getLong("org_id")));
        filter.addFilterItem("booktype", voucher.getLong("booktype_id"));
        filter.addFilterItem("startperiod", voucher.getLong("period_id"));
        filter.addFilterItem("endperiod", voucher.getLong("period_id"));
        filter.addFilterItem("accounttable", accountTableId);
        filter.addFilterItem("account", acctId);
        filter.addFilterItem("currency", curId);
        return filter;
    }

    private static void showLedger(String formId, FilterInfo filter, IFormView view) {
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId(formId);
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);
        view.showForm(report);
    }

    /**
     * 凭证是否已做“补充资料调整”（附表状态 suppstatus 为 c）
     */
    public static boolean isSuppAdjusted(IDataModel model) {
        // Null, or any status other than "c", gives false.
        return "c".equals(model.getValue("suppstatus"));
    }

    /**
     * 打开当前用户的核算维度默认值设置（凭证组织）
     */
    public static void showAssgrpDefVal(IDataModel model, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_assgrpdefval");
        // The organization value read from the model becomes the dialog's orgId custom parameter.
        parameter.setCustomParam("orgId", model.getValue(kd.fi.gl.constant.GLField.id_("org")));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 以给定方式打开表单，关闭时回调
     */
    public static void showForm(String formId, ShowType showType, FormShowParameter parameter, kd.bos.form.CloseCallBack closeCallBack,
            IFormView view) {
        // Sets the form id, show type and close callback on the caller's parameter object,
        // changing that object before it is shown.
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
