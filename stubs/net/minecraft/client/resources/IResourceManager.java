// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.resources;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import net.minecraft.util.ResourceLocation;

public interface IResourceManager {
    Set<String> func_135055_a();

    IResource func_110536_a(ResourceLocation location) throws IOException;

    List<IResource> func_135056_b(ResourceLocation location) throws IOException;
}
