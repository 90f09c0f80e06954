/*
 * Keeps the voucher edit form's original-currency cash flow and profit panel in step with the
 * current entry row, and keeps running per-currency totals for that panel. The shared state lives
 * in the view's page cache. One key holds a serialized map from "field_currencyId" to a BigDecimal
 * total, and the other holds a flag saying whether the panel amount columns have already been
 * widened. Nearly every public method first calls enableCFOriCurrency, which asks the
 * original-currency service whether the feature is on and also widens or resets the columns.
 * Totals are added through putAndGetAmtByCache, read back under the row's cash flow currency, and
 * written to the panel by setCFOriValue.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证编辑界面的原币现金流量/利润表字段管理。
 */
public class VoucherCashFlowOriManager {
	/**
	 * Every read and write goes through this view's data model, form view or page cache.
	 */
	private final VoucherEditView voucherEditView;
	public VoucherCashFlowOriManager (VoucherEditView voucherEditView) {
		this.voucherEditView = voucherEditView;
	}
	
	/**
	 * Page-cache key for the serialized totals map; VoucherEditCacheManager also removes this key
	 * when it releases its cache.
	 */
	public static final String CASH_FLOW_ORI_CACHE_KEY = "cash_flow_ori_cache_key";
	/**
	 * Page-cache key for the "columns already widened" flag, stored as "true" or "false"; a
	 * missing value parses as false.
	 */
	public static final String CASH_FLOW_ORI_STYLE_KEY = "cash_flow_ori_style_key";

	/**
	 * 从缓存中拿出原币合计金额，
	 */
	private  Map<String, BigDecimal> getTotalAmtMapByCache(){
		// With nothing cached yet, a new empty map is returned, so callers can always put into the
		// result and write it back.
		IPageCache pageCache = voucherEditView.getPageCache();
		String oriTotalStr = pageCache.get(CASH_FLOW_ORI_CACHE_KEY);
		if(StringUtils.isNotBlank(oriTotalStr)) {
			return (Map<String, BigDecimal>) GLUtil.fromSerializedString(oriTotalStr);
		}
		return new HashMap<>(8);
	}
	
	/**
	 * 更新缓存中的原币合计金额
	 */
	private void putTotalAmtByCache(Map<String, BigDecimal> oriTotalMap) {
		// Replaces the whole cached map, so callers must pass the full map read from
		// getTotalAmtMapByCache, not only the changed entry.
		IPageCache pageCache = voucherEditView.getPageCache();
		pageCache.put(CASH_FLOW_ORI_CACHE_KEY, GLUtil.toSerializedString(oriTotalMap));
	}
	
	/**
	 * 判断是否已改变为原币样式的原币现金/利润表
	 * @return
	 */
	private boolean isCFOriStyle() {
		IPageCache pageCache = voucherEditView.getPageCache();
		return Boolean.parseBoolean(pageCache.get(CASH_FLOW_ORI_STYLE_KEY));
	}
	
	/**
	 * 更新缓存中样式
	 * @param enableCFOri
	 */
	private void putStyleByEnableCFOri(boolean enableCFOri) {
		IPageCache pageCache = voucherEditView.getPageCache();
		pageCache.put(CASH_FLOW_ORI_STYLE_KEY, String.valueOf(enableCFOri));
	}
	
	/**
	 * 累加合计金额，并返回当前行原币现金流量币别的合计金额。
	 * 不是原币合计字段时直接返回传入金额。
	 * @param fieldKey
	 * @param cfOriTotalAmt
	 * @param currencyId
	 * @param curIndex
	 * @return
	 */
	private BigDecimal addTotalAmtByCache(String fieldKey, BigDecimal cfOriTotalAmt, long currencyId, int curIndex) {
		// Only the four total fields are accumulated; any other field key passes through
		// unchanged.
		if(!ORI_TOTAL_FIELDS.contains(fieldKey)) {
			return cfOriTotalAmt;
		}
		
		// A null amount or a missing currency gives zero rather than the passed amount.
		if(cfOriTotalAmt == null || currencyId == 0L) {
			return BigDecimal.ZERO;
		}

		// The amount is added under the given currency, but the result is read under the row's
		// maincfcurrency, which can differ. Example: adding 50 to oricashtotal for currency 1 with
		// 100 cached stores 150 under "oricashtotal_1"; if the row's cash flow currency is 2 and
		// "oricashtotal_2" is absent, the result is 0.
		Map<String, BigDecimal> oriTotalMap = putAndGetAmtByCache(fieldKey, cfOriTotalAmt, currencyId, true);
		
		//取当前行的原币现金流量币别
		long cfOriCurrencyId = getCurrencyIdByEntry(curIndex, false);
		//合计的key是字段+原币币别id
		String resultCacheKey = getCacheKey(fieldKey, cfOriCurrencyId);
	
		return oriTotalMap.getOrDefault(resultCacheKey, BigDecimal.ZERO);
	}
	
