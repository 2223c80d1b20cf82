/*
 * A client-side driver is called each client tick and runs one step of a thruster-only flight
 * check on the integrated server thread, returning true once the check passes. Step 0 builds a
 * wheeled base with six Impulse Engines and no Maxwell Drive, then has `VehicleTransfer` assemble
 * it. Step 1 boards the pilot, and step 2 checks the flight readout and the joined-group
 * arithmetic before requesting Flight. Step 3 steers for 700 ticks while recording peak height and
 * speed, then checks those peaks against the cruise handoff altitude and the speed cap. Static
 * fields carry state between scheduled steps; `craft` and `failure` are set from the transfer
 * callbacks.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.DeferredTileLoad;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Admitted Impulse Engines alone must offer and permit Flight. */
@SideOnly(Side.CLIENT)
public final class ThrusterFlightLiveChecks {
    /**
     * Anchor high above ground; the seat, controller, engines and runway are all placed at offsets
     * from it.
     */
    private static final BlockPos ROOT = new BlockPos(149, 180, 149);
    private static final BlockPos CONTROL = ROOT.func_177974_f();
    /**
     * The server task for the current step; `tick` never schedules a new one while this one is
     * still running.
     */
    private static Future<Boolean> pending;
    /**
     * `ticks` counts steps within a stage and is reset by `next`; `total` counts every step and
     * caps the whole run at 3000.
     */
    private static int stage, ticks, total;
    /**
     * Pre-incremented before each input, so every input call in stage 3 gets a new, larger number.
     */
    private static int sequence = 0x20000000;
    private static volatile EntityGroundVehicle craft;
    /**
     * Only updated while the craft reports `flying()`, so ground speed during the takeoff roll
     * does not count.
     */
    private static double highest, fastest;
    private static volatile Exception failure;

    /**
     * If the last step threw, `pending.get()` rethrows it wrapped in an `ExecutionException`,
     * which ends the run.
     */
    public static boolean tick(Minecraft client) throws Exception {
        // Closes any open screen and turns off pause-on-lost-focus, so the game is not paused by
        // the window.
        if (client.field_71462_r != null) client.func_147108_a(null);
        client.field_71474_y.field_82881_y = false;
        if (pending != null) {
            if (!pending.isDone()) return false;
            if (pending.get()) return true;
            pending = null;
        }
        // Schedules `advance` on the integrated server with the overworld and the first connected
        // player, so all world changes happen on the server thread.
        pending = client.func_71401_C().func_175586_a(() -> advance(
                client.func_71401_C().func_71218_a(0),
                (EntityPlayerMP) client.func_71401_C().func_184103_al().func_181057_v().get(0)));
        return false;
    }

    private static boolean advance(WorldServer world, EntityPlayerMP actor) throws Exception {
        // `total` is never reset, so a stage that stalls makes the run fail after 3000 steps at
        // most.
        require(++total < 3000, "fixture completes");
        ticks++;
        // An assembly error recorded by the `VehicleTransfer` callback in `build` is rethrown here
        // on the next step.
        if (failure != null) throw failure;
        if (stage == 0) { build(world, actor); next(); }
        else if (stage == 1) {
            // Waits until assembly has published `craft` and no transfer is still busy in the
            // world.
            if (craft != null && !VehicleTransfer.busy(world)) {
                require(craft.board(actor) && craft.func_184179_bs() == actor,
                        "pilot boards the thruster craft");
                next();
            }
        } else if (stage == 2) {
            // Lets the boarded craft settle for 20 steps before it is checked.
            if (ticks < 20) return false;
            checkJoinedGroups();
            VehicleFlightReadout readout = craft.flightReadout();
            require(readout.drives == 0 && readout.thrusters == 6 && readout.thrusterOnly(),
                    "six Impulse Engines and no Maxwell Drive: " + readout.drives + "/" + readout.thrusters);
            // The thrust must equal 0.48 to within 1e-9, and the readout must allow flight.
            require(Math.abs(readout.thrust - 0.48) < 1e-9 && readout.canFly(),
                    "thrusters alone give Flight thrust: thrust=" + readout.thrust
                            + " effective=" + readout.effectiveMass + " limit=" + readout.takeoffMass());
            require(VehicleStatus.flightBlocker(craft, actor) == null,
                    "Status offers Flight: " + VehicleStatus.flightBlocker(craft, actor));
            craft.requestFlight(actor);
            // Asking for Flight must start a takeoff roll straight away; a craft that is
            // immediately airborne would fail here.
            require(craft.takeoffRoll(), "Flight request starts a takeoff roll");
            next();
        } else if (stage == 3) {
            // The first input byte is 0 until `driveSpeed` reaches about 0.6 or the craft is
            // flying, and -1 from then on; the other byte is always 0.
            craft.input(actor, ++sequence, (byte) (craft.driveSpeed >= .5999 || craft.flying() ? -1 : 0), (byte) 0, false);
            if (craft.flying()) {
                highest = Math.max(highest, craft.field_70163_u);
                fastest = Math.max(fastest, craft.driveSpeed);
            }
            if (ticks % 40 == 0) System.out.println("[evmevel] thruster-flight progress t=" + ticks
                    + " roll=" + craft.takeoffRoll() + " flying=" + craft.flying()
                    + " y=" + craft.field_70163_u + " speed=" + craft.driveSpeed
                    + " pitch=" + craft.flightPitch() + " ground=" + craft.field_70122_E
                    + " z=" + craft.field_70161_v);
            // The checks run only after 700 steps of this stage; each earlier step only steers and
            // records.
            if (ticks < 700) return false;
            int handoff = craft.cruise.handoffAltitude();
            require(craft.flying() && !craft.cruise.active(),
                    "thruster craft keeps flying below the seed view: " + craft.field_70163_u);
            // The peak must stay more than one block below the handoff altitude, and cruise must
            // not have taken over.
            require(highest < handoff - 1, "climb stops below the seed-view handoff "
                    + handoff + ": highest Y=" + highest);
            // ROOT is at Y 180, so the craft must have climbed above Y 240.
            require(highest > ROOT.func_177956_o() + 60, "thruster craft climbs well clear of the runway: highest Y=" + highest);
            // The 1.000001 bound allows for rounding on a peak speed of 1 block per tick.
            require(fastest <= 1.000001, "thruster-only speed limit: fastest=" + fastest);
            System.out.println("[evmevel] thruster-flight PASS thrusters-only Flight offered, takeoff roll,"
                    + " climb capped at Y=" + String.format(Locale.ROOT, "%.1f", highest)
                    + " below handoff " + handoff + ", speed "
                    + String.format(Locale.ROOT, "%.2f", fastest) + " b/t");
            return true;
        }
        return false;
    }

