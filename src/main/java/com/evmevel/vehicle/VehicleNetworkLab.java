/*
 * Runs a scripted two-player test of a ground vehicle on the dedicated server, and delays or drops
 * vehicle network traffic when the lab property is on. Inbound input packets pass through input
 * and outbound state packets through state, and both queue deferred actions in deliveries. The
 * END-phase server tick runs the actions that are due, prepares the world once, and builds and
 * spawns the test craft once both named players are online. After that, each tick moves the
 * observer through every passenger seat and checks riders and seat positions. Phase, delay,
 * counters and the flight tap are static state shared by these methods.
 */
package com.evmevel.vehicle;

import com.evmevel.network.TrackingPackets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Vehicle network fault lab, enabled by -Dvandorlabs.vehicleNetworkLab=true. */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class VehicleNetworkLab {
    /**
     * Boolean.getBoolean is true only when the evmevel.vehicleNetworkLab system property equals
     * "true", ignoring case. When it is false, input and state return false and tick does nothing,
     * but an armed flight tap still acts in input.
     */
    public static final boolean ENABLED = Boolean.getBoolean("evmevel.vehicleNetworkLab");
    /**
     * Base delay in milliseconds for each phase; delay clamps the phase to index 3, so phase 4
     * keeps 200 ms.
     */
    private static final int[] DELAYS = {0, 50, 100, 200};
    private static final List<Delivery> deliveries = new ArrayList<>();
    /**
     * The fixed seed repeats the same jitter sequence from run to run as long as calls come in the
     * same order.
     */
    private static final Random random = new Random(0x2cf);
    private static EntityGroundVehicle craft;
    /**
     * ticks counts only ticks after the craft exists with both players online; inputs and states
     * count every packet the lab takes, dropped ones included.
     */
    private static int ticks, inputs, states;
    private static boolean prepared;
    private static FlightTap flightTap;
    private static final List<BlockPos> passengerSeats = new ArrayList<>();
    private static final Set<BlockPos> testedSeats = new HashSet<>();

    private static final class Delivery {
        final long at;
        final Runnable action;
        Delivery(long at, Runnable action) { this.at = at; this.action = action; }
    }

    /**
     * Zero until the craft is built, then one step per 240 ticks capped at 4; for example ticks
     * 500 gives phase 2.
     */
    public static int phase() { return craft == null ? 0 : Math.min(4, ticks / 240); }
    public static int elapsed() { return ticks % 240; }

    /**
     * The delay is the base plus jitter of -20 to +20 ms, clamped at zero, so phase 2 gives 80 to
     * 120 ms. A zero base gets no jitter, so in phase 0 the action runs at the next tick end.
     */
    private static void delay(Runnable action) {
        int ms = DELAYS[Math.min(3, phase())];
        deliveries.add(new Delivery(System.nanoTime()
                + Math.max(0, ms + (ms == 0 ? 0 : random.nextInt(41) - 20)) * 1_000_000L, action));
    }

    /** Captures the flight bank change between a strafe press and its release. */
    public static final class FlightTap {
        private final EntityGroundVehicle vehicle;
        /**
         * -1 means no strafe press has been seen yet.
         */
        private long pressed = -1;
        private float initialBank;
        /**
         * Stays null until a release has been measured; volatile so a read from another thread
         * sees the stored value.
         */
        private volatile Float bank;
        private FlightTap(EntityGroundVehicle vehicle) { this.vehicle = vehicle; }
        public Float bank() { return bank; }

        /**
         * Returning true holds the packet back. The press packet and the final release pass
         * through, and everything between them is held. With a press at time 100, a release at 104
         * is swallowed and the tap keeps waiting, while a release at 108 or later is measured.
         */
        private boolean intercept(VehicleNetwork.Packet packet) {
            long now = vehicle.field_70170_p.func_82737_E();
            if (pressed < 0) {
                if (packet.strafe == 0) return false;
                pressed = now;
                initialBank = vehicle.flightBank();
                return false;
            }
            if (now - pressed >= 8 && packet.strafe == 0) {
                // The bank difference is normalised by MathHelper.func_76142_g, and clearing
                // flightTap disarms the tap so later packets flow normally.
                bank = MathHelper.func_76142_g(vehicle.flightBank() - initialBank);
                flightTap = null;
                return false;
            }
            return true;
        }
    }

    /**
     * Only one tap exists at a time, and a new call replaces any armed one; the caller polls
     * bank() on the returned object.
     */
    public static FlightTap delayFlightTap(EntityGroundVehicle vehicle) {
        if (!vehicle.flying()) throw new IllegalStateException("The keyboard fixture is not in Flight");
        return flightTap = new FlightTap(vehicle);
    }

    /**
     * Returns true when the lab has taken the packet. The tap is checked before ENABLED and sees
     * only packets from the player that func_184179_bs reports for that same vehicle.
     */
    public static boolean input(EntityPlayerMP player, VehicleNetwork.Packet packet, EntityGroundVehicle vehicle) {
        if (flightTap != null && vehicle == flightTap.vehicle && player == vehicle.func_184179_bs()
                && flightTap.intercept(packet)) return true;
        if (!ENABLED) return false;
        // Every 19th input packet is dropped.
        if (++inputs % 19 != 0) delay(() -> vehicle.input(player, packet.sequence, packet.forward, packet.strafe, packet.flag));
        return true;
    }

    public static boolean state(VehicleNetwork.Packet packet, EntityGroundVehicle vehicle) {
        if (!ENABLED) return false;
        // The packet is stamped with the current phase and tick offset before queueing, so it
        // carries the values from when it was taken, not from when it is sent. Every 17th state
        // packet is dropped.
        packet.total = phase();
        packet.offset = elapsed();
        if (++states % 17 != 0) delay(() -> TrackingPackets.send(packet, vehicle));
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so deliveries and checks happen once per server tick.
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        Iterator<Delivery> ready = deliveries.iterator();
        // Due actions are removed and collected first and run afterwards, so an action that queues
        // a new delivery never changes the list under the iterator; new entries wait for a later
        // tick.
        List<Runnable> work = new ArrayList<>();
        long now = System.nanoTime();
        while (ready.hasNext()) {
            Delivery d = ready.next();
            if (now >= d.at) { work.add(d.action); ready.remove(); }
        }
        for (Runnable action : work) action.run();

        WorldServer world = server.func_71218_a(0);
        // One-time setup that runs even before the players join: it turns off mob spawning, sets
        // the time to 6000 and lays a 97 by 97 sheet of 9,409 blocks at y=100 with flag 2.
        if (!prepared) {
            prepared = true;
            world.func_82736_K().func_82764_b("doMobSpawning", "false");
            world.func_72877_b(6000);
            for (BlockPos at : BlockPos.func_177980_a(new BlockPos(-48, 100, -48), new BlockPos(48, 100, 48)))
                world.func_180501_a(at, net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
        }
        EntityPlayerMP driver = server.func_184103_al().func_152612_a("VDriver");
        EntityPlayerMP observer = server.func_184103_al().func_152612_a("VObserver");
        // Until both named players are online nothing below runs, though queued deliveries above
        // still flush.
        if (driver == null || observer == null) return;
        if (craft == null) {
            // The craft is built only once: a 12 by 5 floor of 60 cells at y=0, a two-part pilot
            // seat at (11,1,2) and a two-part door at (0,1,2).
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            for (int x = 0; x < 12; x++) for (int z = 0; z < 5; z++)
                cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, z), net.minecraft.init.Blocks.field_150348_b.func_176223_P(), null));
            BlockPos seat = new BlockPos(11, 1, 2);
            cells.add(new VehicleStructure.Cell(seat, com.evmevel.blocks.ModBlocks.PILOT_SEAT.func_176223_P(), null));
            cells.add(new VehicleStructure.Cell(seat.func_177984_a(), com.evmevel.blocks.ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(com.evmevel.blocks.BlockPilotSeat.UPPER, true), null));
            BlockPos door = new BlockPos(0, 1, 2);
            cells.add(new VehicleStructure.Cell(door, net.minecraft.init.Blocks.field_180413_ao.func_176223_P(), null));
            cells.add(new VehicleStructure.Cell(door.func_177984_a(), net.minecraft.init.Blocks.field_180413_ao.func_176223_P()
                    .func_177226_a(net.minecraft.block.BlockDoor.field_176523_O, net.minecraft.block.BlockDoor.EnumDoorHalf.UPPER), null));
            int chairIndex = 0;
            // Every registered block whose default state VehicleSeats supports becomes a passenger
            // seat, except the pilot seat. The programmable chair expands to 15 variants with
            // style variant/3 (0 to 4) and height variant%3 (0 to 2), so variant 7 gives style 2
            // and height 1.
            for (Block block : Block.field_149771_c) {
                net.minecraft.block.state.IBlockState state = block.func_176223_P();
                if (!VehicleSeats.supports(state) || block == com.evmevel.blocks.ModBlocks.PILOT_SEAT) continue;
                int variants = block == com.evmevel.blocks.ModBlocks.PROGRAMMABLE_CHAIR ? 15 : 1;
                for (int variant = 0; variant < variants; variant++) {
                    // Seats go four to a row, 3 blocks apart, starting at z=5 past the floor; for
                    // example chairIndex 5 lands at x=4, z=8. Each seat therefore gets its own
                    // supporting cell at y=0 below.
                    BlockPos at = new BlockPos(1 + (chairIndex % 4) * 3, 1, 5 + (chairIndex / 4) * 3);
                    chairIndex++;
                    net.minecraft.tileentity.TileEntity tile = block.hasTileEntity(state) ? block.createTileEntity(world, state) : null;
                    if (tile instanceof com.evmevel.tiles.TileEntityProgrammableChair) {
                        ((com.evmevel.tiles.TileEntityProgrammableChair) tile).setStyle(variant / 3);
                        ((com.evmevel.tiles.TileEntityProgrammableChair) tile).setHeight(variant % 3);
                    }
                    // The tile's saved NBT goes into the cell so the built chair keeps its style
                    // and height.
                    net.minecraft.nbt.NBTTagCompound data = tile == null ? null : tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
                    cells.add(new VehicleStructure.Cell(at, state, data));
                    passengerSeats.add(at);
                    // Cockpit blocks get no upper half; other seats get one with
                    // BlockBridgeChair.UPPER set.
                    if (!(block instanceof com.evmevel.blocks.BlockCockpit))
                        cells.add(new VehicleStructure.Cell(at.func_177984_a(), state.func_177226_a(com.evmevel.blocks.BlockBridgeChair.UPPER, true), null));
                    cells.add(new VehicleStructure.Cell(at.func_177977_b(), net.minecraft.init.Blocks.field_150348_b.func_176223_P(), null));
                }
            }
            if (passengerSeats.isEmpty()) throw new IllegalStateException("No decorative passenger chairs registered");
            craft = new EntityGroundVehicle(world);
            craft.install(VehicleTaxiMode.withSetting(new VehicleStructure(cells, seat, net.minecraft.util.EnumFacing.NORTH, 1), false));
            // Spawned at y=101, one block above the sheet laid at y=100.
            craft.func_70107_b(-6, 101, -2);
            if (!world.func_72838_d(craft)) throw new IllegalStateException("dedicated craft spawn failed");
            // The passenger boards first and must not take pilot control.
            driver.func_71033_a(net.minecraft.world.GameType.CREATIVE);
            observer.func_71033_a(net.minecraft.world.GameType.CREATIVE);
            driver.func_70634_a(5, 103, 0);
            observer.field_71135_a.func_147364_a(0.0, 108.0, 12.0, 180.0F, 25.0F);
            net.minecraft.util.math.BlockPos firstPassenger = passengerSeats.stream()
                    .filter(p -> craft.structure.at(p).state.func_177230_c() == com.evmevel.blocks.ModBlocks.PROGRAMMABLE_CHAIR)
                    .findFirst().orElseThrow(() -> new IllegalStateException("Programmable Chair fixture missing"));
            // The observer boards the first programmable chair, and func_184179_bs must stay null.
            // The driver then boards and must become the one it reports.
            if (!craft.board(observer, firstPassenger) || craft.func_184179_bs() != null
                    || !craft.board(driver) || craft.func_184179_bs() != driver)
                throw new IllegalStateException("Passenger-first boarding took pilot control");
        }
        ticks++;
        // Move the observer to the next passenger seat every 24 ticks.
        net.minecraft.util.math.BlockPos selected = passengerSeats.get((ticks - 1) / 24 % passengerSeats.size());
        // The seat is reassigned and the rider repositioned on every tick, not just when the
        // selection changes.
        craft.assignSeat(observer, selected);
        craft.func_184232_k(observer);
        testedSeats.add(selected);
        // These rider and pilot invariants are checked on every tick, so a lost rider fails
        // straight away.
        if (observer.func_184187_bx() != craft || driver.func_184187_bx() != craft
                || craft.func_184188_bt().size() != 2
                || craft.func_184179_bs() != driver) {
            throw new IllegalStateException("Dedicated passenger seating lost a rider or pilot control");
        }
        // The expected seat point comes from the craft's current pose and yaw, and the observer
        // must match it within 1.0E-8 under func_72436_e.
        Vec3d expected = craft.seatPosition(new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z), observer);
        if (expected.func_72436_e(observer.func_174791_d()) > 1.0E-8)
            throw new IllegalStateException("Passenger did not follow rotated chair position");
        // By tick 940 the rotation reaches index 939/24 = 39, which is 40 slots, so the
        // completeness check passes only with at most 40 passenger seats.
        if (ticks == 940) {
            if (testedSeats.size() != passengerSeats.size()) throw new IllegalStateException("Passenger chair matrix incomplete");
            System.out.println("[evmevel] vehicle-passengers PASS two remote players passenger-first boarding models=" + testedSeats.size()
                    + " synchronized chair assignments translation rotation");
        }
        // Every 60 ticks the door at its lower cell (0,1,2) is toggled.
        if (ticks % 60 == 0) VehicleDoors.toggle(craft, new BlockPos(0, 1, 2));
        if (ticks == 960) System.out.println("[evmevel] vehicle-controller " + craft.diagnostics.summary());
        // 240 ticks is one phase, so this logs once per phase with cumulative packet counts.
        if (ticks % 240 == 0)
            System.out.println("[evmevel] vehicle-network phase=" + phase() + " inputs=" + inputs + " state=" + states);
    }
}
