/*
 * Ownership lives in one static map shared by every Lock in the JVM. tryLock claims a key with
 * putIfAbsent and compares holders by identity.
 */
package kd.occ.occba.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资金池并发锁：一次更新持有一个 Lock，别的 Lock 已持有的键不能再取得，
 * 自己已持有的键可以再次取得；close 释放本 Lock 持有的全部键，可多次调用。
 */
public class Lock implements AutoCloseable {
    private static final Map<String, Lock> holders = new ConcurrentHashMap<>();

    public boolean tryLock(String key) {
        Lock holder = holders.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    @Override
    public void close() {
        // removeIf on the values view deletes the matching entries from the map, leaving keys of
        // other holders untouched.
        holders.values().removeIf(holder -> holder == this);
    }
}
