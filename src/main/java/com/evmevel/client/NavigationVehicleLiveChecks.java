/*
 * Drives a two-phase in-game check of a navigation table and screen carried on a vehicle, advanced
 * one client tick at a time by tick. The write phase builds a fixture on the server, captures it
 * as a craft and checks the carried views, pan and follow, wire formats, piloted flight and
 * altitude-driven source range, then saves a marker. The read phase starts from that save, reloads
 * the marker and craft, checks retained coverage, parks the craft, strips its observers,
 * recaptures it and inspects the client's missing-observer image. Server work goes through server,
 * which blocks until it finishes, while asynchronous assemble and park callbacks report back
 * through volatile static fields.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockConstructorPart;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationModuleData;
import com.evmevel.navigation.NavigationRange;
import com.evmevel.navigation.NavigationService;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.navigation.NavigationVehicle;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.NavigationVehicleTestBridge;
import com.evmevel.vehicle.NavigationVehicleTestData;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * All state is static and shared between ticks and phases, so a single stage machine runs through
 * it in one order per process.
 */
final class NavigationVehicleLiveChecks {
    /**
     * Every fixture position is an offset from BASE, and the read phase parks the craft at
     * BASE.func_177965_g(16), so both phases rely on this one anchor.
     */
    private static final BlockPos BASE = new BlockPos(1000, 62, 1000);
    private static final BlockPos CONTROL = BASE.func_177981_b(2);
    private static final BlockPos TABLE = BASE.func_177982_a(1, 2, 1);
    private static final BlockPos SCREEN = BASE.func_177982_a(4, 2, 1);
    private static final BlockPos DISH = BASE.func_177982_a(0, 2, 4);
    private static final BlockPos ARRAY = BASE.func_177982_a(4, 2, 4);

    /**
     * stage selects the branch of tick, ticks counts ticks since that stage began and is reset on
     * each transition, and checks counts every need call for the final report.
     */
    private static int stage, ticks, checks;
    /**
     * Baselines taken in the assemble callback at capture time; stage 3 compares the flown craft
     * against them.
     */
    private static int initialRadius, initialAreas;
    private static double initialY, initialZ;
    /**
     * Volatile because the assemble callback writes it outside the client tick that polls it;
     * withoutObservers sets it back to null until the recaptured craft arrives.
     */
    private static volatile EntityGroundVehicle craft;
    /**
     * Set by the error callbacks of assemble and park; the next tick rethrows it, wrapped.
     */
    private static volatile Exception failure;
    /**
     * Set only by the park success callback; stage 21 waits for it.
     */
    private static volatile boolean parked;
    /**
     * Positions relative to the scan origin, used to find tiles inside craft.view; save persists
     * them, load restores them and withoutObservers re-bases the table and screen ones after
     * recapture.
     */
    private static BlockPos tableLocal, screenLocal, dishLocal, arrayLocal;

    private static boolean reading() {
        // Any property value other than "read", including an absent property, runs the write
        // phase.
        return "read".equals(System.getProperty("evmevel.navigationVehiclePhase", "write"));
    }

    private static void need(boolean ok, String why) {
        // The counter rises before the test, so a failing check is counted too; the message
        // carries the current stage to locate the failure.
        checks++;
        if (!ok) throw new IllegalStateException("navigation-vehicle stage=" + stage + ": " + why);
    }

