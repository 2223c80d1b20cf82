/*
 * Renders gear arm tiles: loose parts, assembled arm mechanisms with their feet, and track cells
 * riding a vehicle. A small affine type carries each model's placement and is built by composing
 * translations, scales, quarter turns and frames sampled from the arm's motion pose. The entry
 * render sets up GL state, batches the mechanism as quads through the fast path, then draws any
 * arm payload in a separate guarded step. Every emit call first stores the mounting frame and the
 * cache flag in instance fields, and every later draw in that call reads both. Arm phase comes
 * from the vehicle's client motion when one is available and otherwise from the tile's own
 * interpolation.
 */
package com.evmevel.gear.client;

import com.evmevel.EvmeVel;
import com.evmevel.client.TurntableRenderState;
import com.evmevel.client.VehicleArmVisualMotion;
import com.evmevel.client.VehicleWheelMotion;
import com.evmevel.gear.ArmOrientation;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.LargeGearBlock;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.ArmResourceIndicator;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.TrackAppearance;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackGeometry;
import com.evmevel.gear.track.TrackParts;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Collection;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Tile renderer for gear tiles; the mechanism path can also be driven by callers that own their
 * own quad batch.
 */
@SideOnly(Side.CLIENT)
public final class GearRenderer extends TileEntitySpecialRenderer<GearTileEntity> {
    /** Interpolated arm phase sampled directly from the tile. */
    public static double rawRenderedProgress(GearTileEntity tile, float partialTicks) {
        return GearVisualMotion.sample(tile, partialTicks);
    }

    /**
     * Prefers the vehicle's client-side arm phase for this block when the tile sits in a vehicle
     * view with a craft and a remote parent world; any non-finite phase, such as NaN, falls
     * through to the tile's own sampled phase.
     */
    public static double renderedProgress(GearTileEntity tile, float partialTicks) {
        if (tile.func_145831_w() instanceof VehicleWorld) {
            VehicleWorld view = (VehicleWorld) tile.func_145831_w();
            if (view.craft != null && view.parent.field_72995_K) {
                double client = VehicleArmVisualMotion.armPhase(
                        view.craft, tile.func_174877_v(), partialTicks);
                // Fall back to the tile's own phase when the vehicle has none.
                if (Double.isFinite(client)) return client;
            }
        }
        return rawRenderedProgress(tile, partialTicks);
    }

    /**
     * Delegates to the visual motion helper so the given root positions of a vehicle get motion
     * support before they are drawn.
     */
    public static void prepareVisualSupport(EntityGroundVehicle craft, List<BlockPos> roots) {
        GearVisualMotion.support(craft, roots);
    }

    /**
     * Returns the motion helper's diagnostic text for the given vehicle and roots.
     */
    public static String visualSupportDiagnostic(EntityGroundVehicle craft, Collection<BlockPos> roots) {
        return GearVisualMotion.diagnostic(craft, roots);
    }
    /**
     * Whether draws during the current emit may reuse cached vertex data; set near the start of
     * every emit and read by draw.
     */
    private boolean cachePose;
    /**
     * Affine map stored as a 3x3 row-major linear part plus a translation; a point p maps to
     * (xx*p.x + xy*p.y + xz*p.z + tx, and likewise for rows y and z).
     */
    static final class Affine {
        final double xx, xy, xz;
        final double yx, yy, yz;
        final double zx, zy, zz;
        final double tx, ty, tz;

        Affine(double xx, double xy, double xz,
               double yx, double yy, double yz,
               double zx, double zy, double zz,
               double tx, double ty, double tz) {
            this.xx = xx; this.xy = xy; this.xz = xz;
            this.yx = yx; this.yy = yy; this.yz = yz;
            this.zx = zx; this.zy = zy; this.zz = zz;
            this.tx = tx; this.ty = ty; this.tz = tz;
        }

        /**
         * Hashes the same twelve components that equals compares, in a fixed order, so equal maps
         * hash alike.
         */
        @Override
        public int hashCode() {
            int h = 1;
            h = 31 * h + Double.hashCode(xx);
            h = 31 * h + Double.hashCode(xy); h = 31 * h + Double.hashCode(xz);
            h = 31 * h + Double.hashCode(yx); h = 31 * h + Double.hashCode(yy);
            h = 31 * h + Double.hashCode(yz); h = 31 * h + Double.hashCode(zx);
            h = 31 * h + Double.hashCode(zy); h = 31 * h + Double.hashCode(zz);
            h = 31 * h + Double.hashCode(tx); h = 31 * h + Double.hashCode(ty);
            return 31 * h + Double.hashCode(tz);
        }

