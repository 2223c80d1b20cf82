/*
 * Runs a tick-driven series of in-game checks for the vehicle controller block against the
 * integrated server, and throws IllegalStateException at the first failed condition. tick is
 * called on every client tick. It first waits for the camera and parking-exit checks to finish. It
 * then steps standalone through its stages, and then moves state through world setup, a real
 * right-click, panel checks, forged and out-of-reach packets, assembly with seated crew, passenger
 * and client authority, Taxi/Hover switching and occupied parking. Static fields carry progress,
 * the craft UUID and the expected parked seat positions from one tick to the next.
 */
package com.evmevel.client;

import com.mojang.authlib.GameProfile;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleControlSettings;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleSeatSettings;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTaxiMode;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.NetworkManager;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Drives a fixed integrated world through controller conversion, occupied parking, two distinct passengers, save/reload mapping, and a Hover passenger exit that preserves active-pilot drive. */
public final class VehicleControllerRuntimeChecks {
    /**
     * Fixed anchor for the test rig at (200,121,200); every other position in the main sequence is
     * an offset from it.
     */
    private static final BlockPos BASE = new BlockPos(200, 121, 200);
    /**
     * Controller cell two blocks above BASE, at (200,123,200). FIRST sits at (202,123,200) and
     * SECOND at (205,123,200), so their local seat offsets are (2,2,0) and (5,2,0).
     */
    private static final BlockPos CONTROL = BASE.func_177981_b(2);
    private static final BlockPos FIRST = BASE.func_177982_a(2, 2, 0);
    private static final BlockPos SECOND = BASE.func_177982_a(5, 2, 0);
    /**
     * Main sequence step. It runs 0 through 6, then 8, 9, 10, 11, and finishes with 7, because the
     * occupied-parking check was placed last.
     */
    private static int state;
    /**
     * Ticks since the current stage or state began. Both sequences share it and reset it on each
     * transition, and tick fails once it reaches 400.
     */
    private static int ticks;
    /**
     * Stage of the seatless-controller check. Values 0 to 3 are active, and 4 hands control to the
     * main sequence.
     */
    private static int standaloneStage;
    /**
     * Set once the final state passes, so later calls return true without doing any work.
     */
    private static boolean done;
    /**
     * UUID of the assembled two-seat craft, captured in state 5 and used to find the same entity
     * again on both the server and the client.
     */
    private static UUID craftId;
    /**
     * World positions where the two seats should reappear after the craft is parked with a quarter
     * turn. parkCrew computes them on the server, and state 7 reads them on the client.
     */
    private static BlockPos parkedFirst;
    private static BlockPos parkedSecond;

    /**
     * Single failure path for all checks. The message prefix makes every failure identifiable as
     * coming from this sequence.
     */
    private static void require(boolean condition, String description) {
        if (!condition) throw new IllegalStateException("vehicle-controller: " + description);
    }

    /**
     * First entry in the integrated server's player list, which is the local player in a
     * single-player session.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Server world for dimension 0, where every block and entity in this sequence is placed.
     */
    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    /**
     * Looks the controller block up by its registry name and fails if the name is missing or maps
     * to a block of another type.
     */
    private static Block controller() {
        Block block = Block.func_149684_b("evmevel:vehicle_controller");
        require(block instanceof BlockVehicleController, "dedicated controller registered");
        return block;
    }

    /**
     * Reads a private field by reflection. getDeclaredField only searches the runtime class
     * itself, so a field declared on a superclass throws NoSuchFieldException here.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Header of the packet behind the open preview screen, read through the screen's private data
     * object. The checks use its forward value of 1 to tell the controller panel apart from a seat
     * panel, and they take its token to forge or confirm requests.
     */
    private static VehicleNetwork.Packet header(Minecraft mc) throws Exception {
        return (VehicleNetwork.Packet) field(field(mc.field_71462_r, "data"), "header");
    }

    /**
     * Button list of the current screen. ReflectionHelper tries the listed field names in turn,
     * and the double cast only reinterprets the raw list.
     */
    @SuppressWarnings("unchecked")
    private static List<GuiButton> buttons(Minecraft mc) {
        return (List<GuiButton>) (List<?>) ReflectionHelper.getPrivateValue(GuiScreen.class, mc.field_71462_r, "buttonList", "field_146292_n");
    }

