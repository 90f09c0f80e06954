package kd.fi.gl.business.service.cf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.enums.CashFlowOriginalCurrencyEnableState;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 现金流量原币核算：按组织的系统参数 cforicurenablestate（启用即校验原币平衡）和 cforicurstartyear（开始年度，
 * 期间年度不早于它时启用；未设时不限）
 */
public class CashFlowOriginalCurrencyServiceImpl implements ICashFlowOriginalCurrencyService {

    @Override
    public boolean enableState(long orgId, long bookTypeId, long periodId) {
        if (!enableState(orgId, bookTypeId)) {
            return false;
        }
        Object startYear = GLUtil.getSystemParam("cforicurstartyear", orgId);
        if (startYear == null) {
            return true;
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        return period != null
                && period.getInt("periodyear") >= DateUtils.getYear(DateUtils.stringToDate(startYear.toString(), "yyyy-MM-dd HH:mm:ss"));
    }

    @Override
    public boolean enableState(long orgId, long bookTypeId) {
        Object state = GLUtil.getSystemParam("cforicurenablestate", orgId);
        return CashFlowOriginalCurrencyEnableState.fromSystemValue(Boolean.TRUE.equals(state))
                != CashFlowOriginalCurrencyEnableState.DISABLED;
    }

    @Override
    public boolean isBalance(long orgId, long bookTypeId, long periodId) {
        // 启用的状态只有“启用并校验原币平衡”
        return enableState(orgId, bookTypeId, periodId);
    }
}
