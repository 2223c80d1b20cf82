/*
 * Builds vertex meshes for one panel of a segmented door and caches them by everything that shapes
 * the geometry: settings, texture, grid position, door size, window layout, pass, native kind and
 * component value. Callers either pass a tile and row to emit or emitNative, or prepare keys ahead
 * and emit each pass through Prepared. In both cases a Key is looked up in an access-ordered map,
 * and a missing mesh is built once. Cached meshes and per-texture surfaces share one byte budget,
 * and least recently used meshes are evicted to keep the total under it. All cache state is static
 * and is shared by every caller until clear resets it.
 */
package com.evmevel.client;

import com.evmevel.segmented.SegmentedArtwork;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.segmented.SegmentedDoorWindows;
import com.evmevel.segmented.SegmentedNativePanelMesh;
import com.evmevel.segmented.SegmentedPanelMesh;
import com.evmevel.surface.WindowOutline;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Shared immutable panel meshes, cached in access order up to a byte budget. */
public final class SegmentedDoorPanels {
    /**
     * Budget for mesh bytes plus material bytes; tread bytes are reported by retainedBytes but are
     * not checked against this limit.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * The access-order flag makes every get move its entry to the end, so the iterator starts at
     * the least recently used mesh, which trim evicts first.
     */
    private static final Map<Key, StaticSurfaceMesh> CACHE =
        new LinkedHashMap<Key, StaticSurfaceMesh>(128, 0.75F, true);
    /**
     * Sum of the estimates of the cached meshes, each vertexCount * 32 + 128; it must match what
     * trim subtracts on eviction.
     */
    private static int retained;
    /**
     * Slot index is choice + 1, so choice -1 (the default panel sprite) uses slot 0 and each
     * built-in texture uses its own slot.
     */
    private static final SegmentedPanelMesh.Surface[]
        MATERIALS = new SegmentedPanelMesh.Surface[ScreenHousingTextures.BUILTIN_COUNT + 1];
    /**
     * Fixed array overhead of 16 + 8 per slot, which stays counted after clear; each cached
     * surface adds 128 to it.
     */
    private static final int MATERIAL_BASE = 16 + MATERIALS.length * 8;
    private static int materialBytes = MATERIAL_BASE;

    /**
     * Value key for one mesh; the hash is computed once in the constructor, and equals
     * dereferences settings, so settings must be non-null.
     */
    private static final class Key {
        final SegmentedDoorSettings settings;
        final int texture, column, row, width, height, pass, wc, wr, ww, wh, nativeKind, components, hash;

        /**
         * Native kind 0 selects the layered or artwork mesh rather than a native one.
         */
        Key(SegmentedDoorTile t, int row, int pass) {
            this(t, row, pass, 0);
        }

        /**
         * Settings, effective texture and window layout come from the row's panel, width is the
         * tile's column count, and the component value is 3.
         */
        Key(SegmentedDoorTile t, int row, int pass, int nativeKind) {
            this(t.panel(row).settings, t.panel(row).effectiveTexture(),
                 t.column, row, t.columns, t.height, pass,
                 SegmentedDoorWindows.layout(t.panel(row)), nativeKind, 3);
        }