	/**
	 * fieldKey:   oricashtotal、oricashunused、oripltotal、oriplunused
	 * @param fieldKey
	 * @param cfOriTotalAmt
	 * @param currencyId
	 * @param isAdd true累加，false覆盖
	 * @return
	 */
	public Map<String, BigDecimal> putAndGetAmtByCache(String fieldKey, BigDecimal cfOriTotalAmt, long currencyId, boolean isAdd){
		// The map is read before validation, so a blank field, a null amount or a zero currency
		// returns the cached totals untouched.
		Map<String, BigDecimal> oriTotalMap = getTotalAmtMapByCache();
		if (StringUtils.isBlank(fieldKey) || cfOriTotalAmt == null || currencyId == 0L) {
			return oriTotalMap;
		}
		
		String oriTotalCacheKey = getCacheKey(fieldKey, currencyId);
		BigDecimal totalAmt = oriTotalMap.getOrDefault(oriTotalCacheKey, BigDecimal.ZERO);
		// Skips the cache write when it would change nothing: adding zero, or overwriting with the
		// value already stored (overwrite with 30 when 30 is stored returns early). The panel
		// loaders rely on adding zero to read totals without writing.
		if((isAdd && cfOriTotalAmt.compareTo(BigDecimal.ZERO) == 0)
			||(!isAdd && cfOriTotalAmt.compareTo(totalAmt) == 0)) {
			return oriTotalMap;
		}
		
		// Example: with 100 stored and an amount of 20, adding gives 120 and overwriting gives 20.
		totalAmt = isAdd ? totalAmt.add(cfOriTotalAmt) : cfOriTotalAmt;
		oriTotalMap.put(oriTotalCacheKey, totalAmt);
		
		putTotalAmtByCache(oriTotalMap);
		return oriTotalMap;
	}
	
	/**
	 * Example: field "oripltotal" with currency id 7 gives the key "oripltotal_7".
	 */
	private String getCacheKey(String fieldKey, long cfOriCurrencyId) {
		//field+"_"+currencyId
		return fieldKey + "_" + cfOriCurrencyId;
	}
	
	private long getCurrencyIdByEntry(int curIndex, boolean isAccount) {
		IDataModel model = voucherEditView.getVoucherEditModel();
		DynamicObject currencyDyn;
		// When isAccount is true the entry's own "currency" is read; when false, its
		// "maincfcurrency". A missing currency yields 0, which callers treat as no currency.
		if(isAccount) {
			currencyDyn = (DynamicObject)model.getValue("currency", curIndex);
		}else {
			currencyDyn = (DynamicObject)model.getValue("maincfcurrency", curIndex);
		}
		return currencyDyn == null ? 0L : currencyDyn.getLong("id");
	}
	
	/**
	 * 判断组织，账簿(账簿类型)，期间的原币现金流量/利润字段是否可用。
	 * @param isBalance
	 * @return
	 */
	public boolean enableCashFlowOriginCurrency(boolean isBalance) {
		IDataModel model = voucherEditView.getVoucherEditModel();
		long orgId = (Long) model.getValue("org_id");
		ICashFlowOriginalCurrencyService enableOriCurrencyService = (ICashFlowOriginalCurrencyService) GLServiceFactory
				.getService(ICashFlowOriginalCurrencyService.class);
		// Template vouchers are checked on org and book type only, read from "bookstype_id", with
		// no period.
		boolean isTemplateVoucher = "gl_templatevoucher".equalsIgnoreCase(model.getDataEntityType().getName());
		if (!isTemplateVoucher) {
			long bookTypeId = (Long) model.getValue("booktype_id");
			long periodId = (Long) model.getValue("period_id");
			// A voucher that lacks an org, book type or period counts as disabled, and the service
			// is not called.
			if (orgId == 0L || bookTypeId == 0L || periodId == 0L) {
				return false;
			}
			// isBalance selects the service's balance check instead of enableState;
			// enableCFOriCurrency always passes false.
			if (isBalance) {
				return enableOriCurrencyService.isBalance(orgId, bookTypeId, periodId);
			}
			return enableOriCurrencyService.enableState(orgId, bookTypeId, periodId);
		}
		long bookTypeId = (Long) model.getValue("bookstype_id");
		if (orgId == 0L || bookTypeId == 0L) {
			return false;
		}
		return enableOriCurrencyService.enableState(orgId, bookTypeId);
	}
	
