/*
 * Converts a programmable block cell into a private compound holding its facing and its
 * block-entity data with the position stripped, and converts that compound back into a cell. store
 * writes the compound into a reservation under DATA. validatePart and validate check the
 * compound's exact keys, facing name, byte size, entity type id and that no coordinates are
 * present. restore rebuilds the cell at the reservation's position and re-adds x/y/z;
 * requireMorph, rotate and drop all build on restore or validate. A frame reservation without DATA
 * restores to the default frame.
 */
package com.evmevel.neoforge.transfer;

import com.evmevel.neoforge.ProgrammableBlock;
import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.EvmeVelBootstrap;

import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** The save/drop authority for the programmable block's physical frame. */
public final class NativeConstructorFrame {
    /** Native actor-cell field containing only frame-private data. */
    public static final String DATA = "ConstructorFrame";
    /**
     * Upper bound of 60 * 1024 = 61440 bytes on the whole Facing/Tile compound, measured with
     * sizeInBytes in validate.
     */
    private static final int MAX_RETAINED_BYTES = 60 * 1024;
    /**
     * Passed as the last constructor argument of every NativeRawCell this class builds.
     */
    private static final int MAX_CELL_TILE_BYTES = 65536;
    /**
     * Block-entity position keys: store and drop strip them, validate rejects any that remain, and
     * restore writes them back from the reservation's position.
     */
    private static final List<String> COORDINATES = List.of("x", "y", "z");

    private NativeConstructorFrame() {
    }

    /** Returns the programmable block that owns this physical frame. */
    public static ProgrammableBlock block() {
        return (ProgrammableBlock) EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get();
    }

    /** Checks whether the selected cell still has the required frame/air pair. */
    public static boolean fits(Level level, BlockPos pos, boolean frame) {
        BlockState state = level.getBlockState(pos);
        // A frame cell needs the programmable block plus an entity that is a
        // ProgrammableBlockEntity or a subclass of it; a non-frame cell needs air and no entity at
        // all.
        return frame
                ? state.is(block()) && level.getBlockEntity(pos) instanceof ProgrammableBlockEntity
                : state.isAir() && level.getBlockEntity(pos) == null;
    }

    /** Checks whether an exposed tile can become a movable frame. */
    public static boolean supports(BlockEntity tile) {
        // Exact class comparison, so subclasses are refused here even though fits accepts them.
        return tile.getClass() == ProgrammableBlockEntity.class;
    }

    /** Captures the default frame and its entity data. */
    public static NativeRawCell defaults(BlockPos pos, HolderLookup.Provider registries) {
        BlockState state = block().defaultBlockState();
        // The entity is built without a level so that its full-metadata save yields the default
        // tile tag, including its type id and this position.
        ProgrammableBlockEntity tile = new ProgrammableBlockEntity(pos, state);
        return new NativeRawCell(pos, state, tile.saveWithFullMetadata(registries), MAX_CELL_TILE_BYTES);
    }

    /** Stores facing and position-free tile data under one private field. */
    public static void store(CompoundTag reservation, NativeRawCell original) {
        // Checked before reading FACING, because getValue throws on a state that lacks the
        // property.
        if (!original.state.is(block()) || !original.hasTile()) {
            throw new IllegalArgumentException("Invalid programmable frame block");
        }
        CompoundTag data = new CompoundTag();
        data.putString("Facing", original.state.getValue(ProgrammableBlock.FACING).getName());
        CompoundTag tile = original.tile();
        // Coordinates are removed so the stored data does not depend on where the frame stands;
        // restore supplies them again.
        for (String key : COORDINATES) {
            tile.remove(key);
        }
        data.put("Tile", tile);
        // Validation runs before the put, so a failing frame leaves the reservation without DATA.
        validate(data);
        reservation.put(DATA, data);
    }

    /** Verifies the reservation's frame data and its registered entity identity. */
    public static void validatePart(CompoundTag reservation, boolean frame) {
        if (!reservation.contains(DATA)) {
            return;
        }
        // Data is accepted only on a frame reservation and only as a compound (NBT type 10);
        // absent data passes for both frame and air.
        if (!frame || !reservation.contains(DATA, 10)) {
            throw new IllegalArgumentException("Unexpected programmable frame data");
        }
        validate(reservation.getCompound(DATA));
    }

