// Host part: the data model of an open form over its entity type: the bill's DynamicObject, its entry
// rows and focused rows; a change outside beginInit/endInit fires propertyChanged on the form's plugins.
package host;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;

public class FormModel extends kd.bos.mvc.bill.BillModel implements kd.bos.entity.datamodel.IBillModel {
    private final FormView view;
    private DynamicObject data;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    FormModel(FormView view, MainEntityType type) {
        super(type);
        this.view = view;
    }

    public void createNewData() {
        // a bill that is re-created on the open form (a plugin asked for it) fires the create events again
        boolean again = data != null;
        if (again) {
            view.fire("createNewData");
        }
        data = new DynamicObject(getDataEntityType());
        defaults(getDataEntityType(), data);
        Metadata.newRows(getDataEntityType().getName()).forEach((entry, count) -> {
            batchCreateNewEntryRow(entry, count);
            setEntryCurrentRowIndex(entry, 0);
        });
        if (again) {
            view.fire("afterCreateNewData");
            view.recreated = true;
        }
    }

    static void defaults(DynamicObjectType type, DynamicObject object) {
        for (DynamicProperty property : type.getProperties()) {
            String kind = property.getType() == null ? "text" : property.getType();
            switch (kind) {
                case "text":
                case "combo":
                    object.set(property.getName(), "");
                    break;
                case "boolean":
                    object.set(property.getName(), false);
                    break;
                case "integer":
                    object.set(property.getName(), 0);
                    break;
                case "long":
                    object.set(property.getName(), 0L);
                    break;
                case "decimal":
                    object.set(property.getName(), BigDecimal.ZERO);
                    break;
                case "localetext":
                    object.set(property.getName(), new kd.bos.dataentity.entity.OrmLocaleValue(""));
                    break;
                default:
                    break;
            }
            Object value = property.getDefaultValue();
            if (value != null) {
                object.set(property.getName(), "$user".equals(value) ? kd.bos.context.RequestContext.get().getCurrUserId()
                    : "$none".equals(value) ? null : Values.convert(property, value));
            }
        }
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The entry that holds a field, or null for a field of the bill head. */
    String entryOf(String name) {
        MainEntityType type = getDataEntityType();
        if (type.getProperty(name) != null) {
            return null;
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return property.getName();
            }
        }
        return subEntryOf(name);
    }

