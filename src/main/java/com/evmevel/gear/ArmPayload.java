/*
 * Holds the blocks an arm carries as one snapshot. discover and Endpoint.capture read a connected
 * set of blocks at the arm's tip into a VehicleStructure in construction coordinates. The payload
 * is then either carried, drawn and collided through transform, boxes and sweptBox, or
 * materialized in the world at placedOffset. restore places the carried cells at an exact pose and
 * detach clears them again, each inside an ArmTransactions scope with rollback; cells that a
 * failed rollback leaves behind go into an ownership journal, which blocks many operations until
 * reconcileOwnership clears it. Edits to carried tile data (Coupler, Core, tank and observer
 * changes) build new instances and carry the alignment fields over through preserveAlignment,
 * while placedBlocks, when set, mirrors blocks index by index in the placed orientation. write and
 * read round-trip all of this through NBT with type, size and span checks.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.copier.PhysicalTileFactory;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.coupler.CouplerFrameData;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.CoreNativeOrientation;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.MovingBlockSupport;
import com.evmevel.vehicle.RFToolsCompat;
import com.evmevel.vehicle.TransferNetworkCompat;
import com.evmevel.vehicle.VehicleArmCouplerPower;
import com.evmevel.vehicle.VehicleForeignCompat;
import com.evmevel.vehicle.VehicleResources;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;
import com.evmevel.world.ProtectionProbe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityPiston;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.math.Vec3i;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;

/**
 * Holds one attachment snapshot. Edit methods return new instances, but restore, detach and
 * reconcileOwnership change materialized, the placement fields and the journal of the instance
 * they are called on. The collision and view caches fill lazily.
 */
public final class ArmPayload {
    /**
     * Cell cap for platform and Core-expanded captures, connected surface layers, Coupler patch
     * maps and the Blocks list that read accepts.
     */
    public static final int MAX_BLOCKS = 32768;
    /**
     * Span limit in blocks. It bounds the offsets read accepts and gridPlacement produces, the
     * extent of a platform discovery, and how far a surface layer may reach from its tip.
     */
    public static final int MAX_SPAN = 80;
    /**
     * Per-thread count of nested read calls, starting at zero. read refuses a ninth level and
     * restores the previous count on exit.
     */
    private static final ThreadLocal<Integer> READ_DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * Carried cells in construction coordinates, normalized so the minimum corner of the captured
     * box is the origin. Index i here matches index i of placedBlocks whenever that list exists.
     */
    public final VehicleStructure blocks;
    /**
     * Construction origin relative to the controller position. view, transform and Endpoint add it
     * to the arm position or to local points.
     */
    public final BlockPos offset;
    /**
     * NBT keys that read did not recognize. write copies them back first, so other data stored
     * under the payload tag survives a round trip.
     */
    private NBTTagCompound retainedHeader;
    /**
     * Lazily built carried-block world. view rebuilds it when it is missing or when the arm's
     * world is a different object from the cached parent.
     */
    private VehicleWorld view;
    /**
     * Present only when the carried blocks contain a Core payload. It decides whether transform
     * may snap to the grid and whether the observer methods run at all.
     */
    private final CoreNativeOrientation.Cache coreEndpointAlignment;
    /**
     * Lazily created power model of the carried Couplers. Edited copies that keep the same cells
     * inherit it.
     */
    private VehicleArmCouplerPower couplerPower;
    /** Collision boxes in construction coordinates; collisionCellEnds marks where each cell's boxes end. */
    private List<AxisAlignedBB> localCollision;
    /**
     * Running ends: entry i is the number of boxes produced by cells 0 through i. Cell i therefore
     * owns the boxes from entry i-1 (or 0) up to entry i.
     */
    private int[] collisionCellEnds;
    /**
     * True while the cells stand in the world at placedOffset, false while they are only carried.
     * Collision, Coupler edits and resource transfers all depend on this flag.
     */
    private boolean materialized;

    /**
     * Zero when materialized: placed cells are ordinary world blocks and do not collide through
     * this payload.
     */
    public int collisionBoxCount(GearTileEntity arm) {
        return materialized ? 0 : localCollision(arm).size();
    }

    /**
     * Built once per instance by querying each cell state against the carried view, then kept as
     * an unmodifiable list. Edits that leave geometry alone copy this list and the ends array into
     * the new payload instead of rebuilding them.
     */
    private List<AxisAlignedBB> localCollision(GearTileEntity arm) {
        if (localCollision == null) {
            List<AxisAlignedBB> result = new ArrayList<>();
            // The array holds one end per cell, including cells with no boxes, so
            // collisionCellIndex can search by cell index.
            int[] ends = new int[blocks.cells.size()];
            VehicleWorld view = view(arm);
            for (int i = 0; i < blocks.cells.size(); i++) {
                VehicleStructure.Cell cell = blocks.cells.get(i);
                // The query mask is the cell's block grown by two in every direction, so boxes
                // that a state reports beyond its own cube are still kept.
                cell.state.func_185908_a(
                        view, cell.pos, new AxisAlignedBB(cell.pos).func_186662_g(2.0), result, null, false);
                // Example: cells with 1, 0 and 2 boxes leave ends {1, 1, 3}.
                ends[i] = result.size();
            }
            // The ends are published together with the list, so any caller that sees the list also
            // sees matching ends.
            collisionCellEnds = ends;
            localCollision = Collections.unmodifiableList(result);
        }
        return localCollision;
    }

    /**
     * Maps a box index from boxes or collisionBoxCount back to the carried cell that produced the
     * box.
     */
    public VehicleStructure.Cell collisionCell(GearTileEntity arm, int boxIndex) {
        return blocks.cells.get(collisionCellIndex(arm, boxIndex));
    }

    /**
     * Binary search for the first cell whose running end exceeds boxIndex. With ends {1, 1, 3} and
     * boxIndex 1: middle 1 has end 1 <= 1, so low becomes 2; middle 2 has end 3 > 1, so high
     * becomes 2. The result is cell 2, skipping cell 1, which has no boxes.
     */
    public int collisionCellIndex(GearTileEntity arm, int boxIndex) {
        // Materialized cells have no carried collision list, so a box index has no meaning here.
        if (materialized) {
            throw new IllegalArgumentException("Native endpoint cells own their own collisions");
        }
        // This call also fills collisionCellEnds when the cache was empty, so the search below
        // always reads a populated array.
        List<AxisAlignedBB> boxes = localCollision(arm);
        // Indices outside the cached list are refused before the search, so low always ends on a
        // valid cell.
        if (boxIndex < 0 || boxIndex >= boxes.size()) {
            throw new IndexOutOfBoundsException("Attachment collision index");
        }
        int low = 0;
        int high = collisionCellEnds.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (collisionCellEnds[middle] <= boxIndex) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        // low is the smallest index whose end is greater than boxIndex. It always exists because
        // boxIndex is below the last end.
        return low;
    }

    /**
     * When true, transform nudges swing poses so that exact endpoints land on whole blocks. read
     * sets it only when a true GridAligned byte is present.
     */
    private boolean gridAligned = true;

    /**
     * Origin of the placed cells relative to the controller. restore changes it only after a
     * successful install.
     */
    private BlockPos placedOffset;
    /** Cells as placed in the world, relative to placedOffset, when they differ from the carried cells. */
    private VehicleStructure placedBlocks;
    /**
     * Nine-entry basis that maps construction orientation to placed orientation for tile data.
     * placedTileBasis reports the identity {1,0,0,0,1,0,0,0,1} when it is absent.
     */
    private int[] gridTileBasis;
    /**
     * Whether Coupler frame data uses the versioned mapping. write stores CouplerFrameMapping only
     * when this is set, and read allows CouplerFrameUp on a Coupler only under that key.
     */
    private boolean couplerFrames = true;

    /**
     * Placed view of the cells. Without a rotated placement it is blocks itself, so index-based
     * lookups through it always line up with blocks.
     */
    private VehicleStructure placed() {
        return placedBlocks == null ? blocks : placedBlocks;
    }

    /** World positions of original cells left behind by a failed transaction, keyed by cell index. */
    private final Map<Integer, BlockPos> ownershipJournal = new java.util.LinkedHashMap<>();
    /**
     * Dimension id recorded with the journal. reconcileOwnership refuses a world from any other
     * dimension.
     */
    private int journalDimension;

    public boolean hasOwnershipJournal() {
        return !ownershipJournal.isEmpty();
    }

    public int ownershipJournalSize() {
        return ownershipJournal.size();
    }

    /**
     * Records each cell of affected whose world position is still not air after a failed rollback,
     * keyed by the cell's index in placed().
     */
    private void journal(World world, BlockPos origin, java.util.Collection<VehicleStructure.Cell> affected) {
        // The dimension is overwritten on each call, so every journal entry is taken to be in the
        // latest world.
        journalDimension = world.field_73011_w.getDimension();
        for (VehicleStructure.Cell cell : affected) {
            BlockPos at = origin.func_177971_a(cell.pos);
            if (!world.func_175623_d(at)) {
                // indexOf matches by equality, so affected must hold cells taken from placed() for
                // the key to be a valid index. Both callers pass placed() cells or the destination
                // that placed() returns.
                ownershipJournal.put(placed().cells.indexOf(cell), at.func_185334_h());
            }
        }
    }

    /**
     * True only when the world position still holds exactly the snapshot. The state must be the
     * same instance, a tile-less cell must have no tile, and otherwise the tile NBT must equal the
     * stored data once moved into cell coordinates.
     */
    private boolean matchesCell(World world, BlockPos at, VehicleStructure.Cell cell) {
        // Block states are shared instances, so identity is enough to compare them.
        if (world.func_180495_p(at) != cell.state) {
            return false;
        }
        TileEntity tile = world.func_175625_s(at);
        if (!cell.hasTileData()) {
            return tile == null;
        }
        // translated shifts stored coordinates by cell.pos minus at, turning the world tile's
        // position into the cell's local position before the exact comparison.
        return tile != null
                && VehicleTileData.translated(
                                tile.func_189515_b(new NBTTagCompound()),
                                BlockPos.field_177992_a.func_177973_b(at).func_177971_a(cell.pos))
                        .equals(cell.tileData());
    }

    /** Clears journalled cells once each still matches its snapshot and the actor may break it. */
    public boolean reconcileOwnership(World world, EntityPlayerMP actor) {
        // Works in two passes. The first checks that every journalled cell is loaded, unchanged,
        // permitted and not refused by protection; only then does the second pass clear them, so
        // no cell is removed unless all could be.
        if (!hasOwnershipJournal()) {
            return true;
        }
        // A carried-block world, a missing actor or a different dimension each refuses
        // reconciliation and keeps the journal.
        if (world instanceof VehicleWorld
                || actor == null
                || world.field_73011_w.getDimension() != journalDimension) {
            return false;
        }
        // A single unloaded or altered cell stops the whole reconciliation with nothing cleared.
        for (Map.Entry<Integer, BlockPos> entry : ownershipJournal.entrySet()) {
            BlockPos at = entry.getValue();
            if (!GearAssembly.loaded(world, at)
                    || !matchesCell(world, at, placed().cells.get(entry.getKey()))) {
                return false;
            }
            // Permission is checked for each position before the break-event probe.
            VehicleService.permission(actor, at);
            if (ProtectionProbe.refused(
                    new BlockEvent.BreakEvent(world, at, world.func_180495_p(at), actor))) {
                return false;
            }
        }
        // Entries are removed one at a time after each successful clear, so a failure part way
        // keeps the remaining entries, including the failing one, for a later attempt.
        for (Iterator<Map.Entry<Integer, BlockPos>> entries =
                        ownershipJournal.entrySet().iterator();
                entries.hasNext(); ) {
            Map.Entry<Integer, BlockPos> entry = entries.next();
            BlockPos at = entry.getValue();
            try {
                // The tile goes first, so the air placement that follows finds no leftover tile.
                retireTile(world, at);
                // Flag 2 sends the change to clients. A refused placement is accepted only if the
                // position is already air.
                if (!world.func_180501_a(at, Blocks.field_150350_a.func_176223_P(), 2)
                        && !world.func_175623_d(at)) {
                    return false;
                }
            } catch (RuntimeException | LinkageError failed) {
                return false;
            }
            entries.remove();
        }
        // Once the journal is empty, the snapshot no longer owns world cells and is treated as
        // carried.
        materialized = false;
        return true;
    }

    /**
     * Private: callers copy the alignment fields with preserveAlignment or set them directly after
     * construction.
     */
    private ArmPayload(VehicleStructure blocks, BlockPos offset, boolean materialized, BlockPos placed) {
        this.blocks = blocks;
        this.offset = offset;
        this.materialized = materialized;
        this.placedOffset = placed;
        // The Core alignment cache exists only for payloads that contain a Core, which also
        // enables the observer methods.
        this.coreEndpointAlignment =
                ArmCorePayload.contains(blocks) ? new CoreNativeOrientation.Cache() : null;
    }

    /**
     * Drops every carried cell at removed, together with the placed cell of the same index, so the
     * two lists stay aligned. The copy is carried, not materialized, and rebuilds its collision
     * cache on demand.
     */
    ArmPayload without(BlockPos removed) {
        List<VehicleStructure.Cell> remaining = new ArrayList<>();
        List<VehicleStructure.Cell> placedRemaining = new ArrayList<>();
        for (int i = 0; i < blocks.cells.size(); i++) {
            if (!blocks.cells.get(i).pos.equals(removed)) {
                remaining.add(blocks.cells.get(i));
                if (placedBlocks != null) {
                    placedRemaining.add(placedBlocks.cells.get(i));
                }
            }
        }
        // Removing the last cell yields null rather than an empty payload, which read would
        // refuse.
        if (remaining.isEmpty()) {
            return null;
        }
        // preserveAlignment copies the old placedBlocks; the reduced list below replaces it when
        // one exists.
        ArmPayload next =
                preserveAlignment(
                        new ArmPayload(
                                VehicleStructure.display(remaining), offset, false, placedOffset));
        if (placedBlocks != null) {
            next.placedBlocks = VehicleStructure.display(placedRemaining);
        }
        return next;
    }

    /** Replaces only the editable fields of the formed carried Constructor Core at the given cell. */
    ArmPayload withCoreData(BlockPos owner, NBTTagCompound data, boolean activityOnly) {
        // Core edits apply only to a carried payload with no pending journal.
        if (materialized || hasOwnershipJournal()) {
            throw new IllegalArgumentException("Carried machine is unavailable");
        }
        // The current Core layout must still be valid before any field is replaced.
        ArmCorePayload.validate(blocks);
        VehicleStructure.Cell original = blocks.at(owner);
        if (original != null
                && original.state.func_177230_c() instanceof BlockConstructorCore
                && original.state.func_177229_b(BlockConstructorCore.FORMED)) {
            // The incoming copy has its editable fields overwritten by the stored values, or
            // removed when the stored tag lacks them, so it equals the stored data only if nothing
            // else differs. Example: activity-only data whose MachineActivity is 1 and whose other
            // fields are identical turns back into the stored tag and passes.
            NBTTagCompound check = data.func_74737_b();
            NBTTagCompound before = original.tileData();
            String[] fields = activityOnly
                    ? new String[] {"MachineActivity"}
                    : ArmCoreUse.CONFIG;
            for (String field : fields) {
                // An editable field missing from the stored data is removed from the check copy,
                // so adding a new editable field is still allowed.
                if (before.func_74764_b(field)) {
                    check.func_74782_a(field, before.func_74781_a(field).func_74737_b());
                } else {
                    check.func_82580_o(field);
                }
            }
            // Any difference outside the editable fields is refused before anything is built.
            if (!check.equals(before)) {
                throw new IllegalArgumentException("Machine edit changed immutable attachment data");
            }
            // Activity must be stored as an int tag (NBT type 3) with a value from 0 to 2.
            if (activityOnly
                    && (!data.func_150297_b("MachineActivity", 3)
                            || data.func_74762_e("MachineActivity") < 0
                            || data.func_74762_e("MachineActivity") > 2)) {
                throw new IllegalArgumentException("Invalid machine activity");
            }
            // Both lists are copied so that this payload stays unchanged.
            List<VehicleStructure.Cell> cells = new ArrayList<>(blocks.cells);
            List<VehicleStructure.Cell> placed =
                    placedBlocks == null ? null : new ArrayList<>(placedBlocks.cells);
            // The Core cell is found by identity with the looked-up cell, and only the first match
            // is replaced.
            for (int i = 0; i < cells.size(); i++) {
                if (cells.get(i) == original) {
                    cells.set(
                            i,
                            new VehicleStructure.Cell(owner, original.state, data));
                    // The placed mirror keeps its own world-oriented data and takes only the
                    // editable fields from the new data.
                    if (placed != null) {
                        VehicleStructure.Cell old = placed.get(i);
                        NBTTagCompound mapped = old.tileData();
                        for (String field : fields) {
                            if (data.func_74764_b(field)) {
                                mapped.func_74782_a(
                                        field,
                                        data.func_74781_a(field).func_74737_b());
                            } else {
                                mapped.func_82580_o(field);
                            }
                        }
                        placed.set(i,
                                new VehicleStructure.Cell(old.pos, old.state, mapped));
                    }
                    break;
                }
            }
            ArmPayload result =
                    preserveAlignment(
                            new ArmPayload(
                                    VehicleStructure.display(cells), offset, false, placedOffset));
            if (placed != null) {
                result.placedBlocks = VehicleStructure.display(placed);
            }
            // Geometry is untouched, so the collision cache and the Coupler power model are shared
            // with the copy.
            result.localCollision = localCollision;
            result.collisionCellEnds = collisionCellEnds;
            result.couplerPower = couplerPower;
            return result;
        }
        // Reached when no formed Core sits at owner.
        throw new IllegalArgumentException("Carried machine owner changed");
    }

    /** Powered state of a captured Coupler, computed lazily for the carried cells. */
    public Boolean snapshotCouplerPower(GearTileEntity arm, BlockPos originalCell) {
        // The power model is created on first use for this payload's carried cells and reused
        // until the payload is replaced. Copies that keep couplerPower share it.
        VehicleStructure.Cell cell = blocks.at(originalCell);
        if (materialized || cell == null || !(cell.state.func_177230_c() instanceof BlockCoupler)) {
            throw new IllegalArgumentException("Captured Coupler source unavailable");
        }
        // Lazy creation means a payload that is never asked about power never builds the model.
        if (couplerPower == null) {
            couplerPower = new VehicleArmCouplerPower(blocks);
        }
        return couplerPower.powered(originalCell);
    }

    /** Replaces one captured Coupler tile using construction coordinates. */
    public ArmPayload withCouplerData(BlockPos originalCell, NBTTagCompound data) {
        // Uses the control-field rules of validateCouplerData, not the association rules.
        return withCouplerData(originalCell, data, false);
    }

    /** Installs one proof-bearing association into the captured Coupler. */
    public ArmPayload withCouplerAssociation(BlockPos originalCell, NBTTagCompound data) {
        // Wraps one patch in a singleton map so that it passes the same checks as a batch.
        return withCouplerAssociations(java.util.Collections.singletonMap(originalCell, data));
    }

    public ArmPayload withCouplerAssociations(Map<BlockPos, NBTTagCompound> patches) {
        return withCouplerAssociations(patches, false);
    }

    /** A rejoin may clear the release state only with a complete new pair. */
    public ArmPayload withRejoinedCouplerAssociations(Map<BlockPos, NBTTagCompound> patches) {
        // rejoined lets a released Coupler accept a patch that drops the release flag, provided
        // the patch proves a complete pair.
        return withCouplerAssociations(patches, true);
    }

