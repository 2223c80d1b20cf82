/*
 * Renders a ground vehicle entity whose blocks are stored in a NativeVehicleVisual, split into
 * separately moving bodies. The static mesh method turns the visual's cells into per-body lists of
 * drawable cells, caches the result per visual under a byte budget, and drops the cache on a level
 * change or resource reload. render applies the interpolated yaw, pitch and roll, then each body's
 * rigid transform, and draws every cell. Cells are drawn as cached baked quads, as live block
 * states, or through mechanism, canopy, gear arm and block entity renderers, with lighting sampled
 * at each cell's world position.
 */
package com.evmevel.neoforge.vehicle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.NativeCanopyHud;
import com.evmevel.neoforge.NativeCanopyRenderer;
import com.evmevel.neoforge.NativeCockpitLiftRenderer;
import com.evmevel.neoforge.NativeDoorRenderer;
import com.evmevel.neoforge.NativePanelPlaybackRenderer;
import com.evmevel.neoforge.NativeSegmentedRenderer;
import com.evmevel.neoforge.NativeTrapdoorRenderer;
import com.evmevel.neoforge.NativeVehicleStatusRenderer;
import com.evmevel.neoforge.apu.NativeApuBlock;
import com.evmevel.neoforge.builders.NativeBuilderBindings;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.client.NativeGlassBlockEntityRenderer;
import com.evmevel.neoforge.gear.NativeGearBlock;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.client.NativeGearRenderer;
import com.evmevel.neoforge.glass.NativeGlassEntity;
import com.evmevel.neoforge.landing.NativeSideWheel;
import com.evmevel.neoforge.propulsion.NativePropulsionParticles;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.seating.NativeSeatKind;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.transfer.client.NativeSnapshotPalette;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorVisual;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.neoforge.vehicle.NativeVehicleBindings;
import com.evmevel.neoforge.vehicle.NativeVehicleCanopies;
import com.evmevel.neoforge.vehicle.NativeVehicleMechanisms;
import com.evmevel.neoforge.vehicle.NativeVehicleVisual;
import com.evmevel.physics.RigidTransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class NativeGroundVehicleRenderer extends EntityRenderer<NativeGroundVehicle> {
    /**
     * Budget, in estimated bytes, for all cached meshes together; 16 * 1024 * 1024.
     */
    private static final int MAX_CACHE = 16 * 1024 * 1024;
    /**
     * Total quad-byte allowance shared by all palettes built for one mesh; each build receives
     * whatever remains of it.
     */
    private static final int MAX_QUADS = 8 * 1024 * 1024;
    /**
     * Reused for every light lookup so that per-cell sampling allocates no new positions.
     */
    private final BlockPos.MutableBlockPos lightPosition = new BlockPos.MutableBlockPos();
    /**
     * Weak keys let a mesh be dropped once its visual is no longer referenced elsewhere.
     */
    private static final Map<NativeVehicleVisual, Mesh> MESHES = new WeakHashMap<>();
    /**
     * Scratch matrix that mirrors the hull rotation pushed onto the pose stack, so world light
     * positions can be computed on the CPU.
     */
    private final Matrix3f hullRotation = new Matrix3f();
    private final Matrix3f bodyRotation = new Matrix3f();
    private final Matrix4f bodyMatrix = new Matrix4f();
    private final NativeVehicleStatusRenderer status;
    /**
     * Level the cached meshes were built for, compared by reference so that changing worlds
     * empties the cache.
     */
    private static Object level;

    /**
     * Palette lookup key: cells with a block entity include their own position so they never share
     * a palette, while plain cells with the same state and appearance share one.
     */
    private record Key(BlockState state, BlockPos tile, CompoundTag appearance) {}
    private record Cell(BlockPos pos, NativeSnapshotPalette.Palette palette, NativeGearEntity arm, NativeVehicleCanopies.Visual canopy) {
        // Mechanism cells carry neither a palette, an arm nor a canopy.
        boolean mechanism() {
            return palette == null && arm == null && canopy == null;
        }
    }
    /**
     * Per-visual render data: one immutable cell list per body index, an estimated retained size
     * in bytes, and the tick that last spawned exhaust.
     */
    private static final class Mesh {
        final List<List<Cell>> bodies;
        final int bytes;
        int lastExhaustTick = Integer.MIN_VALUE;
        Mesh(List<List<Cell>> bodies, int bytes) { this.bodies = bodies; this.bytes = bytes; }
    }

    /**
     * Each renderer owns its status renderer and scratch matrices, which are reused on every
     * frame.
     */
    public NativeGroundVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
        status = new NativeVehicleStatusRenderer(context.getFont());
    }

    /**
     * Registers the renderer only if the vehicle entity type has been bound.
     */
    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers registration) {
        if (NativeVehicleBindings.VEHICLE != null)
            registration.registerEntityRenderer(NativeVehicleBindings.VEHICLE, NativeGroundVehicleRenderer::new);
    }

    /**
     * Cached palettes hold baked quads, so every client resource reload discards them.
     */
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent registration) {
        registration.registerReloadListener((ResourceManagerReloadListener) manager -> clear());
    }

    static void clear() {
        MESHES.clear();
        level = null;
    }

    /**
     * Builds or reuses the mesh for a visual. Each cell is placed in the list of the body
     * vehicle.bodyAt reports and classified in a fixed order: gear arm, canopy, mechanism, then
     * plain block with a palette. Gear, canopy and mechanism cells with nothing to draw are
     * skipped entirely, so they never receive a palette.
     */
    private static Mesh mesh(NativeGroundVehicle vehicle, NativeVehicleVisual visual) {
        if (level != vehicle.level()) { clear(); level = vehicle.level(); }
        Mesh existing = MESHES.get(visual);
        if (existing != null) return existing;
        Map<Key, NativeSnapshotPalette.Palette> local = new HashMap<>();
        int bodyCount = vehicle.bodyCount();
        List<List<Cell>> bodies = new ArrayList<>(bodyCount);
        for (int index = 0; index < bodyCount; index++) bodies.add(new ArrayList<>());
        // Size is an estimate: 256 bytes of overhead plus 96 per cell, then 1024 per arm or canopy
        // cell and each new palette's own retained size.
        int bytes = 256 + visual.cells().size() * 96;
        int quads = 0;
        for (NativeVehicleVisual.Cell cell : visual.cells()) {
            List<Cell> body = bodies.get(vehicle.bodyAt(cell.pos()));
            if (cell.state().getBlock() instanceof NativeGearBlock) {
                NativeGearEntity arm = vehicle.visualArm(cell.pos());
                if (arm != null) { body.add(new Cell(cell.pos(), null, arm, null)); bytes += 1024; }
                continue;
            }
            if (NativeVehicleCanopies.block(cell.state())) {
                NativeVehicleCanopies.Visual canopy = vehicle.canopy(cell.pos());
                if (canopy != null) { body.add(new Cell(cell.pos(), null, null, canopy)); bytes += 1024; }
                continue;
            }
            if (NativeVehicleMechanisms.block(cell.state())) {
                NativeVehicleMechanisms mechanisms = vehicle.mechanisms();
                if (mechanisms.door(cell.pos()) != null || mechanisms.trapdoor(cell.pos()) != null || mechanisms.segmented(cell.pos()) != null)
                    body.add(new Cell(cell.pos(), null, null, null));
                continue;
            }
            // The block's world position gives the palette build a place in the live level to take
            // its context from.
            BlockPos world = vehicle.blockPosition().offset(cell.pos());
            Key key = new Key(cell.state(), cell.state().hasBlockEntity() ? cell.pos() : null, cell.appearance());
            NativeSnapshotPalette.Palette palette = local.get(key);
            if (palette == null) {
                // Each new palette may use only what the earlier palettes left of MAX_QUADS; for
                // example, after 3 MiB of quads the next build gets 5 MiB.
                palette = NativeSnapshotPalette.build(vehicle.level(), world, cell.state(), key.appearance, MAX_QUADS - quads);
                quads += palette.quadBytes();
                bytes += palette.retainedBytes();
                local.put(key, palette);
            }
            body.add(new Cell(cell.pos(), palette, null, null));
        }
        // Bodies are frozen as immutable copies because the mesh is shared by every render of this
        // visual.
        Mesh result = new Mesh(bodies.stream().map(List::copyOf).toList(), bytes);
        int retained = MESHES.values().stream().mapToInt(value -> value.bytes).sum();
        // Evict cached meshes until the new one fits within the cache budget.
        while (retained + bytes > MAX_CACHE && MESHES.isEmpty() == false) {
            Iterator<Map.Entry<NativeVehicleVisual, Mesh>> eviction = MESHES.entrySet().iterator();
            retained -= eviction.next().getValue().bytes;
            eviction.remove();
        }
        if (bytes <= MAX_CACHE) MESHES.put(visual, result);
        return result;
    }

    @Override
    public ResourceLocation getTextureLocation(NativeGroundVehicle vehicle) { return InventoryMenu.BLOCK_ATLAS; }

    @Override
    public void render(NativeGroundVehicle vehicle, float bodyYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        NativeVehicleVisual visual = vehicle.visual();
        if (visual == null || vehicle.admitted() == false) return;
        Level world = vehicle.level();
        Minecraft client = Minecraft.getInstance();
        Mesh mesh = mesh(vehicle, visual);
        float yaw = Mth.rotLerp(partialTicks, vehicle.yRotO, vehicle.getYRot());
        float pitch = vehicle.renderPitch(partialTicks);
        float roll = vehicle.renderBank(partialTicks);
        double x = Mth.lerp(partialTicks, vehicle.xo, vehicle.getX());
        double y = Mth.lerp(partialTicks, vehicle.yo, vehicle.getY());
        double z = Mth.lerp(partialTicks, vehicle.zo, vehicle.getZ());
        // hullRotation mirrors the pose rotations applied below: yaw about Y, pitch about the
        // horizontal axis perpendicular to facing, roll about facing. For facing east (stepX 1,
        // stepZ 0), pitch turns about (0, 0, 1) and roll about (1, 0, 0).
        hullRotation.rotationY(-yaw * (float) (Math.PI / 180.0));
        if (pitch != 0)
            hullRotation.rotate(pitch * (float) (Math.PI / 180.0), -vehicle.facing().getStepZ(), 0, vehicle.facing().getStepX());
        if (roll != 0)
            hullRotation.rotate(roll * (float) (Math.PI / 180.0), vehicle.facing().getStepX(), 0, vehicle.facing().getStepZ());
        // Exhaust particles are spawned at most once per tick per mesh.
        boolean particle = mesh.lastExhaustTick != vehicle.tickCount;
        // Recording the tick here means a second render call within the same tick sees particle as
        // false.
        mesh.lastExhaustTick = vehicle.tickCount;
        poseStack.pushPose();
        try {
            poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
            if (pitch != 0) poseStack.mulPose(Axis.of(new Vector3f(-vehicle.facing().getStepZ(), 0, vehicle.facing().getStepX())).rotationDegrees(pitch));
            if (roll != 0) poseStack.mulPose(Axis.of(new Vector3f(vehicle.facing().getStepX(), 0, vehicle.facing().getStepZ())).rotationDegrees(roll));
            for (int index = 0; index < mesh.bodies.size(); index++) {
                List<Cell> cells = mesh.bodies.get(index);
                if (cells.isEmpty()) continue;
                // The body's translation is rotated by the hull into world space to give the body
                // origin used for light sampling and exhaust.
                RigidTransform motion = vehicle.bodyTransform(index, partialTicks);
                double worldX = x + hullRotation.m00() * motion.x + hullRotation.m10() * motion.y + hullRotation.m20() * motion.z;
                double worldY = y + hullRotation.m01() * motion.x + hullRotation.m11() * motion.y + hullRotation.m21() * motion.z;
                double worldZ = z + hullRotation.m02() * motion.x + hullRotation.m12() * motion.y + hullRotation.m22() * motion.z;
                bodyRotation.set(hullRotation);
                poseStack.pushPose();
                try {
                    if (motion != RigidTransform.IDENTITY) {
                        setBodyMatrix(bodyMatrix, motion);
                        poseStack.mulPose(bodyMatrix);
                        // Only the upper 3x3 of bodyMatrix is taken, then bodyRotation becomes
                        // hull times body, the full orientation of this body.
                        bodyRotation.set(bodyMatrix);
                        hullRotation.mul(bodyRotation, bodyRotation);
                    }
                    // Shifting by half a block in X and Z makes a cell at local x span x - 0.5 to
                    // x + 0.5, so the unshifted x and z, with y + 0.5, below sample light at the
                    // block's centre.
                    poseStack.translate(-0.5, 0, -0.5);
                    for (Cell cell : cells) {
                        NativeSnapshotPalette.Palette palette = cell.palette;
                        double localX = cell.pos.getX(), localY = cell.pos.getY() + 0.5, localZ = cell.pos.getZ();
                        BlockPos.MutableBlockPos lightCell = lightPosition.set(
                            worldX + bodyRotation.m00() * localX + bodyRotation.m10() * localY + bodyRotation.m20() * localZ,
                            worldY + bodyRotation.m01() * localX + bodyRotation.m11() * localY + bodyRotation.m21() * localZ,
                            worldZ + bodyRotation.m02() * localX + bodyRotation.m12() * localY + bodyRotation.m22() * localZ);
                        // At high flight, or where the sampled chunk is not loaded, the entity's
                        // own packed light is used instead of a per-cell lookup.
                        int light = vehicle.highFlight() || world.hasChunkAt(lightCell) == false ? packedLight : LevelRenderer.getLightColor(world, lightCell);
                        poseStack.pushPose();
                        try {
                            poseStack.translate(cell.pos.getX(), cell.pos.getY(), cell.pos.getZ());
                            // The branches are mutually exclusive, checked as mechanism, canopy,
                            // arm, then palette-based blocks.
                            if (cell.mechanism()) {
                                renderMechanism(vehicle, cell.pos, poseStack, buffer, light);
                                continue;
                            }
                            if (cell.canopy != null) {
                                NativeVehicleCanopies.Visual canopy = cell.canopy;
                                NativeCanopyRenderer.Bake bake = NativeCanopyRenderer.currentBake();
                                // Without a current canopy bake nothing is drawn for the cell.
                                if (bake != null) {
                                    NativeCanopyRenderer.Draw canopyDraw = bake.draw(canopy.canopy(), canopy.progress());
                                    canopyDraw.emit(poseStack.last(), buffer, light, OverlayTexture.NO_OVERLAY, true, true);
                                    NativeCanopyHud.draw(canopyDraw, canopy.canopy(), vehicle, cell.pos, partialTicks, poseStack, buffer);
                                }
                                continue;
                            }
                            if (cell.arm != null) {
                                NativeGearRenderer.renderCarried(cell.arm, vehicle.armPose(cell.pos), world, lightCell, partialTicks, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
                                continue;
                            }
                            // Only the wheel part with PART 0 is steered, turning about the wheel
                            // centre's X and Z on the vertical axis.
                            if (palette.state().getBlock() instanceof NativeSideWheel && palette.state().getValue(NativeSideWheel.PART) == 0) {
                                float steering = vehicle.wheelSteering(cell.pos);
                                if (steering != 0) {
                                    Vec3 center = vehicle.wheelCentre(cell.pos);
                                    poseStack.translate(center.x, 0, center.z);
                                    poseStack.mulPose(Axis.YP.rotationDegrees(steering));
                                    poseStack.translate(-center.x, 0, -center.z);
                                }
                            }
                            if (palette.state().getBlock() instanceof NativeApuBlock) {
                                int apu = vehicle.apuFlags(cell.pos);
                                // A negative flag value leaves the cached state untouched.
                                // Otherwise bit 0 sets RUNNING and bit 1 sets INLET; for example 3
                                // sets both and 2 sets only INLET.
                                BlockState state = apu < 0 ? palette.state() : palette.state().setValue(NativeApuBlock.RUNNING, (apu & 1) != 0).setValue(NativeApuBlock.INLET, (apu & 2) != 0);
                                // Block states are shared instances, so this reference check is
                                // true only when a flag changed the state; the altered block is
                                // then drawn live and the cached quads and block entity step are
                                // skipped.
                                if (state != palette.state()) {
                                    client.getBlockRenderer().renderSingleBlock(state, poseStack, buffer, light, OverlayTexture.NO_OVERLAY, palette.data(), null);
                                    continue;
                                }
                            }
                            if (palette.fallback()) {
                                client.getBlockRenderer().renderSingleBlock(palette.state(), poseStack, buffer, light, OverlayTexture.NO_OVERLAY, palette.data(), null);
                            } else {
                                for (NativeSnapshotPalette.Layer layer : palette.layers()) {
                                    VertexConsumer consumer = buffer.getBuffer(layer.type());
                                    for (BakedQuad quad : layer.quads()) {
                                        // Untinted quads use white. For example, tint 0x80FF00
                                        // with shade 0.8 gives red 128/255 * 0.8 ≈ 0.40, green 0.8
                                        // and blue 0.
                                        int color = quad.isTinted() ? client.getBlockColors().getColor(palette.state(), world, lightCell, quad.getTintIndex()) : 0xFFFFFF;
                                        float shade = world.getShade(quad.getDirection(), quad.isShade());
                                        consumer.putBulkData(poseStack.last(), quad, ((color >> 16) & 255) / 255f * shade, ((color >> 8) & 255) / 255f * shade, (color & 255) / 255f * shade, 1, light, OverlayTexture.NO_OVERLAY);
                                    }
                                }
                            }
                            BlockEntity tile = palette.tile();
                            // The carried builder is updated from the vehicle's stored engine and
                            // gauge before it is drawn, so the shared palette tile shows this
                            // vehicle's values.
                            if (tile instanceof NativeBuilderEntity builder && builder.maxwell()) {
                                builder.updateCarriedMaxwellEngine(vehicle.maxwellSettings(cell.pos).engine());
                                int gauge = vehicle.maxwellGauge(cell.pos);
                                // A non-negative gauge packs two values into nibbles: 0x5A gives 5
                                // and 10.
                                if (gauge >= 0) builder.updateCarriedMaxwellVisual(gauge >>> 4, gauge & 15);
                                // Exhaust requires the once-per-tick flag and a drive level of 15.
                                if (particle && builder.driveLevel() == 15 && world instanceof ClientLevel clientLevel) exhaust(clientLevel, builder, cell.pos, new Vec3(worldX, worldY, worldZ), bodyRotation);
                                client.getBlockEntityRenderDispatcher().renderItem(builder, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
                            } else if (tile instanceof NativeScreenEntity screen) status.renderScreen(vehicle, cell.pos, screen, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
                            else if (tile instanceof NativeGlassEntity glass) NativeGlassBlockEntityRenderer.renderGlass(glass, vehicle, cell.pos, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
                            else if (tile instanceof NativeWallEntity wall && wall.isGlass()) NativePanelPlaybackRenderer.renderWall(wall, vehicle, cell.pos, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
                            else if (tile instanceof NativeChairEntity chair && chair.kind() == NativeSeatKind.COCKPIT && client.getBlockEntityRenderDispatcher().getRenderer(chair) instanceof NativeCockpitLiftRenderer cockpit) cockpit.renderCarried(chair, vehicle, cell.pos, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
                            else if (tile != null && client.getBlockEntityRenderDispatcher().getRenderer(tile) != null) client.getBlockEntityRenderDispatcher().getRenderer(tile).render(tile, partialTicks, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
                        }
                        finally { poseStack.popPose(); }
                    }
                }
                finally { poseStack.popPose(); }
            }
        }
        finally { poseStack.popPose(); }
    }

    /**
     * Checks trapdoor, then door, then segmented mechanism, drawing only the first found. If none
     * is present at render time, the cell draws nothing.
     */
    private static void renderMechanism(NativeGroundVehicle vehicle, BlockPos cell, PoseStack pose, MultiBufferSource buffer, int light) {
        NativeVehicleMechanisms mechanisms = vehicle.mechanisms();
        NativeTrapdoorVisual trapdoor = mechanisms.trapdoor(cell);
        if (trapdoor != null) {
            NativeTrapdoorRenderer.render(trapdoor, vehicle, cell, pose, buffer, light, OverlayTexture.NO_OVERLAY);
            return;
        }
        NativeVehicleMechanisms.Door door = mechanisms.door(cell);
        if (door != null) {
            NativeDoorRenderer.renderCarried(door, vehicle, cell, pose, buffer, light, OverlayTexture.NO_OVERLAY);
            return;
        }
        NativeVehicleMechanisms.Segmented vault = mechanisms.segmented(cell);
        if (vault != null) {
            // The segmented renderer takes one light value per row of the visual's height; every
            // row gets the cell's light.
            int[] lights = new int[vault.visual().height()];
            Arrays.fill(lights, light);
            NativeSegmentedRenderer.render(vault.visual(), vault.motion(), vehicle, cell, pose, buffer, lights, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Reads transform.r as a row-major 3x3 and writes it into JOML's column-major order, with the
     * translation in the last column. For example, rotation[1] becomes column 0, row 1.
     */
    private static void setBodyMatrix(Matrix4f destination, RigidTransform transform) {
        double[] rotation = transform.r;
        destination.set(
            (float) rotation[0], (float) rotation[3], (float) rotation[6], 0,
            (float) rotation[1], (float) rotation[4], (float) rotation[7], 0,
            (float) rotation[2], (float) rotation[5], (float) rotation[8], 0,
            (float) transform.x, (float) transform.y, (float) transform.z, 1);
    }

    /**
     * Spawns Maxwell exhaust particles at the builder's rear face. The point is found in builder
     * space, offset to the cell with the same half-block X and Z shift used for rendering, then
     * rotated by the body orientation and added to the body's world origin.
     */
    private static void exhaust(ClientLevel world, NativeBuilderEntity builder, BlockPos cell, Vec3 center, Matrix3f rotation) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera == null) return;
        CoreLayout geometry = builder.layout();
        BlockPos origin = builder.getBlockPos();
        Vec3 local = NativeBuilderBindings.world(builder, geometry.width * 0.5, geometry.height * 0.5, geometry.depth - 0.05)
            .add(cell.getX() - origin.getX() - 0.5, cell.getY() - origin.getY(), cell.getZ() - origin.getZ() - 0.5);
        Vec3 point = center.add(rotated(rotation, local));
        // Squared distance is compared against 64 * 64, so emission stops beyond 64 blocks from
        // the camera.
        if (camera.distanceToSqr(point) > 64 * 64) return;
        // Column 1 of the rotation matrix is the body's rotated up axis.
        Vec3 normal = new Vec3(rotation.m10(), rotation.m11(), rotation.m12());
        Vec3 direction = rotated(rotation, Vec3.atLowerCornerOf(builder.facing().getOpposite().getNormal()));
        // Particle size scales with builder width; a width of 3 gives 0.95.
        NativePropulsionParticles.carriedMaxwell(world, point, normal, direction, 0.95f * geometry.width / 3f);
    }

    /**
     * Multiplies the column-major matrix by the vector, the same product written out inline in
     * render.
     */
    private static Vec3 rotated(Matrix3f matrix, Vec3 value) { return new Vec3(matrix.m00() * value.x + matrix.m10() * value.y + matrix.m20() * value.z, matrix.m01() * value.x + matrix.m11() * value.y + matrix.m21() * value.z, matrix.m02() * value.x + matrix.m12() * value.y + matrix.m22() * value.z); }
}
