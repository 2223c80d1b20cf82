/*
 * Extends an arm's block capture so builder structures travel whole, and checks payloads that
 * carry builders against the arm's type, orientation and stroke. complete collects the owning
 * builder for each loaded builder block in the selection. If any are found, it requires an
 * Extender arm and adds every cell of each builder's design to the selection. breakBlocked and
 * validate send builder states to the builder transfer layer, and nativeOrientation and
 * checkStroke reject arm moves that a builder payload cannot follow. requireExtender is the arm
 * check shared by complete and checkStroke.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.builders.NativeBuilderBindings;
import com.evmevel.neoforge.builders.NativeBuilderDesigns;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeBuilderFormation;
import com.evmevel.neoforge.builders.NativeBuilderTransactions;
import com.evmevel.neoforge.builders.NativeBuilderTransfer;
import com.evmevel.neoforge.transfer.NativeRawCell;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

final class NativeGearBuilderCapture {
    static boolean builder(BlockState state) {
        return NativeBuilderTransfer.builder(state);
    }

    /**
     * Returns the selection unchanged when it holds no builder; otherwise returns an immutable
     * copy with every cell of each owning builder added. A builder with no owner, an unformed
     * owner, a drive in its design or an unavailable owner throws IllegalArgumentException.
     */
    static Set<BlockPos> complete(
            NativeGearEntity arm, ServerLevel world, Set<BlockPos> selected
    ) {
        // The linked set keeps one entry per builder when several selected blocks share an owner,
        // so each builder's cells are walked only once, in first-seen order.
        var roots = new LinkedHashSet<NativeBuilderEntity>();
        for (BlockPos pos : selected) {
            // Unloaded positions and non-builder blocks are skipped rather than rejected.
            if (!NativeBuilderFormation.loaded(world, pos)
                    || !builder(world.getBlockState(pos))) continue;
            NativeBuilderEntity root = NativeBuilderBindings.ownerAt(
                    world, pos
            );
            if (root == null || !root.formed() || root.design().drive() != null
                    || !root.available())
                throw new IllegalArgumentException(
                        "Capture a complete idle production builder"
                );
            // The idle check runs against the owner's own root position, not the selected block.
            NativeBuilderTransfer.requireIdle(world, root.getBlockPos());
            roots.add(root);
        }
        // With no builders, no Extender requirement applies and the original set is returned as
        // is.
        if (roots.isEmpty()) return selected;
        requireExtender(arm);
        // The TreeSet merges duplicate positions, so cells already selected are not counted twice
        // toward the budget.
        var result = new TreeSet<>(selected);
        for (NativeBuilderEntity root : roots) {
            NativeBuilderDesigns.Design design = root.design();
            // Visits width × height × depth cells, so a 3×2×3 design contributes up to 18
            // positions per builder.
            for (int x = 0; x < design.width(); x++)
                for (int y = 0; y < design.height(); y++)
                    for (int z = 0; z < design.depth(); z++) {
                        BlockPos pos = root.cell(x, y, z);
                        // Every design cell must resolve to this same owner; an unloaded or
                        // foreign cell aborts the whole capture instead of splitting the builder.
                        if (NativeBuilderBindings.ownerAt(world, pos)
                                != root)
                            throw new IllegalArgumentException(
                                    "Load every owned builder frame and interior part"
                            );
                        result.add(pos);
                        // The limit counts the original selection too: 8000 selected blocks plus a
                        // builder adding 200 new cells fails as soon as the set passes 8192
                        // positions.
                        if (result.size() > 8192)
                            throw new IllegalArgumentException(
                                    "Builder attachment exceeds the arm cell budget"
                            );
                    }
        }
        return Set.copyOf(result);
    }

    /**
     * Builder states use the builder transaction check, and every other state uses the observer
     * capture check.
     */
    static boolean breakBlocked(
            ServerPlayer actor, ServerLevel world, BlockPos pos,
            BlockState state
    ) {
        return builder(state)
                ? NativeBuilderTransactions.transferBreakBlocked(
                actor, world, pos, state
        )
                : NativeObserverCapture.breakBlocked(
                        actor, world, pos, state
                );
    }

    /**
     * Only builder cells are wrapped as raw cells, each with the same fixed 2097152 argument. The
     * transfer validation is skipped entirely when there are none.
     */
    static void validate(List<NativeGearSnapshot.Cell> cells) {
        var builders = new ArrayList<NativeRawCell>();
        for (NativeGearSnapshot.Cell cell : cells)
            if (builder(cell.state)) builders.add(new NativeRawCell(
                    cell.pos, cell.state, cell.tile(),
                    2097152
            ));
        if (!builders.isEmpty()) NativeBuilderTransfer.validate(builders);
    }

    /**
     * A payload without builder cells accepts any transform. With builders, only an Extender whose
     * transform maps each unit axis back onto itself passes, within a squared distance of 1e-12.
     */
    static boolean nativeOrientation(
            NativeGearEntity arm, NativeGearPayload payload,
            NativeGearPayload.Transform transform
    ) {
        if (payload.cells().stream().noneMatch(
                cell -> builder(cell.state)
        )) return true;
        return arm.definition().kind == NativeGearDefinition.Kind.EXTENDER
                && transform.vector(1, 0, 0).distanceToSqr(1, 0, 0) < 1.0E-12
                && transform.vector(0, 1, 0).distanceToSqr(0, 1, 0) < 1.0E-12
                && transform.vector(0, 0, 1).distanceToSqr(0, 0, 1) < 1.0E-12;
    }

    /**
     * A payload with builders needs the Extender check to pass and needs non-empty endpoints at
     * both 0.0 and 1.0 of the stroke.
     */
    static void checkStroke(
            NativeGearEntity arm, NativeGearPayload payload
    ) {
        if (payload.cells().stream().noneMatch(
                cell -> builder(cell.state)
        )) return;
        requireExtender(arm);
        if (payload.endpoint(arm, 0.0).isEmpty()
                || payload.endpoint(arm, 1.0).isEmpty())
            throw new IllegalArgumentException(
                    "A builder requires two grid-aligned Extender endpoints"
            );
    }

    /**
     * Rejects any arm that is not an Extender, and any Extender with block pushing enabled.
     */
    private static void requireExtender(NativeGearEntity arm) {
        if (arm.definition().kind != NativeGearDefinition.Kind.EXTENDER
                || arm.settings().pushBlocks())
            throw new IllegalArgumentException(
                    "Use a translating Extender with block pushing disabled"
            );
    }

    private NativeGearBuilderCapture() {}
}
