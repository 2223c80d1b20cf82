/*
 * Builds NeoForge BakedQuad lists for panel walls, porthole apertures, glass panes and their
 * frames. Shared emitters call back into the sinks declared here, and those sinks push vertices
 * into a Context. The Context groups every four vertices (x, y, z, u, v and a normal, in pixel
 * units) into a quad. It may remap the quad's texture coordinates from the panel layout. It then
 * either rotates the quad to the block facing and adds a front and a back BakedQuad, or stores it
 * in a Mesh. Composite shapes such as bars, bent walls, diagonal arms and bar glass first capture
 * unrotated meshes, reshape or clip them with PanelMeshTransform, and replay them into a second
 * baking Context.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.shape.NativeDiagonalWallGeometry;
import com.evmevel.neoforge.shape.NativeFlatBarOwner;
import com.evmevel.neoforge.shape.NativeFlatWallGeometry;
import com.evmevel.neoforge.shape.NativePanelLayout;
import com.evmevel.neoforge.shape.NativePortholeLayout;
import com.evmevel.render.DiagonalPortholeProjection;
import com.evmevel.render.FlatGlassFrame;
import com.evmevel.render.FlatGlassSurface;
import com.evmevel.render.FrameEdgeMapping;
import com.evmevel.render.PanelApertureEmitter;
import com.evmevel.render.PanelBoxEmitter;
import com.evmevel.render.PanelCornerGeometry;
import com.evmevel.render.PanelDepthPolicy;
import com.evmevel.render.PanelMeshEmitter;
import com.evmevel.render.PanelMeshTransform;
import com.evmevel.render.PanelOutlineFrame;
import com.evmevel.render.PanelQuadSink;
import com.evmevel.render.PanelTextureMapping;
import com.evmevel.render.PanelTextureMesh;
import com.evmevel.render.PanelVertexEmitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

/** Native wall, porthole and glass panel quads. */
final class NativePanelQuads {
    /** Surface and four directional frame-edge snapshots for one authored material. */
    record Material(
            ProgrammableModel.MaterialSnapshot surface,
            List<ProgrammableModel.MaterialSnapshot> edges,
            boolean authoredOutline) {
        /**
         * Single-surface material with no frame edges, so mapped always returns it unchanged.
         */
        Material(ProgrammableModel.MaterialSnapshot surface) { this(surface, List.of()); }

        /**
         * Takes either no edges or exactly four; authoredOutline defaults to false.
         */
        Material(ProgrammableModel.MaterialSnapshot surface,
                List<ProgrammableModel.MaterialSnapshot> edges) {
            this(surface, edges, false);
        }

        Material {
            // Copies the edge list so later changes to the caller's list cannot reach the record;
            // List.copyOf also rejects a null list or null elements.
            edges = List.copyOf(edges);
            // An empty list means the surface alone is used for every quad; any other count than
            // four, such as two, is rejected.
            if (!edges.isEmpty() && edges.size() != 4) {
                throw new IllegalArgumentException("Four directional frame edges required");
            }
        }

        /**
         * Chooses the frame-edge surface for one quad. FrameEdgeMapping.edge picks one of the four
         * edges from the quad's corner points, and FrameEdgeMapping.map is then called with that
         * edge and the same points array. The result is a plain Material for that edge's snapshot,
         * with no edges of its own and authoredOutline false, so calling mapped again on it
         * returns it unchanged.
         */
        Material mapped(double[][] points) {
            if (edges.isEmpty()) {
                return this;
            }
            int edge = FrameEdgeMapping.edge(points);
            FrameEdgeMapping.map(edge, points);
            return new Material(edges.get(edge));
        }
    }

    /** Collects source quads and either bakes them for the facing or captures them. */
    private static final class Context {
        /**
         * Set only by diagonalAperture and diagonalPane; when non-null, aperture and pane quads
         * are routed through DiagonalPortholeProjection instead of being emitted directly.
         */
        DiagonalPortholeProjection projection;
        final Direction facing;
        final Material main;
        /**
         * Non-zero enables the PanelTextureMesh remap in source, but only for quads whose sprite
         * is the main material's sprite.
         */
        final int mode;
        final NativePanelLayout layout;
        /**
         * When true and the remap is not taken, source treats incoming UVs as 0..1 fractions and
         * stretches them across the layout's columns and rows before converting them to atlas
         * coordinates.
         */
        final boolean raw;
        /**
         * Border widths are subtracted twice from the column and row counts to get the stretch
         * span; both are also handed to PanelTextureMesh.map.
         */
        final double borderX;
        final double borderY;
        /**
         * Added to the scaled source z before dividing by 16, so it shifts the whole quad along
         * the panel's depth.
         */
        final double zOffset;
        /**
         * Aspect ratio handed to PanelTextureMesh.map; zero or below falls back to the surface's
         * usedU / usedV.
         */
        final double imageAspect;
        /** Scale applied to source z before the z offset. */
        final double zScale;
        /**
         * Vertex color in ARGB: opacity sets alpha and the color bits stay white.
         */
        final int color;
        /**
         * Baked output; null while capturing, so only one of result and captured is ever in use.
         */
        final List<BakedQuad> result;
        /**
         * Fixed at construction: a capturing context never bakes and a baking context never
         * captures.
         */
        final boolean capture;
        /** Captured vertices, eight floats each. */
        private float[] captured;
        /**
         * Floats written into captured so far, always a multiple of 32.
         */
        private int capturedUsed;
        /**
         * One material per captured quad, in the same order as the 32-float blocks.
         */
        private final List<Material> capturedMaterials;
        /**
         * Holds the four vertices of the quad being assembled by source, eight floats each.
         */
        final float[] source = new float[32];
        /**
         * Separate four-vertex buffer for mapped. PanelTextureMesh.map receives source as input
         * while it emits through mapped, so sharing one array could overwrite vertices still being
         * read.
         */
        final float[] mapped = new float[32];
        /**
         * Vertex count of the pending source quad, 0..3; it returns to 0 after every fourth
         * vertex.
         */
        int used;
        int mappedUsed;
        /**
         * Material used by the RAW sink, which has no material parameter; the emitter, pane and
         * mesh helpers set it before emitting.
         */
        Material current;

        /**
         * Baking context with no UV stretching, no borders, no z offset, full opacity and
         * automatic aspect.
         */
        Context(Direction facing, Material main, int mode, NativePanelLayout layout) {
            this(facing, main, mode, layout, false, 0, 0, 0, 1, 0);
        }
        Context(Direction facing, Material main, int mode, NativePanelLayout layout, boolean raw,
                double borderX, double borderY, double zOffset, float opacity, double imageAspect) {
            this(facing, main, mode, layout, raw, borderX, borderY, zOffset, opacity,
                    imageAspect, false);
        }
        /**
         * zScale defaults to 1, so source z is used as given before the offset.
         */
        Context(Direction facing, Material main, int mode, NativePanelLayout layout, boolean raw,
                double borderX, double borderY, double zOffset, float opacity,
                double imageAspect, boolean capture) {
            this(facing, main, mode, layout, raw, borderX, borderY, zOffset, opacity,
                    imageAspect, capture, 1);
        }
        /**
         * Full constructor. When capture is set, quads are stored before any rotation, so facing
         * is never read.
         */
        Context(Direction facing, Material main, int mode, NativePanelLayout layout, boolean raw,
                double borderX, double borderY, double zOffset, float opacity,
                double imageAspect, boolean capture, double zScale) {
            this.zScale = zScale;
            this.capture = capture;
            this.result = capture ? null : new ArrayList<>();
            this.captured = capture ? new float[256] : null;
            this.capturedMaterials = capture ? new ArrayList<>() : List.of();
            this.facing = facing;
            this.main = main;
            this.mode = mode;
            // layout is required even for capturing contexts.
            this.layout = Objects.requireNonNull(layout);
            this.raw = raw;
            this.borderX = borderX;
            this.borderY = borderY;
            this.zOffset = zOffset;
            this.imageAspect = imageAspect;
            // Example: opacity 1 gives alpha 255 and 0xffffffff, and opacity 0.5 gives (int) 127.5
            // = 127 and 0x7fffffff. The cast is not clamped, so opacity is expected in 0..1.
            this.color = ((int) (opacity * 255) << 24) | 0xffffff;
        }

