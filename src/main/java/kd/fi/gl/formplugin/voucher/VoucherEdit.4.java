/*
 * Keeps voucher entry rows valid for the current period and handles a few edit-form events. The
 * version update reads the organisation, book type and period from the value getter. It swaps each
 * entry's account that is not usable in the current period for its current version and carries the
 * assist group across. It also queues assist group replacements for every row, applies them in one
 * batch, and stores the replacement maps in the local cache. The form also offers to refresh
 * exchange rates after a date change, and adds a row predicate before entries are batch-filled.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.FillPredictor;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.service.BatchReplacerFactory;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.business.vo.voucher.wrap.DataModelEntryWrap;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.replace.AssgrpBatchReplacer;

public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
		HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
		EntryGridBindDataListener, FlexControlMetaPreRenderListener {

	/**
	 * 将分录中当前期间不可用的科目替换为当前版本，并同步替换辅助核算
	 * 
	 * @param isEdit 是否来自凭证编辑
	 * @return 现金流量项目或科目是否有更新
	 */
	private boolean updateAccountAndCashFlowItemVersion(IDataModel model, boolean isEdit) {

		// The try-with-resources holds the view's updating-version marker for the whole pass and
		// releases it on every exit, including when an exception escapes.
		try (VoucherEditView.SafeAutoCloseable ignored = getVoucherEditView().setUpdatingVersion()) {
			// Cash flow items are replaced first, and their result is OR-ed into the return value
			// at the end.
			boolean updateCashFlowItemVersion = getVoucherEditView().doVersionReplacementForCashFlowItem();

			long orgId = getValueGetter().getOrgId();
			long bookTypeId = getValueGetter().getBookTypeId();
			long periodId = getValueGetter().getPeriodId();
			DynamicObject periodDyn = getValueGetter().getPeriodDynObj();
			// This is the account table in use for the current period. A row's account whose table
			// differs from it is treated as a cross-table replacement below.
			long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);

			DynamicObjectCollection vchEntryColl = model.getEntryEntity("entries");
			Set<Long> accountIdSet = vchEntryColl.stream().map(x -> x.getLong("account.id"))
					.collect(Collectors.toSet());
			QFilter idFilter = new QFilter("id", "in", accountIdSet);

			// 当前周期科目存在的集合
			Set<Long> accountAvailableIdSet = AccountUtils.getAccountIdSet(orgId, accountTableId, periodId, Boolean.TRUE,
					idFilter);
			// 是否更新过科目
			boolean isUpdateAccount = false;
			// The cached map may be null; it is then created at the first unavailable account.
			Map<String, DynamicObject> accountReplaceMap = LocalCacheHelper.get(CacheKey
					.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE_VOUCHER_EDIT, isEdit), Map.class);
			Map<String, Long> assgrpReplaceMap = LocalCacheHelper
					.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE), Map.class);
			// The replacer only collects row replacements in the loop; nothing is applied until
			// finish() after the loop.
			AssgrpBatchReplacer<IVoucherEntry> assgrpBatchReplacer = BatchReplacerFactory.createAssgrpBatchReplacer(false,
					"assgrp", orgId, bookTypeId);
			for (DynamicObject vchEntryDyn : vchEntryColl) {
				// seq is 1-based while model rows are 0-based, so seq 3 maps to row 2; rows with
				// seq 0 or less are skipped.
				int rowIndex = vchEntryDyn.getInt("seq") - 1;
				if (rowIndex < 0) {
					continue;
				}

				DynamicObject curAccDyn = vchEntryDyn.getDynamicObject("account");
				// Rows without an account are skipped entirely and never reach the batch replacer.
				if (curAccDyn == null) {
					continue;
				}

				// 判断当前录了的科目，在当前期间是否使用中
				boolean isAccAvailable = accountAvailableIdSet.contains(curAccDyn.getLong("id"));
				if (!isAccAvailable) {
					// 当前录入科目在当前期间不可用，需要替换科目
					long curAccTableId = curAccDyn.getLong("accounttable.id");
					long accMasterId = curAccDyn.getLong("masterid");
					AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgId, accMasterId, curAccTableId,
							accountTableId, null, periodDyn, bookTypeId, curAccDyn, 0L);
					// Candidate replacement accounts are restricted to those with ismanual set to
					// true.
					param.getCustomAccountFilterList().add(new QFilter("ismanual", "=", Boolean.TRUE));
					// The key combines org, account master id and period id, so every row holding
					// the same master account in this period shares one cached result.
					String accountKey = AccountRefUtils.getVersonKey(orgId, accMasterId,
							periodDyn.getLong("id"));
					// 已经替换的科目信息
					DynamicObject accountInfo = null;
					if (accountReplaceMap != null) {
						accountInfo = accountReplaceMap.get(accountKey);
					} else {
						accountReplaceMap = new HashMap<>(10);
					}

					// 是否跨科目体系替换、跨科目体系时，辅助核算默认值（先影响科目、再影响辅助核算，只有跨核算体系时，账户默认值才生效）
					AssGrpDefaultVal tableVersonDefaultAssgrp = null;
					// Only a cache miss asks for the current version. The cross-table default
					// assist group is therefore taken only in that case.
					if (accountInfo == null) {
						boolean isTableVersion = curAccDyn.getLong("accounttable.id") != accountTableId;
						if (isTableVersion) {
							tableVersonDefaultAssgrp = param.getAssgrpDefVal();
						}

						try {
							param.setIsFromVoucherEdit(isEdit);
							accountInfo = AccountRefUtils.getCurVersionAccount(param);
						} catch (KDBizException e1) {
							getModel().setValue("account", null, rowIndex);
							isUpdateAccount = true;
							continue;
						}
					}

					long newAssgrpId = 0;
					long oldAssgrpId = 0;
					String oldAssgrpJsonValue = null;
					// Only an assisted target account keeps an assist group. Otherwise newAssgrpId
					// stays 0 and the assist group is cleared below.
					if (accountInfo.getBoolean("isassist")) {
						DynamicObject assgrpDynObj = vchEntryDyn.getDynamicObject("assgrp");
						if (assgrpDynObj != null) {
							oldAssgrpId = assgrpDynObj.getLong("id");
							oldAssgrpJsonValue = assgrpDynObj.getString("value");
						}
						newAssgrpId = AccountRefUtils.getAssgrpReplaceId(oldAssgrpId, oldAssgrpJsonValue, accountInfo,
								orgId, accMasterId, assgrpReplaceMap, tableVersonDefaultAssgrp, periodId);
					}

					// 设置新科目
					model.setValue("account", accountInfo.getLong("id"), rowIndex);
					isUpdateAccount = true;
					// The account-changed flag is raised only around these setValue calls and
					// reset to null afterwards, so handlers firing in between can tell the change
					// came from this replacement.
					getVoucherEditView().setAccountChanged(Boolean.TRUE);
					// 设置新辅助核算
					if (newAssgrpId == 0) {
						model.setValue("assgrp", null, rowIndex);
					} else {
						setAccountFlexValue(rowIndex, newAssgrpId);
					}
					getVoucherEditView().setAccountChanged(null);
				}

				// The account is read again so that a replaced account is the one used for the
				// assist group fields.
				DynamicObject accountDyn = getValueGetter().getAccount(rowIndex);
				if (accountDyn != null) {

					// The target fields are the keys of the row's current assist group value map.
					List<String> targetFlexFields = new ArrayList<>(getValueGetter().getAssgrpValue(rowIndex).keySet());
					assgrpBatchReplacer.addReplace(new DataModelEntryWrap(rowIndex, model), targetFlexFields,
							vchEntryDyn.getString("assgrp.value"), vchEntryDyn.getLong("assgrp.id"));
				}
			}

			// Applies all queued assist group replacements at once.
			assgrpBatchReplacer.finish();
			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), accountReplaceMap);
			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE), assgrpReplaceMap);
			// Returns true if either cash flow items or at least one account row changed.
			return updateCashFlowItemVersion || isUpdateAccount;
		}

	}

	private void dateChangedUpdateRate(boolean isBizDate) {
		// The prompt appears only when updateRate() returns true. The answer comes back to this
		// plugin through the callback id changeRateByNewDate.
		if (updateRate()) {
			getView().showConfirm(
					ResManager.loadKDString("是否根据最新日期更新汇率？", "VoucherEdit_28", "fi-gl-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("changeRateByNewDate", this));
		}

	}

	@Override
	public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
		super.beforeBatchFillEntry(e);
		FillPredictor<BeforeBatchFillEntryArgs.RowItem> predictor = row -> _lambda$beforeBatchFillEntry$10(row);
		// An existing predicate, such as one set by super, is kept and combined with and(), so a
		// row must pass both; otherwise only the new predicate applies.
		e.setPredicate(e.getPredicate() != null ? e.getPredicate().and(predictor) : predictor);
	}
}
