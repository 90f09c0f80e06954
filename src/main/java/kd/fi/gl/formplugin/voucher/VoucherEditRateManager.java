/*
 * Sets each entry's quote type (ratetype) and local rate from the rate services. Every quote-type
 * entry point funnels row indexes into updateRows. The quote type and fetchRowRate both use the
 * date from getRateCtrlDate. refreshRate applies fetchRowRate to every foreign-currency row.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证分录的汇率：分录币别对本位币的报价方式（ratetype）、取汇率的日期与汇率
 */
public class VoucherEditRateManager {

    /**
     * 各分录的报价方式
     */
    public void updateEntryRateType(VoucherEditView view) {
        // the rows loaded (a paged entry binds the others with their page)
        updateRows(view, IntStream.range(0, view.getValueGetter().getVoucherEntries().size()).boxed().collect(Collectors.toList()));
    }

    /**
     * 这些分录行的报价方式
     */
    public void updateEntryRateType(VoucherEditView view, List<RowDataEntity> rows) {
        // Only the rows being bound are passed here, which is what the paged binding path uses.
        updateRows(view, rows.stream().map(RowDataEntity::getRowIndex).collect(Collectors.toList()));
    }

    /**
     * 一行分录的报价方式
     */
    public void setRateType(int rowIndex, VoucherEditView view) {
        updateRows(view, Collections.singletonList(rowIndex));
    }

    private void updateRows(VoucherEditView view, List<Integer> rows) {
        VoucherEditValueGetter valueGetter = view.getValueGetter();
        IDataModel model = view.getVoucherEditModel();
        for (int row : rows) {
            long currencyId = valueGetter.getCurrencyId(row);
            // Rows without a currency are skipped and keep their current ratetype.
            if (currencyId == 0L) {
                continue;
            }
            // The query covers one currency per call, and the result is looked up by that same
            // currency id.
            RateType rateType = RateServiceHelper.batchGetRateType(Collections.singleton(currencyId), valueGetter.getLocalCurrencyID(),
                    getRateCtrlDate(view, row)).get(currencyId);
            // With no configured quote type, the row falls back to DIRECT.
            String value = rateType == null ? RateType.DIRECT.getStrValue() : rateType.getStrValue();
            // Writes only when the value differs, so rows that already hold the right type are not
            // written again.
            if (!value.equals(model.getValue("ratetype", row))) {
                model.setValue("ratetype", value, row);
            }
        }
    }

    /**
     * 分录取汇率的日期
     */
    public Date getRateCtrlDate(VoucherEditView view, int rowIndex) {
        return view.getValueGetter().getExRateDate(rowIndex);
    }

    /**
     * 分录币别对本位币在取汇率日期的汇率（账簿汇率表），没有时为 0
     */
    public BigDecimal fetchRowRate(VoucherEditView view, int rowIndex) {
        VoucherEditValueGetter valueGetter = view.getValueGetter();
        BigDecimal rate = GLUtil.getExchangeRate(valueGetter.getExchangeRateTableID(), valueGetter.getCurrencyId(rowIndex),
                valueGetter.getLocalCurrencyID(), getRateCtrlDate(view, rowIndex));
        // A missing rate becomes zero instead of null, so callers can write it straight into
        // localrate.
        return rate == null ? BigDecimal.ZERO : rate;
    }

    /**
     * 按新日期重取外币分录的汇率（汇率变化联动金额）
     */
    public void refreshRate(VoucherEditView view, VoucherEdit plugin) {
        VoucherEditValueGetter valueGetter = view.getValueGetter();
        for (int row = 0; row < valueGetter.getEntryCount(); row++) {
            long currencyId = valueGetter.getCurrencyId(row);
            // Rows without a currency, or in local currency, keep their rate. Each remaining row
            // is written separately through the model.
            if (currencyId != 0L && !plugin.isEqLocalCur(row)) {
                view.getVoucherEditModel().setValue("localrate", fetchRowRate(view, row), row);
            }
        }
    }
}
