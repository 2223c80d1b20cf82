/*
 * Exercises the turntable controller dialog on the client against a controller at a fixed world
 * position, throwing IllegalStateException at the first failed expectation. ready() is a polling
 * guard that confirms the controller, its layout and its display snapshot are present, and run()
 * relies on that state. run() first checks that running() follows the Running flag loaded from
 * NBT. It then opens GuiTurntable at three screen sizes, inspects its buttons and text fields
 * through reflection, and passes each control's rectangle to add(), which rejects controls that
 * are off-screen or overlapping; each pass also saves a PNG screenshot to the output directory.
 * Finally it checks two sprite sizes and hands the same controller to
 * TurntableTextureRuntimeChecks.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerTurntable;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.turntable.EntityTurntable;

import java.awt.Rectangle;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.client.config.GuiSlider;

final class TurntableDialogRuntimeChecks
{
    /**
     * Uses the same fixed position that run() reads, so a caller can poll ready(mc) until the
     * controller and its display snapshot have reached the client.
     */
    static boolean ready(Minecraft mc)
    {
        return ready(mc, new BlockPos(341, 31, 120));
    }

    static boolean ready(Minecraft mc, BlockPos owner)
    {
        // With no client world yet, this returns false instead of throwing, so polling can simply
        // continue.
        if (mc.field_71441_e == null) return false;
        TileEntity raw = mc.field_71441_e.func_175625_s(owner);
        // instanceof also rejects null, so an unloaded position or a different tile type just
        // reports not ready.
        if (!(raw instanceof TileEntityTurntableController)) return false;
        TileEntityTurntableController tile = (TileEntityTurntableController) raw;
        return tile.layout != null && tile.display() != null &&
                tile.display().snapshot != null;
    }

    static void run(Minecraft mc, File output) throws Exception
    {
        // The cast throws ClassCastException if another tile type sits here; a null result passes
        // the cast and is caught by the check below.
        TileEntityTurntableController tile =
                (TileEntityTurntableController) mc.field_71441_e.func_175625_s(new BlockPos(341, 31, 120));
        if (tile == null || tile.display() == null || tile.display().snapshot == null)
            throw new IllegalStateException("Turntable fixture/snapshot not synchronized");
        // Builds the tile's NBT, sets Running to true with a fixed channel list, and loads it into
        // a fresh controller at the same position. running() must then report true, and after a
        // second load with Running false it must report false.
        NBTTagCompound active = tile.func_189517_E_();
        active.func_74757_a("Running", true);
        active.func_74778_a("RotationChannels", "65501");
        TileEntityTurntableController remote = new TileEntityTurntableController();
        remote.func_145834_a(mc.field_71441_e);
        remote.func_174878_a(tile.func_174877_v());
        remote.func_145839_a(active);
        if (!remote.running()) throw new IllegalStateException("Channel-driven active surface must use server state");
        active.func_74757_a("Running", false);
        remote.func_145839_a(active);
        if (remote.running()) throw new IllegalStateException("Inactive surface must use server state");
        // The current screen is kept so the finally block can restore it whichever check fails.
        GuiScreen old = mc.field_71462_r;
        java.lang.reflect.Field buttons;
        try
        {
            // Looks for the field under its readable name first and falls back to the alternate
            // name, so the lookup works under either naming of GuiScreen.
            buttons = GuiScreen.class.getDeclaredField("buttonList");
        }
        catch (NoSuchFieldException e)
        {
            buttons = GuiScreen.class.getDeclaredField("field_146292_n");
        }
        buttons.setAccessible(true);
        java.lang.reflect.Field fields = GuiTurntable.class.getDeclaredField("fields");
        fields.setAccessible(true);
        EntityTurntable moving = tile.display();
        // Angle difference between two partial ticks, wrapped into [-180, 180)
        double subframe = (moving.angle(0.75F) - moving.angle(0.25F) + 540.0D) % 360.0D - 180.0D;
        if (Math.abs(subframe) < 1.0e-5D)
            throw new IllegalStateException("Captured blocks do not interpolate between rendered frames");
        try
        {
            // Runs three passes: two fixed sizes, then the current scaled width and height. Each
            // pass builds a fresh dialog so that no state carries over between passes.
            for (int[] size : new int[][] {{320, 240}, {460, 340},
                    {new ScaledResolution(mc).func_78326_a(), new ScaledResolution(mc).func_78328_b()}})
            {
                GuiTurntable gui = new GuiTurntable(new ContainerTurntable(tile));
                gui.field_147002_h.field_75152_c = -79;
                mc.func_147108_a(gui);
                gui.func_146280_a(mc, size[0], size[1]);
                GuiOptionCycleRuntimeChecks.check(mc);
                java.util.List<Rectangle> occupied = new java.util.ArrayList<>();
                // These flags stand for the sliders with ids 11, 12 and 13; a pass fails after the
                // loop unless all three were seen.
                boolean angle = false;
                boolean rpm = false;
                boolean snap = false;
                for (Object raw : (java.util.List<?>) buttons.get(gui))
                {
                    GuiButton b = (GuiButton) raw;
                    if (b.field_146127_k == 13)
                    {
                        snap = b instanceof GuiSlider;
                        if (!snap || ((GuiSlider) b).minValue != 0.0D ||
                                ((GuiSlider) b).maxValue != 50.0D)
                            throw new IllegalStateException("Auto-snap slider range");
                    }
                    // The assignment inside the condition records whether id 12 is a slider, and
                    // the range test runs only when it is. A non-slider id 12 therefore leaves rpm
                    // false, which the missing-slider check catches.
                    if (b.field_146127_k == 12 && (rpm = b instanceof GuiSlider) &&
                            (((GuiSlider) b).minValue != 1.0D || ((GuiSlider) b).maxValue != 20.0D))
                        throw new IllegalStateException("RPM slider must cover twenty half-RPM steps");
                    if (b.field_146127_k == 0)
                        throw new IllegalStateException("Redundant Axis selector");
                    if (b.field_146127_k == 11)
                    {
                        angle = true;
                        // The id 11 control must be a GuiSlider whose field_146124_l is false when
                        // the dialog opens.
                        if (!(b instanceof GuiSlider) || b.field_146124_l)
                            throw new IllegalStateException("Angle slider must wait for redstone pause");
                    }
                    // Rejects any button with id 5, or whose label contains "Enabled" or "Manual",
                    // or whose label equals "Apply".
                    if (b.field_146127_k == 5 || b.field_146126_j.contains("Enabled") || b.field_146126_j.contains("Manual") || b.field_146126_j.equals("Apply"))
                        throw new IllegalStateException("Obsolete turntable control: " + b.field_146126_j);
                    // Every surviving button is registered, so later buttons and the text fields
                    // are tested against it.
                    add(occupied, new Rectangle(b.field_146128_h, b.field_146129_i, b.field_146120_f, b.field_146121_g), size);
                }
                if (!angle || !rpm || !snap)
                    throw new IllegalStateException("Missing turntable sliders");
                java.lang.reflect.Field pending = GuiTurntable.class.getDeclaredField("requestedAngle");
                pending.setAccessible(true);
                // Runs ten updates; requestedAngle must still be -1 afterwards, meaning that
                // refreshing the slider queued no angle request.
                for (int tick = 0; tick < 10; tick++) gui.func_73876_c();
                if (pending.getInt(gui) != -1)
                    throw new IllegalStateException("Refreshing the angle slider sent an angle request");
                GuiTextField[] channelFields = (GuiTextField[]) fields.get(gui);
                // Exactly four text fields are required, and the fourth must show the tile's
                // restoreChannels text.
                if (channelFields.length != 4 || !channelFields[3].func_146179_b().equals(tile.restoreChannels.toString()))
                    throw new IllegalStateException("Missing Restore channel field");
                java.lang.reflect.Method values = GuiTurntable.class.getDeclaredMethod("values");
                values.setAccessible(true);
                java.lang.reflect.Field tolerance = GuiTurntable.class.getDeclaredField("snapTolerance");
                tolerance.setAccessible(true);
                // Sets snapTolerance to 2.5 and checks that values() reports it as
                // AutoSnapTolerance. The tile's own value is then put back, so the screenshot
                // shows the real setting.
                tolerance.setDouble(gui, 2.5D);
                if (((NBTTagCompound) values.invoke(gui)).func_74769_h("AutoSnapTolerance") != 2.5D)
                    throw new IllegalStateException("Auto-snap settings packet");
                tolerance.setDouble(gui, tile.autoSnapTolerance);
                // Same round trip for the fourth field: the test list must appear verbatim as
                // RestoreChannels, and the field is then reset to the tile's value.
                channelFields[3].func_146180_a("65011,65012");
                if (!((NBTTagCompound) values.invoke(gui)).func_74779_i("RestoreChannels").equals("65011,65012"))
                    throw new IllegalStateException("Restore channels missing from settings packet");
                channelFields[3].func_146180_a(tile.restoreChannels.toString());
                for (GuiTextField f : channelFields)
                    add(occupied, new Rectangle(f.field_146209_f, f.field_146210_g, f.field_146218_h, f.field_146219_i), size);
                mc.func_147110_a().func_147610_a(true);
                GlStateManager.func_179086_m(16640);
                mc.field_71460_t.func_78478_c();
                // Draws the dialog with pointer coordinates (-1, -1), which lie outside every
                // control.
                gui.func_73863_a(-1, -1, 0.0F);
                // The file name carries the pass width, for example shot_turntable_dialog_320.png.
                // A third pass whose scaled width is 320 or 460 overwrites the earlier file.
                ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                        mc.func_147110_a()), "png", new File(output, "shot_turntable_dialog_" + size[0] + ".png"));
            }
        }
        finally
        {
            // When no screen was open before, the player's field_71070_bA is also reset to
            // field_71069_bz, undoing the container the dialog set up.
            mc.func_147108_a(old);
            if (old == null) mc.field_71439_g.field_71070_bA = mc.field_71439_g.field_71069_bz;
        }
        // Both sprites are looked up in the texture map: the top_on sprite must report 512 and the
        // top_on_low sprite 64.
        if (Minecraft.func_71410_x().func_147117_R()
                .func_110572_b("evmevel:blocks/turntable/turntable_block_top_on").func_94211_a() != 512)
            throw new IllegalStateException("High-resolution surface master was reduced");
        if (Minecraft.func_71410_x().func_147117_R()
                .func_110572_b("evmevel:blocks/turntable/turntable_block_top_on_low").func_94211_a() != 64)
            throw new IllegalStateException("Low-resolution surface missing");
        TurntableTextureRuntimeChecks.run(mc, output, tile);
        // This line prints only after every check above has returned without throwing.
        System.out.println("[evmevel][reprolab] turntable-dialog PASS three resolutions nonoverlapping controls four channel lists Restore packet half-step RPM autosnap range/settings snapshot synchronization server-synchronized active glow high/low artwork");
    }

    private static void add(java.util.List<Rectangle> occupied, Rectangle next, int[] size)
    {
        // Bounds are checked against the current pass size. For example, at 320x240 a control 200
        // wide placed at x 150 ends at 350, beyond 320, and fails.
        if (next.x < 0 || next.y < 0 || next.x + next.width > size[0] ||
                next.y + next.height > size[1])
            throw new IllegalStateException("Turntable control outside screen: " + next);
        // Each new rectangle is compared with every one already registered. Rectangle.intersects
        // does not count shared edges, so controls that only touch are allowed.
        for (Rectangle other : occupied)
            if (next.intersects(other))
                throw new IllegalStateException("Turntable overlapping controls: " + next + " and " + other);
        occupied.add(next);
    }

}
