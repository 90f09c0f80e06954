/*
 * Decides from a voucher form model whether cash flow can be assigned, by comparing the voucher
 * period with the book's cash flow start period.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 现金流量项目工具
 */
public class CashFlowItemHelper {

    /**
     * 凭证可否指定现金流量：凭证期间不早于账簿的现金流量初始化期间（未设时为账簿的启用期间；没有期间或启用期间时可以）
     */
    public static boolean permitDesignCashflow(IDataModel model) {
        DynamicObject book = (DynamicObject) model.getValue("book");
        DynamicObject period = (DynamicObject) model.getValue("period");
        DynamicObject startPeriod = book == null ? null : book.getDynamicObject("cashinitperiod") != null
                ? book.getDynamicObject("cashinitperiod") : book.getDynamicObject("startperiod");
        if (period == null || startPeriod == null) {
            return true;
        }
        // Periods compare as year*100 + number, which keeps their order while period numbers stay
        // below 100: period 3 of year Y gives Y*100+3, which is above (Y-1)*100+12.
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber")
                >= startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
    }
}