	/**
	 * 凭证和模板凭证的分录字段标识。
	 * @return
	 */
	private String getE_K() {
		// Entry entity key used to find the current row index: "voucherentity" for template
		// vouchers, "entries" otherwise.
		return voucherEditView.isFromTemplateVoucher() ? "voucherentity" : "entries";
	}
	
	/**
	 * 判断原币现金流量/利润字段是否可用，
	 * 并设置原币现金流量/利润字段宽度。
	 * @return
	 */
	public boolean enableCFOriCurrency() {
		// Runs the service check on every call and may update column metadata, because most public
		// methods start here.
		boolean enableCFOri = enableCashFlowOriginCurrency(false);
		setStyleByEnableCFOri(enableCFOri);
		return enableCFOri;
	}
	
	/**
	 * 设置样式：
	 * 是否启动原币现金/利润表字段：
	 * true: 改变字段宽度为100px，
	 * false: 改变字段宽度为空，跟随系统自适应。
	 * @param enableCFOri
	 */
	private void setStyleByEnableCFOri(boolean enableCFOri) {
		// Thanks to the cached flag, metadata is updated only when the state switches; repeated
		// calls in the same state do nothing.
		boolean isCFOriStyle = isCFOriStyle();
		if(enableCFOri) {
			if(!isCFOriStyle) {
				for(String fieldKey: CF_PANEL_AMT_FIELDS) {
					Map<String,Object> item = new HashMap<>(4);
		            item.put("w", new LocaleString("100px"));
		            voucherEditView.getVchFormView().updateControlMetadata(fieldKey, item);
				}
				putStyleByEnableCFOri(true);
			}
		}else {
			if(isCFOriStyle) {
				for(String fieldKey: CF_PANEL_AMT_FIELDS) {
					Map<String,Object> item = new HashMap<>(4);
		            item.put("w", new LocaleString(""));
		            voucherEditView.getVchFormView().updateControlMetadata(fieldKey, item);
				}
				putStyleByEnableCFOri(false);
			}
		}
	}
	
	/**
	 * 计算原币金额
	 */
	public BigDecimal getOriDrSubCr(int index, BigDecimal cof) {
		IDataModel model = voucherEditView.getVoucherEditModel();
    	// Example: debitori 100, creditori 30 and cof -1 give -70.
    	return ((BigDecimal)model.getValue("debitori",index)).subtract(((BigDecimal)model.getValue("creditori",index))).multiply(cof);
	}
	
	/**
	 * 将现金/利润表原币币别设为分录的原币现金流量币别，
	 * 分录上没有时取分录币别并回写到分录。
	 * 主/副分录的现金流量项目都为空时，币别都置空。
	 * @param index
	 * @return
	 */
	private long setAndGetCurrencyByEntry(int index, IDataModel model) {
		// The rules apply in this order. With no main or supplementary item on the row, both the
		// panel currency and the row currency are cleared. Otherwise an existing row
		// maincfcurrency wins. Otherwise the row's account currency is copied into both.
		if(emptyMainAndSuppByEntry(index)) {
			model.setValue("mcfcurrency", null);
			model.setValue("maincfcurrency", null, index);
			return 0L;
		}
		
		DynamicObject entryCurrencyDyn = (DynamicObject)model.getValue("maincfcurrency", index);
		if(entryCurrencyDyn != null) {
			model.setValue("mcfcurrency", entryCurrencyDyn);
			return entryCurrencyDyn.getLong("id");
		}

		DynamicObject accountCurrencyDyn = (DynamicObject)model.getValue("currency", index);
		model.setValue("mcfcurrency", accountCurrencyDyn);
		model.setValue("maincfcurrency", accountCurrencyDyn, index);
		
		if(accountCurrencyDyn != null) {
			return accountCurrencyDyn.getLong("id");
		}else {
			// With both the account and cash flow currency absent, the panel currency is cleared
			// and 0 is returned, so the caller's totals come back as zero.
			model.setValue("mcfcurrency", null);
		}
		
		return 0L;
	}
	
