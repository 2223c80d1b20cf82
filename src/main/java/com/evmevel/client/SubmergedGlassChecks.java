/*
 * Checks that a programmable diagonal glass block picks up the tint of water placed above it. For
 * each slope mode, facing and inversion, it places the block and sets up its tile. It saves one
 * capture with nothing above and one with a 3x3 water layer one block up, then compares the two
 * pixel by pixel. Any failed condition throws IllegalStateException, and the finally block clears
 * the block and the layer either way.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.properties.IProperty;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

final class SubmergedGlassChecks {
    static void run(Minecraft mc, File output) throws Exception {
        BlockPos pos = new BlockPos(310, 36, 142);
        List<BlockPos> roof = new ArrayList<BlockPos>();
        // The nine roof positions sit one block above pos, offset from -1 to 1 in x and z.
        for (int x = -1; x <= 1; ++x)
            for (int z = -1; z <= 1; ++z) roof.add(pos.func_177982_a(x, 1, z));
        int cases = 0;
        try {
            for (int mode = 0; mode < 3; ++mode) for (EnumFacing facing : EnumFacing.field_176754_o)
                for (boolean inverted : new boolean[] { false, true }) {
                    mc.field_71441_e.func_180501_a(pos,
                            ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS.func_176223_P()
                                    .func_177226_a((IProperty) BlockProgrammableWall.FACING, facing)
                                    .func_177226_a((IProperty) BlockProgrammableWall.INVERTED, inverted), 2);
                    TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(pos);
                    tile.setDiagonalGeometry(mode, 0);
                    tile.setGlassShade(12);
                    tile.setGlassAppearance(1, true);
                    require(tile.shouldRenderInPass(0),
                            "opaque frame must draw before translucent world water");
                    String name = "submerged-diagonal-" + mode + "-" + facing + "-" + inverted;
                    ContactRenderCapture.save(mc, output, name + "-dry", 65.0F, pos, pos.func_177984_a(), roof.toArray(new BlockPos[0]));
                    for (BlockPos p : roof) mc.field_71441_e.func_180501_a(p,
                            Blocks.field_150355_j.func_176223_P(), 2);
                    ContactRenderCapture.save(mc, output, name + "-water", 65.0F, pos, pos.func_177984_a(), roof.toArray(new BlockPos[0]));
                    // The loop is bounded by the dry image's size, so the wet capture must be at
                    // least that large.
                    BufferedImage dry = ImageIO.read(new File(output, name + "-dry.png"));
                    BufferedImage wet = ImageIO.read(new File(output, name + "-water.png"));
                    int mask = 0, tinted = 0;
                    for (int y = 0; y < dry.getHeight(); ++y) for (int x = 0; x < dry.getWidth(); ++x) {
                        int d = dry.getRGB(x, y), w = wet.getRGB(x, y);
                        int r = (d >> 16) & 255, g = (d >> 8) & 255, b = d & 255;
                        // A casing pixel is nearly grey and is not close to (41,46,51). For
                        // example, (100,102,105) has a spread of 5 and a distance of 169, so it
                        // counts.
                        boolean casing = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) <= 18
                                && Math.abs(r - 41) + Math.abs(g - 46) + Math.abs(b - 51) >= 24
                                && r >= 25 && r <= 180;
                        if (!casing) continue;
                        ++mask;
                        // The pixel counts as tinted when the wet blue-minus-red exceeds the dry
                        // one by more than 12. For example, dry (100,102,105) gives 5, and wet
                        // (80,95,120) gives 40 > 17.
                        if ((w & 255) - ((w >> 16) & 255) > (b - r) + 12) ++tinted;
                    }
                    // Over 100 casing pixels are required so that a nearly empty frame cannot
                    // pass.
                    require(mask > 100 && tinted > mask * 0.50,
                            "submerged frame bypassed water tint " + name + " mask=" + mask + " tinted=" + tinted);
                    // The blocks are cleared per case so the next placement starts without water.
                    for (BlockPos p : roof) mc.field_71441_e.func_175698_g(p);
                    mc.field_71441_e.func_175698_g(pos);
                    // This line is reached only on success, so the summary prints only when every
                    // case passed.
                    ++cases;
                }
        } finally {
            mc.field_71441_e.func_175698_g(pos);
            for (BlockPos p : roof) mc.field_71441_e.func_175698_g(p);
        }
        System.out.println("[evmevel][reprolab] submerged-glass-compositing PASS cases=" + cases
                + " three slopes four facings inversions native water above opaque rails pixel tint masks");
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
