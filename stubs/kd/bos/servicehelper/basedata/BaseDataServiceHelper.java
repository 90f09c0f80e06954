// Stand-in for the platform's basedata service: an org sees the rows it created (entities with a createorg field).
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

    /**
     * The rate from one currency to another in an exchange-rate table on a date (today when none): the rate of
     * bd_exrate_tree (exctable, orgcur, cur, excval, effectdate, expirydate) in effect then; 1 between a currency
     * and itself; null when the table has no such rate.
     */
    public static java.math.BigDecimal getExchangeRate(long exRateTableId, long currencyId, long toCurrencyId, java.util.Date date) {
        if (currencyId == toCurrencyId) {
            return java.math.BigDecimal.ONE;
        }
        java.util.Date day = date == null ? new java.util.Date() : date;
        QFilter filter = new QFilter("exctable", "=", exRateTableId).and(new QFilter("orgcur", "=", currencyId))
            .and(new QFilter("cur", "=", toCurrencyId)).and(new QFilter("effectdate", "<=", day))
            .and(new QFilter("expirydate", ">", day));
        kd.bos.dataentity.entity.DynamicObject rate = kd.bos.servicehelper.QueryServiceHelper.queryOne("bd_exrate_tree", "excval",
            new QFilter[] {filter});
        return rate == null ? null : rate.getBigDecimal("excval");
    }
}
