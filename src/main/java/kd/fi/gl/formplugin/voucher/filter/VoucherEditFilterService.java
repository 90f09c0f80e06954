/*
 * Adds base-data (F7) selection filters to voucher edit fields by looking up an IFilterListener
 * for each field key in FilterListenerFactory. One method hooks the before-F7-select event of a
 * single base-data field. The other hooks the entries grid, so that rows set through setRowData
 * get per-field filters merged in. Fields with no registered listener are left untouched.
 */
package kd.fi.gl.formplugin.voucher.filter;

import java.util.List;
import java.util.Optional;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

public class VoucherEditFilterService {


    /***
     * 注册字段数据源f7过滤过滤事件监听
     * @param voucherEditView 页面
     * @param baseDataField 字段
     */
    public static void registerBeforeF7Listener(VoucherEditView voucherEditView, String baseDataField) {
        Control control = voucherEditView.getVchFormView().getControl(baseDataField);
        // Controls that are not base-data edits, and fields without a listener, are skipped
        // silently, so callers may pass any field key.
        if (!(control instanceof BasedataEdit)) {
            return;
        }
        Optional<IFilterListener> filterListener = FilterListenerFactory.get(baseDataField);
        if (!filterListener.isPresent()) {
            return;
        }
        BasedataEdit basedataEdit = (BasedataEdit) control;
        basedataEdit.addBeforeF7SelectListener(e -> {
            // The cast assumes the F7 opens a list form; the listener's filters are added to the
            // ones already present and do not replace them.
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().addAll(filterListener.get().beforeF7Select(voucherEditView, e));
        });
    }



    /***
     * 注册表体行上的字段数据源f7过滤过滤事件监听
     * @param voucherEditView 页面
     * @description
     * 注意，注冊後，如果希望过滤生效，value变更必须通过setRowData等会触发此事件的接口进行
     *
     */
    public static void registerEntryGridSetRowDataListener(VoucherEditView voucherEditView) {

        EntryGrid entryGrid = (EntryGrid) voucherEditView.getVchFormView().getControl("entries");
        entryGrid.addSetRowDataListener(new EntryGridSetRowDataListener() {
            @Override
            public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
                EntryGridSetRowDataListener.super.entryGridSetRowData(e);
                // Each field key in the row values is looked up separately; fields with no
                // listener add nothing.
                for (String field : e.getValues().keySet()) {
                    FilterListenerFactory.get(field).ifPresent(x -> {
                        List<QFilter> filters = (List<QFilter>) e.getQFilters().get(field);
                        List<QFilter> addFilters = x.entryGridSetRowData(voucherEditView, e);
                        // With no list yet for the field, the listener's list is stored as is;
                        // otherwise it is appended, which keeps filters added earlier by other
                        // handlers.
                        if (filters == null) {
                            e.getQFilters().put(field, addFilters);
                        } else {
                            filters.addAll(addFilters);
                        }
                    });
                }
            }
        });
    }
}
