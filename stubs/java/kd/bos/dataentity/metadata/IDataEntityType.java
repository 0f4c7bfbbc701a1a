/* Stand-in for the platform's API (stubs/): an entity type or the row type of an entry. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    /** The type that holds this one: null for a main entity type. */
    IDataEntityType getParent();
}
