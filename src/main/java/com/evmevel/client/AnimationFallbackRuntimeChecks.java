/*
 * Checks that TEAnimatedScreenSelector falls back to a static frame when an animation fails to
 * load, and recovers after a cache clear. It swaps the texture manager's resource manager for a
 * Fixture that serves generated images under a test root and counts reads, then calls the
 * selector's private animation and decodeCompactAnimation methods by reflection. Two passes run,
 * one with the animated strip missing and one with it corrupt; in each the direct decoder must
 * fail with an IOException, while animation() must return a cached one-frame fallback that causes
 * no further reads until clearCache(), after which a repaired strip yields a two-frame animation.
 * The finally block clears the cache and restores the real manager even when a check fails.
 */
package com.evmevel.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.util.ResourceLocation;

final class AnimationFallbackRuntimeChecks {

    static void run() {
        try {
            check();
        } catch (Exception failure) {
            throw new IllegalStateException("animation failure fallback regression", failure);
        }
    }

    private static void check() throws Exception {
        TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        Field resources = null;
        // The field is found by type rather than by name, and exactly one IResourceManager field
        // must exist so the swap cannot hit the wrong one.
        for (Field field : TextureManager.class.getDeclaredFields()) {
            if (IResourceManager.class.isAssignableFrom(field.getType())) {
                require(resources == null, "ambiguous texture resource manager");
                resources = field;
            }
        }
        require(resources != null, "texture resource manager field");
        resources.setAccessible(true);
        IResourceManager real = (IResourceManager) resources.get(textures);
        Method animation = TEAnimatedScreenSelector.class.getDeclaredMethod(
                "animation", String.class, String.class);
        Method decoder = TEAnimatedScreenSelector.class.getDeclaredMethod(
                "decodeCompactAnimation", IResourceManager.class, String.class);
        animation.setAccessible(true);
        decoder.setAccessible(true);
        try {
            for (boolean malformed : new boolean[] { false, true }) {
                Fixture fixture = new Fixture(real, malformed);
                resources.set(textures, fixture.manager);
                try {
                    // Any exception from the decoder arrives wrapped in InvocationTargetException;
                    // its cause must be an IOException, whether from the missing file or the
                    // corrupt bytes.
                    decoder.invoke(null, fixture.manager, fixture.root);
                    throw new IllegalStateException("invalid animation passed direct decoder");
                } catch (InvocationTargetException expected) {
                    require(expected.getCause() instanceof IOException,
                            "direct decoder reports resource I/O failure");
                }
                // A distinct key per pass keeps the two passes from sharing a cache entry.
                String key = "fallback_regression_" + malformed;
                Object first = animation.invoke(null, key, fixture.root);
                Field frameCount = first.getClass().getDeclaredField("frameCount");
                Field texture = first.getClass().getDeclaredField("texture");
                frameCount.setAccessible(true);
                texture.setAccessible(true);
                require(frameCount.getInt(first) == 1, "failed animation uses one static frame");
                // The fallback's texture must be root plus "_static.png", e.g.
                // "textures/repro_animation_fallback_true_static.png" in the evmevel domain.
                require(new ResourceLocation("evmevel", fixture.root + "_static.png")
                        .equals(texture.get(first)), "failed animation retains authored static path");
                // loads snapshots the read count after the first call; four more calls must all
                // return that same object without adding a read.
                int loads = fixture.reads;
                for (int frame = 0; frame < 4; frame++) {
                    require(animation.invoke(null, key, fixture.root) == first,
                            "one cached fallback per key");
                }
                require(fixture.reads == loads, "cached fallback does not retry failed disk reads");
                // Making the strip readable must change nothing until the cache is cleared.
                fixture.repaired = true;
                require(animation.invoke(null, key, fixture.root) == first
                        && fixture.reads == loads, "resource changes wait for reload invalidation");
                TEAnimatedScreenSelector.clearCache();
                Object repaired = animation.invoke(null, key, fixture.root);
                require(repaired != first && frameCount.getInt(repaired) == 2
                        && fixture.reads > loads, "reload retries repaired resources and restores animation");
                // The repaired texture must also be registered with the texture manager.
                require(textures.func_110581_b((ResourceLocation) texture.get(repaired)) != null,
                        "repaired animation uploaded through texture manager");
            }
        } finally {
            TEAnimatedScreenSelector.clearCache();
            resources.set(textures, real);
        }
        System.out.println("[evmevel][reprolab] animation-fallback PASS missing malformed"
                + " strict-decoder static cached-no-retry reload-repair");
    }

    /**
     * Serves every path starting with root itself and passes all other lookups to the real
     * manager; reads counts only the served lookups, failed ones included.
     */
    private static final class Fixture {
        final String root;
        final IResourceManager manager;
        boolean repaired;
        int reads;

        Fixture(final IResourceManager real, final boolean malformedStrip) throws IOException {
            root = "textures/repro_animation_fallback_" + malformedStrip;
            // otherwise backs the static frame and animated the repaired strip; the repaired check
            // expects two frames from this 2x4 strip.
            final byte[] otherwise = png(2, 2);
            final byte[] animated = png(2, 4);
            manager = new IResourceManager() {
                @Override public Set<String> func_135055_a() {
                    return real.func_135055_a();
                }

                @Override public List<IResource> func_135056_b(
                        ResourceLocation location) throws IOException {
                    // Multi-resource lookups under root go through the single lookup, so they are
                    // counted and answered the same way.
                    if (location.func_110623_a().startsWith(root)) {
                        return Collections.singletonList(func_110536_a(location));
                    }
                    return real.func_135056_b(location);
                }

                @Override public IResource func_110536_a(
                        ResourceLocation location) throws IOException {
                    if (!location.func_110623_a().startsWith(root)) {
                        return real.func_110536_a(location);
                    }
                    reads++;
                    byte[] bytes;
                    // Static paths always succeed and an animated path succeeds once repaired;
                    // before that, in the missing pass every other path throws
                    // FileNotFoundException, while in the corrupt pass the animated path returns
                    // three bytes that are not an image and other paths still throw.
                    if (location.func_110623_a().endsWith("_static.png")) {
                        bytes = otherwise;
                    } else if (location.func_110623_a().endsWith("_animated.png")
                            && repaired) {
                        bytes = animated;
                    } else if (!location.func_110623_a().endsWith("_animated.png")
                            || !malformedStrip) {
                        throw new FileNotFoundException(location.toString());
                    } else {
                        bytes = new byte[] { 1, 2, 3 };
                    }
                    return resource(location, bytes);
                }
            };
        }
    }

    /**
     * Wraps fixed bytes as a resource with no metadata; each stream request starts a fresh stream
     * at the start of the array.
     */
    private static IResource resource(final ResourceLocation location,
                                      final byte[] bytes) {
        return new IResource() {
            @Override public InputStream func_110527_b() {
                return new ByteArrayInputStream(bytes);
            }

            @Override public ResourceLocation func_177241_a() {
                return location;
            }

            @Override public String func_177240_d() {
                return "animation fallback regression";
            }

            @Override public boolean func_110528_c() {
                return false;
            }

            @Override public <T extends IMetadataSection> T func_110526_a(
                    String section) {
                return null;
            }

            @Override public void close() {
            }
        };
    }

    /**
     * Encodes a width by height PNG with every pixel set to the same ARGB colour.
     */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, 0xFF336699);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static void require(boolean condition, String failure) {
        if (!condition) throw new IllegalStateException(failure);
    }

    private AnimationFallbackRuntimeChecks() {
    }
}