    /**
     * Applies a batch of association patches, each validated with the association rules before any
     * cell changes, so one bad patch refuses the whole batch.
     */
    private ArmPayload withCouplerAssociations(
            Map<BlockPos, NBTTagCompound> patches, boolean rejoined) {
        // Patch counts are capped by MAX_BLOCKS and by the cell count, since each patch must name
        // a distinct Coupler cell.
        if (hasOwnershipJournal()
                || patches == null
                || patches.size() > MAX_BLOCKS
                || patches.size() > blocks.cells.size()) {
            throw new IllegalArgumentException("Coupler association ownership is unavailable");
        }
        // An empty batch changes nothing and returns this payload itself.
        if (patches.isEmpty()) {
            return this;
        }
        HashMap<BlockPos, NBTTagCompound> chosen =
                new HashMap<>();
        for (Map.Entry<BlockPos, NBTTagCompound> patch : patches.entrySet()) {
            // A null key or value anywhere refuses the batch.
            if (patch.getKey() == null || patch.getValue() == null) {
                throw new IllegalArgumentException("Missing Coupler association patch");
            }
            // Keys are made immutable so that the chosen map has stable keys and catches two
            // patches for one cell.
            BlockPos at = patch.getKey().func_185334_h();
            VehicleStructure.Cell before = blocks.at(at);
            // The cell must still be a Coupler, and a second patch for the same cell is refused.
            if (before == null
                    || !(before.state.func_177230_c() instanceof BlockCoupler)
                    || chosen.containsKey(at)) {
                throw new IllegalArgumentException("Coupler association head changed");
            }
            NBTTagCompound checked = patch.getValue();
            // For a rejoin of a released Coupler, the patch must carry association state 2. A copy
            // then receives the old release flag and, for a Released-to-Ready change, the old
            // status, so the opaque comparison in validateCouplerData, which keeps those keys,
            // sees them unchanged.
            if (rejoined) {
                NBTTagCompound old = before.tileData();
                if (old.func_74767_n("VehicleArmCouplerReleased")
                        && !checked.func_74764_b("VehicleArmCouplerReleased")) {
                    CouplerAssociation proof = CouplerAssociationData.read(checked);
                    if (proof == null || proof.state != 2) {
                        throw new IllegalArgumentException("A complete new pair is required to clear release state");
                    }
                    checked = checked.func_74737_b();
                    checked.func_74782_a(
                            "VehicleArmCouplerReleased",
                            old.func_74781_a("VehicleArmCouplerReleased").func_74737_b());
                    if ("Released".equals(old.func_74779_i("CouplerStatus"))
                            && "Ready".equals(checked.func_74779_i("CouplerStatus"))) {
                        checked.func_74782_a(
                                "CouplerStatus", old.func_74781_a("CouplerStatus").func_74737_b());
                    }
                }
            }
            // Association rules: both identity halves and a proof whose head equals the identity
            // are required, and only association and identity keys may differ.
            validateCouplerData(before, checked, true);
            chosen.put(at, patch.getValue());
        }
        // Both lists are rebuilt from copies, leaving this payload unchanged.
        List<VehicleStructure.Cell> next = new ArrayList<>(blocks.cells);
        List<VehicleStructure.Cell> placedNext =
                placedBlocks == null ? null : new ArrayList<>(placedBlocks.cells);
        // Cells are matched by position against chosen; unpatched cells keep their existing
        // objects.
        for (int i = 0; i < next.size(); i++) {
            VehicleStructure.Cell before = next.get(i);
            NBTTagCompound data = chosen.get(before.pos);
            if (data != null) {
                next.set(i, new VehicleStructure.Cell(before.pos, before.state, data));
                // The placed copy keeps its own frame data and gets x, y and z set to the placed
                // cell's local position, so its tile coordinates follow the placed orientation.
                if (placedNext != null) {
                    VehicleStructure.Cell placed = placedNext.get(i);
                    NBTTagCompound mapped = data.func_74737_b();
                    CouplerFrameData.retain(placed.tileData(), mapped);
                    mapped.func_74768_a("x", placed.pos.func_177958_n());
                    mapped.func_74768_a("y", placed.pos.func_177956_o());
                    mapped.func_74768_a("z", placed.pos.func_177952_p());
                    placedNext.set(i, new VehicleStructure.Cell(placed.pos, placed.state, mapped));
                }
            }
        }
        // Unlike the single-cell Coupler edits, this keeps the current materialized flag. Its
        // collision cache is rebuilt on demand.
        ArmPayload result =
                preserveAlignment(
                        new ArmPayload(
                                VehicleStructure.display(next),
                                offset,
                                materialized,
                                placedOffset));
        if (placedNext != null) {
            result.placedBlocks = VehicleStructure.display(placedNext);
        }
        result.couplerPower = couplerPower;
        return result;
    }

    /**
     * Rejects any edit that changes a captured Coupler's id or identity, or anything outside the
     * keys that this kind of edit may touch.
     */
    private static void validateCouplerData(
            VehicleStructure.Cell before, NBTTagCompound data, boolean association) {
        NBTTagCompound old = before.tileData();
        // The tile id string must match exactly, and both tags must exist.
        if (data == null
                || old == null
                || !old.func_74779_i("id").equals(data.func_74779_i("id"))) {
            throw new IllegalArgumentException("Captured Coupler tile identity changed");
        }
        // The identity is a UUID stored as Most and Least long halves. A half without a readable
        // pair is malformed.
        String identity = "CouplerControlIdentity";
        if ((data.func_74764_b(identity + "Most") || data.func_74764_b(identity + "Least"))
                && !data.func_186855_b(identity)) {
            throw new IllegalArgumentException("Malformed captured Coupler identity");
        }
        // Once the old data has an identity, the new data must carry the same one.
        if ((old.func_74764_b(identity + "Most") || old.func_74764_b(identity + "Least"))
                && (!old.func_186855_b(identity)
                        || !data.func_186855_b(identity)
                        || !old.func_186857_a(identity).equals(data.func_186857_a(identity)))) {
            throw new IllegalArgumentException("Captured Coupler lifetime changed");
        }
        // Association edits also need a readable proof whose head is that identity, with both
        // halves stored as longs (NBT type 4).
        if (association) {
            CouplerAssociation proof = CouplerAssociationData.read(data);
            if (proof == null
                    || !data.func_150297_b(identity + "Most", 4)
                    || !data.func_150297_b(identity + "Least", 4)
                    || !proof.head.equals(data.func_186857_a(identity))) {
                throw new IllegalArgumentException("Chosen Coupler association proof required");
            }
        }
        // Both tags are copied, the keys this kind of edit may change are removed, and the rest
        // must match exactly.
        NBTTagCompound oldOpaque = old.func_74737_b();
        NBTTagCompound nextOpaque = data.func_74737_b();
        for (String key : association
                ? new String[] {
                    "VehicleArmCouplerAssociation",
                    identity + "Most",
                    identity + "Least"
                }
                : new String[] {
                    "RedstoneChannels",
                    "CouplerArticulation",
                    "CouplerInverted",
                    "CouplerReceived",
                    "CouplerRequested",
                    "CouplerManualOverride",
                    "CouplerManualRequested",
                    "CouplerActorMost",
                    "CouplerActorLeast",
                    "CouplerStatus",
                    identity + "Most",
                    identity + "Least"
                }) {
            oldOpaque.func_82580_o(key);
            nextOpaque.func_82580_o(key);
        }
        // Example: a control edit that changes only CouplerStatus passes, while one that also
        // changes the tile id or an unlisted key fails here or earlier.
        if (!oldOpaque.equals(nextOpaque)) {
            throw new IllegalArgumentException("Captured Coupler opaque data changed");
        }
    }

    /**
     * Replaces one carried Coupler's tile data after validation and mirrors it into the placed
     * list. The result is carried and reuses the collision cache and power model.
     */
    private ArmPayload withCouplerData(
            BlockPos originalCell, NBTTagCompound data, boolean association) {
        if (materialized || hasOwnershipJournal()) {
            throw new IllegalArgumentException("Captured Coupler ownership is unavailable");
        }
        List<VehicleStructure.Cell> next = new ArrayList<>(blocks.cells);
        List<VehicleStructure.Cell> placedNext =
                placedBlocks == null ? null : new ArrayList<>(placedBlocks.cells);
        int found = -1;
        // Only the first cell at originalCell is considered.
        for (int i = 0; i < next.size(); i++) {
            if (next.get(i).pos.equals(originalCell)) {
                found = i;
                break;
            }
        }
        // A missing cell and a non-Coupler cell are refused in the same way.
        if (found < 0 || !(next.get(found).state.func_177230_c() instanceof BlockCoupler)) {
            throw new IllegalArgumentException("Captured Coupler changed");
        }
        VehicleStructure.Cell before = next.get(found);
        // association selects which key list may differ; the public entry passes false.
        validateCouplerData(before, data, association);
        next.set(found, new VehicleStructure.Cell(before.pos, before.state, data));
        if (placedNext != null) {
            // As in the batch path, placed data keeps its frame fields and takes the placed cell's
            // local coordinates.
            VehicleStructure.Cell placed = placedNext.get(found);
            NBTTagCompound mapped = data.func_74737_b();
            CouplerFrameData.retain(placed.tileData(), mapped);
            mapped.func_74768_a("x", placed.pos.func_177958_n());
            mapped.func_74768_a("y", placed.pos.func_177956_o());
            mapped.func_74768_a("z", placed.pos.func_177952_p());
            placedNext.set(found, new VehicleStructure.Cell(placed.pos, placed.state, mapped));
        }
        ArmPayload result =
                preserveAlignment(
                        new ArmPayload(
                                VehicleStructure.display(next), offset, false, placedOffset));
        if (placedNext != null) {
            result.placedBlocks = VehicleStructure.display(placedNext);
        }
        result.couplerPower = couplerPower;
        result.localCollision = localCollision;
        result.collisionCellEnds = collisionCellEnds;
        return result;
    }

    /**
     * Marks a Coupler released while the payload stays in the world. knownFields is checked with
     * the control-field rules, then a copy gets VehicleArmCouplerReleased true, status Released
     * and the requested LOCKED state in both the construction and the placed cell.
     */
    public ArmPayload releaseMaterializedCoupler(
            BlockPos originalCell, boolean locked, NBTTagCompound knownFields) {
        // Only a materialized payload with no journal may release in place.
        if (!materialized || hasOwnershipJournal()) {
            throw new IllegalArgumentException("Materialized Coupler ownership is unavailable");
        }
        VehicleStructure.Cell prior = blocks.at(originalCell);
        if (prior == null || !(prior.state.func_177230_c() instanceof BlockCoupler)) {
            throw new IllegalArgumentException("Materialized release head changed");
        }
        // Validation uses the stored cell, so knownFields may differ only in control keys.
        validateCouplerData(prior, knownFields, false);
        List<VehicleStructure.Cell> next = new ArrayList<>(blocks.cells);
        List<VehicleStructure.Cell> placedNext =
                placedBlocks == null ? null : new ArrayList<>(placedBlocks.cells);
        for (int i = 0; i < next.size(); i++) {
            if (next.get(i).pos.equals(originalCell)) {
                VehicleStructure.Cell cell = next.get(i);
                // Every cell at originalCell is updated, each from its own copy of knownFields.
                NBTTagCompound data = knownFields.func_74737_b();
                data.func_74757_a("VehicleArmCouplerReleased", true);
                data.func_74778_a(
                        "CouplerStatus",
                        "Released");
                next.set(
                        i,
                        new VehicleStructure.Cell(
                                cell.pos,
                                cell.state.func_177226_a(BlockCoupler.LOCKED, locked),
                                data));
                if (placedNext != null) {
                    VehicleStructure.Cell placed = placedNext.get(i);
                    NBTTagCompound nativeData = data.func_74737_b();
                    CouplerFrameData.retain(placed.tileData(), nativeData);
                    nativeData.func_74768_a("x", placed.pos.func_177958_n());
                    nativeData.func_74768_a("y", placed.pos.func_177956_o());
                    nativeData.func_74768_a("z", placed.pos.func_177952_p());
                    placedNext.set(
                            i,
                            new VehicleStructure.Cell(
                                    placed.pos,
                                    placed.state.func_177226_a(BlockCoupler.LOCKED, locked),
                                    nativeData));
                }
            }
        }
        // The result stays materialized, and its collision cache is rebuilt on demand.
        ArmPayload result = preserveAlignment(
                new ArmPayload(VehicleStructure.display(next), offset, true, placedOffset));
        if (placedNext != null) {
            result.placedBlocks = VehicleStructure.display(placedNext);
        }
        result.couplerPower = couplerPower;
        return result;
    }

    /** Releases one captured Coupler and sets its lock state. */
    public ArmPayload releaseCoupler(BlockPos originalCell, boolean locked, NBTTagCompound knownFields) {
        // Release sets the release flag as well as the lock.
        return couplerLatch(originalCell, locked, knownFields, true);
    }

    public ArmPayload withUnpairedCouplerLatch(
            BlockPos originalCell, boolean locked, NBTTagCompound knownFields) {
        // Requires a readable association proof in state 1 before latching without release.
        CouplerAssociation proof = CouplerAssociationData.read(knownFields);
        if (proof == null
                || proof.state != 1) {
            throw new IllegalArgumentException("Unpaired association required");
        }
        return couplerLatch(originalCell, locked, knownFields, false);
    }

    /**
     * Applies knownFields through withCouplerData, which also refuses materialized or journalled
     * payloads, then sets LOCKED and, when released, the release flag on the same cell and its
     * placed mirror. Only that cell's collision boxes are rebuilt; the rest of the cached list is
     * reused.
     */
    private ArmPayload couplerLatch(
            BlockPos originalCell,
            boolean locked,
            NBTTagCompound knownFields,
            boolean released) {
        // Working from edited means validation has already passed and the cached boxes come from
        // the pre-latch state.
        ArmPayload edited = withCouplerData(originalCell, knownFields);
        List<VehicleStructure.Cell> next = new ArrayList<>(edited.blocks.cells);
        List<VehicleStructure.Cell> placedNext =
                edited.placedBlocks == null ? null : new ArrayList<>(edited.placedBlocks.cells);
        for (int i = 0; i < next.size(); i++) {
            if (next.get(i).pos.equals(originalCell)) {
                VehicleStructure.Cell cell = next.get(i);
                NBTTagCompound retained = cell.tileData();
                // tileData is modified in place here; the cell is then replaced with a new one
                // that holds it.
                if (released) {
                    retained.func_74757_a("VehicleArmCouplerReleased", true);
                }
                next.set(
                        i,
                        new VehicleStructure.Cell(
                                cell.pos,
                                cell.state.func_177226_a(BlockCoupler.LOCKED, locked),
                                retained));
                if (placedNext != null) {
                    VehicleStructure.Cell placed = placedNext.get(i);
                    NBTTagCompound mapped = retained.func_74737_b();
                    CouplerFrameData.retain(placed.tileData(), mapped);
                    mapped.func_74768_a("x", placed.pos.func_177958_n());
                    mapped.func_74768_a("y", placed.pos.func_177956_o());
                    mapped.func_74768_a("z", placed.pos.func_177952_p());
                    placedNext.set(
                            i,
                            new VehicleStructure.Cell(
                                    placed.pos,
                                    placed.state.func_177226_a(BlockCoupler.LOCKED, locked),
                                    mapped));
                }
            }
        }
        // The new payload is not materialized, matching the carried state that withCouplerData
        // requires.
        ArmPayload result =
                edited.preserveAlignment(
                        new ArmPayload(
                                VehicleStructure.display(next),
                                edited.offset,
                                false,
                                edited.placedOffset));
        if (placedNext != null) {
            result.placedBlocks = VehicleStructure.display(placedNext);
        }
        // Splice: boxes before the cell are kept, the cell's boxes are appended fresh from its new
        // state and data, later boxes follow, and every end from this cell on moves by the size
        // change. Example: ends {2, 3, 5} with the Coupler at index 1 give begin 2 and end 3; two
        // new boxes make the list 4 long before the tail, so delta is 1 and the ends become {2, 4,
        // 6}.
        if (edited.localCollision != null && edited.collisionCellEnds != null) {
            int index = 0;
            // The cell exists, because withCouplerData already refused a missing Coupler.
            while (index < next.size() && !next.get(index).pos.equals(originalCell)) {
                index++;
            }
            int begin = index == 0 ? 0 : edited.collisionCellEnds[index - 1];
            int end = edited.collisionCellEnds[index];
            VehicleStructure.Cell changed = next.get(index);
            List<AxisAlignedBB> boxes = new ArrayList<>(edited.localCollision.subList(0, begin));
            ((BlockCoupler) changed.state.func_177230_c())
                    .appendCollisionBoxes(changed.state, changed.pos, changed.tileData(), boxes);
            // delta can be negative when the new state has fewer boxes than before.
            int delta = boxes.size() - end;
            boxes.addAll(edited.localCollision.subList(end, edited.localCollision.size()));
            result.localCollision = Collections.unmodifiableList(boxes);
            result.collisionCellEnds = edited.collisionCellEnds.clone();
            for (int i = index; i < result.collisionCellEnds.length; i++) {
                result.collisionCellEnds[i] += delta;
            }
        }
        return result;
    }

    /** Runs on a scratch copy of a captured tank and commits only changed fluid data. */
    <T, R> R transferCapturedTank(
            GearTileEntity arm,
            BlockPos contact,
            EnumFacing side,
            Capability<T> capability,
            R unavailable,
            Function<T, R> action) {
        // Only fluid handlers on a carried, unjournalled payload are served; everything else
        // returns unavailable.
        if (materialized
                || hasOwnershipJournal()
                || capability != CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY) {
            return unavailable;
        }
        VehicleStructure.Cell cell = blocks.at(contact);
        TileEntity original = cell == null ? null : view(arm).tiles.get(contact);
        // Only one tank tile class, matched by its class name, is supported.
        if (original == null
                || !original
                        .getClass()
                        .getName()
                        .equals("mekanism.common.tile.TileEntityFluidTank")) {
            return unavailable;
        }
        NBTTagCompound before = cell.tileData();
        // The action runs against a detached tile built from a copy of the snapshot and bound to
        // the carried view and cell position, so the live carried tile is not touched directly.
        TileEntity detached = TileEntity.func_190200_a(null, before.func_74737_b());
        // The detached tile must have exactly the live tile's class, or nothing is attempted.
        if (detached == null || detached.getClass() != original.getClass()) {
            return unavailable;
        }
        detached.func_145834_a(view(arm));
        detached.func_174878_a(contact);
        // A tile without the handler on that side returns unavailable before the action runs.
        T handler = detached.getCapability(capability, side);
        if (handler == null) {
            return unavailable;
        }
        R result = action.apply(handler);
        // The rewritten NBT passes through retainCapabilities together with the original before
        // the comparison.
        NBTTagCompound after =
                VehicleTileData.retainCapabilities(
                        before, detached.func_189515_b(new NBTTagCompound()));
        // An action that changed nothing returns its result without building a new payload.
        if (before.equals(after)) {
            return result;
        }
        // Any difference outside the fluidTank key is refused with an exception instead of being
        // stored.
        NBTTagCompound ownBefore = before.func_74737_b();
        NBTTagCompound ownAfter = after.func_74737_b();
        ownBefore.func_82580_o("fluidTank");
        ownAfter.func_82580_o("fluidTank");
        if (!ownBefore.equals(ownAfter)) {
            throw new IllegalStateException(
                    "Carried tank altered non-fluid ownership data");
        }
        List<VehicleStructure.Cell> rows = new ArrayList<>(blocks.cells);
        // indexOf finds the cell by equality in the copied list; the cell came from blocks, so the
        // index is valid.
        int index = rows.indexOf(cell);
        rows.set(index, new VehicleStructure.Cell(cell.pos, cell.state, after));
        ArmPayload next =
                preserveAlignment(
                        new ArmPayload(
                                VehicleStructure.display(rows), offset, false, placedOffset));
        next.localCollision = localCollision;
        next.collisionCellEnds = collisionCellEnds;
        // The arm installs the new payload in place of this one, and the action's result is
        // returned after that commit.
        arm.installCoreSettings(this, next);
        return result;
    }

    /** Runs a capability action against a carried tile and persists any changed tile data. */
    <T, R> R transferVehicleResource(
            GearTileEntity arm,
            BlockPos contact,
            EnumFacing side,
            Capability<T> capability,
            R unavailable,
            boolean mutating,
            Function<T, R> action) {
        // Refuses payloads that are materialized, journalled or no longer the arm's current
        // payload, so stale copies cannot persist changes.
        if (materialized || hasOwnershipJournal() || arm.payload() != this) {
            return unavailable;
        }
        VehicleWorld current = view(arm);
        TileEntity tile = current.func_175625_s(contact);
        // The endpoint lookup decides whether the tile offers the capability on that side; null
        // returns unavailable.
        T handler = VehicleResources.endpoint(tile, side, capability);
        if (handler == null) {
            return unavailable;
        }
        // Read-only actions run directly, and nothing is written back.
        if (!mutating) {
            return action.apply(handler);
        }
        // The contact cell always counts as changed; further positions come from control updates.
        Set<BlockPos> changed = new LinkedHashSet<>();
        changed.add(contact);
        // While the action runs, control updates raised by the carried view are collected as
        // changed positions. The previous listener is put back in finally, even if the action
        // throws.
        Consumer<BlockPos> previous = current.controlUpdates;
        current.controlUpdates = changed::add;
        R result;
        try {
            result = action.apply(handler);
        } finally {
            current.controlUpdates = previous;
        }
        // Reached only when the action returns; the contact cell and every collected position are
        // re-read from their live tiles.
        persistVehicleChanges(arm, current, changed, false);
        return result;
    }

    /** Observer Constructors carried by this arm's Core attachment. */
    public List<TileEntityConstructor> vehicleObservers(GearTileEntity arm) {
        // Observer access needs a carried, unjournalled Core payload that is the arm's current
        // one.
        if (materialized
                || hasOwnershipJournal()
                || coreEndpointAlignment == null
                || arm.payload() != this) {
            return Collections.emptyList();
        }
        try {
            return navigationObservers(arm);
        } catch (RuntimeException | LinkageError unavailable) {
            // Any runtime or linkage failure while scanning the view quarantines the payload and
            // reports no observers.
            arm.quarantinePayload();
            return Collections.emptyList();
        }
    }

