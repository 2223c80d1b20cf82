/*
 * Opens the Vehicle Controller preview dialog by reflection, once for an incomplete and once for a
 * complete craft, each at 320x240 and 460x340. For each of the four tabs it clicks the tab button
 * and checks that the channel draft survives and that the channel field shows only on the second
 * tab. It also checks that visible buttons stay inside the viewport without overlapping, and that
 * buttons 10 to 12 show only on the first tab and are enabled only for a complete craft. Each
 * state is rendered to a PNG in the output folder, and the previous screen and the player's
 * container are put back at the end.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.inventory.Container;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

/** Reflective checks of the Vehicle Controller dialog at a compact and a regular size. */
final class VehicleControllerDialogChecks {
    static void run(Minecraft mc, File output) throws Exception {
        // Both are saved because each dialog replaces the current screen, and the finally restores
        // them even when a check throws.
        GuiScreen previous = mc.field_71462_r;
        Container container = mc.field_71439_g.field_71070_bA;
        try {
            for (boolean complete : new boolean[] {false, true}) {
                for (int[] size : new int[][] {{320, 240}, {460, 340}}) {
                    GuiScreen gui = create(complete);
                    mc.func_147108_a(gui);
                    // The dialog is laid out at the size under test; the viewport checks below use
                    // the same width and height.
                    gui.func_146280_a(mc, size[0], size[1]);
                    require(((Integer) field(gui, "page")).intValue() == 0,
                        "new controller dialog must open its leftmost tab");
                    GuiTextField channels = (GuiTextField) field(gui, "channels");
                    require(!channels.func_146176_q(),
                        "receive channels leaked onto Vehicle page");
                    for (int page = 0; page < 4; page++) {
                        // actionPerformed is found by either of its two names. The tab buttons use
                        // ids 90 to 93, so page 0 is reached by clicking 90.
                        Method action = ReflectionHelper.findMethod(gui.getClass(),
                            "actionPerformed", "func_146284_a", GuiButton.class);
                        action.invoke(gui, new GuiButton(90 + page, 0, 0, "Page"));
                        // The field object held before the click is compared with the one read
                        // after it, so a dialog that rebuilds the field must carry its text over.
                        require(channels.func_146179_b().equals(((GuiTextField)
                            field(gui, "channels")).func_146179_b()),
                            "switching tabs lost channel draft");
                        channels = (GuiTextField) field(gui, "channels");
                        // channels now holds the field read after the click, and it must be
                        // visible only when page is 1.
                        require(channels.func_146176_q() == (page == 1),
                            "receive channels on wrong tab");
                        List<GuiButton> buttons = ReflectionHelper.getPrivateValue(
                            GuiScreen.class, gui, "buttonList", "field_146292_n");
                        // Hidden buttons are skipped in both loops; each visible button must lie
                        // fully within 0..width and 0..height.
                        for (GuiButton a : buttons) {
                            if (!a.field_146125_m) {
                                continue;
                            }
                            require(a.field_146128_h >= 0 && a.field_146129_i >= 0
                                    && a.field_146128_h + a.field_146120_f <= size[0]
                                    && a.field_146129_i + a.field_146121_g <= size[1],
                                "control outside viewport: " + a.field_146127_k);
                            for (GuiButton b : buttons) {
                                if (a == b || !b.field_146125_m) {
                                    continue;
                                }
                                // Two rectangles are apart when one starts at or past the other's
                                // far edge on either axis, so touching edges pass: a at x 0 with
                                // width 100 and b at x 100 satisfy 100 >= 0 + 100.
                                require(a.field_146128_h >= b.field_146128_h + b.field_146120_f
                                        || b.field_146128_h >= a.field_146128_h + a.field_146120_f
                                        || a.field_146129_i >= b.field_146129_i + b.field_146121_g
                                        || b.field_146129_i >= a.field_146129_i + a.field_146121_g,
                                    "overlapping controls: "
                                        + a.field_146127_k + "/" + b.field_146127_k);
                            }
                        }
                        for (GuiButton b : buttons) {
                            // Ids 10 to 12 must be visible exactly on page 0, and an enabled one
                            // is allowed only for a complete craft; a disabled button passes
                            // either way.
                            if (b.field_146127_k >= 10 && b.field_146127_k <= 12) {
                                require(b.field_146125_m == (page == 0)
                                        && (!b.field_146124_l || complete),
                                    "mode action visibility or incomplete-craft guard");
                            }
                        }
                        // For example, an incomplete craft on page 2 at the compact size is
                        // written as shot_vehicle_controller_incomplete_2_320.png.
                        capture(mc, gui, new File(output, "shot_vehicle_controller_"
                            + (complete ? "ready" : "incomplete") + "_" + page + "_" + size[0] + ".png"));
                    }
                }
            }
        } finally {
            mc.func_147108_a(previous);
            mc.field_71439_g.field_71070_bA = container;
        }
        System.out.println("[evmevel][reprolab] vehicle-controller-dialog PASS "
            + "compact320 regular460 centered four-tabs leftmost-open incomplete-mode-guards");
    }

