/*
 * Turns an installed Mekanism energy cube's raw tile tag into a Description, and writes stored
 * energy back into that tag. read checks the tag with contents, builds a fresh block entity from
 * the block's factory and loads the tag into it. It then asks that entity for energy, capacity,
 * tier output, per-side energy settings and control mode, using reflective handles that Api
 * resolves once. write rebuilds the one-row layout that contents accepts. forgeQuantum reduces
 * Mekanism's Forge Energy conversion to an exact integer ratio. When Api.INSTALLED is null, read
 * throws and forgeQuantum returns null.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.transfer.NativeRawCell;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads and writes an installed Mekanism Energy Cube through reflection on its
 * public API, and keeps its stored energy in the raw tile tag.
 */
public final class NativeVehicleMekanismCube {
    /**
     * Class name that Api loads with Class.forName; if it cannot be resolved, Api.INSTALLED is
     * null.
     */
    private static final String TYPE = "mekanism.common.tile.TileEntityEnergyCube";
    /**
     * Tag key for the energy rows; contents and write must agree on the row shape stored under it.
     */
    private static final String ENERGY = "energy_containers";

    /**
     * Matches a block id in the mekanism namespace whose path is one of the four energy cube
     * tiers.
     */
    static boolean supports(BlockState state) {
        return NativeVehicleMekanismEscrow.cube(state);
    }

    /**
     * Also requires the block entity's runtime class name to equal the cube class exactly, so
     * subclasses do not match.
     */
    static boolean supports(BlockEntity tile) {
        return NativeVehicleMekanismEscrow.cube(tile);
    }

    /**
     * read maps Mekanism's control enum onto these constants by name, so each name must match one
     * of Mekanism's; any other name makes valueOf throw IllegalArgumentException.
     */
    enum Control { DISABLED, HIGH, LOW }

    /** Public Mekanism options read from a cube created by the block's factory. */
    record Description(
            long joules,
            long capacity,
            long output,
            int inputFaces,
            int outputFaces,
            boolean ejecting,
            Control control) {
        /**
         * Each side is one bit at its 3D data value, e.g. NORTH has value 2 and tests mask 0b100;
         * emits reads outputFaces the same way.
         */
        boolean accepts(Direction side) {
            return (inputFaces & (1 << side.get3DDataValue())) != 0;
        }

        boolean emits(Direction side) {
            return (outputFaces & (1 << side.get3DDataValue())) != 0;
        }

        /**
         * Always false when ejecting is off. Otherwise DISABLED gives true, HIGH needs local above
         * zero and LOW needs local exactly zero; e.g. local 3 gives true under HIGH and false
         * under LOW.
         */
        boolean automatic(int local) {
            return ejecting && switch (control) {
                case DISABLED -> true;
                case HIGH -> local > 0;
                case LOW -> local == 0;
            };
        }
    }

    /**
     * The smallest exact ratio of Forge Energy to Joules taken from Mekanism's
     * configured conversion.
     */
    record Quantum(long forge, long joules) {
        /**
         * A 1:1 ratio of Forge Energy to Joules.
         */
        static final Quantum ONE = new Quantum(1L, 1L);
    }

