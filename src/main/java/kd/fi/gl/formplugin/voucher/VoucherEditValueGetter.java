/*
 * Reads and writes the fields of a voucher being edited, going straight through the form's
 * IDataModel each time instead of holding copies, so every call sees the current edit state.
 * Header getters read top-level fields, and row getters read the "entries" grid by row index
 * through getEntryValue. Numeric getters turn empty fields into BigDecimal.ZERO or 0, so callers
 * can do arithmetic without null checks. Exchange-rate helpers combine model values with voucher
 * options and rate services to choose the date, table and precision used for a row.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.vo.voucher.IVoucherModel;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.ContextUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 编辑上取值
 *
 */
@SdkDeprecated()
public class VoucherEditValueGetter implements IVoucherModel {

    /**
     * The only state here: every getter and setter reads or writes through this model, so values
     * are never cached and changes made elsewhere in the form show up on the next call.
     */
    protected final IDataModel voucherEditModel;

    /**
     * Rejecting null here makes a missing model fail at construction, not on the first getter
     * call.
     */
    protected VoucherEditValueGetter(IDataModel voucherEditModel) {
        Objects.requireNonNull(voucherEditModel);
        this.voucherEditModel = voucherEditModel;
    }


    public long getId() {
        // The cast unboxes the stored value, so an empty "id" field throws NullPointerException
        // here rather than returning 0.
        return (long)voucherEditModel.getValue("id");
    }

    public long getOrgId() {
        return (Long)voucherEditModel.getValue(Voucher.id_("org"));
    }

    public long getBookTypeId() {
        return (long)voucherEditModel.getValue(Voucher.id_("booktype"));
    }

    /**
     * Alias of getBookDate; both read the "bookeddate" field.
     */
    public Date getBookedDate() {
        return getBookDate();
    }

    public long getPeriodId() {
        return (long)voucherEditModel.getValue(Voucher.id_("period"));
    }

    protected DynamicObject getPeriodDynObj() {
        return (DynamicObject)voucherEditModel.getValue("period");
    }

    public long getAccountTableId() {
        // Needs org, book type and period all set, since each is unboxed from the model before the
        // lookup.
        return AccSysUtil.getCurPeriodAccountTableId(getOrgId(), getBookTypeId(), getPeriodId());
    }

    public DynamicObject getBook() {
        return (DynamicObject)voucherEditModel.getValue("book");
    }

    public DynamicObject getExRateTable() {
        // Assumes a book is set; getExchangeRateTableID is the variant that returns 0 when the
        // book or its rate table is missing.
        return getBook().getDynamicObject("exratetable");
    }

    public Date getBookDate() {
        return (Date)voucherEditModel.getValue("bookeddate");
    }

    public Date getBizDate() {
        return (Date)voucherEditModel.getValue("bizdate");
    }

    public void setBizDate(Date bizDate) {
        voucherEditModel.setValue("bizdate", bizDate);
    }

    public long getLocalCurId() {
        // Unboxes getLocalCurrencyID, so it yields 0 when no local currency is set.
        return getLocalCurrencyID();
    }

    public String getStatus() {
        return (String)voucherEditModel.getValue("billstatus");
    }

    protected String getCheckStatus() {
        return (String)voucherEditModel.getValue("ischeck");
    }

    protected String getVoucherBillNo() {
        return (String)voucherEditModel.getValue("billno");
    }


    /**
     * Kept only as an alias that delegates to getLocalCurrency.
     */
    @Deprecated
    protected DynamicObject getLoaclCurrency() {
        return getLocalCurrency();
    }

    public DynamicObject getLocalCurrency() {
        return (DynamicObject)voucherEditModel.getValue("localcur");
    }

    public int getLocalCurrencyAmountPrecision() {
        DynamicObject localCurrencyDyo;
        // Falls back to 0 decimal places when the voucher has no local currency yet.
        return (localCurrencyDyo = getLocalCurrency()) == null ? 0 : localCurrencyDyo.getInt("amtprecision");
    }

    public Long getLocalCurrencyID() {
        DynamicObject localCurrencyDyo;
        return (localCurrencyDyo = getLocalCurrency()) == null ? 0L : localCurrencyDyo.getLong("id");
    }

    /**
     * Comes from the login context, not from the voucher model.
     */
    protected long getSystemUserId() {
        return ContextUtil.getUserId();
    }

    protected String getMainStatus() {
        return (String)voucherEditModel.getValue("mainstatus");
    }

    protected String getSuppStatus() {
        return (String)voucherEditModel.getValue("suppstatus");
    }

    public String getSourceType() {
        return (String)voucherEditModel.getValue("sourcetype");
    }

    protected boolean isReverse() {
        // The Boolean cast is unboxed, so these flag getters throw NullPointerException if the
        // field is empty.
        return (Boolean)voucherEditModel.getValue("isreverse");
    }

