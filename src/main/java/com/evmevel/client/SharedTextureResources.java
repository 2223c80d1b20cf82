/*
 * Acts as a default resource pack that answers lookups for evmevel paths listed in an alias JSON
 * by streaming the mapped file from the mod's classpath. install adds one instance to Minecraft's
 * default pack list through reflection, registers it with the client resource manager, then moves
 * it to index 0 of the evmevel domain's pack list. check runs the pack against live managers. It
 * requires that an aliased location yields a non-empty stream, and that after func_110436_a each
 * aliased image decodes to the same size and ARGB pixels as its target. It also requires that, in
 * a fresh manager, a pack listed after this one wins for the same path.
 */
package com.evmevel.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.FallbackResourceManager;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.MetadataSerializer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Resource pack that serves evmevel paths listed in texture_aliases.json by reading the mapped
 * target file from the mod's own classpath.
 */
public final class SharedTextureResources implements IResourcePack {
    /**
     * The key is the requested path within the evmevel domain, and the value is a path under
     * /assets/evmevel/. The map is filled only in the constructor.
     */
    private final Map<String, String> aliases = new HashMap<String, String>();

    /**
     * A missing JSON leaves the map empty, so the pack matches nothing. An IOException while
     * reading is rethrown as IllegalStateException.
     */
    SharedTextureResources() {
        try (InputStream stream = getClass()
            .getResourceAsStream("/assets/evmevel/data/texture_aliases.json")) {
            if (stream != null) {
                JsonObject json = new JsonParser().parse(new InputStreamReader(stream, "UTF-8"))
                    .getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    aliases.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load shared texture paths", error);
        }
    }

    public static void install() {
        List<IResourcePack> packs = ReflectionHelper.getPrivateValue(
            Minecraft.class, Minecraft.func_71410_x(), new String[] { "defaultResourcePacks", "field_110449_ao" });
        // This scan means a second install call returns without adding another instance.
        for (IResourcePack existing : packs) {
            if (existing instanceof SharedTextureResources) return;
        }
        SharedTextureResources pack = new SharedTextureResources();
        packs.add(pack);
        SimpleReloadableResourceManager resources =
            (SimpleReloadableResourceManager) Minecraft.func_71410_x().func_110442_L();
        // The evmevel domain lookup below expects domains.get("evmevel") to return a manager once
        // the pack has been registered here.
        resources.func_110545_a(pack);
        Map<String, FallbackResourceManager> domains = ReflectionHelper.getPrivateValue(
            SimpleReloadableResourceManager.class, resources, "domainResourceManagers", "field_110548_a");
        List<IResourcePack> active = ReflectionHelper.getPrivateValue(FallbackResourceManager.class,
            domains.get("evmevel"), "resourcePacks", "field_110540_a");
        // Move this pack to the lowest priority so user resource packs still win
        active.remove(pack);
        // Removing it first leaves a single copy, at index 0.
        active.add(0, pack);
    }

    @Override
    public boolean func_110589_b(ResourceLocation location) {
        // Only the evmevel domain and keys present in the alias map match. Every other path
        // falls through to other packs.
        return "evmevel".equals(location.func_110624_b()) &&
            aliases.containsKey(location.func_110623_a());
    }

    @Override
    public InputStream func_110590_a(ResourceLocation location) throws IOException {
        // Reusing func_110589_b means a foreign domain or unlisted path throws
        // FileNotFoundException. For example, an alias "textures/a.png" to "textures/b.png" reads
        // /assets/evmevel/textures/b.png.
        if (!func_110589_b(location)) throw new FileNotFoundException(location.toString());
        InputStream stream = getClass().getResourceAsStream("/assets/evmevel/" +
            aliases.get(location.func_110623_a()));
        // A listed alias whose target file is absent from the classpath also fails as
        // FileNotFoundException, naming the requested location.
        if (stream == null) throw new FileNotFoundException("Shared texture target missing: " + location);
        return stream;
    }

    public Set<String> func_110587_b() { return Collections.singleton("evmevel"); }

    /**
     * Returning null gives no metadata section for any name.
     */
    public <T extends IMetadataSection> T func_135058_a(MetadataSerializer metadata, String name) {
        return null;
    }

    /**
     * The pack icon is a blank 16x16 ARGB image.
     */
    public BufferedImage func_110586_a() { return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB); }

