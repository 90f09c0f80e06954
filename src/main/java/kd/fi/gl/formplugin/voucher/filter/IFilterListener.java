/*
 * Defines the two points where a field listener supplies basedata filters: before the F7 selection
 * list opens and when an entry grid row's data is set.
 */
package kd.fi.gl.formplugin.voucher.filter;

import java.util.List;

import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 凭证编辑字段的基础资料过滤：打开选择列表时、分录行数据设入时
 */
public interface IFilterListener {

    List<QFilter> beforeF7Select(VoucherEditView voucherEditView, BeforeF7SelectEvent e);

    List<QFilter> entryGridSetRowData(VoucherEditView voucherEditView, EntryGridSetRowDataEvent e);
}