    protected boolean isPost() {
        return (Boolean)voucherEditModel.getValue("ispost");
    }

    protected boolean hasReverse() {
        return (Boolean)voucherEditModel.getValue("hasreverse");
    }

    protected BigDecimal getCashUnused() {
        // These header cash and profit-loss amount getters all turn an empty field into ZERO, so
        // sums over them never meet null.
        BigDecimal cashUnused = (BigDecimal)voucherEditModel.getValue("cashunused");
        return cashUnused == null ? BigDecimal.ZERO : cashUnused;
    }

    protected BigDecimal getPlUnused() {
        BigDecimal plUnused = (BigDecimal)voucherEditModel.getValue("plunused");
        return plUnused == null ? BigDecimal.ZERO : plUnused;
    }

    protected BigDecimal getCashTotal() {
        BigDecimal cashUnused = (BigDecimal)voucherEditModel.getValue("cashtotal");
        return cashUnused == null ? BigDecimal.ZERO : cashUnused;
    }

    protected BigDecimal getPlTotal() {
        BigDecimal plUnused = (BigDecimal)voucherEditModel.getValue("pltotal");
        return plUnused == null ? BigDecimal.ZERO : plUnused;
    }

    protected BigDecimal getOriCashUnused() {
        BigDecimal cashUnused = (BigDecimal)voucherEditModel.getValue("oricashunused");
        return cashUnused == null ? BigDecimal.ZERO : cashUnused;
    }

    protected BigDecimal getOriPlUnused() {
        BigDecimal plUnused = (BigDecimal)voucherEditModel.getValue("oriplunused");
        return plUnused == null ? BigDecimal.ZERO : plUnused;
    }

    protected BigDecimal getOriCashTotal() {
        BigDecimal cashUnused = (BigDecimal)voucherEditModel.getValue("oricashtotal");
        return cashUnused == null ? BigDecimal.ZERO : cashUnused;
    }

    protected BigDecimal getOriPlTotal() {
        BigDecimal plUnused = (BigDecimal)voucherEditModel.getValue("oripltotal");
        return plUnused == null ? BigDecimal.ZERO : plUnused;
    }

    /**
     * Walks book, then exratetable, returning 0 at the first missing link. For example, a book
     * with no rate table gives 0L, not an exception.
     */
    public Long getExchangeRateTableID() {
        DynamicObject book = getBook();
        if (book == null) {
            return 0L;
        } else {
            DynamicObject tableDyo = book.getDynamicObject("exratetable");
            return tableDyo == null ? 0L : tableDyo.getLong("id");
        }
    }

    public Date getExRateCtrlDate() {
        // Returns the header business date when the org/user option for rate control by business
        // date is on; otherwise returns the booked date.
        return VoucherEditArgHelper.isBizDateCtrlRate(this.getOrgId(), ContextUtil.getUserId()) ? this.getBizDate() : this.getBookDate();
    }

    public int getEntriesCurrentRowIndex() {
        // Index of the row currently selected in the "entries" grid, for callers that act on the
        // selected row.
        return voucherEditModel.getEntryCurrentRowIndex("entries");
    }

    public long getCurrencyId(int rowIndex) {
        return (long)voucherEditModel.getValue(Voucher.id_("currency"), rowIndex);
    }

    /**
     * A row with no currency gives 0, so rounding with the result still works on an incomplete
     * row.
     */
    public int getCurrencyAmountPrecision(int rowIndex) {
        DynamicObject currencyDyo = (DynamicObject)voucherEditModel.getValue("currency", rowIndex);
        if (currencyDyo == null) {
            return 0;
        } else {
            return currencyDyo.getInt("amtprecision");
        }
    }

    public int getCurrencyPricePrecision(int rowIndex) {
        DynamicObject currencyDyo = (DynamicObject)voucherEditModel.getValue("currency", rowIndex);
        if (currencyDyo == null) {
            return 0;
        } else {
            return currencyDyo.getInt("priceprecision");
        }
    }

    public DynamicObject getAccount(int rowIndex) {
        return (DynamicObject)getEntryValue("account", rowIndex);
    }

    protected long getAccountId(int rowIndex) {
        return (long)getEntryValue(Voucher.id_("account"), rowIndex);
    }

    protected String getDescription(int rowIndex) {
        return (String)getEntryValue("edescription", rowIndex);
    }

    protected Date getExpireDate(int rowIndex) {
        return (Date)getEntryValue("expiredate", rowIndex);
    }

    public BigDecimal getDebitLocal(int rowIndex) {
        return getEntryBigDecimalValue("debitlocal", rowIndex);
    }

    public BigDecimal getCreditLocal(int rowIndex) {
        return getEntryBigDecimalValue("creditlocal", rowIndex);
    }

