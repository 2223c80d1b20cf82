// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

// Display list ids are handed out by a counter; no GL lists exist.
public class GLAllocation {
    private static int nextList = 1;

    public static synchronized int func_74526_a(int range) {
        int id = nextList;
        nextList += range;
        return id;
    }

    public static synchronized void func_74523_b(int list) {
    }

    public static synchronized void func_178874_a(int list, int range) {
    }

    public static synchronized ByteBuffer func_74524_c(int capacity) {
        return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    public static IntBuffer func_74527_f(int capacity) {
        return func_74524_c(capacity << 2).asIntBuffer();
    }

    public static FloatBuffer func_74529_h(int capacity) {
        return func_74524_c(capacity << 2).asFloatBuffer();
    }
}
