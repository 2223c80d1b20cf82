/*
 * Checks the programmable chair's baked model for every combination of five styles, three heights
 * and each facing in EnumFacing.field_176754_o, with eight saved angles per combination. For each
 * case a sample tile's NBT seeds a one-cell VehicleWorld display structure, and the chair's model
 * is baked from it. The quads at the initial angle serve as a reference. Each angle must then give
 * the same quad count, with every vertex's X and Z turned about the block centre by angle × 45
 * degrees and Y unchanged, and repeated quad requests must return the same list object.
 * South-facing cases also render the chair as a 40×40 item icon and check its pixels; any failure
 * throws IllegalStateException.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockBridgeChair;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityProgrammableChair;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.opengl.GL11;

/** Live visual checks for the adjustable chair's dynamic model. */
final class FurnitureModelChecks {
    /**
     * The "chair model:" prefix tags the failing check, and the first failure aborts the whole
     * run.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("chair model: " + message);
        }
    }

    static void run(Minecraft minecraft, File screenshots) throws Exception {
        BlockBridgeChair chair = (BlockBridgeChair) ModBlocks.PROGRAMMABLE_CHAIR;
        // Counts one per style, height, facing and angle case, so each facing adds 5 × 3 × 8 = 120
        // cases.
        int checked = 0;
        for (int style = 0; style < 5; style++) {
            for (int height = 0; height < 3; height++) {
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    // A fresh tile per case keeps style and height from carrying over between
                    // iterations; only its saved NBT goes into the display cell.
                    TileEntityProgrammableChair sample = new TileEntityProgrammableChair();
                    sample.setStyle(style);
                    sample.setHeight(height);
                    IBlockState requestedState = chair.func_176223_P()
                            .func_177226_a(BlockBridgeChair.FACING, facing);
                    // The structure holds a single cell at the origin, so the chair's state and
                    // tile lookups below are answered by a world containing only this chair.
                    VehicleWorld source = new VehicleWorld(minecraft.field_71441_e, VehicleStructure.display(
                            Collections.singletonList(new VehicleStructure.Cell(BlockPos.field_177992_a, requestedState,
                                    sample.func_189515_b(new NBTTagCompound())))));
                    // setAngle is applied to the tile the structure returns for the origin, which
                    // is the one the extended state is later built from; changing sample instead
                    // would not reach the model.
                    TileEntityProgrammableChair chairTile =
                            (TileEntityProgrammableChair) source.func_175625_s(BlockPos.field_177992_a);
                    IBlockState state = chair.func_176221_a(requestedState, source, BlockPos.field_177992_a);
                    IBakedModel model = minecraft.func_175602_ab().func_184389_a(state);
                    // The angle checks below depend on the dispatcher returning the
                    // ChairAngleModel wrapper for this state.
                    require(model instanceof ChairAngleModel, "chair model bake wrapper missing");
                    // These reference quads are gathered before any setAngle call; the angle 0
                    // pass expects them back unchanged, so they stand for the unrotated chair.
                    List<BakedQuad> legacy = all(model,
                            chair.getExtendedState(state, source, BlockPos.field_177992_a));
                    require(!legacy.isEmpty(), "authored chair invisible");
                    // Eight steps of 45 degrees cover the full turn.
                    for (int angle = 0; angle < 8; angle++) {
                        chairTile.setAngle(angle);
                        IBlockState current = chair.getExtendedState(state, source, BlockPos.field_177992_a);
                        List<BakedQuad> rotated = all(model, current);
                        // Quads are paired by index below, so the order must match the reference
                        // as well as the count.
                        require(rotated.size() == legacy.size(), "rotated chair lost faces");
                        // Example: angle 3 gives 135 degrees, so sine ≈ 0.7071 and cosine ≈
                        // −0.7071.
                        double sine = Math.sin(Math.toRadians(angle * 45));
                        double cosine = Math.cos(Math.toRadians(angle * 45));
                        for (int i = 0; i < rotated.size(); i++) {
                            int[] before = legacy.get(i).func_178209_a();
                            int[] after = rotated.get(i).func_178209_a();
                            // Each quad's packed data holds four equal strides, one per vertex. X,
                            // Y and Z are the first three ints of each stride, stored as float
                            // bits.
                            int stride = before.length / 4;
                            for (int vertex = 0; vertex < 4; vertex++) {
                                int offset = vertex * stride;
                                // Coordinates are recentred on the block middle so the rotation
                                // pivots at x = z = 0.5. Example: a vertex at x = 1, z = 0.5
                                // becomes (0.5, 0); at angle 2 (90°) that gives expectedX = 0.5
                                // and expectedZ = 1.0.
                                double x = Float.intBitsToFloat(before[offset]) - 0.5;
                                double z = Float.intBitsToFloat(before[offset + 2]) - 0.5;
                                double expectedX = 0.5 + cosine * x - sine * z;
                                double expectedZ = 0.5 + sine * x + cosine * z;
                                // The 2e-6 tolerance absorbs float rounding in X and Z. Y is
                                // compared bit for bit because a turn about the vertical axis must
                                // not move it.
                                require(Math.abs(Float.intBitsToFloat(after[offset]) - expectedX) < 2.0e-6
                                                && Math.abs(Float.intBitsToFloat(after[offset + 2]) - expectedZ) < 2.0e-6
                                                && before[offset + 1] == after[offset + 1],
                                        "actual emitted vertices do not match saved angle");
                            }
                        }
                        // Asking twice for the same rotated state must return the identical list
                        // object, so the rotated quads are cached rather than recomputed on every
                        // call.
                        if (angle != 0) {
                            require(model.func_188616_a(current, null, 0L)
                                    == model.func_188616_a(current, null, 0L), "per-frame chair rotation rebuilt mesh");
                        }
                        // Icons are checked for one facing only, giving 5 × 3 × 8 = 120 icon
                        // renders.
                        if (facing == EnumFacing.SOUTH) {
                            ItemStack stack = new ItemStack(chair);
                            // The item carries the tile's own NBT plus the current angle under
                            // BlockEntityTag, so the icon shows the same configuration as the
                            // block checks.
                            NBTTagCompound tag = sample.func_189515_b(new NBTTagCompound());
                            tag.func_74768_a("ChairAngle", angle);
                            stack.func_77983_a("BlockEntityTag", tag);
                            BufferedImage shot = icon(minecraft, stack);
                            int drawn = 0;
                            // Any pixel not equal to the clear colour 0x203040 counts as drawn.
                            // The icon is drawn at (12, 12) and spans 12..27, so requiring 13..26
                            // leaves one pixel of padding on every side.
                            for (int y = 0; y < 40; y++) {
                                for (int x = 0; x < 40; x++) {
                                    if ((shot.getRGB(x, y) & 0xFFFFFF) != 0x203040) {
                                        drawn++;
                                        require(x >= 13 && x <= 26 && y >= 13 && y <= 26,
                                                "configured chair icon lost slot padding style=" + style
                                                        + " height=" + height + " angle=" + angle
                                                        + " x=" + x + " y=" + y);
                                    }
                                }
                            }
                            // More than 10 drawn pixels shows the icon actually rendered.
                            require(drawn > 10, "configured chair icon invisible");
                            // Only the style 0, height 1 series is written out, giving one PNG per
                            // angle.
                            if (style == 0 && height == 1) {
                                ImageIO.write(shot, "png",
                                        new File(screenshots, "chair-angle-icon-" + angle + ".png"));
                            }
                        }
                        checked++;
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] chair-angle-model PASS cases=" + checked
                + " exact-emitted-45degree-vertices legacy0 cached-quads all5styles/3heights/4facings item-padding120");
    }

    /**
     * Collects the side-independent quads first and then each side's quads in EnumFacing.values()
     * order. The fixed order is what lets run pair reference and rotated quads by index.
     */
    private static List<BakedQuad> all(IBakedModel model, IBlockState state) {
        List<BakedQuad> quads = new ArrayList<>();
        quads.addAll(model.func_188616_a(state, null, 0L));
        for (EnumFacing face : EnumFacing.values()) {
            quads.addAll(model.func_188616_a(state, face, 0L));
        }
        return quads;
    }

