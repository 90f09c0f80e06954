/*
 * This fills cash flow items on voucher entry rows in the form. For each row that has an account,
 * a nonzero local amount and no main item, it asks the preset rules for the main (type 1) and
 * supplementary (type 3) item ids, sets those items and their amounts, and then reports how many
 * rows got a main item.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.IFormView;

/**
 * 现金流量分析：按预置规则为有科目、有金额而未指定主表项目的分录指定主表（及附表）项目与金额
 */
public class CashFlowAnalyzer {

    public void analyzeVoucherForm(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject period = (DynamicObject) model.getValue("period");
        // Without org and period the preset lookup cannot be scoped, so nothing changes and no
        // notification is shown.
        if (org == null || period == null) {
            return;
        }
        int analyzed = 0;
        for (int row = 0; row < model.getEntryRowCount("entries"); row++) {
            DynamicObject account = (DynamicObject) model.getValue("account", row);
            BigDecimal debit = (BigDecimal) model.getValue("debitlocal", row);
            BigDecimal credit = (BigDecimal) model.getValue("creditlocal", row);
            // Rows that already have a main item keep it. Debit and credit must be non-null
            // because signum is called on them.
            if (account == null || model.getValue("maincfitem", row) != null || debit.signum() == 0 && credit.signum() == 0) {
                continue;
            }
            List<PresetCashFlowItemParam> params = new ArrayList<>(2);
            for (String itemType : new String[]{"1", "3"}) {
                PresetCashFlowItemParam param = new PresetCashFlowItemParam();
                param.setAcctId(account.getLong("id"));
                param.setAcctLongnumber(account.getString("longnumber"));
                param.setAssgrp((Long) model.getValue("assgrp_id", row));
                // The direction is debit ("1") whenever the debit is nonzero, and credit ("-1")
                // otherwise.
                param.setDc(debit.signum() != 0 ? "1" : "-1");
                param.setItemType(itemType);
                params.add(param);
            }
            Map<PresetCashFlowItemParam, Long> items = PresetCashItemUtil.batchGetCashFlowItemIds(params, org.getLong("id"),
                    account.getLong("accounttable_id"), period.getLong("id"));
            Long mainItem = items.get(params.get(0));
            if (mainItem == null) {
                continue;
            }
            model.setValue("maincfitem", mainItem, row);
            // The item is read back after setValue to get the loaded item with its direction
            // field.
            DynamicObject item = (DynamicObject) model.getValue("maincfitem", row);
            BigDecimal amount = credit.subtract(debit);
            // The amount is credit minus debit, negated for an item whose direction is "o"; for
            // example, debit 100 and credit 0 give -100, or 100 for direction "o".
            model.setValue("maincfamount", "o".equals(item.getString("direction")) ? amount.negate() : amount, row);
            Long suppItem = items.get(params.get(1));
            if (suppItem != null) {
                model.setValue("suppcfitem", suppItem, row);
                // 损益类科目的附表金额为借方减贷方（与预置现金流量一致）
                model.setValue("suppcfamount", kd.fi.gl.util.GLUtil.isPLAcct(account) ? amount.negate() : amount, row);
            }
            analyzed++;
        }
        view.showSuccessNotification(String.format(ResManager.loadKDString("已为%s行分录指定现金流量。", "CashFlowAnalyzer_0", "fi-gl-formplugin"), analyzed));
    }
}
