/*
 * Decides whether cash-flow original-currency accounting applies to an org for a period or a date.
 * The on/off mode comes from the org's system parameter and is read again through state on each
 * call. The period and date variants also compare the year of the period or date with the year of
 * the configured start parameter. When the start parameter, the period or the date is missing, the
 * mode alone decides.
 */
package kd.fi.gl.business.service.cf;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.enums.CashFlowOriginalCurrencyEnableState;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 现金流量原币核算：组织的总账参数 cforicurenablestate 启用，期间从参数 cforicurstartyear 的年度起
 */
public class CashFlowOriginalCurrencyServiceImpl implements ICashFlowOriginalCurrencyService {

    /**
     * The parameter may come back as a Boolean or as another type; other types are turned into
     * text and parsed, so null or unrecognized text becomes false.
     */
    private CashFlowOriginalCurrencyEnableState state(long orgId) {
        Object value = GLUtil.getSystemParam("cforicurenablestate", orgId);
        return CashFlowOriginalCurrencyEnableState.fromSystemValue(value instanceof Boolean ? (Boolean) value : Boolean.valueOf(String.valueOf(value)));
    }

    @Override
    public boolean enableState(long orgId, long bookTypeId) {
        // Any mode other than DISABLED counts as enabled.
        return state(orgId) != CashFlowOriginalCurrencyEnableState.DISABLED;
    }

    @Override
    public boolean enableState(long orgId, long bookTypeId, long periodId) {
        if (!enableState(orgId, bookTypeId)) {
            return false;
        }
        Object startYear = GLUtil.getSystemParam("cforicurstartyear", orgId);
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (startYear == null || period == null) {
            return true;
        }
        // A start parameter that is not a Date is parsed as yyyy-MM-dd text, and only its year is
        // compared, e.g. a start of 2023-07-01 enables every period of year 2023 and later.
        Date start = startYear instanceof Date ? (Date) startYear : DateUtils.stringToDate(String.valueOf(startYear), "yyyy-MM-dd");
        return period.getInt("periodyear") >= DateUtils.getYear(start);
    }

    @Override
    public boolean isBalance(long orgId, long bookTypeId, long periodId) {
        // True only in the enabled-with-balance-check mode, and only for periods in or after the
        // start year.
        return enableState(orgId, bookTypeId, periodId)
                && state(orgId) == CashFlowOriginalCurrencyEnableState.ENABLED_WITH_BALANCE_CHECK;
    }

    @Override
    public CashFlowOriginalCurrencyEnableState determineEnableState(long orgId, long bookTypeId, long periodId) {
        return enableState(orgId, bookTypeId, periodId) ? state(orgId) : CashFlowOriginalCurrencyEnableState.DISABLED;
    }

    @Override
    public CashFlowOriginalCurrencyEnableState determineEnableState(long orgId, long bookTypeId, Date date) {
        if (!enableState(orgId, bookTypeId)) {
            return CashFlowOriginalCurrencyEnableState.DISABLED;
        }
        Object startYear = GLUtil.getSystemParam("cforicurstartyear", orgId);
        if (startYear == null || date == null) {
            return state(orgId);
        }
        Date start = startYear instanceof Date ? (Date) startYear : DateUtils.stringToDate(String.valueOf(startYear), "yyyy-MM-dd");
        // A date before the start year gives DISABLED even when the mode is on.
        return DateUtils.getYear(date) >= DateUtils.getYear(start) ? state(orgId) : CashFlowOriginalCurrencyEnableState.DISABLED;
    }
}