        /**
         * Adds one vertex, and nothing more happens until four have arrived. A complete quad then
         * takes one of three routes. With mode set and the part using the main sprite, it goes to
         * PanelTextureMesh.map, whose output returns through mapped. Otherwise, in raw mode, its
         * 0..1 UVs are flipped, stretched over the layout and converted to atlas coordinates.
         * Otherwise its UVs are kept as atlas values. The last two routes end in append.
         */
        void source(Material part, double x, double y, double z, double u, double v,
                float nx, float ny, float nz) {
            NativePanelQuads.put(source, used++, x, y, z, u, v, nx, ny, nz);
            if (used != 4) {
                return;
            }
            // Reset before the quad is processed, so the next vertex starts a new quad even when
            // this one is forwarded to the mapper.
            used = 0;
            var surface = main.surface;
            var sprite = surface.sprite();
            // Compares sprite references, so parts with another texture skip the remap and fall to
            // the raw or pass-through route.
            if (mode != 0 && part.surface.sprite() == sprite) {
                float u0 = sprite.getU0();
                float v0 = sprite.getV0();
                // The used part of the sprite: with U0 0.5, U1 0.75 and usedU 0.5, u1 is 0.5 +
                // 0.25 * 0.5 = 0.625.
                float u1 = u0 + (sprite.getU1() - u0) * surface.usedU();
                float v1 = v0 + (sprite.getV1() - v0) * surface.usedV();
                // The mapper receives the whole quad, the sprite bounds, the aspect and the layout
                // cell, and sends its output vertices back through MAPPED. Returning here keeps
                // the original quad out of the result.
                PanelTextureMesh.map(MAPPED, this, part, source, u0, u1, v0, v1,
                        imageAspect > 0 ? imageAspect : surface.usedU() / surface.usedV(),
                        layout.column(), layout.row(), layout.columns(), layout.rows(),
                        layout.flipU(), layout.flipV(), raw, borderX, borderY, mode);
                return;
            } else if (raw) {
                // Span of the layout left after a border on each side; 3 columns with borderX 0.5
                // leave 2.
                double borderSpanX = layout.columns() - 2.0 * borderX;
                double borderSpanY = layout.rows() - 2.0 * borderY;
                for (int vertex = 0; vertex < 4; vertex++) {
                    int index = vertex * 8;
                    double sourceU = source[index + 3];
                    double sourceV = source[index + 4];
                    // Each flip turns a fraction f into 1 - f before the layout stretch, so 0.25
                    // becomes 0.75.
                    if (layout.flipU()) {
                        sourceU = 1 - sourceU;
                    }
                    if (layout.flipV()) {
                        sourceV = 1 - sourceV;
                    }
                    // The stretch result is multiplied by 16 because NativeHousingQuads.atlas is
                    // given pixel values here, as in the PIXEL sink. The main surface supplies the
                    // sprite, not the part's.
                    source[index + 3] = NativeHousingQuads.atlas(surface,
                            PanelTextureMapping.stretch(sourceU, layout.column(), borderX,
                                    borderSpanX) * 16, true);
                    // Rows are counted from the opposite end: in a 3-row layout, row 0 is
                    // stretched as index 2 and row 2 as index 0.
                    source[index + 4] = NativeHousingQuads.atlas(surface,
                            PanelTextureMapping.stretch(sourceV,
                                    layout.rows() - 1 - layout.row(), borderY,
                                    borderSpanY) * 16, false);
                }
            }
            // Reached for raw quads after conversion and for non-raw quads whose UVs are already
            // atlas values.
            append(source, part);
        }

        /**
         * Collects vertices emitted by the PanelTextureMesh remap and appends each complete quad
         * of four. It skips the remap check, so mapped output is never remapped again.
         */
        void mapped(Material part, double x, double y, double z, double u, double v,
                float nx, float ny, float nz) {
            NativePanelQuads.put(mapped, mappedUsed++, x, y, z, u, v, nx, ny, nz);
            if (mappedUsed != 4) {
                return;
            }
            mappedUsed = 0;
            append(mapped, part);
        }

        /**
         * Finishes one quad of 32 floats. In capture mode the floats and the material are stored
         * unchanged. Otherwise positions are rotated to the facing and scaled to block units, and
         * the normal is rotated and packed. Two BakedQuads with opposite winding are then added,
         * so the quad shows from both sides.
         */
        void append(float[] input, Material part) {
            if (capture) {
                // Grows by doubling: the initial 256 floats hold eight quads, and the ninth quad
                // grows the array to 512.
                if (capturedUsed + 32 > captured.length) {
                    captured = Arrays.copyOf(captured, Math.max(captured.length * 2,
                            capturedUsed + 32));
                }
                System.arraycopy(input, 0, captured, capturedUsed, 32);
                capturedUsed += 32;
                capturedMaterials.add(part);
                return;
            }
            int[] data = new int[32];
            // Quarter-turn index: WEST is 1, SOUTH 2 and EAST 3, while NORTH and the vertical
            // facings keep 0 and leave geometry unrotated.
            int mirrorX = facing == Direction.WEST ? 1 : facing == Direction.SOUTH ? 2
                    : facing == Direction.EAST ? 3 : 0;
            // Each normal component becomes a signed byte scaled to ±127; the quad normal is taken
            // from its first vertex only.
            int byteX = (byte) (input[5] * 127);
            int byteY = (byte) (input[6] * 127);
            int byteZ = (byte) (input[7] * 127);
            // Rotates the normal like the positions below: WEST turns (x, y, z) into (z, y, -x),
            // SOUTH into (-x, y, -z), and EAST into (-z, y, x).
            int normalX = mirrorX == 1 ? byteZ : mirrorX == 2 ? -byteX
                    : mirrorX == 3 ? -byteZ : byteX;
            int normalZ = mirrorX == 1 ? -byteX : mirrorX == 2 ? -byteZ
                    : mirrorX == 3 ? byteX : byteZ;
            // Packs x, y and z into the low three bytes; the & 255 mask stores -127 as 129.
            int normal = (normalX & 255) | ((byteY & 255) << 8) | ((normalZ & 255) << 16);
            // The face follows the rotated normal: a source normal (0, 0, 1) under WEST becomes
            // (1, 0, 0) and picks EAST.
            Direction face = NativePanelQuads.direction(normalX / 127F, byteY / 127F,
                    normalZ / 127F);
            for (int vertex = 0; vertex < 4; vertex++) {
                int index = vertex * 8;
                // Source units are pixels, so dividing by 16 gives block units.
                double sourceX = input[index] / 16;
                // Depth is scaled and offset before the rotation, so zScale and zOffset act along
                // the panel's own depth axis for every facing.
                double sourceZ = (input[index + 2] * zScale + zOffset) / 16;
                // Example for WEST with x 4, z 6, zScale 1 and zOffset 0: sourceX 0.25 and sourceZ
                // 0.375 give a vertex at x 0.375 and z 1 - 0.25 = 0.75.
                data[index] = Float.floatToRawIntBits((float) (mirrorX == 1 ? sourceZ
                        : mirrorX == 2 ? 1 - sourceX : mirrorX == 3 ? 1 - sourceZ : sourceX));
                data[index + 1] = Float.floatToRawIntBits(input[index + 1] / 16);
                data[index + 2] = Float.floatToRawIntBits((float) (mirrorX == 1 ? 1 - sourceX
                        : mirrorX == 2 ? 1 - sourceZ : mirrorX == 3 ? sourceX : sourceZ));
                // Index 6 of each vertex is left at zero.
                data[index + 3] = color;
                data[index + 4] = Float.floatToRawIntBits(input[index + 3]);
                data[index + 5] = Float.floatToRawIntBits(input[index + 4]);
                data[index + 7] = normal;
            }
            // Tint index -1; the sprite comes from the part, not from the main material.
            result.add(new BakedQuad(data, -1, face, part.surface.sprite(), false, false));
            // The back quad copies vertices in the order 0, 3, 2, 1. This reverses the winding
            // while keeping vertex 0 first, and the back quad keeps the same normal and face.
            int[] backData = new int[32];
            for (int vertex = 0; vertex < 4; vertex++) {
                System.arraycopy(data, ((4 - vertex) & 3) * 8, backData, vertex * 8, 8);
            }
            result.add(new BakedQuad(backData, -1, face, part.surface.sprite(), false, false));
        }

