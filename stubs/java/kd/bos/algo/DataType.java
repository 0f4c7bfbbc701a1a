/* Stand-in for the platform's API (stubs/): the type of a query column. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public enum DataType {
    LongType, IntegerType, BigDecimalType, BooleanType, StringType, DateType, AnyType;

    public static DataType of(Class<?> javaType) {
        if (javaType == Long.class) {
            return LongType;
        } else if (javaType == Integer.class) {
            return IntegerType;
        } else if (javaType == BigDecimal.class) {
            return BigDecimalType;
        } else if (javaType == Boolean.class) {
            return BooleanType;
        } else if (javaType == String.class) {
            return StringType;
        }
        return javaType == Date.class ? DateType : AnyType;
    }
}
