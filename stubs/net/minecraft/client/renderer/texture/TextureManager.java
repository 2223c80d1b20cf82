// Stand-in for Minecraft 1.12.2 and 1.21.1 (no registry serves them): only what the mod calls on both sides.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.IResourceManager;

// Keeps the textures registered by name; binding selects nothing.
public class TextureManager {
    private final Map<net.minecraft.util.ResourceLocation, ITextureObject> field_110585_a = new HashMap<>();
    private final Map<net.minecraft.resources.ResourceLocation, AbstractTexture> byId = new HashMap<>();
    private final IResourceManager field_110582_d;

    public TextureManager() {
        this(null);
    }

    public TextureManager(IResourceManager manager) {
        this.field_110582_d = manager;
    }

    public void func_110577_a(net.minecraft.util.ResourceLocation resource) {
        ITextureObject texture = field_110585_a.get(resource);
        if (texture == null) {
            // A missing texture becomes an empty texture here, unlike 1.12.2, which loads it as a
            // SimpleTexture from the resource manager.
            texture = new AbstractTexture() { };
            func_110579_a(resource, texture);
        }
    }

    public boolean func_110579_a(net.minecraft.util.ResourceLocation location, ITextureObject texture) {
        boolean loaded = true;
        try {
            texture.func_110551_a(field_110582_d);
        } catch (IOException e) {
            loaded = false;
        }
        // Stored even when loading failed, unlike 1.12.2, which stores the missing texture in its
        // place.
        field_110585_a.put(location, texture);
        return loaded;
    }

    public boolean func_110578_a(net.minecraft.util.ResourceLocation location, ITextureObject texture) {
        return func_110579_a(location, texture);
    }

    private final Map<String, Integer> field_110584_c = new HashMap<>();

    public net.minecraft.util.ResourceLocation func_110578_a(String name, DynamicTexture texture) {
        int n = field_110584_c.merge(name, 1, Integer::sum);
        net.minecraft.util.ResourceLocation location = new net.minecraft.util.ResourceLocation(
            String.format("dynamic/%s_%d", name, n));
        func_110579_a(location, texture);
        return location;
    }

    public ITextureObject func_110581_b(net.minecraft.util.ResourceLocation location) {
        return field_110585_a.get(location);
    }

    public void func_147645_c(net.minecraft.util.ResourceLocation location) {
        ITextureObject texture = field_110585_a.remove(location);
        if (texture instanceof AbstractTexture) ((AbstractTexture) texture).func_147631_c();
    }

    public void func_110550_d() {
    }

    // 1.21.1
    public AbstractTexture getTexture(net.minecraft.resources.ResourceLocation location) {
        // Null for an unregistered location here, unlike 1.21.1, which creates and registers a
        // SimpleTexture for it.
        return byId.get(location);
    }

    public void register(net.minecraft.resources.ResourceLocation location, AbstractTexture texture) {
        byId.put(location, texture);
    }

    public void release(net.minecraft.resources.ResourceLocation location) {
        AbstractTexture texture = byId.remove(location);
        if (texture != null) texture.releaseId();
    }

    public void bindForSetup(net.minecraft.resources.ResourceLocation location) {
    }

    public void bindTexture(net.minecraft.util.ResourceLocation resource) {
        func_110577_a(resource);
    }
}
