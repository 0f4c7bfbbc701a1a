/*
 * Stand-in for the platform's data store (stubs/): every entity's objects kept in memory by id, with
 * the reads, queries and writes that the service helpers hand on to it. Saved objects are copies, so
 * a loaded object changes the store only when it is saved. Writes made under an open transaction are
 * logged, and undone when that transaction ends without a commit.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;

public final class MemoryStore {
    /**
     * All data lives in static maps for the life of the process and is shared by every thread;
     * unlike the platform's database, nothing is kept once the process ends.
     */
    private static final Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
    private static final AtomicLong ids = new AtomicLong(100000L);
    private static final ThreadLocal<Deque<List<Runnable>>> transactions = ThreadLocal.withInitial(ArrayDeque::new);

    private MemoryStore() {
    }

    public static void begin() {
        transactions.get().push(new ArrayList<>());
    }

    /** Ends the innermost transaction, undoing its writes unless kept. */
    public static synchronized void end(boolean keep) {
        // A transaction here only logs undo steps. Its writes show to every thread at once, and
        // undoing puts back the earlier object even over a later write from another thread. A
        // database transaction instead hides its writes from other sessions until commit.
        List<Runnable> undo = transactions.get().pop();
        if (!keep) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
        }
    }

    /** Saves copies of the objects, giving ids to them and their entry rows where they have none. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            giveIds(object);
            write(object.getDataEntityType().getName(), object.getPkValue(), copy(object, true));
        }
    }

    public static synchronized int delete(String entityKey, QFilter[] filters) {
        List<DynamicObject> found = find(entityKey, filters);
        for (DynamicObject object : found) {
            write(entityKey, object.getPkValue(), null);
        }
        return found.size();
    }

    public static synchronized List<DynamicObject> load(String entityKey, QFilter[] filters) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject object : find(entityKey, filters)) {
            loaded.add(copy(object, false));
        }
        return loaded;
    }

    public static synchronized List<DynamicObject> load(String entityKey, Object[] pkValues) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (Object pkValue : pkValues) {
            DynamicObject object = table(entityKey).get(key(pkValue));
            if (object != null) {
                loaded.add(copy(object, false));
            }
        }
        return loaded;
    }

    public static synchronized boolean exists(String entityKey, Object pkValue) {
        return table(entityKey).containsKey(key(pkValue));
    }

    /** The stored object that a base data field refers to, or an object holding just that id. */
    public static synchronized DynamicObject reference(String entityKey, Object pkValue) {
        DynamicObject object = table(entityKey).get(key(pkValue));
        if (object != null) {
            return copy(object, false);
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityKey);
        if (type == null) {
            type = new MainEntityType(entityKey);
            type.getProperties().add(pkValue instanceof Number ? new LongProp(type, "id") : new FieldProp(type, "id", String.class));
        }
        DynamicObject reference = new DynamicObject(type);
        reference.set("id", pkValue);
        return reference;
    }

    /**
     * Selects fields such as "id,billno,customer.masterid as customer,billentry.amount as amount,'A' as
     * type,1001 as balflowtype": one row per bill, or per row of the deepest entry selected.
     */
    public static synchronized DataSet queryDataSet(String entityKey, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = entityType(entityKey);
        List<String[]> columns = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String expression = parts[0].trim();
            columns.add(new String[]{expression, parts.length > 1 ? parts[1].trim() : expression});
            if (literal(expression) == null) {
                List<String> path = entryPath(type, expression);
                List<String> shorter = path.size() < entries.size() ? path : entries;
                List<String> longer = path.size() < entries.size() ? entries : path;
                if (!longer.subList(0, shorter.size()).equals(shorter)) {
                    throw new KDBizException("queryDataSet: fields of different entries " + entries + ", " + path);
                }
                entries = longer;
            }
        }
        Field[] fields = new Field[columns.size()];
        Object[] literals = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            literals[i] = literal(columns.get(i)[0]);
            fields[i] = new Field(columns.get(i)[1], literals[i] != null ? DataType.of(literals[i].getClass()) : dataType(type, columns.get(i)[0]));
        }
        RowMeta rowMeta = new RowMeta(fields);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject object : table(entityKey).values()) {
            for (Map<String, DynamicObject> context : contexts(object, entries)) {
                if (!matches(object, context, filters)) {
                    continue;
                }
                Object[] values = new Object[fields.length];
                for (int i = 0; i < values.length; i++) {
                    List<Object> found = literals[i] != null ? Collections.singletonList(literals[i]) : values(object, context, columns.get(i)[0]);
                    values[i] = found.isEmpty() ? null : found.get(0);
                }
                rows.add(new Row(rowMeta, values));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return new DataSet(rowMeta, rows);
    }

    /** Fails when a select field is not a field of the entity. */
    public static void checkFields(String entityKey, String selectFields) {
        MainEntityType type = entityType(entityKey);
        for (String item : selectFields.split(",")) {
            entryPath(type, item.trim());
        }
    }

    /** The id of a base data value, whether it is the referred object or the id itself. */
    public static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Comparator<Row> order(String orderBy) {
        Comparator<Row> comparator = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<Row> next = Comparator.comparing(row -> (Comparable) row.get(parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        return comparator;
    }

    private static void write(String entityKey, Object pkValue, DynamicObject object) {
        Map<Object, DynamicObject> table = table(entityKey);
        Object key = key(pkValue);
        DynamicObject before = object == null ? table.remove(key) : table.put(key, object);
        Deque<List<Runnable>> open = transactions.get();
        if (!open.isEmpty()) {
            open.peek().add(() -> {
                if (before == null) {
                    table.remove(key);
                } else {
                    table.put(key, before);
                }
            });
        }
    }

    private static List<DynamicObject> find(String entityKey, QFilter[] filters) {
        entityType(entityKey);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : table(entityKey).values()) {
            if (matches(object, Collections.emptyMap(), filters)) {
                found.add(object);
            }
        }
        return found;
    }

    private static boolean matches(DynamicObject object, Map<String, DynamicObject> context, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> values(object, context, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The values of a field path: one per entry row read, the row in the context where there is one. */
    private static List<Object> values(DynamicObject object, Map<String, DynamicObject> context, String path) {
        List<Object> found = new ArrayList<>();
        collect(object, context, path.split("\\."), 0, found);
        return found;
    }

    private static void collect(DynamicObject object, Map<String, DynamicObject> context, String[] path, int index, List<Object> found) {
        String name = path[index];
        IDataEntityProperty property = object.getDynamicObjectType().getProperties().get(name);
        boolean last = index == path.length - 1;
        if (property instanceof EntryProp) {
            List<DynamicObject> rows = context.containsKey(name) ? Collections.singletonList(context.get(name))
                    : object.getDynamicObjectCollection(name);
            for (DynamicObject row : rows) {
                if (last) {
                    found.add(row.getPkValue());
                } else {
                    collect(row, context, path, index + 1, found);
                }
            }
        } else if (property instanceof BasedataProp && !last) {
            Object pkValue = idOf(object.get(name));
            DynamicObject reference = pkValue == null ? null : table(((BasedataProp) property).getBaseEntityId()).get(key(pkValue));
            if (reference == null) {
                found.add(null);
            } else {
                collect(reference, context, path, index + 1, found);
            }
        } else if (property != null && last) {
            found.add(idOf(object.get(name)));
        } else {
            throw new KDBizException(String.format("%s has no field %s", object.getDynamicObjectType().getName(), String.join(".", path)));
        }
    }

    /** The entries that a field path goes through, outermost first. */
    private static List<String> entryPath(MainEntityType type, String path) {
        List<String> entries = new ArrayList<>();
        DynamicObjectType current = type;
        for (String name : path.split("\\.")) {
            IDataEntityProperty property = current.getProperties().get(name);
            if (property == null) {
                throw new KDBizException(String.format("%s has no field %s", type.getName(), path));
            }
            if (!(property instanceof EntryProp)) {
                break;
            }
            entries.add(name);
            current = ((EntryProp) property).getDynamicCollectionItemPropertyType();
        }
        return entries;
    }

    private static DataType dataType(MainEntityType type, String path) {
        DynamicObjectType current = type;
        IDataEntityProperty property = null;
        for (String name : path.split("\\.")) {
            property = current == null ? null : current.getProperties().get(name);
            if (property instanceof EntryProp) {
                current = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            } else {
                current = property instanceof BasedataProp ? EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()) : null;
            }
        }
        if (property instanceof EntryProp) {
            return DataType.LongType;
        }
        if (property instanceof BasedataProp) {
            boolean longId = ((BasedataProp) property).getDbType() == kd.bos.logorm.codec.DataType.LONG.getJdbcType();
            return longId ? DataType.LongType : DataType.StringType;
        }
        return DataType.of(property instanceof FieldProp ? ((FieldProp) property).getValueType() : Object.class);
    }

    /** One context per row of the innermost entry named, each holding the rows it sits in. */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject object, List<String> entries) {
        List<Map<String, DynamicObject>> contexts = Collections.singletonList(new HashMap<>());
        for (int level = 0; level < entries.size(); level++) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                DynamicObject holder = level == 0 ? object : context.get(entries.get(level - 1));
                List<DynamicObject> rows = holder == null ? Collections.emptyList() : holder.getDynamicObjectCollection(entries.get(level));
                if (rows.isEmpty()) {
                    next.add(context);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> inner = new HashMap<>(context);
                    inner.put(entries.get(level), row);
                    next.add(inner);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    private static Object literal(String expression) {
        if (expression.length() > 1 && expression.startsWith("'") && expression.endsWith("'")) {
            return expression.substring(1, expression.length() - 1);
        } else if (expression.matches("-?\\d+")) {
            return Long.valueOf(expression);
        } else if (expression.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(expression);
        }
        return null;
    }

    private static void giveIds(DynamicObject object) {
        Object pkValue = object.getPkValue();
        if (pkValue == null || "".equals(pkValue) || Long.valueOf(0L).equals(pkValue)) {
            object.set("id", ids.incrementAndGet());
        }
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    giveIds(row);
                }
            }
        }
    }

    /** A copy of the object and its entry rows; for storing, base data keeps just the id. */
    private static DynamicObject copy(DynamicObject object, boolean idsOnly) {
        DynamicObject copy = new DynamicObject(object.getDynamicObjectType());
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : object.getDynamicObjectCollection(name)) {
                    rows.add(copy(row, idsOnly));
                }
            } else {
                copy.set(name, idsOnly ? idOf(object.get(name)) : object.get(name));
            }
        }
        return copy;
    }

    private static MainEntityType entityType(String entityKey) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        if (type == null) {
            throw new KDBizException("No metadata for entity " + entityKey);
        }
        return type;
    }

    private static Map<Object, DynamicObject> table(String entityKey) {
        return tables.computeIfAbsent(entityKey, key -> new LinkedHashMap<>());
    }

    private static Object key(Object pkValue) {
        return pkValue instanceof Number ? (Object) ((Number) pkValue).longValue() : pkValue;
    }
}
