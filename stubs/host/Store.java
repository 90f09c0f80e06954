// Host part: the platform's data store, an embedded H2 database with a table per entity (named in its
// metadata) and a table per entry. The ORM and raw-SQL stand-ins all read and write through it.
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static volatile Store current;

    private final Connection connection;
    private final Set<String> tables = new HashSet<>();
    private final Set<String> tableColumns = new HashSet<>();
    private final AtomicLong ids = new AtomicLong(1_000_000L);

    private Store() {
        try {
            connection = DriverManager.getConnection("jdbc:h2:mem:store" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1", "sa", "");
            try (Statement statement = connection.createStatement()) {
                // the stand-in's own tables: lock nodes, and the apps' bill parameters
                statement.execute("CREATE TABLE t_bos_mutex_node (fpath VARCHAR(500) PRIMARY KEY, fdata VARCHAR(2000))");
                statement.execute("CREATE TABLE t_bd_billparam (fappid VARCHAR(50), fkey VARCHAR(200), fvalue VARCHAR(2000))");
                // the apps' system parameters by org (values as JSON text), and queued data-upgrade tasks
                statement.execute("CREATE TABLE t_bos_sysparam (fappid VARCHAR(50), forgid BIGINT, fkey VARCHAR(200), fvalue VARCHAR(2000))");
                statement.execute("CREATE TABLE t_bd_dataupgradetask (fname VARCHAR(200), fclass VARCHAR(500))");
                // the platform's register of form designs (given SQL asks it whether a form exists)
                statement.execute("CREATE TABLE t_meta_formdesign (fid VARCHAR(100) PRIMARY KEY, fnumber VARCHAR(100))");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a new, empty store and makes it the current one. */
    public static synchronized Store reset() {
        if (current != null) {
            try {
                current.connection.createStatement().execute("SHUTDOWN");
            } catch (SQLException ignored) {
                // already closed
            }
        }
        current = new Store();
        for (Store tenant : TENANTS.values()) {
            tenant.execute("SHUTDOWN");
        }
        TENANTS.clear();
        return current;
    }

    /** The stores of other tenants (the runner's tenant command), by tenant id. */
    private static final java.util.Map<String, Store> TENANTS = new java.util.HashMap<>();

    /** The store of another tenant: a second store of the same kind, made empty when first named. */
    static synchronized Store tenant(String tenantId) {
        return TENANTS.computeIfAbsent(tenantId, id -> new Store());
    }

    /** The store a tenant's calls reach: its own when the runner loaded one, else this run's (the calling tenant's own). */
    public static synchronized Store ofTenant(String tenantId) {
        return TENANTS.getOrDefault(tenantId, current());
    }

    /** Runs work with another store as the current one (what a tenant's own server would read and change). */
    public static <T> T using(Store store, java.util.function.Supplier<T> work) {
        Store previous = current();
        current = store;
        try {
            return work.get();
        } finally {
            current = previous;
        }
    }

    public static Store current() {
        if (current == null) {
            reset();
        }
        return current;
    }

    public Connection connection() {
        return connection;
    }

    public long genId() {
        return ids.incrementAndGet();
    }

    public synchronized void ensureTables(MainEntityType type) {
        ensureTable(type, false);
        ensureEntryTables(type);
    }

    private boolean metadataTables;

    /**
     * The tables of every entity of the metadata, made once, before a script's first SQL (which may name a table no step used yet);
     * a report's form stores nothing (its rows are the report's).
     */
    synchronized void ensureMetadataTables() {
        if (!metadataTables) {
            metadataTables = true;
            Metadata.names().stream().map(Metadata::get).filter(type -> !type.getControls().containsValue("reportlist")).forEach(this::ensureTables);
        }
    }

    private void ensureEntryTables(DynamicObjectType type) {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                ensureTable(((EntryProp) property).getDynamicCollectionItemPropertyType(), true);
                // the entries of an entry's rows (sub-entries) have tables too
                ensureEntryTables(((EntryProp) property).getDynamicCollectionItemPropertyType());
            }
        }
    }

    private void ensureTable(DynamicObjectType type, boolean entry) {
        if (!tables.add(type.getAlias())) {
            // a table two entities share (a form over another's tables): columns only the later one names are added
            for (DynamicProperty property : type.getProperties()) {
                if (!(property instanceof EntryProp) && tableColumns.add(type.getAlias() + "." + property.getAlias().toLowerCase())) {
                    update("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + property.getAlias() + " "
                        + sqlType(textId(property) ? "text" : property.getType()));
                }
            }
            return;
        }
        for (DynamicProperty property : type.getProperties()) {
            tableColumns.add(type.getAlias() + "." + property.getAlias().toLowerCase());
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (");
        if (entry) {
            sql.append("fid BIGINT, ");
        }
        List<String> columns = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                columns.add(property.getAlias() + " " + sqlType(textId(property) ? "text" : property.getType()));
            }
        }
        sql.append(String.join(", ", columns)).append(", PRIMARY KEY (").append(entry ? type.getProperty("id").getAlias() : "fid").append("))");
        update(sql.toString());
    }

    private static String sqlType(String type) {
        switch (type == null ? "text" : type) {
            case "integer":
                return "INT";
            case "long":
            case "basedata":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(30,10)";
            case "boolean":
                return "CHAR(1)";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR(2000)";
        }
    }

    public int update(String sql, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void execute(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Saves (inserts or replaces) an object of an entity with its entry rows; gives it an id when it has none. */
    public synchronized void save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDataEntityType();
        ensureTables(type);
        if (!textId(type.getProperty("id")) && object.getLong("id") == 0L) {
            object.set("id", genId());
        }
        Object id = object.getPkValue();
        update("DELETE FROM " + type.getAlias() + " WHERE fid = ?", id);
        insertRow(type, object, null);
        saveEntries(type, object, id);
    }

    /** The entry rows of an object (and of its rows' sub-entries), each row keyed by the id of what holds it. */
    private void saveEntries(DynamicObjectType type, DynamicObject object, Object id) {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                update("DELETE FROM " + itemType.getAlias() + " WHERE fid = ?", id);
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", genId());
                    }
                    row.set("seq", seq++);
                    insertRow(itemType, row, id);
                    saveEntries(itemType, row, row.getPkValue());
                }
            }
        }
    }

    private void insertRow(DynamicObjectType type, DynamicObject object, Object parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                continue;
            }
            columns.add(property.getAlias());
            values.add(toColumn(property, object.values().get(property.getName())));
        }
        String marks = String.join(", ", java.util.Collections.nCopies(columns.size(), "?"));
        update("INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")", values.toArray());
    }

    private static Object toColumn(DynamicProperty property, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            // an empty basedata (of long ids) or long column holds 0, as on the host
            return "long".equals(property.getType()) || "basedata".equals(property.getType()) && !textId(property) ? (Object) 0L : null;
        }
        if (value instanceof kd.bos.dataentity.entity.ILocaleString) {
            return ((kd.bos.dataentity.entity.ILocaleString) value).getLocaleValue();
        }
        switch (property.getType() == null ? "text" : property.getType()) {
            case "boolean":
                return Boolean.TRUE.equals(value) || "1".equals(value.toString()) || "true".equals(value.toString()) ? "1" : "0";
            case "date":
                return new Timestamp(((Date) value).getTime());
            case "localetext":
                return value.toString();
            default:
                return value;
        }
    }

    public synchronized void delete(String entityName, Object id) {
        MainEntityType type = Metadata.get(entityName);
        ensureTables(type);
        update("DELETE FROM " + type.getAlias() + " WHERE fid = ?", id);
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                update("DELETE FROM " + property.getAlias() + " WHERE fid = ?", id);
            }
        }
    }

    /** All stored objects of an entity, with their entry rows, in id order. */
    public synchronized List<DynamicObject> loadAll(String entityName) {
        MainEntityType type = Metadata.get(entityName);
        ensureTables(type);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : readRows(type, "SELECT * FROM " + type.getAlias() + " ORDER BY fid")) {
            loadEntries(type, object);
            result.add(object);
        }
        return result;
    }

    public synchronized List<DynamicObject> load(String entityName, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : loadAll(entityName)) {
            if (QFilter.matchesAll(object, filters)) {
                result.add(object);
            }
        }
        return result;
    }

    /** The stored objects of an entity read with a type of it that a plugin changed (fields bound elsewhere), filtered. */
    public synchronized List<DynamicObject> load(MainEntityType type, QFilter... filters) {
        ensureTables(type);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : readRows(type, "SELECT * FROM " + type.getAlias() + " ORDER BY fid")) {
            loadEntries(type, object);
            if (QFilter.matchesAll(object, filters)) {
                result.add(object);
            }
        }
        return result;
    }

    public synchronized DynamicObject loadById(String entityName, Object id) {
        if (id == null) {
            return null;
        }
        MainEntityType type = Metadata.get(entityName);
        ensureTables(type);
        List<DynamicObject> rows = readRows(type, "SELECT * FROM " + type.getAlias() + " WHERE fid = ?",
            textId(type.getProperty("id")) ? id.toString() : toLong(id));
        if (rows.isEmpty()) {
            return null;
        }
        loadEntries(type, rows.get(0));
        return rows.get(0);
    }

    /** The object a basedata field refers to; an object of a type with no metadata keeps only its id. */
    public DynamicObject loadReference(String entityName, Object id) {
        if (!Metadata.exists(entityName)) {
            return null;
        }
        return loadById(entityName, id);
    }

    private void loadEntries(DynamicObjectType type, DynamicObject object) {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                rows.addAll(readRows(itemType, "SELECT * FROM " + itemType.getAlias() + " WHERE fid = ? ORDER BY fseq", object.getPkValue()));
                for (DynamicObject row : rows) {
                    loadEntries(itemType, row);
                }
            }
        }
    }

    private List<DynamicObject> readRows(DynamicObjectType type, String sql, Object... params) {
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    DynamicObject object = new DynamicObject(type);
                    object.getDataEntityState().setFromDatabase(true);
                    for (DynamicProperty property : type.getProperties()) {
                        if (!(property instanceof EntryProp)) {
                            object.set(property.getName(), fromColumn(property, resultSet.getObject(property.getAlias())));
                        }
                    }
                    rows.add(object);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows;
    }

    private static Object fromColumn(DynamicProperty property, Object value) {
        if (value == null) {
            return "text".equals(property.getType()) ? "" : null;
        }
        switch (property.getType() == null ? "text" : property.getType()) {
            case "boolean":
                return "1".equals(value.toString());
            case "date":
                return new Date(((Timestamp) value).getTime());
            case "integer":
                return ((Number) value).intValue();
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : value;
            case "basedata":
                // id 0: no object
                return value instanceof Number ? (((Number) value).longValue() == 0L ? null : (Object) ((Number) value).longValue()) : value;
            case "decimal":
                return ((BigDecimal) value).stripTrailingZeros();
            case "localetext":
                return new kd.bos.dataentity.entity.OrmLocaleValue(value.toString());
            default:
                return value;
        }
    }

    static Long toLong(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }

    /** Whether a field holds a text id: the id of a "pk": "text" entity, or a reference to one. */
    static boolean textId(DynamicProperty property) {
        if (property instanceof kd.bos.entity.property.BasedataProp) {
            String ref = ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId();
            return ref != null && Metadata.exists(ref) && textId(Metadata.get(ref).getProperty("id"));
        }
        return property != null && "id".equals(property.getName()) && "text".equals(property.getType());
    }
}
