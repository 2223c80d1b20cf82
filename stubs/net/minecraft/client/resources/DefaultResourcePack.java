// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.resources;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.MetadataSerializer;
import net.minecraft.util.ResourceLocation;

// The assets on the class path (the mod's own resources).
public class DefaultResourcePack implements IResourcePack {
    private final Set<String> domains;

    public DefaultResourcePack(Set<String> domains) {
        this.domains = domains;
    }

    private static String path(ResourceLocation location) {
        return "assets/" + location.func_110624_b() + "/" + location.func_110623_a();
    }

    @Override
    public InputStream func_110590_a(ResourceLocation location) throws IOException {
        InputStream in = DefaultResourcePack.class.getClassLoader().getResourceAsStream(path(location));
        if (in == null) throw new FileNotFoundException(location.toString());
        return in;
    }

    @Override
    public boolean func_110589_b(ResourceLocation location) {
        return DefaultResourcePack.class.getClassLoader().getResource(path(location)) != null;
    }

    @Override
    public Set<String> func_110587_b() {
        return domains;
    }

    @Override
    public <T extends IMetadataSection> T func_135058_a(MetadataSerializer serializer, String sectionName) {
        // This always returns null, while Minecraft reads the section from the pack's pack.mcmeta.
        return null;
    }

    @Override
    public BufferedImage func_110586_a() {
        // Minecraft reads pack.png for this image, but here it is always blank.
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    public String func_130077_b() {
        return "Default";
    }
}