	/**
	 * 分录的主表项目和附表项目是否都为空。
	 * @param curIndex
	 * @return
	 */
	private boolean emptyMainAndSuppByEntry(int curIndex) {
		IDataModel model = voucherEditView.getVoucherEditModel();
		// These are row-level items, while the panel checks use the header fields "maincf" and
		// "suppcf".
		DynamicObject mainCFDyn = (DynamicObject)model.getValue("maincfitem", curIndex);
		DynamicObject suppCFDyn = (DynamicObject)model.getValue("suppcfitem", curIndex);
		return mainCFDyn == null && suppCFDyn == null;
	}
	
	/**
	 * 原币现金/利润表的币别，默认等于当前分录的币别。
	 * 如果现金/利润表原币已设置币别，就不再给默认值。
	 * 如果原币现金/利润字段不可用，币别置空。
	 * @param index
	 */
	public void setCFOriPanelCurrency(int index) {
		IDataModel model = voucherEditView.getVoucherEditModel();
		if(enableCFOriCurrency()) {
			// An existing panel currency is kept; only an empty one takes the row's account
			// currency.
			if(model.getValue("mcfcurrency") != null) {
				return;
			}
			model.setValue("mcfcurrency", model.getValue("currency", index));
		}else {
			model.setValue("mcfcurrency", null);
		}
	}
	

	/**
	 * 币别改变时，
	 * 启用原币且主/副分录的现金/利润表项目至少填了一个时，原币币别取分录币别（分录币别为空时不变）；
	 * 否则原币币别置空。
	 * @param index
	 */
	public void accountCurrencyChanged(int index) {
		IDataModel model = voucherEditView.getVoucherEditModel();
		if(enableCFOriCurrency() && !emptyMainAndSuppByEntry(index)) {
			DynamicObject accountCurrencyDyn = (DynamicObject)model.getValue("currency", index);
			if(accountCurrencyDyn != null) {
				model.setValue("mcfcurrency", accountCurrencyDyn);
			}
		}else {
			model.setValue("mcfcurrency", null);
		}
	}
	
	/**
	 * 判断两个币别id是否同一币别
	 * @param currecyId
	 * @param oriCfCurrecyId
	 * @return
	 */
	public boolean isEqAccountAndOriCFByCurrency(long currecyId, long oriCfCurrecyId) {
		return currecyId == oriCfCurrecyId;
	}
	
	/**
	 * 切分录时，
	 * 如果是启用了原币现金/利润字段，就赋原币金额、原币币别和原币合计值。
	 * @param index 主/副分录行
	 */
	public void loadMainPanelFieldByEntry(int index) {
		if(enableCFOriCurrency()) {
			IDataModel model = voucherEditView.getVoucherEditModel();
			// The row amount is copied to the panel before the currency is settled.
			model.setValue("maincforiamt", model.getValue("maincforiamount", index)); 
			long cfCurrencyId = setAndGetCurrencyByEntry(index, model);
			for(String fieldKey: MAIN_CF_ORI_TOTAL_FIELDS) {
				// Adding zero changes no cached total, so this only reads each total for the row's
				// cash flow currency; a zero currency gives 0.
				BigDecimal totalAmt = addTotalAmtByCache(fieldKey, BigDecimal.ZERO, cfCurrencyId, index);
				setCFOriValue(fieldKey, totalAmt);
			}
		}
	}
	