        Key(SegmentedDoorSettings settings, int texture, int column,
            int row, int width, int height, int pass, SegmentedDoorWindows.Layout window,
            int nativeKind, int components) {
            this.nativeKind = nativeKind; this.settings = settings; this.texture = texture;
            this.column = column; this.row = row; this.width = width; this.height = height;
            this.pass = pass; this.components = components;
            wc = window.column; wr = window.row; ww = window.width; wh = window.height;
            hash = Objects.hash(settings, texture, column, row, width, height,
                                pass, wc, wr, ww, wh, nativeKind, components);
        }

        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object value) {
            if (!(value instanceof Key)) return false; Key k = (Key) value;
            return settings.equals(k.settings) && texture == k.texture && column == k.column &&
                row == k.row && width == k.width && height == k.height && pass == k.pass &&
                wc == k.wc && wr == k.wr && ww == k.ww && wh == k.wh &&
                nativeKind == k.nativeKind && components == k.components;
        }
    }

    /** Mesh keys for one panel; pose and light are supplied per draw. Translucent artwork
     * draws its body and pane as separate meshes in the second pass. */
    public static final class Prepared {
        /**
         * Keys only; no mesh is built until emit asks the cache for it.
         */
        private final Key solid, body, pane; private final int alpha;
        private Prepared(SegmentedDoorSettings settings, int texture, int column,
                         int row, int width, int height, SegmentedDoorWindows.Layout window) {
            boolean translucent = SegmentedArtwork.translucent(texture);
            solid = new Key(settings, texture, column, row, width, height, 0, window, 0, 3);
            body = translucent ? new Key(settings, texture, column, row, width, height, 1, window, 0, 1) : null;
            // Translucent artwork splits the second pass into a body key with components 1 and a
            // pane key with 2, where other artwork uses a single pane key with 3.
            pane = new Key(settings, texture, column, row, width, height, 1, window, 0, translucent ? 2 : 3);
            // Glass opacity scaled to 0–255; for example, 0.5 gives round(127.5) = 128.
            alpha = Math.round(GlassMaterials.opacity(settings.glass.material, settings.glass.tint) * 255.0F);
        }

        /**
         * Fixed 512-byte estimate that is the same whether or not body is null; cached meshes are
         * counted separately by the class-level retainedBytes.
         */
        public int retainedBytes() { return 96 + 96 + 320; }

        /**
         * Pass 0 draws the solid mesh fully opaque; any other pass draws the body at 255 first,
         * when there is one, and then the pane at the glass alpha.
         */
        public void emit(int pass, BufferBuilder buffer, double x, double y, double z,
                         double[] pose, int rotation, int light) {
            if (pass == 0) mesh(solid).drawSection(buffer, x, y, z, pose, rotation, light, 255);
            else {
                if (body != null) mesh(body).drawSection(buffer, x, y, z, pose, rotation, light, 255);
                mesh(pane).drawSection(buffer, x, y, z, pose, rotation, light, alpha);
            }
        }
    }

    /**
     * Returns a fresh Prepared on each call; only the meshes behind its keys are shared.
     */
    public static Prepared prepare(SegmentedDoorSettings settings, int texture, int column,
                                   int row, int width, int height,
                                   SegmentedDoorWindows.Layout window) {
        return new Prepared(settings, texture, column, row, width, height, window);
    }

    /** Releases all cached meshes, treads and materials. */
    public static void clear() {
        StaticSurfaceMesh.clearTreads();
        CACHE.clear();
        // materialBytes returns to the array overhead rather than zero, because the empty slots
        // are still counted.
        Arrays.fill(MATERIALS, null); retained = 0; materialBytes = MATERIAL_BASE;
    }

    /** Bytes currently retained by cached meshes, materials and treads. */
    public static int retainedBytes() { return retained + materialBytes + StaticSurfaceMesh.treadBytes(); }

    /** Emits a static part of one panel into Minecraft's supplied buffer. */
    public static void emit(SegmentedDoorTile tile, int row, int pass, BufferBuilder buffer,
                            double x, double y, double z, double[] pose,
                            int rotation, int light) {
        // Native kind 0 with components 3, the same key Prepared uses for its solid mesh.
        Key key = new Key(tile, row, pass);
        // In pass 1, translucent artwork is routed through Prepared so its body and pane are drawn
        // as separate meshes under their own cache keys.
        if (pass == 1 && SegmentedArtwork.translucent(key.texture)) {
            prepare(key.settings, key.texture, key.column, key.row, key.width, key.height,
                    SegmentedDoorWindows.layout(tile.panel(row)))
                .emit(pass, buffer, x, y, z, pose, rotation, light);
            return;
        }
        StaticSurfaceMesh mesh = mesh(key);
        // Only pass 1 uses the glass alpha; pass 0 and any other pass draw at 255.
        int alpha = pass == 1 ? Math.round(
            GlassMaterials.opacity(key.settings.glass.material, key.settings.glass.tint) * 255.0F) : 255;
        mesh.drawSection(buffer, x, y, z, pose, rotation, light, alpha);
    }

    /** Emits the native mesh of one panel; endpoint selects the end-piece variant. */
    public static void emitNative(SegmentedDoorTile tile, int row, boolean endpoint,
                                  BufferBuilder buffer, double x, double y, double z,
                                  double[] pose, int rotation, int light) {
        // End pieces use native kind 2 and other panels kind 1; native meshes are always built and
        // drawn as pass 0 at alpha 255.
        mesh(new Key(tile, row, 0, endpoint ? 2 : 1)).drawSection(buffer, x, y, z, pose, rotation, light, 255);
    }

    /**
     * On a miss the mesh is always built and returned. It is cached only if its estimate plus the
     * material bytes fit the budget; for example, 100 vertices cost 3,328 bytes. An oversized mesh
     * is therefore rebuilt on every call.
     */
    private static StaticSurfaceMesh mesh(Key key) {
        StaticSurfaceMesh mesh = CACHE.get(key);
        if (mesh == null) {
            mesh = build(key); int bytes = mesh.vertexCount() * 32 + 128;
            if (bytes + materialBytes <= MAX_BYTES) {
                // Trimming before the put keeps the new entry from being counted against itself or
                // evicted.
                trim(bytes); CACHE.put(key, mesh); retained += bytes;
            }
        }
        return mesh;
    }

    /**
     * Removes entries from the least recently used end until the meshes, the materials and the
     * incoming bytes fit, or the cache is empty. Material bytes are never freed here, so trim(0)
     * after a new material can empty the whole mesh cache.
     */
    private static void trim(int bytes) {
        while (!CACHE.isEmpty() && retained + materialBytes + bytes > MAX_BYTES) {
            Iterator<StaticSurfaceMesh> it = CACHE.values().iterator();
            retained -= it.next().vertexCount() * 32 + 128; it.remove();
        }
    }

    /**
     * Aspect ratio of the body surface; a door-type custom material always reports 0.5.
     */
    public static double aspect(int choice) { return surface(choice, null).aspect; }

    public static SegmentedPanelMesh.Surface bodySurface(int choice) { return surface(choice, null); }

    /**
     * Custom materials get their sprite from CustomBlockTextures, using the upper flag; negative
     * choices fall back to the default panel sprite, and other choices use the housing texture
     * path.
     */
    private static TextureAtlasSprite sprite(int choice, boolean upper) {
        return CustomBlockMaterials.isCustom(choice)
            ? CustomBlockTextures.sprite(choice, upper)
            : Minecraft.func_71410_x().func_147117_R().func_110572_b(choice < 0
                ? "evmevel:blocks/segmented/segmented_panel" : ScreenHousingTextures.fullTexture(choice));
    }

    private static SegmentedPanelMesh.Texture texture(final TextureAtlasSprite sprite) {
        // Maps pixel coordinates onto the sprite's atlas coordinates.
        return new SegmentedPanelMesh.Texture() {
            @Override public float u(double pixel) { return sprite.func_94214_a(pixel); }
            @Override public float v(double pixel) { return sprite.func_94207_b(pixel); }
        };
    }

    /**
     * Results are cached only without an override and with choice + 1 inside the array. For
     * example, -1 maps to slot 0, while BUILTIN_COUNT maps to index length and is rebuilt each
     * time. Overrides are never stored, because the caller's sprite depends on glass shade and
     * tint.
     */
    private static SegmentedPanelMesh.Surface surface(int choice, TextureAtlasSprite override) {
        int index = choice + 1;
        boolean cached = override == null && index >= 0 && index < MATERIALS.length;
        if (cached && MATERIALS[index] != null) return MATERIALS[index];
        TextureAtlasSprite image = override != null ? override : sprite(choice, false);
        // Door-type custom materials pair the lower sprite with an upper one and use a fixed
        // aspect of 0.5; all others repeat the same sprite and take their aspect from it.
        boolean door = override == null && CustomBlockMaterials.isCustom(choice)
            && CustomBlockTextures.isDoor(choice);
        SegmentedPanelMesh.Surface result = new SegmentedPanelMesh.Surface(
            texture(image), door ? texture(sprite(choice, true)) : texture(image),
            door ? 0.5 : UnifiedTextureSprites.aspect(image), door);
        // Each newly cached surface costs 128 bytes and may evict meshes to stay within budget.
        if (cached) { MATERIALS[index] = result; materialBytes += 128; trim(0); }
        return result;
    }

    private static StaticSurfaceMesh build(Key k) {
        // Every builder below writes vertices through a callback that chains position, UV and
        // normal into this capture, and finish produces the immutable mesh.
        StaticSurfaceMesh.Capture out = StaticSurfaceMesh.capture();
        SegmentedDoorSettings s = k.settings;
        boolean opaque = GlassMaterials.opaque(s.glass.material, s.glass.tint);
        // Window glass is built in pass 1 when it is see-through and in pass 0 when it is opaque,
        // so each pass draws it once at most.
        boolean glass = s.window && (k.pass == 1 && !opaque || k.pass == 0 && opaque);
        if (k.nativeKind != 0) {
            // A kind of 2 passes true, the end-piece flag.
            SegmentedNativePanelMesh.build(k.row, k.height, k.column, k.nativeKind == 2,
                surface(k.texture, null), texture(Minecraft.func_71410_x().func_147117_R()
                    .func_110572_b("evmevel:blocks/programmable_glass/metal_side")),
                (x, y, z, u, v, nx, ny, nz) -> out.func_181662_b(x, y, z)
                    .func_187315_a(u, v).func_181663_c(nx, ny, nz).func_181675_d());
            return out.finish();
        }
        if (SegmentedArtwork.translucent(k.texture)) {
            // A negative glass material needs a sprite chosen by shade and tint; otherwise surface
            // resolves the material choice through the cache.
            TextureAtlasSprite paneSprite = s.glass.material < 0
                ? Minecraft.func_71410_x().func_147117_R().func_110572_b(GlassMaterials.texture(
                    -1, s.glass.shade, 1, s.glass.tint)) : null;
            SegmentedPanelMesh.spiral(s.layout, k.column, k.row, k.width, k.height, k.pass, k.components,
                s.glass.layout, opaque, surface(k.texture, null),
                surface(s.glass.material, paneSprite), texture(
                    Minecraft.func_71410_x().func_147117_R().func_110572_b(
                        "evmevel:blocks/programmable_glass/metal_side")),
                (x, y, z, u, v, nx, ny, nz) -> out.func_181662_b(x, y, z)
                    .func_187315_a(u, v).func_181663_c(nx, ny, nz).func_181675_d());
            return out.finish();
        }
        // Porthole geometry is looked up only when the panel has a window; otherwise the slice
        // stays null.
        WindowOutline.Slice slice = null;
        if (s.window) {
            PortholeHex outline = PortholeGeometryCache.outline(k.ww, k.wh, s.shape, 0);
            slice = PortholeGeometryCache.slice(k.ww, k.wh, s.shape, 0, k.wc, k.wr, outline);
        }
        TextureAtlasSprite nativeSprite = glass && s.glass.material < 0
            ? Minecraft.func_71410_x().func_147117_R().func_110572_b(GlassMaterials.texture(
                -1, s.glass.shade, 1, s.glass.tint)) : null;
        // The body surface and metal-side texture are passed only for pass 0, and the glass
        // surface only when glass is true; null is passed otherwise.
        SegmentedPanelMesh.buildLayered(s.window, s.shape, s.layout, k.column, k.row, k.width, k.height, k.wc, k.wr,
            k.ww, k.wh, s.glass.layout, opaque, k.pass, k.pass == 0 || SegmentedArtwork.translucent(k.texture)
                ? surface(k.texture, null) : null,
            glass ? surface(s.glass.material, nativeSprite) : null,
            k.pass == 0 ? texture(Minecraft.func_71410_x().func_147117_R()
                    .func_110572_b("evmevel:blocks/programmable_glass/metal_side")) : null,
            (x, y, z, u, v, nx, ny, nz) -> out.func_181662_b(x, y, z)
                .func_187315_a(u, v).func_181663_c(nx, ny, nz).func_181675_d(),
            slice, SegmentedArtwork.translucent(k.texture), k.components);
        return out.finish();
    }

    private SegmentedDoorPanels() {}
}
