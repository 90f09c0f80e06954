// Host part: import FORM FILE[#KEY] PLUGIN...: rows of a bill (a JSON list of field maps, basedata as
// {id|number|name}; with #KEY the list under that key of a JSON object) imported through the named import plugins.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.plugin.impt.BatchImportPlugin;

final class Imports {
    private Imports() {
    }

    static void run(String formId, String file, List<String> plugins) throws IOException, ReflectiveOperationException {
        String[] parts = file.split("#", 2);
        JSONArray array = parts.length == 1 ? JSON.parseArray(read(file)) : JSON.parseObject(read(parts[0])).getJSONArray(parts[1]);
        for (String name : plugins) {
            BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            plugin.setBillFormId(formId);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                rows.add(array.getJSONObject(i).getInnerMap());
            }
            plugin.importRows(rows);
        }
    }

    static String read(String file) throws IOException {
        Path path = Paths.get(file);
        if (Files.exists(path)) {
            return Files.readString(path, StandardCharsets.UTF_8);
        }
        try (InputStream in = Imports.class.getResourceAsStream(file.startsWith("/") ? file : "/" + file)) {
            if (in == null) {
                throw new IllegalArgumentException("no data file " + file);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
