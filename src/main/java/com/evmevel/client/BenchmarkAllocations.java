/*
 * Reads the bytes the current thread has allocated through the JDK's extended thread bean, turning
 * allocation tracking on once at class load.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;

final class BenchmarkAllocations {
    private static final ThreadMXBean BEAN = findBean();

    private BenchmarkAllocations() {}

    private static ThreadMXBean findBean() {
        java.lang.management.ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Null means the JVM lacks the extended bean or per-thread allocation support, and
        // currentThreadBytes then reports -1.
        if (!(bean instanceof ThreadMXBean)) return null;
        ThreadMXBean allocations = (ThreadMXBean) bean;
        if (!allocations.isThreadAllocatedMemorySupported()) return null;
        if (!allocations.isThreadAllocatedMemoryEnabled()) allocations.setThreadAllocatedMemoryEnabled(true);
        return allocations;
    }

    static long currentThreadBytes() {
        // The count is cumulative, so callers subtract two readings; -1 marks it unavailable.
        return BEAN == null ? -1L : BEAN.getThreadAllocatedBytes(Thread.currentThread().getId());
    }
}
