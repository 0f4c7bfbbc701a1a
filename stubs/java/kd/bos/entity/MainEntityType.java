/* Stand-in for the platform's API (stubs/): the type of a bill or base data entity. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name, null);
    }

    /** Finds a property on the entity, then in its entries and sub-entries. */
    public IDataEntityProperty findProperty(String name) {
        return findProperty(this, name);
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty item : type.getProperties()) {
            if (item instanceof EntryProp) {
                property = findProperty(((EntryProp) item).getDynamicCollectionItemPropertyType(), name);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }
}
