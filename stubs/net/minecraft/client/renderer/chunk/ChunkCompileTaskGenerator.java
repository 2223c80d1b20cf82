// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.chunk;

import java.util.concurrent.locks.ReentrantLock;

public class ChunkCompileTaskGenerator {
    public enum Status {
        PENDING, COMPILING, UPLOADING, DONE
    }

    public enum Type {
        REBUILD_CHUNK, RESORT_TRANSPARENCY
    }

    private final RenderChunk field_178553_a;
    private final ReentrantLock field_178551_b = new ReentrantLock();
    private final Type field_178552_f;
    private CompiledChunk field_178545_d;
    private Status field_178554_h = Status.PENDING;
    private boolean field_178554_i;

    public ChunkCompileTaskGenerator(RenderChunk chunk, Type type) {
        this.field_178553_a = chunk;
        this.field_178552_f = type;
    }

    public Status func_178546_a() {
        return field_178554_h;
    }

    public void func_178535_a(Status status) {
        field_178551_b.lock();
        try {
            this.field_178554_h = status;
        } finally {
            field_178551_b.unlock();
        }
    }

    public RenderChunk func_178536_b() {
        return field_178553_a;
    }

    public CompiledChunk func_178544_c() {
        return field_178545_d;
    }

    public void func_178543_a(CompiledChunk compiled) {
        this.field_178545_d = compiled;
    }

    public void func_178542_e() {
        field_178551_b.lock();
        try {
            if (field_178552_f == Type.REBUILD_CHUNK && field_178554_h != Status.DONE) field_178553_a.func_178575_a(false);
            // No finish callbacks run here, while Minecraft also runs each Runnable added to the
            // task.
            field_178554_i = true;
            field_178554_h = Status.DONE;
        } finally {
            field_178551_b.unlock();
        }
    }

    public ReentrantLock func_178540_f() {
        return field_178551_b;
    }

    public Type func_178538_g() {
        return field_178552_f;
    }

    public boolean func_178537_h() {
        return field_178554_i;
    }
}
