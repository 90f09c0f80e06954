/*
 * Holds the field keys of the notice report: fixed keys for the selected-row and all-row totals of
 * each list, and two helpers that build a column key by putting the list name in front of a field.
 */
package kd.fi.gl.report.notice;

/**
 * 往来通知单报表的字段标识：发送列表（send）与接收列表（receive）的列以列表标识为前缀
 */
public class NoticeRptConstant {

    /** 接收列表所选行合计 */
    public static final String RECEIVE_TOTAL = "receivetotal";

    /** 发送列表所选行合计 */
    public static final String SEND_TOTAL = "sendtotal";

    /** 接收列表全部行合计 */
    public static final String RECEIVE_ALL_TOTAL = "receivealltotal";

    /** 发送列表全部行合计 */
    public static final String SEND_ALL_TOTAL = "sendalltotal";

    private NoticeRptConstant() {
    }

    /** 发送列表的列 */
    public static String send(String field) {
        // Plain concatenation with no separator: send("amount") gives "sendamount", and
        // receive("amount") gives "receiveamount".
        return "send" + field;
    }

    /** 接收列表的列 */
    public static String receive(String field) {
        return "receive" + field;
    }
}
