/*
 * Captures the blocks stacked on a connected Surface, checks them, stores them and produces turned
 * copies of them. prepare scans the live world after checking the thread, the player, the height,
 * loaded chunks, seats, permissions, Surface claims and entities, and records one cell per
 * position in the prism, air included. read rebuilds a capture from the tag written by save and
 * repeats the block, count and door checks. atHeading turns cell positions about the layout pivot
 * and turns block states by quarter turns. rotationBlocker checks, before a turn, that every
 * Surface cell is still intact and not claimed by another controller.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.compat.NativeIndustrialRenewal;
import com.evmevel.neoforge.compat.NativeOptionalBuildingMaterials;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.seating.NativeSeatCapture;
import com.evmevel.neoforge.surface.NativeSurfaceBlock;
import com.evmevel.neoforge.surface.NativeSurfaceEntity;
import com.evmevel.neoforge.surface.NativeSurfaceLayout;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeSurfacePrism;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.neoforge.transfer.NativeVanillaGlass;
import com.evmevel.neoforge.transfer.NativeVanillaStorage;
import com.evmevel.surface.core.SurfaceLayout;
import com.evmevel.turntable.TurntableGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HangingSignBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public record NativeTurntableCapture(
        NativeSurfaceLayout surface, NativeSurfacePrism prism, NativeTransferSnapshot blocks) {

    /**
     * Caps non-air cells only; prepare and read both count them, so air never uses up this budget.
     */
    private static final int MAX_BLOCKS = 4096;
    /**
     * Per-cell cap on tile data, passed to every NativeRawCell built here.
     */
    private static final int MAX_TILE_BYTES = 2 * 1024 * 1024;
    /**
     * Shared by every snapshot built in this class; prepare also uses its bytes() value as the cap
     * on the summed tile data of a scan.
     */
    private static final NativeTransferSnapshot.Limits LIMITS =
            new NativeTransferSnapshot.Limits(16_384, 2 * 1024 * 1024, 8 * 1024 * 1024, 32 * 1024 * 1024);

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put("Surface", surface.save());
        // read passes Height back into NativeSurfacePrism.of, so it must be the depth along the
        // normal and not the raw world height.
        tag.putInt("Height", depth());
        tag.put("Cells", blocks.write());
        return tag;
    }

    /**
     * Prism bounds are inclusive, so depth is the extent along the normal's axis plus one; for an
     * UP normal with min y 64 and max y 67 the extent is 3 and the depth is 4.
     */
    int depth() {
        BlockPos extent = prism.max().subtract(prism.min());
        return 1 + surface.normal.getAxis().choose(extent.getX(), extent.getY(), extent.getZ());
    }

    /**
     * Returns a new capture in which only one cell's tile data is replaced, keeping its position
     * and state; this capture's list is copied, not changed, and an out-of-range index throws from
     * get.
     */
    NativeTurntableCapture withTile(int index, CompoundTag data) {
        ArrayList<NativeRawCell> cells = new ArrayList<>(blocks.cells());
        NativeRawCell cell = cells.get(index);
        cells.set(index, new NativeRawCell(cell.pos, cell.state, data, 2 * 1024 * 1024));
        return new NativeTurntableCapture(surface, prism, new NativeTransferSnapshot(cells, LIMITS));
    }

    public static NativeTurntableCapture read(
            HolderLookup.Provider registries, CompoundTag tag, BlockPos controller) {
        // The key set must be exactly these three, so a tag with an extra or a missing key is
        // rejected before any types are checked.
        if (!tag.getAllKeys().equals(Set.of("Surface", "Height", "Cells"))
                || !tag.contains("Surface", Tag.TAG_COMPOUND)
                || !tag.contains("Cells", Tag.TAG_COMPOUND)
                || !tag.contains("Height", Tag.TAG_INT)) {
            throw new IllegalArgumentException("Invalid Turntable capture envelope");
        }
        NativeSurfaceLayout surface = NativeSurfaceLayout.read(
                tag.getCompound("Surface"), controller, false);
        NativeSurfacePrism prism = NativeSurfacePrism.of(surface, tag.getInt("Height"));
        NativeTransferSnapshot snapshot = NativeTransferSnapshot.read(
                registries, tag.getCompound("Cells"), LIMITS, ignored -> Map.of());
        BlockPos extent = prism.max().subtract(prism.min());
        // Counts every position in the inclusive box; an extent of (2,3,2) gives 3*4*3 = 36, and
        // the snapshot needs exactly that many cells because air cells are stored too.
        int volume = (extent.getX() + 1) * (extent.getY() + 1) * (extent.getZ() + 1);
        // The controller must lie outside the prism, the same rule that prepare enforces while
        // scanning.
        if (snapshot.cells().size() != volume || prism.contains(controller)) {
            throw new IllegalArgumentException("Incomplete Turntable before image");
        }
        int nonAir = 0;
        for (NativeRawCell cell : snapshot.cells()) {
            if (!prism.contains(cell.pos)) {
                throw new IllegalArgumentException("Turntable cell outside saved prism");
            }
            // ++nonAir runs only for non-air cells because && short-circuits, so air is never
            // counted toward MAX_BLOCKS.
            if (!cell.state.isAir() && ++nonAir > MAX_BLOCKS) {
                throw new IllegalArgumentException("Turntable payload exceeds 4096 blocks");
            }
            if (!cell.state.isAir()) {
                requireSupported(cell.state, surface.normal);
            }
        }
        // Doors are checked only after the whole loop, because a door's mate or floor can appear
        // later in the cell list.
        requireCompleteDoors(snapshot, surface);
        return new NativeTurntableCapture(surface, prism, snapshot);
    }

    /**
     * Returns the first problem as a player-facing message, or null when every Surface cell
     * passes.
     */
    String rotationBlocker(ServerLevel world, BlockPos controller, UUID key) {
        for (BlockPos pos : surface.cells) {
            // getChunkNow does not load chunks; a null means the chunk is not loaded, and the
            // check fails instead of forcing a load.
            LevelChunk chunk = world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) {
                return "Load the captured Turntable Surface before rotating";
            }
            BlockState state = chunk.getBlockState(pos);
            // Block states are shared instances, so != on getBlockState() catches a tile whose
            // state no longer matches the block at its position.
            if (!(state.getBlock() instanceof NativeSurfaceBlock)
                    || state.getValue(NativeSurfaceBlock.FACING) != surface.normal
                    || !(chunk.getBlockEntities().get(pos) instanceof NativeSurfaceEntity tile)
                    || tile.isRemoved()
                    || tile.inert()
                    || tile.getLevel() != world
                    || tile.getBlockState() != state) {
                return "Repair the captured Turntable Surface before rotating";
            }
            if (tile.claimedByOther(controller, key)) {
                return "The captured Turntable Surface is claimed by another controller";
            }
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException with a player-facing message on the first failed check; a
     * capture is returned only after the contents are re-verified against the world.
     */
    public static NativeTurntableCapture prepare(
            ServerLevel world,
            BlockPos controller,
            UUID key,
            Direction facing,
            int height,
            ServerPlayer actor) {
        // World reads and the event posting below need the server thread and a live,
        // non-spectating player in this level.
        if (!world.getServer().isSameThread()
                || actor == null
                || actor.serverLevel() != world
                || !actor.isAlive()
                || actor.isSpectator()) {
            throw new IllegalArgumentException("Turntable capture requires its physical server and an active player");
        }
        if (height < 1 || height > 16) {
            throw new IllegalArgumentException("Scan height must be between 1 and 16 blocks");
        }
        // The seed is the block in front of the controller; getValue throws if that block has no
        // FACING property, so a missing Surface fails here.
        BlockPos seed = controller.relative(facing);
        Set<BlockPos> members = NativeSurfaceLayout.connected(
                world, seed, candidate -> true, true);
        NativeSurfaceLayout surface = new NativeSurfaceLayout(
                members, world.getBlockState(seed).getValue(NativeSurfaceBlock.FACING), false);
        NativeSurfacePrism prism = NativeSurfacePrism.of(surface, height);
        // Chunks are checked before any block in the prism is read.
        prism.requireLoaded(world);
        // Seats are never carried: they stay blocks of the world.
        NativeSeatCapture.requireStandalone(world, BlockPos.betweenClosed(prism.min(), prism.max()));
        if (prism.contains(controller)) {
            throw new IllegalArgumentException("Keep the controller outside the scan volume");
        }
        // The controller is checked first, then each Surface cell, then every position in the
        // volume inside the scan loop.
        permission(world, actor, controller);
        for (BlockPos pos : surface.cells) {
            permission(world, actor, pos);
            if (!(world.getBlockEntity(pos) instanceof NativeSurfaceEntity tile)
                    || !tile.canClaim(controller, key)) {
                throw new IllegalArgumentException("The Surface is already claimed or unavailable");
            }
        }
        AABB bounds = prism.bounds();
        // getEntities excludes the actor itself, so the actor's own box is tested separately.
        if (!world.getEntities(actor, bounds).isEmpty() || actor.getBoundingBox().intersects(bounds)) {
            throw new IllegalArgumentException("Clear entities and players from the scan volume");
        }

        ArrayList<NativeRawCell> cells = new ArrayList<>();
        int nonAir = 0;
        long tileBytes = 0;
        // betweenClosed reuses one mutable cursor, so each position is copied with immutable()
        // before it is stored.
        for (BlockPos cursor : BlockPos.betweenClosed(prism.min(), prism.max())) {
            BlockPos pos = cursor.immutable();
            permission(world, actor, pos);
            BlockState state = world.getBlockState(pos);
            BlockEntity tile = world.getBlockEntity(pos);
            if (!state.isAir()) {
                if (++nonAir > MAX_BLOCKS) {
                    throw new IllegalArgumentException("Turntable payload exceeds 4096 blocks");
                }
                requireSupported(state, surface.normal);
                // A break event is posted without breaking anything, so that protection handlers
                // can veto the scan; a cancel aborts the whole capture.
                BlockEvent.BreakEvent test =
                        new BlockEvent.BreakEvent(world, pos, state, actor);
                NeoForge.EVENT_BUS.post(test);
                if (test.isCanceled()) {
                    throw new IllegalArgumentException(
                            "A protection rule prevented scanning at " + pos.toShortString());
                }
            }
            CompoundTag saved = tile == null ? null : tile.saveWithFullMetadata(world.registryAccess());
            // The assignment inside the condition keeps a running total across all tiles, so the
            // cap applies to the sum and not to each tile.
            if (saved != null && (tileBytes += saved.sizeInBytes()) > LIMITS.bytes()) {
                throw new IllegalArgumentException("Turntable tile data exceeds 8 MiB");
            }
            NativeRawCell cell =
                    new NativeRawCell(pos, state, saved, MAX_TILE_BYTES);
            cell.stage(world, NativeTurntableCapture::supportsTile, Objects::equals);
            cells.add(cell);
        }
        NativeTransferSnapshot snapshot = new NativeTransferSnapshot(cells, LIMITS);
        requireCompleteDoors(snapshot, surface);
        // Compares the recorded cells with the world once more, so a change made while cells were
        // being recorded aborts the capture.
        if (!snapshot.matches(world, Objects::equals)) {
            throw new IllegalArgumentException("World contents changed while scanning");
        }
        return new NativeTurntableCapture(surface, prism, snapshot);
    }

    /**
     * Each door needs its matching other half inside the snapshot, and each lower half needs a
     * sturdy floor; a floor outside the snapshot passes only when the normal is UP and the floor
     * position is a Surface cell. For example, a lower half at y 65 over a Surface cell at y 64
     * passes with an UP normal.
     */
    private static void requireCompleteDoors(
            NativeTransferSnapshot snapshot, NativeSurfaceLayout surface) {
        // Returns early when no cell is a door, so no lookup map is built.
        if (snapshot.cells().stream().noneMatch(cell -> NativeOptionalBuildingMaterials.isDoor(cell.state))) {
            return;
        }
        HashMap<BlockPos, BlockState> lookup = new HashMap<>();
        for (NativeRawCell cell : snapshot.cells()) {
            lookup.put(cell.pos, cell.state);
        }
        for (NativeRawCell cell : snapshot.cells()) {
            if (!NativeOptionalBuildingMaterials.isDoor(cell.state)) {
                continue;
            }
            BlockState mate = lookup.get(NativeOptionalBuildingMaterials.doorMate(cell.pos, cell.state));
            if (!NativeOptionalBuildingMaterials.matchingDoorHalf(cell.state, mate)) {
                throw new IllegalArgumentException(
                        "Include both matching halves of each supported door in the Turntable scan");
            }
            if (cell.state.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) {
                continue;
            }
            BlockPos floorPos = cell.pos.below();
            BlockState floor = lookup.get(floorPos);
            boolean sturdy = floor == null
                    ? surface.normal == Direction.UP && surface.cells.contains(floorPos)
                    : NativeOptionalBuildingMaterials.sturdyDoorFloor(floorPos, floor);
            if (!sturdy) {
                throw new IllegalArgumentException(
                        "Include a sturdy floor beneath each supported door in the Turntable scan");
            }
        }
    }

    /**
     * floorMod maps any quarter count to 0..3, so -1 becomes 3 and 5 becomes 1; heading 0 returns
     * the stored snapshot itself.
     */
    public NativeTransferSnapshot atHeading(int quarter) {
        int heading = Math.floorMod(quarter, 4);
        if (heading == 0) {
            return blocks;
        }
        SurfaceLayout layout = surface.geometry;
        ArrayList<NativeRawCell> result = new ArrayList<>(blocks.cells().size());
        for (NativeRawCell cell : blocks.cells()) {
            int[] target = TurntableGeometry.rotateCell(
                    cell.pos.getX(),
                    cell.pos.getY(),
                    cell.pos.getZ(),
                    layout.pivotX,
                    layout.pivotY,
                    layout.pivotZ,
                    layout.face,
                    heading);
            BlockPos pos = new BlockPos(target[0], target[1], target[2]);
            // A turned position outside the prism aborts the whole turn instead of dropping the
            // cell.
            if (!prism.contains(pos)) {
                throw new IllegalArgumentException("Turntable endpoint leaves its scan volume");
            }
            CompoundTag raw = cell.tile();
            if (raw != null) {
                // The tile's stored x, y and z are overwritten with the destination, so the tile
                // data points at the block it will be placed on.
                raw.putInt("x", pos.getX());
                raw.putInt("y", pos.getY());
                raw.putInt("z", pos.getZ());
            }
            result.add(new NativeRawCell(
                    pos, rotatedState(cell.state, heading), raw, MAX_TILE_BYTES));
        }
        // Sorting by position gives an order that does not depend on the order of the source
        // cells.
        result.sort(Comparator.comparing(cell -> cell.pos));
        return new NativeTransferSnapshot(result, LIMITS);
    }

    /**
     * With a vertical normal the whole state is turned by a Rotation, where the step sign reverses
     * the sense: a DOWN normal with heading 1 gives floorMod(-1,4) = 3, which is
     * COUNTERCLOCKWISE_90. With a sideways normal only barrel facing and pillar axis are turned as
     * vectors and snapped with getNearest; states without an orientation are returned unchanged
     * and anything else throws.
     */
    private BlockState rotatedState(BlockState state, int heading) {
        Direction face = surface.normal;
        if (face.getAxis() == Direction.Axis.Y) {
            Rotation rotation = switch (Math.floorMod(heading * face.getStepY(), 4)) {
                case 1 -> Rotation.CLOCKWISE_90;
                case 2 -> Rotation.CLOCKWISE_180;
                case 3 -> Rotation.COUNTERCLOCKWISE_90;
                default -> Rotation.NONE;
            };
            return NativeIndustrialRenewal.rotate(state, rotation);
        }
        if (state.is(Blocks.BARREL)) {
            Direction facing = state.getValue(BarrelBlock.FACING);
            double[] turned = TurntableGeometry.rotate(
                    facing.getStepX(), facing.getStepY(), facing.getStepZ(),
                    surface.geometry.face, heading * 90);
            return state.setValue(BarrelBlock.FACING,
                    Direction.getNearest(turned[0], turned[1], turned[2]));
        }
        if (state.getBlock() instanceof RotatedPillarBlock) {
            Direction.Axis axis = state.getValue(RotatedPillarBlock.AXIS);
            // The axis becomes a unit vector, so a turn that moves it onto another axis yields
            // that axis after snapping.
            double[] vector = TurntableGeometry.rotate(
                    axis == Direction.Axis.X ? 1 : 0,
                    axis == Direction.Axis.Y ? 1 : 0,
                    axis == Direction.Axis.Z ? 1 : 0,
                    surface.geometry.face, heading * 90);
            return state.setValue(RotatedPillarBlock.AXIS,
                    Direction.getNearest(vector[0], vector[1], vector[2]).getAxis());
        }
        // These states have no orientation to turn, so they are returned as they are.
        if (state.isAir()
                || NativeVanillaGlass.supports(state)
                || state.getBlock().getClass() == Block.class
                || optionalBuilding(state) && statelessFullBlock(state)) {
            return state;
        }
        throw new IllegalArgumentException("No native sideways orientation for the captured block");
    }

    /**
     * Exact class checks exclude subclasses of these block entities; barrels are the one
     * instanceof match and also need the storage check.
     */
    static boolean supportsTile(BlockEntity candidate) {
        return candidate instanceof BarrelBlockEntity && NativeVanillaStorage.supported(candidate)
                || candidate.getClass() == ProgrammableBlockEntity.class
                || candidate.getClass() == SignBlockEntity.class
                || candidate.getClass() == HangingSignBlockEntity.class;
    }

    /**
     * Checks run in order and the first match wins: glass always passes, the programmable block
     * passes only with a vertical normal, barrels must be closed, and optional building materials
     * with a sideways normal must be pillars or stateless full blocks. Everything else must be a
     * "minecraft" block of a simple class with an empty fluid state.
     */
    static void requireSupported(BlockState state, Direction normal) {
        if (NativeVanillaGlass.supports(state)) {
            return;
        }
        if (state.is(EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get())
                && normal.getAxis() == Direction.Axis.Y) {
            return;
        }
        Block block = state.getBlock();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        if (state.is(Blocks.BARREL)) {
            if (state.getValue(BarrelBlock.OPEN)) {
                throw new IllegalArgumentException("Close the barrel before scanning it");
            }
            return;
        }
        if (optionalBuilding(state)) {
            if (normal.getAxis() != Direction.Axis.Y
                    && !(block instanceof RotatedPillarBlock)
                    && !statelessFullBlock(state)) {
                throw new IllegalArgumentException("No native sideways orientation for " + id);
            }
            return;
        }
        boolean simple = block.getClass() == Block.class
                || block instanceof RotatedPillarBlock
                || block instanceof SlabBlock
                || block instanceof StairBlock
                || block instanceof SignBlock
                || block instanceof CeilingHangingSignBlock
                || block instanceof WallHangingSignBlock;
        // A non-empty fluid state rejects waterlogged slabs, stairs and signs even though their
        // classes are allowed.
        if (!id.getNamespace().equals("minecraft") || !simple || !state.getFluidState().isEmpty()) {
            throw new IllegalArgumentException("No Turntable capture adapter for " + id);
        }
    }

    private static boolean optionalBuilding(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return NativeOptionalBuildingMaterials.canCarry(state, id) || NativeIndustrialRenewal.carries(state, id);
    }

    /**
     * True only for a block with no state properties whose collision shape is a full cube,
     * measured at the origin of an empty world.
     */
    private static boolean statelessFullBlock(BlockState state) {
        return state.getProperties().isEmpty()
                && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /**
     * Any one failed check refuses the position: world interaction, item use on the block's up
     * face, a transfer reservation, or a ramp reservation held by another owner.
     */
    private static void permission(ServerLevel world, ServerPlayer actor, BlockPos pos) {
        if (!world.mayInteract(actor, pos)
                || !actor.mayUseItemAt(pos, Direction.UP, actor.getMainHandItem())
                || NativeTransferHolds.reserved(world, pos)
                || NativeRampHeldOwners.foreignToCellReservation(world, pos)) {
            throw new IllegalArgumentException("Turntable scan permission or ownership refused");
        }
    }
}