        /**
         * Returns the captured quads as a trimmed copy with their materials. It fails if the
         * context was not capturing or if a quad was only partly fed.
         */
        Mesh captured() {
            if (!capture || used != 0 || mappedUsed != 0) {
                throw new IllegalStateException("Incomplete captured panel quad");
            }
            return new Mesh(Arrays.copyOf(captured, capturedUsed), List.copyOf(capturedMaterials));
        }

        /**
         * Returns the baked quads; a leftover partial quad in either buffer is an error rather
         * than being dropped.
         */
        List<BakedQuad> finish() {
            if (used != 0 || mappedUsed != 0) {
                throw new IllegalStateException("Incomplete native panel quad");
            }
            return List.copyOf(result);
        }
    }

    /**
     * Writes one vertex as x, y, z, u, v, nx, ny, nz at float offset vertex * 8, narrowing the
     * doubles to float.
     */
    private static void put(float[] data, int vertex, double x, double y, double z,
            double u, double v, float nx, float ny, float nz) {
        int index = vertex * 8;
        data[index] = (float) x;
        data[index + 1] = (float) y;
        data[index + 2] = (float) z;
        data[index + 3] = (float) u;
        data[index + 4] = (float) v;
        data[index + 5] = nx;
        data[index + 6] = ny;
        data[index + 7] = nz;
    }

    /**
     * Picks the Direction whose unit step has the largest dot product with the vector. Ties keep
     * the earlier entry of Direction.values() because the comparison is strict.
     */
    private static Direction direction(float x, float y, float z) {
        Direction best = Direction.NORTH;
        // Float.MIN_VALUE is the smallest positive float, so a zero vector returns NORTH.
        float score = Float.MIN_VALUE;
        for (Direction dir : Direction.values()) {
            float dot = x * dir.getStepX() + y * dir.getStepY() + z * dir.getStepZ();
            if (dot > score) {
                score = dot;
                best = dir;
            }
        }
        return best;
    }

    /**
     * Raw vertex sink: forwards atlas-space vertices to Context.source with the context's current
     * material, so current must be set first.
     */
    private static final PanelVertexEmitter.RawSink<Context> RAW =
            (context, x, y, z, u, v, nx, ny, nz) -> context.source(
                    context.current, x, y, z, u, v, nx, ny, nz);
    /**
     * Pixel vertex sink: converts u and v from pixels to atlas coordinates of the part's own
     * surface before passing them on.
     */
    private static final PanelVertexEmitter.PixelSink<Context, Material> PIXEL =
            (context, part, x, y, z, u, v, nx, ny, nz) -> context.source(part, x, y, z,
                    NativeHousingQuads.atlas(part.surface, u, true),
                    NativeHousingQuads.atlas(part.surface, v, false), nx, ny, nz);
    /**
     * Receives the remapped vertices from PanelTextureMesh.map and routes them to Context.mapped,
     * so they are appended directly and not remapped again.
     */
    private static final PanelTextureMesh.Sink<Context, Material> MAPPED =
            new PanelTextureMesh.Sink<>() {
                @Override
                public void atlas(Context context, Material part, double x, double y, double z,
                        double u, double v, float nx, float ny, float nz) {
                    context.mapped(part, x, y, z, u, v, nx, ny, nz);
                }
                @Override
                public void pixel(Context context, Material part, double x, double y, double z,
                        double u, double v, float nx, float ny, float nz) {
                    // Pixel UVs are converted with the main material's surface, the one whose
                    // sprite the remap was computed for, rather than with the part's.
                    context.mapped(part, x, y, z, NativeHousingQuads.atlas(context.main.surface,
                            u, true), NativeHousingQuads.atlas(context.main.surface, v, false),
                            nx, ny, nz);
                }
            };
    /**
     * Main geometry sink: every quad first picks its frame-edge material, then goes through the
     * RAW or PIXEL path.
     */
    private static final PanelMeshEmitter.Sink<Context, Material> EMITTER =
            new PanelMeshEmitter.Sink<>() {
                @Override
                public void quad(Context context, Material part, boolean front, double[] a,
                        double[] b, double[] c, double[] d) {
                    // Points are given as [x, y, z, u, v]; the edge mapping picks the surface
                    // whose sprite the UV conversion below uses.
                    part = part.mapped(new double[][] {a, b, c, d});
                    // RAW reads current, so it is set to the edge-mapped material before emitting.
                    context.current = part;
                    var surface = part.surface;
                    // Converts each corner's pixel UV (indices 3 and 4) to atlas coordinates and
                    // hands the four corners, with the front flag, to PanelVertexEmitter.raw.
                    PanelVertexEmitter.raw(RAW, context, front,
                            a[0], a[1], a[2], NativeHousingQuads.atlas(surface, a[3], true),
                            NativeHousingQuads.atlas(surface, a[4], false),
                            b[0], b[1], b[2], NativeHousingQuads.atlas(surface, b[3], true),
                            NativeHousingQuads.atlas(surface, b[4], false),
                            c[0], c[1], c[2], NativeHousingQuads.atlas(surface, c[3], true),
                            NativeHousingQuads.atlas(surface, c[4], false),
                            d[0], d[1], d[2], NativeHousingQuads.atlas(surface, d[3], true),
                            NativeHousingQuads.atlas(surface, d[4], false));
                }

                @Override
                public void normal(Context context, Material part, int edge, double facePlane,
                        double[] plane, double[] a, double[] b, double[] c, double[] d) {
                    // Normal-mapped faces take the same edge mapping, then go through PIXEL, which
                    // converts UVs with the mapped part's surface.
                    part = part.mapped(new double[][] {a, b, c, d});
                    PanelVertexEmitter.normal(PIXEL, context, part, edge, facePlane, plane,
                            a, b, c, d);
                }
            };

    /**
     * Bakes a flat wall of the given thickness and corner join. side is also the main material, so
     * only its sprite is remapped when mode is set.
     */
    static List<BakedQuad> flat(Direction facing, double thickness,
            PanelCornerGeometry.FlatCorner corner, Material side,
            Material outer, int mode, NativePanelLayout layout) {
        var context = new Context(facing, side, mode, layout);
        PanelMeshEmitter.flat(EMITTER, context, side, outer, thickness, corner);
        return context.finish();
    }

    /**
     * Bakes a diagonal wall from explicit parameters, which are passed to
     * PanelMeshEmitter.diagonal unchanged.
     */
    static List<BakedQuad> diagonal(Direction facing, boolean inverted,
            PanelCornerGeometry.Corner corner, double size, int fill,
            double corner0, double corner1, double eighth, double depth0, double depth1,
            boolean hideLow, boolean hideHigh, double[] plane, Material side,
            Material outer, int mode, NativePanelLayout layout) {
        var context = new Context(facing, side, mode, layout);
        PanelMeshEmitter.diagonal(EMITTER, context, side, outer, inverted, corner, size,
                fill, corner0, corner1, eighth, depth0, depth1, hideLow, hideHigh, plane);
        return context.finish();
    }

    /**
     * Captures a diagonal wall for a pose in pixel units with no remap, so vertices keep their
     * atlas UVs and are not rotated. Pose mode 1 uses size 16 and other modes use 8. Mode 2 counts
     * as horizontal: inverted, it uses the corner range -8..8 and eighth 8; upright, it uses 0..16
     * and eighth 0. Other modes pass NaN for eighth. End fractions and the clip are scaled by 16.
     */
    private static Mesh diagonalSource(NativeDiagonalWallGeometry.Pose pose,
            Material side, Material outer) {
        boolean horizontal = pose.mode() == 2;
        NativeDiagonalWallGeometry.Join join = pose.join();
        var context = new Context(pose.facing(), side, 0, NativePanelLayout.UNIT, false, 0, 0, 0, 1, 0, true);
        PanelMeshEmitter.diagonal(EMITTER, context, side, outer, pose.inverted(),
                join == null ? null : join.corner(), pose.mode() == 1 ? 16 : 8,
                pose.fill(), horizontal && pose.inverted() ? -8 : 0,
                horizontal && pose.inverted() ? 8 : 16,
                horizontal ? pose.inverted() ? 8 : 0 : Double.NaN,
                pose.lowerEnd() * 16, pose.upperEnd() * 16, pose.hideLower(),
                pose.hideUpper(), pose.clip().scaled(16));
        return context.captured();
    }

