/*
 * Entry point Forge loads for the mod: it declares the id, receives the side's proxy and runs the
 * load stages. preInit reads block availability, registers tiles, entities and network messages,
 * installs the retired cockpit glass handling and only then hands over to the proxy. init
 * registers the GUI handler before the proxy's init, and serverAboutToStart gives each starting
 * server to RetiredCockpitGlass. Tile ids are prefixed with the mod id and entity ids are numbered
 * within the mod.
 */
package com.evmevel;

import com.evmevel.config.BlockAvailability;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.network.PacketHandler;
import com.evmevel.persistence.RetiredCockpitGlass;
import com.evmevel.plate.PlateTile;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.*;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.vehicle.EntityGroundVehicle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPostInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerAboutToStartEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.registry.EntityRegistry;
import net.minecraftforge.fml.common.registry.GameRegistry;

@Mod(modid = EvmeVel.MODID, name = EvmeVel.NAME, version = EvmeVel.VERSION, acceptedMinecraftVersions = "[1.12.2]")
public class EvmeVel {
    /**
     * MODID prefixes every tile id and entity name and names the logger, so changing it changes
     * the ids saved tiles carry.
     */
    public static final String MODID = "evmevel";
    public static final String NAME = "EvmeVel";
    public static final String VERSION = "1.0";

    @Mod.Instance(MODID)
    public static EvmeVel instance;

    /**
     * Forge fills this field with a ClientProxy on the client and a CommonProxy on a dedicated
     * server, so every proxy call runs that side's version.
     */
    @SidedProxy(clientSide = "com.evmevel.ClientProxy", serverSide = "com.evmevel.CommonProxy")
    public static CommonProxy proxy;

    public static Logger logger = LogManager.getLogger(MODID);

    public static final EvmeVelTab VANDOR_LABS_TAB = new EvmeVelTab();

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Availability is read from the configuration directory before any tile, entity or message
        // is registered.
        BlockAvailability.initialize(event.getModConfigurationDirectory());
        registerTileEntities();
        registerEntities();
        // Both sides register the same list, so every message gets the same discriminator.
        PacketHandler.register();
        RetiredCockpitGlass.install();
        // The proxy runs last, so the client installers see common tiles, entities and messages
        // already registered.
        proxy.preInit(event);
    }

    @Mod.EventHandler
    public void serverAboutToStart(FMLServerAboutToStartEvent event) {
        // Runs on every server start, including each integrated-server session, so
        // RetiredCockpitGlass is given the current server each time.
        RetiredCockpitGlass.begin(event.getServer());
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // The GUI handler is tied to this instance; BlockBridgeChair opens its dialog through
        // EvmeVel.instance with a GuiHandler id.
        NetworkRegistry.INSTANCE.registerGuiHandler(this, new GuiHandler());
        proxy.init(event);
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        // CommonProxy has no post-init step; the blocks' enabled categories are final by now.
        logger.info("{} blocks registered", com.evmevel.blocks.ModBlocks.BLOCKS.size());
    }

    /** The ids are what saved tiles carry as "id"; most equal the registry name of their block. */
    private static void registerTileEntities() {
        // Each name becomes the mod id, a colon and the name through tile(); renaming one leaves
        // saved tiles with the old id matching no registered class.
        tile(TileEntityAnimatedScreenSelector.class, "programmable_viewscreen");
        tile(TileEntityProgrammableStorage.class, "programmable_storage");
        tile(TileEntityDisplayArm.class, "programmable_display_arm");
        tile(TileEntityHexTank.class, "hex_tank");
        tile(TileEntityProgrammableLight.class, "programmable_light");
        tile(TileEntityProgrammableGlass.class, "programmable_glass");
        tile(TileEntityProgrammableTrapdoor.class, "programmable_trapdoor");
        tile(TileEntityProgrammableDiagonalTrapdoor.class, "programmable_diagonal_trapdoor");
        tile(TileEntityProgrammableTrigger.class, "programmable_trigger_block");
        tile(TileEntityRampController.class, "programmable_ramp");
        tile(TileEntityControlledRamp.class, "controlled_ramp");
        tile(TileEntityTurntableController.class, "turntable_controller");
        tile(TileEntityTurntableSurface.class, "turntable_surface");
        tile(TileEntityPilotSeat.class, "pilot_seat");
        tile(TileEntityVehicleController.class, "vehicle_controller");
        tile(TileEntityCockpit.class, "cockpit");
        tile(TileEntityCockpitPart.class, "cockpit_part");
        tile(TileEntityProgrammableChair.class, "programmable_chair");
        tile(TileEntityConnectedSeat.class, "connected_seat");
        tile(TileEntityAutopilot.class, "autopilot");
        tile(TileEntityWaypoint.class, "waypoint");
        tile(TileEntityModuleRack.class, "module_rack");
        tile(TileEntityAPU.class, "apu");
        tile(TileEntityBattery.class, "battery");
        tile(TileEntityNavigationTable.class, "navigation_table");
        tile(TileEntityConstructor.class, "constructor");
        tile(TileEntityConstructorPart.class, "constructor_part");
        tile(TileEntityChipAppliance.class, "chip_appliance");
        tile(TileEntityMatterInfuser.class, "programmable_matter_infuser");
        tile(TileEntityCanopy.class, "canopy");
        tile(TileEntitySpaceDoor.class, "programmable_door");
        tile(TileEntityLargeProgrammableDoor.class, "large_programmable_door");
        tile(TileEntityLandingGear.class, "landing_gear");
        tile(TileEntitySkiLandingGear.class, "ski_landing_gear");
        tile(TileEntityRedstoneChannel.class, "redstone_channel");
        tile(TileEntityRedstoneLight.class, "redstone_light");
        tile(TileEntitySignalControl.class, "signal_control");
        tile(TileEntityTokenSlot.class, "data_chip_slot");
        tile(TileEntityWirelessRedstone.class, "wireless_redstone");
        tile(GearTileEntity.class, "modular_gear");
        tile(TrackTile.class, "track");
        tile(TileCoupler.class, "square_coupler");
        tile(SegmentedDoorTile.class, "segmented_door");
        tile(PlateTile.class, "programmable_pressure_plate");
        tile(ProgrammerTile.class, "data_chip_programmer");
        tile(CopyControllerTile.class, "copy_controller");
        // ResourcePorts registers its own port tiles.
        ResourcePorts.registerTiles();
    }

    /** The entities clients are sent (by the names the port keeps): range in blocks, then every how many ticks moves go out. */
    private void registerEntities() {
        // After the name come the per-mod network id (0, 1, 2, distinct among this mod's
        // entities), the tracking range in blocks, the update interval in ticks and whether
        // velocity is sent; vehicle and turntable update every tick within 192 blocks, the chair
        // anchor every 10 ticks within 128, and only the vehicle sends velocity.
        EntityRegistry.registerModEntity(new ResourceLocation(MODID, "ground_vehicle"), EntityGroundVehicle.class, "ground_vehicle", 0, this, 192, 1, true);
        EntityRegistry.registerModEntity(new ResourceLocation(MODID, "chair_seat"), EntityChairSeat.class, "chair_seat", 1, this, 128, 10, false);
        EntityRegistry.registerModEntity(new ResourceLocation(MODID, "turntable"), EntityTurntable.class, "turntable", 2, this, 192, 1, false);
    }

    private static void tile(Class<? extends TileEntity> type, String id) {
        // Example: tile(TileEntityHexTank.class, "hex_tank") registers the id "evmevel:hex_tank".
        GameRegistry.registerTileEntity(type, MODID + ":" + id);
    }
}
