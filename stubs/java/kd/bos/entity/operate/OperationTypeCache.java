/* Stand-in for the platform's API (stubs/): tells the operation types that act on a bill's data. */
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OperationTypeCache {
    private static final Set<String> entityOperations = new HashSet<>(Arrays.asList(
            "save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable"));

    public static boolean isEntityOperation(String operationType) {
        return entityOperations.contains(operationType);
    }
}