    /**
     * Captures the pose's wall, keeps only the quads that PanelMeshTransform.diagonalArm accepts
     * for the pose, and replays them into a baking context that applies the real mode and layout.
     */
    static List<BakedQuad> diagonalArms(NativeDiagonalWallGeometry.Pose pose,
            Material side, Material outer, int mode, NativePanelLayout layout) {
        Mesh source = diagonalSource(pose, side, outer);
        var context = new Context(pose.facing(), side, mode, layout);
        // Steps one quad (32 floats) at a time; diagonalArm receives the array and the quad's
        // offset.
        for (int surface = 0; surface < source.vertices.length; surface += 32) {
            if (!PanelMeshTransform.diagonalArm(source.vertices, surface, pose.mode(),
                    pose.inverted(), pose.lowerEnd(), pose.upperEnd())) {
                continue;
            }
            // Quad k's material sits at index k of the materials list, so offset / 32 finds it;
            // offset 64 gives index 2.
            Material part = source.materials.get(surface / 32);
            for (int vertex = 0; vertex < 4; vertex++) {
                int index = surface + vertex * 8;
                // Replaying through source lets the remap route and the facing rotation apply to
                // the arm quads.
                context.source(part, source.vertices[index], source.vertices[index + 1],
                        source.vertices[index + 2], source.vertices[index + 3],
                        source.vertices[index + 4], source.vertices[index + 5],
                        source.vertices[index + 6], source.vertices[index + 7]);
            }
        }
        return context.finish();
    }

    /**
     * Captures the pose's wall with glass on every face and removes faces on hidden boundaries.
     * Only the low six mask bits are allowed. Bits 1, 2, 4 and 8 pass axis 0 or 2 with value 0 or
     * 16 to withoutPlane. Bits 16 and 32 pass the check but are used only by the frame.
     */
    private static float[] diagonalGlassSource(NativeDiagonalWallGeometry.Pose pose,
            Material glass, int hideMask) {
        // Example: mask 64 or any higher bit throws, while mask 5 drops the axis-0 plane at 0 and
        // the axis-2 plane at 0.
        if ((hideMask & ~63) != 0) {
            throw new IllegalArgumentException("Glass boundary mask");
        }
        float[] source = diagonalSource(pose, glass, glass).vertices;
        if ((hideMask & 1) != 0) {
            source = PanelMeshTransform.withoutPlane(source, 0, 0);
        }
        if ((hideMask & 2) != 0) {
            source = PanelMeshTransform.withoutPlane(source, 0, 16);
        }
        if ((hideMask & 4) != 0) {
            source = PanelMeshTransform.withoutPlane(source, 2, 0);
        }
        if ((hideMask & 8) != 0) {
            source = PanelMeshTransform.withoutPlane(source, 2, 16);
        }
        return source;
    }

    /**
     * Opaque glass body with automatic aspect.
     */
    static List<BakedQuad> diagonalGlassBody(NativeDiagonalWallGeometry.Pose pose,
            Material glass, int mode, NativePanelLayout layout, int hideMask) {
        return diagonalGlassBody(pose, glass, mode, layout, hideMask, 1, 0);
    }
    /**
     * Replays the trimmed glass mesh with mode, layout and opacity, so the remap and the alpha
     * apply to every glass quad.
     */
    static List<BakedQuad> diagonalGlassBody(NativeDiagonalWallGeometry.Pose pose,
            Material glass, int mode, NativePanelLayout layout, int hideMask,
            float opacity, double imageAspect) {
        float[] source = diagonalGlassSource(pose, glass, hideMask);
        // Raw is off because the captured glass UVs are already atlas values.
        var context = new Context(pose.facing(), glass, mode, layout, false, 0, 0, 0, opacity, imageAspect);
        for (int vertex = 0; vertex < source.length; vertex += 8) {
            context.source(glass, source[vertex], source[vertex + 1], source[vertex + 2],
                    source[vertex + 3], source[vertex + 4], source[vertex + 5],
                    source[vertex + 6], source[vertex + 7]);
        }
        return context.finish();
    }

    /**
     * Converts an atlas coordinate back to a pixel offset of 0..16 within the used part of the
     * sprite. Example: U0 0.5, U1 0.75 and usedU 0.5 give a range of 0.5..0.625, so atlas 0.5625
     * returns (0.0625 / 0.125) * 16 = 8.
     */
    private static double unAtlas(Material part, float atlas, boolean horizontal) {
        var sprite = part.surface.sprite();
        float min = horizontal ? sprite.getU0() : sprite.getV0();
        float max = horizontal ? sprite.getU1() : sprite.getV1();
        float used = horizontal ? part.surface.usedU() : part.surface.usedV();
        // Narrows the range to the used portion of the sprite, matching how source computes u1 and
        // v1.
        max = min + (max - min) * used;
        return (atlas - min) / (max - min) * 16;
    }

    /**
     * Texture rules for PanelOutlineFrame: choose the edge material for a rail, decide whether a
     * material counts as an authored outline, and convert atlas UVs back to pixels.
     */
    private static final PanelOutlineFrame.Textures<Material> FRAME_TEXTURES =
            new PanelOutlineFrame.Textures<>() {
                @Override
                public Material edge(Material pane, double[] a, double[] b) {
                    // Without edges, the pane's own material is used for every rail.
                    return pane.edges.isEmpty() ? pane
                            : new Material(pane.edges.get(FrameEdgeMapping.edge(a, b)));
                }

                @Override
                public boolean authored(Material pane, Material material) {
                    // Counts as authored when the pane is flagged, when the material uses a
                    // different sprite from the pane, or when the pane's sprite path contains
                    // /frames/.
                    return pane.authoredOutline
                            || material.surface.sprite() != pane.surface.sprite()
                            || pane.surface.sprite().contents().name().getPath()
                                    .contains("/frames/");
                }

                @Override
                public Material map(Material pane, double[][] points) {
                    return pane.mapped(points);
                }

                @Override
                public double unU(Material material, float u) { return unAtlas(material, u, true); }

                @Override
                public double unV(Material material, float v) { return unAtlas(material, v, false); }
            };

    /**
     * Builds the outline frame around the diagonal glass. The trimmed glass mesh is fed to
     * PanelOutlineFrame with side as the main material, and each of the six mask bits is passed as
     * its own hide flag.
     */
    static List<BakedQuad> diagonalGlassFrame(NativeDiagonalWallGeometry.Pose pose,
            Material glass, Material side, Material inner, Material outer, int hideMask) {
        float[] source = diagonalGlassSource(pose, glass, hideMask);
        var context = new Context(pose.facing(), side, 0, NativePanelLayout.UNIT);
        // CAP sends atlas UVs straight to source and converts pixel UVs with each material's own
        // surface; the last int is 2 for mode 2 poses and 1 otherwise.
        PanelOutlineFrame.emit(CAP, context, FRAME_TEXTURES, source, side, glass,
                inner, outer, (hideMask & 1) != 0, (hideMask & 2) != 0,
                (hideMask & 4) != 0, (hideMask & 8) != 0,
                (hideMask & 16) != 0, (hideMask & 32) != 0,
                pose.mode() == 2 ? 2 : 1, false);
        return context.finish();
    }

    /**
     * Aperture quads go straight to EMITTER, or through the diagonal projection when the context
     * has one.
     */
    private static final PanelApertureEmitter.Sink<Context, Material, Void> APERTURE =
            (context, part, state, front, a, b, c, d) -> {
                if (context.projection == null) {
                    EMITTER.quad(context, part, front, a, b, c, d);
                } else {
                    DiagonalPortholeProjection.quad(EMITTER, context, part, context.projection,
                            front, a, b, c, d);
                }
            };

