/*
 * Stand-in for the platform's API (stubs/): entity metadata, read from the classpath file
 * metadata/<entity key>.json:
 * {"pk": "text" (else a long id), "fields": {"billno": "text", "qty": "long", "amount": "decimal",
 *  "count": "int", "done": "boolean", "time": "date", "customer": "basedata:ocdbd_customer",
 *  "srcbill": "basedata:bos_entityobject:text"}, "entries": {"billentry": {"fields": {...},
 *  "entries": {...}}}, "operations": [{"key": "audit", "type": "audit", "name": {"zh_CN": "审核"}}]}
 * Every type gets an "id"; the entries of an entry are sub-entries.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logorm.codec.DataType;

public class EntityMetadataCache {
    private static final Map<String, JSONObject> schemas = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> types = new ConcurrentHashMap<>();

    /** The entity's type, or null when it has no metadata. */
    public static MainEntityType getDataEntityType(String entityKey) {
        JSONObject schema = schema(entityKey);
        if (schema == null) {
            return null;
        }
        return types.computeIfAbsent(entityKey, key -> {
            MainEntityType type = new MainEntityType(key);
            type.getProperties().add("text".equals(schema.getString("pk")) ? new FieldProp(type, "id", String.class) : new LongProp(type, "id"));
            addProperties(type, schema);
            return type;
        });
    }

    /** The entity's operations, each a map of key, type and name (locale to text). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityKey) {
        JSONObject schema = schema(entityKey);
        List<Map<String, Object>> operations = new ArrayList<>();
        if (schema != null && schema.containsKey("operations")) {
            for (Object operation : schema.getJSONArray("operations")) {
                operations.add((JSONObject) operation);
            }
        }
        return operations;
    }

    private static void addProperties(DynamicObjectType type, JSONObject schema) {
        JSONObject fields = schema.getJSONObject("fields");
        for (Map.Entry<String, Object> field : (fields == null ? new JSONObject() : fields).entrySet()) {
            type.getProperties().add(property(type, field.getKey(), field.getValue().toString()));
        }
        JSONObject entries = schema.getJSONObject("entries");
        for (Map.Entry<String, Object> entry : (entries == null ? new JSONObject() : entries).entrySet()) {
            EntryType entryType = type instanceof EntryType ? new SubEntryType(entry.getKey(), type) : new EntryType(entry.getKey(), type);
            entryType.getProperties().add(new LongProp(entryType, "id"));
            addProperties(entryType, (JSONObject) entry.getValue());
            type.getProperties().add(new EntryProp(type, entry.getKey(), entryType));
        }
    }

    private static IDataEntityProperty property(DynamicObjectType type, String name, String kind) {
        String[] parts = kind.split(":");
        switch (parts[0]) {
            case "text":
                return new FieldProp(type, name, String.class);
            case "long":
                return new LongProp(type, name);
            case "int":
                return new FieldProp(type, name, Integer.class);
            case "decimal":
                return new DecimalProp(type, name);
            case "boolean":
                return new FieldProp(type, name, Boolean.class);
            case "date":
                return new FieldProp(type, name, Date.class);
            case "basedata":
                DataType dbType = parts.length > 2 && "text".equals(parts[2]) ? DataType.VARCHAR : DataType.LONG;
                return new BasedataProp(type, name, parts[1], dbType.getJdbcType());
            default:
                throw new KDBizException(String.format("%s.%s: unknown field kind %s", type.getName(), name, kind));
        }
    }

    private static JSONObject schema(String entityKey) {
        if (entityKey == null) {
            return null;
        }
        JSONObject schema = schemas.get(entityKey);
        if (schema == null) {
            InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityKey + ".json");
            if (in == null) {
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                schema = JSON.parseObject(reader.lines().collect(Collectors.joining("\n")), Feature.OrderedField);
            } catch (IOException e) {
                throw new KDBizException("Cannot read metadata of " + entityKey + ": " + e.getMessage());
            }
            schemas.put(entityKey, schema);
        }
        return schema;
    }
}
