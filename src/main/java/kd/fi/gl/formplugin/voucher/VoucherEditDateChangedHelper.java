/*
 * Asks whether to re-fetch exchange rates after a voucher date changes, and rewrites them if the
 * user agrees. tryShowConfirm runs on the property change and prompts only when three things hold:
 * the update-rate option is on, the changed field is the date that rates are taken by, and an
 * affected row is in a foreign currency. It stores the field name and row as JSON in the dialog's
 * custom value. The plugin's "syncFieldsByNewDate" callback then passes that map to
 * handleConfirmCallBack, which updates one row or all foreign rows.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;

/**
 * 凭证日期（记账日期、业务日期、分录业务日期）改变后，取汇率的日期随之改变时，按凭证选项“日期变化后更新汇率”询问是否按新日期更新外币分录的汇率
 */
public class VoucherEditDateChangedHelper {

    private static final String KEY = "key";

    private static final String ROW = "row";

    public static void tryShowConfirm(VoucherEdit plugin, PropertyChangedArgs e, VoucherEditView view) {
        String key = e.getProperty().getName();
        // Only the first change in the set is read. The row is used later only when the field is
        // ebizdate.
        int row = e.getChangeSet()[0].getRowIndex();
        if (!Boolean.TRUE.equals(view.getArgValue(ArgKey.updaterate)) || !isRateDate(view, key) || !hasForeignRow(plugin, view, key, row)) {
            return;
        }
        Map<String, Object> customValue = new HashMap<>(2);
        customValue.put(KEY, key);
        customValue.put(ROW, row);
        view.getVchFormView().showConfirm(ResManager.loadKDString("日期已修改，是否按新日期更新外币分录的汇率？", "VoucherEditDateChangedHelper_0",
                "fi-gl-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("syncFieldsByNewDate", plugin),
                null, SerializationUtils.toJsonString(customValue));
    }

    /**
     * 确认后更新汇率：分录业务日期只更新该行，否则更新全部外币分录
     */
    public static void handleConfirmCallBack(VoucherEditView view, VoucherEdit plugin, Map<String, Object> customValue) {
        VoucherEditRateManager rateManager = new VoucherEditRateManager();
        if ("ebizdate".equals(customValue.get(KEY))) {
            // The row comes back from the JSON round trip, so it is read through Number rather
            // than cast to Integer.
            int row = ((Number) customValue.get(ROW)).intValue();
            view.getVoucherEditModel().setValue("localrate", rateManager.fetchRowRate(view, row), row);
        } else {
            rateManager.refreshRate(view, plugin);
        }
    }

    /**
     * 改变的日期是否取汇率的日期：按业务日期取汇率时为业务日期、分录业务日期，否则为记账日期
     */
    private static boolean isRateDate(VoucherEditView view, String key) {
        boolean byBizDate = Boolean.TRUE.equals(view.getArgValue(ArgKey.ratebybizdate));
        // With rates by business date, only bizdate and ebizdate qualify and bookeddate returns
        // false. Without that option, only bookeddate qualifies.
        return byBizDate ? "bizdate".equals(key) || "ebizdate".equals(key) : "bookeddate".equals(key);
    }

    private static boolean hasForeignRow(VoucherEdit plugin, VoucherEditView view, String key, int row) {
        if ("ebizdate".equals(key)) {
            return !plugin.isEqLocalCur(row);
        }
        // A header date affects every row, so any one non-local-currency row is enough and the
        // scan stops at the first one found.
        for (int i = 0; i < view.getValueGetter().getEntryCount(); i++) {
            if (!plugin.isEqLocalCur(i)) {
                return true;
            }
        }
        return false;
    }
}
