/*
 * Writes a vehicle's design onto a Vehicle Chip held in a Data Chip Mount attached to its
 * controller. write() checks the player's rights on the controller, finds the single mount with
 * mount(), scans the hull, and refuses hulls with a second controller or loaded Arm attachments.
 * It then checks access at every physical cell. payload() turns the local scan into a
 * palette-indexed block list shifted to start at the origin, and the result replaces the chip only
 * if the mount still holds the same stack.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.copier.NativeBlueprintDesign;
import com.evmevel.neoforge.credentials.NativeCredentialReaderBlock;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.screen.NativeChipJournal;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.persistence.LegacyBlockPosition;
import com.evmevel.programmer.JournalText;

import java.util.LinkedHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

final class NativeVehicleDesignWriter {
    private NativeVehicleDesignWriter() {}

    /**
     * Checks the six neighbours in loaded chunks for a reader that holds a chip, is not inert, and
     * whose support direction points back at the controller; a second match throws, and no match
     * returns null.
     */
    static NativeCredentialReaderEntity mount(ServerLevel world, BlockPos root) {
        NativeCredentialReaderEntity found = null;
        for (Direction side : Direction.values()) {
            BlockPos at = root.relative(side);
            if (world.hasChunkAt(at) && world.getBlockEntity(at)
                    instanceof NativeCredentialReaderEntity reader && reader.chip()
                    && !reader.inert()) {
                BlockState state = reader.getBlockState();
                if (!(state.getBlock() instanceof NativeCredentialReaderBlock block)
                        || block.supportDirection(state) != side.getOpposite()) continue;
                if (found != null)
                    throw new IllegalArgumentException(
                            "Attach only one Data Chip Mount to the Vehicle Controller");
                found = reader;
            }
        }
        return found;
    }

    static void write(ServerPlayer player, NativeVehicleControllerEntity controller,
            String name) {
        ServerLevel world = player.serverLevel();
        BlockPos root = controller.getBlockPos();
        if (!controller.mayChangeSecurity(player) || !controller.mayOperate(player)
                || !NativeConfigurationAccess.canEditDialog(player, controller))
            throw new IllegalArgumentException(
                    "Only the authorized vehicle owner can write its chip");
        NativeCredentialReaderEntity writer = mount(world, root);
        if (writer == null || !writer.usable(player))
            throw new IllegalArgumentException(
                    "Attach an outward-facing Data Chip Mount to the Vehicle Controller");
        // Access is checked at the mount before its item is read.
        permission(world, player, writer.getBlockPos());
        // This copy is the reference for spotting changes to the slot while the scan and payload
        // run.
        ItemStack original = writer.getItem(0).copy();
        if (!NativeChipJournal.vehicle(original) || !writer.canPlaceItem(0, original))
            throw new IllegalArgumentException(
                    "Insert a retained Vehicle Chip in the Data Chip Mount");
        NativeVehicleScan.Result hull =
                NativeVehicleScan.scan(world, root, player.getUUID(), writer.getBlockPos());
        // limit(2) stops counting once two controllers are seen, which is enough to reject.
        if (hull.local().cells().stream()
                .filter(cell -> cell.state.is(NativeVehicleBindings.CONTROLLER)).limit(2)
                .count() > 1)
            throw new IllegalArgumentException(
                    "Separate the controlled sections before writing a Vehicle Chip");
        for (NativeRawCell cell : hull.local().cells())
            if (NativeVehicleArms.block(cell.state)) {
                CompoundTag tag = cell.tile();
                if (tag.contains("NativeGearPayload")
                        || tag.contains("NativeGearStoredSections"))
                    throw new IllegalArgumentException(
                            "Unload the Arm attachments and restore hidden sections before writing a Vehicle Chip");
            }
        // Every physical cell, not just the local scan, must pass the access checks.
        for (NativeRawCell cell : hull.physical().cells()) permission(world, player, cell.pos);
        ItemStack result = original.copy();
        NativeBlueprintDesign.write(result, name, payload(hull.local(), name),
                world.registryAccess());
        // The slot must still match the copy taken before the scan, and the written stack must
        // still be allowed there.
        if (!ItemStack.matches(writer.getItem(0), original) || !writer.canPlaceItem(0, result))
            throw new IllegalStateException("The mounted Vehicle Chip changed");
        writer.setItem(0, result);
        // Reads the slot back to confirm the mount kept the written chip.
        if (!ItemStack.matches(writer.getItem(0), result))
            throw new IllegalStateException(
                    "The Data Chip Mount refused the written Vehicle Chip");
        controller.rememberName(name);
    }

    private static void permission(ServerLevel world, ServerPlayer player, BlockPos pos) {
        // Any single failing check refuses the write and names the position, including blocks held
        // by ramps, transfer reservations or screen channels.
        if (!world.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, Direction.UP, player.getMainHandItem())
                || NativeRampHeldOwners.blocked(world, pos)
                || NativeTransferHolds.reserved(world, pos)
                || NativeVehicleTransfer.holdsScreenChannels(world, pos))
            throw new IllegalArgumentException(
                    "Vehicle design access refused at " + pos.toShortString());
    }

    private static CompoundTag payload(NativeTransferSnapshot source, String name) {
        // Minimum corner of the cells; translating by its negation puts it at 0,0,0, so a minimum
        // of (100, 64, -20) shifts every cell by (-100, -64, 20).
        int minX = Integer.MAX_VALUE, minY = minX, minZ = minX;
        for (NativeRawCell cell : source.cells()) {
            minX = Math.min(minX, cell.pos.getX());
            minY = Math.min(minY, cell.pos.getY());
            minZ = Math.min(minZ, cell.pos.getZ());
        }
        NativeTransferSnapshot normalized =
                NativeVehicleStructure.translate(source, new BlockPos(-minX, -minY, -minZ),
                        Rotation.NONE);
        LinkedHashMap<BlockState, Integer> indices = new LinkedHashMap<>();
        ListTag palette = new ListTag(), cells = new ListTag();
        for (NativeRawCell cell : normalized.cells()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos",
                    LegacyBlockPosition.pack(cell.pos.getX(), cell.pos.getY(), cell.pos.getZ()));
            // The lambda runs before the new key is stored, so indices.size() is the next palette
            // slot: the first state gets 0 and the second gets 1, matching palette order.
            entry.putInt("State", indices.computeIfAbsent(cell.state, state -> {
                palette.add(NbtUtils.writeBlockState(state));
                return indices.size();
            }));
            if (cell.hasTile()) {
                CompoundTag raw = cell.tile();
                // Controller data drops its owner and waypoint departure and takes the chip name,
                // passed through JournalText.bounded with a limit of 40.
                if (cell.state.is(NativeVehicleBindings.CONTROLLER)) {
                    raw.remove("VehicleOwner");
                    raw.putString("VehicleName", JournalText.bounded(name, 40));
                    raw.remove("WaypointDeparture");
                }
                entry.put("Tile", raw);
            }
            cells.add(entry);
        }
        CompoundTag result = new CompoundTag();
        result.putInt("Schema", 1);
        result.put("Palette", palette);
        result.put("Blocks", cells);
        return result;
    }
}
