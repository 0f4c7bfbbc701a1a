/*
 * Stand-in for the platform's API (stubs/): an object of an entity type, its values kept by property
 * name. A base data field holds the referred object or just its id; getDynamicObject resolves an id
 * through the store, and "name_Id" reads the id (0 when empty).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.MemoryStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property == null && name.endsWith("_Id")
                && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Object id = MemoryStore.idOf(get(name.substring(0, name.length() - 3)));
            return id == null ? 0L : id;
        }
        if (!values.containsKey(name)) {
            values.put(name, defaultValue(property(name)));
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = property(name);
        if (value != null && !(value instanceof DynamicObject)) {
            if (property instanceof DecimalProp && !(value instanceof BigDecimal)) {
                value = new BigDecimal(value.toString());
            } else if (property instanceof LongProp && value instanceof Number) {
                value = ((Number) value).longValue();
            } else if (property instanceof BasedataProp
                    && ((BasedataProp) property).getDbType() == kd.bos.logorm.codec.DataType.LONG.getJdbcType()) {
                value = Long.valueOf(value.toString());
            } else if (property instanceof FieldProp && ((FieldProp) property).getValueType() == String.class) {
                value = value.toString();
            } else if (property instanceof FieldProp && ((FieldProp) property).getValueType() == Integer.class
                    && value instanceof Number) {
                value = ((Number) value).intValue();
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        IDataEntityProperty property = property(name);
        if (!(property instanceof BasedataProp) || "".equals(value) || Long.valueOf(0L).equals(value)) {
            return null;
        }
        return MemoryStore.reference(((BasedataProp) property).getBaseEntityId(), value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property == null) {
            throw new KDBizException(String.format("%s has no property %s", type.getName(), name));
        }
        return property;
    }

    private static Object defaultValue(IDataEntityProperty property) {
        if (property instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType());
        }
        Class<?> valueType = property instanceof FieldProp ? ((FieldProp) property).getValueType() : Object.class;
        if (valueType == Long.class) {
            return 0L;
        } else if (valueType == Integer.class) {
            return 0;
        } else if (valueType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (valueType == Boolean.class) {
            return false;
        } else if (valueType == String.class) {
            return "";
        }
        return null;
    }
}
