/* Stand-in for the platform's API (stubs/): writes objects to the in-memory store, new ones getting ids. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.MemoryStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        MemoryStore.save(objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        MemoryStore.save(objects);
    }
}
