/*
 * Renders the frame and vehicle display of a programmable glass tile, and builds and caches static
 * meshes for panes and frames at flat corners. meshes resolves the frame's rail, interior and
 * exterior sprites from the atlas and builds a key from them, the corner shape and the tile's base
 * frame mesh. A matching key returns the cached CornerMeshes. Both caches are static and their
 * builders synchronized, so all tiles and callers share them. At draw time a framed tile gets its
 * plain frame placed and turned by the block's facing, and the vehicle display is drawn for every
 * tile that has a world.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.render.FlatGlassSurface;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;

import org.lwjgl.opengl.GL11;

/**
 * Renderer of programmable glass. The pane and frame live in retained meshes; this renderer
 * draws the frame of a selected or flat-corner pane and the vehicle instrument chosen for the
 * pane, and keeps the corner meshes it builds.
 */
public class TEProgrammableGlass extends TileEntitySpecialRenderer<TileEntityProgrammableGlass> {
    private static final String RAIL = "evmevel:blocks/space_doors/medium/double_frame_metal";
    private static final String SIDE = "evmevel:blocks/programmable_glass/metal_side";
    /** The pane sits 4/16 deep from NEAR in a flat corner. */
    private static final double NEAR = 6.0;
    /**
     * Number of corner entries kept before the least recently used are dropped.
     */
    private static final int MAX_CORNERS = 256;
    private static StaticSurfaceMesh plane;
    /**
     * Access-ordered, so get moves an entry to the end and the first key in iteration is the least
     * recently used.
     */
    private static final Map<Key, CornerMeshes> CORNERS = new LinkedHashMap<Key, CornerMeshes>(16, 0.75F, true);

    /** The pane and frame meshes of one flat corner, in sixteenths, facing north. */
    public static final class CornerMeshes {
        public final StaticSurfaceMesh pane;
        public final StaticSurfaceMesh frame;

        CornerMeshes(StaticSurfaceMesh pane, StaticSurfaceMesh frame) {
            this.pane = pane;
            this.frame = frame;
        }
    }

    /**
     * Lookup key for CORNERS: the corner shape is compared by value, the sprites and base mesh by
     * identity.
     */
    private static final class Key {
        final Double frontArm, backArm;
        final Boolean frontRight, backRight;
        final boolean straightLeft, straightRight;
        final TextureAtlasSprite rail, inside, outside;
        final StaticSurfaceMesh base;

        Key(BlockProgrammableWall.FlatCorner corner, TextureAtlasSprite rail, TextureAtlasSprite inside,
                TextureAtlasSprite outside, StaticSurfaceMesh base) {
            // A null corner yields null arms and directions and false straight flags, so every
            // plain pane with the same sprites and base shares one key.
            frontArm = corner == null ? null : corner.frontArm;
            backArm = corner == null ? null : corner.backArm;
            frontRight = corner == null ? null : corner.frontRight;
            backRight = corner == null ? null : corner.backRight;
            straightLeft = corner != null && corner.straightLeft;
            straightRight = corner != null && corner.straightRight;
            this.rail = rail;
            this.inside = inside;
            this.outside = outside;
            this.base = base;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) return false;
            Key k = (Key) o;
            // Sprites and base mesh compare by reference, so a reloaded atlas or a rebuilt frame
            // mesh gives a new key instead of reusing old geometry.
            return Objects.equals(frontArm, k.frontArm) && Objects.equals(backArm, k.backArm)
                    && Objects.equals(frontRight, k.frontRight) && Objects.equals(backRight, k.backRight)
                    && straightLeft == k.straightLeft && straightRight == k.straightRight
                    && rail == k.rail && inside == k.inside && outside == k.outside && base == k.base;
        }

