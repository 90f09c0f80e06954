/*
 * Shows the end-of-period local-currency balance for the account on the selected voucher entry
 * row, in two labels on the voucher form. setButtonVisible and tryShowBalance both read the
 * autoshowbal option for the current organisation and user. When the option is on, the manual
 * "showbal" button is hidden and tryShowBalance does the display. When it is off, the button stays
 * and showBalance is triggered by hand. showBalance collects its query values from
 * VoucherEditValueGetter, asks getBalance for the amount and writes both labels through
 * setLabelText.
 */
package kd.fi.gl.formplugin.voucher.service;

import com.google.common.collect.Sets;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.util.ContextUtil;

public class VoucherEditShowBalanceService {
    private final static String BALLAB="ballab";
    private final static String ENDBAL="endbal";

    private final VoucherEditView voucherEditView;

    public VoucherEditShowBalanceService(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public void setButtonVisible() {
        boolean autoShow = (Boolean) VoucherArgConfigServiceHelper.getArgValue(voucherEditView.getValueGetter().getOrgId(),
                ContextUtil.getUserId(), ArgKey.autoshowbal);
        // The manual button is visible only when the autoshowbal option is off.
        voucherEditView.getVchFormView().setVisible(!autoShow, new String[]{"showbal"});
    }

    public void tryShowBalance() {
        VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
        boolean autoShow = (Boolean) VoucherArgConfigServiceHelper.getArgValue(valueGetter.getOrgId(),
                ContextUtil.getUserId(), ArgKey.autoshowbal);
        // With auto-show off or no row selected, this returns silently and does not raise the tip
        // notification that showBalance shows for an empty selection.
        if (!autoShow) {
            return;
        }

        EntryGrid entryGrid = (EntryGrid) voucherEditView.getVchFormView().getControl("entries");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        this.showBalance();
    }

    public void showBalance() {

        EntryGrid entryGrid = (EntryGrid) voucherEditView.getVchFormView().getControl("entries");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            voucherEditView.getVchFormView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "VoucherEdit_52", "fi-gl-formplugin", new Object[0]));
            return;
        }

        // When several rows are selected, only the first one is used.
        int rowIndex = selectRows[0];
        VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
        DynamicObject account = valueGetter.getAccount(rowIndex);
        // A row without an account leaves the labels as they were.
        if (account == null) {
            return;
        }

        BigDecimal balance = getBalance(valueGetter.getOrgId(),
                valueGetter.getBookTypeId(),
                valueGetter.getAccountTableId(),
                valueGetter.getPeriodId(),
                account.getString("number"),
                valueGetter.getCurrencyId(rowIndex),
                valueGetter.getAssGrpId(rowIndex));
        // An account whose dc value is "-1" has its sign flipped. For example, a queried endlocal
        // of -300 is shown as 300.
        if (account.getString("dc").equals("-1")) {
            balance = balance.negate();
        }

        // Grid indices start at zero, so row index 0 is labelled as row 1. The amount is formatted
        // with the local currency precision and a tab is appended.
        this.setLabelText(BALLAB, ResManager.loadKDString("第%1$s行科目余额：", "VoucherEditShowBalanceService_0", "fi-gl-formplugin", new Object[]{rowIndex + 1}));
        this.setLabelText(ENDBAL, voucherEditView.getUserFormatter().formatAmount(balance, valueGetter.getLocalCurrencyAmountPrecision()) + "\t");
    }

    /**
     * The query covers one organisation and a single period, because periodId is passed as both
     * start and end. It is limited to leaf-account balances for the given currency and account
     * number.
     */
    BigDecimal getBalance(long orgId, long bookTypeId, long accountTableId, long periodId, String accountNumber, long currencyId, long assGrpId) {
        QueryParam param = new QueryParam();
        param.setCurrencyIds(new Long[]{currencyId});
        param.setOnlyLeafAcctBal(true);
        QFilter acctFilter = new QFilter("number", "=", accountNumber);
        param.setAccountFilter(acctFilter);
        // An AssGrp id of zero or less adds no AssGrp restriction to the query.
        if (assGrpId > 0L) {
            param.setAssGrpIds(Sets.newHashSet(new Long[]{assGrpId}));
        }

        DataSet dataSet = BalanceQueryExecutor.getInstance().getBalance("endlocal", new Long[]{orgId}, bookTypeId, accountTableId, periodId, periodId, param);
        Throwable primaryError = null;

        BigDecimal result;
        try {
            // Only the first row's endlocal is read, and an empty result gives zero. The early
            // return still runs the finally block, so the data set is closed on every path.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                result = row.getBigDecimal("endlocal");
                return result;
            }

            result = BigDecimal.ZERO;
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            // close the data set, keeping a close failure as suppressed when the query already failed
            if (dataSet != null) {
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return result;
    }

    void setLabelText(String key, String text) {
        Label label = (Label) voucherEditView.getVchFormView().getControl(key);
        label.setText(text);
    }
}
