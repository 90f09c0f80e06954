/*
 * Marks the account books of an org and book type as being calculated for a given period: it loads
 * them, sets calculatingperiod and saves them back.
 */
package kd.fi.gl.business.service.balance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.interfaces.service.balance.IBalanceVoucherService;

public class BalanceVoucherServiceImpl implements IBalanceVoucherService {

    /**
     * 计算标记记在组织该账簿类型的账簿（gl_accountbook.calculatingperiod）上
     */
    @Override
    public void setCalculatingInfo(long orgId, long bookTypeId, long periodId) {
        // Every book that matches both filters is updated; if none match, an empty array is passed
        // to save.
        DynamicObject[] books = BusinessDataServiceHelper.load("gl_accountbook", "id,calculatingperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        for (DynamicObject book : books) {
            book.set("calculatingperiod", periodId);
        }
        SaveServiceHelper.save(books);
    }
}