    /**
     * Builds the main rig on the server thread. It resets the player, clears a box and lays a
     * stone floor, then places three gears, a 7×2 iron deck, the controller, an engine and three
     * antigravity plates. It checks that a seatless scan is rejected, adds two pilot seats, checks
     * that the scan now accepts both, and runs the NBT migration checks on that scan result.
     */
    private static void setup(Minecraft mc) {
        WorldServer world = world(mc);
        EntityPlayerMP actor = player(mc);
        // The player is dismounted, unsneaked and given an empty main hand so that the later
        // right-click reaches the controller instead of using an item.
        actor.func_184210_p();
        actor.func_70095_a(false);
        actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        actor.field_71075_bZ.field_75101_c = true;
        actor.field_71075_bZ.field_75100_b = true;
        actor.func_71016_p();
        // Clears x -4..10, y -1..6, z -4..5 around BASE, which is 15×8×10 = 1200 positions, so
        // that leftovers from earlier runs cannot join the scanned structure.
        for (BlockPos pos : BlockPos.func_177980_a(BASE.func_177982_a(-4, -1, -4), BASE.func_177982_a(10, 6, 5)))
            world.func_175698_g(pos);
        // Stone floor one block below BASE over the same x/z area, 150 blocks.
        for (BlockPos pos : BlockPos.func_177980_a(BASE.func_177982_a(-4, -1, -4), BASE.func_177982_a(10, -1, 5)))
            world.func_180501_a(pos, net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
        // Takes the first registered block that is a telescopic gear but not the non-wheeled
        // variant. Which block that is depends on registry order.
        Block gear = null;
        for (Block block : Block.field_149771_c)
            if (block instanceof BlockTelescopicLandingGear
                    && !(block instanceof BlockNonWheeledLandingGear)) { gear = block; break; }
        require(gear != null, "landing gear registered");
        // Gears at x 0, 3 and 6 along BASE's row. Each gear's tile is configured with all four
        // values at zero right after placement.
        for (int x : new int[] {0, 3, 6}) {
            world.func_180501_a(BASE.func_177965_g(x), gear.func_176223_P(), 2);
            ((TileEntityLandingGear) world.func_175625_s(BASE.func_177965_g(x))).configure(0, 0, 0, 0);
        }
        // Deck of 7×2 = 14 iron blocks at y+1, linking the gears to the parts placed on y+2.
        for (int x = 0; x <= 6; x++) for (int z = 0; z <= 1; z++)
            world.func_180501_a(BASE.func_177982_a(x, 1, z), net.minecraft.init.Blocks.field_150339_S.func_176223_P(), 2);
        world.func_180501_a(CONTROL, controller().func_176223_P(), 3);
        world.func_180501_a(BASE.func_177982_a(6, 2, 0), Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), 2);
        for (int x : new int[] {1, 3, 5}) world.func_180501_a(BASE.func_177982_a(x, 2, 1), Block.func_149684_b("evmevel:antigravity_plate").func_176223_P(), 2);
        // Scan before any seat exists. It runs at most 100 steps with a budget of 256 each and
        // stops early when step returns true. It must end with no result and an error that
        // mentions the Pilot Seat.
        VehicleScan empty = new VehicleScan(world, CONTROL);
        for (int step = 0; step < 100 && !empty.step(256); step++) {
        }
        require(empty.result == null && empty.error != null && empty.error.contains("Pilot Seat"),
                "zero-seat controller scan rejects conversion");
        // The seats are placed with flag 3 and then given onBlockPlacedBy with the actor as
        // placer. Taxi is switched off on both, which the later migration and passenger checks
        // rely on.
        for (BlockPos pos : new BlockPos[] {FIRST, SECOND}) {
            world.func_180501_a(pos, ModBlocks.PILOT_SEAT.func_176223_P(), 3);
            ModBlocks.PILOT_SEAT.func_180633_a(world, pos, world.func_180495_p(pos), actor, new ItemStack(ModBlocks.PILOT_SEAT));
            ((TileEntityPilotSeat) world.func_175625_s(pos)).setTaxiMode(false);
        }
        // Same bounded scan loop, now expected to succeed with exactly the two seats.
        VehicleScan multiple = new VehicleScan(world, CONTROL);
        for (int step = 0; step < 100 && !multiple.step(256); step++) {
        }
        require(multiple.result != null && multiple.result.pilotSeats().size() == 2,
                "connected controller accepts two pilot seats: " + multiple.error);
        // Runs against the freshly scanned structure while the live controller tile still exists
        // at CONTROL.
        migrationChecks(world, multiple.result);
        // Stands the player 2.5 blocks north of the controller, the same spot click later moves
        // the client player to.
        actor.func_70634_a(CONTROL.func_177958_n() + 0.5, CONTROL.func_177956_o(), CONTROL.func_177952_p() - 2.5);
    }

