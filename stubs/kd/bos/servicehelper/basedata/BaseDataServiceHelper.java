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
     * The rate from one currency to another in an exchange-rate table on a date (today when none), as the base
     * module's rate service finds it; 1 between a currency and itself; null when the table has no such rate.
     */
    public static java.math.BigDecimal getExchangeRate(long exRateTableId, long currencyId, long toCurrencyId, java.util.Date date) {
        kd.fi.bd.rate.ExchangeRate rate = kd.fi.bd.rate.RateServiceHelper.getExchangeRate(currencyId, toCurrencyId, exRateTableId, date);
        return rate == null ? null : rate.getValue();
    }

    /**
     * The versions of base data valid on a date (rows passing the filter whose "startdate"/"enddate" hold the date, where the
     * entity keeps them), with the selected fields.
     */
    public static kd.bos.dataentity.entity.DynamicObjectCollection queryBaseDataByDate(String entityName, long orgId, QFilter filter,
        String selectFields, java.util.Date date) {
        java.util.List<QFilter> filters = new java.util.ArrayList<>(java.util.Collections.singletonList(filter));
        kd.bos.entity.MainEntityType type = host.Metadata.get(entityName);
        if (date != null && type.getProperty("startdate") != null) {
            filters.add(new QFilter("startdate", "<=", date));
        }
        if (date != null && type.getProperty("enddate") != null) {
            filters.add(new QFilter("enddate", ">", date));
        }
        return kd.bos.servicehelper.QueryServiceHelper.query(entityName, selectFields, filters.toArray(new QFilter[0]), "id");
    }
}
