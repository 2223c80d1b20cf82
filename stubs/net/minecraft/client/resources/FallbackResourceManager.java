// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import net.minecraft.client.resources.data.MetadataSerializer;
import net.minecraft.util.ResourceLocation;

// The packs serving one domain; the last added wins.
public class FallbackResourceManager implements IResourceManager {
    protected final List<IResourcePack> field_110540_a = new ArrayList<>();
    private final MetadataSerializer field_110539_b;

    public FallbackResourceManager(MetadataSerializer serializer) {
        this.field_110539_b = serializer;
    }

    public void func_110538_a(IResourcePack pack) {
        field_110540_a.add(pack);
    }

    @Override
    public Set<String> func_135055_a() {
        return Collections.emptySet();
    }

    @Override
    public IResource func_110536_a(ResourceLocation location) throws IOException {
        for (int i = field_110540_a.size() - 1; i >= 0; i--) {
            IResourcePack pack = field_110540_a.get(i);
            if (pack.func_110589_b(location)) {
                // Resources here never carry .mcmeta metadata, whereas Minecraft also opens the
                // matching metadata file from the packs.
                return new SimpleResource(pack.func_130077_b(), location, pack.func_110590_a(location));
            }
        }
        throw new FileNotFoundException(location.toString());
    }

    @Override
    public List<IResource> func_135056_b(ResourceLocation location) throws IOException {
        List<IResource> all = new ArrayList<>();
        for (IResourcePack pack : field_110540_a) {
            if (pack.func_110589_b(location)) all.add(new SimpleResource(pack.func_130077_b(), location, pack.func_110590_a(location)));
        }
        if (all.isEmpty()) throw new FileNotFoundException(location.toString());
        return all;
    }
}
