/*
 * Moves a controller's carried attachment between raw cells and the controller's saved tag.
 * capture validates the selected cells and writes them as an unmaterialized payload. captured,
 * endpoint and hidden turn stored cells back into raw cells, each with the caller's tile byte
 * limit. parked writes a materialized payload and stored sections. rebase rewrites both for a
 * moved and possibly rotated root. Bad input is reported with IllegalArgumentException; the
 * readers catch it from frame lookups and return empty results.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearMotion;
import com.evmevel.neoforge.transfer.NativeRawCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NativeCarriedArmOwnership {

    /**
     * Keys in the controller tag; capture, parked and rebase put or remove entries under them.
     */
    public static final String PAYLOAD = "NativeGearPayload";
    public static final String SECTIONS = "NativeGearStoredSections";

    private NativeCarriedArmOwnership() {
    }

    /**
     * Builds a controller entity that is not placed in any level from a cell's block and tag. It
     * throws unless the block creates a NativeGearEntity that, once loaded, is a live controller
     * able to transfer resources.
     */
    public static NativeGearEntity detached(NativeRawCell cell, HolderLookup.Provider registries) {
        if (!(cell.state.getBlock() instanceof NativeGearBlock block)
                || !(block.newBlockEntity(cell.pos, cell.state) instanceof NativeGearEntity gear)) {
            throw new IllegalArgumentException("Missing carried Arm factory");
        }
        gear.loadWithComponents(cell.tile(), registries);
        if (gear.inert() || !gear.controller() || !gear.canTransferResources()) {
            throw new IllegalArgumentException("Invalid native carried Arm owner");
        }
        return gear;
    }

    /**
     * The state is checked before staging; a null staged tile is returned as is, and a non-null
     * one is bound to the world.
     */
    public static BlockEntity stagePayload(ServerLevel world, NativeRawCell raw) {
        requirePayloadState(raw.state);
        NativeGearSnapshot.Cell cell = new NativeGearSnapshot.Cell(raw.pos, raw.state, raw.tile());
        BlockEntity tile = NativeGearSnapshot.stage(world.registryAccess(), cell, false);
        if (tile != null) {
            tile.setLevel(world);
        }
        return tile;
    }

    /**
     * Cell positions are returned only for a materialized payload, the reverse of captured, which
     * reads only unmaterialized ones.
     */
    public static List<BlockPos> nativePayloadCells(NativeGearEntity gear) {
        NativeGearPayload payload = gear.payload();
        return payload != null && payload.materialized()
                ? payload.cells().stream().map(cell -> cell.pos).toList()
                : List.of();
    }

    public static List<NativeRawCell> hidden(NativeGearEntity gear, int tileBytes) {
        return gear.sections() == null ? List.of()
                : gear.sections().cells().stream().map(cell -> raw(cell, tileBytes)).toList();
    }

    public static List<NativeRawCell> captured(NativeGearEntity gear, int tileBytes) {
        NativeGearPayload payload = gear.payload();
        if (payload == null || payload.materialized()) {
            return List.of();
        }
        return payload.cells().stream().map(cell -> raw(cell, tileBytes)).toList();
    }

    /**
     * Support cells exist only for a non-static gear resting exactly at phase 0.0 or 1.0; at 0.5
     * the result is empty. Each column is offset from the gear, pushed columnHeight along the
     * mount direction, then mapped through the frame at the current phase.
     */
    public static List<BlockPos> endpointSupportCells(NativeGearEntity gear) {
        if (gear.mode() == GearMotion.Mode.STATIC
                || gear.progress() != 0.0 && gear.progress() != 1.0) {
            return List.of();
        }
        NativeGearPayload.Transform frame = NativeGearPayload.frame(
                gear, gear.progress());
        try {
            return gear.columns().stream()
                    .map(column -> {
                        BlockPos at = gear.getBlockPos().offset(column)
                                .relative(gear.mount(), gear.assembly().columnHeight());
                        return NativeGearPayloadService.nativeCell(gear, at, frame);
                    })
                    .toList();
        } catch (IllegalArgumentException fractional) {
            return List.of();
        }
    }

    /**
     * Same frame mapping as endpointSupportCells, but applied at any phase; a rejected mapping
     * gives an empty set.
     */
    public static Set<BlockPos> joinedPlatform(
            NativeGearEntity gear, Predicate<BlockPos> occupied) {
        NativeGearPayload.Transform frame = NativeGearPayload.frame(
                gear, gear.progress());
        try {
            return NativeGearJoined.platform(gear,
                    at -> NativeGearPayloadService.nativeCell(gear, at, frame), occupied);
        } catch (IllegalArgumentException fractional) {
            return Set.of();
        }
    }

    /**
     * Rejects falling blocks, TNT, any state holding fluid, and unbreakable states whose destroy
     * speed is below zero.
     */
    private static void requirePayloadState(BlockState state) {
        if (state.getBlock() instanceof FallingBlock || state.getBlock() instanceof TntBlock
                || !state.getFluidState().isEmpty()
                || state.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) < 0.0F) {
            throw new IllegalArgumentException("Unsupported dynamic Arm attachment");
        }
    }

    /**
     * Returns a copy of the gear's saved tag with the selection written as a new unmaterialized
     * payload; the gear itself is not changed here.
     */
    public static CompoundTag capture(NativeGearEntity gear, List<NativeRawCell> selected,
            HolderLookup.Provider registries) {
        NativeGearPayload prior = gear.payload();
        // A materialized prior payload may be replaced, but an unmaterialized one already owns an
        // attachment and blocks a second capture.
        if (prior != null && !prior.materialized()) {
            throw new IllegalArgumentException("Arm already owns a captured attachment");
        }
        CompoundTag tag = gear.saveWithFullMetadata(registries);
        // An empty selection drops the payload and the parking hold from the returned tag.
        if (selected.isEmpty()) {
            tag.remove(PAYLOAD);
            tag.remove("NativeGearParkingHold");
            return tag;
        }
        ArrayList<NativeGearSnapshot.Cell> cells = new ArrayList<>(selected.size());
        ArrayList<List<AABB>> shapes = new ArrayList<>(selected.size());
        for (NativeRawCell raw : selected) {
            requirePayloadState(raw.state);
            CompoundTag tile = raw.tile();
            // A tile tag must carry x, y and z equal to its cell's position; a tile missing any of
            // them also throws.
            if (tile != null && (!tile.contains("x") || tile.getInt("x") != raw.pos.getX()
                    || !tile.contains("y") || tile.getInt("y") != raw.pos.getY()
                    || !tile.contains("z") || tile.getInt("z") != raw.pos.getZ())) {
                throw new IllegalArgumentException("Carried attachment tile coordinates differ from its cell");
            }
            NativeGearSnapshot.Cell cell = new NativeGearSnapshot.Cell(
                    raw.pos, raw.state, tile);
            // The staged entity is not kept; staging is run on each cell before the payload is
            // built.
            NativeGearSnapshot.stage(registries, cell, false);
            List<AABB> boxes = raw.state
                    .getCollisionShape(EmptyBlockGetter.INSTANCE, raw.pos).toAabbs();
            // When the prior payload has a cell at the same position with the identical state
            // instance, its stored boxes are reused instead of the empty-world collision shape.
            if (prior != null) {
                for (int i = 0; i < prior.size(); i++) {
                    NativeGearSnapshot.Cell template = prior.cells().get(i);
                    if (template.pos.equals(raw.pos)) {
                        if (template.state == raw.state) {
                            boxes = prior.shapes(i);
                        }
                        break;
                    }
                }
            }
            cells.add(cell);
            // A state with no collision boxes gets one full unit cube, so every cell has at least
            // one box.
            shapes.add(boxes.isEmpty() ? List.of(new AABB(0, 0, 0, 1, 1, 1)) : boxes);
        }
        // The prior payload's id is kept across recaptures; a first capture takes the gear's
        // identity. The capture phase and frame both come from the current progress.
        NativeGearPayload payload = new NativeGearPayload(
                prior == null ? gear.identity() : prior.id(), cells, shapes,
                gear.progress(), false, NativeGearPayload.frame(gear, gear.progress()));
        // The stroke check and the view both run before the payload is written, so the tag is only
        // filled if neither throws.
        NativeGearBuilderCapture.checkStroke(gear, payload);
        payload.view(gear.getBlockPos(), registries);
        tag.put(PAYLOAD, payload.write());
        return tag;
    }

    /**
     * Gives the payload's cells as placed at the current phase, or an empty list when there is no
     * captured payload or the phase is rejected.
     */
    public static List<NativeRawCell> endpoint(NativeGearEntity gear, int tileBytes) {
        NativeGearPayload payload = gear.payload();
        if (payload == null || payload.materialized()) {
            return List.of();
        }
        try {
            return payload.endpoint(gear, gear.progress()).stream()
                    .map(cell -> raw(cell, tileBytes))
                    .toList();
        } catch (IllegalArgumentException fractional) {
            return List.of();
        }
    }

    /**
     * The endpoint cells are written as a materialized payload; the hidden cells are written as
     * stored sections, or the sections key is removed when there are none.
     */
    public static CompoundTag parked(NativeGearEntity gear, List<NativeRawCell> endpoint,
            List<NativeRawCell> hidden, HolderLookup.Provider registries) {
        CompoundTag tag = gear.saveWithFullMetadata(registries);
        if (!endpoint.isEmpty()) {
            NativeGearPayload payload = gear.payload();
            List<NativeGearSnapshot.Cell> blocks = endpoint.stream()
                    .map(cell -> new NativeGearSnapshot.Cell(cell.pos, cell.state, cell.tile()))
                    .toList();
            tag.put(PAYLOAD, payload.materialized(gear, gear.progress(), blocks).write());
            // The target endpoint is 1 when target() is true and 0 otherwise. If progress is not
            // already there, for example target true at progress 0, the parking hold is set and
            // the signal is marked unknown.
            if (gear.progress() != (gear.target() ? 1 : 0)) {
                tag.putBoolean("NativeGearParkingHold", true);
                tag.putBoolean("GearSignalKnown", false);
            }
        }
        if (hidden.isEmpty()) {
            tag.remove(SECTIONS);
        } else {
            NativeGearStoredSections sections = new NativeGearStoredSections(hidden.stream()
                    .map(cell -> new NativeGearSnapshot.Cell(cell.pos, cell.state, cell.tile(), true))
                    .toList());
            tag.put(SECTIONS, sections.write(gear.identity()));
        }
        return tag;
    }

    /**
     * Copies the prior owner's payload and sections into nextTag, passing every cell through move
     * and keeping payload ids and capture phase unchanged.
     */
    public static void rebase(NativeGearEntity prior, CompoundTag nextTag, NativeRawCell nextRoot,
            Rotation rotation, HolderLookup.Provider registries, int tileBytes,
            Function<NativeRawCell, NativeRawCell> move) {
        NativeGearPayload payload = prior.payload();
        if (payload != null) {
            NativeGearPayload.Transform reference = payload.reference();
            // Clockwise quarter turns, used to rotate each stored collision box.
            int quarterTurns = switch (rotation) {
                case NONE -> 0;
                case CLOCKWISE_90 -> 1;
                case CLOCKWISE_180 -> 2;
                case COUNTERCLOCKWISE_90 -> 3;
            };
            // The new root is loaded without payload or sections, so detached checks only the
            // controller itself. Its frame at the capture phase replaces the old owner's in the
            // reference, composed with the yaw and its inverse in the order written.
            if (rotation != Rotation.NONE) {
                CompoundTag rootTag = nextTag.copy();
                rootTag.remove(PAYLOAD);
                rootTag.remove(SECTIONS);
                NativeGearEntity owner = detached(
                        new NativeRawCell(nextRoot.pos, nextRoot.state, rootTag, tileBytes),
                        registries);
                NativeGearPayload.Transform yaw = yaw(rotation);
                NativeGearPayload.Transform oldFrame = NativeGearPayload.frame(
                        prior, payload.capturePhase());
                NativeGearPayload.Transform nextFrame = NativeGearPayload.frame(
                        owner, payload.capturePhase());
                reference = yaw.compose(reference)
                        .compose(oldFrame.inverse()).compose(yaw.inverse())
                        .compose(nextFrame);
            }
            ArrayList<NativeGearSnapshot.Cell> cells = new ArrayList<>();
            ArrayList<List<AABB>> shapes = new ArrayList<>();
            // Every payload cell is moved in index order, so cells and shapes stay aligned by
            // index.
            for (int index = 0; index < payload.size(); index++) {
                NativeRawCell next = move.apply(raw(payload.cells().get(index), tileBytes));
                cells.add(new NativeGearSnapshot.Cell(next.pos, next.state, next.tile()));
                shapes.add(quarterTurns == 0 ? payload.shapes(index)
                        : payload.shapes(index).stream()
                                .map(box -> NativeGearGeometry.yaw(box, quarterTurns)).toList());
            }
            nextTag.put(PAYLOAD, new NativeGearPayload(payload.id(), cells, shapes,
                    payload.capturePhase(), payload.materialized(), reference).write());
        }
        // Sections are moved the same way and rewritten under the prior owner's identity.
        if (prior.sections() != null) {
            List<NativeGearSnapshot.Cell> cells = prior.sections().cells().stream()
                    .map(cell -> move.apply(raw(cell, tileBytes)))
                    .map(cell -> new NativeGearSnapshot.Cell(cell.pos, cell.state, cell.tile(), true))
                    .toList();
            nextTag.put(SECTIONS, new NativeGearStoredSections(cells).write(prior.identity()));
        }
    }

    /**
     * The matrix's columns are the rotated east and south normals. Read row by row, the
     * translation keeps the horizontal point (0.5, 0.5) fixed: for CLOCKWISE_90, east maps to
     * south and the translation is (1, 0, 0).
     */
    private static NativeGearPayload.Transform yaw(Rotation rotation) {
        Vec3 x = Vec3.atLowerCornerOf(rotation.rotate(Direction.EAST).getNormal());
        Vec3 z = Vec3.atLowerCornerOf(rotation.rotate(Direction.SOUTH).getNormal());
        return new NativeGearPayload.Transform(
                x.x, 0, z.x,
                0, 1, 0,
                x.z, 0, z.z,
                (1 - x.x - z.x) / 2, 0, (1 - x.z - z.z) / 2);
    }

    private static NativeRawCell raw(NativeGearSnapshot.Cell cell, int maximumTileBytes) {
        return new NativeRawCell(cell.pos, cell.state, cell.tile(), maximumTileBytes);
    }
}
