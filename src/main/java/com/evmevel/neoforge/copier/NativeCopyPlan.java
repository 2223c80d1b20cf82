/*
 * Turns a Copy Controller's pads into one checked construction job, then rechecks that job before
 * it runs. prepare reads the source either from the input prism in the world or from the design on
 * a mounted chip. It checks every cell and maps each one into the output prism with a centring
 * shift. It stages the block entities, works out the material needs and the chest supply, and
 * records snapshots of the input, the empty output, the finished result and the cost cells.
 * validate is meant to be called later on the same plan: it compares the world, the actor and the
 * settings with what prepare recorded and throws if anything differs.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.copier.core.CopyGeometry;
import com.evmevel.copier.core.CopySettings;
import com.evmevel.neoforge.builders.NativeBuilderCoreBlock;
import com.evmevel.neoforge.builders.NativeBuilderTransactions;
import com.evmevel.neoforge.builders.NativeBuilderTransfer;
import com.evmevel.neoforge.credentials.NativeCredentialReaderBlock;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.neoforge.gear.NativeObserverCapture;
import com.evmevel.neoforge.navigation.observer.NativeObserverCoreBlock;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.reservoir.NativeBufferBlock;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeSurfacePrism;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.neoforge.transfer.NativeVanillaStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

/// One previewed, fully validated construction operation.
final class NativeCopyPlan {
    /**
     * The same limits bound every snapshot built here, and their tileBytes value caps the tag size
     * of each raw cell.
     */
    static final NativeTransferSnapshot.Limits LIMITS =
            new NativeTransferSnapshot.Limits(16_384, 2 * 1024 * 1024, 8 * 1024 * 1024, 32 * 1024 * 1024);

    /**
     * Null in chip mode, because no input prism is read; validate uses that null to pick the
     * chip-mount check instead.
     */
    final NativeTransferSnapshot input;
    /**
     * The output prism as it was when prepared, all air with no block entities; validate requires
     * it to still match.
     */
    final NativeTransferSnapshot before;
    /**
     * The output prism after the copy: every target cell in prism order, with the copied cells
     * written over the empty ones.
     */
    final NativeTransferSnapshot result;
    /**
     * The translated cells before the channel increment is applied; these are what the materials
     * are priced from.
     */
    final NativeTransferSnapshot costSource;
    /**
     * Null for a Creative actor, who draws no materials from the chest.
     */
    final NativeCopySupply supply;
    final List<NativeCopyMaterials.Need> materials;
    final NativeSurfacePrism sourceVolume;
    final NativeSurfacePrism targetVolume;
    /**
     * Every position this plan depends on (controller, pads, both prisms, supply, chip mount and
     * the table and screen boundaries), once each.
     */
    final List<BlockPos> held;
    final CopySettings settings;
    final UUID owner;
    final UUID actor;
    /**
     * Recorded so that validate rejects the plan if the actor's game mode changes.
     */
    final boolean creative;
    /**
     * Held as a private copy; the accessor returns another copy so callers can't alter the stored
     * stack.
     */
    private final ItemStack chip;
    private final BlockPos chipMount;

    /**
     * List.copyOf makes the stored lists unmodifiable. Settings and owner key are read from the
     * controller at this moment so validate can compare them later.
     */
    private NativeCopyPlan(
            NativeTransferSnapshot input, NativeTransferSnapshot before, NativeTransferSnapshot result,
            NativeTransferSnapshot costSource, NativeCopySupply supply, List<NativeCopyMaterials.Need> materials,
            NativeSurfacePrism sourceVolume, NativeSurfacePrism targetVolume, List<BlockPos> held,
            NativeCopyControllerEntity root, ServerPlayer actor, ItemStack chip, BlockPos chipMount) {
        this.input = input;
        this.before = before;
        this.result = result;
        this.costSource = costSource;
        this.supply = supply;
        this.materials = List.copyOf(materials);
        this.sourceVolume = sourceVolume;
        this.targetVolume = targetVolume;
        this.held = List.copyOf(held);
        settings = root.settings();
        owner = root.key();
        this.actor = actor.getUUID();
        creative = actor.isCreative();
        this.chip = chip.copy();
        this.chipMount = chipMount;
    }

    /**
     * Throws IllegalArgumentException with a player-readable message at the first failed check; a
     * returned plan has passed all of them.
     */
    static NativeCopyPlan prepare(NativeCopyControllerEntity root, ServerPlayer actor) {
        if (!(root.getLevel() instanceof ServerLevel world) || !world.getServer().isSameThread()) {
            throw new IllegalArgumentException("Copy requires its physical server world");
        }
        authorize(world, actor);
        CopySettings settings = root.settings();
        // Chip mode needs only the output pad; a world copy needs the input pad as well.
        if (root.output() == null || (!settings.chip && root.input() == null)) {
            throw new IllegalArgumentException("Complete the paired rectangular pads first");
        }

        NativeSurfacePrism targetVolume = NativeSurfacePrism.of(root.output(), settings.height);
        NativeSurfacePrism sourceVolume = settings.chip ? null : NativeSurfacePrism.of(root.input(), settings.height);
        targetVolume.requireLoaded(world);
        if (sourceVolume != null) {
            sourceVolume.requireLoaded(world);
            // Overlapping prisms would let the copy write into cells that are also being read as
            // the source.
            if (sourceVolume.bounds().intersects(targetVolume.bounds())) {
                throw new IllegalArgumentException("Input and output scan prisms overlap");
            }
        }

        ArrayList<NativeRawCell> inputCells = new ArrayList<>();
        ArrayList<NativeRawCell> source = new ArrayList<>();
        ArrayList<BlockEntity> staged = new ArrayList<>();
        ItemStack chip = ItemStack.EMPTY;
        BlockPos chipMount = null;
        // Chip cells already carry offsets relative to the design, so no prism is read and the
        // input snapshot stays empty.
        if (settings.chip) {
            NativeCredentialReaderEntity reader = chipMount(world, root.getBlockPos());
            if (reader == null) {
                throw new IllegalArgumentException("Attach an outward-facing Data Chip Mount containing a written Vehicle Chip");
            }
            chip = reader.getItem(0).copy();
            chipMount = reader.getBlockPos().immutable();
            NativeBlueprintDesign design = NativeBlueprintDesign.read(chip, world.registryAccess());
            for (NativeBlueprintDesign.Cell cell : design.cells) {
                CompoundTag raw = cell.tile();
                // The tile tag is updated in place so its x, y and z keys hold the cell's design
                // offset.
                if (raw != null) {
                    raw.putInt("x", cell.offset.getX());
                    raw.putInt("y", cell.offset.getY());
                    raw.putInt("z", cell.offset.getZ());
                }
                source.add(new NativeRawCell(cell.offset, cell.state, raw, LIMITS.tileBytes()));
            }
        } else {
        // Air cells go only into inputCells, so the snapshot also notices blocks placed in empty
        // spots, but they are never copied.
        for (BlockPos pos : sourceVolume.cells()) {
            permission(world, actor, pos);
            BlockState state = world.getBlockState(pos);
            if (state.isAir()) {
                inputCells.add(new NativeRawCell(pos, state, null, LIMITS.tileBytes()));
                continue;
            }
            if (pos.equals(root.getBlockPos()) || pos.equals(root.chest())) {
                throw new IllegalArgumentException("Keep the controller and material chest outside the input prism");
            }
            if (state.getBlock() instanceof NativeObserverCoreBlock) NativeCopyObservers.requireIdle(world, pos);
            if (state.getBlock() instanceof NativeBuilderCoreBlock) {
                NativeCopyBuilders.requireIdle(world, pos);
            }
            // Builder blocks use their transfer rule; everything else uses the
            // ordinary protection-aware break check.
            boolean denied = NativeBuilderTransfer.builder(state)
                    ? NativeBuilderTransactions
                            .transferBreakBlocked(actor, world, pos, state)
                    : NativeObserverCapture.breakBlocked(actor, world, pos, state);
            if (denied) {
                throw new IllegalArgumentException("A protection rule prevents reading the input block");
            }
            linked(world, sourceVolume, pos, state);
            BlockEntity tile = world.getBlockEntity(pos);
            // A block that should have a block entity but has none here means the tile hasn't
            // loaded, and copying it would lose its contents.
            if (state.hasBlockEntity() && tile == null) {
                throw new IllegalArgumentException("An input tile is still loading");
            }
            NativeRawCell cell = new NativeRawCell(pos, state,
                    tile == null ? null : tile.saveWithFullMetadata(world.registryAccess()), LIMITS.tileBytes());
            inputCells.add(cell);
            source.add(cell);
        }
        }
        // Also reached by a chip whose design has no cells.
        if (source.isEmpty()) throw new IllegalArgumentException("The input contains no blocks");
        NativeVanillaStorage.requireCompleteChests(source);
        NativeCopyVehicle.validate(source, settings.chip);
        NativeCopyObservers.validate(source);
        NativeCopyBuilders.validate(source, settings.chip);
        NativeCopyNavigationTable.requireComplete(source);
        // The isolation check runs only for world copies; in chip mode there are no source
        // positions in the world.
        if (sourceVolume != null) NativeCopyNavigationTable.requireIsolated(
                world, NativeCopyNavigationTable.boundary(source));
        Set<BlockPos> screenInputBoundary = NativeCopyScreens.boundary(source, settings.chip);
        NativeCopyScreens.requireIsolated(world, screenInputBoundary);
        for (BlockPos pos : screenInputBoundary) permission(world, actor, pos);
        // Holds min x, y, z and then max x, y, z in relative coordinates; for example, cells at
        // (0,0,0) and (2,1,0) give {0,0,0,2,1,0}.
        int[] sourceBounds = {
                Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE
        };
        for (NativeRawCell cell : source) {
            BlockPos pos = settings.chip ? cell.pos : cell.pos.subtract(sourceVolume.min());
            int[] p = {pos.getX(), pos.getY(), pos.getZ()};
            for (int axis = 0; axis < 3; axis++) {
                sourceBounds[axis] = Math.min(sourceBounds[axis], p[axis]);
                sourceBounds[axis + 3] = Math.max(sourceBounds[axis + 3], p[axis]);
            }
        }
        int[] targetBounds = {
                targetVolume.min().getX(), targetVolume.min().getY(), targetVolume.min().getZ(),
                targetVolume.max().getX(), targetVolume.max().getY(), targetVolume.max().getZ()
        };
        // The output pad's normal axis is passed as an index: X gives 0, Y gives 1, Z gives 2. The
        // result is used as an x, y, z shift.
        int[] shift = CopyGeometry.center(sourceBounds, targetBounds,
                root.output().normal.getAxis() == Direction.Axis.X ? 0
                        : root.output().normal.getAxis() == Direction.Axis.Y ? 1 : 2);

        LinkedHashMap<BlockPos, NativeRawCell> targets = new LinkedHashMap<>();
        ArrayList<NativeRawCell> originals = new ArrayList<>();
        // Each target cell must be air with no block entity; every one is first recorded as an
        // empty original.
        for (BlockPos pos : targetVolume.cells()) {
            permission(world, actor, pos);
            BlockState state = world.getBlockState(pos);
            if (!state.isAir() || world.getBlockEntity(pos) != null) {
                throw new IllegalArgumentException("Output occupied at " + pos.toShortString());
            }
            NativeRawCell empty = new NativeRawCell(pos, state, null, LIMITS.tileBytes());
            originals.add(empty);
            targets.put(pos, empty);
        }
        if (!world.getEntities(null, targetVolume.bounds()).isEmpty()) {
            throw new IllegalArgumentException("Clear players and entities from the output prism");
        }

        ArrayList<NativeRawCell> costCells = new ArrayList<>();
        // Destination is the output minimum plus the relative position plus the shift. For
        // example, min (10,64,10), relative (1,0,2) and shift (0,0,1) give (11,64,13), which must
        // still lie inside the output prism.
        for (NativeRawCell cell : source) {
            BlockPos relative = settings.chip ? cell.pos : cell.pos.subtract(sourceVolume.min());
            BlockPos destination = targetVolume.min().offset(relative).offset(shift[0], shift[1], shift[2]);
            if (!targetVolume.contains(destination)) throw new IllegalArgumentException("Construction design exceeds output prism");
            NativeRawCell material = NativeCopyTiles.at(cell, destination, root.key(), actor.getUUID());
            // A buffer is staged before it is emptied and staged again below in its emptied form.
            if (!actor.isCreative() && material.state.getBlock() instanceof NativeBufferBlock) {
                // Survival copies of a buffer are emptied of their contents.
                NativeCopyTiles.stage(world, material);
                material = NativeCopyTiles.emptyCopiedBuffer(material);
            }
            if (!actor.isCreative() && !material.state.getFluidState().isEmpty()) {
                throw new IllegalArgumentException("Drain fluids before Survival copying");
            }
            BlockEntity tile = NativeCopyTiles.stage(world, material);
            // increment returns the same instance when nothing changes, so only a new instance
            // needs its own staging.
            NativeRawCell output = NativeCopyChannels.increment(material, settings.increment);
            if (output != material) NativeCopyTiles.stage(world, output);
            targets.put(destination, output);
            // costCells and staged grow together, one entry per source cell, so their indexes line
            // up for NativeCopyMaterials.prepare.
            costCells.add(material);
            staged.add(tile);
        }
        // The table and screen checks are repeated on the translated cells because the boundaries
        // now lie around the destination.
        NativeCopyNavigationTable.requireComplete(costCells);
        Set<BlockPos> tableBoundary = NativeCopyNavigationTable.boundary(costCells);
        NativeCopyNavigationTable.requireIsolated(world, tableBoundary);
        for (BlockPos pos : tableBoundary) permission(world, actor, pos);
        Set<BlockPos> screenOutputBoundary = NativeCopyScreens.boundary(costCells, false);
        NativeCopyScreens.requireIsolated(world, screenOutputBoundary);
        for (BlockPos pos : screenOutputBoundary) permission(world, actor, pos);
        List<NativeCopyMaterials.Need> materials = NativeCopyMaterials.prepare(
                world, costCells, staged, actor.isCreative());
        NativeCopySupply supply = actor.isCreative() ? null
                : NativeCopySupply.prepare(world, actor, root.chest(), materials);
        // A LinkedHashSet drops positions that appear in more than one group, such as pad cells
        // that also lie inside a prism, and keeps the order they were added.
        LinkedHashSet<BlockPos> held = new LinkedHashSet<>();
        held.add(root.getBlockPos());
        held.addAll(root.output().cells);
        if (root.input() != null) held.addAll(root.input().cells);
        held.addAll(targetVolume.cells());
        if (sourceVolume != null) held.addAll(sourceVolume.cells());
        if (supply != null) held.addAll(supply.positions());
        if (chipMount != null) held.add(chipMount);
        held.addAll(tableBoundary);
        held.addAll(screenInputBoundary);
        held.addAll(screenOutputBoundary);
        return new NativeCopyPlan(
                sourceVolume == null ? null : new NativeTransferSnapshot(inputCells, LIMITS),
                new NativeTransferSnapshot(originals, LIMITS),
                new NativeTransferSnapshot(targets.values(), LIMITS),
                new NativeTransferSnapshot(costCells, LIMITS),
                supply, materials, sourceVolume, targetVolume, List.copyOf(held), root, actor, chip, chipMount);
    }

    /**
     * Assumes the controller is still in a ServerLevel; the cast fails otherwise.
     */
    void validate(NativeCopyControllerEntity root, ServerPlayer player) {
        ServerLevel world = (ServerLevel) root.getLevel();
        authorize(world, player);
        // Any change to installation, controller key, actor, game mode or settings since prepare
        // makes the plan stale.
        if (!root.installed() || !root.key().equals(owner) || !player.getUUID().equals(actor)
                || player.isCreative() != creative || !settings.equals(root.settings())) {
            throw new IllegalArgumentException("Copy Controller settings or actor changed");
        }
        targetVolume.requireLoaded(world);
        if (input != null) {
            sourceVolume.requireLoaded(world);
            if (!input.matches(world, NativeCopyTiles::same)) {
                throw new IllegalArgumentException("Input blocks or private contents changed");
            }
        } else {
            // In chip mode the mount is looked up again; it must be at the same position and hold
            // a stack equal to the stored copy.
            NativeCredentialReaderEntity reader = chipMount(world, root.getBlockPos());
            if (reader == null || !reader.getBlockPos().equals(chipMount)
                    || !ItemStack.matches(reader.getItem(0), chip)) {
                throw new IllegalArgumentException("Construction chip or mount changed");
            }
        }
        // The output must still be empty and free of entities, just as it was when the plan was
        // made.
        if (!before.matches(world, NativeCopyTiles::same)
                || !world.getEntities(null, targetVolume.bounds()).isEmpty()) {
            throw new IllegalArgumentException("Output space changed");
        }
        if (supply != null) supply.validate(world);
    }

    /**
     * A reader counts only if its chunk is loaded, it holds a chip, it is not inert and its FACING
     * equals the side it sits on, so it faces away from the controller. Otherwise the result is
     * null.
     */
    static NativeCredentialReaderEntity mountedChip(Level world, BlockPos root, Direction side) {
        BlockPos at = root.relative(side);
        return world != null && world.hasChunkAt(at)
                && world.getBlockEntity(at) instanceof NativeCredentialReaderEntity reader
                && reader.chip() && !reader.inert()
                && reader.getBlockState().getValue((Property) NativeCredentialReaderBlock.FACING) == side ? reader : null;
    }

    /**
     * Checks all six neighbours. It returns null when none qualify and throws when more than one
     * does, so a chip design is never taken from an unclear source.
     */
    static NativeCredentialReaderEntity chipMount(ServerLevel world, BlockPos root) {
        NativeCredentialReaderEntity found = null;
        for (Direction side : Direction.values()) {
            NativeCredentialReaderEntity reader = mountedChip(world, root, side);
            if (reader == null) continue;
            if (found != null) {
                throw new IllegalArgumentException("Attach only one construction Data Chip Mount");
            }
            found = reader;
        }
        return found;
    }

    private static void linked(ServerLevel world, NativeSurfacePrism volume, BlockPos pos, BlockState state) {
        // A door or double plant at its lower half needs the other half directly above it; at its
        // upper half, directly below.
        if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof DoublePlantBlock) {
            BlockPos other = pos.relative(state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN);
            if (!volume.contains(other) || world.getBlockState(other).getBlock() != state.getBlock()) {
                throw new IllegalArgumentException("Capture both halves of the input block");
            }
        }
        if (state.getBlock() instanceof BedBlock) {
            Direction direction = state.getValue(BedBlock.FACING);
            // From the foot, the head lies in the bed's facing direction; from the head, the foot
            // lies the opposite way.
            BlockPos other = pos.relative(state.getValue(BedBlock.PART) == BedPart.FOOT ? direction : direction.getOpposite());
            if (!volume.contains(other) || world.getBlockState(other).getBlock() != state.getBlock()) {
                throw new IllegalArgumentException("Capture both bed halves");
            }
        }
    }

    ItemStack chip() {
        return chip.copy();
    }

    BlockPos chipPosition() {
        return chipMount;
    }

    private static void authorize(ServerLevel world, ServerPlayer actor) {
        // The actor must be alive, not a spectator, in this same world, and the call must run on
        // the server thread.
        if (!world.getServer().isSameThread() || actor == null || actor.serverLevel() != world
                || !actor.isAlive() || actor.isSpectator()) {
            throw new IllegalArgumentException("Copy actor unavailable");
        }
    }

    static void permission(ServerLevel world, ServerPlayer actor, BlockPos pos) {
        // A cell is refused if the world denies interaction, the actor may not use their main-hand
        // item there, or NativeRampHeldOwners reports it blocked.
        if (!world.mayInteract(actor, pos)
                || !actor.mayUseItemAt(pos, Direction.UP, actor.getMainHandItem())
                || NativeRampHeldOwners.blocked(world, pos)) {
            throw new IllegalArgumentException("Copy permission or ownership refused");
        }
    }
}
