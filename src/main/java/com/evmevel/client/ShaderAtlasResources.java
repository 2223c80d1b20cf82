/*
 * While a shader pack is loaded during a texture stitch, puts an extra resource pack into the mod
 * domain's pack list so the mod's normal and specular maps can be reshaped before the atlas reads
 * them. before reads a static flag on the shader class by reflection and opens a Scope. after
 * closes it when stitching ends, and cleanup closes any scope still open at the end of a client
 * tick. The pack answers only for mod PNGs under textures/ ending in _n or _s. It reads each one
 * from the last pack in its copied list that has it, and re-encodes it only when
 * UnifiedTextureSprites says the sprite needs a new canvas.
 */
package com.evmevel.client;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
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
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

/**
 * While a shader pack is loaded, serves the mod's normal/specular maps
 * through a virtual pack that reshapes them when the sprite needs it.
 */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class ShaderAtlasResources {

    /**
     * The scope for the current stitch, or null outside one; only one is kept, so before closes
     * any left-over scope first.
     */
    private static Scope loading;

    /**
     * Lowest priority lets the other Pre handlers run before the pack is added.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(TextureStitchEvent.Pre event) {
        // A missing shader class means nothing to do; any other reflective failure is raised as an
        // error.
        try {
            Class<?> shaders =
                    Class.forName("net.optifine.shaders.Shaders");
            if (!shaders.getField("shaderPackLoaded").getBoolean(null))
                return;
        } catch (ClassNotFoundException absentOptiFine) {
            return;
        } catch (ReflectiveOperationException cannotInspect) {
            throw new IllegalStateException(
                    "Cannot inspect optional shader state",
                    cannotInspect);
        }
        if (loading != null) loading.close();
        loading = open();
    }

    /**
     * Highest priority removes the pack before the other Post handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void after(TextureStitchEvent.Post event) {
        if (loading != null) { loading.close(); loading = null; }
    }

    @SubscribeEvent
    public static void cleanup(TickEvent.ClientTickEvent event) {
        // Acts only in the END phase, closing a scope that no Post event closed.
        if (loading != null && event.phase == TickEvent.Phase.END) {
            loading.close();
            loading = null;
        }
    }

    static Scope open() {
        return new Scope(packs());
    }

    @SuppressWarnings("unchecked")
    static List<IResourcePack> packs() {
        SimpleReloadableResourceManager manager =
                (SimpleReloadableResourceManager)
                        Minecraft.func_71410_x().func_110442_L();
        // The map and the list are read from private fields, each found by either of two field
        // names.
        Map<String, FallbackResourceManager> domains =
                ReflectionHelper.getPrivateValue(
                        SimpleReloadableResourceManager.class, manager,
                        "domainResourceManagers", "field_110548_a");
        FallbackResourceManager domain = domains.get("evmevel");
        if (domain == null)
            throw new IllegalStateException("Missing mod texture domain");
        // This is the domain manager's own list, not a copy, so Scope's add and remove change what
        // the game looks up.
        List<IResourcePack> packs =
                ReflectionHelper.getPrivateValue(
                        FallbackResourceManager.class, domain,
                        "resourcePacks", "field_110540_a");
        return packs;
    }

    /** Adds the virtual pack at highest priority, then removes it exactly. */
    static final class Scope implements AutoCloseable {
        final List<IResourcePack> active;
        final AtlasPack pack;

        Scope(List<IResourcePack> active) {
            this.active = active;
            // The pack searches a copy taken before it is added, so it can never find or read from
            // itself.
            pack = new AtlasPack(new ArrayList<IResourcePack>(active));
            active.add(pack);
        }

        /**
         * Removes that same pack object, leaving the rest of the list as it was.
         */
        @Override public void close() { active.remove(pack); }
    }

    private static final class AtlasPack implements IResourcePack {
        private final List<IResourcePack> sources;

        AtlasPack(List<IResourcePack> sources) { this.sources = sources; }

        private IResourcePack source(ResourceLocation id) {
            String path = id.func_110623_a();
            // Anything outside the mod domain or outside textures/, or not ending in _n.png or
            // _s.png, is reported as absent so the real packs answer it.
            if (!"evmevel".equals(id.func_110624_b())
                    || !path.startsWith("textures/")
                    || (!path.endsWith("_n.png") && !path.endsWith("_s.png")))
                return null;
            // Searches from the end of the copied list, so a later pack wins over earlier ones.
            for (int i = sources.size() - 1; i >= 0; i--)
                if (sources.get(i).func_110589_b(id))
                    return sources.get(i);
            return null;
        }

        @Override public boolean func_110589_b(ResourceLocation id) {
            return source(id) != null;
        }

        @Override
        public InputStream func_110590_a(ResourceLocation id) throws IOException {
            IResourcePack source = source(id);
            if (source == null)
                throw new FileNotFoundException(id.toString());
            BufferedInputStream input =
                    new BufferedInputStream(source.func_110590_a(id));
            // The mark covers the 24 header bytes, so reset can rewind and an untouched stream can
            // be returned whole.
            input.mark(32);
            byte[] header = new byte[24];
            int count = 0;
            // read may return fewer bytes than asked; the loop keeps reading until 24 bytes arrive
            // or the stream ends.
            for (int n; count < header.length
                    && (n = input.read(header, count, header.length - count)) > 0; )
                count += n;
            input.reset();
            // Short files, and files that do not start with the PNG signature, are passed through
            // unchanged.
            if (count != header.length || header[0] != (byte) 0x89
                    || header[1] != 'P' || header[2] != 'N'
                    || header[3] != 'G')
                return input;
            // A PNG's first chunk is IHDR, whose width and height sit at offsets 16 and 20 as
            // big-endian ints.
            int width = integer(header, 16);
            int height = integer(header, 20);
            String path = id.func_110623_a();
            // Both suffixes are six characters long. For example, "textures/blocks/door_n.png"
            // gives "evmevel:blocks/door".
            String spriteName = id.func_110624_b() + ":"
                    + path.substring("textures/".length(),
                            path.length() - "_n.png".length());
            // A width or height read as zero or negative, or a sprite that needs no new canvas,
            // passes the original bytes through.
            if (width <= 0 || height <= 0
                    || !UnifiedTextureSprites.shaderCanvasNeeded(
                            spriteName, width, height))
                return input;
            // The original stream is closed after decoding; the caller gets the re-encoded PNG
            // from memory.
            try (InputStream stream = input) {
                BufferedImage image = ImageIO.read(stream);
                if (image == null)
                    throw new IOException("Invalid shader PNG: " + id);
                BufferedImage square =
                        UnifiedTextureSprites.shaderCanvas(spriteName, image);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(square, "PNG", bytes);
                return new ByteArrayInputStream(bytes.toByteArray());
            }
        }

        @Override
        public Set<String> func_110587_b() {
            return Collections.singleton("evmevel");
        }

        @Override
        public <T extends IMetadataSection> T func_135058_a(
                MetadataSerializer serializer, String section) {
            // No metadata section is offered for any name.
            return null;
        }

        @Override
        public BufferedImage func_110586_a() {
            // A blank 16 by 16 image serves as the pack icon.
            return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        }

        @Override public String func_130077_b() {
            return "Sample Works atlas shader maps";
        }
    }

    private static int integer(byte[] bytes, int at) {
        // Joins four bytes from high to low, each masked to 0..255; bytes 00 00 01 00 give 256.
        return ((bytes[at] & 255) << 24)
                | ((bytes[at + 1] & 255) << 16)
                | ((bytes[at + 2] & 255) << 8)
                | (bytes[at + 3] & 255);
    }

    private ShaderAtlasResources() {}
}
