// Stand-in for the base module's exchange-rate service: the number of decimals of the rates of an exchange-rate
// table (its "precision" field, bd_exratetable).
package kd.fi.bd.rate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RateServiceHelper {
    public static int getRatePrecision(long currencyId, long localCurrencyId, long exRateTableId, Date date) {
        DynamicObject table = BusinessDataServiceHelper.loadSingleFromCache(exRateTableId, "bd_exratetable");
        return table == null ? 0 : table.getInt("precision");
    }
}
