/*
 * Builds a small vehicle scene (a pilot seat, a large front canopy tile at ROOT and a ring of
 * diagonal programmable walls one block ahead of it), renders it offscreen from a fixed view, and
 * checks the pixels. run loops over glass and opaque panels, NORTH and EAST facings, and closed
 * then open poses. For each case fixture builds a fresh VehicleWorld and confirms that the
 * canopy's stored state came back intact, and draw renders canopy and walls in a chosen order into
 * its own framebuffer, using walls to batch the wall models. Opening must change more than 100
 * pixels, and for opaque panels swapping the draw order may change at most 12. Any failed check
 * throws IllegalStateException through require, and the screenshots plus a 2×4 montage are written
 * to the output folder.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.CanopyFinishes;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.client.ForgeHooksClient;

import org.lwjgl.opengl.GL11;

final class FrontCanopyDepthVisualChecks {
    /**
     * Canopy anchor in structure coordinates; the wall ring and the camera center are both placed
     * relative to it.
     */
    private static final BlockPos ROOT = new BlockPos(3, 3, 3);
    /**
     * Edge length of the square offscreen framebuffer, and so of each tile in the montage.
     */
    private static final int SIZE = 384;

    /**
     * Every failure message is prefixed so it identifies this check among the other reprolab
     * checks.
     */
    private static void require(boolean yes, String message) {
        if (!yes) throw new IllegalStateException("front-canopy depth: " + message);
    }

    /**
     * Cells use positions relative to the structure origin. The canopy's settings are written into
     * NBT so that the VehicleWorld has to rebuild the tile from that tag, which the checks below
     * then read back.
     */
    private static VehicleWorld fixture(Minecraft mc, EnumFacing facing, boolean open,
            boolean opaque) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                ModBlocks.PILOT_SEAT.func_176223_P(), null));
        Block canopy = Block.func_149684_b("evmevel:large_front_canopy_glass");
        TileEntityCanopy tile = new TileEntityCanopy();
        tile.func_174878_a(ROOT);
        tile.anchor = ROOT;
        tile.centeredPlacement = true;
        tile.hollowPlacement = true;
        tile.large.depth = 16;
        tile.large.scale = 71;
        tile.large.openable = true;
        tile.large.hinge = 0;
        // Setting both progress and previous to the same pose means the canopy renders fully open
        // or fully closed at any partial tick.
        tile.progress = tile.previous = open ? 1.0F : 0.0F;
        tile.targetOpen = open;
        // Opaque cases swap in the material chosen from this item stack with tint 3; the loop near
        // the end of this method then requires that none of the canopy's base faces is
        // translucent.
        if (opaque) {
            tile.large.material = CustomBlockMaterials
                    .choice(new ItemStack(Blocks.field_150339_S));
            tile.large.tint = 3;
        }
        NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
        // The large-canopy settings are added on top of the tile's base tag, so the saved cell
        // carries both.
        tile.large.write(saved);
        cells.add(new VehicleStructure.Cell(ROOT,
                canopy.func_176223_P().func_177226_a(
                        BlockCanopy.FACING, facing), saved));
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                // Only the border of the 5×5 grid is kept, where x or y is 0 or 4: 25 cells minus
                // the inner 9 gives 16 walls. For example (2,2) is skipped and (0,2) is kept.
                if (x != 0 && x != 4 && y != 0 && y != 4) {
                    continue;
                }
                // One block ahead of ROOT in the facing direction, then x blocks sideways along
                // facing.func_176746_e() and y blocks up, so the ring turns with the facing.
                BlockPos pos = ROOT.func_177972_a(facing).func_177967_a(
                        facing.func_176746_e(), x).func_177981_b(y);
                TileEntityAnimatedScreenSelector wall =
                        new TileEntityAnimatedScreenSelector();
                wall.func_174878_a(pos);
                wall.setHousingTexture(CustomBlockMaterials
                        .choice(new ItemStack(Blocks.field_150340_R)));
                cells.add(new VehicleStructure.Cell(pos,
                        ModBlocks.PROGRAMMABLE_DIAGONAL_WALL.func_176223_P()
                                .func_177226_a(
                                        BlockProgrammableWall.FACING,
                                        facing),
                        wall.func_189515_b(new NBTTagCompound())));
            }
        }
        // The view wraps the client world; its origin is taken from the position of
        // mc.field_71439_g.
        VehicleWorld view = new VehicleWorld(mc.field_71441_e,
                new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1));
        view.origin = mc.field_71439_g.func_180425_c();
        // The tile is read back through the view, so these checks cover the NBT round trip of
        // depth 16, scale 71, pose and material.
        TileEntityCanopy restored = (TileEntityCanopy) view.func_175625_s(ROOT);
        require(restored.opening() && restored.large.depth == 16
                && restored.large.scale == 71,
                "fixture retains openable configured geometry");
        require(restored.progress == (open ? 1 : 0)
                && restored.large.material == tile.large.material,
                "fixture retains actual pose and material");
        if (opaque) {
            for (CanopyMesh.Face face : restored.baseFaces()) {
                require(!CanopyFinishes.translucent(face, restored.large.material,
                        restored.large.tint),
                        "opaque order fixture contains only opaque faces");
            }
        }
        return view;
    }

    /**
     * Renders the block model of each cell whose block is PROGRAMMABLE_DIAGONAL_WALL into a single
     * tessellator batch under the SOLID layer. The vertex count is read before the batch is
     * finished, and requiring it to be above zero shows that the walls really produced geometry.
     */
    private static void walls(Minecraft mc, VehicleWorld view) {
        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
        GlStateManager.func_179140_f();
        GlStateManager.func_179084_k();
        GlStateManager.func_179089_o();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179131_c(1, 1, 1, 1);
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        ForgeHooksClient.setRenderLayer(BlockRenderLayer.SOLID);
        // The render layer is cleared and the batch is finished in finally so a failing model
        // render does not leave Forge reporting SOLID or the tessellator mid-build.
        int vertices = 0;
        try {
            for (VehicleStructure.Cell cell : view.structure.cells) {
                if (cell.state.func_177230_c() == ModBlocks.PROGRAMMABLE_DIAGONAL_WALL) {
                    mc.func_175602_ab().func_175018_a(cell.state, cell.pos, view, buffer);
                }
            }
        } finally {
            ForgeHooksClient.setRenderLayer(null);
            vertices = buffer.func_178989_h();
            Tessellator.func_178181_a().func_78381_a();
        }
        require(vertices > 0,
                "fixture draws actual diagonal-wall geometry");
    }

    /**
     * Saves the bound texture, the dispatcher's world and camera position, the GL attributes and
     * both matrix stacks, then renders into a new SIZE×SIZE framebuffer. The finally block
     * restores all of them and rebinds the main framebuffer even when a require throws. The result
     * is a screenshot of the target.
     */
    private static BufferedImage draw(Minecraft mc, VehicleWorld view, EnumFacing facing,
            boolean canopyFirst) {
        int oldTexture = GL11.glGetInteger(32873);
        Framebuffer target = new Framebuffer(SIZE, SIZE, true);
        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        World oldWorld = dispatcher.field_147550_f;
        double oldX = dispatcher.field_147560_j;
        double oldY = dispatcher.field_147561_k;
        double oldZ = dispatcher.field_147558_l;
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Fixed projection bounds of ±4.3 across and ±30 in depth, so every case is framed at the
        // same scale.
        GlStateManager.func_179130_a(-4.3D, 4.3D, -4.3D, 4.3D, -30.0D, 30.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try {
            target.func_147610_a(true);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glDepthMask(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.04F, 0.05F, 0.07F, 1);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179098_w();
            GlStateManager.func_179089_o();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            // The point (2.5, 2.5, 0.5) is turned with the facing and offset by ROOT, which gives
            // the middle of the 5×5 wall area used as the view center.
            Vec3d center = CanopyMesh.rotate(new Vec3d(2.5D, 2.5D, .5D), facing)
                    .func_178787_e(new Vec3d(ROOT));
            GlStateManager.func_179096_D();
            // A 16° tilt, then a yaw of 25°, or 115° for EAST: the extra 90° is the quarter turn
            // between the two facings, so both fixtures are seen from the same side. The center is
            // then moved to the origin.
            GlStateManager.func_179114_b(16.0F, 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179114_b(facing == EnumFacing.EAST ? 115.0F : 25.0F,
                    0.0F, 1.0F, 0.0F);
            GlStateManager.func_179137_b(
                    -center.field_72450_a, -center.field_72448_b, -center.field_72449_c);
            // The dispatcher gets the fixture world and a fixed camera 8, 5 and 10 units from the
            // center, so renderers that read these fields see the same setup in every call.
            dispatcher.field_147550_f = view;
            dispatcher.field_147560_j = center.field_72450_a + 8.0D;
            dispatcher.field_147561_k = center.field_72448_b + 5.0D;
            dispatcher.field_147558_l = center.field_72449_c + 10.0D;
            TileEntityCanopy canopy = (TileEntityCanopy) view.func_175625_s(ROOT);
            TECanopy renderer = (TECanopy) dispatcher.func_147547_b(canopy);
            require(renderer != null, "canopy renderer registered");
            // Both draw orders must start from the same depth, culling and depth-write state, or
            // pixel differences would not isolate the draw order.
            require(GL11.glIsEnabled(GL11.GL_DEPTH_TEST)
                    && GL11.glIsEnabled(GL11.GL_CULL_FACE)
                    && GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    "order comparison starts with identical depth and culling state");
            // Draw order is swapped so the two images can be compared for depth stability.
            if (canopyFirst) {
                // The canopy is rendered at ROOT's coordinates with partial tick 1.0, so the pose
                // set in fixture is drawn as it is.
                renderer.func_192841_a(canopy, ROOT.func_177958_n(), ROOT.func_177956_o(),
                        ROOT.func_177952_p(), 1.0F, -1, 1.0F);
            }
            walls(mc, view);
            if (!canopyFirst) {
                renderer.func_192841_a(canopy, ROOT.func_177958_n(), ROOT.func_177956_o(),
                        ROOT.func_177952_p(), 1.0F, -1, 1.0F);
            }
            // Blocks until the GPU finishes, so the screenshot reads a complete frame.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(SIZE, SIZE, target);
        } finally {
            dispatcher.field_147550_f = oldWorld;
            dispatcher.field_147560_j = oldX;
            dispatcher.field_147561_k = oldY;
            dispatcher.field_147558_l = oldZ;
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GL11.glPopAttrib();
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_LIGHTING);
            GL11.glDepthMask(true);
            GL11.glColor4f(1, 1, 1, 1);
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
            GlStateManager.func_179145_e();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            // The temporary framebuffer is deleted and the game's own framebuffer and texture
            // binding are restored for the normal render.
            target.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179144_i(oldTexture);
        }
    }

    static void run(Minecraft mc, File output) throws Exception {
        // Two columns (closed, open) and four rows of 408 pixels each: 384 of image plus a
        // 24-pixel label band, and 4 × 408 = 1632 = 4 × 384 + 96. Rows run glass NORTH, glass
        // EAST, opaque NORTH, opaque EAST.
        BufferedImage montage = new BufferedImage(SIZE * 2, SIZE * 4 + 96,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = montage.createGraphics();
        graphics.setColor(Color.WHITE);
        int row = 0;
        for (boolean opaque : new boolean[] {false, true}) {
            for (EnumFacing facing : new EnumFacing[] {EnumFacing.NORTH, EnumFacing.EAST}) {
                // Holds the closed image from the first pass of the inner loop so the open pass
                // can be compared against it.
                BufferedImage closed = null;
                for (boolean open : new boolean[] {false, true}) {
                    VehicleWorld view = fixture(mc, facing, open, opaque);
                    BufferedImage normal = draw(mc, view, facing, false);
                    ImageIO.write(normal, "png", new File(output,
                            "shot_canopy_depth_" + (opaque ? "opaque_" : "glass_")
                                    + facing + "_" + (open ? "open" : "closed")
                                    + ".png"));
                    if (!open) {
                        closed = normal;
                    } else {
                        // Counts pixels that differ between the closed and open images; more than
                        // 100 of the 147456 must change for the open pose to count as visible.
                        int moved = 0;
                        for (int y = 0; y < SIZE; y++) {
                            for (int x = 0; x < SIZE; x++) {
                                if (closed.getRGB(x, y) != normal.getRGB(x, y)) moved++;
                            }
                        }
                        require(moved > 100,
                                "opened canopy changes visible fixture pixels: facing="
                                        + facing + " opaque=" + opaque
                                        + " changed=" + moved);
                    }
                    // Opaque cases are drawn again with the canopy first. At most 12 of the 147456
                    // pixels may differ, so depth testing, not draw order, decides what is
                    // visible.
                    if (opaque) {
                        BufferedImage reverse = draw(mc, view, facing, true);
                        int changed = 0;
                        for (int y = 0; y < SIZE; y++) {
                            for (int x = 0; x < SIZE; x++) {
                                if (normal.getRGB(x, y) != reverse.getRGB(x, y)) changed++;
                            }
                        }
                        ImageIO.write(reverse, "png", new File(output,
                                "shot_canopy_depth_opaque_" + facing + "_"
                                        + (open ? "open" : "closed") + "_reverse.png"));
                        require(changed <= 12,
                                "opaque rear rim remains independent of wall/canopy draw"
                                        + " order: " + facing
                                        + " open=" + open + " changed=" + changed);
                    }
                    int col = open ? 1 : 0;
                    // Each image sits at x = col × 384 and y = row × 408 + 24, and its label is
                    // drawn at y = row × 408 + 17 inside the band above it.
                    graphics.drawImage(normal, col * SIZE, row * 408 + 24, null);
                    graphics.drawString((opaque ? "Opaque panels" : "Glass") + " / "
                            + facing + " / " + (open ? "open" : "closed"),
                            col * SIZE + 6, row * 408 + 17);
                }
                row++;
            }
        }
        graphics.dispose();
        ImageIO.write(montage, "png", new File(output,
                "shot_large_canopy_diagonal_wall_depth.png"));
        // The PASS line is printed only when every require in all eight cases has passed.
        System.out.println("[evmevel][reprolab] canopy-wall-depth-client"
                + " PASS real-diagonal-wall-quads rear-rim opaque-draw-order stable"
                + " glass/open/closed North/East screenshot");
    }

    private FrontCanopyDepthVisualChecks() {}
}
