/*
 * This maps auto-transfer field keys to listeners that return extra QFilters for that field. Only
 * the account entry field is registered. Its listener limits accounts to the account table of the
 * book that matches the scheme's org and book type, both in the F7 and when grid rows are set.
 */
package kd.fi.gl.formplugin.finalprocess.autotrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;

/**
 * 自动转账方案各字段的过滤监听
 */
public class AutoTransFilterListenerFactory {

    /**
     * The map is filled once in the static block and only read afterwards, so get returns an empty
     * Optional for any key that is not registered.
     */
    private static final Map<String, IEditFilterListener> LISTENERS = new HashMap<>(2);

    static {
        LISTENERS.put(AutoTransConstant.Entry_Key_Account.getKey(), new AccountFilterListener());
    }

    /**
     * 字段的过滤监听, 没有时为空
     */
    public static Optional<IEditFilterListener> get(String fieldKey) {
        return Optional.ofNullable(LISTENERS.get(fieldKey));
    }

    /**
     * 科目: 只取方案组织、账簿类型所在账簿的科目表中的科目
     */
    static class AccountFilterListener implements IEntryFilterListener {

        @Override
        public List<QFilter> beforeF7Select(EditView editView, BeforeF7SelectEvent e) {
            return accountTableFilter(editView.getModel());
        }

        @Override
        public List<QFilter> entryGridSetRowData(EditView editView, EntryGridSetRowDataEvent e) {
            return accountTableFilter(editView.getModel());
        }

        private static List<QFilter> accountTableFilter(IDataModel model) {
            String entity = model.getDataEntityType().getName();
            DynamicObject org = (DynamicObject) model.getValue(FieldConfig.getOrgAndBookTypeFieldKey(entity).item1);
            DynamicObject bookType = (DynamicObject) model.getValue(FieldConfig.getOrgAndBookTypeFieldKey(entity).item2);
            // A book is queried only when both org and book type are set; the entity name selects,
            // through FieldConfig, which fields hold them.
            DynamicObject book = org == null || bookType == null ? null
                    : QueryServiceHelper.queryOne("gl_accountbook", "accounttable", new QFilter[] {
                        new QFilter("org", "=", org.getLong("id")), new QFilter("bookstype", "=", bookType.getLong("id"))});
            List<QFilter> filters = new ArrayList<>(1);
            // With no book, the filter compares accounttable to 0 instead of dropping the
            // restriction.
            filters.add(new QFilter("accounttable", "=", book == null ? 0L : book.getLong("accounttable")));
            return filters;
        }
    }
}
