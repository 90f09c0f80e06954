// Stand-in for the platform's system-parameter service: app parameters of an org kept in table t_bos_sysparam
// (fappid, forgid, fkey, fvalue as JSON text) of the embedded database; a missing key gives its default: false for a flag
// (a boolean field of the app's parameter form: the general ledger's is gl_param), else null.
package kd.bos.servicehelper.parameter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        try (PreparedStatement statement = host.Store.current().connection()
            .prepareStatement("SELECT fvalue FROM t_bos_sysparam WHERE fappid = ? AND forgid = ? AND fkey = ?")) {
            statement.setString(1, appParam.getAppId());
            statement.setLong(2, appParam.getOrgId() == null ? 0L : appParam.getOrgId());
            statement.setString(3, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() && resultSet.getString(1) != null ? JSON.parse(resultSet.getString(1)) : defaultValue(appParam.getAppId(), key);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object defaultValue(String appId, String key) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property = "83bfebc8000017ac".equals(appId)
            ? host.Metadata.get("gl_param").getProperty(key) : null;
        return property != null && "boolean".equals(property.getType()) ? Boolean.FALSE : null;
    }
}
