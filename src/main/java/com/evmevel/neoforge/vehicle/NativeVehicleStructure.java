/*
 * Checks a controller-relative snapshot of vehicle cells before assembly, decides which block
 * states and block entities may be carried, and maps cells to world positions with a quarter-turn
 * rotation. validate makes one pass that checks bounds, duplicates, supported states, tile size
 * and tile coordinates, then a second pass over the finished position map that checks multi-block
 * completeness, door floors and mounts. It then hands off to the other vehicle validators and a
 * connectivity walk from the origin, where the controller must sit. translate maps each cell
 * through rotation and anchor, then rewrites the tile's coordinates and direction-bearing tags so
 * the tile data agrees with the rotated state.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.NativeMountedSwitchBlock;
import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.apu.NativeApuBlock;
import com.evmevel.neoforge.apu.NativeApuEntity;
import com.evmevel.neoforge.builders.NativeBuilderCoreBlock;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeBuilderPartBlock;
import com.evmevel.neoforge.builders.NativeBuilderPartEntity;
import com.evmevel.neoforge.builders.NativeBuilderTransfer;
import com.evmevel.neoforge.builders.NativeDriveDesign;
import com.evmevel.neoforge.canopy.NativeCanopyBlock;
import com.evmevel.neoforge.canopy.NativeCanopyEntity;
import com.evmevel.neoforge.compat.NativeIndustrialRenewal;
import com.evmevel.neoforge.compat.NativeOptionalBuildingMaterials;
import com.evmevel.neoforge.coupler.NativeCouplerBlock;
import com.evmevel.neoforge.coupler.NativeCouplerEntity;
import com.evmevel.neoforge.credentials.NativeCredentialReaderBlock;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.neoforge.gear.NativeCarriedArmOwnership;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.glass.NativeGlassDisplay;
import com.evmevel.neoforge.landing.NativeSideWheel;
import com.evmevel.neoforge.navigation.observer.NativeObserverCoreBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverEntity;
import com.evmevel.neoforge.navigation.observer.NativeObserverPartBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverPartEntity;
import com.evmevel.neoforge.ports.NativePortBlock;
import com.evmevel.neoforge.ports.NativeResourcePortEntity;
import com.evmevel.neoforge.propulsion.NativePropulsionBlock;
import com.evmevel.neoforge.propulsion.NativePropulsionEntity;
import com.evmevel.neoforge.rack.NativeRackEntity;
import com.evmevel.neoforge.ramp.NativeRampBlock;
import com.evmevel.neoforge.redstone.NativeTransmissionMigration;
import com.evmevel.neoforge.reservoir.NativeBufferEntity;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenOwnership;
import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.neoforge.storage.NativeStorageEntity;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.neoforge.transfer.NativeVanillaGlass;
import com.evmevel.neoforge.transfer.NativeVanillaStorage;
import com.evmevel.vehicle.VehicleHullLimits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HangingSignBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class NativeVehicleStructure {
    /**
     * Cells more than 63 blocks from the controller on any axis fail within before the tighter
     * span check runs.
     */
    static final int RADIUS = 63;
    /**
     * validate reads cells(), bytes() and tileBytes() from these limits, and translate builds
     * every snapshot and cell with them.
     */
    public static final NativeTransferSnapshot.Limits LIMITS = new NativeTransferSnapshot.Limits(
        32_768, 131_072, 4 * 1024 * 1024, 48 * 1024 * 1024, true);

    /**
     * Throws IllegalArgumentException with a player-facing message at the first failing check and
     * returns normally only when every check passes; positions in the snapshot are relative to the
     * controller at BlockPos.ZERO.
     */
    public static void validate(NativeTransferSnapshot snapshot, BlockPos pilot, Direction facing,
            HolderLookup.Provider registries) {
        // The heading must be horizontal, and oversized snapshots are rejected before any cell is
        // read.
        if (snapshot == null || pilot == null || facing == null || !facing.getAxis().isHorizontal()
                || snapshot.cells().size() > LIMITS.cells() || snapshot.decodedBytes > LIMITS.bytes()) {
            throw new IllegalArgumentException("Invalid vehicle hull");
        }
        // Keyed by relative position so that the neighbour, part and floor lookups in the second
        // pass are map reads.
        var cells = new HashMap<BlockPos, NativeRawCell>();
        int controllers = 0;
        // The bounds start at zero rather than at the first cell, so the running box always
        // contains the origin where the controller must be.
        int minX = 0;
        int minY = 0;
        int minZ = 0;
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;
        for (var cell : snapshot.cells()) {
            // A non-null result from put means two cells share a position, which is reported with
            // the same message as a cell out of range.
            if (!within(cell.pos) || cells.put(cell.pos, cell) != null) {
                throw new IllegalArgumentException("Vehicle cell outside its controller-relative bounds");
            }
            minX = Math.min(minX, cell.pos.getX());
            minY = Math.min(minY, cell.pos.getY());
            minZ = Math.min(minZ, cell.pos.getZ());
            maxX = Math.max(maxX, cell.pos.getX());
            maxY = Math.max(maxY, cell.pos.getY());
            maxZ = Math.max(maxZ, cell.pos.getZ());
            // An axis fails only when fitsAxis rejects its span and the span also leaves -32..32.
            // For example, minX -40 and maxX 10 fails if fitsAxis rejects that span, while -32..32
            // always passes. Because the check runs after every cell, it stops as soon as the box
            // grows too far.
            if ((!VehicleHullLimits.fitsAxis(minX, maxX) && (minX < -32 || maxX > 32))
                    || (!VehicleHullLimits.fitsAxis(minY, maxY) && (minY < -32 || maxY > 32))
                    || (!VehicleHullLimits.fitsAxis(minZ, maxZ) && (minZ < -32 || maxZ > 32))) {
                throw new IllegalArgumentException("Craft exceeds 64 blocks along an axis");
            }
            // Throws for any state outside the allow-lists or for one that a full turn does not
            // restore.
            requireSupported(cell.state);
            if (cell.state.is(NativeVehicleBindings.CONTROLLER)) {
                controllers++;
            }
            var raw = cell.tile();
            // These three calls run only for their checks; their results are discarded.
            if (NativeGlassDisplay.block(cell.state)) NativeGlassDisplay.requireSnapshot(cell.state, raw);
            if (NativeVehicleMekanismCube.supports(cell.state)) NativeVehicleMekanismCube.contents(raw);
            if (NativeVehicleRftoolsCell.supports(cell.state)) NativeVehicleRftoolsCell.contents(raw);
            if (raw != null) {
                if (raw.sizeInBytes() > LIMITS.tileBytes()) {
                    throw new IllegalArgumentException("Vehicle tile data exceeds its byte bound");
                }
                // The tile's stored x, y and z must equal the cell's relative position, not a
                // world position.
                requireCoordinates(cell.pos, raw);
            }
        }
        var referenceSeat = cells.get(pilot);
        // Besides a controller somewhere, the hull needs at least four cells, a controller exactly
        // at the origin and a pilot seat at the given pilot position.
        if (controllers == 0 || referenceSeat == null || !pilot(referenceSeat.state)
                || cells.size() < 4 || !cells.containsKey(BlockPos.ZERO)
                || !cells.get(BlockPos.ZERO).state.is(NativeVehicleBindings.CONTROLLER)) {
            throw new IllegalArgumentException("Connect a Vehicle Controller and a complete pilot station to the hull");
        }
        // The supplied heading must still match the reference seat's FACING, so a seat turned
        // since the heading was recorded is rejected.
        if (referenceSeat.state.getValue(NativeSeatBlock.FACING) != facing) {
            throw new IllegalArgumentException("The reference pilot station heading changed");
        }
        // Second pass: every check here needs the complete position map built above.
        for (var cell : cells.values()) {
            // A rear reservation cell needs its lower root seat present and withdrawn.
            if (NativeCarriedSeat.rearReservation(cell.state)) {
                var root = cells.get(NativeSeatBlock.lower(cell.state, cell.pos));
                if (root == null || !NativeCarriedSeat.withdrawn(root.tile())) {
                    throw new IllegalArgumentException("Finish returning the Cockpit seat before assembly");
                }
            }
            // Each position listed by requiredParts must be present and belong to the same door,
            // seat or wheel as this cell.
            for (var part : requiredParts(cell.pos, cell.state, cell.tile())) {
                var section = cells.get(part);
                if (section == null || !sameAssembly(cell, section)) {
                    throw new IllegalArgumentException("Include every part of each seat, Wheel and supported door");
                }
            }
            // Only the lower half of a door is checked, and it needs a sturdy hull cell directly
            // beneath it.
            if (NativeOptionalBuildingMaterials.isDoor(cell.state)
                    && cell.state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                var floor = cells.get(cell.pos.below());
                if (floor == null || !NativeOptionalBuildingMaterials.sturdyDoorFloor(
                        floor.pos, floor.state)) {
                    throw new IllegalArgumentException("Include a sturdy hull floor beneath each supported door");
                }
            }
            // An Access Card Slot's support neighbour must be part of the hull.
            if (cell.state.getBlock() instanceof NativeCredentialReaderBlock reader
                    && !cells.containsKey(cell.pos.relative(reader.supportDirection(cell.state)))) {
                throw new IllegalArgumentException("The Access Card Slot must retain its hull mount");
            }
            if (NativeVehiclePipez.supports(cell.state)) NativeVehiclePipez.requireComplete(cell, cells);
        }
        NativeVanillaStorage.requireCompleteChests(snapshot.cells());
        NativeVehicleCanopies.validate(cells);
        NativeVehicleMechanisms.validate(cells, registries);
        // A walk from the origin must reach every cell; any cell it misses means the hull is
        // split.
        if (NativeVehicleCouplings.connected(cells, BlockPos.ZERO).size() != cells.size()) {
            throw new IllegalArgumentException("Vehicle hull contains disconnected cells");
        }
        // The controlled-sections check runs only when more than one controller is present.
        if (controllers > 1) NativeVehicleCouplings.requireControlledSections(cells, pilot);
        NativeBuilderTransfer.validateVehicle(snapshot.cells(), registries);
        // Called here for its checks; the result is not used.
        NativeVehicleObservers.build(snapshot.cells(), cells);
        NativeVehicleArms.validate(cells, registries);
    }

    static boolean pilot(BlockState state) {
        return NativeCarriedSeat.pilot(state);
    }

    /**
     * Chooses between pilot seats by squared distance to the origin, breaking ties by BlockPos
     * order, so the choice does not depend on iteration order. A null incumbent always loses. For
     * example, candidate (1,0,0) at distance 1 beats incumbent (0,0,2) at distance 4.
     */
    static boolean preferredPilot(BlockPos candidate, BlockPos incumbent) {
        if (incumbent == null) return true;
        double distance = candidate.distSqr(BlockPos.ZERO);
        double previous = incumbent.distSqr(BlockPos.ZERO);
        return distance < previous || distance == previous && candidate.compareTo(incumbent) < 0;
    }

    /**
     * A door yields its mate, and a carried seat yields its other cells without itself. A size-2
     * side wheel yields all four cells from its root, including its own, which sameAssembly
     * accepts because the root matches. Every other block yields nothing.
     */
    static List<BlockPos> requiredParts(BlockPos at, BlockState state, CompoundTag tile) {
        if (NativeOptionalBuildingMaterials.isDoor(state)) {
            return List.of(NativeOptionalBuildingMaterials.doorMate(at, state));
        }
        if (NativeCarriedSeat.supports(state)) {
            return NativeCarriedSeat.cells(at, state, tile).stream().filter(pos -> !pos.equals(at)).toList();
        }
        if (!(state.getBlock() instanceof NativeSideWheel wheel) || wheel.size() != 2) return List.of();
        var root = wheel.root(at, state);
        var facing = state.getValue(NativeSideWheel.FACING);
        var parts = new ArrayList<BlockPos>(4);
        for (int part = 0; part < 4; part++) parts.add(wheel.cell(root, facing, part));
        return parts;
    }

    /**
     * A cell directly above that shares the pilot upper with a canopy is accepted even though it
     * is a different block; otherwise both cells must be the same block and pass the check for
     * their kind.
     */
    private static boolean sameAssembly(NativeRawCell a, NativeRawCell b) {
        if (b.pos.equals(a.pos.above()) && NativeVehicleCanopies.sharesPilotUpper(a.state, b.state)) {
            return true;
        }
        if (!b.state.is(a.state.getBlock())) return false;
        if (NativeOptionalBuildingMaterials.isDoor(a.state)) {
            return NativeOptionalBuildingMaterials.matchingDoorHalf(a.state, b.state);
        }
        if (NativeCarriedSeat.supports(a.state)) {
            return NativeCarriedSeat.sameAssembly(a.pos, a.state, b.pos, b.state);
        }
        // Reached only for side wheels, since requiredParts yields parts only for doors, carried
        // seats and wheels; parts match when their FACING and computed root agree.
        var wheel = (NativeSideWheel) a.state.getBlock();
        return a.state.getValue(NativeSideWheel.FACING) == b.state.getValue(NativeSideWheel.FACING)
                && wheel.root(a.pos, a.state).equals(wheel.root(b.pos, b.state));
    }

    /**
     * Two couplers join only when NativeCouplerBlock.pair accepts them. Any other pair joins by
     * wheel landing contact, or when both facing sides are mounting faces.
     */
    static boolean touches(BlockState a, BlockState b, Direction fromA) {
        if (a.getBlock() instanceof NativeCouplerBlock && b.getBlock() instanceof NativeCouplerBlock) {
            return NativeCouplerBlock.pair(a, b, fromA);
        }
        return landingContact(a, b, fromA)
            || mountingFace(a, fromA) && mountingFace(b, fromA.getOpposite());
    }

    /**
     * A downward query is swapped into the upward case. Contact then holds only for a non-wheel
     * below a side wheel, where the lower block's top face is sturdy and the wheel's collision
     * shape reaches its block floor within 1e-6.
     */
    static boolean landingContact(BlockState a, BlockState b, Direction fromA) {
        if (fromA == Direction.DOWN) return landingContact(b, a, Direction.UP);
        return fromA == Direction.UP
                && !(a.getBlock() instanceof NativeSideWheel)
                && b.getBlock() instanceof NativeSideWheel
                && a.isFaceSturdy(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, Direction.UP)
                && wheelBottom(b) < 1.0E-6D;
    }

    /**
     * The lowest Y of the collision shape, in block units and measured at the origin of an empty
     * world, so no neighbour can change it.
     */
    static double wheelBottom(BlockState state) {
        return state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                .min(Direction.Axis.Y);
    }

    /**
     * For a coupler only its back, opposite its facing, mounts to ordinary blocks, even when
     * locked; every other state uses connectingFace.
     */
    private static boolean mountingFace(BlockState state, Direction face) {
        if (state.getBlock() instanceof NativeCouplerBlock) {
            return face == NativeCouplerBlock.facing(state).getOpposite();
        }
        return connectingFace(state, face);
    }

    /**
     * A rear reservation never connects. A coupler connects on its back, and also on its front
     * when locked. A side wheel connects only at part 0 on the side opposite its FACING, and a
     * card reader only on its support side. A bottom slab does not connect upward, a top slab does
     * not connect downward, and everything else, including double slabs, connects on all six
     * faces.
     */
    static boolean connectingFace(BlockState state, Direction face) {
        if (NativeCarriedSeat.rearReservation(state)) return false;
        if (state.getBlock() instanceof NativeCouplerBlock) {
            var head = NativeCouplerBlock.facing(state);
            return face == head.getOpposite()
                || face == head && state.getValue(NativeCouplerBlock.LOCKED);
        }
        if (state.getBlock() instanceof NativeSideWheel) {
            return (int) state.getValue(NativeSideWheel.PART) == 0
                && face == state.getValue(NativeSideWheel.FACING).getOpposite();
        }
        if (state.getBlock() instanceof NativeCredentialReaderBlock reader) {
            return face == reader.supportDirection(state);
        }
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE)) {
            var type = state.getValue(BlockStateProperties.SLAB_TYPE);
            if (type == SlabType.BOTTOM && face == Direction.UP
                    || type == SlabType.TOP && face == Direction.DOWN) return false;
        }
        return true;
    }

    /**
     * Each coordinate is widened to long before abs, because Math.abs(Integer.MIN_VALUE) stays
     * negative and would pass the test.
     */
    static boolean within(BlockPos local) {
        return Math.abs((long) local.getX()) <= RADIUS
            && Math.abs((long) local.getY()) <= RADIUS
            && Math.abs((long) local.getZ()) <= RADIUS;
    }

    /**
     * A state passes if it falls in the vanilla, native or building groups, or is a supported
     * Mekanism tank or cube; air and any state holding a fluid are always rejected.
     */
    static void requireSupported(BlockState state) {
        var block = state.getBlock();
        var identity = BuiltInRegistries.BLOCK.getKey(block);
        // Vanilla blocks need the minecraft namespace and either the exact Block class or one of
        // the listed types, so subclasses of plain Block from that namespace do not count.
        boolean vanilla = identity.getNamespace().equals("minecraft") && (block.getClass() == Block.class
            || state.is(Blocks.REDSTONE_BLOCK)
            || block instanceof RotatedPillarBlock
            || block instanceof SlabBlock
            || block instanceof StairBlock
            || NativeVanillaGlass.supports(state)
            || block instanceof HalfTransparentBlock
            || block instanceof SignBlock
            || block instanceof CeilingHangingSignBlock
            || block instanceof WallHangingSignBlock
            || block instanceof ChestBlock
            || block instanceof BarrelBlock);
        // The builder core counts only with a LONGBURN drive, and the card reader only when it is
        // not a chip.
        boolean nativeState = state.is(NativeVehicleBindings.CONTROLLER)
            || block instanceof NativeSideWheel
            || block instanceof NativeBuilderCoreBlock core && core.design.drive() == NativeDriveDesign.LONGBURN
            || block instanceof NativeBuilderPartBlock || NativeVehicleObservers.block(state)
            || block instanceof NativeCouplerBlock
            || block instanceof NativeCredentialReaderBlock reader && !reader.chip()
            || NativeCarriedSeat.supports(state)
            || block instanceof NativePortBlock || block instanceof NativePropulsionBlock
            || block instanceof NativeApuBlock || NativeVehicleRftoolsCell.supports(state)
            || NativeVehicleArms.block(state)
            || NativeVehicleStatus.supports(state) || NativeVehicleCanopies.block(state)
            || NativeVehicleMechanisms.block(state) || block instanceof NativeRampBlock
            || identity.getNamespace().equals("evmevel") && Set.of(
                "battery_block", "hexagonal_fuel_tank", "module_rack", "programmable_storage")
                .contains(identity.getPath())
            || programmable(state) || NativeGlassDisplay.block(state);
        boolean building = NativeOptionalBuildingMaterials.canCarry(state, identity)
                || NativeIndustrialRenewal.carries(state, identity)
                || NativeVehiclePipez.supports(state);
        if ((!vanilla && !nativeState && !building && !NativeVehicleMekanismTank.supports(state)
                && !NativeVehicleMekanismCube.supports(state))
                || state.isAir() || !state.getFluidState().isEmpty()) {
            throw new IllegalArgumentException("Vehicle cannot move " + identity);
        }
        // A full turn must bring the state back unchanged
        var turned = state;
        for (int step = 0; step < 4; step++) {
            turned = rotateState(turned, Rotation.CLOCKWISE_90);
        }
        // Block states are canonical per property combination, so comparing by identity shows
        // whether four quarter turns returned the same state.
        if (turned != state) {
            throw new IllegalArgumentException("Vehicle rotation cannot preserve " + identity);
        }
    }

    /**
     * Stages the cell's block entity, with supportsFactory deciding which entity types may be
     * created, then requires the loaded tile to pass supportsTile.
     */
    static BlockEntity stage(NativeRawCell cell, ServerLevel world) {
        var tile = cell.stage(world, NativeVehicleStructure::supportsFactory,
                NativeVehicleTransfer::sameTile);
        if (tile != null && !supportsTile(tile)) {
            throw new IllegalArgumentException("Unsupported loaded Vehicle tile");
        }
        return tile;
    }

    /**
     * Accepts the part, reader, gear and canopy entities whatever their state; supportsTile then
     * applies their state conditions once the tile is loaded.
     */
    private static boolean supportsFactory(BlockEntity tile) {
        if (NativeVehicleMechanisms.factory(tile)) return true;
        return tile instanceof NativeBuilderPartEntity
            || tile instanceof NativeObserverPartEntity
            || tile instanceof NativeCredentialReaderEntity
            || tile instanceof NativeGearEntity
            || tile instanceof NativeCanopyEntity
            || supportsTile(tile);
    }

    /**
     * The first matching branch decides. Most native entities must not be inert, and formed
     * machines must also have no formation pending. A card reader must be a non-chip with
     * behaviour 0, not returning, and with its stored mount rotation equal to the block's
     * ROTATION. Exact class checks keep subclasses of the programmable and sign entities out.
     */
    static boolean supportsTile(BlockEntity tile) {
        if (NativeVehicleMechanisms.factory(tile)) return NativeVehicleMechanisms.supports(tile);
        if (tile instanceof NativeApuEntity apu) return !apu.inert();
        if (NativeGlassDisplay.block(tile.getBlockState())) return NativeGlassDisplay.carries(tile);
        if (tile instanceof NativeVehicleControllerEntity
                || NativeVehicleMekanismTank.supports(tile)
                || NativeVehicleMekanismCube.supports(tile)
                || NativeVehiclePipez.supports(tile)) {
            return true;
        }
        if (NativeVehicleRftoolsCell.supports(tile)) return true;
        if (tile instanceof NativeGearEntity gear) {
            // A gear qualifies only on an arm block, when it is not inert and has an owner, and
            // only if it is the controller or carries neither a payload nor stored sections.
            return NativeVehicleArms.block(gear.getBlockState()) && !gear.inert() && gear.owner() != null
                && (gear.controller() || gear.payload() == null && !gear.hasStoredSections());
        }
        if (tile instanceof NativePropulsionEntity propulsion) return !propulsion.inert();
        if (tile instanceof NativeCanopyEntity canopy) return canopy.available();
        if (tile instanceof NativeScreenEntity screen) {
            return NativeVehicleStatus.supports(screen.getBlockState()) && !screen.inert();
        }
        if (tile instanceof NativeBuilderEntity builder) {
            return builder.maxwell() && builder.formed() && !builder.inert()
                && !builder.pendingFormation();
        }
        if (tile instanceof NativeBuilderPartEntity part) return !part.inert();
        if (tile instanceof NativeObserverEntity observer) {
            return observer.formed() && !observer.inert() && !observer.pendingFormation();
        }
        if (tile instanceof NativeObserverPartEntity part) return !part.inert();
        if (tile instanceof NativeCredentialReaderEntity reader) {
            return !reader.chip() && !reader.inert() && reader.behavior() == 0
                && !reader.visual().motion().returning()
                && reader.mountRotation() == reader.getBlockState().getValue(
                    NativeMountedSwitchBlock.ROTATION);
        }
        if (tile instanceof NativeChairEntity seat) return NativeCarriedSeat.carries(seat);
        if (tile instanceof NativeCouplerEntity coupler) return !coupler.inert();
        if (tile instanceof NativeResourcePortEntity port) return !port.inert();
        if (tile instanceof NativeRackEntity rack) return !rack.inert();
        if (tile instanceof NativeBufferEntity buffer) return !buffer.inert();
        if (tile instanceof NativeStorageEntity storage) return !storage.inert();
        if (tile.getClass() == ProgrammableBlockEntity.class) {
            return programmable(tile.getBlockState()) && supportedBuilding(tile);
        }
        return NativeVanillaStorage.supported(tile)
                || tile.getClass() == SignBlockEntity.class
                || tile.getClass() == HangingSignBlockEntity.class;
    }

    private static boolean programmable(BlockState state) {
        return state.is(EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get())
                || state.is(EvmeVelBootstrap.PROGRAMMABLE_SLAB.get())
                || state.is(EvmeVelBootstrap.PROGRAMMABLE_STAIRS.get());
    }

    /**
     * Saves the tile with full metadata and accepts it only when screen ownership is installable
     * and the transmission migration is installable and reproduces the saved tag unchanged. The
     * tile must be placed in a level, since its registry access is read from there.
     */
    private static boolean supportedBuilding(BlockEntity tile) {
        var raw = tile.saveWithFullMetadata(tile.getLevel().registryAccess());
        var transmission = NativeTransmissionMigration.read(raw);
        return NativeScreenOwnership.installable(raw)
                && transmission.installable()
                && transmission.install().equals(raw);
    }

    /**
     * Without registries, any arm cell that carries a payload or stored sections makes
     * translateCell throw.
     */
    static NativeTransferSnapshot translate(NativeTransferSnapshot source, BlockPos anchor, Rotation rotation) {
        return translate(source, anchor, rotation, null);
    }

    /**
     * Builds a new snapshot, keeps the cell order, and applies the same limits.
     */
    static NativeTransferSnapshot translate(NativeTransferSnapshot source, BlockPos anchor,
            Rotation rotation, HolderLookup.Provider registries) {
        return new NativeTransferSnapshot(source.cells().stream()
            .map(cell -> translateCell(cell, anchor, rotation, registries))
            .toList(), LIMITS);
    }

    private static NativeRawCell translateCell(NativeRawCell cell, BlockPos anchor,
            Rotation rotation, HolderLookup.Provider registries) {
        // The relative position is rotated about the origin and then offset. For example, cell
        // (2,0,1) under CLOCKWISE_90 becomes (-1,0,2), and with anchor (100,64,50) it lands at
        // (99,64,52).
        var target = anchor.offset(cell.pos.rotate(rotation));
        var state = rotateState(cell.state, rotation);
        var tile = cell.tile();
        if (tile != null) {
            // After this step the tile holds world coordinates, so requireCoordinates would no
            // longer match it against the relative position.
            tile.putInt("x", target.getX()); tile.putInt("y", target.getY()); tile.putInt("z", target.getZ());
            // Rotated builder and observer parts need a long ConstructorOwner and no
            // ConstructorMatter. The owner position is rotated but not offset by the anchor, and
            // the constructor frame is rotated with the same mapping.
            if (rotation != Rotation.NONE
                    && (cell.state.getBlock() instanceof NativeBuilderPartBlock
                        || cell.state.getBlock() instanceof NativeObserverPartBlock)) {
                if (!tile.contains("ConstructorOwner", Tag.TAG_LONG)
                        || tile.contains("ConstructorMatter")) {
                    throw new IllegalArgumentException("Vehicle machine frame needs native part ownership");
                }
                tile.putLong("ConstructorOwner", BlockPos.of(
                        tile.getLong("ConstructorOwner")).rotate(rotation).asLong());
                NativeConstructorFrame.rotate(tile, rotation::rotate);
            }
            // Keeps MountRotation equal to the rotated state's ROTATION, which supportsTile
            // requires for card readers.
            if (rotation != Rotation.NONE
                    && cell.state.getBlock() instanceof NativeCredentialReaderBlock
                    && cell.state.getValue(NativeMountedSwitchBlock.ROTATION)
                        != state.getValue(NativeMountedSwitchBlock.ROTATION)) {
                tile.putInt("MountRotation", state.getValue(NativeMountedSwitchBlock.ROTATION));
            }
            if (NativeVehicleArms.block(cell.state)) {
                if (rotation != Rotation.NONE) NativeVehicleArms.rotate(tile, rotation);
                // Ownership of an arm's payload or stored sections is rebased onto the new cell,
                // and its rows are translated through this same method with the same anchor and
                // rotation.
                if (tile.contains("NativeGearPayload") || tile.contains("NativeGearStoredSections")) {
                    if (registries == null) {
                        throw new IllegalArgumentException("Arm ownership rebase requires loaded registries");
                    }
                    var next = new NativeRawCell(target, state, tile, LIMITS.tileBytes());
                    NativeCarriedArmOwnership.rebase(
                        NativeCarriedArmOwnership.detached(cell, registries), tile, next,
                        rotation, registries, LIMITS.tileBytes(),
                        row -> translateCell(row, anchor, rotation, registries));
                }
            }
            // GlassPanelFacing is a horizontal 2D data value, rotated like any horizontal
            // direction.
            if (rotation != Rotation.NONE && NativeGlassDisplay.isFlat(cell.state)
                    && tile.contains("GlassPanelFacing", Tag.TAG_INT)) {
                var facing = Direction.from2DDataValue(tile.getInt("GlassPanelFacing"));
                tile.putInt("GlassPanelFacing", rotation.rotate(facing).get2DDataValue());
            }
            if (NativeVehicleCanopies.block(cell.state)) {
                NativeVehicleCanopies.translate(cell, tile, target, rotation);
            }
            if (NativeVehiclePipez.supports(cell.state) && rotation != Rotation.NONE) {
                NativeVehiclePipez.rotate(tile, rotation);
            }
            if (NativeVehicleMechanisms.block(cell.state)) NativeVehicleMechanisms.translate(cell, tile, target, rotation);
            // PortFaces holds one entry per direction, indexed by 3D data value. Each old entry
            // moves to the slot of its rotated side, so under CLOCKWISE_90 the north entry (index
            // 2) moves to east (index 5), while up and down stay in place.
            if (rotation != Rotation.NONE && tile.contains("PortFaces", Tag.TAG_INT_ARRAY)) {
                var old = tile.getIntArray("PortFaces");
                if (old.length != 6) {
                    throw new IllegalArgumentException("Invalid vehicle port face bank");
                }
                var faces = new int[6];
                for (var side : Direction.values()) faces[rotation.rotate(side).get3DDataValue()] = old[side.get3DDataValue()];
                tile.putIntArray("PortFaces", faces);
            }
        }
        return new NativeRawCell(target, state, tile, LIMITS.tileBytes());
    }
    /**
     * Special handlers are tried in order, and the first that applies returns. The rest go through
     * NativeIndustrialRenewal.rotate. A card reader with vertical support also has its ROTATION
     * turned as a 2D value on top of that result, so under CLOCKWISE_90 value 2 (north) becomes 3
     * (east).
     */
    private static BlockState rotateState(BlockState state, Rotation rotation) {
        if (NativeVehiclePipez.supports(state)) return NativeVehiclePipez.rotate(state, rotation);
        if (NativeGlassDisplay.isFlat(state)) return NativeGlassDisplay.rotate(state, rotation);
        if (NativeVehicleMechanisms.block(state)) return NativeVehicleMechanisms.rotate(state, rotation);
        if (NativeVehicleCanopies.block(state)) {
            return state.setValue(NativeCanopyBlock.FACING,
                    rotation.rotate(state.getValue(NativeCanopyBlock.FACING)));
        }
        if (NativeVehicleRftoolsCell.supports(state)) {
            return NativeVehicleRftoolsCell.rotate(state, rotation);
        }
        if (state.getBlock() instanceof NativeBuilderCoreBlock) {
            return state.setValue(NativeBuilderCoreBlock.FACING,
                    rotation.rotate(state.getValue(NativeBuilderCoreBlock.FACING)));
        }
        if (state.getBlock() instanceof NativeObserverCoreBlock) {
            return state.setValue(NativeObserverCoreBlock.FACING,
                    rotation.rotate(state.getValue(NativeObserverCoreBlock.FACING)));
        }
        var industrial = NativeIndustrialRenewal.rotate(state, rotation);
        if (state.getBlock() instanceof NativeCredentialReaderBlock reader
                && reader.supportDirection(state).getAxis().isVertical()) {
            var facing = Direction.from2DDataValue(
                    state.getValue(NativeMountedSwitchBlock.ROTATION));
            return industrial.setValue(NativeMountedSwitchBlock.ROTATION,
                    rotation.rotate(facing).get2DDataValue());
        }
        return industrial;
    }
    /**
     * All three coordinates must be present as ints and equal the given position.
     */
    private static void requireCoordinates(BlockPos p, CompoundTag raw) {
        if (!raw.contains("x", Tag.TAG_INT) || !raw.contains("y", Tag.TAG_INT) || !raw.contains("z", Tag.TAG_INT)
            || raw.getInt("x") != p.getX() || raw.getInt("y") != p.getY() || raw.getInt("z") != p.getZ()
        ) throw new IllegalArgumentException("Vehicle tile coordinates differ from its cell");
    }
    /**
     * Holds only static members and is never instantiated.
     */
    private NativeVehicleStructure() {}
}
