/*
 * Turns a screen render plan into a fixed, ordered list of prebuilt draw parts, then replays them
 * every frame. The static build method reads the plan's housing bodies, surfaces and their
 * fragments plus the projection's grid position, and packs each into a mesh with a render layer, a
 * light rule and optional animated playback. Fragments bound to live data become dynamic parts
 * that emit hands to a surface consumer instead. Frame borders are nine-sliced around each surface
 * and placed before or after its content as the surface asks. The arm mesh, when present, is drawn
 * first, and the parts are drawn in list order because the KEEP light rule depends on the part
 * drawn before it.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.neoforge.client.NativeMaterialPlayback;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenRenderPlan;
import com.evmevel.neoforge.screen.NativeScreenRenderProjection;
import com.evmevel.neoforge.screen.NativeScreenSettings;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.render.InputSurfaceLayout;
import com.evmevel.render.ScreenHousingMesh;
import com.evmevel.render.ScreenMeshEmission;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenRenderGeometry;
import com.evmevel.screen.ScreenRenderPose;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.segmented.SegmentedPanelMesh;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class NativeScreenDraw {
    /**
     * Passes unit coordinates through unchanged, for playback textures that are whole images; emit
     * later narrows the v range to the current animation frame with top and span.
     */
    private static final SegmentedPanelMesh.Texture DIRECT = new SegmentedPanelMesh.Texture() {
        @Override
        public float u(double unit) {
            return (float) unit;
        }

        @Override
        public float v(double unit) {
            return (float) unit;
        }
    };

    /**
     * Order is significant: emit carries the light of the last non-frame part forward to the parts
     * that use KEEP.
     */
    private final Part[] parts;
    private final long retained;
    private final NativeDisplayArmMesh arm;

    private NativeScreenDraw(List<Part> parts, NativeDisplayArmMesh arm) {
        this.parts = parts.toArray(Part[]::new);
        this.arm = arm;
        // Rough memory estimate: 96 bytes base, 64 per part and the arm's own share, plus each
        // mesh's size, or 512 for a dynamic part with no mesh. Example: two meshes of 1000 and
        // 2000 bytes plus one dynamic part, no arm, gives 96 + 192 + 1000 + 2000 + 512 = 3800.
        long bytes = 96 + parts.size() * 64L + (arm == null ? 0 : arm.retainedBytes());
        for (Part part : parts) bytes += part.mesh == null ? 512 : part.mesh.retainedBytes();
        retained = bytes;
    }

    long retainedBytes() {
        return retained;
    }

    void emit(
        PoseStack pose, MultiBufferSource buffers, int ownerLight, int overlay,
        NativeScreenEntity.Visual currentVisual, ScreenFamily.State state, long controlTime,
        NativeScreenSurfaceConsumer consumer
    ) {
        if (arm != null) arm.emit(pose.last(), buffers, ownerLight, overlay);
        // Light of the most recent non-frame part, starting at the owner's light, so a frame drawn
        // before any content takes the owner's light.
        int current = ownerLight;
        for (Part part : parts) {
            int selected = switch (part.light) {
                case KEEP -> current;
                case OWNER -> ownerLight;
                case FULL -> LightTexture.FULL_BRIGHT;
            };
            // Frame parts read the carried light but never replace it, so content drawn after a
            // frame still follows the content before it.
            if (!part.frame) current = selected;
            // Packed light keeps sky light in the high 16 bits and block light in the low ones;
            // replacing the low bits with 0xf0 forces full block light while the sky light stays.
            if (part.glowing) selected = selected & ~0xffff | 0xf0;
            if (part.dynamic != null) {
                var dynamic = part.dynamic;
                consumer.emit(
                    dynamic.fragment, currentVisual, state, dynamic.slot, dynamic.content,
                    dynamic.pixelToOwner, pose, buffers, selected, overlay, controlTime
                );
                continue;
            }
            double top = 0;
            double span = 1;
            if (part.playback != null) {
                // Animated materials pick a frame from the shared client tick and draw only that
                // frame's vertical slice; static parts keep the full 0 to 1 range.
                int frame = part.playback.frame(part.mode, part.speed, NativeMaterialPlayback.tick());
                top = part.playback.top(part.mode, frame);
                span = part.playback.bottom(part.mode, frame) - top;
            }
            part.mesh.emit(
                pose.last(), buffers.getBuffer(part.layer), selected, overlay, top, span
            );
        }
    }

    static NativeScreenDraw build(
        NativeScreenMaterials materials, NativeScreenRenderPlan plan,
        NativeScreenRenderProjection projection
    ) {
        return build(materials, plan, projection, null);
    }

    static NativeScreenDraw build(
        NativeScreenMaterials materials, NativeScreenRenderPlan plan,
        NativeScreenRenderProjection projection, DisplayArmGeometry arm
    ) {
        // The 16-value transform places pixel space in the owner's space; it comes from the family
        // pose, or from the display arm when one is given.
        var visual = plan.visual;
        ScreenFamily family = visual.family();
        NativeScreenSettings settings = visual.settings();
        FrameSettings frames = visual.frames();
        double[] transform = new double[16];
        if (arm == null) ScreenRenderPose.write(
            family, plan.state, settings.ceilingMounted(), settings.ceilingPosition(),
            transform
        );
        else NativeDisplayArmMesh.transform(arm.display, transform);
        float[] values = new float[16];
        for (int i = 0; i < 16; i++) values[i] = (float) transform[i];
        // Float copy of the same transform, handed to dynamic parts so the consumer can place its
        // own geometry.
        Matrix4f pixelToOwner = new Matrix4f().set(values);
        boolean half = family == ScreenFamily.HALF_DIAGONAL;
        var parts = new ArrayList<Part>();
        NativeScreenMaterials.Atlas wall = materials.atlas(settings.housing().mainTexture);
        for (var body : plan.geometry.bodies) {
            double[] bodyTransform = transform;
            // Base-pose bodies are always placed with the half-console pose, using only the facing
            // from the state, and are never given the half-diagonal flag.
            if (body.basePose) {
                bodyTransform = new double[16];
                ScreenRenderPose.write(
                    ScreenFamily.HALF_CONSOLE, new ScreenFamily.State(
                        plan.state.facing, false, false, false
                    ), false, 1, bodyTransform
                );
            }
            ScreenHousingMesh mesh = body.applyLayout
                ? body.mesh.textureLayout(settings.surfaceLayout(), wall.aspect())
                : body.mesh;
            // Primitive mode 7 for quads, 4 for triangles.
            if (mesh.quads.length > 0) parts.add(new Part(NativeScreenMesh.build(
                7, bodyTransform, half && !body.basePose,
                wall.pixels(), sink -> ScreenMeshEmission.housing(
                    mesh.quads, body.ceiling, sink
                )
            ), NativeScreenLayers.body(), NativeScreenRenderPlan.Light.OWNER, null, 0, 0, false, false, null));
            if (mesh.triangles.length > 0) parts.add(new Part(NativeScreenMesh.build(
                4, bodyTransform, half && !body.basePose,
                wall.pixels(), sink -> ScreenMeshEmission.housing(
                    mesh.triangles, body.ceiling, sink
                )
            ), NativeScreenLayers.body(), NativeScreenRenderPlan.Light.OWNER, null, 0, 0, false, false, null));
        }
        for (var surface : plan.surfaces) {
            var geometry = surface.geometry();
            // A surface is framed only when its geometry allows a frame, a front frame is chosen
            // (index 0 or more) and frames are not set bare.
            boolean framed = geometry.frame && frames.front >= 0 && !frames.bare;
            NativeScreenRenderProjection.Rectangle rectangle = frames.tile
                ? NativeScreenRenderProjection.Rectangle.SINGLE : projection.frame();
            NativeScreenMaterials.Frame frame = framed ? materials.frame(frames.front) : null;
            double l = 0, r = 0, t = 0, b = 0;
            if (framed) {
                var border = frame.borders();
                // Rows count upward, so the top border belongs to the last row and the bottom
                // border to row 0; inner tiles get zero and their content reaches the tile edge.
                l = rectangle.column() == 0 ? border.left() : 0;
                r = rectangle.column() == rectangle.columns() - 1 ? border.right() : 0;
                t = rectangle.row() == rectangle.rows() - 1 ? border.top() : 0;
                b = rectangle.row() == 0 ? border.bottom() : 0;
            }
            ScreenSurface.Quad content = framed ? ScreenSurface.inset(
                geometry.quad, l, r, t, b
            ) : geometry.quad;
            if (framed && surface.frameBefore()) frame(
                parts, materials, plan, surface, transform, half, frame, l, r, t, b
            );
            // When a half fragment shows rows, or a half fragment shows a vehicle instrument, the
            // artwork is not spread over the grid and each block shows its own content.
            boolean splitRows = surface.fragments().stream().anyMatch(fragment ->
                fragment.half() != 0 && fragment.binding() == NativeScreenRenderPlan.Binding.ROWS
            );
            boolean localControls = splitRows || surface.fragments().stream().anyMatch(fragment ->
                fragment.half() != 0 && VehicleInstrument.includes(fragment.material())
            );
            ScreenSurface.Quad splitContent = splitRows && framed
                ? ScreenSurface.framedSplit(geometry.quad) : content;
            for (var fragment : surface.fragments()) {
                var binding = fragment.binding();
                if (binding == NativeScreenRenderPlan.Binding.NONE) continue;
                NativeScreenRenderProjection.Rectangle artwork = frames.displayFit && !localControls
                    ? projection.artwork() : NativeScreenRenderProjection.Rectangle.SINGLE;
                boolean split = fragment.half() != 0;
                int n = artwork.rows();
                // With an odd row count the centre row is split between both halves. Half 1 (which
                // 0) fills the upper rows and half 2 the lower ones; e.g. with 3 rows, row 2 shows
                // only half 1, row 0 only half 2, and row 1 shows both on half quads each.
                boolean middle = (n & 1) != 0 && artwork.row() == n / 2;
                int which = fragment.half() - 1;
                boolean upper = artwork.row() >= n / 2;
                if (split && !middle && which == 0 != upper) continue;
                var quad = split && middle ? ScreenSurface.half(splitContent, which == 0) : content;
                if (
                    binding == NativeScreenRenderPlan.Binding.VEHICLE_STATUS
                        || binding == NativeScreenRenderPlan.Binding.INSTRUMENT
                        || binding == NativeScreenRenderPlan.Binding.SPEED_AUTOPILOT
                        || binding == NativeScreenRenderPlan.Binding.RESERVES
                        || binding == NativeScreenRenderPlan.Binding.ROWS
                        || binding == NativeScreenRenderPlan.Binding.CHIP
                        || binding == NativeScreenRenderPlan.Binding.NAVIGATION
                ) {
                    // Live-data bindings get no prebuilt mesh; the consumer draws them each frame
                    // from the fragment, slot, content quad and pose stored here.
                    parts.add(new Part(
                        null, null, fragment.light(), null, 0, 0, false, false,
                        new Dynamic(
                            fragment, geometry.slot, dynamicContent(
                                family, plan.state, plan.chip, geometry.slot, quad,
                                framed, l, r, t, b
                            ), dynamicPose(family, plan.state, pixelToOwner)
                        )
                    ));
                    continue;
                }
                double crop = fragment.crop();
                // Crop trims the same amount from every side of the 0 to 1 texture range before
                // any grid slicing.
                double u0 = crop, u1 = 1 - crop, v0 = crop, v1 = 1 - crop;
                if (split) {
                    double left = family == ScreenFamily.INPUT
                        ? (double) artwork.column() / artwork.columns()
                        : (double) (artwork.columns() - artwork.column()) / artwork.columns();
                    double right = family == ScreenFamily.INPUT
                        ? (double) (artwork.column() + 1) / artwork.columns()
                        : (double) (artwork.columns() - artwork.column() - 1)
                        / artwork.columns();
                    double localTop = middle && which == 1 ? 0.5 : 0;
                    double localBottom = middle && which == 0 ? 0.5 : 1;
                    // Each half's image spans n/2 rows. Example n = 3, which 0: row 2 maps to v 0
                    // to 2/3, and the upper half of row 1 maps to 2/3 to 1; subtracting which
                    // shifts half 2 back into 0 to 1.
                    double top = (n - artwork.row() - 1 + localTop) * 2
                        / (double) n - which;
                    double bottom = (n - artwork.row() - 1 + localBottom)
                        * 2 / (double) n - which;
                    double du = u1 - u0, dv = v1 - v0;
                    double startU = u0, startV = v0;
                    // Non-input families count columns from the other side, so their u runs
                    // mirrored; for INPUT right is larger than left and u0 ends above u1.
                    u0 = startU + right * du; u1 = startU + left * du;
                    v0 = startV + top * dv; v1 = startV + bottom * dv;
                } else if (frames.displayFit && geometry.split) {
                    // Fit-to-display without halves cuts the cropped range into one cell per
                    // block. Rows count upward, so with 2 rows and no crop row 0 takes v 0.5 to 1
                    // and row 1 takes 0 to 0.5.
                    double du = (u1 - u0) / artwork.columns();
                    double dv = (v1 - v0) / artwork.rows();
                    if (family == ScreenFamily.INPUT) {
                        u1 = u0 + (artwork.column() + 1) * du;
                        u0 += artwork.column() * du;
                    } else {
                        u1 = u0 + (artwork.columns() - artwork.column()) * du;
                        u0 += (artwork.columns() - artwork.column() - 1) * du;
                    }
                    v1 = v0 + (artwork.rows() - artwork.row()) * dv;
                    v0 += (artwork.rows() - artwork.row() - 1) * dv;
                }
                if (!split && geometry.reverseU) {
                    double swap = u0; u0 = u1; u1 = swap;
                }
                if (plan.chip && (
                    family == ScreenFamily.HALF_CONSOLE && geometry.slot == 0
                        || family == ScreenFamily.CONSOLE && geometry.slot == 1
                )) u1 = ScreenRenderGeometry.deckEnd(u0, u1);
                NativeMaterialPlayback.Material playback = null;
                SegmentedPanelMesh.Texture texture;
                ResourceLocation resource;
                if (binding == NativeScreenRenderPlan.Binding.ATLAS) {
                    var atlas = materials.atlas(fragment.material());
                    texture = new SegmentedPanelMesh.Texture() {
                        @Override
                        public float u(double unit) {
                            // Atlas sprite lookups take 0 to 16 coordinates, so the unit value is
                            // scaled by 16.
                            return atlas.pixels().u(unit * 16);
                        }

                        @Override
                        public float v(double unit) {
                            return atlas.pixels().v(unit * 16);
                        }
                    };
                    resource = TextureAtlas.LOCATION_BLOCKS;
                } else {
                    playback = binding == NativeScreenRenderPlan.Binding.INPUT
                        ? materials.input(fragment.input())
                        : binding == NativeScreenRenderPlan.Binding.OFF
                        ? materials.display(NativeScreenCatalog.INSTANCE.screenArtwork("engineering_screen"))
                        : materials.display(fragment.material());
                    texture = DIRECT;
                    resource = playback.texture(fragment.mode());
                }
                // False only for SCREEN and for slot 0 of CONSOLE; passed as the third flag when
                // choosing the render layer.
                boolean bias = family != ScreenFamily.SCREEN
                    && (family != ScreenFamily.CONSOLE || geometry.slot != 0);
                // Effectively final copies, since the lambda below cannot capture the reassigned u
                // and v variables.
                double left = u0, right = u1, top = v0, bottom = v1;
                var packed = NativeScreenMesh.build(
                    7, transform, half, texture, sink ->
                        ScreenMeshEmission.surface(
                            quad, left, right, top, bottom, geometry.ceiling, sink
                        )
                );
                parts.add(new Part(
                    packed, NativeScreenLayers.type(resource, false, bias),
                    fragment.light(), playback, fragment.mode(), fragment.speed(),
                    false, false, null
                ));
            }
            if (framed && !surface.frameBefore()) frame(
                parts, materials, plan, surface, transform, half, frame, l, r, t, b
            );
        }
        return new NativeScreenDraw(
            parts, arm == null ? null : new NativeDisplayArmMesh(arm, wall.pixels())
        );
    }

    private static ScreenSurface.Quad dynamicContent(
        ScreenFamily family, ScreenFamily.State state, boolean chip, int slot,
        ScreenSurface.Quad regular, boolean framed, double l, double r, double t, double b
    ) {
        // A chip on a console replaces slot 1's live content with the half-console front input
        // layout.
        if (chip && family == ScreenFamily.CONSOLE && slot == 1) {
            return ScreenSurface.input(InputSurfaceLayout.halfConsoleFront());
        }
        if (family != ScreenFamily.HALF_DIAGONAL) return regular;
        // Half-diagonal live content uses the upper or lower diagonal quad, inset by the same
        // borders as the framed content.
        var quad = ScreenSurface.halfDiagonal(state.upper);
        return framed ? ScreenSurface.inset(quad, l, r, t, b) : quad;
    }

    private static Matrix4fc dynamicPose(
        ScreenFamily family, ScreenFamily.State state, Matrix4fc regular
    ) {
        // Half-diagonal live content is posed like the base-pose bodies, using the half-console
        // pose with only the facing from the state.
        if (family != ScreenFamily.HALF_DIAGONAL) return regular;
        double[] base = new double[16];
        ScreenRenderPose.write(
            ScreenFamily.HALF_CONSOLE, new ScreenFamily.State(state.facing, false, false, false),
            false, 1, base
        );
        float[] values = new float[16];
        for (int i = 0; i < 16; i++) values[i] = (float) base[i];
        return new Matrix4f().set(values);
    }

    private static double cut(int index, double a, double b) {
        // Maps grid line index 0 to 3 onto nine-slice cut positions 0, a, 1 - b and 1; e.g. a =
        // 0.1, b = 0.2 gives 0, 0.1, 0.8, 1.
        return index == 0 ? 0 : index == 1 ? a : index == 2 ? 1 - b : 1;
    }

    private static void frame(
        List<Part> parts, NativeScreenMaterials materials,
        NativeScreenRenderPlan plan, NativeScreenRenderPlan.Surface surface,
        double[] transform, boolean half,
        NativeScreenMaterials.Frame frame, double l, double r, double t, double b
    ) {
        var geometry = surface.geometry();
        var border = frame.borders();
        NativeScreenMesh mesh = NativeScreenMesh.build(
            7, transform, half, frame.pixels(), sink -> {
                for (int row = 0; row < 3; row++) {
                    // Draws the eight border cells of a 3 by 3 grid and leaves the centre for
                    // content; row 0 is the top strip.
                    for (int col = 0; col < 3; col++) if (row != 1 || col != 1) {
                        double x0 = cut(col, l, r), x1 = cut(col + 1, l, r);
                        double y0 = cut(row, t, b), y1 = cut(row + 1, t, b);
                        // Cells whose geometric border was zeroed for an inner tile have no area
                        // and are skipped. Texture coordinates always use the full borders, so
                        // border artwork is never squeezed.
                        if (x1 > x0 && y1 > y0) ScreenMeshEmission.frameRegion(
                            geometry.quad, geometry.frameInput, geometry.ceiling,
                            frame.aspect(), x0, y0, x1, y1, cut(col, border.left(),
                            border.right()), cut(row, border.top(), border.bottom()),
                            cut(col + 1, border.left(), border.right()), cut(row + 1,
                            border.top(), border.bottom()), sink
                        );
                    }
                }
            }
        );
        FrameSettings settings = plan.visual.frames();
        // The frame glows when any of the front, interior or exterior frame materials glows.
        boolean glow = materials.glowing(settings.front)
            || materials.glowing(settings.interior)
            || materials.glowing(settings.exteriorChoice());
        parts.add(new Part(
            mesh, NativeScreenLayers.type(TextureAtlas.LOCATION_BLOCKS, true, true),
            NativeScreenRenderPlan.Light.KEEP, null, 0, 0, true, glow, null
        ));
    }

    private record Dynamic(
        NativeScreenRenderPlan.Fragment fragment, int slot,
        ScreenSurface.Quad content, Matrix4fc pixelToOwner
    ) {
    }

    /**
     * Either mesh and layer are set, or only dynamic is; mode and speed matter only when playback
     * is present.
     */
    private record Part(
        NativeScreenMesh mesh, RenderType layer, NativeScreenRenderPlan.Light light,
        NativeMaterialPlayback.Material playback, int mode, int speed,
        boolean frame, boolean glowing, Dynamic dynamic
    ) {
    }
}
