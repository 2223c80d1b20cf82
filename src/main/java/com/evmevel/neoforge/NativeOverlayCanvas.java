/*
 * Records text drawn through a Font into a reusable Mesh, and provides helpers for drawing flat
 * panels in the world. Calling build captures each glyph vertex into a per-RenderType int array
 * instead of a live buffer. Calling draw later replays those vertices through any
 * MultiBufferSource under a caller's matrix, light and alpha. Selectors is a byte-budgeted cache
 * with weakly held keys, suited to keeping built meshes. The other static helpers map UI pixels
 * onto a surface quad, emit coloured rectangles and scale alpha.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.evmevel.render.ScreenSurface;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class NativeOverlayCanvas {
    interface Text {
        void plain(String text, int left, int top, int color);
        void trimmed(String text, int left, int top, int color, int width);
        void fitted(String text, int left, int top, int width, int color);
        void enchantingFitted(String text, int left, int top, int width, int color);
        void centered(String text, int center, int top, int color);
    }

    /**
     * Holds seven ints per vertex, laid out as the Recorder writes them.
     */
    record Glyphs(RenderType type, int[] words) { }
    /**
     * The byte estimate is 96 plus, for each layer, 96 plus 4 per int.
     */
    record Mesh(List<Glyphs> layers, long bytes) { }

    private final Font font;

    NativeOverlayCanvas(Font font) { this.font = Objects.requireNonNull(font); }

    /**
     * Layers keep the order in which the font first asked for each render type. For example, one
     * layer of 40 vertices gives 280 words and 96 + 96 + 1120 = 1312 bytes.
     */
    Mesh build(Consumer<Text> commands) {
        var buffers = new LinkedHashMap<RenderType, Recorder>();
        MultiBufferSource source = type -> buffers.computeIfAbsent(type, ignored -> new Recorder());
        // Light is baked in while recording, but draw passes its own light and never reads the
        // stored light word.
        final int light = net.minecraft.client.renderer.LightTexture.FULL_BRIGHT;
        Matrix4f depth = new Matrix4f().translation(0F, 0F, 0.04F);
        // Reused by each fitted call; each drawInBatch applies it to its vertices before the next
        // call sets it again.
        Matrix4f fit = new Matrix4f();
        commands.accept(new Text() {
            @Override
            public void plain(String text, int left, int top, int color) {
                // Forces full alpha, so a caller's color needs only its RGB bits.
                font.drawInBatch(text, left, top, 0xff000000 | color, false,
                        depth, source, Font.DisplayMode.NORMAL, 0, light);
            }

            @Override
            public void trimmed(String text, int left, int top, int color, int width) {
                // A negative width turns trimming off.
                plain(width < 0 ? text : font.plainSubstrByWidth(text, width), left, top, color);
            }

            @Override
            public void fitted(String text, int left, int top, int width, int color) {
                int measured = font.width(text);
                if (measured <= width) {
                    plain(text, left, top, color);
                    return;
                }
                // Text that is too wide is shrunk evenly and drawn at the origin of a matrix that
                // moves it to left and top; for example, 120 pixels into width 60 gives scale 0.5.
                float scale = (float) width / measured;
                fit.translation(left, top, 0.04F).scale(scale, scale, 1F);
                font.drawInBatch(text, 0F, 0F, 0xff000000 | color, false,
                        fit, source, Font.DisplayMode.NORMAL, 0, light);
            }

            @Override
            public void enchantingFitted(String text, int left, int top, int width, int color) {
                // Uses the minecraft:alt font and, unlike fitted, always draws through the fit
                // matrix, with scale 1 when the text already fits.
                MutableComponent component = Component.literal(text)
                        .withStyle(Style.EMPTY.withFont(ResourceLocation.parse("minecraft:alt")));
                int measured = font.width(component);
                float scale = measured > width ? (float) width / measured : 1F;
                fit.translation(left, top, 0.04F).scale(scale, scale, 1F);
                font.drawInBatch(component, 0F, 0F, 0xff000000 | color, false,
                        fit, source, Font.DisplayMode.NORMAL, 0, light);
            }

            @Override
            public void centered(String text, int center, int top, int color) {
                // Left edge is (2 * center - width) / 2 in integer division; center 50 with width
                // 31 gives 34.
                plain(text, (center * 2 - font.width(text)) / 2, top, color);
            }
        });
        var layers = new ArrayList<Glyphs>();
        long bytes = 96;
        for (var entry : buffers.entrySet()) {
            // Trims the growable buffer down to the vertices actually written.
            var words = Arrays.copyOf(entry.getValue().words, entry.getValue().vertices * 7);
            bytes += 96 + words.length * 4L;
            layers.add(new Glyphs(entry.getKey(), words));
        }
        return new Mesh(List.copyOf(layers), bytes);
    }

    // Seven ints per vertex: x, y, z, color, u, v and packed light.
    private static final class Recorder implements VertexConsumer {
        /**
         * The array starts at 128 ints (18 whole vertices). The 19th vertex needs 133, so the
         * array doubles to 256, and it never grows past 7 * 8192 ints. The at index marks the
         * current vertex, whose slots the setters fill in.
         */
        int[] words = new int[128];
        int vertices, at;

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            if (vertices >= 8192) throw new IllegalArgumentException("Canvas glyph vertex bound");
            at = vertices++ * 7;
            if (at + 7 > words.length) words = Arrays.copyOf(words,
                    Math.min(7 * 8192, Math.max(at + 7, words.length * 2)));
            words[at] = Float.floatToRawIntBits(x);
            words[at + 1] = Float.floatToRawIntBits(y);
            words[at + 2] = Float.floatToRawIntBits(z);
            // Opaque white until setColor overwrites it.
            words[at + 3] = 0xffffffff;
            return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            words[at + 3] = a << 24 | r << 16 | g << 8 | b;
            return this;
        }
        @Override public VertexConsumer setUv(float u, float v) {
            words[at + 4] = Float.floatToRawIntBits(u);
            words[at + 5] = Float.floatToRawIntBits(v);
            return this;
        }
        /**
         * Overlay coordinates and normals are dropped because the recorded layout has no slot for
         * them.
         */
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) {
            // Packs block light into the low 16 bits and sky light into the high 16, the layout
            // that vertex splits again.
            words[at + 6] = v << 16 | u;
            return this;
        }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    /**
     * Cache keyed by object identity whose keys are held weakly. Entries for collected keys are
     * dropped on the next get, and the oldest inserted entries are evicted to stay within the byte
     * budget.
     */
    static final class Selectors<K, V> {
        private static final class WeakKey extends WeakReference<Object> {
            final int hash;
            WeakKey(Object key, ReferenceQueue<Object> retired) {
                super(key, retired);
                hash = System.identityHashCode(key);
            }
            @Override public int hashCode() { return hash; }
            /**
             * Once its referent is collected, a key equals only itself, so the dead key polled
             * from the queue can still remove its own entry through the stored hash.
             */
            @Override public boolean equals(Object other) {
                return this == other || get() != null && other instanceof WeakKey key && get() == key.get();
            }
        }

        /**
         * Probe that lets get search the map without allocating a WeakKey; the map calls its
         * equals against stored keys, so matching is by identity.
         */
        private static final class Lookup {
            Object key;
            @Override public int hashCode() { return System.identityHashCode(key); }
            @Override public boolean equals(Object other) {
                return other instanceof WeakKey weak && key == weak.get();
            }
        }

        private final ReferenceQueue<Object> retired = new ReferenceQueue<>();
        private final Lookup lookup = new Lookup();
        private final ToIntFunction<V> weigh;
        private final long budget;
        private LinkedHashMap<WeakKey, V> values = new LinkedHashMap<>();
        private long bytes;

        Selectors(long budget, ToIntFunction<V> weigh) {
            this.budget = budget;
            this.weigh = weigh;
        }

        V get(K key) {
            WeakKey dead;
            // Drains keys the collector has cleared and subtracts their weights before the lookup.
            while ((dead = (WeakKey) retired.poll()) != null) {
                V old = values.remove(dead);
                if (old != null) bytes -= weigh.applyAsInt(old);
            }
            lookup.key = key;
            try {
                return values.get(lookup);
            } finally {
                // Clears the shared probe so it keeps no strong reference to the key after the
                // call.
                lookup.key = null;
            }
        }

        void put(K key, V value) {
            int size = weigh.applyAsInt(value);
            // A value with negative weight, or heavier than the whole budget, is not cached at
            // all.
            if (size < 0 || size > budget) return;
            // Replacing a key that is still alive keeps the existing key object and its insertion
            // position, so a refreshed entry is not moved to the newest end.
            V old = values.put(new WeakKey(key, retired), value);
            if (old != null) bytes -= weigh.applyAsInt(old);
            bytes += size;
            // Evicts in insertion order; with budget 1000 holding 400 and 500, adding 300 makes
            // 1200, so the 400 entry goes and 800 remains.
            while (bytes > budget) {
                var eldest = values.values().iterator();
                bytes -= weigh.applyAsInt(eldest.next());
                eldest.remove();
            }
        }

        long bytes() { return bytes; }

        void clear() {
            values = new LinkedHashMap<>();
            bytes = 0;
            // Drains leftover queued keys so a later get does not subtract their weights from the
            // reset total.
            while (retired.poll() != null) { }
        }
    }

    private static final class Types extends RenderType {
        private Types() {
            super("evmevel_overlay_canvas", DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS, 1536, false, false, () -> { }, () -> { });
        }

        /**
         * Both types blend translucently, skip face culling and test depth with LEQUAL. This one
         * also writes depth, so it hides geometry drawn behind it afterwards.
         */
        static final RenderType SOLID = RenderType.create("evmevel_overlay_canvas",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
                RenderType.CompositeState.builder().setShaderState(new ShaderStateShard(
                        GameRenderer::getPositionColorShader)).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL).setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_DEPTH_WRITE).setOutputState(MAIN_TARGET)
                        .createCompositeState(false));
        /**
         * Writes color only and leaves the depth buffer untouched, so later geometry behind it
         * still draws.
         */
        static final RenderType TRANSLUCENT = RenderType.create("evmevel_translucent_instruments",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
                RenderType.CompositeState.builder().setShaderState(new ShaderStateShard(
                        GameRenderer::getPositionColorShader)).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL).setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE).setOutputState(MAIN_TARGET)
                        .createCompositeState(false));
    }

    static VertexConsumer solid(MultiBufferSource buffers) {
        return buffers.getBuffer(Types.SOLID);
    }

    static VertexConsumer solid(MultiBufferSource buffers, boolean opaque) {
        return buffers.getBuffer(opaque ? Types.SOLID : Types.TRANSLUCENT);
    }

    /**
     * Maps UI pixels onto the quad from its topRight corner. Pixel x moves only along world x,
     * toward topLeft; with width 100, topRight.x 1 and topLeft.x 0, the scale is -0.01, so pixel
     * 100 lands at x 0. Pixel y follows the topRight-to-bottomRight edge in y and z. The layer is
     * pushed 0.02 out along the normal (0, ny, nz).
     */
    static void uiMatrix(ScreenSurface.Quad q, int width, int height, Matrix4f target) {
        target.zero().m00((float) (q.topLeft.x - q.topRight.x) / width)
                .m11((float) (q.bottomRight.y - q.topRight.y) / height)
                .m12((float) (q.bottomRight.z - q.topRight.z) / height).m21(q.ny).m22(q.nz)
                .m30((float) q.topRight.x).m31((float) q.topRight.y + q.ny * 0.02F)
                .m32((float) q.topRight.z + q.nz * 0.02F).m33(1F);
    }

    static void vertex(
            VertexConsumer consumer,
            Matrix4fc pose,
            float x,
            float y,
            float z,
            int color,
            float u,
            float v,
            int light,
            boolean glyph) {
        // Applies the affine part of the pose by hand, ignoring w, with JOML's column-major
        // element names.
        float px = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
        float py = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
        float pz = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();
        consumer.addVertex(px, py, pz).setColor(color);
        // Non-glyph vertices get only position and color, matching the POSITION_COLOR format of
        // the panel types.
        if (glyph) consumer.setUv(u, v).setUv2(light & 65535, light >>> 16);
    }

    /**
     * Emits one quad as bottom-left, bottom-right, top-right, top-left.
     */
    static void rectangle(VertexConsumer target, Matrix4fc matrix, int l, int t, int r, int b, double z, int color) {
        vertex(target, matrix, l, b, (float) z, color, 0, 0, 0, false);
        vertex(target, matrix, r, b, (float) z, color, 0, 0, 0, false);
        vertex(target, matrix, r, t, (float) z, color, 0, 0, 0, false);
        vertex(target, matrix, l, t, (float) z, color, 0, 0, 0, false);
    }

    static int opacity(int color, float alpha) {
        // Scales only the alpha byte; 0x80ff0000 at 0.5 becomes 0x40ff0000.
        return alpha == 1F ? color : (color & 0x00ffffff) | Math.round((color >>> 24) * alpha) << 24;
    }

    static void draw(Mesh mesh, Matrix4fc matrix, MultiBufferSource buffers, int light) {
        draw(mesh, matrix, buffers, light, 1F);
    }

    /**
     * Replays every recorded vertex under the given matrix, with the caller's light replacing the
     * recorded one and the stored color's alpha scaled.
     */
    static void draw(Mesh mesh, Matrix4fc matrix, MultiBufferSource buffers, int light, float alpha) {
        for (int index = 0; index < mesh.layers.size(); index++) {
            var layer = mesh.layers.get(index);
            var target = buffers.getBuffer(layer.type);
            for (int at = 0; at < layer.words.length; at += 7) {
                vertex(target, matrix, Float.intBitsToFloat(layer.words[at]),
                        Float.intBitsToFloat(layer.words[at + 1]), Float.intBitsToFloat(layer.words[at + 2]),
                        opacity(layer.words[at + 3], alpha), Float.intBitsToFloat(layer.words[at + 4]),
                        Float.intBitsToFloat(layer.words[at + 5]), light, true);
            }
        }
    }

}
