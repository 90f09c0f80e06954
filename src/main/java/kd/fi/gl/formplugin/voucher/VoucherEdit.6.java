/*
 * Backs the voucher edit form. When a row's currency changes, it moves the row's original-currency
 * amounts and cash-flow unused amounts from the old currency's totals to the new one's. It also
 * checks a new booked date against the period and shows a formatted local debit sum in the grid
 * footer. It keeps a per-account local balance map as JSON in the page cache under
 * "local-bal-key", with keys of account number plus ":debit" or ":credit". After an account change
 * it presets cash-flow items again, looks up template vouchers with the same description, and
 * guards entry deletion so that balances, cash flow and listening aspects stay consistent.
 */
package kd.fi.gl.formplugin.voucher;

import com.kingdee.bos.ctrl.common.currency.FormatRMB;
import com.kingdee.bos.ctrl.common.variant.Variant;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.service.MechanismVFormControlService;
import kd.fi.gl.formplugin.voucher.service.VoucherEditJournalService;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.gl.util.GLUtil;

/**
 * Needed because SerializationUtils.fromJsonString is given raw Map.class and Set.class, and the
 * results are assigned to generic types.
 */
@SuppressWarnings("unchecked")
public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener,
        UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener, FlexControlMetaPreRenderListener {
	private static final Log log = LogFactory.getLog(VoucherEdit.class);
    private VoucherEditView voucherEditView;
    
    /**
     * Tells how an account change moved the account's class. represetAccount never clears preset
     * cash info for UNCHANGE, and it treats CASHTOPL and OTHER (with exactly one PL account) as
     * reasons to clear it when no cash account is left.
     */
    enum AccountPropType {
    	UNCHANGE, PLTOCASH, CASHTOPL, OTHER
    }

    //现金流量原币币种变化，更新新旧两个币种的原币未指定金额
	private void changedCFCurrency(ChangeData[] datas, int curIndex) {
		//比较币种是否发生变化，
		//如果发生变化，更新两个币种的原币未指定金额
		long oldCurrencyId = datas[0].getOldValue() != null ? ((DynamicObject) datas[0].getOldValue()).getLong("id") : 0L;
		long newCurrencyId = datas[0].getNewValue() != null ? ((DynamicObject) datas[0].getNewValue()).getLong("id") : 0L;
		// Clearing an empty currency changes nothing, so there is no total to move.
		if (oldCurrencyId == 0L && newCurrencyId == 0L) {
			return;
		}
		if (oldCurrencyId != newCurrencyId) {
			IDataModel model = this.getModel();
			VoucherCashFlowOriManager cashFlowOriManager = this.getService(VoucherCashFlowOriManager.class);

			// A null amount counts as zero, so a row without a main cash-flow amount still
			// refreshes both currency totals.
			BigDecimal oriMainCFAmt = model.getValue("maincforiamount", curIndex) != null ? (BigDecimal) model.getValue("maincforiamount", curIndex) : BigDecimal.ZERO;
			// changeCFUnused is called twice: once as the amount going to zero, with the result
			// added to the old currency, and once as zero growing to the amount, with the result
			// added to the new currency. The unused amount thus moves between currencies.
			BigDecimal oldMainDif = this.changeCFUnused(oriMainCFAmt, BigDecimal.ZERO, "oricashunused", curIndex);
			BigDecimal newMainDif = this.changeCFUnused(BigDecimal.ZERO, oriMainCFAmt, "oricashunused", curIndex);
			cashFlowOriManager.addAndSetTotalValue("oricashunused", oldMainDif, oldCurrencyId);
			cashFlowOriManager.addAndSetTotalValue("oricashunused", newMainDif, newCurrencyId);
			// Passing zero leaves the new currency's total unchanged in amount while still running
			// addAndSetTotalValue for that currency.
			cashFlowOriManager.addAndSetTotalValue("oricashtotal", BigDecimal.ZERO, newCurrencyId);

			// Same move as above for the supplementary (PL) cash-flow amount and its own unused
			// and total keys.
			BigDecimal oriSuppCFAmt = model.getValue("suppcforiamount", curIndex) != null ? (BigDecimal) model.getValue("suppcforiamount", curIndex) : BigDecimal.ZERO;
			BigDecimal oldSuppDif = this.changeCFUnused(oriSuppCFAmt, BigDecimal.ZERO, "oriplunused", curIndex);
			BigDecimal newSuppDif = this.changeCFUnused(BigDecimal.ZERO, oriSuppCFAmt, "oriplunused", curIndex);
			cashFlowOriManager.addAndSetTotalValue("oriplunused", oldSuppDif, oldCurrencyId);
			cashFlowOriManager.addAndSetTotalValue("oriplunused", newSuppDif, newCurrencyId);
			cashFlowOriManager.addAndSetTotalValue("oripltotal", BigDecimal.ZERO, newCurrencyId);
		}

	}

    /**
     * 原币币种变化,应更新分录的原金额合计
     *
     * @param datas 币种变化数据
     */
    private void currencyChangedCFOri(ChangeData[] datas) {
    	long oldCurrencyId = datas[0].getOldValue() != null ? ((DynamicObject) datas[0].getOldValue()).getLong("id") : 0L;
    	long newCurrencyId = datas[0].getNewValue() != null ? ((DynamicObject) datas[0].getNewValue()).getLong("id") : 0L;
		if (oldCurrencyId == 0L && newCurrencyId == 0L) {
			return;
		}
		if (oldCurrencyId != newCurrencyId) {
            IDataModel model = this.getModel();
            // Works on the entry's current row rather than a passed index, so the row must already
            // be current when the currency change arrives.
            int curIndex = model.getEntryCurrentRowIndex("entries");

            BigDecimal drOriAmt = model.getValue("debitori", curIndex) != null ? (BigDecimal) model.getValue("debitori") : BigDecimal.ZERO;
            BigDecimal crOriAmt = model.getValue("creditori", curIndex) != null ? (BigDecimal) model.getValue("creditori") : BigDecimal.ZERO;

			// Debit takes precedence, and the sign argument is 1 for debit and -1 for credit.
			// Example: debit 100 moved from USD to EUR calls collectTotalAmt with (100 to 0) under
			// USD, then (0 to 100) under EUR.
			if (drOriAmt.compareTo(BigDecimal.ZERO) != 0) {
				this.collectTotalAmt(true, drOriAmt, BigDecimal.ZERO, BigDecimal.valueOf(1), curIndex, oldCurrencyId);
				this.collectTotalAmt(true, BigDecimal.ZERO, drOriAmt, BigDecimal.valueOf(1), curIndex, newCurrencyId);
			} else if (crOriAmt.compareTo(BigDecimal.ZERO) != 0) {
				this.collectTotalAmt(true, crOriAmt, BigDecimal.ZERO, BigDecimal.valueOf(-1), curIndex, oldCurrencyId);
				this.collectTotalAmt(true, BigDecimal.ZERO, crOriAmt, BigDecimal.valueOf(-1), curIndex, newCurrencyId);
			}
		}
	}
	
	private boolean bookedDateCanBeChanged(DynamicObject period, Date newBookedDate){
	    // Starts as true, so source types other than manual ("1") or switched-on mechanism ("4")
	    // accept any date.
	    boolean isBookedDateCanBeChanged = true;
		Date periodBeginDate = period.getDate("begindate");
        Date periodEndDate = period.getDate("enddate");
        String sysType = getValueGetter().getSourceType();
        if("1".equals(sysType) || mechanismBookedDateEnable(sysType)){
            //手工凭证，或开关打开的机制凭证，需验证过账日期在期间范围内
            isBookedDateCanBeChanged = periodBeginDate.compareTo(newBookedDate) <= 0 && newBookedDate.compareTo(periodEndDate) <= 0;
            //其他情况无需验证，直接返回true
        }
        return isBookedDateCanBeChanged;
    }
    
	/**
	 *  机制凭证过账日期检查开关
	 * @param  sysType 来源系统代码
	 * @return 是否校验机制凭证过账日期
	 */
	boolean mechanismBookedDateEnable(String sysType){
        // Only source type "4" can enable the check, and the parameter call is given true as its
        // default value.
        return "4".equals(sysType) && BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.mechanism_booked_date_enable", true);
    }
	
	/**
    *
    * @Title: caclSumDebitLocalAmt
    * @Description: 计算借方金额合计
    */
   private void caclSumDebitLocalAmt() {
       // Footer values keyed by grid column; only "edescription" is filled here.
       Map<String, String> floatButtomData = new HashMap<>(16);
       // Stays empty, and so clears the footer, when the sum is zero or the locale or currency do
       // not match.
       String sumDebitLocalStr = "";
       BigDecimal sumDebitLocal = getVoucherEditView().getVoucherEditSummry().getLocalDebitSum();
       if (sumDebitLocal.signum() != 0) {
           DynamicObject localcur = (DynamicObject) this.getModel().getValue("localcur");
           FormatRMB formatRMB = new FormatRMB();
           Locale locale = RequestContext.getOrCreate().getLang().getLocale();
           // Formatting is done only for the Simplified Chinese locale with a local currency
           // numbered "CNY"; otherwise the footer is blanked.
           if (locale == Locale.SIMPLIFIED_CHINESE && null != localcur && localcur.getString("number").equals("CNY") && BigDecimal.ZERO.compareTo(sumDebitLocal) != 0) {
               sumDebitLocalStr = formatRMB.format(locale, new Variant(sumDebitLocal), false);
           }
       }
       floatButtomData.put("edescription", sumDebitLocalStr);
       // The map replaces the footer data of the entry grid on every call.
       getVoucherEditView().getVoucherEntryGrid().setFloatButtomData(floatButtomData);
   }
    
    /**
     * 减少缓存中对应方向科目的本位币余额
     * @param m
     * @param index
     * @param dc
     * @param subamt
     */
    private void subAcctBalance(IDataModel m, int index, String dc, BigDecimal subamt) {
    	IPageCache pc = this.getPageCache();
    	// Cached JSON map of "accountNumber:direction" to local balance; it is written by
    	// addBalace and read here.
    	String balcache = pc.get("local-bal-key");
    	// With no cache there are no balances to adjust, so the call is a no-op.
    	if(StringUtils.isBlank(balcache)) {
    		return;
    	}
    	// Assumes the row has an account; beforeDeleteRow checks that before calling.
    	DynamicObject acct = (DynamicObject) m.getValue("account", index);
    	String accNum = acct.getString("number");
		String key = accNum+":"+dc;
    	Map<String,Object> map = SerializationUtils.fromJsonString(balcache, Map.class);
		// Keys missing from the map are left absent. Values are parsed through toString because
		// they may come back from JSON as strings or numbers. Example: "1001:debit" = 500 and
		// subamt 200 gives 300.
		map.computeIfPresent(key,(k,v)->{
			BigDecimal amt = new BigDecimal(v.toString());
			amt = amt.subtract(subamt);
			return amt;
		});
		// The map is a deserialized copy, so it must be stored back or the change is lost.
		pc.put("local-bal-key", SerializationUtils.toJsonString(map));
    }
    
    private void updateAccountBalanceAfterPropeytyChange(int index, String dc, ChangeData[] data) {
    	// Takes the old and new values of the first change only, cast to BigDecimal.
    	this.updateAccountBalance(index, dc, (BigDecimal) data[0].getOldValue(), (BigDecimal) data[0].getNewValue());
    }
    
    //更新本位币余额表（包括缓存和本位币余额表显示）
    private void updateAccountBalance(int index, String dc, BigDecimal oldAmount, BigDecimal newAmount) {
    	// Any direction other than "debit" or "credit" is ignored.
    	switch (dc) {
		case "debit":
			this.getAccountBalanceManager().updateAccountDebitBalance(this.getVoucherEditView(), index, oldAmount, newAmount);
			break;
		case "credit":
			this.getAccountBalanceManager().updateAccountCreditBalance(this.getVoucherEditView(), index, oldAmount, newAmount);
			break;
		default:
			break;
		}
    }

    private void subtractBalace(int rowInt, Map <String,Object> map, ChangeData[] data) {
    	IDataModel model = this.getModel();
		DynamicObject accDyn = (DynamicObject) data[0].getOldValue();
		// A row holds an amount on one side only, so a zero credit means debit. Subtracting debit
		// plus credit therefore removes exactly the row amount.
		String dc = ((BigDecimal)model.getValue("creditlocal",rowInt)).compareTo(BigDecimal.ZERO) == 0? "debit" : "credit";
		// Uses the old account from the change data. The map is not stored here, so the caller
		// must persist it, as addBalace does.
		if(null != accDyn) {
        	String key = accDyn.getString("number")+":"+dc;
    		map.computeIfPresent(key,(k,v)->{
    			BigDecimal amt = new BigDecimal(v.toString());
    			// Example: old account 1002, debit 80 and credit 0 turn "1002:debit" from 300 into
    			// 220.
    			amt = amt.subtract((BigDecimal)model.getValue("debitlocal",rowInt)).subtract((BigDecimal)model.getValue("creditlocal",rowInt));
    			return amt;
    		});
        }
    }
    
    private void addBalace(int rowInt, Map <String,Object> map, ChangeData[] data){
    	IDataModel model = this.getModel();
		// Uses the new account, so paired with subtractBalace on one map it moves the row amount
		// from the old account to the new one.
		DynamicObject accDyn = (DynamicObject) data[0].getNewValue();
		String dc = ((BigDecimal)model.getValue("creditlocal",rowInt)).compareTo(BigDecimal.ZERO) == 0? "debit" : "credit";
		DynamicObject loccur = (DynamicObject) model.getValue("localcur"); 
    	// Display precision comes from the local currency, which must be set.
    	int amtprecision = loccur.getInt("amtprecision");
    	// The balance and ending-balance labels are always cleared. The current-balance labels are
    	// either cleared, when there is no account, or refilled.
    	this.setLabelText("ballab", "");
    	this.setLabelText("endbal", "");
    	if(null == accDyn) {
    		this.setLabelText("curlab", "");
    		this.setLabelText("curbal", "");
    	}else {
    		String key = accDyn.getString("number")+":"+dc;
    		BigDecimal amt = BigDecimal.ZERO; 
    		String tab = this.getCurTabText(dc);
			this.setLabelText("curlab", tab);
    		// An account with no cached entry starts at zero, so its displayed balance equals the
    		// row amount.
    		if(map.containsKey(key)) {
    			amt = new BigDecimal(map.get(key).toString());
    		}
			amt = amt.add((BigDecimal)model.getValue("debitlocal",rowInt)).add((BigDecimal)model.getValue("creditlocal",rowInt));
    		this.setLabelText("curbal",this.getUserFormatter().formatAmount(amt, amtprecision));
    		// Stored as a string to match the toString parsing used when reading.
    		map.put(key, amt.toString());
    	}
    	IPageCache pc = this.getPageCache();
    	// The map is written back even when the new account is null.
    	pc.put("local-bal-key", SerializationUtils.toJsonString(map));
    }
    
    private void setLabelText(String key, String text) {
    	// The key must name a Label control or the cast fails.
    	Label label = (Label) getControl(key);
		label.setText(text);
    }
    
    /**
     * 控制核算维度栏位可编辑性：科目未录入或科目有核算项目时可编辑
     *
     * @param account
     * @param rowInt
     */
    private void setEnableAssgrpp(DynamicObject account, int rowInt) {
        // The assist-group column is editable when no account is chosen or the account has
        // check-item entries, and locked otherwise.
        this.getView().setEnable(account == null || !account.getDynamicObjectCollection("checkitementry").isEmpty(), rowInt,
                "entries", "assgrp");
    }
	
	/**
	 * 检查摘要
	 * 有相同摘要的模版，弹框询问是否导入
	 * @param data
	 * @param index 摘要所在行号
	 */
	private void checkVchTem(ChangeData[] data, int index) {
		// Only the first row's description triggers the lookup.
		if (index == 0) {
			if (getPageCache().get("checkTemplate") != null) {
				return;
			}
			String desc = (String) data[0].getNewValue();
			// The flag is set before querying, so the lookup runs at most once per page cache,
			// even when no template matches.
			getPageCache().put("checkTemplate", "true");
			if(isExistTemVch(desc)) {
				// The "importFromTemplate" callback can use the templateId that isExistTemVch
				// cached.
				getView().showConfirm(ResManager.loadKDString("检索到相同摘要的模式凭证，是否导入？", "VoucherEdit_30", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("importFromTemplate"));
			}
		}
	}

    /**
     * 科目变化后，重新预置现金流量项目
     *
     * @param m
     * @param accountChangedRowIndex 科目变化的行号
     * @param account 新科目
     * @param accountPropType 科目属性变化类型
     */
    private void represetAccount(IDataModel m, int accountChangedRowIndex, DynamicObject account,
            AccountPropType accountPropType) {
        // Skipped while the "isAgainst" cache entry exists.
        if (this.getCacheManager().get("isAgainst") != null) {
            return;
        }
        String sourceType = (String) m.getValue("sourcetype");
        String sourceBillType = m.getValue("sourcebilltype") != null
                ? ((DynamicObject) m.getValue("sourcebilltype")).getString("number") : "";
        // needPresetForSave decides from source type and source bill type number whether
        // presetting applies.
        boolean needPresetCache = this.needPresetForSave(sourceType, sourceBillType);
        if (!needPresetCache) {
            log.info("not need preset for save");
            return;
        }
        int count = voucherEditView.getValueGetter().getEntryCount();
        boolean overCount = count > limitPresetEntryCount();
        // The changed row is preset when the entry count is within the limit, or when some row
        // already has a cash-flow item.
        if (!overCount || !this.noCashInfo()) {
            BigDecimal creditLocalAmount = (BigDecimal) m.getValue("creditlocal", accountChangedRowIndex);
            BigDecimal debitLocalAmount = (BigDecimal) m.getValue("debitlocal", accountChangedRowIndex);
            if (account != null && (creditLocalAmount.signum() != 0 || debitLocalAmount.signum() != 0)) {
                // If the credit side is non-zero it is used; otherwise debit.
                String amountField = creditLocalAmount.signum() != 0 ? "creditlocal" : "debitlocal";
                this.presetCashFlowItem(m, accountChangedRowIndex, amountField);
            }
        }
        boolean isPlAccount = GLUtil.isPLAcct(account);
        boolean isCashAccount = GLUtil.isCashAcct(account);
        VoucherEditCashFlowCounter cashFlowCounter = this.getService(VoucherEditCashFlowCounter.class);
        // The clearing and re-preset of other rows only happen within the count limit and for a PL
        // or cash account.
        if (!overCount && (isPlAccount || isCashAccount)) {
            int plAccountCount = cashFlowCounter.getPLCount();
            int cashAccountCount = cashFlowCounter.getCashCount();
            if (accountPropType != AccountPropType.UNCHANGE) {
                // Preset cash info is cleared when the changed account is the only cash account,
                // or when no cash account remains and the change went cash-to-PL or is OTHER with
                // a single PL account.
                if (isCashAccount && cashAccountCount == 1) {
                    this.clearPresetCashInfo();
                } else if (cashAccountCount <= 0 && (accountPropType == AccountPropType.CASHTOPL
                        || accountPropType == AccountPropType.OTHER && plAccountCount == 1)) {
                    this.clearPresetCashInfo();
                }
            }
            // 对未指定主表项目且有金额的其他分录行重新预置
            DynamicObjectCollection voucherEntryCollection = this.getModel().getEntryEntity("entries");
            for (DynamicObject voucherEntryRow : voucherEntryCollection) {
                // seq is 1-based, so the model index is seq - 1; a non-positive seq is skipped.
                int i = voucherEntryRow.getInt("seq") - 1;
                if (i < 0) {
                    continue;
                }
                DynamicObject mainCfItem = voucherEntryRow.getDynamicObject("maincfitem");
                // Rows that already have a main cash-flow item keep it.
                if (mainCfItem != null) {
                    continue;
                }
                long rowAccountId = voucherEntryRow.getLong("account.id");
                BigDecimal rowCreditLocalAmount = (BigDecimal) m.getValue("creditlocal", i);
                BigDecimal rowDebitLocalAmount = (BigDecimal) m.getValue("debitlocal", i);
                if (rowAccountId != 0L && rowAccountId != account.getLong("id")
                        && (rowCreditLocalAmount.signum() != 0 || rowDebitLocalAmount.signum() != 0)) {
                    // Each row is made current first, so the panel update and presetCashFlowItem
                    // act on that row.
                    this.getModel().setEntryCurrentRowIndex("entries", i);
                    this.getService(VoucherEditCashFlowPanelManager.class).updatePanelIfCurrentRow(i);
                    String amountField = rowCreditLocalAmount.signum() != 0 ? "creditlocal" : "debitlocal";
                    this.presetCashFlowItem(m, i, amountField);
                }
            }
        }
        // The loop may have moved the current row, so the changed row is made current again and a
        // row click is replayed to refresh row-dependent state.
        this.getCacheManager().removeCache("entryRowClick");
        this.getModel().setEntryCurrentRowIndex("entries", accountChangedRowIndex);
        this.entryRowClick(new RowClickEvent(getControl("entries"), accountChangedRowIndex));
    }
	
    public static int limitPresetEntryCount() {
        // Defaults to 2000 entries when the parameter is not set.
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.preset.entrycount.limit.size", 2000);
    }

    /**
     * True when no row has a main or supplementary cash-flow item, including when there are no
     * rows.
     */
    private boolean noCashInfo() {
        DynamicObjectCollection voucherEntryCollection = getModel().getEntryEntity("entries");
        for (DynamicObject voucherEntryRow : voucherEntryCollection) {
            DynamicObject mainCfItem = voucherEntryRow.getDynamicObject("maincfitem");
            if (mainCfItem != null) {
                return false;
            }
            DynamicObject suppCfItem = voucherEntryRow.getDynamicObject("suppcfitem");
            if (suppCfItem != null) {
                return false;
            }
        }
        return true;
    }

    private void setVisableEB(DynamicObject acct, int row) {
        VoucherEditExpireDateHelper.handleExpireDate(row, acct, getModel(), getView());
    }

    /**
     * 是否存在摘要与录入摘要相同的模式凭证
     *
     * @return 返回布尔值
     */
    private boolean isExistTemVch(String desc) {
        // An empty description never queries.
        if (StringUtils.isEmpty(desc)) {
            return false;
        }
        // 查询摘要是否一致
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Assumes the org is set; a missing book type returns false instead.
        long orgId = org.getLong("id");
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("booktype");
        if (bookType == null) {
            return false;
        }
        long bookTypeId = bookType.getLong("id");
        QFilter fdesc = new QFilter("voucherentity.edescription", "=", desc);
        QFilter forgId = new QFilter("org", "=", orgId);
        QFilter fbookTypeId = new QFilter("bookstype", "=", bookTypeId);
        // Matches templates with apply type "0" that are enabled, for the same org, book type and
        // entry description.
        QFilter fapplytype = new QFilter("applytype", "=", "0");
        QFilter enable = new QFilter("enable", "=", true);
		DynamicObject template = QueryServiceHelper.queryOne("gl_templatevoucher", "id", new QFilter[]{forgId, fbookTypeId, fdesc, fapplytype, enable});
		if (null != template) {
			// The id is cached for the import confirmation that checkVchTem shows.
			this.getPageCache().put("templateId", template.getString("id"));
			return true;
		}
		return false;
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		if (e.getEntryProp().getName().equals("entries")) {
			//机制凭证控制分录是否可删除
			MechanismVFormControlService mechanismVFormControlService = this.getService(MechanismVFormControlService.class);
			boolean b = mechanismVFormControlService.isDeletable(e);
			// When the mechanism service refuses, the method returns without canceling, adjusting
			// balances or clearing cash info.
			if (!b) return;
			int[] index = e.getRowIndexs();
			IDataModel m = this.getModel();
			// 已核销分录的ID缓存
            IPageCache pageCache = this.getPageCache();
			// JSON set of reconciled entry ids, used to block deleting those rows when status is
			// "B".
			String jsonIdset = pageCache.get("isReciprocal_cache");
			Set<Long> ierec = new HashSet<>();
			if(jsonIdset != null){
                ierec = SerializationUtils.fromJsonString(jsonIdset, Set.class);
            }
			for (int i : index) {
				// Short-circuit: the journal service is asked only if the notice check allows the
				// row.
				boolean deletable = VoucherEditNoticeUtils.deletable(this.getView(), e, i, this.getCacheManager())
						&& this.getService(VoucherEditJournalService.class).onDeleteRow(e, i);
				if (deletable) {
					String status = (String) this.getModel().getValue("billstatus");
                    Object value = m.getValue("entries.id", i);
                    // A row without an entry id cancels the event and moves on to the next index.
                    if (value == null) {
                        e.setCancel(true);
                        continue;
                    }
                    long entryId = (long) value;
					if("B".equals(status) && ierec!=null && ierec.contains(entryId)){
						// The message shows the 1-based row number i + 1.
						this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行分录已核销，不可删除。", "VoucherEdit_36", "fi-gl-formplugin", new Object[0]), i+1));
						e.setCancel(true);
					}else{
						//处理删除行对现金流量的影响
						this.getService(VoucherEditCashFlowCalculator.class).handleDeleteRow(i);
						//删除分录行引起科目余额变化
						if(m.getValue("account", i) != null && (((BigDecimal)m.getValue("creditlocal",i)).compareTo(BigDecimal.ZERO) != 0 || ((BigDecimal)m.getValue("debitlocal",i)).compareTo(BigDecimal.ZERO) != 0)) {
							// Non-zero debit means debit; the subtracted amount is debit plus
							// credit, which equals the row amount.
							String dc = ((BigDecimal)m.getValue("debitlocal",i)).compareTo(BigDecimal.ZERO) != 0? "debit" : "credit";
					    	this.subAcctBalance(m, i, dc, ((BigDecimal)m.getValue("debitlocal",i)).add((BigDecimal)m.getValue("creditlocal",i)));
					    }
						// 通知监听分录删除的切面
						getAspectPluginProxy().fireOnDelete(
								new DeleteRowEventArgs(getVoucherEditView(),
										getModel().getEntryRowEntity("entries", i), i));
					}
				}
			}
			// Runs for all requested indices, including rows whose deletion was canceled above.
			this.clearPresetCashInfo(index);
		}
	}
}
