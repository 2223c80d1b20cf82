/*
 * Builds the mod's block list and loads the screen catalog. Class loading reads
 * screen_catalog.json into three read-only collections and fails hard if the file is missing or
 * malformed. create() makes every block once and appends each to BLOCKS through add().
 * registerBlocks calls create(), then registers everything in that list and hides disabled blocks
 * from the creative tab. Only some blocks get a named field; the rest are reachable only through
 * BLOCKS.
 */
package com.evmevel.blocks;

import com.evmevel.config.BlockAvailability;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.BlockCouplerSlab;
import com.evmevel.copier.CopyControllerBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.track.TrackRegistry;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.plate.PlateBlock;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.programmer.ProgrammerBlock;
import com.evmevel.segmented.SegmentedDoorBlock;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Every block of the mod. The instances are made when the block registry event fires, in the
 * order below, and BLOCKS keeps that order (ModItems gives each its item in the same order).
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public class ModBlocks {
    /**
     * Filled only by add(), in creation order; nothing removes entries, and create() uses its
     * emptiness as the guard against running twice.
     */
    public static final List<Block> BLOCKS = new ArrayList<>();

    /**
     * Each named field is assigned by create() and stays null until it has run.
     */
    public static Block PILOT_SEAT;
    public static Block VEHICLE_CONTROLLER;
    public static Block AUTOPILOT;
    public static Block WAYPOINT;
    public static Block PROGRAMMABLE_BLOCK;
    public static Block PROGRAMMABLE_STORAGE;
    public static Block PROGRAMMABLE_SLAB;
    public static Block PROGRAMMABLE_STAIRS;
    public static Block PROGRAMMABLE_WALL;
    public static Block PROGRAMMABLE_PORTHOLE_WALL;
    public static Block PROGRAMMABLE_DIAGONAL_WALL;
    public static Block PROGRAMMABLE_DIAGONAL_GLASS;
    /**
     * Typed as its own class, which add()'s generic return allows without a cast.
     */
    public static BlockAnimatedScreenSelector ANIMATED_SCREEN_SELECTOR;
    public static Block PROGRAMMABLE_DIAGONAL_SCREEN;
    public static Block PROGRAMMABLE_CONSOLE;
    public static Block PROGRAMMABLE_HALF_CONSOLE;
    public static Block PROGRAMMABLE_INPUT;
    public static Block PROGRAMMABLE_FULL_INPUT;
    public static Block PROGRAMMABLE_LIGHT;
    public static Block PROGRAMMABLE_LIGHT_SLAB;
    public static Block PROGRAMMABLE_RAMP;
    public static Block PROGRAMMABLE_RAMP_SLAB;
    public static Block CONTROLLED_RAMP;
    public static Block PROGRAMMABLE_CHAIR;
    public static Block PROGRAMMABLE_TRAPDOOR;
    public static Block PROGRAMMABLE_DIAGONAL_TRAPDOOR;
    public static Block PROGRAMMABLE_TRIGGER_BLOCK;

    /** Full display screens a screen block may select, from the bundled screen catalog. */
    public static final Set<String> DISPLAY_SCREEN_IDS;
    /** Legacy screens whose artwork carried a frame. */
    public static final Set<String> DISPLAY_FRAMED_IDS;
    /** Screen choices of the dialog, ordered by label (case ignored, ties in catalog order). */
    public static final List<ScreenOption> SCREEN_OPTIONS;

    /** One selectable screen: its bare and framed artwork ids. */
    public static final class ScreenOption {
        public final String key;
        public final String bareId;
        public final String framedId;
        /**
         * The text SCREEN_OPTIONS is sorted by.
         */
        public final String label;

        public ScreenOption(String key, String bareId, String framedId, String label) {
            this.key = key;
            this.bareId = bareId;
            this.framedId = framedId;
            this.label = label;
        }

        /** Options whose bare and framed ids are equal have no pair. */
        public boolean hasPair() {
            // Example: bare "a" with framed "a" gives false; bare "a" with framed "a_framed" gives
            // true.
            return !bareId.equals(framedId);
        }
    }

    static {
        // LinkedHashSets keep catalog order and silently drop repeated ids.
        Set<String> screens = new LinkedHashSet<>();
        Set<String> framed = new LinkedHashSet<>();
        List<ScreenOption> options = new ArrayList<>();
        InputStream in = ModBlocks.class.getResourceAsStream("/assets/evmevel/data/screen_catalog.json");
        // A throw from the static initializer fails class initialisation, so nothing in ModBlocks
        // is usable without the catalog.
        if (in == null) throw new IllegalStateException("Missing screen catalog");
        // The reader closes the stream whatever happens, and the bytes are decoded as UTF-8.
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = new Gson().fromJson(reader, JsonObject.class);
            // An entry that getAsString cannot read throws here, and the catch below turns that
            // into the same error as any other bad file.
            for (JsonElement e : array(root, "screens")) screens.add(e.getAsString());
            for (JsonElement e : array(root, "framed")) framed.add(e.getAsString());
            for (JsonElement e : array(root, "options")) {
                // Each option needs key, bare, framed and label; a missing one makes get return
                // null, and the following getAsString throws, which is caught below.
                JsonObject o = e.getAsJsonObject();
                options.add(new ScreenOption(o.get("key").getAsString(), o.get("bare").getAsString(),
                        o.get("framed").getAsString(), o.get("label").getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            // Because RuntimeException is caught too, parse errors, missing fields and the
            // IllegalStateExceptions from array() all surface as one IllegalStateException with
            // the original as cause.
            throw new IllegalStateException("Unreadable screen catalog", e);
        }
        // List.sort is stable, which is what keeps catalog order among labels that differ only in
        // case; sorting happens once all options are read.
        options.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.label, b.label));
        // Published read-only; the backing collections are referenced nowhere else.
        DISPLAY_SCREEN_IDS = Collections.unmodifiableSet(screens);
        DISPLAY_FRAMED_IDS = Collections.unmodifiableSet(framed);
        SCREEN_OPTIONS = Collections.unmodifiableList(options);
    }

    private static JsonArray array(JsonObject root, String key) {
        // A null root, which Gson returns for an empty file, and a missing key both throw. A key
        // that holds something other than an array makes getAsJsonArray throw instead, which the
        // loader's catch also wraps.
        JsonArray a = root == null ? null : root.getAsJsonArray(key);
        if (a == null) throw new IllegalStateException("Screen catalog lacks " + key);
        return a;
    }

    private static <T extends Block> T add(T block) {
        // A block must have its registry name set in its constructor before it reaches the list.
        // add() returns the block with its own type so callers can keep the reference.
        if (block.getRegistryName() == null) throw new IllegalStateException("Block without registry name: " + block);
        BLOCKS.add(block);
        return block;
    }

    /** Makes every block once; a second call changes nothing. */
    public static void create() {
        // Because of this check, an early call to create() before the registry event and the later
        // call from registerBlocks share one set of instances.
        if (!BLOCKS.isEmpty()) return;
        // Vehicle controls and seating.
        PILOT_SEAT = add(new BlockPilotSeat());
        VEHICLE_CONTROLLER = add(new BlockVehicleController());
        // One cockpit block per id in CockpitData.IDS, in that collection's iteration order.
        for (String design : com.evmevel.cockpit.CockpitData.IDS) add(new BlockCockpit(design));
        add(new BlockCockpitPart());
        AUTOPILOT = add(new BlockAutopilot(false));
        WAYPOINT = add(new BlockAutopilot(true));
        add(new BlockModuleRack());
        add(new BlockAPU());
        add(new BlockBattery());
        add(new BlockNavigationTable("navigation_table_flat", NavigationLayout.Kind.FLAT));
        add(new BlockNavigationTable("navigation_table_angled", NavigationLayout.Kind.ANGLED));
        PROGRAMMABLE_CHAIR = add(new BlockBridgeChair("programmable_chair"));
        add(new BlockConnectedSeat("connected_seat"));
        // Programmable solids and panels.
        PROGRAMMABLE_BLOCK = add(new BlockProgrammableBlock("programmable_block"));
        PROGRAMMABLE_STORAGE = add(new BlockProgrammableStorage());
        PROGRAMMABLE_SLAB = add(new BlockProgrammableSlab());
        PROGRAMMABLE_STAIRS = add(new BlockProgrammableStairs());
        PROGRAMMABLE_WALL = add(new BlockProgrammableWall("programmable_wall", BlockProgrammableWall.Shape.PLAIN));
        PROGRAMMABLE_PORTHOLE_WALL = add(new BlockProgrammableWall("programmable_porthole_wall",
                BlockProgrammableWall.Shape.PORTHOLE));
        add(new BlockProgrammablePortholeBlock());
        PROGRAMMABLE_DIAGONAL_WALL = add(new BlockProgrammableWall("programmable_diagonal_wall",
                BlockProgrammableWall.Shape.DIAGONAL));
        add(new BlockProgrammableWall("programmable_diagonal_porthole", BlockProgrammableWall.Shape.DIAGONAL_PORTHOLE));
        PROGRAMMABLE_DIAGONAL_GLASS = add(new BlockProgrammableDiagonalGlass());
        add(new BlockProgrammableGlass("programmable_glass"));
        add(new BlockProgrammableCornerWall("programmable_corner_wall", false));
        add(new BlockProgrammableCornerWall("programmable_diagonal_corner_wall", true));
        add(new BlockProgrammableCornerGlass("programmable_corner_glass", false));
        add(new BlockProgrammableCornerGlass("programmable_diagonal_corner_glass", true));
        // Screens, consoles and inputs.
        ANIMATED_SCREEN_SELECTOR = add(new BlockAnimatedScreenSelector());
        PROGRAMMABLE_DIAGONAL_SCREEN = add(new BlockProgrammableDiagonalScreen());
        add(new BlockDiagonalHalfConsole("programmable_diagonal_half_screen"));
        PROGRAMMABLE_CONSOLE = add(new BlockProgrammableConsole());
        PROGRAMMABLE_HALF_CONSOLE = add(new BlockProgrammableHalfConsole());
        add(new BlockDisplayArm());
        add(new BlockDisplaySequenced("sequenced_display"));
        PROGRAMMABLE_FULL_INPUT = add(new BlockProgrammableFullInput());
        PROGRAMMABLE_INPUT = add(new BlockProgrammableInput("programmable_half_input"));
        add(new BlockHexTank());
        // Lights.
        PROGRAMMABLE_LIGHT = add(new BlockProgrammableLight());
        PROGRAMMABLE_LIGHT_SLAB = add(new BlockProgrammableLightSlab());
        add(new BlockProgrammableLightFrame());
        // The inner add runs first, so console_lamp precedes console_lamp_off in BLOCKS, and the
        // off lamp receives the very instance that is registered.
        add(new BlockLampOff("console_lamp_off", add(new BlockLamp("console_lamp"))));
        // One light per PropulsionDefinition value, built by its factory method, in values()
        // order.
        for (com.evmevel.propulsion.PropulsionDefinition engine : com.evmevel.propulsion.PropulsionDefinition.values()) add(BlockPropulsionLight.create(engine));
        // Ramps and turntables.
        PROGRAMMABLE_RAMP = add(new BlockRampController("programmable_ramp"));
        PROGRAMMABLE_RAMP_SLAB = add(new BlockRampControllerSlab());
        CONTROLLED_RAMP = add(new BlockControlledRamp());
        add(new BlockTurntableController());
        add(new BlockTurntableSurface());
        // Doors and trapdoors.
        PROGRAMMABLE_TRAPDOOR = add(new BlockProgrammableTrapdoor("programmable_trapdoor"));
        PROGRAMMABLE_DIAGONAL_TRAPDOOR = add(new BlockProgrammableDiagonalTrapdoor("programmable_diagonal_trapdoor"));
        add(new SegmentedDoorBlock());
        // The large door's plain leaf is the programmable door.
        add(new BlockLargeProgrammableDoor("large_programmable_door", add(new BlockConfigurableSpaceDoor("programmable_door", false, null))));
        // Redstone controls.
        PROGRAMMABLE_TRIGGER_BLOCK = add(new BlockProgrammableTrigger("programmable_trigger_block"));
        add(new BlockWirelessRedstone(true));
        add(new BlockWirelessRedstone(false));
        add(new BlockRockerSwitch("rocker_switch"));
        add(new BlockPushButton("push_button"));
        add(new BlockIndustrialLever("industrial_power_lever"));
        add(new BlockCompactLever());
        add(new BlockTwinPowerLever("small_power_lever", 0));
        add(new BlockTwinPowerLever("large_power_lever", 1));
        add(new BlockSignalControl("thruster_lever", 0, true));
        add(new BlockSignalControl("airliner_throttle", 1, true));
        add(new BlockSignalControl("fighter_throttle", 2, true));
        add(new BlockSignalControl("wall_slider", 0, false));
        add(new BlockTokenSlot("access_card_slot", false));
        add(new BlockTokenSlot("data_chip_slot", true));
        add(new PlateBlock());
        // Canopies: the opening kinds move, the others are fixed glass.
        for (String kind : new String[] {"canopy", "long_canopy"}) add(new BlockCanopy(kind));
        for (String kind : new String[] {"angled_front_1x1", "angled_front_1x2", "regular_canopy_glass",
                "front_canopy_glass", "large_front_canopy_glass", "space_visor_2x1", "space_visor_3x1",
                "space_visor_5x1", "space_visor_5x1_double_height"}) add(new BlockFixedCanopyGlass(kind));
        // Landing gear.
        add(new BlockTelescopicLandingGear("landing_gear"));
        add(new BlockNonWheeledLandingGear("landing_strut", false, false));
        add(new BlockNonWheeledLandingGear("angled_landing_strut", false, true));
        add(new BlockNonWheeledLandingGear("ski_landing_gear", true, false));
        add(new BlockWheel("wheel_small", 0));
        add(new BlockWheel("wheel_medium", 1));
        add(new BlockWheel("wheel_large", 2));
        // GearRegistry and TrackRegistry construct these blocks themselves; here they are only
        // listed, so their registry names must already be set or add() throws.
        add(GearRegistry.LANDING_PLATE);
        add(GearRegistry.LANDING_SKI);
        add(GearRegistry.GEAR_EXTENDER);
        add(GearRegistry.GEAR_SWING_ARM);
        add(GearRegistry.LARGE_GEAR_EXTENDER);
        add(GearRegistry.LARGE_GEAR_SWING_ARM);
        add(GearRegistry.LANDING_WHEEL);
        add(GearRegistry.LARGE_LANDING_WHEEL);
        add(GearRegistry.GEAR_MOUNT);
        add(GearRegistry.LARGE_GEAR_MOUNT);
        for (Block track : TrackRegistry.BLOCKS) add(track);
        // Machines, ports and couplers.
        // Machine cores come from the frame machine catalog; a build without it has none.
        if (ModBlocks.class.getResource("/assets/evmevel/data/frame_machines.json") != null) {
            for (FrameMachineDesign design : FrameMachineDesign.all()) add(new BlockConstructorCore(design));
            add(new BlockConstructorPart());
        }
        add(new BlockChipAppliance("scanner", true));
        add(new BlockChipAppliance("printer", false));
        add(new BlockIndustrialTable());
        add(new BlockDecorativeAppliance("decorative_appliance"));
        // One ship system block per key of ShipSystemMesh.MODELS, in that map's key order.
        for (String system : com.evmevel.shipsystems.ShipSystemMesh.MODELS.keySet()) add(new BlockShipSystem(system));
        add(new BlockMatterInfuser());
        for (Block port : ResourcePorts.BLOCKS) add(port);
        add(new BlockCoupler());
        add(new BlockCouplerSlab());
        add(new CopyControllerBlock());
        add(new ProgrammerBlock());
    }

    /** Blocks of a category disabled in evmevel-blocks.cfg stay registered (worlds keep them) but leave the creative tab, and their items with them. */
    @SubscribeEvent
    public static void registerBlocks(RegistryEvent.Register<Block> event) {
        // If create() has already run, its guard makes this call do nothing, and BLOCKS is then
        // walked in creation order.
        create();
        for (Block block : BLOCKS) {
            if (!BlockAvailability.enabled(block)) block.func_149647_a(null);
            event.getRegistry().register(block);
        }
    }
}
