// Stand-in for the base module's bill-parameter utilities: parameters of an app kept as key/value rows in
// table t_bd_billparam (fappid, fkey, fvalue) of the embedded database; a missing key gives the default.
package kd.fi.bd.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BillParamUtil {
    public static String getStringValue(String appId, String key, String defaultValue) {
        try (PreparedStatement statement = host.Store.current().connection()
            .prepareStatement("SELECT fvalue FROM t_bd_billparam WHERE fappid = ? AND fkey = ?")) {
            statement.setString(1, appId);
            statement.setString(2, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString(1) : defaultValue;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean getBooleanValue(String appId, String key, boolean defaultValue) {
        String value = getStringValue(appId, key, null);
        return value == null ? defaultValue : "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static int getIntegerValue(String appId, String key, int defaultValue) {
        String value = getStringValue(appId, key, null);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
