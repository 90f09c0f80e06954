// Stand-in for the base module's rate service: the rate of a currency pair in a rate table on a date (entity bd_exrate_tree) and its precision; the same currency has rate 1.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class RateServiceHelper {
    /** Precision of a rate that neither the rate nor its table gives. */
    private static final int DEFAULT_PRECISION = 8;

    /**
     * The rate from one currency to another in effect on the date (today when none): the latest that started by then
     * and has not expired before it, or null. Its precision is the rate's own, else its table's ("precision" of
     * bd_exratetable), else 8; the rate has that scale.
     */
    public static ExchangeRate getExchangeRate(long srcCurrencyId, long tarCurrencyId, long exRateTableId, Date date) {
        if (srcCurrencyId == tarCurrencyId) {
            return new ExchangeRate(BigDecimal.ONE, tablePrecision(exRateTableId));
        }
        Date day = date == null ? new Date() : date;
        QFilter filter = new QFilter("exctable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId)
            .and("cur", "=", tarCurrencyId).and("effectdate", "<=", day);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval,precision,effectdate,expirydate",
            filter.toArray(), "effectdate desc");
        for (DynamicObject rate : rates) {
            Date expiry = rate.getDate("expirydate");
            if (expiry == null || !expiry.before(day)) {
                int precision = rate.getInt("precision") > 0 ? rate.getInt("precision") : tablePrecision(exRateTableId);
                return new ExchangeRate(rate.getBigDecimal("excval").setScale(precision, java.math.RoundingMode.HALF_UP), precision);
            }
        }
        return null;
    }

    /** The precision of that rate; the table's (else 8) when there is none. */
    public static int getRatePrecision(long srcCurrencyId, long tarCurrencyId, long exRateTableId, Date date) {
        ExchangeRate rate = getExchangeRate(srcCurrencyId, tarCurrencyId, exRateTableId, date);
        return rate == null ? tablePrecision(exRateTableId) : rate.getPrecision();
    }

    private static int tablePrecision(long exRateTableId) {
        DynamicObject table = BusinessDataServiceHelper.loadSingleFromCache(exRateTableId, "bd_exratetable");
        int precision = table == null ? 0 : table.getInt("precision");
        return precision > 0 ? precision : DEFAULT_PRECISION;
    }

    /** The quotation of each currency against the base currency on a date: the stand-in's rate tables quote directly. */
    public static java.util.Map<Long, RateType> batchGetRateType(java.util.Set<Long> currencyIds, long baseCurrencyId, Date date) {
        java.util.Map<Long, RateType> types = new java.util.HashMap<>(currencyIds.size());
        for (Long currencyId : currencyIds) {
            types.put(currencyId, RateType.DIRECT);
        }
        return types;
    }
}
