/*
 * Checks that a captured set of cells, or a live builder, is fit to move. validate sorts cores
 * from parts, then for each formed core checks its saved data, rebuilds its layout and claims
 * every cell of that layout from the captured parts. It returns the frame positions. Saved data
 * goes through requireIdleData, or through requireVehicleMaxwell for a moving vehicle's LONGBURN
 * core, which strips fuel state and then applies the same check. requireIdle does the matching
 * check against a live block entity.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.redstone.ChannelList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Structural transfer authority for formed builders and idle owning computers. */
public final class NativeBuilderTransfer {
    /**
     * Only these keys may remain in the normalized core snapshot once drive and activity fields
     * are removed. Any other key fails as unsupported ownership.
     */
    private static final Set<String> CORE = Set.of("id", "x", "y", "z", "BuilderKey",
            "ConstructorCoreX", "ConstructorCoreZ", "Activation", "Channels", "Inventory",
            "BatterySequences", "Synthesis");
    /**
     * These are the keys allowed in the Synthesis compound. Only Active, Connected and Work have
     * their values checked.
     */
    private static final Set<String> WORK = Set.of("Selected", "Building", "Work", "Active",
            "Connected", "Mode");

    public static Set<BlockPos> validate(List<NativeRawCell> cells) {
        return validate(cells, false);
    }

    /** With allowDrives, formed cores that carry a drive design are accepted too. */
    public static Set<BlockPos> validate(List<NativeRawCell> cells, boolean allowDrives) {
        return validate(cells, allowDrives, null);
    }

    /**
     * Vehicle capture always allows drives and needs registries to read the Maxwell tank.
     */
    public static Set<BlockPos> validateVehicle(List<NativeRawCell> cells, HolderLookup.Provider registries) {
        return validate(cells, true, Objects.requireNonNull(registries));
    }

    private static Set<BlockPos> validate(List<NativeRawCell> cells, boolean allowDrives,
            HolderLookup.Provider vehicleRegistries) {
        // Cores and parts are split first, and cells of any other block are ignored here.
        ArrayList<NativeRawCell> roots = new ArrayList<>();
        HashMap<BlockPos, NativeRawCell> parts = new HashMap<>();
        for (NativeRawCell cell : cells) {
            if (cell.state.getBlock() instanceof NativeBuilderCoreBlock) roots.add(cell);
            if (cell.state.getBlock() instanceof NativeBuilderPartBlock) parts.put(cell.pos, cell);
        }
        HashSet<BlockPos> matter = new HashSet<>();
        HashSet<UUID> keys = new HashSet<>();
        for (NativeRawCell root : roots) {
            NativeBuilderDesigns.Design design =
                    ((NativeBuilderCoreBlock) root.state.getBlock()).design;
            // Unformed cores are always rejected, while drive cores are rejected only when drives
            // are not allowed.
            if (!root.state.getValue(NativeBuilderCoreBlock.FORMED)
                    || !allowDrives && design.drive() != null) throw new IllegalArgumentException(
                    "Capture a complete formed production builder");
            CompoundTag raw = root.tile();
            // When registries are given, a drive core must be the LONGBURN design and may keep its
            // fuel. Without registries, or for a non-drive core, the plain idle check applies.
            if (vehicleRegistries != null && design.drive() != null) {
                if (design.drive() != NativeDriveDesign.LONGBURN) throw new IllegalArgumentException(
                        "Only the Maxwell Drive can move with a vehicle");
                requireVehicleMaxwell(raw, vehicleRegistries);
            } else requireIdleData(raw, design.drive());
            UUID owner = raw.getUUID("BuilderKey");
            // Each BuilderKey may appear only once. Two cores with the same key would both claim
            // to own the same parts.
            if (!keys.add(owner)) throw new IllegalArgumentException("Duplicate builder owner");
            CoreLayout layout = NativeBuilderFormation.savedLayout(design, root.state.getValue(
                    NativeBuilderCoreBlock.FACING), raw);
            for (int x = 0; x < layout.width; x++) for (int y = 0; y < layout.height; y++)
                for (int z = 0; z < layout.depth; z++) {
                    // Layout columns are rotated through x(x, z) and z(x, z), while y is a plain
                    // upward offset. The core's own cell is skipped because it is a root, not a
                    // part.
                    BlockPos pos = root.pos.offset(layout.x(x, z), y, layout.z(x, z));
                    if (pos.equals(root.pos)) continue;
                    // Removing a part claims it, so a cell wanted by two cores fails for the
                    // second. Any part left after the loop belongs to no captured core.
                    NativeRawCell member = parts.remove(pos);
                    if (member == null || !member.hasTile()) throw new IllegalArgumentException(
                            "Capture the entire builder frame");
                    // The part must point back at this core by its offset and carry the same owner
                    // key.
                    NativeBuilderTransactions.requirePart(member.tile(),
                            root.pos.subtract(pos), owner, true);
                    NativeConstructorFrame.validatePart(member.tile(), layout.frame(x, y, z));
                    // Only frame cells go into the result. Cores and non-frame parts are validated
                    // but not returned.
                    if (layout.frame(x, y, z)) matter.add(pos);
                }
        }
        if (!parts.isEmpty()) throw new IllegalArgumentException(
                "Capture each builder part with its own frame core");
        return matter;
    }

