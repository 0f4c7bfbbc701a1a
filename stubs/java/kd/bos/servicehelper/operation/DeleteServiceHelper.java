/* Stand-in for the platform's API (stubs/): deletes the objects that pass the filters. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityKey, QFilter[] filters) {
        return MemoryStore.delete(entityKey, filters);
    }
}
