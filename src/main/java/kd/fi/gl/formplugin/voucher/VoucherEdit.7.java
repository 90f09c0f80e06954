/*
 * Drives the voucher entry grid while a voucher is being edited. It reselects a row after rows are
 * deleted and recomputes the debit total. It presets main and supplementary cash flow items for a
 * row, recording each preset in a JSON map in the page cache so the same row, account, assist
 * group and side is not preset twice. It keeps debit/credit and original-currency amounts
 * consistent when a local amount, original amount, currency or rate changes. It also enables or
 * disables the currency, rate and quantity fields.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.helper.VoucherCashFlowPresetFilterHelper;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.GLUtil;

/**
 * The listener interfaces are implemented here, but only the model and change callbacks appear in
 * this class.
 */
public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
		HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
		EntryGridBindDataListener, FlexControlMetaPreRenderListener {

	/**
	 * Supplies the cache manager in which the needPresetForSave decision is remembered for the
	 * page.
	 */
	private VoucherEditView voucherEditView;

	/**
	 * Fetches a row's exchange rate when a foreign currency is chosen and no carried-over rate can
	 * be used.
	 */
	private final VoucherEditRateManager rateManager = new VoucherEditRateManager();

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// Only deletions from the voucher entry grid need reselection and a new debit total.
		if (e.getEntryProp().getName().equals("entries")) {
			EntryGrid eg = (EntryGrid) getControl("entries");
			int[] rows = eg.getSelectRows();

			// With nothing left selected, the current-account labels are cleared and, if any row
			// remains, row 0 is selected and clicked so the row-dependent display follows a real
			// row.
			if (rows.length == 0) {
				setLabelText("curlab", "");
				setLabelText("curbal", "");
				if (CollectionUtils.isNotEmpty(getModel().getEntryEntity("entries"))) {
					eg.selectRows(0);
					eg.entryRowClick(0);
				}
			} else if (getModel().getValue("account", rows[0]) != null) {
				eg.entryRowClick(rows[0]);
			}

			// Runs after every entry deletion, whatever the selection, because removed rows change
			// the total.
			caclSumDebitLocalAmt();
		}
	}

	/**
	 * Memoises the decision as the string "true" or "false" under a key that ignores the
	 * arguments. The first call decides for the whole page, and later calls with another source
	 * type or bill type get the cached answer.
	 */
	private boolean needPresetForSave(String sourceType, String sourceBillType) {
		String needPresetCache = this.voucherEditView.getCacheManager().get("needPresetForSave");
		if (needPresetCache == null) {
			boolean needPreset = callNeedPresetForSave(sourceType, sourceBillType);
			this.voucherEditView.getCacheManager().set("needPresetForSave", String.valueOf(needPreset));
			return needPreset;
		}
		return Boolean.valueOf(needPresetCache).booleanValue();
	}

	/**
	 * The protected wrappers below delegate to static helpers so that a subclass can override the
	 * check.
	 */
	protected boolean callNeedPresetForSave(String sourceType, String sourceBillType) {
		return VoucherCashFlowPresetFilterHelper.needPresetForSave(sourceType, sourceBillType);
	}

	protected boolean callIsPLAcct(DynamicObject acct) {
		return GLUtil.isPLAcct(acct);
	}

	protected boolean callIsCashAcct(DynamicObject acct) {
		return GLUtil.isCashAcct(acct);
	}

	/**
	 * Order: check the page-level decision, the row's preset option, and whether this
	 * row/account/assist group/side was already handled. Then look up items, write them, and
	 * record the preset. Any early return before the last step leaves nothing recorded, so the row
	 * is tried again on the next call.
	 */
	private void presetCashFlowItem(IDataModel m, int index, String amtfield) {
		String sourceType = (String) m.getValue("sourcetype");
		DynamicObject sourceBillTypeObj = (DynamicObject) m
				.getValue("sourcebilltype");
		// A missing source bill type is passed on as an empty number.
		String sourceBillType = (sourceBillTypeObj != null) ? sourceBillTypeObj.getString("number")
				: "";
		boolean needPresetCache = needPresetForSave(sourceType, sourceBillType);
		if (!needPresetCache) {
			return;
		}

		VoucherEditCashFlowStatusManager.CashFlowPresetOption cashFlowPresetOption = getService(
				VoucherEditCashFlowStatusManager.class).calcCashFlowPresetOption(index);
		if (VoucherEditCashFlowStatusManager.CashFlowPresetOption.NONE == cashFlowPresetOption) {
			return;
		}

		// Unboxes the row's assist group id, so the row must hold one.
		long assgrpId = ((Long) m.getValue("assgrp_id", index)).longValue();

		DynamicObject account = (DynamicObject) m.getValue("account", index);

		// skip rows whose account, assist group and amount side were already preset
		if (!firstPreset(String.valueOf(index), account.getLong("id"), amtfield, assgrpId)) {
			return;
		}
		// Two lookup keys share account, assist group and side: item type "1" for the main item
		// and "3" for the supplementary one. The side is "1" for debitlocal and "-1" for anything
		// else.
		List<PresetCashFlowItemParam> list = new ArrayList<>(2);
		PresetCashFlowItemParam param = new PresetCashFlowItemParam();
		param.setAcctLongnumber(account.getString("longnumber"));
		param.setAssgrp(Long.valueOf(assgrpId));
		String dc = amtfield.equals("debitlocal") ? "1" : "-1";
		param.setDc(dc);
		param.setItemType("1");
		param.setAcctId(Long.valueOf(account.getLong("id")));
		list.add(param);

		PresetCashFlowItemParam param2 = new PresetCashFlowItemParam();
		param2.setAcctLongnumber(account.getString("longnumber"));
		param2.setAssgrp(Long.valueOf(assgrpId));
		param2.setDc(dc);
		param2.setItemType("3");
		param2.setAcctId(Long.valueOf(account.getLong("id")));
		list.add(param2);

		// One batch lookup by org, account table and period; the results are read back with the
		// same two param instances used as keys.
		Map<PresetCashFlowItemParam, Long> itemIds = PresetCashItemUtil.batchGetCashFlowItemIds(list,
				((DynamicObject) m.getValue("org")).getLong("id"), account.getLong("accounttable_id"),
				getValueGetter().getPeriodId());

		if (!itemIds.isEmpty()) {
			int selIndex = m.getEntryCurrentRowIndex("entries");
			Long mainItem = (Long) itemIds.get(param);
			Long supItem = (Long) itemIds.get(param2);
			if (cashFlowPresetOption.getCanPresetMainCfItem()) {
				if (mainItem != null && mainItem.longValue() != 0L) {

					// For the row under the cursor only the header field is set. Amounts are
					// computed directly only for other rows.
					if (selIndex == index) {
						m.setValue("maincf", mainItem);
					} else {
						m.setValue("maincfitem", mainItem, index);
						DynamicObject maincf = (DynamicObject) m.getValue("maincfitem", index);
						// cof flips the sign for an "o" direction item: credit 0, debit 100 gives
						// (0-100)*-1 = 100, otherwise -100.
						BigDecimal cof = BigDecimal.ONE;
						if ("o".equals(maincf.getString("direction"))) {
							cof = cof.negate();
						}
						BigDecimal maincfamt = ((BigDecimal) m.getValue("creditlocal", index))
								.subtract((BigDecimal) m.getValue("debitlocal", index)).multiply(cof);
						m.setValue("maincfamount", maincfamt, index);

						setCFOriFSValue(m, "maincforiamount", index, cof);
					}
				}
				// The supplementary item is written only when the row has a main item that the
				// option's predicate accepts and the lookup returned a non-zero id.
				if (m.getValue("maincfitem", index) != null
						&& cashFlowPresetOption.getCanPreSetSuppCfItem()
								.test((DynamicObject) m.getValue("maincfitem", index))
						&& supItem != null && supItem.longValue() != 0L) {
					if (selIndex == index) {
						m.setValue("suppcf", supItem);
					} else {
						m.setValue("suppcfitem", supItem, index);
						BigDecimal suppamt = ((BigDecimal) m.getValue("creditlocal", index))
								.subtract((BigDecimal) m.getValue("debitlocal", index));

						// For a profit-and-loss account the sign is flipped: credit 50, debit 0
						// gives -50 instead of 50.
						BigDecimal cof = BigDecimal.ONE;
						if (GLUtil.isPLAcct(account)) {
							cof = cof.negate();
						}

						suppamt = suppamt.multiply(cof);
						m.setValue("suppcfamount", suppamt, index);
						setCFOriFSValue(m, "suppcforiamount", index, cof);
					}
				}
			} else if (cashFlowPresetOption.getCanPreSetSuppCfItem().test(null) && supItem != null
					&& supItem.longValue() != 0L) {
				if (selIndex == index) {
					m.setValue("suppcf", supItem);
				} else {
					m.setValue("suppcfitem", supItem, index);
					BigDecimal suppamt = ((BigDecimal) m.getValue("creditlocal", index))
							.subtract((BigDecimal) m.getValue("debitlocal", index));

					m.setValue("suppcfamount", suppamt, index);
					setCFOriFSValue(m, "suppcforiamount", index, BigDecimal.ONE);
				}
			}
		}

		// Recorded even when the lookup found nothing, so an unchanged row is not looked up again.
		cachePresetInfo(String.valueOf(index), account.getLong("id"), amtfield, assgrpId);
	}

	/**
	 * Passes cof negated to the original-currency manager, so cof 1 arrives as -1 and an "o"
	 * direction as 1, then writes the result to the given field of the row.
	 */
	private void setCFOriFSValue(IDataModel model, String fieldKey, int index, BigDecimal cof) {

		VoucherCashFlowOriManager voucherCashFlowOriManager = getService(VoucherCashFlowOriManager.class);
		BigDecimal cfOriAmt = voucherCashFlowOriManager.getOriDrSubCr(index, cof.negate());
		voucherCashFlowOriManager.setEntryCFOriValue(fieldKey, cfOriAmt, index);

	}

	/**
	 * Drops the whole map, so every row becomes eligible for presetting again.
	 */
	private void clearPresetCashInfo() {

		getPageCache().remove("presetmap");

	}

	/**
	 * Removes only the given row positions; this does nothing when no map has been cached yet.
	 */
	private void clearPresetCashInfo(int[] index) {
		String presetMap = getPageCache().get("presetmap");
		if (null == presetMap) {

			return;
		}

		Map<String, String> map = (Map) SerializationUtils.fromJsonString(presetMap, Map.class);
		for (int i : index) {
			map.remove(String.valueOf(i));
		}

		getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
	}

	/**
	 * Stores "acctId-assgrpId-amtfield" under the row index, e.g. row "3" maps to
	 * "101-0-debitlocal". This replaces any earlier entry for that row.
	 */
	private void cachePresetInfo(String index, long acctId, String amtfield, long assgrpId) {
		String presetMap = getPageCache().get("presetmap");
		Map<String, String> map = null;
		if (StringUtils.isNotBlank(presetMap)) {
			map = (Map<String, String>) SerializationUtils.fromJsonString(presetMap, Map.class);
		} else {
			map = new HashMap<>();
		}
		map.put(index, acctId + "-" + assgrpId + "-" + amtfield);
		getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
	}

	/**
	 * Returns true when there is no map, no entry for the row, or a different key. Stored
	 * "101-5-debitlocal" against a current "101-5-creditlocal" returns true; the comparison
	 * ignores case.
	 */
	private boolean firstPreset(String index, long acctId, String amtField, long assgrpId) {
		String presetMap = getPageCache().get("presetmap");
		if (presetMap == null) {
			return true;
		}
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(presetMap, Map.class);
		if (map.get(index) == null) {
			return true;
		}
		String str = (String) map.get(index);
		String key = acctId + "-" + assgrpId + "-" + amtField;
		return !str.equalsIgnoreCase(key);
	}

	/**
	 * Replaces every row with a blank one while keeping the row count (8 when the grid is empty),
	 * then refreshes the cash flow panel for the current row.
	 */
	private void resetEntries() {
		IDataModel m = getModel();
		DynamicObjectCollection col = m.getEntryEntity("entries");
		int size = col.isEmpty() ? 8 : col.size();
		m.deleteEntryData("entries");
		m.batchCreateNewEntryRow("entries", size);

		((VoucherEditCashFlowPanelManager) getService(VoucherEditCashFlowPanelManager.class))
				.updatePanelForCurrentRow();
	}

	/**
	 * Quantity fields are shown when at least one row's account has isqty set.
	 */
	private void setVisiblePQM() {
		IDataModel m = getModel();
		boolean isShow = false;
		DynamicObjectCollection collection = m.getEntryEntity("entries");
		for (DynamicObject dyo : collection) {
			if (dyo.getDynamicObject("account") == null) {
				continue;
			}
			if (dyo.getDynamicObject("account").getBoolean("isqty")) {
				isShow = true;
				break;
			}
		}
		// Vouchers with source type "2" always hide the quantity fields, whatever their accounts
		// are.
		if (!m.getValue("sourcetype").equals("2")) {
			getView().setVisible(Boolean.valueOf(isShow),
					new String[] { "measureunit", "price", "quantity" });
		} else {
			getView().setVisible(Boolean.valueOf(false),
					new String[] { "measureunit", "price", "quantity" });
		}
	}

	private void changedLinkDeal(String sel, ChangeData[] data) {
		OperationStatus operationStatus = getView().getFormShowParameter().getStatus();

		DynamicObject sourceBillType = (DynamicObject) getModel().getValue("sourcebilltype");
		DynamicObject adjustRate = sourceBillType == null ? null : sourceBillType.getDynamicObject("bizappid");
		// no linked amount handling in view mode or for exchange rate adjustment vouchers
		if (OperationStatus.VIEW.getValue() == operationStatus.getValue()
				|| (adjustRate != null && "gl_adjustexchangerate".equals(adjustRate.getDataEntityType().getName()))) {

			return;
		}

		// Only changes to these five fields relink amounts; any other field falls through to the
		// default and does nothing.
		switch (sel) {
		case "debitlocal":
			changedDr(data);
			break;
		case "creditlocal":
			changedCr(data);
			break;
		case "oriamount":
			changedOri(data);
			break;
		case "currency":
			changedCurrency(data);
			break;
		case "localrate":
			changedRate(data);
			break;
		default:
			break;

		}
	}

	/**
	 * A non-zero debit makes the row a debit row: credit local is zeroed, the original amount
	 * moves to debitori and entrydc becomes "1". A zero or null debit moves it to the credit side
	 * with entrydc "-1".
	 */
	private void changedDr(ChangeData[] data) {
		BigDecimal drLoc = (BigDecimal) data[0].getNewValue();
		IDataModel model = getModel();
		int curIndex = data[0].getRowIndex();
		if (drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0) {
			model.setValue("creditlocal", BigDecimal.ZERO, curIndex);
			model.setValue("debitori", model.getValue("oriamount", curIndex), curIndex);
			model.setValue("creditori", BigDecimal.ZERO, curIndex);
			model.setValue("entrydc", "1", curIndex);
		} else {
			model.setValue("creditori", model.getValue("oriamount", curIndex), curIndex);
			model.setValue("debitori", BigDecimal.ZERO, curIndex);
			model.setValue("entrydc", "-1", curIndex);
		}
		// In the local currency, the entry amounts are recomputed when the debit is non-zero or
		// the credit is empty or zero.
		if (isEqLocalCur(curIndex)) {
			BigDecimal crLoc = (BigDecimal) model.getValue("creditlocal", curIndex);
			if (((drLoc != null) && (drLoc.compareTo(BigDecimal.ZERO) != 0))
					|| ((crLoc == null) || (crLoc.compareTo(BigDecimal.ZERO) == 0))) {
				dealEntryAmount(data, "debitori", "1");
			}
		}
	}

	/**
	 * Unlike changedDr, a zero or null credit leaves the debit side and entrydc as they are.
	 */
	private void changedCr(ChangeData[] data) {
		BigDecimal crLoc = (BigDecimal) data[0].getNewValue();
		IDataModel model = getModel();
		int curIndex = data[0].getRowIndex();
		if ((crLoc != null) && (crLoc.compareTo(BigDecimal.ZERO) != 0)) {
			model.setValue("debitlocal", BigDecimal.ZERO, curIndex);
			model.setValue("creditori", model.getValue("oriamount", curIndex), curIndex);
			model.setValue("debitori", BigDecimal.ZERO, curIndex);
			model.setValue("entrydc", "-1", curIndex);
		}
		if (isEqLocalCur(curIndex)) {
			BigDecimal drLoc = (BigDecimal) getModel().getValue("debitlocal", curIndex);
			if (((crLoc != null) && (crLoc.compareTo(BigDecimal.ZERO) != 0)) || ((drLoc == null) || (drLoc.compareTo(BigDecimal.ZERO) == 0))) {
				dealEntryAmount(data, "creditori", "-1");
			}
		}
	}

	/**
	 * Relinks the new original amount with the row's current credit and rate.
	 */
	private void changedOri(ChangeData[] data) {
		IDataModel m = getModel();

		int rowInt = data[0].getRowIndex();
		BigDecimal crLoc = (BigDecimal) m.getValue("creditlocal", rowInt);
		BigDecimal oriAmo = (BigDecimal) data[0].getNewValue();
		BigDecimal rateVal = (BigDecimal) m.getValue("localrate", rowInt);

		dealLink(rowInt, crLoc, oriAmo, rateVal);
	}

	private void changedRate(ChangeData[] data) {
		int rowInt = data[0].getRowIndex();
		BigDecimal crLoc = (BigDecimal) getModel().getValue("creditlocal", rowInt);
		BigDecimal rateVal = (BigDecimal) data[0].getNewValue();
		int precision = getPrecision(rowInt);
		// Rounds half-up to the rate precision only when the rate has more digits than that. Since
		// dealLink reads the rate only for its sign, 0.00001 at precision 4 becomes 0.0000 and is
		// treated as a zero rate.
		if (rateVal.compareTo(rateVal.setScale(precision, 4)) != 0) {
			rateVal = rateVal.setScale(precision, 4);
		}
		BigDecimal oriAmo = (BigDecimal) getModel().getValue("oriamount", rowInt);

		dealLink(rowInt, crLoc, oriAmo, rateVal);
	}

	/*
	 * For a foreign currency the rate is editable and taken from the previous row when the rate
	 * is carried over and non-zero, otherwise fetched; for the local currency the rate is fixed at 1.
	 */
	private void changedCurrency(ChangeData[] data) {
		int rowIndex = data[0].getRowIndex();
		BigDecimal rateBig;
		if (!isEqLocalCur(rowIndex)) {
			// A foreign currency shows the currency columns and makes this row's rate editable.
			visibleAndWidth(true, 1,
					new String[] { "currency", "oriamount", "localrate", "ratetype" });
			getView().setEnable(Boolean.valueOf(true),
					rowIndex, new String[] { "localrate" });
			boolean isAutoFill = getVoucherEditView().isCarry("localrate");
			// The previous row's rate is carried over only for rows after the first and only when
			// it is non-zero.
			if (isAutoFill && rowIndex != 0) {
				BigDecimal preRate = (BigDecimal) getModel().getValue("localrate", rowIndex - 1);
				if (BigDecimal.ZERO.compareTo(preRate) != 0) {
					rateBig = preRate;
				} else {
					rateBig = this.rateManager.fetchRowRate(getVoucherEditView(), rowIndex);
				}
			} else {
				rateBig = this.rateManager.fetchRowRate(getVoucherEditView(), rowIndex);
			}
			getModel().setValue("localrate", rateBig, rowIndex);
		} else {
			// The local currency always has rate 1, and the rate is locked for this row.
			getModel().setValue("localrate", new BigDecimal("1"), rowIndex);
			getView().setEnable(Boolean.valueOf(false),
					rowIndex, new String[] { "localrate" });
		}
	}

	/**
	 * An account with currency accounting, meaning acctcurrency is not "nocurrency", unlocks the
	 * currency and shows the currency columns. The rate stays locked while the row is in the local
	 * currency. A null account or "nocurrency" locks both.
	 */
	private void changedAcct(ChangeData[] data) {
		DynamicObject account = (DynamicObject) data[0].getNewValue();
		int rowInt = data[0].getRowIndex();
		if ((account != null) && (!"nocurrency".equals(account.getString("acctcurrency")))) {

			getView().setEnable(Boolean.valueOf(true), rowInt, new String[] { "currency" });
			if (isEqLocalCur(rowInt)) {
				getView().setEnable(Boolean.valueOf(false),
						rowInt, new String[] { "localrate" });
			}
			visibleAndWidth(true, 1,
					new String[] { "oriamount", "localrate", "currency", "ratetype" });
		} else {
			getView().setEnable(Boolean.valueOf(false),
					rowInt, new String[] { "currency", "localrate" });
		}
	}

	/**
	 * A quantity account takes its measure unit from the account and clears price and quantity,
	 * but a reversing voucher keeps a unit that is already set. Other accounts clear all three
	 * fields.
	 */
	private void setMeasureunit(DynamicObject account, int rowInt) {
		if ((account != null) && (account.getBoolean("isqty"))) {
			if ((getValueGetter().isReverse()) && (getModel().getValue("measureunit", rowInt) != null)) {
				return;
			}
			getModel().setValue("measureunit", account.get("measureunit.id"), rowInt);
			getModel().setValue("price", null, rowInt);
			getModel().setValue("quantity", null, rowInt);
		} else {
			getModel().setValue("measureunit", null, rowInt);
			getModel().setValue("price", null, rowInt);
			getModel().setValue("quantity", null, rowInt);
		}
	}

	/**
	 * A row without a currency counts as local. A row currency with no local currency returns
	 * false; otherwise the ids are compared.
	 */
	public boolean isEqLocalCur(int rowInt) {
		DynamicObject curLoc = (DynamicObject) getModel().getValue("localcur");
		DynamicObject curreny = (DynamicObject) getModel().getValue("currency",
				rowInt);
		if (curreny == null) {
			return true;
		}
		return (curLoc != null) && (curLoc.getLong("id") == curreny.getLong("id"));
	}

	/**
	 * Decides which original-currency side holds oriAmo. rateVal is read only for its sign, and
	 * creditori and debitlocal must be non-null.
	 */
	public void dealLink(int rowInt, BigDecimal crLoc, BigDecimal oriAmo, BigDecimal rateVal) {
		BigDecimal crOri = (BigDecimal) getModel().getValue("creditori", rowInt);
		BigDecimal drLoc = (BigDecimal) getModel().getValue("debitlocal", rowInt);
		// With a zero rate the side follows debit local: non-zero puts oriAmo in debit, otherwise
		// in credit, and the other side is set to zero rather than null.
		if (rateVal.signum() == 0) {
			if (drLoc.signum() != 0) {
				getModel().setValue("debitori", oriAmo, rowInt);
				getModel().setValue("creditori", BigDecimal.ZERO, rowInt);
			} else {
				getModel().setValue("creditori", oriAmo, rowInt);
				getModel().setValue("debitori", BigDecimal.ZERO, rowInt);
			}
			return;
		}
		// Credit goes first when credit local is non-zero, or when credit ori is non-zero and
		// debit local is zero. Example: credit local 0, credit ori 20, debit local 0 and ori 100
		// gives creditori 100.
		if ((crLoc.compareTo(BigDecimal.ZERO) != 0)
				|| ((crOri.compareTo(BigDecimal.ZERO) != 0) && (drLoc.compareTo(BigDecimal.ZERO) == 0))) {
			getModel().setValue("creditori", oriAmo, rowInt);
			getModel().setValue("debitori", null, rowInt);
		} else if ((oriAmo.compareTo(BigDecimal.ZERO) != 0) && (crLoc.compareTo(BigDecimal.ZERO) == 0)
				&& (drLoc.compareTo(BigDecimal.ZERO) == 0)) {
			getModel().setValue("creditori", oriAmo, rowInt);
			getModel().setValue("debitori", null, rowInt);
		} else {
			getModel().setValue("debitori", oriAmo, rowInt);
			getModel().setValue("creditori", null, rowInt);
		}
	}

	/**
	 * Needs a book on the model. A missing exchange rate table, row currency or local currency is
	 * passed as id 0, together with the booked date.
	 */
	private int getPrecision(int rowIndex) {
		DynamicObject bookDyn = (DynamicObject) getModel().getValue("book");
		DynamicObject exrateTableDyn = bookDyn.getDynamicObject("exratetable");
		DynamicObject oriCur = (DynamicObject) getModel().getValue("currency", rowIndex);
		DynamicObject curLoc = (DynamicObject) getModel().getValue("localcur");
		return GLUtil.getRatePrecision(exrateTableDyn == null ? 0L : exrateTableDyn.getLong("id"),
				oriCur == null ? 0L : oriCur.getLong("id"), curLoc == null ? 0L : curLoc.getLong("id"),
				(Date) getModel().getValue("bookeddate"));
	}
}
