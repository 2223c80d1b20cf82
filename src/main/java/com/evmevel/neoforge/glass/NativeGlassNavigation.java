package com.evmevel.neoforge.glass;

import com.evmevel.navigation.NavigationCanvas;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.navigation.NativeNavigationRuntime;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Navigation-path authoring support for native glass and diagonal wall displays. */
public final class NativeGlassNavigation {
    /** Panel choice value that selects the navigation authoring surface. */
    public static final int CHOICE = -5;

    private static final String CHANNELS = "NavigationChannels";

    /**
     * The default does nothing; a client hook must be assigned here before client-side use has any
     * effect.
     */
    public static ClientAction CLIENT = (craft, pos, action) -> { };

    @FunctionalInterface
    public interface ClientAction {
        void pan(NativeGroundVehicle craft, BlockPos pos, int action);
    }

    /**
     * Reads the navigation channel tag; diagonal walls fall back to their redstone channels. Malformed data yields
     * no channels.
     */
    public static ChannelList readChannels(CompoundTag tag, boolean diagonal) {
        try {
            // The dedicated navigation tag always wins, even on diagonal walls, so once it is
            // written the redstone keys are no longer read.
            if (tag.contains(CHANNELS, Tag.TAG_INT_ARRAY))
                return ChannelList.of(tag.getIntArray(CHANNELS));
            if (diagonal) {
                if (tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY))
                    return ChannelList.of(tag.getIntArray("RedstoneChannels"));
                // Accepts any numeric tag type for the single legacy channel.
                if (tag.contains("RedstoneChannel", Tag.TAG_ANY_NUMERIC))
                    return ChannelList.of(tag.getInt("RedstoneChannel"));
            }
        } catch (IllegalArgumentException malformed) {
            return ChannelList.EMPTY;
        }
        return ChannelList.EMPTY;
    }

    public static void writeChannels(CompoundTag tag, ChannelList channels) {
        // The key is dropped only when no redstone fallback exists. Otherwise an empty array is
        // written so that a diagonal wall reads back empty instead of its redstone channels.
        if (channels.isEmpty() && !tag.contains("RedstoneChannels") && !tag.contains("RedstoneChannel"))
            tag.remove(CHANNELS);
        else
            tag.putIntArray(CHANNELS, channels.toArray());
    }

    public static ChannelList channels(BlockEntity owner) {
        if (owner instanceof NativeGlassEntity glass)
            return glass.settings().navigationChannels();
        if (owner instanceof NativeWallEntity diagonal)
            return diagonal.navigationChannels();
        return ChannelList.EMPTY;
    }

    /** Returns the live panel when it shows the navigation choice, otherwise null. */
    public static NativeGlassDisplay.Panel selected(BlockEntity owner) {
        NativeGlassDisplay.Panel panel = NativeGlassDisplay.live(owner);
        return panel != null && panel.choice() == CHOICE ? panel : null;
    }

    /** Maps the panel's first face rectangle to a drawing canvas in block units. */
    public static NavigationCanvas canvas(NativeGlassDisplay.Panel panel) {
        // Width is the first minus the zeroth coordinate. Height is the diagonal length, so sloped
        // faces keep their true extent. For example, a rise and run of 16 each give a height of
        // about 1.414 blocks.
        double[] face = panel.faces()[0];
        return new NavigationCanvas((face[1] - face[0]) / 16.0,
                Math.hypot(face[4] - face[2], face[5] - face[3]) / 16.0, false);
    }

    /**
     * Forwards the action to the client hook on the client, or to the navigation runtime on the server.
     */
    public static boolean use(Player actor, BlockEntity owner, int action) {
        // Neither side acts without edit permission.
        if (!NativeConfigurationAccess.canEditDialog(actor, owner))
            return false;
        if (actor.level().isClientSide)
            CLIENT.pan(null, owner.getBlockPos(), action);
        else if (actor instanceof ServerPlayer player)
            NativeNavigationRuntime.glassAction(player, owner, action);
        // Reports true once permitted, even if the actor is neither client-side nor a
        // ServerPlayer.
        return true;
    }

    private NativeGlassNavigation() { }
}