    /** Lets carried observers sample and persists any changed status. */
    public void sampleVehicleObservers(GearTileEntity arm) {
        // The list is allocated only when an observer reports a change, and nothing is persisted
        // otherwise.
        List<BlockPos> changed = Collections.emptyList();
        for (TileEntityConstructor observer : vehicleObservers(arm)) {
            // An observer counts as changed only if it is live and its sampling step returns true.
            if (VehicleResources.live(observer) && observer.sampleCarriedObserver()) {
                if (changed.isEmpty()) {
                    changed = new ArrayList<>();
                }
                changed.add(observer.func_174877_v());
            }
        }
        if (!changed.isEmpty()) {
            persistVehicleChanges(arm, view(arm), changed, true);
        }
    }

    /**
     * Writes collected tile changes into a new payload, installs it on the arm in place of this
     * one, points the shared view at the new blocks and marks the arm dirty. Nothing happens when
     * no data changed.
     */
    private void persistVehicleChanges(
            GearTileEntity arm, VehicleWorld current, Collection<BlockPos> changed, boolean observerStatusOnly) {
        ArmPayload next = withVehicleChanges(current, changed, observerStatusOnly);
        // withVehicleChanges returns this when every tile still matches, so that case costs no
        // install.
        if (next == this) {
            return;
        }
        arm.installCapturedCoupler(this, next);
        // The live view stays, and only its structure reference moves, so later reads through the
        // view see the new cells.
        current.structure = next.blocks;
        arm.func_70296_d();
    }

    /**
     * Builds a payload whose carried cells take the live view tiles' data for the given positions.
     * Positions without a carried cell or a live tile are skipped, and this is returned unchanged
     * when no data differs.
     */
    private ArmPayload withVehicleChanges(VehicleWorld current, Collection<BlockPos> changed, boolean observerStatusOnly) {
        List<VehicleStructure.Cell> rows = new ArrayList<>(blocks.cells);
        List<VehicleStructure.Cell> positioned = placedBlocks == null ? null : new ArrayList<>(placedBlocks.cells);
        boolean modified = false;
        for (BlockPos at : changed) {
            VehicleStructure.Cell original =
                    blocks.at(
                            at);
            TileEntity installed = current.func_175625_s(at);
            // A position with no carried cell, or a cell whose live tile is missing, is ignored.
            if (original == null || installed == null) {
                continue;
            }
            NBTTagCompound before = original.tileData();
            // Observer-only updates write just the observer state onto a copy of the snapshot;
            // otherwise the full tile NBT is merged through retainCapabilities.
            NBTTagCompound after =
                    observerStatusOnly
                            ? ((TileEntityConstructor) installed).writeCarriedObserverState(before.func_74737_b())
                            : VehicleTileData.retainCapabilities(
                                    before, installed.func_189515_b(new NBTTagCompound()));
            if (after.equals(before)) {
                continue;
            }
            modified = true;
            // The cell came from blocks.at, so indexOf finds it in the copied list, and the same
            // index addresses the placed mirror.
            int i = rows.indexOf(original);
            rows.set(i, new VehicleStructure.Cell(at, original.state, after));
            // The placed mirror receives only the keys whose values differ between before and
            // after. Example: before {a:1, b:2} and after {a:1, b:3, c:4} copy b and c; if after
            // lacked b, b would be removed from the placed data.
            if (positioned != null) {
                VehicleStructure.Cell nativeCell = positioned.get(i);
                NBTTagCompound mapped = nativeCell.tileData();
                Set<String> keys = new HashSet<>(before.func_150296_c());
                keys.addAll(after.func_150296_c());
                for (String key : keys) {
                    NBTBase value = after.func_74781_a(key);
                    if (Objects.equals(before.func_74781_a(key), value)) {
                        continue;
                    }
                    if (value == null) {
                        mapped.func_82580_o(key);
                    } else {
                        mapped.func_74782_a(key, value.func_74737_b());
                    }
                }
                positioned.set(i,
                        new VehicleStructure.Cell(nativeCell.pos, nativeCell.state, mapped));
            }
        }
        if (!modified) {
            return this;
        }
        ArmPayload next = preserveAlignment(new ArmPayload(VehicleStructure.display(rows), offset, false, placedOffset));
        if (positioned != null)
            next.placedBlocks = VehicleStructure.display(positioned);
        // The new payload keeps the collision cache, the same live view and the cached observer
        // list, since the live tiles are the same objects.
        next.localCollision = localCollision;
        next.collisionCellEnds = collisionCellEnds;
        next.view = current;
        next.navigationObservers = navigationObservers;
        return next;
    }

    /**
     * Byte flags that an observer Core may change through observerVisualUpdate. Index 1 (scanning)
     * is valid only together with index 0 (powered).
     */
    private static final String[] OBSERVER_STATUS = {
        "CarriedObserverPowered", "CarriedObserverScanning", "NavigationScreenOn"
    };
    /**
     * Cached observer tiles of the current view. view clears this whenever it builds a new view.
     */
    private List<TileEntityConstructor> navigationObservers;
    /**
     * Test hook consulted by failure only when the system property it checks is set.
     */
    static FailureInjector failureInjector;

    /** Accepts an incoming payload copy that differs only in carried observer status flags. */
    ArmPayload observerVisualUpdate(GearTileEntity arm, NBTTagCompound incoming) {
        // Accepts a full payload tag from outside only when it differs from this payload's own
        // serialization in observer status flags alone; returns null to reject.
        if (materialized
                || hasOwnershipJournal()
                || coreEndpointAlignment == null
                || arm.payload() != this) {
            return null;
        }
        // The stored side is this payload's own write output, so a real difference anywhere shows
        // up in the final equality.
        NBTTagCompound before = write();
        NBTTagCompound checked = incoming.func_74737_b();
        Map<BlockPos, NBTTagCompound> updates = new LinkedHashMap<>();
        // checkObserverVisuals records each observer's new flags and writes the original values
        // back into the checked tag, so the equality with write() then proves that nothing else
        // changed. An update with no observer change is also rejected.
        if (!checkObserverVisuals(before, checked, "Blocks", updates)
                || placedBlocks != null && !checkObserverVisuals(before, checked, "PlacedBlocks", null)
                || updates.isEmpty()
                || !before.equals(checked)) {
            return null;
        }
        VehicleWorld current = view(arm);
        // Every target must be a live observer Constructor before any is changed, so a rejection
        // leaves all tiles alone.
        for (BlockPos at : updates.keySet()) {
            TileEntity raw = current.func_175625_s(at);
            if (!(raw instanceof TileEntityConstructor) || !((TileEntityConstructor) raw).observer()) {
                return null;
            }
        }
        // Each observer reads its new status before the change is written back into the snapshot.
        for (Map.Entry<BlockPos, NBTTagCompound> update : updates.entrySet()) {
            ((TileEntityConstructor) current.func_175625_s(update.getKey()))
                    .readCarriedObserverState(update.getValue());
        }
        // The view's structure moves to the new blocks here; installing the returned payload on
        // the arm is left to the caller.
        ArmPayload next = withVehicleChanges(current, updates.keySet(), true);
        current.structure = next.blocks;
        return next;
    }

    /**
     * Compares one cell list of the stored and incoming tags index by index. Both lists must hold
     * exactly one entry per carried cell, and only Core cells with an observer design are
     * examined.
     */
    private boolean checkObserverVisuals(
            NBTTagCompound before, NBTTagCompound checked, String key, Map<BlockPos, NBTTagCompound> updates) {
        NBTTagList old = before.func_74775_l(key).func_150295_c("Blocks", 10);
        NBTTagList incoming = checked.func_74775_l(key).func_150295_c("Blocks", 10);
        // A list of a different length, including one missing from the incoming tag, fails the
        // whole update.
        if (old.func_74745_c() != blocks.cells.size() || incoming.func_74745_c() != old.func_74745_c()) {
            return false;
        }
        for (int i = 0; i < blocks.cells.size(); i++) {
            VehicleStructure.Cell cell = blocks.cells.get(i);
            if (!(cell.state.func_177230_c() instanceof BlockConstructorCore)
                    || !ObserverScale.observer(((BlockConstructorCore) cell.state.func_177230_c()).design)) {
                continue;
            }
            // getCompoundTag returns the stored child compound, so the flag reset below edits the
            // incoming tag in place.
            NBTTagCompound original = old.func_150305_b(i).func_74775_l("Tile");
            NBTTagCompound next = incoming.func_150305_b(i).func_74775_l("Tile");
            boolean changed = false;
            for (String flag : OBSERVER_STATUS) {
                changed |= !Objects.equals(original.func_74781_a(flag), next.func_74781_a(flag));
            }
            // Observers whose three flags are unchanged contribute no update.
            if (!changed) {
                continue;
            }
            NBTTagCompound status = new NBTTagCompound();
            for (String flag : OBSERVER_STATUS) {
                // When any flag changed, all three must be present as byte tags (NBT type 1) with
                // value 0 or 1.
                if (!next.func_150297_b(flag, 1) || next.func_74771_c(flag) < 0 || next.func_74771_c(flag) > 1) {
                    return false;
                }
                // The new value goes into the status update, and the incoming tag gets the old
                // value back, or loses the key if it was absent before.
                status.func_74782_a(flag, next.func_74781_a(flag).func_74737_b());
                if (original.func_74764_b(flag)) {
                    next.func_74782_a(flag, original.func_74781_a(flag).func_74737_b());
                } else {
                    next.func_82580_o(flag);
                }
            }
            // Scanning without power is refused.
            if (status.func_74767_n(OBSERVER_STATUS[1]) && !status.func_74767_n(OBSERVER_STATUS[0])) {
                return false;
            }
            // updates is null for the placed list, which is only normalized and checked.
            if (updates != null) {
                updates.put(cell.pos, status);
            }
        }
        return true;
    }

    /**
     * Copies the header, grid flag, placed cells, a clone of the tile basis and the Coupler frame
     * flag onto a new payload. Caches, the power model, the view and the journal are not copied;
     * callers that change placed cells assign placedBlocks after this.
     */
    private ArmPayload preserveAlignment(ArmPayload next) {
        next.retainedHeader = retainedHeader;
        next.gridAligned = gridAligned;
        next.placedBlocks = placedBlocks;
        next.gridTileBasis = gridTileBasis == null ? null : gridTileBasis.clone();
        next.couplerFrames = couplerFrames;
        return next;
    }

    /** Cached tile entities are re-derived when the live transient view is replaced. */
    public List<TileEntityConstructor> navigationObservers(GearTileEntity arm) {
        // Always goes through view first, which clears the cache whenever it builds a new view, so
        // the list never refers to tiles of an older view.
        VehicleWorld current = view(arm);
        if (navigationObservers == null) {
            List<TileEntityConstructor> found = new ArrayList<>();
            for (TileEntity tile : current.tiles.values()) {
                if (tile instanceof TileEntityConstructor
                        && ((TileEntityConstructor) tile).observer()) {
                    found.add((TileEntityConstructor) tile);
                }
            }
            navigationObservers = Collections.unmodifiableList(found);
        }
        return navigationObservers;
    }

    public VehicleWorld view(GearTileEntity arm) {
        // A view is reused while its parent is the arm's current world object; any other world
        // gets a new one.
        if (view == null || view.parent != arm.func_145831_w()) {
            VehicleWorld installed =
                    new VehicleWorld(arm.func_145831_w(), blocks);
            // Every cell with tile data must have received a tile. Otherwise the method throws
            // before replacing the view, so the old view and snapshot stay in use.
            for (VehicleStructure.Cell cell : blocks.cells) {
                if (cell.hasTileData() && !installed.tiles.containsKey(cell.pos)) {
                    throw new IllegalArgumentException(
                            "Attachment tile cannot be installed; snapshot retained");
                }
            }
            // The new view is installed only after every tile check has passed.
            view = installed;
            view.navigationArm = arm;
            navigationObservers = null;
            // The view's origin is the arm position plus offset, matching where transform places
            // construction coordinates.
            view.origin = arm.func_174877_v().func_177971_a(offset);
            // Carried turntable and Constructor tiles get a back reference to this arm.
            for (TileEntity tile : view.tiles.values()) {
                if (tile instanceof TileEntityTurntableSurface) {
                    ((TileEntityTurntableSurface) tile).carriedArm = arm;
                }
                if (tile instanceof TileEntityConstructor) {
                    ((TileEntityConstructor) tile).carriedArm = arm;
                }
            }
        }
        // The navigation arm is refreshed on each call, even for a cached view.
        view.navigationArm = arm;
        return view;
    }

    /** World-coordinate tile data of the placed cell at a position while its state is unchanged. */
    NBTTagCompound nativeSnapshotAt(GearTileEntity arm, BlockPos at) {
        // Only for materialized payloads; a world position is mapped to its placed cell by
        // subtracting the placement origin.
        if (!materialized) {
            return null;
        }
        BlockPos origin = materializedOrigin(arm);
        VehicleStructure.Cell cell =
                placed()
                        .at(at.func_177973_b(origin));
        // The world state must still be the placed state instance. The tile data is then moved
        // from cell-local to world coordinates.
        if (cell == null || !cell.hasTileData() || arm.func_145831_w().func_180495_p(at) != cell.state) {
            return null;
        }
        return VehicleTileData.translated(cell.tileData(), origin);
    }

    BlockPos materializedOrigin(GearTileEntity arm) {
        return arm.func_174877_v().func_177971_a(placedOffset);
    }

    Set<BlockPos> placedSurfaceCells(GearTileEntity arm) {
        Set<BlockPos> result = new HashSet<>();
        BlockPos origin = materializedOrigin(arm);
        for (VehicleStructure.Cell cell : placed().cells) {
            if (cell.state.func_177230_c() instanceof BlockTurntableSurface) {
                result.add(origin.func_177971_a(cell.pos));
            }
        }
        return result;
    }

    /** Surface tiles at the native pickup or return position. */
    public Set<BlockPos> surfaceEndpointCells(GearTileEntity arm) {
        // Materialized payloads report their actual placed surfaces. Carried ones report the
        // predicted cells at the current progress, which is empty unless progress is exactly 0 or
        // 1 and the pose is grid exact.
        if (materialized) {
            return placedSurfaceCells(arm);
        }
        return surfaceCellsAt(arm, arm.progress());
    }

    /** Surface cells at both motion endpoints. */
    Set<BlockPos> surfaceHandoffCells(GearTileEntity arm) {
        // Union of the predictions at progress 0 and 1; either may be empty.
        Set<BlockPos> result = surfaceCellsAt(arm, 0);
        result.addAll(surfaceCellsAt(arm, 1));
        return result;
    }

    /**
     * Maps the world position of each carried surface cell in construction coordinates through the
     * endpoint transform.
     */
    private Set<BlockPos> surfaceCellsAt(GearTileEntity arm, double progress) {
        Endpoint endpoint = endpoint(arm, progress);
        Set<BlockPos> result = new HashSet<>();
        if (endpoint == null) {
            return result;
        }
        for (VehicleStructure.Cell cell : blocks.cells) {
            if (cell.state.func_177230_c() instanceof BlockTurntableSurface) {
                result.add(
                        endpoint.placed(
                                arm.func_174877_v()
                                        .func_177971_a(offset)
                                        .func_177971_a(cell.pos)));
            }
        }
        return result;
    }

    /** Tile orientation used when the attachment was placed into the world. */
    public int[] placedTileBasis() {
        // A rotated placement without a saved basis has no known tile orientation and is refused.
        if (placedBlocks != null && gridTileBasis == null) {
            throw new IllegalArgumentException(
                    "Saved native tile orientation is unavailable");
        }
        // Returns a clone, so callers cannot alter the stored basis.
        return gridTileBasis == null
                ? new int[] {1, 0, 0, 0, 1, 0, 0, 0, 1}
                : gridTileBasis.clone();
    }

    public ArmGridMapping gridMapping(GearTileEntity arm, double progress) {
        return ArmGridMapping.resolve(this, arm, progress);
    }

    /**
     * Maps every carried cell onto the grid at a pose and returns the world cells together with a
     * serialized materialized payload describing them. It returns null when a state cannot be
     * mapped or the placement lies more than MAX_SPAN from the controller.
     */
    public ArmGridPlacement gridPlacement(GearTileEntity arm, double progress) {
        if (hasOwnershipJournal()) {
            throw new IllegalArgumentException("Reconcile attachment ownership before grid publication");
        }
        ArmGridMapping mapping = gridMapping(arm, progress);
        if (mapping == null) {
            return null;
        }
        List<VehicleStructure.Cell> mapped = new ArrayList<>(blocks.cells.size());
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        for (VehicleStructure.Cell cell : blocks.cells) {
            IBlockState state = mapping.state(cell);
            // A single unmappable state cancels the whole placement.
            if (state == null) {
                return null;
            }
            BlockPos at = mapping.cell(cell.pos);
            // Tile data is re-oriented through ArmGridTiles only when the mapping rotates, then
            // shifted by the cell's displacement so stored coordinates match the new position.
            NBTTagCompound data =
                    mapping.rotates() ? ArmGridTiles.data(cell, mapping.basis()) : cell.tileData();
            if (data != null) {
                data = VehicleTileData.translated(data, at.func_177973_b(cell.pos));
            }
            mapped.add(new VehicleStructure.Cell(at, state, data));
            minX = Math.min(minX, at.func_177958_n());
            minY = Math.min(minY, at.func_177956_o());
            minZ = Math.min(minZ, at.func_177952_p());
        }
        // A rotating mapping is rooted at the minimum corner of the mapped cells; a plain
        // translation keeps the image of the construction origin.
        BlockPos origin = mapping.rotates() ? new BlockPos(minX, minY, minZ) : mapping.cell(BlockPos.field_177992_a);
        BlockPos relative = origin.func_177973_b(arm.func_174877_v());
        // Coordinates are widened to long before Math.abs, since abs of Integer.MIN_VALUE stays
        // negative and would pass the check.
        if (Math.abs((long) relative.func_177958_n()) > MAX_SPAN
                || Math.abs((long) relative.func_177956_o()) > MAX_SPAN
                || Math.abs((long) relative.func_177952_p()) > MAX_SPAN) {
            return null;
        }
        // The detached payload reuses the carried blocks and is materialized at the relative
        // origin. Placed cells and a basis are set only for rotating mappings.
        ArmPayload detached = new ArmPayload(blocks, offset, true, relative);
        detached.retainedHeader = retainedHeader;
        detached.gridAligned = gridAligned;
        if (mapping.rotates()) {
            // Placed cells are rebased so the origin becomes the zero corner, with tile data
            // shifted by the same amount.
            List<VehicleStructure.Cell> normalized =
                    new ArrayList<>(mapped.size());
            for (VehicleStructure.Cell cell : mapped) {
                NBTTagCompound data = cell.tileData();
                normalized.add(
                        new VehicleStructure.Cell(
                                cell.pos.func_177973_b(origin),
                                cell.state,
                                data == null
                                        ? null
                                        : VehicleTileData.translated(
                                                data,
                                                BlockPos.field_177992_a.func_177973_b(origin))));
            }
            detached.placedBlocks = VehicleStructure.display(normalized);
            detached.gridTileBasis = mapping.basis();
            // The rotated placed cells must be consistent with the carried cells under the basis
            // before anything is published.
            ArmGridTiles.validate(blocks, detached.placedBlocks, detached.gridTileBasis);
        }
        // The caller gets world-position cells for installation and the serialized detached
        // payload to store.
        return new ArmGridPlacement(mapped, detached.write());
    }

    public BlockPos placedCellPosition(GearTileEntity arm, int originalIndex) {
        return placedCellPosition(arm.func_174877_v(), originalIndex);
    }

    /**
     * Indexes into placed(), which lines up with blocks, so callers pass the carried cell index.
     */
    public BlockPos placedCellPosition(BlockPos root, int originalIndex) {
        return root.func_177971_a(placedOffset).func_177971_a(placed().cells.get(originalIndex).pos);
    }

    public IBlockState placedCellState(int originalIndex) {
        return placed().cells.get(originalIndex).state;
    }

    public boolean materialized() {
        return materialized;
    }

    /** Saved mount direction of a single admitted loose gear, or null. */
    EnumFacing singleLandingMount() {
        // Only a payload of exactly one admitted loose gear has a landing mount. Enum.valueOf
        // throws if the stored name is not a facing.
        if (blocks.cells.size() != 1 || !ArmLooseGearData.admitted(blocks.cells.get(0))) {
            return null;
        }
        return EnumFacing.valueOf(blocks.cells.get(0).tileString("ArmMountDirection"));
    }

