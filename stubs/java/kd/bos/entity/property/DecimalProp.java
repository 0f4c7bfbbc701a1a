/* Stand-in for the platform's API (stubs/): an amount field, holding BigDecimal. */
package kd.bos.entity.property;

import java.math.BigDecimal;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DecimalProp extends FieldProp {

    public DecimalProp(IDataEntityType parent, String name) {
        super(parent, name, BigDecimal.class);
    }
}
