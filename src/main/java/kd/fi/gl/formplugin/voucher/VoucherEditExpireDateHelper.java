/*
 * Keeps the entry expiry date tied to the account's accheck flag. handleExpireDate runs per row
 * after an account change: it enables or locks the field, and clears it or fills in a default.
 * refreshExpireDate rewrites, across all rows, the dates that a caller's predicate selects. Both
 * methods take the default from defaultDate.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Date;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 分录到期日：只有往来核算（accheck）的科目可录，默认为分录业务日期，没有时为凭证业务日期
 */
public class VoucherEditExpireDateHelper {

    /**
     * 科目改变后：往来科目可录到期日，空时取默认；其它科目清空并锁定到期日
     */
    public static void handleExpireDate(int row, DynamicObject account, IDataModel model, IFormView view) {
        boolean accheck = account != null && account.getBoolean("accheck");
        // businessnum is enabled and locked together with expiredate, but only expiredate is
        // cleared below. A null account counts as non-accheck.
        view.setEnable(accheck, row, "expiredate", "businessnum");
        if (!accheck) {
            model.setValue("expiredate", null, row);
        } else if (model.getValue("expiredate", row) == null) {
            model.setValue("expiredate", defaultDate(model, row), row);
        }
    }

    /**
     * 往来科目分录中到期日满足条件（如为空、早于业务日期）的改为默认值
     */
    public static void refreshExpireDate(VoucherEditView view, Predicate<Date> needRefresh) {
        IDataModel model = view.getVoucherEditModel();
        VoucherEditValueGetter valueGetter = view.getValueGetter();
        for (int row = 0; row < valueGetter.getEntryCount(); row++) {
            DynamicObject account = valueGetter.getAccount(row);
            // The predicate receives the row's current expiry date, which may be null. Rows whose
            // account is missing or not accheck are never touched.
            if (account != null && account.getBoolean("accheck") && needRefresh.test(valueGetter.getExpireDate(row))) {
                model.setValue("expiredate", defaultDate(model, row), row);
            }
        }
    }

    private static Date defaultDate(IDataModel model, int row) {
        Date entryBizDate = (Date) model.getValue("ebizdate", row);
        // Returns null when both the entry and the header business dates are empty.
        return entryBizDate != null ? entryBizDate : (Date) model.getValue("bizdate");
    }
}