    /** Emits porthole aperture quads with the default rim UV depth. */
    static List<BakedQuad> aperture(Direction facing, double outerFrontPlane,
            NativePanelSlice slice, Material recess, Material side, Material outer,
            int mode, NativePanelLayout layout, boolean hideLeft, boolean hideRight,
            boolean hideLower, boolean hideUpper) {
        return aperture(facing, outerFrontPlane, slice, recess, side, outer, mode, layout,
                hideLeft, hideRight, hideLower, hideUpper, 4);
    }

    /** Emits porthole aperture quads at unit depth scale. */
    static List<BakedQuad> aperture(Direction facing, double outerFrontPlane,
            NativePanelSlice slice, Material recess, Material side, Material outer,
            int mode, NativePanelLayout layout, boolean hideLeft, boolean hideRight,
            boolean hideLower, boolean hideUpper, double interiorDepth) {
        // Scale 1 leaves source depth unscaled.
        return aperture(facing, outerFrontPlane, 1, slice, recess, side, outer, mode, layout,
                hideLeft, hideRight, hideLower, hideUpper, interiorDepth);
    }

    /**
     * Bakes a porthole aperture in a straight wall. zScale is scale and zOffset is outerFrontPlane
     * - 6 * scale, so source depth 6 always lands on outerFrontPlane. Example: scale 0.5 and
     * outerFrontPlane 4 map z 6 to 3 + 1 = 4, and z 10 to 5 + 1 = 6.
     */
    static List<BakedQuad> aperture(Direction facing, double outerFrontPlane, double scale,
            NativePanelSlice slice, Material recess, Material side, Material outer,
            int mode, NativePanelLayout layout, boolean hideLeft, boolean hideRight,
            boolean hideLower, boolean hideUpper, double interiorDepth) {
        var context = new Context(facing, recess, mode, layout, false, 0, 0, outerFrontPlane - 6 * scale, 1, 0, false, scale);
        aperture(context, slice, recess, side, outer, hideLeft, hideRight,
                hideLower, hideUpper, interiorDepth);
        return context.finish();
    }

    /**
     * Bakes the aperture through a diagonal projection; no z offset or z scale is applied after
     * projection.
     */
    static List<BakedQuad> diagonalAperture(Direction facing,
            DiagonalPortholeProjection projection, NativePanelSlice slice, Material recess,
            Material side, Material outer, int mode, NativePanelLayout layout,
            boolean hideLeft, boolean hideRight, boolean hideLower,
            boolean hideUpper, double interiorDepth) {
        var context = new Context(facing, recess, mode, layout);
        context.projection = Objects.requireNonNull(projection);
        aperture(context, slice, recess, side, outer, hideLeft, hideRight,
                hideLower, hideUpper, interiorDepth);
        return context.finish();
    }

    /**
     * Emits one aperture in three groups: the recess frame quads, the rim segments around the
     * opening using side, and the outer rims on the block's four borders using outer.
     * stableUvDepth is passed to every rim call.
     */
    private static void aperture(Context context, NativePanelSlice slice, Material recess,
            Material side, Material outer, boolean hideLeft, boolean hideRight,
            boolean hideLower, boolean hideUpper, double stableUvDepth) {
        // Each frame quad is described by eight values from slice.frame, handed on in order.
        for (int quad = 0; quad < slice.frameCount(); quad++) {
            PanelApertureEmitter.panelQuad(APERTURE, context, recess, null,
                    slice.frame(quad, 0), slice.frame(quad, 1), slice.frame(quad, 2),
                    slice.frame(quad, 3), slice.frame(quad, 4), slice.frame(quad, 5),
                    slice.frame(quad, 6), slice.frame(quad, 7));
        }
        // Each rim segment uses four values from slice.edge.
        for (int segment = 0; segment < slice.edgeCount(); segment++) {
            PanelApertureEmitter.rimSegment(APERTURE, context, side, null,
                    slice.edge(segment, 0), slice.edge(segment, 1), slice.edge(segment, 2),
                    slice.edge(segment, 3), stableUvDepth);
        }
        // Lower (v 0) and upper (v 16) rims, each skipped when its hide flag is set.
        for (int v : new int[] {0, 16}) {
            if (v == 0 ? hideLower : hideUpper) {
                continue;
            }
            // slice.opening(1, side, k) gives where the opening meets this border; NaN means it
            // does not reach it.
            double leftStart = slice.opening(1, v == 0 ? 0 : 1, 0);
            double rightStart = slice.opening(1, v == 0 ? 0 : 1, 1);
            // When the opening does not cross this edge, one rim runs from 0 to 16. Otherwise two
            // rims, from 0 to leftStart and from rightStart to 16, leave a gap for the opening;
            // starts 5 and 11 give rims 0..5 and 11..16.
            if (Double.isNaN(leftStart)) {
                PanelApertureEmitter.topRim(APERTURE, context, outer, null, v,
                        0, 16, stableUvDepth);
            } else {
                PanelApertureEmitter.topRim(APERTURE, context, outer, null, v, 0, leftStart,
                        stableUvDepth);
                PanelApertureEmitter.topRim(APERTURE, context, outer, null, v, rightStart,
                        16, stableUvDepth);
            }
        }
        // Left (u 0) and right (u 16) rims follow the same rule using slice.opening on axis 0,
        // split into 0..topStart and bottomStart..16.
        for (int u : new int[] {0, 16}) {
            if (u == 0 ? hideLeft : hideRight) {
                continue;
            }
            double topStart = slice.opening(0, u == 0 ? 0 : 1, 0);
            double bottomStart = slice.opening(0, u == 0 ? 0 : 1, 1);
            if (Double.isNaN(topStart)) {
                PanelApertureEmitter.sideRim(APERTURE, context, outer, null, u, 0,
                        16, stableUvDepth);
            } else {
                PanelApertureEmitter.sideRim(APERTURE, context, outer, null, u, 0,
                        topStart, stableUvDepth);
                PanelApertureEmitter.sideRim(APERTURE, context, outer, null, u, bottomStart,
                        16, stableUvDepth);
            }
        }
    }

    /**
     * Pane with automatic aspect: 0 makes source use usedU / usedV.
     */
    static List<BakedQuad> pane(Direction facing, double outerFrontPlane,
            NativePanelSlice slice, Material glass, int mode, NativePanelLayout layout,
            double borderX, double borderY, float opacity) {
        return pane(facing, outerFrontPlane, slice, glass, mode, layout, borderX,
                borderY, opacity, 0);
    }
    /**
     * Unscaled pane depth.
     */
    static List<BakedQuad> pane(Direction facing, double outerFrontPlane,
            NativePanelSlice slice, Material glass, int mode, NativePanelLayout layout,
            double borderX, double borderY, float opacity, double imageAspect) {
        return pane(facing, outerFrontPlane, 1, slice, glass, mode, layout, borderX,
                borderY, opacity, imageAspect);
    }
    /**
     * Bakes the porthole glass in raw mode, so the 0..1 UVs built by pane are stretched over the
     * layout with the borders. Depth uses the same scale and the same outerFrontPlane - 6 * scale
     * offset as aperture.
     */
    static List<BakedQuad> pane(Direction facing, double outerFrontPlane, double scale,
            NativePanelSlice slice, Material glass, int mode, NativePanelLayout layout,
            double borderX, double borderY, float opacity, double imageAspect) {
        var context = new Context(facing, glass, mode, layout, true, borderX, borderY,
                outerFrontPlane - 6 * scale, opacity, imageAspect, false, scale);
        // pane emits through RAW, which reads current.
        context.current = glass;
        pane(context, slice);
        return context.finish();
    }

    /**
     * Diagonal variant: the glass is projected and then baked with no z offset.
     */
    static List<BakedQuad> diagonalPane(Direction facing,
            DiagonalPortholeProjection projection, NativePanelSlice slice, Material glass,
            int mode, NativePanelLayout layout, double borderX, double borderY,
            float opacity, double imageAspect) {
        var context = new Context(facing, glass, mode, layout, true, borderX, borderY, 0,
                opacity, imageAspect);
        context.projection = Objects.requireNonNull(projection);
        context.current = glass;
        pane(context, slice);
        return context.finish();
    }

