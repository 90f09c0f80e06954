// Stand-in for the base module's local-currency config service: the enabled ones (entity bd_localcurrencyconfig), of all books or of one.
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class LocalCurrencyConfigService {
    public static List<LocalCurrencyConfigVO> queryEnableCurrencies() {
        List<LocalCurrencyConfigVO> configs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_localcurrencyconfig", "number",
            new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)}, "number")) {
            configs.add(new LocalCurrencyConfigVO(row.getString("number")));
        }
        return configs;
    }

    /**
     * The enabled configs a book uses (a row of the config's entry "bookentry" for the org and book type gives its
     * currency, rate table and conversion method), by number.
     */
    public static List<LocalCurrencyConfigVO> queryEnableCurrencies(long orgId, long bookTypeId) {
        List<LocalCurrencyConfigVO> configs = new ArrayList<>();
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and("bookentry.org", "=", orgId)
            .and("bookentry.bookstype", "=", bookTypeId);
        for (DynamicObject row : QueryServiceHelper.query("bd_localcurrencyconfig", "number,name", new QFilter[] {filter}, "number")) {
            configs.add(new LocalCurrencyConfigVO(row.getString("number"), row.getString("name")));
        }
        return configs;
    }
}