        /**
         * Compares with Double.compare, so NaN equals NaN and 0.0 differs from -0.0, which keeps
         * this consistent with Double.hashCode.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Affine)) return false;
            Affine a = (Affine) other;
            return Double.compare(xx, a.xx) == 0 && Double.compare(xy, a.xy) == 0
                && Double.compare(xz, a.xz) == 0 && Double.compare(yx, a.yx) == 0
                && Double.compare(yy, a.yy) == 0 && Double.compare(yz, a.yz) == 0
                && Double.compare(zx, a.zx) == 0 && Double.compare(zy, a.zy) == 0
                && Double.compare(zz, a.zz) == 0 && Double.compare(tx, a.tx) == 0
                && Double.compare(ty, a.ty) == 0 && Double.compare(tz, a.tz) == 0;
        }

        static Affine identity() {
            return translation(0.0, 0.0, 0.0);
        }

        static Affine translation(double x, double y, double z) {
            return new Affine(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0, x, y, z);
        }

        static Affine mount(EnumFacing face) {
            // Builds the frame from the mounted origin and the three mounted axes.
            Vec3d o = ArmOrientation.point(face, 0, 0, 0);
            Vec3d a = ArmOrientation.vector(face, 1, 0, 0);
            Vec3d b = ArmOrientation.vector(face, 0, 1, 0);
            Vec3d c = ArmOrientation.vector(face, 0, 0, 1);
            // The images of the three unit axes become the matrix columns and the image of the
            // origin becomes the translation, so point p maps to o + p.x*a + p.y*b + p.z*c.
            return new Affine(a.field_72450_a, b.field_72450_a, c.field_72450_a,
                a.field_72448_b, b.field_72448_b, c.field_72448_b,
                a.field_72449_c, b.field_72449_c, c.field_72449_c,
                o.field_72450_a, o.field_72448_b, o.field_72449_c);
        }

        static Affine scaleXZ(double scale) {
            return scaleXZ(scale, scale);
        }

        /**
         * Scales X and Z about the origin and leaves Y alone; for example (2, 1) maps x in [0, 1]
         * to [0, 2] and keeps z.
         */
        static Affine scaleXZ(double sx, double sz) {
            return new Affine(sx, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, sz, 0.0, 0.0, 0.0);
        }

        /**
         * Applies the transform about the point (shift, 0, shift), with shift = (width - 1) / 2;
         * width 2 gives shift 0.5, so the transform runs about the block center, while width 1
         * leaves it unchanged.
         */
        static Affine aroundCenter(double width, Affine transform) {
            double shift = (width - 1.0) * 0.5;
            return translation(shift, 0.0, shift).compose(transform.compose(translation(-shift, 0.0, -shift)));
        }

        /**
         * Scales Y by factor = (height + 0.25) / 1.25 while holding the plane y = 0.5625 fixed,
         * since 0.5625*factor + 0.5625*(1 - factor) = 0.5625; height 1 gives the identity, and
         * height 2 gives factor 1.8 with offset -0.45.
         */
        static Affine stretchArm(double height) {
            double factor = (height + 0.25) / 1.25;
            return scaleY(factor, 0.5625 * (1.0 - factor));
        }

        /**
         * Rotates by angle degrees about the vertical line x = z = center, which stays fixed; with
         * center 0.5 and angle 90 the point (1, y, 0) maps to (1, y, 1).
         */
        static Affine yaw(double center, double angle) {
            double c = Math.cos(Math.toRadians(angle)), s = Math.sin(Math.toRadians(angle));
            return new Affine(c, 0, -s, 0, 1, 0, s, 0, c, center - c * center + s * center,
                    0, center - s * center - c * center);
        }

        /**
         * Rotates by angle degrees about the X-parallel line through (y, center) in the YZ plane;
         * that line stays fixed.
         */
        static Affine roll(double center, double y, double angle) {
            double c = Math.cos(Math.toRadians(angle)), s = Math.sin(Math.toRadians(angle));
            return new Affine(1, 0, 0, 0, c, -s, 0, s, c, 0,
                    y - c * y + s * center, center - s * y - c * center);
        }

        /**
         * Maps y to scale*y + offset; for example scale 0.5 with offset 0 squeezes [0, 1] into [0,
         * 0.5].
         */
        static Affine scaleY(double scale, double offset) {
            return new Affine(1.0, 0.0, 0.0, 0.0, scale, 0.0, 0.0, 0.0, 1.0, 0.0, offset, 0.0);
        }

        /**
         * Equals yaw(0.5, 90*turns) with exact cosines; turns & 3 wraps any integer, so -1 acts
         * like 3 and 5 like 1.
         */
        static Affine quarterTurn(int turns) {
            int turn = turns & 3;
            double cosine = turn == 0 ? 1.0 : turn == 2 ? -1.0 : 0.0;
            double sine = turn == 1 ? 1.0 : turn == 3 ? -1.0 : 0.0;
            return new Affine(cosine, 0.0, -sine, 0.0, 1.0, 0.0, sine, 0.0, cosine,
                    0.5 - cosine * 0.5 + sine * 0.5, 0.0, 0.5 - sine * 0.5 - cosine * 0.5);
        }

        /** Maps the upper link model into the posed arm space. */
        static Affine fromUpperPose(GearMotion.Pose pose) {
            GearMotion.Vec o = pose.transformUpperLinkVertex(0, 0, 0);
            GearMotion.Vec x = pose.transformUpperLinkVertex(1, 0, 0);
            GearMotion.Vec y = pose.transformUpperLinkVertex(0, 1, 0);
            GearMotion.Vec z = pose.transformUpperLinkVertex(0, 0, 1);
            return new Affine(x.x - o.x, y.x - o.x, z.x - o.x, x.y - o.y, y.y - o.y, z.y - o.y,
                    x.z - o.z, y.z - o.z, z.z - o.z, o.x, o.y, o.z);
        }

