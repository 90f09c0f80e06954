/*
 * Fills the extra local-currency exchange rate and the debit and credit amounts of voucher
 * entries, either for whole vouchers through updateByEntries or for one row of an edit model
 * through updateRow. Both paths go through convert. For one configuration, convert finds the
 * book's currency and rate table and gets the rate for the booked date. It then writes the rate
 * and the rounded amounts through a setter that the caller supplies.
 */
package kd.fi.gl.business.service.voucher.mc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.gl.business.service.voucher.mc.arg.VoucherEntries;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.business.vo.voucher.wrap.DynamicVoucherWrap;

/**
 * 多本位币金额：分录原币按账簿该本位币的汇率表折算（记账日的汇率），金额按该币别精度四舍五入；
 * 账簿没有该本位币（配置中没有该账簿的币别）时不处理
 */
public class MulLocalEntryServiceImpl implements IMulLocalEntryService {

    @Override
    public void updateByEntries(List<VoucherEntries<IVoucherEntry>> voucherEntries) {
        for (VoucherEntries<IVoucherEntry> one : voucherEntries) {
            DynamicVoucherWrap voucher = one.getVoucher();
            // Configurations are looked up once per voucher for its org and book type and then
            // applied to each of its entries.
            for (MulLocalConfig config : MulLocalConfig.enabledConfigs(voucher.getOrgId(), voucher.getBookTypeId())) {
                for (IVoucherEntry entry : one.getEntries()) {
                    Object currency = entry.getValue("currency");
                    // An entry with no currency object gets id 0, which makes convert skip it.
                    long currencyId = currency instanceof DynamicObject ? ((DynamicObject) currency).getLong("id") : 0L;
                    convert(config, voucher.getOrgId(), voucher.getBookTypeId(), voucher.getBookedDate(), currencyId,
                            amount(entry.getValue("debitori")), amount(entry.getValue("creditori")), entry::setValue);
                }
            }
        }
    }

    /**
     * A null or non-BigDecimal original amount counts as zero, so that side is written as 0 at the
     * local precision.
     */
    private static BigDecimal amount(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }

    /**
     * 一行的某本位币：汇率、借方、贷方金额（账簿无该本位币或无汇率时不处理）
     */
    static void convert(MulLocalConfig config, long orgId, long bookTypeId, Date date, long currencyId, BigDecimal debitOri,
            BigDecimal creditOri, BiConsumer<String, Object> setter) {
        LocalCurrencyConfigVO vo = config.getConfig();
        // An id of 0 means the book has no currency for this configuration, and nothing is
        // written.
        long localCurrencyId = vo.getCurrencyId(orgId, bookTypeId);
        if (localCurrencyId == 0L || currencyId == 0L) {
            return;
        }
        // Converts from the entry currency to the configured local currency using the book's rate
        // table for the given date; with no rate, the entry's fields are left as they were.
        ExchangeRate rate = RateServiceHelper.getExchangeRate(currencyId, localCurrencyId, vo.getExRateTableId(orgId, bookTypeId), date);
        if (rate == null) {
            return;
        }
        DynamicObject localCurrency = BusinessDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
        // Falls back to 2 decimals when the currency record is not found.
        int precision = localCurrency == null ? 2 : localCurrency.getInt("amtprecision");
        // The rate is written as received, without rounding.
        setter.accept(config.getExRateField(), rate.getValue());
        // E.g. debit 10.05 at rate 1.5 with precision 2 gives 15.075, which HALF_UP rounds to
        // 15.08.
        setter.accept(config.getDebitField(), debitOri.multiply(rate.getValue()).setScale(precision, RoundingMode.HALF_UP));
        setter.accept(config.getCreditField(), creditOri.multiply(rate.getValue()).setScale(precision, RoundingMode.HALF_UP));
    }

    /**
     * 界面上一行分录的各本位币金额
     */
    public static void updateRow(kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel model, int rowIndex, MulLocalConfig[] configs) {
        for (MulLocalConfig config : configs) {
            // Each configuration is applied to the row, and the setter writes into that row index
            // of the model.
            convert(config, model.getOrgId(), model.getBookTypeId(), model.getBookedDate(), model.getCurrencyId(rowIndex),
                    model.getDebitOriAmt(rowIndex), model.getCreditOriAmt(rowIndex), (key, value) -> model.setValue(key, value, rowIndex));
        }
    }
}