    /** Joined groups multiply thruster and plate contributions; loose and disabled
     *  units keep x1. */
    private static void checkJoinedGroups() {
        Block engine = Block.func_149684_b("evmevel:impulse_engine");
        Block plate = Block.func_149684_b("evmevel:antigravity_plate");
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // The seat is at the same position passed as the structure's second argument below.
        cells.add(new VehicleStructure.Cell(new BlockPos(4, 1, 0),
                ModBlocks.PILOT_SEAT.func_176223_P(), null));
        IBlockState back = engine.func_176223_P().func_177226_a(
                BlockPropulsionLight.FACING, EnumFacing.SOUTH);
        // A 2 x 2 group of south-facing engines at x 0..1, y 1..2, z 5; these four are the joined
        // members.
        for (int x = 0; x < 2; x++) for (int y = 1; y < 3; y++)
            cells.add(new VehicleStructure.Cell(new BlockPos(x, y, 5), back, null));
        cells.add(new VehicleStructure.Cell(new BlockPos(5, 1, 5), back, null));
        NBTTagCompound separate = new NBTTagCompound();
        separate.func_74757_a("PropulsionJoin", false);
        // (6,1,5) is next to (5,1,5), but its `PropulsionJoin` is set to false, so neither forms a
        // group and both stay loose.
        cells.add(new VehicleStructure.Cell(new BlockPos(6, 1, 5), back, separate));
        IBlockState down = plate.func_176223_P().func_177226_a(
                BlockPropulsionLight.FACING, EnumFacing.DOWN);
        // A 3 x 3 group of down-facing plates at y 0, plus one loose plate at (8,0,0) that touches
        // none of them.
        for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++)
            cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, z), down, null));
        cells.add(new VehicleStructure.Cell(new BlockPos(8, 0, 0), down, null));
        VehicleStructure structure = new VehicleStructure(cells, new BlockPos(4, 1, 0), EnumFacing.NORTH, 3);
        require(Math.abs(PropulsionGroups.efficiency(structure, new BlockPos(1, 2, 5)) - 1.05) < 1e-9,
                "a 2 x 2 thruster member counts 1.05");
        require(PropulsionGroups.efficiency(structure, new BlockPos(5, 1, 5)) == 1.0
                && PropulsionGroups.efficiency(structure, new BlockPos(6, 1, 5)) == 1.0,
                "loose and join-disabled thrusters count 1");
        // 4 x 1.05 + 1 + 1 = 6.20 effective thrusters.
        require(Math.abs(PropulsionGroups.effectiveThrusters(structure) - 6.20) < 1e-9,
                "six thrusters with one 2 x 2 group: " + PropulsionGroups.effectiveThrusters(structure));
        require(Math.abs(PropulsionGroups.efficiency(structure, new BlockPos(2, 0, 2)) - 1.10) < 1e-9,
                "a 3 x 3 plate member counts 1.1");
        // floor(392.400000001) is 392, the whole-number hover capacity expected from the joined
        // plates.
        int expected = (int) Math.floor(392.400000001);
        require(VehicleFlight.hoverCapacity(structure) == expected,
                "joined plates lift more: " + VehicleFlight.hoverCapacity(structure) + " vs " + expected);
        System.out.println("[evmevel] thruster-flight joined groups PASS 2x2 thrusters x1.05,"
                + " 3x3 plates x1.1, loose/disabled x1, hover capacity " + expected);
    }

    private static void build(WorldServer world, EntityPlayerMP actor) {
        // The player is made creative and able to fly, the abilities are sent to the client, and
        // the player is moved to a viewpoint near ROOT before the fixture is built.
        actor.func_71033_a(GameType.CREATIVE);
        actor.field_71075_bZ.field_75100_b = true;
        actor.func_71016_p();
        actor.field_71135_a.func_147364_a(ROOT.func_177958_n() - 3.5, ROOT.func_177956_o() + 4,
                ROOT.func_177952_p() - 3.5, -45F, 20F);
        // Loads chunks every 16 blocks from x -16 to 16 and z -400 to 32 around ROOT, which covers
        // the whole runway.
        for (int x = -16; x <= 16; x += 16) for (int z = -400; z <= 32; z += 16)
            world.func_175726_f(ROOT.func_177982_a(x, 0, z));
        for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-4, -3, -6), ROOT.func_177982_a(8, 6, 8)))
            world.func_175698_g(at);
        // Lays a runway strip at ROOT y-3 from z-380 to z+6, long enough for the takeoff roll.
        for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-3, -3, -380), ROOT.func_177982_a(7, -3, 6)))
            world.func_180501_a(at, Blocks.field_192443_dR.func_176223_P(), 2);
        for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++)
            world.func_180501_a(ROOT.func_177982_a(x, -1, z), Blocks.field_150348_b.func_176223_P(), 2);
        Block wheel = null;
        for (Block block : Block.field_149771_c) if (block instanceof BlockWheel) { wheel = block; break; }
        require(wheel != null, "wheel available");
        // Wheels go under three corners of the 5 x 5 deck.
        for (BlockPos at : new BlockPos[]{ROOT.func_177982_a(0, -2, 0), ROOT.func_177982_a(4, -2, 0),
                ROOT.func_177982_a(4, -2, 4)})
            world.func_180501_a(at, wheel.func_176223_P(), 2);
        world.func_180501_a(ROOT.func_177982_a(2, 0, 1), ModBlocks.PILOT_SEAT.func_176223_P(), 2);
        ModBlocks.PILOT_SEAT.func_180633_a(world, ROOT.func_177982_a(2, 0, 1),
                world.func_180495_p(ROOT.func_177982_a(2, 0, 1)), actor, new ItemStack(ModBlocks.PILOT_SEAT));
        world.func_180501_a(ROOT.func_177982_a(3, 0, 1), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
        Block engine = Block.func_149684_b("evmevel:impulse_engine");
        require(engine instanceof com.evmevel.blocks.BlockPropulsionLight,
                "Impulse Engine registered");
        // Six south-facing engines at x 0, 2 and 4 for y 0 and 1, in the back row of the deck at z
        // 4.
        for (int x = 0; x <= 4; x += 2) for (int y = 0; y <= 1; y++) world.func_180501_a(ROOT.func_177982_a(x, y, 4),
                engine.func_176223_P().func_177226_a(com.evmevel.blocks.BlockPropulsionLight.FACING, EnumFacing.SOUTH), 2);
        DeferredTileLoad.flush(world);
        // The scan starts at the seat and keeps its source held while it runs in up to 300 batches
        // of 128.
        VehicleScan scan = new VehicleScan(world, ROOT.func_177982_a(2, 0, 1));
        scan.holdSource();
        for (int i = 0; i < 300 && !scan.step(128); i++) { }
        require(scan.result != null, "source scan " + scan.error);
        // Assembly runs through `VehicleTransfer`: on success it publishes `craft` and releases
        // the source; on error it releases the source and stores the exception for `advance` to
        // rethrow.
        VehicleTransfer.submit(world, () -> {
            craft = VehicleTransfer.assemble(world, scan.result, scan.origin, actor);
            scan.releaseSource();
        }, error -> { scan.releaseSource(); failure = error; });
    }

    /**
     * Moves to the next stage and restarts the per-stage step count; `total` keeps counting.
     */
    private static void next() { stage++; ticks = 0; }

    /**
     * Failure messages include the current stage and step count.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("thruster-flight stage=" + stage
                + " ticks=" + ticks + ": " + message);
    }

    private ThrusterFlightLiveChecks() { }
}
