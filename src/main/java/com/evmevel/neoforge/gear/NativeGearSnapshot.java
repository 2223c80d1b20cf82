/*
 * Takes snapshots of blocks and their block-entity NBT so a gear arm can move them, checks those
 * snapshots, and puts them back in the world. capture reads a loaded position and rejects loot
 * containers, linked chests and, for non-root cells, any block that exposes outside capability
 * networks. It then builds a Cell and calls stage as a dry run. stage rebuilds a detached block
 * entity from the copied NBT and requires its saved form to equal the snapshot under same. write,
 * read and decode move Cells through NBT with migrations and bounds, and install places a staged
 * entity and confirms the result with matches.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.appliances.NativeApplianceEntity;
import com.evmevel.neoforge.builders.NativeBuilderBindings;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeBuilderPartEntity;
import com.evmevel.neoforge.builders.NativeBuilderTransfer;
import com.evmevel.neoforge.navigation.NativeNavigationTableEntity;
import com.evmevel.neoforge.navigation.observer.NativeObserverAliases;
import com.evmevel.neoforge.navigation.observer.NativeObserverBindings;
import com.evmevel.neoforge.navigation.observer.NativeObserverEntity;
import com.evmevel.neoforge.navigation.observer.NativeObserverPartEntity;
import com.evmevel.neoforge.ports.NativeFluidPortEntity;
import com.evmevel.neoforge.ports.NativeMatterPortEntity;
import com.evmevel.neoforge.ports.NativePowerPortEntity;
import com.evmevel.neoforge.ports.NativeResourcePortEntity;
import com.evmevel.neoforge.rack.NativeRackEntity;
import com.evmevel.neoforge.redstone.NativeTransmissionMigration;
import com.evmevel.neoforge.screen.NativeScreenOwnership;
import com.evmevel.neoforge.storage.NativeStorageEntity;
import com.evmevel.neoforge.surface.NativeSurfaceEntity;
import com.evmevel.neoforge.transfer.NativeMatterMigration;
import com.evmevel.surface.TextureJoinSettings;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/** Full-fidelity NeoForge tile snapshots for native gear physical motion. */
final class NativeGearSnapshot
{
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, the most tile NBT one cell may hold; migratePayloadMatter
     * also uses it as a cutoff.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;

    /**
     * Snapshot of one position: its block state, its optional tile NBT and a section flag. raw is
     * copied on the way in and on every read, so no caller can change a Cell after it is built.
     */
    static final class Cell
    {
        final BlockPos pos;
        final BlockState state;
        /**
         * Section cells are checked in stage with the root rule of supported (an active
         * NativeGearEntity) instead of the attachment whitelist.
         */
        final boolean section;
        private final CompoundTag raw;

        Cell(BlockPos pos, BlockState state, CompoundTag raw)
        {
            this(pos, state, raw, false);
        }

        Cell(BlockPos pos, BlockState state, CompoundTag raw, boolean section)
        {
            this.section = section;
            this.pos = pos.immutable();
            this.state = Objects.requireNonNull(state);
            this.raw = raw == null ? null : raw.copy();
            // Invariant: tile NBT is present exactly when the state declares a block entity. A
            // chest state without NBT, or stone with NBT, fails here.
            if (state.hasBlockEntity() != (raw != null))
                throw new IllegalArgumentException("Arm snapshot tile/state mismatch");
            if (raw != null && raw.sizeInBytes() > MAX_BYTES)
                throw new IllegalArgumentException("Arm tile snapshot byte bound");
        }

        CompoundTag tile()
        {
            return raw == null ? null : raw.copy();
        }

        int bytes()
        {
            // Size estimate of 128 bytes of fixed overhead plus the NBT size: a 1,000-byte tile
            // gives 1,128, and no tile gives 128.
            return 128 + (raw == null ? 0 : raw.sizeInBytes());
        }

