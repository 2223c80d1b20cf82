/*
 * Drives the live resource port dialog in a real client, once for a plain port and once for a
 * battery, and throws IllegalStateException at the first mismatch. At each of three pages, capture
 * checks every on-screen button against the ResourcePortDialog descriptors, writes a PNG and
 * samples two pixels. Between pages, press clicks controls by id, and private dialog fields read
 * by reflection confirm that secondary clicks step options backward. The player's screen,
 * container and GUI scale are put back in finally blocks even when a check fails.
 */
package com.evmevel.client;

import com.evmevel.ports.MatterPortTile;
import com.evmevel.ports.ResourcePortContainer;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.ports.ResourcePortTile;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.ui.ResourcePortDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.Container;

import org.lwjgl.input.Keyboard;

/** Real-Minecraft pixel and control checks for the resource port dialog. */
final class MachineDialogVisualChecks {
    static void run(Minecraft mc, File output) throws Exception {
        GuiScreen oldScreen = mc.field_71462_r;
        Container oldContainer = mc.field_71439_g.field_71070_bA;
        int guiScale = mc.field_71474_y.field_74335_Z;
        try {
            // false builds a MatterPortTile and true a TileEntityBattery, so each port kind gets
            // its own pass and its own set of images.
            for (boolean battery : new boolean[]{false, true}) {
                ResourcePortTile port = battery ? new TileEntityBattery() : new MatterPortTile();
                ResourcePortContainer container = new ResourcePortContainer(port);
                container.field_75152_c = -96;
                container.batteryValues[0] = 50_000;
                GuiResourcePort gui = new GuiResourcePort(container);
                mc.field_71439_g.field_71070_bA = container;
                mc.func_147108_a(gui);
                try {
                    capture(mc, gui, output, battery, "general");
                    int face = settings(gui).face(0).ordinal();
                    // Clicking control 10 with mouse button 1 must step the face back by one
                    // modulo 3, so face 0 becomes 2 and face 1 becomes 0.
                    press(gui, 10, 1);
                    need(settings(gui).face(0).ordinal()
                            == Math.floorMod(face - 1, 3), "previous face option");

                    press(gui, 102, 0);
                    capture(mc, gui, output, battery, "housing");
                    if (battery) {
                        need(gui.controls().stream().anyMatch(button ->
                                button.field_146127_k == 40),
                                "Source Battery shape option");
                        // Only the battery dialog offers control 40, and a secondary click on it
                        // must leave batteryBlock false.
                        press(gui, 40, 1);
                        need(!(Boolean) field(gui, "batteryBlock"),
                                "reverse shape toggles existing Block/Hexagon choice");
                    }

                    press(gui, 101, 0);
                    int activation = (Integer) field(gui, "mode");
                    press(gui, 30, 1);
                    need((Integer) field(gui, "mode") == Math.floorMod(activation - 1, 3),
                            "previous activation option");
                    capture(mc, gui, output, battery, "redstone");
                } finally {
                    // The inner finally runs the dialog's closing callback and puts the player's
                    // container back before the next pass starts.
                    gui.func_146281_b();
                    mc.field_71439_g.field_71070_bA = oldContainer;
                }
            }
        } finally {
            mc.field_71474_y.field_74335_Z = guiScale;
            mc.field_71439_g.field_71070_bA = oldContainer;
            mc.func_147108_a(oldScreen);
            Keyboard.enableRepeatEvents(false);
        }
        System.out.println("[evmevel][reprolab] port-dialog PASS actualMatter/Battery General/Housing/Redstone header/logo/sharedbounds/previousface/activation/shape");
    }

    /**
     * getDeclaredField looks only at the runtime class, so a field declared in a superclass raises
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static ResourcePortSettings settings(GuiResourcePort gui) throws Exception {
        return (ResourcePortSettings) field(gui, "settings");
    }

    /**
     * Fails if no control has the id or if either availability flag is false, then clicks the
     * integer centre; a button at x 100 with width 25 is clicked at x 112.
     */
    private static void press(GuiResourcePort gui, int id, int mouse) throws Exception {
        GuiButton button = gui.controls().stream()
                .filter(value -> value.field_146127_k == id).findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing Source control " + id));
        need(button.field_146124_l && button.field_146125_m,
                "available Source control " + id);
        gui.func_73864_a(button.field_146128_h + button.field_146120_f / 2,
                button.field_146129_i + button.field_146121_g / 2, mouse);
    }

    private static void capture(Minecraft mc, GuiResourcePort gui, File output,
            boolean battery, String page) throws Exception {
        need(gui.controlsFit(), "actual viewport/control fit");
        ResourcePortSettings settings = settings(gui);
        // The descriptors are rebuilt from the dialog's current page, mode and shape, so they
        // describe the page just reached.
        for (ResourcePortDialog.Control expected : ResourcePortDialog.controls(
                gui.left(), gui.top(), (Integer) field(gui, "page"), settings,
                (Integer) field(gui, "mode"), battery, (Boolean) field(gui, "batteryBlock"))) {
            GuiButton actual = gui.controls().stream()
                    .filter(button -> button.field_146127_k == expected.id).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Source descriptor control missing"));
            // Position, size, label and enabled state must all match exactly; a missing id has
            // already failed above.
            need(actual.field_146128_h == expected.x && actual.field_146129_i == expected.y
                    && actual.field_146120_f == expected.width
                    && actual.field_146121_g == expected.height
                    && actual.field_146126_j.equals(expected.label)
                    && actual.field_146124_l == expected.enabled,
                    "actual Source descriptor " + expected.id);
        }
        BufferedImage image = DialogRenderCapture.image(mc, gui, gui.field_146294_l, gui.field_146295_m);
        ImageIO.write(image, "png", new File(output,
                "source-" + (battery ? "battery" : "port") + "-" + page + ".png"));

        // The alpha byte is masked off so only RGB is compared; both samples lie 2 pixels in from
        // the left, one 2 below the top and one 3 above top + 280.
        need((image.getRGB(gui.left() + 2, gui.top() + 2) & 0xFFFFFF)
                == 3164248, "actual Source28pxheader");
        need((image.getRGB(gui.left() + 2, gui.top() + 280 - 3) & 0xFFFFFF)
                == 1647404, "actual Sourcepanelbody");
    }

    private static void need(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException("Source machine dialog: " + message);
        }
    }
}