    /** True when the payload is non-empty and consists only of turntable surfaces. */
    public boolean isSurfaceLayer() {
        // The loop returns false on the first non-surface cell; an empty payload is not a surface
        // layer.
        for (VehicleStructure.Cell cell : blocks.cells) {
            if (!(cell.state.func_177230_c() instanceof BlockTurntableSurface)) {
                return false;
            }
        }
        return !blocks.cells.isEmpty();
    }

    /**
     * Rejects attachments whose expanded NBT exceeds the size budget of a
     * tile update.
     */
    static void validateSyncBudget(byte[] encoded) throws IOException {
        // Reads the compressed bytes back with a size tracker. When the tracker's limit is crossed
        // it throws a runtime exception, which is reported here as an IOException.
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded))) {
            CompressedStreamTools.func_152456_a(input, new NBTSizeTracker(2_031_616));
        } catch (RuntimeException tooLarge) {
            throw new IOException("Attachment exceeds tile-update capacity", tooLarge);
        }
    }

    /** Writes the whole arm root under a byte cap, then checks its expanded size. */
    static void validateRootSyncBudget(NBTTagCompound root) {
        // Two limits apply: a cap on the compressed bytes while writing, then the expanded-size
        // check of validateSyncBudget. Either failure becomes an IllegalArgumentException.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OutputStream bounded = new OutputStream() {
                int size;

                @Override
                public void write(int value) throws IOException {
                    // Size is increased before the test, so the byte that would exceed the cap is
                    // refused.
                    if (++size > 4_194_304) {
                        throw new IOException("Arm root exceeds snapshot budget");
                    }
                    bytes.write(value);
                }

                @Override
                public void write(byte[] data, int offset, int length) throws IOException {
                    // Compares against the remaining room instead of adding first, so size plus
                    // length cannot overflow.
                    if (length > 4_194_304 - size) {
                        throw new IOException("Arm root exceeds snapshot budget");
                    }
                    size += length;
                    bytes.write(data, offset, length);
                }
            };
            CompressedStreamTools.func_74800_a(
                    root, new DataOutputStream(bounded));
            validateSyncBudget(bytes.toByteArray());
        } catch (IOException failure) {
            throw new IllegalArgumentException("Arm root exceeds tile-update capacity", failure);
        }
    }

    /** Reusable materialized-cell transform rooted at an exact controller pose. */
    static final class Endpoint {
        /**
         * Endpoint fields: the arm, the probe payload, the exact progress, the image of the
         * construction origin, and the images of the unit axes, each a signed unit vector.
         */
        private final GearTileEntity arm;
        private final ArmPayload mapping;
        private final double progress;
        private final Vec3d zero;
        private final Vec3d[] axes;
        private final ArmEndpointTiles states;
        private final boolean turns;

        /**
         * Built only by endpoint, after the pose has been checked to lie exactly on the grid.
         */
        private Endpoint(GearTileEntity arm, ArmPayload mapping, double progress, Vec3d zero, Vec3d[] axes) {
            this.arm = arm;
            this.mapping = mapping;
            this.progress = progress;
            this.zero = zero;
            this.axes = axes;
            this.states = new ArmEndpointTiles(axes);
            // turns is true when any axis differs from the identity; the sum of squared distances
            // is compared with 1.0E-12.
            this.turns = axes[0].func_72436_e(new Vec3d(1, 0, 0))
                    + axes[1].func_72436_e(new Vec3d(0, 1, 0))
                    + axes[2].func_72436_e(new Vec3d(0, 0, 1))
                    > 1.0E-12;
        }

        /**
         * Maps a construction world position to its placed world position by transforming the
         * cell's centre and flooring. Example: a relative cell (0, 0, 0) has centre (0.5, 0.5,
         * 0.5); if that transforms to (2.5, -3.5, 0.5), the placed cell is the arm position plus
         * (2, -4, 0).
         */
        BlockPos placed(BlockPos construction) {
            BlockPos relative =
                    construction
                            .func_177973_b(arm.func_174877_v())
                            .func_177973_b(mapping.offset);
            Vec3d center =
                    mapping.transform(
                            arm,
                            progress,
                            relative.func_177958_n() + 0.5,
                            relative.func_177956_o() + 0.5,
                            relative.func_177952_p() + 0.5);
            return arm.func_174877_v().func_177971_a(new BlockPos(center));
        }

        /**
         * Inverse of placed: the centre relative to the transformed origin is projected on each
         * axis, which inverts the signed-unit basis, and then floored. With x sent to -z, y to y
         * and z to x, a centre offset (0.5, 0.5, -0.5) projects to (0.5, 0.5, 0.5), which is cell
         * (0, 0, 0).
         */
        BlockPos construction(BlockPos placed) {
            Vec3d center =
                    new Vec3d(placed.func_177973_b(arm.func_174877_v())).func_72441_c(0.5, 0.5, 0.5).func_178788_d(zero);
            return arm.func_174877_v()
                    .func_177971_a(mapping.offset)
                    .func_177971_a(new BlockPos(center.func_72430_b(axes[0]), center.func_72430_b(axes[1]), center.func_72430_b(axes[2])));
        }

        /**
         * These four methods delegate to the tile mapper built from the same axes, so states,
         * facings and tile data use the basis that placed and construction use.
         */
        EnumFacing mappedFacing(EnumFacing facing) {
            return ArmLooseGearData.mapFacing(facing, states.basis());
        }

        IBlockState placedState(VehicleStructure.Cell cell) {
            return ArmLooseGearData.state(cell, states.basis());
        }

        IBlockState constructionState(VehicleStructure.Cell cell) {
            return states.constructionState(cell);
        }

        NBTTagCompound constructionData(VehicleStructure.Cell cell) {
            return states.constructionData(cell);
        }

        /** Captures the cells placed at this endpoint back into construction coordinates. */
        ArmPayload capture(EntityPlayerMP actor) {
            // Reads the blocks standing at this endpoint back into a materialized payload:
            // construction cells for carrying and, when the endpoint turns, placed cells with the
            // basis. It throws IllegalArgumentException for any unsupported, protected,
            // disconnected or changing cell, and returns null when nothing is there.
            World world = arm.func_145831_w();
            boolean joined = arm.joinEnabled() && arm.columns().size() > 1;
            VehicleWorld sourceView =
                    world instanceof VehicleWorld ? (VehicleWorld) world : null;
            VehicleStructure source = sourceView == null ? null : sourceView.structure;
            // A carried-world source is accepted only on the server thread and only when the
            // view's tile at the arm position is this arm.
            if (sourceView != null
                    && (!ArmParkingSource.serverThread(world)
                            || sourceView.tiles.get(arm.func_174877_v()) != arm)) {
                throw new IllegalArgumentException("Prepared server attachment source required");
            }
            // Payload, motion revision and progress are recorded now and compared at the end, so a
            // capture that raced with arm motion is refused.
            ArmPayload previous = arm.payload();
            int revision = arm.motionRevision();
            double phase = arm.progress();
            List<TileEntity> sourceTiles = sourceView == null ? null : new ArrayList<>();
            ArmCorePayload.Discovery cores =
                    new ArmCorePayload.Discovery(world);
            Set<BlockPos> positions;
            if (joined) {
                // A joined endpoint capture refuses carry load outright.
                if (arm.carryLoad()) {
                    throw new IllegalArgumentException("Carry load requires vertical movement");
                }
                // Joined arms use their platform mapped through placed, widened to whole surface
                // layers; the cast selects the mapping overload of platform.
                positions = expandSurfaceLayers(arm, JoinedArms.platform(arm, (Function<BlockPos, BlockPos>) this::placed));
                if (sourceView == null) {
                    for (BlockPos member : arm.members()) {
                        VehicleService.permission(actor, member);
                    }
                }
            } else {
                // The tip is the cell columnHeight below the controller in local coordinates,
                // mapped to its placed position.
                BlockPos tip =
                        placed(arm.localCell(0, -arm.assembly().columnHeight(), 0));
                if (!GearAssembly.loaded(world, tip)) {
                    throw new IllegalArgumentException("Load the attachment first");
                }
                // An air tip yields nothing. Otherwise a whole Core group is taken, or else the
                // surface layer at the tip, which is just the tip itself if it is not a surface.
                ArmCorePayload.Group core =
                        world.func_175623_d(tip) ? null : cores.at(tip);
                positions =
                        core != null
                                ? core.cells
                                : world.func_175623_d(tip)
                                        ? Collections.<BlockPos>emptySet()
                                        : surfaceLayer(arm, tip);
            }
            // An empty selection returns null rather than an empty payload.
            if (positions.isEmpty()) {
                return null;
            }
            if (joined) {
                // Each Core touched by a joined platform is added whole, once per owner, and may
                // neither overlap the arm nor push the count past MAX_BLOCKS.
                Set<BlockPos> expandedCoreOwners = new HashSet<>();
                for (BlockPos at : new ArrayList<>(positions)) {
                    ArmCorePayload.Group core = cores.at(at);
                    if (core != null && expandedCoreOwners.add(core.owner)) {
                        for (BlockPos member : core.cells) {
                            if (physicalMember(arm, member)) {
                                throw new IllegalArgumentException("Core footprint overlaps the arm");
                            }
                            positions.add(member);
                            if (positions.size() > MAX_BLOCKS) {
                                throw new IllegalArgumentException(
                                        "Connected Core footprint exceeds the arm attachment limit");
                            }
                        }
                    }
                }
            }
            requireJoinedSurfaceSupports(arm, positions);
            Set<BlockPos> connected = new HashSet<>();
            ArrayDeque<BlockPos> pending = new ArrayDeque<>();
            // Breadth-first walk from one position, stepping to a neighbour only when it is in the
            // set and the current block touches it on that side; every position must be reached.
            pending.add(positions.iterator().next());
            while (!pending.isEmpty()) {
                BlockPos at = pending.removeFirst();
                if (!connected.add(at)) {
                    continue;
                }
                for (EnumFacing side : EnumFacing.values()) {
                    BlockPos next = at.func_177972_a(side);
                    if (positions.contains(next)
                            && !connected.contains(next)
                            && VehicleScan.touches(world, at, world.func_180495_p(at), side)) {
                        pending.add(next);
                    }
                }
            }
            if (connected.size() != positions.size()) {
                throw new IllegalArgumentException("Every corner needs a connected platform surface");
            }
            List<VehicleStructure.Cell> original = new ArrayList<>();
            List<VehicleStructure.Cell> nativeCells = new ArrayList<>();
            BlockPos origin = null;
            BlockPos installed = null;
            for (BlockPos at : positions) {
                // Each position must lie off the arm, must not be liquid and must not have
                // negative hardness.
                if (physicalMember(arm, at)) {
                    throw new IllegalArgumentException("The attachment overlaps an arm section");
                }
                IBlockState state = world.func_180495_p(at);
                if (state.func_185904_a().func_76224_d() || state.func_185887_b(world, at) < 0.0f) {
                    throw new IllegalArgumentException(
                            "Unsupported arm attachment: " + state.func_177230_c().func_149732_F());
                }
                // In the real world an actor is required, and permission and a break event are
                // checked per cell; carried-world captures skip both.
                if (sourceView == null) {
                    if (actor == null) {
                        throw new IllegalArgumentException(
                                "Use the Configurizer before moving the attachment");
                    }
                    VehicleService.permission(actor, at);
                    if (ProtectionProbe.refused(
                            new BlockEvent.BreakEvent(world, at, state, actor))) {
                        throw new IllegalArgumentException(
                                "A protection rule prevented moving the attachment");
                    }
                }
                TileEntity tile =
                        sourceView == null
                                ? world.func_175625_s(at)
                                : sourceView.tiles.get(at);
                // Accepted only when the tile is not a moving piston, a block that has a tile
                // actually has one, and any tile is valid, in this world and at this position;
                // everything else throws below.
                if (!(tile instanceof TileEntityPiston)
                        && (!state.func_177230_c().hasTileEntity(state) || tile != null)
                        && (tile == null
                                || !tile.func_145837_r()
                                        && tile.func_145831_w() == world
                                        && tile.func_174877_v().equals(at))) {
                    NBTTagCompound data;
                    // A carried source takes tile data from its structure, which must agree with
                    // the live state and tile presence. The tile object is kept so that it can be
                    // confirmed unchanged at the end.
                    if (sourceView != null) {
                        VehicleStructure.Cell authoritative =
                                source.at(
                                        at);
                        if (authoritative == null
                                || authoritative.state != state
                                || authoritative.hasTileData() != (tile != null)) {
                            throw new IllegalArgumentException(
                                    "Attachment source state or identity changed");
                        }
                        data = authoritative.tileData();
                        sourceTiles.add(tile);
                    } else {
                        data = tile == null ? null : tile.func_189515_b(new NBTTagCompound());
                    }
                    VehicleStructure.Cell nativeCell =
                            new VehicleStructure.Cell(at, state, data);
                    // A turning endpoint can carry tile data only for loose gear feet, typed Core
                    // cells, and Couplers that have their own tile.
                    if (turns
                            && tile != null
                            && !ArmLooseGearData.foot(state)
                            && !ArmCorePayload.typed(nativeCell)
                            && (!(state.func_177230_c() instanceof BlockCoupler)
                                    || !(tile instanceof TileCoupler))) {
                        throw new IllegalArgumentException(
                                "This block cannot rotate back from the attachment endpoint");
                    }
                    // The construction state comes from the mapper when the endpoint turns; null
                    // means the state cannot be turned back.
                    IBlockState rest =
                            turns
                                    ? states.constructionState(nativeCell)
                                    : state;
                    if (rest == null) {
                        throw new IllegalArgumentException(
                                "This block cannot rotate back from the attachment endpoint");
                    }
                    // Construction data is shifted by construction minus at, moving stored
                    // coordinates from the placed cell to its construction cell.
                    BlockPos construction = construction(at);
                    NBTTagCompound restored =
                            states.constructionData(nativeCell);
                    original.add(
                            new VehicleStructure.Cell(
                                    construction,
                                    rest,
                                    restored == null
                                            ? null
                                            : VehicleTileData.translated(
                                                    restored,
                                                    construction.func_177973_b(at))));
                    nativeCells.add(nativeCell);
                    // Minimum corners of the construction and placed sets, used to normalize both
                    // lists.
                    origin = minimum(origin, construction);
                    installed = minimum(installed, at);
                } else {
                    throw new IllegalArgumentException(
                            "Attachment block data is unavailable or moving");
                }
            }
            List<VehicleStructure.Cell> normalized = new ArrayList<>();
            List<VehicleStructure.Cell> placed = new ArrayList<>();
            // Both lists are rebased to their own minimum corner, keeping index i of one matched
            // with index i of the other.
            for (int i = 0; i < original.size(); i++) {
                VehicleStructure.Cell cell = original.get(i);
                VehicleStructure.Cell nativeCell = nativeCells.get(i);
                normalized.add(
                        new VehicleStructure.Cell(
                                cell.pos.func_177973_b(origin),
                                cell.state,
                                cell.hasTileData()
                                        ? VehicleTileData.translated(
                                                cell.tileData(),
                                                BlockPos.field_177992_a.func_177973_b(origin))
                                        : null));
                placed.add(
                        new VehicleStructure.Cell(
                                nativeCell.pos.func_177973_b(installed),
                                nativeCell.state,
                                nativeCell.hasTileData()
                                        ? VehicleTileData.translated(
                                                nativeCell.tileData(),
                                                BlockPos.field_177992_a.func_177973_b(installed))
                                        : null));
            }
            VehicleStructure structure = VehicleStructure.display(normalized);
            ArmCorePayload.validate(structure);
            // The construction structure must pass the expanded-size check before it is accepted.
            try {
                validateSyncBudget(structure.encode());
            } catch (IOException tooLarge) {
                throw new IllegalArgumentException("Attachment too large; reduce platform size", tooLarge);
            }
            // offset and placedOffset are both relative to the controller. The payload starts
            // materialized, since its cells are still in the world.
            ArmPayload result =
                    new ArmPayload(
                            structure,
                            origin.func_177973_b(arm.func_174877_v()),
                            true,
                            installed.func_177973_b(arm.func_174877_v()));
            result.gridAligned = mapping.gridAligned;
            result.retainedHeader = previous == null ? null : previous.retainedHeader;
            // Placed cells and a basis are kept only for a turning endpoint and are checked
            // against each other.
            if (turns) {
                result.placedBlocks = VehicleStructure.display(placed);
                result.gridTileBasis = states.basis();
                ArmGridTiles.validate(result.blocks, result.placedBlocks, result.gridTileBasis);
            }
            // Any change in the arm's payload, revision or progress during capture refuses the
            // result.
            if (arm.payload() != previous
                    || arm.motionRevision() != revision
                    || arm.progress() != phase) {
                throw new IllegalArgumentException("Attachment owner changed before capture");
            }
            // A carried source must keep the same structure, this arm and the same tile objects; a
            // real world must still match the placed snapshot.
            if (sourceView != null) {
                if (sourceView.structure != source
                        || sourceView.tiles.get(arm.func_174877_v()) != arm) {
                    throw new IllegalArgumentException(
                            "Attachment source changed before capture");
                }
                for (int i = 0; i < nativeCells.size(); i++) {
                    if (sourceView.tiles.get(nativeCells.get(i).pos)
                            != sourceTiles.get(i)) {
                        throw new IllegalArgumentException(
                                "Attachment cached tile changed before capture");
                    }
                }
            } else if (!result.matchesPlaced(arm)) {
                throw new IllegalArgumentException(
                        "Attachment endpoint changed before capture");
            }
            return result;
        }

        /**
         * Component-wise minimum, treating a null first argument as no value yet.
         */
        private static BlockPos minimum(BlockPos a, BlockPos b) {
            return a == null ? b : new BlockPos(Math.min(a.func_177958_n(), b.func_177958_n()), Math.min(a.func_177956_o(), b.func_177956_o()), Math.min(a.func_177952_p(), b.func_177952_p()));
        }
    }

    /** Grid-aligned endpoint transform at progress 0 or 1, or null when it is not exact. */
    static Endpoint endpoint(GearTileEntity arm, double progress) {
        // Only the two exact endpoints qualify; progress in between has no endpoint.
        if (progress != 0 && progress != 1) {
            return null;
        }
        // A one-cell probe payload with offset at the tip, relative to the arm, is used only to
        // evaluate transform; the stone state is never placed.
        BlockPos tip = arm.localCell(0, -arm.assembly().columnHeight(), 0).func_177973_b(arm.func_174877_v());
        ArmPayload mapping = new ArmPayload(VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null))), tip, false, tip);
        // The grid flag follows the current payload, so the endpoint matches the snapping that
        // payload's transform applies.
        if (arm.payload() != null) {
            mapping.gridAligned = arm.payload().gridAligned;
        }
        Vec3d zero = mapping.transform(arm, progress, 0, 0, 0);
        // The image of the origin must lie on whole coordinates within a summed error of 1.0E-8.
        if (Math.abs(zero.field_72450_a - Math.rint(zero.field_72450_a)) + Math.abs(zero.field_72448_b - Math.rint(zero.field_72448_b)) + Math.abs(zero.field_72449_c - Math.rint(zero.field_72449_c)) > 1.0E-8) {
            return null;
        }
        Vec3d[] axes = {mapping.transform(arm, progress, 1, 0, 0).func_178788_d(zero), mapping.transform(arm, progress, 0, 1, 0).func_178788_d(zero), mapping.transform(arm, progress, 0, 0, 1).func_178788_d(zero)};
        // An axis passes only with L1 length 1 and squared length 1, which together allow a single
        // non-zero component of ±1. Example: (0, 0, -1) passes; (0.6, 0.8, 0) has length 1 but L1
        // length 1.4 and fails.
        for (Vec3d axis : axes) {
            if (Math.abs(Math.abs(axis.field_72450_a) + Math.abs(axis.field_72448_b) + Math.abs(axis.field_72449_c) - 1) > 1.0E-8 || Math.abs(axis.func_189985_c() - 1) > 1.0E-8) {
                return null;
            }
        }
        return new Endpoint(arm, mapping, progress, zero, axes);
    }

    /** Discovers one connected structural payload beginning at the moving tip. */
    public static ArmPayload discover(GearTileEntity arm, EntityPlayerMP actor) {
        // Discovers without shifting the tip or the platform.
        return discover(arm, actor, BlockPos.field_177992_a);
    }

    /** Discovers the payload with the tip and platform shifted by the given offset. */
    static ArmPayload discover(GearTileEntity arm, EntityPlayerMP actor, BlockPos shift) {
        // Breadth-first capture starting at the tip cell moved by shift, following neighbours the
        // current block touches, and returning a materialized payload normalized to its minimum
        // corner. Joined arms or a surface at the tip add a platform and a bounding volume, a Core
        // at the tip is taken whole, and otherwise a small connected load is taken.
        World world = arm.func_145831_w();
        VehicleWorld sourceView =
                world instanceof VehicleWorld ? (VehicleWorld) world : null;
        VehicleStructure source = sourceView == null ? null : sourceView.structure;
        // Same source rule as Endpoint.capture: server thread, and this arm registered in the
        // view.
        if (sourceView != null
                && (!ArmParkingSource.serverThread(world)
                        || sourceView.tiles.get(arm.func_174877_v()) != arm)) {
            throw new IllegalArgumentException("Prepared server attachment source required");
        }
        BlockPos start =
                arm.localCell(
                                0,
                                -arm.assembly().columnHeight(),
                                0)
                        .func_177971_a(shift);
        if (!GearAssembly.loaded(world, start)) {
            throw new IllegalArgumentException("Load the complete arm attachment first");
        }
        // Joined arms with several columns define a platform widened to complete surface layers;
        // otherwise a surface block at the tip brings its own layer.
        Set<BlockPos> platform =
                arm.joinEnabled() && arm.columns().size() > 1
                        ? JoinedArms.platform(arm, shift)
                        : null;
        if (platform != null) {
            platform = expandSurfaceLayers(arm, platform);
        }
        if (platform == null && world.func_180495_p(start).func_177230_c() instanceof BlockTurntableSurface) {
            platform = surfaceLayer(arm, start);
        }
        // A platform that turns out empty means there is nothing to capture.
        if (platform != null && platform.isEmpty()) {
            return null;
        }
        if (platform != null) {
            requireJoinedSurfaceSupports(arm, platform);
        }
        JoinedArms.Volume volume =
                platform == null ? null : new JoinedArms.Volume(arm, platform, shift);
        // tipOnly holds for plain extender controllers: neighbours are then never followed, and
        // only the starting cell is taken.
        boolean tipOnly =
                platform == null
                        && !arm.isLandingAssembly()
                        && !arm.isExtendedTrackStroke()
                        && arm.func_145838_q() instanceof GearBlock
                        && GearAssembly.isExtender(
                                world.func_180495_p(arm.func_174877_v()));
        if (platform != null) {
            if (sourceView == null) {
                for (BlockPos member : arm.members()) {
                    VehicleService.permission(actor, member);
                }
            }
            // Carrying load on a platform requires the arm to allow it.
            if (arm.carryLoad() && !arm.canCarryLoad()) {
                throw new IllegalArgumentException("Carry load requires vertical movement");
            }
        }
        // Air, an open passage or a transfer-network component at the tip means there is nothing
        // to capture.
        if (world.func_175623_d(start)
                || BlockLargeProgrammableDoor.isOpenPassage(
                        world, start, world.func_180495_p(start))
                || conduit(world, sourceView, start)) {
            return null;
        }
        ArmCorePayload.Discovery cores =
                new ArmCorePayload.Discovery(world);
        // A Core at the tip, without a platform, seeds the queue with its entire footprint, and
        // nothing further is followed.
        ArmCorePayload.Group exactCore =
                platform == null ? cores.at(start) : null;
        Set<ArmCorePayload.Group> queuedCores = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        Set<BlockPos> visited = new LinkedHashSet<>();
        if (exactCore == null) {
            pending.add(start);
        } else {
            pending.addAll(exactCore.cells);
            queuedCores.add(exactCore);
        }
        int minX = start.func_177958_n();
        int minY = start.func_177956_o();
        int minZ = start.func_177952_p();
        int maxX = minX;
        int maxY = minY;
        int maxZ = minZ;
        List<VehicleStructure.Cell> captured = new ArrayList<>();
        while (!pending.isEmpty()) {
            BlockPos at = pending.removeFirst();
            if (!visited.add(at)) {
                continue;
            }
            // Every visited cell must be loaded; an unloaded neighbour aborts instead of being
            // skipped.
            if (!GearAssembly.loaded(world, at)) {
                throw new IllegalArgumentException("Load the complete arm attachment first");
            }
            IBlockState state = world.func_180495_p(at);
            // Air and arm cells are skipped, except while taking an exact Core, where they mean
            // the footprint changed.
            if (state.func_177230_c().isAir(state, world, at) || physicalMember(arm, at)) {
                if (exactCore != null) {
                    throw new IllegalArgumentException(
                            "Core footprint overlaps the arm or changed");
                }
                continue;
            }
            ArmCorePayload.Group core = cores.at(at);
            // Each Core is queued whole once; with a platform, all of its cells must lie inside
            // the selected volume.
            if (core != null && queuedCores.add(core)) {
                for (BlockPos member : core.cells) {
                    if (physicalMember(arm, member)) {
                        throw new IllegalArgumentException(
                                "Core footprint overlaps the arm");
                    }
                    if (volume != null && !volume.contains(member)) {
                        throw new IllegalArgumentException(
                                "Select the complete Core footprint and height on the platform");
                    }
                }
                pending.addAll(core.cells);
            }
            // Position in the arm's canonical frame. Cells above the column-height plane belong to
            // the mount, so a plain load reaching there is refused.
            BlockPos canonical =
                    ArmOrientation.inverse(
                            arm.mountDirection(),
                            at.func_177973_b(arm.func_174877_v()).func_177973_b(shift));
            if (platform == null
                    && core == null
                    && canonical.func_177956_o() > -arm.assembly().columnHeight()) {
                throw new IllegalArgumentException(
                        "Separate the attachment from the arm's mounting structure");
            }
            if (state.func_185904_a().func_76224_d() || state.func_185887_b(world, at) < 0.0f) {
                throw new IllegalArgumentException(
                        "Unsupported arm attachment: " + state.func_177230_c().func_149732_F());
            }
            // Real worlds need an actor, permission and no refusing protection rule for every
            // captured cell.
            if (!(world instanceof VehicleWorld)) {
                if (actor == null) {
                    throw new IllegalArgumentException(
                            "Use the Configurizer before moving the attachment");
                }
                VehicleService.permission(actor, at);
                if (ProtectionProbe.refused(new BlockEvent.BreakEvent(world, at, state, actor))) {
                    throw new IllegalArgumentException(
                            "A protection rule prevented moving the attachment");
                }
            }
            TileEntity tile =
                    sourceView == null
                            ? world.func_175625_s(at)
                            : sourceView.tiles.get(at);
            // A tile that is invalid, in another world or at another position means the cell
            // changed under the scan.
            if (tile != null
                    && (tile.func_145837_r()
                            || tile.func_145831_w() != world
                            || !tile.func_174877_v().equals(at))) {
                throw new IllegalArgumentException("Attachment tile identity changed");
            }
            if (tile instanceof TileEntityPiston) {
                throw new IllegalArgumentException(
                        "Wait for the piston to stop before moving it");
            }
            // A block that should have a tile but has none yet is refused rather than captured
            // without data.
            if (state.func_177230_c().hasTileEntity(state) && tile == null) {
                throw new IllegalArgumentException(
                        "Attachment block data is still loading");
            }
            minX = Math.min(minX, at.func_177958_n());
            minY = Math.min(minY, at.func_177956_o());
            minZ = Math.min(minZ, at.func_177952_p());
            maxX = Math.max(maxX, at.func_177958_n());
            maxY = Math.max(maxY, at.func_177956_o());
            maxZ = Math.max(maxZ, at.func_177952_p());
            // Limits: 64 cells and a 16-block span for a plain load, 4096 cells for a Core,
            // MAX_BLOCKS and MAX_SPAN for a platform. The count is tested before the current cell
            // is added, so a limit of 64 allows 64 cells; the span test uses >=, so a span of 16
            // allows max minus min up to 15.
            int limit =
                    platform == null
                            ? exactCore == null ? 64 : 4096
                            : MAX_BLOCKS;
            int span = platform == null ? 16 : MAX_SPAN;
            if (captured.size() >= limit
                    || maxX - minX >= span
                    || maxY - minY >= span
                    || maxZ - minZ >= span) {
                throw new IllegalArgumentException(
                        "Arm attachment exceeds " + limit + " blocks or a " + span + "-block span");
            }
            // A carried source must still be the same structure and agree with the live state and
            // tile presence; its stored data is used.
            if (sourceView != null) {
                VehicleStructure.Cell current =
                        source.at(
                                at);
                if (sourceView.structure != source
                        || current == null
                        || current.state != state
                        || current.hasTileData() != (tile != null)) {
                    throw new IllegalArgumentException("Attachment source changed");
                }
                captured.add(
                        new VehicleStructure.Cell(at, state, current.tileData()));
            } else {
                captured.add(
                        new VehicleStructure.Cell(
                                at,
                                state,
                                tile == null ? null : tile.func_189515_b(new NBTTagCompound())));
            }

            // A foot's mounting face leads back into the arm and is not followed.
            if (tipOnly || exactCore != null) {
                // tipOnly and exact-Core captures stop here without following neighbours.
                continue;
            }
            // For a foot, the mount-direction side is skipped. Arm cells, loaded open passages and
            // loaded conduits are never followed.
            boolean foot = GearAssembly.isFoot(state);
            for (EnumFacing side : EnumFacing.values()) {
                if (foot && side == arm.mountDirection()) {
                    continue;
                }
                BlockPos next = at.func_177972_a(side);
                if (physicalMember(arm, next)
                        || GearAssembly.loaded(world, next)
                                && BlockLargeProgrammableDoor.isOpenPassage(
                                        world, next, world.func_180495_p(next))
                        || GearAssembly.loaded(world, next)
                                && conduit(world, sourceView, next)) {
                    continue;
                }
                // Outside the platform volume nothing is followed. With carry load, a touching
                // non-air block there, reached from a cell off the platform, means the load
                // overhangs, and it is refused.
                if (platform != null && !volume.contains(next)) {
                    if (arm.carryLoad()
                            && !platform.contains(at)
                            && GearAssembly.loaded(world, next)
                            && !world.func_175623_d(next)
                            && VehicleScan.touches(world, at, state, side)) {
                        throw new IllegalArgumentException(
                                "Load extends beyond the selected platform or height");
                    }
                    continue;
                }
                if (VehicleScan.touches(world, at, state, side)) {
                    pending.add(next);
                }
            }
        }
        // Every platform cell must have been reached by the walk.
        if (platform != null) {
            Set<BlockPos> capturedPositions = new HashSet<>();
            for (VehicleStructure.Cell cell : captured) {
                capturedPositions.add(cell.pos);
            }
            if (!capturedPositions.containsAll(platform)) {
                throw new IllegalArgumentException("Every corner needs a connected platform surface");
            }
        }
        // Possible when every visited cell was skipped as air or an arm cell.
        if (captured.isEmpty()) {
            return null;
        }
        BlockPos origin = new BlockPos(minX, minY, minZ);
        List<VehicleStructure.Cell> normalized = new ArrayList<>();
        for (VehicleStructure.Cell cell : captured) {
            normalized.add(
                    new VehicleStructure.Cell(
                            cell.pos.func_177973_b(origin),
                            cell.state,
                            cell.hasTileData()
                                    ? VehicleTileData.translated(
                                            cell.tileData(),
                                            BlockPos.field_177992_a.func_177973_b(origin))
                                    : null));
        }
        VehicleStructure snapshot = VehicleStructure.display(normalized);
        ArmCorePayload.validate(snapshot);
        try {
            validateSyncBudget(snapshot.encode());
        } catch (IOException tooLarge) {
            throw new IllegalArgumentException("Attachment too large; reduce platform or load height", tooLarge);
        }
        // offset also removes shift, so the construction origin is relative to the unshifted tip
        // while placedOffset is where the cells really are. Example: arm at (10, 64, 10), origin
        // (9, 60, 8) and shift (0, -1, 0) give placedOffset (-1, -4, -2) and offset (-1, -3, -2).
        return new ArmPayload(
                snapshot,
                origin.func_177973_b(arm.func_174877_v()).func_177973_b(shift),
                true,
                origin.func_177973_b(arm.func_174877_v()));
    }

    /**
     * Rejects a platform whose Surface cells also hold the tip of another
     * controller that is not joined with this arm.
     */
    private static void requireJoinedSurfaceSupports(GearTileEntity arm, Set<BlockPos> platform) {
        // Skipped inside carried worlds. Each controller found next to a platform surface is
        // checked once, by identity; if any of its column tips lies in the platform, that arm
        // supports the pad without being joined.
        World world = arm.func_145831_w();
        if (world instanceof VehicleWorld) {
            return;
        }
        Set<GearTileEntity> checked = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BlockPos cell : platform) {
            if (!(world.func_180495_p(cell).func_177230_c() instanceof BlockTurntableSurface)) {
                continue;
            }
            for (EnumFacing side : EnumFacing.values()) {
                BlockPos adjacent = cell.func_177972_a(side);
                if (!GearAssembly.loaded(world, adjacent)) {
                    continue;
                }
                TileEntity tile = world.func_175625_s(adjacent);
                if (!(tile instanceof GearTileEntity)) {
                    continue;
                }
                GearTileEntity support = ((GearTileEntity) tile).loadedController();
                if (support == null || support == arm || !checked.add(support) || support.assembly() == null) {
                    continue;
                }
                for (BlockPos column : support.columns()) {
                    // A tip is the column base moved columnHeight blocks in the support's mount
                    // direction.
                    BlockPos tip =
                            support.func_174877_v()
                                    .func_177971_a(column)
                                    .func_177967_a(support.mountDirection(), support.assembly().columnHeight());
                    if (platform.contains(tip)) {
                        throw new IllegalArgumentException(
                                "Enable Join Arms with matching settings on every arm supporting this Surface pad");
                    }
                }
            }
        }
    }

    /**
     * Looks up the tile in the carried view when one is given, else in the world, and asks the
     * transfer-network compat whether it is a network component.
     */
    static boolean conduit(World world, VehicleWorld view, BlockPos at) {
        return TransferNetworkCompat.component(view == null ? world.func_175625_s(at) : view.tiles.get(at));
    }

    /** Loaded turntable surface cells attached to this controller's tip or payload. */
    static Set<BlockPos> attachedSurfaceCells(GearTileEntity arm) {
        // Seeds are the loaded placed cells of a materialized payload; nothing while a payload is
        // carried or when there is no payload and progress is not 1; otherwise the joined
        // platform, or the column tips that are surfaces.
        if (arm.func_145831_w() == null || !arm.isController()) {
            return Collections.emptySet();
        }
        ArmPayload payload = arm.payload();
        Set<BlockPos> seeds = new LinkedHashSet<>();
        if (payload != null) {
            if (!payload.materialized()) {
                return seeds;
            }
            for (BlockPos at : payload.placedCells(arm)) {
                if (GearAssembly.loaded(arm.func_145831_w(), at)) {
                    seeds.add(at);
                }
            }
        } else if (arm.progress() != 1) {
            return seeds;
        } else if (arm.joinEnabled() && arm.columns().size() > 1) {
            // A platform that cannot be formed gives an empty set instead of an error.
            try {
                seeds.addAll(JoinedArms.platform(arm));
            } catch (IllegalArgumentException unavailable) {
                return Collections.emptySet();
            }
        } else {
            for (BlockPos column : arm.columns()) {
                BlockPos tip =
                        arm.func_174877_v()
                                .func_177971_a(column)
                                .func_177967_a(arm.mountDirection(), arm.assembly().columnHeight());
                if (GearAssembly.loaded(arm.func_145831_w(), tip)
                        && arm.func_145831_w().func_180495_p(tip).func_177230_c()
                                instanceof BlockTurntableSurface) {
                    seeds.add(tip);
                }
            }
        }
        Set<BlockPos> result;
        // If layer expansion fails, the seeds alone are used; the result is then filtered to
        // loaded surface blocks.
        try {
            result = expandSurfaceLayers(arm, seeds);
        } catch (IllegalArgumentException incomplete) {
            result = seeds;
        }
        result.removeIf(
                        at ->
                                !GearAssembly.loaded(arm.func_145831_w(), at)
                                        || !(arm.func_145831_w().func_180495_p(at)
                                                .func_177230_c()
                                                instanceof BlockTurntableSurface));
        return result;
    }

    /**
     * Adds the whole surface layer of each surface seed not already covered by an earlier layer;
     * non-surface seeds stay as they are. The union may not exceed MAX_BLOCKS.
     */
    private static Set<BlockPos> expandSurfaceLayers(GearTileEntity arm, Set<BlockPos> seeds) {
        Set<BlockPos> result = new LinkedHashSet<>(seeds);
        Set<BlockPos> expanded = new HashSet<>();
        for (BlockPos seed : seeds) {
            if (expanded.contains(seed)
                    || !(arm.func_145831_w().func_180495_p(seed).func_177230_c()
                            instanceof BlockTurntableSurface)) {
                continue;
            }
            Set<BlockPos> layer = surfaceLayer(arm, seed);
            expanded.addAll(layer);
            result.addAll(layer);
            if (result.size() > MAX_BLOCKS) {
                throw new IllegalArgumentException(
                        "Connected surface layer exceeds the arm attachment limit");
            }
        }
        return result;
    }

    /**
     * Flood fill from tip over loaded surface blocks with the same facing, moving only along the
     * two axes across that facing, so a layer is one flat sheet. Example: with facing up, the walk
     * steps north, south, east and west but never up or down. A non-surface tip gives an immutable
     * singleton of itself.
     */
    private static Set<BlockPos> surfaceLayer(GearTileEntity arm, BlockPos tip) {
        World world = arm.func_145831_w();
        if (!(world.func_180495_p(tip).func_177230_c() instanceof BlockTurntableSurface)) {
            return Collections.singleton(tip);
        }
        Set<BlockPos> layer = new LinkedHashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        pending.add(tip);
        EnumFacing facing =
                world.func_180495_p(tip).func_177229_b(BlockTurntableSurface.FACING);
        while (!pending.isEmpty()) {
            BlockPos at = pending.removeFirst();
            if (layer.contains(at)) {
                continue;
            }
            if (!GearAssembly.loaded(world, at)) {
                throw new IllegalArgumentException("Load the complete surface layer first");
            }
            if (!(world.func_180495_p(at).func_177230_c() instanceof BlockTurntableSurface)
                    || world.func_180495_p(at).func_177229_b(BlockTurntableSurface.FACING) != facing) {
                continue;
            }
            // Count and distance from the tip are both capped, and distances use >= MAX_SPAN.
            if (layer.size() >= MAX_BLOCKS
                    || Math.abs(at.func_177958_n() - tip.func_177958_n()) >= MAX_SPAN
                    || Math.abs(at.func_177956_o() - tip.func_177956_o()) >= MAX_SPAN
                    || Math.abs(at.func_177952_p() - tip.func_177952_p()) >= MAX_SPAN) {
                throw new IllegalArgumentException(
                        "Connected surface layer exceeds the arm attachment limit");
            }
            layer.add(at);
            for (EnumFacing side : EnumFacing.values()) {
                BlockPos next = at.func_177972_a(side);
                if (side.func_176740_k() != facing.func_176740_k() && !layer.contains(next)) {
                    pending.add(next);
                }
            }
        }
        return layer;
    }

    /**
     * An arm cell counts as physical only when no stored section occupies it.
     */
    private static boolean physicalMember(GearTileEntity arm, BlockPos at) {
        return arm.members().contains(at)
                && (arm.storedSections == null
                        || arm.storedSections.at(at.func_177973_b(arm.func_174877_v())) == null);
    }

    /**
     * World positions of all placed cells, rooted at the current arm position.
     */
    public Set<BlockPos> placedCells(GearTileEntity arm) {
        Set<BlockPos> result = new HashSet<>();
        for (VehicleStructure.Cell cell : placed().cells) {
            result.add(arm.func_174877_v().func_177971_a(placedOffset).func_177971_a(cell.pos));
        }
        return result;
    }

    public ArmPayload capturedCopy() {
        // A carried copy that shares the same blocks; refused while the journal holds cells.
        if (hasOwnershipJournal()) {
            throw new IllegalArgumentException(
                    "Reconcile original attachment cells before moving this snapshot");
        }
        return preserveAlignment(
                new ArmPayload(blocks, offset, false, placedOffset));
    }

    private static void failure(String stage, BlockPos at) {
        // Injection runs only when both an injector and the system property are present; otherwise
        // this does nothing.
        if (failureInjector != null && System.getProperty("evmevel.reprolab") != null) {
            failureInjector.check(stage, at);
        }
    }

    /** Re-reads placed cells from a source structure rooted at the arm's position. */
    public ArmPayload snapshotPlaced(GearTileEntity arm, VehicleStructure source) {
        return snapshotPlaced(arm.func_174877_v(), source);
    }

    /** Re-reads placed cells from a source structure rooted at the given controller position. */
    public ArmPayload snapshotPlaced(BlockPos root, VehicleStructure source) {
        // Carried payloads are returned unchanged. For materialized ones, source is probed at each
        // placed cell, and a missing, liquid or air cell throws.
        if (!materialized) {
            return this;
        }
        if (hasOwnershipJournal()) {
            throw new IllegalArgumentException("Attachment recovery pending");
        }
        BlockPos origin = root.func_177971_a(placedOffset);
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        boolean unchanged = true;
        for (int i = 0; i < blocks.cells.size(); i++) {
            VehicleStructure.Cell before = placed().cells.get(i);
            probe.func_181079_c(
                    origin.func_177958_n() + before.pos.func_177958_n(),
                    origin.func_177956_o() + before.pos.func_177956_o(),
                    origin.func_177952_p() + before.pos.func_177952_p());
            VehicleStructure.Cell current = source.at(probe);
            if (current == null
                    || current.state.func_185904_a().func_76224_d()
                    || current.state.func_185904_a() == Material.field_151579_a) {
                throw new IllegalArgumentException("Native attachment snapshot unavailable");
            }
            // Fast path: when every state is identical and no cell on either side has tile data,
            // this payload is returned as is.
            if (current.state != before.state
                    || current.hasTileData()
                    || before.hasTileData()
                    || blocks.cells.get(i).hasTileData()) {
                unchanged = false;
                break;
            }
        }
        if (unchanged) {
            return this;
        }
        List<VehicleStructure.Cell> original = new ArrayList<>();
        List<VehicleStructure.Cell> nativeRows =
                new ArrayList<>();
        for (int i = 0; i < blocks.cells.size(); i++) {
            VehicleStructure.Cell old = blocks.cells.get(i);
            VehicleStructure.Cell placed = this.placed().cells.get(i);
            BlockPos at = placedCellPosition(root, i);
            VehicleStructure.Cell current =
                    source.at(at);
            // A Coupler may change its lock in place, so the expected and construction states take
            // LOCKED from the current state.
            IBlockState expected = placed.state;
            if (current != null
                    && expected.func_177230_c() instanceof BlockCoupler
                    && current.state.func_177230_c() == expected.func_177230_c()) {
                expected = expected.func_177226_a(
                        BlockCoupler.LOCKED, current.state.func_177229_b(BlockCoupler.LOCKED));
            }
            // Rotated placements require the exact expected state and the same tile presence.
            // Unrotated ones accept any non-liquid, non-air state and adopt it as the construction
            // state.
            if (current == null
                    || placedBlocks != null
                            && (current.state != expected
                                    || current.hasTileData() != old.hasTileData())
                    || current.state.func_185904_a().func_76224_d()
                    || current.state.func_185904_a() == Material.field_151579_a) {
                throw new IllegalArgumentException(
                        "Native attachment snapshot changed orientation or ownership");
            }
            IBlockState originalState =
                    placedBlocks == null ? current.state : old.state;
            if (originalState.func_177230_c() instanceof BlockCoupler) {
                originalState =
                        originalState.func_177226_a(
                                BlockCoupler.LOCKED,
                                current.state.func_177229_b(BlockCoupler.LOCKED));
            }
            NBTTagCompound data = current.tileData();
            // With a basis, tile data of feet, typed Core cells and, under versioned frames,
            // Couplers is mapped back through the inverse basis; other data is used as read.
            NBTTagCompound restored =
                    gridTileBasis != null
                                    && (ArmLooseGearData.foot(current.state)
                                            || ArmCorePayload.typed(current)
                                            || couplerFrames
                                                    && current.state
                                                            .func_177230_c()
                                                            instanceof BlockCoupler)
                            ? ArmGridTiles.data(
                                    current, ArmLooseGearData.inverse(gridTileBasis))
                            : data;
            // Stored coordinates are shifted by old.pos minus at, from world to construction-local
            // positions; placed rows use placed.pos minus at.
            original.add(
                    new VehicleStructure.Cell(
                            old.pos,
                            originalState,
                            restored == null
                                    ? null
                                    : VehicleTileData.translated(
                                            restored, old.pos.func_177973_b(at))));
            if (placedBlocks != null) {
                nativeRows.add(new VehicleStructure.Cell(
                        placed.pos, current.state,
                        data == null ? null
                                : VehicleTileData.translated(
                                        data, placed.pos.func_177973_b(at))));
            }
        }
        ArmPayload next =
                preserveAlignment(
                        new ArmPayload(
                                VehicleStructure.display(original), offset, true, placedOffset));
        if (placedBlocks != null) {
            next.placedBlocks = VehicleStructure.display(nativeRows);
        }
        return next;
    }

    /** Re-reads changed placed cells from the world into the carried snapshot. */
    public ArmPayload refreshPlaced(GearTileEntity arm, EntityPlayerMP actor) {
        // A pending journal throws, and carried payloads need no refresh.
        if (hasOwnershipJournal()) {
            throw new IllegalArgumentException("Original attachment cells need recovery");
        }
        if (!materialized) {
            return this;
        }
        // Rotated placements are refreshed only when unchanged, returning this, or when they hold
        // a Core turned by yaw; anything else must be restored first.
        if (placedBlocks != null) {
            if (matchesPlaced(arm)) {
                return this;
            }
            if (ArmCorePayload.contains(blocks)
                    && ArmCorePayload.yaw(gridTileBasis)) {
                return refreshCorePlaced(arm, actor);
            }
            throw new IllegalArgumentException(
                    "Restore the rotated attachment before replacing its blocks");
        }
        // Unrotated: every cell is re-read from the world with the same support, permission and
        // tile checks as discovery, and tile data is shifted to cell-local coordinates.
        World world = arm.func_145831_w();
        BlockPos origin = arm.func_174877_v().func_177971_a(placedOffset);
        List<VehicleStructure.Cell> refreshed = new ArrayList<>();
        for (VehicleStructure.Cell old : blocks.cells) {
            BlockPos at = origin.func_177971_a(old.pos);
            if (!GearAssembly.loaded(world, at)) {
                throw new IllegalArgumentException("Load every attachment cell before moving it");
            }
            IBlockState state = world.func_180495_p(at);
            if (state.func_177230_c().isAir(state, world, at)
                    || state.func_185904_a().func_76224_d()
                    || state.func_185887_b(world, at) < 0.0f) {
                throw new IllegalArgumentException(
                        "Restore the complete attachment before moving it");
            }
            if (!(world instanceof VehicleWorld)) {
                if (actor == null) {
                    throw new IllegalArgumentException(
                            "Use the Configurizer before moving the changed attachment");
                }
                VehicleService.permission(actor, at);
                if (ProtectionProbe.refused(
                        new BlockEvent.BreakEvent(world, at, state, actor))) {
                    throw new IllegalArgumentException(
                            "A protection rule prevented moving the changed attachment");
                }
            }
            TileEntity tile = world.func_175625_s(at);
            if (state.func_177230_c().hasTileEntity(state) && tile == null
                    || tile instanceof TileEntityPiston) {
                throw new IllegalArgumentException(
                        "Attachment tile is unavailable or moving");
            }
            refreshed.add(
                    new VehicleStructure.Cell(
                            old.pos,
                            state,
                            tile == null
                                    ? null
                                    : VehicleTileData.translated(
                                            tile.func_189515_b(new NBTTagCompound()),
                                            BlockPos.field_177992_a.func_177973_b(origin))));
        }
        return preserveAlignment(
                new ArmPayload(
                        VehicleStructure.display(refreshed), offset, true, placedOffset));
    }

    /**
     * Re-reads every placed Core cell from the world, lets ArmCorePayload derive matching
     * construction and placed structures under the basis, and checks the construction size budget
     * before returning a materialized payload with both.
     */
    private ArmPayload refreshCorePlaced(GearTileEntity arm, EntityPlayerMP actor) {
        World world = arm.func_145831_w();
        BlockPos origin = arm.func_174877_v().func_177971_a(placedOffset);
        List<VehicleStructure.Cell> nativeRows = new ArrayList<>();
        for (VehicleStructure.Cell before : placedBlocks.cells) {
            BlockPos at = origin.func_177971_a(before.pos);
            if (!GearAssembly.loaded(world, at)) {
                throw new IllegalArgumentException("Load every Core cell before moving it");
            }
            IBlockState state = world.func_180495_p(at);
            if (state.func_177230_c().isAir(state, world, at)
                    || state.func_185904_a().func_76224_d()
                    || state.func_185887_b(world, at) < 0.0f) {
                throw new IllegalArgumentException(
                        "Restore the complete Core attachment before moving it");
            }
            if (!(world instanceof VehicleWorld)) {
                if (actor == null) {
                    throw new IllegalArgumentException(
                            "Use the Configurizer before moving the changed Core");
                }
                VehicleService.permission(actor, at);
                if (ProtectionProbe.refused(
                        new BlockEvent.BreakEvent(world, at, state, actor))) {
                    throw new IllegalArgumentException(
                            "A protection rule prevented moving the changed Core");
                }
            }
            TileEntity tile = world.func_175625_s(at);
            if (state.func_177230_c().hasTileEntity(state) && tile == null
                    || tile instanceof TileEntityPiston
                    || tile != null
                            && (tile.func_145837_r()
                                    || tile.func_145831_w() != world
                                    || !tile.func_174877_v().equals(at))) {
                throw new IllegalArgumentException(
                        "Core block data is unavailable or moving");
            }
            nativeRows.add(
                    new VehicleStructure.Cell(
                            before.pos,
                            state,
                            tile == null
                                    ? null
                                    : VehicleTileData.translated(
                                            tile.func_189515_b(new NBTTagCompound()),
                                            BlockPos.field_177992_a.func_177973_b(origin))));
        }
        VehicleStructure[] refreshed =
                ArmCorePayload.refreshed(
                        blocks,
                        placedBlocks,
                        VehicleStructure.display(nativeRows),
                        gridTileBasis);
        try {
            validateSyncBudget(refreshed[0].encode());
        } catch (IOException tooLarge) {
            throw new IllegalArgumentException("Core attachment data is too large", tooLarge);
        }
        ArmPayload next = preserveAlignment(
                new ArmPayload(refreshed[0], offset, true, placedOffset));
        next.placedBlocks = refreshed[1];
        return next;
    }

    public boolean matchesPlaced(GearTileEntity arm) {
        // Only a materialized payload can match; the comparison uses placed() at its world origin.
        return materialized && placed().matches(arm.func_145831_w(), arm.func_174877_v().func_177971_a(placedOffset));
    }

    /** Drops cells whose placed positions became air, once every placed position is loaded. */
    public ArmPayload pruneRemoved(GearTileEntity arm) {
        // Nothing changes unless every placed position is loaded, so unloaded chunks cannot look
        // like removal.
        if (!materialized || hasOwnershipJournal()) {
            return this;
        }
        World world = arm.func_145831_w();
        BlockPos origin = arm.func_174877_v().func_177971_a(placedOffset);
        for (VehicleStructure.Cell cell : placed().cells) {
            if (!GearAssembly.loaded(world, origin.func_177971_a(cell.pos))) {
                return this;
            }
        }
        List<VehicleStructure.Cell> retained = new ArrayList<>();
        List<VehicleStructure.Cell> positions = new ArrayList<>();
        // Cells whose placed position is air are dropped from both lists by index. If all are kept
        // this is returned; if none are kept the result is null.
        for (int i = 0; i < blocks.cells.size(); i++) {
            if (!world.func_175623_d(origin.func_177971_a(placed().cells.get(i).pos))) {
                retained.add(blocks.cells.get(i));
                positions.add(placed().cells.get(i));
            }
        }
        if (retained.size() == blocks.cells.size()) {
            return this;
        }
        if (retained.isEmpty()) {
            return null;
        }
        ArmPayload next = preserveAlignment(
                new ArmPayload(
                        VehicleStructure.display(retained), offset, true, placedOffset));
        if (placedBlocks != null) {
            next.placedBlocks = VehicleStructure.display(positions);
        }
        return next;
    }

    /** Removes the placed attachment from the world, rolling back on failure. */
    public boolean detach(GearTileEntity arm) {
        // Runs inside an authorization scope; a failure marks the transaction failed and is
        // rethrown.
        try (ArmTransactions.Scope scope = ArmTransactions.authorizing(arm)) {
            return detachAuthorized(arm);
        } catch (RuntimeException | LinkageError failure) {
            ArmTransactions.failed(arm);
            throw failure;
        }
    }

    /**
     * Clears the placed cells from the world. Returns false when a journal is pending or the
     * transaction is not ready, and true when already carried or after clearing.
     */
    private boolean detachAuthorized(GearTileEntity arm) {
        if (hasOwnershipJournal()) {
            return false;
        }
        if (!materialized) {
            return true;
        }
        World world = arm.func_145831_w();
        BlockPos origin = arm.func_174877_v().func_177971_a(placedOffset);
        // The world must still match the snapshot exactly before anything is cleared.
        if (!matchesPlaced(arm)) {
            throw new IllegalArgumentException(
                    "The arm attachment changed; return to its construction pose before replacing it");
        }
        EntityPlayerMP authorizer = WorldActionAuthorization.actor(arm);
        for (VehicleStructure.Cell cell : placed().cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            VehicleService.permission(authorizer, at);
            if (ProtectionProbe.refused(
                    new BlockEvent.BreakEvent(world, at, world.func_180495_p(at), authorizer))) {
                throw new IllegalArgumentException("A protection rule prevented moving the attachment");
            }
        }
        // Rollback tiles are built before the world is touched, so a cell whose data cannot be
        // restored aborts early.
        java.util.Map<VehicleStructure.Cell, TileEntity> rollback =
                prepareTiles(world, origin, placed());
        MovingBlockSupport.validate(blocks, view(arm));
        ArmStoredSections stored = arm.storedSections;
        Map<BlockPos, TileEntity> sections = ArmStoredSections.prepare(arm, placedCells(arm));
        Set<BlockPos> changed = placedCells(arm);
        changed.addAll(sections.keySet());
        // If the transaction cannot start yet, the arm waits on the journal and nothing is
        // cleared.
        if (!ArmTransactions.ready(arm, "detach", changed)) {
            arm.awaitPayloadJournal();
            return false;
        }
        List<VehicleStructure.Cell> removed = new ArrayList<>();
        try {
            for (VehicleStructure.Cell cell : placed().cells) {
                // The cell is recorded before clearing, so a cell that fails part way is still
                // reinstalled.
                removed.add(cell);
                BlockPos at = origin.func_177971_a(cell.pos);
                retireTile(world, at);
                if (!world.func_180501_a(at, Blocks.field_150350_a.func_176223_P(), 2)
                        && !world.func_175623_d(at)) {
                    throw new IllegalArgumentException("Attachment source could not be cleared");
                }
                failure("clear", at);
            }
            // On success, stored sections take the freed cells and the payload becomes carried.
            ArmStoredSections.install(arm, stored, sections);
            arm.storedSections = null;
            materialized = false;
            ArmTransactions.applied(arm);
            return true;
        } catch (RuntimeException | LinkageError failure) {
            // Rollback: any sections already installed are cleared, then removed cells are
            // reinstalled with their prepared tiles. If all of that succeeded the payload is
            // materialized again; otherwise the cells still present are journalled and it stays
            // carried.
            ArmTransactions.failed(arm);
            materialized = false;
            boolean restored = true;
            arm.storedSections = stored;
            for (BlockPos at : sections.keySet()) {
                try {
                    retireTile(world, at);
                    world.func_180501_a(at, Blocks.field_150350_a.func_176223_P(), 2);
                } catch (RuntimeException | LinkageError rollbackFailure) {
                    restored = false;
                    failure.addSuppressed(rollbackFailure);
                }
            }
            for (VehicleStructure.Cell cell : removed) {
                try {
                    install(world, origin, cell, rollback.get(cell));
                } catch (RuntimeException | LinkageError rollbackFailure) {
                    restored = false;
                    failure.addSuppressed(rollbackFailure);
                }
            }
            if (restored) {
                materialized = true;
            } else {
                journal(world, origin, placed().cells);
            }
            throw failure;
        }
    }

    /**
     * Creates one tile per tile-bearing cell, keyed by cell identity, with data moved to world
     * coordinates. Server worlds use PhysicalTileFactory, others create tiles without a world; a
     * null tile throws.
     */
    private java.util.Map<VehicleStructure.Cell, TileEntity> prepareTiles(
            World world, BlockPos origin, VehicleStructure structure) {
        java.util.Map<VehicleStructure.Cell, TileEntity> prepared =
                new IdentityHashMap<>();
        for (VehicleStructure.Cell cell : structure.cells) {
            if (!cell.hasTileData()) {
                continue;
            }
            NBTTagCompound tag = VehicleTileData.translated(cell.tileData(), origin);
            failure("prepare-tile", origin.func_177971_a(cell.pos));
            TileEntity tile =
                    world instanceof WorldServer
                            ? PhysicalTileFactory.create((WorldServer) world, cell.state, tag)
                            : TileEntity.func_190200_a(null, tag);
            if (tile == null) {
                throw new IllegalArgumentException("Cannot restore attachment block data");
            }
            prepared.put(cell, tile);
        }
        return prepared;
    }

    /**
     * Notifies the compat hooks and clears any detached inventory before the tile is removed.
     */
    private static void retireTile(World world, BlockPos at) {
        TileEntity tile = world.func_175625_s(at);
        RFToolsCompat.lifted(world, at, tile);
        VehicleForeignCompat.clearDetachedInventory(tile);
        world.func_175713_t(at);
    }

    /**
     * Sets the state only when it differs, with flag 2, then replaces any tile with the prepared
     * one and confirms that the world now holds that exact object.
     */
    private static void install(
            World world, BlockPos origin, VehicleStructure.Cell cell, TileEntity prepared) {
        BlockPos at = origin.func_177971_a(cell.pos);
        if (world.func_180495_p(at) != cell.state
                && !world.func_180501_a(at, cell.state, 2)) {
            throw new IllegalArgumentException("Attachment target could not be installed");
        }
        if (cell.hasTileData()) {
            if (prepared == null) {
                throw new IllegalArgumentException("Attachment tile was not prepared");
            }
            retireTile(world, at);
            prepared.func_145834_a(world);
            prepared.func_145829_t();
            world.func_175690_a(at, prepared);
            if (world.func_175625_s(at) != prepared) {
                throw new IllegalArgumentException("Attachment tile installation failed");
            }
            RFToolsCompat.placed(world, at);
        }
        failure("install", at);
    }

    /** Places the carried attachment into the world at the given progress. */
    public boolean restore(GearTileEntity arm, double progress) {
        // Same scope and failure handling as detach.
        try (ArmTransactions.Scope scope = ArmTransactions.authorizing(arm)) {
            return restoreAuthorized(arm, progress);
        } catch (RuntimeException | LinkageError failure) {
            ArmTransactions.failed(arm);
            throw failure;
        }
    }

    /**
     * Places the carried cells at a pose. Returns false without changes when journalled, off-grid,
     * unloaded, outside the world border, blocked, or when the transaction is not ready; returns
     * true when already materialized or after installing.
     */
    private boolean restoreAuthorized(GearTileEntity arm, double progress) {
        if (hasOwnershipJournal()) {
            return false;
        }
        if (materialized) {
            return true;
        }
        GearMotion.Pose pose = arm.pose(progress);
        VehicleStructure destination = blocks;
        BlockPos target;
        int[] placementBasis = null;
        // Any non-zero angle outside ROTATE_LEVEL needs a rotated placement; otherwise the
        // displacement of the origin must be whole.
        if (Math.abs(pose.angleDegrees()) > 1.0E-8 && pose.mode() != GearMotion.Mode.ROTATE_LEVEL) {
            Placement placement = rotatedPlacement(arm, progress);
            if (placement == null) {
                return false;
            }
            destination = placement.blocks;
            target = placement.origin;
            placementBasis = placement.basis;
        } else {
            // Example: offset (1, -5, 0) and a transformed origin at (3, -2, 0) give displacement
            // (2, 3, 0) and target (3, -2, 0).
            Vec3d displacement = transform(arm, progress, 0, 0, 0).func_178788_d(new Vec3d(offset));
            if (Math.abs(displacement.field_72450_a - Math.rint(displacement.field_72450_a)) > 1.0E-8
                    || Math.abs(displacement.field_72448_b - Math.rint(displacement.field_72448_b)) > 1.0E-8
                    || Math.abs(displacement.field_72449_c - Math.rint(displacement.field_72449_c)) > 1.0E-8) {
                return false;
            }
            target = offset.func_177963_a(Math.round(displacement.field_72450_a), Math.round(displacement.field_72448_b), Math.round(displacement.field_72449_c));
        }
        World world = arm.func_145831_w();
        BlockPos origin = arm.func_174877_v().func_177971_a(target);
        List<BlockPos> displaced = new ArrayList<>();
        for (VehicleStructure.Cell cell : destination.cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            // Every destination cell must be loaded and inside the world border.
            if (!GearAssembly.loaded(world, at)
                    || !world.func_175723_af().func_177746_a(at)) {
                return false;
            }
            // An occupied cell is accepted only if no sections are stored yet and it can be stored
            // as an arm section.
            if (!world.func_175623_d(at)) {
                if (arm.storedSections == null && ArmStoredSections.canStore(arm, at)) {
                    displaced.add(at);
                } else {
                    return false;
                }
            }
        }
        // Sections are captured before any change so that rollback can put them back.
        ArmStoredSections stored = ArmStoredSections.capture(arm, displaced);
        Map<BlockPos, TileEntity> originalSections = new LinkedHashMap<>();
        for (BlockPos at : displaced) {
            originalSections.put(at, world.func_175625_s(at));
        }
        EntityPlayerMP authorizer = WorldActionAuthorization.actor(arm);
        for (VehicleStructure.Cell cell : destination.cells) {
            VehicleService.permission(authorizer, origin.func_177971_a(cell.pos));
        }
        Map<VehicleStructure.Cell, TileEntity> prepared = prepareTiles(world, origin, destination);
        // Movement support is validated against the carried view before the transaction starts.
        MovingBlockSupport.validate(blocks, view(arm));
        List<BlockPos> targets = new ArrayList<>();
        for (VehicleStructure.Cell cell : destination.cells) {
            targets.add(origin.func_177971_a(cell.pos));
        }
        if (!ArmTransactions.ready(arm, "restore", targets)) {
            return false;
        }
        // Placement fields are switched before installing, so placed() and journal keys describe
        // the destination; the old values are kept for a clean rollback.
        VehicleStructure previousPlaced = placedBlocks;
        int[] previousBasis = gridTileBasis;
        boolean previousFrames = couplerFrames;
        placedBlocks = destination == blocks ? null : destination;
        gridTileBasis = placementBasis;
        // Freshly placed cells use the versioned Coupler frame mapping.
        couplerFrames = true;
        arm.storedSections = stored;
        List<VehicleStructure.Cell> installed = new ArrayList<>();
        try {
            // The render transfer is published before cells go in and completed only after all of
            // them succeed.
            ArmCoreRenderTransfer.publishing(
                    arm, this, origin, destination, prepared);
            for (VehicleStructure.Cell cell : destination.cells) {
                installed.add(cell);
                BlockPos at = origin.func_177971_a(cell.pos);
                // A displaced section's tile is retired first.
                if (originalSections.containsKey(at)) {
                    retireTile(world, at);
                }
                install(world, origin, cell, prepared.get(cell));
            }
        } catch (RuntimeException | LinkageError failure) {
            // Rollback: installed cells are cleared, sections are reinstalled, and cells that
            // remain are journalled; the placement fields revert only when nothing was journalled.
            ArmTransactions.failed(arm);
            for (VehicleStructure.Cell cell : installed) {
                try {
                    BlockPos at = origin.func_177971_a(cell.pos);
                    failure("restore-cleanup", at);
                    retireTile(world, at);
                    if (!world.func_180501_a(
                                    at,
                                    Blocks.field_150350_a.func_176223_P(),
                                    2)
                            && !world.func_175623_d(at)) {
                        failure.addSuppressed(new IllegalStateException(
                                "Attachment rollback blocked"));
                    }
                } catch (RuntimeException | LinkageError rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            try {
                ArmStoredSections.install(arm, stored, originalSections);
                arm.storedSections = null;
            } catch (RuntimeException | LinkageError rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
            journal(world, origin, installed);
            if (!hasOwnershipJournal()) {
                placedBlocks = previousPlaced;
                gridTileBasis = previousBasis;
                couplerFrames = previousFrames;
            }
            throw failure;
        }
        ArmCoreRenderTransfer.published(arm);
        // Server worlds record the placed cells against the authorizing player's id.
        if (world instanceof WorldServer) {
            WorldActionAuthorization.installed(
                    (WorldServer) world, destination, origin, authorizer.func_110124_au());
        }
        // placedOffset and materialized change only here, after every cell is installed.
        placedOffset = target;
        materialized = true;
        ArmTransactions.applied(arm);
        return true;
    }

    /**
     * Rotated placement result: cells normalized to their minimum corner, that corner relative to
     * the controller, and a basis only for typed placements.
     */
    private static final class Placement {
        final VehicleStructure blocks;

        final BlockPos origin;
        final int[] basis;

        Placement(VehicleStructure blocks, BlockPos origin) {
            this(blocks, origin, null);
        }

        Placement(VehicleStructure blocks, BlockPos origin, int[] basis) {
            this.blocks = blocks;
            this.origin = origin;
            this.basis = basis;
        }
    }

    /** Maps the attachment onto the grid for a rotated pose, or null when it cannot be aligned. */
    private Placement rotatedPlacement(GearTileEntity arm, double progress) {
        // Typed path: if any cell has tile data, every such cell must be a Coupler, an admitted
        // loose gear or a typed Core cell, and the whole payload goes through gridPlacement.
        boolean typed = false;
        for (VehicleStructure.Cell cell : blocks.cells) {
            if (cell.hasTileData()) {
                if (!(cell.state.func_177230_c() instanceof BlockCoupler)
                        && !ArmLooseGearData.admitted(cell)
                        && !ArmCorePayload.typed(cell)) {
                    return null;
                }
                typed = true;
            }
        }
        if (typed) {
            ArmGridPlacement mapped = gridPlacement(arm, progress);
            if (mapped == null) {
                return null;
            }
            int x = Integer.MAX_VALUE;
            int y = Integer.MAX_VALUE;
            int z = Integer.MAX_VALUE;
            for (VehicleStructure.Cell cell : mapped.cells) {
                x = Math.min(x, cell.pos.func_177958_n());
                y = Math.min(y, cell.pos.func_177956_o());
                z = Math.min(z, cell.pos.func_177952_p());
            }
            BlockPos origin = new BlockPos(x, y, z);
            List<VehicleStructure.Cell> normalized =
                    new ArrayList<>();
            for (VehicleStructure.Cell cell : mapped.cells) {
                normalized.add(
                        new VehicleStructure.Cell(
                                cell.pos.func_177973_b(origin),
                                cell.state,
                                cell.hasTileData()
                                        ? VehicleTileData.translated(
                                                cell.tileData(),
                                                BlockPos.field_177992_a.func_177973_b(origin))
                                        : null));
            }
            return new Placement(
                    VehicleStructure.display(normalized),
                    origin.func_177973_b(arm.func_174877_v()),
                    gridMapping(arm, progress).basis());
        }
        // Untyped path: each axis image must have L1 length 1 within 1.0E-8.
        Vec3d zero = transform(arm, progress, 0, 0, 0);
        Vec3d[] axes = {
            transform(arm, progress, 1, 0, 0).func_178788_d(zero),
            transform(arm, progress, 0, 1, 0).func_178788_d(zero),
            transform(arm, progress, 0, 0, 1).func_178788_d(zero)
        };
        for (Vec3d axis : axes) {
            if (Math.abs(
                            Math.abs(axis.field_72450_a)
                                    + Math.abs(axis.field_72448_b)
                                    + Math.abs(axis.field_72449_c)
                                    - 1)
                    > 1.0E-8) {
                return null;
            }
        }
        List<VehicleStructure.Cell> transformed = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        for (VehicleStructure.Cell cell : blocks.cells) {
            // Any cell that has tile data or fails this state test, or whose state cannot be
            // rotated, cancels the placement.
            if (cell.hasTileData() || !cell.state.func_185917_h()) {
                return null;
            }
            IBlockState state = cell.state;
            state = rotateState(state, axes);
            if (state == null) {
                return null;
            }
            double x = Double.POSITIVE_INFINITY;
            double y = x;
            double z = x;
            // The minimum transformed corner of the unit cube must land on the grid.
            for (int corner = 0; corner < 8; corner++) {
                // Corner bits select +1 per axis: corner 5 (binary 101) is the cube corner at (+1,
                // 0, +1).
                Vec3d v = transform(
                        arm,
                        progress,
                        cell.pos.func_177958_n() + (corner & 1),
                        cell.pos.func_177956_o() + ((corner >> 1) & 1),
                        cell.pos.func_177952_p() + ((corner >> 2) & 1));
                x = Math.min(x, v.field_72450_a);
                y = Math.min(y, v.field_72448_b);
                z = Math.min(z, v.field_72449_c);
            }
            if (Math.abs(x - Math.rint(x))
                            + Math.abs(y - Math.rint(y))
                            + Math.abs(z - Math.rint(z))
                    > 1.0E-8) {
                return null;
            }
            BlockPos at = new BlockPos(Math.rint(x), Math.rint(y), Math.rint(z));
            minX = Math.min(minX, at.func_177958_n());
            minY = Math.min(minY, at.func_177956_o());
            minZ = Math.min(minZ, at.func_177952_p());
            transformed.add(new VehicleStructure.Cell(at, state, null));
        }
        // All cells are rebased to the minimum corner, and the corner becomes the placement
        // origin.
        BlockPos origin = new BlockPos(minX, minY, minZ);
        List<VehicleStructure.Cell> normalized = new ArrayList<>();
        for (VehicleStructure.Cell cell : transformed) {
            normalized.add(
                    new VehicleStructure.Cell(cell.pos.func_177973_b(origin), cell.state, null));
        }
        return new Placement(VehicleStructure.display(normalized), origin);
    }

    /**
     * Rotates a block state's facing and axis properties through axes; any other property passes
     * only if its name is in the listed set. Returns null when a value is not allowed or the state
     * does not survive a metadata round trip.
     */
    static IBlockState rotateState(IBlockState state, Vec3d[] axes) {
        for (IProperty property : state.func_177227_a()) {
            Comparable value = state.func_177229_b(property);
            Comparable next = value;
            if (value instanceof EnumFacing) {
                // The facing vector is sent through the axes as columns. Example: NORTH is (0, 0,
                // -1); with axes[2] = (1, 0, 0) the result is (-1, 0, 0), which is WEST.
                Vec3i vector = ((EnumFacing) value).func_176730_m();
                Vec3d out =
                        axes[0].func_186678_a(vector.func_177958_n())
                                .func_178787_e(axes[1].func_186678_a(
                                        vector.func_177956_o()))
                                .func_178787_e(axes[2].func_186678_a(
                                        vector.func_177952_p()));
                next = EnumFacing.func_176737_a(
                        (float) out.field_72450_a,
                        (float) out.field_72448_b,
                        (float) out.field_72449_c);
            } else if (value instanceof EnumFacing.Axis) {
                // An axis value picks the matching axis image and takes the axis of the nearest
                // facing.
                Vec3d out =
                        axes[
                                value == EnumFacing.Axis.X
                                        ? 0
                                        : value == EnumFacing.Axis.Y ? 1 : 2];
                next = EnumFacing.func_176737_a(
                                (float) out.field_72450_a,
                                (float) out.field_72448_b,
                                (float) out.field_72449_c)
                        .func_176740_k();
            } else if (!Arrays.asList(
                            "variant",
                            "type",
                            "color",
                            "decayable",
                            "check_decay",
                            "snowy",
                            "wet")
                    .contains(property.func_177701_a())) {
                return null;
            }
            if (!property.func_177700_c().contains(next)) {
                return null;
            }
            state = state.func_177226_a(property, next);
        }
        // The rotated state must come back unchanged from its metadata, so states that metadata
        // cannot encode are refused.
        if (state.func_177230_c().func_176203_a(state.func_177230_c().func_176201_c(state)) != state) {
            return null;
        }
        return state;
    }

    /**
     * Without a Core cache, snapping is always allowed; otherwise the cache decides from mode,
     * mount, direction, angles and which endpoint is being tested.
     */
    private boolean coreCanSnap(GearTileEntity arm, boolean active) {
        return coreEndpointAlignment == null
                || coreEndpointAlignment.allows(
                        arm.mode(),
                        arm.mountDirection().ordinal(),
                        arm.direction(),
                        arm.physicalStartAngle(),
                        arm.activeAngle(),
                        active);
    }

    /**
     * Raw pose transform plus up to two smooth corrections. The first pulls the progress-0
     * endpoint onto whole coordinates with weight smoothstep(1 - progress); the second does the
     * same for the progress-1 endpoint with smoothstep(progress). Each applies only with grid
     * alignment, outside ROTATE_LEVEL, for a swing arm controller, when the Core allows it and the
     * matching angle is a multiple of 90.
     */
    public Vec3d transform(GearTileEntity arm, double progress, double x, double y, double z) {
        Vec3d result = rawTransform(arm, progress, x, y, z);
        if (gridAligned && arm.mode() != GearMotion.Mode.ROTATE_LEVEL && arm.isSwingArmController()
                && coreCanSnap(arm, true) && Math.abs(arm.activeAngle() / 90.0 - Math.rint(arm.activeAngle() / 90.0)) < 1.0E-8) {
            Vec3d endpoint = rawTransform(arm, 0, 0, 0, 0);
            double blend = 1 - progress;
            // Smoothstep 3b² - 2b³: b = 1 gives 1 and b = 0.5 gives 0.5, so at progress 0 the full
            // correction applies and at progress 1 none.
            blend = blend * blend * (3 - 2 * blend);
            result = result.func_72441_c((Math.rint(endpoint.field_72450_a) - endpoint.field_72450_a) * blend, (Math.rint(endpoint.field_72448_b) - endpoint.field_72448_b) * blend, (Math.rint(endpoint.field_72449_c) - endpoint.field_72449_c) * blend);
        }
        if (gridAligned && arm.mode() != GearMotion.Mode.ROTATE_LEVEL && arm.isSwingArmController()
                && coreCanSnap(arm, false) && Math.abs(arm.physicalStartAngle() / 90.0 - Math.rint(arm.physicalStartAngle() / 90.0)) < 1.0E-8) {
            Vec3d endpoint = rawTransform(arm, 1, 0, 0, 0);
            double blend = progress * progress * (3 - 2 * progress);
            result = result.func_72441_c((Math.rint(endpoint.field_72450_a) - endpoint.field_72450_a) * blend, (Math.rint(endpoint.field_72448_b) - endpoint.field_72448_b) * blend, (Math.rint(endpoint.field_72449_c) - endpoint.field_72449_c) * blend);
        }
        return result;
    }

    private Vec3d rawTransform(GearTileEntity arm, double progress, double x, double y, double z) {
        return rawTransform(arm, arm.pose(progress), x, y, z);
    }

    /**
     * Adds offset, centres the point on its block by shifting 0.5, turns it with the inverse mount
     * direction, shifts back, moves it with the pose's foot transform, and maps it back by the
     * mount direction.
     */
    Vec3d rawTransform(GearTileEntity arm, GearMotion.Pose pose, double x, double y, double z) {
        Vec3d local = ArmOrientation.vector(inverseFace(arm.mountDirection()), x + offset.func_177958_n() - 0.5, y + offset.func_177956_o() - 0.5, z + offset.func_177952_p() - 0.5).func_72441_c(0.5, 0.5, 0.5);
        GearMotion.Vec moved = pose.transformFootVertex(local.field_72450_a, local.field_72448_b, local.field_72449_c);
        return ArmOrientation.point(arm.mountDirection(), moved.x, moved.y, moved.z);
    }

    /**
     * Swaps east with west and north with south; up and down are returned unchanged.
     */
    private static EnumFacing inverseFace(EnumFacing face) {
        switch (face) {
            case EAST:
                return EnumFacing.WEST;
            case WEST:
                return EnumFacing.EAST;
            case NORTH:
                return EnumFacing.SOUTH;
            case SOUTH:
                return EnumFacing.NORTH;
            default:
                return face;
        }
    }

    /** Collision geometry at a fixed progress only, not a swept hull. */
    public List<AxisAlignedBB> boxes(GearTileEntity arm, double progress) {
        // Each cached box's eight corners are transformed and wrapped in an axis-aligned box, then
        // moved to world coordinates by the arm position; bits 0, 1 and 2 of n select max x, y and
        // z. Materialized payloads have no carried boxes.
        if (materialized) {
            return Collections.emptyList();
        }
        List<AxisAlignedBB> boxes = new ArrayList<>();
        for (AxisAlignedBB box : localCollision(arm)) {
            double lx = Double.POSITIVE_INFINITY, ly = lx, lz = lx;
            double hx = Double.NEGATIVE_INFINITY, hy = hx, hz = hx;
            for (int n = 0; n < 8; n++) {
                Vec3d v =
                        transform(
                                arm,
                                progress,
                                (n & 1) == 0 ? box.field_72340_a : box.field_72336_d,
                                (n & 2) == 0 ? box.field_72338_b : box.field_72337_e,
                                (n & 4) == 0 ? box.field_72339_c : box.field_72334_f);
                lx = Math.min(lx, v.field_72450_a);
                ly = Math.min(ly, v.field_72448_b);
                lz = Math.min(lz, v.field_72449_c);
                hx = Math.max(hx, v.field_72450_a);
                hy = Math.max(hy, v.field_72448_b);
                hz = Math.max(hz, v.field_72449_c);
            }
            boxes.add(
                    new AxisAlignedBB(lx, ly, lz, hx, hy, hz)
                            .func_186670_a(arm.func_174877_v()));
        }
        return boxes;
    }

    /** Untranslated local point transformed at a fixed arm angle. */
    private Vec3d atAngle(GearTileEntity arm, double angle, double x, double y, double z) {
        // Same frame mapping as rawTransform, but at a fixed arm angle and with no snap
        // correction.
        Vec3d local = ArmOrientation.vector(inverseFace(arm.mountDirection()),
                x + offset.func_177958_n() - 0.5,
                y + offset.func_177956_o() - 0.5,
                z + offset.func_177952_p() - 0.5).func_72441_c(0.5, 0.5, 0.5);
        GearMotion.Pose pose = arm.poseAtAngle(angle);
        GearMotion.Vec moved = pose.transformFootVertex(local.field_72450_a, local.field_72448_b, local.field_72449_c);
        return ArmOrientation.point(arm.mountDirection(), moved.x, moved.y, moved.z);
    }

    /**
     * Swept bounds of one collision box in closed form. Each world coordinate
     * is a constant plus {@code A cos(t)+B sin(t)+C t}; critical points inside
     * the interval are evaluated along with its ends.
     */
    public AxisAlignedBB sweptBox(GearTileEntity arm, int index, double before, double after) {
        // Double hinges use the padded endpoint bounds instead.
        if (arm.hingeMode() == ArmHinge.Mode.DOUBLE) {
            return doubleHingeSweep(arm, index, before, after);
        }
        AxisAlignedBB box = localCollision(arm).get(index);
        // lo and hi are the pose angles at both progress values, in radians and ordered.
        double lo = Math.toRadians(Math.min(arm.pose(before).angleDegrees(), arm.pose(after).angleDegrees()));
        double hi = Math.toRadians(Math.max(arm.pose(before).angleDegrees(), arm.pose(after).angleDegrees()));
        // The snap correction is modelled as linear in angle: initial is the correction at
        // progress 1, where the angle is physicalStartAngle; delta is how much it changes by
        // progress 0; slope is delta per radian, or zero for a zero span; constant makes constant
        // + slope × base equal initial.
        Vec3d rawStart = rawTransform(arm, 1, 0, 0, 0);
        Vec3d start = transform(arm, 1, 0, 0, 0);
        Vec3d rawEnd = rawTransform(arm, 0, 0, 0, 0);
        Vec3d end = transform(arm, 0, 0, 0, 0);
        double base = Math.toRadians(arm.physicalStartAngle());
        double span = Math.toRadians(arm.activeAngle() - arm.physicalStartAngle());
        Vec3d initial = start.func_178788_d(rawStart);
        Vec3d delta = end.func_178788_d(rawEnd).func_178788_d(initial);
        Vec3d slope = span == 0 ? Vec3d.field_186680_a : delta.func_186678_a(1 / span);
        Vec3d constant = initial.func_178788_d(slope.func_186678_a(base));
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int corner = 0; corner < 8; corner++) {
            double x = (corner & 1) == 0 ? box.field_72340_a : box.field_72336_d;
            double y = (corner & 2) == 0 ? box.field_72338_b : box.field_72337_e;
            double z = (corner & 4) == 0 ? box.field_72339_c : box.field_72334_f;
            Vec3d f0 = atAngle(arm, 0, x, y, z);
            Vec3d f90 = atAngle(arm, 90, x, y, z);
            Vec3d f180 = atAngle(arm, 180, x, y, z);
            double[] zero = {f0.field_72450_a, f0.field_72448_b, f0.field_72449_c};
            double[] quarter = {f90.field_72450_a, f90.field_72448_b, f90.field_72449_c};
            double[] half = {f180.field_72450_a, f180.field_72448_b, f180.field_72449_c};
            double[] linear = {slope.field_72450_a, slope.field_72448_b, slope.field_72449_c};
            for (int axis = 0; axis < 3; axis++) {
                // Samples at 0, 90 and 180 degrees fix the sinusoid: D = (f0 + f180)/2, A = (f0 -
                // f180)/2, B = f90 - D. Example: f0 = 3, f90 = 1 and f180 = -1 give D = 1, A = 2,
                // B = 0.
                double offsetAt = (zero[axis] + half[axis]) / 2 + (axis == 0 ? constant.field_72450_a : axis == 1 ? constant.field_72448_b : constant.field_72449_c);
                double cosCoef = (zero[axis] - half[axis]) / 2;
                double sinCoef = quarter[axis] - (zero[axis] + half[axis]) / 2;
                double slopeTerm = linear[axis];
                // Both ends of the interval always count.
                for (double t : new double[] {lo, hi}) {
                    double value = cosCoef * Math.cos(t) + sinCoef * Math.sin(t) + slopeTerm * t + offsetAt;
                    min[axis] = Math.min(min[axis], value);
                    max[axis] = Math.max(max[axis], value);
                }
                // The derivative -A sin t + B cos t + C is zero where R cos(t + φ) = -C, with R =
                // hypot(A, B) and φ = atan2(A, B), so roots exist only when |C| ≤ R. Both signs
                // and shifts k from -2 to 2 are tried, and those strictly inside the interval are
                // evaluated.
                double radius = Math.hypot(cosCoef, sinCoef);
                if (radius > 1.0E-12 && Math.abs(slopeTerm) <= radius) {
                    double phase = Math.atan2(cosCoef, sinCoef);
                    double turn = Math.acos(-slopeTerm / radius);
                    for (int sign : new int[] {-1, 1}) {
                        for (int k = -2; k <= 2; k++) {
                            double t = sign * turn - phase + k * 2 * Math.PI;
                            if (t > lo && t < hi) {
                                double value = cosCoef * Math.cos(t) + sinCoef * Math.sin(t) + slopeTerm * t + offsetAt;
                                min[axis] = Math.min(min[axis], value);
                                max[axis] = Math.max(max[axis], value);
                            }
                        }
                    }
                }
            }
        }
        return new AxisAlignedBB(min[0], min[1], min[2], max[0], max[1], max[2])
                .func_186670_a(arm.func_174877_v()).func_186664_h(1.0E-4);
    }

    /** Bounds of the corners at both ends, padded by the foot curvature bound off the hinge axis. */
    private AxisAlignedBB doubleHingeSweep(GearTileEntity arm, int index, double before, double after) {
        // Bounds of the eight corners at both ends, padded by curvature × θ² / 8 on each axis
        // along which the hinge axis has no component. Example: curvature 2 and θ = 90° (about
        // 1.571 rad) give pad 2 × 2.467 / 8 ≈ 0.617.
        AxisAlignedBB box = localCollision(arm).get(index);
        GearMotion.Pose first = arm.pose(before);
        GearMotion.Pose last = arm.pose(after);
        double radians = Math.toRadians(Math.abs(first.angleDegrees() - last.angleDegrees()));
        double curvature = 0;
        double lx = Double.POSITIVE_INFINITY, ly = lx, lz = lx;
        double hx = Double.NEGATIVE_INFINITY, hy = hx, hz = hx;
        for (int n = 0; n < 8; n++) {
            double x = (n & 1) == 0 ? box.field_72340_a : box.field_72336_d;
            double y = (n & 2) == 0 ? box.field_72338_b : box.field_72337_e;
            double z = (n & 4) == 0 ? box.field_72339_c : box.field_72334_f;
            Vec3d local = ArmOrientation.vector(inverseFace(arm.mountDirection()), x + offset.func_177958_n() - 0.5, y + offset.func_177956_o() - 0.5, z + offset.func_177952_p() - 0.5).func_72441_c(0.5, 0.5, 0.5);
            // The curvature bound is taken from the first pose for each corner, and the largest is
            // kept.
            curvature = Math.max(curvature, first.footCurvatureBound(local.field_72450_a, local.field_72448_b, local.field_72449_c, arm.footMountOffset()));
            Vec3d beforePoint = transform(arm, before, x, y, z);
            Vec3d afterPoint = transform(arm, after, x, y, z);
            lx = Math.min(lx, Math.min(beforePoint.field_72450_a, afterPoint.field_72450_a));
            ly = Math.min(ly, Math.min(beforePoint.field_72448_b, afterPoint.field_72448_b));
            lz = Math.min(lz, Math.min(beforePoint.field_72449_c, afterPoint.field_72449_c));
            hx = Math.max(hx, Math.max(beforePoint.field_72450_a, afterPoint.field_72450_a));
            hy = Math.max(hy, Math.max(beforePoint.field_72448_b, afterPoint.field_72448_b));
            hz = Math.max(hz, Math.max(beforePoint.field_72449_c, afterPoint.field_72449_c));
        }
        double pad = curvature * radians * radians / 8;
        // Hinge axis from the first pose's direction, turned into world orientation by the mount
        // direction.
        Vec3d axis = ArmOrientation.vector(arm.mountDirection(), first.direction().axisX(), 0, first.direction().axisZ());
        return new AxisAlignedBB(
                        lx - (axis.field_72450_a == 0 ? pad : 0),
                        ly - (axis.field_72448_b == 0 ? pad : 0),
                        lz - (axis.field_72449_c == 0 ? pad : 0),
                        hx + (axis.field_72450_a == 0 ? pad : 0),
                        hy + (axis.field_72448_b == 0 ? pad : 0),
                        hz + (axis.field_72449_c == 0 ? pad : 0))
                .func_186670_a(arm.func_174877_v()).func_186664_h(1.0E-4);
    }

    /**
     * Quarter turns about Y; floorMod maps negative turns, so -1 acts as 3. Example: one turn
     * sends (1, 0, 2) to (-2, 0, 1).
     */
    private static BlockPos yaw(BlockPos p, int turns) {
        switch (Math.floorMod(turns, 4)) {
            case 1:
                return new BlockPos(-p.func_177952_p(), p.func_177956_o(), p.func_177958_n());
            case 2:
                return new BlockPos(-p.func_177958_n(), p.func_177956_o(), -p.func_177952_p());
            case 3:
                return new BlockPos(p.func_177952_p(), p.func_177956_o(), -p.func_177958_n());
            default:
                return p;
        }
    }

    /** Re-derives each Coupler's frame data from the matching source cell under the given basis. */
    private static VehicleStructure framedGeometry(
            VehicleStructure target, VehicleStructure source, int[] basis) {
        // For each Coupler in target, frame data derived from the source cell at the same index
        // under basis is retained into target's data; other cells are unchanged.
        List<VehicleStructure.Cell> cells = new ArrayList<>(target.cells);
        for (int i = 0; i < cells.size(); i++) {
            VehicleStructure.Cell cell = cells.get(i);
            VehicleStructure.Cell from = source.cells.get(i);
            if (cell.state.func_177230_c() instanceof BlockCoupler) {
                NBTTagCompound data = cell.tileData();
                NBTTagCompound mapped =
                        CouplerFrameData.mapped(from.state, from.tileData(), basis);
                CouplerFrameData.retain(mapped, data);
                cells.set(
                        i,
                        new VehicleStructure.Cell(
                                cell.pos,
                                cell.state,
                                data));
            }
        }
        return VehicleStructure.display(cells);
    }

    /**
     * Rotates a serialized payload by yaw quarter turns and serializes the result. Offsets are
     * yawed and shifted by the rotated position of the origin, so both stay relative to the new
     * minimum corners; placed cells, with their own bounds, and the basis turn as well. Refused
     * while a journal is pending.
     */
    public static NBTTagCompound rotate(NBTTagCompound tag, int turns, World parent) {
        ArmPayload before = read(tag);
        if (before.hasOwnershipJournal()) {
            throw new IllegalArgumentException(
                    "Reconcile attachment ownership before rotating the craft");
        }
        VehicleStructure after =
                VehicleRotation.rotate(before.blocks, new VehicleWorld(parent, before.blocks), turns);
        // zero is where the old origin cell lands after rotation within bounds with the given
        // maximum x and z; subtracting it rebases the offsets.
        BlockPos zero =
                VehicleRotation.cell(
                        BlockPos.field_177992_a,
                        (int) before.blocks.bounds.field_72336_d,
                        (int) before.blocks.bounds.field_72334_f,
                        turns);
        BlockPos placedZero = before.placedOffset;
        VehicleStructure nativeAfter = null;
        int[] basis =
                before.gridTileBasis == null
                        ? null
                        : ArmGridTiles.yawBasis(before.gridTileBasis, turns);
        boolean framed = before.couplerFrames;
        if (before.placedBlocks != null) {
            placedZero =
                    VehicleRotation.cell(
                            BlockPos.field_177992_a,
                            (int) before.placedBlocks.bounds.field_72336_d,
                            (int) before.placedBlocks.bounds.field_72334_f,
                            turns);
            nativeAfter =
                    VehicleRotation.rotate(
                            before.placedBlocks,
                            new VehicleWorld(parent, before.placedBlocks),
                            turns);
        }
        // Unversioned Coupler frames are derived once if any Coupler is present: a materialized
        // payload takes construction data from the placed cells through the inverse basis, and a
        // carried one does the reverse. The flag becomes versioned even without a basis.
        if (!framed) for (VehicleStructure.Cell cell : after.cells) {
            if (!(cell.state.func_177230_c() instanceof BlockCoupler)) continue;
            if (basis != null) {
                if (before.materialized) {
                    after = framedGeometry(after, nativeAfter, ArmLooseGearData.inverse(basis));
                } else {
                    nativeAfter = framedGeometry(nativeAfter, after, basis);
                }
            }
            framed = true;
            break;
        }
        ArmPayload result =
                before.preserveAlignment(
                        new ArmPayload(
                                after,
                                yaw(before.offset, turns).func_177973_b(zero),
                                before.materialized,
                                yaw(before.placedOffset, turns).func_177973_b(zero)));
        result.couplerFrames = framed;
        // With placed cells, placedOffset uses the placed bounds' zero rather than the
        // construction one.
        if (nativeAfter != null) {
            result.placedBlocks = nativeAfter;
            result.placedOffset = yaw(before.placedOffset, turns).func_177973_b(placedZero);
        }
        if (basis != null) {
            result.gridTileBasis = basis;
            ArmGridTiles.validate(result.blocks, result.placedBlocks, basis, framed);
        }
        return result.write();
    }

    /**
     * The retained header is copied first, so the known keys written here override any of the same
     * name. GridAligned is written only when true, matching read's false default.
     */
    public NBTTagCompound write() {
        NBTTagCompound tag = retainedHeader == null ? new NBTTagCompound() : retainedHeader.func_74737_b();
        tag.func_74782_a("Blocks", blocks.write());
        tag.func_74772_a("Offset", offset.func_177986_g());
        tag.func_74772_a("PlacedOffset", placedOffset.func_177986_g());
        tag.func_74757_a("Materialized", materialized);
        if (couplerFrames) {
            tag.func_74768_a("CouplerFrameMapping", 1);
        } else {
            tag.func_82580_o("CouplerFrameMapping");
        }
        if (gridAligned) {
            tag.func_74757_a("GridAligned", true);
        }
        if (placedBlocks != null) {
            tag.func_74782_a("PlacedBlocks", placedBlocks.write());
        }
        if (gridTileBasis != null) {
            tag.func_74768_a("GridTileMapping", 1);
            tag.func_74783_a("GridTileBasis", gridTileBasis.clone());
        }
        // Journal entries are written as compounds holding a Cell index and a packed Pos, with the
        // dimension stored beside them.
        if (hasOwnershipJournal()) {
            tag.func_74768_a("OwnershipDimension", journalDimension);
            NBTTagList list = new NBTTagList();
            for (Map.Entry<Integer, BlockPos> entry : ownershipJournal.entrySet()) {
                NBTTagCompound cell = new NBTTagCompound();
                cell.func_74768_a("Cell", entry.getKey());
                cell.func_74772_a("Pos", entry.getValue().func_177986_g());
                list.func_74742_a(cell);
            }
            tag.func_74782_a("OwnershipJournal", list);
        }
        return tag;
    }

    public static ArmPayload read(NBTTagCompound tag) {
        return read(tag, true);
    }

    /** Reads a payload without checking that its tiles can be loaded. */
    public static ArmPayload readForCouplerReceipt(NBTTagCompound tag) {
        return read(tag, false);
    }

    private static ArmPayload read(NBTTagCompound tag, boolean validateTiles) {
        // The depth is restored in finally, so a read that throws does not leave the counter
        // raised.
        int depth = READ_DEPTH.get();
        if (depth >= 8) {
            throw new IllegalArgumentException("Arm payload nesting exceeds eight snapshots");
        }
        READ_DEPTH.set(depth + 1);
        try {
            return readBounded(tag, validateTiles);
        } finally {
            READ_DEPTH.set(depth);
        }
    }

    /**
     * A present key with the wrong NBT type is refused; a missing key is allowed.
     */
    private static void headerType(NBTTagCompound tag, String key, int type) {
        if (tag.func_74764_b(key) && !tag.func_150297_b(key, type)) {
            throw new IllegalArgumentException("Invalid attachment header type: " + key);
        }
    }

    private static ArmPayload readBounded(NBTTagCompound tag, boolean validateTiles) {
        // NBT type ids used here: 1 byte, 3 int, 4 long, 9 list, 10 compound, 11 int array.
        // CouplerFrameMapping, when present, must be 1.
        headerType(tag, "CouplerFrameMapping", 3);
        if (tag.func_74764_b("CouplerFrameMapping")
                && tag.func_74762_e("CouplerFrameMapping") != 1) {
            throw new IllegalArgumentException("Unsupported Coupler frame mapping");
        }
        headerType(tag, "Materialized", 1);
        headerType(tag, "GridAligned", 1);
        headerType(tag, "Offset", 4);
        headerType(tag, "PlacedOffset", 4);
        headerType(tag, "PlacedBlocks", 10);
        headerType(tag, "OwnershipDimension", 3);
        headerType(tag, "OwnershipJournal", 9);
        // A non-empty journal list must hold compounds.
        if (tag.func_150297_b("OwnershipJournal", 9)) {
            NBTTagList entries = (NBTTagList) tag.func_74781_a("OwnershipJournal");
            if (entries.func_74745_c() > 0
                    && entries.func_150303_d() != 10) {
                throw new IllegalArgumentException(
                        "Invalid attachment journal entry type");
            }
        }
        VehicleStructure structure = VehicleStructure.readDisplay(tag.func_74775_l("Blocks"));
        // The cell list must be non-empty and hold at most MAX_BLOCKS cells.
        if (structure.cells.isEmpty() || structure.cells.size() > MAX_BLOCKS) {
            throw new IllegalArgumentException("Oversized arm payload");
        }
        // The Core layout is validated unless the payload is materialized without a journal.
        if (!tag.func_74767_n("Materialized") || tag.func_150297_b("OwnershipJournal", 9)) {
            ArmCorePayload.validate(structure);
        }
        // With validateTiles, every cell's tile data must create a tile; readForCouplerReceipt
        // skips this check.
        if (validateTiles) {
            for (VehicleStructure.Cell cell : structure.cells) {
                if (cell.hasTileData()
                        && TileEntity.func_190200_a(null, cell.tileData())
                                == null) {
                    throw new IllegalArgumentException(
                            "Attachment tile cannot be loaded; original snapshot retained");
                }
            }
        }
        BlockPos offset = BlockPos.func_177969_a(tag.func_74763_f("Offset"));
        BlockPos placed = BlockPos.func_177969_a(tag.func_74763_f("PlacedOffset"));
        // Both offsets must stay within MAX_SPAN on each axis, using long absolute values.
        for (BlockPos p : new BlockPos[] {offset, placed}) {
            if (Math.abs((long) p.func_177958_n()) > MAX_SPAN
                    || Math.abs((long) p.func_177956_o()) > MAX_SPAN
                    || Math.abs((long) p.func_177952_p()) > MAX_SPAN) {
                throw new IllegalArgumentException(
                        "Arm payload is too far from its controller");
            }
        }
        ArmPayload payload =
                new ArmPayload(structure, offset, tag.func_74767_n("Materialized"), placed);
        payload.couplerFrames = tag.func_74764_b("CouplerFrameMapping");
        // Missing journal or dimension keys read as an empty list and 0. The journal may not have
        // more entries than cells, entries may hold only Cell and Pos, indices must be in range,
        // and a duplicate index is refused through put's previous value.
        NBTTagList journal = tag.func_150295_c("OwnershipJournal", 10);
        if (journal.func_74745_c() > structure.cells.size()) {
            throw new IllegalArgumentException("Invalid attachment ownership journal");
        }
        payload.journalDimension = tag.func_74762_e("OwnershipDimension");
        for (int i = 0; i < journal.func_74745_c(); i++) {
            NBTTagCompound entry = journal.func_150305_b(i);
            for (String key : entry.func_150296_c()) {
                if (!key.equals("Cell") && !key.equals("Pos")) {
                    throw new IllegalArgumentException("Unknown attachment ownership entry field");
                }
            }
            if (!entry.func_150297_b("Cell", 3)) {
                throw new IllegalArgumentException("Invalid attachment ownership index");
            }
            int cell = entry.func_74762_e("Cell");
            if (cell < 0
                    || cell >= structure.cells.size()
                    || !entry.func_150297_b("Pos", 4)
                    || payload.ownershipJournal.put(cell, BlockPos.func_177969_a(entry.func_74763_f("Pos")))
                            != null) {
                throw new IllegalArgumentException("Invalid attachment ownership entry");
            }
        }
        // Placed cells must line up one to one with carried cells; without GridTileMapping they
        // may carry no tile data.
        if (tag.func_150297_b("PlacedBlocks", 10)) {
            payload.placedBlocks = VehicleStructure.readDisplay(tag.func_74775_l("PlacedBlocks"));
            if (payload.placedBlocks.cells.size() != structure.cells.size()) {
                throw new IllegalArgumentException("Invalid rotated attachment mapping");
            }
            // Without a tile mapping, rotated placed cells may not carry tile data.
            if (!tag.func_74764_b("GridTileMapping")) {
                for (VehicleStructure.Cell cell : payload.placedBlocks.cells) {
                    if (cell.hasTileData()) {
                        throw new IllegalArgumentException("Unsupported rotated attachment tile");
                    }
                }
            }
        }
        // Either tile-mapping key requires both keys, version 1, an int-array basis and placed
        // cells, followed by a consistency check.
        if (tag.func_74764_b("GridTileMapping") || tag.func_74764_b("GridTileBasis")) {
            if (!tag.func_150297_b("GridTileMapping", 3)
                    || tag.func_74762_e("GridTileMapping") != 1
                    || !tag.func_150297_b("GridTileBasis", 11)
                    || payload.placedBlocks == null) {
                throw new IllegalArgumentException("Invalid typed attachment mapping");
            }
            payload.gridTileBasis = tag.func_74759_k("GridTileBasis").clone();
            ArmGridTiles.validate(
                    structure,
                    payload.placedBlocks,
                    payload.gridTileBasis,
                    payload.couplerFrames);
        }
        // Couplers in both lists may hold CouplerFrameUp only with versioned frames, and each must
        // pass CouplerFrameData.up.
        for (VehicleStructure typed :
                payload.placedBlocks == null
                        ? new VehicleStructure[] {structure}
                        : new VehicleStructure[] {structure, payload.placedBlocks}) {
            for (VehicleStructure.Cell cell : typed.cells) {
                if (cell.state.func_177230_c() instanceof BlockCoupler) {
                    if (!payload.couplerFrames && cell.hasTileKey("CouplerFrameUp")) {
                        throw new IllegalArgumentException(
                                "Coupler frame requires versioned mapping");
                    }
                    CouplerFrameData.up(cell);
                }
            }
        }
        payload.gridAligned = tag.func_74767_n("GridAligned");
        // A journalled payload is always read as carried.
        if (payload.hasOwnershipJournal()) {
            payload.materialized = false;
        }
        // Every key not listed in knownHeader is copied into retainedHeader.
        for (String key : tag.func_150296_c()) {
            if (!knownHeader(key)) {
                if (payload.retainedHeader == null) {
                    payload.retainedHeader = new NBTTagCompound();
                }
                payload.retainedHeader.func_74782_a(key, tag.func_74781_a(key).func_74737_b());
            }
        }
        return payload;
    }

    /**
     * The keys that write produces; all other keys are retained as header.
     */
    private static boolean knownHeader(String key) {
        switch (key) {
            case "Blocks":
            case "Offset":
            case "PlacedOffset":
            case "Materialized":
            case "GridAligned":
            case "PlacedBlocks":
            case "GridTileMapping":
            case "GridTileBasis":
            case "CouplerFrameMapping":
            case "OwnershipDimension":
            case "OwnershipJournal":
                return true;
            default:
                return false;
        }
    }

    /**
     * Hook that receives a stage name and a position from failure.
     */
    interface FailureInjector {
        void check(String stage, BlockPos at);
    }
}
