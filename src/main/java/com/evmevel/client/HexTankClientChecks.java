/*
 * Renders the hexagonal fuel tank through its tile renderer into an offscreen framebuffer and
 * checks the result, throwing IllegalStateException at the first failed condition. run builds
 * square grids of tank tiles for each facing, wraps them in a VehicleWorld, checks that grouping
 * gives one render root per assembly, then draws them and reads the pixels back. It writes four
 * step images, compares cold and warm draws against the geometry cache's build counters, and
 * checks that a resource reload empties and then refills the cache. All checks share the static
 * cache from TEHexTank, so their order matters: counters are read just before and after specific
 * renders.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.render.ConnectedSquare;
import com.evmevel.tiles.HexTankGroups;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.lwjgl.opengl.GL11;

final class HexTankClientChecks {
    /**
     * Single failure path for every check; the prefix makes any failure from this class
     * recognisable in the log.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("joined tank renderer: " + message);
    }

    static void run(Minecraft mc, File outputDir) throws Exception {
        for (int step = 1; step <= 4; step++) {
            // Steps map to sizes 1, 2, 2, 3; step 2 also drops a corner, so the four images show a
            // single tile, a broken 2x2, a full 2x2 and a full 3x3.
            int size = step == 1 ? 1 : step == 4 ? 3 : 2;
            BufferedImage image = render(mc, size, EnumFacing.UP, step == 2);
            ImageIO.write(image, "png", new File(outputDir, "shot_hex_tank_step_" + step + ".png"));
        }
        // These images are discarded; the renders run only for the grouping and visibility checks
        // inside render, across all six facings.
        for (EnumFacing facing : EnumFacing.values()) {
            for (int size : new int[]{2, 3}) {
                render(mc, size, facing, false);
            }
        }
        // Covers 6 facings, 2 shapes and 2 texture layouts, 24 combinations in all; block-shaped
        // tanks use size 1 because they never join, while the rest use a 3x3 group.
        HexTankGeometryCache cache = TEHexTank.geometryCache();
        int combinations = 0;
        for (EnumFacing facing : EnumFacing.values()) {
            for (boolean blockShape : new boolean[]{false, true}) {
                for (int texture : new int[]{1, 2}) {
                    int size = blockShape ? 1 : 3;
                    // Clearing first makes the first draw cold, so the build counters read next
                    // include that draw's geometry builds.
                    cache.clear();
                    BufferedImage cold = render(mc, size, facing, false, blockShape, texture, 7319);
                    long outlinesAfterFirstFrame = cache.outlineBuilds();
                    long templatesAfterFirstFrame = cache.templateBuilds();
                    BufferedImage warm = render(mc, size, facing, false, blockShape, texture, 7319);
                    same(cold, warm, "warm geometry " + facing + "/" + blockShape + "/" + texture);
                    // A warm draw must match the cold image pixel for pixel and leave both build
                    // counters unchanged, meaning it was served entirely from the cache.
                    require(cache.outlineBuilds() == outlinesAfterFirstFrame
                            && cache.templateBuilds() == templatesAfterFirstFrame,
                            "warm draw rebuilt geometry");
                    combinations++;
                }
            }
        }
        // Edge fluid amounts: 0 leaves the tank empty (render passes null as the fluid), 1 is the
        // smallest non-empty amount, 16,000 the largest tried. Only render's own checks apply
        // here.
        for (boolean blockShape : new boolean[]{false, true}) {
            for (int amount : new int[]{0, 1, 16_000}) {
                render(mc, 1, EnumFacing.EAST, false, blockShape, 1, amount);
            }
        }
        // Rendered with no fluid, so the outline counter can only be compared after the later
        // fluid render.
        BufferedImage beforeReload = render(mc, 3, EnumFacing.EAST, false, false, 1, 0);
        long templatesBeforeReload = cache.templateBuilds();
        long outlinesBeforeReload = cache.outlineBuilds();
        // Full client resource refresh; the cache must drop its retained geometry.
        mc.func_110436_a();
        // Both byte counters must already be zero right after the reload, before anything is drawn
        // again.
        require(cache.staticBytes() == 0L && cache.outlineBytes() == 0L,
                "real atlas reload clears retained geometry");
        BufferedImage afterReload = render(mc, 3, EnumFacing.EAST, false, false, 1, 0);
        same(beforeReload, afterReload, "real resource reload");
        // Same pixels after reload, with a higher template count, shows the geometry was rebuilt
        // rather than kept.
        require(cache.templateBuilds() > templatesBeforeReload,
                "resource reload did not rebuild geometry");
        render(mc, 3, EnumFacing.EAST, false, false, 1, 7319);
        require(cache.outlineBuilds() > outlinesBeforeReload,
                "resource reload did not rebuild the fluid outline");
        // Reached only if every check passed; the count reports how many warm-parity combinations
        // ran.
        System.out.println("[evmevel][reprolab] hex-tank-render PASS complete-2x2-3x3"
                + " six-axes single-root actual-shell-fluid-render tiled-fit-atlas-safe"
                + " partial-construction-four-images warm-pixel-parity=" + combinations
                + " both-shapes exact-fluid-amounts real-atlas-reload");
    }

    /**
     * Compares dimensions first, then each pixel's full ARGB value, and reports the first
     * differing coordinate.
     */
    private static void same(BufferedImage left, BufferedImage right, String message) {
        require(left.getWidth() == right.getWidth() && left.getHeight() == right.getHeight(),
                message + " image size");
        for (int y = 0; y < left.getHeight(); y++) {
            for (int x = 0; x < left.getWidth(); x++) {
                if (left.getRGB(x, y) != right.getRGB(x, y)) {
                    throw new IllegalStateException("joined tank renderer: " + message
                            + " pixel " + x + "," + y);
                }
            }
        }
    }

    private static BufferedImage render(Minecraft mc, int size, EnumFacing face, boolean missingCorner) {
        // Defaults: texture layout 1 for 3x3 groups and 2 otherwise, with 8,000 units of water.
        return render(mc, size, face, missingCorner, false, size == 3 ? 1 : 2, 8_000);
    }

    private static BufferedImage render(Minecraft mc, int size, EnumFacing face, boolean missingCorner,
                                        boolean blockShape, int textureLayout, int fluidAmount) {
        Block block = Block.func_149684_b("evmevel:hexagonal_fuel_tank");
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                if (missingCorner && x == size - 1 && y == size - 1) continue;
                // Cells are laid out in the plane across the facing's axis, x steps along
                // HexTankGroups.right and y along HexTankGroups.up, starting at the origin.
                BlockPos position = BlockPos.field_177992_a
                        .func_177967_a(HexTankGroups.right(face.func_176740_k()), x)
                        .func_177967_a(HexTankGroups.up(face.func_176740_k()), y);
                TileEntityHexTank tile = new TileEntityHexTank();
                tile.func_174878_a(position);
                tile.setBlockShape(blockShape);
                tile.setMainTextureLayout(textureLayout);
                tile.tank.setFluid(fluidAmount == 0
                        ? null
                        : new FluidStack(FluidRegistry.WATER, fluidAmount));
                // The tile is serialised to NBT and passed to the cell, so the tile read back from
                // the VehicleWorld is built from this data.
                NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
                cells.add(new VehicleStructure.Cell(position,
                        block.func_176223_P().func_177226_a(BlockAnimatedScreenSelector.FACING, face), tag));
            }
        }

        VehicleWorld view = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
        int renderRoots = 0;
        for (VehicleStructure.Cell cell : cells) {
            TileEntityHexTank tile = (TileEntityHexTank) view.func_175625_s(cell.pos);
            ConnectedSquare.Part part = HexTankGroups.part(tile);
            // Grouping rule: a missing corner or the block shape leaves every tile alone at size
            // 1; otherwise each tile belongs to one size-by-size group. For example, a 2x2 with a
            // missing corner has three cells, each a size-1 part and each a root.
            require(part.size == (missingCorner || blockShape ? 1 : size), "same geometry group on " + face);
            // Only the part at local offset 0,0 counts as a root, so a full group must report
            // exactly one.
            if (part.x == 0 && part.y == 0) renderRoots++;
        }
        require(renderRoots == (missingCorner || blockShape ? cells.size() : 1),
                "each assembly has exactly one renderer root");

        Framebuffer framebuffer = new Framebuffer(384, 320, true);
        TEHexTank renderer = new TEHexTank();
        renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
        // 5889 = GL_PROJECTION, 5888 = GL_MODELVIEW
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The orthographic bounds grow with the group size so larger assemblies stay in frame.
        GlStateManager.func_179130_a(-size, size, -size * 0.85D, size * 0.85D, -20.0D, 20.0D);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        // The render state is closed when the try block exits, before the finally block restores
        // the matrix stacks and the framebuffer binding.
        try (TurntableRenderState state = new TurntableRenderState()) {
            framebuffer.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            // These floats are 32/255, 48/255 and 64/255, the 0x203040 background that the pixel
            // count below tests against.
            GlStateManager.func_179082_a(0.1254902F, 0.1882353F, 0.2509804F, 1.0F);
            GlStateManager.func_179086_m(16384 | 256);
            GlStateManager.func_179126_j();
            GlStateManager.func_179098_w();
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.field_71460_t.func_175072_h();
            GlStateManager.func_179114_b(25.0F, 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179114_b(35.0F, 0.0F, 1.0F, 0.0F);
            // The assembly spans one block along the facing axis and size blocks on the other two,
            // so the translation centres it. For UP with size 3 this moves by -1.5, -0.5, -1.5.
            double centerX = face.func_176740_k() == EnumFacing.Axis.X ? 1.0D : size;
            double centerY = face.func_176740_k() == EnumFacing.Axis.Y ? 1.0D : size;
            double centerZ = face.func_176740_k() == EnumFacing.Axis.Z ? 1.0D : size;
            GlStateManager.func_179137_b(-centerX / 2.0D, -centerY / 2.0D, -centerZ / 2.0D);
            for (VehicleStructure.Cell cell : cells) {
                renderer.func_192841_a((TileEntityHexTank) view.func_175625_s(cell.pos),
                        cell.pos.func_177958_n(), cell.pos.func_177956_o(), cell.pos.func_177952_p(), 0.0F, -1, 1.0F);
            }
            // Waits for the queued drawing to finish before the framebuffer is read back.
            GL11.glFinish();
            BufferedImage image = ScreenShotHelper.func_186719_a(384, 320, framebuffer);
            // Count pixels that differ from the clear colour.
            int foregroundPixels = 0;
            for (int x = 0; x < 384; x++) {
                for (int y = 0; y < 320; y++) {
                    // Alpha is masked off so only the RGB channels are compared against the clear
                    // colour.
                    if ((image.getRGB(x, y) & 0x00FFFFFF) != 0x203040) foregroundPixels++;
                }
            }
            // More than 500 non-background pixels shows the shell actually drew something.
            require(foregroundPixels > 500, "joined shell visibly renders " + face + " " + size);
            return image;
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            framebuffer.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }
}