    /**
     * Renders the stack into a temporary 40×40 framebuffer under a projection that maps one unit
     * to one pixel, then reads the image back. The finally block undoes the matrix setup and
     * rebinds the client's own framebuffer whether or not drawing throws.
     */
    private static BufferedImage icon(Minecraft minecraft, ItemStack stack) {
        Framebuffer framebuffer = new Framebuffer(40, 40, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0.0D, 40.0D, 40.0D, 0.0D, -1000.0D, 1000.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            framebuffer.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            // 32, 48 and 64 out of 255 are the channels of 0x203040, the background value run
            // tests pixels against.
            GlStateManager.func_179082_a(32 / 255.0F, 48 / 255.0F, 64 / 255.0F, 1.0F);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179098_w();
            GlStateManager.func_179126_j();
            GlStateManager.func_179084_k();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            minecraft.field_71460_t.func_175072_h();
            RenderHelper.func_74520_c();
            // At (12, 12) the 16-pixel icon sits centred in the 40-pixel frame, spanning 12..27.
            minecraft.func_175599_af().func_180450_b(stack, 12, 12);
            RenderHelper.func_74518_a();
            // glFinish ensures drawing has completed before the pixels are read.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(40, 40, framebuffer);
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            framebuffer.func_147608_a();
            minecraft.func_147110_a().func_147610_a(true);
        }
    }

    private FurnitureModelChecks() {
    }
}
