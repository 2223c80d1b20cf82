/*
 * Checks and performs the pushing of solid blocks ahead of a moving arm. preflight simulates the
 * arm's whole travel before it starts, step by step, against a virtual map of moved cells. It
 * rejects the path if it meets an unloaded or out-of-border cell, more than twelve distinct
 * blocks, a block that fails the movability checks, or a refused permission or protection check.
 * prepare runs when progress advances: it finds blocks whose collision boxes meet the arm's newly
 * swept boxes, follows each chain along the mount direction, and moves the whole chain one cell
 * inside an arm transaction.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.world.ProtectionProbe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.material.EnumPushReaction;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.BlockEvent;

/** Bounded solid-block pushing with an ordered push-path preflight. */
final class GearPushing {
    /**
     * Runs only at progress zero with a materialized payload, so the simulation starts from the
     * payload's resting cells; in every other state it returns without checking anything.
     */
    static void preflight(GearTileEntity arm) {
        if (!arm.pushBlocks() || !arm.canPushBlocks() || !arm.target() || arm.progress() != 0D || arm.payload() == null || !arm.payload().materialized()) {
            return;
        }
        World world = arm.func_145831_w();
        Set<BlockPos> own = arm.payload().placedCells(arm);
        Set<BlockPos> originals = new HashSet<>();
        // Simulated contents after earlier steps; a null value marks a vacated cell.
        Map<BlockPos, VehicleStructure.Cell> virtual = new HashMap<>();
        // Step count is the foot travel rounded up, e.g. an offset of 0 at pose 0 and 2.5 at pose
        // 1 gives ceil(2.5) = 3 one-cell steps.
        int distance = (int) Math.ceil(Math.abs(arm.pose(0D).footOffsetY() - arm.pose(1D).footOffsetY()));
        // The long cast keeps the cells-times-steps product from overflowing int before it is
        // compared with the scan bound.
        if ((long) own.size() * distance > 32768L) {
            throw new IllegalArgumentException("Push path exceeds the bounded arm scan");
        }
        EntityPlayerMP actor = WorldActionAuthorization.actor(arm);
        try (ArmTransactions.Scope ignored = ArmTransactions.authorizing(arm)) {
        for (int step = 1; step <= distance; step++) {
            ArrayDeque<BlockPos> pending = new ArrayDeque<>();
            Map<BlockPos, VehicleStructure.Cell> pushed = new LinkedHashMap<>();
            // Each step starts from the payload cells shifted step cells along the mount
            // direction, which is where the payload front sits after that step.
            for (BlockPos source : own) {
                pending.add(source.func_177967_a(arm.mountDirection(), step));
            }
            Set<BlockPos> visited = new HashSet<>();
            while (!pending.isEmpty()) {
                BlockPos at = pending.removeFirst();
                if (!visited.add(at)) continue;
                // The arm's own member cells are never treated as obstacles and never pushed.
                if (arm.members().contains(at)) continue;
                if (!GearAssembly.loaded(world, at) || !world.func_175723_af().func_177746_a(at)) {
                    throw new IllegalArgumentException("Load the complete push path inside the world border");
                }
                VehicleStructure.Cell cell;
                // Earlier steps' results take priority, including null for a cell vacated by a
                // moved block.
                if (virtual.containsKey(at)) {
                    cell = virtual.get(at);
                } else if (own.contains(at)) {
                    cell = null;
                } else {
                    IBlockState nativeState = world.func_180495_p(at);
                    boolean passage = BlockLargeProgrammableDoor.isOpenPassage(world, at, nativeState);
                    // Open door passages and air count as empty, so the chain stops there.
                    cell = (passage || nativeState.func_177230_c().isAir(nativeState, world, at)) ? null
                        : new VehicleStructure.Cell(at, nativeState, null);
                }
                if (cell == null) continue;
                IBlockState state = cell.state;
                // Checks run once per original block, keyed by its starting position, which moved
                // cells keep; so the twelve-block limit counts distinct blocks over the whole
                // travel, not per step.
                if (originals.add(cell.pos)) {
                    if (originals.size() > 12
                        || state.func_185887_b(world, cell.pos) < 0F
                        || state.func_177230_c().func_149656_h(state) != EnumPushReaction.NORMAL
                        || !state.func_185917_h()
                        || state.func_177230_c().hasTileEntity(state)
                        || state.func_185904_a().func_76224_d()) {
                        throw new IllegalArgumentException("The complete outward push path must contain at most twelve movable solid blocks");
                    }
                    if (actor == null) {
                        throw new IllegalArgumentException("Use the Configurizer before pushing blocks");
                    }
                    if (ProtectionProbe.refused(new BlockEvent.BreakEvent(world, cell.pos, state, actor))) {
                        throw new IllegalArgumentException("A protection rule prevented pushing the block");
                    }
                }
                // Permission is required both for the cell being vacated and for the cell the
                // block moves into.
                VehicleService.permission(actor, at);
                VehicleService.permission(actor, at.func_177972_a(arm.mountDirection()));
                pushed.put(at, cell);
                // Queuing the next cell ahead extends the chain, so a block pushes whatever sits
                // directly in front of it.
                pending.add(at.func_177972_a(arm.mountDirection()));
            }
            // All moved cells are vacated before any are refilled; with A at p and B at p+1,
            // clearing p and p+1 first lets A land at p+1 and B at p+2, where the reverse order
            // would wipe A.
            for (BlockPos at : pushed.keySet()) {
                virtual.put(at, null);
            }
            for (Map.Entry<BlockPos, VehicleStructure.Cell> entry : pushed.entrySet()) {
                virtual.put(entry.getKey().func_177972_a(arm.mountDirection()), entry.getValue());
            }
        }
        }
    }

