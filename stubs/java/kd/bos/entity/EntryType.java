/* Stand-in for the platform's API (stubs/): the row type of an entry; its name is the entry's key. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    public EntryType(String name, IDataEntityType parent) {
        super(name, parent);
    }
}