    /**
     * Projected pane corners keep their 0..1 UVs as given, because the raw context converts them
     * later in source.
     */
    private static final PanelQuadSink<Context, Material> RAW_PROJECTED =
            (context, part, front, a, b, c, d) -> PanelVertexEmitter.raw(RAW, context, front,
                    a[0], a[1], a[2], a[3], a[4], b[0], b[1], b[2], b[3], b[4], c[0], c[1], c[2],
                    c[3], c[4], d[0], d[1], d[2], d[3], d[4]);

    /**
     * Emits every glass polygon of the slice twice: at depth 7 as the front face and at depth 9 as
     * the back face. UVs come from position as u = x / 16 and v = 1 - y / 16, so a vertex at (4,
     * 12) gets (0.25, 0.25).
     */
    private static void pane(Context context, NativePanelSlice slice) {
        for (int depth : new int[] {7, 9}) {
            for (int quad = 0; quad < slice.glassCount(); quad++) {
                // With a projection, each corner is packed as [x, y, depth, u, v] for
                // DiagonalPortholeProjection.
                if (context.projection != null) {
                    double[][] source = new double[4][5];
                    for (int vertex = 0; vertex < 4; vertex++) {
                        double x = slice.glass(quad, vertex * 2);
                        double y = slice.glass(quad, vertex * 2 + 1);
                        source[vertex] = new double[] {x, y, depth,
                                x / 16.0, 1.0 - y / 16.0};
                    }
                    DiagonalPortholeProjection.quad(RAW_PROJECTED, context, context.current,
                            context.projection, depth == 7, source);
                } else {
                    // Without a projection, the eight slice values are four x, y corners emitted
                    // directly.
                    PanelVertexEmitter.raw(RAW, context, depth == 7,
                            slice.glass(quad, 0), slice.glass(quad, 1),
                            depth, slice.glass(quad, 0) / 16.0, 1.0 - slice.glass(quad, 1) / 16.0,
                            slice.glass(quad, 2), slice.glass(quad, 3),
                            depth, slice.glass(quad, 2) / 16.0, 1.0 - slice.glass(quad, 3) / 16.0,
                            slice.glass(quad, 4), slice.glass(quad, 5),
                            depth, slice.glass(quad, 4) / 16.0, 1.0 - slice.glass(quad, 5) / 16.0,
                            slice.glass(quad, 6), slice.glass(quad, 7),
                            depth, slice.glass(quad, 6) / 16.0, 1.0 - slice.glass(quad, 7) / 16.0);
                }
            }
        }
    }

    /**
     * Captured geometry: vertices holds 32 floats per quad, and materials holds one material per
     * quad at the matching index.
     */
    private record Mesh(float[] vertices, List<Material> materials) {}

    /**
     * Frame and end-cap sink: atlas UVs pass straight to source, and pixel UVs are converted with
     * the given material's surface.
     */
    private static final PanelTextureMesh.Sink<Context, Material> CAP =
            new PanelTextureMesh.Sink<>() {
                @Override
                public void atlas(Context context, Material material, double x, double y, double z,
                        double u, double v, float nx, float ny, float nz) {
                    context.source(material, x, y, z, u, v, nx, ny, nz);
                }

                @Override
                public void pixel(Context context, Material material, double x, double y, double z,
                        double u, double v, float nx, float ny, float nz) {
                    context.source(material, x, y, z,
                            NativeHousingQuads.atlas(material.surface, u, true),
                            NativeHousingQuads.atlas(material.surface, v, false), nx, ny, nz);
                }
            };

    /**
     * Transforms a captured mesh with PanelMeshTransform.transform, then clips each quad to the
     * box given by plane and bakes it through RAW, setting current for each quad.
     */
    private static void part(Context output, Mesh mesh, int axis, double shift,
            double start, double width, double near, boolean front) {
        float[] vertices = PanelMeshTransform.transform(mesh.vertices, axis, shift,
                start, width);
        // The first pair bounds the clip from near to near + 4. The other pairs, -1 to 17, lie
        // outside the 0..16 block and so do not cut geometry inside it.
        double[] plane = {near, near + 4, -1, 17, -1, 17};
        for (int surface = 0; surface < mesh.materials.size(); surface++) {
            // Each mesh quad carries its own material, and RAW reads it through current.
            output.current = mesh.materials.get(surface);
            PanelMeshTransform.box(RAW, output, vertices, surface * 32, surface * 32 + 32,
                    plane, front);
        }
    }

    /** Builds the stem and bar parts separately and joins them into one body. */
    static List<BakedQuad> barBody(NativeFlatBarOwner owner,
            NativeFlatWallGeometry.Geometry geometry, NativePortholeLayout aperture,
            Material wall, Material recess, Material outer) {
        // Capturing contexts; facing NORTH is never read because capture stores quads before the
        // rotation.
        var stem = new Context(Direction.NORTH, wall, 0, NativePanelLayout.UNIT, false, 0, 0, 0, 1, 0, true);
        var bar = new Context(Direction.NORTH, wall, 0, NativePanelLayout.UNIT, false, 0, 0, 0, 1, 0, true);
        // Without an aperture, the stem is a flat wall panelNear thick with the join corner, and
        // the bar is a flat wall 6 thick. With one, the stem gets the full porthole and the bar
        // gets a unit layout of the same shape with no hidden rims.
        if (aperture == null) {
            PanelMeshEmitter.flat(EMITTER, stem, wall, recess, owner.panelNear(),
                    geometry.join().corner());
            PanelMeshEmitter.flat(EMITTER, bar, wall, outer, 6, null);
        } else {
            aperture(stem, NativePanelSlice.get(aperture), wall, recess, outer,
                    aperture.hideLeft(), aperture.hideRight(), aperture.hideLower(),
                    aperture.hideUpper(), 4);
            aperture(bar, NativePanelSlice.get(NativePortholeLayout.unit(aperture.shape())),
                    wall, recess, outer, false, false, false, false, 4);
        }
        // Both captures must end on complete quads, or captured() throws.
        Mesh stemMesh = stem.captured();
        Mesh barMesh = bar.captured();
        var body = new Context(owner.facing(), wall, 0, NativePanelLayout.UNIT);
        // With an aperture, the stem is shifted by panelNear - 6, the same front-at-6 convention
        // as the aperture depth offset, and narrowed to the stem's left and width. Without one, it
        // keeps shift 0, start 0 and width 1.
        double stemShift = aperture == null ? 0 : owner.panelNear() - 6;
        double stemStart = aperture == null ? 0 : owner.stemLeft();
        double stemWidth = aperture == null ? 1 : owner.stemWidth();
        // Stem on axis 0, clipped to barNear .. barNear + 4 with front true.
        part(body, stemMesh, 0, stemShift, stemStart, stemWidth, owner.barNear(), true);
        // Caps the stem end with the recess material, using the same transform as the stem part so
        // the cap lines up with it.
        PanelMeshTransform.end(CAP, body, recess, PanelMeshTransform.transform(stemMesh.vertices,
                0, stemShift, stemStart, stemWidth), owner.stemCut(), owner.panelNear(),
                owner.leftTail());
        // Bar on axis 3, shifted by barNear - 6 and clipped with front false.
        part(body, barMesh, 3, owner.barNear() - 6, 0, 1, owner.barNear(), false);
        return body.finish();
    }

    /**
     * Glass counterpart of barBody. The stem and bar panes are captured in raw mode, so their UVs
     * are already atlas values. They are then transformed and clipped into a mode-0, non-raw
     * context that keeps those UVs and applies opacity.
     */
    static List<BakedQuad> barPane(NativeFlatBarOwner owner,
            NativePortholeLayout aperture, Material glass, int mode,
            NativePanelLayout layout, double borderX, double borderY, float opacity,
            double imageAspect) {
        var stem = new Context(Direction.NORTH, glass, mode, layout, true, borderX, borderY, 0, opacity, imageAspect, true);
        var bar = new Context(Direction.NORTH, glass, mode, layout, true, borderX, borderY, 0, opacity, imageAspect, true);
        // pane emits through RAW, which reads current.
        stem.current = glass;
        bar.current = glass;
        pane(stem, NativePanelSlice.get(aperture));
        pane(bar, NativePanelSlice.get(NativePortholeLayout.unit(aperture.shape())));
        var output = new Context(owner.facing(), glass, 0, NativePanelLayout.UNIT, false, 0, 0, 0, opacity, 0);
        // Stem and bar use the same shifts and clips as barBody with an aperture.
        part(output, stem.captured(), 0, owner.panelNear() - 6, owner.stemLeft(),
                owner.stemWidth(), owner.barNear(), true);
        part(output, bar.captured(), 3, owner.barNear() - 6, 0, 1, owner.barNear(), false);
        return output.finish();
    }

