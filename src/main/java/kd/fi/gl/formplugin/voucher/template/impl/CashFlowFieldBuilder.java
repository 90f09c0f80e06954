/*
 * Produces the cash flow values for each template entry, keeping an item and its amounts only when
 * they fit the builder's direction and the entry's account type. Anything else is written as 0 or
 * zero. The table overload writes nothing at all when the builder's direction differs from the
 * template's "cfdc". Each entry map always holds five keys, plus three original-currency keys when
 * that feature is enabled.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.enums.voucher.tmpl.TmplVchCashFlowDCEnum;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLUtil;

public class CashFlowFieldBuilder implements IRowBuilder {
	private final boolean localSet;
	private final boolean enableOriCurrency;
	
	public CashFlowFieldBuilder(boolean localSet, boolean enableOriCurrency) {
		this.localSet = localSet;
		this.enableOriCurrency = enableOriCurrency;
	}

	/**
	 * Ids start at 0 and amounts at zero, so an entry that fails any check below still yields
	 * explicit cleared values.
	 */
	@Override
	public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
		DynamicObject mainCfItem = entry.getDynamicObject("maincfitem");
		DynamicObject suppCfItem = entry.getDynamicObject("suppcfitem");
		long mainCfAssgrpId = 0L, mainCfId = 0L, suppCfId = 0L, cfCurrencyId = 0L;
		BigDecimal mainCfAmount = BigDecimal.ZERO, mainCfAmountOri = BigDecimal.ZERO, suppCfAmount = BigDecimal.ZERO, suppCfAmountOri = BigDecimal.ZERO;
		
		DynamicObject accDyn = entry.getDynamicObject("account");
		// Budget-type accounts never keep cash flow data.
		boolean isBudgetType = accDyn != null && AccountType.isBudgetType(accDyn.getLong("accounttype_id"));
		boolean isCashAccount = GLUtil.isCashAcct(accDyn);
		boolean isPLAccount = GLUtil.isPLAcct(accDyn);
		
		// If cash flow design is not permitted by the model, every value stays 0 or zero.
		if (CashFlowItemHelper.permitDesignCashflow(ctx.getVoucherEditView().getVoucherEditModel())) {
			if (mainCfItem != null && !isBudgetType) {
				// Local direction keeps the main item only on cash accounts, and opposite
				// direction keeps it only on non-cash accounts.
				if (localSet && isCashAccount || (!localSet && !isCashAccount)) {
					mainCfId = mainCfItem.getLong("id");
					mainCfAmount = entry.getBigDecimal("maincfamount");
				    mainCfAmountOri = entry.getBigDecimal("maincforiamount");		
					mainCfAssgrpId = entry.getLong("maincfassgrp.id");
					boolean isDealactivity = mainCfItem.getBoolean("isdealactivity");
					// For example, with opposite direction, a non-cash profit-and-loss account and
					// a main item whose isdealactivity is false, the supplementary item is kept.
					// In local direction it is kept only when the main item is a dealing activity.
					if (suppCfItem != null && (localSet && isDealactivity || !localSet && (isPLAccount && !isDealactivity || !isPLAccount && isDealactivity))) {
						suppCfId = suppCfItem.getLong("id");
						suppCfAmount = entry.getBigDecimal("suppcfamount");
						suppCfAmountOri = entry.getBigDecimal("suppcforiamount");
					}
				}
				// The currency is taken whenever a main item exists on a non-budget account, even
				// if the direction check dropped the item and amounts.
				cfCurrencyId = entry.getLong("maincfcurrency_id");
			} else if (suppCfItem != null && !isBudgetType) {
				// Applies only when no main item is set. Local direction keeps the supplementary
				// item on profit-and-loss accounts, and opposite direction keeps it on accounts
				// that are neither cash nor profit-and-loss.
				if (localSet && isPLAccount || !localSet && !isCashAccount && !isPLAccount) {
					suppCfId = suppCfItem.getLong("id");
					suppCfAmount = entry.getBigDecimal("suppcfamount");
					suppCfAmountOri = entry.getBigDecimal("suppcforiamount");
				}
				cfCurrencyId = entry.getLong("maincfcurrency_id");
			}
		}
		
		Map<String, Object> result = new HashMap<>(8);
		result.put("maincfitem", mainCfId);
		result.put("maincfamount", mainCfAmount);
		result.put("suppcfitem", suppCfId);
		result.put("suppcfamount", suppCfAmount);
		result.put("maincfassgrp", mainCfAssgrpId);
		// Without original currency these three fields are left out, so the builder does not set
		// them.
		if(enableOriCurrency){
			 result.put("maincforiamount", mainCfAmountOri);
			 result.put("suppcforiamount", suppCfAmountOri);
			 result.put("maincfcurrency", cfCurrencyId);
		} 
		return result;
	}

	@Override
	public Table<Integer, String, Object> values(TemplateVoucherContext ctx, DynamicObjectCollection entries) {
		// Delegates to the interface's default only when the directions agree; otherwise an empty
		// table leaves every cash flow field unset.
		if (localSet == TmplVchCashFlowDCEnum.isLocalSet((String) ctx.getTemplateVoucher().getString("cfdc"))) {
			return IRowBuilder.super.values(ctx, entries);
		}
		return TreeBasedTable.create();
	}
}
