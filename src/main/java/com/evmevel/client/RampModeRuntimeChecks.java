/*
 * Runs a client-side runtime check of the programmable ramp's seven modes. Call begin() first and
 * then tick() once per client tick until it returns true. begin resets the shared mode number,
 * tick counter and set of seen sprite names, and checks that a palette saved without the mode
 * property loads correctly. Each tick waits for the tile at the given position to report the
 * current mode, checks the baked block models and a captured vehicle copy, then clicks the open
 * GUI's cycle button to move to the next mode. After mode 6 it checks item models and writes PNG
 * screenshots.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockRampController;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Keeps all progress in static fields, so only one check sequence can run at a time, and begin()
 * must run before the first tick() call.
 */
final class RampModeRuntimeChecks {
    /**
     * Mode expected next, from 0 to 6; it is advanced only after a GUI click and is included in
     * every failure message.
     */
    private static int mode;
    /**
     * Ticks spent waiting for the current mode; it is reset to 0 after each button click, so each
     * mode gets its own 79-tick budget.
     */
    private static int ticks;
    /**
     * Sprite names seen so far, one per mode, used to prove that no two modes share a front
     * texture.
     */
    private static final Set<String> fronts = new HashSet<>();

    /**
     * Every failed check throws IllegalStateException, which ends the run; nothing is caught
     * inside this class.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("ramp-mode-front: " + message + " mode=" + mode);
    }

    /**
     * The legacy palette check runs here, before any world-dependent tick, so it fails right away
     * if it is going to fail.
     */
    static void begin() {
        ticks = 0;
        mode = 0;
        fronts.clear();
        legacyModeState();
    }

