/* Stand-in for the platform's API (stubs/): a whole-number field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class LongProp extends FieldProp {

    public LongProp(IDataEntityType parent, String name) {
        super(parent, name, Long.class);
    }
}
