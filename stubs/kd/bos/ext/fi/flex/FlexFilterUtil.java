// Stand-in for the finance extension's flex filter utility: the filter the flex filter plugin named for an entity
// (gl_flexplugin) builds for an org and source; null when the entity names none.
package kd.bos.ext.fi.flex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.gl.flexplugin.AbstractCustomFlexFilter;
import kd.bos.ext.fi.gl.flexplugin.FilterArgs;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexFilterUtil {
    public static FilterInfo getBankQFilter(long orgId, long bookTypeId, String entityId, SourceType sourceType, List<Long> curIds,
            Collection<Long> bankOrgIds) {
        DynamicObject plugin = QueryServiceHelper.queryOne("gl_flexplugin", "plugin", new QFilter("entity", "=", entityId).toArray());
        if (plugin == null) {
            return null;
        }
        try {
            AbstractCustomFlexFilter filter = (AbstractCustomFlexFilter) Class.forName(plugin.getString("plugin")).getDeclaredConstructor().newInstance();
            FilterArgs args = new FilterArgs();
            args.setOrgId(orgId);
            args.setSourceType(sourceType);
            args.setBankOrgIds(new HashSet<>(bankOrgIds));
            args.setCurIds(curIds);
            return filter.getCustomFilter(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
