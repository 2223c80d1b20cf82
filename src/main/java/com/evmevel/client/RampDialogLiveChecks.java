/*
 * Drives a client-side dialog check one tick at a time; tick returns true once the work is done.
 * Stage 0 sets the GUI scale option to 2, puts client and integrated server in Survival, and gives
 * the server player an empty hand or a Configurizer depending on profile. It also places a
 * PROGRAMMABLE_RAMP or PROGRAMMABLE_RAMP_SLAB controller and positions the player. Stage 1 waits
 * until the client reflects this, then opens the dialog with a real block click. Stage 2 clicks
 * controls, compares them with RampDialog.controls and takes screenshots; stage 3 polls the server
 * tile for the edits; stage 4 repeats at scale 3. Static fields carry the state between ticks, and
 * both profiles run before stage 7 ends the check.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockRampController;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerRampController;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.RampDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Live client proof for the authored ordinary and Configurizer Ramp dialog. */
@SideOnly(Side.CLIENT)
final class RampDialogLiveChecks {
    private static final BlockPos POS = new BlockPos(100, 120, 100);
    /**
     * stage selects the branch in tick, and ticks counts calls since the stage was entered.
     */
    private static int stage;
    private static int ticks;
    /**
     * profile is 0 for the first round and 1 for the second; the branches choose the item, block
     * and facing by profile == 0.
     */
    private static int profile;
    /**
     * Holds the user's GUI scale option so it can be restored after each round.
     */
    private static int scale;

