// Host part: reads form and entity metadata (metadata/<name>.json on the class path) into entity types.
// A file holds: name, table, fields {key: type | {type, ref, column, items}}, entries {key: {table, fields}}, controls {key: kind},
// operations {key: {class, parameter}}; an entry may hold entries of its own (sub-entries, "table" optional); a bill's "billno" field, its "app" and "caption".
// Optional: "pk": "text" (ids are texts), field type "localetext" (a localised text), "visible" {control: states}, a field's "name" (its caption) and "default" ("$user": the current user, "$none": no value, not even an empty one), field type "mulbasedata" (multi-select basedata; "refby": a path of the row naming the entity of its values, else "ref"),
// a basedata field's "dimensions" (a flex field: a path of the row naming the dimensions its cells $$<field>__<dimension> show).
// "billform" (a list form of another entity: that entity's type with the list's controls); "plugins": the plugin classes of the
// form, its import and its open API (the host takes those of the kind it runs); "listplugins": those of the entity's list;
// an entry's "newrows": the blank rows a new bill starts with.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    public static boolean exists(String name) {
        return Metadata.class.getResource("/metadata/" + name + ".json") != null;
    }

    public static MainEntityType get(String name) {
        return TYPES.computeIfAbsent(name, Metadata::read);
    }

    private static MainEntityType read(String name) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + name);
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
            if (json.getString("billform") != null) {
                // a list form of another entity: that entity's type with this form's controls
                MainEntityType listed = read(json.getString("billform"));
                JSONObject listControls = json.getJSONObject("controls");
                listed.getControls().clear();
                if (listControls != null) {
                    listControls.keySet().forEach(key -> listed.getControls().put(key, listControls.getString(key)));
                }
                return listed;
            }
            // a bill names its bill-number field ("billno")
            // an entity with a number and a name is base data
            JSONObject declared = json.getJSONObject("fields");
            MainEntityType type = json.getString("billno") != null ? new kd.bos.entity.BillEntityType(name, json.getString("billno"))
                : declared != null && declared.containsKey("number") && declared.containsKey("name") ? new kd.bos.entity.BasedataEntityType(name)
                : new MainEntityType(name);
            type.setAppId(json.getString("app"));
            type.setDisplayName(json.getString("caption") == null ? null : new LocaleString(json.getString("caption")));
            type.setAlias(json.getString("table") == null ? "t_" + name : json.getString("table"));
            // "pk": "text" gives an entity whose ids are texts (such as the platform's entity objects)
            type.registerProperty(new DynamicProperty("id", "fid", "text".equals(json.getString("pk")) ? "text" : "long"));
            fields(type, json.getJSONObject("fields"));
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    JSONObject entry = entries.getJSONObject(key);
                    EntityType itemType = new kd.bos.entity.EntryType(key);
                    itemType.setAlias(entry.getString("table") == null ? type.getAlias() + "_" + key : entry.getString("table"));
                    itemType.registerProperty(new DynamicProperty("id", "fentryid", "long"));
                    itemType.registerProperty(new DynamicProperty("seq", "fseq", "integer"));
                    fields(itemType, entry.getJSONObject("fields"));
                    subEntries(itemType, entry.getJSONObject("entries"));
                    type.registerProperty(new EntryProp(key, itemType));
                }
            }
            JSONObject controls = json.getJSONObject("controls");
            if (controls != null) {
                for (String key : controls.keySet()) {
                    type.getControls().put(key, controls.getString(key));
                }
            }
            JSONObject operations = json.getJSONObject("operations");
            if (operations != null) {
                for (String key : operations.keySet()) {
                    type.getOperations().put(key, operations.getJSONObject(key));
                }
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object def = fields.get(key);
            JSONObject field = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
            String kind = def instanceof String ? (String) def : field.getString("type");
            String column = field.getString("column");
            if ("mulbasedata".equals(kind)) {
                // the rows of a multi-select basedata field have a table of their own
                type.registerProperty(new MulBasedataProp(key, column == null ? type.getAlias() + "_" + key : column, field.getString("ref")));
                ((MulBasedataProp) type.getProperty(key)).setRefBy(field.getString("refby"));
            } else if ("basedata".equals(kind) && field.getString("dimensions") != null) {
                type.registerProperty(new FlexProp(key, column == null ? "f" + key + "id" : column, field.getString("ref")));
                ((FlexProp) type.getProperty(key)).setDimensions(field.getString("dimensions"));
            } else if ("basedata".equals(kind)) {
                type.registerProperty(new BasedataProp(key, column == null ? "f" + key + "id" : column, field.getString("ref")));
            } else if (field.containsKey("items")) {
                Map<String, String> items = new java.util.LinkedHashMap<>();
                field.getJSONObject("items").forEach((value, caption) -> items.put(value, String.valueOf(caption)));
                type.registerProperty(new ComboProp(key, column == null ? "f" + key : column, items));
            } else if ("combo".equals(kind)) {
                type.registerProperty(new ComboProp(key, column == null ? "f" + key : column));
            } else if ("integer".equals(kind)) {
                type.registerProperty(new IntegerProp(key, column == null ? "f" + key : column));
            } else {
                type.registerProperty(new DynamicProperty(key, column == null ? "f" + key : column, kind));
            }
            if (field.getString("name") != null) {
                type.getProperty(key).setDisplayName(new LocaleString(field.getString("name")));
            }
            type.getProperty(key).setDefaultValue(field.get("default"));
        }
    }

    /** Entries of an entry's rows (sub-entries): {key: {fields}}, each row of the parent entry holds its own rows. */
    private static void subEntries(DynamicObjectType parent, JSONObject entries) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            EntityType itemType = new kd.bos.entity.SubEntryType(key);
            String table = entries.getJSONObject(key).getString("table");
            itemType.setAlias(table == null ? parent.getAlias() + "_" + key : table);
            itemType.registerProperty(new DynamicProperty("id", "fdetailid", "long"));
            itemType.registerProperty(new DynamicProperty("seq", "fseq", "integer"));
            fields(itemType, entries.getJSONObject(key).getJSONObject("fields"));
            parent.registerProperty(new EntryProp(key, itemType));
        }
    }

    /** The names of all entities and forms the metadata holds. */
    static java.util.List<String> names() {
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(java.nio.file.Paths.get(Metadata.class.getResource("/metadata").toURI()))) {
            return files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".json"))
                .map(file -> file.substring(0, file.length() - ".json".length())).sorted().collect(java.util.stream.Collectors.toList());
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the types read so far: each run starts from the files (plugins may change a form's type). */
    static void clear() {
        TYPES.clear();
    }

    /** Where a form's controls show (the file's "visible": control key -> states such as "init,edit"); empty when not given. */
    public static Map<String, String> visibility(String name) {
        Map<String, String> visible = new java.util.LinkedHashMap<>();
        JSONObject states = json(name).getJSONObject("visible");
        if (states != null) {
            states.forEach((key, value) -> visible.put(key, String.valueOf(value)));
        }
        return visible;
    }

    /** The plugin classes of a kind that the form's metadata names ("plugins": its form, import and open-API plugins), in order. */
    public static java.util.List<String> plugins(String name, Class<?> kind) throws ClassNotFoundException {
        java.util.List<String> plugins = new java.util.ArrayList<>();
        for (String plugin : named(name, "plugins")) {
            if (kind.isAssignableFrom(Class.forName(plugin))) {
                plugins.add(plugin);
            }
        }
        return plugins;
    }

    /** The plugin classes of an entity's list ("listplugins"); a list form ("billform") names its own, else has its bill's. */
    public static java.util.List<String> listPlugins(String name) {
        String bill = json(name).getString("billform");
        return bill == null ? named(name, "listplugins") : !named(name, "plugins").isEmpty() ? named(name, "plugins") : listPlugins(bill);
    }

    private static java.util.List<String> named(String name, String key) {
        JSONObject json = json(name);
        if (json == null) {
            throw new IllegalArgumentException("no metadata for " + name);
        }
        com.alibaba.fastjson.JSONArray named = json.getJSONArray(key);
        return named == null ? java.util.Collections.emptyList() : named.toJavaList(String.class);
    }

    /** The blank rows a new bill of the entity starts with in each entry that names them ("newrows"). */
    public static Map<String, Integer> newRows(String name) {
        Map<String, Integer> rows = new java.util.LinkedHashMap<>();
        JSONObject json = json(name);
        JSONObject entries = json == null ? null : json.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, entry) -> {
                Integer count = ((JSONObject) entry).getInteger("newrows");
                if (count != null) {
                    rows.put(key, count);
                }
            });
        }
        return rows;
    }

    /** The head fields a copy of a bill of the entity does not take over ("copy": false): they start as a new bill's. */
    static java.util.List<String> notCopied(String name) {
        JSONObject json = json(name);
        JSONObject fields = json == null ? null : json.getJSONObject("fields");
        java.util.List<String> names = new java.util.ArrayList<>();
        if (fields != null) {
            fields.forEach((key, field) -> {
                if (field instanceof JSONObject && Boolean.FALSE.equals(((JSONObject) field).getBoolean("copy"))) {
                    names.add(key);
                }
            });
        }
        return names;
    }

    /** A form's or entity's metadata file as it is written (its keys unordered), or null when there is none. */
    static JSONObject json(String name) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + name + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
