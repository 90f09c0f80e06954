/*
 * Attaches filters to a base-data field of an auto-transfer edit view. When the field opens its F7
 * selection list, it appends the filters returned by the factory's listener for that field key.
 * When the field belongs to an entry, it also hooks row-data setting on that entry grid. Each
 * field set on a row that has an entry-capable listener then gets that listener's filters merged
 * into the event's per-field filter map. Nothing is registered when the control is not a
 * BasedataEdit or when the factory has no listener for the key.
 */
package kd.fi.gl.formplugin.finalprocess.autotrans;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.util.GLUtil;

public class AutoTransEditFilterService {
    public static void registerFilterListener(EditView editView, PropertyKey baseDataField) {
        String fieldKey = baseDataField.getKey();
        Control control = editView.getFormView().getControl(fieldKey);
        if (!(control instanceof BasedataEdit)) {
            return;
        }
        Optional<IEditFilterListener> filterListener = AutoTransFilterListenerFactory.get(fieldKey);
        if (!filterListener.isPresent()) {
            return;
        }
        BasedataEdit basedataEdit = (BasedataEdit) control;
        basedataEdit.addBeforeF7SelectListener(e -> {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            // For the account field, filters that GLUtil marks as last-version filters are dropped
            // before the listener's own filters are appended.
            if (AutoTransConstant.Entry_Key_Account.getKey().equals(fieldKey)) {
                qFilters.removeIf(GLUtil::isLastVersionFilter);
            }
            qFilters.addAll(filterListener.get().beforeF7Select(editView, e));
        });

        String entryKey = baseDataField.getEntryKey();
        // The grid listener is added only for fields inside an entry, and the control found under
        // the entry key is cast to EntryGrid without a check.
        if (StringUtils.isNotBlank(entryKey)) {
            EntryGrid entryGrid = (EntryGrid) editView.getFormView().getControl(entryKey);
            entryGrid.addSetRowDataListener(new EntryGridSetRowDataListener() {
                @Override
                public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
                    EntryGridSetRowDataListener.super.entryGridSetRowData(e);
                    // Every field in the row values is looked up in the factory, not only the
                    // field passed to this method.
                    for (String field : e.getValues().keySet()) {
                        AutoTransFilterListenerFactory.get(field).ifPresent(x -> {
                            if (x instanceof IEntryFilterListener) {
                                IEntryFilterListener temp = (IEntryFilterListener) x;
                                List<QFilter> filters = e.getQFilters().get(field);
                                List<QFilter> addFilters = temp.entryGridSetRowData(editView, e);
                                // If the field has no filter list yet, the returned list is stored
                                // as it is; otherwise its filters are appended to the existing
                                // list.
                                if (filters == null) {
                                    e.getQFilters().put(field, addFilters);
                                } else {
                                    filters.addAll(addFilters);
                                }
                            }
                        });
                    }
                }
            });
        }

    }
}
