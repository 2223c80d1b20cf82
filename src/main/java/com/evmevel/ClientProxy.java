/*
 * Routes the mod's client-facing hooks to the client render caches, network receivers and particle
 * code, and installs the client renderers. preInit runs the common setup first, then the static
 * installers, then the event handlers and entity renderers; init later binds a special renderer to
 * each animated tile class. Each appearance hook hands the changed tile to one or more caches.
 * Hooks that return a value either ask a client cache or, when the tile's world is not a client
 * world, fall back to CommonProxy's result. clientSide is the shared test for that choice.
 */
package com.evmevel;

import com.evmevel.client.CanopyModels;
import com.evmevel.client.CockpitItemModels;
import com.evmevel.client.CockpitVisualMotion;
import com.evmevel.client.CommandGlassProfile;
import com.evmevel.client.ConnectedFluidRenderer;
import com.evmevel.client.CornerGlassRefresh;
import com.evmevel.client.CruiseSky;
import com.evmevel.client.DiagonalScreenSelection;
import com.evmevel.client.DiagonalWallMeshCache;
import com.evmevel.client.FixedCanopyChunks;
import com.evmevel.client.ForeignBuildingVisuals;
import com.evmevel.client.GearMotionClient;
import com.evmevel.client.GlassFrameChunks;
import com.evmevel.client.GlassFrameRetained;
import com.evmevel.client.GlassLightUpdates;
import com.evmevel.client.GlassPaneTerrain;
import com.evmevel.client.LightGroupCache;
import com.evmevel.client.ModuleRackAnimation;
import com.evmevel.client.ParticleMaxwellExhaust;
import com.evmevel.client.ParticleThrusterStream;
import com.evmevel.client.NavigationMapRenderer;
import com.evmevel.client.OffsetTrapdoorSelection;
import com.evmevel.client.PlatformRiderVisuals;
import com.evmevel.client.PortholeRetained;
import com.evmevel.client.ProgrammableGlassPasses;
import com.evmevel.client.RenderChairSeat;
import com.evmevel.client.RenderGroundVehicle;
import com.evmevel.client.RenderTurntable;
import com.evmevel.client.SegmentedGateContexts;
import com.evmevel.client.SharedTextureResources;
import com.evmevel.client.ShipSystemModels;
import com.evmevel.client.SurfaceArmClients;
import com.evmevel.client.TEBattery;
import com.evmevel.client.TEChipAppliance;
import com.evmevel.client.TECockpit;
import com.evmevel.client.TEHexTank;
import com.evmevel.client.TELandingGear;
import com.evmevel.client.TENavigationTable;
import com.evmevel.client.TETokenSlot;
import com.evmevel.client.TETurntableSurface;
import com.evmevel.client.VehicleArmVisualMotion;
import com.evmevel.client.VehicleClient;
import com.evmevel.client.cockpits.CockpitModels;
import com.evmevel.client.constructors.CoreArmVisualIdentity;
import com.evmevel.client.constructors.TEConstructor;
import com.evmevel.client.constructors.UniversalConstructorModelCache;
import com.evmevel.client.segmented.SegmentedDoorChunks;
import com.evmevel.client.segmented.SegmentedDoorRenderer;
import com.evmevel.client.segmented.SegmentedDoorVisuals;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.client.CoreArmHandoff;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.network.MessageCruiseTerrain;
import com.evmevel.network.MessageGearMotion;
import com.evmevel.network.MessageNavigationImage;
import com.evmevel.network.MessagePlatformMotion;
import com.evmevel.network.MessageVehicleNavigationImage;
import com.evmevel.physics.RigidTransform;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.programmer.client.ProgrammerRenderer;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityChipAppliance;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleWorld;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

/**
 * The client side: hands render-cache changes to the client renderers and binds the tile
 * renderers. Every hook may also be called for the integrated server's tiles; the renderers'
 * entry points ignore tiles whose physical world is not the client's.
 */
