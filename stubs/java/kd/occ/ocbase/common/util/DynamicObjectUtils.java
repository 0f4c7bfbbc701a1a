/*
 * Replacement of the maker's helper (stubs/): reads values of an object without failing on a missing
 * object or field, giving "", 0, zero or false instead.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.MemoryStore;

public class DynamicObjectUtils {

    public static String getString(DynamicObject object, String key) {
        Object value = value(object, key);
        return value == null ? "" : value.toString();
    }

    public static long getLong(DynamicObject object, String key) {
        return toLong(MemoryStore.idOf(value(object, key)));
    }

    public static BigDecimal getBigDecimal(DynamicObject object, String key) {
        Object value = value(object, key);
        if (value == null || value.toString().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public static boolean getBoolean(DynamicObject object, String key) {
        Object value = value(object, key);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    public static DynamicObject getDynamicObject(DynamicObject object, String key) {
        return value(object, key) == null ? null : object.getDynamicObject(key);
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject object, String key) {
        Object value = value(object, key);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    public static long getPkValue(DynamicObject object) {
        return object == null ? 0L : toLong(object.getPkValue());
    }

    /** The id of the object the base data field refers to, whether it holds that object or its id. */
    public static long getPkValue(DynamicObject object, String key) {
        return getLong(object, key);
    }

    public static String getStrPkValue(DynamicObject object, String key) {
        Object id = MemoryStore.idOf(value(object, key));
        return id == null ? "" : id.toString();
    }

    private static Object value(DynamicObject object, String key) {
        if (object == null || !object.getDynamicObjectType().getProperties().containsKey(key)) {
            return null;
        }
        return object.get(key);
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
