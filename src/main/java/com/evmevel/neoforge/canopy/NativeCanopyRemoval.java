/*
 * Handles the mining of one canopy cell on the server thread. It finds the canopy that owns that
 * cell and saves its configuration. It then collects cells from the computed footprint and from
 * the loaded block entities whose anchor is this canopy. Each collected cell is flagged as
 * removing, and every cell other than the mined one is erased through the supplied callback. Cells
 * that erase leaves in place survive: the first keeps the saved configuration for recovery, the
 * rest become uninitialized remnants, and the mined block then drops nothing.
 */
package com.evmevel.neoforge.canopy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Removal of all cells belonging to a native canopy once one of them is mined. */
public final class NativeCanopyRemoval {
    private NativeCanopyRemoval() {}

    /** Erases every other cell owned by the anchor; the first member that survives keeps the configuration. */
    public static void remove(NativeCanopyEntity hit, BlockState previous, BlockPos mined,
                              BiPredicate<ServerLevel, BlockPos> erase) {
        // Members are flagged as removing before they are erased, so a nested call for one of them
        // returns here without doing anything.
        if (!(hit.getLevel() instanceof ServerLevel world) || !world.getServer().isSameThread() || hit.removing()) return;
        // Restore the previous state before reading the canopy's facts.
        hit.setBlockState(previous);
        var base = NativeCanopyLifecycle.constituent(hit);
        // Only the anchor itself, or a canopy with no anchor, drives removal. A call that resolves
        // to some other member stops here.
        if (base.removing() || base.links().anchor() != null && !base.links().anchor().equals(base.getBlockPos()))
            return;
        var rootPos = base.getBlockPos();
        var type = previous.getBlock();
        // Saved before flagging or unpairing, so the snapshot holds the configuration the canopy
        // had while it was intact.
        var removalSnapshot = base.saveWithoutMetadata(world.registryAccess());
        // Inert canopies are only flagged; live ones are unpaired first.
        if (base.inert()) base.removing(true);
        else NativeCanopyLifecycle.unpairForRemoval(hit);
        var footprint = new LinkedHashSet<BlockPos>(NativeCanopyFootprint.cells(base.kind(), rootPos, base.facing(),
                base.settings(), base.links()));
        var size = NativeCanopyModels.builtin().dimensions(base.kind());
        // The radius is at least 8 blocks. For a 5x1x5 canopy it is 11, so a root at x = 20 scans
        // chunk x from (9 >> 4) = 0 to (31 >> 4) = 1.
        var radius = Math.max(8, size.width() + size.length() + size.height());
        for (int x = rootPos.getX() - radius >> 4; x <= (rootPos.getX() + radius >> 4); x++) {
            for (int z = rootPos.getZ() - radius >> 4; z <= (rootPos.getZ() + radius >> 4); z++) {
                // getChunkNow only returns chunks that are already loaded, and the entity map is
                // copied before it is iterated.
                var chunk = world.getChunkSource().getChunkNow(x, z);
                if (chunk != null) for (var raw : new ArrayList<>(chunk.getBlockEntities().values())) {
                    if (raw instanceof NativeCanopyEntity member && member.getBlockState().is(type)
                            && rootPos.equals(member.links().anchor()))
                        footprint.add(member.getBlockPos());
                }
            }
        }
        var owned = new LinkedHashMap<BlockPos, NativeCanopyEntity>();
        for (var cell : footprint) {
            var member = NativeCanopyLifecycle.at(world, cell);
            // Each candidate is checked again for block type and anchor, so footprint cells taken
            // by something else are left alone.
            if (member != null && member.getBlockState().is(type) && rootPos.equals(member.links().anchor())) {
                owned.put(cell, member);
                member.removing(true);
            }
        }
        for (var pair : owned.entrySet()) {
            var pos = pair.getKey();
            // A cell is erased only if it still holds the same entity and block type. The
            // callback's boolean result is ignored.
            if (!pos.equals(mined) && NativeCanopyLifecycle.at(world, pos) == pair.getValue()
                    && world.getBlockState(pos).is(type))
                erase.test(world, pos);
        }
        NativeCanopyEntity recovery = null;
        for (var pair : owned.entrySet()) {
            // Cells that the erase pass removed, or that changed, are skipped, so only cells still
            // present count as survivors.
            if (pair.getKey().equals(mined) || NativeCanopyLifecycle.at(world, pair.getKey()) != pair.getValue()
                    || !world.getBlockState(pair.getKey()).is(type)) continue;
            if (recovery == null) {
                recovery = pair.getValue();
                recovery.retainConfigurationRecovery(removalSnapshot);
                recovery.notifyChanged();
            } else {
                pair.getValue().uninitializedRemnant();
                pair.getValue().notifyChanged();
            }
        }
        // A surviving member keeps the configuration, so the mined block yields no harvest.
        if (recovery != null) hit.suppressHarvest = true;
    }
}
