/*
 * Validates the aging-schedule report filter before a query runs, and supplies the assist
 * dimensions enabled on an account. verifyQuery checks its conditions in order: the
 * dimension-combination limit, the booked date and its period, the expire date, and
 * reciprocal-scheme coverage. Each failed check shows a tip and returns false. Only when every
 * check passes does it call beforeQuerySetParam and return true. getAssistByAcc overrides the
 * parent hook by reading the account's check-item entries.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GlFormUtil;

public class AgingScheduleAssistPlugin extends AssistRptFilterPlugin {

    private static final String BOOKEDDATE = "bookeddate";
    private static final String EXPIREDATE = "expiredate";
    private static final String ACCOUNT = "account";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // This runs before the limit check, so the flex items counted next are read from
        // filterInfo after this call.
        GlFormUtil.setSelectedFlexItems(getModel(), (EntryGrid) getControl("entryentity"), filterInfo);
        int assistFilterLimit = BillParamService.getIntersectionReportAssistFilterLimit();
        // The comparison is strict: a limit of 3 accepts three flex filter items and rejects four.
        if (queryParam.getFilter().getFlexFilterItems().size() > assistFilterLimit) {
            getView().showTipNotification(String.format(ResManager.loadKDString("“核算维度”类型组合最多“%s”个。", "SubsiDiaryTreeFormRpt_21", "fi-gl-formplugin"), assistFilterLimit));
            return false;
        }
        Date bookedate = filterInfo.getDate(BOOKEDDATE);
        if (bookedate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择记账日期。", "AgingScheduleReportPlugin_3", "fi-gl-formplugin"));
            return false;
        }
        long periodTypeId = filterInfo.getLong("periodtype");

        // The period is resolved from the booked date within the chosen period type. A null result
        // means no period covers that date, so the query is refused.
        DynamicObject periodByDate = PeriodUtil.getPeriodByDateFromCache(bookedate, "id", periodTypeId, true);
        if (periodByDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("记账日期对应的期间不存在。", "AgingScheduleReportPlugin_17", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.getDate(EXPIREDATE) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择截止日期。", "AgingScheduleReportPlugin_4", "fi-gl-formplugin"));
            return false;
        }
        // This flag turns true only when the account item exists with a non-empty value list. An
        // empty list counts as no selection, so the check for any usable scheme applies.
        boolean selectAcctQuery = false;
        List<Long> accountIds = new ArrayList<Long>();
        // The map is keyed by masterid, so that accounts left without a scheme can be reported by
        // number.
        Map<Long, String> acctAndNumberMap = new HashMap<>(8);
        FilterItemInfo itemInfo = filterInfo.getFilterItem(ACCOUNT);

        if (itemInfo != null) {
            List<DynamicObject> value = (List) itemInfo.getValue();
            if (value != null && !value.isEmpty()) {
                selectAcctQuery = true;
                for (DynamicObject dyn : value) {
                    long acctMId = dyn.getLong("masterid");
                    accountIds.add(acctMId);
                    acctAndNumberMap.put(acctMId, dyn.getString("number"));
                }
            }
        }
        List<ReciprocalScheme> reciprocalSchemes = ReciprocalUtils.loadRcpSchemes(filterInfo);
        Set<Long> existSchemeAcctIds = new HashSet<>(8);
        reciprocalSchemes.forEach(x -> existSchemeAcctIds.addAll(x.getAccountList()));

        // After this step, accountIds holds the selected accounts that no loaded scheme covers.
        // For example, with selected {101, 102} and schemes covering {101}, 102 remains and its
        // number appears in the tip.
        accountIds.removeAll(existSchemeAcctIds);
        if (selectAcctQuery) {
            if (!accountIds.isEmpty()) {
                StringBuilder infoBuilder = new StringBuilder();
                for (int i = 0; i < accountIds.size(); i++) {
                    String number = acctAndNumberMap.get(accountIds.get(i));
                    if (number != null) {
                        infoBuilder.append(number);
                        if (i != accountIds.size() - 1) {
                            infoBuilder.append("，");
                        }
                    }
                }
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("当前选择的会计科目“%1$s”不存在核销方案，请先前往往来核销方案列表进行设置。",
                                "AgingScheduleReportPlugin_15", "fi-gl-formplugin"), infoBuilder));
                return false;
            }
        } else {
            // Without an account selection, any single loaded scheme is enough to proceed.
            if (reciprocalSchemes.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可以使用的核销方案，请前往“往来核销方案列表”进行设置。", "AgingScheduleReportPlugin_5", "fi-gl-formplugin"));
                return false;
            }
        }

        // Query parameters are set only after every check passes, so a rejected filter never
        // reaches this call.
        beforeQuerySetParam(queryParam);
        return true;
    }

    // 获取科目下已启用核算的核算维度
    @Override
    protected Set<Long> getAssistByAcc(long accId) {
        // A LinkedHashSet keeps the row order of the query and drops repeated assist ids.
        Set<Long> result = new LinkedHashSet<>();
        QFilter accFilter = new QFilter("id", "=", accId);
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview",
                "checkitementry.asstactitem assist,checkitementry.enaccheck enaccheck", new QFilter[]{accFilter});
        for (DynamicObject col : cols) {
            // Entries whose enaccheck is false are skipped. An id with no matching account yields
            // an empty set.
            if (col.getBoolean("enaccheck")) {
                result.add(col.getLong("assist"));
            }
        }
        return result;
    }
}
