/*
 * Caches and issues the baked mesh for block-attached screens and arm-mounted displays. Each
 * render entry point skips inert visuals, asks Bake for a NativeScreenDraw, and has that mesh emit
 * its fragments through a surface consumer. Bake keeps one WorldCache per world identity, and each
 * holds one Draw per owner position in least-recently-used order under a byte budget. A Draw is
 * reused while its snapshot of settings, frames, appearance, encoded state, row enablement,
 * projection and arm still matches the incoming visual.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenRenderPlan;
import com.evmevel.neoforge.screen.NativeScreenRenderProjection;
import com.evmevel.neoforge.screen.NativeScreenSettings;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.screen.ScreenAppearance;
import com.evmevel.screen.ScreenFamily;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;

public final class NativeScreenRenderer {
    /**
     * The cap per world on estimated retained bytes is 4 << 20 = 4,194,304, or 4 MiB. A single
     * Draw larger than this is returned but never cached.
     */
    private static final long WORLD_BUDGET = 4L << 20;

    private NativeScreenRenderer() {
    }

    /**
     * Owns the materials shared by every build and the per-world caches. The builds counter counts
     * every mesh constructed, whether or not it was cached.
     */
    public static final class Bake {
        private final NativeScreenMaterials materials;
        /**
         * Weak keys let a world's cache go once nothing else references the world object.
         */
        private final Map<Object, WorldCache> worlds = new WeakHashMap<>();
        private long builds;

        Bake(NativeFlatWallModel.Bake source, ResourceManager resources) {
            materials = new NativeScreenMaterials(source, resources);
        }

        /**
         * Finds or creates the cache for a world identity, and a null identity throws
         * NullPointerException. At most two worlds are kept: when a third appears, every existing
         * cache is dropped first, so after worlds A, B, then C only C's cache remains.
         */
        private WorldCache world(Object key) {
            var id = Objects.requireNonNull(key, "Screen cache world identity");
            var found = worlds.get(id);
            if (found == null) {
                if (worlds.size() >= 2) {
                    worlds.clear();
                }
                found = new WorldCache();
                worlds.put(id, found);
            }
            return found;
        }

        NativeScreenDraw draw(
                NativeScreenEntity.Visual visual,
                ScreenFamily.State state,
                NativeScreenRenderProjection projection,
                Object world,
                BlockPos owner
        ) {
            return draw(visual, state, projection, world, owner, null);
        }

        /**
         * On the access-ordered map, the get also marks the owner's entry as most recently used,
         * so a matching hit is protected from the next eviction.
         */
        NativeScreenDraw draw(
                NativeScreenEntity.Visual visual,
                ScreenFamily.State state,
                NativeScreenRenderProjection projection,
                Object world,
                BlockPos owner,
                DisplayArmGeometry arm
        ) {
            RenderSystem.assertOnRenderThread();
            var cache = world(world);
            var found = cache.draws.get(owner);
            if (found != null && found.matches(visual, state, projection, arm)) {
                return found.mesh;
            }
            var prepared = new Draw(materials, visual, state, projection, arm);
            builds++;
            // The stale entry's bytes are released before the new one is added, so the total never
            // counts two meshes for one owner.
            if (found != null) {
                cache.draws.remove(owner);
                cache.bytes -= found.bytes;
            }
            // When the Draw is oversized, the stale entry is already gone, so the owner is left
            // with no cached entry.
            if (prepared.bytes <= WORLD_BUDGET) {
                // immutable() keeps the key stable even if the caller later reuses a mutable
                // position.
                cache.draws.put(owner.immutable(), prepared);
                cache.bytes += prepared.bytes;
                // Evicts from the least recently used end. The new entry is the youngest and fits
                // on its own, so the loop stops before reaching it. For example, a total of
                // 4,000,000 plus a new 300,000 gives 4,300,000, and eldest entries go until the
                // total is at most 4,194,304.
                while (cache.bytes > WORLD_BUDGET) {
                    var eldest = cache.draws.values().iterator();
                    cache.bytes -= eldest.next().bytes;
                    eldest.remove();
                }
            }
            return prepared.mesh;
        }

        /**
         * Only world caches still in the weak map are counted.
         */
        public long retainedBytes() {
            long result = 0;
            for (var world : worlds.values()) {
                result += world.bytes;
            }
            return result;
        }

        public long meshBuilds() {
            return builds;
        }

        public void clear() {
            RenderSystem.assertOnRenderThread();
            worlds.clear();
        }
    }

    /**
     * Holds a snapshot of the inputs the built mesh depends on, taken at construction, together
     * with the mesh and its byte estimate.
     */
    private static final class Draw {
        final DisplayArmGeometry arm;
        final NativeScreenSettings settings;
        final FrameSettings frames;
        final ScreenAppearance appearance;
        final ScreenFamily family;
        /**
         * A match depends on the family's encoding of the state, not on the state object itself.
         */
        final int meta;
        /**
         * These flags are read from control slots 0 and 1, so visual.controls() must hold at least
         * two entries.
         */
        final boolean rows0;
        final boolean rows1;
        final NativeScreenRenderProjection projection;
        final NativeScreenDraw mesh;
        final long bytes;

        Draw(
                NativeScreenMaterials materials,
                NativeScreenEntity.Visual visual,
                ScreenFamily.State state,
                NativeScreenRenderProjection projection,
                DisplayArmGeometry arm
        ) {
            this.arm = arm;
            settings = visual.settings();
            frames = visual.frames();
            appearance = visual.appearance();
            family = visual.family();
            meta = family.encode(state);
            rows0 = visual.controls().get(0).enabled();
            rows1 = visual.controls().get(1).enabled();
            this.projection = projection;
            mesh = NativeScreenDraw.build(materials, NativeScreenRenderPlan.of(visual, state, arm), projection, arm);
            // The estimate is the mesh's own bytes, plus a fixed 2048, plus two bytes per char of
            // the three layout strings. For example, lengths 10, 5 and 0 give 2048 + 2 × 15 = 2078
            // on top of the mesh.
            var data = settings.scalar();
            bytes = mesh.retainedBytes()
                    + 2048
                    + 2L
                    * (data.selectedScreen.length()
                    + data.inputPanel.length()
                    + data.secondaryInputPanel.length());
        }

        /**
         * The arm is compared by reference, so a new but equal geometry object forces a rebuild.
         * The projection is compared with equals.
         */
        boolean matches(NativeScreenEntity.Visual visual, ScreenFamily.State state, NativeScreenRenderProjection projection,
                DisplayArmGeometry arm) {
            return this.arm == arm
                    && sameSettings(settings, visual.settings())
                    && sameFrames(frames, visual.frames())
                    && family == visual.family()
                    && meta == family.encode(state)
                    && rows0 == visual.controls().get(0).enabled()
                    && rows1 == visual.controls().get(1).enabled()
                    && this.projection.equals(projection)
                    && sameAppearance(appearance, visual.appearance());
        }
    }

    /**
     * Compares only the settings that feed the mesh, after an identity shortcut. Activation counts
     * only as whether its mode is positive, so modes 1 and 3 compare equal. The strings use equals
     * and the other fields use ==.
     */
    private static boolean sameSettings(NativeScreenSettings left, NativeScreenSettings right) {
        if (left == right) {
            return true;
        }
        var a = left.scalar();
        var b = right.scalar();
        return left.housing().mainTexture == right.housing().mainTexture
                && left.surfaceLayout() == right.surfaceLayout()
                && left.ceilingMounted() == right.ceilingMounted()
                && left.ceilingPosition() == right.ceilingPosition()
                && (left.activation().data().mode > 0) == (right.activation().data().mode > 0)
                && a.wallPosition == b.wallPosition
                && a.smallInput == b.smallInput
                && a.selectedScreen.equals(b.selectedScreen)
                && a.inputPanel.equals(b.inputPanel)
                && a.secondaryInputPanel.equals(b.secondaryInputPanel);
    }

    /**
     * If the two objects are not identical, every listed field must be ==. Because && binds
     * tighter than ||, the chain forms one conjunction; sameAppearance follows the same pattern.
     */
    private static boolean sameFrames(FrameSettings left, FrameSettings right) {
        return left == right || left.front == right.front
                && left.interior == right.interior
                && left.exterior == right.exterior
                && left.artworkVersion == right.artworkVersion
                && left.splitTop == right.splitTop
                && left.splitBottom == right.splitBottom
                && left.tile == right.tile
                && left.displayFit == right.displayFit
                && left.split == right.split
                && left.bare == right.bare;
    }

    private static boolean sameAppearance(ScreenAppearance a, ScreenAppearance b) {
        return a == b || a.effectiveMode == b.effectiveMode
                && a.animationSpeed == b.animationSpeed
                && a.split == b.split
                && a.primarySurface == b.primarySurface
                && a.primaryMode == b.primaryMode
                && a.primarySpeed == b.primarySpeed
                && a.secondarySurface == b.secondarySurface
                && a.secondaryMode == b.secondaryMode
                && a.secondarySpeed == b.secondarySpeed;
    }

    /**
     * Control time is 0 and MISSING is passed as the consumer, so any fragment that needs an
     * emitter throws IllegalStateException.
     */
    public static void renderAt(
            Bake bake,
            NativeScreenEntity.Visual visual,
            ScreenFamily.State state,
            NativeScreenRenderProjection projection,
            Object world,
            BlockPos owner,
            PoseStack poses,
            MultiBufferSource buffers,
            int ownerLight,
            int overlay
    ) {
        if (visual.inert()) {
            return;
        }
        bake.draw(visual, state, projection, world, owner, null)
                .emit(poses, buffers, ownerLight, overlay, visual, state, 0, NativeScreenSurfaceConsumer.MISSING);
    }

    /**
     * Inert visuals return before the null check, so a null consumer fails only for visible
     * screens.
     */
    public static void renderAt(
            Bake bake,
            NativeScreenEntity.Visual visual,
            ScreenFamily.State state,
            NativeScreenRenderProjection projection,
            Object world,
            BlockPos owner,
            PoseStack poses,
            MultiBufferSource buffers,
            int ownerLight,
            int overlay,
            long controlTime,
            NativeScreenSurfaceConsumer consumer
    ) {
        if (visual.inert()) {
            return;
        }
        Objects.requireNonNull(consumer);
        bake.draw(visual, state, projection, world, owner, null)
                .emit(poses, buffers, ownerLight, overlay, visual, state, controlTime, consumer);
    }

    /**
     * Always uses the SINGLE projection. It passes the arm so that the geometry becomes part of
     * the cached Draw's match.
     */
    public static void renderArmAt(
            Bake bake,
            NativeScreenEntity.Visual visual,
            ScreenFamily.State state,
            DisplayArmGeometry arm,
            Object world,
            BlockPos owner,
            PoseStack poses,
            MultiBufferSource buffers,
            int ownerLight,
            int overlay,
            long controlTime,
            NativeScreenSurfaceConsumer consumer
    ) {
        if (visual.inert()) {
            return;
        }
        bake.draw(
                        visual,
                        state,
                        NativeScreenRenderProjection.SINGLE,
                        world,
                        owner,
                        arm)
                .emit(
                        poses,
                        buffers,
                        ownerLight,
                        overlay,
                        visual,
                        state,
                        controlTime,
                        consumer);
    }

    /**
     * The third constructor argument, true, makes the map access-ordered, so iteration starts at
     * the least recently used owner. The bytes field is the sum of Draw.bytes over its entries.
     */
    private static final class WorldCache {
        final LinkedHashMap<BlockPos, Draw> draws = new LinkedHashMap<>(32, 0.75f, true);
        long bytes;
    }
}