public class ClientProxy extends CommonProxy {
    /**
     * Runs CommonProxy's pre-init before anything client-side, then the static installers, then
     * the event-bus handlers; the three entity renderers are given as constructor references, so
     * each renderer object is built later by the registry rather than here.
     */
    @Override
    public void preInit(FMLPreInitializationEvent e) {
        super.preInit(e);
        SharedTextureResources.install();
        CockpitModels.install();
        UniversalConstructorModelCache.preInit();
        GlassLightUpdates.install();
        MinecraftForge.EVENT_BUS.register(new VehicleClient());
        MinecraftForge.EVENT_BUS.register(new OffsetTrapdoorSelection());
        MinecraftForge.EVENT_BUS.register(new ShipSystemModels());
        MinecraftForge.EVENT_BUS.register(new CanopyModels());
        MinecraftForge.EVENT_BUS.register(new CockpitItemModels());
        MinecraftForge.EVENT_BUS.register(new ConnectedFluidRenderer.Installer());
        MinecraftForge.EVENT_BUS.register(new DiagonalScreenSelection());
        MinecraftForge.EVENT_BUS.register(new DiagonalWallMeshCache.Events());
        RenderingRegistry.registerEntityRenderingHandler(EntityGroundVehicle.class, RenderGroundVehicle::new);
        RenderingRegistry.registerEntityRenderingHandler(EntityChairSeat.class, RenderChairSeat::new);
        RenderingRegistry.registerEntityRenderingHandler(EntityTurntable.class, RenderTurntable::new);
    }

