/*
 * Part of the voucher edit form plugin: it handles progress-driven auto-save, cash-flow clearing,
 * locking rows and fields on carry-over, reversed and multi-tenant vouchers, and running budget
 * entry generation. Most helpers read from the page model and push enable, visible or value
 * changes back to the view. Options such as autosave and updaterate are read once from the voucher
 * edit view and then cached as strings in the page cache, so later calls reuse the first answer.
 * The view is wrapped in a proxy that records control state; the recorder is created in setView
 * and closed in destory.
 */
package kd.fi.gl.formplugin.voucher;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingService;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.service.voucher.mc.IMulLocalEntryService;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.mc.arg.VoucherEntries;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.business.vo.voucher.wrap.DynamicVoucherWrap;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.service.IVoucherSynRelationService;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
		HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
		EntryGridBindDataListener, FlexControlMetaPreRenderListener {
	/**
	 * Created in setView from the form's page cache and handed to the view proxy; it stays null if
	 * setView never ran, which is why destory checks it.
	 */
	private VoucherEditControlStateRecoder controlStateRecoder;

	/**
	 * Base entry field keys that disableViewForCarryOver locks on qualifying rows; field keys from
	 * enabled multi-local configs are added to a copy at run time.
	 */
	private final static String[] ENTRYFIELD =
			{ "edescription", "account", "assgrp", "expiredate", "maincfitem", "maincfassgrp", "suppcfitem", "quantity",
					"measureunit", "price", "currency", "localrate", "oriamount", "debitori", "creditori", "debitlocal",
					"creditlocal" };

	/**
	 * Acts only when the page cache holds an "autosave" key. The first call reads the autosave
	 * option and stores it under "autosaveargs"; every later call parses the stored string instead
	 * of asking the view again, and saves when it is true.
	 */
	@Override
	public void onProgress(ProgressEvent arg0) {
		IPageCache cache = getPageCache();
		if (cache.get("autosave") != null) {
			if (cache.get("autosaveargs") == null) {
				boolean isAutoSave = (Boolean) getVoucherEditView().getArgValue(ArgKey.autosave);
				cache.put("autosaveargs", String.valueOf(isAutoSave));
				if (isAutoSave) {
					getView().invokeOperation("save");
				}
			} else {
				String args = cache.get("autosaveargs");
				boolean isAutoSave = Boolean.parseBoolean(args);
				if (isAutoSave) {
					getView().invokeOperation("save");
				}
			}
		}
	}

	/**
	 * Same cache-on-first-read pattern as onProgress: the updaterate option is read once, stored
	 * as "true" or "false" under "updateRate", and parsed from the cache afterwards.
	 */
	private boolean updateRate() {
		IPageCache pageCache = this.getPageCache();
		String updateRate = pageCache.get("updateRate");
		if (updateRate == null) {
			boolean ifUpdateRate = (Boolean) this.getVoucherEditView().getArgValue(ArgKey.updaterate);
			pageCache.put("updateRate", String.valueOf(ifUpdateRate));
			return ifUpdateRate;
		}

		return Boolean.parseBoolean(updateRate);
	}

	/**
	 * When the isautomovedown option is set, runs the "next" operation to move on to the following
	 * voucher.
	 */
	private void autoMoveDown() {
		boolean isAutoMovedown = (Boolean) getVoucherEditView().getArgValue(ArgKey.isautomovedown);
		if (isAutoMovedown) {
			getView().invokeOperation("next");
		}
	}

	/**
	 * Formats the current instant as wall-clock text in the user's time zone, then parses that
	 * text back in the system time zone, so the result carries the user's calendar day. For
	 * example, late evening in the system zone while the user zone is eight hours ahead yields the
	 * next day. The result is truncated to midnight by formatDate.
	 */
	private Date getSystemTime() {
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
		try {
			String str = format.format(now);
			format.setTimeZone(TimeServiceHelper.getSysTimeZone().getTimeZone());
			now = format.parse(str);
		} catch (ParseException ignored) {
		}

		return this.formatDate(now);
	}

	/**
	 * Requires org and booktype to be filled on the model; their primary keys and the date go to
	 * AccSysUtil to decide whether the date can be booked.
	 */
	private boolean checkDateAccountable(Date bookDate) {
		IDataModel m = this.getModel();
		Long orgId = (Long) ((DynamicObject) m.getValue("org")).getPkValue();
		DynamicObject bookType = (DynamicObject) m.getValue("booktype");
		return AccSysUtil.checkDateAccountable(orgId, (Long) bookType.getPkValue(), bookDate);
	}

	/**
	 * Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the date is cut to
	 * midnight in the JVM default time zone.
	 */
	private Date formatDate(Date bookDate) {
		Calendar c = Calendar.getInstance();
		c.setTime(bookDate);
		c.set(11, 0);
		c.set(12, 0);
		c.set(13, 0);
		c.set(14, 0);
		return c.getTime();
	}

	private boolean isCopy() {
		// True only when the cached "iscopy" value is exactly the string "true"; a missing key
		// gives false.
		return Boolean.TRUE.toString().equals(this.getCacheManager().get("iscopy"));
	}

	/**
	 * Both period bounds are inclusive.
	 */
	private boolean isDateInRange(Date date, Date curPeriodBegin, Date curPeriodEnd) {
		return date.compareTo(curPeriodBegin) >= 0 && date.compareTo(curPeriodEnd) <= 0;
	}

	/**
	 * Writes the value to both the model and the flex control so the row's assist group display
	 * matches the stored value.
	 */
	private void setAccountFlexValue(int rowIndex, Object pkValue) {
		this.getModel().setValue("assgrp", pkValue, rowIndex);
		FlexEdit flexEdit = this.getView().getControl("assgrp");
		flexEdit.setFlexModelValue(pkValue, rowIndex);
	}

	/**
	 * With isOnlyClearOri true only the original-currency cash-flow data is cleared; otherwise
	 * local data is cleared too.
	 */
	private void clearCashflow(boolean isOnlyClearOri) {
		IDataModel model = this.getModel();
		String status = (String) model.getValue("billstatus");
		// Vouchers in status "C" are refused with a tip and nothing changes.
		if ("C".equals(status)) {
			this.getView().showTipNotification(ResManager.loadKDString("已审核的凭证不允许清空现金流量。", "VoucherEdit_68",
					"fi-gl-formplugin", new Object[0]));
		} else {
			DynamicObjectCollection entryEntity = model.getEntryEntity("entries");
			// If fewer rows are loaded than the grid reports, the voucher is paged; clearing only
			// loaded rows would leave the rest untouched, so the action is refused.
			if (entryEntity.size() < model.getEntryRowCount("entries")) {
				this.getView().showTipNotification(ResManager.loadKDString("启用分页后不支持清空现金流量。", "VoucherEdit_69",
						"fi-gl-formplugin", new Object[0]));
			} else {
				// Row edits and panel resets run between beginInit and endInit, and the cash panel
				// is refreshed afterwards to show the result.
				model.beginInit();
				Iterator rowIterator = entryEntity.iterator();

				while (rowIterator.hasNext()) {
					DynamicObject row = (DynamicObject) rowIterator.next();
					VoucherUtils.clearCashFlowRow(row, isOnlyClearOri);
				}

				this.clearCashflowPanel(isOnlyClearOri);
				model.endInit();
				this.getView().updateView("cashpanelap");
			}
		}
	}

	/**
	 * 检测原币启用未启用，若未启用则清除单据视图原币对应清空，并隐藏
	 */
	private void clearCFOriIfUnEnable() {
		VoucherCashFlowOriManager voucherCashFlowOriManager = this.getVoucherEditView()
				.getService(VoucherCashFlowOriManager.class);
		// When original-currency cash flow is off, its data is cleared and every original-currency
		// panel field is hidden.
		if (!voucherCashFlowOriManager.enableCFOriCurrency()) {
			// 只清空原币数据。
			this.clearCashflow(true);
			voucherCashFlowOriManager.setCFOriVisible(false, voucherCashFlowOriManager.ALL_CF_ORI_PANEL_FIELDS);
		} else {
			// Otherwise the cash-flow totals are made sure to be initialised.
			this.getService(VoucherEditCashFlowCalculator.class).ensureInitCashFlowTotal(true);
		}
	}

	/**
	 * Local panel fields are reset only for a full clear; original-currency panel fields are
	 * always reset through VoucherCashFlowOriManager.
	 */
	private void clearCashflowPanel(boolean isOnlyClearOri) {
		if (!isOnlyClearOri) {
			this.clearCashflowPanelLocal();
		}
		VoucherCashFlowOriManager cashFlowOriManager = this.getService(VoucherCashFlowOriManager.class);
		cashFlowOriManager.clearCashflowPanelOri();
	}

	/**
	 * Clears the main and supplementary cash-flow items and amounts, then resets the unused
	 * amounts to their totals so the whole amount counts as unassigned.
	 */
	private void clearCashflowPanelLocal() {
		IDataModel model = this.getModel();
		model.setValue("maincf", (Object) null);
		model.setValue("mcfassgrp", (Object) null);
		model.setValue("maincfamt", BigDecimal.ZERO);
		model.setValue("suppcf", (Object) null);
		model.setValue("suppcfamt", BigDecimal.ZERO);
		model.setValue("cashunused", model.getValue("cashtotal"));
		model.setValue("plunused", model.getValue("pltotal"));
	}

	/**
	 * Returns PLTOCASH when callIsPLAcct holds for the old account and callIsCashAcct for the new
	 * one, CASHTOPL for the reverse, OTHER when the new account gains a cash or PL property the
	 * old one lacked or when either account is null, and UNCHANGE otherwise.
	 */
	private AccountPropType isChangeType(DynamicObject oldAccount, DynamicObject account) {
		if (oldAccount != null && account != null) {
			if (this.callIsPLAcct(oldAccount) && this.callIsCashAcct(account)) {
				return AccountPropType.PLTOCASH;
			} else if (this.callIsCashAcct(oldAccount) && this.callIsPLAcct(account)) {
				return AccountPropType.CASHTOPL;
			} else if (this.callIsCashAcct(account) && !this.callIsCashAcct(oldAccount)
					|| this.callIsPLAcct(account) && !this.callIsPLAcct(oldAccount)) {
				return AccountPropType.OTHER;
			} else {
				return AccountPropType.UNCHANGE;
			}
		} else {
			return AccountPropType.OTHER;
		}
	}

	/**
	 * Applies only when billstatus is "B" and sourcetype is "c": common assist fields are locked
	 * on all rows (index -1), voucher type is locked, and the booked date is limited to the
	 * period's begin and end dates.
	 */
	private void disableViewForCarryOver() {
		IDataModel model = this.getModel();
		if ("B".equals(model.getValue("billstatus")) && "c".equals(model.getValue("sourcetype"))) {
			List<String> commonAssistKeys = (List<String>) ComAssistTable
					.get(this.getValueGetter().getOrgId(), this.getValueGetter().getBookTypeId())
					.map(ComAssistTable::getAllCommonAssistKeys).orElseGet(Collections::emptyList);
			if (!commonAssistKeys.isEmpty()) {
				this.getView().setEnable(Boolean.FALSE, -1, (String[]) commonAssistKeys.toArray(new String[0]));
			}

			this.getView().setEnable(Boolean.FALSE, new String[] { "vouchertype" });
			DateEdit dateEdit = this.getView().getControl("bookeddate");
			DynamicObject periodDyn = (DynamicObject) this.getModel().getValue("period");
			Date beginDate = periodDyn.getDate("begindate");
			Date endDate = periodDyn.getDate("enddate");
			dateEdit.setMinDate(beginDate);
			dateEdit.setMaxDate(endDate);
			List<String> allEntryFieldList = new ArrayList(Arrays.asList(ENTRYFIELD));
			MulLocalConfig[] mulLocalConfigs = MulLocalConfig.enabledConfigs(this.getValueGetter().getOrgId(),
					this.getValueGetter().getBookTypeId());
			int configCount = mulLocalConfigs.length;

			for (int i = 0; i < configCount; ++i) {
				MulLocalConfig mulLocalConfig = mulLocalConfigs[i];
				allEntryFieldList.add(mulLocalConfig.getCreditField());
				allEntryFieldList.add(mulLocalConfig.getDebitField());
				allEntryFieldList.add(mulLocalConfig.getExRateField());
			}

			// edescription and expiredate stay editable; every other collected field is locked.
			String[] disableField = (String[]) allEntryFieldList.stream()
					.filter((prop) -> !ImmutableList.of("edescription", "expiredate", "businessnum").contains(prop))
					.toArray((size) -> new String[size]);
			// Only rows that isDisableViewForCarryOver flags are locked; seq is one-based, so a
			// row with seq 3 is locked at grid index 2.
			this.getModel().getEntryEntity("entries").stream().filter((row) -> {
				return this.isDisableViewForCarryOver(row);
			}).map((row) -> {
				return row.getInt("seq") - 1;
			}).forEach((index) -> {
				this.getView().setEnable(Boolean.FALSE, index, disableField);
			});
		}
	}

	/**
	 * Appends budget entries built from the voucher, and when multi-local configs are enabled for
	 * the voucher's org and book type, recalculates their amounts on the new entries before
	 * refreshing the entry grid with its current index restored.
	 */
	private void execGenerateBudget() {
		DynamicObject voucher = (DynamicObject) this.getModel().getDataEntity(true);
		List<DynamicObject> entries = BudgetAccountingService.get().appendBudgetEntriesFromVoucherDyn(voucher);
		DynamicVoucherWrap voucherWrap = new DynamicVoucherWrap(voucher);
		MulLocalConfig[] configs = MulLocalConfig.enabledConfigs(voucherWrap.getOrgId(), voucherWrap.getBookTypeId());
		if (configs.length != 0) {
			List<IVoucherEntry> entriesWrap = (List) entries.stream().map(DynamicEntryWrap::new)
					.collect(Collectors.toList());
			VoucherEntries<IVoucherEntry> voucherEntries = new VoucherEntries();
			voucherEntries.setVoucher(voucherWrap);
			voucherEntries.setEntries(entriesWrap);
			IMulLocalEntryService.get().updateByEntries(Collections.singletonList(voucherEntries));
		}

		this.getVoucherEditView().updateEntriesViewAndRestoreIndex(this);
		this.getView().showSuccessNotification(ResManager.loadKDString("“执行”成功。", "VoucherEdit_75",
				GLApp.instance.formpluginModule(), new Object[0]));
	}

	@Override
	public void destory() {
		super.destory();
		if (this.controlStateRecoder != null) {
			this.controlStateRecoder.close();
		}

	}

	/**
	 * The recorder must exist before super.setView so the proxy wrapping the view can record
	 * control state from the start.
	 */
	@Override
	public void setView(IFormView formView) {
		this.controlStateRecoder = new VoucherEditControlStateRecoder(formView.getPageCache());
		super.setView(VoucherFormViewEnhanceProxy.getProxy(formView, this.controlStateRecoder));
	}

	/**
	 * Delegates service lookup to the voucher edit view.
	 */
	public <T> T getService(Class<T> clazz) {
		return this.getVoucherEditView().getService(clazz);
	}

	/**
	 * For a reversed voucher with sourcetype "e", row deletion and every amount-related field,
	 * including enabled multi-local entry fields, are disabled on each row.
	 */
	private void setAmountEnable() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		if ((Boolean) model.getValue("isreverse") && "e".equals(model.getValue("sourcetype"))) {
			view.setEnable(false, new String[] { "entrydel" });
			String[] allEntryAmountFields = (String[]) Stream
					.concat(Stream.of("debitori", "creditori", "oriamount", "debitlocal", "creditlocal", "localrate",
							"quantity", "price", "measureunit"), Arrays.stream(MulLocalConfig.getEnabledEntryFieldKeys()))
					.toArray((size) -> new String[size]);

			for (int i = 0; i < model.getEntryRowCount("entries"); ++i) {
				view.setEnable(false, i, allEntryAmountFields);
			}
		}

	}

	public void closeTips(String panelName) {
		this.getView().setVisible(Boolean.FALSE, new String[] { panelName });
	}

	/**
	 * Link buttons show only when multi-tenancy is on. Sub-tenants lose the mark-error buttons
	 * and, unless the bill parameter allows it, the audit, check and post buttons.
	 */
	private void setMulTenantVisitableAndEnable() {
		IFormView view = this.getView();
		boolean openMulTenant = MulTenantUtil.isOpenMulTenant();
		view.setVisible(openMulTenant, new String[] { "uplinkbill", "downlinkbill" });
		if (openMulTenant) {
			IDataModel model = this.getModel();
			boolean subTenant = !MulTenantUtil.isMainTenant();
			boolean showButton = BillParamService.isShowSubTenantVoucherOpButton();
			if (subTenant) {
				view.setVisible(false, new String[] { "markerror", "cancelmarkerror" });
			}

			if (subTenant && !showButton) {
				view.setVisible(false, new String[] { "bar_audit", "bar_unaudit", "bar_check", "bar_uncheck",
						"bar_post", "bar_antipost" });
			}

			// A saved voucher stays editable only if it has no source tenant and no sync relation;
			// a new voucher is always editable.
			if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
				DynamicObject tenant = (DynamicObject) model.getValue("sourcetenant");
				boolean notCurTenantVoucher = Objects.nonNull(tenant);
				if (!notCurTenantVoucher && VoucherIntegrationUtil
						.getSynVoucherRelationVO(Collections.singleton((Long) model.getValue("id"))).isEmpty()) {
					view.setEnable(true, new String[] { "contentpanelflex" });
				} else {
					view.setEnable(false, new String[] { "contentpanelflex" });
				}
			} else {
				view.setEnable(true, new String[] { "contentpanelflex" });
			}

		}
	}

	private void cleanSourceTenant() {
		this.getModel().setValue("sourcetenant", (Object) null);
	}

	/**
	 * Opens the linked vouchers for this voucher's id, upstream when upLink is true and downstream
	 * otherwise.
	 */
	void linkBill(boolean upLink) {
		IVoucherSynRelationService service = (IVoucherSynRelationService) GLServiceFactory
				.getService(IVoucherSynRelationService.class);
		service.linkVoucher(this.getView(), Collections.singletonList((Long) this.getModel().getValue("id")), upLink);
	}

	/**
	 * Flags a row when any local debit or credit amount, or the debit or credit amount of any
	 * enabled multi-local config, is negative; for example creditlocal of -50 flags the row.
	 */
	private boolean isDisableViewForCarryOver(DynamicObject entryRowDyn) {
		List<String> checkAmountFieldList = new ArrayList(Arrays.asList("creditlocal", "debitlocal"));
		MulLocalConfig[] mulLocalConfigs = MulLocalConfig.enabledConfigs(this.getValueGetter().getOrgId(),
				this.getValueGetter().getBookTypeId());
		int configCount = mulLocalConfigs.length;

		for (int i = 0; i < configCount; ++i) {
			MulLocalConfig mulLocalConfig = mulLocalConfigs[i];
			checkAmountFieldList.add(mulLocalConfig.getCreditField());
			checkAmountFieldList.add(mulLocalConfig.getDebitField());
		}

		return checkAmountFieldList.stream()
				.anyMatch((field) -> entryRowDyn.getBigDecimal(field).compareTo(BigDecimal.ZERO) < 0);
	}

	/**
	 * Result kinds returned by isChangeType for a change from one account to another.
	 */
	static enum AccountPropType {
		UNCHANGE, PLTOCASH, CASHTOPL, OTHER;
	}
}