        /**
         * Samples the foot or rigid pose at the origin and the unit axes to build its frame; the
         * result matches the pose exactly only when that pose transform is affine.
         */
        static Affine fromPose(GearMotion.Pose pose, boolean feet) {
            GearMotion.Vec origin = transform(pose, feet, 0, 0, 0);
            GearMotion.Vec vx = transform(pose, feet, 1, 0, 0);
            GearMotion.Vec vy = transform(pose, feet, 0, 1, 0);
            GearMotion.Vec vz = transform(pose, feet, 0, 0, 1);
            return new Affine(vx.x - origin.x, vy.x - origin.x, vz.x - origin.x,
                    vx.y - origin.y, vy.y - origin.y, vz.y - origin.y,
                    vx.z - origin.z, vy.z - origin.z, vz.z - origin.z,
                    origin.x, origin.y, origin.z);
        }

        private static GearMotion.Vec transform(GearMotion.Pose pose, boolean feet,
                                                double x, double y, double z) {
            return feet ? pose.transformFootVertex(x, y, z) : pose.transformRigidVertex(x, y, z);
        }

        /**
         * Returns this map applied after child, so compose(child) transforms a point by child
         * first; the outermost frame must be the receiver.
         */
        Affine compose(Affine child) {
            return new Affine(
                    xx * child.xx + xy * child.yx + xz * child.zx,
                    xx * child.xy + xy * child.yy + xz * child.zy,
                    xx * child.xz + xy * child.yz + xz * child.zz,
                    yx * child.xx + yy * child.yx + yz * child.zx,
                    yx * child.xy + yy * child.yy + yz * child.zy,
                    yx * child.xz + yy * child.yz + yz * child.zz,
                    zx * child.xx + zy * child.yx + zz * child.zx,
                    zx * child.xy + zy * child.yy + zz * child.zy,
                    zx * child.xz + zy * child.yz + zz * child.zz,
                    xx * child.tx + xy * child.ty + xz * child.tz + tx,
                    yx * child.tx + yy * child.ty + yz * child.tz + ty,
                    zx * child.tx + zy * child.ty + zz * child.tz + tz);
        }
    }

    /** Bytes held by the cached gear model vertex data. */
    public static long cachedVertexBytes() {
        return GearModels.cachedVertexBytes();
    }

    /**
     * Entry render: first checks visibility, then draws the mechanism unless admission says it was
     * already drawn, and then draws the payload.
     */
    @Override
    public void func_192841_a(GearTileEntity tile, double x, double y, double z,
                       float partialTicks, int destroyStage, float alpha) {
        if (!visible(tile)) return;
        // Records with admission that this tile took the per-tile render path.
        GearRenderAdmission.drawn(tile);
        // Try-with-resources closes the render state even when drawing throws.
        try (TurntableRenderState state = new TurntableRenderState()) {
            // Binds the block texture atlas and disables lighting and face culling before any quad
            // is emitted.
            func_147499_a(TextureMap.field_110575_b);
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            // Draw the mechanism here unless admission reports it already drawn.
            if (!GearRenderAdmission.mechanismDrawn(tile)) {
                BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
                // Mode 7 begins a quad batch that the tessellator draw call below flushes;
                // renderTileEntityFast appends to it in between.
                buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                renderTileEntityFast(tile, x, y, z, partialTicks, destroyStage, alpha, buffer);
                Tessellator.func_178181_a().func_78381_a();
            }
            // A payload failure quarantines the payload without hiding the mechanism.
            try {
                // Admission can veto the payload separately from the mechanism; when allowed, the
                // payload receives the same arm phase the mechanism was drawn with.
                if (GearRenderAdmission.payloadAllowed(tile)) {
                    ArmPayloadRenderer.render(tile, renderedProgress(tile, partialTicks),
                        x, y, z, partialTicks);
                }
            } catch (RuntimeException | LinkageError failure) {
                tile.quarantinePayload();
                EvmeVel.logger.warn("Arm attachment rendering unavailable; snapshot retained",
                    failure);
            }
        }
    }

    /**
     * Decides whether this tile draws anything on its own; the per-tile path and the fast path
     * both ask it first.
     */
    public static boolean visible(GearTileEntity tile) {
        // A tile with no world has nothing to read, so it never draws.
        if (tile.func_145831_w() == null) return false;
        GearTileEntity controller = tile.loadedController();
        // Members of an operational controller are drawn by that controller.
        if (controller != null && controller.isOperational() && controller != tile)
            return false;
        // Only the root of its component draws; non-gear blocks and other cells of the component
        // return false.
        IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        return state.func_177230_c() instanceof GearBlock
            && ((GearBlock) state.func_177230_c())
            .componentRoot(tile.func_145831_w(), tile.func_174877_v(), state).equals(tile.func_174877_v());
    }

    /**
     * Fast batched path: checks visibility, records the mechanism with admission, then emits with
     * caching allowed.
     */
    @Override
    public void renderTileEntityFast(GearTileEntity tile, double x, double y, double z,
                                     float partialTicks, int destroyStage, float alpha,
                                     BufferBuilder buffer) {
        if (!visible(tile)) return;
        GearRenderAdmission.mechanism(tile);
        emit(tile, x, y, z, partialTicks, destroyStage, alpha, buffer, true);
    }