    /**
     * Returns true when there is nothing to push, and false after a push or while the transaction
     * is not yet ready.
     */
    static boolean prepare(GearTileEntity arm, double next) {
        try (ArmTransactions.Scope ignored = ArmTransactions.authorizing(arm)) {
        return prepareAuthorized(arm, next);
        }
    }

    private static boolean prepareAuthorized(GearTileEntity arm, double next) {
        // Only forward progress pushes; a retreat or an unchanged value needs no block movement.
        if (!arm.pushBlocks() || !arm.canPushBlocks() || next <= arm.progress()) return true;
        World world = arm.func_145831_w();
        Set<BlockPos> sources = new LinkedHashSet<>();
        List<AxisAlignedBB> before = GearGeometry.boxes(arm, arm.progress()), after = GearGeometry.boxes(arm, next);
        for (int index = 0; index < after.size(); index++) {
            AxisAlignedBB box = after.get(index);
            // Boxes equal to the same index at the current progress sweep no new space and are
            // skipped.
            if (index < before.size() && box.equals(before.get(index))) continue;
            // Shrinking keeps faces lying exactly on block boundaries from reaching the next
            // block, e.g. a max x of 5.0 would otherwise include block 5, which the box only
            // touches.
            AxisAlignedBB inside = box.func_186664_h(1.0E-6D);
            if (!world.func_175706_a(new BlockPos(inside.field_72340_a, inside.field_72338_b, inside.field_72339_c), new BlockPos(inside.field_72336_d, inside.field_72337_e, inside.field_72334_f), false)) {
                throw new IllegalArgumentException("Load the complete push path first");
            }
            for (BlockPos p : BlockPos.func_177980_a(
                new BlockPos(inside.field_72340_a, inside.field_72338_b, inside.field_72339_c),
                new BlockPos(inside.field_72336_d, inside.field_72337_e, inside.field_72334_f))) {
                if (!arm.members().contains(p) && !world.func_175623_d(p)) {
                    List<AxisAlignedBB> collision = new ArrayList<>();
                    net.minecraft.block.state.IBlockState state = world.func_180495_p(p);
                    // Only blocks whose collision shapes actually intersect the swept box become
                    // sources, so non-colliding blocks are left in place.
                    state.func_185908_a(world, p, inside, collision, null, false);
                    if (!collision.isEmpty()) {
                        // Stored as an immutable position so the set key stays fixed.
                        sources.add(p.func_185334_h());
                    }
                }
            }
        }
        if (sources.isEmpty()) return true;
        EntityPlayerMP actor = WorldActionAuthorization.actor(arm);
        if (actor == null) throw new IllegalArgumentException("Use the Configurizer before pushing blocks");
        ArrayDeque<BlockPos> pending = new ArrayDeque<>(sources);
        Map<BlockPos, VehicleStructure.Cell> saved = new LinkedHashMap<>();
        while (!pending.isEmpty()) {
            BlockPos at = pending.removeFirst();
            // A cell already saved is reached again when two chains merge, and is handled once.
            if (saved.containsKey(at)) continue;
            if (!GearAssembly.loaded(world, at) || !world.func_175723_af().func_177746_a(at)) {
                throw new IllegalArgumentException("Load the complete push path inside the world border");
            }
            net.minecraft.block.state.IBlockState state = world.func_180495_p(at);
            if (state.func_177230_c().isAir(state, world, at)) continue;
            // A chain that runs back into the arm's own members is rejected rather than pushed.
            if (saved.size() >= 12 || arm.members().contains(at)
                || state.func_185887_b(world, at) < 0F
                || state.func_177230_c().func_149656_h(state) != EnumPushReaction.NORMAL
                || !state.func_185917_h() || state.func_177230_c().hasTileEntity(state)
                || state.func_185904_a().func_76224_d()) {
                throw new IllegalArgumentException("Push up to twelve ordinary solid blocks; tile entities and immovable blocks stay protected");
            }
            VehicleService.permission(actor, at);
            VehicleService.permission(actor, at.func_177972_a(arm.mountDirection()));
            if (ProtectionProbe.refused(new BlockEvent.BreakEvent(world, at, state, actor))) {
                throw new IllegalArgumentException("A protection rule prevented pushing the block");
            }
            saved.put(at, new VehicleStructure.Cell(at, state, null));
            pending.add(at.func_177972_a(arm.mountDirection()));
        }
        // The transaction covers every source and every destination cell.
        Set<BlockPos> changed = new LinkedHashSet<>(saved.keySet());
        for (BlockPos pos : saved.keySet()) changed.add(pos.func_177972_a(arm.mountDirection()));
        try (ArmTransactions.Scope ignored = ArmTransactions.authorizing(arm)) {
            // When the transaction is not ready, nothing is changed and false is returned after
            // waiting on the payload journal.
            if (!ArmTransactions.ready(arm, "push", changed)) {
                arm.awaitPayloadJournal();
                return false;
            }
            try {
                // Sources are cleared before any destination is placed, for the same reason as the
                // virtual update in preflight; a failed set is tolerated if the cell ended up air
                // anyway.
                for (BlockPos at : saved.keySet()) {
                    world.func_175713_t(at);
                    if (!world.func_180501_a(at, net.minecraft.init.Blocks.field_150350_a.func_176223_P(), 2)
                        && !world.func_175623_d(at)) {
                        throw new IllegalArgumentException("Push source could not be cleared");
                    }
                }
                // Flag 2 sends each change to clients without neighbour updates; a failed set is
                // tolerated if the target already holds the same state.
                for (VehicleStructure.Cell cell : saved.values()) {
                    BlockPos target = cell.pos.func_177972_a(arm.mountDirection());
                    if (!world.func_180501_a(target, cell.state, 2)
                        && world.func_180495_p(target) != cell.state) {
                        throw new IllegalArgumentException("Push destination could not be installed");
                    }
                }
                ArmTransactions.applied(arm);
                arm.awaitPayloadJournal();
                return false;
            } catch (RuntimeException | LinkageError failure) {
                ArmTransactions.failed(arm);
                throw failure;
            }
        }
    }

}