	/**
	 * 同loadMainPanelFieldByEntry(int)
	 * @param index
	 */
	public void loadSuppPanelFieldByEntry(int index) {
		if(enableCFOriCurrency()) {
			IDataModel model = voucherEditView.getVoucherEditModel();
			// Same steps as the main panel, using suppcforiamount and the profit total fields.
			model.setValue("suppcforiamt", model.getValue("suppcforiamount", index)); 
			long cfCurrencyId = setAndGetCurrencyByEntry(index, model);
			for(String fieldKey: SUPP_CF_ORI_TOTAL_FIELDS) {
				BigDecimal totalAmt = addTotalAmtByCache(fieldKey, BigDecimal.ZERO, cfCurrencyId, index);
				setCFOriValue(fieldKey, totalAmt);
			}
		}
	}
	
	/**
	 * 设置字段的启用状态。
	 * @param cfOriEnable
	 * @param fields
	 */
	public void setCFOriEnable(boolean cfOriEnable, String... fields) {
		IFormView vchFormView = voucherEditView.getVchFormView();
		vchFormView.setEnable(cfOriEnable, fields);
	}
	
	public void setEntryCFOriEnable(boolean cfOriEnable, int rowIndex, String... fields) {
		IFormView vchFormView = voucherEditView.getVchFormView();
		vchFormView.setEnable(cfOriEnable, rowIndex, fields);
	}
	
	public void initEntryCFOriVisible() {
		IFormView vchFormView = voucherEditView.getVchFormView();
		boolean isVisible = enableCFOriCurrency();
		// The row-level columns are hidden whenever the feature is off.
		vchFormView.setVisible(isVisible, CF_ORI_ENTRY_FIELDS);
	}
	
	/**
	 * 设置主/副分录的原币现金/利润表金额为0。
	 * @param fields
	 */
	public void setCFOriZeroValue(String... fields) {
		IDataModel model = voucherEditView.getVoucherEditModel();
		for(String field: fields) {
			// Writes header-level fields, with no row index.
			model.setValue(field, 0);
		}
	}
	
	public void resetRowCashOriInfo(int curIndex) {
		clearEntryCFOriValue(curIndex);
	}
	
	/**
	 * 清空分录的现金/利润表原币信息
	 * 现金/利润表原币币别设为null
	 * 主/副分录的现金/利润表原币金额设为0
	 * @param curIndex
	 */
	public void clearEntryCFOriValue(int curIndex) {
		// Each write goes through setEntryCFOriValue, so nothing is cleared while the feature is
		// off.
		setEntryCFOriValue("maincfcurrency", null, curIndex);
		setEntryCFOriValue("maincforiamount", BigDecimal.ZERO, curIndex);
		setEntryCFOriValue("suppcforiamount", BigDecimal.ZERO, curIndex);
	}
	
	/**
	 * 设置是否可见
	 * 原币现金/利润字段未启用时隐藏，启用时按cfOriVisible设置。
	 * @param cfOriVisible
	 * @param fields
	 */
	public void setCFOriVisible(boolean cfOriVisible, String... fields) {
		IFormView vchFormView = voucherEditView.getVchFormView();
		boolean cfOriEnable = enableCFOriCurrency();		
		if(!cfOriEnable) {
			vchFormView.setVisible(false, fields);
		}else {
			vchFormView.setVisible(cfOriVisible, fields);
		}
	}
	
	/**
	 * 主、副分录的现金/利润项目都为空时，
	 * 原币现金/利润表原币币别不可编辑。
	 */
	public void setCFCurrencyEnable() {
		if(enableCFOriCurrency()) {
			IDataModel model = voucherEditView.getVoucherEditModel();
			IFormView vchFormView = voucherEditView.getVchFormView();
			// The currency stays editable if either header item is set; when the feature is off,
			// the enable state is left as it is.
			vchFormView.setEnable((model.getValue("maincf") != null || model.getValue("suppcf") != null), "mcfcurrency");
		}
	}
	
	public void setCFOriValue(String fieldKey, Object value) {
		if(enableCFOriCurrency()) {
			IDataModel model = voucherEditView.getVoucherEditModel();
			// Before a non-null panel amount is written for a side that has an item, the panel
			// currency is defaulted from the current row.
			if(value != null && isNotEmtpyMainOrSupp(fieldKey)) {
				int index = model.getEntryCurrentRowIndex(getE_K());
				setCFOriPanelCurrency(index);
			}
			model.setValue(fieldKey, value);
		}
	}
	
