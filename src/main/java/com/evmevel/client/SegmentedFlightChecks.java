/*
 * Supplies the cells of a flying-vehicle fixture, then drives a carried rocker switch through
 * open, close and reopen, one tick at a time. Each step checks that four channelled door sections
 * and one unchannelled neighbour follow the switch. install adds a switch on channel 142, a lone
 * door beside it with no channel, and a two-by-two door on the same channel. tick is polled
 * repeatedly and keeps its progress in static fields between calls.
 */
package com.evmevel.client;

import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

final class SegmentedFlightChecks {
    /**
     * Position of the carried switch inside the vehicle; the lone unchannelled door is placed next
     * to it.
     */
    static final BlockPos SWITCH = new BlockPos(1, 2, 3);
    /**
     * Top-left section of the 2x2 door; the sections span TOP and one block east, each with one
     * row below.
     */
    private static final BlockPos TOP = new BlockPos(1, 3, 4);
    /**
     * step counts completed toggles (0 open, 1 close, 2 reopen) and wait counts polls within a
     * step. sequence is the last accepted motion sequence, and click is the pending toggle
     * request.
     */
    private static int step, wait; private static long sequence; private static Future<Boolean> click;

    static void install(List<VehicleStructure.Cell> cells) {
        ChannelList channel = ChannelList.of(142); TileEntityRedstoneChannel control = new TileEntityRedstoneChannel();
        control.func_174878_a(SWITCH); NBTTagCompound data = control.func_189515_b(new NBTTagCompound()); ChannelData.write(data, channel);
        cells.add(new VehicleStructure.Cell(SWITCH, Block.func_149684_b("evmevel:rocker_switch").func_176223_P(), data));
        // The lone door gets no channel data written, so it can only be moved by adjacent
        // redstone.
        SegmentedDoorTile local = new SegmentedDoorTile(); local.func_174878_a(SWITCH.func_177978_c()); local.formed = true; local.settings = local.settings.activation(1);
        cells.add(new VehicleStructure.Cell(local.func_174877_v(), Block.func_149684_b("evmevel:segmented_door").func_176223_P(), local.func_189515_b(new NBTTagCompound())));
        for (int col = 0; col < 2; col++) for (int row = 0; row < 2; row++) {
            // Each section is told its place in a door two columns wide and two high (column col,
            // offset row from the top). Local redstone is off, so it answers only to channel 142.
            BlockPos at = TOP.func_177965_g(col).func_177979_c(row); SegmentedDoorTile tile = new SegmentedDoorTile(); tile.func_174878_a(at); tile.localRedstone = false;
            tile.formed = true; tile.columns = 2; tile.height = 2; tile.column = col; tile.topOffset = row; tile.ticksPerSection = 5;
            tile.settings = tile.settings.activation(1); data = tile.func_189515_b(new NBTTagCompound()); ChannelData.write(data, channel);
            cells.add(new VehicleStructure.Cell(at, Block.func_149684_b("evmevel:segmented_door").func_176223_P(), data));
        }
    }

    /**
     * Returns true only after the third successful toggle and false on every other call. A step
     * that stalls for more than 90 polls throws.
     */
    static boolean tick(EntityGroundVehicle craft, Supplier<Future<Boolean>> toggle) throws Exception {
        if (!craft.flying()) throw new IllegalStateException("Segmented Door fixture left Flight at step " + step);
        // Each step starts with a new toggle request and resets the stall counter.
        if (click == null) { click = toggle.get(); wait = 0; return false; }
        if (!click.isDone()) return false;
        if (!click.get()) throw new IllegalStateException("Pilot could not operate the carried switch at step " + step);
        // Steps 0 and 2 expect the door open, and step 1 expects it closed.
        boolean open = step != 1; UUID motion = null;
        for (int col = 0; col < 2; col++) for (int row = 0; row < 2; row++) {
            BlockPos at = TOP.func_177965_g(col).func_177979_c(row); SegmentedDoorTile tile = SegmentedDoorTile.at(craft.view, at);
            // A section passes only when its target matches and its sequence is newer than the one
            // recorded at the previous step. Its pose at partial tick 0 must also sit at the end
            // state, 1.0 when open and 0.0 when closed.
            if (tile == null || tile.targetOpen != open || tile.sequence <= sequence || tile.pose(0.0D) != (open ? 1.0D : 0.0D)) {
                if (++wait > 90) throw new IllegalStateException("Missing Flight door pose at " + at + " step=" + step + " tile=" + tile + " target=" + (tile != null && tile.targetOpen));
                return false;
            }
            // All four sections must share one non-null motion identity.
            if (tile.motionIdentity == null || (motion != null && !motion.equals(tile.motionIdentity))) throw new IllegalStateException("Carried sections have different motion identities");
            motion = tile.motionIdentity;
        }
        SegmentedDoorTile local = SegmentedDoorTile.at(craft.view, SWITCH.func_177978_c());
        if (local == null || local.targetOpen != open || local.pose(0.0D) != (open ? 1.0D : 0.0D)) {
            if (++wait > 90) throw new IllegalStateException("Adjacent redstone did not move the unchannelled section at step " + step);
            return false;
        }
        // The top section's sequence becomes the value the next step's sections must exceed.
        sequence = SegmentedDoorTile.at(craft.view, TOP).sequence; click = null;
        if (++step < 3) return false;
        System.out.println("[evmevel][reprolab] vehicle-segmented-flight PASS carried switch open/close/reopen four synchronized sections"); return true;
    }
}
