/*
 * Runs a one-shot check of client resource handling. It throws IllegalStateException at the first
 * failed expectation and prints a PASS line only when every stage succeeds. First it requires that
 * a block update at a fixed tile yields a new GlassSurfaceGroups layout object. It then reflects
 * into TEAnimatedScreenSelector to confirm that animation data is cached per id, dropped together
 * with its textures on a resource reload, and rebuilt lazily with the same frame counts. Last, it
 * checks GlassTextures names for two shapes and requires full alpha on every pixel of the opaque
 * sprite.
 */
package com.evmevel.client;

import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;

final class RuntimeResourceChecks {
    static void animations(Minecraft mc) throws Exception {
        final TileEntity tile = mc.field_71441_e.func_175625_s(new BlockPos(88, 5, 40));

        final GlassSurfaceGroups.Layout original = GlassSurfaceGroups.layout(tile);
        mc.field_71441_e.func_184138_a(tile.func_174877_v(), mc.field_71441_e.func_180495_p(tile.func_174877_v()), mc.field_71441_e.func_180495_p(tile.func_174877_v()), 3);
        // The comparison is by identity, so a layout object that survives the update fails even if
        // its content would compare equal.
        if (GlassSurfaceGroups.layout(tile) == original) {
            throw new IllegalStateException("client block update retained a joined layout");
        }

        final Method screenAnimation = TEAnimatedScreenSelector.class.getDeclaredMethod("animData", String.class);
        final Method inputAnimation = TEAnimatedScreenSelector.class.getDeclaredMethod("inputAnimData", String.class);
        screenAnimation.setAccessible(true);
        inputAnimation.setAccessible(true);
        // Picks the first input panel with more than one frame; if none qualifies, get() throws
        // NoSuchElementException, which also aborts the check.
        final String input = Arrays.stream(TileEntityAnimatedScreenSelector.INPUT_PANELS)
            .filter(id -> TileEntityAnimatedScreenSelector.getInputFrameCount(id) > 1)
            .findFirst()
            .get();
        Object screenData = screenAnimation.invoke(null, "engineering_screen");
        Object inputData = inputAnimation.invoke(null, input);
        // Both fields are looked up on the screen data's class and then read from inputData as
        // well, so both lookups must return instances of that one class.
        final Field texture = screenData.getClass().getDeclaredField("texture");
        final Field frames = screenData.getClass().getDeclaredField("frameCount");
        final Field cache = TEAnimatedScreenSelector.class.getDeclaredField("ANIM_CACHE");
        texture.setAccessible(true);
        frames.setAccessible(true);
        cache.setAccessible(true);
        final ResourceLocation firstTexture = (ResourceLocation) texture.get(screenData);
        final ResourceLocation secondTexture = (ResourceLocation) texture.get(inputData);
        final int screenFrames = frames.getInt(screenData);
        final int inputFrames = frames.getInt(inputData);
        // Fewer than two frames means no animation, and a second lookup that returns a different
        // object means the first result was not cached.
        if (screenFrames < 2 || inputFrames < 2
                || screenData != screenAnimation.invoke(null, "engineering_screen")
                || inputData != inputAnimation.invoke(null, input)) {
            throw new IllegalStateException("animation texture was not cached");
        }
        // After this reload step the static ANIM_CACHE map must be empty and neither recorded
        // texture location may still resolve through func_110581_b.
        mc.func_110436_a();
        if (!((Map<?, ?>) cache.get(null)).isEmpty()
                || mc.func_110434_K().func_110581_b(firstTexture) != null
                || mc.func_110434_K().func_110581_b(secondTexture) != null) {
            throw new IllegalStateException("resource reload retained animation textures");
        }
        // Asking again must rebuild the data with the frame counts recorded before the reload, and
        // both textures must resolve again under the same locations.
        screenData = screenAnimation.invoke(null, "engineering_screen");
        inputData = inputAnimation.invoke(null, input);
        if (frames.getInt(screenData) != screenFrames || frames.getInt(inputData) != inputFrames
                || mc.func_110434_K().func_110581_b(firstTexture) == null
                || mc.func_110434_K().func_110581_b(secondTexture) == null) {
            throw new IllegalStateException("animation reload changed frame data");
        }

        // For shapes 0 and 1, variant 0 must name the same texture string as variant 1, while
        // variant 3 must name a different one.
        for (int shape = 0; shape < 2; shape++) {
            final String clear = GlassTextures.texture(0, shape, 1);
            final String opaque = GlassTextures.texture(0, shape, 3);
            if (!GlassTextures.texture(0, shape, 0).equals(clear)
                    || opaque.equals(clear)) {
                throw new IllegalStateException("Clear Mild/Normal must share artwork while Opaque uses its solid sprite");
            }
            // Reads the variant-3 image by its full path; try-with-resources closes the stream
            // even when a pixel check throws.
            try (InputStream stream = mc.func_110442_L()
                    .func_110536_a(new ResourceLocation(GlassTextures.fullTexture(0, shape, 3)))
                    .func_110527_b()) {
                final BufferedImage image = ImageIO.read(stream);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        // getRGB returns packed ARGB, so >>> 24 leaves only the alpha byte; for
                        // example, a half-transparent pixel with alpha 0x80 fails here.
                        if (image.getRGB(x, y) >>> 24 != 0xff) {
                            throw new IllegalStateException("Opaque Clear lost solid alpha after resource reload");
                        }
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] runtime-resource-reload PASS screen-input shared-cache"
            + " reuse release lazy-reload frames clear-Mild-Normal-shared Opaque-solid-sprite");
    }

    private RuntimeResourceChecks() {}
}