	private boolean isNotEmtpyMainOrSupp(String fieldKey) {
		IDataModel model = voucherEditView.getVoucherEditModel();
		DynamicObject mainCFDyn = (DynamicObject)model.getValue("maincf");
		DynamicObject suppCFDyn = (DynamicObject)model.getValue("suppcf");
		
		// Only the two panel amount fields can return true; totals and the currency field never
		// trigger the defaulting.
		return (mainCFDyn != null && "maincforiamt".equals(fieldKey))
				|| (suppCFDyn != null && "suppcforiamt".equals(fieldKey));
	}
	
	/**
	 * 累加主/副分录的现金流量/利润表的币别合计值，
	 * 币别为分录币别或分录的原币现金流量币别，
	 * 保存缓存，
	 * 赋值合计原币字段
	 * 
	 * @param fieldKey
	 * @param addAmt
	 * @param isAccountCurrency
	 */
	public void addAndSetTotalValue(String fieldKey, BigDecimal addAmt, boolean isAccountCurrency) {
		if(enableCFOriCurrency()) {
			int curIndex = voucherEditView.getVoucherEditModel().getEntryCurrentRowIndex(getE_K());
			// isAccountCurrency picks the row's "currency" instead of "maincfcurrency" as the
			// bucket to add into; the displayed total still comes from maincfcurrency.
			long currencyId = getCurrencyIdByEntry(curIndex, isAccountCurrency);
			
			BigDecimal totalAmt = BigDecimal.ZERO;
			// Without a currency, the field is set to 0.
			if(currencyId != 0L) {
				totalAmt = addTotalAmtByCache(fieldKey, addAmt, currencyId, curIndex);
			}
			setCFOriValue(fieldKey, totalAmt);
		}

	}
	
	/**
	 * 累加主/副分录的现金流量/利润表的币别合计值，
	 * 币别为传入的币别，
	 * 保存缓存，
	 * 赋值合计原币字段
	 * @param fieldKey
	 * @param addAmt
	 * @param currencyId
	 */
	public void addAndSetTotalValue(String fieldKey, BigDecimal addAmt, long currencyId) {
		if(enableCFOriCurrency()) {
			int curIndex = voucherEditView.getVoucherEditModel().getEntryCurrentRowIndex(getE_K());
			// A zero currency needs no check here, because addTotalAmtByCache returns 0 for it.
			BigDecimal totalAmt = addTotalAmtByCache(fieldKey, addAmt, currencyId, curIndex);
			setCFOriValue(fieldKey, totalAmt);
		}
	}

	
	/**
	 * 用缓存中的合计金额覆盖对应币别的未使用金额：
	 * oricashunused取oricashtotal的值，oriplunused取oripltotal的值。
	 * 缓存map<字段_币别id，币别合计金额>
	 */
	public void accountCoverTotalAmtByCache() {
		if(enableCFOriCurrency()) {
			// Works on a copy, so lookups inside the loop read the cached values while the new map
			// is built.
			Map<String, BigDecimal> cacheMap = new HashMap<>(getTotalAmtMapByCache());
			Map<String, BigDecimal> cfOriTotalMap = new HashMap<>(cacheMap.size());
			cacheMap.forEach((totalkey,totalAmt)->{
				if(totalkey.startsWith("oricashunused")) {
					totalAmt = cacheMap.getOrDefault(totalkey.replace("oricashunused", "oricashtotal"), BigDecimal.ZERO);
				}else if(totalkey.startsWith("oriplunused")){
					totalAmt = cacheMap.getOrDefault(totalkey.replace("oriplunused", "oripltotal"), BigDecimal.ZERO);
				}
				cfOriTotalMap.put(totalkey, totalAmt);
			});
			putTotalAmtByCache(cfOriTotalMap);
		}
	}
	
	public void clearCashflowPanelOri() {
		// A null value skips the currency defaulting in setCFOriValue.
		setCFOriValue("mcfcurrency", null);
		setCFOriValue("maincforiamt", BigDecimal.ZERO);
		setCFOriValue("suppcforiamt", BigDecimal.ZERO);
		accountCoverTotalAmtByCache();
		// Adding zero leaves the cache unchanged, so these four calls only refresh each total
		// field from the cache for the row's cash flow currency, or set 0 when the row has none.
		addAndSetTotalValue("oricashtotal", BigDecimal.ZERO, false);
		addAndSetTotalValue("oricashunused", BigDecimal.ZERO, false);
		addAndSetTotalValue("oripltotal", BigDecimal.ZERO, false);
		addAndSetTotalValue("oriplunused", BigDecimal.ZERO, false);
	}
	