    /**
     * Turns a box face into an EMITTER quad whose UVs cover the whole 16-pixel texture, with
     * corners at (0, 0), (16, 0), (16, 16) and (0, 16).
     */
    private static final PanelBoxEmitter.Sink<Context, Material> BOX =
            (context, part, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3) ->
                    EMITTER.quad(context, part, true,
                            new double[] {x0, y0, z0, 0, 0},
                            new double[] {x1, y1, z1, 16, 0},
                            new double[] {x2, y2, z2, 16, 16},
                            new double[] {x3, y3, z3, 0, 16});

    /**
     * Like part, but without clipping: every transformed vertex is replayed through RAW.
     */
    private static void draw(Context output, Mesh mesh, int axis, double shift,
            double start, double width) {
        float[] vertices = PanelMeshTransform.transform(mesh.vertices, axis, shift, start, width);
        for (int surface = 0; surface < mesh.materials.size(); surface++) {
            output.current = mesh.materials.get(surface);
            for (int vertex = 0; vertex < 4; vertex++) {
                int index = surface * 32 + vertex * 8;
                // RAW forwards to source, so the output context's rotation applies as usual.
                RAW.vertex(output, vertices[index], vertices[index + 1], vertices[index + 2],
                        vertices[index + 3], vertices[index + 4], vertices[index + 5],
                        vertices[index + 6], vertices[index + 7]);
            }
        }
    }

    /**
     * Bakes a walled porthole. Without a join, it is a plain aperture at PanelDepthPolicy.start.
     * With one, the porthole is captured with mode and layout, squeezed between the corner's left
     * and right, and the corner arms are added as boxes.
     */
    static List<BakedQuad> bentBody(NativeFlatWallGeometry.Geometry geometry,
            NativePortholeLayout aperture, Material wall, Material recess,
            Material outer, int mode) {
        if (geometry.join() == null) {
            return aperture(geometry.facing(), PanelDepthPolicy.start(geometry.depth()),
                    NativePanelSlice.get(aperture), wall, recess, outer, mode,
                    geometry.layout(), aperture.hideLeft(), aperture.hideRight(),
                    aperture.hideLower(), aperture.hideUpper());
        }
        PanelCornerGeometry.FlatCorner corner = geometry.join().corner();
        double near = PanelDepthPolicy.start(geometry.depth());
        // Mode and layout are applied while capturing, so the output context uses mode 0 and UNIT
        // and keeps the mapped UVs.
        var center = new Context(Direction.NORTH, wall, mode, geometry.layout(), false, 0, 0, 0, 1, 0, true);
        aperture(center, NativePanelSlice.get(aperture), wall, recess, outer,
                aperture.hideLeft(), aperture.hideRight(), aperture.hideLower(),
                aperture.hideUpper(), 4);
        var output = new Context(geometry.facing(), wall, 0, NativePanelLayout.UNIT);
        // Width is a fraction of the block: left 2 and right 14 give (14 - 2) / 16 = 0.75.
        draw(output, center.captured(), 0, near - 6, corner.left(),
                (corner.right() - corner.left()) / 16.0);
        // The front arm box is bounded by frontArm .. frontArm + 4, 0 .. 16 and 0 .. near. The
        // back arm uses near + 4 .. 16 for the last pair, so the gap near .. near + 4 is left to
        // the porthole.
        if (corner.frontArm != null) {
            PanelBoxEmitter.box(BOX, output, wall, recess, false, corner.frontArm,
                    0, 0, corner.frontArm + 4, 16, near, false);
        }
        if (corner.backArm != null) {
            PanelBoxEmitter.box(BOX, output, wall, recess, false, corner.backArm,
                    0, near + 4, corner.backArm + 4, 16, 16, false);
        }
        return output.finish();
    }

    /**
     * Glass counterpart of bentBody. Without a join, it is a plain pane. With one, the pane is
     * captured with mode, layout and borders, then replayed unclipped between the corner's left
     * and right at PanelDepthPolicy.offset.
     */
    static List<BakedQuad> bentPane(NativeFlatWallGeometry.Geometry geometry,
            NativePortholeLayout aperture, Material glass, int mode,
            NativePanelLayout layout, double borderX, double borderY, float opacity,
            double imageAspect) {
        if (geometry.join() == null) {
            return pane(geometry.facing(), PanelDepthPolicy.start(geometry.depth()),
                    NativePanelSlice.get(aperture), glass, mode, layout, borderX,
                    borderY, opacity, imageAspect);
        }
        PanelCornerGeometry.FlatCorner corner = geometry.join().corner();
        var center = new Context(Direction.NORTH, glass, mode, layout, true, borderX, borderY, 0, opacity, imageAspect, true);
        center.current = glass;
        pane(center, NativePanelSlice.get(aperture));
        // Mode 0 and non-raw keep the captured atlas UVs, so only opacity is applied here.
        var output = new Context(geometry.facing(), glass, 0, NativePanelLayout.UNIT, false, 0, 0, 0, opacity, 0);
        draw(output, center.captured(), 0, PanelDepthPolicy.offset(geometry.depth()),
                corner.left(), (corner.right() - corner.left()) / 16.0);
        return output.finish();
    }

    /** Builtin pane geometry comes in block units and is scaled to pixels. */
    static List<BakedQuad> flatGlassBuiltin(Direction facing, int depth, Material glass, float opacity) {
        // UNIT layout with mode 0 and raw off, so the builtin UVs are kept after atlas conversion.
        var context = new Context(facing, glass, 0, NativePanelLayout.UNIT, false, 0, 0,
                PanelDepthPolicy.offset(depth), opacity, 0);
        // Builtin geometry is expected to report pixel UVs only, so an atlas call is treated as an
        // error.
        PanelTextureMesh.Sink<Context, Material> sink = new PanelTextureMesh.Sink<>() {
            @Override
            public void atlas(Context c, Material m, double x, double y, double z,
                    double u, double v, float nx, float ny, float nz) {
                throw new IllegalStateException("Builtin pane pixel UV");
            }

            @Override
            public void pixel(Context c, Material m, double x, double y, double z,
                    double u, double v, float nx, float ny, float nz) {
                // Positions are multiplied by 16 to go from block units to the pixel units the
                // Context expects.
                c.source(m, x * 16, y * 16, z * 16,
                        NativeHousingQuads.atlas(m.surface, u, true),
                        NativeHousingQuads.atlas(m.surface, v, false), nx, ny, nz);
            }
        };
        // Called once with false and once with true, and both calls emit into the same context.
        FlatGlassSurface.builtin(sink, context, glass, false);
        FlatGlassSurface.builtin(sink, context, glass, true);
        return context.finish();
    }

    /**
     * Lays the material plane from FlatGlassSurface in raw mode with no borders. Its UVs are
     * stretched over the layout, or remapped instead when mode is set.
     */
    static List<BakedQuad> flatGlassReplacement(Direction facing, int depth,
            Material glass, int mode, NativePanelLayout layout, float opacity,
            double imageAspect) {
        var context = new Context(facing, glass, mode, layout, true, 0, 0,
                PanelDepthPolicy.offset(depth), opacity, imageAspect);
        // A flat array of vertices, eight floats each, fed in four at a time as quads.
        float[] source = FlatGlassSurface.materialPlane();
        for (int index = 0; index < source.length; index += 8) {
            context.source(glass, source[index], source[index + 1], source[index + 2], source[index + 3], source[index + 4], source[index + 5], source[index + 6], source[index + 7]);
        }
        return context.finish();
    }

