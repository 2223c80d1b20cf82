/*
 * Recognises RFTools Power dimensional cells and reads or writes their stored energy, so vehicle
 * code can move them. Cells are matched by registry path and exact class name, with no
 * compile-time dependency on the mod. Owner, network and channel are read through reflected
 * getters, and configuration through reflected config fields. Energy is read and written in the
 * cell's raw block-entity NBT under an attachment compound, whose key set and tag types are
 * checked strictly. `storage` combines that energy with the config values to derive capacity and
 * transfer rate. `mode` and `rotate` read and re-map the per-face input/output settings.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.transfer.NativeRawCell;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Exact same-owner dimensional-cell identity and configured capacity checks. */
public final class NativeVehicleRftoolsCell {
    private static final String PACKAGE = "mcjty.rftoolspower.modules.dimensionalcell.";
    private static final String BLOCK = PACKAGE + "blocks.DimensionalCellBlock";
    private static final String ATTACHMENTS = "neoforge:attachments";
    private static final String CELL = "rftoolspower:dimensional_cell_data";
    /**
     * The energy attachment must contain exactly these four keys; any extra or missing key rejects
     * the cell.
     */
    private static final Set<String> FIELDS = Set.of("energy", "totalInserted",
            "totalExtracted", "networkId");

    static boolean supports(BlockState state) {
        // Both the registry id and the block's exact class name must match, so blocks with another
        // id or class are rejected.
        return tier(state) != null && state.getBlock().getClass().getName().equals(BLOCK);
    }

