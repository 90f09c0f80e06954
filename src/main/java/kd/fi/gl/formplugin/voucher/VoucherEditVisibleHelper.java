/*
 * Shows or hides columns of the entries grid and, when showing, gives them the width configured
 * for the config index.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 分录列的显示与列宽：显示时按配置号取列宽（1 币别汇率列，4 导入凭证的汇率列，5 业务编号与到期日列）
 */
public class VoucherEditVisibleHelper {

    private static final String[] WIDTHS = {"", "100px", "", "", "90px", "120px"};

    public static void setVisibleAndWidth(IFormView view, int configIndex, boolean visible, String... keys) {
        view.setVisible(visible, keys);
        // Indices past the table or with an empty slot yield no width; e.g. index 5 gives 120px,
        // while index 2 or 7 gives none and the width is left as it is.
        String width = configIndex < WIDTHS.length ? WIDTHS[configIndex] : "";
        if (!visible || width.isEmpty()) {
            return;
        }
        EntryGrid grid = view.getControl("entries");
        for (String key : keys) {
            grid.setColumnProperty(key, "w", width);
        }
    }
}