    /**
     * Captures a flat wall near thick with glass on every face; the quads keep atlas UVs.
     */
    private static Mesh flatGlassSource(double near,
            PanelCornerGeometry.FlatCorner corner, Material glass) {
        Context capture = new Context(Direction.NORTH, glass, 0, NativePanelLayout.UNIT, false, 0, 0, 0, 1, 0, true);
        PanelMeshEmitter.flat(EMITTER, capture, glass, glass, near, corner);
        return capture.captured();
    }

    /**
     * Bakes glass for a corner pane. For replacement glass in mode 0, each atlas UV is turned back
     * into a 0..1 fraction, flipped, and stretched over the layout with no border. Replacement
     * glass in another mode is left to the context's remap. Non-replacement glass uses mode 0 and
     * UNIT, so its UVs pass unchanged.
     */
    static List<BakedQuad> flatGlassCornerPane(Direction facing, double near,
            PanelCornerGeometry.FlatCorner corner, Material glass, int mode,
            NativePanelLayout layout, float opacity, double imageAspect, boolean replacement) {
        float[] source = flatGlassSource(near, corner, glass).vertices;
        var context = new Context(facing, glass, replacement ? mode : 0, replacement ? layout : NativePanelLayout.UNIT, false, 0, 0, 0, opacity, imageAspect);
        for (int i = 0; i < source.length; i += 8) {
            double u = source[i + 3];
            double v = source[i + 4];
            // unAtlas returns pixels, so dividing by 16 gives the fraction: a pixel offset of 8
            // becomes 0.5.
            if (replacement && mode == 0) {
                u = unAtlas(glass, (float) u, true) / 16;
                v = unAtlas(glass, (float) v, false) / 16;
                if (layout.flipU()) {
                    u = 1 - u;
                }
                if (layout.flipV()) {
                    v = 1 - v;
                }
                // Uses border 0 and the full column and row counts as span; rows are counted from
                // the other end, as in source.
                u = NativeHousingQuads.atlas(glass.surface, PanelTextureMapping.stretch(u, layout.column(), 0, layout.columns()) * 16, true);
                v = NativeHousingQuads.atlas(glass.surface, PanelTextureMapping.stretch(v, layout.rows() - 1 - layout.row(), 0, layout.rows()) * 16, false);
            }
            context.source(glass, source[i], source[i + 1], source[i + 2], u, v, source[i + 5], source[i + 6], source[i + 7]);
        }
        return context.finish();
    }

    /**
     * Builds the frame around the flat corner glass with no hidden sides and the final flag set to
     * true.
     */
    static List<BakedQuad> flatGlassCornerFrame(Direction facing, double near,
            PanelCornerGeometry.FlatCorner corner, Material glass, Material side,
            Material inner, Material outer) {
        float[] source = flatGlassSource(near, corner, glass).vertices;
        var context = new Context(facing, side, 0, NativePanelLayout.UNIT);
        PanelOutlineFrame.emit(CAP, context, FRAME_TEXTURES, source, side, glass, inner,
                outer, false, false, false, false, false, false, 1, true);
        return context.finish();
    }

    /**
     * Bakes one bar part, glass or its frame. Axis 0 uses the corner join and is clipped with
     * front true. Any other axis uses no corner, is moved by barNear - near on transform axis 3,
     * and is clipped with front false. The captured quads keep their UVs and are replayed through
     * RAW into a mode-0 output context.
     */
    static List<BakedQuad> flatGlassBarPart(Direction facing, double near,
            PanelCornerGeometry.FlatCorner corner, double barNear, int axis, boolean frame,
            Material glass, Material side, Material inner, Material outer, int mode,
            NativePanelLayout layout, float opacity, double imageAspect,
            boolean replacement) {
        // Only axis 0 carries the corner join into the captured glass.
        Mesh original = flatGlassSource(near, axis == 0 ? corner : null, glass);
        // The frame uses side as its main material and never remaps. Glass remaps only for
        // replacement, and the manual conversion below covers mode 0.
        Context capture = new Context(Direction.NORTH, frame ? side : glass, replacement && !frame ? mode : 0, replacement && !frame ? layout : NativePanelLayout.UNIT, false, 0, 0, 0, 1, imageAspect, true);
        if (frame) {
            PanelOutlineFrame.emit(CAP, capture, FRAME_TEXTURES, original.vertices, side,
                    glass, inner, outer, false, false, false, false, false, false, 1, true);
        } else {
            // Same UV conversion as flatGlassCornerPane, applied while capturing so the later
            // transform keeps the result.
            for (int i = 0; i < original.vertices.length; i += 8) {
                float[] v = original.vertices;
                double u = v[i + 3];
                double m = v[i + 4];
                if (replacement && mode == 0) {
                    u = unAtlas(glass, (float) u, true) / 16;
                    m = unAtlas(glass, (float) m, false) / 16;
                    if (layout.flipU()) {
                        u = 1 - u;
                    }
                    if (layout.flipV()) {
                        m = 1 - m;
                    }
                    u = NativeHousingQuads.atlas(glass.surface, PanelTextureMapping.stretch(u, layout.column(), 0, layout.columns()) * 16, true);
                    m = NativeHousingQuads.atlas(glass.surface, PanelTextureMapping.stretch(m, layout.rows() - 1 - layout.row(), 0, layout.rows()) * 16, false);
                }
                capture.source(glass, v[i], v[i + 1], v[i + 2], u, m, v[i + 5], v[i + 6], v[i + 7]);
            }
        }
        Mesh mesh = capture.captured();
        // Frames bake at full opacity, while glass uses the given opacity.
        Context output = new Context(facing, frame ? side : glass, 0, NativePanelLayout.UNIT, false, 0, 0, 0, frame ? 1 : opacity, 0);
        float[] vertices = PanelMeshTransform.transform(mesh.vertices, axis == 0 ? 0 : 3, axis == 0 ? 0 : barNear - near, 0, 1);
        // Frames widen the clip by 0.02 on both sides: barNear 6 gives 5.98 .. 10.02 instead of 6
        // .. 10.
        double pad = frame ? 0.02 : 0;
        double[] plane = {barNear - pad, barNear + 4 + pad, -1, 17, -1, 17};
        for (int i = 0; i < mesh.materials.size(); i++) {
            output.current = mesh.materials.get(i);
            PanelMeshTransform.box(RAW, output, vertices, i * 32, i * 32 + 32, plane, axis == 0);
        }
        return output.finish();
    }

    /**
     * Bakes the selected-state frame from FlatGlassFrame at the depth offset, with rail as the
     * main material.
     */
    static List<BakedQuad> flatGlassSelectedFrame(Direction facing, int depth, int mask,
            boolean selected, boolean border, double[] borders, double imageAspect,
            Material rail, Material inner, Material outer, Material artwork) {
        Context output = new Context(facing, rail, 0, NativePanelLayout.UNIT, false, 0, 0,
                PanelDepthPolicy.offset(depth), 1, 0);
        // Quads flagged e go through EMITTER, which applies Material.mapped. Other quads set
        // current and convert UVs with the material's own surface, skipping the edge mapping.
        FlatGlassFrame.emit((c, m, e, front, a, b, cc, d) -> {
            if (e) {
                EMITTER.quad(c, m, front, a, b, cc, d);
            } else {
                c.current = m;
                var s = m.surface;
                PanelVertexEmitter.raw(RAW, c, front, a[0], a[1], a[2], NativeHousingQuads.atlas(s, a[3], true), NativeHousingQuads.atlas(s, a[4], false), b[0], b[1], b[2], NativeHousingQuads.atlas(s, b[3], true), NativeHousingQuads.atlas(s, b[4], false), cc[0], cc[1], cc[2], NativeHousingQuads.atlas(s, cc[3], true), NativeHousingQuads.atlas(s, cc[4], false), d[0], d[1], d[2], NativeHousingQuads.atlas(s, d[3], true), NativeHousingQuads.atlas(s, d[4], false));
            }
        }, output, mask, selected, border, borders, imageAspect, rail, inner, outer, artwork);
        return output.finish();
    }

    /**
     * Static helpers only, so the class has no instances.
     */
    private NativePanelQuads() {}
}
