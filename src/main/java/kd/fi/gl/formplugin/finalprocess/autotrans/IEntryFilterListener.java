package kd.fi.gl.formplugin.finalprocess.autotrans;

import java.util.List;

import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.orm.query.QFilter;

/**
 * 分录字段: 除 F7 外, 向分录行写入值时也按行过滤
 */
public interface IEntryFilterListener extends IEditFilterListener {

    /**
     * @return 该字段在行上的取值过滤
     */
    List<QFilter> entryGridSetRowData(EditView editView, EntryGridSetRowDataEvent e);
}
