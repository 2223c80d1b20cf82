/*
 * Runs a two-pass test, one client tick per call: each pass places a mount slot block on the
 * integrated server, gives the player a named sample stack, opens the mount dialog from the server
 * side and drives it with synthetic clicks and keystrokes. The first pass uses the access card
 * slot and the second the data chip slot. Fixed tick numbers within a pass stage setup, opening,
 * filter clicks, a screenshot, channel entry and verification. Server work is queued on the server
 * thread and awaited with get(). check compares the server tile, its NBT round trip, the held
 * stack and the client tile against expected values.
 */
package com.evmevel.client;

import java.io.File;

/** Live checks that mount dialog packets reach the real server tile and containers. */
final class MountFilterLiveChecks {
    /**
     * Both passes place their block here, and check reads the tile back from here on both sides.
     */
    private static final net.minecraft.util.math.BlockPos POS = new net.minecraft.util.math.BlockPos(300, 40, 146);
    /**
     * Counts ticks across both passes and is never reset, so one run must own it.
     */
    private static int ticks;

    static boolean tick(final net.minecraft.client.Minecraft mc, File out) throws Exception {
        // mode is taken before the increment, so each pass sees t = 1..120: ticks 0..119 give mode
        // 0, and ticks 120..239 give mode 1.
        int mode = ticks / 120; int t = ++ticks - mode * 120;
        if (mode >= 2) return true;
        final boolean chip = mode == 1;
        // get() blocks the client until the block and the stack exist on the server.
        if (t == 1) mc.func_71401_C().func_152344_a(() -> {
            net.minecraft.world.WorldServer world = mc.func_71401_C().func_71218_a(0);
            world.func_180501_a(POS.func_177968_d(), net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(POS, net.minecraft.block.Block.func_149684_b("evmevel:" + (chip ? "data_chip_slot" : "access_card_slot")).func_176223_P().func_177226_a(com.evmevel.blocks.BlockVandorSwitch.FACING, net.minecraft.util.EnumFacing.NORTH), 3);
            net.minecraft.entity.player.EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            net.minecraft.item.ItemStack sample = new net.minecraft.item.ItemStack(chip ? com.evmevel.items.ModItems.DATA_CHIP : com.evmevel.items.ModItems.ACCESS_CARD, 5, 3);
            // check later uses the count of 5 and this display name to prove the dialog left the
            // held stack alone.
            sample.func_151001_c("Live credential sample"); player.field_71071_by.func_70299_a(0, sample);
            // Window id -2 writes the stack straight into the client's own inventory slot 0.
            player.field_71135_a.func_147359_a(new net.minecraft.network.play.server.SPacketSetSlot(-2, 0, sample));
        }).get();
        if (t == 20) mc.func_71401_C().func_152344_a(() -> { net.minecraft.entity.player.EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0); player.openGui(com.evmevel.EvmeVel.instance, 22, player.field_70170_p, POS.func_177958_n(), POS.func_177956_o(), POS.func_177952_p()); }).get();
        if (t == 50) {
            // The 30 ticks since the open request let the dialog arrive; any other screen fails
            // the pass.
            if (!(mc.field_71462_r instanceof GuiTokenSlot)) throw new IllegalStateException("Mount server dialog did not open");
            GuiTokenSlot gui = (GuiTokenSlot) mc.field_71462_r;
            // Switches to the Security page by calling the button handler directly instead of
            // clicking the tab.
            gui.func_146284_a(new net.minecraft.client.gui.GuiButton(101, 0, 0, "Security"));
            // The three clicks must stay inside this dialog, which the screen identity check below
            // enforces.
            for (int click = 0; click < 3; click++) gui.func_73864_a(left(gui) + 140, top(gui) + 86, 0);
            if (mc.field_71462_r != gui) throw new IllegalStateException("Company selection opened a child dialog");
            // Left, right, left, left on one control exercises both cycling directions. With the
            // clicks below, this must leave allowed mask 8 and behavior 0 for the check at t 70.
            gui.func_73864_a(left(gui) + 20, top(gui) + 124, 0);
            gui.func_73864_a(left(gui) + 20, top(gui) + 124, 1);
            gui.func_73864_a(left(gui) + 20, top(gui) + 124, 0);
            gui.func_73864_a(left(gui) + 20, top(gui) + 124, 0);
            for (int click = 0; click < 3; click++) gui.func_73864_a(left(gui) + 20, top(gui) + 148, 0);
            gui.func_73864_a(left(gui) + 190, top(gui) + 148, 1);
        }
        if (t == 70) {
            // After the check, the dialog alone is drawn into the framebuffer and saved as a
            // per-pass PNG in out. The click at (30, 86) and the Redstone tab then set up the
            // state expected at t 95: mask 127, behavior 3.
            check(mc, chip, 8, 0, false); GuiTokenSlot gui = (GuiTokenSlot) mc.field_71462_r; mc.func_147110_a().func_147610_a(true); net.minecraft.client.renderer.GlStateManager.func_179086_m(16640); mc.field_71460_t.func_78478_c(); gui.func_73863_a(-1, -1, 0.0f); javax.imageio.ImageIO.write(net.minecraft.util.ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png", new File(out, (chip ? "chip" : "access-card") + "-company-dialog.png")); gui.func_73864_a(left(gui) + 30, top(gui) + 86, 0); gui.func_146284_a(new net.minecraft.client.gui.GuiButton(100, 0, 0, "Redstone"));
        }
        if (t == 80) {
            GuiTokenSlot gui = (GuiTokenSlot) mc.field_71462_r; gui.func_73864_a(left(gui) + 30, top(gui) + 152, 1);
            // The channel field must exist and be visible after the right click at (30, 152).
            net.minecraft.client.gui.GuiTextField channels = InlineTransmitterWidget.channelsField(gui); if (channels == null || !channels.func_146176_q()) throw new IllegalStateException("Mount inline channel field missing");
            // The code clicks inside the field, seeds "64215," directly, then types "64216" key by
            // key. Enter (key code 28) then commits the list through the widget's own key
            // handling.
            InlineTransmitterWidget.mouseInput(gui, channels.field_146209_f + 4, channels.field_146210_g + 4, 0); channels.func_146180_a("64215,"); for (char c : "64216".toCharArray()) InlineTransmitterWidget.keyInput(gui, c, 0); InlineTransmitterWidget.keyInput(gui, '\n', 28);
        }
        // Channels are checked only here, after entry. Closing the screen means the chip pass
        // starts with no dialog open.
        if (t == 95) { check(mc, chip, 127, 3, true); mc.field_71439_g.func_71053_j(); }
        // Only the chip pass reports success. At t 120 of the access card pass nothing happens,
        // and the next call begins the chip pass.
        if (t == 120 && chip) { System.out.println("[evmevel][reprolab] mount-filter-live PASS real server containers both families sample picker packets inventory preservation clear backwards behavior cycle channel lists client synchronization"); return true; }
        return false;
    }
    /**
     * Every click x in tick is measured from guiLeft + 12.
     */
    private static int left(GuiTokenSlot gui) { return gui.getGuiLeft() + 12; }
    private static int top(GuiTokenSlot gui) { return gui.getGuiTop(); }
    /**
     * mask and mode are the expected filter mask and behavior. Every call expects the same pose:
     * height 2, tilt 3, direction 3. After the server block, the client tile at POS must match all
     * of these as well.
     */
    private static void check(final net.minecraft.client.Minecraft mc, final boolean chip, final int mask, final int mode,
            final boolean channels) throws Exception {
        // An exception inside the task surfaces through get() and propagates out of tick.
        mc.func_71401_C().func_152344_a(() -> {
            net.minecraft.entity.player.EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            com.evmevel.tiles.TileEntityTokenSlot serverTile = (com.evmevel.tiles.TileEntityTokenSlot) player.field_70170_p.func_175625_s(POS);
            if (serverTile.effectiveAllowed() != mask || serverTile.behavior != mode) throw new IllegalStateException("Mount filter/behavior packet not applied actual=" + serverTile.effectiveAllowed() + "/" + serverTile.behavior + " expected=" + mask + "/" + mode);
            net.minecraft.item.ItemStack held = player.field_71071_by.func_70301_a(0);
            if (held.func_190916_E() != 5 || held.func_77973_b() != (chip ? com.evmevel.items.ModItems.DATA_CHIP : com.evmevel.items.ModItems.ACCESS_CARD) || !held.func_82833_r().equals("Live credential sample")) throw new IllegalStateException("Mount filter modified inventory");
            // The comparison is ordered, so 64216, 64215 would fail.
            if (channels && !java.util.Arrays.equals(serverTile.getRedstoneChannels().toArray(), new int[] { 64215, 64216 })) throw new IllegalStateException("Mount channel packet not applied");
            if (serverTile.getBaseHeight() != 2 || serverTile.getBaseTilt() != 3 || serverTile.getTiltDirection() != 3) throw new IllegalStateException("Mount pose packets and reverse cycling were not applied");
            // Writes the server tile to NBT and reads it into a fresh tile of the same family, so
            // filter, behavior and pose must survive a save and load.
            com.evmevel.tiles.TileEntityTokenSlot saved = new com.evmevel.tiles.TileEntityTokenSlot(chip); saved.func_145839_a(serverTile.func_189515_b(new net.minecraft.nbt.NBTTagCompound())); if (saved.effectiveAllowed() != mask || saved.behavior != mode) throw new IllegalStateException("Mount filter persistence"); if (saved.getBaseHeight() != 2 || saved.getBaseTilt() != 3 || saved.getTiltDirection() != 3) throw new IllegalStateException("Mount pose persistence");
        }).get(); com.evmevel.tiles.TileEntityTokenSlot tile = (com.evmevel.tiles.TileEntityTokenSlot) mc.field_71441_e.func_175625_s(POS); if (tile.effectiveAllowed() != mask || tile.behavior != mode || tile.getBaseHeight() != 2 || tile.getBaseTilt() != 3 || tile.getTiltDirection() != 3) throw new IllegalStateException("Mount filter/pose synchronization");
    }
}
