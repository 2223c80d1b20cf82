package com.evmevel;

import com.evmevel.canopy.CanopyInteractions;
import com.evmevel.compat.BetterBuildersWandsCompat;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.network.MessageCruiseTerrain;
import com.evmevel.network.MessageGearMotion;
import com.evmevel.network.MessageNavigationImage;
import com.evmevel.network.MessagePlatformMotion;
import com.evmevel.network.MessageTurntableSnapshot;
import com.evmevel.network.MessageVehicleNavigationImage;
import com.evmevel.physics.RigidTransform;
import com.evmevel.segmented.SegmentedDoorGateRays;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.MovedDoorInteractions;
import com.evmevel.tiles.OffsetTrapdoorInteractions;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleWorld;
import com.evmevel.world.NextTick;

import java.util.List;
import java.util.UUID;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

public class CommonProxy {
    public void coreAppearanceChanged(TileEntityConstructor constructor) {
        // Server has no renderer-side cache to repair.
    }

    public void coreRenderTransferChanged(GearTileEntity core) {
        // Server has no renderer-side transfer cache to repair.
    }


    public void armPayloadAppearanceChanged(GearTileEntity arm, ArmPayload previous) {
        // Server has no renderer-side generation cache to invalidate.
    }

    public void moduleRackUpdated(TileEntityModuleRack rack, int previousMask,
            long[] previousSequences, boolean initial) {

        // Server has no renderer-side frame generation cache to invalidate.
    }

    public void moduleRackRemoved(TileEntityModuleRack rack) {

        // Server has no renderer-side generation cache to invalidate.
    }

    /**
     * The base proxy evaluates the pose at 0.0.
     */
    public double segmentedSelectionPose(SegmentedDoorTile door) {
        return door.pose(0.0);
    }

    public void segmentedAppearanceChanged(SegmentedDoorTile door) {
        // Server has no render caches or model batches to invalidate.
    }

    public void segmentedGateMasks(SegmentedDoorTile door, double pose, int[] masks) {
        SegmentedDoorGateRays.masks(door, pose, masks);
    }

    public int segmentedRenderFlags(SegmentedDoorTile door) {
        return -1;
    }

    public boolean canSampleDisplayPower() {
        return true;
    }

    public void surfaceAppearanceChanged(TileEntityTurntableSurface surface) {
        // Server has no renderer appearance cache to invalidate.
    }

    public void canopyAppearanceChanged(TileEntityCanopy canopy) {
        // Server has no renderer appearance/generation cache to invalidate.
    }

    public void glassFrameAppearanceChanged(TileEntityProgrammableGlass frame) {
        // Server has no renderer generation state to invalidate.
    }

    public void glassTileLoaded(TileEntityProgrammableGlass frame) {
        // Server has no renderer pass cache to reserve or populate.
    }

    public void cornerTileLoaded(TileEntity corner) {
        // Server has no renderer pass cache to reserve or populate.
    }

    public void glassLightRefreshNeeded(TileEntityProgrammableGlass frame) {
        // Defer the light refresh until the tile has finished loading.
        DeferredTileLoad.schedule(frame, frame::refreshPendingLight);
    }

    public void portholeGeometryChanged(TileEntityAnimatedScreenSelector selector) {
        // Server has no renderer cache to invalidate.
    }

    public void portholeAppearanceChanged(TileEntityAnimatedScreenSelector selector) {
        // Server has no renderer appearance cache to invalidate.
    }

    public void lightAppearanceChanged(TileEntityProgrammableLight tile) {

        // Server has no renderer appearance cache to invalidate.
    }
    public boolean glassCollectionOnly(TileEntityProgrammableGlass frame) { return false; }
    public int glassPanePass(TileEntityProgrammableGlass frame, int pass) { return -1; }
    public AxisAlignedBB glassPaneBounds(TileEntityProgrammableGlass frame, AxisAlignedBB pane) { return pane; }
    public int portholeRenderPass(TileEntityAnimatedScreenSelector selector, int pass) { return -1; }
    public AxisAlignedBB portholeRenderBounds(TileEntityAnimatedScreenSelector selector,
                                              AxisAlignedBB bounds) {
        return bounds;
    }
    /**
     * Delegates to the static helper, so overrides can fall back to the same packing.
     */
    public int vehicleCombinedLight(World world, BlockPos pos, int minimum) { return sharedVehicleCombinedLight(world, pos, minimum); }

