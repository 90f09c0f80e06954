/*
 * Drives form display from a common-assist group. It shows or hides the numbered comassist fields
 * according to group membership, and lists the dimensions the group holds.
 */
package kd.fi.gl.comassist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.fi.bd.business.service.comassist.CommonAssistField;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * 公共维度分组与表单字段
 */
public class CommonAssistHelper {

    /**
     * 按分组显示表单上的公共维度字段(comassist1, comassist2 ... 到第一个不存在的字段为止): 分组内的字段显示并以维度名称为标题,
     * 其余字段隐藏; 分组为 null 时全部隐藏
     */
    public static void modifyCommonAssistGroupFields(CommonAssistGroup group, IFormView view) {
        // A null group becomes an empty index, so every comassist field found on the form is
        // hidden.
        Map<String, CommonAssistField> fieldIndex = group == null ? new java.util.HashMap<>() : group.getFieldIndex();
        // The loop stops at the first index with no control, so with comassist1 and comassist3 but
        // no comassist2, comassist3 is never touched.
        for (int index = 1; view.getControl(CommonAssistUtil.getComassistField(index)) != null; index++) {
            String key = CommonAssistUtil.getComassistField(index);
            CommonAssistField field = fieldIndex.get(key);
            view.setVisible(field != null, key);
            if (field != null) {
                ((Control) view.getControl(key)).setCaption(new LocaleString(field.getProperty().getName()));
            }
        }
    }

    /**
     * 分组的公共维度, 按栏位排序; 分组为 null 时为空
     */
    public static List<CommonAssist> getCommonAssists(CommonAssistGroup group) {
        List<CommonAssist> assists = new ArrayList<>();
        if (group != null) {
            // The order follows group.getFields().
            group.getFields().forEach(field -> assists.add(field.getProperty()));
        }
        return assists;
    }
}