    /**
     * Checks a controller with no seats at a site 12 blocks west of BASE. The panel must open with
     * assembly disabled, inline channel fields must apply themselves to the tile, forged or
     * out-of-reach packets must leave the tile's NBT unchanged, and the block is removed at the
     * end. Each stage waits a number of ticks so that packets and screens can arrive before the
     * next stage inspects them.
     */
    private static void standalone(Minecraft mc, File output) throws Exception {
        BlockPos at = BASE.func_177985_f(12);
        // The world edits run as a scheduled task on the server thread. get() blocks the client
        // thread until the task finishes, and any require failure inside it comes back as an
        // ExecutionException.
        if (standaloneStage == 0) {
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP actor = player(mc);
                actor.func_184210_p();
                actor.func_70095_a(false);
                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                // Clears a 5×6×5 box around the site so that no neighbouring blocks join the
                // controller's scan.
                for (BlockPos pos : BlockPos.func_177980_a(at.func_177982_a(-2, -2, -2), at.func_177982_a(2, 3, 2)))
                    world(mc).func_175698_g(pos);
                // Three-by-three floor one block down and one to three blocks north of the site,
                // under where the actor is teleported to stand two blocks north.
                for (BlockPos floor : BlockPos.func_177980_a(at.func_177982_a(-1, -1, -3), at.func_177982_a(1, -1, -1)))
                    world(mc).func_180501_a(floor, net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
                actor.field_71075_bZ.field_75101_c = true;
                actor.field_71075_bZ.field_75100_b = true;
                actor.func_71016_p();
                world(mc).func_180501_a(at, controller().func_176223_P(), 3);
                actor.func_70634_a(at.func_177958_n() + 0.5, at.func_177956_o(), at.func_177952_p() - 2);
                VehicleService.previewController(actor, at);
            }).get();
            standaloneStage = 1;
            ticks = 0;
        } else if (standaloneStage == 1 && ticks >= 40) {
            require(mc.field_71462_r != null && header(mc).forward == 1,
                    "isolated controller opens settings despite missing Pilot Seat");
            require(field(field(mc.field_71462_r, "data"), "structure") == null,
                    "invalid scan supplies real controller data without a fake hull");
            require(buttons(mc).stream().anyMatch(b -> b.field_146127_k == 11 && !b.field_146124_l),
                    "incomplete craft cannot assemble");
            for (int id : new int[] {4})
                require(buttons(mc).stream().anyMatch(b -> b.field_146127_k == id && b.field_146124_l),
                        "standalone control available: " + id);
            // Option cycling and typed channel values are exercised on the live screen. The toggle
            // channel is 28811, and the three mode channels are 28830, 28831 and 28832.
            GuiOptionCycleRuntimeChecks.check(mc);
            VehicleTaxiRuntimeChecks.type(mc, (net.minecraft.client.gui.GuiTextField) field(mc.field_71462_r, "channels"), "28811");
            net.minecraft.client.gui.GuiTextField[] modes = (net.minecraft.client.gui.GuiTextField[]) field(mc.field_71462_r, "modeChannels");
            for (int i = 0; i < 3; i++) VehicleTaxiRuntimeChecks.type(mc, modes[i], Integer.toString(28830 + i));
            // Ticks the screen once after typing. Stage 2 then expects those values on the server
            // tile without any explicit confirm.
            mc.field_71462_r.func_73876_c();
            standaloneStage = 2;
            ticks = 0;
        } else if (standaloneStage == 2 && ticks >= 40) {
            UUID token = header(mc).token;
            mc.func_71401_C().func_152344_a(() -> {
                TileEntityVehicleController tile = (TileEntityVehicleController) world(mc).func_175625_s(at);
                // Distance-squared limit of 64, which is 8 blocks, between the actor and the
                // controller. The applied-settings checks that follow depend on the actor still
                // being that close.
                require(player(mc).func_174831_c(at) <= 64, "standalone observer remains within settings reach: "
                        + player(mc).func_174791_d());
                require(tile.getRedstoneChannel() == 28811 && tile.controlsInitialized(),
                        "standalone settings autoapply and initialize controls before seats exist");
                for (int i = 0; i < 3; i++) require(tile.modeChannels(i).equals(ChannelList.of(28830 + i)),
                        "standalone inline mode channels persist: " + i);
                net.minecraft.nbt.NBTTagCompound before = tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
                // Packet type 11 carries a seat Height value of 3. Sending it with the controller
                // token must not change the controller tile.
                VehicleNetwork.Packet height = new VehicleNetwork.Packet(11);
                height.token = token; height.entity = -1; height.origin = at; height.strafe = 3;
                VehicleService.configureHeight(player(mc), height);
                require(before.equals(tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound())),
                        "controller token rejects forged seat Height");
                EntityPlayerMP actor = player(mc);
                // The actor is moved 100 blocks along x for the channel packet and restored in
                // finally, so that a throwing handler cannot leave the actor displaced.
                double x = actor.field_70165_t, y = actor.field_70163_u, z = actor.field_70161_v;
                actor.func_70107_b(x + 100, y, z);
                VehicleNetwork.Packet denied = new VehicleNetwork.Packet(10);
                denied.token = token; denied.entity = -1; denied.origin = at; denied.text = "28812"; denied.forward = 1;
                try { VehicleService.configureChannels(actor, denied); }
                finally { actor.func_70107_b(x, y, z); }
                require(before.equals(tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound())),
                        "standalone settings reject out-of-reach packets");
            }).get();
            // The screenshot is taken before button 1 is pressed, so it shows the settings panel
            // itself.
            VehicleTaxiRuntimeChecks.screenshot(mc, output, "shot_vehicle_controller_incomplete_settings.png");
            VehicleTaxiRuntimeChecks.button(mc, 1);
            standaloneStage = 3;
            ticks = 0;
        } else if (standaloneStage == 3 && ticks >= 10) {
            mc.func_71401_C().func_152344_a(() -> world(mc).func_175698_g(at)).get();
            standaloneStage = 4;
            ticks = 0;
        }
    }

    /**
     * Checks the migration of settings from a seat into the controller on copies of the scan
     * result. A seat written in the old format, paired with an uninitialized controller, must
     * import once and keep the seat's own NBT. Later passes must return the same instance.
     * Explicit controller or live tile choices must survive stale data. An entity save and load
     * must keep the result.
     */
    private static void migrationChecks(WorldServer world, VehicleStructure original) {
        VehicleStructure.Cell control = original.controller();
        VehicleStructure.Cell primary = original.at(original.seat);
        // Settings in the old per-seat format on the selected seat: Taxi off, redstone mode 2,
        // height 3, channels 28801 and 28802, and mode list 1 set to 28803.
        net.minecraft.nbt.NBTTagCompound legacy = primary.tileData();
        legacy.func_74757_a("TaxiMode", false);
        legacy.func_74768_a("PilotRedstoneMode", 2);
        legacy.func_74768_a("PilotHeight", 3);
        ChannelData.write(legacy, ChannelList.of(28801, 28802));
        net.minecraft.nbt.NBTTagCompound modes = new net.minecraft.nbt.NBTTagCompound();
        ChannelData.write(modes, ChannelList.of(28803));
        legacy.func_74782_a("VehicleModeChannels1", modes);
        // Controller data marked as not yet initialized, which is what makes the migration import
        // from the seat.
        net.minecraft.nbt.NBTTagCompound blank = control.tileData();
        blank.func_74757_a("VehicleControllerControls", false);
        // replaceAt is applied twice on the immutable structure, each time with ORIGIN as the
        // offset, to get a source that holds both edited cells.
        VehicleStructure source = VehicleSeatSettings.replaceAt(original, primary.pos, legacy, BlockPos.field_177992_a);
        source = VehicleSeatSettings.replaceAt(source, control.pos, blank, BlockPos.field_177992_a);
        // The migrated controller NBT is read into a fresh tile that is not placed in a world, so
        // the checks inspect the NBT alone.
        VehicleStructure migrated = VehicleControlSettings.migrate(source);
        TileEntityVehicleController settings = new TileEntityVehicleController();
        settings.func_145839_a(migrated.controller().tileData());
        require(settings.controlsInitialized() && settings.getRedstoneMode() == 2,
                "legacy controller controls imported once");
        require(settings.getRedstoneChannels().toString().equals("28801, 28802")
                && settings.modeChannels(1).toString().equals("28803"),
                "legacy toggle and mode channel lists preserved");
        require(migrated.at(primary.pos).tileData().equals(legacy),
                "migration preserves independent selected seat height and full NBT");
        // A second migration over already initialized data must return the identical object, not
        // an equal copy.
        require(VehicleControlSettings.migrate(migrated) == migrated, "initialized migration is idempotent");

        // Once the controller carries its own Taxi and channel choices, migration must still leave
        // the structure unchanged even though the seat keeps its old-format values.
        settings.setTaxiMode(true);
        settings.setVehicleChannels(ChannelList.of(28804), world);
        VehicleStructure edited = VehicleSeatSettings.replaceAt(
                migrated, control.pos, settings.func_189515_b(new net.minecraft.nbt.NBTTagCompound()), BlockPos.field_177992_a);
        require(VehicleControlSettings.migrate(edited) == edited,
                "explicit controller choices never overwritten by legacy seat settings");

        // The live tile at CONTROL is snapshotted first and restored in finally, because the
        // checks here overwrite it.
        TileEntityVehicleController live = (TileEntityVehicleController) world.func_175625_s(CONTROL);
        net.minecraft.nbt.NBTTagCompound restore = live.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
        // Offset from local structure coordinates to world coordinates. If control.pos were
        // (0,2,0), origin would be BASE.
        BlockPos origin = CONTROL.func_177973_b(control.pos);
        try {
            // Loads the uninitialized controller data into the live tile, translated to world
            // coordinates, and then applies explicit choices to it. This sets up the case where
            // the scanned copy is stale and the live tile is newer.
            live.func_145839_a(com.evmevel.vehicle.VehicleTileData.translated(blank, origin));
            live.setTaxiMode(true);
            live.setVehicleChannels(ChannelList.of(28821), world);
            live.setModeChannels(2, ChannelList.of(28822));
            live.configure(0, 0, world);
            net.minecraft.nbt.NBTTagCompound explicit = live.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
            // migratePlaced must leave the live tile alone and return a structure whose controller
            // data is the live NBT translated back by minus origin into local coordinates.
            VehicleStructure refreshed = VehicleControlSettings.migratePlaced(world, origin, source);
            require(explicit.equals(live.func_189515_b(new net.minecraft.nbt.NBTTagCompound())),
                    "stale uninitialized scan never overwrites explicit live controller choices");
            require(refreshed.controller().tileData().equals(com.evmevel.vehicle.VehicleTileData.translated(
                    explicit, BlockPos.field_177992_a.func_177973_b(origin))),
                    "completed stale scan publishes current live controller NBT in local coordinates");
            VehicleControlSettings.migratePlaced(world, origin, source);
            require(explicit.equals(live.func_189515_b(new net.minecraft.nbt.NBTTagCompound())),
                    "repeated stale migration remains harmless");
        } finally {
            // Restores the tile, marks it dirty and sends a block update with flag 2 so that
            // clients get the restored state.
            live.func_145839_a(restore);
            live.func_70296_d();
            world.func_184138_a(CONTROL, world.func_180495_p(CONTROL), world.func_180495_p(CONTROL), 2);
        }

        // The unmigrated source is installed, saved and loaded. The reloaded controller must
        // report its controls initialized and the seat must keep height 3, so this round trip has
        // to apply the migration.
        EntityGroundVehicle saved = new EntityGroundVehicle(world);
        saved.install(source);
        net.minecraft.nbt.NBTTagCompound tag = new net.minecraft.nbt.NBTTagCompound();
        saved.func_189511_e(tag);
        EntityGroundVehicle loaded = new EntityGroundVehicle(world);
        loaded.func_70020_e(tag);
        require(loaded.structure.controller().tileData().func_74767_n("VehicleControllerControls")
                && loaded.structure.at(primary.pos).tileData().func_74762_e("PilotHeight") == 3,
                "captured migration and independent height survive entity save");
    }

    /**
     * Performs a real client right-click on the controller. Sneaking is released and the position
     * and look are sent to the server, so the server agrees on where the player stands. The hit
     * result is then forced onto the north face of CONTROL, and Minecraft's private
     * rightClickMouse is invoked by reflection.
     */
    private static void click(Minecraft mc) throws Exception {
        mc.field_71439_g.func_70095_a(false);
        mc.field_71439_g.func_70080_a(CONTROL.func_177958_n() + 0.5, CONTROL.func_177956_o(), CONTROL.func_177952_p() - 2.5, 0, 20);
        mc.field_71439_g.field_71174_a.func_147297_a(new net.minecraft.network.play.client.CPacketEntityAction(
                mc.field_71439_g, net.minecraft.network.play.client.CPacketEntityAction.Action.STOP_SNEAKING));
        mc.field_71439_g.field_71174_a.func_147297_a(new net.minecraft.network.play.client.CPacketPlayer.PositionRotation(
                mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v,
                0, 20, false));
        // The hit vector is the centre of the block in x and y with no z offset, which is the
        // plane of the north face that the player at z - 2.5 is facing.
        mc.field_71476_x = new net.minecraft.util.math.RayTraceResult(
                new Vec3d(CONTROL).func_72441_c(0.5, 0.5, 0), EnumFacing.NORTH, CONTROL);
        ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse", "func_147121_ag").invoke(mc);
    }

    /**
     * Checks the open panel by screen class name, header and button ids. The messages call 11
     * Taxi, 12 Hover, 10 Park and 4 the trigger, and ids 0, 2, 5 and 6 must be absent. The screen
     * must also have three inline mode channel fields.
     */
    private static void panel(Minecraft mc) throws Exception {
        require(mc.field_71462_r != null && mc.field_71462_r.getClass().getName().endsWith("VehicleClient$Preview"),
                "controller opens integrated panel");
        require(header(mc).forward == 1, "controller panel metadata distinct from seat");
        require(buttons(mc).stream().anyMatch(button -> button.field_146127_k == 11 && button.field_146124_l),
                "controller Taxi selection assembles the craft");
        require(buttons(mc).stream().noneMatch(button -> button.field_146127_k == 5 || button.field_146127_k == 2),
                "controller has no individual seat Height or Taxi setting");
        require(buttons(mc).stream().noneMatch(button -> button.field_146127_k == 0 || button.field_146127_k == 6),
                "controller removes Assemble and separate mode channels dialog");
        require(((net.minecraft.client.gui.GuiTextField[]) field(mc.field_71462_r, "modeChannels")).length == 3,
                "controller exposes all three mode channel fields inline");
        require(buttons(mc).stream().anyMatch(button -> button.field_146127_k == 10 && !button.field_146124_l),
                "current Park mode disabled");
        for (int id : new int[] {4, 12})
            require(buttons(mc).stream().anyMatch(button -> button.field_146127_k == id && button.field_146124_l),
                    "controller trigger and Hover available: " + id);
    }

    /**
     * Called every client tick and returns true only when the whole sequence has passed. Each
     * state acts only after its tick wait, and most of them run server work through scheduled
     * tasks that the client thread waits on.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (done) return true;
        // The earlier suites must report complete first. Until they do, this suite's tick counter
        // does not advance.
        if (!VehicleCameraRuntimeChecks.tick(mc, output)) return false;
        if (!VehicleParkingExitRuntimeChecks.tick(mc)) return false;
        // Fails any stage or state that lasts 400 ticks. The counter is reset on each transition,
        // so the limit applies to each step, not to the whole run.
        require(++ticks < 400, "timeout state=" + state);
        if (standaloneStage < 4) { standalone(mc, output); return false; }
        if (state == 0) {
            // Closes the standalone panel before the item checks and the server-side rig setup.
            mc.func_147108_a(null);
            VehicleControllerItemChecks.run(mc, output);
            mc.func_71401_C().func_152344_a(() -> setup(mc)).get();
            state = 1; ticks = 0;
        } else if (state == 1 && ticks >= 30) {
            // Waits until the client world shows the controller. The wait keeps counting toward
            // the timeout because ticks is not reset here.
            if (mc.field_71441_e.func_180495_p(CONTROL).func_177230_c() != controller()) return false;
            click(mc); state = 2; ticks = 0;
        } else if (state == 2 && ticks >= 30) {
            panel(mc);
            VehicleTaxiRuntimeChecks.screenshot(mc, output, "shot_vehicle_controller_assembly.png");
            // With the controller token, a forged channel packet aimed at the origin must leave
            // the FIRST seat's NBT unchanged. A confirmation sent 100 blocks away must leave the
            // controller block in place. The preview is then opened again so that state 3 reads a
            // fresh header.
            UUID token = header(mc).token;
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP actor = player(mc);
                net.minecraft.nbt.NBTTagCompound before = world(mc).func_175625_s(FIRST).func_189515_b(
                        new net.minecraft.nbt.NBTTagCompound());
                VehicleNetwork.Packet forged = new VehicleNetwork.Packet(10);
                forged.token = token; forged.entity = -1; forged.origin = BlockPos.field_177992_a; forged.text = "29999";
                VehicleService.configureChannels(actor, forged);
                require(before.equals(world(mc).func_175625_s(FIRST).func_189515_b(new net.minecraft.nbt.NBTTagCompound())),
                        "controller token cannot mutate a seat");
                double x = actor.field_70165_t, y = actor.field_70163_u, z = actor.field_70161_v;
                actor.func_70107_b(x + 100, y, z); VehicleService.confirm(actor, token); actor.func_70107_b(x, y, z);
                require(world(mc).func_180495_p(CONTROL).func_177230_c() == controller(),
                        "out-of-reach confirmation preserves controller and craft");
                VehicleService.previewController(actor, CONTROL);
            }).get();
            state = 3; ticks = 0;
        } else if (state == 3 && ticks >= 30) {
            panel(mc);
            UUID token = header(mc).token;
            mc.func_71401_C().func_152344_a(() -> {
                // Confirming in adventure mode must not convert the controller. finally puts the
                // player back in creative even if confirm throws.
                EntityPlayerMP actor = player(mc);
                actor.func_71033_a(GameType.ADVENTURE);
                try { VehicleService.confirm(actor, token); } finally {
                    actor.func_71033_a(GameType.CREATIVE);
                }
                require(world(mc).func_180495_p(CONTROL).func_177230_c() == controller(),
                        "protected controller conversion preserves blocks");
                VehicleService.previewController(actor, CONTROL);
            }).get();
            state = 4; ticks = 0;
        } else if (state == 4 && ticks >= 30) {
            panel(mc);
            mc.func_71401_C().func_152344_a(() -> {
                // The two fake crew members sit in the seats through the seat block's activation
                // handler, and each must end up riding a chair entity before Taxi is pressed.
                int index = 0;
                for (BlockPos at : new BlockPos[] {FIRST, SECOND}) {
                    EntityPlayerMP crew = crew(mc, index++ == 0);
                    crew.func_70095_a(false);
                    crew.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                    ModBlocks.PILOT_SEAT.func_180639_a(world(mc), at, world(mc).func_180495_p(at), crew,
                            EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5f, 0.3f, 0.5f);
                    require(crew.func_184187_bx() instanceof EntityChairSeat, "world crew sits before controller assembly");
                }
            }).get();
            // Pressing button 11 on the controller panel performs the actual assembly.
            pressMode(mc, 11); state = 5; ticks = 0;
        } else if (state == 5 && ticks >= 30) {
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle craft = null;
                // Finds a loaded craft within distance-squared 400, which is 20 blocks, of BASE
                // that has two pilot seats. If several match, the last one wins.
                for (EntityGroundVehicle candidate : VehicleLookup.loaded(world(mc)))
                    if (candidate.func_70092_e(BASE.func_177958_n(), BASE.func_177956_o(), BASE.func_177952_p()) < 400
                            && candidate.structure != null && candidate.structure.pilotSeats().size() == 2) craft = candidate;
                require(craft != null, "actual controller confirmation creates two-seat vehicle");
                craftId = craft.func_110124_au();
                // Assembly must have removed the controller block, moved both seated crew onto the
                // craft, and kept their seats at local offsets (2,2,0) and (5,2,0).
                require(world(mc).func_180495_p(CONTROL).func_177230_c() != controller(),
                        "actual assembly consumed controller world cell");
                require(crew(mc, true).func_184187_bx() == craft && crew(mc, false).func_184187_bx() == craft,
                        "controller assembly carries already seated crew");
                require(craft.seatForPassenger(crew(mc, true)).equals(FIRST.func_177973_b(BASE))
                        && craft.seatForPassenger(crew(mc, false)).equals(SECOND.func_177973_b(BASE)),
                        "assembly retains both crew seat identities");
                // The crew are dismounted so that passengers can board those same two seats with
                // other players.
                crew(mc, true).func_184210_p();
                crew(mc, false).func_184210_p();
                passengers(mc, craft);
            }).get();
            state = 6; ticks = 0;
        } else if (state == 6 && ticks >= 20) {
            // Finds the craft again on the client by UUID, which shows that the two-seat snapshot
            // was synchronized.
            EntityGroundVehicle craft = null;
            for (EntityGroundVehicle candidate : VehicleLookup.loaded(mc.field_71441_e))
                if (candidate.func_110124_au().equals(craftId)) craft = candidate;
            require(craft != null && craft.structure != null && craft.structure.pilotSeats().size() == 2,
                    "client receives multi-seat snapshot");
            clientPassengerAuthority(mc, craft.structure);
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
                    new File(output, "shot_vehicle_controller_multipilot.png"));
            // The mode panel is opened on the server thread. The next state, 8, checks it and
            // presses Hover.
            mc.func_71401_C().func_152344_a(() -> openModePanel(mc)).get();
            state = 8; ticks = 0;
        } else if (state == 8 && ticks >= 30) {
            require(buttons(mc).stream().anyMatch(b -> b.field_146127_k == 11 && !b.field_146124_l),
                    "current Taxi mode disabled");
            VehicleTaxiRuntimeChecks.previewLayout(mc);
            // Hover (12) is pressed. State 9 checks the server flag and reopens the panel, then
            // state 10 presses Taxi (11) so that state 11 can check the craft is back out of
            // Hover.
            pressMode(mc, 12); state = 9; ticks = 0;
        } else if (state == 9 && ticks >= 30) {
            mc.func_71401_C().func_152344_a(() -> {
                require(((EntityGroundVehicle) world(mc).func_175733_a(craftId)).hover,
                        "actual inline Hover button changes server mode");
                openModePanel(mc);
            }).get();
            state = 10; ticks = 0;
        } else if (state == 10 && ticks >= 30) {
            require(buttons(mc).stream().anyMatch(b -> b.field_146127_k == 12 && !b.field_146124_l),
                    "current Hover mode disabled");
            VehicleTaxiRuntimeChecks.screenshot(mc, output, "shot_vehicle_controller_inline_hover.png");
            pressMode(mc, 11); state = 11; ticks = 0;
        } else if (state == 11 && ticks >= 30) {
            mc.func_71401_C().func_152344_a(() -> {
                require(!((EntityGroundVehicle) world(mc).func_175733_a(craftId)).hover,
                        "actual inline Taxi button returns near-ground Hover to Taxi");
                parkCrew(mc);
            }).get();
            // Parking happens on the server in state 11. The next state, 7, checks on the client
            // that both seats reappeared at the rotated positions.
            state = 7; ticks = 0;
        } else if (state == 7 && ticks >= 20) {
            require(mc.field_71441_e.func_180495_p(parkedFirst).func_177230_c() == ModBlocks.PILOT_SEAT
                    && mc.field_71441_e.func_180495_p(parkedSecond).func_177230_c() == ModBlocks.PILOT_SEAT,
                    "client receives both restored seats");
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
                    new File(output, "shot_vehicle_controller_parked_crew.png"));
            // Marks completion before printing the pass summary, so the sequence does not run
            // again.
            done = true;
            System.out.println("[evmevel][reprolab] vehicle-controller-live PASS actual-click controller-conversion"
                    + " zero-seat-rejected multi-seat-accepted inline-mode-channels actual-Taxi-Hover-Taxi current-disabled"
                    + " distinct-passengers first-driver handoff input-authority occupied-seat client-passenger-authority"
                    + " Hover-passenger-exit NBT-mapping forged-token protected-reach screenshots");
            return true;
        }
        return false;
    }

    /**
     * Clicks the button with the given id through the screen's mouseClicked at the button's
     * centre. For example, a button at x=100 with width 60 is clicked at x=130, with mouse button
     * 0. A missing or disabled button fails first.
     */
    private static void pressMode(Minecraft mc, int id) throws Exception {
        GuiButton b = buttons(mc).stream().filter(button -> button.field_146127_k == id).findFirst()
                .orElseThrow(() -> new IllegalStateException("mode button missing"));
        require(b.field_146124_l, "requested mode enabled");
        ReflectionHelper.findMethod(GuiScreen.class, "mouseClicked", "func_73864_a",
                int.class, int.class, int.class).invoke(mc.field_71462_r,
                b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2, 0);
    }

    /**
     * Teleports the player two blocks north of the controller's centre in the craft's world frame,
     * which toWorld maps from local coordinates. It then opens that craft's controller panel.
     */
    private static void openModePanel(Minecraft mc) {
        EntityGroundVehicle craft = (EntityGroundVehicle) world(mc).func_175733_a(craftId);
        Vec3d point = craft.toWorld(new Vec3d(craft.structure.controller().pos).func_72441_c(0.5, 0.5, 0.5));
        player(mc).func_70634_a(point.field_72450_a, point.field_72448_b, point.field_72449_c - 2);
        VehicleService.previewController(player(mc), craft, craft.structure.controller().pos);
    }

    /**
     * Fixed crew identities. crew resolves the same two profiles on every call, and CREW_A is
     * reused for the client-side pilot fixture.
     */
    private static final UUID CREW_A = UUID.fromString("625d9baf-3d0e-427a-8785-39c10ca5eb9a");
    private static final UUID CREW_B = UUID.fromString("870c9095-c728-44fb-bd1e-8f4f3489de15");

    /**
     * Returns the factory's fake player for this profile. A play handler over a serverbound
     * NetworkManager is attached when the fake has none, so that code reaching the player's
     * connection finds one.
     */
    private static EntityPlayerMP fake(Minecraft mc, UUID id, String name) {
        EntityPlayerMP fake = FakePlayerFactory.get(world(mc), new GameProfile(id, name));
        if (fake.field_71135_a == null)
            fake.field_71135_a = new net.minecraft.network.NetHandlerPlayServer(mc.func_71401_C(),
                    new NetworkManager(EnumPacketDirection.SERVERBOUND), fake);
        return fake;
    }

    /**
     * The checks compare riding state across separate calls, so they rely on getting the same
     * player for the same profile each time.
     */
    private static EntityPlayerMP crew(Minecraft mc, boolean first) {
        return fake(mc, first ? CREW_A : CREW_B, first ? "ControllerCrewA" : "ControllerCrewB");
    }

    /**
     * Checks occupied parking. Both crew board their seats, the craft stops and its yaw is set to
     * 90, and the expected seat positions are computed from the rotation plan. After park, each
     * crew member must be riding a chair at the matching rotated position.
     */
    private static void parkCrew(Minecraft mc) {
        EntityGroundVehicle craft = (EntityGroundVehicle) world(mc).func_175733_a(craftId);
        require(craft != null, "craft remains before occupied parking");
        BlockPos a = FIRST.func_177973_b(BASE), b = SECOND.func_177973_b(BASE);
        EntityPlayerMP first = crew(mc, true), second = crew(mc, false);
        require(craft.board(first, a) && craft.board(second, b), "crew boards selected seats before parking");
        craft.stopForParking(); craft.field_70177_z = 90;
        VehicleRotation.Plan plan = VehicleRotation.plan(craft);
        // Width and depth come from the integer part of the structure bounds' max x and max z, and
        // are passed to VehicleRotation.cell with turn index 1.
        int width = (int) craft.structure.bounds.field_72336_d, depth = (int) craft.structure.bounds.field_72334_f;
        parkedFirst = plan.origin.func_177971_a(VehicleRotation.cell(a, width, depth, 1));
        parkedSecond = plan.origin.func_177971_a(VehicleRotation.cell(b, width, depth, 1));
        // Failures from park are wrapped so that the message names the occupied-parking step.
        try { VehicleTransfer.park(world(mc), craft, plan.origin, player(mc)); }
        catch (Exception failure) { throw new IllegalStateException("occupied parking", failure); }
        require(first.func_184187_bx() instanceof EntityChairSeat && second.func_184187_bx() instanceof EntityChairSeat,
                "all parked crew remount world seats");
        require(((EntityChairSeat) first.func_184187_bx()).getChairPos().equals(parkedFirst)
                && ((EntityChairSeat) second.func_184187_bx()).getChairPos().equals(parkedSecond),
                "cardinal parking maps every passenger to the corresponding rotated seat");
        // The crew are dismounted from the restored world seats once the check is done.
        first.func_184210_p();
        second.func_184210_p();
    }

    /**
     * Checks passengers on the server. Taxi is enabled on seat a only. The local player takes a
     * and a fake takes b. Control goes to the first to board, and a third player cannot take an
     * occupied seat. After that come a save/load, a rebase by (1,1,1), control handoff when the
     * driver leaves, release of all passengers, and the Hover exit check.
     */
    private static void passengers(Minecraft mc, EntityGroundVehicle craft) {
        EntityPlayerMP first = player(mc), second = fake(mc, UUID.fromString("a829b83f-cf64-4e4a-809a-c3d8a9356b22"), "PilotPassenger");
        BlockPos a = FIRST.func_177973_b(BASE), b = SECOND.func_177973_b(BASE);
        // Only seat a gets Taxi enabled, so the checks can tell each seat's automatic Taxi choice
        // apart.
        net.minecraft.nbt.NBTTagCompound enabled = craft.structure.at(a).tileData();
        enabled.func_74757_a("TaxiMode", true);
        craft.updateSettings(VehicleSeatSettings.replaceAt(craft.structure, a, enabled, BlockPos.field_177992_a));
        require(VehicleTaxiMode.enabled(craft.structure, a) && !VehicleTaxiMode.enabled(craft.structure, b),
                "seats retain independent automatic Taxi choices");
        require(craft.board(first, a) && craft.board(second, b), "two people occupy two chosen seats");
        require(craft.func_184179_bs() == first && craft.seatForPassenger(first).equals(a) && craft.seatForPassenger(second).equals(b),
                "first seated controls; mappings distinct");
        // updatePassenger moves both riders to their seat positions. Their squared distance must
        // then be over 1.
        craft.func_184232_k(first); craft.func_184232_k(second);
        require(first.func_174791_d().func_72436_e(second.func_174791_d()) > 1, "passengers have distinct visible positions");
        EntityPlayerMP third = fake(mc, UUID.fromString("3ce983a8-bd1b-4ed8-87d3-399c905c6464"), "PilotThird");
        require(!craft.board(third, a), "occupied seat cannot be reused");
        // Input 23 from the non-controlling passenger must leave acknowledgedInput at -1 after a
        // tick, and input 7 from the first passenger must be acknowledged.
        craft.stopForParking(); craft.input(second, 23, (byte) 1, (byte) 0, false); craft.func_70071_h_();
        require(craft.acknowledgedInput() == -1, "second passenger cannot submit steering");
        craft.input(first, 7, (byte) 1, (byte) 0, false); craft.func_70071_h_();
        require(craft.acknowledgedInput() == 7, "first seated passenger drives");
        net.minecraft.nbt.NBTTagCompound saved = new net.minecraft.nbt.NBTTagCompound();
        craft.func_189511_e(saved);
        EntityGroundVehicle reload = new EntityGroundVehicle(world(mc));
        reload.func_70020_e(saved);
        require(reload.seatForPassenger(first).equals(a) && reload.seatForPassenger(second).equals(b)
                && reload.structure.pilotSeats().size() == 2,
                "entity NBT retains passenger UUID-to-seat assignments");
        // Every cell is shifted by (1,1,1) and its tile data translated with it. Passenger seats
        // must follow the shift, so a at (2,2,0) becomes (3,3,1).
        BlockPos shift = new BlockPos(1, 1, 1);
        java.util.List<VehicleStructure.Cell> rebased = new java.util.ArrayList<>();
        for (VehicleStructure.Cell cell : reload.structure.cells)
            rebased.add(new VehicleStructure.Cell(cell.pos.func_177971_a(shift), cell.state,
                    cell.hasTileData() ? com.evmevel.vehicle.VehicleTileData.translated(cell.tileData(), shift) : null));
        reload.install(new VehicleStructure(rebased, reload.structure.seat.func_177971_a(shift), reload.structure.facing, reload.structure.gearCount));
        require(reload.seatForPassenger(first).equals(a.func_177971_a(shift))
                && reload.seatForPassenger(second).equals(b.func_177971_a(shift)),
                "hull rebasing retains both passenger seat identities");
        // When the first passenger leaves, control passes to the second without moving seats. A
        // stale input 24 from the departed driver is ignored, and input 8 from the new driver is
        // acknowledged.
        first.func_184210_p();
        require(craft.func_184179_bs() == second && craft.seatForPassenger(second).equals(b),
                "control hands to remaining passenger without moving seats");
        craft.input(first, 24, (byte) 1, (byte) 0, false); craft.func_70071_h_();
        require(craft.acknowledgedInput() == -1, "departed driver loses control");
        craft.input(second, 8, (byte) 1, (byte) 0, false); craft.func_70071_h_();
        require(craft.acknowledgedInput() == 8, "new first passenger can drive after handoff");
        second.func_184210_p();
        require(craft.func_184188_bt().isEmpty(), "all passenger assignments release on exit");
        // The last controlling seat is b, which has Taxi disabled. Its return seat is remembered
        // while no return is pending, and the return seat must survive an entity save and load.
        require(b.equals(craft.taxiReturnSeat) && !craft.taxiReturnPending,
                "final controlling pilot's disabled seat prevents autopark despite primary seat enabled");
        net.minecraft.nbt.NBTTagCompound last = new net.minecraft.nbt.NBTTagCompound();
        craft.func_189511_e(last);
        EntityGroundVehicle remembered = new EntityGroundVehicle(world(mc));
        remembered.func_70020_e(last);
        require(b.equals(remembered.taxiReturnSeat),
                "remembered controlling seat survives save for pending parking retries");
        craft.stopForParking();
        hoverPassengerExit(mc, craft.structure);
    }

    /**
     * Builds a client-only copy of the craft under a fixed entity id that must be unused. A remote
     * pilot with CREW_A's identity mounts first and the local player second. One client tick must
     * take localDriver and prediction away from the local player. After the pilot dismounts, the
     * next tick must hand both to the local player. finally removes the fixture even if a check
     * fails.
     */
    private static void clientPassengerAuthority(Minecraft mc, VehicleStructure structure) throws Exception {
        require(mc.field_71439_g.func_184187_bx() == null, "client authority fixture starts unmounted");
        EntityGroundVehicle local = new EntityGroundVehicle(mc.field_71441_e);
        local.install(structure);
        // Placed eight blocks above BASE. The entity is only added to the client world, never to
        // the server.
        local.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o() + 8, BASE.func_177952_p());
        EntityOtherPlayerMP pilot = new EntityOtherPlayerMP(mc.field_71441_e,
                new GameProfile(CREW_A, "ClientFirstPilot"));
        int id = -20261015;
        require(mc.field_71441_e.func_73045_a(id) == null, "isolated client fixture entity id free");
        mc.field_71441_e.func_73027_a(id, local);
        try {
            require(pilot.func_184220_m(local) && mc.field_71439_g.func_184220_m(local),
                    "client two-seat passenger fixture mounts");
            // localDriver is forced on before the tick, so the check shows the handler clears it
            // when another passenger controls.
            local.setLocalDriver(true);
            VehicleClient handler = new VehicleClient();
            handler.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            require(local.func_184179_bs() == pilot && !local.localDriver
                    && field(local, "nextPrediction") == null,
                    "second client passenger neither owns prediction nor submits predicted input");
            pilot.func_184210_p();
            handler.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            require(local.func_184179_bs() == mc.field_71439_g && local.localDriver
                    && field(local, "nextPrediction") != null,
                    "client handoff enables prediction only for new first pilot");
        } finally {
            if (mc.field_71439_g.func_184187_bx() == local) mc.field_71439_g.func_184210_p();
            if (pilot.func_184187_bx() == local) pilot.func_184210_p();
            mc.field_71441_e.func_73028_b(id);
            local.func_70106_y();
        }
    }

    /**
     * Builds a separate Hover craft from the same cells plus three lift blocks at local (7,2,1),
     * (8,2,1) and (9,2,1). The pilot sets drive controls, motion, a hover target and input 97. The
     * passenger's explicit exit must then leave the pilot in control with every one of those
     * values unchanged, and 97 must be acknowledged on the next tick.
     */
    private static void hoverPassengerExit(Minecraft mc, VehicleStructure original) {
        java.util.List<VehicleStructure.Cell> cells = new java.util.ArrayList<>(original.cells);
        String[] lifts = {"antigravity_plate", "repulsor_array", "vertical_hover_thruster"};
        for (int i = 0; i < lifts.length; i++)
            cells.add(new VehicleStructure.Cell(new BlockPos(7 + i, 2, 1),
                    Block.func_149684_b("evmevel:" + lifts[i]).func_176223_P(), null));
        EntityGroundVehicle hover = new EntityGroundVehicle(world(mc));
        hover.install(new VehicleStructure(cells, original.seat, original.facing, original.gearCount));
        hover.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o() + 8, BASE.func_177952_p());
        EntityPlayerMP pilot = crew(mc, true), passenger = crew(mc, false);
        try {
            require(hover.setHover(true) && hover.board(pilot, FIRST.func_177973_b(BASE))
                            && hover.board(passenger, SECOND.func_177973_b(BASE)),
                    "two-seat Hover exit fixture mounts");
            // Seeds drive state before the exit. Forward 1 and strafe -1 come from the autopilot
            // call, vertical 1 from the pilot's flight input, and fixed speed and motion values
            // are set, with the hover target two blocks above.
            hover.autopilotControls((byte) 1, (byte) -1, false);
            hover.flightInput(pilot, (byte) 1, false);
            hover.driveSpeed = 0.2; hover.field_70159_w = 0.1;
            hover.field_70181_x = 0.08; hover.field_70179_y = 0.06;
            hover.hoverTarget = hover.field_70163_u + 2;
            double target = hover.hoverTarget;
            hover.input(pilot, 97, (byte) 1, (byte) -1, false);
            // Only the passenger leaves, through exitFlight. Every value set above is then
            // compared exactly.
            hover.exitFlight(passenger);
            require(passenger.func_184187_bx() == null && hover.func_184179_bs() == pilot,
                    "explicit Hover passenger exit preserves active pilot");
            require(hover.hoverTarget == target && hover.driveSpeed == 0.2
                            && hover.field_70159_w == 0.1 && hover.field_70181_x == 0.08
                            && hover.field_70179_y == 0.06,
                    "passenger exit does not stop motion or latch pilot height");
            // The private drive fields are read back by reflection because the exit may only clear
            // them for the leaving passenger.
            require((byte) field(hover, "forward") == 1 && (byte) field(hover, "strafe") == -1
                            && (byte) field(hover, "vertical") == 1 && !(boolean) field(hover, "brake"),
                    "passenger exit preserves pilot drive and vertical controls");
            hover.func_70071_h_();
            require(hover.acknowledgedInput() == 97, "passenger exit retains queued active-pilot input");
        } catch (Exception failure) {
            throw new IllegalStateException("Hover passenger exit regression", failure);
        } finally {
            // transferInProgress is set before the riders are dismounted and the entity is marked
            // dead.
            hover.transferInProgress = true;
            if (passenger.func_184187_bx() == hover) passenger.func_184210_p();
            if (pilot.func_184187_bx() == hover) pilot.func_184210_p();
            hover.func_70106_y();
        }
    }

    /**
     * The private constructor blocks instances, since the class is used only through its static
     * tick.
     */
    private VehicleControllerRuntimeChecks() {
    }
}