    public BigDecimal getDebitOriAmt(int rowIndex) {
        return getEntryBigDecimalValue("debitori", rowIndex);
    }

    public BigDecimal getCreditOriAmt(int rowIndex) {
        return getEntryBigDecimalValue("creditori", rowIndex);
    }

    public BigDecimal getLocAmt(int rowIndex) {
        // Alias that gives the signed-side local amount chosen by getLocalAmount.
        return getLocalAmount(rowIndex);
    }

    public BigDecimal getOriAmt(int rowIndex) {
        return getOriginalAmount(rowIndex);
    }

    @Override
    public String getEntryDC(int rowIndex) {
        return (String)getEntryValue("entrydc", rowIndex);
    }

    public Date getBizDate(int rowIndex) {
        return (Date)getEntryValue("ebizdate", rowIndex);
    }

    /**
     * Uses the ratebybizdate option to choose the date. When it is on, a valid row index together
     * with entry-level business dates enabled prefers the row's "ebizdate", falling back to the
     * header business date if that is empty. A negative index, or disabled entry dates, always
     * uses the header business date. When the option is off, the booked date is used.
     */
    public Date getExRateDate(int rowIndex) {
        if ((Boolean)VoucherArgConfigServiceHelper.getArgValue(this.getOrgId(), ContextUtil.getUserId(), ArgKey.ratebybizdate)) {
            Date bizDate;
            if (rowIndex >= 0 && ((IVoucherBizDateService)GLServiceFactory.getService(IVoucherBizDateService.class)).isEntryBizDateEnabled()) {
                bizDate = this.getBizDate(rowIndex);
                if (bizDate == null) {
                    bizDate = this.getBizDate();
                }
            } else {
                bizDate = this.getBizDate();
            }

            return bizDate;
        } else {
            return this.getBookedDate();
        }
    }

    public BigDecimal getDebitLocAmt(int rowIndex) {
        return getDebitLocal(rowIndex);
    }

    public BigDecimal getCreditLocAmt(int rowIndex) {
        return getCreditLocal(rowIndex);
    }

    public BigDecimal getLocalAmount(int rowIndex) {
        // Only an entry direction of "1" (any case) picks debitlocal; any other value, including
        // null, picks creditlocal.
        return "1".equalsIgnoreCase(this.getEntryDC(rowIndex)) ? this.getDebitLocal(rowIndex) : this.getCreditLocal(rowIndex);
    }

