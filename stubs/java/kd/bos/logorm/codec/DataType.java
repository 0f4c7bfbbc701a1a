/* Stand-in for the platform's API (stubs/): how a base data field stores the id it refers to. */
package kd.bos.logorm.codec;

import java.sql.Types;

public enum DataType {
    LONG(Types.BIGINT),
    VARCHAR(Types.VARCHAR);

    private final int jdbcType;

    DataType(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    public int getJdbcType() {
        return jdbcType;
    }
}
