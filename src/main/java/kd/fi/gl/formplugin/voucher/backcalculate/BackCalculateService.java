/*
 * Recomputes one amount of an entry row after another changes. An original amount or rate change
 * sets the local amount on the entry's side, and a local amount change on a foreign-currency row
 * sets the original amount back. Writes go through set, which checks and updates the ignore set.
 */
package kd.fi.gl.formplugin.voucher.backcalculate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;

/**
 * 回算：分录原币或汇率改变后，其方向的本位币金额为原币按汇率（报价方式）折算的金额；外币分录本位币金额改变后，原币随之回算。
 * 本次请求中屏蔽的字段（BackCalculateIgnoreService）不回算。
 */
public class BackCalculateService {

    public static void calculate(IDataModel model, String field, int row, Object newValue) {
        // Typing a local amount marks both local fields of the row as ignored before anything
        // else.
        boolean local = "debitlocal".equals(field) || "creditlocal".equals(field);
        if (local) {
            // 录入的本位币金额不再被原币回算
            BackCalculateIgnoreService.setIgnore(row, "debitlocal");
            BackCalculateIgnoreService.setIgnore(row, "creditlocal");
        }
        BigDecimal rate = amount(model.getValue("localrate", row));
        DynamicObject localCur = (DynamicObject) model.getValue("localcur");
        DynamicObject currency = (DynamicObject) model.getValue("currency", row);
        // Nothing is recomputed without a nonzero rate, a local currency and an entry currency; a
        // missing rate counts as zero.
        if (rate.signum() == 0 || localCur == null || currency == null) {
            return;
        }
        IRateCalculator calculator = RateType.getRateType((String) model.getValue("ratetype", row)).getRateCalculator();
        if ("oriamount".equals(field) || "localrate".equals(field)) {
            // Entry direction -1 writes the credit local amount; any other value writes the debit
            // one.
            String target = "-1".equals(model.getValue("entrydc", row)) ? "creditlocal" : "debitlocal";
            // The local currency's amount precision sets the rounding; how the rate is applied
            // follows the entry's rate type.
            BigDecimal value = calculator.calLocAmount(rate, amount(model.getValue("oriamount", row)), localCur.getInt("amtprecision"));
            set(model, target, row, value, "oriamount");
        } else if (local && currency.getLong("id") != localCur.getLong("id")) {
            // 清零一方时按另一方
            BigDecimal value = amount(newValue).signum() != 0 ? amount(newValue)
                : amount(model.getValue("debitlocal".equals(field) ? "creditlocal" : "debitlocal", row));
            set(model, "oriamount", row, calculator.calOriAmount(rate, value, currency.getInt("amtprecision")), null);
        }
    }

    private static void set(IDataModel model, String target, int row, BigDecimal value, String keep) {
        // A write is skipped when the target is ignored for this row or already holds an equal
        // value by compareTo, so 1.0 and 1.00 count as equal.
        if (BackCalculateIgnoreService.isIgnored(row, target) || value.compareTo(amount(model.getValue(target, row))) == 0) {
            return;
        }
        // Marking the source field ignored first makes any later write to that field in this
        // request skip.
        if (keep != null) {
            BackCalculateIgnoreService.setIgnore(row, keep);
        }
        model.setValue(target, value, row);
    }

    private static BigDecimal amount(Object value) {
        // Null reads as zero; any non-null value must already be a BigDecimal.
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }
}
