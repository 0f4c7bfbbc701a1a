/* Stand-in for the platform's API (stubs/): the row type of a sub-entry, an entry inside an entry. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class SubEntryType extends EntryType {

    public SubEntryType(String name, IDataEntityType parent) {
        super(name, parent);
    }
}
