/*
 * Backs the period-end exchange-rate adjustment scheme form. It fills in defaults, restricts every
 * lookup (F7) to the current organization and book, and shows or hides fields depending on the
 * book and on its enabled local-currency configs. When header values change, it clears the rows
 * that depend on them and fetches rates for currency rows. On import, it checks the incoming data
 * and turns numbers into ids. The page cache carries state between events: oldBookId and newBookId
 * for switching books, exchangeBook for the re-create that follows a switch, and cached rate
 * scales and the group rate. A book switch always goes through showConfirm, then confirmCallBack,
 * then setDefaultVouchertype.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.UserAvatarEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.AccountType;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.formplugin.finalprocess.FPAssgrpDescLengthConfig;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PeriodEndingSolveUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.ValidateUtils;

/**
 * Implements ClickListener so that click() receives clicks on the assgrpdesc field, which
 * registerListener subscribes, and on the thumbimg control.
 */
public class AdjustExchangeRateEdit extends AbstractBillPlugIn implements ClickListener {
	private static final String KEY_USERAVATAR = "useravatarfield";
	private static final String KEY_CREATOR = "creator";
	/**
	 * Toolbar item key that itemClick handles to open an exchange-rate listing page.
	 */
	private static final String BTN_VIEWRATE = "viewrate";
	/**
	 * These three voucher buttons are hidden on new and copied bills and shown only after a
	 * successful save, so vouchers are never generated from an unsaved scheme.
	 */
	private static final String BTN_GENVOUCHER = "generatevoucher";
	private static final String BTN_QUERYVOUCHER = "queryvoucher";
	private static final String BTN_DELETEVOUCHER = "deletevoucher";

	@SuppressWarnings("deprecation")
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		// 处理核算维度
		DynamicObjectCollection coll = this.getModel().getEntryEntity("accountentry");
		for (DynamicObject row : coll) {
			DynamicObjectCollection assgrpEntry = row.getDynamicObjectCollection("assgrpentry");
			String desc = FPFormUtil.getDesc(assgrpEntry, FPAssgrpDescLengthConfig.fromProperty("gl_adjustexchangerate"));
			row.set("assgrpdesc", desc);
		}
		// Checks both values for null through toString before casting, so the later casts to
		// DynamicObject run only when both fields are filled.
		String org = model.getValue("org") == null ? null : model.getValue("org").toString();
		String bookstype = model.getValue("bookstype") == null ? null : model.getValue("bookstype").toString();
		// 组织和账簿类型为空则不进行判断
		if (org != null && bookstype != null) {
			long orgId = ((DynamicObject) model.getValue("org")).getLong("id");
			long bookstypeId = ((DynamicObject) model.getValue("bookstype")).getLong("id");
			// 可编辑条件
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookstypeId);
			if (book != null) {
				long accountTableId = book.getAccountTableId();
                // An account table id of 0 means the book has no chart of accounts; the early
                // return also skips the department and avatar set-up below.
                if (accountTableId == 0) {
                    getView().showMessage(ResManager.loadKDString("账簿没有设置科目表，请完善。", "AdjustExchangeRateEdit_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                initMulCurAdjustItem(orgId, bookstypeId);

			}
		}

		// Reached when org or book type is empty or the book lookup fails, so the department and
		// avatar are still set in those cases.
		setDptName();
		UserAvatarEdit image = (UserAvatarEdit) this.getControl(KEY_USERAVATAR);
		image.setRefBasedataProp(KEY_CREATOR);
	}

    /**
     * Fills the mulcuradjust combo with one item per enabled local-currency config: its name is
     * the caption and its number is the value. The field therefore stores config numbers, which
     * other methods split on commas. With no configs, the field is hidden and given an empty item
     * list.
     */
    private void initMulCurAdjustItem(Long orgId, Long booksTypeId) {
        ComboEdit mulCurAdjustEdit = (ComboEdit) getView().getControl("mulcuradjust");
        Collection<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies(orgId, booksTypeId);
        getView().setVisible(CollectionUtils.isNotEmpty(configs), "mulcuradjust");

        List<ComboItem> mulCurAdjustItem = new ArrayList<>(configs.size());
        for (LocalCurrencyConfigVO enableCurrency : configs) {
            ComboItem comboItem = new ComboItem();
            ILocaleString name = enableCurrency.getName();
            // The name may come as any ILocaleString; anything other than LocaleString is
            // converted through fromMap so the combo gets a LocaleString caption.
            if (name instanceof LocaleString) {
                comboItem.setCaption((LocaleString) name);
            } else {
                comboItem.setCaption(LocaleString.fromMap(name));
            }
            comboItem.setValue(enableCurrency.getNumber());
            mulCurAdjustItem.add(comboItem);
        }
        mulCurAdjustEdit.setComboItems(mulCurAdjustItem);
    }

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Closing the form never asks about unsaved changes.
		e.setCheckDataChange(Boolean.FALSE);
	}

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		// The click on the dimension text opens the dimension dialog through click() and
		// showAssgrpEdit; the click on thumbimg likes the creator.
		this.addClickListeners("assgrpdesc", "thumbimg");
		BasedataEdit orgEdit = (BasedataEdit) this.getControl("org");
		if (orgEdit != null) {
			// Limits the organization list to accounting organizations the user may view for this
			// entity.
			orgEdit.addBeforeF7SelectListener(e -> {
				QFilter filter = AccSysUtil.getAcctOrgFilter(this.getView().getEntityId(), false, PermissonType.VIEW);
				ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
				ListFilterParameter filterParam = showParam.getListFilterParameter();
				filterParam.getQFilters().add(filter);
			});
		}
		this.addItemClickListeners("viewrate");
		BasedataEdit loccurrency = (BasedataEdit) this.getControl("loccurrency");
		// Source-currency lookup. When no local currency is chosen, or the style is not "2",
		// currencies already used in other rows are excluded. The book base currency is also
		// excluded when no configs are enabled or nothing is chosen. With style "2" and a local
		// currency chosen, nothing is excluded, because one source may pair with several targets.
		loccurrency.addBeforeF7SelectListener(e -> {
			IDataModel model = this.getModel();
			Set<Object> currencyPks = new HashSet<>();
			// 未选本位币或不是按指定汇率调汇时，不能选择已经输入的原币
			if (StringUtils.isEmpty(((String) this.getModel().getValue("mulcuradjust")))
                    || !"2".equals(this.getModel().getValue("adjuststyle"))) {
                int locentryrow = model.getEntryRowCount("locentry");
                for (int i = 0; i < locentryrow; i++) {
                    DynamicObject currency = (DynamicObject) model.getValue("loccurrency", i);
                    if (currency != null) {
                        currencyPks.add(currency.getPkValue());
                    }
                }
                // Assumes org and book type are filled; the casts unbox the id values.
                long orgId = (Long) this.getModel().getValue("org_id");
                long booksType = (Long) this.getModel().getValue("bookstype_id");
                if (LocalCurrencyConfigService.queryEnableCurrencies(orgId, booksType).isEmpty()
                        || StringUtils.isEmpty(((String) this.getModel().getValue("mulcuradjust")))) {
                    AccountBookInfo bookInfo = new AccountBookInfo(orgId, booksType);
                    currencyPks.add(bookInfo.getBaseCurrencyId());
                }
            }
			// Adds the "not in" filter only when there is something to exclude.
			if (!currencyPks.isEmpty()) {
				QFilter filter = new QFilter("id", "not in", currencyPks);
				ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
				ListFilterParameter filterParam = showParam.getListFilterParameter();
				filterParam.getQFilters().add(filter);
			}
		});
		BasedataEdit placcountid = (BasedataEdit) this.getControl("placcountid");
		BasedataEdit lossaccount = (BasedataEdit) this.getControl("lossaccount");
		// Gain/loss accounts must be leaf accounts that are not flagged for exchange adjustment.
		placcountid.addBeforeF7SelectListener(e -> {
			addAccountFilter(e, Boolean.FALSE, true);
		});
		lossaccount.addBeforeF7SelectListener(e -> {
			addAccountFilter(e, Boolean.FALSE, true);
		});
		BasedataEdit accountid = (BasedataEdit) this.getControl("accountid");
		// Adjusted accounts must be flagged for exchange adjustment, and non-leaf accounts are
		// allowed.
		accountid.addBeforeF7SelectListener(e -> {
			addAccountFilter(e, Boolean.TRUE, false);
		});
		// 增加凭证类型筛选
		BasedataEdit vouchertypeid = (BasedataEdit) this.getControl("vouchertypeid");
		vouchertypeid.addBeforeF7SelectListener(e -> {
			long orgId = (Long) this.getModel().getValue("org_id");
			List<QFilter> qFilters = new ArrayList<>();
			// Voucher types are limited to those the organization may use under base-data control.
			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
			qFilters.add(qFilter);
			ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
			ListFilterParameter filterParam = showParam.getListFilterParameter();
			filterParam.getQFilters().addAll(qFilters);
		});

