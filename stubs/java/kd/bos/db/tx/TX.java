/* Stand-in for the platform's API (stubs/): transactions over the in-memory store. */
package kd.bos.db.tx;

public class TX {

    /** Starts a new transaction, independent of any open one. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
