/*
 * Reads report settings from the GL bill parameters, falling back to each constant's default
 * string.
 */
package kd.fi.gl.configuration;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.GLApp;

/**
 * 报表的配置项：总账单据参数，未设置时取默认值
 */
public enum ReportConfiguration {
    /** 科目余额表最多展示的行数 */
    ACCBAL_DISPLAY_LIMIT("fi.gl.rpt.accbal.displaylimit", "50000"),
    /** 科目余额表是否按新版取数与处理行 */
    ACCBAL_ENABLE_NEW_VERSION("fi.gl.rpt.accbal.enablenewversion", "false");

    private final String key;
    private final String defaultValue;

    ReportConfiguration(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int getInt() {
        // The value is trimmed before parsing; a non-numeric setting throws NumberFormatException,
        // while the default "50000" gives 50000.
        return Integer.parseInt(BillParamUtil.getStringValue(GLApp.APP_ID, key, defaultValue).trim());
    }

    public boolean getBoolean() {
        // Only "true" in any letter case parses to true; any other text, a typo included, reads as
        // false.
        return Boolean.parseBoolean(BillParamUtil.getStringValue(GLApp.APP_ID, key, defaultValue).trim());
    }
}
