/*
 * Drives an open segmented door dialog through simulated clicks, reading its private fields by
 * reflection to confirm layout limits, removed buttons, tread stepping, cycling in both
 * directions, material groups, window styles and an inventory texture sample. Every tab switch
 * must leave the dialog bounds unchanged. The checks share the dialog's live state, so each click
 * builds on the previous one, and paired right and left clicks restore a value before the next
 * step. Screenshots come from save, which draws the dialog into an offscreen framebuffer and
 * writes PNG files to the output directory.
 */
package com.evmevel.client;

import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.tiles.CustomBlockMaterials;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

/** Operates the segmented door GUI and captures screenshots of its tabs. */
final class SegmentedDoorDialogChecks {
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("segmented dialog: " + message);
    }
    /**
     * getDeclaredField searches only the runtime class itself, so fields inherited from a
     * superclass are not found here and the lookup throws.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
    /**
     * Returns the first button in the screen's button list with the given id, and throws when no
     * button has it.
     */
    private static GuiButton button(GuiSegmentedDoor gui, int id) throws Exception {
        List<GuiButton> buttons = (List<GuiButton>) ReflectionHelper.findField(GuiScreen.class,
                "buttonList", "field_146292_n").get(gui);
        for (GuiButton button : buttons) if (button.field_146127_k == id) return button;
        throw new IllegalStateException("missing segmented button " + id);
    }
    /**
     * Simulates a press at the button's centre; a button at x = 100 with width 20 is pressed at x
     * = 110. Mouse 0 steps a cycled control forward and 1 steps it back.
     */
    private static void click(GuiSegmentedDoor gui, int id, int mouse) throws Exception {
        GuiButton button = button(gui, id);
        gui.func_73864_a(button.field_146128_h + button.field_146120_f / 2,
                button.field_146129_i + button.field_146121_g / 2, mouse);
    }

    static void run(Minecraft mc, GuiSegmentedDoor gui, File output) throws Exception {
        List<GuiButton> buttons = (List<GuiButton>) ReflectionHelper.findField(GuiScreen.class,
                "buttonList", "field_146292_n").get(gui);
        for (GuiButton button : buttons) {
            // Ids 3, 4 and 90 must not exist at all.
            require(button.field_146127_k != 3 && button.field_146127_k != 4 && button.field_146127_k != 90,
                    "no obsolete mechanism/open/close buttons");
            // Only ids below 90 are size-checked; tab buttons 91 to 93 may be wider or sit outside
            // the dialog.
            if (button.field_146127_k < 90) {
                require(button.field_146120_f <= 154, "compact controls do not stretch vanilla button UVs");
                require(button.field_146129_i + button.field_146121_g <= gui.getGuiTop() + gui.getYSize(),
                        "control within short dialog");
            }
        }
        // The texture list sits left of the controls without overlapping them.
        HousingTextureList textureGeometry = (HousingTextureList) field(gui, "textures");
        // The list must start 12 px inside the dialog, and button 6 must begin at least 12 px past
        // the list's right edge. With left 50 and width 100, the list sits at 62 and button 6
        // needs x ≥ 174.
        require((int) field(textureGeometry, "x") == gui.getGuiLeft() + 12
                        && button(gui, 6).field_146128_h >= (int) field(textureGeometry, "x")
                        + (int) field(textureGeometry, "width") + 12,
                "texture list left and controls right without overlap");
        for (GuiButton button : buttons)
            require(button.field_146127_k != 15 && button.field_146127_k != 16,
                    "artwork scope and reset removed; Copifier handles sharing");
        // Ramp-style -/+ controls change the tread size.
        click(gui, 17, 0);
        require(((SegmentedDoorSettings) field(gui, "settings")).treadPixels == 8,
                "Ramp-style minus halves tread size");
        click(gui, 18, 0);
        require(((SegmentedDoorSettings) field(gui, "settings")).treadPixels == 16,
                "Ramp-style plus restores tread size");
        // Cycled controls step back on right click and forward on left click.
        click(gui, 14, 1);
        require(((SegmentedDoorSettings) field(gui, "settings")).position == 2,
                "right click previous placement");
        click(gui, 14, 0);
        // Captured on the door tab and compared after every later tab switch.
        int height = gui.getYSize(), width = gui.getXSize();
        int left = gui.getGuiLeft(), top = gui.getGuiTop();
        click(gui, 6, 1);
        require(((SegmentedDoorSettings) field(gui, "settings")).direction == 3,
                "right click previous direction");
        click(gui, 6, 0);
        click(gui, 5, 1);
        require((int) field(gui, "ticks") == 20, "right click previous speed");
        click(gui, 5, 0);
        save(mc, gui, output, "door");
        // The material tab offers a Frame category and a Custom inventory option.
        click(gui, 92, 0);
        HousingTextureList list = (HousingTextureList) field(gui, "textures");
        Map<String, ?> names = (Map<String, ?>) field(list, "groups");
        require(names.containsKey("Frame") || names.containsKey("Frames"), "Frame material category");
        require(field(list, "customConsumer") != null, "shared Custom inventory option");
        // Select a window segment and cycle its porthole style.
        click(gui, 9, 0);
        require(((SegmentedDoorSettings) field(gui, "settings")).window,
                "window segment selector");
        click(gui, 10, 1);
        require(((SegmentedDoorSettings) field(gui, "settings")).shape == 3,
                "previous porthole style");
        click(gui, 11, 0);
        // Fetched again so the list used below is the one the dialog holds after the clicks.
        list = (HousingTextureList) field(gui, "textures");
        list.customInventory();
        InventorySamplePicker picker = (InventorySamplePicker) field(list, "inventoryPicker");
        // Presses at picker x + 44, y + 24, and the resulting cell texture must match the material
        // choice for slot 2 of the player's inventory.
        gui.func_73864_a(picker.x + 36 + 8, picker.y + 16 + 8, 0);
        require((int) field(gui, "cellTexture")
                        == CustomBlockMaterials.choice(mc.field_71439_g.field_71071_by.func_70301_a(2)),
                "real inventory custom texture sample");
        save(mc, gui, output, "door_window_custom");
        // The tabs are visited as glass, redstone, then door, and each one saves a shot; the door
        // tab's shot is written under the same name as the earlier door image.
        for (int tab : new int[]{93, 91, 92}) {
            click(gui, tab, 0);
            require(gui.getYSize() == height && gui.getXSize() == width
                            && gui.getGuiLeft() == left && gui.getGuiTop() == top,
                    "tab changed dialog bounds");
            save(mc, gui, output, tab == 93 ? "glass" : tab == 91 ? "redstone" : "door");
        }
        System.out.println("[evmevel][reprolab] segmented-dialog PASS"
                + " fixed bounds three tabs Frame/Custom inventory sample window styles"
                + " join right-click direction/speed shared widgets");
    }

    /**
     * Renders the dialog into a temporary framebuffer the size of the screen, reads it back and
     * writes shot_segmented_dialog_<name>.png. The finally block always restores matrices and the
     * main framebuffer.
     */
    static void save(Minecraft mc, GuiSegmentedDoor gui, File output, String name) throws Exception {
        Framebuffer framebuffer = new Framebuffer(gui.field_146294_l, gui.field_146295_m, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Sets an orthographic projection with 0 at the top and the screen height at the bottom,
        // matching GUI coordinates, and a depth range of −1000 to 1000.
        GlStateManager.func_179130_a(0, gui.field_146294_l, gui.field_146295_m, 0, -1000, 1000);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            framebuffer.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.125490196f, 0.188235294f, 0.250980392f, 1.0f);
            // Clears both the colour buffer (16384) and the depth buffer (256).
            GlStateManager.func_179086_m(16384 | 256);
            GlStateManager.func_179098_w();
            GlStateManager.func_179140_f();
            GlStateManager.func_179097_i();
            // Drawing with the mouse at −1, −1 keeps the cursor off every control, so no hover
            // state shows in the shot.
            gui.func_73863_a(-1, -1, 0);
            // Waits for all drawing to finish before the pixels are read back.
            GL11.glFinish();
            ImageIO.write(ScreenShotHelper.func_186719_a(gui.field_146294_l, gui.field_146295_m,
                    framebuffer), "png", new File(output, "shot_segmented_dialog_" + name + ".png"));
        } finally {
            // Pops modelview and then projection, in reverse order of the pushes, and ends in
            // modelview mode.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            // Frees the temporary framebuffer and rebinds the main one, so later rendering goes to
            // the screen again.
            framebuffer.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    private SegmentedDoorDialogChecks() {}
}