        /**
         * Moves the snapshot to a new position and rotated state. It copies the tile and rewrites
         * the lowercase x/y/z keys that block-entity NBT uses for its own position, keeps the
         * section flag, and the constructor checks everything again.
         */
        Cell at(BlockPos next, BlockState rotated)
        {
            CompoundTag tag = tile();
            if (tag != null)
            {
                tag.putInt("x", next.getX());
                tag.putInt("y", next.getY());
                tag.putInt("z", next.getZ());
            }
            return new Cell(next, rotated, tag, section);
        }

        CompoundTag write()
        {
            // Uppercase X/Y/Z store the cell position, kept apart from the tile's lowercase keys.
            // ArmSection is written only when true because read rejects a stored false.
            CompoundTag tag = new CompoundTag();
            tag.putInt("X", pos.getX());
            tag.putInt("Y", pos.getY());
            tag.putInt("Z", pos.getZ());
            tag.put("State", NbtUtils.writeBlockState(state));
            if (raw != null) tag.put("Tile", raw.copy());
            if (section) tag.putBoolean("ArmSection", true);
            return tag;
        }
    }

    static boolean loaded(ServerLevel level, BlockPos pos)
    {
        return NativeGearFormation.loaded(level, pos);
    }

    /**
     * Turns a palette compound into a BlockState. The name must be a string. Observer-alias and
     * matter palette migrations run before the registry lookup, so retired names resolve to their
     * current blocks.
     */
    static BlockState decode(HolderLookup.Provider registries, CompoundTag tag)
    {
        if (!tag.contains("Name", Tag.TAG_STRING))
            throw new IllegalArgumentException("Missing arm palette identity");
        tag = NativeMatterMigration.palette(NativeObserverAliases.palette(tag));
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id))
            throw new IllegalArgumentException("Unknown arm palette block");
        CompoundTag expanded = tag.copy();
        if (BuiltInRegistries.BLOCK.get(id) instanceof NativeGearBlock)
        {
            // Properties that exist but are not a compound are rejected. A missing Properties tag
            // reads as an empty compound, which then receives the gear defaults below.
            if (expanded.contains("Properties") && !expanded.contains("Properties", Tag.TAG_COMPOUND))
                throw new IllegalArgumentException("Malformed arm palette properties");
            CompoundTag properties = expanded.getCompound("Properties");
            // Gear palettes may leave out part and assembled, so they are filled with "0" and
            // "false" before the exact round-trip comparison below.
            if (!properties.contains("part")) properties.putString("part", "0");
            if (!properties.contains("assembled")) properties.putString("assembled", "false");
            expanded.put("Properties", properties);
        }
        BlockState state = NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), expanded);
        // readBlockState skips properties it cannot apply, so the state is written back and
        // compared with the input. An extra key or a bad value therefore throws instead of
        // silently becoming a default.
        if (!NbtUtils.writeBlockState(state).equals(expanded))
            throw new IllegalArgumentException("Unknown arm palette properties");
        return state;
    }

    static Cell read(HolderLookup.Provider registries, CompoundTag tag, BlockPos root)
    {
        // Only these six keys are allowed, so a stray field fails the read and is never dropped.
        if (!tag.getAllKeys().stream().allMatch(Set.of("X", "Y", "Z", "State", "Tile",
                "ArmSection")::contains))
            throw new IllegalArgumentException("Unknown arm cell field");
        for (String axis : List.of("X", "Y", "Z"))
            if (!tag.contains(axis, Tag.TAG_INT))
                throw new IllegalArgumentException("Malformed arm cell coordinate");
        // State must be a compound. Tile is optional, but if it is present it must be a compound.
        if (!tag.contains("State", Tag.TAG_COMPOUND) || tag.contains("Tile")
                && !tag.contains("Tile", Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("Malformed arm cell snapshot");
        BlockPos pos = new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z"));
        // Each axis may be at most 64 from the root. The difference is taken in long so that
        // extreme coordinates cannot overflow int: root X 100 with cell X 165 gives 65 and is
        // rejected, while 164 passes.
        if (Math.abs((long) pos.getX() - root.getX()) > 64L
                || Math.abs((long) pos.getY() - root.getY()) > 64L
                || Math.abs((long) pos.getZ() - root.getZ()) > 64L)
            throw new IllegalArgumentException("Arm cell footprint bound");
        // A stored ArmSection must be a byte that reads as true, which matches write, the only
        // producer of this key.
        if (tag.contains("ArmSection") && (!tag.contains("ArmSection",
                Tag.TAG_BYTE) || !tag.getBoolean("ArmSection")))
            throw new IllegalArgumentException("Malformed arm section role");
        CompoundTag state = tag.getCompound("State");
        // The tile migration gets the unmigrated State compound because decode below does its own
        // palette migration.
        CompoundTag tile = NativeMatterMigration.tile(state, tag.contains("Tile") ?
                tag.getCompound("Tile") : null, pos, registries);
        BlockState block = decode(registries, state);
        // A gear's tile can hold a nested payload of cells, and legacy matter entries inside it
        // are upgraded as well.
        if (tile != null && block.getBlock() instanceof NativeGearBlock)
            tile = migratePayloadMatter(tile, registries);
        return new Cell(pos, block, tile, tag.getBoolean("ArmSection"));
    }

    static Cell capture(ServerLevel level, BlockPos pos, boolean root)
    {
        // Checks come before any read, in order: the area is loaded, the entity exists, there is
        // no pending loot table and the chest is not double.
        if (!loaded(level, pos))
            throw new IllegalArgumentException("Load the complete arm attachment first");
        BlockState state = level.getBlockState(pos);
        BlockEntity tile = level.getBlockEntity(pos);
        if (state.hasBlockEntity() && tile == null)
            throw new IllegalArgumentException("Arm source tile is still loading");
        if (tile instanceof RandomizableContainerBlockEntity loot && loot.getLootTable() != null)
            throw new IllegalArgumentException("Open the loot container before moving it");
        if (state.getBlock() instanceof ChestBlock
                && state.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE)
            throw new IllegalArgumentException("Separate linked chests before moving them");
        // The root gear is exempt because only the attachments it carries must be cut off from
        // outside networks.
        if (!root) requireNoExternalNetwork(level, pos, state, tile);
        // saveWithFullMetadata includes the id and position keys that stage needs for a faithful
        // rebuild.
        Cell cell = new Cell(pos, state, tile == null ? null : tile.saveWithFullMetadata(level.registryAccess()));
        // A dry-run stage whose result is thrown away. It makes capture throw for any tile that
        // would not survive the round trip.
        stage(level, cell, root);
        return cell;
    }

    private static void requireNoExternalNetwork(ServerLevel level, BlockPos pos, BlockState state,
                                                 BlockEntity tile)
    {
        BlockCapability<IEnergyStorage, Direction> caps = Capabilities.EnergyStorage.BLOCK;
        boolean builder = NativeGearBuilderCapture.builder(state);
        boolean observer = tile instanceof NativeObserverEntity
                || tile instanceof NativeObserverPartEntity;
        // null queries the unsided capability and the six directions cover every face. Seven
        // queries are made per capability type.
        for (Direction side : new Direction[] {null, Direction.DOWN, Direction.UP,
                Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST})
        {
            IFluidHandler fluid = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
            IEnergyStorage energy = level.getCapability(caps, pos, side);
            // Item handlers are queried only for builders, programmable buildings and resource
            // ports. For every other tile items stays null and can never count as external.
            IItemHandler items = !builder && !building(tile)
                    && !(tile instanceof NativeResourcePortEntity) ? null
                    : level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
            boolean nativeFluid = tile instanceof NativeFluidPortEntity port && fluid == port.fluid(side);
            boolean nativePower = tile instanceof NativePowerPortEntity port && energy == port.energy(side);
            boolean nativeItems = tile instanceof NativeMatterPortEntity port && items == port.items(side);
            boolean observerInlet = observer && NativeObserverBindings.nativeInlet(energy);
            // Fluid handlers are allowed only when they are the fluid port's own. Energy is
            // allowed when external says so, when it is the power port's own, or when it is an
            // observer inlet. Items are allowed when external says so or when they are the matter
            // port's own.
            if (fluid != null && !nativeFluid || external(energy, builder) && !nativePower
                    && !observerInlet || external(items, builder) && !nativeItems)
                throw new IllegalArgumentException("External arm attachment network retained");
        }
    }

    /**
     * A null capability is never external. For non-builders any non-null capability is external,
     * and for builders only those that are not native builder ports are.
     */
    private static boolean external(Object capability, boolean builder)
    {
        return capability != null && (!builder
                || !NativeBuilderBindings.nativePort(capability));
    }

    /**
     * A ProgrammableBlockEntity counts as a building only on the plain, slab or stairs
     * programmable block.
     */
    private static boolean building(BlockEntity tile)
    {
        if (!(tile instanceof ProgrammableBlockEntity)) return false;
        Block block = tile.getBlockState().getBlock();
        return block == EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get()
                || block == EvmeVelBootstrap.PROGRAMMABLE_SLAB.get()
                || block == EvmeVelBootstrap.PROGRAMMABLE_STAIRS.get();
    }

    /**
     * Root mode accepts only an active gear entity. Otherwise the whitelist applies: most native
     * entities must not be inert, a surface must also be unclaimed, and vanilla chests, barrels
     * and signs are accepted as they are.
     */
    private static boolean supported(BlockEntity tile, boolean root)
    {
        return root ? tile instanceof NativeGearEntity gear && !gear.inert()
                : building(tile)
                || tile instanceof NativeBuilderEntity builder && !builder.inert()
                || tile instanceof NativeBuilderPartEntity part && !part.inert()
                || tile instanceof NativeApplianceEntity appliance && !appliance.inert()
                || tile instanceof NativeObserverEntity observer
                && !observer.inert()
                || tile instanceof NativeObserverPartEntity observerPart
                && !observerPart.inert()
                || tile instanceof NativeNavigationTableEntity table && !table.inert()
                || tile instanceof NativeResourcePortEntity port && !port.inert()
                || tile instanceof NativeSurfaceEntity surface && !surface.inert()
                && surface.unclaimed()
                || tile instanceof ChestBlockEntity
                || tile instanceof BarrelBlockEntity
                || tile instanceof SignBlockEntity
                || tile instanceof NativeStorageEntity storage && !storage.inert()
                || tile instanceof NativeRackEntity rack && !rack.inert();
    }

    static BlockEntity stage(ServerLevel level, Cell cell, boolean root)
    {
        // Uses the level's registry access so that live captures and stored reads decode the same
        // way.
        return stage(level.registryAccess(), cell, root);
    }

    /** Rebuilds and validates a detached tile from the snapshot without touching the live source. */
    static BlockEntity stage(HolderLookup.Provider registries, Cell cell, boolean root)
    {
        // A cell without a tile stages to null, which install handles by removing any entity at
        // the position.
        if (cell.raw == null) return null;
        if (!(cell.state.getBlock() instanceof EntityBlock factory))
            throw new IllegalArgumentException("Missing arm tile factory");
        BlockEntity tile = factory.newBlockEntity(cell.pos, cell.state);
        // Builder and observer part entities in ordinary attachment cells get past this first gate
        // even when supported rejects them.
        if (tile == null || !supported(tile, root || cell.section)
                && !(tile instanceof NativeObserverPartEntity && !root && !cell.section)
                && !(tile instanceof NativeBuilderPartEntity && !root && !cell.section))
            throw new IllegalArgumentException("Unsupported arm attachment tile");
        CompoundTag raw = cell.tile();
        if (tile instanceof NativeBuilderEntity)
            NativeBuilderTransfer.requireIdleData(raw);
        // Leftover capability or attachment data owned by other mods is refused: ForgeCaps and
        // neoforge:attachments must be empty compounds, and ForgeData must be a compound.
        if (raw.contains("ForgeCaps") && (!raw.contains("ForgeCaps", Tag.TAG_COMPOUND)
                || !raw.getCompound("ForgeCaps").isEmpty())
                || raw.contains("ForgeData") && !raw.contains("ForgeData", Tag.TAG_COMPOUND)
                || raw.contains("neoforge:attachments") && (!raw.contains("neoforge:attachments",
                Tag.TAG_COMPOUND) || !raw.getCompound("neoforge:attachments").isEmpty()))
            throw new IllegalArgumentException("Unsupported external arm attachment ownership");
        if (building(tile))
        {
            if (!NativeScreenOwnership.installable(raw))
                throw new IllegalArgumentException("Owned building reader/surface retained");
            NativeTransmissionMigration.Result transmission = NativeTransmissionMigration.read(raw);
            // A building is moved only if migrating its transmission data would leave the NBT
            // unchanged.
            if (!transmission.installable() || !transmission.install().equals(raw))
                throw new IllegalArgumentException("Owned building module retained");
        }
        NativePlatformComponents.requireSupported(raw, registries);
        // Loading runs inside the guard scope, and requireSuccessful throws if the guard saw the
        // load fail.
        try (NativePlatformComponents.LoadScope guard = NativePlatformComponents.guardLoad(tile))
        {
            tile.loadWithComponents(raw, registries);
            guard.requireSuccessful();
        }
        // expected is a new copy, so the payload substitution does not affect the snapshot. A
        // Schema 1 gear payload is compared in the form the loaded gear writes back.
        CompoundTag expected = cell.tile();
        if (root && tile instanceof NativeGearEntity gear && expected.getCompound(
                "NativeGearPayload").getInt("Schema") == 1 && gear.payload() != null)
            expected.put("NativeGearPayload", gear.payload().write());
        // The second supported check covers state set during loading, such as a surface becoming
        // claimed. The final comparison catches any data that loadWithComponents dropped or
        // changed.
        if (!supported(tile, root || cell.section) || !same(expected, tile.saveWithFullMetadata(registries)))
            throw new IllegalArgumentException("Lossy arm attachment tile roundtrip");
        return tile;
    }

    private static CompoundTag migratePayloadMatter(CompoundTag input, HolderLookup.Provider registries)
    {
        ListTag cells = input.getCompound("NativeGearPayload").getList("Cells", Tag.TAG_COMPOUND);
        // A payload over 8,192 cells or over MAX_BYTES is returned untouched. Oversized input then
        // still fails the Cell byte bound.
        if (cells.size() > 8192 || input.sizeInBytes() > MAX_BYTES) return input;
        CompoundTag migrated = null;
        for (int i = 0; i < cells.size(); i++)
        {
            CompoundTag cell = cells.getCompound(i);
            CompoundTag palette = cell.getCompound("State");
            if (!NativeMatterMigration.legacyPalette(palette)) continue;
            for (String coordinate : List.of("X", "Y", "Z"))
                if (!cell.contains(coordinate, Tag.TAG_INT))
                    throw new IllegalArgumentException("Malformed old arm frame position");
            if (cell.contains("Tile"))
                throw new IllegalArgumentException("Unexpected retired Matter Block tile");
            // The input is copied only when the first legacy cell is found, so a payload with
            // nothing to migrate returns the same instance.
            if (migrated == null) migrated = input.copy();
            // Index i is valid in the copy because copy keeps the list order.
            CompoundTag target = migrated.getCompound("NativeGearPayload")
                    .getList("Cells", Tag.TAG_COMPOUND).getCompound(i);
            BlockPos pos = new BlockPos(cell.getInt("X"), cell.getInt("Y"), cell.getInt("Z"));
            target.put("State", NativeMatterMigration.palette(palette));
            // The retired block had no tile, so its tile is generated from the old palette at the
            // cell position.
            target.put("Tile", NativeMatterMigration.tile(palette, null, pos, registries));
        }
        return migrated == null ? input : migrated;
    }

    /**
     * Compares tile NBT after normalising harmless differences. Exact equality and null come
     * first, then both sides are copied so the callers' tags stay unchanged.
     */
    static boolean same(CompoundTag left, CompoundTag right)
    {
        if (Objects.equals(left, right)) return true;
        if (left == null || right == null) return false;
        CompoundTag x = NativeObserverAliases.tile(left).copy();
        CompoundTag y = NativeObserverAliases.tile(right).copy();
        for (CompoundTag tag : List.of(x, y))
        {
            // Legacy texture-join settings, keepPacked set to false and an empty NeoForgeData
            // compound are cleared on both sides, so tags differing only in these still compare
            // equal.
            TextureJoinSettings.normalizeLegacy(new ModernHousingTags(tag));
            if (tag.contains("keepPacked", Tag.TAG_BYTE) && !tag.getBoolean("keepPacked"))
                tag.remove("keepPacked");
            if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)
                    && tag.getCompound("NeoForgeData").isEmpty())
                tag.remove("NeoForgeData");
        }
        return x.equals(y);
    }

    static boolean matches(ServerLevel level, Cell cell)
    {
        // Reference comparison is enough because Minecraft keeps one shared BlockState instance
        // for each property combination.
        if (!loaded(level, cell.pos) || level.getBlockState(cell.pos) != cell.state) return false;
        BlockEntity tile = level.getBlockEntity(cell.pos);
        // A cell without a tile requires an empty position. A cell with a tile requires an entity
        // whose saved NBT equals raw under same.
        return cell.raw == null ? tile == null : tile != null
                && same(cell.raw, tile.saveWithFullMetadata(level.registryAccess()));
    }

    static void install(ServerLevel level, Cell cell, BlockEntity staged)
    {
        BlockEntity current = level.getBlockEntity(cell.pos);
        // The occupant's contents are cleared first so that replacing the block cannot drop items
        // that the snapshot also carries.
        if (current instanceof NativeRackEntity rack) rack.clearForTransfer();
        if (current instanceof Container inventory) inventory.clearContent();
        if (level.getBlockState(cell.pos) != cell.state)
        {
            try (var write = NativeGearHolds.writeOnce(level, cell.pos))
            {
                // Flag 16 is Block.UPDATE_KNOWN_SHAPE alone, without the neighbour (1) or client
                // (2) update bits. The write runs inside the hold returned by
                // NativeGearHolds.writeOnce.
                if (!level.setBlock(cell.pos, cell.state, 16))
                    throw new IllegalStateException("Arm block publication refused");
            }
        }
        if (cell.raw != null)
        {
            if (staged == null)
                throw new IllegalStateException("Prepared arm tile missing");
            // Any entity that setBlock created is removed, so the staged one, built for this
            // position, is the one installed.
            level.removeBlockEntity(cell.pos);
            level.setBlockEntity(staged);
            staged.setChanged();
        }
        else if (level.getBlockEntity(cell.pos) != null)
            level.removeBlockEntity(cell.pos);
        // The chunk is marked unsaved so the installed block and entity are written to disk.
        level.getChunkAt(cell.pos).setUnsaved(true);
        // A last check throws if the published block or tile differs from the snapshot.
        if (!matches(level, cell))
            throw new IllegalStateException("Arm publication did not preserve its snapshot");
    }

    private NativeGearSnapshot() { }
}