    private static void requireVehicleMaxwell(CompoundTag raw, HolderLookup.Provider registries) {
        if (raw == null || !raw.contains("Drive", Tag.TAG_COMPOUND)
                || !raw.contains("Channels", Tag.TAG_INT_ARRAY))
            throw new IllegalArgumentException("Missing carried Maxwell controls");
        // The tank and channel reads are called only for their checks, and their results are
        // discarded.
        NativeMaxwellTank.read(raw, registries);
        ChannelList.of(raw.getIntArray("Channels"));
        // The copy leaves the caller's tag unchanged. The fuel and burn keys are not in CORE, so
        // removing them here keeps the idle check from rejecting a fuelled drive.
        CompoundTag controls = raw.copy();
        controls.remove("MaxwellFuel");
        controls.remove("MaxwellActiveLevel");
        controls.remove("MaxwellBurnMicro");
        controls.remove("MaxwellBurnUnits");
        requireIdleData(controls, NativeDriveDesign.LONGBURN);
    }

    public static void requireIdleData(CompoundTag raw) {
        requireIdleData(raw, null);
    }

    private static void requireIdleData(CompoundTag raw, NativeDriveDesign drive) {
        // These presence checks run on the raw tag before normalizedSnapshot. The Inventory and
        // Synthesis checks below also read the raw tag, not the normalized one.
        if (raw == null || !raw.hasUUID("BuilderKey") || !raw.contains("ConstructorCoreX", Tag.TAG_INT)
                || !raw.contains("ConstructorCoreZ", Tag.TAG_INT)
                || !raw.contains("Inventory", Tag.TAG_COMPOUND)
                || !raw.contains("Synthesis", Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("Malformed builder snapshot");
        CompoundTag fields = NativeBuilderData.normalizedSnapshot(raw);
        if (drive != null) {
            if (!fields.contains("Drive", Tag.TAG_COMPOUND))
                throw new IllegalArgumentException("Missing standalone drive controls");
            NativeDriveSettings settings = NativeDriveSettings.read(fields.getCompound("Drive"),
                    drive.exhaust, drive == NativeDriveDesign.LONGBURN);
            // A LONGBURN drive only drops its MaxwellWidth. Any other drive must be gated by a
            // non-inverted redstone signal and accepted by its design.
            if (drive == NativeDriveDesign.LONGBURN) fields.remove("MaxwellWidth");
            else if (!settings.redstone() || settings.inverted() || !drive.accepts(settings))
                throw new IllegalArgumentException(
                        "Turn off the standalone drive or computer with its Redstone gate before copying");
            fields.remove("Drive");
            if (drive.manualActivity()) {
                // Computers accept activity 0 or 1, while other manual drives accept only 0.
                int lastIdle = drive.computer() ? 1 : 0;
                if (!fields.contains("MachineActivity", Tag.TAG_INT)
                        || fields.getInt("MachineActivity") < 0
                        || fields.getInt("MachineActivity") > lastIdle)
                    throw new IllegalArgumentException(
                        "Set the standalone drive or computer to Standby or Idle before copying");
                fields.remove("MachineActivity");
            }
        }
        // Only key names are compared here, not their values.
        if (!CORE.containsAll(fields.getAllKeys()))
            throw new IllegalArgumentException("Builder data contains unsupported ownership");
        CompoundTag inventory = raw.getCompound("Inventory");
        CompoundTag work = raw.getCompound("Synthesis");
        // The inventory must hold nothing but an empty Items list. The work must be inactive and
        // disconnected, with Work at zero.
        if (!inventory.getAllKeys().equals(Set.of("Items")) || !(inventory.get("Items") instanceof ListTag items)
                || !items.isEmpty() || !WORK.containsAll(work.getAllKeys()) || work.getBoolean("Active")
                || work.getBoolean("Connected") || work.getInt("Work") != 0)
            throw new IllegalArgumentException(
                    "Empty and disconnect the idle builder before transferring");
    }

    /**
     * Matches either builder block type, formed or not.
     */
    public static boolean builder(BlockState state) {
        return state.getBlock() instanceof NativeBuilderCoreBlock
                || state.getBlock() instanceof NativeBuilderPartBlock;
    }

    public static void requireIdle(ServerLevel world, BlockPos pos) {
        // Checks the live block entity rather than saved data. A missing or inert entity fails, as
        // do pending formation, processing, held items or a connection.
        if (!(world.getBlockEntity(pos) instanceof NativeBuilderEntity root) || root.inert()
                || root.pendingFormation() || root.processing() || !root.isEmpty() || root.connected())
            throw new IllegalArgumentException("Empty and disconnect the idle builder before transferring");
    }

    private NativeBuilderTransfer() {}
}