    /**
     * Each tile class gets one renderer instance shared by all its tiles; the module rack's
     * renderer is bound inside ModuleRackAnimation, and the glass profile command is added to the
     * client command handler.
     */
    @Override
    public void init(FMLInitializationEvent e) {
        super.init(e);
        ClientRegistry.bindTileEntitySpecialRenderer(GearTileEntity.class, new GearRenderer());
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityCockpit.class, new TECockpit());
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityNavigationTable.class, new TENavigationTable());
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityTurntableSurface.class, new TETurntableSurface());
        ClientRegistry.bindTileEntitySpecialRenderer(com.evmevel.tiles.TileEntityControlledRamp.class, new com.evmevel.client.TEControlledRamp());
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityConstructor.class, new TEConstructor());
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityChipAppliance.class, new TEChipAppliance());
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityTokenSlot.class, new TETokenSlot());
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityBattery.class, new TEBattery());
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityLandingGear.class, new TELandingGear());
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityHexTank.class, new TEHexTank());
        ClientRegistry.bindTileEntitySpecialRenderer(SegmentedDoorTile.class, new SegmentedDoorRenderer());
        ClientRegistry.bindTileEntitySpecialRenderer(ProgrammerTile.class, new ProgrammerRenderer());
        ClientRegistry.bindTileEntitySpecialRenderer(com.evmevel.tiles.TileEntitySpaceDoor.class, new com.evmevel.client.TESlidingDoor());
        ClientRegistry.bindTileEntitySpecialRenderer(com.evmevel.tiles.TileEntityProgrammableTrapdoor.class, new com.evmevel.client.TEProgrammableTrapdoor());
        ClientRegistry.bindTileEntitySpecialRenderer(com.evmevel.tiles.TileEntityAnimatedScreenSelector.class, new com.evmevel.client.TEAnimatedScreenSelector());
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityProgrammableGlass.class, new com.evmevel.client.TEProgrammableGlass());
        ModuleRackAnimation.registerRenderer();
        ClientCommandHandler.instance.func_71560_a(new CommandGlassProfile());
    }

    /** True when the outermost world behind any vehicle view is a client world. */
    private static boolean clientSide(World world) {
        while (world instanceof VehicleWorld) world = ((VehicleWorld) world).parent;
        // The unnumbered loop above climbs parent links because vehicle worlds can nest: a
        // VehicleWorld whose parent is another VehicleWorld over a client world yields true, and a
        // chain that ends in null yields false.
        return world != null && world.field_72995_K;
    }

    /**
     * A constructor's appearance change calls CoreArmHandoff.register, while a core's render
     * transfer change calls CoreArmHandoff.changed; the two entry points are not interchangeable.
     */
    @Override
    public void coreAppearanceChanged(TileEntityConstructor constructor) {
        CoreArmHandoff.register(constructor);
    }

    @Override
    public void coreRenderTransferChanged(GearTileEntity core) {
        CoreArmHandoff.changed(core);
    }

    @Override
    public void armPayloadAppearanceChanged(GearTileEntity arm, ArmPayload previous) {
        // Passes the arm together with the payload it had before, so the receiver sees both the
        // old and the current appearance.
        CoreArmVisualIdentity.changed(arm, previous);
    }

    @Override
    public void moduleRackUpdated(TileEntityModuleRack rack, int previousMask, long[] previousSequences,
            boolean initial) {
        // The rack goes on with the mask and sequence values it held before the update and the
        // initial flag unchanged; moduleRackRemoved below is the matching removal.
        ModuleRackAnimation.updated(rack, previousMask, previousSequences, initial);
    }

    @Override
    public void moduleRackRemoved(TileEntityModuleRack rack) {
        ModuleRackAnimation.removed(rack);
    }

    /** Client doors are selected where they are drawn; server doors keep the authoritative pose. */
    @Override
    public double segmentedSelectionPose(SegmentedDoorTile door) {
        // On the client the pose is sampled at partial tick 0, so selection follows the leaf as
        // drawn; elsewhere CommonProxy's pose is returned.
        return clientSide(door.func_145831_w()) ? SegmentedDoorVisuals.pose(door, 0.0F) : super.segmentedSelectionPose(door);
    }

    @Override
    public void segmentedAppearanceChanged(SegmentedDoorTile door) {
        // One door change reaches two separate caches, the gate contexts and the door chunks.
        SegmentedGateContexts.changed(door);
        SegmentedDoorChunks.changed(door);
    }

    @Override
    public void surfaceAppearanceChanged(TileEntityTurntableSurface surface) {
        SurfaceArmClients.changed(surface);
    }

    @Override
    public void canopyAppearanceChanged(TileEntityCanopy canopy) {
        FixedCanopyChunks.changed(canopy);
    }

    @Override
    public void glassFrameAppearanceChanged(TileEntityProgrammableGlass frame) {
        // A frame change goes to three caches because glassPanePass later reads GlassPaneTerrain
        // and glassPaneBounds reads GlassFrameRetained, besides the chunk geometry in
        // GlassFrameChunks.
        GlassFrameChunks.changed(frame);
        GlassPaneTerrain.changed(frame);
        GlassFrameRetained.changed(frame);
    }

    @Override
    public void cornerTileLoaded(TileEntity corner) {
        CornerGlassRefresh.loaded(corner);
    }

    @Override
    public void glassLightRefreshNeeded(TileEntityProgrammableGlass frame) {
        // This test reads the frame's own world directly instead of unwrapping vehicle worlds
        // through clientSide; when it fails, CommonProxy's handling runs.
        if (frame.func_145831_w() != null && frame.func_145831_w().field_72995_K) GlassLightUpdates.schedule(frame);
        else super.glassLightRefreshNeeded(frame);
    }

    @Override
    public void portholeGeometryChanged(TileEntityAnimatedScreenSelector selector) {
        // Geometry and appearance changes of a porthole both end in the same
        // PortholeRetained.changed, the cache that also answers portholeRenderPass and
        // portholeRenderBounds.
        PortholeRetained.changed(selector);
    }

    @Override
    public void portholeAppearanceChanged(TileEntityAnimatedScreenSelector selector) {
        PortholeRetained.changed(selector);
    }

    @Override
    public void lightAppearanceChanged(TileEntityProgrammableLight tile) {
        LightGroupCache.changed(tile);
    }

    @Override
    public boolean glassCollectionOnly(TileEntityProgrammableGlass frame) {
        return ProgrammableGlassPasses.collectionOnly(frame);
    }

    @Override
    public int glassPanePass(TileEntityProgrammableGlass frame, int pass) {
        // The pass a pane draws in for the requested pass is chosen by GlassPaneTerrain from the
        // state GlassPaneTerrain.changed gave it.
        return GlassPaneTerrain.renderPass(frame, pass);
    }

    /** A retained group's anchor draws the whole group, so its box covers the group. */
    @Override
    public AxisAlignedBB glassPaneBounds(TileEntityProgrammableGlass frame, AxisAlignedBB pane) {
        // A frame that anchors no group gets null and keeps its own box; otherwise the box grows
        // to cover both, e.g. a pane from 0 to 1 and a group from -2 to 3 on one axis give -2 to
        // 3.
        AxisAlignedBB group = GlassFrameRetained.bounds(frame);
        return group == null ? pane : pane.func_111270_a(group);
    }

    @Override
    public int portholeRenderPass(TileEntityAnimatedScreenSelector selector, int pass) {
        return PortholeRetained.renderPass(selector, pass);
    }

    @Override
    public AxisAlignedBB portholeRenderBounds(TileEntityAnimatedScreenSelector selector, AxisAlignedBB bounds) {
        AxisAlignedBB group = PortholeRetained.bounds(selector);
        // Portholes follow the same rule as glass panes: a null group keeps the given bounds, and
        // any group is merged into them.
        return group == null ? bounds : bounds.func_111270_a(group);
    }

    @Override
    public void vehicleArmVisualSupport(EntityGroundVehicle vehicle, List<BlockPos> roots) {
        GearRenderer.prepareVisualSupport(vehicle, roots);
    }

    @Override
    public double vehicleBodyVisualClock() {
        return VehicleArmVisualMotion.time();
    }

    @Override
    public RigidTransform[] vehicleBodyVisuals(EntityGroundVehicle vehicle, long layout, List<BlockPos> roots,
            List<BlockPos> carriers, RigidTransform[] bodies, float partialTicks) {
        // Returns the per-body transforms sampled at partialTicks from the given layout, roots,
        // carriers and bodies; vehicleBodyVisualClock above reads the same VehicleArmVisualMotion
        // clock.
        return VehicleArmVisualMotion.sample(vehicle, layout, roots, carriers, bodies, partialTicks);
    }

    @Override
    public void vehicleBuildingVisuals(VehicleWorld vlevel) {
        ForeignBuildingVisuals.prepare(vlevel);
    }

    @Override
    public double cockpitMotion(TileEntityCockpit cockpit, boolean screens, float partialTicks) {
        // Cockpits in client worlds, including those inside vehicle worlds, get a per-frame
        // sample; any other cockpit gets CommonProxy's value.
        return clientSide(cockpit.func_145831_w()) ? CockpitVisualMotion.sample(cockpit, screens, partialTicks)
                : super.cockpitMotion(cockpit, screens, partialTicks);
    }

    @Override
    public void gearMotion(MessageGearMotion message) {
        GearMotionClient.receive(message);
    }

    @Override
    public boolean vehicleSnapshotPending(UUID vehicleId) {
        return VehicleClient.snapshotPending(vehicleId);
    }

    @Override
    public void vehiclePacket(VehicleNetwork.Packet packet) {
        VehicleClient.receive(packet);
    }

    @Override
    public void platformMotion(MessagePlatformMotion motion) {
        PlatformRiderVisuals.receive(motion);
    }

    @Override
    public void navigationChanged(BlockPos center) {
        // All three navigation change forms (by center, by center and action, by tile and action)
        // and both image messages below end in NavigationMapRenderer.
        NavigationMapRenderer.changed(center);
    }

    @Override
    public void navigationChanged(BlockPos center, int action) {
        NavigationMapRenderer.changed(center, action);
    }

    @Override
    public void navigationChanged(TileEntity tile, int action) {
        NavigationMapRenderer.changed(tile, action);
    }

    @Override
    public void cruiseTerrain(MessageCruiseTerrain terrain) {
        CruiseSky.receive(terrain);
    }

    @Override
    public void navigationImage(MessageNavigationImage image) {
        NavigationMapRenderer.receive(image);
    }

    @Override
    public void vehicleNavigationImage(MessageVehicleNavigationImage image) {
        NavigationMapRenderer.receive(image);
    }

    /** Particles exist only in client worlds. */
    private static void spawn(Particle particle) {
        // Hands the particle to the running Minecraft client; every caller below checks the world
        // first, so this is only reached for worlds flagged as client.
        Minecraft.func_71410_x().field_71452_i.func_78873_a(particle);
    }

    @Override
    public void spawnThrusterParticle(World world, BlockPos pos, EnumFacing facing, int color, int style, float speed) {
        // A null or non-client world spawns nothing, so server callers get no effect.
        if (world != null && world.field_72995_K)
            spawn(new ParticleThrusterStream(world, pos, facing, color, style, speed));
    }

    @Override
    public void spawnThrusterParticle(World world, double x, double y, double z, EnumFacing facing, int color,
            int style, float speed, float spreadScale) {
        if (world != null && world.field_72995_K)
            spawn(new ParticleThrusterStream(world, x, y, z, facing, color, style, speed, spreadScale));
    }

    /** The facing is the craft's own; the particle turns with the craft about its start point. */
    @Override
    public void spawnRotatedThrusterParticle(World world, double x, double y, double z, EnumFacing facing,
            int color, int style, float speed, float spreadScale, float yaw) {
        // The stream is first built along the craft's own facing, then rotateAround turns it by
        // yaw about the vertical line through x and z before it is spawned.
        if (world == null || !world.field_72995_K) return;
        ParticleThrusterStream particle = new ParticleThrusterStream(world, x, y, z, facing, color, style, speed, spreadScale);
        particle.rotateAround(x, z, yaw);
        spawn(particle);
    }

    @Override
    public void spawnMaxwellExhaust(World world, Vec3d point, Vec3d axis, int width) {
        // Same world check as the thruster streams; point, axis and width go to
        // ParticleMaxwellExhaust unchanged.
        if (world != null && world.field_72995_K) spawn(new ParticleMaxwellExhaust(world, point, axis, width));
    }
}
