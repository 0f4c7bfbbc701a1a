/* Stand-in for the platform's API (stubs/): a property of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The type that holds the property. */
    IDataEntityType getParent();
}
