/*
 * Draws a constructor tile's authored display surfaces as textured quads and reuses each tile's
 * geometry between frames. render keeps a Planes entry per tile in a weak cache and rebuilds it
 * only when the design, facing or pivot changes. On every frame it then picks a texture for each
 * surface and batches neighbouring surfaces that share a texture into one draw. emitPlane writes
 * one quad's four vertices, and runEnd applies the same batching rule as render's inner loop.
 */
package com.evmevel.client;

import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.tiles.TileEntityConstructor;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/** Cached authored-surface renderer. */
public final class MachineDisplayRenderer {
    /**
     * Weak keys let an entry disappear once its tile is no longer strongly referenced elsewhere;
     * this class only adds or replaces entries.
     */
    private static final Map<TileEntityConstructor, Planes> CACHE =
            new WeakHashMap<TileEntityConstructor, Planes>();

    /**
     * Corners and normals are fixed at construction, while uv and textures are overwritten on
     * every render call.
     */
    private static final class Planes {
        final FrameMachineDesign spec;
        final EnumFacing facing;
        final BlockPos pivot;
        final Vec3d[][] points;
        final Vec3d[] normals;
        final double[][] uv;
        final ResourceLocation[] textures;

        Planes(TileEntityConstructor tile) {
            spec = tile.core().specification();
            facing = tile.facing();
            pivot = tile.pivot();
            points = new Vec3d[spec.surfaces.length][4];
            normals = new Vec3d[points.length];
            uv = new double[points.length][4];
            textures = new ResourceLocation[points.length];
            NavigationLayout.Facing orientation = NavigationLayout.Facing.valueOf(facing.name());
            for (int surface = 0; surface < points.length; surface++) {
                FrameMachineDesign.Surface authored = spec.surfaces[surface];
                for (int corner = 0; corner < 4; corner++) {
                    double[] point = authored.corners[corner];
                    // Each authored corner is rotated for the facing within the design's width and
                    // depth, then made relative to the pivot by subtracting it.
                    points[surface][corner] = MachineMountSurface.rotate(
                            new Vec3d(point[0], point[1], point[2]), facing, spec.width, spec.depth)
                            .func_178788_d(new Vec3d(pivot));
                }
                double[] n = authored.normal;
                NavigationLayout.Vec3 rotated = orientation.rotateDirection(
                        new NavigationLayout.Vec3(n[0], n[1], n[2]));
                normals[surface] = new Vec3d(rotated.x, rotated.y, rotated.z);
            }
        }

        boolean matches(TileEntityConstructor tile) {
            // The specification is compared with ==, so an equal but distinct specification object
            // still forces a rebuild.
            return tile.core() != null && spec == tile.core().specification()
                    && facing == tile.facing() && pivot.equals(tile.pivot());
        }
    }

    public static void render(TileEntityConstructor tile, double x, double y, double z) {
        // Tiles that are not ready or have no surfaces draw nothing and touch neither the cache
        // nor the GL state.
        if (!tile.renderReady() || tile.surfaceCount() == 0) return;
        Planes planes = CACHE.get(tile);
        if (planes == null || !planes.matches(tile)) {
            planes = new Planes(tile);
            CACHE.put(tile, planes);
        }

        GlStateManager.func_179094_E();
        // The render state is closed before the finally pops the matrix, which keeps the push and
        // pop paired even if drawing throws.
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            GlStateManager.func_179137_b(x, y, z);
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            int packed = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
            // The packed light value is split into its low and high 16 bits for the lightmap, so
            // 0x00F000F0 gives 240 and 240.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, packed & 0xFFFF, packed >>> 16);
            boolean powered = tile.screenOn();
            boolean animated = tile.screenSettings().animated;
            int speed = tile.screenSettings().speed;
            for (int surface = 0; surface < planes.points.length; surface++) {
                int choice = tile.surfaceChoice(surface);
                // A choice of -2 while powered leaves the surface undrawn; in every other case the
                // selector returns the texture and fills that surface's uv bounds.
                planes.textures[surface] = choice == -2 && powered ? null
                        : TEAnimatedScreenSelector.resolveDisplay(tile, choice,
                                powered, animated, speed, planes.uv[surface]);
            }

            Tessellator tessellator = Tessellator.func_178181_a();
            BufferBuilder buffer = tessellator.func_178180_c();
            for (int surface = 0; surface < planes.points.length;) {
                if (planes.textures[surface] == null) { surface++; continue; }
                // The batch runs on over null entries and entries equal to the first; with
                // textures A, null, A, B the first batch covers surfaces 0 to 2 and draws 0 and 2,
                // and then B is drawn alone.
                int run = surface + 1;
                while (run < planes.textures.length && (planes.textures[run] == null
                        || planes.textures[surface].equals(planes.textures[run]))) run++;

                Minecraft.func_71410_x().func_110434_K().func_110577_a(planes.textures[surface]);
                buffer.func_178969_c(0.0, 0.0, 0.0);
                // Mode 7 is GL_QUADS, so each drawn surface contributes exactly four vertices.
                buffer.func_181668_a(7, BlockSurfaceFormat.get());
                for (int index = surface; index < run; index++) {
                    if (planes.textures[index] != null)
                        emitPlane(buffer, planes.points[index], planes.normals[index], planes.uv[index]);
                }
                tessellator.func_78381_a();
                surface = run;
            }
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /**
     * textures[surface] must be non-null because equals is called on it; the result is the index
     * one past the batch.
     */
    static int runEnd(ResourceLocation[] textures, int surface) {
        int next = surface + 1;
        while (next < textures.length && (textures[next] == null
                || textures[surface].equals(textures[next])))
            next++;
        return next;
    }

    static void emitPlane(BufferBuilder buffer, Vec3d[] corners, Vec3d normal, double[] uv) {
        for (int corner = 0; corner < 4; corner++) {
            Vec3d point = corners[corner];
            // Corners 0 to 3 take column and row (0,1), (1,1), (1,0) and (0,0).
            double column = corner == 1 || corner == 2 ? 1.0 : 0.0;
            double row = corner < 2 ? 1.0 : 0.0;
            // The first texture coordinate runs from uv[2] to uv[3] by column and the second from
            // uv[0] to uv[1] by row, so with uv {0.2, 0.4, 0.5, 0.75} corner 1 gets 0.75 and 0.4.
            WorldSurface.vertex(buffer, point.field_72450_a, point.field_72448_b, point.field_72449_c,
                    uv[2] + column * (uv[3] - uv[2]), uv[0] + row * (uv[1] - uv[0]),
                    (float) normal.field_72450_a, (float) normal.field_72448_b,
                    (float) normal.field_72449_c);
        }
    }
}
