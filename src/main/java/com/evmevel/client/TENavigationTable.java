/*
 * Renders a navigation table tile each frame: the module model always, then either the map (when
 * the settings texture is -5) or one display quad, and finally any mount. Only the tile that owns
 * the reader draws the map, and navigationSubmissions counts those draws. Other tiles of the
 * assembly take the reader's settings and draw their share of the display on a patch from
 * NavigationLayout.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockNavigationTable;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.tiles.TileEntityNavigationTable;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/**
 * Draws the chosen display over the table's flat display patch. The patch is
 * cached per tile and rebuilt when the facing, display facing, connections or
 * assembly size change.
 */
public final class TENavigationTable extends TileEntitySpecialRenderer<TileEntityNavigationTable> {
    /** Counts map renders submitted by reader tables. */
    public static long navigationSubmissions;

    /**
     * Holds the inputs the patch was built from together with the resulting patch.
     */
    private static final class Surface {
        final BlockPos origin;
        final int width;
        final int depth;
        final int mask;
        final EnumFacing facing;
        final EnumFacing display;
        final NavigationLayout.DisplayPatch patch;

        /**
         * Facings are converted to NavigationLayout's types by name, and the tile position and
         * origin are passed as absolute cells.
         */
        Surface(TileEntityNavigationTable tile, EnumFacing facing, NavigationLayout.Kind kind) {
            origin = tile.origin();
            width = tile.assemblyWidth();
            depth = tile.assemblyDepth();
            mask = tile.connections();
            this.facing = facing;
            display = tile.displayFacing();
            BlockPos at = tile.func_174877_v();
            patch = NavigationLayout.displayPatch(kind, NavigationLayout.Facing.valueOf(facing.name()),
                    new NavigationLayout.Cell(at.func_177958_n(), at.func_177956_o(), at.func_177952_p()),
                    mask, NavigationLayout.Facing.valueOf(display.name()),
                    new NavigationLayout.Cell(origin.func_177958_n(), origin.func_177956_o(),
                            origin.func_177952_p()), width, depth);
        }

        /**
         * Every input is compared except the tile position and kind, so a change in either of
         * those alone keeps the old patch.
         */
        boolean matches(TileEntityNavigationTable tile, EnumFacing facing) {
            return this.facing == facing && display == tile.displayFacing()
                    && mask == tile.connections() && width == tile.assemblyWidth()
                    && depth == tile.assemblyDepth() && origin.equals(tile.origin());
        }
    }

    /**
     * Weak keys let an entry go once its tile is no longer referenced elsewhere.
     */
    private static final Map<TileEntityNavigationTable, Surface> SURFACES = new WeakHashMap<>();

    @Override
    public void func_192841_a(TileEntityNavigationTable tile, double x, double y, double z,
            float partialTicks, int destroyStage, float alpha) {
        if (!tile.renderReady()) return;
        NavigationModuleRenderer.render(tile, x, y, z);
        // A texture value of -5 selects map mode.
        if (tile.screenSettings().texture == -5) {
            // Only the reader tile draws the map.
            if (!tile.ownsReader()) {
                return;
            }
            GlStateManager.func_179094_E();
            // try/finally keeps the push and pop paired even if the map renderer throws.
            try {
                GlStateManager.func_179137_b(x, y, z);
                navigationSubmissions++;
                NavigationMapRenderer.table(tile);
            } finally {
                GlStateManager.func_179121_F();
            }
            // The mount is drawn here too because this branch returns before the shared mount call
            // at the end; its offsets subtract the tile position, the same shift used for the
            // patch.
            MachineMountSurface mount = tile.mount();
            if (mount != null) {
                TETokenSlot.nativeMount(tile, mount,
                        x - tile.func_174877_v().func_177958_n(),
                        y - tile.func_174877_v().func_177956_o(),
                        z - tile.func_174877_v().func_177952_p(), partialTicks);
            }
            return;
        }

        // Draws only when a reader exists, the assembly is formed, and the reader is either in map
        // mode or has its screen on with a texture index of 0 or higher.
        TileEntityNavigationTable root = tile.reader();
        if (root != null && (root.screenSettings().texture == -5
                || (root.screenOn() && root.screenSettings().texture >= 0))
                && tile.formed()) {
            NavigationScreenSettings config = root.screenSettings();
            BlockNavigationTable block = (BlockNavigationTable) tile.func_145838_q();
            EnumFacing facing = (EnumFacing) tile.func_145831_w().func_180495_p(tile.func_174877_v())
                    .func_177229_b(BlockVandorDirectional.FACING);
            // The patch is rebuilt and stored when none is cached or the cached inputs no longer
            // match.
            Surface surface = SURFACES.get(tile);
            if (surface == null || !surface.matches(tile, facing)) {
                surface = new Surface(tile, facing, block.kind);
                SURFACES.put(tile, surface);
            }
            NavigationLayout.DisplayPatch patch = surface.patch;

            GlStateManager.func_179094_E();
            try (TurntableRenderState saved = new TurntableRenderState()) {
                // Patch points are in world coordinates, so shifting by the render offset minus
                // the tile position puts them in place.
                GlStateManager.func_179137_b(x - tile.func_174877_v().func_177958_n(),
                        y - tile.func_174877_v().func_177956_o(),
                        z - tile.func_174877_v().func_177952_p());
                GlStateManager.func_179140_f();
                GlStateManager.func_179129_p();
                GlStateManager.func_179131_c(1, 1, 1, 1);
                int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
                // Light is split into low and high 16 bits, as in the landing gear renderer.
                OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, light & 0xFFFF, light >>> 16);

                double[] uv;
                // The aspect passed to bind is width over depth with a floor of 0.5; 3 by 2 gives
                // 1.5 and 1 by 4 gives 0.5, and the cast avoids integer division.
                if (config.texture == -5) {
                    NavigationMapRenderer.bind(root, 0,
                            Math.max(0.5D, (double) tile.assemblyWidth() / tile.assemblyDepth()));
                    uv = new double[] {0, 1, 0, 1};
                } else {
                    // The returned array holds the v range in entries 0 and 1 and the u range in
                    // entries 2 and 3, as the loop below reads it.
                    uv = TEAnimatedScreenSelector.bindDisplay(root, config.texture, true,
                            config.animated, config.speed);
                }
                BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
                buffer.func_178969_c(0.0D, 0.0D, 0.0D);
                buffer.func_181668_a(7, BlockSurfaceFormat.get());
                // Each corner scales its patch u and v into those ranges, for example a u range of
                // 0.25..0.5 with patch u 0.5 gives 0.375, and all four corners share the patch
                // normal.
                for (int i = 0; i < 4; i++) {
                    NavigationLayout.Vec3 point = patch.points[i];
                    WorldSurface.vertex(buffer, point.x, point.y, point.z,
                            uv[2] + patch.u[i] * (uv[3] - uv[2]),
                            uv[0] + patch.v[i] * (uv[1] - uv[0]),
                            (float) patch.normal.x, (float) patch.normal.y, (float) patch.normal.z);
                }
                Tessellator.func_178181_a().func_78381_a();
            } finally {
                GlStateManager.func_179121_F();
            }
        }
        // The mount is drawn whether or not the display quad was drawn.
        MachineMountSurface mount = tile.mount();
        if (mount != null) {
            TETokenSlot.nativeMount(tile, mount,
                    x - tile.func_174877_v().func_177958_n(),
                    y - tile.func_174877_v().func_177956_o(),
                    z - tile.func_174877_v().func_177952_p(), partialTicks);
        }
    }
}
