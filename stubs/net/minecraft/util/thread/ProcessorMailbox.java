// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.util.thread;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

/** A queue of tasks run one at a time, scheduled on its dispatcher. */
public class ProcessorMailbox<T extends Runnable> implements AutoCloseable {
    private final Executor dispatcher;
    private final String name;
    private final Queue<T> queue = new ArrayDeque<>();
    private boolean closed;

    public ProcessorMailbox(Executor dispatcher, String name) { this.dispatcher = dispatcher; this.name = name; }
    public static ProcessorMailbox<Runnable> create(Executor dispatcher, String name) { return new ProcessorMailbox<>(dispatcher, name); }

    public String name() { return name; }
    /**
     * Schedules a pollTask per task with no running flag, so a pooled dispatcher may run tasks
     * concurrently; 1.21.1 schedules only when idle.
     */
    public synchronized void tell(T task) { if (closed) return; queue.add(task); dispatcher.execute(this::pollTask); }
    /** Runs the next queued task, if any; false when the queue was empty. */
    protected boolean pollTask() {
        T next;
        synchronized (this) { next = queue.poll(); }
        if (next == null) return false;
        next.run();
        return true;
    }
    public synchronized int size() { return queue.size(); }
    public void close() { closed = true; }
    public String toString() { return name + " " + size(); }
}