    private static EntityPlayerMP player(Minecraft mc) {
        // Takes the first entry in the integrated server's player list as the player under test.
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static void need(boolean v, String why) {
        // Profile and stage are included in every failure message so a failed round and step can
        // be located.
        if (!v) throw new IllegalStateException("Ramp dialog profile=" + profile + " stage=" + stage + ": " + why);
    }

    private static void next(int s) {
        // ticks is reset here, so each stage's minimum waits and the 350-tick timeout count from
        // the moment the stage is entered.
        stage = s;
        ticks = 0;
    }

    static boolean tick(Minecraft mc, File out) throws Exception {
        if (stage == 7) return true;
        // If a stage has not advanced after 350 ticks, the check fails and reports the held item,
        // game mode, eye position and open screen.
        if (++ticks > 350) {
            throw new IllegalStateException("Ramp dialog timeout profile=" + profile + " stage=" + stage
                    + " held=" + mc.field_71439_g.func_184614_ca()
                    + " mode=" + mc.field_71442_b.func_178889_l()
                    + " position=" + mc.field_71439_g.func_174824_e(1.0F)
                    + " screen=" + mc.field_71462_r);
        }
        if (stage == 0) {
            mc.field_71439_g.func_71053_j();
            scale = mc.field_71474_y.field_74335_Z;
            mc.field_71474_y.field_74335_Z = 2;
            resizeGui(mc);
            mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            // The server-side setup is queued on the integrated server, and get() blocks until it
            // has run. The world changes are therefore done before stage 1 starts polling.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = player(mc);
                p.func_71053_j();
                p.field_71134_c.func_73076_a(GameType.SURVIVAL);
                p.field_71071_by.func_174888_l();
                p.field_71071_by.field_70461_c = 0;
                p.func_184611_a(EnumHand.MAIN_HAND,
                        profile == 0 ? ItemStack.field_190927_a : new ItemStack(ModItems.CONFIGURIZER));
                p.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
                p.field_71075_bZ.field_75101_c = true;
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                // Profile 0 uses the ramp block with both facings NORTH; profile 1 uses the slab
                // with FACING EAST and ACTIVE_FACE UP.
                BlockRampController block = (BlockRampController) (profile == 0
                        ? ModBlocks.PROGRAMMABLE_RAMP : ModBlocks.PROGRAMMABLE_RAMP_SLAB);
                p.field_70170_p.func_180501_a(POS, block.func_176223_P()
                        .func_177226_a(BlockRampController.FACING,
                                profile == 0 ? EnumFacing.NORTH : EnumFacing.EAST)
                        .func_177226_a(BlockRampController.ACTIVE_FACE,
                                profile == 0 ? EnumFacing.NORTH : EnumFacing.UP), 3);
                TileEntityRampController t = (TileEntityRampController) p.field_70170_p.func_175625_s(POS);
                t.vehicleFrozen = true;
                t.setOwner(p);
                t.setPlacementDirection(profile == 0 ? EnumFacing.NORTH : EnumFacing.EAST);
                // Subtracting the eye height puts the player's eye exactly at 100.5, 120.25, 97.5,
                // the point stage 1 compares against.
                p.field_71135_a.func_147364_a(100.5D, 120.25D - p.func_70047_e(), 97.5D, 0.0F, 0.0F);
                p.field_71069_bz.func_75142_b();
            }).get();
            next(1);
            return false;
        }
        if (stage == 1) {
            // Stage 1 waits at least 15 ticks and until the client shows Survival, slot 0, an eye
            // within 0.025 of the target, and a controller tile at POS.
            if (ticks < 15 || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_174824_e(1.0F).func_72436_e(new Vec3d(100.5D, 120.25D, 97.5D)) > 0.025D
                    || !(mc.field_71441_e.func_175625_s(POS) instanceof TileEntityRampController)) return false;
            // The client's main hand must match the profile, either empty or holding the
            // Configurizer, before the click is sent.
            if ((profile == 0 && !mc.field_71439_g.func_184614_ca().func_190926_b())
                    || (profile == 1 && mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER)) {
                return false;
            }
            // The hit point at z = 100.0 lies on the block's NORTH face, the face the click names.
            // The interaction must report SUCCESS.
            need(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, POS, EnumFacing.NORTH,
                    new Vec3d(100.5D, 120.25D, 100.0D), EnumHand.MAIN_HAND)
                    == EnumActionResult.SUCCESS, "actual permitted Survival open");
            next(2);
            return false;
        }
        // From stage 2 onward, each tick waits until the open screen is the ramp dialog.
        if (!(mc.field_71462_r instanceof GuiRampController)) return false;
        GuiRampController gui = (GuiRampController) mc.field_71462_r;
        if (stage == 2) {
            if (ticks < 10) return false;
            // On the server thread, the player's open container must be a ContainerRampController
            // bound to the very tile at POS.
            need(mc.func_71401_C().func_175586_a(() -> player(mc).field_71070_bA
                    instanceof ContainerRampController
                    && ((ContainerRampController) player(mc).field_71070_bA)
                    .controller == player(mc).field_70170_p.func_175625_s(POS)).get(), "same authoritative owned menu");
            need(gui.controlsFit(), "normal bounds");
            // Modes wrap at 7. Seven primary clicks on control 1 give modes 1 to 6 and then 0.
            for (int i = 1; i <= 7; i++) {
                click(gui, 1, 0);
                need(gui.editingState().mode() == i % 7, "actual next mode " + i);
                descriptors(gui);
            }
            // Seven secondary clicks step back. For i = 1..7, (7 - i) % 7 gives 6, 5, 4, 3, 2, 1,
            // 0.
            for (int i = 1; i <= 7; i++) {
                click(gui, 1, 1);
                need(gui.editingState().mode() == (7 - i) % 7, "actual previous mode " + i);
            }
            // Each listed control is clicked with button 1 and then button 0. No state is checked
            // here, but click itself requires each control to exist, be visible and be enabled.
            for (int id : new int[]{4, 6, 17, 18, 19, 24}) {
                click(gui, id, 1);
                click(gui, id, 0);
            }
            click(gui, 14, 0);
            need(gui.editingState().tread == 4, "actual tread down");
            click(gui, 15, 0);
            need(gui.editingState().tread == 8, "actual tread up");
            GuiButton slider = gui.control(21);
            // Press, drag and release all happen one pixel inside the slider's right edge and 8
            // pixels below its top. The check requires end to reach 32 on release.
            gui.func_73864_a(slider.field_146128_h + slider.field_146120_f - 1, slider.field_146129_i + 8, 0);
            gui.func_73863_a(slider.field_146128_h + slider.field_146120_f - 1, slider.field_146129_i + 8, 0);
            gui.func_146286_b(slider.field_146128_h + slider.field_146120_f - 1, slider.field_146129_i + 8, 0);
            need(gui.editingState().end == 32, "actual half-step slider release");
            capture(mc, out, gui, "ramp");
            click(gui, 31, 0);
            gui.channelEditor().func_146180_a("31,32");
            // A secondary click must turn power off. The primary click that follows leaves power
            // on, which stage 3 expects.
            click(gui, 3, 1);
            need(!gui.editingState().power, "actual previous activation");
            click(gui, 3, 0);
            // Analog is switched on and then clicked again with button 0. Stage 3 then expects
            // analogDeployment to be false on the server.
            click(gui, 22, 1);
            need(gui.editingState().analog, "actual analog choice");
            click(gui, 22, 0);
            descriptors(gui);
            capture(mc, out, gui, "redstone");
            next(3);
            return false;
        }
        if (stage == 3) {
            // Stage 3 keeps polling the server tile until it holds end 32, tread 8, power
            // activation on, analog off and channels 31 and 32. Only then does it switch the scale
            // option to 3.
            boolean accepted = mc.func_71401_C().func_175586_a(() -> {
                TileEntityRampController t = (TileEntityRampController) player(mc).field_70170_p.func_175625_s(POS);
                return t.endHalfSteps() == 32 && t.treadPixels == 8
                        && t.activateOnPower && !t.analogDeployment
                        && t.getRedstoneChannels().equals(ChannelList.of(31, 32));
            }).get();
            if (!accepted) return false;
            mc.field_71474_y.field_74335_Z = 3;
            resizeGui(mc);
            next(4);
            return false;
        }
        if (stage == 4) {
            if (ticks < 5) return false;
            // At scale option 3 the dialog must report a height of 240 and its controls must still
            // fit.
            need(gui.field_146295_m == 240 && gui.controlsFit(), "actual compact GUI scale");
            descriptors(gui);
            capture(mc, out, gui, "redstone-compact");
            click(gui, 30, 0);
            descriptors(gui);
            capture(mc, out, gui, "ramp-compact");
            // The screen is closed and the saved scale restored before the next profile. After
            // profile 1, stage 7 makes later ticks return true at once.
            mc.field_71439_g.func_71053_j();
            mc.field_71474_y.field_74335_Z = scale;
            resizeGui(mc);
            if (++profile < 2) {
                next(0);
                return false;
            }
            next(7);
            System.out.println("[evmevel] ramp-dialog PASS actualSurvival ordinary+Configurizer/"
                    + "full+slab/sourceDescriptors/sevenModes/previousOptions/sliderRelease/"
                    + "authenticatedChannels/full+compact/headerLogo; no motion claim");
            return true;
        }
        return false;
    }

    private static void resizeGui(Minecraft mc) {
        // Re-initialises the open screen with the current scaled width and height so a changed
        // scale option takes effect. Without a screen it does nothing.
        if (mc.field_71462_r != null) {
            ScaledResolution r = new ScaledResolution(mc);
            mc.field_71462_r.func_146280_a(mc, r.func_78326_a(), r.func_78328_b());
        }
    }

    private static void click(GuiRampController gui, int id, int button) throws Exception {
        GuiButton b = gui.control(id);
        // Only a present, enabled and visible control may be clicked, and the press lands at its
        // centre.
        need(b != null && b.field_146124_l && b.field_146125_m, "enabled actual control " + id);
        gui.func_73864_a(b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2, button);
    }

    private static void descriptors(GuiRampController gui) {
        RampDialog.Panel panel = new RampDialog.Panel(gui.field_146295_m);
        // The page passed to RampDialog.controls is 1 when control 30 is enabled and 0 otherwise.
        int page = gui.control(30).field_146124_l ? 1 : 0;
        for (RampDialog.Control c : RampDialog.controls(panel, gui.editingState(), page)) if (c.kind != RampDialog.Kind.FIELD) {
            GuiButton b = gui.control(c.id);
            // Every non-field descriptor must match its real button in offset from the dialog
            // origin, size, enabled state and label.
            need(b != null && b.field_146125_m && b.field_146128_h - gui.dialogLeft() == c.x
                    && b.field_146129_i - gui.dialogTop() == c.y
                    && b.field_146120_f == c.width && b.field_146121_g == c.height && b.field_146124_l == c.enabled
                    && b.field_146126_j.equals(c.label), "shared actual control " + c.id);
        }
    }

    private static void capture(Minecraft mc, File out, GuiRampController gui, String name) throws Exception {
        mc.func_147110_a().func_147610_a(true);
        mc.field_71460_t.func_78478_c();
        GlStateManager.func_179140_f();
        // Drawing with a mouse position of -1,-1 keeps the pointer off every control before the
        // framebuffer is read.
        gui.func_73863_a(-1, -1, 0);
        BufferedImage image = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a());
        ImageIO.write(image, "png", new File(out, "ramp-dialog-" + profile + "-" + name + ".png"));
        // factor maps GUI units to image pixels. pixel samples the centre of a GUI pixel, so with
        // factor 2, GUI x 10 reads image x (10.5 * 2) = 21.
        int factor = new ScaledResolution(mc).func_78325_e();
        int left = gui.dialogLeft();
        int top = gui.dialogTop();
        // The header is sampled 4 units into the dialog, and the body 60 units down, against the
        // dialog style's colours.
        pixel(image, left + 4, top + 4, factor, RampDialog.STYLE.header);
        pixel(image, left + 4, top + 60, factor, RampDialog.STYLE.body);
        int h = DialogStyle.logoHeight(RampDialog.STYLE.logoHeaderHeight);
        int w = DialogStyle.logoWidth(RampDialog.STYLE.logoHeaderHeight);
        int x0 = DialogStyle.logoLeft(left, 320, RampDialog.STYLE.logoHeaderHeight);
        int y0 = DialogStyle.logoTop(top, RampDialog.STYLE.logoHeaderHeight);
        int opaque = 0;
        BufferedImage logo;
        try (InputStream stream = mc.func_110442_L()
                .func_110536_a(new ResourceLocation("evmevel:textures/gui/vandor_logo.png"))
                .func_110527_b()) {
            logo = ImageIO.read(stream);
        }
        // Sample texel centres only; samples on a texel boundary are ambiguous and skipped.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // u and v map a logo cell's centre onto the texture. If the texture were twice as wide
            // as w, cell 0 would land at u = 1.0, exactly on a boundary, and be skipped.
            double u = (x + .5D) * logo.getWidth() / w, v = (y + .5D) * logo.getHeight() / h;
            if (Math.abs(u - Math.rint(u)) < .001D || Math.abs(v - Math.rint(v)) < .001D) continue;
            int color = logo.getRGB(Math.min(logo.getWidth() - 1, (int) u), Math.min(logo.getHeight() - 1, (int) v));
            // Only fully opaque texels are compared, since partly transparent ones blend with the
            // header behind them.
            if ((color >>> 24) == 255) {
                pixel(image, x0 + x, y0 + y, factor, color);
                opaque++;
            }
        }
        // More than 12 opaque samples must have been matched, so a missing or tiny logo fails.
        need(opaque > 12, "actual Source logo pixels");
    }

    private static void pixel(BufferedImage image, int x, int y, int factor, int expected) {
        // Only RGB is compared; the alpha byte is masked off on both sides.
        int actual = image.getRGB((int) ((x + .5D) * factor), (int) ((y + .5D) * factor));
        need((actual & 0xffffff) == (expected & 0xffffff), "authored GUI pixel " + x + "," + y);
    }
}
