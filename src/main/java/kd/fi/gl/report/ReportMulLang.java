/*
 * Loads the localised caption for total rows from the form plugin module, with 合计 as the default
 * text.
 */
package kd.fi.gl.report;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;

/**
 * 报表的多语言文本
 */
public class ReportMulLang {

    private ReportMulLang() {
    }

    /** 合计行名称 */
    public static String getHeJi() {
        return ResManager.loadKDString("合计", "ReportMulLang_0", GLApp.instance.formpluginModule());
    }
}
