/*
 * Validates and rotates a Pipez fluid pipe carried by a native vehicle. The pipe is identified by
 * class name and registry id rather than through a compile-time dependency on Pipez. connection
 * reads the block state side flags and saved data into exactly one extracting side and one
 * delivering side, and requireComplete checks both neighbours against the captured cells. The two
 * rotate methods turn the state flags and the saved side lists by the same rotation. rate reads
 * the installed Pipez fluid amount through method handles resolved lazily in the Rate holder.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.transfer.NativeRawCell;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Checks and rotates an optional Pipez fluid pipe carried by a native vehicle. */
public final class NativeVehiclePipez {
    /**
     * The side the pipe pulls from and the side it feeds, in the pipe's own block-state
     * orientation.
     */
    record Connection(Direction extracting, Direction delivering) {
    }

    private static final String PACKAGE = "de.maxhenkel.pipez.";
    private static final ResourceLocation ID = ResourceLocation
            .fromNamespaceAndPath("pipez", "fluid_pipe");
    private static final String EXTRACTING = "ExtractingSides";
    private static final String DISCONNECTED = "DisconnectedSides";
    /**
     * Saved pipe data must have exactly these keys; any extra or missing key rejects it.
     */
    private static final Set<String> FIELDS = Set.of(
            "id",
            "x",
            "y",
            "z",
            EXTRACTING,
            DISCONNECTED,
            "Upgrades");
    private static final Direction[] SIDES = Direction.values();

    /**
     * Matches only a waterless fluid pipe whose has_data property is true. A block that passes the
     * class and id checks but lacks that property throws from flag rather than returning false.
     */
    static boolean supports(BlockState state) {
        return state.getBlock().getClass().getName()
                .equals(PACKAGE + "blocks.FluidPipeBlock")
                && BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(ID)
                && state.getFluidState().isEmpty()
                && state.getValue(flag(state, "has_data"));
    }

    static boolean supports(BlockEntity tile) {
        return tile.getClass().getName()
                .equals(PACKAGE + "blocks.tileentity.FluidPipeTileEntity")
                && supports(tile.getBlockState());
    }

    /**
     * Read the one extracting and the one delivering side from the block state and saved data.
     * Any other layout, or any upgrade, is rejected.
     */
    static Connection connection(BlockState state, CompoundTag raw) {
        // Rejects null data, a different id, any other key set, or a non-empty Upgrades list.
        if (raw == null
                || !raw.getString("id").equals(ID.toString())
                || !raw.getAllKeys().equals(FIELDS)
                || !(raw.get("Upgrades") instanceof ListTag upgrades)
                || !upgrades.isEmpty()) {
            throw invalid();
        }
        ListTag extracting = sideBank(raw, EXTRACTING);
        ListTag disconnected = sideBank(raw, DISCONNECTED);
        Direction source = null;
        Direction target = null;
        // Example: north connected and extracting, south connected and not extracting, and the
        // rest unconnected gives Connection(NORTH, SOUTH). A connected side marked disconnected,
        // or an extracting side that is not connected, throws.
        for (Direction side : SIDES) {
            int index = side.get3DDataValue();
            boolean connected = state.getValue(flag(state, side.getSerializedName()));
            boolean extract = enabled(extracting, index);
            if ((connected && enabled(disconnected, index)) || (extract && !connected)) {
                throw invalid();
            }
            if (connected) {
                if (extract) {
                    if (source != null) {
                        throw invalid();
                    }
                    source = side;
                } else {
                    if (target != null) {
                        throw invalid();
                    }
                    target = side;
                }
            }
        }
        if (source == null || target == null) {
            throw invalid();
        }
        return new Connection(source, target);
    }

    private static boolean enabled(ListTag bank, int index) {
        // sideBank has already checked that the list holds six bytes of 0 or 1, so the cast cannot
        // fail and indices 0 to 5 exist.
        return ((ByteTag) bank.get(index)).getAsByte() == 1;
    }

    /** True while a vehicle transfer holds or prepares the terrain under this pipe. */
    public static boolean tickHeld(BlockEntity tile) {
        return terrainHeld(tile.getLevel(), tile.getBlockPos(), tile.getBlockState());
    }

    public static boolean terrainHeld(
            Level level,
            BlockPos pos,
            BlockState state) {
        // False off the server or for other blocks; otherwise true while a transfer either holds
        // or is preparing the terrain at this position.
        return supports(state)
                && level instanceof ServerLevel world
                && (NativeVehicleTransfer.holdsTerrain(world, pos)
                || NativeVehicleTransfer.preparingTerrain(world, pos));
    }

