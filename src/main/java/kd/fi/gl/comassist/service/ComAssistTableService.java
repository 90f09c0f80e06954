/*
 * Applies a common-dimension layout, given either as a group or as a ComAssistTable, to entity
 * metadata, form fields, common filter columns, and list columns and fields. Both kinds of input
 * are first turned into a map from field key (comassistN) to dimension, and the helpers match
 * fields by that key. bind points basedata properties at each dimension's value source, recursing
 * into entries. The form and list helpers set captions, visibility and must-input according to
 * whether a key has a dimension.
 */
package kd.fi.gl.comassist.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListView;
import kd.fi.bd.business.service.comassist.CommonAssistField;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.ControlVisible;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * 按公共维度调整实体、表单字段、过滤列和列表列: 公共维度字段 comassistN 引用其维度的值来源
 */
public class ComAssistTableService {

    /**
     * Column and field names are matched on this prefix alone, so any key starting with comassist
     * counts, not only numbered ones.
     */
    private static final String FIELD_PREFIX = "comassist";

    /**
     * 实体的副本, 其中分组内的公共维度字段(单据头、分录内)引用维度的值来源; 原实体不变
     */
    public static EntityType modifyEntityType(CommonAssistGroup group, EntityType entityType) {
        // The group must not be null here, unlike in simpleModifyEntityType.
        return modifyEntityType(assists(group.getFields()), entityType);
    }

    /**
     * 实体的副本, 其中公共维度表内的字段引用维度的值来源; 原实体不变
     */
    public static EntityType modifyEntityType(ComAssistTable table, EntityType entityType) {
        // A later dimension with the same key overwrites an earlier one; insertion order is kept.
        Map<String, CommonAssist> assists = new LinkedHashMap<>();
        table.getCommonAssists().forEach(assist -> assists.put(assist.getKey(), assist));
        return modifyEntityType(assists, entityType);
    }

    private static EntityType modifyEntityType(Map<String, CommonAssist> assists, EntityType entityType) {
        // A MainEntityType is cloned; any other type gets a new EntityType of the same name,
        // filled by copyTo. bind then changes only the copy.
        EntityType copy;
        try {
            if (entityType instanceof MainEntityType) {
                copy = ((MainEntityType) entityType).clone();
            } else {
                copy = new EntityType(entityType.getName());
                entityType.copyTo(copy);
            }
        } catch (CloneNotSupportedException e) {
            // A clone failure is rethrown as a KDException with the system error code.
            throw new KDException(GLErrorCode.SYS_ERR, e);
        }
        bind(copy, assists);
        return copy;
    }

    /**
     * 在实体本身上把分组内的公共维度字段引用到维度的值来源
     */
    public static EntityType simpleModifyEntityType(CommonAssistGroup group, EntityType entityType) {
        // Changes the given object itself, so every holder of this EntityType sees the new base
        // entities. A null group binds nothing.
        bind(entityType, group == null ? new LinkedHashMap<>() : assists(group.getFields()));
        return entityType;
    }

    /**
     * Keys come from each field's own key; a duplicate key keeps the last field.
     */
    private static Map<String, CommonAssist> assists(List<CommonAssistField> fields) {
        Map<String, CommonAssist> assists = new LinkedHashMap<>();
        fields.forEach(field -> assists.put(field.getKey(), field.getProperty()));
        return assists;
    }

    private static void bind(DynamicObjectType type, Map<String, CommonAssist> assists) {
        // Walks the properties of this level. Entry properties recurse into their row type, so
        // fields inside entries and nested entries are matched against the same key map.
        for (DynamicProperty property : type.getProperties()) {
            CommonAssist assist = assists.get(property.getName());
            // Multi-select and single basedata fields are both pointed at the dimension's value
            // source. Properties without a dimension keep their base entity.
            if (property instanceof MulBasedataProp) {
                if (assist != null) {
                    ((MulBasedataProp) property).setBaseEntityId(assist.getValueSource());
                }
            } else if (property instanceof EntryProp) {
                bind(((EntryProp) property).getDynamicCollectionItemPropertyType(), assists);
            } else if (property instanceof BasedataProp && assist != null) {
                ((BasedataProp) property).setBaseEntityId(assist.getValueSource());
            }
        }
    }

    /**
     * 按公共维度表调整表单上的公共维度字段(到第一个不存在的字段为止): 表内的字段显示、以维度名称为标题且必录, 其余隐藏且非必录
     */
    public static void modifyCommonAssistFields(ComAssistTable table, IFormView view) {
        // Both predicates pass membership through unchanged, so fields in the table are visible
        // and must-input, and all others are hidden and optional.
        modifyCommonAssistFields(table, view, inTable -> inTable, inTable -> inTable);
    }

    /**
     * 分组内各公共维度的常用过滤列(字段 comassistN.id, 以维度名称为标题)
     */
    public static List<CommonFilterColumn> getCommonFilterColumns(CommonAssistGroup group, ListView view) {
        List<CommonFilterColumn> columns = new ArrayList<>();
        // One column per group field, in getFields order; the group must not be null.
        group.getFields().forEach(field -> columns.add(filterColumn(field.getProperty(), view)));
        return columns;
    }