    private static void validate(CompoundTag data) {
        // Any extra key, an unknown facing name (byName gives null), a non-compound Tile or more
        // than 61440 bytes rejects the data.
        if (!data.getAllKeys().equals(Set.of("Facing", "Tile"))
                || !data.contains("Facing", Tag.TAG_STRING)
                || Direction.byName(data.getString("Facing")) == null
                || !data.contains("Tile", Tag.TAG_COMPOUND)
                || data.sizeInBytes() > MAX_RETAINED_BYTES) {
            throw new IllegalArgumentException("Invalid programmable frame data");
        }
        CompoundTag tile = data.getCompound("Tile");
        String id = BuiltInRegistries.BLOCK_ENTITY_TYPE
                .getKey(EvmeVelBootstrap.PROGRAMMABLE_ENTITY.get()).toString();
        // A missing id reads as an empty string and so never matches the registered programmable
        // entity id.
        if (!tile.getString("id").equals(id) || COORDINATES.stream().anyMatch(tile::contains)) {
            throw new IllegalArgumentException("Invalid programmable frame tile identity");
        }
    }

    /** Restores the committed frame without accepting an arbitrary tile as the entity. */
    public static NativeRawCell restore(NativeRawCell reservation, boolean frame, HolderLookup.Provider registries) {
        CompoundTag raw = reservation.tile();
        // Validation comes first, so data on an air reservation, or corrupt data, throws before
        // any cell is built.
        validatePart(raw, frame);
        if (!frame) {
            return new NativeRawCell(reservation.pos, Blocks.AIR.defaultBlockState(), null, MAX_CELL_TILE_BYTES);
        }
        if (!raw.contains(DATA)) {
            // A frame reservation with no private data comes back as a freshly built default
            // frame.
            return defaults(reservation.pos, registries);
        }
        CompoundTag data = raw.getCompound(DATA);
        // Facing has already been validated, so byName cannot return null here.
        BlockState state = block().defaultBlockState()
                .setValue(ProgrammableBlock.FACING, Direction.byName(data.getString("Facing")));
        CompoundTag tile = data.getCompound("Tile");
        // Position comes from the reservation, so the restored entity always sits at the
        // reservation's cell.
        tile.putInt("x", reservation.pos.getX());
        tile.putInt("y", reservation.pos.getY());
        tile.putInt("z", reservation.pos.getZ());
        return new NativeRawCell(reservation.pos, state, tile, MAX_CELL_TILE_BYTES);
    }

    /** Requires the live cell to match the committed frame, or to be empty air when mined. */
    public static void requireMorph(
            NativeRawCell original, NativeRawCell reservation, boolean frame, boolean mined,
            HolderLookup.Provider registries) {
        // Restore runs even when mined, so an invalid reservation throws in both branches.
        NativeRawCell expected = restore(reservation, frame, registries);
        // A mined cell must be tileless air; otherwise the live cell must be identical to the
        // restored frame, so any change to state or tile data fails.
        boolean valid = mined
                ? !original.hasTile() && original.state.isAir()
                : original.identical(expected);
        if (!valid) {
            throw new IllegalArgumentException("Programmable frame state or texture changed");
        }
    }

    /** Rotates only the private facing and per-face texture assignments. */
    public static void rotate(CompoundTag reservation, UnaryOperator<Direction> transform) {
        // Reservations without DATA (air, or a default frame) have nothing to rotate.
        if (!reservation.contains(DATA)) {
            return;
        }
        CompoundTag data = reservation.getCompound(DATA);
        // Validating first guarantees Facing parses and Tile is a compound before they are
        // rewritten.
        validate(data);
        Direction facing = Direction.byName(data.getString("Facing"));
        Direction rotated = transform.apply(facing);
        data.putString("Facing", rotated.getName());
        rotateFaces(data.getCompound("Tile"), facing, rotated, transform);
    }

    public static void rotateFaces(
            CompoundTag tile, Direction facing, Direction rotated, UnaryOperator<Direction> transform) {
        int[] current = tile.getIntArray("FaceTextures");
        // Only a six-entry FaceTextures array is permuted; an absent array reads as empty and
        // leaves the tile unchanged.
        if (current.length != Direction.values().length) {
            return;
        }
        int[] next = new int[Direction.values().length];
        // For each world face, the texture held at its local slot under the old facing moves to
        // the local slot of the transformed face under the new facing.
        for (Direction face : Direction.values()) {
            next[ProgrammableBlock.localTextureFace(transform.apply(face), rotated)] =
                    current[ProgrammableBlock.localTextureFace(face, facing)];
        }
        tile.putIntArray("FaceTextures", next);
    }

    /** Creates one item from the private committed state. */
    public static ItemStack drop(NativeRawCell reservation, HolderLookup.Provider registries) {
        // Restoring with frame true makes drop reject data on an air reservation and yields the
        // default frame when DATA is absent.
        NativeRawCell cell = restore(reservation, true, registries);
        ItemStack item = new ItemStack(block());
        // Only a reservation with private data puts block-entity data on the item; a default frame
        // drops a plain item.
        if (reservation.tile().contains(DATA)) {
            CompoundTag tile = cell.tile();
            // Restore re-added the position, so it is stripped again before the tile goes onto the
            // item.
            for (String key : COORDINATES) {
                tile.remove(key);
            }
            item.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tile));
        }
        return item;
    }
}