    /** The sub-entry (an entry of an entry's rows) that holds a field, or null. */
    private String subEntryOf(String name) {
        for (DynamicProperty property : getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                for (DynamicProperty sub : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (sub instanceof EntryProp && ((EntryProp) sub).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                        return sub.getName();
                    }
                }
            }
        }
        return null;
    }

    /** The entry whose rows hold this sub-entry, or null when it is no sub-entry. */
    String parentEntryOf(String entryKey) {
        for (DynamicProperty property : getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)
                && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(entryKey) instanceof EntryProp) {
                return property.getName();
            }
        }
        return null;
    }

    /** The property of an entry or sub-entry. */
    EntryProp entryProp(String entryKey) {
        String parent = parentEntryOf(entryKey);
        return (EntryProp) (parent == null ? getDataEntityType().getProperty(entryKey)
            : ((EntryProp) getDataEntityType().getProperty(parent)).getDynamicCollectionItemPropertyType().getProperty(entryKey));
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        String entry = entryOf(name);
        MainEntityType type = getDataEntityType();
        return entry == null ? type.getProperty(name)
            : entryProp(entry).getDynamicCollectionItemPropertyType().getProperty(name);
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(idless(name));
        return getValue(name, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    private String idless(String name) {
        return name.endsWith("_id") && getProperty(name) == null ? name.substring(0, name.length() - 3) : name;
    }

    @Override
    public Object getValue(String name, int row) {
        if (name.endsWith(".id") && getDataEntityType().getProperty(name.substring(0, name.length() - 3)) instanceof EntryProp) {
            // ENTRY.id: the id of a row of the entry
            DynamicObject entryRow = getEntryRowEntity(name.substring(0, name.length() - 3), row);
            return entryRow == null ? null : entryRow.get("id");
        }
        String field = idless(name);
        DynamicObject owner = owner(field, row);
        if (owner == null) {
            // before the form has data, a field reads as empty: a basedata field's id as 0, a text or combo as ""
            DynamicProperty property = data == null ? getDataEntityType().getProperty(field) : null;
            String kind = property == null ? null : property.getType() == null ? "text" : property.getType();
            return data != null ? null : !field.equals(name) ? (Object) 0L : "text".equals(kind) || "combo".equals(kind) ? "" : null;
        }
        Object value = owner.get(field);
        if (!field.equals(name)) {
            return value instanceof DynamicObject ? Store.toLong(((DynamicObject) value).getPkValue()) : 0L;
        }
        return value;
    }

    private DynamicObject owner(String field, int row) {
        String entry = entryOf(field);
        if (entry == null && row >= 0) {
            // a key the head and an entry both hold (such as id), given with a row, is the entry row's field
            entry = entryHolding(field);
        }
        if (entry == null) {
            MainEntityType type = getDataEntityType();
            if (type.getProperty(field) == null) {
                throw new IllegalArgumentException("no field " + field + " on " + type.getName());
            }
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(idless(name));
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String field = idless(name);
        setValue(field, value, row, owner(field, row));
    }

    /** A field of a row of a sub-entry under a row of its parent entry. */
    @Override
    public Object getValue(String name, int row, int parentRow) {
        DynamicObject owner = subRow(name, row, parentRow);
        return owner == null ? null : owner.get(name);
    }

    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        setValue(name, value, row, subRow(name, row, parentRow));
    }

    private DynamicObject subRow(String field, int row, int parentRow) {
        String entry = entryOf(field);
        DynamicObject parent = getEntryRowEntity(parentEntryOf(entry), parentRow);
        DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(entry);
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private void setValue(String field, Object value, int row, DynamicObject owner) {
        if (owner == null) {
            return;
        }
        DynamicProperty property = (DynamicProperty) getProperty(field);
        String flex = flexOf(field);
        java.util.Set<String> shown = value != null && flex != null ? shown(owner, owner.getDataEntityType().getProperty(flex)) : null;
        if (shown != null && !shown.contains(field.substring(flex.length() + 4))) {
            return; // a flex cell of a dimension its row does not show takes no value
        }
        Object newValue = property instanceof MulBasedataProp ? Values.rows((MulBasedataProp) property, owner, value) : Values.convert(property, value);
        if (newValue == null && property != null && "decimal".equals(property.getType())) {
            // a decimal field holds zero for no value
            newValue = BigDecimal.ZERO;
        }
        if (newValue == null && property != null && ("long".equals(property.getType()) || "integer".equals(property.getType()))) {
            // so does a whole-number field
            newValue = "long".equals(property.getType()) ? (Object) 0L : (Object) 0;
        }
        if (property instanceof BasedataProp && newValue != null && !(newValue instanceof DynamicObject)) {
            String entity = ((BasedataProp) property).getBaseEntityId();
            // an entity with text ids (such as the platform's entity objects) is referred to by its text
            boolean textId = Metadata.exists(entity) && Store.textId(Metadata.get(entity).getProperty("id"));
            newValue = textId ? ("".equals(newValue) ? null : Store.current().loadReference(entity, newValue.toString()))
                : Store.toLong(newValue) == 0L ? null : Store.current().loadReference(entity, newValue);
        }
        Object oldValue = owner.get(field);
        if (initDepth == 0 && !QFilterSame.same(oldValue, newValue)) {
            view.fireBeforePropertyChanged(new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(owner, row, oldValue, newValue)}));
        }
        owner.set(field, newValue);
        if (property instanceof FlexProp) {
            // the flex field's cells show its group's values
            Map<String, Object> values = groupValues(newValue);
            for (DynamicProperty cell : owner.getDataEntityType().getProperties()) {
                if (cell.getName().startsWith("$$" + field + "__")) {
                    Object id = values.get(cell.getName().substring(field.length() + 4));
                    owner.set(cell.getName(), id == null ? null : Store.current().loadReference(((BasedataProp) cell).getBaseEntityId(), Store.toLong(id)));
                }
            }
        }
        if (!QFilterSame.same(oldValue, newValue)) {
            owner.getDataEntityState().markBizChanged(field);
        }
        if (initDepth == 0 && !QFilterSame.same(oldValue, newValue)) {
            dataChanged = true;
            view.firePropertyChanged(new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(owner, row, oldValue, newValue)}));
        }
    }

    /** The flex field of a flex cell ($$<flex>__<dimension>), else null. */
    static String flexOf(String field) {
        return field.startsWith("$$") && field.indexOf("__") > 2 ? field.substring(2, field.indexOf("__")) : null;
    }

    /** The values of a dimension group (flex field -> id, its JSON "value"); none for no group. */
    static Map<String, Object> groupValues(Object group) {
        String json = group instanceof DynamicObject ? ((DynamicObject) group).getString("value") : null;
        return json == null ? new HashMap<>() : JSON.parseObject(json);
    }

    /** The dimensions a row's flex field shows (the values at the path its metadata names, through references and entry rows), or null for all. */
    static java.util.Set<String> shown(DynamicObject row, DynamicProperty flex) {
        if (!(flex instanceof FlexProp) || ((FlexProp) flex).getDimensions() == null) {
            return null;
        }
        java.util.Set<String> shown = new java.util.HashSet<>();
        java.util.List<Object> current = java.util.Collections.singletonList(row);
        for (String name : ((FlexProp) flex).getDimensions().split("\\.")) {
            java.util.List<Object> next = new java.util.ArrayList<>();
            for (Object value : current) {
                Object at = value instanceof DynamicObject ? ((DynamicObject) value).get(name) : null;
                if (at instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) at);
                } else if (at != null) {
                    next.add(at);
                }
            }
            current = next;
        }
        current.forEach(value -> shown.add(String.valueOf(value)));
        return shown;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent != null) {
            // a sub-entry: the rows under the focused row of its parent entry
            DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
            return parentRow == null ? new DynamicObjectCollection(entryProp(entryKey).getDynamicCollectionItemPropertyType(), null)
                : parentRow.getDynamicObjectCollection(entryKey);
        }
        if (data == null) {
            // before the form has data (getEntityType when it opens) an entry has no rows
            return new DynamicObjectCollection(((EntryProp) getDataEntityType().getProperty(entryKey)).getDynamicCollectionItemPropertyType(), null);
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size() + unloadedRows.getOrDefault(entryKey, 0);
    }

    /** Rows of a paged entry that were not loaded (split-page load). */
    private final Map<String, Integer> unloadedRows = new HashMap<>();

    /** Keeps the first rows of an entry and counts the rest as rows not loaded. */
    void loadPage(String entryKey, int pageRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        while (rows.size() > pageRow) {
            rows.remove(rows.size() - 1);
            unloadedRows.merge(entryKey, 1, Integer::sum);
        }
        putContextVariable("MODEL_INIT_LOADSPLITPAGE", true);
    }

    @Override
    public kd.bos.dataentity.entity.EntryInfo getEntryPageInfo(String entryKey) {
        return new kd.bos.dataentity.entity.EntryInfo(0, getEntryEntity(entryKey).size());
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int row = currentRows.getOrDefault(entryKey, 0);
        if (getDataEntityType().getProperty(entryKey) == null) {
            // a grid that is no entry of the model (a report list): its focused row
            return row;
        }
        return Math.min(row, getEntryRowCount(entryKey) - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        defaults(rows.getDynamicObjectType(), row);
        rows.add(row);
        row.set("seq", rows.size());
        dataChanged = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** The value of a multi-select basedata field: a row per referenced object, from ids (array, list or "1,2") or rows. */
    static DynamicObjectCollection mulBasedata(MulBasedataProp property, Object value) {
        return Values.rows(property, null, value);
    }

    /** Value equality as the store's filters see it. */
    private static final class QFilterSame {
        static boolean same(Object a, Object b) {
            if ((a == null || "".equals(a)) && (b == null || "".equals(b))) {
                return true;
            }
            if (a instanceof DynamicObject && b instanceof DynamicObject) {
                return java.util.Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
            }
            if (a instanceof BigDecimal && b instanceof BigDecimal) {
                return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
            }
            return java.util.Objects.equals(a, b);
        }
    }

    private boolean dataChanged;

    /** Whether the user changed the data since the form opened (or a plugin reset it). */
    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** The user deletes a row of an entry (of a sub-entry: under the focused row of its parent); the rest are renumbered. */
    void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        renumber(rows);
        dataChanged = true;
    }

    /** The entry whose rows hold a field, or null. */
    private String entryHolding(String name) {
        for (DynamicProperty property : getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)
                && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return property.getName();
            }
        }
        return null;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject inserted = new DynamicObject(rows.getDynamicObjectType());
        defaults(rows.getDynamicObjectType(), inserted);
        rows.add(Math.min(row, rows.size()), inserted);
        renumber(rows);
        dataChanged = true;
        return row;
    }

    /** Copies of the rows (their values, without ids) follow the last of them, in order. */
    @Override
    public void copyEntryRow(String entryKey, int[] rowIndexes, boolean copyId, boolean keepFocus) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = rowIndexes[rowIndexes.length - 1] + 1;
        for (int index : rowIndexes) {
            rows.add(at++, copyOf(rows, index, copyId));
        }
        renumber(rows);
        dataChanged = true;
    }

    private static DynamicObject copyOf(DynamicObjectCollection rows, int index, boolean copyId) {
        DynamicObject copy = new DynamicObject(rows.getDynamicObjectType());
        copy.values().putAll(rows.get(index).values());
        if (!copyId) {
            copy.set("id", 0L);
        }
        return copy;
    }

    /** Copies of the rows (their values, without ids) are appended after the last row, in order. */
    @Override
    public void copyEntryRow(String entryKey, int[] rowIndexes, boolean keepFocus) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int index : rowIndexes) {
            rows.add(copyOf(rows, index, false));
        }
        renumber(rows);
        dataChanged = true;
    }

    /** The rows move up one place each, as the user moves them (afterMoveEntryUp). */
    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndexes) {
        for (int index : rowIndexes) {
            view.moveEntry(entryKey, index, true);
        }
    }

    /** The rows move down one place each, the lowest first, as the user moves them (afterMoveEntryDown). */
    @Override
    public void moveEntryRowsDown(String entryKey, int[] rowIndexes) {
        for (int i = rowIndexes.length - 1; i >= 0; i--) {
            view.moveEntry(entryKey, rowIndexes[i], false);
        }
    }

    /** Rows of the entries whose fields all hold their defaults (no value set) are removed. */
    @Override
    public void clearNoDataRow() {
        for (DynamicProperty property : getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = getEntryEntity(property.getName());
                DynamicObjectType rowType = rows.getDynamicObjectType();
                DynamicObject blank = new DynamicObject(rowType);
                defaults(rowType, blank);
                if (rows.removeIf(row -> rowType.getProperties().stream().filter(field -> !"id".equals(field.getName()) && !"seq".equals(field.getName())
                        && !(field instanceof EntryProp)).allMatch(field -> QFilterSame.same(row.get(field.getName()), blank.get(field.getName()))))) {
                    renumber(rows);
                }
            }
        }
    }

    /** The rows' sequence numbers follow their order. */
    static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}
