// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.resources;

import java.util.List;

public interface IReloadableResourceManager extends IResourceManager {
    void func_110541_a(List<IResourcePack> packs);

    void func_110542_a(IResourceManagerReloadListener listener);
}
