/*
 * Renders token slot tiles: a logo, a reject cross, two lamps and the inserted item sliding in,
 * either in the world or placed on a machine mount surface. Each entry point first sets up a GL
 * matrix, either the world translation plus an optional cached mount matrix or a surface centre,
 * basis and scale. It then calls contents, which draws in the face-local coordinates of a
 * FaceBasis chosen by facing and rotation. Bases and side matrices are built once in static
 * tables, and mount matrices are built lazily and reused across frames. Here frame draws the baked
 * slot model and is called only by the surface entry points.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.blocks.MountedControlGeometry;
import com.evmevel.blocks.SignalControlMount;
import com.evmevel.blocks.TokenSlotGeometry;
import com.evmevel.items.ItemDesignToken;
import com.evmevel.tiles.TileEntityTokenSlot;

import java.nio.FloatBuffer;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;

import org.lwjgl.BufferUtils;

public final class TETokenSlot extends TileEntitySpecialRenderer<TileEntityTokenSlot> {
    /**
     * values() returns a fresh array copy on every call, so the constants are cached once for the
     * loops in frame and the static initialiser.
     */
    private static final EnumFacing[] FACES = EnumFacing.values();
    /**
     * Lazily filled cache indexed by kind (0 chip, 1 card), facing ordinal times four plus
     * rotation (6 × 4 = 24 sides), and the packed mount code from mountMatrix (0 to 63); a null
     * entry means not yet built.
     */
    private static final FloatBuffer[][][] MOUNT_MATRICES = new FloatBuffer[2][24][64];
    /**
     * One precomputed basis per facing ordinal and rotation 0 to 3, read by contents.
     */
    private static final FaceBasis[][] BASES = new FaceBasis[6][4];
    /**
     * Rotation-only matrices for the four horizontal sides, indexed by horizontal index and filled
     * in the static initialiser.
     */
    private static final FloatBuffer[] EMBEDDED_BASES = new FloatBuffer[4];

    /**
     * Affine frame on a slot face: origin and the unit steps u and v come from
     * TokenSlotGeometry.point, and n is the face's outward direction; vertex maps face-local
     * coordinates to block space, and itemMatrix does the same on the GL matrix stack.
     */
    private static final class FaceBasis {
        final Vec3d origin;
        final Vec3d u;
        final Vec3d v;
        final Vec3d n;
        final FloatBuffer itemMatrix = BufferUtils.createFloatBuffer(16);

        FaceBasis(EnumFacing face, int rotation) {
            origin = TokenSlotGeometry.point(face, rotation, 0, 0, 0);
            // Axes are differences of two geometry points, so they carry whatever rotation and
            // scale TokenSlotGeometry applies for this face and rotation.
            u = TokenSlotGeometry.point(face, rotation, 1, 0, 0).func_178788_d(origin);
            v = TokenSlotGeometry.point(face, rotation, 0, 1, 0).func_178788_d(origin);
            n = new Vec3d(face.func_176730_m());
            // Column-major 4×4 for glMultMatrix with columns -u, v, n and the translation;
            // negating u mirrors local x, and the origin is pushed 0.06 out along the normal so
            // items sit in front of the face.
            itemMatrix.put(new float[] {
                (float) -u.field_72450_a, (float) -u.field_72448_b, (float) -u.field_72449_c, 0,
                (float) v.field_72450_a, (float) v.field_72448_b, (float) v.field_72449_c, 0,
                (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c, 0,
                (float) (origin.field_72450_a + n.field_72450_a * 0.06),
                (float) (origin.field_72448_b + n.field_72448_b * 0.06),
                (float) (origin.field_72449_c + n.field_72449_c * 0.06), 1
            });
            // flip sets the limit to 16 and the position back to 0 so GL reads the whole matrix.
            itemMatrix.flip();
        }

        /**
         * Block-space point origin + u·x + v·y + n·depth; e.g. x = y = 0 with depth 0.025 gives
         * the origin moved 0.025 along the face normal.
         */
        void vertex(net.minecraft.client.renderer.BufferBuilder b, double x, double y, double depth) {
            b.func_181662_b(origin.field_72450_a + u.field_72450_a * x + v.field_72450_a * y + n.field_72450_a * depth,
                origin.field_72448_b + u.field_72448_b * x + v.field_72448_b * y + n.field_72448_b * depth,
                origin.field_72449_c + u.field_72449_c * x + v.field_72449_c * y + n.field_72449_c * depth);
        }
    }

    static {
        // All 24 bases are built at class load, so contents only does an array lookup.
        for (EnumFacing face : FACES) {
            for (int rotation = 0; rotation < 4; rotation++) BASES[face.ordinal()][rotation] = new FaceBasis(face, rotation);
        }
        // For each horizontal side, local x maps to the next side clockwise seen from above, local
        // y stays up, and local z maps to the opposite of the side; there is no translation.
        for (EnumFacing side : EnumFacing.field_176754_o) {
            Vec3d u = new Vec3d(side.func_176746_e().func_176730_m());
            Vec3d n = new Vec3d(side.func_176734_d().func_176730_m());
            FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
            matrix.put(new float[] {
                (float) u.field_72450_a, 0, (float) u.field_72449_c, 0,
                0, 1, 0, 0,
                (float) n.field_72450_a, 0, (float) n.field_72449_c, 0,
                0, 0, 0, 1
            });
            matrix.flip();
            // Stored by horizontal index (SOUTH 0, WEST 1, NORTH 2, EAST 3), the same index
            // embedded uses for lookup.
            EMBEDDED_BASES[side.func_176736_b()] = matrix;
        }
    }

    /**
     * Draws the baked block model of a data chip or access card slot facing
     * the given way.
     */
    static void frame(boolean chip, EnumFacing slotFacing) {
        // Resolves to "evmevel:data_chip_slot" or "evmevel:access_card_slot".
        IBlockState state = Block.func_149684_b("evmevel:" + (chip ? "data_chip" : "access_card") + "_slot")
            .func_176223_P().func_177226_a(BlockVandorSwitch.FACING, slotFacing);
        // The blocks atlas must be bound because the baked quads carry atlas UVs.
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_110434_K().func_110577_a(net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
        IBakedModel model = mc.func_175602_ab().func_175023_a().func_178125_b(state);
        net.minecraft.client.renderer.BufferBuilder b =
            net.minecraft.client.renderer.Tessellator.func_178181_a().func_178180_c();
        b.func_178969_c(0, 0, 0);
        // Mode 7 is GL_QUADS; the BLOCK vertex format matches the raw int data of baked quads,
        // which addVertexData copies in unchanged.
        b.func_181668_a(7, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_176599_b);
        for (EnumFacing face : FACES) {
            for (BakedQuad quad : model.func_188616_a(state, face, 0)) b.func_178981_a(quad.func_178209_a());
        }
        // Quads with a null face are the ones never culled by neighbours; both sets are drawn
        // because nothing here culls.
        for (BakedQuad quad : model.func_188616_a(state, null, 0)) b.func_178981_a(quad.func_178209_a());
        net.minecraft.client.renderer.Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Draws everything on the slot face in the coordinates of BASES[facing][rotation]; callers set
     * up the matrix that places the block, and the push and pop here keep this method's own
     * changes local.
     */
    static void contents(TileEntityTokenSlot tile, EnumFacing facing, int rotation, float partial) {
        // & 3 keeps any rotation in 0..3, so e.g. 5 reads as rotation 1.
        FaceBasis basis = BASES[facing.ordinal()][rotation & 3];
        GlStateManager.func_179094_E();
        try (TurntableRenderState untouched = new TurntableRenderState()) {
            GlStateManager.func_179129_p();
            // Culling is off so quads show whatever their winding, and lighting is off so vertex
            // colours and the lightmap alone decide brightness.
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            net.minecraft.client.renderer.Tessellator.func_178181_a().func_178180_c().func_178969_c(0, 0, 0);
            // Packed combined light holds block light in the low 16 bits and sky light in the high
            // 16; e.g. 0x00F000A0 gives lightmap coordinates 160 and 240.
            int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
            net.minecraft.client.renderer.OpenGlHelper.func_77475_a(
                net.minecraft.client.renderer.OpenGlHelper.field_77476_b, light & 0xFFFF, light >>> 16);
            float visualAge = TokenSlotVisualMotion.age(tile);
            boolean rejected = tile.rejected();
            // The logo shows only while slot 0 is empty (func_191420_l), the tile is not rejected
            // and effectiveAllowed is nonzero.
            if (!rejected && tile.func_191420_l() && tile.effectiveAllowed() != 0) {
                Minecraft mc = Minecraft.func_71410_x();
                mc.func_110434_K().func_110577_a(
                    net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
                TextureAtlasSprite logo = mc.func_147117_R().func_110572_b(
                    "evmevel:blocks/access_reader/logos/"
                        + ItemDesignToken.DESIGNS[ReaderLogoCycle.design(tile)]);
                // Half-width of the logo quad: 2.2 pixels or 0.1375 blocks, so the quad is 4.4
                // pixels square.
                double half = 2.2 / 16;
                net.minecraft.client.renderer.BufferBuilder b =
                    net.minecraft.client.renderer.Tessellator.func_178181_a().func_178180_c();
                b.func_181668_a(7, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_181709_i);
                // The left edge takes max U and the bottom edge max V: V is flipped because atlas
                // V grows downward, and U runs against the basis u axis, matching the -u column of
                // itemMatrix.
                logoVertex(b, basis, -half, -half, logo.func_94212_f(), logo.func_94210_h());
                logoVertex(b, basis, half, -half, logo.func_94209_e(), logo.func_94210_h());
                logoVertex(b, basis, half, half, logo.func_94209_e(), logo.func_94206_g());
                logoVertex(b, basis, -half, half, logo.func_94212_f(), logo.func_94206_g());
                net.minecraft.client.renderer.Tessellator.func_178181_a().func_78381_a();
            }
            // h places the lamps: 3 pixels below the face origin for chip slots, 4.4 for card
            // slots.
            double h = (tile.chip() ? 3.0 : 4.4) / 16;
            // Overlays are untextured and full-bright (240, 240) so they keep their colour in the
            // dark; the block's light is restored after they are drawn.
            GlStateManager.func_179090_x();
            net.minecraft.client.renderer.OpenGlHelper.func_77475_a(
                net.minecraft.client.renderer.OpenGlHelper.field_77476_b, 240, 240);
            net.minecraft.client.renderer.BufferBuilder overlays =
                net.minecraft.client.renderer.Tessellator.func_178181_a().func_178180_c();
            overlays.func_181668_a(7, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_181706_f);
            if (rejected) {
                // Builds a 5×5-pixel X from 0.7-pixel squares: each k gets squares at (k, k) and
                // (k, -k), with k = 0 drawn once, 9 squares in all; e.g. k = -2 covers x from
                // -2.35 to -1.65 pixels, with y in the same range and mirrored at 1.65 to 2.35.
                for (int pixel = -2; pixel <= 2; pixel++) {
                    panel(overlays, basis, (pixel - 0.35) / 16, (pixel + 0.35) / 16,
                        (pixel - 0.35) / 16, (pixel + 0.35) / 16, 0.026, 0xFFB340);
                    if (pixel != 0) {
                        panel(overlays, basis, (pixel - 0.35) / 16, (pixel + 0.35) / 16,
                            (-pixel - 0.35) / 16, (-pixel + 0.35) / 16, 0.026, 0xFFB340);
                    }
                }
            }
            // Indicator lamps below the slot opening.
            panel(overlays, basis, 0.05625, 0.13125,
                -h + 0.01375, -h + 0.029375, 0.098, tile.indicatorOn() ? 0x5CFFFF : 0x1C6876);
            // The lamp at negative x mirrors the first and always uses one colour.
            panel(overlays, basis, -0.13125, -0.05625,
                -h + 0.01375, -h + 0.029375, 0.098, 0xC68A37);
            net.minecraft.client.renderer.Tessellator.func_178181_a().func_78381_a();
            GlStateManager.func_179098_w();
            // The block's own light is restored so the item is lit like its surroundings.
            net.minecraft.client.renderer.OpenGlHelper.func_77475_a(
                net.minecraft.client.renderer.OpenGlHelper.field_77476_b, light & 0xFFFF, light >>> 16);
            if (!tile.func_191420_l()) {
                float age = visualAge;
                // Insertion runs over the first 8 age units; while returning, slide falls from 1
                // at age 12 to 0 at age 20; otherwise the item stays fully in. E.g. age 2 gives
                // 0.25, smoothstep 0.15625, offset 0.50625; age 4 gives 0.5 throughout and offset
                // 0.3.
                double slide = age < 8 ? age / 8f : tile.returning() && age > 12 ? (20 - age) / 8f : 1.0;
                slide = slide * slide * (3 - 2 * slide);
                double offset = (1.0 - slide) * 0.6;
                // The item slides in along the face's vertical axis, eased by smoothstep.
                GlStateManager.func_179110_a(basis.itemMatrix);
                // Applied after itemMatrix, so the offset runs along the basis v axis; at offset 0
                // the item sits 0.06 out from the face origin.
                GlStateManager.func_179137_b(0, offset, 0);
                double scale = tile.chip() ? 0.38 : 0.5;
                // Z scale stays 1, so only the size parallel to the face shrinks: 0.38 for chips,
                // 0.5 for cards.
                GlStateManager.func_179139_a(scale, scale, 1.0);
                GlStateManager.func_179131_c(1, 1, 1, 1);
                Minecraft.func_71410_x().func_175599_af().func_181564_a(tile.func_70301_a(0),
                    net.minecraft.client.renderer.block.model.ItemCameraTransforms.TransformType.FIXED);
            }
        } finally {
            // Runs even if a draw throws, so texturing is not left disabled and the matrix stack
            // stays balanced.
            GlStateManager.func_179098_w();
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Per-frame world render, where x, y and z are the block's position relative to the camera; it
     * applies an optional mount matrix and then defers to contents.
     */
    @Override
    public void func_192841_a(TileEntityTokenSlot tile, double x, double y, double z,
                              float partial, int destroyStage, float alpha) {
        // Only render for an actual token slot block.
        if (!(tile.func_145838_q() instanceof BlockTokenSlot)) {
            return;
        }
        // The actual state, not the stored one, is what mountMatrix and the FACING and ROTATION
        // reads below receive.
        IBlockState state = tile.func_145838_q().func_176221_a(
            tile.func_145831_w().func_180495_p(tile.func_174877_v()),
            tile.func_145831_w(), tile.func_174877_v());
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179137_b(x, y, z);
            FloatBuffer mount = mountMatrix(tile, state);
            if (mount != null) {
                // GL reads from the buffer's current position, so the reused cached buffer is
                // rewound to its first element.
                mount.rewind();
                GlStateManager.func_179110_a(mount);
            }
            contents(tile, state.func_177229_b(BlockVandorSwitch.FACING),
                state.func_177229_b(BlockVandorSwitch.ROTATION), partial);
        } finally { GlStateManager.func_179121_F(); }
    }

    /**
     * Returns the extra transform for a raised or tilted base, or null when none applies; each
     * matrix is built from MountedControlGeometry once per kind, side and code, then served from
     * MOUNT_MATRICES.
     */
    private static FloatBuffer mountMatrix(TileEntityTokenSlot tile, IBlockState state) {
        // Packs height, tilt and tilt direction base-4; e.g. height 2, tilt 1, direction 3 gives 2
        // + 4 × (1 + 12) = 54. The code stays within 0..63 only while each value is 0..3.
        int mount = tile.getBaseHeight() + 4 * (tile.getBaseTilt() + 4 * tile.getTiltDirection());
        // With in-range values, a multiple of 16 means height and tilt are both 0, so the tilt
        // direction alone applies nothing; e.g. 32 (direction 2) returns null.
        if (mount % 16 == 0) return null;
        int kind = tile.chip() ? 0 : 1;
        // E.g. EAST (ordinal 5) with rotation 2 gives side 22.
        int side = state.func_177229_b(BlockVandorSwitch.FACING).ordinal() * 4
            + state.func_177229_b(BlockVandorSwitch.ROTATION);
        FloatBuffer cached = MOUNT_MATRICES[kind][side][mount];
        if (cached != null) return cached;
        SignalControlMount transform = MountedControlGeometry.transform(state, 0, mount);
        // The origin is the image of the zero vector, and each axis is the image of a unit vector
        // minus it, which separates the linear part from the translation.
        Vec3d origin = transform.transform(Vec3d.field_186680_a);
        Vec3d u = transform.transform(new Vec3d(1, 0, 0)).func_178788_d(origin);
        Vec3d v = transform.transform(new Vec3d(0, 1, 0)).func_178788_d(origin);
        Vec3d n = transform.transform(new Vec3d(0, 0, 1)).func_178788_d(origin);
        FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
        // Same column-major layout as FaceBasis.itemMatrix but without mirroring: u, v and n, then
        // the origin as the translation column.
        matrix.put(new float[] {
            (float) u.field_72450_a, (float) u.field_72448_b, (float) u.field_72449_c, 0,
            (float) v.field_72450_a, (float) v.field_72448_b, (float) v.field_72449_c, 0,
            (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c, 0,
            (float) origin.field_72450_a, (float) origin.field_72448_b, (float) origin.field_72449_c, 1
        });
        matrix.flip();
        MOUNT_MATRICES[kind][side][mount] = matrix;
        return matrix;
    }

    /**
     * Renders the slot contents onto a {@link MachineMountSurface}, scaled to
     * fit the surface, without a frame.
     */
    public static void embedded(TileEntityTokenSlot tile, MachineMountSurface surface,
                         double x, double y, double z, float partial) {
        embedded(tile, surface, x, y, z, partial, false);
    }

    /**
     * Renders the slot with its own frame onto a {@link MachineMountSurface}
     * at model scale.
     */
    public static void nativeMount(TileEntityTokenSlot tile, MachineMountSurface surface,
                            double x, double y, double z, float partial) {
        embedded(tile, surface, x, y, z, partial, true);
    }

    /**
     * Translates to the surface centre, rotates by the horizontal basis nearest the surface
     * normal, scales, then shifts so model point (0.5, 0.5, 0.975) lands on the centre; contents
     * are always drawn facing NORTH at rotation 0, and the basis supplies the real orientation.
     */
    private static void embedded(TileEntityTokenSlot tile, MachineMountSurface surface,
                                 double x, double y, double z, float partial,
                                 boolean nativeFrame) {
        // Takes the facing nearest the normal; EMBEDDED_BASES covers only the four horizontal
        // indices, so the normal must be closest to a horizontal side.
        EnumFacing outward = EnumFacing.func_176737_a(
            (float) surface.normal.field_72450_a, (float) surface.normal.field_72448_b,
            (float) surface.normal.field_72449_c);
        FloatBuffer basis = EMBEDDED_BASES[outward.func_176736_b()];
        GlStateManager.func_179094_E();
        try (TurntableRenderState untouched = new TurntableRenderState()) {
            GlStateManager.func_179137_b(x + surface.center.field_72450_a,
                y + surface.center.field_72448_b, z + surface.center.field_72449_c);
            GlStateManager.func_179110_a(basis);
            // Native-frame mounts keep model scale; others are fitted to the surface.
            double scale = nativeFrame ? 1.0
                : Math.min(surface.width, surface.height) / 0.375 * 0.92;
            GlStateManager.func_179139_a(scale, scale, scale);
            GlStateManager.func_179137_b(-0.5, -0.5, -0.975);
            // The frame is always the data chip slot model, whatever kind the tile is.
            if (nativeFrame) frame(true, EnumFacing.NORTH);
            contents(tile, EnumFacing.NORTH, 0, partial);
        } finally { GlStateManager.func_179121_F(); }
    }

    /** Renders the slot with its own frame using a caller-supplied orientation matrix. */
    public static void orientedMount(TileEntityTokenSlot tile, MachineMountSurface surface,
                              java.nio.FloatBuffer basisMatrix,
                              double x, double y, double z, float partial) {
        // Works like the native-frame path of embedded, but uses the caller's matrix instead of
        // EMBEDDED_BASES, drops the 0.92 factor and shifts depth by -1.0, so model point (0.5,
        // 0.5, 1.0) lands on the surface centre.
        GlStateManager.func_179094_E();
        try (TurntableRenderState untouched = new TurntableRenderState()) {
            GlStateManager.func_179137_b(x + surface.center.field_72450_a,
                y + surface.center.field_72448_b, z + surface.center.field_72449_c);
            // GL reads from the buffer's current position, so the caller's buffer is rewound in
            // case it was read or filled earlier.
            basisMatrix.rewind();
            GlStateManager.func_179110_a(basisMatrix);
            double scale = Math.min(surface.width, surface.height) / 0.375;
            GlStateManager.func_179139_a(scale, scale, scale);
            GlStateManager.func_179137_b(-0.5, -0.5, -1.0);
            frame(true, EnumFacing.NORTH);
            contents(tile, EnumFacing.NORTH, 0, partial);
        } finally { GlStateManager.func_179121_F(); }
    }

    /**
     * Elements go in POSITION_TEX_COLOR order (position, UV, colour) before endVertex; depth 0.025
     * keeps the logo just off the face.
     */
    private static void logoVertex(net.minecraft.client.renderer.BufferBuilder b, FaceBasis basis,
                                   double x, double y, float u, float v) {
        basis.vertex(b, x, y, 0.025);
        b.func_187315_a(u, v).func_181669_b(255, 255, 255, 255).func_181675_d();
    }

    /**
     * Axis-aligned rectangle in face coordinates, emitted as one GL_QUADS quad into the caller's
     * open buffer with corners bottom-left, bottom-right, top-right, top-left.
     */
    private static void panel(net.minecraft.client.renderer.BufferBuilder b, FaceBasis basis,
                              double left, double right, double bottom, double top,
                              double depth, int color) {
        coloredVertex(b, basis, left, bottom, depth, color);
        coloredVertex(b, basis, right, bottom, depth, color);
        coloredVertex(b, basis, right, top, depth, color);
        coloredVertex(b, basis, left, top, depth, color);
    }

    private static void coloredVertex(net.minecraft.client.renderer.BufferBuilder b, FaceBasis basis,
                                      double x, double y, double depth, int color) {
        basis.vertex(b, x, y, depth);
        // Unpacks 0xRRGGBB with alpha fixed at 255, e.g. 0xFFB340 gives 255, 179, 64; position
        // then colour matches POSITION_COLOR.
        b.func_181669_b(color >> 16 & 255, color >> 8 & 255, color & 255, 255).func_181675_d();
    }
}
