// Stand-in for the base module's common message texts.
package kd.fi.bd.consts;

public class BDCommonResource {
    /** S001: an org (first argument) has no cash-flow item of a number (second argument), so it is skipped. */
    public static String getMessageConstantsS001Text() {
        return "组织“%s”下没有现金流量项目“%s”，已跳过。";
    }
}
