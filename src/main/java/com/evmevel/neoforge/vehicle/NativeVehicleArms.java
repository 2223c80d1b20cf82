/*
 * Manages the arm assemblies carried on a vehicle hull, from building the vehicle through driving
 * and parking it. Static helpers check a hull's arm cells before it becomes a vehicle and fold
 * loose attachment blocks into their controller's tag on capture. Others lay hidden sections and
 * attachments back out for parking, check that the world space for parking is free, and rotate
 * saved arm tags. An instance wraps each controller root of a hull in an Arm with a detached gear
 * entity. Each tick it reads channel levels, moves an arm's progress only when its swept boxes are
 * clear, and bumps a revision counter. That counter lets the collision box lists be rebuilt
 * lazily, and updated() copies changed gear state back into hull cells.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.gear.NativeCarriedArmOwnership;
import com.evmevel.neoforge.gear.NativeGearBlock;
import com.evmevel.neoforge.gear.NativeGearDefinition;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearGeometry;
import com.evmevel.neoforge.gear.NativeGearOrientation;
import com.evmevel.neoforge.gear.NativeGearPayloadView;
import com.evmevel.neoforge.gear.NativeGearResourceTransfer;
import com.evmevel.neoforge.gear.NativeGearSettings;
import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.redstone.ChannelList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

final class NativeVehicleArms {
    /**
     * validate rejects a hull with more controller roots than this.
     */
    private static final int MAX_ROOTS = 32;
    /**
     * Bytes kept free per arm for state written while driving. validate requires each root tag to
     * leave this much room under the tile limit, and reservedBytes multiplies it by the arm count,
     * so three arms reserve 768 bytes.
     */
    private static final int DYNAMIC_BYTES = 256;
    /**
     * The only tile keys copied into an appearance view; every other key of the raw tile is left
     * out.
     */
    private static final List<String> APPEARANCE = List.of(
            "GearController", "GearColumns", "GearKind", "GearHeight", "GearFeet", "GearOwnerOffset",
            "GearDirection", "ArmMountDirection", "ArmHingeMode", "ArmMiddleHinge", "ArmKinkDirection",
            "ArmRotatePayload", "ArmStartAngle", "ArmActiveAngle", "ArmActiveExtension",
            "ArmLandingAnglesVersion", "ArmRetractingStroke", "GearProgress", "GearTargetDeployed",
            "ArmResourceTransfer", "ArmResourceOut");

    /**
     * One controller root with its detached gear entity, plus the pose and signal last pushed to
     * it, which tick compares against to decide whether anything must be written back.
     */
    static final class Arm {
        final NativeRawCell cell;
        final NativeGearEntity gear;
        final List<ChannelList> channels;
        final Set<BlockPos> clearCells;
        final Set<BlockPos> levelDocks;
        /**
         * target, blocked and phase mirror the pose last given to the gear; power and known are
         * the last signal and whether one has been seen; changed tells updated() to re-save the
         * cell.
         */
        boolean target, blocked, power, known, changed;
        double phase;

        Arm(NativeRawCell cell, NativeGearEntity gear, CompoundTag raw) {
            this.cell = cell; this.gear = gear; phase = gear.progress(); target = gear.target();
            blocked = gear.blocked();
            // Restoring known and power from the tile means a reloaded vehicle retargets only when
            // the signal differs from the saved one, not on its first tick.
            known = raw.getBoolean("GearSignalKnown"); power = raw.getBoolean("GearLastSignal");
            // Each entry of the settings bank becomes its own ChannelList, so tick can test the
            // channels one at a time.
            ChannelList bank = gear.settings().channels(); var copied = new ArrayList<ChannelList>();
            for (int index = 0; index < bank.size(); ++index) copied.add(ChannelList.of(bank.get(index)));
            channels = List.copyOf(copied);
            // Cells the arm may sweep through without being blocked: its members plus the mounting
            // cell one step behind each column tip, opposite the mount direction.
            var cleared = new HashSet<BlockPos>(gear.members());
            for (BlockPos column : gear.columns()) cleared.add(cell.pos.offset(column)
                    .relative(gear.mount().getOpposite()));
            clearCells = Set.copyOf(cleared);
            var settings = gear.settings();
            var dockCandidates = new HashSet<BlockPos>();
            // Docking cells are gathered only for a single-hinge arm that rotates level, starts at
            // angle 0, turns at most 90 degrees either way and has resource transfer on; an active
            // angle of -90 qualifies, 120 does not.
            if (gear.mode() == GearMotion.Mode.ROTATE_LEVEL
                    && settings.hingeMode() == ArmHinge.Mode.SINGLE
                    && settings.startAngle() == 0.0D
                    && Math.abs(settings.activeAngle()) <= 90.0D
                    && settings.resourceTransfer() != ArmResource.DISABLED) {
                for (BlockPos column : gear.columns()) {
                    BlockPos tip = cell.pos.offset(column);
                    var dock = NativeGearResourceTransfer.carriedHome(gear, tip);
                    if (dock != null) dockCandidates.add(dock.cell());
                }
            }
            // clear() lets a socket box enter these cells without the move counting as blocked.
            levelDocks = Set.copyOf(dockCandidates);
        }
    }

    private final List<Arm> arms;
    /**
     * Arms keyed by their controller position, used by gearAt and updated.
     */
    private final Map<BlockPos, Arm> roots;
    private final Set<BlockPos> payloadRoots;
    private final Map<BlockPos, NativeRawCell> hull;
    /**
     * Incremented on every arm state change in tick; collisionRevision starts at -1 so the first
     * collision request always builds the cache.
     */
    private int revision = 0;
    private int collisionRevision = -1;
    /**
     * Cached boxes, valid only while collisionRevision equals revision.
     */
    private List<AABB> collision = List.of();
    private Map<BlockPos, List<AABB>> collisionByRoot = Map.of();

    NativeVehicleArms(Map<BlockPos, NativeRawCell> hull, HolderLookup.Provider registries) {
        this.hull = hull;
        var found = new ArrayList<Arm>();
        for (NativeRawCell cell : hull.values()) {
            // Only gear cells whose tile marks them as a controller become arms; member cells are
            // reached through their root.
            if (!block(cell.state)) continue;
            CompoundTag raw = cell.tile();
            if (!raw.getBoolean("GearController")) continue;
            NativeGearEntity gear = NativeCarriedArmOwnership.detached(cell, registries);
            found.add(new Arm(cell, gear, raw));
        }
        // Sorting by BlockPos natural order fixes the order arms are ticked and checked in,
        // independent of the hull map's iteration order.
        found.sort(Comparator.comparing(arm -> arm.cell.pos));
        arms = List.copyOf(found);
        var byRoot = new HashMap<BlockPos, Arm>();
        for (Arm arm : arms) byRoot.put(arm.cell.pos, arm);
        roots = Map.copyOf(byRoot);
        var withPayload = new HashSet<BlockPos>();
        // Roots whose gear has a payload view, exposed through payloadRoots().
        for (Arm arm : arms) if (arm.gear.payloadView() != null) withPayload.add(arm.cell.pos);
        payloadRoots = Set.copyOf(withPayload);
    }

    /**
     * True for a gear block whose definition is an arm or a mount.
     */
    static boolean block(BlockState state) {
        return state.getBlock() instanceof NativeGearBlock block
                && (block.definition().arm() || block.definition().kind == NativeGearDefinition.Kind.MOUNT);
    }

    /**
     * Builds a reduced tag from a gear tile holding only the APPEARANCE keys and, when there is
     * one, a payload view under PUBLIC_VIEW.
     */
    static CompoundTag appearance(BlockPos pos, BlockState state, CompoundTag raw,
            HolderLookup.Provider registries) {
        var view = new CompoundTag();
        for (String key : APPEARANCE) if (raw.contains(key)) view.put(key, raw.get(key).copy());
        // A native payload is read through a detached gear so its view can be written; an already
        // carried view is accepted only on a controller and only while not materialized.
        if (raw.contains("NativeGearPayload")) {
            NativeGearEntity gear = NativeCarriedArmOwnership.detached(new NativeRawCell(pos, state,
                    raw, NativeVehicleStructure.LIMITS.tileBytes()), registries);
            if (gear.payloadView() != null) view.put(PUBLIC_VIEW, gear.payloadView().write());
        } else if (raw.contains(PUBLIC_VIEW, Tag.TAG_COMPOUND)) {
            var carried = NativeGearPayloadView.read(raw.getCompound(PUBLIC_VIEW), registries);
            if (!raw.getBoolean("GearController") || carried.materialized())
                throw new IllegalArgumentException("Invalid carried Arm appearance owner");
            view.put(PUBLIC_VIEW, carried.write());
        }
        return view;
    }

    static final String PUBLIC_VIEW = "CarriedArmView";

    /**
     * Throws if the hull's arm cells cannot be carried. A first pass checks each gear cell's
     * identity and format and splits roots from members; a second pass checks each root's limits,
     * hidden sections, payload and column geometry, and removes each member its columns account
     * for; members left over belong to no root.
     */
    static void validate(Map<BlockPos, NativeRawCell> hull, HolderLookup.Provider registries) {
        var members = new HashSet<BlockPos>(); var roots = new ArrayList<NativeRawCell>();
        var uuidOwners = new HashSet<UUID>(); var payloads = new HashSet<UUID>();
        // owned starts at the hull size and grows by each root's hidden sections and payload size,
        // being tested against the cell limit after each root; a 100-cell hull whose only root
        // hides 3 sections and carries a 10-cell payload counts 113.
        var inert = new HashSet<BlockPos>(); int owned = hull.size();
        for (NativeRawCell cell : hull.values()) {
            if (!block(cell.state)) continue;
            CompoundTag raw = cell.tile();
            // Every gear cell needs an identity UUID not used by another cell, an owner offset
            // long and a mount direction string, and must not be inert, adjusting its start, or
            // hold ArmPayload, ArmStoredSections or the public view key.
            if (raw == null || !raw.hasUUID("NativeGearIdentity")
                    || !uuidOwners.add(raw.getUUID("NativeGearIdentity"))
                    || !raw.contains("GearOwnerOffset", Tag.TAG_LONG)
                    || !raw.contains("ArmMountDirection", Tag.TAG_STRING)
                    || raw.getBoolean("NativeGearInert")
                    || raw.getBoolean("ArmAdjustingStart")
                    || raw.contains("ArmPayload")
                    || raw.contains("ArmStoredSections")
                    || raw.contains(PUBLIC_VIEW))
                throw new IllegalArgumentException("Invalid carried Arm or retained ownership format");
            // A non-controller holding payload or stored-section keys is rejected, since those
            // belong only on the root.
            if (raw.getBoolean("GearController")) roots.add(cell);
            else if (raw.contains("NativeGearPayload")
                    || raw.contains("NativeGearStoredSections"))
                throw new IllegalArgumentException("Only the carried Arm root owns payload or hidden sections");
            else members.add(cell.pos);
        }
        if (roots.size() > MAX_ROOTS)
            throw new IllegalArgumentException("Vehicle has too many Arm assemblies (maximum 32)");
        for (NativeRawCell rootCell : roots) {
            CompoundTag raw = rootCell.tile();
            var settings = NativeGearSettings.readSaved(raw);
            var columns = raw.getList("GearColumns", Tag.TAG_INT_ARRAY);
            int height = raw.getInt("GearHeight");
            double phase = raw.getDouble("GearProgress");
            Direction mount = Direction.valueOf(raw.getString("ArmMountDirection"));
            var expected = new HashSet<BlockPos>();
            NativeGearEntity carried = NativeCarriedArmOwnership.detached(rootCell, registries);
            var hiddenByPosition = new HashMap<BlockPos, NativeRawCell>();
            // Each hidden section must lie outside the hull, not be claimed by another root (the
            // inert set) and have an identity UUID unique across both hull and hidden cells.
            for (NativeRawCell cell : NativeCarriedArmOwnership.hidden(carried,
                    NativeVehicleStructure.LIMITS.tileBytes())) {
                if (hull.containsKey(cell.pos) || !inert.add(cell.pos)
                        || !cell.tile().hasUUID("NativeGearIdentity")
                        || !uuidOwners.add(cell.tile().getUUID("NativeGearIdentity")))
                    throw new IllegalArgumentException("A hidden Arm section has two owners");
                // Recorded by position so the column walk can remove each section it accounts for;
                // any left afterwards is rejected.
                hiddenByPosition.put(cell.pos, cell);
                ++owned;
            }
            var payload = carried.payload();
            if (payload != null) {
                // A carried payload must be unmaterialized, belong to an arm that moves, and have
                // an id no other root uses.
                if (payload.materialized() || carried.mode() == GearMotion.Mode.STATIC
                        || !payloads.add(payload.id()))
                    throw new IllegalArgumentException("Invalid or duplicate carried Arm attachment owner");
                owned += payload.size();
            }
            if (owned > NativeVehicleStructure.LIMITS.cells())
                throw new IllegalArgumentException("Vehicle Arm ownership exceeds the hull cell limit");
            // The root must have a zero owner offset, no block pushing and foot kind NONE, 1 to 64
            // columns (more than one only when joined), a height of 1 to 8, a tag leaving
            // DYNAMIC_BYTES of room, and a finite progress between 0 and 1.
            if (!NativeGearEntity.savedOwnerOffset(raw).equals(BlockPos.ZERO) || settings.pushBlocks()
                    || !raw.getString("GearKind").equals(GearTopology.FootKind.NONE.name())
                    || columns.isEmpty() || columns.size() > 64
                    || (columns.size() > 1 && !settings.join()) || height < 1
                    || height > 8
                    || raw.sizeInBytes() > NativeVehicleStructure.LIMITS.tileBytes() - DYNAMIC_BYTES
                    || !raw.contains("GearProgress", Tag.TAG_DOUBLE) || !Double.isFinite(phase)
                    || phase < 0.0D || phase > 1.0D)
                throw new IllegalArgumentException("Carry complete Arm columns with their mounting blocks");
            // Each column is a three-int offset from the root to that column's tip.
            for (Tag tag : columns) {
                int[] offsetValue = ((IntArrayTag) tag).getAsIntArray(); if (offsetValue.length != 3)
                    throw new IllegalArgumentException("Invalid carried Arm column");
                BlockPos offset = new BlockPos(offsetValue[0], offsetValue[1], offsetValue[2]);
                BlockPos tip = rootCell.pos.offset(offset);
                // Mapped into the mount's local frame the offset must have zero Y, it must not
                // repeat, and the mounting cell one step behind the tip must be in the hull.
                if (NativeGearOrientation.inverse(mount, offset).getY() != 0 || !expected.add(offset)
                        || !hull.containsKey(tip.relative(mount.getOpposite())))
                    throw new IllegalArgumentException("Vehicle Arm column has an invalid mount");
                // Walks height cells from the tip along the mount direction; with height 3 and
                // mount UP that is the tip and the two cells above it, skipping the root itself.
                for (int index = 0; index < height; ++index) {
                    BlockPos pos = tip.relative(mount, index); if (rootCell.pos.equals(pos)) continue;
                    NativeRawCell cell = hull.get(pos); boolean nativeMember = members.remove(pos);
                    // Past the tip, a cell that is not a native member must come from this root's
                    // hidden sections; at the tip the hull cell is used as found.
                    if (!nativeMember && index != 0) cell = hiddenByPosition.remove(pos);
                    // Every section must be the root's block, share its mount direction, and have
                    // an owner offset pointing exactly back to the root.
                    if (cell == null || !cell.state.is(rootCell.state.getBlock())
                            || !cell.tile().getString("ArmMountDirection").equals(mount.name())
                            || !NativeGearEntity.savedOwnerOffset(cell.tile()).equals(rootCell.pos.subtract(pos)))
                        throw new IllegalArgumentException("Vehicle is missing a member of its Arm assembly");
                }
            }
            if (!hiddenByPosition.isEmpty())
                throw new IllegalArgumentException("A hidden Arm section is outside its assembly");
            // One column offset must be zero, meaning the root is itself a column tip.
            if (!expected.contains(BlockPos.ZERO))
                throw new IllegalArgumentException("Vehicle Arm is missing its root column");
        }
        // Members left here were not reached by any root's column walk.
        if (!members.isEmpty()) throw new IllegalArgumentException("Vehicle Arm section has no carried controller");
    }

    /**
     * Lists the positions a gear cell is linked to: a member links only to its root, and a
     * controller links to each column's mounting cell and every column cell except itself.
     * Non-gear or tile-less cells give an empty list.
     */
    static List<BlockPos> columnLinks(NativeRawCell cell) {
        if (!block(cell.state) || !cell.hasTile()) return List.of();
        CompoundTag raw = cell.tile();
        if (!raw.getBoolean("GearController")) return List.of(cell.pos
                .offset(NativeGearEntity.savedOwnerOffset(raw)));
        Direction mount = Direction.valueOf(raw.getString("ArmMountDirection"));
        ListTag columns = raw.getList("GearColumns", Tag.TAG_INT_ARRAY);
        int height = raw.getInt("GearHeight");
        if (columns.isEmpty() || columns.size() > 64
                || height < 1 || height > 8)
            throw new IllegalArgumentException("Invalid carried Arm column dimensions");
        var result = new ArrayList<BlockPos>();
        for (Tag tag : columns) {
            int[] offset = ((IntArrayTag) tag).getAsIntArray();
            // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative and
            // passing the ±64 bound.
            if (offset.length != 3 || Math.abs((long) offset[0]) > 64L
                    || Math.abs((long) offset[1]) > 64L || Math.abs((long) offset[2]) > 64L)
                throw new IllegalArgumentException("Invalid carried Arm column");
            BlockPos tip = cell.pos.offset(offset[0], offset[1], offset[2]);
            // The mounting cell behind the tip, opposite the mount direction.
            result.add(tip.relative(mount.getOpposite()));
            for (int index = 0; index < height; ++index) {
                BlockPos pos = tip.relative(mount, index);
                if (!pos.equals(cell.pos)) result.add(pos);
            }
        }
        return result;
    }

    /**
     * Collects the payload cells of every controller holding a native payload, rejecting any cell
     * two arms both claim.
     */
    static Set<BlockPos> nativePayloadPositions(NativeTransferSnapshot physical,
            HolderLookup.Provider registries) {
        var cells = new HashSet<BlockPos>();
        for (NativeRawCell cell : physical.cells()) {
            if (!block(cell.state) || !cell.tile().getBoolean("GearController")
                    || !cell.tile().contains("NativeGearPayload")) continue;
            NativeGearEntity gear = NativeCarriedArmOwnership.detached(cell, registries);
            for (BlockPos pos : NativeCarriedArmOwnership.nativePayloadCells(gear))
                if (!cells.add(pos)) throw new IllegalArgumentException(
                        "Two native Arms share a payload cell");
        }
        return Set.copyOf(cells);
    }

    /**
     * Moves attachment blocks into their controller's tag and out of the snapshot. Returns the
     * input snapshot itself when no root captured anything.
     */
    static NativeTransferSnapshot capture(NativeTransferSnapshot physical,
            HolderLookup.Provider registries) {
        var cells = index(physical); var payloadPositions = new HashSet<BlockPos>();
        boolean changed = false;
        for (NativeRawCell cell : physical.cells()) {
            if (!block(cell.state) || !cell.tile().getBoolean("GearController")) continue;
            NativeGearEntity gear = NativeCarriedArmOwnership.detached(cell, registries);
            // A root already carrying an unmaterialized payload is left as is.
            if (gear.payload() != null && !gear.payload().materialized()) continue;
            // Starts from the arm's native payload cells; with resource transfer disabled, the
            // discovered frame around the arm is added too.
            var selected = new LinkedHashSet<>(NativeCarriedArmOwnership.nativePayloadCells(gear));
            if (gear.settings().resourceTransfer() == ArmResource.DISABLED)
                selected.addAll(discover(gear, cells));
            var payload = new ArrayList<NativeRawCell>();
            var owned = new HashSet<>(gear.members());
            var hiddenOwners = NativeCarriedArmOwnership.hidden(gear,
                    NativeVehicleStructure.LIMITS.tileBytes()).stream()
                    .map(row -> row.pos).collect(Collectors.toSet());
            for (BlockPos pos : selected) {
                NativeRawCell source = cells.get(pos);
                if (source == null) continue;
                // A selected cell is rejected if it is a gear block, an owned member that is not a
                // hidden-section position, or already taken by another root.
                if (block(source.state) || (owned.contains(pos) && !hiddenOwners.contains(pos))
                        || !payloadPositions.add(pos))
                    throw new IllegalArgumentException("Arm attachment overlaps another hull owner");
                payload.add(source);
            }
            // A root with nothing to capture and no payload keeps its original tile.
            if (payload.isEmpty() && gear.payload() == null) continue;
            CompoundTag raw = NativeCarriedArmOwnership.capture(gear, payload, registries);
            cells.put(cell.pos, new NativeRawCell(cell.pos, cell.state, raw,
                    NativeVehicleStructure.LIMITS.tileBytes())); changed = true;
        }
        if (!changed) return physical;
        // Captured cells are removed only after every root is processed, so a later root selecting
        // the same cell still finds it and fails the overlap check.
        payloadPositions.forEach(cells::remove);
        return new NativeTransferSnapshot(cells.values(), NativeVehicleStructure.LIMITS);
    }

    /**
     * Finds the hull cells an arm lifts as its attachment: the joined platform for a multi-column
     * arm, or the filtered endpoint support cells for a single column. Cells that are owned, gear
     * blocks, the vehicle controller or a seat root are never included.
     */
    private static Set<BlockPos> discover(NativeGearEntity gear, Map<BlockPos, NativeRawCell> hull) {
        var owned = new HashSet<BlockPos>(gear.members());
        Predicate<BlockPos> external = pos -> {
            NativeRawCell cell = hull.get(pos);
            return cell != null && !owned.contains(pos) && !block(cell.state)
                    && !cell.state.is(NativeVehicleBindings.CONTROLLER)
                    && !NativeCarriedSeat.root(cell.state);
        };
        Set<BlockPos> frame = gear.columns().size() > 1
                ? NativeCarriedArmOwnership.joinedPlatform(gear, external)
                : Set.copyOf(NativeCarriedArmOwnership.endpointSupportCells(gear).stream()
                        .filter(external).toList());
        var result = new LinkedHashSet<BlockPos>();
        // If any frame cell touches a hull cell outside the arm and the frame, the whole frame is
        // fixed to the hull and nothing is taken; frame {A, B} with A touching an outside cell C
        // gives an empty set.
        for (BlockPos pos : frame) {
            boolean fixed = false;
            for (Direction side : Direction.values()) {
                BlockPos neighbor = pos.relative(side); NativeRawCell neighborCell = hull.get(neighbor);
                if (neighborCell == null || owned.contains(neighbor) || frame.contains(neighbor)) continue;
                if (NativeVehicleStructure.touches(hull.get(pos).state, neighborCell.state, side))
                    fixed = true;
            }
            if (fixed) return Set.of(); result.add(pos);
        }
        return result;
    }

    /**
     * Reverses capture for parking: places each root's endpoint cells and hidden sections into the
     * hull and rewrites the root tag with what it keeps. Returns the input snapshot when no root
     * changed.
     */
    static NativeTransferSnapshot parking(NativeTransferSnapshot worldHull,
            HolderLookup.Provider registries) {
        var cells = index(worldHull); boolean changed = false;
        for (NativeRawCell cell : worldHull.cells()) {
            if (!block(cell.state) || !cell.tile().getBoolean("GearController")) continue;
            NativeGearEntity gear = NativeCarriedArmOwnership.detached(cell, registries);
            var hidden = new ArrayList<>(NativeCarriedArmOwnership.hidden(gear,
                    NativeVehicleStructure.LIMITS.tileBytes()));
            if (gear.payload() == null && hidden.isEmpty()) continue;
            var parked = NativeCarriedArmOwnership.endpoint(gear,
                    NativeVehicleStructure.LIMITS.tileBytes());
            // A payload with no endpoint cells is allowed only at progress 0 or 1, where the
            // attachment sits on the block grid; the root is then left unchanged.
            if (gear.payload() != null && parked.isEmpty()) {
                if (gear.progress() != 0.0D && gear.progress() != 1.0D)
                    throw new IllegalArgumentException("Park the carried Arm when its attachment aligns with the block grid");
                continue;
            }
            for (NativeRawCell placed : parked) {
                NativeRawCell occupant = cells.get(placed.pos);
                // An endpoint may replace an existing cell only on an extender, where that cell is
                // a non-tip member of the same block pointing back to this root; the displaced
                // cell joins the hidden list.
                if (occupant != null) {
                    if (gear.definition().kind != NativeGearDefinition.Kind.EXTENDER
                            || !gear.members().contains(placed.pos)
                            || gear.columns().stream().map(cell.pos::offset)
                                    .anyMatch(placed.pos::equals)
                            || !occupant.state.is(cell.state.getBlock())
                            || !NativeGearEntity.savedOwnerOffset(occupant.tile())
                                    .equals(cell.pos.subtract(placed.pos)))
                        throw new IllegalArgumentException("The parked Arm endpoint overlaps the hull");
                    hidden.add(occupant);
                }
                cells.put(placed.pos, placed);
            }
            var occupied = parked.stream().map(row -> row.pos)
                    .collect(Collectors.toSet());
            var retained = new ArrayList<NativeRawCell>();
            // Hidden sections under a placed endpoint stay inside the root; the rest are placed
            // into the hull and must not land on an occupied cell.
            for (NativeRawCell hiddenCell : hidden) {
                if (occupied.contains(hiddenCell.pos)) retained.add(hiddenCell);
                else if (cells.putIfAbsent(hiddenCell.pos, hiddenCell) != null)
                    throw new IllegalArgumentException("A parked hidden Arm section overlaps the hull");
            }
            cells.put(cell.pos, new NativeRawCell(cell.pos, cell.state,
                    NativeCarriedArmOwnership.parked(gear, parked, retained, registries),
                    NativeVehicleStructure.LIMITS.tileBytes())); changed = true;
        }
        return changed ? new NativeTransferSnapshot(cells.values(), NativeVehicleStructure.LIMITS)
                : worldHull;
    }

    private static Map<BlockPos, NativeRawCell> index(NativeTransferSnapshot snapshot) {
        // A LinkedHashMap keeps the snapshot's cell order when the snapshot is rebuilt from its
        // values.
        var result = new LinkedHashMap<BlockPos, NativeRawCell>();
        for (NativeRawCell cell : snapshot.cells()) result.put(cell.pos, cell); return result;
    }

    /**
     * Throws if the world cannot take the parked arms. A root in mid-stroke is checked with its
     * mechanism boxes; a root at rest with an unmaterialized payload is checked with its payload
     * boxes; other roots are skipped.
     */
    static void requireClearParking(ServerLevel world, NativeTransferSnapshot snapshot,
            NativeGroundVehicle craft) {
        var hull = index(snapshot);
        var parking = new HashMap<BlockPos, List<ParkingBox>>();
        for (NativeRawCell rootCell : snapshot.cells()) {
            if (!block(rootCell.state) || !rootCell.tile().getBoolean("GearController")) continue;
            var gear = NativeCarriedArmOwnership.detached(rootCell, world.registryAccess());
            var payload = gear.payload(); List<AABB> regions;
            var owned = new HashSet<BlockPos>(gear.members());
            // In mid-stroke the payload cells and mounting cells also count as owned, since the
            // mechanism boxes pass through them.
            if (gear.progress() > 0.0D && gear.progress() < 1.0D) {
                regions = NativeGearGeometry.mechanismBoxes(gear, gear.progress());
                owned.addAll(NativeCarriedArmOwnership.nativePayloadCells(gear));
                for (BlockPos column : gear.columns())
                    owned.add(rootCell.pos.offset(column).relative(gear.mount().getOpposite()));
            } else if (payload == null || payload.materialized()) continue;
            else regions = payload.boxes(gear, gear.progress());
            for (AABB raw : regions) {
                // Shrinking each box by 0.0001 keeps faces that merely touch a block or another
                // box from counting as overlap.
                AABB box = raw.deflate(0.0001D);
                if (!NativeVehicleHull.loadedColumns(world, box)
                        || !world.getWorldBorder().isWithinBounds(box)
                        || world.getBlockCollisions(null, box).iterator().hasNext()
                        || !world.getEntities(craft, box, entity -> !entity.isSpectator()).isEmpty())
                    throw new IllegalArgumentException("Parking is obstructed at the Arm or its attachment");
                // Every block cell the box spans must be loaded and must not be a hull cell
                // outside this root's owned set.
                for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                        BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                    NativeVehicleScan.requireLoaded(world, pos);
                    NativeRawCell cell = hull.get(pos);
                    if (cell != null && !owned.contains(pos) && box.intersects(new AABB(pos)))
                        throw new IllegalArgumentException("The parked Arm or its attachment overlaps the hull");
                    // betweenClosed yields a reused mutable position, so the key is made
                    // immutable. Boxes are bucketed by cell, so only boxes sharing a cell are
                    // compared.
                    var occupied = parking.computeIfAbsent(pos.immutable(),
                            ignored -> new ArrayList<>());
                    for (ParkingBox previous : occupied)
                        if (!previous.owner.equals(rootCell.pos) && previous.box.intersects(box))
                            throw new IllegalArgumentException("Two parked Arm attachments overlap");
                    occupied.add(new ParkingBox(rootCell.pos, box));
                }
            }
        }
    }

    private record ParkingBox(BlockPos owner, AABB box) { }

    /**
     * Rotates the saved mount direction, owner offset and column offsets of a gear tag in place.
     */
    static void rotate(CompoundTag raw, Rotation rotation) {
        Direction oldMount = Direction.valueOf(raw.getString("ArmMountDirection"));
        Direction newMount = rotation.rotate(oldMount);
        raw.putString("ArmMountDirection", newMount.name());
        NativeGearEntity.rotateSavedOwnerOffset(raw, rotation);
        ListTag columns = raw.getList("GearColumns", Tag.TAG_INT_ARRAY);
        for (int index = 0; index < columns.size(); ++index) {
            int[] values = columns.getIntArray(index);
            BlockPos pos = new BlockPos(values[0], values[1], values[2]).rotate(rotation);
            columns.set(index, new IntArrayTag(new int[] { pos.getX(), pos.getY(), pos.getZ() }));
        }
        // The motion direction tags are relative to the mount: each is mapped to world space with
        // the old mount, rotated, and mapped back with the new mount. The enum value with matching
        // axes is stored; if none matches, the tag is left unchanged.
        for (String tag : List.of("GearDirection", "ArmKinkDirection")) if (raw.contains(tag, Tag.TAG_STRING)) {
            GearMotion.Direction old = GearMotion.Direction.valueOf(raw.getString(tag));
            BlockPos localOld = NativeGearOrientation.vector(oldMount,
                    new BlockPos(old.axisX(), 0, old.axisZ()));
            BlockPos worldOld = localOld.rotate(rotation);
            BlockPos localNew = NativeGearOrientation.inverse(newMount, worldOld);
            for (GearMotion.Direction direction : GearMotion.Direction.values())
                if (direction.axisX() == localNew.getX() && direction.axisZ() == localNew.getZ()) {
                    raw.putString(tag, direction.name()); break;
                }
        }
    }

    /**
     * True only when every arm is unblocked and resting at its target end (1 if targeted, 0 if
     * not); a retracted arm must also hold a payload or stored sections.
     */
    boolean readyToPark() {
        for (Arm arm : arms) {
            NativeGearEntity gear = arm.gear;
            if (gear.blocked() ||
                    gear.progress() != (gear.target() ? 1.0D : 0.0D)
                    || !gear.target() && gear.payload() == null && !gear.hasStoredSections())
                return false;
        }
        return true;
    }

    /**
     * Bytes to keep free in the vehicle for arm state, DYNAMIC_BYTES per arm.
     */
    int reservedBytes() { return arms.size() * DYNAMIC_BYTES; }

    /**
     * Packs each moving arm's pose into an int keyed by its root position: progress scaled to
     * 0..65535 in the low 16 bits, bit 16 for target and bit 17 for retraction stroke. Progress
     * 0.5 with target set gives 32768 | 65536 = 98304.
     */
    CompoundTag poses() {
        var result = new CompoundTag();
        for (Arm arm : arms) {
            NativeGearEntity gear = arm.gear;
            if (gear.mode() == GearMotion.Mode.STATIC) continue;
            int value = (int) Math.round(gear.progress() * 65_535.0D);
            if (gear.target()) value |= 1 << 16;
            if (gear.retractionStroke()) value |= 1 << 17;
            result.putInt(Long.toString(arm.cell.pos.asLong()), value);
        }
        return result;
    }

    /**
     * Goes through collisionByRoot so both caches are rebuilt together.
     */
    List<AABB> collision() { collisionByRoot(); return collision; }

    /**
     * Rebuilds only when the revision has moved. Boxes are shifted by -0.5 in X and Z, the same
     * shift clear() applies before calling armSweepClear.
     */
    Map<BlockPos, List<AABB>> collisionByRoot() {
        if (collisionRevision == revision) return collisionByRoot;
        var all = new ArrayList<AABB>(); var table = new LinkedHashMap<BlockPos, List<AABB>>();
        for (Arm arm : arms) {
            List<AABB> boxes = arm.gear.collisionBoxes().stream()
                    .map(box -> box.move(-0.5D, 0.0D, -0.5D)).toList();
            all.addAll(boxes); table.put(arm.cell.pos, boxes);
        }
        collision = List.copyOf(all);
        collisionByRoot = Collections.unmodifiableMap(table);
        collisionRevision = revision; return collisionByRoot;
    }
    Set<BlockPos> payloadRoots() { return payloadRoots; }
    NativeGearEntity gearAt(BlockPos root) {
        Arm arm = roots.get(root); return arm == null ? null : arm.gear;
    }
    int revision() { return revision; } List<Arm> arms() { return arms; }

    /**
     * Returns a cell holding the arm's full saved tag once tick has marked the arm changed;
     * otherwise returns the given cell.
     */
    NativeRawCell updated(NativeRawCell cell, HolderLookup.Provider registries) {
        Arm arm = roots.get(cell.pos);
        if (arm == null || !arm.changed) return cell;
        return new NativeRawCell(cell.pos, cell.state, arm.gear.saveWithFullMetadata(registries),
                NativeVehicleStructure.LIMITS.tileBytes());
    }

    /**
     * Moves each arm driven by the craft that is not static and has a nonzero trigger, by at most
     * one step per tick.
     */
    void tick(NativeGroundVehicle craft, NativeVehicleResources resources) {
        for (Arm arm : arms) {
            NativeGearEntity gear = arm.gear; if (!craft.drivesCell(arm.cell.pos)
                    || gear.mode() == GearMotion.Mode.STATIC || gear.settings().trigger() == 0) continue;
            boolean signal; List<ChannelList> channels = arm.channels;
            // Several channels are combined with OR when legacyAnyChannels is set and with AND
            // otherwise, stopping once the result is settled; under AND, levels 3 then 0 give
            // false and end the loop.
            if (!channels.isEmpty()) {
                boolean any = gear.settings().legacyAnyChannels(); signal = !any;
                for (ChannelList channel : channels) {
                    boolean active = resources.channelLevel(craft, arm.cell.pos, channel) > 0;
                    signal = any ? signal || active : signal && active; if (signal == any) break;
                }
            } else signal = resources.localLevel(arm.cell.pos) > 0;
            boolean desired = gear.target(), desiredBlocked = gear.blocked();
            // The arm retargets when no signal has been seen yet and no parking hold is set, or
            // when the signal has changed. Trigger 2 follows the signal and any other trigger
            // inverts it; a change also releases a parking hold.
            if ((!arm.known && !gear.parkingHeld()) || (arm.known && arm.power != signal)) {
                if (gear.parkingHeld()) gear.releaseCarriedParkingHold();
                desired = gear.settings().trigger() == 2 ? signal : !signal;
                desiredBlocked = false;
            }
            double before = gear.progress();
            // An extender is retracting when already in its retraction stroke or when leaving full
            // extension toward retracted.
            boolean retracting = gear.definition().kind == NativeGearDefinition.Kind.EXTENDER
                    && (gear.retractionStroke() || (before == 1.0D && !desired));
            // Tries one step toward the target. If that sweep is blocked, the arm is marked
            // blocked and, when a clear path back to its last endpoint exists, snaps there and
            // takes that endpoint as its target.
            if (!gear.parkingHeld() && !desiredBlocked && before != (desired ? 1.0D : 0.0D)) {
                gear.carriedPose(before, desired, retracting, signal, false);
                double after = GearMotion.advance(before, desired, 1.0D, 24.0D);
                if (clear(craft, arm, before, after)) {
                    before = after;
                } else {
                    desiredBlocked = true;
                    double endpoint = gear.lastNativeEndpoint();
                    if (before != endpoint && clearPath(craft, arm, before, endpoint)) {
                        before = endpoint;
                        desired = endpoint == 1.0D;
                    }
                }
            }
            // With pose, target, signal and blocked state all unchanged, nothing is pushed and the
            // revision stays put, so collision caches are kept.
            if (arm.phase == before && arm.target == desired &&
                    arm.power == signal && arm.known && arm.blocked == desiredBlocked) continue;
            // The retraction flag is dropped when the arm sits fully extended and should stay
            // there.
            gear.carriedPose(before, desired,
                    retracting && (before != 1.0D || !desired), signal, desiredBlocked);
            arm.phase = before; arm.target = desired; arm.power = signal; arm.known = true;
            arm.blocked = desiredBlocked;
            // Marks the cell for re-save and invalidates the collision caches.
            arm.changed = true; ++revision;
        }
    }

    /**
     * Checks up to 24 steps from one progress toward the endpoint, each through clear(); true only
     * if the endpoint is actually reached.
     */
    private boolean clearPath(NativeGroundVehicle craft, Arm arm, double from, double to) {
        double current = from;
        for (int frame = 0; frame < 24 && current != to; ++frame) {
            double next = GearMotion.advance(current, to == 1.0D, 1.0D, 24.0D);
            if (!clear(craft, arm, current, next)) return false;
            current = next;
        }
        return current == to;
    }

    /**
     * Checks that moving the arm from one progress to another hits nothing on its own body. Boxes
     * are compared index by index, so a change in box count counts as blocked, and unmoved boxes
     * or sweeps that are flat on any axis are skipped.
     */
    private boolean clear(NativeGroundVehicle craft, Arm arm, double before, double after) {
        var start = NativeGearGeometry.boxes(arm.gear, before);
        var end = NativeGearGeometry.boxes(arm.gear, after);
        if (start.size() != end.size()) return false;
        int mechanismBoxes = NativeGearGeometry.mechanismBoxes(arm.gear, before).size();
        for (int index = 0; index < start.size(); ++index) {
            if (start.get(index).equals(end.get(index))) continue;
            AABB sweep = NativeGearGeometry.swept(arm.gear,
                    start.get(index), end.get(index), before, after);
            if (sweep.getXsize() <= 0.0D || sweep.getYsize() <= 0.0D
                    || sweep.getZsize() <= 0.0D)
                continue;
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
                    BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
                // Only hull cells on the arm's own body and outside its clear cells can block.
                if (arm.clearCells.contains(pos) || !hull.containsKey(pos)
                        || craft.bodyAt(pos) != craft.bodyAt(arm.cell.pos)) continue;
                AABB block = new AABB(pos); if (!block.intersects(sweep)) continue;
                // A socket is the last mechanism box of each column's group; with 6 mechanism
                // boxes and 2 columns the groups are 3 long, so indices 2 and 5 are sockets. A
                // socket may enter a docking cell only if that cell stays outside the box spanning
                // its start and end positions.
                boolean socket = index < mechanismBoxes
                        && ((index + 1) % (mechanismBoxes / arm.gear.columns().size()) == 0);
                if (!socket || !arm.levelDocks.contains(pos)
                        || block.intersects(start.get(index).minmax(end.get(index))))
                    return false;
            }
            // The sweep must also miss every other arm's current collision boxes on the same body.
            for (Arm other : arms) {
                if (other == arm || craft.bodyAt(other.cell.pos) != craft.bodyAt(arm.cell.pos)) continue;
                for (AABB box : other.gear.collisionBoxes()) if (box.intersects(sweep)) return false;
            }
            if (!craft.armSweepClear(arm.cell.pos, sweep.move(-0.5D, 0.0D, -0.5D))) return false;
        }
        return true;
    }
}
