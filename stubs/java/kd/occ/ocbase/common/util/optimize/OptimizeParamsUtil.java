/*
 * Replacement of the maker's helper (stubs/): tuning settings, read from system properties
 * occ.balance.batchupdatecount (bills per batch, 100) and occ.balance.basedatatype ("B" selects base
 * data by master id; "A", the default, by id).
 */
package kd.occ.ocbase.common.util.optimize;

public class OptimizeParamsUtil {

    public static int getBalanceBatchUpdateCount() {
        return Integer.getInteger("occ.balance.batchupdatecount", 100);
    }

    public static String getBalanceBaseDataType() {
        return System.getProperty("occ.balance.basedatatype", "A");
    }
}
