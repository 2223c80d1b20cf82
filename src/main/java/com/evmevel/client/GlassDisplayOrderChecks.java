/*
 * Renders small glass fixtures into offscreen framebuffers and checks that the final image does
 * not depend on the order in which overlapping glass is submitted. Each check builds a
 * VehicleWorld and draws it once as a reference. It then draws it again with GlazingRenderOrder
 * active, in forward and reversed order, counts differing pixels with difference, and throws
 * IllegalStateException when a count passes its limit. The draw helpers borrow the shared
 * TileEntityRendererDispatcher, the Forge render pass, both GL matrices and the bound framebuffer,
 * and restore each in a finally block. run is the entry point, needs a current GL context, and
 * runs the parallel-layer cases, then the animation check, then the perpendicular check.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.util.glu.GLU;

/**
 * Holds only static helpers; between calls the only state is the shared client objects, which each
 * draw borrows and restores.
 */
final class GlassDisplayOrderChecks {
    /**
     * Ground-plane camera point for perpendicularDraw. It is given to the dispatcher and also
     * negated in the view translation, so both uses must change together.
     */
    static final double CAMERA_X = 12.438D;
    static final double CAMERA_Z = 15.623D;
    /**
     * Origin of the parallel-panel fixture: the front layer sits at z=3, the back layer at z=5,
     * and draw centres its view on this point.
     */
    private static final BlockPos ROOT = new BlockPos(3, 3, 3);
    /**
     * Edge length in pixels of the square framebuffer and of the image that draw captures.
     */
    private static final int SIZE = 320;

