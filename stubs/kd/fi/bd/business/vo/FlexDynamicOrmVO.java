// Stand-in for the base module's dynamic ORM over flex values: the entity type to query and the filters the flex values give.
package kd.fi.bd.business.vo;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FlexDynamicOrmVO {
    private final MainEntityType mainEntityType;
    private final List<QFilter> filters;

    public FlexDynamicOrmVO(MainEntityType mainEntityType, List<QFilter> filters) {
        this.mainEntityType = mainEntityType;
        this.filters = filters;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