    /**
     * Appends one controller to a caller-owned batch with no render-state
     * setup.
     */
    public void renderUncached(GearTileEntity tile, double x, double y, double z,
                               float partialTicks, BufferBuilder buffer) {
        // Skips the visibility check and admission; destroy stage 0, full alpha and no caching, so
        // cachePose is always false here.
        emit(tile, x, y, z, partialTicks, 0, 1.0F, buffer, false);
    }

    /**
     * Appends every quad for one tile, choosing one of three paths: a track cell on a vehicle with
     * no controller, a loose or unassembled part, or a full assembly with columns and feet.
     */
    private void emit(GearTileEntity tile, double x, double y, double z,
                       float partialTicks, int destroyStage, float alpha,
                       BufferBuilder buffer, boolean cache) {
        if (tile.func_145831_w() == null) return;
        // A loose large wheel is oriented by its component frame unless that
        // frame points down; everything else uses its mount direction.
        IBlockState physicalState = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        // True only for a large wheel block that has no loaded controller.
        boolean looseLargeWheel =
            physicalState.func_177230_c() instanceof LargeGearBlock
            && ((GearBlock) physicalState.func_177230_c()).kind() == GearBlock.Kind.WHEEL
            && !tile.hasLoadedController();
        // Sets the frame that draw applies outside every model; it must be set before any draw
        // call in this method.
        mounting = Affine.mount(looseLargeWheel && tile.componentFrame() != EnumFacing.DOWN
            ? tile.componentFrame() : tile.mountDirection());
        // Sampled once, so the cache decision and the pose use the same phase.
        double progress = renderedProgress(tile, partialTicks);
        // Only cache poses that repeat: fixed mounts and rest or limit
        // positions, and never on a moving vehicle.
        cachePose = cache
            && (tile.isFixedMount() || progress == 0.0 || progress == 1.0)
            && (!(tile.func_145831_w() instanceof VehicleWorld)
            || ((VehicleWorld) tile.func_145831_w()).craft == null);
        // Only gear blocks draw; any other block returns with no quads emitted.
        IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        if (!(state.func_177230_c() instanceof GearBlock)) return;
        // Track cell on a live vehicle with no controller: draws each track part with tread travel
        // and steering, then returns.
        if (state.func_177230_c() instanceof TrackBlock
            && tile.func_145831_w() instanceof VehicleWorld
            && ((VehicleWorld) tile.func_145831_w()).craft != null
            && !tile.hasLoadedController()) {
            EntityGroundVehicle craft = ((VehicleWorld) tile.func_145831_w()).craft;
            // Clears any buffer translation, since positions come from x, y, z through the model
            // draw.
            buffer.func_178969_c(0.0, 0.0, 0.0);
            EnumFacing facing = state.func_177229_b(GearBlock.FACING);
            // Combined light at the tile's position, used for every part drawn in this call.
            int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
            double travel = TrackTreadMotion.sample(
                craft, tile.func_174877_v(), facing, partialTicks);
            // Every part except the top mount turns with the steering angle.
            double steering = TrackSteering.angle(craft, tile.func_174877_v());
            // Each part's model path must begin with "block/track/"; the substring below drops
            // exactly that many characters, so "block/track/x" becomes "track/x".
            for (TrackParts.Part piece : TrackParts.forCell(
                    TrackBlock.style(tile.func_145831_w(), tile.func_174877_v()), facing,
                    TrackBlock.appearance(tile.func_145831_w(), tile.func_174877_v()))) {
                GearRenderer.Affine turn =
                    GearRenderer.Affine.quarterTurn(piece.quarterTurns);
                // Steering yaw about the block center is applied after the part's own quarter
                // turn.
                if (!piece.model.func_110623_a().contains("top_mount"))
                    turn = GearRenderer.Affine.yaw(0.5, steering).compose(turn);
                GearModels.drawTrack("track/"
                        + piece.model.func_110623_a().substring("block/track/".length()),
                    turn, x, y, z, light, buffer, travel);
            }
            return;
        }
        // Return when an unassembled size-1 part is not a plate, ski or wheel, when it is mounted
        // facing down, or when it has a loaded controller.
        if (!state.func_177229_b(GearBlock.ASSEMBLED)
            && ((GearBlock) state.func_177230_c()).sizeClass() == 1
            // Unassembled small parts draw only as loose, re-mounted plates,
            // skis or wheels without a loaded controller.
            && (((GearBlock) state.func_177230_c()).kind()
                    != GearBlock.Kind.PLATE
                && ((GearBlock) state.func_177230_c()).kind()
                    != GearBlock.Kind.SKI
                && ((GearBlock) state.func_177230_c()).kind()
                    != GearBlock.Kind.WHEEL
                || tile.mountDirection() == EnumFacing.DOWN
                || tile.hasLoadedController())) return;
        GearBlock part = (GearBlock) state.func_177230_c();
        // Only the component root draws a part, so a multi-block part is drawn once.
        if (!part.componentRoot(tile.func_145831_w(), tile.func_174877_v(), state).equals(tile.func_174877_v()))
            return;
        buffer.func_178969_c(0.0, 0.0, 0.0);
        int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
        // Only operational tiles supply an assembly; null selects the loose-part drawing below.
        GearTopology.Assembly assembly = tile.isOperational() ? tile.assembly() : null;
        if (assembly == null) {
            // A loaded controller draws the non-operational part, so nothing is drawn here.
            if (tile.hasLoadedController()) return;
            GearBlock.Kind kind = ((GearBlock) state.func_177230_c()).kind();
            // Model by kind; any kind not listed, SKI included, falls to "ski_0".
            String model = kind == GearBlock.Kind.MOUNT ? "fixed_mount"
                : kind == GearBlock.Kind.EXTENDER ? "extender"
                    : kind == GearBlock.Kind.SWING_ARM ? "swing_arm"
                        : kind == GearBlock.Kind.PLATE ? "plate_0"
                            : kind == GearBlock.Kind.WHEEL ? part.wheelModel()
                                : "ski_0";
            // Quarter turns from the block's FACING, with north as zero.
            Affine yaw = Affine.quarterTurn(quarterTurns(state.func_177229_b(GearBlock.FACING)));
            // Large non-wheel parts are built from several models; wheels and small parts use one
            // model.
            if (part.sizeClass() == 2 && kind != GearBlock.Kind.WHEEL) {
                // Maps x and z from [0, 1] to [-0.5, 1.5], doubling the part around the block
                // center at 0.5.
                Affine centered = Affine.translation(-0.5, 0.0, -0.5)
                    .compose(Affine.scaleXZ(2.0));
                draw(kind == GearBlock.Kind.MOUNT ? "fixed_mount_compact" : "mount",
                    yaw, x, y, z, light, buffer);
                if (kind != GearBlock.Kind.MOUNT) {
                    draw("sleeve", yaw.compose(centered), x, y, z, light, buffer);
                    if (kind == GearBlock.Kind.SWING_ARM) {
                        // Doubles only X about x = 0.5, so the linkage spans two blocks along X
                        // and keeps its Z depth.
                        Affine bar = Affine.translation(0.5, 0.0, 0.5)
                            .compose(Affine.scaleXZ(2.0, 1.0).compose(Affine.translation(-0.5, 0.0, -0.5)));
                        draw("swing_linkage", yaw.compose(bar), x, y, z, light, buffer);
                        // The swivel uses the doubled footprint and sits one block below the
                        // sleeve.
                        draw("swivel", yaw.compose(centered.compose(
                            Affine.translation(0.0, -1.0, 0.0))), x, y, z, light, buffer);
                    } else {
                        // The rod keeps the doubled footprint at half height.
                        draw("rod", yaw.compose(centered.compose(
                            Affine.scaleY(0.5, 0.0))), x, y, z, light, buffer);
                    }
                }
            } else {
                draw(model, yaw, x, y, z, light, buffer);
            }
            return;
        }

        // Assembled path: the pose at this phase drives the moving frames for columns and feet.
        GearMotion.Pose pose = tile.pose(progress);
        Affine orientation = Affine.quarterTurn(quarterTurns(
            state.func_177229_b(GearBlock.FACING)));
        // Rigid pose frame for the arms and bars; the foot frame below is sampled from the foot
        // transform instead.
        Affine moving = Affine.fromPose(pose, false);
        Affine feet = Affine.fromPose(pose, true);
        // Upper and lower links are drawn separately for double hinges or when the kink direction
        // differs from the arm direction.
        boolean splitParts = tile.hingeMode() == ArmHinge.Mode.DOUBLE
            || tile.kinkDirection() != tile.direction();
        // Double hinges follow the pose's upper link; with a middle hinge the upper part stays
        // fixed; otherwise it moves with the rigid frame. It stays null when the parts are not
        // split, and only the split branch reads it.
        Affine upperMoving = splitParts
            ? tile.hingeMode() == ArmHinge.Mode.DOUBLE
                ? Affine.fromUpperPose(pose)
                : tile.middleHinge() ? Affine.identity() : moving
            : null;
        // One set of models per column, positioned by the column's offset from the tile.
        for (BlockPos column : tile.columns()) {
            int width = tile.armSize();
            // Width 2 gives shift 0.5, width 3 gives shift 1, so size maps [0, 1] to [-shift,
            // width - shift].
            double shift = (width - 1) * 0.5;
            IBlockState columnState = tile.func_145831_w()
                .func_180495_p(tile.func_174877_v().func_177971_a(column));
            if (!(columnState.func_177230_c() instanceof GearBlock)) continue;
            Affine columnFixed = Affine.quarterTurn(quarterTurns(
                columnState.func_177229_b(GearBlock.FACING)));
            // Column offsets are taken back into the unmounted frame, because draw applies the
            // mounting frame afterwards.
            BlockPos canonical = ArmOrientation.inverse(tile.mountDirection(), column);
            Affine offset = Affine.translation(
                canonical.func_177958_n(), canonical.func_177956_o(), canonical.func_177952_p());
            Affine size = Affine.translation(-shift, 0.0, -shift).compose(Affine.scaleXZ(width));
            // Swing arm controllers widen the bar only along the axis on which the direction has a
            // non-zero component; other arms widen it on both axes.
            Affine barSize = tile.isSwingArmController()
                ? Affine.scaleXZ(tile.direction().axisX() != 0 ? width : 1,
                tile.direction().axisZ() != 0 ? width : 1)
                : Affine.scaleXZ(width);
            // Scales about the block center (0.5, 0.5) instead of the origin.
            barSize = Affine.translation(0.5, 0.0, 0.5)
                .compose(barSize.compose(Affine.translation(-0.5, 0.0, -0.5)));
            // The column's arm shift is applied after the pose, so it offsets the posed bar in arm
            // space.
            Affine armPose = Affine.translation(tile.armShiftX(column), 0.0, tile.armShiftZ(column))
                .compose(moving.compose(barSize));
            Affine footPose = Affine.translation(tile.armShiftX(column), 0.0, tile.armShiftZ(column))
                .compose(feet.compose(size));
            // Fixed parts of the column: the offset, then the column's own facing turn.
            Affine base = offset.compose(columnFixed);
            draw(tile.isFixedMount()
                    ? (width == 2 ? "fixed_mount_compact" : "fixed_mount")
                    : "mount",
                base, x, y, z, light, buffer);
            ArmResource resource = tile.resourceTransfer();
            // Resource indicators appear only on arms without feet and with transfer enabled.
            if (assembly.kind() == GearTopology.FootKind.NONE
                && resource != ArmResource.DISABLED) {
                // The origin column is the tile itself; other columns are looked up in the world.
                TileEntity memberTile =
                    column.equals(BlockPos.field_177992_a)
                        ? tile
                        : tile.func_145831_w().func_175625_s(tile.func_174877_v().func_177971_a(column));
                // Lit only at rest at the target end (phase 1 when targeting, 0 otherwise) and
                // when that column's tile reports its bar active.
                boolean lit = tile.progress() == (tile.target() ? 1 : 0)
                    && memberTile instanceof GearTileEntity
                    && ((GearTileEntity) memberTile).resourceBarActive(resource);
                draw(ArmResourceIndicator.model(resource, lit),
                    base, x, y, z, light, buffer);
                draw(ArmResourceIndicator.faceModel(resource, tile.resourceOut(), lit, false),
                    base, x, y, z, light, buffer);
                // Plain moving arms also show the opposite face at the foot.
                if (!tile.isSwingArmController() && !tile.isFixedMount()) {
                    // Placed at the foot, columnHeight minus footMountOffset below the posed foot
                    // frame.
                    draw(ArmResourceIndicator.faceModel(
                            resource, !tile.resourceOut(), lit, true),
                        offset.compose(footPose.compose(Affine.translation(
                            0, -assembly.columnHeight() + tile.footMountOffset(), 0))),
                        x, y, z, light, buffer);
                }
            }
            // Fixed mounts have no sleeve.
            if (!tile.isFixedMount()) {
                draw("sleeve", offset.compose(columnFixed.compose(size)), x, y, z, light, buffer);
            }
            if (tile.isSwingArmController()) {
                // Quarter turns taken from the direction's ordinal, not from quarterTurns.
                Affine hingeYaw = Affine.quarterTurn(tile.direction().ordinal());
                if (splitParts) {
                    Affine kinkYaw = Affine.quarterTurn(tile.kinkDirection().ordinal());
                    Affine upper = Affine.translation(tile.armShiftX(column), 0.0, tile.armShiftZ(column))
                        .compose(upperMoving.compose(barSize));
                    // Stretches the links to the column height minus the foot mount offset.
                    Affine stretch = Affine.stretchArm(
                        assembly.columnHeight() - tile.footMountOffset());
                    draw("swing_linkage_upper_body", offset.compose(upper.compose(stretch.compose(kinkYaw))),
                        x, y, z, light, buffer);
                    // Kink offsets depend on the arm direction, the kink direction and the arm
                    // width.
                    double dx = ArmHinge.kinkOffsetX(
                        tile.direction(), tile.kinkDirection(), width);
                    double dz = ArmHinge.kinkOffsetZ(
                        tile.direction(), tile.kinkDirection(), width);
                    // The elbow rides the upper link frame, moved by the kink offset, and is then
                    // placed at the column's arm shift.
                    Affine elbow = upperMoving.compose(Affine.translation(dx, 0.0, dz)
                        .compose(barSize.compose(stretch.compose(hingeYaw))));
                    draw("swing_linkage_elbow",
                        offset.compose(Affine.translation(tile.armShiftX(column), 0.0, tile.armShiftZ(column))
                            .compose(elbow)), x, y, z, light,
                        buffer);
                    draw("swing_linkage_lower", offset.compose(armPose.compose(stretch.compose(kinkYaw))),
                        x, y, z, light, buffer);
                } else {
                    // With a middle hinge the fixed upper link is drawn directly through the model
                    // cache; it composes mounting itself because it bypasses draw.
                    if (tile.middleHinge()) {
                        // The upper link does not follow the pose, so it is always cached.
                        Affine upper = Affine.translation(
                            tile.armShiftX(column), 0.0, tile.armShiftZ(column)).compose(barSize);
                        GearModels.draw("swing_linkage_upper",
                            mounting.compose(offset.compose(upper.compose(
                                Affine.stretchArm(assembly.columnHeight()
                                    - tile.footMountOffset()).compose(hingeYaw)))),
                            x, y, z, light, buffer, true);
                    }
                    // The lower link, or a whole linkage when there is no middle hinge, follows
                    // the rigid pose.
                    draw(tile.middleHinge() ? "swing_linkage_lower"
                            : "swing_linkage",
                        offset.compose(armPose.compose(
                            Affine.stretchArm(assembly.columnHeight()
                                - tile.footMountOffset()).compose(hingeYaw))),
                        x, y, z, light, buffer);
                }
                // The swivel sits at the foot; track feet lower it by a further 1/64.
                draw("swivel", offset.compose(footPose.compose(Affine.translation(
                        0.0, -assembly.columnHeight() + tile.footMountOffset()
                            - (assembly.kind() == GearTopology.FootKind.TRACK
                            ? 0.015625 : 0.0), 0.0).compose(hingeYaw))), x, y, z, light,
                    buffer);
            } else {
                // A fixed mount elevated above the floor has an exposed
                // rod; when it lands flat on the ground the shaft is fully
                // retracted and must not draw as a tube sticking out.
                if (!tile.isFixedMount()
                    || pose.rodBottomY() + tile.footMountOffset() < -0.0001) {
                    // Maps the rod's unit height to span from rodBottomY + footMountOffset up to
                    // rodTopY; for example top 0, bottom -1 and offset 0.25 give scale 0.75 and
                    // offset -0.75, so [0, 1] becomes [-0.75, 0].
                    draw("rod", offset.compose(armPose.compose(Affine.scaleY(
                                pose.rodTopY() - pose.rodBottomY() - tile.footMountOffset(),
                            pose.rodBottomY() + tile.footMountOffset()))),
                        x, y, z, light, buffer);
                }
                // Landing sockets are stretched to 1.25 and dropped by 4/64, so y in [0, 1] maps
                // to [-0.0625, 1.1875].
                if (tile.isLandingAssembly() || !tile.isFixedMount()) {
                    // Fixed mounts draw a socket only as landing assemblies.
                    draw("socket", offset.compose(footPose.compose(Affine.translation(
                            0, -assembly.columnHeight() + tile.footMountOffset(), 0)
                        .compose(tile.isLandingAssembly()
                            ? Affine.scaleY(1.25, -4.0 / 64.0) : Affine.identity()))),
                        x, y, z, light, buffer);
                }
            }
        }

        // Plate feet keep world alignment, with zero turns; other feet turn with the foot facing.
        int turns = assembly.kind() == GearTopology.FootKind.PLATE
            ? 0 : quarterTurns(tile.footFacing());
        Affine orientation2 = Affine.quarterTurn(turns);
        // Used only by the final branch; every foot kind other than plate gets the ski prefix.
        String prefix = assembly.kind() == GearTopology.FootKind.PLATE ? "plate_" : "ski_";
        if (assembly.kind() != GearTopology.FootKind.NONE) {
            for (GearTopology.Cell foot : assembly.feet()) {
                // Track feet draw every part of the track cell found at each foot's world
                // position, in the posed foot frame.
                if (assembly.kind() == GearTopology.FootKind.TRACK) {
                    BlockPos source = tile.localCell(foot);
                    IBlockState ts = tile.func_145831_w().func_180495_p(source);
                    if (ts.func_177230_c() instanceof TrackBlock) {
                        TrackBlock track = (TrackBlock) ts.func_177230_c();
                        TrackAppearance appearance =
                            TrackBlock.appearance(tile.func_145831_w(), source);
                        for (TrackParts.Part piece : TrackParts.forCell(
                                TrackBlock.style(tile.func_145831_w(), source), tile.footFacing(),
                                TrackGeometry.onArm(appearance))) {
                            EntityGroundVehicle craft =
                                tile.func_145831_w() instanceof VehicleWorld
                                    ? ((VehicleWorld) tile.func_145831_w()).craft : null;
                            // Tread travel is zero outside a vehicle, so treads rest in their
                            // unshifted position.
                            double travel = craft == null ? 0.0
                                : TrackTreadMotion.sample(
                                    craft, source, tile.footFacing(), partialTicks);
                            // Drawn through the model helper with mounting composed directly, not
                            // through draw.
                            GearModels.drawTrack("track/"
                                    + piece.model.func_110623_a().substring("block/track/".length()),
                                this.mounting.compose(feet.compose(
                                    Affine.translation(foot.x, foot.y, foot.z)
                                        .compose(Affine.quarterTurn(piece.quarterTurns)))),
                                x, y, z, light, buffer, travel);
                        }
                    }
                } else if (assembly.kind() == GearTopology.FootKind.WHEEL) {
                    BlockPos source = tile.localCell(foot);
                    IBlockState ws = tile.func_145831_w().func_180495_p(source);
                    // Skips feet whose block is not a wheel, and wheel cells that are not their
                    // component's root.
                    if (!(ws.func_177230_c() instanceof GearBlock)
                        || ((GearBlock) ws.func_177230_c()).kind() != GearBlock.Kind.WHEEL) continue;
                    GearBlock wheel = (GearBlock) ws.func_177230_c();
                    if (!wheel.componentRoot(tile.func_145831_w(), source, ws).equals(source)) continue;
                    Affine transform = orientation2;
                    EntityGroundVehicle craft = tile.func_145831_w() instanceof VehicleWorld
                        ? ((VehicleWorld) tile.func_145831_w()).craft : null;
                    // Places the wheel in the posed foot frame at the foot cell.
                    Affine at = feet.compose(Affine.translation(foot.x, foot.y, foot.z));
                    if (craft != null) {
                        // On a vehicle the wheel turns with its steering angle.
                        transform = transform.compose(Affine.yaw(0.5, -VehicleWheelMotion.steer(
                            craft, source)));
                    }
                    draw(wheel.wheelModel() + "_bracket", at.compose(transform),
                        x, y, z, light, buffer);
                    // A quarter turn about x = z = 0.5 leaves that vertical line fixed, so the
                    // pivot is always (0.5, connectorY, 0.5).
                    double center = 0.5;
                    double connectorY = wheel.width() == 2 ? 13.0 / 16.0
                        : 0.7211538461538461;
                    GearMotion.Vec pivot = orientationPoint(
                        orientation2, center, connectorY, center);
                    // The connector frame comes from the pose about the foot-relative pivot, so it
                    // is not composed with the foot frame.
                    Affine connector = connectorPose(pose,
                        foot.x + pivot.x, foot.y + pivot.y, foot.z + pivot.z);
                    draw(wheel.wheelModel() + "_connector",
                        connector.compose(Affine.translation(foot.x, foot.y, foot.z)
                            .compose(transform)), x, y, z, light, buffer);
                    if (craft != null) {
                        // Roll angle from the distance the wheel has travelled, its radius value
                        // by width, and how the vehicle's facing aligns with the foot facing.
                        double distance = VehicleWheelMotion.sample(craft, source, partialTicks);
                        double angle = VehicleWheelMotion.roll(
                            distance, wheel.width() == 2 ? 0.875 : 0.34615384615384615,
                            VehicleWheelMotion.alignment(craft.structure.facing, tile.footFacing()));
                        // The roll is applied after steering, about the X-parallel line at the
                        // given height through z = 0.5.
                        transform = transform.compose(Affine.roll(
                            0.5, wheel.width() == 2 ? -0.125 : 0.34615384615384615, angle));
                    }
                    draw(wheel.wheelModel() + "_tyre", at.compose(transform),
                        x, y, z, light, buffer);
                } else {
                    // Connection bits are rotated into the foot's local frame, so the same model
                    // set serves every facing.
                    int localMask = localMask(assembly.connectionMask(foot), turns);
                    Affine atFoot = feet.compose(Affine.translation(foot.x, foot.y, foot.z)
                        .compose(orientation2));
                    // The model variant is chosen by the foot's connections in local space.
                    draw(prefix + localMask, atFoot, x, y, z, light, buffer);
                }
            }
        }
    }

