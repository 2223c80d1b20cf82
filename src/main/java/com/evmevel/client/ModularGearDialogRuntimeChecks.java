/*
 * Validates the modular gear dialog in a running client by opening it against fixture gear blocks
 * and checking its controls. `ready` reports whether a numbered fixture's area is loaded and its
 * gear is usable. `run` opens the dialog at 320x240, 460x340 and the current scaled display size,
 * and checks each visible button and text field against the screen bounds and against every other
 * control. It also writes one PNG per size, then opens the swing-arm fixture once. The previously
 * shown screen is put back after each phase, even when a check throws.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.GearTileEntity;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

/**
 * Real-client dialog layout and screenshot validation at two fixed resolutions and the
 * current display resolution.
 */
final class ModularGearDialogRuntimeChecks {
    /**
     * The index is the third underscore-separated token of the name, so "a_b_3" gives 3 and a root
     * at x = 390 + 3 * 10 = 420. The fixture is ready only when the box from root-(3,5,3) to
     * root+(5,3,3) passes the world's area check and holds a GearTileEntity. Fixture 7 is accepted
     * even when its gear is not operational.
     */
    static boolean ready(Minecraft cli, String name) {
        int index = Integer.parseInt(name.split("_")[2]);
        BlockPos root = new BlockPos(390 + index * 10, 32, 120);
        if (!cli.field_71441_e.func_175706_a(root.func_177982_a(-3, -5, -3),
                root.func_177982_a(5, 3, 3), false)) {
            return false;
        }
        TileEntity fixedTile = cli.field_71441_e.func_175625_s(root);
        if (!(fixedTile instanceof GearTileEntity)) {
            return false;
        }
        return index == 7 || ((GearTileEntity) fixedTile).isOperational();
    }

    /**
     * The fixtures at x 390 and 410 are indices 0 and 2 of the layout that `ready` computes.
     */
    static void run(Minecraft cli, File dir) throws Exception {
        GearTileEntity fixed = (GearTileEntity) cli.field_71441_e
                .func_175625_s(new BlockPos(390, 32, 120));
        if (fixed == null || !fixed.isOperational()) {
            throw new IllegalStateException("Modular gear dialog fixture missing");
        }
        GuiScreen previous = cli.field_71462_r;
        Field buttonsField;
        // The button list is looked up under either field name, whichever the running environment
        // exposes.
        try {
            buttonsField = GuiScreen.class.getDeclaredField("buttonList");
        } catch (NoSuchFieldException ignored) {
            buttonsField = GuiScreen.class.getDeclaredField("field_146292_n");
        }
        buttonsField.setAccessible(true);
        Field channelsField = GuiModularGear.class.getDeclaredField("channels");
        channelsField.setAccessible(true);
        try {
            ScaledResolution display = new ScaledResolution(cli);
            int[][] sizes = new int[][] { new int[] { 320, 240 }, new int[] { 460, 340 },
                    new int[] { display.func_78326_a(), display.func_78328_b() } };
            // A fresh dialog and container are built for each size, so no layout state carries
            // over from the previous resolution.
            for (int[] size : sizes) {
                GuiModularGear gui = new GuiModularGear(new ContainerModularGear(fixed));
                cli.func_147108_a(gui);
                // Laying the dialog out at the target width and height here is what puts the
                // button and field coordinates read below into that size's frame.
                gui.func_146280_a(cli, size[0], size[1]);
                GuiOptionCycleRuntimeChecks.check(cli);
                List<Rectangle> boxes = new ArrayList<Rectangle>();
                List<?> buttons = (List<?>) buttonsField.get(gui);
                for (Object next : buttons) {
                    GuiButton button = (GuiButton) next;
                    if (button.field_146126_j.equals("Apply")) {
                        throw new IllegalStateException("Modular gear still has Apply");
                    }
                    // Only visible controls take part in the bounds and overlap checks, so hidden
                    // controls may sit anywhere.
                    if (button.field_146125_m) {
                        add(boxes, new Rectangle(button.field_146128_h, button.field_146129_i,
                                button.field_146120_f, button.field_146121_g), size);
                    }
                }
                for (String name : new String[] { "channels" }) {
                    Field field = GuiModularGear.class.getDeclaredField(name);
                    field.setAccessible(true);
                    GuiTextField next = (GuiTextField) field.get(gui);
                    if (next.func_146176_q()) {
                        add(boxes, new Rectangle(next.field_146209_f, next.field_146210_g,
                                next.field_146218_h, next.field_146219_i), size);
                    }
                }
                cli.func_147110_a().func_147610_a(true);
                GlStateManager.func_179086_m(16640);
                cli.field_71460_t.func_78478_c();
                // The mouse position passed in is off-screen, so no control is drawn in a hovered
                // state in the capture.
                gui.func_73863_a(-1, -1, 0.0F);
                BufferedImage image = ScreenShotHelper.func_186719_a(cli.field_71443_c, cli.field_71440_d,
                        cli.func_147110_a());
                // The file name holds only the width, so each of the three sizes writes its own
                // image unless two widths coincide.
                ImageIO.write(image, "png", new File(dir, "shot_modular_gear_dialog_" + size[0] + ".png"));
            }
        } finally {
            cli.func_147108_a(previous);
        }
        GearTileEntity swing = (GearTileEntity) cli.field_71441_e
                .func_175625_s(new BlockPos(410, 32, 120));
        if (swing == null || !swing.isSwingArmController()) {
            throw new IllegalStateException("Swing direction dialog fixture missing");
        }
        try {
            GuiModularGear gui = new GuiModularGear(new ContainerModularGear(swing));
            cli.func_147108_a(gui);
            // The swing-arm dialog is only laid out at 320x240 and run through the option-cycle
            // check, with no geometry check or screenshot.
            gui.func_146280_a(cli, 320, 240);
            GuiOptionCycleRuntimeChecks.check(cli);
        } finally {
            cli.func_147108_a(previous);
        }
        System.out.println("[evmevel][reprolab] modular-gear-dialog PASS three resolutions "
                + "visible nonoverlapping controls");
    }

    /**
     * A control fails when any edge leaves 0..size. For example, at 320 wide a button at x 300
     * with width 30 ends at 330 and throws. Otherwise it is compared with every box already
     * accepted, so the first control in the order added never fails on overlap. Only boxes that
     * pass both checks are stored.
     */
    private static void add(List<Rectangle> boxes, Rectangle next, int[] size) {
        if (next.x < 0 || next.y < 0 || next.x + next.width > size[0]
                || next.y + next.height > size[1]) {
            throw new IllegalStateException("Gear control outside screen " + next);
        }
        for (Rectangle old : boxes) {
            if (old.intersects(next)) {
                throw new IllegalStateException("Gear controls overlap " + next);
            }
        }
        boxes.add(next);
    }
}