    /**
     * 公共维度表内各维度的常用过滤列, 只取 isVisible 接受的
     */
    public static List<CommonFilterColumn> getCommonFilterColumns(ComAssistTable table, ListView view, Predicate<Boolean> isVisible) {
        List<CommonFilterColumn> columns = new ArrayList<>();
        table.getCommonAssists().forEach(assist -> {
            // isVisible is tested with TRUE for every dimension, so it keeps either all columns or
            // none and never sees which dimension it is judging.
            if (isVisible.test(Boolean.TRUE)) {
                columns.add(filterColumn(assist, view));
            }
        });
        return columns;
    }

    private static CommonFilterColumn filterColumn(CommonAssist assist, ListView view) {
        CommonFilterColumn column = new CommonFilterColumn();
        // A name such as comassist1.id filters on the basedata id. The entity type is taken from
        // the list view's own model.
        column.setFieldName(assist.getKey() + ".id");
        column.setCaption(new LocaleString(assist.getName()));
        column.setView(view);
        column.setEntityType(view.getModel().getDataEntityType());
        return column;
    }

    /**
     * 按分组调整列表的公共维度列: 分组内的列以维度名称为标题, 其余隐藏
     */
    public static void modifyListColumn(CommonAssistGroup group, List<IListColumn> listColumns) {
        Map<String, CommonAssist> assists = new LinkedHashMap<>();
        group.getFields().forEach(field -> assists.put(field.getKey(), field.getProperty()));
        // With the identity predicate, columns that have a dimension show and all others are
        // hidden.
        modifyListColumn(assists, listColumns, inGroup -> inGroup);
    }

    /**
     * 按公共维度表（可为空）调整列表的公共维度列: 表内的列以维度名称为标题; 列是否在表内经 isVisible 得出是否显示
     */
    public static void modifyListColumn(ComAssistTable table, List<IListColumn> listColumns, Predicate<Boolean> isVisible) {
        Map<String, CommonAssist> assists = new LinkedHashMap<>();
        // A null table gives an empty map, so every comassist column is passed to isVisible with
        // false.
        if (table != null) {
            table.getCommonAssists().forEach(assist -> assists.put(assist.getKey(), assist));
        }
        modifyListColumn(assists, listColumns, isVisible);
    }

    /**
     * 按公共维度（栏位 -> 维度）调整列表的公共维度列: 有维度的列以维度名称为标题; 列是否有维度经 isVisible 得出是否显示
     */
    private static void modifyListColumn(Map<String, CommonAssist> assists, List<IListColumn> listColumns, Predicate<Boolean> isVisible) {
        for (IListColumn column : listColumns) {
            // Only ListColumn entries whose field key starts with comassist are changed; all
            // others pass through untouched.
            if (column instanceof ListColumn && ((ListColumn) column).getFieldKey().startsWith(FIELD_PREFIX)) {
                ListColumn listColumn = (ListColumn) column;
                // Takes the part before the first dot, so comassist1.name and comassist1.number
                // both map to the comassist1 dimension.
                CommonAssist assist = assists.get(listColumn.getFieldKey().split("\\.")[0]);
                if (assist != null) {
                    ComAssistService.modifyListColumn(assist, listColumn);
                }
                // This method only ever hides columns and never shows one, so a column that is
                // already hidden stays hidden even when it has a dimension.
                if (!isVisible.test(assist != null)) {
                    listColumn.setVisible(ControlVisible.hide.value);
                }
            }
        }
    }

    /**
     * 列表字段中去掉不在分组内的公共维度字段(它们没有值来源, 不能查询)
     */
    public static List<ListField> modifyListFields(CommonAssistGroup group, List<ListField> listFields) {
        // The group must not be null; its index decides which comassist fields are kept.
        Map<String, CommonAssistField> fieldIndex = group.getFieldIndex();
        List<ListField> fields = new ArrayList<>();
        for (ListField field : listFields) {
            String key = field.getFieldName().split("\\.")[0];
            // Fields without the prefix always stay, and comassist fields stay only if their key
            // is in the group. For example, with only comassist1 in the group, comassist2.name is
            // dropped.
            if (!key.startsWith(FIELD_PREFIX) || fieldIndex.containsKey(key)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * 按公共维度表调整表单上的公共维度字段(到第一个不存在的字段为止): 字段是否在表内(有维度)经 isVisible 得出是否显示、经 isMustInput
     * 得出是否必录; 表内的字段以维度名称为标题
     */
    public static void modifyCommonAssistFields(ComAssistTable table, IFormView view, Predicate<Boolean> isMustInput, Predicate<Boolean> isVisible) {
        Map<String, CommonAssist> assists = new LinkedHashMap<>();
        // The table must not be null here, unlike in modifyListColumn.
        table.getCommonAssists().forEach(assist -> assists.put(assist.getKey(), assist));
        // The loop stops at the first comassistN with no control on the form, so fields after a
        // gap are left unchanged.
        for (int index = 1; view.getControl(CommonAssistUtil.getComassistField(index)) != null; index++) {
            String key = CommonAssistUtil.getComassistField(index);
            CommonAssist assist = assists.get(key);
            Control control = view.getControl(key);
            // Visibility is set on every field found, so a field outside the table is hidden
            // whenever isVisible returns false for false.
            view.setVisible(isVisible.test(assist != null), key);
            if (assist != null) {
                control.setCaption(new LocaleString(assist.getName()));
            }
            // Must-input is set only on BasedataEdit controls; other kinds of control keep their
            // current setting.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).setMustInput(isMustInput.test(assist != null));
            }
        }
    }
}