    /**
     * Packs sky light into bits 20 and up and block light into bits 4 and up, the usual
     * combined-light layout. Sky 15 and block 8 give (15 << 20) | (8 << 4) = 15728768. Static so
     * it can be called without a proxy instance.
     */
    public static int sharedVehicleCombinedLight(World world, BlockPos pos, int minimum) {
        int sky = 0;
        int block = 0;
        boolean hasSky = world.field_73011_w.func_191066_m();
        // An unloaded position leaves sky and block at 0, so the result carries only the minimum
        // in the block field.
        if (world.func_175667_e(pos)) {
            // Blocks that take their brightness from neighbours sample every side but the bottom.
            if (world.func_180495_p(pos).func_185916_f()) {
                // Takes the brightest of the five non-bottom neighbours for each channel, skipping
                // neighbours that are not loaded.
                for (EnumFacing face : EnumFacing.field_82609_l) {
                    if (face == EnumFacing.DOWN) {
                        continue;
                    }
                    BlockPos adjacent = pos.func_177972_a(face);
                    if (world.func_175667_e(adjacent)) {
                        // In worlds without sky light, the sky field stays 0.
                        if (hasSky) {
                            sky = Math.max(sky, world.func_175642_b(EnumSkyBlock.SKY, adjacent));
                        }
                        block = Math.max(block, world.func_175642_b(EnumSkyBlock.BLOCK, adjacent));
                    }
                }
            } else {
                if (hasSky) {
                    sky = world.func_175642_b(EnumSkyBlock.SKY, pos);
                }
                block = world.func_175642_b(EnumSkyBlock.BLOCK, pos);
            }
        }
        // The minimum floors only block light. Sky light is never raised by it.
        int shaderBlockLight = Math.max(block, minimum);
        return (sky << 20) | (shaderBlockLight << 4);
    }
    public void vehicleArmVisualSupport(EntityGroundVehicle vehicle, List<BlockPos> roots) {
        // Server simulation has no render-only building cache to invalidate.
    }
    /**
     * Always returns 0 here, so anything timed by this clock stays at its starting value.
     */
    public double vehicleBodyVisualClock() { return 0.0D; }
    public RigidTransform[] vehicleBodyVisuals(EntityGroundVehicle vehicle, long layout,
            List<BlockPos> roots, List<BlockPos> carriers, RigidTransform[] bodies,
            float partialTicks) {
        // Returns null here, so callers must treat null as having no visual transforms.
        return null;
    }
    public void vehicleBuildingVisuals(VehicleWorld vlevel) {}

    /**
     * Samples screenLift when screens is true, otherwise seatSlide, at world time plus the
     * partial-tick fraction.
     */
    public double cockpitMotion(TileEntityCockpit cockpit, boolean screens, float partialTicks) {
        return (screens ? cockpit.screenLift : cockpit.seatSlide).sample(
                cockpit.func_145831_w().func_82737_E() + partialTicks);
    }

    public void gearMotion(MessageGearMotion message) {
        // Server has no renderer-side interpolation state to update.
    }

    public void turntablePacket(MessageTurntableSnapshot message) {
        // Server has no renderer cache to patch.
    }

    /**
     * 1.0 is the neutral aspect for server-side queries.
     */
    public double materialAspect(int materialIndex) {
        return 1.0D;
    }

    /** The server owns vehicle state and never waits on a client snapshot. */
    public boolean vehicleSnapshotPending(UUID vehicleId) {
        return false;
    }

    public void vehiclePacket(VehicleNetwork.Packet packet) {
        // A dedicated server neither stores remote vehicle mirrors nor renders them.
    }

    /**
     * Fallback texture for server-side queries; rendering proxies resolve the real one.
     */
    public String customTexture(int materialIndex) {
        return "evmevel:blocks/dark_wall_panel";
    }

    /**
     * No material counts as a custom door on this side.
     */
    public boolean customDoor(int materialIndex) { return false; }

    public void platformMotion(MessagePlatformMotion motion) {}
    public void preInit(FMLPreInitializationEvent e) {
    }
    /**
     * Server-side render suppression no-op.
     */
    public void spawnThrusterParticle(World world, BlockPos pos, EnumFacing facing,
                                      int color, int style, float speed) {
        // Intentionally empty: particles are rendered client-side only.
    }
    public void spawnThrusterParticle(World world, double x, double y, double z, EnumFacing facing,
                                      int color, int style, float speed,
                                      float spreadScale) {

    }

    public void spawnRotatedThrusterParticle(World world, double x, double y, double z,
                                             EnumFacing facing, int color, int style,
                                             float speed, float spreadScale,
                                             float yaw) {

    }

    public void spawnMaxwellExhaust(World world, Vec3d point, Vec3d axis,
                                    int width) {
        // Server-side render suppression no-op.
    }

    public void spawnPosedThrusterParticle(World world, Vec3d center,
                                           EnumFacing facing, Vec3d direction,
                                           int color, float speed,
                                           float spreadScale) {
        // Server-side render suppression no-op.
    }
    public void navigationChanged(BlockPos center) {
        // Server-side no-op.

    }

    public void navigationChanged(BlockPos center, int action) {
        // The action is ignored here. Every navigationChanged overload ends in the BlockPos
        // version, so overriding that one covers all three.
        navigationChanged(center);
    }

    public void cruiseTerrain(MessageCruiseTerrain terrain) {
        // A dedicated server neither stores remote HUD snapshots nor draws the cruise tactical view.
    }

    public void navigationImage(MessageNavigationImage image) {
        // Server has no renderer texture to patch.
    }

    public void vehicleNavigationImage(MessageVehicleNavigationImage image) {
        // Dedicated server has no renderer texture cache to patch.
    }

    public void navigationChanged(TileEntity tile, int action) {
        // Forwards the tile's position so tile-based callers share the position-based path.
        navigationChanged(tile.func_174877_v(), action);
    }

    /**
     * These handlers are registered in the base proxy, so every side that runs this init gets
     * them.
     */
    public void init(FMLInitializationEvent e) {
        // Event handlers that must run on both sides.
        MinecraftForge.EVENT_BUS.register(BetterBuildersWandsCompat.INSTANCE);
        MinecraftForge.EVENT_BUS.register(OffsetTrapdoorInteractions.INSTANCE);
        MinecraftForge.EVENT_BUS.register(MovedDoorInteractions.INSTANCE);
        MinecraftForge.EVENT_BUS.register(NextTick.class);
        MinecraftForge.EVENT_BUS.register(new CanopyInteractions());
    }
}
