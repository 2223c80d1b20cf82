// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.chunk;

import java.util.concurrent.locks.ReentrantLock;
import net.minecraft.util.math.BlockPos;

public class RenderChunk {
    private final BlockPos.MutableBlockPos field_178586_f = new BlockPos.MutableBlockPos(-1, -1, -1);
    public CompiledChunk field_178590_b = CompiledChunk.field_178502_a;
    private final ReentrantLock field_178587_g = new ReentrantLock();
    private ChunkCompileTaskGenerator field_178599_i;
    private boolean field_178593_n = true;

    public BlockPos func_178568_j() {
        return field_178586_f;
    }

    public void func_189562_a(int x, int y, int z) {
        // Minecraft also cancels a pending compile and recomputes the chunk's bounds when the
        // position changes.
        field_178586_f.func_181079_c(x, y, z);
    }

    public CompiledChunk func_178571_g() {
        return field_178590_b;
    }

    public void func_178580_a(CompiledChunk compiled) {
        field_178587_g.lock();
        try {
            this.field_178590_b = compiled;
        } finally {
            field_178587_g.unlock();
        }
    }

    public ReentrantLock func_178579_c() {
        return field_178587_g;
    }

    public boolean func_178569_m() {
        return field_178593_n;
    }

    public void func_178575_a(boolean immediate) {
        // The argument is ignored here, while Minecraft keeps it as the immediate-update flag.
        field_178593_n = true;
    }

    public void func_188282_m() {
        field_178593_n = false;
    }

    /** A new compile task, the one the chunk holds from now on. */
    ChunkCompileTaskGenerator compileTask() {
        field_178587_g.lock();
        try {
            return field_178599_i = new ChunkCompileTaskGenerator(this, ChunkCompileTaskGenerator.Type.REBUILD_CHUNK);
        } finally {
            field_178587_g.unlock();
        }
    }

    ChunkCompileTaskGenerator task() {
        return field_178599_i;
    }
}