    /**
     * The plain cell maps to an empty string so the tile class name built from the tier reads
     * `DimensionalCellTileEntity`; the simple tier yields `DimensionalCellSimpleTileEntity`.
     */
    private static String tier(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!id.getNamespace().equals("rftoolspower")) return null;
        return switch (id.getPath()) {
            case "dimensionalcell_simple" -> "Simple";
            case "dimensionalcell" -> "";
            case "dimensionalcell_advanced" -> "Advanced";
            default -> null;
        };
    }

    static boolean supports(BlockEntity tile) {
        return supports(tile.getBlockState()) && tile.getClass().getName().equals(
                PACKAGE + "blocks.DimensionalCell" + tier(tile.getBlockState()) + "TileEntity");
    }

    /**
     * Returns true when the cell must not be changed now: the tile is removed, the call is off the
     * server thread, the terrain is held by a vehicle transfer, or the loaded chunk no longer maps
     * this position to this exact tile instance. Non-cells and client-side tiles return false.
     */
    public static boolean blocksMutation(BlockEntity tile) {
        if (!supports(tile)) return false;
        if (tile.isRemoved()) return true;
        if (!(tile.getLevel() instanceof ServerLevel world)) return false;
        if (!world.getServer().isSameThread()) return true;
        BlockPos pos = tile.getBlockPos();
        if (NativeVehicleTransfer.holdsTerrain(world, pos)) return true;
        // Block coordinates shifted right by 4 give chunk coordinates, and `getChunkNow` only
        // returns an already-loaded chunk; a null chunk also blocks changes.
        LevelChunk chunk = world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null || chunk.getBlockEntities().get(pos) != tile;
    }

    /**
     * Access requires an unlinked cell (network id -1), no security channel (-1), and an owner
     * that is either unset or equal to the actor. Reflection failures, including exceptions thrown
     * by the getters, become IllegalArgumentException.
     */
    static void requireAccess(BlockEntity tile, UUID actor) {
        if (tile == null || !supports(tile) || Api.INSTANCE == null)
            throw new IllegalArgumentException("Missing standalone RFTools Cell");
        try {
            var api = Api.INSTANCE;
            if ((int) api.network.invoke(tile) != -1) refuseNetwork();
            UUID owner = (UUID) api.owner.invoke(tile);
            if ((int) api.channel.invoke(tile) != -1 || owner != null && !owner.equals(actor))
                throw new IllegalArgumentException(
                        "RFTools Cell belongs to a different owner or security channel");
        } catch (ReflectiveOperationException unavailable) {
            throw new IllegalArgumentException(
                    "Cannot verify the installed RFTools Cell", unavailable);
        }
    }

    record Storage(int energy, int capacity, int rate) {}

    /**
     * The tier factor scales the configured base values relative to the simple factor; for
     * example, with simple 4, advanced 4 and a base capacity of 1000, the simple tier gets 1000 ×
     * 1 / 4 = 250, the normal tier 1000, and the advanced tier 1000 × 16 / 4 = 4000. Overflow in
     * `multiplyExact` throws ArithmeticException.
     */
    static Storage storage(NativeRawCell cell) {
        int energy = contents(cell.tile());
        Api api = Api.INSTANCE;
        if (api == null) throw new IllegalArgumentException("Cannot read installed RFTools Cell limits");
        int simple = (Integer) api.simple.get();
        int advanced = (Integer) api.advanced.get();
        int factor = switch (tier(cell.state)) {
            case "Simple" -> 1;
            case "Advanced" -> Math.multiplyExact(simple, advanced);
            default -> simple;
        };
        if (simple <= 0) throw new IllegalArgumentException("RFTools Cell simple factor must be positive");
        int capacity = Math.multiplyExact((Integer) api.capacity.get(), factor) / simple;
        int rate = Math.multiplyExact((Integer) api.rate.get(), factor) / simple;
        // A missing `infusable` tag reads as 0, and `contents` has already rejected a non-int
        // value.
        int infused = cell.tile().getInt("infusable");
        int maximum = (Integer) api.maxInfuse.get();
        if (infused < 0 || maximum <= 0 || infused > maximum || energy > capacity)
            throw new IllegalArgumentException("RFTools Cell contents or infusion exceed the installed limits");
        // Infusion raises the rate by up to half: with a rate of 100, infusion 128 and a maximum
        // of 256, the result is 100 × 1.25 = 125, truncated to an int.
        rate = (int) (rate * ((float) infused / maximum * 0.5 + 1.0));
        return new Storage(energy, capacity, rate);
    }

    /**
     * Returns the stored energy, or 0 when no attachment or cell data exists. It rejects cells
     * whose item compound holds a non-empty `Items` list or has the wrong tag types, a non-int
     * infusion, a malformed energy receipt, negative energy, or a linked network.
     */
    static int contents(CompoundTag raw) {
        if (raw == null) throw new IllegalArgumentException("Missing RFTools Cell data");
        if (raw.contains("items") && (!(raw.get("items") instanceof CompoundTag items)
                || items.contains("Items") && (!(items.get("Items") instanceof ListTag stacks)
                        || !stacks.isEmpty())))
            throw new IllegalArgumentException(
                    "Empty the RFTools Cell's card and charging slots before assembly");
        if (raw.contains("infusable") && !raw.contains("infusable", Tag.TAG_INT))
            throw new IllegalArgumentException("Invalid RFTools Cell infusion");
        if (!raw.contains(ATTACHMENTS)) return 0;
        if (!(raw.get(ATTACHMENTS) instanceof CompoundTag attachments))
            throw new IllegalArgumentException("Invalid RFTools Cell attachments");
        if (!attachments.contains(CELL)) return 0;
        if (!(attachments.get(CELL) instanceof CompoundTag data) || !data.getAllKeys().equals(FIELDS)
                || !data.contains("energy", Tag.TAG_INT) || data.getInt("energy") < 0
                || !data.contains("totalInserted", Tag.TAG_LONG)
                || !data.contains("totalExtracted", Tag.TAG_LONG)
                || !data.contains("networkId", Tag.TAG_INT))
            throw new IllegalArgumentException("Invalid RFTools Cell energy receipt");
        if (data.getInt("networkId") != -1) refuseNetwork();
        return data.getInt("energy");
    }

    /**
     * `getCompound` yields a fresh empty compound when the key is absent, so both compounds are
     * put back afterwards; new data gets unlinked defaults so `contents` accepts it with exactly
     * the four expected keys.
     */
    static void write(CompoundTag raw, int amount) {
        var attachments = raw.getCompound(ATTACHMENTS);
        var data = attachments.getCompound(CELL);
        if (data.isEmpty()) {
            data.putInt("networkId", -1);
            data.putLong("totalInserted", 0L);
            data.putLong("totalExtracted", 0L);
        }
        data.putInt("energy", amount);
        attachments.put(CELL, data);
        raw.put(ATTACHMENTS, attachments);
    }

    static String mode(BlockState state, Direction side) {
        // Each face is a block-state property named after the direction, such as `north`, whose
        // value names must be `none`, `input` or `output`.
        Property<?> property = state.getBlock().getStateDefinition().getProperty(side.getName());
        if (property == null) throw new IllegalArgumentException("Missing RFTools Cell face");
        return mode(state, property);
    }

    private static <T extends Comparable<T>> String mode(BlockState state, Property<T> property) {
        String mode = property.getName(state.getValue(property));
        if (!Set.of("none", "input", "output").contains(mode))
            throw new IllegalArgumentException("Invalid RFTools Cell face");
        return mode;
    }

    /**
     * Modes are always read from the original state and written to the rotated face's property, so
     * a face already overwritten earlier in the loop is never read as a source.
     */
    static BlockState rotate(BlockState state, Rotation rotation) {
        BlockState rotated = state;
        for (Direction side : Direction.values()) {
            Property<?> property = state.getBlock().getStateDefinition()
                    .getProperty(rotation.rotate(side).getName());
            rotated = withMode(rotated, property, mode(state, side));
        }
        return rotated;
    }

    private static <T extends Comparable<T>> BlockState withMode(
            BlockState state, Property<T> property, String mode) {
        // `orElseThrow` fails if the property has no value with that mode name.
        return state.setValue(property, property.getValue(mode).orElseThrow());
    }

    private static void refuseNetwork() {
        throw new IllegalArgumentException("Unlink the RFTools Dimensional Cell before assembly");
    }

    /**
     * Reflected getters on the cell tile and config values from RFTools Power and its base
     * library.
     */
    private record Api(Method network, Method owner, Method channel,
            ModConfigSpec.IntValue simple, ModConfigSpec.IntValue advanced,
            ModConfigSpec.IntValue capacity, ModConfigSpec.IntValue rate,
            ModConfigSpec.IntValue maxInfuse) {
        /**
         * Resolved once when Api is initialised; it stays null if any class, method or field is
         * missing or fails to link, and every caller then refuses the cell.
         */
        static final Api INSTANCE = lookup();

        private static Api lookup() {
            try {
                Class<?> tile = Class.forName(
                        PACKAGE + "blocks.DimensionalCellTileEntity");
                Class<?> config = Class.forName(
                        PACKAGE + "DimensionalCellConfiguration");
                return new Api(tile.getMethod("getNetworkId"),
                        tile.getMethod("getOwnerUUID"),
                        tile.getMethod("getSecurityChannel"),
                        value(config, "simpleFactor"), value(config, "advancedFactor"),
                        value(config, "rfPerNormalCell"), value(config, "rfPerTick"),
                        value(Class.forName("mcjty.lib.base.GeneralConfig"),
                                "maxInfuse"));
            } catch (ReflectiveOperationException | LinkageError absent) {
                return null;
            }
        }

        private static ModConfigSpec.IntValue value(Class<?> config, String name)
                throws ReflectiveOperationException {
            // Config values are static fields, so they are read with a null receiver.
            return (ModConfigSpec.IntValue) config.getField(name).get(null);
        }
    }

    private NativeVehicleRftoolsCell() {}
}