	public void setEntryCFOriValue(String fieldKey, Object value, int index) {
		if(enableCFOriCurrency()) {
			IDataModel model = voucherEditView.getVoucherEditModel();
			model.setValue(fieldKey, value, index);
		}
	}
	
	public void setUpdateView(String... fields) {
		IFormView vchFormView = voucherEditView.getVchFormView();
		for(String field: fields) {
			vchFormView.updateView(field);
		}
	}
	
	/**
	 * 现金流量/利润表金额变化时，
	 * 原币币别等于本位币时，同步更新对应的本位币或原币字段。
	 * @param fieldKey
	 * @param locCurAmt
	 */
	public void locCurCFAmtChanged(String fieldKey, BigDecimal locCurAmt) {
		IDataModel model = voucherEditView.getVoucherEditModel();
		if(enableCFOriCurrency()) {
			// Reads "localcur" and "maincfcurrency" without a row index; when their ids match, an
			// amount entered on one side is copied to the other.
			DynamicObject curLocDyn = (DynamicObject)model.getValue("localcur");
			long curLocId = curLocDyn == null ? 0L : curLocDyn.getLong("id");
			DynamicObject cfCurrrencyDyn = (DynamicObject)model.getValue("maincfcurrency");
			long cfCurrrencyId = cfCurrrencyDyn == null ? 0L : cfCurrrencyDyn.getLong("id");
			
			// Two missing currencies also compare equal as 0, so mirroring happens then too.
			// Example: "maincforiamount" set to 80 sets "maincfamt" to 80.
			if(curLocId == cfCurrrencyId) {
				if("maincforiamount".equals(fieldKey)) {
					model.setValue("maincfamt", locCurAmt);
				}else if("maincfamount".equals(fieldKey)) {
					model.setValue("maincforiamt", locCurAmt);
				}else if("suppcforiamount".equals(fieldKey)) {
					model.setValue("suppcfamt", locCurAmt);
				}else if("suppcfamount".equals(fieldKey)) {
					model.setValue("suppcforiamt", locCurAmt);
				}
			}
		}
	}
	
	/**
	 * Fixed set of fields that addTotalAmtByCache accumulates; it cannot be modified.
	 */
	public final static Set<String> ORI_TOTAL_FIELDS = Collections.unmodifiableSet(new HashSet<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("oricashtotal");
			add("oricashunused");
			add("oripltotal");
			add("oriplunused");
		}
	});
	
	/**
	 * Totals that loadMainPanelFieldByEntry refreshes for the main panel.
	 */
	public final String[] MAIN_CF_ORI_TOTAL_FIELDS = {
			"oricashtotal", "oricashunused"
	};
	
	/**
	 * Totals that loadSuppPanelFieldByEntry refreshes for the supplementary panel.
	 */
	public final String[] SUPP_CF_ORI_TOTAL_FIELDS = {
			"oripltotal", "oriplunused"
	};
	
	public final String[] ALL_CF_ORI_PANEL_FIELDS = {
			"mcfcurrency","maincforiamt","suppcforiamt","oricashtotal","oricashunused","oripltotal","oriplunused"
	};
	
	public final String[] MAIN_CF_ORI_PANEL_FIELDS = {
			"maincforiamt","oricashtotal","oricashunused"
	};
	
	public final String[] SUPP_CF_ORI_PANEL_FIELDS = {
			"suppcforiamt","oripltotal","oriplunused"
	};
	
	/**
	 * Row-level columns that initEntryCFOriVisible shows or hides together.
	 */
	public final String[] CF_ORI_ENTRY_FIELDS = {
			"maincfcurrency", "maincforiamount", "suppcforiamount"
	};
	
	/**
	 * Columns whose width setStyleByEnableCFOri switches, covering both the original-currency and
	 * local amount fields.
	 */
	private final String[] CF_PANEL_AMT_FIELDS = {
			"maincforiamt","suppcforiamt","oricashtotal","oricashunused","oripltotal","oriplunused",
			"maincfamt","suppcfamt","cashtotal","cashunused","pltotal","plunused"
	};
}
