/* Stand-in for the platform's API (stubs/): a field that refers to an object of another entity by its id. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;
    private final int dbType;

    /**
     * @param dbType the JDBC type of the stored id, see kd.bos.logorm.codec.DataType
     */
    public BasedataProp(IDataEntityType parent, String name, String baseEntityId, int dbType) {
        super(parent, name, Object.class);
        this.baseEntityId = baseEntityId;
        this.dbType = dbType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public int getDbType() {
        return dbType;
    }
}