    static void requireComplete(NativeRawCell cell, Map<BlockPos, NativeRawCell> cells) {
        Connection connection = connection(cell.state, cell.tile());
        for (Direction side : new Direction[]{connection.extracting, connection.delivering}) {
            NativeRawCell other = cells.get(cell.pos.relative(side));
            // Each connected face must lead to a captured cell that has a block entity and is not
            // itself such a pipe.
            if (other == null || supports(other.state) || !other.hasTile()) {
                throw invalid();
            }
        }
    }

    /** Rotate the side connection flags of the block state. */
    static BlockState rotate(BlockState state, Rotation rotation) {
        // Values are read from the original state and written to result, so a side already
        // overwritten is never read back. Vertical sides map to themselves.
        BlockState result = state;
        for (Direction side : SIDES) {
            result = result.setValue(
                    flag(state, rotation.rotate(side).getSerializedName()),
                    state.getValue(flag(state, side.getSerializedName())));
        }
        return result;
    }

    /** Rotate the saved extracting and disconnected side lists to match the rotated state. */
    static void rotate(CompoundTag raw, Rotation rotation) {
        for (String name : new String[]{EXTRACTING, DISCONNECTED}) {
            ListTag previous = sideBank(raw, name);
            // Example with CLOCKWISE_90: north at index 2 becomes east at index 5, so the copy
            // takes its entry 5 from the old entry 2.
            ListTag rotated = previous.copy();
            for (Direction side : SIDES) {
                rotated.set(
                        rotation.rotate(side).get3DDataValue(),
                        previous.get(side.get3DDataValue()));
            }
            raw.put(name, rotated);
        }
    }

    private static ListTag sideBank(CompoundTag raw, String key) {
        // Requires one entry per direction in get3DDataValue order, each a byte of 0 or 1.
        if (!(raw.get(key) instanceof ListTag sides) || sides.size() != SIDES.length) {
            throw invalid();
        }
        for (Tag item : sides) {
            if (!(item instanceof ByteTag flag)
                    || flag.getAsByte() < 0
                    || flag.getAsByte() > 1) {
                throw invalid();
            }
        }
        return sides;
    }

    private static BooleanProperty flag(BlockState state, String name) {
        // A missing or non-boolean property counts as an invalid pipe.
        if (!(state.getBlock().getStateDefinition().getProperty(name)
                instanceof BooleanProperty result)) {
            throw invalid();
        }
        return result;
    }

    /** The fluid pipe amount from the installed Pipez server config. */
    static int rate() {
        try {
            // An unresolved config getter ends up as the wrapped IllegalArgumentException below.
            if (Rate.CONFIG == null) {
                throw invalid();
            }
            return ((ModConfigSpec.IntValue)
                    Rate.AMOUNT.invoke(Rate.CONFIG.invoke())).get();
        } catch (Error fatal) {
            throw fatal;
        } catch (Throwable unavailable) {
            throw new IllegalArgumentException(
                    "Cannot read the installed Pipez Fluid Pipe rate", unavailable);
        }
    }

    /** Keep the optional Pipez config type out of the mandatory path when it is absent. */
    private static final class Rate {
        private static final MethodHandle CONFIG;
        private static final MethodHandle AMOUNT;

        static {
            // Runs the first time rate touches Rate. Classes are found without initializing them,
            // and any reflective or linkage failure leaves the handles not yet found as null.
            MethodHandle config = null;
            MethodHandle amount = null;
            try {
                ClassLoader loader = NativeVehiclePipez.class.getClassLoader();
                Class<?> main = Class.forName(PACKAGE + "Main", false, loader);
                Class<?> type = Class.forName(PACKAGE + "ServerConfig", false, loader);
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                amount = lookup.findGetter(
                        type,
                        "fluidPipeAmount",
                        ModConfigSpec.IntValue.class);
                // Resolved after AMOUNT, so a non-null CONFIG always comes with a non-null AMOUNT;
                // that is why rate checks only CONFIG.
                config = lookup.findStaticGetter(main, "SERVER_CONFIG", type);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
            CONFIG = config;
            AMOUNT = amount;
        }
    }

    /**
     * Returns rather than throws, so callers write throw invalid(). Every rejection shares this
     * one message.
     */
    static IllegalArgumentException invalid() {
        return new IllegalArgumentException(
                "Use one dry, unupgraded Pipez Fluid Pipe with one extracting face and one "
                        + "delivering face between onboard fluid endpoints");
    }

    private NativeVehiclePipez() {
    }
}
