/*
 * On each block-atlas stitch, reads every glass texture for its four tints, transforms it, and
 * registers a new sprite for it. The new sprite's image is served from a temporary resource pack
 * appended to the live pack list. The Pre handler fills prepared and loading and adds the pack.
 * The Post handler turns prepared into the selections array, removes the pack and reloads the
 * render caches, so the two must run in that order. A client tick removes a pack left behind when
 * Post never arrives, and select() reads the array at glass * 4 + tint.
 */
package com.evmevel.client;

import com.evmevel.render.GlassPanePixels;
import com.evmevel.tiles.GlassTextures;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.MetadataSerializer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Derives native glass pane sprites for the block atlas. Each glass and tint
 * texture is transformed and served through a temporary resource pack during
 * the stitch, together with its metadata and {@code _n/_s} shader layers.
 */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class GlassPaneTextures {

    public static final class Selection {
        public final TextureAtlasSprite sprite;
        public final boolean singleSurface, terrainAlphaSafe;

        /**
         * terrainAlphaSafe is computed from the variant's smallest non-zero alpha.
         */
        Selection(TextureAtlasSprite sprite, Variant variant) {
            this.sprite = sprite;
            singleSurface = variant.single;
            terrainAlphaSafe = GlassPanePolicy.terrainAlphaSafe(variant.minimumAlpha, false);
        }
    }

    /**
     * Holds either ready PNG bytes or a source location that is read when opened. smooth means the
     * source image is reduced by transform() on each read.
     */
    private static final class Asset {
        final ResourceLocation source;
        final byte[] bytes;
        final boolean smooth;

        Asset(ResourceLocation source, byte[] bytes, boolean smooth) {
            this.source = source;
            this.bytes = bytes;
            this.smooth = smooth;
        }
    }

    private static final class Variant {
        final int glass, design;
        final ResourceLocation sprite, source;
        final byte[] diffuse;
        final int minimumAlpha;
        final boolean single, smooth;

        /**
         * single and smooth are read from GlassPanePolicy here, so they reflect the policy at the
         * time of the stitch.
         */
        Variant(int glassId, int designId, BufferedImage source) throws IOException {
            glass = glassId;
            design = designId;
            sprite = new ResourceLocation("evmevel", "blocks/native_glass/" + glassId + "/" + designId);
            this.source = new ResourceLocation(GlassTextures.fullTexture(glassId, 1, designId));
            single = GlassPanePolicy.singleSurface();
            smooth = GlassPanePolicy.smoothTextures();
            BufferedImage image = transform(source, single, smooth);
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            // Smallest non-zero alpha; 0 when every pixel is fully transparent.
            int alpha = 256;
            for (int pixel : pixels) {
                int value = pixel >>> 24;
                if (value > 0 && value < alpha) alpha = value;
            }
            // Example: pixel alphas of 0, 40 and 255 give 40.
            minimumAlpha = alpha == 256 ? 0 : alpha;
            diffuse = encode(image);
        }
    }

    /**
     * Gives the pack a copy of the active list taken before the pack is added, so the pack's own
     * lookups never find itself. close() removes the pack from the live list, and does nothing if
     * it was never added.
     */
    private static final class Scope implements AutoCloseable {
        final List<IResourcePack> active;
        final VariantPack pack;

        Scope(List<IResourcePack> active) {
            this.active = active;
            pack = new VariantPack(new ArrayList<IResourcePack>(active));
        }

        @Override
        public void close() {
            active.remove(pack);
        }
    }

    private static final class VariantPack implements IResourcePack {
        private final List<IResourcePack> sources;
        private final Map<ResourceLocation, Asset> assets = new HashMap<>();

        VariantPack(List<IResourcePack> sources) {
            this.sources = sources;
        }

        /**
         * Searches from the end of the list, so later packs win. Returns null when no pack's
         * func_110589_b accepts the location.
         */
        private IResourcePack source(ResourceLocation identity) {
            for (int i = sources.size() - 1; i >= 0; i--)
                if (sources.get(i).func_110589_b(identity)) return sources.get(i);
            return null;
        }

        InputStream openSource(ResourceLocation identity) throws IOException {
            IResourcePack pack = source(identity);
            if (pack == null) throw new FileNotFoundException(identity.toString());
            return pack.func_110590_a(identity);
        }

        /**
         * Every entry is keyed in the evmevel namespace. Shader layer paths drop the source path's
         * last four characters, so a source path a/b.png yields a/b_n.png and a/b_s.png.
         */
        void add(Variant variant) {
            // The diffuse image is served from memory; metadata and shader
            // layers are read from the source packs on demand.
            String logical = "textures/" + variant.sprite.func_110623_a();
            String sourcePath = variant.source.func_110623_a();
            assets.put(new ResourceLocation("evmevel", logical + ".png"),
                    new Asset(variant.source, variant.diffuse, false));
            // Smooth variants get no .mcmeta entries, because transform() reduces their images to
            // one square frame.
            if (!variant.smooth) {
                assets.put(new ResourceLocation("evmevel", logical + ".png.mcmeta"),
                        new Asset(new ResourceLocation("evmevel", sourcePath + ".mcmeta"), null, false));
            }
            for (String suffix : new String[] {"_n", "_s"}) {
                String shaderPath = sourcePath.substring(0, sourcePath.length() - 4) + suffix + ".png";
                assets.put(new ResourceLocation("evmevel", logical + suffix + ".png"),
                        new Asset(new ResourceLocation("evmevel", shaderPath), null, variant.smooth));
                if (!variant.smooth) {
                    assets.put(new ResourceLocation("evmevel", logical + suffix + ".png.mcmeta"),
                            new Asset(new ResourceLocation("evmevel", shaderPath + ".mcmeta"), null, false));
                }
            }
        }

        @Override
        public boolean func_110589_b(ResourceLocation identity) {
            // An asset exists only if it was added and either holds bytes or has a source that
            // some pack provides.
            Asset asset = assets.get(identity);
            return asset != null && (asset.bytes != null || source(asset.source) != null);
        }

        @Override
        public InputStream func_110590_a(ResourceLocation identity) throws IOException {
            Asset asset = assets.get(identity);
            if (asset == null) throw new FileNotFoundException(identity.toString());
            if (asset.bytes != null) return new ByteArrayInputStream(asset.bytes);
            // Non-smooth assets are streamed straight from their source pack. Smooth ones are
            // decoded, reduced to one frame and encoded again, and an unreadable PNG throws.
            if (!asset.smooth) return openSource(asset.source);
            try (InputStream input = openSource(asset.source)) {
                BufferedImage image = ImageIO.read(input);
                if (image == null) throw new IOException("Invalid shader PNG: " + asset.source);
                return new ByteArrayInputStream(encode(transform(image, false, true)));
            }
        }

        @Override public Set<String> func_110587_b() { return Collections.singleton("evmevel"); }
        @Override public <T extends IMetadataSection> T func_135058_a(MetadataSerializer serializer, String name) { return null; }
        @Override public BufferedImage func_110586_a() { return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB); }
        @Override public String func_130077_b() { return "Northwind Works authored native glass"; }
    }

    // Replaced as a whole after each stitch so readers on other threads see a consistent array.
    private static volatile Selection[] selections = new Selection[0];
    private static List<Variant> prepared = Collections.emptyList();
    /**
     * The scope whose pack is currently in the live list, or null.
     */
    private static Scope loading;

    /**
     * Returns the stitched selection for a glass and tint, or {@code null}
     * if none is available.
     */
    public static Selection select(int glass, int design) {
        Selection[] snapshot = selections;
        // Example: glass 2 with tint 3 reads slot 11. Before any Post stitch the array is empty,
        // so the method returns null.
        int offset = GlassTextures.clamp(glass) * 4 + GlassTextures.clampTint(design);
        return offset < snapshot.length ? snapshot[offset] : null;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void before(TextureStitchEvent.Pre event) {
        // Only the main block atlas is handled; every other atlas stitch is ignored.
        if (event.getMap() != Minecraft.func_71410_x().func_147117_R()) return;
        // Invalidate the atlas-derived render caches before this stitch.
        GlassPaneTerrain.reload();
        GlassFrameRetained.reload();
        PortholeRetained.reload();
        // Clears all state before building, so a stitch that is disabled or fails leaves no
        // selections.
        close();
        selections = new Selection[0];
        prepared = Collections.emptyList();
        if (!GlassPanePolicy.staticEnabled()) return;

        // The scope keeps the live list itself, so adding and removing the pack changes what the
        // game reads.
        List<IResourcePack> active = ShaderAtlasResources.packs();
        Scope scope = new Scope(active);
        List<Variant> next = new ArrayList<>();
        try {
            for (int glass = 0; glass < GlassTextures.IDS.length; glass++) {
                for (int design = 0; design < 4; design++) {
                    ResourceLocation source = new ResourceLocation(GlassTextures.fullTexture(glass, 1, design));
                    BufferedImage image;
                    // Reads through the sources the pack copied, newest pack first.
                    try (InputStream input = scope.pack.openSource(source)) {
                        image = ImageIO.read(input);
                    }
                    if (image == null) throw new IOException("Invalid glass PNG: " + source);
                    Variant variant = new Variant(glass, design, image);
                    next.add(variant);
                    scope.pack.add(variant);
                    event.getMap().func_174942_a(variant.sprite);
                }
            }
            // The pack joins the live list only after every variant has been read and registered,
            // so a failure never leaves a partial pack in the list.
            active.add(scope.pack);
            loading = scope;
            prepared = next;
        } catch (IOException | RuntimeException failure) {
            // The pack is not yet in the list at this point, so close() changes nothing. The
            // failure is rethrown with selections still empty.
            scope.close();
            throw new IllegalStateException("Native glass atlas preparation failed", failure);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(TextureStitchEvent.Post event) {
        if (event.getMap() != Minecraft.func_71410_x().func_147117_R()) return;
        // Variants that fell back to the missing sprite stay unselected.
        Selection[] next = new Selection[GlassTextures.IDS.length * 4];
        for (Variant variant : prepared) {
            TextureAtlasSprite sprite = event.getMap().func_110572_b(variant.sprite.toString());
            if (sprite == event.getMap().func_174944_f()) continue;
            next[variant.glass * 4 + variant.design] = new Selection(sprite, variant);
        }
        selections = next;
        prepared = Collections.emptyList();

        // Remove the temporary pack, then rebuild the caches against the new selections.
        close();
        // The caches are reloaded after selections is replaced, so they are built against the new
        // sprites.
        GlassPaneTerrain.reload();
        GlassFrameRetained.reload();
        PortholeRetained.reload();
    }

    @SubscribeEvent
    public static void cleanup(TickEvent.ClientTickEvent event) {
        // Drop a temporary pack that was not removed by a Post stitch event.
        if (loading != null && event.phase == TickEvent.Phase.END) {
            close();
            prepared = Collections.emptyList();
        }
    }

    private static void close() {
        if (loading != null) {
            loading.close();
            loading = null;
        }
    }

    /**
     * Without animation, each source pixel goes through nativePixel. With animation, the output is
     * a width by width square filled with the dominant color of the first frame's rows, then
     * passed through nativePixel. For example, a 16x64 strip becomes a 16x16 image of one color.
     */
    static BufferedImage transform(BufferedImage source, boolean single, boolean animated) {
        int width = source.getWidth();
        int height = animated ? width : source.getHeight();
        int[] pixels = animated ? new int[width * height]
                : source.getRGB(0, 0, width, height, null, 0, width);
        if (animated) Arrays.fill(pixels, GlassPanePixels.dominant(
                source.getRGB(0, 0, width, Math.min(width, source.getHeight()), null, 0, width)));
        for (int i = 0; i < pixels.length; i++) pixels[i] = GlassPanePixels.nativePixel(pixels[i], single);
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        result.setRGB(0, 0, width, height, pixels, 0, width);
        return result;
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer is installed, and that case is turned
        // into an IOException.
        if (!ImageIO.write(image, "PNG", output)) throw new IOException("PNG encoder unavailable");
        return output.toByteArray();
    }

    private GlassPaneTextures() {}
}
