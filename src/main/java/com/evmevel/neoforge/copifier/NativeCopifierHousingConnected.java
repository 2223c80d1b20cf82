/*
 * Applies copied housing values across a connected group of matching blocks. apply resolves the
 * clicked target and takes its configuration as the reference, then lets ConnectedCopySelection
 * spread over neighbouring cells whose block state matches and whose configuration is equal,
 * optionally only across cells the origin's texture-join policy links. It returns 0 when there is
 * no origin, no values or an invalid origin configuration, and -1 when the selection exceeds its
 * budget. Otherwise it returns the number of owners actually changed, after recording undo for all
 * of them first.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.items.ConnectedCopySelection;
import com.evmevel.items.CopiedDirectionality;
import com.evmevel.neoforge.NativeTextureJoins;
import com.evmevel.neoforge.shape.NativeFlatWallBlock;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NativeCopifierHousingConnected {
    // States match when they share the block and every property; depth may instead match
    // through samePanelDepth, and directional properties may be skipped when ignored.
    private static boolean matchingState(BlockState original, BlockState candidate, boolean ignore) {
        if (original.getBlock() != candidate.getBlock()) return false;
        for (Property<?> property : original.getProperties()) {
            // Blocks that are not NativeFlatWallBlock pass false as the full-depth flag to
            // samePanelDepth.
            if (property == NativeFlatWallBlock.DEPTH
                    && TextureJoinSettings.samePanelDepth(original.getBlock() instanceof NativeFlatWallBlock wall && wall.isFullDepth(),
                        original.getValue(NativeFlatWallBlock.DEPTH), candidate.getValue(NativeFlatWallBlock.DEPTH))) continue;
            if (ignore && CopiedDirectionality.ignoreProperty(property.getName(), property.getValueClass() == Direction.class,
                    property.getValueClass() == Direction.Axis.class)) continue;
            if (!original.getValue(property).equals(candidate.getValue(property))) return false;
        }
        return true;
    }

    /**
     * Without respectJoins, every adjacent matching cell connects, whatever the texture-join
     * state.
     */
    public static int apply(ServerLevel level, BlockPos clicked, ServerPlayer actor, Direction face, CompoundTag values, boolean ignore) {
        return apply(level, clicked, actor, face, values, ignore, false);
    }

    public static int apply(ServerLevel level, BlockPos clicked, ServerPlayer actor, Direction face, CompoundTag values, boolean ignore, boolean respectJoins) {
        NativeCopifierHousingWorld.Target origin = NativeCopifierHousingWorld.target(level, clicked, actor, face, true);
        if (origin == null || values == null || values.isEmpty()) return 0;
        CompoundTag original;
        // An origin whose configuration cannot be built counts as nothing applied rather than
        // propagating the exception.
        try { original = origin.configuration(ignore); } catch (IllegalArgumentException invalid) { return 0; }
        // When joins are respected, the join policy is left out of the comparison.
        if (respectJoins) original.remove("texture_join_policy");
        // The origin's own join policy decides which neighbouring cells connect.
        TextureJoinSettings policy = origin.tile() instanceof TextureJoinOwner joinOwner
                ? joinOwner.textureJoin() : TextureJoinSettings.DEFAULT;
        BlockState state = origin.tile().getBlockState();
        // The immutable copy keeps the root fixed while discovery offsets from it.
        BlockPos root = origin.tile().getBlockPos().immutable();
        ConnectedCopySelection.Result<BlockPos> selection = ConnectedCopySelection.discover(root, root,
                new ConnectedCopySelection.Access<>() {
                    @Override public BlockPos matchingOwner(BlockPos cell) {
                        NativeCopifierHousingWorld.Target candidate = NativeCopifierHousingWorld.target(level, cell, actor, face, false);
                        // Candidates are compared against the origin's state captured before
                        // discovery, not against each other.
                        if (candidate == null || !NativeCopifierHousingConnected.matchingState(state, candidate.tile().getBlockState(), ignore)) return null;
                        try {
                            CompoundTag configuration = candidate.configuration(ignore);
                            if (respectJoins) configuration.remove("texture_join_policy");
                            // The owner's position is returned instead of the cell, so several
                            // cells of one block entity resolve to the same owner.
                            return original.equals(configuration)
                                    ? candidate.tile().getBlockPos().immutable() : null;
                        } catch (IllegalArgumentException invalid) { return null; }
                    }

                    @Override public BlockPos offset(BlockPos cell, int dx, int dy, int dz) {
                        return cell.offset(dx, dy, dz);
                    }

                    @Override public boolean connects(BlockPos from, BlockPos next) {
                        // Cells of the same block always connect; otherwise the join policy decides.
                        if (!respectJoins) return true;
                        // Spreading stops at unloaded chunks instead of reaching into them.
                        if (!level.hasChunkAt(next)) return false;
                        NativeCopifierHousingWorld.Target a = NativeCopifierHousingWorld.target(level, from, actor, face, false);
                        NativeCopifierHousingWorld.Target b = NativeCopifierHousingWorld.target(level, next, actor, face, false);
                        // Cells that resolve to the same owner always connect; between different
                        // owners, the origin's policy is checked.
                        return a != null && b != null && (a.tile().getBlockPos().equals(b.tile().getBlockPos())
                                || NativeTextureJoins.joined(level, from, next, policy));
                    }
                });
        // An over-budget selection is refused before any undo or change.
        if (selection.exceeded) return -1;
        // Record undo for every owner before changing any of them.
        for (BlockPos pos : selection.owners) NativeCopifierUndo.before(actor, level, pos);
        int applied = 0;
        for (BlockPos pos : selection.owners) {
            // Each owner is looked up again and its block checked against the origin's, so a
            // position whose block changed after discovery is skipped rather than written.
            NativeCopifierHousingWorld.Target target = NativeCopifierHousingWorld.target(level, pos, actor, face, false);
            if (target != null && target.tile().getBlockState().getBlock() == state.getBlock() && NativeCopifierHousingWorld.apply(level, pos, target, values, actor)) applied++;
        }
        // Only successful applies are counted, so the result can be smaller than the number of
        // owners selected.
        return applied;
    }

    private NativeCopifierHousingConnected() {
    }
}
