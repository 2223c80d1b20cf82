// Stand-in for Minecraft 1.12.2 and 1.21.1 (no registry serves them): only what the mod calls on both sides.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.client.resources.IResourceManager;

// Texture ids come from a counter; no GL texture exists.
public abstract class AbstractTexture implements ITextureObject {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int field_110553_a = -1;
    protected boolean field_174940_b;
    protected boolean field_174941_c;

    public void func_174937_a(boolean blur, boolean mipmap) {
        this.field_174940_b = blur;
        this.field_174941_c = mipmap;
    }

    @Override
    public void func_174936_b(boolean blur, boolean mipmap) {
        func_174937_a(blur, mipmap);
    }

    /**
     * Does nothing here, unlike 1.12.2, which restores the blur and mipmap flags saved by the last
     * func_174936_b call.
     */
    @Override
    public void func_174935_a() {
    }

    @Override
    public int func_110552_b() {
        if (field_110553_a == -1) field_110553_a = NEXT_ID.getAndIncrement();
        return field_110553_a;
    }

    public void func_147631_c() {
        field_110553_a = -1;
    }

    @Override
    public void func_110551_a(IResourceManager manager) throws IOException {
    }

    // 1.21.1
    public void setFilter(boolean blur, boolean mipmap) {
        func_174937_a(blur, mipmap);
    }

    public int getId() {
        return func_110552_b();
    }

    public void releaseId() {
        func_147631_c();
    }

    public void close() {
    }
}