    /**
     * Throws IllegalArgumentException for every failure: a bad tag, a missing factory or API, a
     * reflection error, or energy that does not match the tag.
     */
    static Description read(NativeRawCell cell, HolderLookup.Provider registries) {
        CompoundTag raw = cell.tile();
        // The tag is checked before any block entity is built, so a bad tag, or a filled charging
        // slot, fails early.
        long amount = contents(raw);
        // Assumes the cell's block is an EntityBlock; any other block makes the cast throw
        // ClassCastException.
        BlockEntity worldTile = ((EntityBlock) cell.state.getBlock())
                .newBlockEntity(cell.pos, cell.state);
        if (worldTile == null || !supports(worldTile)) {
            throw new IllegalArgumentException("Missing finite Mekanism Energy Cube factory");
        }
        // Loading the saved tag into a new entity lets the reflective calls read the saved tier
        // and side settings rather than any live block in the world.
        worldTile.loadWithComponents(raw, registries);
        Api api = Api.INSTALLED;
        if (api == null) {
            throw new IllegalArgumentException("Cannot read native Mekanism Energy Cube configuration");
        }
        try {
            Object energy = api.energyContainer.invoke(worldTile);
            long capacity = (long) api.capacity.invoke(energy);
            long output = (long) api.output.invoke(api.tier.invoke(worldTile));
            // Capacity and tier output must be positive and the tag's amount must fit. The loaded
            // container must also report exactly the amount the tag holds, so a tag that the
            // entity loads differently is rejected.
            if (capacity <= 0L || output <= 0L || amount > capacity
                    || amount != (long) api.energy.invoke(energy)) {
                throw new IllegalArgumentException("Cannot preserve the Mekanism Energy Cube tier and contents");
            }
            Object config = api.config.invoke(worldTile);
            Object bank = api.getConfig.invoke(config, api.energyType);
            if (bank == null) throw new IllegalArgumentException("Missing Mekanism Energy Cube side settings");
            int inputs = 0;
            int outputs = 0;
            // Covers all six directions; a side with no slot info keeps both its input and output
            // bits clear.
            for (Direction side : Direction.values()) {
                Object slot = api.getSlotInfo.invoke(config, api.energyType, side);
                if (slot == null) continue;
                int bit = 1 << side.get3DDataValue();
                if ((boolean) api.canInput.invoke(slot)) inputs |= bit;
                if ((boolean) api.canOutput.invoke(slot)) outputs |= bit;
            }
            Control control = Control.valueOf(((Enum<?>) api.control.invoke(worldTile)).name());
            return new Description(amount, capacity, output, inputs, outputs,
                    (boolean) api.ejecting.invoke(bank), control);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Cannot read the installed Mekanism Energy Cube", failure);
        }
    }

    /**
     * Rejects a null tag, and an items entry that is not an empty list. Accepts only an absent
     * energy key, which returns 0, or exactly one compound row whose only keys are container (byte
     * 0) and stored (long above 0).
     */
    static long contents(CompoundTag raw) {
        if (raw == null || raw.contains("items")
                && !(raw.get("items") instanceof ListTag items && items.isEmpty())) {
            throw new IllegalArgumentException("Empty both Mekanism Energy Cube charging slots before assembly");
        }
        if (!raw.contains(ENERGY)) return 0L;
        if (!(raw.get(ENERGY) instanceof ListTag rows) || rows.size() != 1
                || !(rows.getFirst() instanceof CompoundTag row)
                || !row.getAllKeys().equals(Set.of("container", "stored"))
                || !row.contains("container", Tag.TAG_BYTE) || row.getByte("container") != 0
                || !row.contains("stored", Tag.TAG_LONG) || row.getLong("stored") <= 0L) {
            throw new IllegalArgumentException("Unknown Mekanism Energy Cube storage");
        }
        // Always positive here; zero is returned only when the key is absent.
        return row.getLong("stored");
    }

    /**
     * Writes the same shape contents accepts. Zero removes the key, so contents reads it back as 0
     * and no row ever holds stored 0.
     */
    static void write(CompoundTag raw, long joules) {
        if (joules == 0L) {
            raw.remove(ENERGY);
            return;
        }
        CompoundTag row = new CompoundTag();
        row.putByte("container", (byte) 0);
        row.putLong("stored", joules);
        ListTag rows = new ListTag();
        rows.add(row);
        raw.put(ENERGY, rows);
    }

