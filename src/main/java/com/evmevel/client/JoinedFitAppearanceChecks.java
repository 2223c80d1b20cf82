/*
 * Checks that the programmable screen housing model, when it fits artwork across a joined group of
 * blocks, draws the same pixels as an independently computed centered crop. run picks a square
 * texture, the first wide texture and three panel textures, and builds 1x1, 2x3 and 3x2 groups for
 * each. For each group it renders the model's north-facing quads and a single reference quad from
 * legacyFace through pixels. A failed check ends in require throwing IllegalStateException, and
 * success prints a PASS line with fifteen cases.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

final class JoinedFitAppearanceChecks {
    static void run(Minecraft mc) throws Exception {
        int square = ScreenHousingTextures.screenIndex("corp/ashiro_logo");
        // Takes the first texture in catalog order whose sprite is not the missing sprite and
        // whose aspect exceeds 1.4; wide stays -1 if none qualifies.
        int wide = -1; for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) { TextureAtlasSprite s = mc.func_147117_R().func_110572_b(ScreenHousingTextures.texture(i)); if (s != mc.func_147117_R().func_174944_f() && UnifiedTextureSprites.aspect(s) > 1.4d) { wide = i; break; } }
        require(square > 0 && wide >= 0, "square and wide native artwork available");
        String[] panelIds = {"ceiling_pale_grey_plain", "ceiling_industrial_grey_plain", "ceiling_dark_cyan_metallic_plain"};
        String[] panelSources = {"ceiling/pale_grey/plain", "ceiling/industrial_grey/plain", "ceiling/dark_cyan_metallic/plain"};
        // Slots 0 and 1 hold the square and wide choices, and the loop below fills slots 2 to 4
        // with the panel indices in panelIds order.
        int[] textures = {square, wide, 0, 0, 0};
        for (int i = 0; i < panelIds.length; i++) {
            int selected = ScreenHousingTextures.screenIndex(panelSources[i]);
            // The index must map back to the expected id, so a path that resolves to another
            // catalog entry fails.
            require(selected > 0 && panelIds[i].equals(ScreenHousingTextures.IDS[selected]), "actual Panels catalog selection exists: " + panelIds[i]); textures[i + 2] = selected;
        }
        System.out.println("[evmevel][reprolab] joined-fit-vanilla selectedPanelIds=" + Arrays.toString(panelIds) + " textureChoices=" + Arrays.toString(textures));
        int cases = 0;
        // Representative square, wide, and heterogeneous panel textures across
        // single, tall, and wide component groups.
        for (int texture : textures) for (int[] size : new int[][] {{1,1},{2,3},{3,2}}) {
            int w = size[0], h = size[1]; TextureAtlasSprite sprite = mc.func_147117_R().func_110572_b(ScreenHousingTextures.texture(texture));
            IBlockState state = ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P().func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.NORTH);
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            // Cells fill a w by h grid at z 0 facing north, and each tile's texture and layout
            // mode 2 reach the model only as NBT inside the structure.
            for (int y=0;y<h;y++) for (int x=0;x<w;x++) { BlockPos p = new BlockPos(x,y,0); TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector(); tile.func_174878_a(p); tile.setHousingTexture(texture); tile.setMainTextureLayout(2); cells.add(new VehicleStructure.Cell(p, state, tile.func_189515_b(new NBTTagCompound()))); }
            VehicleWorld view = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells)); List<int[]> actual = new ArrayList<>();
            ProgrammableHousingModel model = new ProgrammableHousingModel(mc.func_175602_ab().func_184389_a(state), false, false, name -> mc.func_147117_R().func_110572_b(name), () -> new VertexFormat(DefaultVertexFormats.field_176600_a));
            for (VehicleStructure.Cell cell : cells) for (BakedQuad quad : model.func_188616_a(ModBlocks.PROGRAMMABLE_BLOCK.getExtendedState(state, view, cell.pos), null, 0L)) {
                // Each vertex is 7 ints: x, y, z, color, u, v and lightmap. Only quads whose four
                // z values are zero are kept, which drops the housing's other faces.
                int[] data = quad.func_178209_a().clone(); int stride = data.length / 4; require(stride == 7, "vanilla BLOCK records"); boolean north = true; for (int v = 0; v < 4; v++) north &= Math.abs(Float.intBitsToFloat(data[v * stride + 2])) < 1.0e-6d; if (!north) continue;
                // Shifts block-local x and y by the cell position, so a vertex at (0, 1) in the
                // cell at (1, 2) lands at (1, 3) in group space.
                for (int v = 0; v < 4; v++) { data[v * 7] = Float.floatToRawIntBits(Float.intBitsToFloat(data[v * 7]) + cell.pos.func_177958_n()); data[v * 7 + 1] = Float.floatToRawIntBits(Float.intBitsToFloat(data[v * 7 + 1]) + cell.pos.func_177956_o()); }
                actual.add(data);
            }
            BufferedImage rendered = pixels(mc, actual, w, h);
            BufferedImage legacy = pixels(mc, Collections.singletonList(legacyFace(sprite, w, h)), w, h);
            int different = 0, covered = 0;
            // Compares the 124 by 124 interior with alpha masked off. covered counts reference
            // pixels that differ from 0x19334D, the RGB of the clear color set in pixels.
            for (int y=2;y<126;y++) for (int x=2;x<126;x++) { int a=rendered.getRGB(x,y)&0xFFFFFF,b=legacy.getRGB(x,y)&0xFFFFFF; if (a!=b) different++; if (b!=0x19334D) covered++; }
            // Of the 15376 interior pixels, the reference must cover more than 12000, and the
            // model may differ in fewer than 40.
            require(covered > 12000 && different < 40, "vanilla Fit matches independent released crop: texture=" + texture + " group=" + w + "x" + h + " differingPixels=" + different);
            // Negative control for non-square groups drawn with square artwork: a letterboxed
            // layout must not pass as the crop.
            if (w != h && texture == square) {
                List<int[]> bars = new ArrayList<>(); TextureAtlasSprite black = mc.func_147117_R().func_110572_b("minecraft:blocks/concrete_black"); bars.add(legacyFace(black, w, h));
                int[] image = legacyFace(sprite, Math.min(w,h), Math.min(w,h));
                // Centers a min(w, h) square image inside the group and places it at z -0.001, off
                // the black quad's depth. For a 2x3 group the offsets are x 0 and y 0.5.
                for (int v=0;v<4;v++) { image[v*7]=Float.floatToRawIntBits(Float.intBitsToFloat(image[v*7])+(w-Math.min(w,h))/2.0f); image[v*7+1]=Float.floatToRawIntBits(Float.intBitsToFloat(image[v*7+1])+(h-Math.min(w,h))/2.0f); image[v*7+2]=Float.floatToRawIntBits(-0.001f); }
                bars.add(image); BufferedImage negative = pixels(mc,bars,w,h); int rejected=0;
                for (int y=2;y<126;y++) for (int x=2;x<126;x++) if (negative.getRGB(x,y)!=legacy.getRGB(x,y)) rejected++;
                require(rejected > 1000, "independent pixel oracle rejects added black margins");
            }
            cases++;
        }
        System.out.println("[evmevel][reprolab] joined-fit-vanilla-appearance PASS cases=" + cases + " square/wide and three actual Panels textures single/tall/wide groups independent released centered-crop pixels and black-margin negative controls");
    }

    private static int[] legacyFace(TextureAtlasSprite sprite, int w, int h) {
        // uFraction and vFraction are the shares of the sprite's width and height kept by a
        // centered crop. For a 3x2 group with a square sprite, uFraction is 1 and vFraction is
        // 2/3, so a third of the height is trimmed.
        int[] data = new int[28]; double aspect = UnifiedTextureSprites.aspect(sprite); double uFraction = Math.min(1.0d, (w / (double) h) / aspect); double vFraction = Math.min(1.0d, aspect * h / w);
        // Corners are in group units. z and the lightmap entry stay zero, and a color of -1 is
        // opaque white.
        double[][] p = {{w, h},{w, 0},{0, 0},{0, h}};
        for (int v=0;v<4;v++) {
            int o = v * 7; data[o] = Float.floatToRawIntBits((float)p[v][0]); data[o+1] = Float.floatToRawIntBits((float)p[v][1]); data[o+3] = -1;
            // Normally u is centered on 0.5 and mirrored, so x = w gives 0.5 - uFraction/2. A
            // single non-square block instead takes a crop anchored at zero: for aspect 2, u spans
            // 0 to 0.5 and tv spans 0 to 1.
            double u = w == 1 && h == 1 && Math.abs(aspect-1.0d) > 0.005d ? (1.0d - p[v][0]) / Math.max(1.0d, aspect) : 0.5d + (1.0d - p[v][0] / w - 0.5d) * uFraction;
            double tv = w == 1 && h == 1 && Math.abs(aspect-1.0d) > 0.005d ? (1.0d - p[v][1]) * Math.min(1.0d, aspect) : 0.5d + (1.0d - p[v][1] / h - 0.5d) * vFraction;
            // Sprite interpolation works on a 0 to 16 scale, hence the factor of 16.
            data[o+4] = Float.floatToRawIntBits(sprite.func_94214_a(u*16.0d)); data[o+5] = Float.floatToRawIntBits(sprite.func_94207_b(tv*16.0d));
        }
        return data;
    }

    private static BufferedImage pixels(Minecraft mc, List<int[]> quads, int w, int h) {
        final int size = 128; Framebuffer frame = new Framebuffer(size, size, true);
        // Both matrices are pushed before the try so that finally can pop them. The projection
        // maps 0..w by 0..h onto 128 pixels, which gives 64 pixels per block horizontally for w =
        // 2.
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D(); GlStateManager.func_179130_a(0, w, 0, h, -2, 2); GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            // 16640 sets the color and depth clear bits. Lighting, fog, blending and culling are
            // switched off so model and reference quads are drawn in the same plain textured
            // state.
            frame.func_147610_a(true); GlStateManager.func_179096_D(); GlStateManager.func_179082_a(0.10f, 0.20f, 0.30f, 1); GlStateManager.func_179132_a(true); GlStateManager.func_179086_m(16640); GlStateManager.func_179140_f(); GlStateManager.func_179106_n(); GlStateManager.func_179084_k(); GlStateManager.func_179129_p(); GlStateManager.func_179098_w(); GlStateManager.func_179126_j();
            // Draws the raw 28-int records as quads (mode 7) from the block atlas, so every record
            // must follow the vanilla BLOCK layout.
            GlStateManager.func_179131_c(1, 1, 1, 1); mc.field_71460_t.func_175072_h(); mc.func_110434_K().func_110577_a(TextureMap.field_110575_b); BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c(); buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a); for (int[] data : quads) buffer.func_178981_a(data); Tessellator.func_178181_a().func_78381_a();
            return ScreenShotHelper.func_186719_a(size, size, frame);
        } finally {
            // Pops the matrices in reverse order, deletes the temporary frame and rebinds the main
            // framebuffer, even if drawing throws.
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888); frame.func_147608_a(); mc.func_147110_a().func_147610_a(true);
        }
    }

    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException("Joined Fit appearance: " + message); }

    private JoinedFitAppearanceChecks() { }
}