        @Override
        public int hashCode() {
            // identityHashCode keeps hashing consistent with the reference comparison in equals.
            return Objects.hash(frontArm, backArm, frontRight, backRight, straightLeft, straightRight,
                    System.identityHashCode(rail), System.identityHashCode(inside), System.identityHashCode(outside),
                    System.identityHashCode(base));
        }
    }

    /** The front and back faces of the unit material plane (FlatGlassSurface.materialPlane). */
    public static synchronized StaticSurfaceMesh materialPlane() {
        // Built lazily once and kept for the life of the class; synchronized so only one capture
        // runs.
        if (plane == null) {
            float[] v = FlatGlassSurface.materialPlane();
            StaticSurfaceMesh.Capture capture = StaticSurfaceMesh.independentCapture();
            // Each vertex takes eight floats (position, texture u and v, then normal); a trailing
            // group of fewer than eight is skipped.
            for (int i = 0; i + 8 <= v.length; i += 8) {
                capture.func_181662_b(v[i], v[i + 1], v[i + 2]).func_187315_a(v[i + 3], v[i + 4])
                        .func_181663_c(v[i + 5], v[i + 6], v[i + 7]);
                capture.func_181675_d();
            }
            plane = capture.finish();
        }
        return plane;
    }

    /**
     * The pane and frame of a flat corner (or of the plain pane when corner is null): the pane
     * spans the corner's left..right at depth NEAR..NEAR+4, the frame is the tile's frame mesh
     * with the arms as rail boxes and caps just outside the top and bottom faces. Unchanged
     * inputs return the same cached instance.
     */
    public static synchronized CornerMeshes meshes(TileEntityProgrammableGlass tile, IBlockState state,
            BlockProgrammableWall.FlatCorner corner) {
        TextureMap atlas = Minecraft.func_71410_x().func_147117_R();
        TextureAtlasSprite rail = atlas.func_110572_b(tile.frameAppearance.rail(RAIL));
        TextureAtlasSprite inside = atlas.func_110572_b(tile.frameAppearance.interior(SIDE));
        TextureAtlasSprite outside = atlas.func_110572_b(tile.frameAppearance.exterior(SIDE));
        StaticSurfaceMesh base = GlassFrameMesh.get(tile);
        Key key = new Key(corner, rail, inside, outside, base);
        CornerMeshes cached = CORNERS.get(key);
        // A hit also refreshes the entry's place in the access order.
        if (cached != null) return cached;
        // A null corner spans the full 0..16 width.
        double left = corner == null ? 0.0 : corner.left(), right = corner == null ? 16.0 : corner.right();
        StaticSurfaceMesh.Capture pane = StaticSurfaceMesh.independentCapture();
        // Two pane quads 2 apart with opposite vertex order, one facing each way.
        TEAnimatedScreenSelector.quad(pane, null, right, 0, NEAR + 1.0, left, 0, NEAR + 1.0, left, 16, NEAR + 1.0,
                right, 16, NEAR + 1.0);
        TEAnimatedScreenSelector.quad(pane, null, left, 0, NEAR + 3.0, right, 0, NEAR + 3.0, right, 16, NEAR + 3.0,
                left, 16, NEAR + 3.0);
        // Without a corner, the frame is the tile's base mesh itself, shared with GlassFrameMesh.
        StaticSurfaceMesh frame = base;
        if (corner != null) {
            StaticSurfaceMesh.Capture capture = StaticSurfaceMesh.independentCapture();
            // The base frame is copied into the capture first, so arms and caps are added on top
            // of it.
            base.draw(capture, 0, 0);
            if (corner.frontArm != null) {
                // Front arm: a box 4 wide starting at the arm's x, from depth 0 to NEAR, sided
                // with the exterior sprite.
                TEAnimatedScreenSelector.drawWallBox(capture, rail, outside, true, corner.frontArm, 0.0, 0.0,
                        corner.frontArm + 4.0, 16.0, NEAR, true);
                cap(capture, rail, corner.frontArm, corner.frontArm + 4.0, 0.0, NEAR);
            }
            if (corner.backArm != null) {
                // Back arm: the same width from NEAR+4 to the back face, sided with the interior
                // sprite.
                TEAnimatedScreenSelector.drawWallBox(capture, rail, inside, true, corner.backArm, 0.0, NEAR + 4.0,
                        corner.backArm + 4.0, 16.0, 16.0, false);
                cap(capture, rail, corner.backArm, corner.backArm + 4.0, NEAR + 4.0, 16.0);
            }
            // A cap over the pane's own span and depth, between the two arm depths.
            cap(capture, rail, left, right, NEAR, NEAR + 4.0);
            frame = capture.finish();
        }
        CornerMeshes result = new CornerMeshes(pane.finish(), frame);
        CORNERS.put(key, result);
        while (CORNERS.size() > MAX_CORNERS) CORNERS.remove(CORNERS.keySet().iterator().next());
        return result;
    }

    /** Rail caps 0.01 outside the top and bottom faces, so no glass shows through a junction. */
    private static void cap(BufferBuilder buffer, TextureAtlasSprite rail, double x0, double x1, double z0,
            double z1) {
        // Top cap at y 16.01 and bottom cap at -0.01, with reversed vertex order so each faces
        // away from the block.
        TEAnimatedScreenSelector.quad(buffer, rail, x0, 16.01, z0, x0, 16.01, z1, x1, 16.01, z1, x1, 16.01, z0);
        TEAnimatedScreenSelector.quad(buffer, rail, x0, -0.01, z0, x1, -0.01, z0, x1, -0.01, z1, x0, -0.01, z1);
    }

    @Override
    public void func_192841_a(TileEntityProgrammableGlass tile, double x, double y, double z, float partialTicks,
            int destroyStage, float alpha) {
        // Without a world, the state and light can't be looked up, so nothing is drawn.
        if (tile == null || tile.func_145831_w() == null) return;
        IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        if (tile.isFramed()) renderSelectedFrame(tile, state, x, y, z);
        // The vehicle display is drawn whether or not the frame is.
        GlassVehicleDisplayRenderer.flat(tile, state, x, y, z);
    }

    /** Draws the frame of the tile at the given offset, turned to the block's facing. */
    private void renderSelectedFrame(TileEntityProgrammableGlass tile, IBlockState state, double x, double y,
            double z) {
        // A null corner makes this the tile's base frame mesh.
        StaticSurfaceMesh frame = meshes(tile, state, null).frame;
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder buffer = tessellator.func_178180_c();
        func_147499_a(TextureMap.field_110575_b);
        // Quads in the vanilla block vertex format.
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
        // Combined light at the tile position, applied to every placed vertex.
        int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
        frame.drawPlaced(buffer, x, y, z, turns(facing(state)), light);
        tessellator.func_78381_a();
    }

    /** Quarter turns from north: each turn maps local (x, z) to (z, 1 - x). */
    private static int turns(EnumFacing facing) {
        // UP, DOWN and NORTH all give zero turns.
        switch (facing) {
            case WEST: return 1;
            case SOUTH: return 2;
            case EAST: return 3;
            default: return 0;
        }
    }

    private static EnumFacing facing(IBlockState state) {
        // The property is matched by the name "facing", so any block with an EnumFacing property
        // of that name is turned; anything else is drawn facing north.
        for (IProperty<?> property : state.func_177228_b().keySet()) {
            if ("facing".equals(property.func_177701_a())) {
                Object value = state.func_177228_b().get(property);
                if (value instanceof EnumFacing) return (EnumFacing) value;
            }
        }
        return EnumFacing.NORTH;
    }
}