    /**
     * Applies the affine map to a single point.
     */
    private static GearMotion.Vec orientationPoint(
            Affine t, double x, double y, double z) {
        return new GearMotion.Vec(
            t.xx * x + t.xy * y + t.xz * z + t.tx,
            t.yx * x + t.yy * y + t.yz * z + t.ty,
            t.zx * x + t.zy * y + t.zz * z + t.tz);
    }

    /**
     * Builds the connector's frame from the pose's connector transform of the
     * origin and the three unit axes about the given pivot.
     */
    private static Affine connectorPose(GearMotion.Pose p, double cx, double cy, double cz) {
        // Each call passes the same pivot, so o is the pivot-relative origin and the differences
        // give the frame's axes.
        GearMotion.Vec o = p.transformConnectorVertex(0, 0, 0, cx, cy, cz);
        GearMotion.Vec x = p.transformConnectorVertex(1, 0, 0, cx, cy, cz);
        GearMotion.Vec y = p.transformConnectorVertex(0, 1, 0, cx, cy, cz);
        GearMotion.Vec z = p.transformConnectorVertex(0, 0, 1, cx, cy, cz);
        return new Affine(x.x - o.x, y.x - o.x, z.x - o.x,
            x.y - o.y, y.y - o.y, z.y - o.y,
            x.z - o.z, y.z - o.z, z.z - o.z, o.x, o.y, o.z);
    }

    /**
     * Every model goes through the current mounting frame and cache flag that emit stored.
     */
    private void draw(String name, Affine transform,
                      double x, double y, double z, int light, BufferBuilder buffer) {
        GearModels.draw(name, mounting.compose(transform), x, y, z, light, buffer, cachePose);
    }

    /**
     * Mounting frame for the current emit; starts as the identity until the first emit sets it.
     */
    private Affine mounting = Affine.identity();

    /**
     * North, up and down all give zero.
     */
    static int quarterTurns(EnumFacing facing) {
        // Quarter turns from north; anything other than east, south or west counts as zero.
        switch (facing) {
            case EAST: return 1;
            case SOUTH: return 2;
            case WEST: return 3;
            default: return 0;
        }
    }

    /**
     * Rotates a 4-bit connection mask by the given turns: local bit i is set when world bit (i +
     * turns) & 3 is set. For example, world mask 0b0010 with 1 turn gives 0b0001. Bits above the
     * lowest four are ignored.
     */
    static int localMask(int worldMask, int turns) {
        int result = 0;
        for (int local = 0; local < 4; local++)
            if ((worldMask & (1 << ((local + turns) & 3))) != 0) result |= 1 << local;
        return result;
    }
}
