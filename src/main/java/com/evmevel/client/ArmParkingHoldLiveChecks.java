/*
 * Drives a live client and integrated-server acceptance check for arm parking hold as a state
 * machine: tick is called repeatedly, and each call advances at most one stage, returning false
 * until the last stage passes. The static fields carry the profiles, stage, per-stage tick count,
 * target position and check count between calls. Server work runs in lambdas whose results the
 * client call waits for. The steps are: set up the test columns, wait for synced rendering,
 * release a hold with a real empty-hand packet, re-arm it, then open the Configurizer dialog while
 * sneaking and type a channel that must reach both sides.
 */
package com.evmevel.client;

import com.evmevel.gear.ArmParkingHoldWorldChecks;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketEntityAction;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;

final class ArmParkingHoldLiveChecks {
    /**
     * Filled once in stage 0 from the server setup and read by every later stage, on both the
     * client and the server side.
     */
    private static List<ArmParkingHoldWorldChecks.Profile> profiles;
    private static int stage;
    /**
     * Reset to 0 on each stage change and raised once per call from stage 1 on, so a stage that
     * keeps waiting fails on its 600th call.
     */
    private static int ticks;
    private static int checks;
    /**
     * World time read on the server when setup finished; stage 1 waits until 50 more have passed.
     */
    private static long installed;
    /**
     * Position the player is moved to in stage 1; stage 2 waits until the client player arrives
     * there.
     */
    private static double x;
    private static double y;
    private static double z;

    /**
     * Counts the check before testing it, so the PASS line reports every need call, and a failure
     * names the stage and tick it happened in.
     */
    private static void need(boolean ok, String why) {
        checks++;
        if (!ok) throw new AssertionError("Arm hold live stage=" + stage + " ticks=" + ticks + ": " + why);
    }

