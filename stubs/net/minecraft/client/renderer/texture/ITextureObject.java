// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import net.minecraft.client.resources.IResourceManager;

public interface ITextureObject {
    void func_174936_b(boolean blur, boolean mipmap);

    void func_174935_a();

    void func_110551_a(IResourceManager manager) throws IOException;

    int func_110552_b();
}
