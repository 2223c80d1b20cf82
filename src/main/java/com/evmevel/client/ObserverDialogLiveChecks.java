/*
 * Drives an observer-dialog check one client tick at a time: tick is called repeatedly, keeps its
 * progress in the static stage, ticks and frames counters, and returns true only after the last
 * stage. Stage 0 waits for the player setup and sends a right-click on the constructor; later
 * stages act only while a GuiNavigationTable is open, clicking controls through click and waiting
 * for the tile's state to change before the next step. Two stages write screenshots into the
 * directory named by VANDOR_LABS_REPRO_OUT. Any failed need throws with the current stage and
 * tick.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;

import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class ObserverDialogLiveChecks {
    /**
     * Shared across calls: stage selects the step, ticks bounds the whole run, frames counts
     * waiting ticks since the last click.
     */
    private static int stage, ticks, frames;

    private ObserverDialogLiveChecks() {}

    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Observer dialog stage=" + stage +
                " tick=" + ticks + ": " + message);
    }

    /**
     * Clicks the middle of the control with the given id and mouse button, after requiring the
     * control exists and both its field_146125_m and field_146124_l flags are true.
     */
    private static void click(GuiNavigationTable screen, int id, int button) throws Exception {
        GuiButton control = screen.control(id);
        need(control != null && control.field_146125_m && control.field_146124_l, "available control " + id);
        screen.func_73864_a(control.field_146128_h + control.field_146120_f / 2,
                control.field_146129_i + control.field_146121_g / 2, button);
        // Resetting frames makes each stage's wait count from its own click.
        frames = 0;
    }

    public static boolean tick(Minecraft mc, BlockPos pos) throws Exception {
        // The tick counter rises before any early return, so waiting for the tile or the screen
        // also spends the 300-tick budget.
        need(++ticks < 300, "bounded ordinary interaction");
        TileEntity raw = mc.field_71441_e.func_175625_s(pos);
        // A TileEntityConstructorPart is followed to its owner, so pos may point at either the
        // core or a part.
        TileEntityConstructor tile = raw instanceof TileEntityConstructor ? (TileEntityConstructor)raw :
                raw instanceof TileEntityConstructorPart ? (TileEntityConstructor)mc.field_71441_e.func_175625_s(
                        ((TileEntityConstructorPart)raw).owner()) : null;
        if (tile == null) return false;
        if (stage == 0) {
            // Stage 0 keeps waiting, without failing, until creative mode, hotbar slot 0 with an
            // empty main hand, the player within 0.02 of (x+0.5, y-1, z-3.5) by func_70092_e, and
            // a powered observer.
            if (mc.field_71442_b.func_178889_l() != GameType.CREATIVE ||
                    mc.field_71439_g.field_71071_by.field_70461_c != 0 ||
                    !mc.field_71439_g.func_184614_ca().func_190926_b() ||
                    mc.field_71439_g.func_70092_e(pos.func_177958_n() + 0.5,
                            pos.func_177956_o() - 1, pos.func_177952_p() - 3.5) > 0.02 ||
                    !tile.observerPowered()) return false;
            // The click targets the centre of the north face, and only a SUCCESS result advances
            // the stage.
            need(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, pos,
                    EnumFacing.NORTH, new Vec3d(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5,
                    pos.func_177952_p()), EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS,
                    "ordinary right-click packet");
            stage = 1;
            return false;
        }
        GuiNavigationTable screen = mc.field_71462_r instanceof GuiNavigationTable ?
                (GuiNavigationTable)mc.field_71462_r : null;
        if (screen == null) return false;
        if (stage == 1) {
            need(tile.observerPowered(), "RF connection status available");
            click(screen, 92, 0);
            stage = 2;
            return false;
        }
        if (stage == 2) {
            // Because of the short-circuit, frames only counts ticks on which scanning is already
            // off; six such ticks after the click are needed.
            if (tile.observerScanEnabled() || ++frames < 6) return false;
            need(tile.observerPowered() && tile.activity() == 1, "connected Idle retains power status");
            // Button 1 on the same control 92 is expected to turn scanning back on, which stage 3
            // waits for.
            click(screen, 92, 1);
            stage = 3;
            return false;
        }
        if (stage == 3) {
            if (!tile.observerScanEnabled() || ++frames < 6) return false;
            click(screen, 21, 0);
            click(screen, 1, 0);
            stage = 4;
            return false;
        }
        if (stage == 4) {
            // Waits until the redstone setting is on and the screen is off after the two clicks of
            // stage 3.
            if (!tile.screenSettings().redstone || tile.screenOn() || ++frames < 6) return false;
            List<GuiButton> transmitter = InlineTransmitterWidget.controls(screen);
            need(!transmitter.isEmpty(), "Redstone page shows the inline transmitter controls");
            // Each transmitter control's field_146125_m must be true exactly when its id is not
            // 1982.
            for (GuiButton control : transmitter)
                need(control.field_146125_m == (control.field_146127_k != 1982),
                        "only the range control is visible id=" + control.field_146127_k +
                                " text=" + control.field_146126_j);
            // The environment variable must name the output directory; the screenshot is written
            // directly into it.
            File dir = new File(System.getenv("VANDOR_LABS_REPRO_OUT"));
            dir.mkdirs();
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                    mc.func_147110_a()), "png", new File(dir, "observer-redstone-page.png"));
            need(tile.observerPowered() && tile.activity() == 1, "Redstone without signal selects Idle");
            click(screen, 1, 1);
            stage = 5;
            return false;
        }
        if (stage == 5) {
            // Waits for the redstone setting to be off and the screen on again after button 1 on
            // control 1.
            if (tile.screenSettings().redstone || !tile.screenOn() || ++frames < 6) return false;
            click(screen, 20, 0);
            stage = 6;
            return false;
        }
        // The final stage needs five counted ticks and observerScanning before the last
        // screenshot, closing the screen and reporting success.
        if (++frames < 5 || !tile.observerScanning()) return false;
        File dir = new File(System.getenv("VANDOR_LABS_REPRO_OUT"));
        dir.mkdirs();
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(dir, "observer-powered-dialog.png"));
        mc.field_71439_g.func_71053_j();
        System.out.println("[evmevel] observer-dialog PASS ordinaryPacket/manualIdle/RedstoneIdle/previous/C2S/connectedArm");
        return true;
    }
}
