// Stand-in for the base module's period service: reads bd_period.
package kd.fi.bd.business.service.period;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.interfaces.service.IPeriodService;
import kd.fi.bd.vo.PeriodVO;

public class PeriodServiceImpl implements IPeriodService {
    @Override
    public PeriodVO loadSingle(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate", new QFilter("id", "=", periodId).toArray());
        return period == null ? null : new PeriodVO(period.getLong("id"), period.getDate("begindate"), period.getDate("enddate"));
    }
}
