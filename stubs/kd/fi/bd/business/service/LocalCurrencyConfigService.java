// Stand-in for the base module's local-currency config service: the enabled ones (entity bd_localcurrencyconfig).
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
}