    private static EntityPlayerMP actor(Minecraft mc) {
        // Takes the first player in the server's list, so the fixture needs a world with its
        // player already joined.
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static WorldServer world(Minecraft mc) {
        return actor(mc).func_71121_q();
    }

    private static void server(Minecraft mc, Runnable action) throws Exception {
        // Waiting on the returned future keeps the client tick blocked until the server-side
        // action finishes, and an exception thrown there surfaces here instead of being lost.
        mc.func_71401_C().func_152344_a(action).get();
    }

    private static TileEntityConstructor source(BlockPos at) {
        // Looks tiles up in the craft's own view by local position, so these helpers only work
        // while craft is set and its structure holds the expected tile there.
        return (TileEntityConstructor) craft.view.func_175625_s(at);
    }

    private static TileEntityNavigationTable table() {
        return (TileEntityNavigationTable) craft.view.func_175625_s(tableLocal);
    }

    private static TileEntityAnimatedScreenSelector screen() {
        return (TileEntityAnimatedScreenSelector) craft.view.func_175625_s(screenLocal);
    }

    private static ItemStack module() {
        return table().moduleStack();
    }

    /**
     * Builds a multiblock source with its core at at, fills the width by height by depth box with
     * frame blocks or air as CoreLayout.frame decides, then assembles it and tunes its transmitter
     * to channel 42, the channel the table and screen also use.
     */
    private static void formed(WorldServer world, BlockPos at, String id, int width, int height, int depth) {
        BlockConstructorCore core = (BlockConstructorCore) Block.func_149684_b("evmevel:" + id + "_core");
        world.func_180501_a(at, core.func_176223_P(), 2);
        CoreLayout layout = new CoreLayout(width, height, depth, 2, 0, 0);
        net.minecraft.block.Block matter = Block.func_149684_b("evmevel:programmable_block");
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++) {
            // The origin cell already holds the core, so the box loop must not overwrite it.
            if (x == 0 && y == 0 && z == 0) continue;
            world.func_180501_a(at.func_177982_a(x, y, z),
                layout.frame(x, y, z) ? matter.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
        }
        TileEntityConstructor tile = (TileEntityConstructor) world.func_175625_s(at);
        // assemble must succeed here; its problem text is appended so a malformed frame reports
        // why.
        need(tile.assemble(), "formed source " + id + " " + tile.assemblyProblem());
        TransmitterSlots.configure(tile, ChannelList.of(42), 32, false);
    }

    private static void chargeObserver(TileEntityConstructor observer) {
        // Feeds the observer through the tile at its power port position, looked up in the
        // observer's own world.
        BlockPos inlet = observer.observerPowerPort();
        net.minecraft.tileentity.TileEntity port = observer.func_145831_w().func_175625_s(inlet);
        net.minecraftforge.energy.IEnergyStorage input = port == null ? null : port.getCapability(
            net.minecraftforge.energy.CapabilityEnergy.ENERGY, EnumFacing.DOWN);
        // With simulate set to false the energy is committed, and all 20 units must be accepted,
        // not part of them.
        need(input != null && input.receiveEnergy(20, false) == 20,
            "stationary onboard observer can be charged through its center Power Port before capture at " + inlet);
    }

    /**
     * Builds the whole write-phase fixture on the server thread and starts asynchronous capture;
     * the craft exists only once the assemble callback has run.
     */
    private static void setup(Minecraft mc) {
        EntityPlayerMP p = actor(mc);
        WorldServer w = p.func_71121_q();
        p.func_184210_p();
        p.func_71033_a(net.minecraft.world.GameType.CREATIVE);
        p.field_71075_bZ.field_75101_c = true;
        p.field_71075_bZ.field_75100_b = true;
        p.func_71016_p();
        // Clears a box 17 wide, 11 high and 19 deep (offsets -4..12, 0..10, -4..14) so leftovers
        // of an earlier run cannot join the scan.
        for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-4, 0, -4), BASE.func_177982_a(12, 10, 14))) w.func_175698_g(at);
        // A floor layer one below BASE spanning offsets -4..36 on both axes, 41 by 41 blocks, wide
        // enough to include the parking spot 16 blocks over.
        for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-4, -1, -4), BASE.func_177982_a(36, -1, 36)))
            w.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
        Block gear = null;
        // Takes the first registered telescopic gear that is not the non-wheeled kind, so registry
        // order decides which block is used.
        for (Block block : Block.field_149771_c)
            if (block instanceof BlockTelescopicLandingGear && !(block instanceof BlockNonWheeledLandingGear)) { gear = block; break; }
        need(gear != null, "landing gear exists");
        // Three gear blocks under the deck corners, each configured with all four values zero.
        for (BlockPos at : new BlockPos[]{BASE, BASE.func_177965_g(6), BASE.func_177970_e(8)}) {
            w.func_180501_a(at, gear.func_176223_P(), 2);
            ((TileEntityLandingGear) w.func_175625_s(at)).configure(0, 0, 0, 0);
        }
        // A 7 by 9 deck, 63 blocks, one layer above BASE.
        for (int x = 0; x < 7; x++) for (int z = 0; z < 9; z++) {
            w.func_180501_a(BASE.func_177982_a(x, 1, z), Blocks.field_150339_S.func_176223_P(), 2);
        }
        Block lift = Block.func_149684_b("evmevel:antigravity_plate");
        need(lift instanceof BlockPropulsionLight, "lift family");
        // Three lift plates facing down along the deck's far row at x offsets 1, 3 and 5.
        for (int x : new int[]{1, 3, 5})
            w.func_180501_a(BASE.func_177982_a(x, 1, 7),
                lift.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, EnumFacing.DOWN), 2);
        w.func_180501_a(BASE.func_177982_a(6, 2, 2), Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), 2);
        w.func_180501_a(CONTROL, ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
        ((TileEntityVehicleController) w.func_175625_s(CONTROL)).initializeControls();
        BlockPos seat = BASE.func_177982_a(2, 2, 2);
        w.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
        // Runs the seat's placement hook as if this player had placed it.
        ModBlocks.PILOT_SEAT.func_180633_a(w, seat, w.func_180495_p(seat), p, new ItemStack(ModBlocks.PILOT_SEAT));

        Block nav = Block.func_149684_b("evmevel:navigation_table_flat");
        w.func_180501_a(TABLE, nav.func_176223_P(), 2);
        w.func_180501_a(TABLE.func_177974_f(), nav.func_176223_P(), 2);
        // Rebuilds the two-block table assembly, and from here on reader() is the tile that holds
        // the module and channels.
        NavigationAssemblies.rebuild(w, TABLE);
        TileEntityNavigationTable table = ((TileEntityNavigationTable) w.func_175625_s(TABLE)).reader();
        table.setRedstoneChannels(ChannelList.of(42));
        table.moduleStorage().installModule(new ItemStack(ModItems.NAVIGATION_DATA_MODULE));
        w.func_180501_a(SCREEN, Block.func_149684_b("evmevel:programmable_half_console").func_176223_P(), 2);
        TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) w.func_175625_s(SCREEN);
        screen.setSurfaceTexture(1, -5);
        screen.setRedstoneChannels(ChannelList.of(42));

        // The dish core spans 4x4x4, 64 cells, and the antenna 2x4x2, 16 cells.
        formed(w, DISH, "standalone_dish", 4, 4, 4);
        formed(w, ARRAY, "standalone_antenna", 2, 4, 2);
        // Deferred tile loads are flushed before the observers are looked up and charged, so the
        // tiles exist when chargeObserver reaches them.
        com.evmevel.tiles.DeferredTileLoad.flush(w);
        for (BlockPos at : new BlockPos[]{DISH, ARRAY}) {
            TileEntityConstructor observer = (TileEntityConstructor) w.func_175625_s(at);
            chargeObserver(observer);
        }
        // Coverage is recorded while the sources stand still, so the table keeps it after capture
        // even though onboard sources then supply no live scans.
        need(NavigationService.recordSources(table), "initial full linked-source coverage");
        need(NavigationSources.radius((TileEntityConstructor) w.func_175625_s(DISH)) == 1000
            && NavigationSources.radius((TileEntityConstructor) w.func_175625_s(ARRAY)) == 250, "native Y64 endpoints");

        VehicleScan scan = new VehicleScan(w, CONTROL);
        // step returns true once scanning ends; at most 1000 rounds of 256 units are run, and a
        // null result afterwards means it failed or ran out.
        for (int steps = 0; !scan.step(256) && steps < 1_000; steps++) {
        }
        need(scan.result != null, "actual assembled source scan: " + scan.error);
        VehicleStructure structure = scan.result;
        BlockPos origin = scan.origin;
        // The table position comes from the reader tile, not from TABLE, because the rebuilt
        // assembly decides which block reads.
        tableLocal = table.func_174877_v().func_177973_b(origin);
        screenLocal = SCREEN.func_177973_b(origin);
        dishLocal = DISH.func_177973_b(origin);
        arrayLocal = ARRAY.func_177973_b(origin);
        VehicleWorld scanView = new VehicleWorld(w, structure);
        int parts = 0;
        // Counts part cells at or above the dish core's height that the dish core owns; with 64
        // cells in the 4x4x4 frame and the core itself not a part, a complete capture yields 63.
        for (VehicleStructure.Cell cell : structure.cells) {
            if (cell.state.func_177230_c() instanceof BlockConstructorPart
                && new BlockPos(cell.pos).func_177973_b(dishLocal).func_177956_o() >= 0) {
                TileEntityConstructorPart part = (TileEntityConstructorPart) scanView.func_175625_s(cell.pos);
                if (part != null && part.owner().equals(dishLocal)) parts++;
            }
        }
        need(parts == 63, "enlarged Dish capture keeps all64 owned cells: " + parts);
        // Moves the player next to the controller before assembly, which later boards the player
        // into the seat.
        p.func_70634_a(CONTROL.func_177958_n() + 0.5, CONTROL.func_177956_o(), CONTROL.func_177952_p() - 2.0);
        // Capture is asynchronous: the first callback runs once the craft exists and records the
        // baselines, and the second stores any error for tick to rethrow.
        NavigationVehicleTestBridge.assemble(w, structure, origin, p, c -> {
            craft = c;
            // Hover is enabled at once so the craft holds its height while the later stages wait.
            need(c.setHover(true), "actual captured craft can Hover");
            initialY = c.field_70163_u;
            initialZ = c.field_70161_v;
            initialRadius = NavigationSources.radius(source(arrayLocal));
            initialAreas = NavigationModuleData.count(module());
            need(c.board(p, c.structure.seat), "board actual pilot seat");
            VehicleNetwork.state(c);
        }, e -> failure = e);
    }

    /**
     * Advances one stage per call and returns true only when a phase has passed; the write phase
     * runs stages 0 to 4 and the read phase stages 0 and 20 to 23.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // ticks is reset at each transition, so this limit of 1600 applies to each stage
        // separately.
        if (++ticks > 1_600)
            throw new IllegalStateException("navigation vehicle timeout stage=" + stage + " reading=" + reading()
                + " craft=" + (craft == null ? "none" : craft.func_110124_au()) + " failure=" + failure);
        if (failure != null) throw new IllegalStateException("navigation vehicle transfer", failure);
        // Stage 0 picks the phase, runs its server-side start, and resets ticks so later waits
        // count from there.
        if (stage == 0) {
            if (reading()) {
                server(mc, () -> load(mc));
                stage = 20;
            } else {
                server(mc, () -> setup(mc));
                stage = 1;
            }
            ticks = 0;
            return false;
        }
        if (stage == 1) {
            // Waits for the callback to publish the craft, 30 ticks to pass and the craft to be
            // live before any check runs.
            if (craft == null || ticks < 30 || !NavigationVehicle.live(craft)) return false;
            server(mc, () -> {
                need(NavigationVehicle.hasObserver(craft), "onboard formed sources active live=" + NavigationVehicle.live(craft)
                    + " transfer=" + craft.transferInProgress + " blocked=" + craft.ownershipBlocked
                    + " dish=" + source(dishLocal) + " core=" + source(dishLocal).core()
                    + " formed=" + source(dishLocal).formed() + " state=" + craft.view.func_180495_p(dishLocal)
                    + " data=" + source(dishLocal).func_189515_b(new net.minecraft.nbt.NBTTagCompound()));
                need(NavigationSources.radius(source(arrayLocal)) == 250, "captured local coordinates retain physical Y64");
                // The table must still hold the coverage recorded before capture, while the
                // screen, which only shows live scans, must show none because the onboard sources
                // are unpowered.
                need(!NavigationService.coverage(table()).isEmpty() && NavigationService.coverage(screen()).isEmpty(),
                    "table retains recorded coverage and unpowered onboard sources supply no live scans");
                NavigationService.View a = NavigationService.view(table());
                NavigationService.View b = NavigationService.view(screen());
                Vec3d center = NavigationVehicle.center(craft);
                // Views are centred on the rounded vehicle centre, which is a world position and
                // differs from the local table coordinates.
                need(a.x == Math.round(center.field_72450_a) && b.x == Math.round(center.field_72450_a)
                    && a.z == Math.round(center.field_72449_c), "both views center on vehicle, not local coordinates");
                // The checks below read the View objects fetched above, so they rely on action
                // updating those same instances in place.
                int cx = a.x;
                // Action 2 on the table must move x off centre and clear follow; the same action
                // on the screen must leave it centred and following, and action 8 on the table
                // restores follow at the old centre.
                NavigationService.action(actor(mc), table(), 0, 2);
                need(!a.follow && a.x != cx, "carried table pan releases follow");
                int pan = a.x;
                // A fresh view call must not snap the pan back to the vehicle centre.
                need(NavigationService.view(table()).x == pan, "manual pan survives carried view refresh");
                NavigationService.action(actor(mc), screen(), 1, 2);
                need(b.follow && b.x == cx, "Screen remains centered when pan is pressed");
                NavigationService.action(actor(mc), table(), 0, 8);
                need(a.follow && a.x == cx, "carried crosshair button resumes follow");
                dimensionIsolation(mc);
                protocol(craft);
            });
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            EntityGroundVehicle client = client(mc);
            // The client copy of the craft may lag; stage 2 waits until its view holds the carried
            // table.
            if (client == null || client.view == null || !(client.view.func_175625_s(tableLocal) instanceof TileEntityNavigationTable)) return false;
            // Binding registers both carried tiles with the renderer so their images are
            // requested; the next line then waits 60 ticks and for a reply to each.
            NavigationMapRenderer.bind(client.view.func_175625_s(tableLocal), 0, 1.0D);
            NavigationMapRenderer.bind(client.view.func_175625_s(screenLocal), 1, 1.0D);
            if (ticks < 60 || !ready(client, tableLocal) || !ready(client, screenLocal)) return false;
            Object screenEntry = entry(client, screenLocal);
            // The reply data is read by reflection from the renderer's private entry; for the
            // screen it must report noPower and not follow.
            Field dataField = screenEntry.getClass().getDeclaredField("data");
            dataField.setAccessible(true);
            need(((com.evmevel.network.MessageNavigationImage) dataField.get(screenEntry)).noPower
                && !flag(client, screenLocal, "vehicleFollow"),
                "real Screen reply describes unpowered onboard sources");
            // Holds two key bindings down so the pilot's input moves the craft; stage 3 releases
            // them after 120 ticks.
            KeyBinding.func_74510_a(mc.field_71474_y.field_74314_A.func_151463_i(), true);
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), true);
            stage = 3;
            ticks = 0;
            return false;
        }
        if (stage == 3) {
            if (ticks < 120) return false;
            KeyBinding.func_74510_a(mc.field_71474_y.field_74314_A.func_151463_i(), false);
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
            server(mc, () -> {
                // Flight must have raised the craft more than 5 blocks and moved it more than 3
                // along z from the capture baseline.
                need(craft.field_70163_u > initialY + 5.0, "real pilot flight raises craft");
                need(Math.abs(craft.field_70161_v - initialZ) > 3.0, "real pilot controls move craft along route");
                need(NavigationSources.radius(source(arrayLocal)) > initialRadius, "physical airborne source gains radius");
                // Takes the largest recorded area radius; it must still be exactly 1000, so an
                // unpowered climb adds no coverage.
                int recorded = 0;
                for (NavigationSources.Area area : NavigationModuleData.areas(module(), 0))
                    recorded = Math.max(recorded, area.radius);
                need(recorded == 1_000, "unpowered flight does not extend previously recorded coverage: " + recorded);
                // Stops the craft and pins it at height 126 with a matching hover target, so the
                // sweep below sets the height directly.
                craft.stopForParking();
                craft.func_70107_b(craft.field_70165_t, 126.0, craft.field_70161_v);
                craft.hoverTarget = 126.0;
                for (int i = 0; i < 100; i++) {
                    // y1 runs from 64.0 to 127.36 in steps of 0.64; the craft is placed at y1 - 2
                    // and the array's radius must equal the range for height y1, two blocks above
                    // the craft, e.g. i = 50 gives y1 = 96.0 and a craft at 94.0.
                    double y1 = 64.0 + i * 0.64;
                    craft.func_70107_b(craft.field_70165_t, y1 - 2.0, craft.field_70161_v);
                    need(NavigationSources.radius(source(arrayLocal)) == NavigationRange.radius(500, y1, 1.0), "continuous physical altitude range " + y1);
                }
                craft.func_70107_b(craft.field_70165_t, 126.0, craft.field_70161_v);
                craft.hoverTarget = 126.0;
                // Back at 126 the dish sits at physical 128, and its larger frame must earn the
                // 4/3 size factor at base 2000.
                need(NavigationSources.radius(source(dishLocal)) == NavigationRange.radius(2_000, 128.0, 4.0D / 3.0D),
                    "enlarged source reaches size bonus at physical Y128");
                // Records coverage again at this height, then persists the signal state, so the
                // saved module carries it into the read phase.
                NavigationService.recordSources(table());
                craft.signals.persist();
            });
            stage = 4;
            ticks = 0;
            return false;
        }
        if (stage == 4) {
            if (ticks < 60) return false;
            server(mc, () -> {
                // After 60 more ticks the screen's server view must still follow the moved craft.
                NavigationService.View v = NavigationService.view(screen());
                Vec3d center = NavigationVehicle.center(craft);
                need(v.x == Math.round(center.field_72450_a) && v.z == Math.round(center.field_72449_c), "moving server view remains centered");
                int chunks = world(mc).func_72863_F().func_73152_e();
                // Sixteen colour samples are taken at x 16,000,000 to 16,000,015; the value read
                // before and after must match, so sampling there must not change the chunk
                // provider's count.
                for (int x1 = 0; x1 < 16; x1++) NavigationService.color(world(mc), 16_000_000 + x1, 16_000_000, true);
                need(world(mc).func_72863_F().func_73152_e() == chunks, "vehicle terrain sampling does not request chunks");
                // Saving runs on the server thread before the pass line, so the read phase finds
                // the marker.
                save(mc);
            });
            System.out.println("[evmevel] navigation-vehicle-write PASS checks=" + checks
                + " async capture largeSource physicalrange pilotflight mapRPC crosshair route save");
            return true;
        }
        if (stage == 20) {
            // In the read phase craft comes from load; the stage waits for it and 30 more ticks.
            if (craft == null || ticks < 30) return false;
            server(mc, () -> {
                verifySaved(mc);
                // The player is dismounted and the craft stopped, moved 16 blocks along x,
                // unhovered, yaw zeroed and hover target set to its current height before parking.
                actor(mc).func_184210_p();
                craft.stopForParking();
                craft.func_70107_b(BASE.func_177958_n() + 16, BASE.func_177956_o(), BASE.func_177952_p());
                craft.hover = false;
                craft.field_70177_z = 0.0F;
                craft.hoverTarget = craft.field_70163_u;
                NavigationVehicleTestBridge.park(world(mc), craft, BASE.func_177965_g(16), actor(mc),
                    () -> parked = true, e -> failure = e);
            });
            stage = 21;
            ticks = 0;
            return false;
        }
        if (stage == 21) {
            // Waits for the park callback and 20 more ticks.
            if (!parked || ticks < 20) return false;
            server(mc, () -> {
                // After parking, the table is a world tile at the parking origin plus the same
                // local offset.
                TileEntityNavigationTable nativeTable = (TileEntityNavigationTable) world(mc).func_175625_s(
                    BASE.func_177965_g(16).func_177971_a(tableLocal));
                need(nativeTable != null && nativeTable.formed() && NavigationModuleData.bound(nativeTable.moduleStack()),
                    "cold parked native table retains module owner");
                NavigationVehicleTestData marker = data(world(mc));
                // The saved module from the marker is the reference for coverage.
                ItemStack saved = new ItemStack(marker.data.func_74775_l("Module"));
                for (NavigationSources.Area area : NavigationModuleData.areas(saved, 0)) {
                    boolean covered = false;
                    // An old area counts as covered when it lies inside a current one: centre
                    // distance plus old radius must not exceed the current radius, e.g. radius 250
                    // at 600 from a radius-1000 centre gives 850, covered.
                    for (NavigationSources.Area now : NavigationModuleData.areas(nativeTable.moduleStack(), 0))
                        if (now.radius >= area.radius && Math.hypot((double) now.x - area.x, (double) now.z - area.z) + area.radius <= now.radius)
                            covered = true;
                    need(covered, "parking preserves recorded geographic coverage");
                }
                // The dish core block must be restored in the world at its local offset from the
                // parking origin.
                need(world(mc).func_180495_p(BASE.func_177965_g(16).func_177971_a(dishLocal)).func_177230_c()
                    instanceof BlockConstructorCore, "enlarged Dish restores native Core");
            });
            // Recapture is a separate server call, and it clears craft, so stage 22 waits for the
            // new one.
            server(mc, () -> withoutObservers(mc));
            stage = 22;
            ticks = 0;
            return false;
        }
        if (stage == 22) {
            if (craft == null || !NavigationVehicle.live(craft) || ticks < 30) return false;
            // The recaptured craft lacks both source cores and parts, so it must report no
            // observer.
            server(mc, () -> need(!NavigationVehicle.hasObserver(craft), "actual recaptured craft has no observers"));
            stage = 23;
            ticks = 0;
            return false;
        }
        if (stage == 23) {
            EntityGroundVehicle client = client(mc);
            if (client == null || client.view == null || !(client.view.func_175625_s(screenLocal) instanceof TileEntityAnimatedScreenSelector)) return false;
            NavigationMapRenderer.bind(client.view.func_175625_s(screenLocal), 1, 1.0D);
            // Waits for a reply for the screen and 30 ticks after binding.
            if (!ready(client, screenLocal) || ticks < 30) return false;
            // Even with saved coverage in the table's module, the screen reply must flag the
            // missing vehicle observers and not follow.
            need(flag(client, screenLocal, "vehicleMissing") && !flag(client, screenLocal, "vehicleFollow"),
                "actual missing-observer reply shows haiku even with saved module coverage");
            Object e = entry(client, screenLocal);
            Field uiField = e.getClass().getDeclaredField("ui");
            uiField.setAccessible(true);
            // The uploaded texture pixels form a row-major array 384 wide.
            int[] pixels = ((net.minecraft.client.renderer.texture.DynamicTexture) uiField.get(e)).func_110565_c();
            // Count text-coloured pixels in the band where the haiku lines are drawn.
            int glyphs = 0;
            // Rows 64 to 114, 51 rows, across all 384 columns are scanned, index y * 384 + x, e.g.
            // y = 64, x = 0 is 24576; the alpha byte is masked off before comparing.
            for (int y = 64; y < 115; y++) for (int x = 0; x < 384; x++) if ((pixels[y * 384 + x] & 0xFFFFFF) == 0xCCE7EE) glyphs++;
            need(glyphs > 100, "three-line missing-parts haiku uploads visible glyphs: " + glyphs);
            System.out.println("[evmevel] navigation-vehicle-read PASS checks=" + checks
                + " actual cold private-module/source load async native parking route retention missing-haiku");
            return true;
        }
        return false;
    }

    /**
     * Registers the craft under dimension -1 in the vehicle registry, reached by reflection, then
     * checks that a source lookup in that dimension finds nothing and drops the stale entry
     * itself.
     */
    private static void dimensionIsolation(Minecraft mc) {
        try {
            WorldServer other = mc.func_71401_C().func_71218_a(-1);
            need(other != null, "second dimension available for source isolation");
            // Register the craft under a foreign dimension to check that source lookups drop the stale entry.
            java.lang.reflect.Field registry = NavigationVehicle.class.getDeclaredField("VEHICLES");
            registry.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<World, Set<EntityGroundVehicle>> worlds =
                (Map<World, Set<EntityGroundVehicle>>) registry.get(null);
            // computeIfAbsent creates an identity-keyed set when dimension -1 has none yet,
            // matching how the check reads membership by reference.
            Set<EntityGroundVehicle> stale = worlds.computeIfAbsent(other,
                w -> Collections.newSetFromMap(new IdentityHashMap<>()));
            stale.add(craft);
            try {
                // Converts the table's local position to a physical position so the lookup queries
                // where the carried table would be.
                Vec3d physical = NavigationVehicle.point(craft.view, new Vec3d(tableLocal), tableLocal);
                need(NavigationSources.matching(other, new BlockPos(physical), ChannelList.of(42)).isEmpty(),
                    "stale carried source registration cannot cross dimensions");
                need(!stale.contains(craft), "stale dimension registration removed");
            } finally {
                // The craft is removed again even when a check throws, so the registry is not left
                // with the foreign entry.
                stale.remove(craft);
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Renders the carried table image twice, with the follow flag of its renderer entry set and
     * then cleared, and counts near-white pixels that differ; the flag is set back to true
     * afterwards even on failure.
     */
    private static void renderFollow(Minecraft mc, EntityGroundVehicle client, File output) throws Exception {
        TileEntityNavigationTable tile = (TileEntityNavigationTable) client.view.func_175625_s(tableLocal);
        Object e = entry(client, tableLocal);
        Field follow = e.getClass().getDeclaredField("vehicleFollow");
        follow.setAccessible(true);
        Method render = NavigationEnhancementChecks.class.getDeclaredMethod(
            "render", Minecraft.class, TileEntityNavigationTable.class);
        render.setAccessible(true);
        BufferedImage with = (BufferedImage) render.invoke(null, mc, tile);
        BufferedImage without;
        try {
            follow.setBoolean(e, false);
            without = (BufferedImage) render.invoke(null, mc, tile);
        } finally {
            follow.setBoolean(e, true);
        }
        int white = 0;
        int vertical = 0;
        for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++) {
            int a = with.getRGB(x, y) & 0xFFFFFF;
            int b = without.getRGB(x, y) & 0xFFFFFF;
            // A pixel counts when it differs between the renders and every channel exceeds 180,
            // e.g. 0xE0E0E0 has 224 in each channel and counts.
            if (a != b && (a >> 16) > 180 && ((a >> 8) & 0xFF) > 180 && (a & 0xFF) > 180) {
                white++;
                // Columns 254 to 258, five around the centre column 256 of the 512-wide image,
                // hold the vertical axis.
                if (x >= 254 && x <= 258) vertical++;
            }
        }
        need(white > 40 && vertical > 40, "actual carried raster renders both crosshair axes without Navigation Chip: "
            + white + " vertical=" + vertical);
        ImageIO.write(with, "png", new File(output, "navigation_vehicle_crosshair.png"));
    }

    /**
     * Removes every core cell and then every part cell of the parked structure from the world,
     * rescans from the controller and reassembles the craft without any observer.
     */
    private static void withoutObservers(Minecraft mc) {
        WorldServer w = world(mc);
        EntityPlayerMP p = actor(mc);
        BlockPos origin = BASE.func_177965_g(16);
        VehicleStructure previous = craft.structure;
        for (VehicleStructure.Cell cell : previous.cells)
            if (cell.state.func_177230_c() instanceof BlockConstructorCore) w.func_175698_g(origin.func_177971_a(cell.pos));
        for (VehicleStructure.Cell cell : previous.cells)
            if (cell.state.func_177230_c() instanceof BlockConstructorPart) w.func_175698_g(origin.func_177971_a(cell.pos));
        // The controller sits at the same offset from the parking origin as CONTROL does from
        // BASE.
        VehicleScan scan = new VehicleScan(w, origin.func_177971_a(CONTROL.func_177973_b(BASE)));
        for (int i = 0; !scan.step(256) && i < 1_000; i++) {
        }
        need(scan.result != null, "recapture without observers: " + scan.error);
        BlockPos tableWorld = origin.func_177971_a(tableLocal);
        BlockPos screenWorld = origin.func_177971_a(screenLocal);
        // The new scan origin can differ from the old one, so the table and screen offsets are
        // re-based through their world positions.
        tableLocal = tableWorld.func_177973_b(scan.origin);
        screenLocal = screenWorld.func_177973_b(scan.origin);
        // Cleared so stage 22 waits until the assemble callback publishes the new craft.
        craft = null;
        NavigationVehicleTestBridge.assemble(w, scan.result, scan.origin, p, c -> {
            craft = c;
            need(c.board(p, c.structure.seat), "board unequipped craft");
            VehicleNetwork.state(c);
        }, e -> failure = e);
    }

    /**
     * The marker is looked up by the same name save registers it under.
     */
    private static NavigationVehicleTestData data(WorldServer world) {
        return (NavigationVehicleTestData) world.func_72943_a(NavigationVehicleTestData.class,
            "evmevel_navigation_vehicle_fixture");
    }

    /**
     * Stores the craft UUID, the four local positions as longs and the module's NBT in a marker,
     * registers it with the world, and saves the world so the read phase finds them.
     */
    private static void save(Minecraft mc) {
        NavigationVehicleTestData marker = new NavigationVehicleTestData();
        marker.data.func_186854_a("Craft", craft.func_110124_au());
        marker.data.func_74772_a("Table", tableLocal.func_177986_g());
        marker.data.func_74772_a("Screen", screenLocal.func_177986_g());
        marker.data.func_74772_a("Dish", dishLocal.func_177986_g());
        marker.data.func_74772_a("Array", arrayLocal.func_177986_g());
        marker.data.func_74782_a("Module", module().func_77955_b(new net.minecraft.nbt.NBTTagCompound()));
        world(mc).func_72823_a("evmevel_navigation_vehicle_fixture", marker);
        marker.func_76185_a();
        try {
            world(mc).func_73044_a(true, null);
        } catch (net.minecraft.world.MinecraftException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Restores the local positions from the marker and finds the craft by its saved UUID; if that
     * entity is absent or another type craft stays unset and the check fails.
     */
    private static void load(Minecraft mc) {
        NavigationVehicleTestData marker = data(world(mc));
        need(marker != null, "cold fixture marker loaded");
        tableLocal = BlockPos.func_177969_a(marker.data.func_74763_f("Table"));
        screenLocal = BlockPos.func_177969_a(marker.data.func_74763_f("Screen"));
        dishLocal = BlockPos.func_177969_a(marker.data.func_74763_f("Dish"));
        arrayLocal = BlockPos.func_177969_a(marker.data.func_74763_f("Array"));
        Entity raw = world(mc).func_175733_a(marker.data.func_186857_a("Craft"));
        if (raw instanceof EntityGroundVehicle) craft = (EntityGroundVehicle) raw;
        need(craft != null, "saved vehicle entity loaded with player chunks");
    }

    /**
     * The loaded craft must be live with an observer, its module bound to the same dimension as
     * the saved copy, and every saved area contained in a current one by the same test stage 21
     * uses.
     */
    private static void verifySaved(Minecraft mc) {
        need(NavigationVehicle.live(craft) && NavigationVehicle.hasObserver(craft), "cold source/view available");
        ItemStack expected = new ItemStack(data(world(mc)).data.func_74775_l("Module"));
        need(NavigationModuleData.bound(module())
            && NavigationModuleData.dimension(module()) == NavigationModuleData.dimension(expected),
            "cold module dimension preserved");
        for (NavigationSources.Area area : NavigationModuleData.areas(expected, 0)) {
            boolean covered = false;
            for (NavigationSources.Area now : NavigationModuleData.areas(module(), 0))
                if (now.radius >= area.radius && Math.hypot((double) now.x - area.x, (double) now.z - area.z) + area.radius <= now.radius)
                    covered = true;
            need(covered, "cold route retains previous full coverage");
        }
    }

    private static EntityGroundVehicle client(Minecraft mc) {
        // Looks the craft up in the client world by the server craft's entity id; anything else or
        // nothing yields null.
        Entity entity = mc.field_71441_e.func_73045_a(craft.func_145782_y());
        return entity instanceof EntityGroundVehicle ? (EntityGroundVehicle) entity : null;
    }

    /**
     * Reaches the renderer's private cache by reflection: entries are grouped by vehicle and then
     * by local position, and null means no entry yet.
     */
    private static Object entry(EntityGroundVehicle craft, BlockPos pos) throws Exception {
        Field images = NavigationMapRenderer.class.getDeclaredField("CARRIED_IMAGES");
        images.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<EntityGroundVehicle, Map<BlockPos, ?>> values = (Map<EntityGroundVehicle, Map<BlockPos, ?>>) images.get(null);
        Map<BlockPos, ?> group = values.get(craft);
        return group == null ? null : group.get(pos);
    }

    /**
     * An entry counts as ready once its received field is positive, meaning a reply has arrived.
     */
    private static boolean ready(EntityGroundVehicle craft, BlockPos pos) throws Exception {
        Object e = entry(craft, pos);
        if (e == null) return false;
        Field received = e.getClass().getDeclaredField("received");
        received.setAccessible(true);
        return received.getLong(e) > 0L;
    }

    /**
     * Reads a boolean field of the entry by name; callers use it only after ready has returned
     * true, so the entry exists.
     */
    private static boolean flag(EntityGroundVehicle craft, BlockPos pos, String key) throws Exception {
        Object e = entry(craft, pos);
        Field field = e.getClass().getDeclaredField(key);
        field.setAccessible(true);
        return field.getBoolean(e);
    }

    /**
     * Round-trips a vehicle map request and a vehicle image packet through byte buffers; each must
     * encode to the same bytes after decoding.
     */
    private static void protocol(EntityGroundVehicle craft) {
        com.evmevel.network.MessageVehicleNavigationRequest request =
            new com.evmevel.network.MessageVehicleNavigationRequest(craft, tableLocal, 0, 7, 16, 0);
        io.netty.buffer.ByteBuf a = io.netty.buffer.Unpooled.buffer();
        io.netty.buffer.ByteBuf b = io.netty.buffer.Unpooled.buffer();
        try {
            request.toBytes(a);
            // The encoded request must be exactly 38 bytes.
            need(a.readableBytes() == 38, "bounded vehicle request38 vs world18");
            com.evmevel.network.MessageVehicleNavigationRequest copy = new com.evmevel.network.MessageVehicleNavigationRequest();
            // Decoding reads from a copy, so a keeps its readable bytes for the comparison, and
            // the copy is released when done.
            io.netty.buffer.ByteBuf input = a.copy();
            try { copy.fromBytes(input); } finally { input.release(); }
            copy.toBytes(b);
            need(a.equals(b), "vehicle request exact roundtrip");
            com.evmevel.network.MessageNavigationImage image = new com.evmevel.network.MessageNavigationImage(
                tableLocal, 0, 7, 1000, 1000, 4, 16, false, ItemStack.field_190927_a, true, 0, new int[96 * 96]);
            // Every pixel of the 96x96 raster is set to one opaque colour before encoding.
            Arrays.fill(image.pixels, 0xFF121D29);
            com.evmevel.network.MessageVehicleNavigationImage packet =
                new com.evmevel.network.MessageVehicleNavigationImage(craft, image, true, false);
            // Both buffers are cleared and reused for the image packet.
            a.clear();
            b.clear();
            packet.toBytes(a);
            com.evmevel.network.MessageVehicleNavigationImage decoded = new com.evmevel.network.MessageVehicleNavigationImage();
            input = a.copy();
            try { decoded.fromBytes(input); } finally { input.release(); }
            decoded.toBytes(b);
            // The decoded packet must keep follow true and missing false, the values it was built
            // with.
            need(a.equals(b) && decoded.follow && !decoded.missing, "vehicle raster exact UUID/flag roundtrip");
            System.out.println("[evmevel] navigation-vehicle-wire PASS request38 raster=" + a.readableBytes()
                + " world-overhead21 bounded roundtrip");
        } finally {
            a.release();
            b.release();
        }
    }
}
