/*
 * Keeps the rows of a voucher's entries consistent while the form is edited. It chooses an entry's
 * currency when its account changes and derives original amounts from the debit and credit fields.
 * It shows, hides and enables the currency and business-number columns, and checks a new booked
 * date against the accounting periods. Toolbar and field states are set from the check and audit
 * status, and the user panels are filled with names and like counts. The period step stores the
 * allowed period ids in the page cache under "ids", and updateCheckBars later reads that key to
 * keep the period field locked.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.service.voucher.option.helper.VoucherCarryConfigServiceHelper;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener, HyperLinkClickListener
		, TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener, FlexControlMetaPreRenderListener {

	/**
	 * Chooses the currency of the entry row whose account just changed, in a fixed order: a
	 * "nocurrency" account forces the local currency. Otherwise the previous row's currency is
	 * carried over when the carry option allows it, and only then are the account's own currency
	 * rules applied.
	 */
	private void initCurrency(PropertyChangedArgs e) {

		IDataModel m = this.getModel();
		String billStatus = (String) m.getValue("billstatus");
		// Only statuses A and B are edited here; any other status leaves the row untouched.
		if (!"A".equals(billStatus) && !"B".equals(billStatus)) {
			return;
		}
		if (e.getChangeSet().length > 0) {
			ChangeData changeData = e.getChangeSet()[0];
			// A cleared account leaves the row's currency as it is.
			DynamicObject accoutDyn = (DynamicObject) changeData.getNewValue();
			if (null == accoutDyn) {
				return;
			}
			int index = e.getChangeSet()[0].getRowIndex();
			DynamicObject localCur = (DynamicObject) m.getValue("localcur");
			// The voucher's local currency is the fallback for every branch below, so localcur
			// must be set when this runs.
			long curId = localCur.getLong("id");

			String currencyType = accoutDyn.getString("acctcurrency");
			if ("nocurrency".equals(currencyType)) {
				m.setValue("currency", curId, index);
				return;
			}

			// A value of zero or less means the row has no currency yet, which is the only case
			// where carry-over is tried.
			long currencyId = getValueGetter().getCurrencyId(index);
			boolean isAutoFill = VoucherCarryConfigServiceHelper.isCarry(getValueGetter().getOrgId(), ContextUtil.getUserId(),
					"currency");

			// 取上一个分录是否有币别值，有且在当前科目可以选择的币别中，填上
			if (currencyId <= 0 && isAutoFill && index != 0) {
				// Row 0 has no predecessor, so carry-over only ever reads the row above an index
				// of 1 or more.
				DynamicObject preCurrency = (DynamicObject) m.getValue("currency", index - 1);
				if (preCurrency != null && preCurrency.getPkValue() != null) {
					long preCurrencyId = Long.parseLong(preCurrency.getPkValue().toString());

					if ("descurrency".equals(currencyType)) {
						DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
						// For a "descurrency" account the previous currency is copied only if it
						// appears in the account's currency list; otherwise control falls through
						// to the normal rules below.
						Set<Long> ids = coll.stream().map(x -> x.getLong("currency_id")).collect(Collectors.toSet());
						if (ids.contains(preCurrencyId)) {
							m.setValue("currency", preCurrencyId, index);
							return;
						}
					} else if ("allcurrency".equals(currencyType)) {
						m.setValue("currency", preCurrencyId, index);
						return;
					}
				}
			}

			if ("descurrency".equals(currencyType)) {
				DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");

				// An account with an empty currency list falls back to the local currency.
				if (coll.isEmpty()) {
					m.setValue("currency", curId, index);
					return;
				}
				Set<Long> ids = coll.stream().map(x -> x.getLong("currency_id")).collect(Collectors.toSet());
				// Example with local currency 1: a list {1, 7} and row currency 7 keeps 7, and the
				// same list with row currency 0 gives 1. A list {7, 9} with row currency 0 gives
				// 7, the first listed entry.
				if (ids.contains(currencyId)) {
					/**
					 * 下一行，原来币别还存在可选值中
					 */
					return;
				}
				if (ids.contains(curId)) {
					m.setValue("currency", curId, index);
				} else {
					m.setValue("currency", coll.get(0).getLong("currency_id"), index);
				}
			} else {
				/**
				 * 下一行，原来币别还存在可选值中
				 */
				if (currencyId > 0) {
					// Any other account type keeps an existing currency and only fills an empty
					// one with the local currency.
					return;
				}
				m.setValue("currency", curId, index);
			}
		}
	}

	/**
	 * 加载分页或者分录数据的标志。
	 * 
	 */
	@Override
	public void loadData(LoadDataEventArgs e) {
		// Only sets this context flag on the model; no data is loaded or changed here.
		getModel().putContextVariable("MODEL_INIT_LOADSPLITPAGE", true);
	}

	/**
	 * Recomputes oriamount for the rows counted by getPageSize and sets which columns are editable
	 * and shown. flag records that some row has a currency account, and isAc that some account has
	 * accheck set.
	 */
	private void initOriAMO() {
		IDataModel model = this.getModel();
		IFormView view = getView();
		DynamicObjectCollection entyDyns = model.getEntryEntity("entries");
		boolean flag = false;
		boolean isAc = false;
		EntryGrid grid = (EntryGrid) view.getControl("entries");
		int size = this.getPageSize(entyDyns, grid);
		for (int i = 0; i < size; i++) {
			DynamicObject dyn = (DynamicObject) entyDyns.get(i);
			// The non-zero side wins: debit 0 and credit 250 give 250, and debit 100 with credit 0
			// gives 100.
			if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
				model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
			} else {
				model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
			}
			DynamicObject account = dyn.getDynamicObject("account");
			// A row with a currency account locks only the rate, and only when isEqLocalCur holds
			// for that row. A row with no account or a "nocurrency" account locks both rate and
			// currency.
			if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
				flag = true;
				if (this.isEqLocalCur(i)) {
					view.setEnable(Boolean.valueOf(false), i, new String[] { "localrate" });
				}
			} else {
				view.setEnable(Boolean.valueOf(false), i, new String[] { "localrate", "currency" });
			}
			if (account != null) {
				// Business number and expiry date stay editable only on rows whose account has
				// accheck set.
				if (!account.getBoolean("accheck")) {
					view.setEnable(Boolean.valueOf(false), i, new String[] { "businessnum", "expiredate" });
				} else
					isAc = true;
			}
		}
		if (flag) {
			// Source type 2 passes the three rate columns without oriamount; every other source
			// also includes oriamount.
			if (model.getValue("sourcetype").equals("2")) {
				this.visibleAndWidth(true, 4, new String[] { "localrate", "currency", "ratetype" });
			} else {
				this.visibleAndWidth(true, 1, new String[] { "oriamount", "localrate", "currency", "ratetype" });
			}
		} else
			this.visibleAndWidth(false, 2, new String[] { "oriamount", "localrate", "currency", "ratetype" });
		if (isAc) {
			this.visibleAndWidth(true, 5, new String[] { "businessnum", "expiredate" });
		} else {
			// Unlike the row-data overload, this one also hides the business number and expiry
			// date columns when no row needs them.
			getView().setVisible(false, new String[] { "businessnum", "expiredate" });
		}
	}

	/**
	 * Applies the same column rules to a batch of rows from an event, using each row's own index.
	 * rowdata.get(0) is reached only after some row has set flag, so the list is not empty there.
	 */
	private void initOriAMO(List<RowDataEntity> rowdata) {
		IDataModel model = this.getModel();
		boolean flag = false;
		boolean isAc = false;
		for (RowDataEntity row : rowdata) {
			DynamicObject dyn = row.getDataEntity();
			DynamicObject account = dyn.getDynamicObject("account");
			int rowIndex = row.getRowIndex();
			if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
				flag = true;
				if (this.isEqLocalCur(rowIndex)) {
					getView().setEnable(Boolean.valueOf(false), row.getRowIndex(), new String[] { "localrate" });
				}
			} else {
				getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "localrate", "currency" });
			}
			if (account != null) {
				if (!account.getBoolean("accheck")) {
					getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "businessnum", "expiredate" });
				} else
					isAc = true;
			}
		}
		if (flag) {
			if (model.getValue("sourcetype").equals("2")) {
				this.visibleAndWidth(true, 4, new String[] { "localrate", "currency", "ratetype" });
			} else {
				this.visibleAndWidth(true, 1, new String[] { "oriamount", "localrate", "currency", "ratetype" });
				IDataEntityProperty oriAmtProp = rowdata.get(0).getDataEntity().getDataEntityType().getProperties()
						.get("oriamount");
				for (RowDataEntity row : rowdata) {
					DynamicObject entryDyn = row.getDataEntity();
					// Here oriamount is the sum of both sides rather than the non-zero one: debit
					// 100 and credit 0 give 100.
					oriAmtProp.setValue(entryDyn,
							entryDyn.getBigDecimal("debitori").add(entryDyn.getBigDecimal("creditori")));
					// Clearing the changed flag keeps this derived value from counting as a
					// business change on the entry.
					entryDyn.getDataEntityState().setBizChanged(oriAmtProp.getOrdinal(), false);
				}
			}
		} else
			this.visibleAndWidth(false, 2, new String[] { "oriamount", "localrate", "currency", "ratetype" });
		if (isAc) {
			this.visibleAndWidth(true, 5, new String[] { "businessnum", "expiredate" });
		}
	}

	/**
	 * Same non-zero-debit rule as initOriAMO, but over every entry row rather than one page, and
	 * without touching any column state.
	 */
	private void initOriAmt() {
		IDataModel model = this.getModel();
		DynamicObjectCollection entyDyns = model.getEntryEntity("entries");

		for (int i = 0; i < entyDyns.size(); i++) {
			DynamicObject dyn = (DynamicObject) entyDyns.get(i);
			if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
				model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
			} else {
				model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
			}
		}

	}

	/**
	 * Validates a new booked date and moves the voucher to the matching period. Each rejection
	 * only shows a notification and returns, leaving the period value unchanged.
	 */
	private void dealPeriod(PropertyChangedArgs e) {

		if (e.getChangeSet().length == 0) {
			return;
		}
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (newValue == null) {
			getView().showTipNotification(ResManager.loadKDString("记账日期不允许清空。", "VoucherEdit_43", "fi-gl-formplugin", new Object[0]));
			return;
		}

		String sourceType = getValueGetter().getSourceType();

		// The sourceType read above is used only to name the source in this message and in the
		// early return further down.
		if (!bookedDateCanBeChanged(getValueGetter().getPeriodDynObj(), (Date) newValue)) {
			// 判断修改后的日期是否符合期间设置
			getView().showTipNotification(
					String.format(ResManager.loadKDString("来源类型为“%1$s”的对应凭证，记账日期不支持跨期间变更，请检查配置。", "VoucherEdit_78",
							"fi-gl-formplugin", new Object[0]), VoucherSourceType.getTypeName(sourceType)));
			return;
		}
		IDataModel model = this.getModel();
		DynamicObject book = getValueGetter().getBook();
		if (book != null) {
			String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
			// More than one period can match a date; the last one in the returned collection
			// becomes the voucher's period.
			DynamicObjectCollection periodsByBookedDate = GLUtil.getPeriodByDate(
					(Date) e.getChangeSet()[0].getNewValue(), selectField, book.getLong("periodtype.id"));
			if (periodsByBookedDate == null || periodsByBookedDate.isEmpty()) {
				getView().showErrorNotification(String
						.format(ResManager.loadKDString("期间类型“%s”不存在记账日期所对应的会计期间，请先维护期间基础资料。", "VoucherEdit_44",
								"fi-gl-formplugin", new Object[0]),
								book.getDynamicObject("periodtype").getString("name")));
				return;
			}

			IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
			// Source type 1, and sources for which mechanismBookedDateEnable holds, stop here, so
			// neither the period field nor the "ids" cache is updated.
			if ("1".equals(sourceType) || mechanismBookedDateEnable(sourceType)) {
				return;
			}
			// 当前系统期间
			DynamicObject curPeriod = BusinessDataServiceHelper.loadSingle(pageCache.get("book_curperiod"),
					"bd_period", "id,number,name,isadjustperiod");
			boolean isLegalPeriod = false;
			if (curPeriod != null) {
				List<Long> openedPeriodIdList = GLUtil.getOpenPeriod(getValueGetter().getOrgId(), getValueGetter().getBookTypeId());;
				long curPeriodId = curPeriod.getLong("id");
				long periodId = ((DynamicObject) periodsByBookedDate.get(periodsByBookedDate.size() - 1)).getLong("id");
				// Scanning back from the last matching period, the date is legal if any matching
				// period is open for the org and book type, or has an id at or above the current
				// period's id.
				for (int i = periodsByBookedDate.size() - 1; i >= 0; i--) {
					DynamicObject periodDyn = (DynamicObject) periodsByBookedDate.get(i);
					long periodIdByDate = periodDyn.getLong("id");
					if (openedPeriodIdList.contains(periodIdByDate) || periodIdByDate >= curPeriodId) {
						isLegalPeriod = true;
						break;
					}
				}
				// An illegal date is only reported; the periods are still cached and the period is
				// still set below.
				if (!isLegalPeriod) {
					getView().showErrorNotification(ResManager.loadKDString("不能新增已结账期间凭证。", "VoucherEdit_46",
							"fi-gl-formplugin", new Object[0]));
				}
				// 缓存期间ID的集合
				this.cachePeriodId(periodsByBookedDate,
						curPeriodId == periodId && curPeriod.getBoolean("isadjustperiod"), periodId);
				// 更新期间
				model.setValue("period", periodId);
			}
		} else {
			// Without a book there is no period type to look periods up by.
			getView().showErrorNotification(ResManager
					.loadKDString("核算主体默认主账簿为空。", "VoucherEdit_47", "fi-gl-formplugin", new Object[0]));
		}
	}

	/**
	 * Decides whether the period field is editable and stores the choosable period ids in page
	 * cache "ids". The field is editable only when the date maps to more than one period and the
	 * chosen period is not the current adjustment period. The source must also not be 1, c or a
	 * mechanism-booked source.
	 */
	private void cachePeriodId(DynamicObjectCollection curPeriod, boolean curIsAdjust, long periodIdOnEdit) {
		// 如果系统期间是调整期，期间不允许修改
		String sourceType = getValueGetter().getSourceType();
		boolean enable = curPeriod.size() > 1 && !curIsAdjust && !"1".equals(sourceType)
				&& !"c".equals(sourceType) && !mechanismBookedDateEnable(sourceType);
		getView().setEnable(enable, new String[] { "period" });
		StringBuilder sb = new StringBuilder();
		if (enable) {
			for (DynamicObject dyn : curPeriod) {
				sb.append(dyn.getString("id"));
				sb.append(",");
			}
		} else {
			// Example: matching periods 11 and 12 with the field editable give "11,12,"; otherwise
			// only the chosen id is stored, e.g. "12".
			sb.append(periodIdOnEdit);
		}
		// updateCheckBars disables period when this string splits into one id. "11,12," splits
		// into two ids because String.split drops the trailing empty string.
		getPageCache().put("ids", sb.toString());
	}

	/**
	 * Writes an entered amount back to the row: the direction from entryDC, rate 1, and the value
	 * in both the needSave field and oriamount. For 500 entered, the row gets localrate 1,
	 * needSave 500 and oriamount 500. A cleared value changes nothing.
	 */
	private void dealEntryAmount(ChangeData[] data, String needSave, String entryDC) {// 处理分录以外币修改本位币
		IDataModel m = this.getModel();
		BigDecimal newV = (BigDecimal) data[0].getNewValue();
		if (newV == null) {
			return;
		}
		int rowInt = data[0].getRowIndex();
		m.setValue("entrydc", entryDC, rowInt);
		m.setValue("localrate", new BigDecimal("1"), rowInt);
		m.setValue(needSave, newV, rowInt);
		m.setValue("oriamount", newV, rowInt);
	}

	/**
	 * Refreshes toolbar and field states. checkStatus "c" counts as checked and "b" as unchecked;
	 * submit shows only when unchecked and the status is A or B, and markerror only when the
	 * status is B.
	 */
	private void updateCheckBars(String checkStatus, boolean audited) {

		String status = getValueGetter().getStatus();
		boolean checked = "c".equals(checkStatus);
		boolean submitted = "B".equalsIgnoreCase(status);

		this.getView().setVisible(Boolean.valueOf(submitted), new String[] { "markerror" });
		this.getView().setVisible(Boolean
				.valueOf(!checked && ("A".equalsIgnoreCase(status) || submitted)),
				new String[] { "bar_submit" });

		IDataModel model = this.getModel();

		boolean unCheck = "b".equals(checkStatus);

		this.getView()
				.setVisible(Boolean.valueOf(!checked),
						new String[] { "entryadd", "entrydel", "entryin", "entryup", "entrydown", "copyline",
								"fillentry" });

		this.getView().setVisible(Boolean.valueOf(audited), new String[] { "bar_unaudit" });
		this.getView().setVisible(Boolean.valueOf(!audited), new String[] { "bar_audit" });

		boolean post = getVoucherEditView().getValueGetter().isPost();
		this.getView().setVisible(Boolean.valueOf(checked && !post), new String[] { "bar_uncheck" });
		this.getView().setVisible(Boolean.valueOf(unCheck), new String[] { "bar_check" });

		// For source type c, period, bookeddate and vouchertype are left out of this lock and keep
		// their current enable state.
		if ("c".equals(model.getValue("sourcetype"))) {
			this.getView().setEnable(Boolean.valueOf(!checked),
					new String[] { "bizdate", "attachment", "org", "booktype", "maincf", "entries" });
		} else {
			this.getView().setEnable(Boolean.valueOf(!checked),
					new String[] { "period", "bizdate", "bookeddate", "attachment", "org", "booktype",
							"vouchertype", "maincf", "entries" });
		}

		// suppcf is editable only while unchecked, not supplementary-adjusted, and with a maincf
		// value.
		this.getView()
				.setEnable(Boolean.valueOf(
						!checked && !VoucherUtil.isSuppAdjusted(model) && model.getValue("maincf") != null),
						new String[] { "suppcf" });

		getCacheManager().removeCache("entryRowClick");

		// The entryRowClick cache is removed just above, before this click is re-fired on the
		// current row.
		entryRowClick(new RowClickEvent(getControl("entries"), model.getEntryCurrentRowIndex("entries")));

		// Runs after the enable block above, so a single cached period id overrides it and keeps
		// period locked.
		String ids = getPageCache().get("ids");// 可更改的期间
		if (ids != null && ids.split(",").length == 1) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "period" });
		}
		this.getView().setVisible(Boolean.valueOf(!audited && !checked), new String[] { "bar_del" });
	}

	/**
	 * Controls are found by suffixing the field key: key k uses kname, kcount, kheart and karea.
	 * The area is shown only when the field holds a user, and a hidden area is never refilled.
	 */
	private void updateUserInfo(String key, boolean hide) {
		if (hide) {
			getView().setVisible(false, new String[] { key + "area" });
		} else {
			IDataModel model = getModel();
			DynamicObject user = (DynamicObject) model.getValue(key);
			if (user != null) {
				String modify = key + "name";
				String countKey = key + "count";
				String imageKey = key + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = this.getControl(modify);
				u.setText(value);
				long userId = user.getLong("id");
				// The like count is read for this one user; initUserInfo fetches counts for all
				// users in a single call instead.
				int heartCount = GLFabulousOperation.getFabulousOne(userId, null, false, true);

				setDefaultHeart(user.getLong("id"), heartCount, countKey, imageKey);

				getView().setVisible(true, new String[] { key + "area" });
			}
		}
	}

	/**
	 * Hides every user area first, then loads all referenced users and their like counts in one
	 * call each. It shows areas only for users found in the cache, and a missing count becomes 0.
	 */
	private void initUserInfo() {
		this.getView().setVisible(false,
				Voucher.ALL_USER.stream().map(prop -> prop + "area").toArray(String[]::new));
		Map<String, Long> userProp2UserId = Voucher.ALL_USER.stream()
				.filter(userProp -> getModel().getValue(userProp) != null)
				.collect(Collectors.toMap(userProp -> userProp, userProp -> getModel().getDataEntity().getLong(userProp + "_id")));
		Collection<Long> userIds = userProp2UserId.values();
		Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache(userIds.toArray(), "bos_user");
		Map<Long, Integer> fabulousCount = GLFabulousOperation.getFabulous(userIds, null, false, true);
		userProp2UserId.forEach((userProp, userId) -> {
			DynamicObject user = users.get(userId);
			if (user != null) {
				String modify = userProp + "name";
				String countKey = userProp + "count";
				String imageKey = userProp + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = this.getControl(modify);
				u.setText(value);
				int heartCount = fabulousCount.get(userId) == null ? 0 : fabulousCount.get(userId);
				setDefaultHeart(userId, heartCount, countKey, imageKey);
				getView().setVisible(true, new String[] { userProp + "area" });
				// 刷新信息显示区域
				getView().updateView(userProp + "area");
			}
		});
	}

	/***
	 * 设置点赞数量和图标
	 */
	private void setDefaultHeart(long id, int heartCount, String countKey, String heartKey) {
		// 点赞
		Label count = this.getControl(countKey);
		// An id of 0 shows a zero count regardless of heartCount.
		if (id != 0) {
			count.setText(heartCount + "");
		} else {
			count.setText("0");
		}
		// The praised icon is set only when isThumbUp returns false; otherwise the image keeps its
		// current URL.
		if (!GLFabulousOperation.isThumbUp(id, "gl_voucher")) {
			Image img = this.getControl(heartKey);
			img.setUrl("/icons/pc/state/praised.png");
		}
	}

	/***
	 * 点赞
	 */
	private void dealHeart(String key) {
		// The user field is the heart control key with "heart" removed, so kheart maps to field k.
		String userKey = key.replace("heart", "");
		DynamicObject u = (DynamicObject) getModel().getValue(userKey);
		if (u != null) {
			long id = u.getLong("id");
			// A like is created only when isCanThumbUp allows it; the count is then reread so the
			// label shows the stored total.
			if (GLFabulousOperation.isCanThumbUp(id, "gl_voucher")) {
				GLFabulousOperation.createFabulous(id, "gl_voucher");
				// 获取点赞数量
				int heartCount = GLFabulousOperation.getFabulousOne(id, null, false, true);
				setDefaultHeart(id, heartCount, userKey + "count", key);
			}
		}
	}
}
