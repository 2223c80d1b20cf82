/*
 * Reads and writes the style shared by every track block in one group, starting from any gear tile
 * entity. style reads the current style from the tile itself or from the first track foot of its
 * assembly. positions collects the blocks of the same group. apply checks all of those blocks
 * before writing the new style to each, then asks the host to rebuild.
 */
package com.evmevel.gear.track;

import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearTopology;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.math.BlockPos;

/**
 * Reads and applies the shared track style of a track assembly.
 */
public final class TrackStyles {
    private TrackStyles() {
    }

    /**
     * Returns -1 when the host is neither a TrackTile nor part of a TRACK assembly with a foot
     * holding a TrackBlock. With several feet, the first matching foot in feet() order decides.
     */
    public static int style(GearTileEntity host) {
        if (host instanceof TrackTile) {
            return ((TrackTile) host).style().ordinal();
        }
        if (host.assembly() == null || host.assembly().kind() != GearTopology.FootKind.TRACK)
            return -1;
        for (GearTopology.Cell foot : host.assembly().feet()) {
            if (host.func_145831_w().func_180495_p(host.localCell(foot)).func_177230_c() instanceof TrackBlock)
                return TrackBlock.style(host.func_145831_w(), host.localCell(foot)).ordinal();
        }
        return -1;
    }

    public static void apply(GearTileEntity host, int value) {
        if (value < 0 || value >= TrackRegistry.BLOCKS.length)
            throw new IllegalArgumentException("Invalid track style");
        if (host.func_145831_w() == null || host.func_145831_w().field_72995_K || style(host) < 0)
            return;
        // Every position is checked before any is written, so one missing block or tile leaves the
        // whole group unchanged instead of half restyled.
        List<BlockPos> positions = positions(host);
        for (BlockPos at : positions) {
            if (!TrackWorld.loaded(host.func_145831_w(), at)
                    || !(host.func_145831_w().func_180495_p(at).func_177230_c() instanceof TrackBlock)
                    || !(host.func_145831_w().func_175625_s(at) instanceof TrackTile))
                throw new IllegalArgumentException("Load the complete track group first");
        }
        for (BlockPos at : positions)
            ((TrackTile) host.func_145831_w().func_175625_s(at)).style(value);
        // Each TrackTile.style call already requests rebuilds around its own block; the host is
        // asked to rebuild as well.
        host.scheduleRebuild();
    }

    /**
     * A host that is not a TrackTile and has no TRACK assembly gets an empty list. A TrackTile
     * falls back to just its own position when its leader is not loaded or the leader's group is
     * incomplete.
     */
    public static List<BlockPos> positions(GearTileEntity host) {
        List<BlockPos> positions = new ArrayList<BlockPos>();
        if (host.assembly() != null && host.assembly().kind() == GearTopology.FootKind.TRACK) {
            for (GearTopology.Cell foot : host.assembly().feet())
                positions.add(host.localCell(foot));
        } else if (host instanceof TrackTile) {
            TrackTile track = (TrackTile) host;
            TrackTile leader = track.leader() == null ? track
                    : TrackWorld.tile(host.func_145831_w(), track.leader());
            if (leader != null && leader.hasCompleteAssembly())
                positions.addAll(leader.trackMembers());
            else
                positions.add(host.func_174877_v());
        }
        return positions;
    }
}
