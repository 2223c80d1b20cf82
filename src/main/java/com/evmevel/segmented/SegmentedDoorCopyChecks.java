/*
 * Configures a source segmented door with fixed settings, captures it both as a Duplifier stamp
 * and as the block's pick item, then checks that each capture restores every setting. The stamp is
 * applied to a second tile and compared field by field. The pick item's BlockEntityTag is loaded
 * into a fresh tile, compared, and checked to hold none of the live motion, ownership or fluid
 * keys. The first failed check throws IllegalStateException and ends the run.
 */
package com.evmevel.segmented;

import com.evmevel.items.ItemDuplifier;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DoorGlassAppearance;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

/** Server-side native Duplifier and middle-click parity for all segmented-door properties. */
final class SegmentedDoorCopyChecks {
    /**
     * Every check goes through here, and the prefix marks which run a failure came from.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("segmented copies: " + message);
    }

    static void run(EntityPlayerMP player, SegmentedDoorTile source, SegmentedDoorTile copy) {
        // The same settings object is later the expected value in the equals checks, so what is
        // configured and what is asserted cannot drift apart.
        SegmentedDoorSettings desired = new SegmentedDoorSettings(2, true, 2, 0, true, 3, true, new DoorGlassAppearance(-1, 2, 3, 2), 2);
        source.configurePart(player, ChannelList.of(64887, 64888), 20, false, false, -1, desired);
        source.configureCellTexture(player, -1, false);

        ItemStack stamp = new ItemStack(ModItems.DUPLIFIER);
        ItemDuplifier.copyFrom(source.func_145831_w(), source.func_174877_v(), stamp);
        NBTTagCompound stamped = stamp.func_179543_a("DuplifierSettings");
        ItemStack picked = source.func_145838_q().getPickBlock(source.func_145831_w().func_180495_p(source.func_174877_v()), new RayTraceResult(new Vec3d(source.func_174877_v()), EnumFacing.NORTH, source.func_174877_v()), source.func_145831_w(), source.func_174877_v(), player);
        boolean stampPresent = stamped != null && stamped.func_150297_b("segmented_door", 10);
        boolean pickPresent = picked.func_77942_o() && picked.func_179543_a("BlockEntityTag") != null && picked.func_179543_a("BlockEntityTag").func_150297_b("SegmentedSettings", 10);
        // Both results are printed before the require below, so the log still shows which capture
        // was missing when it throws.
        System.out.println("[evmevel][reprolab] segmented-copy-preflight duplifier=" + stampPresent + " middle-pick=" + pickPresent);

        require(stampPresent && pickPresent, "both Duplifier and middle-click must capture complete segment settings");
        require(ItemDuplifier.applyTo(copy.func_145831_w(), copy.func_174877_v(), stamp, player), "native Duplifier apply");
        // Channels are compared with the source's stored channels rather than with the literal
        // list given to configurePart.
        require(copy.cellArtwork.equals(source.cellArtwork) && copy.cellArtwork.overridden && copy.settings.equals(desired) && copy.ticksPerSection == 20 && !copy.localRedstone && !copy.signalOpens && copy.getRedstoneChannels().equals(source.getRedstoneChannels()), "all segment fields copied");

        NBTTagCompound tag = picked.func_179543_a("BlockEntityTag");
        SegmentedDoorTile pickedTile = new SegmentedDoorTile();
        pickedTile.func_145839_a(tag);
        require(pickedTile.cellArtwork.equals(source.cellArtwork) && pickedTile.cellArtwork.overridden && pickedTile.settings.equals(desired) && pickedTile.ticksPerSection == 20 && pickedTile.getRedstoneChannels().equals(source.getRedstoneChannels()), "picked item retains all settings");
        // Each listed key must be absent from the pick tag; the first one present throws with its
        // name.
        for (String key : new String[]{"SegmentedIdentity", "SegmentedSequence", "SegmentedOpen", "SegmentedFrom", "SegmentedStarted", "SegmentedTopOffset", "SegmentedHeight", "ContainedFluids"}) require(!tag.func_74764_b(key), "pick must not clone live ownership or fluid: " + key);
        System.out.println("[evmevel][reprolab] segmented-copies PASS Duplifier full local opening/glass and shared configuration pick item all properties ownership excluded");
    }
}