		// 增加账簿字段筛选
		BasedataEdit bookstype = (BasedataEdit) this.getControl("bookstype");
		bookstype.addBeforeF7SelectListener(e -> {
			// Both the org and book checks run first and may cancel the lookup; the book types
			// offered are only those that have an account book under this organization.
			this.checkBookstype(e);
			ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
			Object orgId = this.getModel().getValue("org_id");
			DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype",
					new QFilter("org", "=", orgId).toArray());
			List<Object> booktypeIds = new ArrayList<>();
			for (DynamicObject b : books) {
				booktypeIds.add(b.get("bookstype"));
			}
			showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", booktypeIds));
			// The selection returns through closedCallBack as "changeBook", which asks for
			// confirmation before switching books.
			showParam.setCloseCallBack(new CloseCallBack(this, "changeBook"));
		});
		BasedataEdit ass = (BasedataEdit) this.getControl("value");
		ass.addBeforeF7SelectListener(new FlexBasedataBeforeF7SelectListener());
		BasedataEdit tarCurCtrl = (BasedataEdit) this.getControl("tarcur");
		tarCurCtrl.addBeforeF7SelectListener(this::addTarCurFilter);
	}

	/**
	 * 目标货币的过滤,只保留账簿本位币和所选本位币的币别,去除当前原币及其已选的目标币
	 */
	private void addTarCurFilter(BeforeF7SelectEvent e) {
		checkBookstype(e);
		String value = (String) getModel().getValue("mulcuradjust");
		Set<Long> mulCurIds = new HashSet<>();
		long orgId = (Long) this.getModel().getValue("org_id");
		long booksType = (Long) this.getModel().getValue("bookstype_id");
		AccountBookInfo bookInfo = new AccountBookInfo(orgId, booksType);
		mulCurIds.add(bookInfo.getBaseCurrencyId());
		if (value != null) {
			Set<String> mulCurItems = new HashSet<>();
			// The stored value is comma-joined, so blank pieces from leading, trailing or doubled
			// commas are dropped before matching numbers.
			Collections.addAll(mulCurItems, value.split(","));
			mulCurItems.removeIf(StringUtils::isBlank);
			for (LocalCurrencyConfigVO config : LocalCurrencyConfigService.queryEnableCurrencies(orgId, booksType)) {
				String localCurrencyNumber = config.getNumber();
				if (mulCurItems.contains(localCurrencyNumber)) {
					// 集团本位币参照单据汇率,单据无法选择集团币的汇率,置灰集团本位币
					if ("GrpLocalCurrency".equals(localCurrencyNumber)
							&& config.getConversionMethod(orgId, booksType) == ConversionMethod.BASE) {
						continue;
					}
					// 所选本位币的币别
					mulCurIds.add(config.getCurrencyId(orgId, booksType));
				}
			}
		}
		int row = e.getRow();
		Long srcCurId = (Long) this.getModel().getValue(GLField.id_("loccurrency"), row);
		mulCurIds.remove(srcCurId);
		Map<Long, Set<Long>> curMap = getCurMap();
		// A source with no other rows removes nothing.
		mulCurIds.removeAll(curMap.getOrDefault(srcCurId, new HashSet<>()));
		e.addCustomQFilter(new QFilter("id", "in", mulCurIds));
	}

	/**
	 * 数据模型中原始的货币原币和目标币的映射 <br>
	 * 一个原币可对应多个目标币
	 */
	private Map<Long, Set<Long>> getCurMap() {
		int entryRowCount = getModel().getEntryRowCount("locentry");
		Map<Long, Set<Long>> oriCurIds = new HashMap<>(entryRowCount);
		for (int i = 0; i < entryRowCount; i++) {
			Long locCurId = (Long) getModel().getValue(GLField.id_("loccurrency"), i);
			Set<Long> mulCur = oriCurIds.getOrDefault(locCurId, new HashSet<>());
			mulCur.add((Long) getModel().getValue(GLField.id_("tarcur"), i));
			oriCurIds.put(locCurId, mulCur);
		}
		return oriCurIds;
	}

	/**
	 * 增加科目过滤条件
	 * 
	 * @param e
	 *            F7SelectEvent
	 * @param isChangeCurrency
	 *            是否需要是外币核算科目
	 * @param onlyLeafAccount
	 *            是否仅选择叶子节点
	 */
	private void addAccountFilter(BeforeF7SelectEvent e, Boolean isChangeCurrency, boolean onlyLeafAccount) {
		if (!checkBookstype(e)) {
			return;
		}
		long orgId = (Long) this.getModel().getValue("org_id");
		long bookstype = (Long) this.getModel().getValue("bookstype_id");
		// Throws a business exception when the book type id is 0.
		this.checkBook(bookstype);
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookstype);
		// 取当前期间的科目表
		long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookstype, bookInfo.getCurPeriodId());
		String fieldChangeCurrency = "ischangecurrency";
		QFilter customeFilter;
		if (isChangeCurrency) {// 判断是期末调汇的科目是否是外币核算
			customeFilter = new QFilter(fieldChangeCurrency, "=", "1");
		} else {
			customeFilter = new QFilter(fieldChangeCurrency, "=", "0");
		}
		// All three registered callers use these keys, so the account-type restriction is always
		// applied from this form.
		String source = ((BasedataEdit) e.getSource()).getKey();
		String lossAcc = (String) this.getModel().getValue("adjusttype");
		// 按期末调汇科目类型过滤科目
		if (source.equals("accountid") || source.equals("placcountid") || source.equals("lossaccount")) {
			// 若lossAcc为1，表示期末调汇的科目类型为财务科目
			setFinancialOrBudgeFilter(customeFilter, lossAcc);
		}

		QFBuilder accountFilter = AccountUtils.getAccountFilter(orgId, accountTableId, bookInfo.getCurPeriodId(),
				onlyLeafAccount, customeFilter);
		ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
		ListFilterParameter filterParam = showParam.getListFilterParameter();
		// setQFilters replaces the list filters instead of adding to them.
		filterParam.setQFilters(accountFilter.toList());
	}

	private void checkBook(long bookstype) {
		if (bookstype == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "TransPLProgramsEdit_4", "fi-gl-formplugin", new Object[0]));
		}
	}

	// 必须先选组织和账簿类型
	private boolean checkBookstype(BeforeF7SelectEvent e) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("核算组织为空，请选择核算组织。", "AdjustExchangeRateEdit_1", "fi-gl-formplugin", new Object[0]));
			return false;
		}
		long orgId = 0L;
		long curOrgId = org.getLong("id");
		if(org != null && AccSysUtil.isBizUnit(curOrgId)) {
			orgId = curOrgId;
		}
		HashMap<String, Object> booktype = this.getAllBookByOrg(orgId);
		// getAllBookByOrg puts 0 as an Integer in the no-book case, so the value is parsed through
		// toString to handle both Integer and Long.
		if (Long.parseLong(booktype.get("bookstype").toString()) == 0) {
			e.setCancel(true);
			return false;
		}
		return true;
	}

	/**
	 * 汇兑损益科目或者选择外币核算科目的F7依据期末调汇科目的类型过滤其可录入的科目。
	 * 
	 * @param qFilter
	 *            过滤条件
	 * @param acc
	 *            期末调汇科目的类型
	 */
	private void setFinancialOrBudgeFilter(QFilter qFilter, String acc) {
		if ("1".equals(acc)) {// 期末调汇科目类型为财务
			qFilter.and(new QFilter("accounttype.accounttype", "in", AccountType.FINANCIAL_ACCOUNT));
		} else {
			qFilter.and(new QFilter("accounttype.accounttype", "in", AccountType.BUDGET_ACCOUNT));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Opens a fixed external exchange-rate listing page so users can look up published rates.
		if (BTN_VIEWRATE.equals(key)) {
			String whpjUrl = "http://www.boc.cn/sourcedb/whpj/";
			this.getView().openUrl(whpjUrl);
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		// A copy is not saved yet, so the voucher buttons are hidden. tarcur stays visible only
		// for style "2" with a real selection; ",," counts as no selection.
		this.getView().setVisible(Boolean.FALSE, new String[] { BTN_GENVOUCHER, BTN_QUERYVOUCHER, BTN_DELETEVOUCHER });
        Object mulCurChoose = this.getModel().getValue("mulcuradjust");
        Object adjustStyle = this.getModel().getValue("adjuststyle");
        if (!"2".equals(adjustStyle) || StringUtils.isBlank(mulCurChoose) || ",,".equals(mulCurChoose)) {
            this.getView().setVisible(Boolean.FALSE, "tarcur");
        }
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.getView().setVisible(Boolean.FALSE, new String[] { BTN_GENVOUCHER, BTN_QUERYVOUCHER, BTN_DELETEVOUCHER });
		// New bills default to the description string above and to voucher-date type "1".
		this.getModel().setValue("voucherdesc", ResManager.loadKDString("期末调汇", "AdjustExchangeRateEdit_3", "fi-gl-formplugin", new Object[0]));
		this.getModel().setValue("voucherdatetype", "1");
		this.setDptName();
		// Must run before org_id is read below, because it sets the organization and the book
		// defaults.
		this.setDefaultVouchertype();
		long orgId = (Long) this.getModel().getValue("org_id");
		List<Long> orgIds = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), false, PermissonType.VIEW);
		// With no viewable accounting organization, both panels are disabled; an organization the
		// user may not view is cleared.
		if (orgIds == null || orgIds.isEmpty()) {
			this.getView().setEnable(Boolean.FALSE, "titlepanelflex", "contentpanelflex");
		} else {
			if (!orgIds.contains(orgId)) {
				this.getModel().setValue("org", null);
			}
		}
		this.setVisibleWhileAdjustRateByAssignedDate();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Refreshes the like counter and icon for the bill's creator.
		this.setDefaultHeart();
		IDataModel model = this.getModel();

		DynamicObject book = (DynamicObject) this.getModel().getValue("bookstype");
		if (book != null) {
			String bookId = book.getString("id");
			// Remembers the bound book so closedCallBack can tell whether a newly picked book
			// differs.
			this.getPageCache().put("oldBookId", bookId);
		}
		// The bypl value is unboxed, so it must be present at bind time.
		setPlAccountTitle((Boolean) this.getModel().getValue("bypl"));
		setVisibleWhileAdjustRateByAssignedDate();
		// 补齐历史单据的期末调汇科目类型
		if (this.getModel().getValue("adjusttype") == null) {
			setAdjustType();
		}
		// 单据打开时，控制期末调汇科目类型是否显示
		long orgId = Long.parseLong(String.valueOf(model.getValue("org_id")));
        long bookTypeId = Long.parseLong(String.valueOf(model.getValue("bookstype_id")));
        setAdjustTypeVisible(orgId, bookTypeId);
		// 根据账簿设置期末调汇的下拉字段
        initMulCurAdjustItem(orgId, bookTypeId);
        dealGroupCurAdjustRate();

	}

	/**
	 * 根据账簿设置期末调汇的科目类型是否可见
	 * 
	 * @param orgId
	 *            核算组织
	 * @param booksTypeId
	 *            账簿类型
	 */
	private void setAdjustTypeVisible(long orgId, long booksTypeId) {
		// 获取账簿
		AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, booksTypeId);
		if(accountBookInfo == null) {
			this.getView().setVisible(false, "adjusttype");
			return;
		}
		// 是预算账簿才显示
		this.getView().setVisible(accountBookInfo.isBudget(), "adjusttype");
	}

	/**
	 * 补齐期末调汇的科目类型，损益科目为预算科目时为2，否则为1。
	 */
	private void setAdjustType() {
		IDataModel model = this.getModel();
		Object plAccDyn = model.getValue("placcountid");
		if (plAccDyn == null) {
			model.setValue("adjusttype", "1");
			return;
		}
		Long value = ((DynamicObject) plAccDyn).getLong("id");
		DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview", "accounttype.accounttype",
				new QFilter("id", "=", value).toArray());
		String accType = dyn.getString("accounttype.accounttype");
		if (AccountType.isBudGetType(accType)) {
			model.setValue("adjusttype", "2");
		} else {
			model.setValue("adjusttype", "1");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		if (returnData == null) {
			return;
		}
		if ("changeBook".equals(actionId)) {
			String oldId = this.getPageCache().get("oldBookId");
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			// An empty selection keeps the current book.
			if (rows.size() == 0) {
				return;
			}
			long newId = (long) rows.get(0).getPrimaryKeyValue();
			// Stores the picked id for confirmCallBack; the confirm is shown only when it differs
			// from oldBookId.
			this.getPageCache().put("newBookId", newId + "");
			if (!(newId + "").equals(oldId)) {
				this.getView().showConfirm(ResManager.loadKDString("账簿切换，将清除单据信息，是否确认切换？", "AdjustExchangeRateEdit_4", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener("submit", this));
			}
		} else if ("assgrpdesc".equals(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnParams = (Map<String, Object>) returnData;
			Object rowIndexObj = returnParams.get("index");
			if (rowIndexObj == null) {
				return;
			}
			// The dialog returns the row index that showAssgrpEdit passed in, so the result is
			// written to that same account row.
			int rowIndex = Integer.parseInt(rowIndexObj.toString());
			Object jsonVal = returnParams.get("json");
			if (StringUtils.isNotBlank(jsonVal)) {
				DynamicObjectCollection returnDyns = (DynamicObjectCollection) SerializationUtils
						.deSerializeFromBase64(jsonVal.toString());
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("accountentry", rowIndex);
				String express = (String) returnParams.get("express");
				if (StringUtils.isNotBlank(express)) {
					// The returned description is cut to 50 characters; for example, a
					// 60-character text keeps its first 50.
					express = express.length() <= 50 ? express : express.substring(0, 50);
					rowEntity.set("assgrpdesc", express);
				}
				setSubEntryData(rowEntity, returnDyns);
				this.getView().updateView("accountentry");
			}

		}
	}

	/**
	 * Replaces the row's dimension sub-entries with the dialog's result. Each new row copies the
	 * dimension field id and then either the text value or the list of base-data ids; other fields
	 * of the returned rows are not copied.
	 */
	private void setSubEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
		DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("assgrpentry");
		// 清空旧数据
		subEntries.clear();
		for (DynamicObject returnRow : returnDyns) {
			DynamicObject newRow = subEntries.addNew();
			newRow.set("fieldname_id", returnRow.getLong("fieldname_id"));
			String valuetype = returnRow.getString("fieldname.valuetype");
			// 值类型3为文本
			if ("3".equals(valuetype)) {
				newRow.set("txtval", returnRow.getString("txtval"));
			} else {
				DynamicObjectCollection newBaseDataVals = newRow.getDynamicObjectCollection("value");
				newBaseDataVals.clear();
				DynamicObjectCollection baseDataVals = returnRow.getDynamicObjectCollection("value");
				if (baseDataVals != null && !baseDataVals.isEmpty()) {
					for (DynamicObject baseDataVal : baseDataVals) {
						DynamicObject newBaseDataVal = newBaseDataVals.addNew();
						newBaseDataVal.set("fbasedataid_id", baseDataVal.getLong("fbasedataid_id"));
					}
				}
				newRow.set("value", newBaseDataVals);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Only a Yes answer acts. The exchangeBook flag tells setDefaultVouchertype, during the
		// re-created bill, to take the organization from the context and treat the book as one of
		// several.
		if (e.getResult() == MessageBoxResult.Yes) {
			IFormView formView = (IFormView) e.getSource();
			String bookid = this.getPageCache().get("newBookId");
			this.getPageCache().put("exchangeBook", "true");
			PeriodEndingSolveUtil.exchangeBook(formView, bookid, "bookstype");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("thumbimg".equals(key)) {
			this.doFabulous();
		} else if ("assgrpdesc".equals(key)) {
			showAssgrpEdit();
		}
	}

	/**
	 * 核算维度界面
	 */
	private void showAssgrpEdit() {
		IDataModel model = this.getModel();
		int rowIndex = model.getEntryCurrentRowIndex("accountentry");
		if (rowIndex < 0) {
			return;
		}
		DynamicObject entryRowEntity = model.getEntryRowEntity("accountentry", rowIndex);
		if (entryRowEntity == null) {
			return;
		}
		DynamicObject accountDyn = entryRowEntity.getDynamicObject("accountid");
		if (accountDyn == null) {
			return;
		}

		boolean isassist = accountDyn.getBoolean("isassist");
		if (isassist) {
			String jsonVal = null;
			DynamicObjectCollection assgrpEntryVals = entryRowEntity.getDynamicObjectCollection("assgrpentry");
			if (assgrpEntryVals != null && !assgrpEntryVals.isEmpty()) {
				// Without existing dimension rows, no "json" parameter is sent.
				jsonVal = SerializationUtils.serializeToBase64(assgrpEntryVals);
			}
			Map<String, Object> customParams = new HashMap<>();
			if (StringUtils.isNotBlank(jsonVal)) {
				customParams.put("json", jsonVal);
			}
			customParams.put("index", rowIndex);
			Object orgId = model.getValue("org_id");
			Object bookstypeId = model.getValue("bookstype_id");
			customParams.put("orgId", orgId);
			customParams.put("accountId", accountDyn.getPkValue());
			// Sends donotquery as true along with the org, book type and account ids.
			customParams.put("donotquery", true);
			customParams.put("bookstypeId", bookstypeId);

			FPFormUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "assgrpdesc"), customParams);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// A successful save is what reveals the voucher buttons that new and copied bills hide.
		if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			this.getView().setVisible(Boolean.TRUE, new String[] { BTN_GENVOUCHER, BTN_QUERYVOUCHER, BTN_DELETEVOUCHER });
		} else if (BTN_QUERYVOUCHER.equalsIgnoreCase(operateKey)
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// Runs only after the queryvoucher operation succeeds.
			FPFormUtil.queryVcouher(getView());
		}
	}

	/**
	 * Records a like for the bill's creator on this entity when GLFabulousOperation allows it,
	 * then refreshes the counter and icon.
	 */
	public void doFabulous() {
		Long creator = ((DynamicObject) this.getModel().getValue(KEY_CREATOR)).getLong("id");
		if (GLFabulousOperation.isCanThumbUp(creator, "gl_adjustexchangerate")) {
			GLFabulousOperation.createFabulous(creator, "gl_adjustexchangerate");
			this.setDefaultHeart();
		}
	}

	/**
	 * Shows the creator's like count, or 0 when the creator id is 0. The icon changes to the
	 * praised image whenever isThumbUp returns false.
	 */
	public void setDefaultHeart() {
		Long creator = ((DynamicObject) this.getModel().getValue(KEY_CREATOR)).getLong("id");
		Label heart = (Label) this.getControl("heart");
		if(creator != 0) {
			int heartQu = GLFabulousOperation.getFabulousOne(creator, null, false, true);
			heart.setText(String.valueOf(heartQu));
		} else {
			heart.setText(String.valueOf(0));
		}
		if (!GLFabulousOperation.isThumbUp(creator, "gl_adjustexchangerate")) {
			Image image = (Image) this.getControl("thumbimg");
			image.setUrl("/icons/pc/state/praised.png");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String key = e.getProperty().getName();
		String org = null;
		String bookstype = null;
		// 当前记录的id值
		long orgId = 0;
		long bookstypeId = 0;
		// 修改了哪一行的数据
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		// 清除核算维度设置的内容
		if (key.equals("assgrpdesc") && changeData.getNewValue().equals("")) {
			this.getModel().deleteEntryData("assgrpentry");
		}
		if (key.equals("org")) {
			org = model.getValue("org") == null ? null : model.getValue("org").toString();
		} else {
			org = model.getValue("org") == null ? null : model.getValue("org").toString();
		}
		if (key.equals("bookstype")) {
			if (null == model.getValue("bookstype")) {
				// Clearing the book type ends handling here, so none of the later branches run for
				// that change.
				return;
			}
			bookstype = ((DynamicObject) model.getValue("bookstype")).toString();
		} else {
			bookstype = model.getValue("bookstype") == null ? null : model.getValue("bookstype").toString();
		}
		// 组织和账簿类型为空则不进行判断
		if (org != null && bookstype != null) {
			orgId = ((DynamicObject) model.getValue("org")).getLong("id");
			bookstypeId = ((DynamicObject) model.getValue("bookstype")).getLong("id");
			// 可编辑条件
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookstypeId);
			if (book != null) {
				long accountTableId = book.getAccountTableId();
				if (accountTableId == 0) {
					this.getView().showMessage(
							ResManager.loadKDString("账簿没有设置科目表，请完善。", "AdjustExchangeRateEdit_0", "fi-gl-formplugin", new Object[0]));
					return;
				}
				// A new book resets adjusttype to "1" and shows adjusttype only for budget books.
				// It then asks before clearing the bill, and confirmCallBack does the switch.
				if ("bookstype".equals(key)) {
					setAdjustTypeVisible(orgId, bookstypeId);
					this.getModel().setValue("adjusttype", "1");

					if (changeData.getNewValue() != null) {
						this.getPageCache().put("newBookId", ((DynamicObject) changeData.getNewValue()).getPkValue() + "");
						this.getView().showConfirm(
								ResManager.loadKDString("账簿切换，将清除单据信息，是否确认切换？", "AdjustExchangeRateEdit_4",
										      "fi-gl-formplugin", new Object[0]),
								MessageBoxOptions.YesNo, new ConfirmCallBackListener("submit", this));
					}
				}
			}
		}
		// Turning the specific-account or currency options on or off empties the matching entry
		// grid.
		if(key.equals("setaccountgroup")) {
			this.clearAccountEntry();
		} else if(key.equals("setcuruencygroup")) {
			this.clearCuruencyEntry();
		} else if ("adjuststyle".equals(key)) {
		    //清理重复的数据,防止原币被多选进去
            if (!"2".equals(changeData.getNewValue())) {
                removeDuplicationCur(this.getModel(), "adjuststyle");
            }
            dealGroupCurAdjustRate();
            setVisibleWhileAdjustRateByAssignedDate();
        } else if ("loccurrency".equals(key)) {
            // Rates are looked up automatically only for style "2".
            if ("2".equals(model.getValue("adjuststyle")))
                fillRate(rowIndex);
        } else if ("rate".equals(key)) {
            Object newValue = changeData.getNewValue();
            if(newValue instanceof BigDecimal) {
                BigDecimal newDecimalVal = (BigDecimal) newValue;
                // Rounds a typed rate to the scale cached for that row; see getScaleFromCache.
                setScale(rowIndex, newDecimalVal, model);
            }
        } else if (key.equals("bypl")) {
			Boolean newValue = (Boolean) changeData.getNewValue();
			setPlAccountTitle(newValue);
			// When gains and losses use separate accounts, the loss account starts as a copy of
			// the gain/loss account; otherwise it is cleared.
			model.setValue("lossaccount", newValue ? model.getValue("placcountid") : null);
		} else if ("accountid".equals(key)) {// 修改科目时需要清空关联的核算维度
			clearAssgrp(changeData.getRowIndex());
		} else if ("adjusttype".equals(key)) {
			String newValue = (String) changeData.getNewValue();
			// A blank old value means the type is being filled for the first time, for example by
			// setAdjustType, so accounts are cleared only on a real switch.
			if(StringUtils.isNotBlank(changeData.getOldValue()) && StringUtils.isNotEmpty(newValue)) {
				clearAccount();
			}
		} else if ("grpcurrencyrate".equals(key)) {
			Object newValue = changeData.getNewValue();
			if (newValue instanceof BigDecimal) {
				BigDecimal newDecimalVal = (BigDecimal) newValue;
				setGrpCurrencyScale(newDecimalVal);
			}
		}
        switch (key) {
            case "mulcuradjust":
                String oldValue = String.valueOf(changeData.getOldValue());
                String newValue = String.valueOf(changeData.getNewValue() == null ? "" : changeData.getNewValue());
                //选择少的情况,去除多出来的已选的
                if (StringUtils.isNotBlank(changeData.getOldValue()) && oldValue.length() > newValue.length()) {
                    removeDuplicationCur(this.getModel(), "mulcuradjust");
                }
                dealGroupCurAdjustRate();
                break;
            case "tarcur":
                // Changing the target currency fetches the rate again, because the rate table may
                // come from the target's config.
                if ("2".equals(model.getValue("adjuststyle")))
                    fillRate(rowIndex);
                break;
        }
    }

    /**
	 * 去除目标币和原币重复的数据
	 *
	 * @param model
	 * @param field
	 */
	private void removeDuplicationCur(IDataModel model, String field) {
		DynamicObjectCollection locEntryDyn = (DynamicObjectCollection) model.getValue("locentry");
		long orgId = (Long) model.getValue("org_id");
		long booksType = (Long) model.getValue("bookstype_id");
		AccountBookInfo bookInfo = new AccountBookInfo(orgId, booksType);
		String mulCurChoose = (String) model.getValue("mulcuradjust");
		boolean mulCurIsEmpty = StringUtils.isBlank(mulCurChoose);
		Map<String, Long> numToIds = LocalCurrencyConfigService.queryEnableCurrencies(orgId, booksType).stream().collect(Collectors
				.toMap(LocalCurrencyConfigVO::getNumber, configVO -> configVO.getCurrencyId(orgId, booksType)));
		if ("mulcuradjust".equals(field)) {
			// With style "2", only rows whose target is the base currency or a chosen config
			// currency are kept.
			if ("2".equals(model.getValue("adjuststyle"))) {
				Set<Long> chooseTarId = new HashSet<>(numToIds.size());
				if (!mulCurIsEmpty) {
                    chooseTarId.addAll(Arrays.stream(mulCurChoose.split(",")).map(numToIds::get).collect(Collectors.toSet()));
                }
				chooseTarId.add(bookInfo.getBaseCurrencyId());
				locEntryDyn.removeIf(dynamicObject -> !chooseTarId.contains(dynamicObject.getLong(GLField.id_("tarcur"))));
			} else {
				// Other styles keep the first row for each source currency and remove later
				// duplicates.
				Set<Long> chooseLocId = new HashSet<>(locEntryDyn.size());
				Iterator<DynamicObject> iterator = locEntryDyn.iterator();
				while (iterator.hasNext()) {
					DynamicObject next = iterator.next();
					if (chooseLocId.contains(next.getLong(GLField.id_("loccurrency")))) {
						iterator.remove();
					} else {
						chooseLocId.add(next.getLong(GLField.id_("loccurrency")));
					}
				}
			}
			//方案取消了本位币的选择，去除相应的分录
			if (mulCurIsEmpty) {
				locEntryDyn.removeIf(dynamicObject -> bookInfo.getBaseCurrencyId() == dynamicObject.getLong(GLField.id_("loccurrency")));
			}
		} else {
			// Style change: it remembers whether any row had the base currency as source, then
			// removes every row whose target is a config currency.
			Optional<DynamicObject> first = locEntryDyn.stream()
					.filter(dynamicObject -> bookInfo.getBaseCurrencyId() == dynamicObject.getLong(GLField.id_("loccurrency")))
					.findFirst();
			locEntryDyn
					.removeIf(dynamicObject -> numToIds.containsValue(dynamicObject.getLong(GLField.id_("tarcur"))));
			// If a local currency is still chosen and such a row existed, one base-currency source
			// row is added back with no target. Example: rows (B→G) and (S→B) become (S→B), plus a
			// new row for B.
			if (!mulCurIsEmpty && first.isPresent()) {
				DynamicObject newRow = locEntryDyn.addNew();
				newRow.set("loccurrency", BusinessDataServiceHelper.loadSingleFromCache(bookInfo.getBaseCurrencyId(), "bd_currency"));
			}
		}
		getView().updateView("locentry");
	}

	/**
	 * 清空科目相关的数据
	 */
	private void clearAccount() {
		IDataModel model = this.getModel();
		this.clearAccountEntry();
		model.setValue("placcountid", null);
		model.setValue("lossaccount", null);
	}
	/**
	 * The assigned-date rate panel is shown only for adjust style "3".
	 */
	private void setVisibleWhileAdjustRateByAssignedDate() {
		final String adjustRateByAssignedDate = "3";
		boolean visible = true;
		IFormView v = getView();
		IDataModel m = getModel();
		{
			visible = m.getValue("adjuststyle").equals(adjustRateByAssignedDate) ?
					true : false;

		}
		;
		v.setVisible(visible,"asigneddateratepanel");
	}

	/**
	 * A negative index means the change was not on an entry row, so there is nothing to clear.
	 */
	private void clearAssgrp(int rowIndex) {
		if(rowIndex < 0) {
			return;
		}
		IDataModel model = this.getModel();
		model.setValue("assgrpdesc", "", rowIndex);
		model.getEntryRowEntity("accountentry", rowIndex).getDynamicObjectCollection("assgrpentry").clear();
	}

	/**
	 * When bypl is true, the loss account becomes required and the account and dimension captions
	 * switch to the gain wording; otherwise the combined gain/loss wording is shown.
	 */
	private void setPlAccountTitle(Boolean newValue) {
		BasedataEdit lossAccountEdit = (BasedataEdit) this.getControl("lossaccount");
		lossAccountEdit.setMustInput(newValue);
		BasedataEdit plAccountEdit = (BasedataEdit) this.getControl("placcountid");
		FlexEdit assgrpEdit = (FlexEdit) this.getControl("assgrp");
		if (newValue) {
			plAccountEdit.setCaption(
					new LocaleString(ResManager.loadKDString("汇兑收益科目", "AdjustExchangeRateEdit_5", "fi-gl-formplugin", new Object[0])));
			assgrpEdit.setCaption(new LocaleString(
					ResManager.loadKDString("收益科目核算维度", "AdjustExchangeRateEdit_6", "fi-gl-formplugin", new Object[0])));
		} else {
			plAccountEdit.setCaption(new LocaleString(
					ResManager.loadKDString("汇兑损益科目", "AdjustExchangeRateEdit_7", "fi-gl-formplugin", new Object[0])));
			assgrpEdit.setCaption(new LocaleString(
					ResManager.loadKDString("损益科目核算维度", "AdjustExchangeRateEdit_8", "fi-gl-formplugin", new Object[0])));
		}
	}

	/**
	 * Looks up the rate for one locentry row at the current period's end date. By default it uses
	 * the book's rate table and base currency. When mulcuradjust is set and configs exist, it uses
	 * the rate table and currency of the config matching the row's target, if there is one. It
	 * then caches the result's scale under "rate-scale-<row>".
	 */
	private void fillRate(int rowIndex) {
		if (rowIndex >= 0) {
			IDataModel model = this.getModel();
			long orgId = model.getValue("org") == null ? 0
					: (long) model.getValue("org_id");
			long bookTypeId = model.getValue("bookstype") == null ? 0
					: (long) model.getValue("bookstype_id");
			if (orgId != 0 && bookTypeId != 0) {
                AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                if (accountBookInfo != null) {
                    DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                            new QFilter("id", "=", accountBookInfo.getCurPeriodId()).toArray());
                    if (curPeriodDyn != null) {
                        long currencyId = (long) model.getValue("loccurrency_id", rowIndex);
                        long tarCurId = (long) model.getValue(GLField.id_("tarcur"), rowIndex);
                        // 期末调汇汇率表
                        long exRateTableId = accountBookInfo.getExrateTableId();
                        long baseCurrencyId = accountBookInfo.getBaseCurrencyId();
                        Collection<LocalCurrencyConfigVO> vos = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);
                        Optional<LocalCurrencyConfigVO> config = vos.stream().filter(configVO -> configVO.getCurrencyId(orgId, bookTypeId) == tarCurId).findFirst();
                        if ( model.getValue("mulcuradjust")!=null && !vos.isEmpty()) {
                            //有目标币时取目标币的汇率表和目标币
                            exRateTableId = config.map(configVO -> configVO.getExRateTableId(orgId, bookTypeId)).orElse(exRateTableId);
                            baseCurrencyId = config.map(configVO -> configVO.getCurrencyId(orgId, bookTypeId)).orElse(baseCurrencyId);
                            // The config branch needs both source and target; the other branch
                            // only needs the source.
                            if (currencyId == 0 || tarCurId == 0) {
                                return;
                            }
                        } else {
                            if (currencyId == 0) {
                                return;
                            }
                        }
                        BigDecimal exchangeRate = GLUtil.getExchangeRate(exRateTableId, currencyId, baseCurrencyId, curPeriodDyn.getDate("enddate"));
                        model.setValue("rate", exchangeRate, rowIndex);
                        // A null rate stores scale "8"; otherwise it stores the returned value's
                        // own scale. For example, 6.7123 stores "4", so a later typed 6.71236 is
                        // rounded to 6.7124.
                        String scale = exchangeRate == null ? "8" : exchangeRate.scale() + "";
                        this.getPageCache().put("rate-scale-" + rowIndex, scale);
                    }
                }
            }
		}
	}

    /**
     * Rounds half-up and writes the value back to the row; a negative index leaves the model
     * unchanged.
     */
    private void setScale(int rowIndex, BigDecimal newDecimalVal, IDataModel model) {
        if (rowIndex > -1) {
            newDecimalVal = newDecimalVal.setScale(getScaleFromCache(rowIndex), RoundingMode.HALF_UP);
            model.setValue("rate", newDecimalVal, rowIndex);
        }
    }

	/**
	 * Uses the row's cached scale when present. Otherwise it asks for the precision of the book's
	 * rate table for the source-to-base pair at the period end, caches it and returns it. Missing
	 * org, book, book info or period gives 8.
	 */
	private int getScaleFromCache(int rowIndex) {
		IPageCache cache = this.getPageCache();
		String scale = cache.get("rate-scale-" + rowIndex);
		if (StringUtils.isNotBlank(scale)) {
			return Integer.parseInt(scale);
		} else {
			IDataModel model = this.getModel();
			long orgId = model.getValue("org") == null ? 0
					: (long) model.getValue("org_id");
			long bookTypeId = model.getValue("bookstype") == null ? 0
					: (long) model.getValue("bookstype_id");
			if (orgId != 0 && bookTypeId != 0) {
				AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
				if (accountBookInfo != null) {
					long currencyId = (long) model.getValue("loccurrency_id", rowIndex);
					DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
							new QFilter("id", "=", accountBookInfo.getCurPeriodId()).toArray());
					if (curPeriodDyn != null) {
						int scaleIntVal = GLUtil.getRatePrecision(accountBookInfo.getExrateTableId(), currencyId,
								accountBookInfo.getBaseCurrencyId(), curPeriodDyn.getDate("enddate"));
						cache.put("rate-scale-" + rowIndex, String.valueOf(scaleIntVal));
						return scaleIntVal;
					}
				}
			}
		}
		return 8;
	}

	/**
	 * deleteEntryData is skipped when the grid is already empty.
	 */
	private void clearAccountEntry() {
		if(this.getModel().getEntryRowCount("accountentry") == 0) {
			return;
		}
		this.getModel().deleteEntryData("accountentry");
	}
	private void clearCuruencyEntry() {
		if(this.getModel().getEntryRowCount("locentry") == 0) {
			return;
		}
		this.getModel().deleteEntryData("locentry");
	}

	/**
	 * Fills dptnames from the creator's user record, with one query row per job entry. A
	 * non-part-time entry gives its department and a part-time entry gives 0. All entries write
	 * the same key, so the last row read wins. When no rows come back, dptnames is left unchanged.
	 */
	private void setDptName() {
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		if (creator != null) {
			Long creatorId = creator.getLong("id");
			String selectField = "id,entryentity.dpt,entryentity.ispartjob,name";
			QFilter idFilter = new QFilter("id", "=", creatorId);
			HashMap<String, Long> userDpt = new HashMap<>();
			DynamicObjectCollection collection = QueryServiceHelper.query(
					"gl.TransPLProgramEditPlugin.getDptNameByUserId", "bos_user", selectField, new QFilter[] { idFilter },
					"");
			if (collection.size() == 0) {
				return;
			}
			for (DynamicObject userObj : collection) {
				boolean ispartjob = userObj.getBoolean("entryentity.ispartjob");
				Long dpt = 0L;
				if (!ispartjob) {
					dpt = (Long) userObj.get("entryentity.dpt");
					userDpt.put("dpt", dpt);
				} else {
					userDpt.put("dpt", dpt);
				}
			}
			this.getModel().setValue("dptnames", userDpt.get("dpt"));
		}
	}

	/**
	 * Chooses the organization: the current one if it is a business unit, otherwise the default
	 * accounting organization the user may create in. It then fills book defaults. After a
	 * confirmed book switch, the exchangeBook flag is consumed: the context organization is used,
	 * the book counts as one of several, and the book fields are left to the switch.
	 */
	private void setDefaultVouchertype() {
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		long orgId ;
		if(org == null) {
			orgId = AccSysUtil.getAccountingOrg(this.getView().getEntityId(), false, PermissonType.NEW);
		} else {
			orgId = org.getLong("id");
			if(!AccSysUtil.isBizUnit(orgId)) {
				orgId = AccSysUtil.getAccountingOrg(this.getView().getEntityId(), false, PermissonType.NEW);
			}
		}
		// The organization is set by id here and may be reset from the context just below.
		model.setValue("org", orgId);
		String exchangeBook = this.getPageCache().get("exchangeBook");
		if (exchangeBook == null) {
			HashMap<String, Object> booktype = getAllBookByOrg(orgId);
			model.setValue("bookstype", booktype.get("bookstype"));
			
			model.setValue("ismultiplebook", booktype.get("ismultiplebook"));
			model.setValue("vouchertypeid", booktype.get("vouchertype"));
			model.setValue("exratetable", booktype.get("exratetable"));
		} else {
			DynamicObject curOrg = (DynamicObject) this.getModel().getContextVariable("org");
			model.setValue("org", curOrg);
			model.setValue("ismultiplebook", "1");
			// Removing the flag means only the first new bill after a switch skips the default
			// book.
			this.getPageCache().remove("exchangeBook");
		}
	}

	/**
	 * 根据组织获取账簿
	 * @param orgId 组织id
	 * @return 账簿类型id，是否多账簿，凭证类型id，汇率表
	 */
	private HashMap<String,Object> getAllBookByOrg(Long orgId){
		HashMap<String,Object> bookInfoMap = new HashMap<>();
		List<Long> bookIdLIst = AccSysUtil.getAllBookFromAccSys(orgId);
		if(bookIdLIst.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("该核算体系下没有账簿，请添加账簿后重试。", "AdjustExchangeRateEdit_2", "fi-gl-formplugin", new Object[0]));
			bookInfoMap.put("bookstype", 0);
			bookInfoMap.put("ismultiplebook", "0");
		} else {
			// More than one book gives "1".
			bookInfoMap.put("ismultiplebook", bookIdLIst.size() > 1 ? "1" : "0");
			Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Object booktypeId = customParams.get("bookstype");
			Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookIdLIst.toArray(), "gl_accountbook");
			DynamicObject mainBook = null;
			if(booktypeId != null) {
				for(Long id : bookIdLIst) {
					long btypeid = books.get(id).getLong("bookstype_id");
					if(btypeid == Long.parseLong(booktypeId.toString())) {
						mainBook = books.get(id);
						break;
					}
				}
				if(mainBook == null) {
					mainBook = books.get(bookIdLIst.get(0));
				}
			} else {
				mainBook = books.get(bookIdLIst.get(0));
			}
			bookInfoMap.put("bookstype", mainBook.getLong("bookstype.id"));
			// 默认凭证类型可能为空
			if(mainBook.getDynamicObject("defaultvouchertype")!=null){
				// Without a default voucher type, the key stays absent, so setDefaultVouchertype
				// writes null.
				bookInfoMap.put("vouchertype", mainBook.getLong("defaultvouchertype.id"));
			}

			long exrateTableId = mainBook.getLong("exratetable.id");
			bookInfoMap.put("exratetable", exrateTableId);
		}
		return bookInfoMap;
	}

	/**
	 * 引入前校验基础资料字段，并按编码补齐id
	 * 
	 * @param e
	 *            导入数据事件
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// 当前引入数据
		Map<String, Object> data = e.getSourceData();
		if (data != null) {
			Boolean bypl = data.get("bypl") == null ? Boolean.FALSE : (Boolean) data.get("bypl");
			// 获取org.number和bookstype.number
			String orgNum = (String) ((Map<?, ?>) data.get("org")).get("number");
			String bookTypeNum = (String) ((Map<?, ?>) data.get("bookstype")).get("number");
			long orgId = ValidateUtils.checkLegalOrg(orgNum);
			// An unknown book type number gives 0.
			long bookTypeId = getBookTypeIdByNumber(bookTypeNum);
			AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
			if (bookInfo == null) {
				throw new KDBizException(String
						.format(ResManager.loadKDString("组织“%1$s”账簿类型“%2$s”下没有可用的会计账簿。", "AdjustExchangeRateEdit_15", "fi-gl-formplugin", new Object[0]), orgNum, bookTypeNum));
			}
			// 检查汇兑损益科目，期末调汇账户
			Map<String, Object> plAccount = (Map<String, Object>) data.get("placcountid");
			// A missing number is looked up as "", which finds no account and raises the error
			// below.
			String placcountid = plAccount.get("number") == null ? "" : (String) plAccount.get("number");
			DynamicObject plAccountDyn = getAccount(bookInfo, placcountid);
			if (plAccountDyn == null) {// number是必填，还需要校验存在
				throw new KDBizException(String.format(
						ResManager.loadKDString("编码为：%1$s的汇兑损益(收益)科目没有可用会计科目。", "AdjustExchangeRateEdit_9", "fi-gl-formplugin", new Object[0]),
						placcountid));
			}
			plAccount.put("id", plAccountDyn.getLong("id"));
			boolean plIsBudget = AccountType.isBudGetType(plAccountDyn.getString("accounttype.accounttype"));
			Map<String, Object> lossAccount = (Map<String, Object>) data.get("lossaccount");
			DynamicObject lossAccountDyn = null;
			// 损失科目不为空时校验
			if (lossAccount != null) {
				String lossAccountId = lossAccount.get("number") == null ? "" : (String) lossAccount.get("number");
				lossAccountDyn = getAccount(bookInfo, lossAccountId);
				if (lossAccountDyn == null) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("编码为：%1$s的汇兑损失科目没有可用会计科目。", "AdjustExchangeRateEdit_10", "fi-gl-formplugin", new Object[0]), lossAccountId));
				}
				lossAccount.put("id", lossAccountDyn.getLong("id"));
				// Type agreement between the loss and gain/loss accounts is enforced only when
				// bypl is true.
				if (bypl && plIsBudget != AccountType.isBudGetType(lossAccountDyn.getString("accounttype.accounttype"))) {
					throw new KDBizException(String.format(ResManager.loadKDString(
							"汇兑损失科目%1$s的类型（预算会计科目/财务会计科目）与汇兑损益(收益)科目%2$s的类型必须一致。", "AdjustExchangeRateEdit_11", "fi-gl-formplugin",
							new Object[0]), lossAccountId, placcountid));
				}
			}
			// 检查指定科目，调汇和被调汇元素
			String isSetAccount = (String) data.get("setaccountgroup");
			List<Object> accountEntryList = (List<Object>) data.getOrDefault("accountentry", new ArrayList<Object>());
			if ("2".equals(isSetAccount)) {// 是
				// 分录不为空时逐行校验
				if (accountEntryList != null && accountEntryList.size() > 0) {
					accountEntryList.forEach(accountEntry -> {
						Map<String, Object> designatedAcc = (Map<String, Object>) ((Map<String, Object>) accountEntry)
								.get("accountid");
						// 指定科目不能为空
						if (designatedAcc == null) {
							throw new KDBizException(String.format(ResManager.loadKDString("指定科目调汇时，必须录入指定科目。",
									"AdjustExchangeRateEdit_13", "fi-gl-formplugin", new Object[0])));
						}
						String accountNumber = (String) designatedAcc.get("number");
						DynamicObject accountDyn = getAccount(bookInfo, accountNumber);
						// An account number that is not found gets no id here and raises no error
						// in this loop.
						if (accountDyn != null) {
							designatedAcc.put("id", accountDyn.getLong("id"));
							// 须与损益科目类型一致
							if (plIsBudget != AccountType.isBudGetType(accountDyn.getString("accounttype.accounttype"))) {
								throw new KDBizException(String.format(
										ResManager.loadKDString("指定科目%1$s的类型（预算会计科目/财务会计科目）与汇兑损益(收益)科目%2$s的类型必须一致。",
												"AdjustExchangeRateEdit_12", "fi-gl-formplugin", new Object[0]),
										accountNumber, placcountid));
							}
							if (!(boolean) accountDyn.getBoolean("ischangecurrency")) {
								throw new KDBizException(String.format(
										ResManager.loadKDString("指定科目“%1$s”未勾选“期末调汇”。",
												"AdjustExchangeRateEdit_14", "fi-gl-formplugin", new Object[0]),
										accountNumber));
							}
						}
					});
				}
			} else {// 否
					// 清空
				accountEntryList.clear();
			}


			//判断方案是否选择了本位币
			Collection<LocalCurrencyConfigVO> mulCurConfig = LocalCurrencyConfigService.queryEnableCurrencies(bookInfo.getOrgId(), bookInfo.getBookTypeId());
			String mulCurAdjust = (String) data.get("mulcuradjust");
			if (StringUtils.isNotBlank(mulCurAdjust)) {
				// Imported text may hold config names; each name is replaced by its number. The
				// config list is then narrowed to numbers found in the text by substring match.
				// Example: a value containing a config's display name ends up containing that
				// config's number instead.
				Map<String, String> collect = mulCurConfig.stream()
						.collect(Collectors.toMap(configVO -> configVO.getName().getLocaleValue(), LocalCurrencyConfigVO::getNumber));
				for (Map.Entry<String, String> entry : collect.entrySet()) {
					mulCurAdjust = mulCurAdjust.replace(entry.getKey(), entry.getValue());
				}
				data.put("mulcuradjust", mulCurAdjust);
				String finalMulCurAdjust = mulCurAdjust;
				mulCurConfig = mulCurConfig.stream().filter(configVO -> finalMulCurAdjust.contains(configVO.getNumber()))
						.collect(Collectors.toSet());
			}
			JSONArray locEntry = (JSONArray) data.get("locentry");
			String adjustStyle = (String) data.get("adjuststyle");
			// Target currencies are rejected unless configs remain and the style is "2". The
			// message names whichever condition failed.
			if (mulCurConfig.isEmpty() || !"2".equals(adjustStyle)) {
				//判断分录是否有目标币别
				boolean validate = true;
				if (locEntry != null && !locEntry.isEmpty()) {
					for (int i = 0; i < locEntry.size(); i++) {
						if (locEntry.getJSONObject(i).getJSONObject("tarcur") != null) {
							validate = false;
							break;
						}
					}
				}
				if (!validate) {
					String mes;
					if (mulCurConfig.isEmpty()) {
						mes = ResManager.loadKDString("开启本位币","AdjustExchangeRateEdit_18", "fi-gl-formplugin", new Object[0]);
					} else{
						mes =  ResManager.loadKDString("调汇方式为“按指定汇率”", "AdjustExchangeRateEdit_17", "fi-gl-formplugin", new Object[0]);
					}
					throw new KDBizException(
							String.format(ResManager.loadKDString("方案编码“%1$s”，%2$s时才可以填写目标币别。",
									"AdjustExchangeRateEdit_16", "fi-gl-formplugin", new Object[0]), data.get("billno"),mes));
				}
			}
			setGrpCurrencyRate(data, orgId, bookTypeId);
		}
	}

	// 科目引入时，设置ismultiplebook字段
	@SuppressWarnings("deprecation")
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		DynamicObjectCollection acctSetupEntries = this.getModel().getEntryEntity("accountentry");
		String isMultipleBook = AccSysUtil.getAllBookFromAccSys((long) this.getModel().getValue("org_id")).size() > 1 ? "1" : "0";
		this.getModel().setValue("ismultiplebook", isMultipleBook);
		// 解析核算维度相关字段
		parseAssistSetup(acctSetupEntries);
		// 处理模板未有期末调汇类型字段问题
		if (this.getModel().getValue("adjusttype") == null) {
			this.setAdjustType();
		}
	}

	/**
	 * 解析核算维度汉字描述
	 * 
	 * @param acctSetupEntries
	 */
	private void parseAssistSetup(DynamicObjectCollection acctSetupEntries) {
		// Each account row's dimension set-up is rebuilt by FPFormUtil from the imported data.
		acctSetupEntries.forEach(FPFormUtil::createAssistSetupAfterImport);
	}

	/**
	 * 通过编码获取账簿类型id
	 * 
	 * @param bookTypeNumber
	 * @return 有找到为id，否则为0
	 */
	private Long getBookTypeIdByNumber(String bookTypeNumber) {
		QFilter orgFilter = new QFilter("number", "=", bookTypeNumber);
		DynamicObject accountBooksType = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[] { orgFilter });
		return accountBooksType == null ? 0L : accountBooksType.getLong("id");
	}

	/**
	 * 根据编码获取当前有效版本的会计科目
	 * 
	 * @param bookInfo
	 *            账簿信息
	 * @param accountNumber
	 *            科目编码
	 * @return 科目，未找到为null
	 */
	private DynamicObject getAccount(AccountBookInfo bookInfo, String accountNumber) {
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("number", "=", accountNumber));
		qFilters.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
		QFilter ctrlFilter = kd.fi.bd.util.AccountUtils.getAccountDataFilter(bookInfo.getOrgId(),
				bookInfo.getAccountTableId(), qFilters);
		return QueryServiceHelper.queryOne("bd_accountview",
				String.join(",", "id", "accounttype.accounttype", "ischangecurrency"), ctrlFilter.toArray());
	}

	// 处理集团本位币调汇汇率
	private void dealGroupCurAdjustRate() {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		long orgId = Long.parseLong(String.valueOf(model.getValue("org_id")));
		long bookTypeId = Long.parseLong(String.valueOf(model.getValue("bookstype_id")));
		String adjustStyle = String.valueOf(model.getValue("adjuststyle"));
		// An empty field becomes the string "null", which contains no config number and so fails
		// the check.
		String mulCurAdjustValue = String.valueOf(model.getValue("mulcuradjust"));

		DecimalEdit groupCurrencyRateControl = (DecimalEdit) view.getControl("grpcurrencyrate");
		if(isUseGrpCurrencyRate(orgId, bookTypeId, adjustStyle, mulCurAdjustValue)){
			//为按指定汇率
			view.setVisible(true, "grpcurrencyrate");
			groupCurrencyRateControl.setMustInput(true);
			Object value = model.getValue("grpcurrencyrate");
			if(Objects.isNull(value) || BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
				//为零或者空时,赋值缺省值
				setGrpCurrencyDefaultValue();
			}
			if(isLocalCurrencySameAsGroupLocalCurrency(orgId, bookTypeId)){
				// 集团本位币与账簿本位币相同时,汇率固定为1且不可修改
				model.setValue("grpcurrencyrate", 1);
				// Disabled only in this branch; the else branch enables it again when the rate
				// stops being used.
				view.setEnable(false, "grpcurrencyrate");
			}
		} else {
			//非按指定汇率
			view.setVisible(false, "grpcurrencyrate");
			model.setValue("grpcurrencyrate", 0);
			view.setEnable(true, "grpcurrencyrate");
			groupCurrencyRateControl.setMustInput(false);
		}
	}

	/**
	 * The first GrpLocalCurrency config decides; when none is enabled, the result is false.
	 */
	private boolean isConversionByBaseCurrency(long orgId, long booksTypeId){
		Collection<LocalCurrencyConfigVO> localCurrencyConfigVOS = LocalCurrencyConfigService.queryEnableCurrencies(orgId, booksTypeId);
		for (LocalCurrencyConfigVO localCurrencyConfigVO : localCurrencyConfigVOS) {
			if("GrpLocalCurrency".equals(localCurrencyConfigVO.getNumber())){
				return ConversionMethod.BASE == localCurrencyConfigVO.getConversionMethod(orgId, booksTypeId);
			}
		}
		return false;
	}

	/**
	 * Compares the book base currency with the GrpLocalCurrency config's currency; when no such
	 * config is enabled, the result is false.
	 */
	private boolean isLocalCurrencySameAsGroupLocalCurrency(long orgId, long booksTypeId){
		AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, booksTypeId);
		Collection<LocalCurrencyConfigVO> localCurrencyConfigVOS = LocalCurrencyConfigService.queryEnableCurrencies(orgId, booksTypeId);
		for (LocalCurrencyConfigVO localCurrencyConfigVO : localCurrencyConfigVOS) {
			if("GrpLocalCurrency".equals(localCurrencyConfigVO.getNumber())){
				return accountBookInfo.getBaseCurrencyId() == localCurrencyConfigVO.getCurrencyId(orgId, booksTypeId);
			}
		}
		return false;
	}

	//集团本位币调汇汇率的控制显隐和必填：
	//调汇方式为“按指定汇率”且调汇币别包括集团本位币且集团本位币的汇率转换方式为参照本位币
	private boolean isUseGrpCurrencyRate(long orgId, long booksTypeId, String adjustStyle, String mulCurAdjustValue){
		// The mulcuradjust test is a substring check on the comma-joined numbers.
		return "2".equals(adjustStyle)
				&& StringUtils.isNotBlank(mulCurAdjustValue)
				&& mulCurAdjustValue.contains("GrpLocalCurrency")
				&& isConversionByBaseCurrency(orgId, booksTypeId);
	}

	//处理调汇汇率
	private void setGrpCurrencyRate(Map<String, Object> data, long orgId, long bookTypeId) {
		String adjustStyle = String.valueOf(data.get("adjuststyle"));
		String mulCurAdjustValue = String.valueOf(data.get("mulcuradjust"));
		if(!isUseGrpCurrencyRate(orgId, bookTypeId, adjustStyle, mulCurAdjustValue)) {
			data.put("grpcurrencyrate", 0);
		} else if (isLocalCurrencySameAsGroupLocalCurrency(orgId, bookTypeId)) {
			data.put("grpcurrencyrate", 1);
		}
	}

	/**
	 * Rounds a typed group rate half-up to the precision of the group config's rate table for
	 * base-to-group, at the current period's end. The scale is computed once per page and kept
	 * under "grpLocalCurrencyScale"; later edits reuse it.
	 */
	private void setGrpCurrencyScale(BigDecimal newDecimalVal) {
		IDataModel model = this.getModel();
		IPageCache pageCache = this.getView().getPageCache();
		String value = pageCache.get("grpLocalCurrencyScale");
		if(StringUtils.isBlank(value)) {
			long orgId = model.getValue("org") == null ? 0
					: (long) model.getValue("org_id");
			long bookTypeId = model.getValue("bookstype") == null ? 0
					: (long) model.getValue("bookstype_id");
			if (orgId != 0 && bookTypeId != 0) {
				AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
				if (accountBookInfo != null) {
					// 取集团本位币的币别和汇率表
					long currencyId = 0L;
					long exRateTableId = 0L;
					Collection<LocalCurrencyConfigVO> localCurrencyConfigVOS = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);
					// If several configs match, the last one read decides.
					for (LocalCurrencyConfigVO localCurrencyConfigVO : localCurrencyConfigVOS) {
						if("GrpLocalCurrency".equals(localCurrencyConfigVO.getNumber())){
							currencyId = localCurrencyConfigVO.getCurrencyId(orgId, bookTypeId);
							exRateTableId = localCurrencyConfigVO.getExRateTableId(orgId, bookTypeId);
						}
					}
					DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
							new QFilter("id", "=", accountBookInfo.getCurPeriodId()).toArray());
					if (curPeriodDyn != null) {
						int scaleIntVal = GLUtil.getRatePrecision(exRateTableId, accountBookInfo.getBaseCurrencyId(),
								 currencyId, curPeriodDyn.getDate("enddate"));
						pageCache.put("grpLocalCurrencyScale", String.valueOf(scaleIntVal));
						model.setValue("grpcurrencyrate", newDecimalVal.setScale(scaleIntVal, RoundingMode.HALF_UP));
					}
				}
			}
		} else {
			newDecimalVal = newDecimalVal.setScale(Integer.parseInt(value), RoundingMode.HALF_UP);
			model.setValue("grpcurrencyrate", newDecimalVal);
		}
	}

	/**
	 * Fills the default group rate from the group config's rate table for base to group currency
	 * at the current period's end, and caches it under "grpLocalCurrencyRate" so later defaults
	 * skip the lookup. When no rate is found, the field is left as it is and nothing is cached.
	 */
	private void setGrpCurrencyDefaultValue() {
		IDataModel model = this.getModel();
		IPageCache pageCache = this.getView().getPageCache();
		String value = pageCache.get("grpLocalCurrencyRate");
		if(StringUtils.isBlank(value)) {
			long orgId = model.getValue("org") == null ? 0
					: (long) model.getValue("org_id");
			long bookTypeId = model.getValue("bookstype") == null ? 0
					: (long) model.getValue("bookstype_id");
			if (orgId != 0 && bookTypeId != 0) {
				AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
				if (accountBookInfo != null) {
					// 查询集团本位币配置的汇率表和币别
					long currencyId = 0L;
					long exRateTableId = 0L;
					Collection<LocalCurrencyConfigVO> localCurrencyConfigVOS = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);
					for (LocalCurrencyConfigVO localCurrencyConfigVO : localCurrencyConfigVOS) {
						if("GrpLocalCurrency".equals(localCurrencyConfigVO.getNumber())){
							currencyId = localCurrencyConfigVO.getCurrencyId(orgId, bookTypeId);
							exRateTableId = localCurrencyConfigVO.getExRateTableId(orgId, bookTypeId);
						}
					}
					DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
							new QFilter("id", "=", accountBookInfo.getCurPeriodId()).toArray());
					if (curPeriodDyn != null) {
						ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(
								accountBookInfo.getBaseCurrencyId(),
								currencyId,
								exRateTableId,
								curPeriodDyn.getDate("enddate"));
						if(Objects.nonNull(exchangeRate)) {
							BigDecimal rate = exchangeRate.getValue();
							pageCache.put("grpLocalCurrencyRate", rate.toString());
							model.setValue("grpcurrencyrate", rate);
						}
					}
				}
			}
		} else {
			model.setValue("grpcurrencyrate", new BigDecimal(value));
		}
	}
}
