// Stand-in for the base module's rate service: the rate of a currency pair in a rate table on a date (entity bd_exrate); the same currency has rate 1.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RateServiceHelper {
    /** Precision of a rate that the table does not give. */
    private static final int DEFAULT_PRECISION = 8;

    /** The rate from one currency to another in effect on the date (the latest that started by then), or null. */
    public static ExchangeRate getExchangeRate(long srcCurrencyId, long tarCurrencyId, long exRateTableId, Date date) {
        if (srcCurrencyId == tarCurrencyId) {
            return new ExchangeRate(BigDecimal.ONE, DEFAULT_PRECISION);
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId)
            .and("cur", "=", tarCurrencyId).and("effectdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,precision,effectdate,expirydate",
            filter.toArray(), "effectdate desc");
        for (DynamicObject rate : rates) {
            Date expiry = rate.getDate("expirydate");
            if (expiry == null || !expiry.before(date)) {
                int precision = rate.getInt("precision");
                return new ExchangeRate(rate.getBigDecimal("excval"), precision > 0 ? precision : DEFAULT_PRECISION);
            }
        }
        return null;
    }

    /** The precision of that rate; 8 when there is none. */
    public static int getRatePrecision(long srcCurrencyId, long tarCurrencyId, long exRateTableId, Date date) {
        ExchangeRate rate = getExchangeRate(srcCurrencyId, tarCurrencyId, exRateTableId, date);
        return rate == null ? DEFAULT_PRECISION : rate.getPrecision();
    }
}