    public BigDecimal getOriginalAmount(int rowIndex) {
        // Unlike getLocalAmount, this reads one "oriamount" field instead of choosing a debit or
        // credit column.
        BigDecimal bigDecimal = (BigDecimal)this.getEntryValue("oriamount", rowIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    public BigDecimal getExchangeRate(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal)this.getEntryValue("localrate", rowIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    public BigDecimal getQuantity(int rowIndex) {
        return this.getEntryBigDecimalValue("quantity", rowIndex);
    }

    public BigDecimal getPrice(int rowIndex) {
        return this.getEntryBigDecimalValue("price", rowIndex);
    }

    protected BigDecimal getMainCfAmount(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal)getEntryValue("maincfamount", rowIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    protected BigDecimal getMainCfOriAmount(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal)getEntryValue("maincforiamount", rowIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    protected BigDecimal getSuppCfAmount(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal)getEntryValue("suppcfamount", rowIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    protected BigDecimal getSuppCfOriAmount(int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal)getEntryValue("suppcforiamount", rowIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    protected DynamicObject getMainCfItem(int rowIndex) {
        return (DynamicObject)getEntryValue("maincfitem", rowIndex);
    }

    protected DynamicObject getSuppCfItem(int rowIndex) {
        return (DynamicObject)getEntryValue("suppcfitem", rowIndex);
    }

    protected DynamicObject getCurrency(int rowIndex) {
        return (DynamicObject)getEntryValue("currency", rowIndex);
    }

    protected DynamicObject getMeasureUnit(int rowIndex) {
        return (DynamicObject)getEntryValue("measureunit", rowIndex);
    }

    /**
     * A row with no measure unit gives 0 decimals with HALF_UP; otherwise the unit's precision and
     * its mapped rounding mode.
     */
    public Tuple<Integer, RoundingMode> getQuantityPrecision(int rowIndex) {
        DynamicObject unit;
        return (unit = getMeasureUnit(rowIndex)) == null ? Tuple.create(0, RoundingMode.HALF_UP) : Tuple.create(unit.getInt("precision"), transPrecisionProcessing(unit.getString("precisionaccount")));
    }

    /**
     * Maps "2" to DOWN, "3" to UP and anything else to HALF_UP; switching on a null string throws
     * NullPointerException, so the unit must carry a precisionaccount value.
     */
    private RoundingMode transPrecisionProcessing(String precisionAccount) {
        switch(precisionAccount) {
            case "2":
                return RoundingMode.DOWN;
            case "3":
                return RoundingMode.UP;
            default:
                return RoundingMode.HALF_UP;
        }
    }

    public RateType getRateType(int rowIndex) {
        return RateType.getRateType((String)this.getEntryValue("ratetype", rowIndex));
    }

    public int getExchangeRatePrecision(int rowIndex) {
        // Uses the header booked date, not getExRateDate, together with the row currency, local
        // currency and book rate table to look up the precision.
        return RateServiceHelper.getRatePrecision(this.getCurrencyId(rowIndex), this.getLocalCurrencyID(), this.getExchangeRateTableID(), this.getBookDate());
    }

    /**
     * Works out the side from the amounts first, then from the account. For example, debit 0 and
     * credit 50 gives "-1". With both amounts 0, an account whose accrualdirection is "credit"
     * gives "-1", and any other direction falls back to the account's "dc". With no account, the
     * stored entrydc is returned. A null accrualdirection would throw NullPointerException in the
     * switch.
     */
    public String getEntryDCForLocalAmount(int rowIndex) {
        BigDecimal debitLocal = this.getDebitLocal(rowIndex);
        if (debitLocal.signum() != 0) {
            return "1";
        } else {
            BigDecimal creditLocal = getCreditLocal(rowIndex);
            if (creditLocal.signum() != 0) {
                return "-1";
            } else {
                DynamicObject account = getAccount(rowIndex);
                if (account == null) {
                    return this.getEntryDC(rowIndex);
                } else {
                    switch(account.getString("accrualdirection")) {
                        case "debit":
                            return "1";
                        case "credit":
                            return "-1";
                        default:
                            return account.getString("dc");
                    }
                }
            }
        }
    }

    public DynamicObjectCollection getVoucherEntries() {
        // The live entry collection from the model, not a copy; changes to it affect the voucher.
        return voucherEditModel.getEntryEntity("entries");
    }

    public int getEntryCount() {
        return this.voucherEditModel.getEntryRowCount("entries");
    }

    public DynamicObject getEntryRowEntity(int rowIndex) {
        return this.voucherEditModel.getEntryRowEntity("entries", rowIndex);
    }

    public long getAssGrpId(int rowIndex) {
        return (long)this.getEntryValue(GLField.id_("assgrp"), rowIndex);
    }

    protected Map<String, Object> getAssgrpValue(int rowIndex) {
        // Returns a new empty map when the row has no assgrp. Otherwise it parses the group's
        // "value" string through FlexValueJson into field-to-value pairs.
        DynamicObject assgrpDynValue = (DynamicObject)getEntryValue("assgrp", rowIndex);
        if (assgrpDynValue == null) {
            return new HashMap<>(16);
        } else {
            FlexValueJson flexValueJson = new FlexValueJson(assgrpDynValue.getString("value"));
            return flexValueJson.getValueMap();
        }
    }

    protected Map<String, Object> getDescAssgrpValue(int rowIndex) {
        // Same parsing as getAssgrpValue, but for the "descassgrp" field.
        DynamicObject assgrpDynValue = (DynamicObject)getEntryValue("descassgrp", rowIndex);
        if (assgrpDynValue == null) {
            return new HashMap<>(16);
        } else {
            FlexValueJson flexValueJson = new FlexValueJson(assgrpDynValue.getString("value"));
            return flexValueJson.getValueMap();
        }
    }

    /**
     * Shared by the debit, credit, quantity and price getters, so all of them return ZERO, never
     * null, for an empty cell.
     */
    public BigDecimal getEntryBigDecimalValue(String key, int rowIndex) {
        BigDecimal bigDecimal = (BigDecimal)this.getEntryValue(key, rowIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    public Object getValue(String key) {
        return this.voucherEditModel.getValue(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject)this.voucherEditModel.getValue(key);
    }

    /**
     * Every row read in this class goes through here; rowIndex must be a valid row of the
     * "entries" grid.
     */
    public Object getEntryValue(String key, int rowIndex) {
        return this.voucherEditModel.getValue(key, rowIndex);
    }

    public boolean isBudget() {
        // False when no book is set; getBook is read twice, both times from the model.
        return this.getBook() != null && this.getBook().getBoolean("isbudget");
    }

    /**
     * Header write; the value goes straight into the model with no conversion.
     */
    public void setValue(String key, Object value) {
        this.voucherEditModel.setValue(key, value);
    }

    /**
     * Row-level write into the given row, the counterpart of getEntryValue.
     */
    public void setValue(String key, Object value, int rowIndex) {
        this.voucherEditModel.setValue(key, value, rowIndex);
    }
}
