/*
 * Runs before each operation on the voucher edit form and either lets it proceed, adds operation
 * variables, or cancels it with a tip, error or confirm dialog. Submit does the most work: it
 * walks the entry rows once, collecting hard errors and soft warnings. It then queries reconciled
 * notices and account availability. Errors cancel the submit outright, while warnings open a
 * Yes/No confirm under callback id "submit". Save repeats the account checks without the amount
 * checks, and audit, unaudit, copy and the link operations each get a short guard.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.printop.PrintPreview;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.QuantityAmountCalculator;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

/**
 * Form plugin for the voucher bill; the override below may stop any form operation by calling
 * args.setCancel(true) before it executes.
 */
public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener, FlexControlMetaPreRenderListener {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Base-class checks run first, so a cancel set there is not undone here; the code below
		// only ever sets cancel to true.
		super.beforeDoOperation(args);
		IDataModel model = getModel();
		// Copy limits apply before the FormOperate branch, and a copy operation with key "copy"
		// also reaches the carry-over check further down.
		if(args.getSource() instanceof Copy) {
			VoucherUtil.copyLimit(this.getView(), args);
		}
		if (args.getSource() instanceof FormOperate){
			FormOperate formOp = (FormOperate) args.getSource();
			//通过操作变量传递编辑标识
			formOp.getOption().setVariableValue("edit_action",Boolean.TRUE.toString());
			VoucherOpOption.setEditAction(Boolean.TRUE);
			String operateKey = formOp.getOperateKey();
			if (formOp instanceof PrintPreview) { // 是否计算总页码
				formOp.getOption().setVariableValue("calculateTotalPage", Boolean.TRUE.toString());
			}
			switch (operateKey) {
				case "submit":
					// Set before any validation, so the variable is present even when this submit
					// ends up cancelled.
					formOp.getOption().setVariableValue("action_code_rule_op", Boolean.TRUE.toString());
					if (model.getValue("book") == null) {
						this.getView().showTipNotification(ResManager.loadKDString("请检查组织账簿信息，凭证不存在账簿信息。", "VoucherEdit_33",
								"fi-gl-formplugin"));
						args.setCancel(true);
						return;
					}
					// Source types "1" and "2" skip the original-amount/rate consistency check;
					// the other row checks still apply.
					boolean noCheckOriAmount = "2".equals(model.getValue("sourcetype")) || "1".equals(model.getValue("sourcetype"));
					boolean ignoreQPAConsistent = SystemParamHelper.getBooleanParam("ignoreqpaconsistent", this.getValueGetter().getOrgId(), false);
					boolean wfFlag = Boolean.parseBoolean((String) formOp.getOption().getVariables().get("wfAssignNextAllowPerson"));
					boolean isClearDiff = "true".equals(formOp.getOption().getVariableValue("submit_clearDiff", ""));
					// All submit checks are bypassed when the page cache holds "yes" under
					// "yes_submit", the workflow next-person flag is set, ignorewarn is true, or
					// this is a clear-difference submit; the else branch then resets the cache to
					// "no", so the bypass holds for one submit only.
					if (!"yes".equals(this.getPageCache().get("yes_submit")) && !wfFlag && !Boolean.parseBoolean(formOp.getOption().getVariableValue("ignorewarn", Boolean.FALSE.toString())) &&
							!isClearDiff) {
						DynamicObject localCur = (DynamicObject) model.getValue("localcur");
						if (null == localCur) {
							this.getView().showTipNotification(ResManager.loadKDString("该凭证没有设置本位币信息，请检查。", "VoucherEdit_34",
									"fi-gl-formplugin"));
							args.setCancel(true);
							return;
						}
						// The local currency's precision rounds the computed local amount, while
						// each row's own currency precision rounds the recomputed original
						// amounts.
						int amtprecision = localCur.getInt("amtprecision");
						long localCurId = localCur.getLong("id");
						StringBuilder warningMsg = new StringBuilder();
						DynamicObjectCollection entries = model.getEntryEntity("entries");
						//变更后的分录和序号关系
						Map<Long, Integer> changedEntryIdSeqMap = new HashMap(entries.size());
						//处理单据级、分录级校验逻辑
						List<String> entryErrorMsgList = new ArrayList(entries.size());
						//获取分录会计科目发生变更,对比序号
						Map<Integer, Long> seqAccountMap = new HashMap(entries.size());
						// One pass gathers three things: changed persisted entry ids by seq, seq
						// to account id for rows whose account changed, and per-row error and
						// warning text.
						for (DynamicObject entry : entries) {
							int seq = entry.getInt("seq");
							DynamicObject account = entry.getDynamicObject("account");
							if (account == null) {
								continue;
							}
							// 判断科目是否发生变更
							Iterable<IDataEntityProperty> bizChangedProperties = entry.getDataEntityState().getBizChangedProperties();
							AtomicBoolean isAccountChanged = new AtomicBoolean(false);
							bizChangedProperties.forEach(x -> {
								if (x.getName().startsWith("account")) {
									isAccountChanged.set(true);
								}
							});
							if (isAccountChanged.get()) {
								seqAccountMap.put(seq, account.getLong("id"));
								// 科目不支持手工录入
								if (!account.getBoolean("ismanual") && !"b".equals(getValueGetter().getSourceType())) {
									entryErrorMsgList.add(String.format(ResManager.loadKDString("第%1$d行分录的科目%2$s不支持手工录入，请重新选择。",
											"VoucherEdit_59", "fi-gl-formplugin"), seq, account.getString("number")));
									continue;
								}
							}
							// Only rows with a positive id are recorded, so rows not yet saved are
							// never matched against notices.
							if (entry.getDataEntityState().isBizChanged()) {
								long entryId = entry.getLong("id");
								if (entryId > 0) {
									changedEntryIdSeqMap.put(entryId, seq);
								}
							}
							// Credit and debit originals are added, so a row's original amount is
							// whichever side holds a value.
							BigDecimal oriAmount = entry.getBigDecimal("creditori").add(entry.getBigDecimal("debitori"));
							DynamicObject currency = entry.getDynamicObject("currency");
							// A missing currency stops the submit at once with a tip instead of
							// joining the error list, so later rows are not checked.
							if (currency == null) {
								this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行分录币种为空，请录入币种。", "VoucherEdit_35", "fi-gl-formplugin"), seq));
								args.setCancel(true);
								return;
							}
							int curPrecision = currency.getInt("amtprecision");
							if (!noCheckOriAmount) {
								BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
								BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
								BigDecimal localRate = entry.getBigDecimal("localrate");
								RateType rateType = RateType.getRateType(entry.getString("ratetype"));
								long curId = currency.getLong("id");
								// Rows in the local currency skip the rate check entirely.
								if (curId != localCurId) {
									String rateStr = localRate.stripTrailingZeros().toPlainString();
									// ratePer is the rate's decimal count after trailing zeros are
									// stripped: 6.50 gives "6.5" and 1 place, 7.0000 gives "7"
									// with no point and falls back to 4 places.
									int ratePer = !rateStr.contains(".") ? 4 : rateStr.substring(rateStr.indexOf(".") + 1).length();
									IRateCalculator rateCalculator = rateType.getRateCalculator();
									// Five recomputations are made with the row's rate type: the
									// local amount from original times rate, the original from
									// each local side, and the rate from each local side.
									BigDecimal locAmount = rateCalculator.calLocAmount(localRate, oriAmount, amtprecision);
									BigDecimal calCreOri = rateCalculator.calOriAmount(localRate, creditLoc, curPrecision);
									BigDecimal calDeOri = rateCalculator.calOriAmount(localRate, debitLoc, curPrecision);
									BigDecimal calCreRate = rateCalculator.calRate(oriAmount, creditLoc, ratePer);
									BigDecimal calDeRate = rateCalculator.calRate(oriAmount, debitLoc, ratePer);
									// 原币金额或汇率为0，或原币、汇率与借贷方发生额均不一致时提示
									if (oriAmount.signum() == 0 || localRate.signum() == 0 || locAmount.compareTo(debitLoc) != 0 && locAmount.compareTo(creditLoc) != 0 && calCreOri.compareTo(oriAmount) != 0 && calDeOri.compareTo(oriAmount) != 0 && calCreRate.compareTo(localRate) != 0 && calDeRate.compareTo(localRate) != 0) {
										// The message wording, local side times rate versus
										// original times rate, follows the rate type's value.
										if (Boolean.TRUE.equals(rateType.getValue())) {
											warningMsg.append(String.format(ResManager.loadKDString("第%d条分录借贷方发生额*汇率不等于原币。", "VoucherEdit_70",
													"fi-gl-formplugin"), seq));
										} else {
											warningMsg.append(String.format(ResManager.loadKDString("第%d条分录原币*汇率不等于借贷方发生额。", "VoucherEdit_37",
													"fi-gl-formplugin"), seq));
										}
									}
								}
							}
							DynamicObject unit = entry.getDynamicObject("measureunit");
							//系统参数 ignoreqpaconsistent 开启时，数量*单价与原币金额不一致只作提示
							if (ignoreQPAConsistent && unit != null) {
								boolean consistencyCheck = QuantityAmountCalculator.consistencyCheck(entry.getBigDecimal("quantity"), unit.getInt("precision"), entry.getBigDecimal("price"), currency.getInt("priceprecision"), oriAmount, curPrecision, (this.getValueGetter().isReverse() || VoucherSourceType.fromEndingProcess(this.getValueGetter().getSourceType())));
								if (!consistencyCheck) {
									warningMsg.append(String.format(ResManager.loadKDString("第%1$d条分录数量*单价不等于原币金额。", "VoucherEdit_76", "fi-gl-formplugin"), seq));
								}
							}
						}
						//已勾稽的往来通知单、现金流量通知单对应的分录不能修改
						if (!changedEntryIdSeqMap.isEmpty()) {
							QFBuilder qfBuilder = new QFBuilder();
							qfBuilder.add("voucherentry", "in", changedEntryIdSeqMap.keySet());
							qfBuilder.add("checkstatus", "=", "1");
							DynamicObject acNoticeDyn = QueryServiceHelper.queryOne("gl_acnotice", "voucherentry", qfBuilder.toArray());
							if (acNoticeDyn != null) {
								long voucherentry = acNoticeDyn.getLong("voucherentry");
								int changedRowSeq = changedEntryIdSeqMap.get(voucherentry);
								this.getView().showTipNotification(ResManager.loadKDString("第%1$s行，科目%2$s：该行分录生成的往来通知单已被勾稽，请反勾稽往来通知单后再修改凭证。", "VoucherEdit_57", "fi-gl-formplugin",
										changedRowSeq, this.getValueGetter().getAccount(changedRowSeq - 1).getString("number")));
								args.setCancel(true);
								return;
							}
							DynamicObject cfNoticeDyn = QueryServiceHelper.queryOne("gl_cfnotice", "voucherentry", qfBuilder.toArray());
							if (cfNoticeDyn != null) {
								long voucherentry = cfNoticeDyn.getLong("voucherentry");
								int changedRowSeq = changedEntryIdSeqMap.get(voucherentry);
								this.getView().showTipNotification(ResManager.loadKDString("第%1$s行，科目%2$s：该行分录生成的现金流量通知单已被勾稽，请反勾稽现金流量通知单后再修改凭证。", "VoucherEdit_58", "fi-gl-formplugin",
										changedRowSeq, this.getValueGetter().getAccount(changedRowSeq - 1).getString("number")));
								args.setCancel(true);
								return;
							}
						}
						//可用性校验
						if (!seqAccountMap.isEmpty()) {
							Collection<Long> accountIds = seqAccountMap.values();
							QFilter idFilter = new QFilter("id", "in", accountIds);
							Set<Long> accountIdSet = AccountUtils.getAccountIdSet(
									getValueGetter().getOrgId(),
									getValueGetter().getAccountTableId(),
									getValueGetter().getPeriodId(),
									Boolean.TRUE,
									idFilter);
							seqAccountMap.forEach((k, v) -> {
								if (!accountIdSet.contains(v)) {
									//第%d行分录的科目当前组织不可用。
									entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目当前组织不可用。", "VoucherEdit_64",
											"fi-gl-formplugin"), k));
								}
							});
						}

						//核算维度&核算维度下的核算要素
						Optional<List<String>> checkResult = VoucherEditFlexValueChecker.check(getVoucherEditView());
						checkResult.ifPresent(entryErrorMsgList::addAll);
						// Errors are concatenated with no separator and the submit is cancelled;
						// the break leaves the switch, so warnings are not shown while errors
						// exist.
						if (!entryErrorMsgList.isEmpty()) {
							this.getView().showErrorNotification(String.join("", entryErrorMsgList.toArray(new String[0])));
							args.setCancel(true);
							break;
						}
						// Warnings cancel this submit and open a confirm whose answer comes back
						// to this plugin under callback id "submit".
						if (warningMsg.length() > 0) {
							this.getView().showConfirm(warningMsg.toString(), MessageBoxOptions.YesNo,
									new ConfirmCallBackListener("submit", this));
							args.setCancel(true);
						}
					} else {
						this.getPageCache().put("yes_submit", "no");
					}
					break;
				case "audit":
				case "vouchercheck":
					// Empty rows are cleared first, then a voucher with status "B" and unsaved
					// changes must be submitted before audit or voucher check.
					model.clearNoDataRow();
					if (model.getValue("billstatus").equals("B") && getModel().getDataChanged()) {
						this.getView().showTipNotification(ResManager.loadKDString("当前凭证数据已修改，请先提交。", "VoucherEdit_39",
								"fi-gl-formplugin"));
						args.setCancel(true);
					}
					break;
				case "unaudit":
					// The variable defaults to the string "null". Only "unaudit_confirm_yes" skips
					// the relation lookup, which is how a confirmed retry avoids a second prompt.
					String disableConfirm = formOp.getOption().getVariableValue("unaudit_confirm", "null");
					if (!disableConfirm.equals("unaudit_confirm_yes")) {
						DynamicObjectCollection dyns = QueryServiceHelper.query("gl_voucher_relation",
								"destvoucherid, srcvoucherid", new QFilter("srcvoucherid", "=", this.getValueGetter().getId()).toArray());
						if (!dyns.isEmpty()) {
							//凭证级联删除时，跳过提示
							Boolean syndel = (Boolean) GLUtil.getSystemParam("syndel", this.getValueGetter().getOrgId());
							if (syndel == null || !syndel) {
								this.getView().showConfirm(ResManager.loadKDString("存在“凭证协同关系”，执行“反审核”操作会保留目标凭证，是否继续？", "VoucherEdit_79", "fi-gl-formplugin"),
										MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callBackId_unaudit", this));
								args.setCancel(true);
							}
						}
					}
					// Set on every unaudit, whether or not a confirm was raised.
					formOp.getOption().setVariableValue("unaudit_syndel_confirm_yes", "true");
					break;
				// Unlike submit, there is no return after a missing book, so the row checks below
				// still run and may add an error notification.
				case "save":
					if (model.getValue("book") == null) {
						this.getView().showTipNotification(ResManager.loadKDString("请检查组织账簿信息，凭证不存在账簿信息。", "VoucherEdit_33",
								"fi-gl-formplugin"));
						args.setCancel(true);
					}
					DynamicObjectCollection entries = model.getEntryEntity("entries");
					//处理单据级、分录级校验逻辑
					List<String> entryErrorMsgList = new ArrayList(entries.size());
					//获取分录会计科目发生变更,对比序号
					Map<Integer, Long> seqAccountMap = new HashMap(entries.size());
					// Save repeats the account manual-entry and availability checks but skips the
					// currency, rate and quantity checks.
					for (DynamicObject entry : entries) {
						// 判断科目是否发生变更
						DynamicObject accountDynObj = entry.getDynamicObject("account");//科目
						if(accountDynObj == null){
							continue;
						}
						Iterable<IDataEntityProperty> bizChangedProperties = entry.getDataEntityState().getBizChangedProperties();
						AtomicBoolean isAccountChanged = new AtomicBoolean(false);
						bizChangedProperties.forEach(x -> {
							if (x.getName().startsWith("account")) {
								isAccountChanged.set(true);
							}
						});
						int seq = entry.getInt("seq");
						if (isAccountChanged.get()) {
							seqAccountMap.put(seq, accountDynObj.getLong("id"));
							// 科目不支持手工录入
							if (!accountDynObj.getBoolean("ismanual") && !"b".equals(getValueGetter().getSourceType())) {
								entryErrorMsgList.add(String.format(ResManager.loadKDString("第%1$d行分录的科目%2$s不支持手工录入，请重新选择。",
										"VoucherEdit_59", "fi-gl-formplugin"), seq,accountDynObj.getString("number")));
								continue;
							}
						}
						// A row with an assist group whose account is not marked isassist throws
						// KDBizException, which aborts the operation instead of adding to the
						// error list.
						if (!accountDynObj.getBoolean("isassist") && null != entry.getDynamicObject("assgrp")) {
							throw new KDBizException(String.format(ResManager.loadKDString("第%s行存在核算维度错误数据，请联系系统管理员。", "VoucherEdit_56",
									"fi-gl-formplugin"), entry.getString("seq")));
						}
					}
					if (!seqAccountMap.isEmpty()) {
						Collection<Long> accountIds = seqAccountMap.values();
						QFilter idFilter = new QFilter("id", "in", accountIds);
						Set<Long> accountIdSet = AccountUtils.getAccountIdSet(
								getValueGetter().getOrgId(),
								getValueGetter().getAccountTableId(),
								getValueGetter().getPeriodId(),
								Boolean.TRUE,
								idFilter);
						seqAccountMap.forEach((k, v) -> {
							if (!accountIdSet.contains(v)) {
								//第%d行分录的科目当前组织不可用。
								entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目当前组织不可用。", "VoucherEdit_64",
										"fi-gl-formplugin"), k));
							}
						});
					}
					//核算维度&核算维度下的核算要素
					Optional<List<String>> checkResult = VoucherEditFlexValueChecker.check(getVoucherEditView());
					checkResult.ifPresent(entryErrorMsgList::addAll);
					if (!entryErrorMsgList.isEmpty()) {
						this.getView().showErrorNotification(String.join("", entryErrorMsgList.toArray(new String[0])));
						args.setCancel(true);
					}
					break;
				case "copy":
					// Vouchers recognised as balance carry-over vouchers cannot be copied.
					if(BalanceCarryOverUtils.isCarryOverVoucher((DynamicObject) model.getDataEntity())){
						this.getView().showTipNotification(ResManager.loadKDString("复制失败，余额结转的凭证不能进行复制操作。", "VoucherEdit_71",
								"fi-gl-formplugin"));
						args.setCancel(true);
					}
					break;
				case "uplinkbill":
					// linkBill(true) handles the upstream link and linkBill(false) the downstream
					// one.
					this.linkBill(true);
					break;
				case "downlinkbill":
					this.linkBill( false);
					break;
				default:
					break;
			}
		}
	}

}
