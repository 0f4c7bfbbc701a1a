/*
 * Stand-in for the platform's API (stubs/): an open transaction. Closing it keeps what was saved or
 * deleted under it only when it was committed and not marked for rollback; otherwise undoes it.
 */
package kd.bos.db.tx;

import kd.bos.orm.query.MemoryStore;

public class TXHandle implements AutoCloseable {
    private boolean committed;
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        MemoryStore.begin();
    }

    public void commit() {
        committed = true;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            MemoryStore.end(committed && !rollback);
        }
    }
}
