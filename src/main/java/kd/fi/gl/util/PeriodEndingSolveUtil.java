package kd.fi.gl.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 期末处理方案的公共处理
 */
public class PeriodEndingSolveUtil {

    /**
     * 切换方案的账簿：清除单据信息（新建单据，核算组织保留在模型上下文变量 org 中），再把账簿类型字段设为新账簿类型
     *
     * @param view 方案界面
     * @param bookTypeId 新的账簿类型 id
     * @param bookTypeField 账簿类型字段
     */
    public static void exchangeBook(IFormView view, String bookTypeId, String bookTypeField) {
        IDataModel model = view.getModel();
        model.putContextVariable("org", model.getValue("org"));
        model.createNewData();
        model.beginInit();
        model.setValue(bookTypeField, Long.valueOf(bookTypeId));
        model.endInit();
        view.updateView();
    }
}
