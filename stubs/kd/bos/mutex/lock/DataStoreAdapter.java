// Stand-in for the platform's lock data store (a ZooKeeper-like node tree): the nodes are rows of table
// t_bos_mutex_node (fpath, fdata) in the embedded database, so a lock can be seeded with the runner's sql.
package kd.bos.mutex.lock;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.mutex.LockType;

public class DataStoreAdapter {
    public static DataStoreAdapter createInstance(LockType lockType) {
        return new DataStoreAdapter();
    }

    public String read(String path) {
        List<String[]> nodes = nodes("SELECT fpath, fdata FROM t_bos_mutex_node WHERE fpath = ?", path);
        return nodes.isEmpty() ? null : nodes.get(0)[1];
    }

    public List<String> getChildren(String path) {
        List<String> children = new ArrayList<>();
        for (String[] node : nodes("SELECT fpath, fdata FROM t_bos_mutex_node WHERE fpath LIKE ? ORDER BY fpath", below(path))) {
            String rest = node[0].substring(path.length() + 1);
            if (!rest.contains("/")) {
                children.add(rest);
            }
        }
        return children;
    }

    public void delete(String path) {
        host.Store.current().update("DELETE FROM t_bos_mutex_node WHERE fpath = ? OR fpath LIKE ?", path, below(path));
    }

    /** The LIKE pattern of the nodes below a path: the path itself compared exactly (its _ and % escaped). */
    private static String below(String path) {
        return path.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%") + "/%";
    }

    private static List<String[]> nodes(String sql, String param) {
        List<String[]> nodes = new ArrayList<>();
        try (PreparedStatement statement = host.Store.current().connection().prepareStatement(sql)) {
            statement.setString(1, param);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    nodes.add(new String[] {resultSet.getString(1), resultSet.getString(2)});
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return nodes;
    }
}