    // A palette saved without the mode property loads as mode 0 and leaves the saved NBT untouched.
    private static void legacyModeState() {
        // Builds a two-cell structure: a pilot seat at the origin and a ramp controller in its
        // default state one block east.
        List<VehicleStructure.Cell> cells = Arrays.asList(
                new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null),
                new VehicleStructure.Cell(BlockPos.field_177992_a.func_177974_f(), ModBlocks.PROGRAMMABLE_RAMP.func_176223_P(), null));
        // The written NBT holds a "Palette" list of compounds, and the ramp entry is found by its
        // registry name.
        NBTTagCompound old = new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1).write();
        NBTTagList palette = old.func_150295_c("Palette", 10);
        // Strips "mode" from every ramp palette entry, so the saved data looks like it came from
        // before that property existed.
        for (int i = 0; i < palette.func_74745_c(); i++) {
            if ("evmevel:programmable_ramp".equals(palette.func_150305_b(i).func_74779_i("Name")))
                palette.func_150305_b(i).func_74775_l("Properties").func_82580_o("mode");
        }
        // Takes a snapshot after stripping, so the equals check below detects any change that
        // read() makes to the tag it is given.
        NBTTagCompound unchanged = old.func_74737_b();
        VehicleStructure restored = VehicleStructure.read(old);
        // Passes only if the ramp cell comes back as mode 0 and the stripped NBT still equals its
        // snapshot.
        require(restored.at(BlockPos.field_177992_a.func_177974_f()).state.func_177229_b(BlockRampController.MODE) == 0
                && old.equals(unchanged), "old captured Ramp palettes load without mutating saved NBT");
    }

    /** Returns true once every mode was observed and the screenshots have been written. */
    static boolean tick(Minecraft mc, BlockPos pos, File output) throws Exception {
        // Counts this tick before anything else; the 80th tick spent on one mode throws a timeout.
        require(++ticks < 80, "server mode packet sync timeout");
        if (ticks < 12) return false; // Wait a few ticks for the tile update to arrive.
        // Ticks 1 to 11 return early, so the tile lookup happens only from tick 12 onward.
        TileEntityRampController tile = (TileEntityRampController) mc.field_71441_e.func_175625_s(pos);
        // The tile's four settings must combine into the expected mode index; until they do, this
        // keeps returning false and the timeout keeps running.
        if (BlockRampController.modeIndex(tile.moat, tile.escalator, tile.elevator,
                tile.extendSegments) != mode) return false;
        BlockRampController block = (BlockRampController) ModBlocks.PROGRAMMABLE_RAMP;
        // Resolves the actual state from the world, so MODE here comes from the block's own lookup
        // and not from the stored state.
        IBlockState actual = block.func_176221_a(mc.field_71441_e.func_180495_p(pos), mc.field_71441_e, pos);
        require(actual.func_177229_b(BlockRampController.MODE) == mode, "actual state follows synchronized tile");
        // Expected sprite name for the mode, e.g. mode 2 gives "evmevel:block/ramp_mode_" followed
        // by MODE_TEXTURES[2].
        String expected = "evmevel:block/ramp_mode_" + BlockRampController.MODE_TEXTURES[mode];
        // Set.add returns false for a repeat, so a texture name shared by two modes fails on the
        // later mode.
        require(fronts.add(expected), "seven distinct mode sprite names");
        // Tests each of the four horizontal facings, both unpowered and powered, with the active
        // face set to the same facing as the front.
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            for (boolean active : new boolean[] {false, true}) {
                IBlockState state = actual.func_177226_a(BlockRampController.FACING, facing)
                        .func_177226_a(BlockRampController.ACTIVE_FACE, facing)
                        .func_177226_a(BlockRampController.ACTIVE, active);
                // Looks up the model through the block renderer dispatcher, so the check covers
                // the model that is actually used for rendering.
                IBakedModel model = mc.func_175602_ab().func_184389_a(state);
                List<BakedQuad> quads = model.func_188616_a(state, facing, 0L);
                require(!quads.isEmpty(), "front baked for " + facing + " active=" + active);
                for (BakedQuad quad : quads)
                    require(quad.func_187508_a().func_94215_i().equals(expected),
                            "front uses mode sprite actual=" + quad.func_187508_a().func_94215_i()
                                    + " facing=" + facing + " active=" + active);
                // Power texture suffix: "off" when unpowered, "on" when powered. It is shared by
                // the back texture and the arrow texture.
                String power = active ? "on" : "off";
                String arrow = "evmevel:block/ramp_elevator_controller_top_" + power;
                // The face opposite the front must still carry the back texture for the current
                // power state.
                require(model.func_188616_a(state, facing.func_176734_d(), 0L).stream().anyMatch(q ->
                                q.func_187508_a().func_94215_i().equals("evmevel:block/ramp_elevator_controller_back_" + power)),
                        "housing power texture retained");
                // The mode logo must appear on the top face as well as on the front.
                require(model.func_188616_a(state, EnumFacing.UP, 0L).stream().anyMatch(q ->
                                q.func_187508_a().func_94215_i().equals(expected)),
                        "top carries the current mode logo");
                // The back face is excluded from the arrow loop below, so this separately makes
                // sure it has no arrow.
                require(model.func_188616_a(state, facing.func_176734_d(), 0L).stream().noneMatch(q ->
                                q.func_187508_a().func_94215_i().equals(arrow)),
                        "port/indicator face has no added arrow");
                // Every face other than the front and the port carries exactly one arrow
                // pointing toward the front, drawn just outside the block face.
                for (EnumFacing side : EnumFacing.values()) {
                    if (side == facing || side == facing.func_176734_d()) continue;
                    BakedQuad badge = null;
                    for (BakedQuad quad : model.func_188616_a(state, side, 0L)) {
                        if (quad.func_187508_a().func_94215_i().equals(arrow)) {
                            require(badge == null, "exactly one arrow per nonfront face");
                            badge = quad;
                        }
                    }
                    require(badge != null, "directional arrow on " + side + " front=" + facing);
                    // Derives the arrow's direction from its texture coordinates, not its
                    // position, so a sprite that is rotated the wrong way fails even when the quad
                    // is in the right place.
                    Vec3d direction = arrowDirection(badge);
                    Vec3d wanted = new Vec3d(facing.func_176730_m());
                    // Dot product of the normalized arrow direction with the front's unit vector;
                    // above 0.999 means the two differ by less than about 2.6 degrees.
                    require(direction.func_72432_b().func_72430_b(wanted) > 0.999,
                            "arrow points toward mode-logo face side=" + side
                                    + " front=" + facing + " actual=" + direction);
                    // Vertex data holds four equal-sized vertices, each starting with its x, y and
                    // z as float bits.
                    int[] vertices = badge.func_178209_a();
                    int stride = vertices.length / 4;
                    for (int vertex = 0; vertex < 4; vertex++) {
                        Vec3d point = new Vec3d(
                                Float.intBitsToFloat(vertices[vertex * stride]),
                                Float.intBitsToFloat(vertices[vertex * stride + 1]),
                                Float.intBitsToFloat(vertices[vertex * stride + 2]));
                        double plane = side.func_176740_k() == EnumFacing.Axis.X ? point.field_72450_a
                                : side.func_176740_k() == EnumFacing.Axis.Y ? point.field_72448_b : point.field_72449_c;
                        // On a positive side, every vertex must lie strictly between 1.0 and
                        // 1.002; on a negative side, strictly between -0.002 and 0.0. Either way
                        // the overlay sits just off the block face.
                        require(side.func_176743_c() == EnumFacing.AxisDirection.POSITIVE
                                        ? plane > 1.0 && plane < 1.002
                                        : plane < 0.0 && plane > -0.002,
                                "arrow overlay avoids coplanar z fighting: " + side + " plane=" + plane);
                    }
                }
            }
        }
        // Also resolve the mode through a captured vehicle copy of the controller.
        NBTTagCompound data = VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()),
                BlockPos.field_177992_a.func_177973_b(pos));
        // Places the translated controller at the origin with a pilot seat one block east; the
        // seat's position is also passed as the structure's second argument.
        VehicleStructure captured = new VehicleStructure(Arrays.asList(
                new VehicleStructure.Cell(BlockPos.field_177992_a, actual, data),
                new VehicleStructure.Cell(BlockPos.field_177992_a.func_177974_f(), ModBlocks.PILOT_SEAT.func_176223_P(), null)),
                BlockPos.field_177992_a.func_177974_f(), EnumFacing.NORTH, 1);
        VehicleWorld view = new VehicleWorld(mc.field_71441_e, captured);
        // Asks the block to resolve its actual state again, this time through the vehicle view at
        // the origin, so the mode has to come from the captured tile data.
        require(block.func_176221_a(actual, view, BlockPos.field_177992_a).func_177229_b(BlockRampController.MODE) == mode,
                "captured controller resolves same mode");
        // Mode 6 is the last one, so item checks and screenshots happen only after all seven modes
        // have passed the checks above.
        if (mode == 6) {
            items(mc, output);
            faceOverview(mc, output);
            System.out.println("[evmevel][reprolab] ramp-mode-front PASS seven-real-GUI-packet-modes"
                    + " four-facings powered-housing top-mode-logo four-oriented-arrow-faces"
                    + " port-face-no-arrow separated-overlays captured-models"
                    + " seven-configured-item-padding screenshot");
            return true;
        }
        // Click the mode cycle button of the open GUI to advance to the next mode.
        GuiScreen gui = mc.field_71462_r;
        // Reads the screen's button list by reflection, using both its readable name and its SRG
        // name, so the lookup works whether or not names are remapped.
        List<GuiButton> buttons = ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList",
                "field_146292_n");
        GuiButton button = null;
        for (GuiButton candidate : buttons) if (candidate.field_146127_k == 1) button = candidate;
        require(button != null && button.field_146124_l, "mode cycle button available");
        // Sends a left click (button 0) at the center of the cycle button through the screen's own
        // mouseClicked, so the mode change travels the same GUI path a player's click would.
        ReflectionHelper.findMethod(GuiScreen.class, "mouseClicked", "func_73864_a",
                new Class[] {int.class, int.class, int.class}).invoke(gui,
                        button.field_146128_h + button.field_146120_f / 2, button.field_146129_i + button.field_146121_g / 2, 0);
        // The expected mode moves ahead now, but the tile only catches up later, which is why the
        // next ticks wait for it before checking.
        mode++;
        ticks = 0;
        return false;
    }

    // The arrow runs from the vertices with the largest sprite V to those with the smallest.
    private static Vec3d arrowDirection(BakedQuad quad) {
        // Reads the same packed vertex layout as tick(), where slot 5 of each vertex is the
        // texture V coordinate.
        int[] data = quad.func_178209_a();
        int stride = data.length / 4;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            // Converts the atlas V into the sprite's own V range, so the minimum and maximum are
            // compared within one sprite.
            double v = quad.func_187508_a().func_188536_b(Float.intBitsToFloat(data[i * stride + 5]));
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        Vec3d tip = Vec3d.field_186680_a;
        Vec3d tail = Vec3d.field_186680_a;
        int tips = 0, tails = 0;
        // Sums the positions of the vertices that share the smallest V (the tips) and of those
        // that share the largest V (the tails), with a tolerance of 1e-3.
        for (int i = 0; i < 4; i++) {
            double v = quad.func_187508_a().func_188536_b(Float.intBitsToFloat(data[i * stride + 5]));
            Vec3d point = new Vec3d(
                    Float.intBitsToFloat(data[i * stride]),
                    Float.intBitsToFloat(data[i * stride + 1]),
                    Float.intBitsToFloat(data[i * stride + 2]));
            if (Math.abs(v - min) < 1.0e-3) { tip = tip.func_178787_e(point); ++tips; }
            if (Math.abs(v - max) < 1.0e-3) { tail = tail.func_178787_e(point); ++tails; }
        }
        // An axis-aligned rectangle on the texture gives exactly two vertices at each extreme,
        // e.g. V values 0, 0, 16, 16. A flat or skewed mapping fails.
        require(tips == 2 && tails == 2, "arrow has a complete rotated UV rectangle");
        // Returns the tip midpoint minus the tail midpoint; this is not normalized, so the caller
        // normalizes it before comparing.
        return tip.func_186678_a(1.0 / tips).func_178788_d(tail.func_186678_a(1.0 / tails));
    }

    /**
     * Builds a ramp item whose settings match the mode order that modeIndex uses in tick().
     */
    private static ItemStack item(int mode) {
        ItemStack stack = new ItemStack(ModBlocks.PROGRAMMABLE_RAMP);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74757_a("MoatMode", mode == 6);
        // Only modes 4 and 5 set an escalator value, 1 and 2 respectively; every other mode stores
        // 0.
        tag.func_74768_a("EscalatorMode", mode >= 4 && mode < 6 ? mode - 3 : 0);
        tag.func_74757_a("Elevator", mode == 2 || mode == 3);
        // ExtendSegments is set for the odd modes below 4, which are 1 and 3; so mode 3 is
        // Elevator plus ExtendSegments.
        tag.func_74757_a("ExtendSegments", mode < 4 && (mode & 1) != 0);
        stack.func_77983_a("RampSettings", tag);
        return stack;
    }

    /** Cover real item renderer output, including the generic padding transform. */
    private static void items(Minecraft mc, File output) throws Exception {
        // Each item model is resolved with overrides, so the configured NBT decides which mode
        // model is returned.
        for (int mode = 0; mode < 7; mode++) {
            ItemStack stack = item(mode);
            IBakedModel model = mc.func_175599_af().func_184393_a(
                    stack, mc.field_71441_e, mc.field_71439_g);
            String expected = "evmevel:block/ramp_mode_" + BlockRampController.MODE_TEXTURES[mode];
            // The model's particle texture name must match the mode's sprite name, the same name
            // the block front uses.
            require(model.func_177554_e().func_94215_i().equals(expected),
                    "configured item model matches mode " + mode
                            + " actual=" + model.func_177554_e().func_94215_i());
            for (EnumFacing side : new EnumFacing[] {null, EnumFacing.UP, EnumFacing.DOWN,
                    EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST}) {
                for (BakedQuad quad : model.func_188616_a(null, side, 0L)) {
                    int[] data = quad.func_178209_a();
                    int stride = data.length / 4;
                    for (int vertex = 0; vertex < 4; vertex++) {
                        // Every vertex of every general and face quad is projected with the
                        // model's GUI transform; its absolute x and y must both stay under 0.49.
                        Vec3d projected = ControlItemPadding.project(new Vec3d(
                                Float.intBitsToFloat(data[vertex * stride]),
                                Float.intBitsToFloat(data[vertex * stride + 1]),
                                Float.intBitsToFloat(data[vertex * stride + 2])),
                                model.func_177552_f().field_178354_e);
                        require(Math.abs(projected.field_72450_a) < 0.49
                                && Math.abs(projected.field_72448_b) < 0.49,
                                "transformed padding mode " + mode);
                    }
                }
            }
        }
        // Capture the actual 2D GUI item draw, not only the baked model above.
        GuiScreen previous = mc.field_71462_r;
        // Opens a dedicated screen, draws it once into the main framebuffer, and captures that
        // framebuffer as an image.
        Icons icons = new Icons();
        try {
            mc.func_147108_a(icons);
            // Prepares the framebuffer and overlay projection by hand, because the screen is drawn
            // here directly and not by the normal frame loop.
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16640);
            mc.field_71460_t.func_78478_c();
            icons.func_73863_a(0, 0, 0.0f);
            BufferedImage shot = ScreenShotHelper.func_186719_a(
                    mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
            // Converts GUI coordinates to screenshot pixels using the scale factor; at scale 2, a
            // 16-unit slot covers 32 by 32 pixels.
            int scale = new ScaledResolution(mc).func_78325_e();
            int size = 16 * scale;
            for (int mode = 0; mode < 7; mode++) {
                int x = icons.x(mode) * scale;
                int y = icons.y() * scale;
                // The slot's outer ring must stay empty and the slot must show enough drawn pixels.
                int changed = 0;
                for (int n = 0; n < size; n++) {
                    require((shot.getRGB(x + n, y) & 0x00FFFFFF) == Icons.SLOT
                            && (shot.getRGB(x + n, y + size - 1) & 0x00FFFFFF) == Icons.SLOT,
                            "top/bottom slot padding " + mode);
                    require((shot.getRGB(x, y + n) & 0x00FFFFFF) == Icons.SLOT
                            && (shot.getRGB(x + size - 1, y + n) & 0x00FFFFFF) == Icons.SLOT,
                            "left/right slot padding " + mode);
                }
                for (int a = 0; a < size; a++)
                    for (int b = 0; b < size; b++)
                        if ((shot.getRGB(x + a, y + b) & 0x00FFFFFF) != Icons.SLOT) ++changed;
                // At least 8 GUI pixels' worth must differ from the slot color; at scale 2, that
                // means more than 32 of the 1024 pixels.
                require(changed > 8 * scale * scale, "actual rendered item " + mode);
            }
            // The image is written only after all seven slots pass, so a failure leaves no icon
            // screenshot.
            ImageIO.write(shot, "png", new File(output, "shot_ramp_mode_item_icons.png"));
        } finally {
            // Runs even when a check throws: it turns lighting off, resets the color to white, and
            // restores the screen that was open before, which is the ramp GUI the tick loop
            // depends on.
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
            mc.func_147108_a(previous);
        }
    }

    /**
     * Writes one sheet with power off and one with power on, showing the six
     * baked faces of every mode, each drawn from the quads' own vertex UVs.
     */
    private static void faceOverview(Minecraft mc, File output) throws Exception {
        // Captures the open screen before drawing, so the finally block can put it back after both
        // sheets, whether they succeed or fail.
        GuiScreen previous = mc.field_71462_r;
        try {
            // Draws two sheets, unpowered and then powered, each captured to its own "on" or "off"
            // file.
            for (boolean active : new boolean[] {false, true}) {
                Faces sheet = new Faces(active);
                mc.func_147108_a(sheet);
                mc.func_147110_a().func_147610_a(true);
                GlStateManager.func_179132_a(true);
                GlStateManager.func_179086_m(16640);
                mc.field_71460_t.func_78478_c();
                sheet.func_73863_a(0, 0, 0.0f);
                BufferedImage screenshot = ScreenShotHelper.func_186719_a(
                        mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
                ImageIO.write(screenshot, "png", new File(output,
                        "shot_ramp_mode_faces_" + (active ? "on" : "off") + ".png"));
            }
        } finally {
            // The sheet turns depth testing and face culling off while drawing each panel, so both
            // are turned back on here as well, even after a failure.
            GlStateManager.func_179126_j();
            GlStateManager.func_179089_o();
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
            mc.func_147108_a(previous);
        }
    }

    /**
     * Draws a grid with one row per mode and one column per block face, using each face's baked
     * quads as they come.
     */
    private static final class Faces extends GuiScreen {
        private final boolean active;

        Faces(boolean active) { this.active = active; }

        /**
         * Reports that this screen does not pause the game, so ticks keep running while it is
         * shown.
         */
        @Override
        public boolean func_73868_f() {
            return false;
        }

        private static final EnumFacing[] SIDES = {
                EnumFacing.NORTH, EnumFacing.UP, EnumFacing.SOUTH,
                EnumFacing.WEST, EnumFacing.EAST, EnumFacing.DOWN};
        private static final String[] LABELS = {"Front", "Top", "Back", "Left", "Right", "Bottom"};
        private static final String[] MODES = {"Ramp", "Filled ramp", "Lift", "Extend",
                "Escalator up", "Escalator down", "Moat"};

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partial) {
            GlStateManager.func_179140_f();
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF101820);
            func_73732_a(field_146289_q, "Ramp controllers: baked faces (power "
                    + (active ? "ON" : "OFF") + ")", field_146294_l / 2, 8, 0xFFFFFF);
            // Panel size fits seven rows and six columns, capped at 64. For a 854 by 480 screen:
            // (480-48)/7-4 = 57 and (854-108)/6-6 = 118, so the size is 57.
            int size = Math.min(64, Math.min((field_146295_m - 48) / 7 - 4, (field_146294_l - 108) / 6 - 6));
            int step = size + 6;
            // Centers the grid plus a 92-pixel label column. With size 57 and width 854, step is
            // 63 and left is (854-470)/2+92 = 284.
            int left = (field_146294_l - (90 + 2 + step * 6)) / 2 + 90 + 2;
            int top = 36;
            for (int face = 0; face < 6; face++)
                func_73732_a(field_146289_q, LABELS[face],
                        left + face * step + size / 2, 23, 0xDAE8F0);
            for (int mode = 0; mode < 7; mode++) {
                // Each row gets a fresh default state with only MODE and ACTIVE set, so FACING
                // stays at its default and the front is expected on NORTH, the first column.
                int y = top + mode * (size + 4);
                field_146289_q.func_78276_b(MODES[mode], left - 90, y + size / 2 - 4, 0xDAE8F0);
                IBlockState state = ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()
                        .func_177226_a(BlockRampController.MODE, mode)
                        .func_177226_a(BlockRampController.ACTIVE, active);
                IBakedModel model = field_146297_k.func_175602_ab().func_184389_a(state);
                for (int face = 0; face < 6; face++) {
                    int x = left + face * step;
                    func_73734_a(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF708090);
                    field_146297_k.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                    GlStateManager.func_179098_w();
                    GlStateManager.func_179129_p();
                    GlStateManager.func_179097_i();
                    GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
                    Tessellator tess = Tessellator.func_178181_a();
                    BufferBuilder buffer = tess.func_178180_c();
                    // Starts a quad batch with position, texture and color per vertex; all quads
                    // of one face are drawn in a single batch.
                    buffer.func_181668_a(7, DefaultVertexFormats.field_181709_i);
                    for (BakedQuad quad : model.func_188616_a(state, SIDES[face], 0L)) {
                        int[] data = quad.func_178209_a();
                        int stride = data.length / 4;
                        for (int vertex = 0; vertex < 4; vertex++) {
                            // Map the face's block coordinates onto the panel as seen from outside the block.
                            double px = Float.intBitsToFloat(data[vertex * stride]);
                            double py = Float.intBitsToFloat(data[vertex * stride + 1]);
                            double pz = Float.intBitsToFloat(data[vertex * stride + 2]);
                            double u, v;
                            switch (SIDES[face]) {
                                case NORTH: u = 1 - px; v = 1 - py; break;
                                case SOUTH: u = px; v = 1 - py; break;
                                case WEST: u = pz; v = 1 - py; break;
                                case EAST: u = 1 - pz; v = 1 - py; break;
                                case UP: u = px; v = pz; break;
                                default: u = 1 - px; v = pz; break; // DOWN, viewed from below
                            }
                            // Keeps each vertex's atlas UV and drops its depth. For example, a
                            // NORTH vertex at x=0, y=1 lands at the panel's top-right corner.
                            buffer.func_181662_b(x + u * size, y + v * size, 0.0)
                                    .func_187315_a(Float.intBitsToFloat(data[vertex * stride + 4]),
                                            Float.intBitsToFloat(data[vertex * stride + 5]))
                                    .func_181669_b(255, 255, 255, 255)
                                    .func_181675_d();
                        }
                    }
                    // Draws the batch with depth testing and culling off, then turns them back on
                    // before the next panel's border rectangle.
                    tess.func_78381_a();
                    GlStateManager.func_179126_j();
                    GlStateManager.func_179089_o();
                }
            }
        }
    }

    /**
     * Shows the seven configured ramp items in slots filled with a single known color, so the
     * screenshot check can tell drawn item pixels from empty ones.
     */
    private static final class Icons extends GuiScreen {
        static final int SLOT = 0x203040;

        /**
         * Slots are 36 units apart and mode 3 is centered; at width 480, mode 0 starts at
         * 240-108-8 = 124.
         */
        int x(int mode) { return field_146294_l / 2 + (mode - 3) * 36 - 8; }
        int y() { return field_146295_m / 2 - 8; }

        @Override
        public boolean func_73868_f() {
            return false;
        }

        @Override
        public void func_73863_a(int x, int y, float partial) {
            GlStateManager.func_179140_f();
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF101820);
            func_73732_a(field_146289_q, "Ramp modes: configured 16px item slots",
                    field_146294_l / 2, 30, 0xFFFFFF);
            for (int mode = 0; mode < 7; ++mode) {
                func_73734_a(x(mode) - 1, y() - 1, x(mode) + 17, y() + 17, 0xFF708090);
                // Fills the slot with SLOT plus full alpha, which matches the masked color
                // comparison in items().
                func_73734_a(x(mode), y(), x(mode) + 16, y() + 16, 0xFF203040);
            }
            // Item lighting is on only while the items are drawn and is turned off before the
            // labels.
            RenderHelper.func_74520_c();
            for (int mode = 0; mode < 7; ++mode) {
                GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
                field_146296_j.func_180450_b(item(mode), x(mode), y());
            }
            RenderHelper.func_74518_a();
            // Labels are numbered from 1 and drawn 24 units below the slot top, outside the
            // 16-unit area the screenshot check scans.
            for (int mode = 0; mode < 7; ++mode)
                func_73732_a(field_146289_q, Integer.toString(mode + 1),
                        x(mode) + 8, y() + 24, 0xFFFFFF);
        }
    }

    /**
     * Exposes only static members; the private constructor blocks instances.
     */
    private RampModeRuntimeChecks() {}
}
