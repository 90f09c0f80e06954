// Stand-in for the platform's basedata service: the filter of the basedata an org may see (rows the org created,
// for an entity with a "createorg" field; shared otherwise).
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entityName).getProperty("createorg") == null) {
            return null;
        }
        return new QFilter("createorg", "=", orgId);
    }
}
