/*
 * Opens, locates and validates the cockpit dialog, and applies its settings packets to the cockpit
 * tile. A cockpit can stand in the world or inside a vehicle's view; open packs the vehicle case
 * into GUI coordinates and resolve unpacks them back into a container. func_75145_c re-checks
 * reach and edit rights before resolve returns a container and before each update is applied.
 * After an accepted update the tile refreshes its power and change state, and a vehicle is told so
 * that its signals and, when needed, its geometry follow.
 */
package com.evmevel.container;

import com.evmevel.EvmeVel;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntitySignalControl;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCockpits;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class ContainerCockpit extends Container {

    public final TileEntityCockpit tile;
    /** The vehicle whose view holds the cockpit, or null for a cockpit placed in the world. */
    public final EntityGroundVehicle craft;

    public ContainerCockpit(TileEntityCockpit tile, EntityGroundVehicle craft) {
        this.tile = tile;
        this.craft = craft;
    }

    /** Resolves the cockpit from GUI coordinates: world coordinates, or, when z is
     * Integer.MIN_VALUE, a vehicle entity id and packed coordinates inside the vehicle's view. */
    public static ContainerCockpit resolve(EntityPlayer player, World world, int x, int y, int z) {
        TileEntityCockpit tile;
        EntityGroundVehicle craft = null;
        // The packed form decodes 6 bits per axis, so only view positions 0 to 63 round-trip;
        // packing (5, 10, 3) gives 5 + 640 + 12288 = 12933, which decodes back to the same
        // position.
        if (z == Integer.MIN_VALUE) {
            Entity entity = world.func_73045_a(x);
            if (!(entity instanceof EntityGroundVehicle)) {
                return null;
            }
            craft = (EntityGroundVehicle) entity;
            if (craft.view == null) {
                return null;
            }
            tile = CockpitAssembly.root(craft.view,
                    new BlockPos(y & 63, y >> 6 & 63, y >> 12 & 63));
        } else {
            tile = CockpitAssembly.root(world, new BlockPos(x, y, z));
        }
        if (tile == null) {
            return null;
        }
        ContainerCockpit container = new ContainerCockpit(tile, craft);
        // A container that fails the usability check is dropped, so callers get null both for a
        // missing cockpit and for a player not allowed to use it.
        return container.func_75145_c(player) ? container : null;
    }

    /** Opens the cockpit GUI, packing the position into one int when the cockpit is inside a vehicle. */
    public static void open(EntityPlayer player, TileEntityCockpit tile) {
        if (tile.func_145831_w() instanceof VehicleWorld) {
            EntityGroundVehicle craft = ((VehicleWorld) tile.func_145831_w()).craft;
            // A vehicle world without a vehicle opens nothing.
            if (craft == null) {
                return;
            }
            BlockPos pos = tile.func_174877_v();
            // The entity id goes in x, the packed position in y and the Integer.MIN_VALUE marker
            // in z, matching what resolve expects.
            player.openGui(EvmeVel.instance, 18, player.field_70170_p, craft.func_145782_y(),
                    pos.func_177958_n() | pos.func_177956_o() << 6 | pos.func_177952_p() << 12, Integer.MIN_VALUE);
        } else {
            BlockPos pos = tile.func_174877_v();
            player.openGui(EvmeVel.instance, 18, player.field_70170_p, pos.func_177958_n(), pos.func_177956_o(),
                    pos.func_177952_p());
        }
    }

    /** The configuration page the player is looking at, using an 8 block gaze ray in the cockpit's
     * local coordinates. */
    public int initialPage(EntityPlayer player) {
        if (player == null) {
            return 0;
        }
        Vec3d eye = player.func_174824_e(1);
        // The end point lies 8 blocks along the player's look direction from the eye.
        Vec3d end = eye.func_178787_e(Vec3d.func_189986_a(player.field_70125_A, player.field_70177_z).func_186678_a(8));
        if (craft != null) {
            // Inside a vehicle both ray ends are moved into the cockpit's local frame so they line
            // up with the tile position.
            eye = craft.toLocal(eye, tile.func_174877_v());
            end = craft.toLocal(end, tile.func_174877_v());
        }
        Vec3d station = new Vec3d(tile.func_174877_v());
        // Both points are passed relative to the corner of the cockpit block.
        return tile.configurationPage(eye.func_178788_d(station), end.func_178788_d(station));
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        if (player == null || player.field_70128_L || player.func_175149_v() || tile.func_145837_r()) {
            return false;
        }
        if (this.craft == null) {
            // In the world, the tile must still be the one at its position, so a broken or
            // replaced cockpit closes the dialog.
            return ConfigurationAccess.canEditDialog(player, tile.func_145831_w(), tile.func_174877_v())
                    && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile;
        }
        EntityGroundVehicle craft = this.craft;
        // Any of these refuses use: a dimension mismatch, a missing view, a blocked or
        // transferring vehicle, or a replaced tile in the view.
        if (craft.field_70128_L || craft.ownershipBlocked || craft.transferInProgress
                || craft.field_70170_p != player.field_70170_p || craft.view == null
                || craft.view.func_175625_s(tile.func_174877_v()) != tile) {
            return false;
        }
        // Reach is measured from the centre of the cockpit block mapped into world space, where 64
        // is 8 blocks squared; the edit checks run on the world block that contains that point.
        Vec3d inside = craft.toWorld(new Vec3d(tile.func_174877_v()).func_72441_c(0.5, 0.5, 0.5));
        BlockPos below = new BlockPos(inside);
        return player.func_70092_e(inside.field_72450_a, inside.field_72448_b, inside.field_72449_c) <= 64D
                && player.field_70170_p.func_175660_a(player, below)
                && player.func_175151_a(below, EnumFacing.UP, player.func_184614_ca());
    }

    /**
     * Applies a settings packet from the dialog; ignored unless the player can still use the cockpit.
     */
    public void update(EntityPlayerMP player, int operation, NBTTagCompound data) {
        if (!func_75145_c(player)) {
            return;
        }
        // Captured before any edit, so the geometry refresh at the end can tell whether height or
        // throttle count changed.
        int previousHeight = tile.getHeight(), previousThrottles = tile.throttleCount();
        // For operation 0, a RedstoneDisplay int (NBT type 3) is handed to configureRows with the
        // Rows list and Bottom flag. A rejection drops the rest of the packet; success continues
        // into the operation 0 edits below.
        if (operation == 0 && data.func_150297_b("RedstoneDisplay", 3) && !tile.configureRows(
                data.func_74762_e("RedstoneDisplay"), data.func_150295_c("Rows", 10),
                data.func_74767_n("Bottom")))
            return;
        if (operation == 1) {
            int index = data.func_74762_e("Control");
            double value = data.func_74769_h("Column");
            // The column value must be finite and within 0 to 1; NaN fails isFinite before the
            // range test.
            if (index < 0 || index >= tile.controls.size() || !Double.isFinite(value) || value < 0
                    || value > 1) {
                return;
            }
            // Operation 1 then falls through to the power update and change notification at the
            // end.
            tile.controls.get(index).activate(value);
        } else if (operation == 2) {
            if (tile.data().seat == null) {
                return;
            }
            // Operation 2 needs a seat in the tile data and returns right after the screen mode
            // call, skipping the updates at the end.
            VehicleService.screenMode(player, tile.func_174877_v(), craft, data.func_74762_e("Mode"));
            return;
        } else if (operation != 0) {
            return;
        } else {
            // Each optional key below is checked in order, and a rejected value returns at once.
            // Keys after it are ignored, while setters already called in this packet stay applied.
            if (data.func_150297_b("ThrottleCount", 3)) {
                int count = data.func_74762_e("ThrottleCount");
                // Only the cockpit design accepts a throttle count, and only 1 or 2.
                if (!tile.design().equals("cockpit") || count < 1 || count > 2)
                    return;
                tile.setThrottleCount(count);
            }
            // Height applies only to the chair_siderests design and must be 0 to 3; on other
            // designs the key is ignored rather than rejected.
            if (data.func_150297_b("Height", 3) && tile.design().equals("chair_siderests")) {
                int height = data.func_74762_e("Height");
                if (height < 0 || height > 3)
                    return;
                tile.setHeight(height);
            }
            if (data.func_150297_b("SideTexture", 3)) tile.setSideTexture(data.func_74762_e("SideTexture"));
            if (data.func_150297_b("Display", 3)) {
                int index = data.func_74762_e("Display");
                if (index < 0 || index >= tile.displays.size()) return;
                tile.displays.get(index).read(data);
            }
            if (data.func_150297_b("Control", 3)) {
                int index = data.func_74762_e("Control");
                if (index < 0 || index >= tile.controls.size()) return;
                ChannelList transmitters = ChannelList.parse(data.func_74779_i("Channels"));
                if (transmitters == null) {
                    return;
                }
                TileEntityCockpit.Control control = tile.controls.get(index);
                // The step is read before any change so that a throttle can be restored to it
                // below.
                int idle = control.step();
                // A missing Min or Max key keeps the control's current bound, so a packet can
                // change just one bound.
                int minimum = data.func_150297_b("Min", 3) ? data.func_74762_e("Min") : control.min;
                int maximum = data.func_150297_b("Max", 3) ? data.func_74762_e("Max") : control.max;
                if (control.isThrottle() && !TileEntitySignalControl.validLimits(minimum, maximum) ||
                        control.isArmrest() && (minimum < 0 || maximum > 15 || maximum - minimum < 2)) {
                    return;
                }
                // Kind is clamped to 0 to 3 for controls whose id contains a slash and to 0 to 2
                // otherwise, so a sent 7 becomes 3 or 2.
                control.setKind(Math.max(0, Math.min(control.id.contains("/") ? 3 : 2, data.func_74762_e("Kind"))));
                String label = data.func_74779_i("Label");
                // Labels are cut to their first 32 characters.
                control.label = label.substring(0, Math.min(32, label.length()));
                control.setRedstoneChannels(transmitters);
                if (control.isThrottle() || control.isArmrest()) {
                    control.min = minimum;
                    control.max = maximum;
                }
                // Throttles always use kind 1 and keep the step they had before the edit.
                if (control.isThrottle()) {
                    control.kind = 1;
                    // The old step is mapped back to a 0 to 1 value by dividing by 3, so step 2
                    // becomes about 0.667.
                    control.activate(idle / 3.0);
                }
            }
            // Pilot is checked as a byte tag (NBT type 1), and its channel list reuses the
            // Channels key.
            if (data.func_150297_b("Pilot", 1)) {
                ChannelList pilots = ChannelList.parse(data.func_74779_i("Channels"));
                if (pilots == null)
                    return;
                tile.setTaxiMode(data.func_74767_n("Taxi"));
                tile.setVehicleChannels(pilots, player.field_70170_p);
                // Trigger is clamped to 0 to 2, and the current height is passed back unchanged.
                tile.configure(Math.max(0, Math.min(2, data.func_74762_e("Trigger"))),
                        tile.getHeight(), player.field_70170_p);
                for (int mode = 0; mode < 3; ++mode) {
                    ChannelList channels = ChannelList.parse(data.func_74779_i("Mode" + mode));
                    // Mode lists that fail to parse are skipped instead of aborting the packet.
                    if (channels != null) tile.setModeChannels(mode, channels);
                }
            }
        }
        tile.updatePower();
        tile.changed();
        if (craft != null) {
            craft.signals.cockpitChanged(tile);
            // Seat height and throttle count change the vehicle's geometry.
            if (previousHeight != tile.getHeight() || previousThrottles != tile.throttleCount()) {
                VehicleCockpits.refreshGeometry(craft);
            }
        }
    }

    public ItemStack func_82846_b(EntityPlayer player, int index) {
        // The cockpit has no slots, so shift-click never moves anything.
        return ItemStack.field_190927_a;
    }
}
