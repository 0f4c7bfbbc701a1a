/* Stand-in for the platform's API (stubs/): creates and loads whole objects, handed on to the in-memory store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityKey) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityKey);
        if (type == null) {
            throw new KDBizException("No metadata for entity " + entityKey);
        }
        return new DynamicObject(type);
    }

    /** The stored objects with these ids; ids not found are left out. */
    public static DynamicObject[] load(Object[] pkValues, DynamicObjectType type) {
        return MemoryStore.load(type.getName(), pkValues).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityKey, QFilter[] filters) {
        List<DynamicObject> loaded = MemoryStore.load(entityKey, filters);
        return loaded.isEmpty() ? null : loaded.get(0);
    }

    /** The objects that pass the filters, by id; the select fields must be fields of the entity. */
    public static Map<Object, DynamicObject> loadFromCache(String entityKey, String selectFields, QFilter[] filters) {
        MemoryStore.checkFields(entityKey, selectFields);
        Map<Object, DynamicObject> loaded = new LinkedHashMap<>();
        for (DynamicObject object : MemoryStore.load(entityKey, filters)) {
            loaded.put(object.getPkValue(), object);
        }
        return loaded;
    }
}