    /**
     * Builds two parallel glass layers, each width blocks wide and two high, plus a pilot seat at
     * the origin. Each tile is configured and then saved to NBT for its cell. For width 3 that
     * gives 2 × 3 × 2 = 12 glass cells plus the seat, with the front layer at z=3 and the back
     * layer at z=5.
     */
    private static VehicleWorld fixture(Minecraft mc, int width, boolean framed) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        IBlockState state = Block.func_149684_b(
                "evmevel:programmable_glass").func_176223_P();
        // The layer index doubles as the z offset: layer 0 sits at ROOT z and layer 1 two blocks
        // behind, leaving the block at z=4 empty between them.
        for (int layer = 0; layer < 2; layer++) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < 2; y++) {
                    BlockPos at = ROOT.func_177982_a(x, y, layer * 2);
                    TileEntityProgrammableGlass tile = new TileEntityProgrammableGlass();
                    // The position is set before the tile is written to NBT, so the saved tag
                    // carries the cell's coordinates.
                    tile.func_174878_a(at);
                    // Front layer shows a screen texture, back layer a solid block material.
                    tile.setAppearance(layer == 0 ? 1 : 2, framed);
                    tile.setTextureLayout(0);
                    tile.setJoin(true);
                    tile.setMaterial(layer == 0
                            ? ScreenHousingTextures.screenIndex(
                            "company_paladyne_full_biology_static")
                            : CustomBlockMaterials.choice(
                                    new ItemStack(Blocks.field_150339_S)));
                    cells.add(new VehicleStructure.Cell(at, state,
                            tile.func_189515_b(new NBTTagCompound())));
                }
            }
        }
        return new VehicleWorld(mc.field_71441_e,
                new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1));
    }

    /**
     * Draws every tile of one glass layer for one render pass. A layer is chosen by z alone (ROOT
     * z + layer × 2), so the seat at z=0 is never drawn. Cells with no tile, or whose tile
     * declines the pass, are skipped. Tiles are drawn at absolute cell coordinates, so the
     * caller's modelview translation must bring ROOT into view.
     */
    private static void layer(VehicleWorld world, int layer, int pass) {
        for (VehicleStructure.Cell cell : world.structure.cells) {
            if (cell.pos.func_177952_p() != ROOT.func_177952_p() + layer * 2) continue;
            TileEntity tile = world.func_175625_s(cell.pos);
            if (tile != null && tile.shouldRenderInPass(pass)) {
                TileEntityRendererDispatcher.field_147556_a.func_147549_a(tile,
                        cell.pos.func_177958_n(), cell.pos.func_177956_o(), cell.pos.func_177952_p(), 1.0f);
            }
        }
    }

    /**
     * Captures one SIZE×SIZE image of the fixture seen from the left or the right. Mode 0 draws
     * without GlazingRenderOrder and submits the back layer before the front. Mode 1 begins
     * GlazingRenderOrder and submits front, then back. Any other positive mode begins it and
     * submits back, then front. Equal images across the modes show that the ordering makes the
     * result independent of submission order.
     */
    private static BufferedImage draw(Minecraft mc, VehicleWorld world, int width,
                                      boolean right, int mode) {
        // Every value read here is written back in the finally block, because the dispatcher,
        // render pass and framebuffer binding are shared with normal client rendering.
        int previousPass = MinecraftForgeClient.getRenderPass();
        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        World old = dispatcher.field_147550_f;
        double oldX = dispatcher.field_147560_j;
        double oldY = dispatcher.field_147561_k;
        double oldZ = dispatcher.field_147558_l;
        int oldFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        TurntableRenderState saved = new TurntableRenderState();
        // The true argument requests a depth buffer, so the two layers depth-test against each
        // other.
        Framebuffer fbo = new Framebuffer(SIZE, SIZE, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The orthographic box scales with panel width. For width 3 it spans −2.1 to 2.1
        // horizontally and vertically, and depth always runs from −30 to 30.
        GlStateManager.func_179130_a(-width * 0.7D, width * 0.7D, -width * 0.7D,
                width * 0.7D, -30.0D, 30.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try {
            // GlazingRenderOrder is begun only for the ordered modes, but end() in finally runs in
            // every mode.
            if (mode > 0) GlazingRenderOrder.begin(world);
            fbo.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.10F, 0.16F, 0.23F, 1.0F);
            // Clearing to one fixed colour keeps the background identical in every capture, so it
            // never adds to a difference count.
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179129_p();
            GlStateManager.func_179098_w();
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.field_71460_t.func_175072_h();
            // Slight downward tilt, then view the panels from the left or right side.
            GlStateManager.func_179114_b(8.0F, 1.0F, 0.0F, 0.0F);
            // 162 and 198 degrees are 18 degrees either side of 180, giving mirror-image side
            // views of the same layers.
            GlStateManager.func_179114_b(right ? 162.0F : 198.0F, 0.0F, 1.0F, 0.0F);
            // Moves the centre of the front layer to the origin. For width 3 the x shift is −(3 +
            // 1.5) = −4.5, the middle of blocks x=3..5. y shifts by −4, the seam between the two
            // rows, and z by −3.5, the middle of the front block.
            GlStateManager.func_179137_b(-ROOT.func_177958_n() - (width / 2.0D),
                    -ROOT.func_177956_o() - 1, -ROOT.func_177952_p() - 0.5D);
            // The dispatcher is pointed at the fixture world and given a camera position beside
            // the panels. For width 3 and right=true that position is (3 + 1.5 + 8, 5, 3 − 12) =
            // (12.5, 5, −9).
            dispatcher.field_147550_f = world;
            dispatcher.field_147560_j = ROOT.func_177958_n() + width / 2.0D + (right ? 8 : -8);
            dispatcher.field_147561_k = ROOT.func_177956_o() + 2;
            dispatcher.field_147558_l = ROOT.func_177952_p() - 12;
            // All of pass 0 is submitted before any of pass 1, and within each pass the layer
            // order follows the mode.
            for (int pass = 0; pass < 2; pass++) {
                ForgeHooksClient.setRenderPass(pass);
                if (mode == 1) {
                    layer(world, 0, pass);
                    layer(world, 1, pass);
                } else {
                    layer(world, 1, pass);
                    layer(world, 0, pass);
                }
            }
            // glFinish makes all drawing complete before the framebuffer pixels are read back.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(SIZE, SIZE, fbo);
        } finally {
            // Restores in reverse of setup: the render order, the pass, the dispatcher fields,
            // then the modelview and projection matrices (ending in modelview mode), then the old
            // framebuffer binding, the saved state, and finally the temporary framebuffer is
            // disposed of.
            GlazingRenderOrder.end();
            ForgeHooksClient.setRenderPass(previousPass);
            dispatcher.field_147550_f = old;
            dispatcher.field_147560_j = oldX;
            dispatcher.field_147561_k = oldY;
            dispatcher.field_147558_l = oldZ;
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, oldFbo);
            saved.close();
            fbo.func_147608_a();
        }
    }

    /**
     * Checks that front-layer playback changes the picture over time and that turning playback off
     * changes it again. The value read into time is replaced by phase × 12 (0, then 12) for the
     * two frames and written back in finally. The two animated frames must differ in at least 50
     * pixels. The off frame must differ from the first animated frame in at least 500.
     */
    private static void animation(Minecraft mc, File output) throws Exception {
        long time = mc.field_71441_e.func_82737_E();
        VehicleWorld world = fixture(mc, 3, false);
        try {
            // Only cells on the front plane (z equal to ROOT z) are changed. The cast holds
            // because fixture puts only programmable glass on that plane, and the seat sits at
            // z=0.
            for (VehicleStructure.Cell cell : world.structure.cells) {
                if (cell.pos.func_177952_p() == ROOT.func_177952_p()) {
                    ((TileEntityProgrammableGlass) world.func_175625_s(cell.pos))
                            .glassPlayback.set(2, 1);
                }
            }
            BufferedImage[] frames = new BufferedImage[2];
            for (int phase = 0; phase < 2; phase++) {
                mc.field_71441_e.func_82738_a(phase * 12L);
                // A separate final copy of phase is needed because a lambda may capture only
                // effectively final locals, and phase changes each iteration.
                final int sample = phase;
                CockpitVisualMotion.authoredFrame(
                        () -> frames[sample] = draw(mc, world, 3, false, 1));
                ImageIO.write(frames[phase], "png", new File(output,
                        "glass-display-order_animated_phase_" + phase + ".png"));
            }
            // Fewer than 50 changed pixels between the frames at 0 and 12 means playback had no
            // visible effect.
            if (difference(frames[0], frames[1]) < 50) {
                throw new IllegalStateException(
                        "Glass Display did not visibly animate");
            }
            // The clock value is still 12 here, so the off frame is drawn at the same value as the
            // last animated frame and only the playback setting differs.
            for (VehicleStructure.Cell cell : world.structure.cells) {
                if (cell.pos.func_177952_p() == ROOT.func_177952_p()) {
                    ((TileEntityProgrammableGlass) world.func_175625_s(cell.pos))
                            .glassPlayback.set(0, 1);
                }
            }
            BufferedImage off = draw(mc, world, 3, false, 1);
            ImageIO.write(off, "png", new File(output,
                    "glass-display-order_off.png"));
            // The comparison is against the phase 0 frame, with a much higher floor than the
            // animation check uses.
            if (difference(frames[0], off) < 500) {
                throw new IllegalStateException(
                        "Glass Display OFF did not change artwork");
            }
            System.out.println("[evmevel][reprolab] glass-display-playback PASS"
                    + " joined-real-render static-mesh-remap animated-phases"
                    + " OFF same-frame-clock");
        } finally {
            mc.field_71441_e.func_82738_a(time);
        }
    }

    /**
     * Counts pixels whose red, green or blue channel differs by more than 2; alpha is ignored. The
     * scan uses first's size, so second must be at least as large or getRGB throws. Example:
     * 0x102030 against 0x102034 counts, because blue differs by 4. 0x102030 against 0x112132 does
     * not count, because no channel differs by more than 2.
     */
    private static int difference(BufferedImage first, BufferedImage second) {
        int count = 0;
        for (int y = 0; y < first.getHeight(); y++) {
            for (int x = 0; x < first.getWidth(); x++) {
                int pixel = first.getRGB(x, y);
                int other = second.getRGB(x, y);
                if (Math.abs((pixel >> 16 & 255) - (other >> 16 & 255)) > 2
                        || Math.abs((pixel >> 8 & 255) - (other >> 8 & 255)) > 2
                        || Math.abs((pixel & 255) - (other & 255)) > 2) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Loads the saved perpendicular fixture from the directory holding the legacy vehicle fixture,
     * taken from a system property or a relative default. Each compound in the Cells list supplies
     * a position, a block id, a meta value and a tile tag. With canopy set, only the z=14 plane is
     * kept and a north-facing canopy tile is added at (4, 3, 10).
     */
    static VehicleWorld perpendicular(Minecraft mc, boolean canopy) throws Exception {
        Path dir = Paths.get(System.getProperty(
                "evmevel.legacyVehicleFixture",
                "../fixtures/legacy-vehicle-controller-2.6.nbt")).getParent();
        // in is closed by the try-with-resources below, through its alias input.
        InputStream in = Files.newInputStream(
                dir.resolve("glass-perpendicular-2.7.nbt"));
        NBTTagCompound saved;
        try (InputStream input = in) {
            saved = CompressedStreamTools.func_74796_a(input);
        }
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        // 10 is the NBT compound tag type, so only compound entries are read from the list.
        NBTTagList list = saved.func_150295_c("Cells", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound c = list.func_150305_b(i);
            BlockPos pos = new BlockPos(c.func_74762_e("x"), c.func_74762_e("y"),
                    c.func_74762_e("z"));
            Block block = Block.func_149684_b(c.func_74779_i("Block"));
            // With a canopy, only the z=14 plane of the saved fixture is kept.
            if (!canopy || pos.func_177952_p() == 14) {
                cells.add(new VehicleStructure.Cell(pos,
                        block.func_176203_a(c.func_74762_e("Meta")),
                        c.func_74775_l("Tile")));
            }
        }
        if (canopy) {
            BlockPos pos = new BlockPos(4, 3, 10);
            TileEntityCanopy tile = new TileEntityCanopy();
            tile.func_174878_a(pos);
            tile.anchor = pos;
            tile.large.depth = 16; tile.large.scale = 71;
            tile.large.shade = 14; tile.large.tint = 1;
            // The canopy's tile tag is written first and the large settings are then added to the
            // same tag, so the cell carries both.
            NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
            tile.large.write(tag);
            cells.add(new VehicleStructure.Cell(pos,
                    Block.func_149684_b("evmevel:front_canopy_glass").func_176223_P()
                            .func_177226_a(BlockCanopy.FACING, EnumFacing.NORTH),
                    tag));
        }
        return new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
    }

    /**
     * Captures a 640×400 perspective view of a perpendicular fixture from the fixed camera point,
     * turned by yaw. Mode 0 is the reference, mode 1 uses sorted order with GlazingRenderOrder,
     * and mode 2 uses the same order reversed. Mode 3 skips the z=14 plane and mode 4 draws only
     * that plane; neither begins GlazingRenderOrder.
     */
    private static BufferedImage perpendicularDraw(Minecraft mc, VehicleWorld world,
                                                   float yaw, int mode) {
        int passBefore = MinecraftForgeClient.getRenderPass();
        int fboBefore = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        World before = dispatcher.field_147550_f;
        double oldX = dispatcher.field_147560_j, oldY = dispatcher.field_147561_k,
                oldZ = dispatcher.field_147558_l;
        TurntableRenderState state = new TurntableRenderState();
        Framebuffer fbo = new Framebuffer(640, 400, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Aspect 1.6 equals 640 / 400, so pixels stay square in the capture.
        GLU.gluPerspective(95.0F, 1.6F, 0.1F, 80.0F);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try {
            if (mode == 1 || mode == 2) GlazingRenderOrder.begin(world);
            fbo.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.10F, 0.16F, 0.23F, 1.0F);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179098_w();
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.field_71460_t.func_175072_h();
            dispatcher.field_147550_f = world;
            dispatcher.field_147560_j = CAMERA_X;
            dispatcher.field_147561_k = 3.0D;
            dispatcher.field_147558_l = CAMERA_Z;
            // The view turns by yaw + 180 degrees about the vertical axis and then moves the
            // camera point to the origin. The eye height is 4.62, while the dispatcher is given
            // 3.0.
            GlStateManager.func_179114_b(yaw + 180.0F, 0, 1, 0);
            GlStateManager.func_179137_b(-CAMERA_X, -4.62D, -CAMERA_Z);
            // Cells off the z=14 plane first, then the z=14 plane by panel depth.
            List<VehicleStructure.Cell> cells =
                    new ArrayList<VehicleStructure.Cell>(world.structure.cells);
            // Cells off the z=14 plane, and z=14 cells with equal depth offset, fall back to
            // BlockPos order, so the order is total. Reading the depth requires every z=14 state
            // to carry BlockGlassWall.DEPTH.
            cells.sort((first, second) -> {
                int plane = Integer.compare(first.pos.func_177952_p() == 14 ? 1 : 0,
                        second.pos.func_177952_p() == 14 ? 1 : 0);
                if (plane != 0) return plane;
                if (first.pos.func_177952_p() == 14 && second.pos.func_177952_p() == 14) {
                    int depth = Integer.compare(
                            PanelDepth.offset(
                                    first.state.func_177229_b(BlockGlassWall.DEPTH)),
                            PanelDepth.offset(
                                    second.state.func_177229_b(BlockGlassWall.DEPTH)));
                    if (depth != 0) return depth;
                }
                return first.pos.compareTo(second.pos);
            });
            // Reversing the whole list also moves the z=14 plane ahead of the other cells, so mode
            // 2 submits in the fully opposite order.
            if (mode == 2) Collections.reverse(cells);
            // Mode 0 runs only pass 0 here; its pass 1 is drawn later, one plane at a time.
            for (int pass = 0; pass < (mode == 0 ? 1 : 2); pass++) {
                ForgeHooksClient.setRenderPass(pass);
                for (VehicleStructure.Cell cell : cells) {
                    // Mode 3 leaves out the z=14 plane and mode 4 leaves out everything else,
                    // giving separate images of each part.
                    if ((mode == 3 && cell.pos.func_177952_p() == 14)
                            || (mode == 4 && cell.pos.func_177952_p() != 14)) continue;
                    TileEntity tile = world.func_175625_s(cell.pos);
                    if (tile.shouldRenderInPass(pass)) {
                        dispatcher.func_147549_a(tile, cell.pos.func_177958_n(), cell.pos.func_177956_o(),
                                cell.pos.func_177952_p(), 1.0F);
                    }
                }
            }
            // Reference composition: off-plane cells form the first layer and z=14 cells the
            // second. Each layer gets its own GlazingRenderOrder begin and end, with pass 0 sent
            // through GlazingRenderOrder.handle and pass 1 through the dispatcher, so the layers
            // are composited one after the other rather than through one shared order.
            if (mode == 0) {
                for (int layer = 0; layer < 2; layer++) {
                    GlazingRenderOrder.begin(world);
                    ForgeHooksClient.setRenderPass(0);
                    for (VehicleStructure.Cell cell : cells) {
                        if ((cell.pos.func_177952_p() == 14) != (layer == 1)) continue;
                        TileEntity tile = world.func_175625_s(cell.pos);
                        GlazingRenderOrder.handle(tile, cell.pos.func_177958_n(),
                                cell.pos.func_177956_o(), cell.pos.func_177952_p(), 1.0F, -1, 1.0F);
                    }
                    ForgeHooksClient.setRenderPass(1);
                    for (VehicleStructure.Cell cell : cells) {
                        if ((cell.pos.func_177952_p() == 14) != (layer == 1)) continue;
                        TileEntity tile = world.func_175625_s(cell.pos);
                        if (tile.shouldRenderInPass(1)) {
                            dispatcher.func_147549_a(tile, cell.pos.func_177958_n(), cell.pos.func_177956_o(),
                                    cell.pos.func_177952_p(), 1.0F);
                        }
                    }
                    GlazingRenderOrder.end();
                }
            }
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(640, 400, fbo);
        } finally {
            // Restores in the same order as draw; GlazingRenderOrder.end runs here even after mode
            // 0 has already ended each layer.
            GlazingRenderOrder.end();
            ForgeHooksClient.setRenderPass(passBefore);
            dispatcher.field_147550_f = before;
            dispatcher.field_147560_j = oldX; dispatcher.field_147561_k = oldY;
            dispatcher.field_147558_l = oldZ;
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, fboBefore);
            state.close(); fbo.func_147608_a();
        }
    }

    /**
     * Runs the perpendicular checks for each combination of clutter and canopy. Clutter adds 129
     * programmable glass cells at y=100: 90 rotated cells along x from 30 to 119 at z=30, then 39
     * unrotated cells at x=120 with z from 30 to 68. Each run fails if sorted or reversed order
     * differs from the reference by more than 16 pixels. With clutter, it also fails if clutter
     * moves the reference or the sorted image by more than 16.
     */
    private static void perpendicularCheck(Minecraft mc, File output)
            throws Exception {
        Map<String, BufferedImage> uncluttered = new HashMap<String, BufferedImage>();
        for (boolean clutter : new boolean[] { false, true }) {
            for (boolean canopy : new boolean[] { false, true }) {
                VehicleWorld world = perpendicular(mc, canopy);
                if (clutter) {
                    List<VehicleStructure.Cell> cells =
                            new ArrayList<VehicleStructure.Cell>(world.structure.cells);
                    for (int i = 0; i < 129; i++) {
                        BlockPos pos = i < 90 ? new BlockPos(30 + i, 100, 30)
                                : new BlockPos(120, 100, 30 + i - 90);
                        TileEntityProgrammableGlass tile =
                                new TileEntityProgrammableGlass();
                        tile.func_174878_a(pos);
                        cells.add(new VehicleStructure.Cell(pos,
                                Block.func_149684_b("evmevel:programmable_glass")
                                        .func_176223_P().func_177226_a(
                                        BlockGlassWall.ROTATED,
                                        Boolean.valueOf(i < 90)),
                                tile.func_189515_b(new NBTTagCompound())));
                    }
                    world = new VehicleWorld(mc.field_71441_e,
                            VehicleStructure.display(cells));
                }
                // At yaw 110 the rear-only image is saved and the front-only versus combined count
                // is printed; neither result can cause a failure.
                BufferedImage rear = perpendicularDraw(mc, world, 110.0F, 3);
                BufferedImage front = perpendicularDraw(mc, world, 110.0F, 4);
                BufferedImage both = perpendicularDraw(mc, world, 110.0F, 0);
                ImageIO.write(rear, "png", new File(output,
                        "glass-display-order_rear_only_" + canopy + ".png"));
                System.out.println("[evmevel] glass rear-layer canopy="
                        + canopy + " visible-composite=" + difference(front, both));
                // The yaws cluster tightly around 90, from 89.9 to 90.1, and then spread out to 85
                // and up to 140.
                for (float yaw : new float[] { 90.5F, 89.9F, 90.0F, 90.1F,
                        94.0F, 85.0F, 100.0F, 110.0F, 125.0F, 140.0F }) {
                    BufferedImage ref = perpendicularDraw(mc, world, yaw, 0);
                    BufferedImage forward = perpendicularDraw(mc, world, yaw, 1);
                    BufferedImage reverse = perpendicularDraw(mc, world, yaw, 2);
                    ImageIO.write(ref, "png", new File(output,
                            "glass-display-order_perpendicular_" + clutter + "_"
                                    + canopy + "_" + yaw + "_reference.png"));
                    ImageIO.write(forward, "png", new File(output,
                            "glass-display-order_perpendicular_" + clutter + "_"
                                    + canopy + "_" + yaw + "_sorted.png"));
                    String key = canopy + ":" + yaw;
                    // get always finds an entry here, because clutter=false runs first and stores
                    // every canopy and yaw key that clutter=true looks up.
                    if (!clutter) uncluttered.put(key, ref);
                    else if (difference(uncluttered.get(key), ref) > 16
                            || difference(uncluttered.get(key), forward) > 16) {
                        throw new IllegalStateException(
                                "Off-camera glazing changed visible composition "
                                        + key);
                    }
                    int forwardMismatch = difference(ref, forward);
                    int reverseMismatch = difference(ref, reverse);
                    System.out.println("[evmevel] glass-perpendicular clutter="
                            + clutter + " canopy=" + canopy + " yaw=" + yaw
                            + " forward=" + forwardMismatch
                            + " reverse=" + reverseMismatch);
                    // Sorted and reversed orders must match the reference within 16 pixels.
                    if (forwardMismatch > 16 || reverseMismatch > 16) {
                        throw new IllegalStateException(
                                "Finite glass planes yaw=" + yaw + " mismatch="
                                        + forwardMismatch + "/" + reverseMismatch);
                    }
                }
            }
        }
    }

    /**
     * Entry point. For widths 3 and 5, bare and framed, seen from the left and the right, it runs
     * eight cases. Each case draws, saves and compares the reference, forward and reverse images,
     * and fails above 16 differing pixels. The animation and perpendicular checks run only after
     * all eight cases pass, and the final PASS line prints only if nothing threw.
     */
    static void run(Minecraft mc, File output) throws Exception {
        for (int width : new int[] { 3, 5 }) {
            for (boolean framed : new boolean[] { false, true }) {
                for (boolean right : new boolean[] { false, true }) {
                    VehicleWorld world = fixture(mc, width, framed);
                    BufferedImage reference = draw(mc, world, width, right, 0);
                    BufferedImage forward = draw(mc, world, width, right, 1);
                    BufferedImage reverse = draw(mc, world, width, right, 2);
                    String name = "w" + width + "_" + framed + "_" + right;
                    ImageIO.write(reference, "png", new File(output,
                            "glass-display-order_" + name + "_reference.png"));
                    ImageIO.write(forward, "png", new File(output,
                            "glass-display-order_" + name + "_forward.png"));
                    ImageIO.write(reverse, "png", new File(output,
                            "glass-display-order_" + name + "_reverse.png"));
                    int changed = difference(reference, forward);
                    System.out.println("[evmevel][reprolab] "
                            + "glass-display-order case=" + name
                            + " forward-mismatch=" + changed
                            + " reverse-mismatch=" + difference(reference, reverse));
                    if (changed > 16 || difference(reference, reverse) > 16) {
                        throw new IllegalStateException(
                                "Glass screen behind-glass order differs: "
                                        + name + " pixels=" + changed);
                    }
                }
            }
        }
        animation(mc, output);
        perpendicularCheck(mc, output);
        System.out.println("[evmevel][reprolab] glass-display-order PASS"
                + " joined-Normal-screen Strong-solid-background widths=3,5"
                + " framed-bare left-right opposite-tile-orders");
    }
}