    /** @return true only after client and server acceptance passes. */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // Returns false until all three of these client fields are non-null, so the check waits
        // for a loaded world.
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_71401_C() == null) return false;
        if (stage == 0) {
            mc.field_71474_y.field_151451_c = 6;
            // The lambda runs through the server's func_175586_a, and get() blocks this client
            // call until it returns its profiles.
            profiles = mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                actor.func_71033_a(GameType.CREATIVE);
                actor.field_71071_by.func_174888_l();
                actor.field_71071_by.field_70461_c = 0;
                actor.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, net.minecraft.item.ItemStack.field_190927_a);
                actor.field_71075_bZ.field_75101_c = true;
                actor.field_71075_bZ.field_75100_b = true;
                actor.func_71016_p();
                List<ArmParkingHoldWorldChecks.Profile> result = ArmParkingHoldWorldChecks.setup(actor.func_71121_q(), actor);
                installed = actor.func_71121_q().func_82737_E();
                actor.field_71135_a.func_147364_a(55, 89, 10, 0.0F, 15.0F);
                actor.func_71120_a(actor.field_71069_bz);
                return result;
            }).get();
            mc.field_71442_b.func_78746_a(net.minecraft.world.GameType.CREATIVE);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            stage = 1; ticks = 0; return false;
        }
        // Applies to every stage after 0; the message includes mode, held item, slot and position
        // to diagnose a stall.
        need(++ticks < 600, "synchronization mode=" + mc.field_71442_b.func_178889_l() + " held=" + mc.field_71439_g.func_184614_ca() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " pos=" + mc.field_71439_g.func_174791_d());
        if (stage == 1) {
            if (!mc.func_71401_C().func_175586_a(() -> mc.func_71401_C().func_71218_a(0).func_82737_E() - installed >= 50).get()) return false;
            for (ArmParkingHoldWorldChecks.Profile p : profiles) {
                TileEntity raw = mc.field_71441_e.func_175625_s(p.root);
                // A tile that is missing or not yet synced makes the call retry on the next tick
                // rather than fail; need is only used once the state has arrived.
                if (!(raw instanceof GearTileEntity)) return false;
                GearTileEntity tile = (GearTileEntity) raw;
                if (!tile.parkingHeld() || tile.progress() != 1.0 || tile.target() || tile.mountDirection() != p.face) return false;
                need(tile.isController() && p.root.equals(tile.owner()), "one coherent rendered root and mount " + p.root);
                // Counts the controllers among the root's members; exactly one means the column
                // has a single renderer.
                int roots = 0;
                for (BlockPos member : tile.members()) {
                    TileEntity part = mc.field_71441_e.func_175625_s(member);
                    if (part instanceof GearTileEntity && ((GearTileEntity) part).isController()) roots++;
                }
                need(roots == 1, "exactly one assembly renderer per column");
            }
            mc.func_71401_C().func_175586_a(() -> {
                ArmParkingHoldWorldChecks.stable(mc.func_71401_C().func_71218_a(0), profiles);
                ArmParkingHoldWorldChecks.inputEdges(mc.func_71401_C().func_71218_a(0), profiles);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                ArmParkingHoldWorldChecks.Profile p1 = profiles.get(0);
                // Centres x on the block, lowers y by the eye height so the eyes sit at
                // block-centre height, and sets z two blocks toward north, matching the NORTH face
                // clicked in stage 2.
                x = p1.root.func_177958_n() + 0.5; y = p1.root.func_177956_o() + 0.5 - actor.func_70047_e(); z = p1.root.func_177952_p() - 2;
                actor.field_71135_a.func_147364_a(x, y, z, 0, 0); actor.func_71120_a(actor.field_71069_bz);
                return null;
            }).get();
            stage = 2; ticks = 0; return false;
        }
        if (stage == 2) {
            // Waits until the client player is within 0.03 by func_70092_e, has slot 0 selected
            // with an empty main hand, and is in creative.
            if (mc.field_71439_g.func_70092_e(x, y, z) > 0.03D || mc.field_71439_g.field_71071_by.field_70461_c != 0 || !mc.field_71439_g.func_184614_ca().func_190926_b() || mc.field_71442_b.func_178889_l() != net.minecraft.world.GameType.CREATIVE) return false;
            ArmParkingHoldWorldChecks.Profile p = profiles.get(0);
            GearTileEntity tile = (GearTileEntity) mc.field_71441_e.func_175625_s(p.root);
            if (tile == null || !tile.parkingHeld() || tile.target()) return false;
            // A real use packet with an empty hand, aimed at the NORTH face of the first root, is
            // what should release the hold.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(p.root, EnumFacing.NORTH, EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.0F));
            stage = 3; ticks = 0; return false;
        }
        if (stage == 3) {
            GearTileEntity tile = (GearTileEntity) mc.field_71441_e.func_175625_s(profiles.get(0).root);
            // Waits until the client sees the release: no hold and a target set.
            if (tile == null || tile.parkingHeld() || !tile.target()) return false;
            mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                GearTileEntity server = (GearTileEntity) actor.func_71121_q().func_175625_s(profiles.get(0).root);
                need(!server.parkingHeld() && server.target() && server.progress() == 1.0, "real empty-hand packet releases hold without changing stationary ownership");
                // Re-arms the hold by writing GearParkingHold into the tile's own saved tag and
                // reading it back, then gives the tile the actor as operator.
                NBTTagCompound tag = server.func_189515_b(new NBTTagCompound()); tag.func_74757_a("GearParkingHold", true); server.func_145839_a(tag); server.operator(actor);
                // Gives the Configurizer and sets the same flag the client raises in stage 4, then
                // the update below pushes the re-armed state out.
                actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER)); actor.func_70095_a(true); actor.func_71120_a(actor.field_71069_bz);
                actor.func_71121_q().func_184138_a(server.func_174877_v(), server.func_145838_q().func_176223_P(), server.func_145838_q().func_176223_P(), 3);
                return null;
            }).get();
            stage = 4; ticks = 0; return false;
        }
        if (stage == 4) {
            GearTileEntity tile = (GearTileEntity) mc.field_71441_e.func_175625_s(profiles.get(0).root);
            // Waits until the client sees both the renewed hold and the Configurizer in slot 0.
            if (tile == null || !tile.parkingHeld() || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER || mc.field_71439_g.field_71071_by.field_70461_c != 0) return false;
            // The sneaking packet goes out before the use packet so the server handles the use as
            // a sneak use.
            mc.field_71439_g.func_70095_a(true); mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(mc.field_71439_g, CPacketEntityAction.Action.START_SNEAKING));
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(profiles.get(0).root, EnumFacing.NORTH, EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.0F));
            stage = 5; ticks = 0; return false;
        }
        if (stage == 5) {
            if (!(mc.field_71462_r instanceof GuiModularGear)) return false;
            GuiModularGear gui = (GuiModularGear) mc.field_71462_r;
            // button is looked up by reflection with id 21; the click lands 3 pixels inside that
            // button's corner.
            Method button = GuiModularGear.class.getDeclaredMethod("button", int.class); button.setAccessible(true);
            GuiButton tab = (GuiButton) button.invoke(gui, 21); gui.func_73864_a(tab.field_146128_h + 3, tab.field_146129_i + 3, 0);
            Field channels = GuiModularGear.class.getDeclaredField("channels"); channels.setAccessible(true);
            // Focuses the private channels field by reflection and types the character '9' with
            // key code 10.
            GuiTextField field = (GuiTextField) channels.get(gui); field.func_146195_b(true); gui.func_73869_a((char) ('0' + 9), 10);
            stage = 6; ticks = 0; return false;
        }
        if (stage == 6) {
            // Waits until the server tile has both dropped the hold and stored channel list 9, and
            // until at least 10 ticks have passed in this stage.
            boolean applied = mc.func_71401_C().func_175586_a(() -> {
                GearTileEntity server = (GearTileEntity) mc.func_71401_C().func_71218_a(0).func_175625_s(profiles.get(0).root);
                return !server.parkingHeld() && server.getRedstoneChannels().equals(ChannelList.of(9));
            }).get();
            if (!applied || ticks < 10) return false;
            GearTileEntity client = (GearTileEntity) mc.field_71441_e.func_175625_s(profiles.get(0).root);
            // The client tile must then agree with the server before the dialog check.
            if (client.parkingHeld() || !client.getRedstoneChannels().equals(ChannelList.of(9))) return false;
            need(mc.field_71462_r instanceof GuiModularGear, "sneak Configurizer uses dedicated dialog and actual channel packet");
            // The screenshot is taken while the dialog is still open, before it is closed below.
            ScreenShotHelper.func_148259_a(output, "arm-parking-hold-editor.png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
            mc.field_71439_g.func_71053_j();
            System.out.println("[evmevel][reprolab] utility26-focused PASS arm-parking-hold client=" + checks + " server=" + ArmParkingHoldWorldChecks.checks() + " 36 actual columns/all6mounts/regular+Large/3modes/native load+50ticks/inputedges/one client renderer/real player release/dedicated Configurizer channel edit; not common vehicle journal acceptance");
            return true;
        }
        return false;
    }
}
