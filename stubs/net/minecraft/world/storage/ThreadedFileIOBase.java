// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.storage;

public class ThreadedFileIOBase {
    private static final ThreadedFileIOBase INSTANCE = new ThreadedFileIOBase();
    public static ThreadedFileIOBase func_178779_a() { return INSTANCE; }
    /** Saves happen synchronously on this host, so there is never anything left to wait for. */
    public void func_75734_a() throws InterruptedException {}
}