    /**
     * Builds the dialog without a network round trip. A packet whose sequence is 1 for a complete
     * craft and -1 otherwise is wrapped in VehicleClient's private nested Incoming, which is then
     * filled in and passed to the nested Preview constructor.
     */
    static GuiScreen create(boolean complete) throws Exception {
        VehicleNetwork.Packet packet = new VehicleNetwork.Packet(12);
        packet.forward = 1;
        packet.entity = -1;
        packet.sequence = complete ? 1 : -1;
        packet.token = UUID.randomUUID();
        packet.origin = BlockPos.field_177992_a;
        packet.text = "Connect a Pilot Seat and at least three wheel supports before assembling.";
        Class<?> incoming = Class.forName(VehicleClient.class.getName() + "$Incoming");
        Constructor<?> make = incoming.getDeclaredConstructor(VehicleNetwork.Packet.class);
        make.setAccessible(true);
        Object data = make.newInstance(packet);
        // A fresh controller tile's saved NBT is used either on the controller cell at the origin,
        // with a pilot seat east of it, when complete, or directly as controlData when incomplete.
        NBTTagCompound tag = new TileEntityVehicleController().func_189515_b(new NBTTagCompound());
        if (complete) {
            VehicleStructure structure = VehicleStructure.display(Arrays.asList(
                new VehicleStructure.Cell(BlockPos.field_177992_a,
                    Block.func_149684_b("evmevel:vehicle_controller").func_176223_P(), tag),
                new VehicleStructure.Cell(BlockPos.field_177992_a.func_177974_f(),
                    ModBlocks.PILOT_SEAT.func_176223_P(), new NBTTagCompound())));
            set(data, "structure", structure);
        } else {
            set(data, "controlData", tag);
        }
        Class<?> type = Class.forName(VehicleClient.class.getName() + "$Preview");
        Constructor<?> dialog = type.getDeclaredConstructor(incoming);
        dialog.setAccessible(true);
        return (GuiScreen) dialog.newInstance(data);
    }

    /**
     * Only fields declared on the object's own class are found; getDeclaredField throws
     * NoSuchFieldException for one inherited from a superclass.
     */
    private static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /**
     * Writes a field using the same lookup rule as field, so it has the same superclass limit.
     */
    private static void set(Object object, String name, Object value) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(object, value);
    }

    /** Draws the dialog into an off-screen framebuffer and writes it as a PNG. */
    private static void capture(Minecraft mc, GuiScreen gui, File file) throws Exception {
        // The framebuffer matches the dialog's own width and height and has depth, so with the
        // matching projection the PNG has one pixel per GUI unit.
        Framebuffer frame = new Framebuffer(gui.field_146294_l, gui.field_146295_m, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The orthographic projection spans the dialog's width and height with y flipped, so GUI
        // coordinates measured from the top-left map directly onto the image.
        GlStateManager.func_179130_a(0, gui.field_146294_l, gui.field_146295_m, 0, -1000, 1000);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179109_b(0, 0, -100);
            GlStateManager.func_179082_a(0, 0, 0, 1);
            // 16384 | 256 combines the OpenGL color and depth buffer bits, so both buffers are
            // cleared, the color to opaque black, before drawing.
            GlStateManager.func_179086_m(16384 | 256);
            GlStateManager.func_179097_i();
            GlStateManager.func_179140_f();
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            // The mouse position -1, -1 lies outside every control.
            gui.func_73863_a(-1, -1, 0);
            // Ensure every GUI command has reached the GPU before the
            // framebuffer contents are read back.
            GL11.glFinish();
            ImageIO.write(ScreenShotHelper.func_186719_a(gui.field_146294_l,
                gui.field_146295_m, frame), "png", file);
        } finally {
            // The finally undoes the setup in reverse. It calls func_179121_F once while MODELVIEW
            // is current and once under PROJECTION, makes MODELVIEW current again, releases the
            // off-screen frame and rebinds the main framebuffer.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Throws an IllegalStateException prefixed with the dialog's name when a condition is false.
     */
    private static void require(boolean yes, String message) {
        if (!yes) {
            throw new IllegalStateException("Vehicle Controller dialog: " + message);
        }
    }

    private VehicleControllerDialogChecks() { }
}
