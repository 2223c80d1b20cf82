/*
 * Draws a gear block entity as a set of named model parts, each placed by an affine transform.
 * render and renderCarried both fetch the baked meshes from NativeGearResources and sample a pose,
 * normally from NativeGearVisualClock. They then pass a Draw callback to emit, which walks the
 * assembly's columns and feet and calls the callback once per part, and they finish by drawing
 * payloads through NativeGearPayloadRenderer. emit never touches buffers itself, so the same
 * traversal can feed any Draw sink. Both render paths draw nothing until a model bake has
 * published meshes.
 */
package com.evmevel.neoforge.gear.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.ArmResourceIndicator;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.core.TrackMeshPolicy;
import com.evmevel.neoforge.gear.NativeGearBlock;
import com.evmevel.neoforge.gear.NativeGearDefinition;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearFormation;
import com.evmevel.neoforge.gear.NativeGearOrientation;
import com.evmevel.neoforge.gear.track.NativeTrackDescriptor;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class NativeGearRenderer implements BlockEntityRenderer<NativeGearEntity> {
    /**
     * Receives a model part name, its transform already composed with the mount transform inside
     * emit, and whether cached geometry may be reused.
     */
    public interface Draw { void part(String model, NativeGearAffine transform, boolean useCache); }
    public NativeGearRenderer(BlockEntityRendererProvider.Context ignored) { }

    @Override
    public void render(NativeGearEntity tile, float partial, PoseStack stack, MultiBufferSource buffers, int light,
                       int overlay) {
        // visible lets only the tile that owns the formation draw, so a multi-block gear is not
        // drawn once per block.
        if (!visible(tile)) return;
        NativeGearMeshes mesh = NativeGearResources.bake();
        if (mesh == null) return;
        NativeGearEntity.Visual publication = tile.visual();
        // An inert publication pins the pose to 1.0, one of the two end poses that emit treats as
        // cacheable, and the clock is not consulted.
        double pose = publication.inert() ? 1.0d : NativeGearVisualClock.pose(tile);
        // The buffer is looked up for every part here, while renderCarried looks it up once before
        // emitting.
        emit(tile, pose, (part, transform, cache) -> mesh.draw(part, transform, cache, stack.last(),
                buffers.getBuffer(RenderType.cutout()), light, overlay));
        NativeGearPayloadRenderer.draw(tile, pose, partial, stack, buffers, light, overlay);
    }

    /// Renders an active controller that is not placed in a level. A non-negative packed pose holds the
    /// phase in its low 16 bits followed by two flags.
    public static void renderCarried(NativeGearEntity tile, int packedPose, Level level, BlockPos pos, float partial,
                                     PoseStack stack, MultiBufferSource buffers, int light, int overlay) {
        // Only active controllers with no level are drawn here; a tile that has a level goes
        // through render instead.
        if (!tile.controller() || tile.inert() || tile.getLevel() != null) return;
        NativeGearMeshes mesh = NativeGearResources.bake();
        if (mesh == null) return;
        // A negative packedPose leaves the carried pose unchanged. Example: 0x1FFFF gives phase
        // 65535 / 65535 = 1.0, with the first flag set and the second clear.
        if (packedPose >= 0) {
            tile.carriedPose((packedPose & 0xffff) / 65535.0d, (packedPose & 0x10000) != 0,
                    (packedPose & 0x20000) != 0, false, false);
        }
        VertexConsumer buffer = buffers.getBuffer(RenderType.cutout());
        double pose = NativeGearVisualClock.pose(tile);
        emit(tile, pose, (part, transform, cache) -> mesh.draw(part, transform, cache, stack.last(),
                buffer, light, overlay));
        NativeGearPayloadRenderer.draw(tile, level, pos, pose, partial, stack, buffers, light, overlay);
    }

    /**
     * Returns false for a tile without a level, and for one whose published owner is another
     * position while a controller entity exists. Otherwise the result depends only on whether the
     * block's PART value is 0.
     */
    public static boolean visible(NativeGearEntity tile) {
        NativeGearEntity.Visual publication = tile.visual();
        if (tile.getLevel() == null || (publication.owner() != null && !publication.owner().equals(tile.getBlockPos())
                && tile.controllerEntity() != null)) return false;
        return tile.getBlockState().getValue(NativeGearBlock.PART) == 0;
    }

    public static void emit(NativeGearEntity tile, double pose, Draw output) {
        NativeGearDefinition definition = tile.definition();
        GearTopology.Assembly assembly = tile.assembly();
        NativeGearAffine relative = NativeGearAffine.mount(tile.mount());
        // fixed is the block's own horizontal facing as quarter turns. It places the idle icon and
        // stands in for any column whose tile cannot be found.
        NativeGearAffine fixed = NativeGearAffine.quarterTurn(turns(tile.getBlockState().getValue(NativeGearBlock.FACING)));
        // Only the end poses are stable enough to reuse cached geometry.
        boolean cache = pose == 0.0d || pose == 1.0d;
        // Every part is pre-multiplied by the mount transform, so all transforms built below are
        // in the unmounted frame.
        Draw draw = (part, transform, reuse) -> output.part(part, relative.compose(transform), reuse);
        // With no assembly, or while inert, a single icon is drawn instead of the full rig: size 2
        // picks the large variant, and TRACK draws the empty model.
        if (assembly == null || tile.inert()) {
            String part = switch (definition.kind) {
                case ROTATING -> definition.size == 2 ? "swing_arm_large_icon" : "swing_arm";
                case EXTENDER -> definition.size == 2 ? "extender_large_icon" : "extender";
                case SKI -> "ski_0";
                case TRACK -> "empty";
                case PLATE -> "plate_0";
                case WHEEL -> definition.size == 2 ? "wheel_large" : "wheel";
                case MOUNT -> definition.size == 2 ? "fixed_mount_large_icon" : "fixed_mount";
            };
            draw.part(part, fixed, true);
            return;
        }
        GearMotion.Pose sampled = tile.pose(pose);
        NativeGearAffine moving = NativeGearAffine.fromPose(sampled, false);
        NativeGearAffine feet = NativeGearAffine.fromPose(sampled, true);
        boolean rotating = definition.kind == NativeGearDefinition.Kind.ROTATING;
        boolean mount = definition.kind == NativeGearDefinition.Kind.MOUNT;
        int size = definition.size;
        // centre is 0 for size 1 and 0.5 for size 2, so foundation scales X and Z by size and
        // offsets them by -centre to cover the whole footprint.
        double centre = 0.5d * (size - 1);
        for (BlockPos column : tile.columns()) {
            // offset expresses the column in the unmounted frame, because draw re-applies the
            // mount.
            BlockPos offset = NativeGearOrientation.inverse(tile.mount(), column);
            NativeGearAffine origin = NativeGearAffine.translation(offset.getX(), offset.getY(), offset.getZ());
            NativeGearEntity columnTile = NativeGearFormation.at(tile.getLevel(), tile.getBlockPos().offset(column));
            NativeGearAffine cardinal = columnTile == null ? fixed : NativeGearAffine.quarterTurn(turns(
                    columnTile.getBlockState().getValue(NativeGearBlock.FACING)));
            NativeGearAffine foundation = NativeGearAffine.translation(-centre, 0.0d, -centre)
                    .compose(NativeGearAffine.scaleXZ(size));
            // A rotating arm widens only along the axis its sampled direction points to; other
            // kinds scale both axes by size. Example: size 2 pointing along X gives a scale of (2,
            // 1).
            NativeGearAffine beam = NativeGearAffine.scaleXZ(rotating ? sampled.direction().axisX() != 0 ? size : 1 : size,
                    rotating ? sampled.direction().axisZ() != 0 ? size : 1 : size);
            // The scale is taken about the block centre (0.5, 0, 0.5) by moving there, scaling and
            // moving back.
            beam = NativeGearAffine.translation(0.5d, 0.0d, 0.5d)
                    .compose(beam.compose(NativeGearAffine.translation(-0.5d, 0.0d, -0.5d)));
            NativeGearAffine arm = moving.compose(beam);
            NativeGearAffine columnFoot = feet.compose(foundation);
            NativeGearAffine placedMount = origin.compose(cardinal);
            // MOUNT kinds draw a fixed mount, compact when size is 2; every other kind draws the
            // generic mount.
            draw.part(mount ? size == 2 ? "fixed_mount_compact" : "fixed_mount" : "mount",
                    placedMount, true);
            ArmResource resource = tile.settings().resourceTransfer();
            // Resource indicators appear only on assemblies without feet, and only while resource
            // transfer is not DISABLED.
            if (assembly.kind() == GearTopology.FootKind.NONE && resource != ArmResource.DISABLED) {
                // The bar lights only when progress equals the current target end (1 if target is
                // set, else 0) and the column tile reports that resource bar as active.
                boolean active = tile.progress() == (tile.target() ? 1 : 0)
                        && columnTile != null && columnTile.resourceBarActive(resource);
                draw.part(ArmResourceIndicator.model(resource, active), placedMount, true);
                draw.part(ArmResourceIndicator.faceModel(resource, tile.settings().resourceOut(), active,
                        false), placedMount, true);
                if (!rotating && !mount) {
                    // lift moves the inner face indicator down to the socket inside the moving
                    // foot frame, so this part follows the pose-dependent cache flag.
                    double lift = -assembly.columnHeight() + tile.socketOffset();
                    draw.part(ArmResourceIndicator.faceModel(resource, !tile.settings().resourceOut(), active,
                            true), origin.compose(columnFoot.compose(NativeGearAffine.translation(0.0d, lift, 0.0d))),
                            cache);
                }
            }
            if (!mount) draw.part("sleeve",
                    origin.compose(cardinal.compose(foundation)), true);
            if (rotating) {
                NativeGearAffine yaw = NativeGearAffine.quarterTurn(tile.settings().direction());
                NativeGearAffine stretch = NativeGearAffine.stretchArm(assembly.columnHeight()
                        - tile.socketOffset());
                // The three-piece kinked linkage is used for double hinges, or whenever the kink
                // direction differs from the arm direction. Otherwise a single or two-piece
                // linkage is drawn.
                if (tile.settings().hingeMode() == ArmHinge.Mode.DOUBLE
                        || tile.settings().kinkDirection() != tile.settings().direction()) {
                    NativeGearAffine kinkYaw = NativeGearAffine.quarterTurn(tile.settings().kinkDirection());
                    NativeGearAffine kinkPosition = NativeGearAffine.fromUpperPose(sampled);
                    draw.part("swing_linkage_upper_body", origin.compose(kinkPosition.compose(
                            beam.compose(stretch.compose(kinkYaw)))), cache);
                    // Both settings are used directly as GearMotion.Direction ordinals, so they
                    // must lie within that enum's range.
                    GearMotion.Direction folded = GearMotion.Direction.values()[tile.settings().direction()];
                    GearMotion.Direction kink = GearMotion.Direction.values()[tile.settings().kinkDirection()];
                    NativeGearAffine elbow = NativeGearAffine.translation(
                            ArmHinge.kinkOffsetX(folded, kink, size), 0.0d,
                            ArmHinge.kinkOffsetZ(folded, kink, size))
                            .compose(beam.compose(stretch.compose(yaw)));
                    draw.part("swing_linkage_elbow", origin.compose(kinkPosition.compose(elbow)), cache);
                    draw.part("swing_linkage_lower", origin.compose(arm.compose(
                            stretch.compose(kinkYaw))), cache);
                } else {
                    // With a middle hinge the upper link stays at the column origin, and only the
                    // lower link follows the moving arm.
                    if (tile.settings().middleHinge()) draw.part("swing_linkage_upper",
                            origin.compose(beam.compose(stretch.compose(yaw))), true);
                    draw.part(tile.settings().middleHinge() ? "swing_linkage_lower" : "swing_linkage",
                            origin.compose(arm.compose(stretch.compose(yaw))), cache);
                }
                // rise seats the swivel at the socket height, 0.015625 lower for track assemblies.
                double rise = -assembly.columnHeight() + tile.socketOffset()
                        - (assembly.kind() == GearTopology.FootKind.TRACK ? 0.015625d : 0.0d);
                draw.part("swivel", origin.compose(columnFoot.compose(
                        NativeGearAffine.translation(0.0d, rise, 0.0d).compose(yaw))), cache);
                // Rotating arms draw no rod or socket, so the loop moves on to the next column
                // here.
                continue;
            }
            // A mount draws a rod only when rodBottomY plus the socket offset is below -0.0001;
            // every other kind always draws one.
            if (!mount || sampled.rodBottomY() + tile.socketOffset() < -0.0001d) {
                // scaleY receives the span rodTopY - (rodBottomY + socketOffset) and its start
                // rodBottomY + socketOffset.
                draw.part("rod", origin.compose(arm.compose(
                        NativeGearAffine.scaleY(sampled.rodTopY() - sampled.rodBottomY() - tile.socketOffset(),
                                sampled.rodBottomY() + tile.socketOffset()))), cache);
            }
            // A mount without feet skips the socket. With feet, the socket is scaled by 1.25 in Y
            // with a -1/16 offset.
            if (assembly.kind() != GearTopology.FootKind.NONE || !mount) {
                draw.part("socket", origin.compose(columnFoot.compose(
                        NativeGearAffine.translation(0.0d, -assembly.columnHeight() + tile.socketOffset(), 0.0d)
                                .compose(assembly.kind() != GearTopology.FootKind.NONE
                                        ? NativeGearAffine.scaleY(1.25d, -1.0d / 16.0d)
                                        : NativeGearAffine.identity()))), cache);
            }
        }
        // Track feet come from the track descriptor instead of assembly.feet(), and the method
        // returns so the generic foot loop does not run for tracks.
        if (assembly.kind() == GearTopology.FootKind.TRACK) {
            NativeTrackDescriptor descriptor = tile.trackDescriptor();
            if (descriptor == null) return;
            for (NativeTrackDescriptor.Foot foot : descriptor.feet()) {
                GearTopology.Cell cell = foot.cell();
                NativeGearAffine placement = feet.compose(NativeGearAffine.translation(cell.x, cell.y, cell.z));
                // Foot facing is turned by two quarter turns and wrapped into 0..3 by floorMod.
                // Example: facing 3 gives 1.
                TrackMeshPolicy.emit(descriptor.style(), Math.floorMod(tile.settings().footFacing() + 2, 4),
                        foot.appearance(), part -> draw.part("track/" + part.name,
                                placement.compose(NativeGearAffine.quarterTurn(part.quarterTurns)), cache));
            }
            return;
        }
        // Plates ignore foot facing; skis and wheels use the same half-turned facing as tracks.
        int turns = assembly.kind() == GearTopology.FootKind.PLATE ? 0 : Math.floorMod(
                tile.settings().footFacing() + 2, 4);
        NativeGearAffine orientation = NativeGearAffine.quarterTurn(turns);
        for (GearTopology.Cell cell : assembly.feet()) {
            if (assembly.kind() == GearTopology.FootKind.NONE) continue;
            NativeGearAffine placement = feet.compose(NativeGearAffine.translation(cell.x, cell.y, cell.z));
            if (assembly.kind() == GearTopology.FootKind.WHEEL) {
                BlockPos linear = new BlockPos(cell.x, cell.y, cell.z);
                tile.getBlockPos().offset(NativeGearOrientation.vector(tile.mount(), linear));
                // Cells for which wheelRoot is false draw no wheel parts.
                if (!tile.wheelRoot(cell)) continue;
                String name = tile.definition().size == 2 ? "wheel_large" : "wheel";
                draw.part(name + "_bracket", placement.compose(orientation), cache);
                draw.part(name + "_tyre", placement.compose(orientation), cache);
                double wheelY = name.equals("wheel_large") ? 13.0d / 16.0d : 0.7211538461538461d;
                // The axle point (0.5, wheelY, 0.5) is rotated by the foot orientation and shifted
                // into the cell, giving the pivot the connector is built around.
                GearMotion.Vec pivot = orientationPoint(orientation, 0.5d, wheelY, 0.5d);
                NativeGearAffine local = NativeGearAffine.translation(cell.x, cell.y, cell.z).compose(orientation);
                draw.part(name + "_connector", connector(sampled,
                        cell.x + pivot.x, cell.y + pivot.y, cell.z + pivot.z).compose(local), cache);
            } else {
                // Rotate the world-space connection mask into the foot's local frame.
                int mask = 0;
                int source = assembly.connectionMask(cell);
                // Bit i of the result takes bit (i + turns) & 3 of the source. With turns 1,
                // source 0b0001 becomes 0b1000, which selects part ski_8 or plate_8.
                for (int i = 0; i < 4; i++) if ((source & (1 << ((i + turns) & 3))) != 0) mask |= 1 << i;
                draw.part((assembly.kind() == GearTopology.FootKind.PLATE ? "plate_" : "ski_") + mask,
                        placement.compose(orientation), cache);
            }
        }
    }

    /**
     * Applies the affine's 3x3 linear part and its translation to the point (x, y, z).
     */
    private static GearMotion.Vec orientationPoint(NativeGearAffine a, double x, double y, double z) {
        return new GearMotion.Vec(a.xx * x + a.xy * y + a.xz * z + a.tx,
                a.yx * x + a.yy * y + a.yz * z + a.ty, a.zx * x + a.zy * y + a.zz * z + a.tz);
    }

    /**
     * Maps the origin and the three unit points through the pose's connector mapping. The images
     * minus the origin's image become the matrix columns, and the origin's image becomes the
     * translation, which reproduces the mapping exactly when it is affine.
     */
    private static NativeGearAffine connector(GearMotion.Pose sampled, double cx, double cy, double cz) {
        GearMotion.Vec o = sampled.transformConnectorVertex(0, 0, 0, cx, cy, cz);
        GearMotion.Vec x = sampled.transformConnectorVertex(1, 0, 0, cx, cy, cz);
        GearMotion.Vec y = sampled.transformConnectorVertex(0, 1, 0, cx, cy, cz);
        GearMotion.Vec z = sampled.transformConnectorVertex(0, 0, 1, cx, cy, cz);
        return new NativeGearAffine(x.x - o.x, y.x - o.x, z.x - o.x, x.y - o.y, y.y - o.y, z.y - o.y,
                x.z - o.z, y.z - o.z, z.z - o.z, o.x, o.y, o.z);
    }

    /**
     * NORTH and both vertical directions give 0 turns.
     */
    private static int turns(Direction face) {
        return switch (face) {
            case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0;
        };
    }

    /**
     * The renderer stays active up to 256 blocks from the camera.
     */
    @Override public int getViewDistance() { return 256; }

    @Override public AABB getRenderBoundingBox(NativeGearEntity tile) {
        BlockPos p = tile.getBlockPos();
        GearTopology.Assembly a = tile.assembly();
        // With no assembly the box extends 4 blocks on every side; otherwise geometryReach sets
        // that margin.
        double radius = a == null ? 4.0d : tile.geometryReach();
        return new AABB(p).inflate(radius);
    }
}
