/*
 * Runs an in-world check that a filled diagonal wall keeps its exposed fill texture on the cap
 * when a flat wall touches its top or bottom. For every facing, inversion, top or bottom contact
 * and fill value 1 to 3, run places the diagonal and sets its fill on the tile. It then places a
 * flat wall at the depth closest to the diagonal's end and reads the cached mesh's vertex array
 * through reflection. Any failed condition throws through require, the finally block removes the
 * test blocks, and a pass line reports the case count.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.io.File;
import java.lang.reflect.Field;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class DiagonalFilledCapChecks {
    static void run(Minecraft mc, File output) throws Exception {
        World world = mc.field_71441_e;
        // The test site is 3 blocks along x and z from the player at fixed height 70, and whatever
        // stands there is replaced.
        BlockPos pos = new BlockPos(mc.field_71439_g.field_70165_t + 3.0D, 70.0D, mc.field_71439_g.field_70161_v + 3.0D);
        int cases = 0;
        BlockProgrammableWall diagonal = (BlockProgrammableWall) Block.func_149684_b(
            "evmevel:programmable_diagonal_wall");
        BlockProgrammableWall flat = (BlockProgrammableWall) Block.func_149684_b("evmevel:programmable_wall");
        TextureAtlasSprite sprite = mc.func_147117_R().func_110572_b(
            "evmevel:blocks/space_doors/medium/double_frame_metal");
        // Reflection reads the mesh's vertices field directly, so if StaticSurfaceMesh renames it,
        // getDeclaredField throws before any block is placed.
        Field data = StaticSurfaceMesh.class.getDeclaredField("vertices");
        data.setAccessible(true);
        try {
            for (EnumFacing facing : EnumFacing.field_176754_o)
                for (boolean inverted : new boolean[] { false, true })
                    for (boolean upper : new boolean[] { false, true })
                        for (int fill = 1; fill <= 3; fill++) {
                            IBlockState state = diagonal.func_176223_P()
                                .func_177226_a(BlockProgrammableWall.FACING, facing)
                                .func_177226_a(BlockProgrammableWall.INVERTED, inverted);
                            // Flag 2 sends the change to clients without a neighbour block update.
                            world.func_180501_a(pos, state, 2);
                            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) world.func_175625_s(pos);
                            tile.setDiagonalGeometry(0, fill);
                            // This is the expected edge position in pixel units: near() is taken
                            // at height 1 for the top end and 0 for the bottom, then scaled by 16.
                            double expected = 16.0D * DiagonalWallGeometry.near(0, inverted, upper ? 1.0D : 0.0D);
                            // Flat wall depth whose start lies closest to the diagonal's edge at this end
                            int depth = 0;
                            // Strict less-than keeps the lower depth on a tie, so depth stays 0
                            // when start(0) is as close as any other start.
                            for (int d = 1; d < 3; d++) {
                                if (Math.abs(PanelDepth.start(d) - expected)
                                    < Math.abs(PanelDepth.start(depth) - expected)) {
                                    depth = d;
                                }
                            }
                            BlockPos next = upper ? pos.func_177984_a() : pos.func_177977_b();
                            world.func_180501_a(next, flat.func_176223_P()
                                .func_177226_a(BlockProgrammableWall.FACING, facing)
                                .func_177226_a(BlockProgrammableWall.DEPTH, depth), 2);
                            // Both checks guard the premise. A NaN flatEnd would mean no join at
                            // all, and a covered end would hide the cap anyway, so either would
                            // make the texture scan below meaningless.
                            require(!Double.isNaN(BlockProgrammableWall.flatEnd(state, world, pos, upper)),
                                "negative control: flat wall actually joins the diagonal");
                            require(!BlockProgrammableWall.coveredFlatEnd(state, world, pos, upper),
                                "thin wall cannot cover the entire filled cap");
                            float[] vertices = (float[]) data.get(DiagonalWallMeshCache.get(
                                tile, state, sprite, sprite));
                            boolean exposed = false;
                            double plane = upper ? 16.0D : 0.0D;
                            // flatEnd is scaled to pixels like expected, and the flat wall's
                            // footprint is taken as the 4-unit band from near to near + 4.
                            double near = 16.0D * BlockProgrammableWall.flatEnd(state, world, pos, upper);
                            // Vertices are 8 floats each; look for cap-plane fill faces outside the flat wall's footprint
                            for (int i = 0; i < vertices.length; i += 8) {
                                // A vertex counts as exposed when component 1 lies on the cap
                                // plane (0 or 16), component 6 exceeds 0.5 in magnitude, and
                                // component 2 falls outside the footprint band, with a 1e-5
                                // tolerance.
                                if (Math.abs(vertices[i + 1] - plane) < 1.0e-5D
                                    && Math.abs(vertices[i + 6]) > 0.5D
                                    && (vertices[i + 2] < near - 1.0e-5D
                                        || vertices[i + 2] > near + 4.0D + 1.0e-5D)) {
                                    exposed = true;
                                }
                            }
                            // Fill 3 must always show exposed faces, fill 1 only when near is
                            // above 4, and fill 2 only when near is below 8. For example, fill 1
                            // with near = 4 is not checked, while fill 2 with near = 6 is.
                            if (fill == 3 || fill == 1 && near > 4.0D || fill == 2 && near < 8.0D) {
                                require(exposed, "exposed fill top/bottom texture survives flat contact");
                            }
                            // Only this single configuration is captured to an image, with 60 as
                            // the angle argument.
                            if (facing == EnumFacing.NORTH && !inverted && upper && fill == 1) {
                                ContactRenderCapture.save(mc, output, "filled-diagonal-under-wall", 60.0F, pos,
                                    next, new BlockPos[0]);
                            }
                            // The flat wall is removed each pass so the next case starts with only
                            // the diagonal, and pos itself is overwritten by the next
                            // setBlockState.
                            world.func_175698_g(next);
                            cases++;
                        }
        } finally {
            // This runs even when require throws, clearing both possible contact positions and the
            // test block.
            world.func_175698_g(pos.func_177984_a());
            world.func_175698_g(pos.func_177977_b());
            world.func_175698_g(pos);
        }
        System.out.println("[evmevel][reprolab] diagonal-filled-caps PASS cases=" + cases
            + " Inside/Outside/Both fills, top/bottom flat contacts and all facings");
    }

    /**
     * The thrown message is prefixed so a failure names this check.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("Filled diagonal cap: " + message);
        }
    }
}
