/*
 * Two static helpers. getNonNoticeVchs runs two queries and joins them in memory by entry id: the
 * first lists the contact-account entries of matching vouchers, the second finds which of those
 * entries already have notices, and any voucher with a noticed entry is dropped. getTriggerTiming
 * reads the organization's timing parameter.
 */
package kd.fi.gl.notice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 往来通知单工具
 */
public class NoticeUtils {

    /**
     * 组织内处于给定状态、尚未发送往来通知单的往来凭证的凭证号：凭证有往来核算科目（accheck）的分录，
     * 而这些分录都没有往来通知单（gl_acnotice.voucherentry）。
     */
    public static List<String> getNonNoticeVchs(List<String> statuses, Long orgId) {
        // One row comes back for each entry on a contact-checked account, so a voucher with
        // several such entries appears several times.
        QFilter filter = new QFilter("org", "=", orgId).and("billstatus", "in", statuses)
            .and("entries.account.accheck", "=", true);
        // Keyed by entry id; the LinkedHashMap keeps the billno order of the query, which sets the
        // order of the result.
        Map<Long, String> billNoByEntry = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "billno, entries.id entryid", filter.toArray(), "billno")) {
            billNoByEntry.put(row.getLong("entryid"), row.getString("billno"));
        }
        Set<String> noticed = new HashSet<>();
        // When no entries match, the notice query is skipped and an empty list is returned.
        if (!billNoByEntry.isEmpty()) {
            QFilter noticeFilter = new QFilter("voucherentry", "in", billNoByEntry.keySet());
            for (DynamicObject notice : QueryServiceHelper.query("gl_acnotice", "voucherentry", noticeFilter.toArray())) {
                // One noticed entry marks its whole voucher as noticed: for a voucher with entries
                // 1 and 2, a notice on entry 2 alone excludes the voucher.
                noticed.add(billNoByEntry.get(notice.getLong("voucherentry")));
            }
        }
        List<String> billNos = new ArrayList<>();
        for (String billNo : billNoByEntry.values()) {
            // Because a voucher can contribute several entries, the contains check keeps each bill
            // number only once, at its first position.
            if (!noticed.contains(billNo) && !billNos.contains(billNo)) {
                billNos.add(billNo);
            }
        }
        return billNos;
    }

    /**
     * 组织发送往来通知单的时机（总账参数 noticetriggertiming：submit 提交时，audit 审核时，默认审核时）
     */
    public static NoticeTriggerTiming getTriggerTiming(Long orgId) {
        Object value = kd.fi.gl.util.GLUtil.getSystemParam("noticetriggertiming", orgId);
        // String.valueOf turns a missing parameter into "null", so anything other than exactly
        // "submit", including no value, gives AUDIT.
        return "submit".equals(String.valueOf(value)) ? NoticeTriggerTiming.SUBMIT : NoticeTriggerTiming.AUDIT;
    }
}
