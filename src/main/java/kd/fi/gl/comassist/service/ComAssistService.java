/*
 * Narrows what can be picked for a common-dimension field. F7Listener reads the form's dimension
 * group and orgs. generateQFilterWithDataPerm turns a dimension into list filters: a category
 * filter when the value source is assistant data, and an id filter built by getDataPermIds when
 * the source entity has a creation org. modifyListColumn only sets a list column's title.
 */
package kd.fi.gl.comassist.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.CommonAssistField;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.vo.CommonAssist;

/**
 * 公共维度的取值范围: 辅助资料维度只取其类别的辅助资料, 值来源受组织控制时只取组织可用的数据
 */
public class ComAssistService {

    /** 辅助资料类的值来源 */
    private static final String ASSISTANT_DATA = "2";

    /** 基础资料上的创建组织字段: 值来源有它时按组织控制 */
    private static final String CREATE_ORG = "createorg";

    /**
     * 公共维度字段的 F7: 按表单公共维度类型(commonassisttype)找到字段的维度, 按表单的组织(orgs 或 org)限定取值
     */
    public static final BeforeF7SelectListener F7Listener = ComAssistService::beforeF7Select;

    /**
     * Does nothing on forms without a commonassisttype property. Otherwise it looks up the group
     * by that value, then the dimension by the control key, for example comassist2.
     */
    private static void beforeF7Select(BeforeF7SelectEvent e) {
        Control control = (Control) e.getSource();
        IDataModel model = control.getView().getModel();
        if (model.getProperty("commonassisttype") == null) {
            return;
        }
        CommonAssistGroup group = BDGLServiceFactory.getService(ICommonAssistService.class)
                .getGroup((String) model.getValue("commonassisttype"));
        // If either the group or the field is missing, no filter is added and the F7 list is not
        // narrowed.
        CommonAssistField field = group == null ? null : group.getFieldIndex().get(control.getKey());
        if (field != null) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .addAll(generateQFilterWithDataPerm(field.getProperty(), orgIds(model)));
        }
    }

    /**
     * Prefers the multi-select orgs property, reading each row's fbasedataid_id, and falls back to
     * the single org's id. With neither present, the list stays empty.
     */
    private static List<Long> orgIds(IDataModel model) {
        List<Long> orgIds = new ArrayList<>();
        if (model.getProperty("orgs") != null) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("orgs");
            if (orgs != null) {
                orgs.forEach(org -> orgIds.add(org.getLong("fbasedataid_id")));
            }
        } else if (model.getProperty("org") != null && model.getValue("org") != null) {
            orgIds.add(((DynamicObject) model.getValue("org")).getLong("id"));
        }
        return orgIds;
    }

    /**
     * 公共维度的取值过滤: 辅助资料取其类别(group)的数据, 再加组织可用数据的 id
     */
    public static List<QFilter> generateQFilterWithDataPerm(CommonAssist commonAssist, List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>(2);
        // Only value source type "2" adds the filter on group equal to the dimension's assist
        // type.
        if (ASSISTANT_DATA.equals(commonAssist.getValueSourceType())) {
            filters.add(new QFilter("group", "=", commonAssist.getAssistType()));
        }
        // No id filter is added when getDataPermIds returns empty, that is, when the source has no
        // creation org.
        getDataPermIds(commonAssist, orgIds, "id").ifPresent(ids -> filters.add(new QFilter("id", "in", ids)));
        return filters;
    }

    /**
     * 组织可用的维度数据: 值来源有创建组织时, 取创建组织在 orgIds 中的数据的 idField; 没有时不限(为空)
     */
    public static Optional<Set<Long>> getDataPermIds(CommonAssist commonAssist, List<Long> orgIds, String idField) {
        String entity = commonAssist.getValueSource();
        // A dimension with no source entity, or whose source has no createorg property, gets no
        // org limit.
        if (entity == null || EntityMetadataCache.getDataEntityType(entity).getProperty(CREATE_ORG) == null) {
            return Optional.empty();
        }
        Set<Long> ids = new LinkedHashSet<>();
        // Results are sorted by idField, and the LinkedHashSet keeps that order while dropping
        // duplicates.
        QueryServiceHelper.query(entity, idField, new QFilter[] {new QFilter(CREATE_ORG, "in", orgIds)}, idField)
                .forEach(row -> ids.add(row.getLong(idField)));
        // The Optional is present even when no rows match, so the caller then adds an id filter
        // with an empty set.
        return Optional.of(ids);
    }

    /**
     * 公共维度列以维度名称为标题
     */
    public static void modifyListColumn(CommonAssist commonAssist, ListColumn listColumn) {
        listColumn.setCaption(new LocaleString(commonAssist.getName()));
    }
}
