/*
 * Keeps one fabrication pose per tile position, grouped by world, and advances it with the shared
 * motion clock and the tile's working flag on every sample. Worlds are weak keys, and each world
 * keeps at most 256 positions, evicting the least recently used.
 */
package com.evmevel.client.constructors;

import com.evmevel.machines.BuilderFabricationPose;
import com.evmevel.tiles.TileEntityConstructor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class BuilderFabricationMotion {
    static final class Pose {
        /// Render identity of the tile that owns this pose; a different
        /// identity at the same position starts a fresh pose.
        UUID identity;
        final BuilderFabricationPose current = new BuilderFabricationPose();

        double work() { return current.phase(); }
        double headX() { return current.headX(); }
        double armZ() { return current.armZ(); }
    }

    /**
     * Access-ordered maps (third constructor argument true), so get and put move an entry to the
     * end and the first key is the least recently used.
     */
    private static final Map<World, LinkedHashMap<BlockPos, Pose>> WORLDS = new WeakHashMap<>();

    static Pose sample(TileEntityConstructor tile) {
        double now = MachineVisualMotion.now();
        LinkedHashMap<BlockPos, Pose> values = WORLDS.computeIfAbsent(
                tile.func_145831_w(), w -> new LinkedHashMap<>(16, 0.75F, true));
        Pose pose = values.get(tile.func_174877_v());
        // A tile with a different render identity at the same position starts from a fresh pose
        // instead of inheriting the old one.
        if (pose == null || !tile.renderIdentity().equals(pose.identity)) {
            pose = new Pose();
            pose.identity = tile.renderIdentity();
            values.put(tile.func_174877_v().func_185334_h(), pose);
            // Evict the least recently used position.
            if (values.size() > 256) values.remove(values.keySet().iterator().next());
        }
        pose.current.observe(now, tile.working());
        return pose;
    }

    static void clear(World world) {
        WORLDS.remove(world);
    }

    static void clear() {
        WORLDS.clear();
    }

    private BuilderFabricationMotion() {}
}
