package kd.fi.gl.formplugin.finalprocess.autotrans;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * 编辑界面基础资料字段 F7 的过滤
 */
public interface IEditFilterListener {

    /**
     * @return 追加到 F7 列表的过滤
     */
    List<QFilter> beforeF7Select(EditView editView, BeforeF7SelectEvent e);
}
