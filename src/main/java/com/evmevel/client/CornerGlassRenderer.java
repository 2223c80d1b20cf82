/*
 * Draws one corner-glass tile in the current render pass. It first decides from the pass and the
 * material's opacity whether to draw the pane, the frame, both or neither, and tells any Observer
 * of that choice. When something is drawn, the GL state is pushed and set up; the frame mesh is
 * drawn before the pane mesh, both bent to the block's CornerGlassGeometry, and the state is then
 * restored. Bent meshes are cached in a small table so the same source and geometry pair is built
 * only once while it stays in the cache.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.render.CornerGlassGeometry;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraftforge.client.MinecraftForgeClient;

final class CornerGlassRenderer {
    private CornerGlassRenderer() {}

    private static final GlassSurfaceGroups.Layout UNIT = new GlassSurfaceGroups.Layout(0, 0, 1, 1);
    /**
     * Keeps at most 128 bent meshes, dropping the least recently used one first because the map is
     * in access order. Keys are lists, so a hit depends on how the mesh and geometry compare for
     * equality.
     */
    private static final Map<List<?>, StaticSurfaceMesh> MESHES = new LinkedHashMap<List<?>, StaticSurfaceMesh>(128, 0.75F, true) {
        protected boolean removeEldestEntry(Map.Entry<List<?>, StaticSurfaceMesh> entry) { return size() > 128; }
    };

    /**
     * Builds the source mesh reshaped to the geometry on the first request and returns the cached
     * copy after that.
     */
    private static StaticSurfaceMesh project(StaticSurfaceMesh source, CornerGlassGeometry geometry) {
        return MESHES.computeIfAbsent(Arrays.asList(source, geometry), key -> source.cornerGlass(geometry));
    }

    interface Observer {
        void rendered(TileEntityProgrammableGlass tile, int pass, boolean pane, boolean frame, double x, double y, double z);
    }

    /**
     * Read once into a local on each render, so a change made during a call does not affect that
     * call.
     */
    static volatile Observer observer;

    static void render(TileEntityProgrammableGlass tile, BlockProgrammableCornerGlass block, IBlockState state, double x, double y, double z) {
        int pass = MinecraftForgeClient.getRenderPass();
        boolean opaque = GlassMaterials.opaque(tile.getMaterial(), tile.getTint());
        // A negative pass draws the pane whatever its opacity. Otherwise an opaque pane draws only
        // in pass 0 and a translucent one only in pass 1; for example, translucent glass in pass 0
        // gets no pane here. GlassPanePolicy can still leave the pane out.
        boolean pane = (pass < 0 || pass == (opaque ? 0 : 1)) && !GlassPanePolicy.omitPane(opaque, VehicleRenderPass.shadow());
        // The frame is skipped in pass 1, so it is drawn in pass 0 or in a negative pass only.
        boolean frame = tile.isFramed() && pass != 1;
        if (pass == 1 && tile.fluids.any()) WaterloggedRenderer.render(tile, x, y, z);
        Observer watching = observer;
        // The observer is told before the early return, so it also sees calls that draw nothing.
        if (watching != null) watching.rendered(tile, pass, pane, frame, x, y, z);
        if (!pane && !frame) return;

        Minecraft mc = Minecraft.func_71410_x();
        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(x, y, z);
        GlStateManager.func_179129_p();
        GlStateManager.func_179140_f();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        CornerGlassGeometry geometry = block.geometry(state, tile);
        int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();

        // The frame is drawn with blending off and depth writes on.
        if (frame) {
            GlStateManager.func_179084_k();
            GlStateManager.func_179132_a(true);
            // When frameAppearance.tile is set, all four bits are used and the neighbours are
            // ignored.
            int mask = tile.frameAppearance.tile ? 0xf : block.frameMask(tile.func_145831_w(), tile.func_174877_v(), state);
            buffer.func_181668_a(7, BlockSurfaceFormat.get());
            project(GlassFrameMesh.get(tile, UNIT, mask), geometry)
                .draw(buffer, light >>> 16, tile.frameAppearance.light() > 0 ? 240 : light & 0xffff);
            Tessellator.func_178181_a().func_78381_a();
        }

        if (pane) {
            String texture = GlassMaterials.texture(tile.getMaterial(), tile.getShade(), tile.getSize(), tile.getTint());
            // A negative material uses texture layout 0 instead of the tile's own layout.
            StaticSurfaceMesh source = GlassSurfaceMapping.map(TEProgrammableGlass.materialPlane(), mc.func_147117_R().func_110572_b(texture), UNIT, true, 0.0, 0.0, tile.getMaterial() < 0 ? 0 : tile.getTextureLayout());
            if (opaque) GlStateManager.func_179084_k(); else GlStateManager.func_179147_l();
            // Only opaque panes write depth, so a translucent pane does not hide what is drawn
            // behind it later.
            GlStateManager.func_179132_a(opaque);
            GlStateManager.func_179092_a(516, 0.003F);
            buffer.func_181668_a(7, BlockSurfaceFormat.get());
            GlazingDisplay.draw(project(source, geometry), tile, buffer, light >>> 16, GlassInsertLighting.block(tile, light & 0xffff), GlassMaterials.opacity(tile.getMaterial(), tile.getTint()));
            Tessellator.func_178181_a().func_78381_a();
        }

        // Puts back the depth, alpha, blend, cull and lighting settings changed above, then
        // rebinds the block atlas for whatever draws next.
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179092_a(516, 0.1F);
        GlStateManager.func_179084_k();
        GlStateManager.func_179089_o();
        GlStateManager.func_179145_e();
        GlStateManager.func_179121_F();
        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
    }
}
