/* Stand-in for the platform's API (stubs/): a plain field, with the Java type of its values. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty {
    private final IDataEntityType parent;
    private final String name;
    private final Class<?> valueType;

    public FieldProp(IDataEntityType parent, String name, Class<?> valueType) {
        this.parent = parent;
        this.name = name;
        this.valueType = valueType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public Class<?> getValueType() {
        return valueType;
    }
}
