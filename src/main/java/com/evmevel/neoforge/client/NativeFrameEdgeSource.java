/*
 * Atlas sprite source that turns the texture of each ModernFinishCatalog entry with a frame rail
 * into four 64x64 edge sprites. The sprites are named after the rail id, with _edge_1 to _edge_3
 * suffixes for edges 1 to 3. One Crops object per finish is shared by its four Edge suppliers. The
 * first take decodes the file once and crops every edge not yet discarded, and each edge can then
 * be handed out exactly once. Edge converts the AWT pixels into a NativeImage for SpriteContents.
 */
package com.evmevel.neoforge.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.render.FrameEdgePixels;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

/**
 * Client-only sprite source, registered on the mod bus as "evmevel:frame_edges".
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeFrameEdgeSource implements SpriteSource {
    /**
     * A unit codec reads no fields, so each atlas entry of this type decodes to an empty instance.
     */
    public static final MapCodec<NativeFrameEdgeSource> CODEC = MapCodec.unit(NativeFrameEdgeSource::new);
    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);

    @SubscribeEvent
    public static void register(RegisterSpriteSourceTypesEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("evmevel", "frame_edges"), TYPE);
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    @Override
    public void run(ResourceManager manager, Output output) {
        for (ModernFinishCatalog.Entry finish : ModernFinishCatalog.ENTRIES) {
            ModernFinishCatalog.Frame frame = finish.frame();
            // Finishes without a frame or a rail contribute no sprites.
            if (frame == null || frame.rail() == null) {
                continue;
            }
            ResourceLocation sprite = ResourceLocation.parse(finish.texture());
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(
                    sprite.getNamespace(), "textures/" + sprite.getPath() + ".png");
            Resource resource = manager.getResource(file).orElseThrow(
                    () -> new IllegalStateException("Missing frame artwork " + file));
            // The aspect is clamped to at least 1, so no finish ever gets a crop taller than its
            // source.
            Crops crops = new Crops(resource, Math.max(1.0D, frame.aspect()));
            // Edge 0 keeps the rail id as it stands. Edges 1 to 3 append a suffix, so
            // "ns:block/rail" gives "ns:block/rail_edge_2" for edge 2.
            for (int edge = 0; edge < 4; edge++) {
                output.add(ResourceLocation.parse(frame.rail() + (edge == 0 ? "" : "_edge_" + edge)),
                        new Edge(crops, edge,
                                ResourceLocation.parse(frame.rail() + (edge == 0 ? "" : "_edge_" + edge))));
            }
        }
    }

    /**
     * Decode-once cache of one finish image's four edge crops. It tracks which edges have been
     * handed out or discarded.
     */
    private static final class Crops {
        private final Resource resource;
        private final double aspect;
        private BufferedImage[] images;
        /**
         * Set per edge once it has been taken or discarded. Either case makes a later take for
         * that edge throw.
         */
        private final boolean[] done = new boolean[4];

        Crops(Resource resource, double aspect) {
            this.resource = resource;
            this.aspect = aspect;
        }

        /**
         * Synchronized so the lazy decode runs once and images and done stay consistent when edges
         * are taken from several threads.
         */
        synchronized BufferedImage take(int edge) {
            if (this.done[edge]) {
                throw new IllegalStateException("Frame crop already consumed");
            }
            if (this.images == null) {
                BufferedImage[] loaded = new BufferedImage[4];
                try (InputStream input = this.resource.open()) {
                    BufferedImage source = ImageIO.read(input);
                    if (source == null) {
                        throw new IOException("Unsupported frame image");
                    }
                    // An aspect above 1 keeps only the top part of the image, height / aspect
                    // rounded with a minimum of 1. A 256-pixel-tall image with aspect 4 keeps the
                    // top 64 rows.
                    if (this.aspect > 1.0D) {
                        source = source.getSubimage(0, 0, source.getWidth(),
                                Math.max(1, (int) Math.round(source.getHeight() / this.aspect)));
                    }
                    for (int i = 0; i < 4; i++) {
                        // Edges already discarded are not cropped, and their slots stay null.
                        if (!this.done[i]) {
                            loaded[i] = FrameEdgePixels.crop(source, i);
                        }
                    }
                    this.images = loaded;
                } catch (IOException failure) {
                    throw new IllegalStateException(
                            "Cannot crop frame resource " + this.resource.sourcePackId(), failure);
                }
            }
            BufferedImage result = this.images[edge];
            // The reference is dropped once handed out, so the cache does not keep a crop after
            // its sprite has it.
            this.images[edge] = null;
            this.done[edge] = true;
            return result;
        }

        /**
         * Marks the edge as finished without decoding. If all four edges are discarded, the file
         * is never read.
         */
        synchronized void discard(int edge) {
            this.done[edge] = true;
            if (this.images != null) {
                this.images[edge] = null;
            }
        }
    }

    /**
     * Atlas supplier for one named edge of a shared Crops.
     */
    private static final class Edge implements SpriteSupplier {
        private final Crops crops;
        private final int edge;
        private final ResourceLocation name;

        Edge(Crops crops, int edge, ResourceLocation name) {
            this.crops = crops;
            this.edge = edge;
            this.name = name;
        }

        @Override
        public SpriteContents apply(SpriteResourceLoader loader) {
            BufferedImage image = this.crops.take(this.edge);
            // Exactly the top-left 64x64 of the crop is copied. getRGB throws if the crop is
            // smaller, and the failure path below then closes the image.
            NativeImage nativeImage = new NativeImage(64, 64, false);
            try {
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        int argb = image.getRGB(x, y);
                        // Swap red and blue: ARGB from AWT to the ABGR layout of NativeImage.
                        nativeImage.setPixelRGBA(x, y, (argb & 0xFF00FF00)
                                | ((argb >>> 16) & 0xFF)
                                | ((argb & 0xFF) << 16));
                    }
                }
                return new SpriteContents(this.name, new FrameSize(64, 64), nativeImage, ResourceMetadata.EMPTY);
            } catch (Throwable failure) {
                // The native image is freed on failure because no SpriteContents has taken
                // ownership of it yet.
                nativeImage.close();
                throw failure;
            }
        }

        @Override
        public void discard() {
            // Skipping this sprite still marks its edge in Crops, so the shared decode skips
            // cropping it.
            this.crops.discard(this.edge);
        }
    }
}
