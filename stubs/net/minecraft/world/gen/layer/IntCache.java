// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.gen.layer;

public class IntCache {
    /**
     * Always allocates a new array; Minecraft reuses cached arrays.
     */
    public static synchronized int[] func_76445_a(int size) { return new int[size]; }
    public static synchronized void func_76446_a() {}
}
