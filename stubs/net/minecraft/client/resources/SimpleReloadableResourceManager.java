// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.data.MetadataSerializer;
import net.minecraft.util.ResourceLocation;

// Packs sorted by the domains they serve; listeners hear every reload.
public class SimpleReloadableResourceManager implements IReloadableResourceManager {
    private final Map<String, FallbackResourceManager> field_110548_a = new HashMap<>();
    private final List<IResourceManagerReloadListener> field_110546_b = new ArrayList<>();
    private final Set<String> field_135057_d = new LinkedHashSet<>();
    private final MetadataSerializer field_110547_c;

    public SimpleReloadableResourceManager(MetadataSerializer serializer) {
        this.field_110547_c = serializer;
    }

    public void func_110545_a(IResourcePack pack) {
        for (String domain : pack.func_110587_b()) {
            field_135057_d.add(domain);
            field_110548_a.computeIfAbsent(domain, d -> new FallbackResourceManager(field_110547_c)).func_110538_a(pack);
        }
    }

    @Override
    public Set<String> func_135055_a() {
        return field_135057_d;
    }

    @Override
    public IResource func_110536_a(ResourceLocation location) throws IOException {
        IResourceManager manager = field_110548_a.get(location.func_110624_b());
        if (manager == null) throw new FileNotFoundException(location.toString());
        return manager.func_110536_a(location);
    }

    @Override
    public List<IResource> func_135056_b(ResourceLocation location) throws IOException {
        IResourceManager manager = field_110548_a.get(location.func_110624_b());
        if (manager == null) throw new FileNotFoundException(location.toString());
        return manager.func_135056_b(location);
    }

    @Override
    public void func_110541_a(List<IResourcePack> packs) {
        field_110548_a.clear();
        field_135057_d.clear();
        for (IResourcePack pack : packs) func_110545_a(pack);
        for (IResourceManagerReloadListener listener : field_110546_b) listener.func_110549_a(this);
    }

    @Override
    public void func_110542_a(IResourceManagerReloadListener listener) {
        field_110546_b.add(listener);
        listener.func_110549_a(this);
    }
}
