// Stand-in for the platform's assistant-data service: which assistant data (bos_assistantdata_detail) orgs may use: the rows their orgs created, when the data records a creating org; else no limit (null).
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {
    public static QFilter getAssistantDataFilter(long assistantTypeId, List<Long> orgIds) {
        if (EntityMetadataCache.getDataEntityType("bos_assistantdata_detail").getProperty("createorg") == null) {
            return null;
        }
        return new QFilter("createorg", "in", orgIds);
    }

    public static QFilter getAssistantDataFilter(Long assistantTypeId, Long orgId) {
        return getAssistantDataFilter(assistantTypeId.longValue(), Collections.singletonList(orgId));
    }
}
