/*
 * Decides which open containers get an inline-transmitter Binding and whether a player may use a
 * given channel member. attach stores a Binding in a synchronized WeakHashMap keyed by the
 * container, so an entry disappears once its container is collected, and binding looks it up
 * later. A Binding holds its container only weakly and resolves the source member on each call.
 * The static usable check takes one path for members inside a VehicleWorld, mapping through the
 * craft, and another for members in their own world.
 */
package com.evmevel.redstone;

import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.container.ContainerTransmitterItem;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.network.MessageTransmitterSlot;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntitySecuredDisplay;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

public final class InlineTransmitters {
    public static final class Binding {
        /**
         * A strong reference here would keep the WeakHashMap key reachable through its own value,
         * and the entry would never be cleared.
         */
        private final WeakReference<Container> owner;

        Binding(Container owner) {
            this.owner = new WeakReference<Container>(owner);
        }

        public RedstoneChannelMember source(int id) {
            Container container = owner.get();
            // Only id 0 resolves; any other id returns null before the container is examined.
            if (id != 0) {
                return null;
            }
            if (container instanceof ContainerRedstoneChannel) {
                return ((ContainerRedstoneChannel) container).member;
            }
            TileEntity tile = container == null ? null : MessageTransmitterSlot.openedTile(container);
            // After a channel container's own member, a storage output for the opened tile wins,
            // then the tile itself if it is a RedstoneChannelMember.
            StorageChannelOutput provider = StorageChannelOutput.of(tile);
            return provider != null ? provider : tile instanceof RedstoneChannelMember ? (RedstoneChannelMember) tile : null;
        }

        /** Whether the player still has the bound container open and may interact with it. */
        public boolean usable(EntityPlayer player) {
            Container container = owner.get();
            return container != null && player.field_71070_bA == container && container.func_75145_c(player);
        }
    }

    private static final Map<Container, Binding> BINDINGS = Collections.synchronizedMap(new WeakHashMap<Container, Binding>());

    private InlineTransmitters() {
    }

    public static Binding binding(Container container) {
        return BINDINGS.get(container);
    }

    public static void attach(Container container, EntityPlayer player) {
        // Already-bound containers and ContainerTransmitterItem are skipped, so repeated attach
        // calls keep the first Binding.
        if (BINDINGS.containsKey(container) || container instanceof ContainerTransmitterItem) {
            return;
        }
        TileEntity tile = MessageTransmitterSlot.openedTile(container);
        // The tile must be a member or the container a channel container, and a
        // TileEntitySecuredDisplay qualifies only when it is a TileEntityConstructor whose
        // navigation radius is positive.
        if ((tile instanceof RedstoneChannelMember || container instanceof ContainerRedstoneChannel)
                && (!(tile instanceof TileEntitySecuredDisplay)
                || tile instanceof TileEntityConstructor && NavigationSources.radius((TileEntityConstructor) tile) > 0)) {
            BINDINGS.put(container, new Binding(container));
        }
    }

    public static boolean usable(EntityPlayer player, RedstoneChannelMember member) {
        TileEntity tile = member.channelTile();
        if (tile.func_145831_w() instanceof VehicleWorld) {
            VehicleWorld view = (VehicleWorld) tile.func_145831_w();
            EntityGroundVehicle craft = view.craft;
            // Any failed check on the craft, its view, or the tile's registration in that view
            // denies use before any distance is measured.
            if (craft == null || craft.view != view || craft.structure == null || craft.field_70128_L || craft.ownershipBlocked || craft.transferInProgress
                    || view.func_175625_s(tile.func_174877_v()) != tile || craft.field_70170_p != player.field_70170_p) {
                return false;
            }
            // The block centre, offset by 0.5 on each axis, is mapped through craft.toWorld so the
            // later checks run in the craft's world.
            Vec3d anchor = craft.toWorld(new Vec3d(tile.func_174877_v()).func_72441_c(0.5D, 0.5D, 0.5D));
            BlockPos position = new BlockPos(anchor);
            return player.func_70092_e(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c) <= 64.0D
                    && craft.field_70170_p.func_175667_e(position)
                    && craft.field_70170_p.func_175660_a(player, position)
                    && player.func_175151_a(position, EnumFacing.UP, player.func_184614_ca())
                    && !player.field_70128_L && !player.func_175149_v();
        }
        // A null world fails first; otherwise the tile must still be the one at its position and
        // ConfigurationAccess.canEditDialog has the final say.
        return tile.func_145831_w() != null && tile.func_145831_w().func_175667_e(tile.func_174877_v())
                && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile
                && ConfigurationAccess.canEditDialog(player, tile.func_145831_w(), tile.func_174877_v());
    }
}
