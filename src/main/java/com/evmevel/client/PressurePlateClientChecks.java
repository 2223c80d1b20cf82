/*
 * Runs client-side checks of the programmable pressure plate and writes PNG captures into the
 * output directory, stopping at the first unmet condition with an IllegalStateException from
 * require. run checks creative device items first. It then inspects baked quads for all 16 power
 * levels and two finishes, renders the plate unpressed and pressed offscreen to compare pixels,
 * and checks the inventory icon's padding both by projecting vertices and by rendering. Last, it
 * drives GuiPressurePlate with mouse input at two viewport sizes, reading its private fields by
 * reflection. render and inventory share one pattern: push matrix state, draw into a temporary
 * Framebuffer, read it back, then undo all of it in finally.
 */
package com.evmevel.client;

import com.evmevel.blocks.ProgrammableHousingState;
import com.evmevel.plate.PlateBlock;
import com.evmevel.plate.PlateContainer;
import com.evmevel.plate.PlateTile;
import com.evmevel.tiles.ScreenHousingTextures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.Container;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.common.property.IExtendedBlockState;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public final class PressurePlateClientChecks {
    /**
     * The fixed prefix marks each failure as coming from this suite, and the first false condition
     * ends the whole run.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("Pressure plate client: " + message);
    }

    /**
     * Preconditions: a current GL context, because render and inventory issue GL calls directly; a
     * non-null player, because its container field is read and restored; and an existing, writable
     * output directory for the PNG files.
     */
    public static void run(Minecraft client, File output) throws Exception {
        CreativeCatalogRuntimeChecks.checkNames();
        deviceItems(client);
        // The cast fails with ClassCastException unless the name resolves to a PlateBlock.
        PlateBlock plate = (PlateBlock) Block.func_149684_b(
                "evmevel:programmable_pressure_plate");
        // Covers every analog level from 0 to 15 with both the dark door-interior finish and the
        // default trapdoor finish, which gives 32 combinations.
        for (int level = 0; level < 16; level++) {
            for (int finish : new int[] {
                ScreenHousingTextures.screenIndex("door_inner"),
                ScreenHousingTextures.DEFAULT_TRAPDOOR
            }) {
                IBlockState state = plate.func_176223_P()
                    .func_177226_a((IProperty) PlateBlock.POWER, level);
                // The model is fetched for the plain state, and the finish is attached only
                // afterwards to the state passed to the quad query. The check therefore depends on
                // the model reading the finish from that query state.
                IBakedModel model = client.func_175602_ab()
                    .func_184389_a(state);
                IExtendedBlockState extended = (IExtendedBlockState) state;
                state = (IBlockState) extended.withProperty(
                    ProgrammableHousingState.FINISH, finish);
                int emitted = 0;
                // A null side asks for the quads not bound to a face, so with the six faces this
                // collects every quad the model returns.
                for (EnumFacing face : new EnumFacing[] {
                    null,
                    EnumFacing.UP,
                    EnumFacing.DOWN,
                    EnumFacing.EAST,
                    EnumFacing.WEST,
                    EnumFacing.NORTH,
                    EnumFacing.SOUTH
                }) {
                    for (BakedQuad quad : model.func_188616_a(state, face, 0L)) {
                        emitted++;
                        // The sprite name must equal the finish's texture path, which shows that
                        // retexturing reached each quad.
                        require(quad.func_187508_a().func_94215_i().equals(
                            ScreenHousingTextures.texture(finish)),
                            "selected main/trapdoor material reaches actual quad");
                        require(
                            quad.func_187508_a() !=
                                client.func_147117_R().func_174944_f(),
                            "native material resolves");
                        int[] vertices = quad.func_178209_a();
                        for (int vertex = 0; vertex < 4; vertex++) {
                            // The per-vertex stride is a quarter of the array, and position is
                            // read from its first three ints. For a 28-int quad, for example,
                            // vertex 2 starts at index 14.
                            int from = vertex * vertices.length / 4;
                            double x = Float.intBitsToFloat(vertices[from]);
                            double y = Float.intBitsToFloat(vertices[from + 1]);
                            double z = Float.intBitsToFloat(vertices[from + 2]);
                            // Bounds are in block units with a 1e-7 tolerance. x and z must lie
                            // within 1/16 to 15/16. y must run from 0 up to 1/16 at level 0, or up
                            // to 0.5/16 = 0.03125 at any level above 0, so every powered state
                            // must be the lower plate.
                            require(x >= 0.0624999d &&
                                x <= 0.9375001d &&
                                z >= 0.0624999d &&
                                z <= 0.9375001d &&
                                y >= -1e-7 &&
                                y <= (level > 0 ? 0.5d : 1d) / 16d + 1e-7,
                                "emitted native plate geometry");
                        }
                    }
                }
                // The total across all seven queries must be exactly six, one per side of a thin
                // box, so both extra and missing faces fail.
                require(emitted == 6, "six thin plate faces");
            }
        }
        for (int finish : new int[] {
            ScreenHousingTextures.screenIndex("door_inner"),
            ScreenHousingTextures.DEFAULT_TRAPDOOR
        }) {
            // Each finish is drawn at power 0 and power 15, and the two 256×256 captures are
            // compared pixel by pixel.
            BufferedImage up = render(client, plate, false, finish);
            BufferedImage down = render(client, plate, true, finish);
            int changed = 0;
            int visible = 0;
            for (int y = 0; y < 256; y++) {
                for (int x = 0; x < 256; x++) {
                    if (up.getRGB(x, y) != down.getRGB(x, y)) changed++;
                    // The masked value 0x203040 is the clear colour set in render (32, 48, 64).
                    // Any pixel with another RGB counts as drawn plate, and alpha is ignored.
                    if ((up.getRGB(x, y) & 0x00ffffff) != 0x00203040) {
                        visible++;
                    }
                }
            }
            String label = finish == ScreenHousingTextures.DEFAULT_TRAPDOOR ?
                "trapdoor" : "main";
            // Both images are written before the check below, so they exist for inspection even
            // when it fails.
            ImageIO.write(up, "png", new File(output,
                "shot_pressure_plate_" + label + "_up.png"));
            ImageIO.write(down, "png", new File(output,
                "shot_pressure_plate_" + label + "_down.png"));
            // Needs more than 1000 drawn pixels and more than 40 pixels that differ between
            // unpressed and pressed, so the height change must actually show on screen.
            require(visible > 1000 && changed > 40,
                "actual native pressure plate visible and press changes rendered travel ink=" +
                visible + " changed=" + changed);
        }
        ItemStack stack = new ItemStack(plate);
        IBakedModel inventory = client.func_175599_af()
            .func_184393_a(stack, client.field_71441_e, client.field_71439_g);
        ItemTransformVec3f guiTransform = inventory.func_177552_f()
            .field_178354_e;
        for (EnumFacing face : new EnumFacing[] {
            null,
            EnumFacing.UP,
            EnumFacing.DOWN,
            EnumFacing.NORTH,
            EnumFacing.SOUTH,
            EnumFacing.EAST,
            EnumFacing.WEST
        }) {
            for (BakedQuad quad : inventory.func_188616_a(null, face, 0L)) {
                int[] vertices = quad.func_178209_a();
                for (int vertex = 0; vertex < 4; vertex++) {
                    int from = vertex * vertices.length / 4;
                    Vec3d local = new Vec3d(
                        Float.intBitsToFloat(vertices[from]),
                        Float.intBitsToFloat(vertices[from + 1]),
                        Float.intBitsToFloat(vertices[from + 2]));
                    // Each vertex is passed through ControlItemPadding.project with the transform
                    // from field_178354_e. Then only that transform's x and y translation are
                    // added, with z passed as 0.
                    local = ControlItemPadding.project(local, guiTransform)
                        .func_72441_c(
                            guiTransform.field_178365_c.x,
                            guiTransform.field_178365_c.y, 0d);
                    // Both x and y must stay within 0.42 of the centre after projection. A vertex
                    // anywhere on any face that reaches past this fails the icon padding rule.
                    require(Math.abs(local.field_72450_a) < 0.42d &&
                        Math.abs(local.field_72448_b) < 0.42d,
                        "inventory icon retains padding after native GUI rotation");
                }
            }
        }
        inventory(client, output, stack);
        // These are private fields looked up by name, so renaming textures, mode or sensitivity in
        // GuiPressurePlate makes this throw NoSuchFieldException at run time.
        Field textures = GuiPressurePlate.class
            .getDeclaredField("textures");
        Field completionMode = GuiPressurePlate.class
            .getDeclaredField("mode");
        Field sensitivityLevel = GuiPressurePlate.class
            .getDeclaredField("sensitivity");
        textures.setAccessible(true);
        completionMode.setAccessible(true);
        sensitivityLevel.setAccessible(true);
        // The player's open container is saved here. The finally block puts it back and turns off
        // keyboard repeat events whether the dialog steps pass or throw.
        Container originalContainer = client.field_71439_g.field_71070_bA;
        try {
            // Two viewport sizes are tried, the smaller being 320×240. A fresh PlateTile and GUI
            // are built for each, so no selection carries over between sizes.
            for (int[] size : new int[][] {{320, 240}, {460, 340}}) {
                PlateTile source = new PlateTile();
                GuiPressurePlate gui = new GuiPressurePlate(
                    new PlateContainer(source));
                gui.func_146280_a(client, size[0], size[1]);
                // The dialog must start at a non-negative top and left and end at or above the
                // viewport's bottom edge.
                require(gui.getGuiTop() >= 0 && gui.getGuiLeft() >= 0 &&
                    gui.getGuiTop() + gui.getYSize() <= size[1],
                    "dialog fits viewport");
                HousingTextureList picker = (HousingTextureList)
                    textures.get(gui);
                // Selecting the trapdoor default must be reflected back by selected() before
                // scrolling is tried.
                picker.setSelected(ScreenHousingTextures.DEFAULT_TRAPDOOR);
                require(picker.selected() ==
                    ScreenHousingTextures.DEFAULT_TRAPDOOR,
                    "trapdoor category selectable");
                // A wheel delta of -120 at 18 and 94 pixels into the dialog must be reported as
                // handled by the picker.
                require(picker.wheel(
                    gui.getGuiLeft() + 18,
                    gui.getGuiTop() + 94, -120),
                    "wheel addresses shared picker");
                // Clicks 12 pixels past the layout's listWidth from the dialog's left edge, then
                // drags to 40 pixels above the dialog bottom. Both calls must return true, and
                // release() is called so no drag stays active for the clicks that follow.
                require(picker.click(
                    gui.getGuiLeft() +
                    new ProgrammableDialogLayout(
                        size[0], size[1]).listWidth + 12,
                    gui.getGuiTop() + 105, 0),
                    "shared scrollbar hit region");
                require(picker.drag(
                    gui.getGuiTop() + gui.getYSize() - 40),
                    "shared scrollbar drag");
                picker.release();
                // The output mode starts at 1. At controlsX+3 on row guiTop+80, a right click
                // (button 1) must step back to 0 and a left click (button 0) forward to 1 again.
                require(((Integer) completionMode.get(gui)).intValue() == 1,
                    "default pressed output");
                gui.func_73864_a(
                    new ProgrammableDialogLayout(
                        size[0], size[1]).controlsX + 3,
                    gui.getGuiTop() + 80, 1);
                require(((Integer) completionMode.get(gui)).intValue() == 0,
                    "right click selects previous output mode");
                gui.func_73864_a(
                    new ProgrammableDialogLayout(
                        size[0], size[1]).controlsX + 3,
                    gui.getGuiTop() + 80, 0);
                require(((Integer) completionMode.get(gui)).intValue() == 1,
                    "left click selects next output mode");
                // Sensitivity starts at 0 (Wood). A right click on row guiTop+104 must wrap back
                // to 2 (Iron). A left click from 2 must wrap to 0, and a second left click must
                // give 1 (Gold), so the cycle runs over 0, 1 and 2.
                require(((Integer) sensitivityLevel.get(gui)).intValue() == 0,
                    "default wooden sensitivity");
                gui.func_73864_a(
                    new ProgrammableDialogLayout(
                        size[0], size[1]).controlsX + 3,
                    gui.getGuiTop() + 104, 1);
                require(((Integer) sensitivityLevel.get(gui)).intValue() == 2,
                    "right click selects previous sensitivity Iron");
                gui.func_73864_a(
                    new ProgrammableDialogLayout(
                        size[0], size[1]).controlsX + 3,
                    gui.getGuiTop() + 104, 0);
                require(((Integer) sensitivityLevel.get(gui)).intValue() == 0,
                    "left click wraps sensitivity Wood");
                gui.func_73864_a(
                    new ProgrammableDialogLayout(
                        size[0], size[1]).controlsX + 3,
                    gui.getGuiTop() + 104, 0);
                require(((Integer) sensitivityLevel.get(gui)).intValue() == 1,
                    "left click selects Gold");
                // The file name carries the viewport width, for example
                // shot_pressure_plate_dialog_460.png.
                ImageIO.write(DialogRenderCapture.image(
                    client, gui, size[0], size[1]), "png", new File(output,
                    "shot_pressure_plate_dialog_" + size[0] + ".png"));
            }
        } finally {
            client.field_71439_g.field_71070_bA = originalContainer;
            Keyboard.enableRepeatEvents(false);
        }
        // Printed only when every require held and nothing threw.
        System.out.println("[evmevel][reprolab] pressure-plate-client " +
            "PASS all16 analog-state geometry main+trapdoor quad sprites " +
            "compact dialog Wood/Gold/Iron previous+next shared wheel/drag picker");
    }

    /**
     * Checks the door_inner texture path, then checks seven device blocks. Each must be registered
     * and give exactly one creative item. Each item model must use the door_inner texture on at
     * least one quad and the dark_wall_panel texture on none.
     */
    private static void deviceItems(Minecraft client) {
        String darkDoor = ScreenHousingTextures.texture(
            ScreenHousingTextures.screenIndex("door_inner"));
        require(darkDoor.equals(
            "evmevel:blocks/programmable_glass/door_side"),
            "Door Interior Dark resolves independently verified native artwork");
        for (String path : new String[] {
            "programmable_viewscreen",
            "programmable_diagonal_screen",
            "programmable_half_input",
            "programmable_input",
            "programmable_half_console",
            "programmable_console",
            "programmable_diagonal_half_screen"
        }) {
            Block block = Block.func_149684_b(
                "evmevel:" + path);
            // Both null and Blocks.field_150350_a count as not registered.
            require(block != null && block != Blocks.field_150350_a,
                "registered device " + path);
            NonNullList<ItemStack> creative =
                NonNullList.func_191196_a();
            Item.func_150898_a(block).func_150895_a(
                CreativeTabs.field_78027_g, creative);
            // The list starts empty, so the block's item must add exactly one stack for this tab.
            require(creative.size() == 1,
                "one fresh creative device " + path);
            IBakedModel model = client.func_175599_af()
                .func_184393_a(creative.get(0), client.field_71441_e,
                    client.field_71439_g);
            int darkQuads = 0;
            for (EnumFacing face : new EnumFacing[] {
                null, EnumFacing.UP, EnumFacing.DOWN,
                EnumFacing.NORTH, EnumFacing.SOUTH,
                EnumFacing.EAST, EnumFacing.WEST
            }) {
                // Queried with a null state, like an item model, across the null side and all six
                // faces.
                for (BakedQuad quad : model.func_188616_a(
                    null, face, 0L)) {
                    require(!quad.func_187508_a().func_94215_i().equals(
                        "evmevel:blocks/dark_wall_panel"),
                        "creative device does not retain old wall material " +
                        path);
                    if (quad.func_187508_a().func_94215_i()
                        .equals(darkDoor)) {
                        darkQuads++;
                    }
                }
            }
            // One matching quad anywhere on the model is enough.
            require(darkQuads > 0,
                "creative device uses Door Interior Dark " + path);
        }
    }

    /**
     * Returns a 256×256 capture of the plate at power 15 when pressed, or power 0 otherwise, with
     * the given finish, viewed from a fixed angle over the 0x203040 background.
     */
    private static BufferedImage render(Minecraft client,
        PlateBlock plate, boolean pressed, int finish) {
        IBlockState type = plate.func_176223_P().func_177226_a(
            (IProperty) PlateBlock.POWER, pressed ? 15 : 0);
        IBakedModel model = client.func_175602_ab()
            .func_184389_a(type);
        IBlockState state = ((IExtendedBlockState) type)
            .withProperty(ProgrammableHousingState.FINISH, finish);
        // Quads from the null side and all six faces are gathered into one list so they can be
        // drawn in a single batch.
        List<BakedQuad> quads = new ArrayList<BakedQuad>();
        for (EnumFacing face : new EnumFacing[] {
            null, EnumFacing.UP, EnumFacing.DOWN, EnumFacing.NORTH,
            EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST
        }) quads.addAll(model.func_188616_a(state, face, 0L));
        Framebuffer frame = new Framebuffer(256, 256, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-.75, .75, -.6, .65, -10, 10);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        // The try-with-resources object is closed before the finally block runs, so its
        // restoration happens before the matrices are popped and the frame is deleted.
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            // This clear colour, 32/255, 48/255 and 64/255, is exactly the 0x203040 that the pixel
            // counters in run and inventory treat as empty background.
            GlStateManager.func_179082_a(32F/255F, 48F/255F,
                64F/255F, 1);
            GlStateManager.func_179086_m(16384 | 256);
            GlStateManager.func_179126_j();
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179140_f();
            GlStateManager.func_179084_k();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            GlStateManager.func_179143_c(515);
            GlStateManager.func_179129_p();
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179092_a(516, .1F);
            client.field_71460_t.func_175072_h();
            client.func_110434_K().func_110577_a(
                TextureMap.field_110575_b);
            GlStateManager.func_179114_b(55, 1, 0, 0);
            GlStateManager.func_179114_b(225, 0, 1, 0);
            GlStateManager.func_179137_b(-.5, -2D/64D, -.5);
            BufferBuilder buffer = Tessellator.func_178181_a()
                .func_178180_c();
            buffer.func_178969_c(0, 0, 0);
            // The vertex format is taken from the first quad, so a model that returns no quads
            // throws IndexOutOfBoundsException here.
            buffer.func_181668_a(GL11.GL_QUADS,
                quads.get(0).getFormat());
            for (BakedQuad quad : quads) {
                buffer.func_178981_a(quad.func_178209_a());
            }
            Tessellator.func_178181_a().func_78381_a();
            // Blocks until drawing completes, so the readback below sees the finished frame.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(
                256, 256, frame);
        } finally {
            // Pops the two pushed matrices in reverse order, deletes the temporary frame and
            // rebinds the framebuffer from func_147110_a. This also runs when drawing throws, so
            // later rendering is not left on the deleted target.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            frame.func_147608_a();
            client.func_147110_a().func_147610_a(true);
        }
    }

    private static void inventory(Minecraft client, File output,
        ItemStack stack) throws Exception {
        // Draws the stack at 8, 8 into a 128×128 frame cleared to 0x203040, saves the capture,
        // then checks where the drawn pixels fall.
        Framebuffer frame = new Framebuffer(128, 128, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0, 32, 32, 0, -1000, 1000);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(32F/255F, 48F/255F,
                64F/255F, 1);
            GlStateManager.func_179086_m(16384 | 256);
            GlStateManager.func_179126_j();
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            RenderHelper.func_74520_c();
            client.func_175599_af().func_180450_b(stack, 8, 8);
            GL11.glFinish();
            BufferedImage image = ScreenShotHelper.func_186719_a(
                128, 128, frame);
            ImageIO.write(image, "png", new File(output,
                "shot_pressure_plate_inventory.png"));
            // Every non-background pixel must lie from 35 to 92 on both axes, which leaves a
            // margin of at least 35 pixels on every side of the 128-pixel frame, since 127 - 92 =
            // 35.
            int filled = 0;
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 128; x++) {
                    if ((image.getRGB(x, y) & 0x00ffffff) !=
                        0x00203040) {
                        filled++;
                        require(x >= 35 && x <= 92 &&
                            y >= 35 && y <= 92,
                            "actual rendered inventory plate padding");
                    }
                }
            }
            // More than 100 drawn pixels are required, so an empty or nearly empty icon fails even
            // though it passes the padding test.
            require(filled > 100,
                "actual inventory plate visibly renders");
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            frame.func_147608_a();
            client.func_147110_a().func_147610_a(true);
        }
    }

    private PressurePlateClientChecks() {
    }
}