    public String func_130077_b() { return "Kestrel Works shared textures"; }

    static void check(Minecraft mc) throws IOException {
        SharedTextureResources pack = new SharedTextureResources();
        // With no aliases there is nothing to compare, so the check ends without printing its PASS
        // line.
        if (pack.aliases.isEmpty()) return;
        // The first key comes from HashMap iteration order, so which alias gets probed is not
        // fixed.
        ResourceLocation first = new ResourceLocation("evmevel", pack.aliases.keySet().iterator().next());
        try (InputStream active = mc.func_110442_L().func_110536_a(first).func_110527_b()) {
            // read() returns -1 when the stream has no bytes at all.
            if (active.read() < 0) throw new IOException("Empty shared PNG");
        }
        mc.func_110436_a();
        for (Map.Entry<String, String> alias : pack.aliases.entrySet()) {
            try (InputStream active = mc.func_110442_L()
                    .func_110536_a(new ResourceLocation("evmevel", alias.getKey())).func_110527_b();
                 InputStream original = pack.func_110590_a(new ResourceLocation("evmevel", alias.getKey()))) {
                BufferedImage activeImage = ImageIO.read(active);
                BufferedImage originalImage = ImageIO.read(original);
                // A file that fails to decode, a size mismatch or any differing ARGB value fails
                // the check, and the exception names the alias key.
                if (activeImage == null || originalImage == null ||
                    activeImage.getWidth() != originalImage.getWidth() ||
                    activeImage.getHeight() != originalImage.getHeight() ||
                    !Arrays.equals(activeImage.getRGB(0, 0, activeImage.getWidth(),
                        activeImage.getHeight(), null, 0, activeImage.getWidth()),
                        originalImage.getRGB(0, 0, originalImage.getWidth(), originalImage.getHeight(),
                            null, 0, originalImage.getWidth()))) {
                    throw new IllegalStateException("Shared PNG pixels changed: " + alias.getKey());
                }
            }
        }

        // The check reuses the same first key as the earlier probe.
        ResourceLocation hidden = new ResourceLocation("evmevel",
            pack.aliases.keySet().iterator().next());
        byte[] user = new byte[] { 3, 1, 4, 1, 5, 9 };
        // This anonymous pack serves the fixed bytes only for the hidden location and shares the
        // evmevel domain, so it competes with the shared pack on that single path.
        IResourcePack override = new IResourcePack() {
            public boolean func_110589_b(ResourceLocation location) { return hidden.equals(location); }
            public InputStream func_110590_a(ResourceLocation location) throws IOException {
                if (!func_110589_b(location)) throw new FileNotFoundException();
                return new ByteArrayInputStream(user);
            }
            public Set<String> func_110587_b() { return pack.func_110587_b(); }
            public <T extends IMetadataSection> T func_135058_a(MetadataSerializer serializer,
                String name) { return null; }
            public BufferedImage func_110586_a() { return pack.func_110586_a(); }
            public String func_130077_b() { return "Shared texture override check"; }
        };
        SimpleReloadableResourceManager resources =
            new SimpleReloadableResourceManager(new MetadataSerializer());
        // The override comes after the shared pack in this list, and the read below must return
        // its bytes, not the aliased file.
        resources.func_110541_a(Arrays.asList(pack, override));
        try (InputStream active = resources.func_110536_a(hidden).func_110527_b()) {
            // The mask is needed because read() returns 0 to 255 while a Java byte is signed. A
            // byte of -1 would have to match 255.
            for (byte expected : user) if (active.read() != (expected & 0xff)) {
                throw new IllegalStateException("Shared pack overrides a user texture pack");
            }
            // Any byte after the expected sequence means the stream did not come from the override
            // alone.
            if (active.read() != -1) throw new IllegalStateException("Override stream length");
        }
        System.out.println("[evmevel][reprolab] shared-textures PASS " + pack.aliases.size() +
            " legacy PNG paths preserve pixels and user resource-pack priority");
    }
}
