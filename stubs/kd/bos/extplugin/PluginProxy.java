// Stand-in for the platform's extension-plugin proxy: calls the plugins installed for an extension point (none are installed here).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>();
    }

    /** The result of each installed plugin. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    /** The installed plugins. */
    public List<T> getPlugins() {
        return plugins;
    }
}