    /**
     * Returns null when the API is missing, when Forge Energy conversion is disabled, when the
     * ratio is not finite and positive, or when the reduced terms exceed the bit limits.
     */
    static Quantum forgeQuantum() {
        Api api = Api.INSTALLED;
        if (api == null) return null;
        try {
            Object conversion = api.feUnit.invoke(api.converter);
            if (!(boolean) api.enabled.invoke(conversion)) return null;
            double ratio = (double) api.ratio.invoke(conversion);
            if (!Double.isFinite(ratio) || ratio <= 0.0D) return null;
            // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 stays
            // 0.1 rather than its long binary expansion.
            BigDecimal decimal = BigDecimal.valueOf(ratio).stripTrailingZeros();
            // Scales the ratio to an integer over a power of ten. For example, 2.5 has scale 1,
            // giving joules 25 and forge 10; the gcd 5 reduces this to Quantum(2, 5). A ratio of
            // 40 strips to scale -1, which is clamped to 0, giving 40 over 1.
            BigInteger joules = decimal.movePointRight(Math.max(0, decimal.scale())).toBigIntegerExact();
            BigInteger forge = BigInteger.TEN.pow(Math.max(0, decimal.scale()));
            BigInteger gcd = joules.gcd(forge);
            BigInteger reducedJoules = joules.divide(gcd);
            BigInteger reducedForge = forge.divide(gcd);
            // Joules must fit in 63 bits and forge in 31 bits.
            if (reducedJoules.bitLength() > Long.SIZE - 1
                    || reducedForge.bitLength() > Integer.SIZE - 1) return null;
            return new Quantum(reducedForge.longValueExact(), reducedJoules.longValueExact());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Cannot read configured Mekanism Forge Energy conversion", failure);
        }
    }

    private NativeVehicleMekanismCube() {}

    /**
     * Holds Mekanism members resolved by reflection. INSTALLED is built once when the class
     * initializes; it is null if any class, method or field is missing or fails to link.
     */
    private static final class Api {
        static final Api INSTALLED = lookup();
        final Method energyContainer;
        final Method energy;
        final Method capacity;
        final Method tier;
        final Method output;
        final Method config;
        final Method getConfig;
        final Method getSlotInfo;
        final Method canInput;
        final Method canOutput;
        final Method ejecting;
        final Method control;
        final Method feUnit;
        final Method enabled;
        final Method ratio;
        final Object energyType;
        final Object converter;

        /**
         * The lookup order matters: output, getSlotInfo, canInput, canOutput, isEjecting,
         * isEnabled and getConversion are each found on the return type of a handle resolved
         * earlier.
         */
        Api() throws ReflectiveOperationException {
            Class<?> cube = Class.forName(TYPE);
            energyContainer = cube.getMethod("getEnergyContainer");
            Class<?> container = Class.forName("mekanism.api.energy.IEnergyContainer");
            energy = container.getMethod("getEnergy");
            capacity = container.getMethod("getMaxEnergy");
            tier = cube.getMethod("getTier");
            output = tier.getReturnType().getMethod("getOutput");
            config = cube.getMethod("getConfig");
            Class<?> type = Class.forName("mekanism.common.lib.transmitter.TransmissionType");
            // A static field, read with a null receiver; the value is passed as the
            // transmission-type argument to getConfig and getSlotInfo.
            energyType = type.getField("ENERGY").get(null);
            getConfig = config.getReturnType().getMethod("getConfig", type);
            getSlotInfo = config.getReturnType().getMethod("getSlotInfo", type, Direction.class);
            canInput = getSlotInfo.getReturnType().getMethod("canInput");
            canOutput = getSlotInfo.getReturnType().getMethod("canOutput");
            ejecting = getConfig.getReturnType().getMethod("isEjecting");
            control = cube.getMethod("getControlType");
            Class<?> helper = Class.forName("mekanism.api.energy.IEnergyConversionHelper");
            // The helper's static INSTANCE is the receiver for every feConversion call in
            // forgeQuantum.
            converter = helper.getField("INSTANCE").get(null);
            feUnit = helper.getMethod("feConversion");
            enabled = feUnit.getReturnType().getMethod("isEnabled");
            ratio = feUnit.getReturnType().getMethod("getConversion");
        }

        private static Api lookup() {
            try {
                return new Api();
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                return null;
            }
        }
    }
}
