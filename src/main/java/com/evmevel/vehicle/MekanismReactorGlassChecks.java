/*
 * Tests reactor glass from the mekanismgenerators namespace as part of a small ground vehicle,
 * once for each of four parking headings. Each pass clears a box, builds a fixture with a stone
 * floor, wheels, pilot seat, controller, thruster and two adjacent glass blocks, and scans it with
 * VehicleScan; extra unknown glass data must be refused. On the first pass the glass is linked to
 * a reactor object by reflection, and previews, transfer and scanning must all refuse it. Every
 * pass then turns the scan four times, assembles, reloads from a save, parks at its heading,
 * counts the glass in the world and rescans, and the last parked structure is returned.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Exact Mekanism standalone reactor-glass ownership checks. */
public final class MekanismReactorGlassChecks
{
    /**
     * Exact class name used to recognise glass tiles; subclasses do not match.
     */
    private static final String GLASS =
            "mekanism.generators.common.tile.reactor.TileEntityReactorGlass";

    /**
     * Every failed check throws with a reactor-glass prefix, so run ends at the first failure.
     */
    private static void require(boolean ok, String message)
    {
        if (!ok) throw new IllegalStateException("reactor-glass: " + message);
    }

    /**
     * Returns the first state, in registry and metadata order, whose tile class is exactly GLASS;
     * states that throw while being built or queried are skipped.
     */
    private static IBlockState glass(WorldServer world)
    {
        for (Block block : Block.field_149771_c)
        {
            if (!block.getRegistryName().func_110624_b().equals("mekanismgenerators")) continue;
            for (int meta = 0; meta < 16; meta++)
            {
                try
                {
                    IBlockState state = block.func_176203_a(meta);
                    TileEntity prototype = block.hasTileEntity(state)
                            ? block.createTileEntity(world, state) : null;
                    if (prototype != null && prototype.getClass().getName().equals(GLASS))
                        return state;
                }
                catch (RuntimeException ignored) {}
            }
        }
        throw new IllegalStateException("Installed Mekanism reactor glass not found");
    }

    /**
     * Throws on the first unmet requirement; the reflective calls can throw checked exceptions,
     * which is why it is declared to throw Exception.
     */
    public static VehicleStructure run(WorldServer world, EntityPlayerMP actor) throws Exception
    {
        VehicleStructure lastParked = null;
        IBlockState glass = glass(world);
        Block wheel = null;
        Block thruster = null;
        for (Block candidate : Block.field_149771_c)
        {
            // Takes the first wheel block and the first propulsion light for which
            // VehicleFlight.lift is false; both must exist.
            if (candidate instanceof BlockWheel && wheel == null) wheel = candidate;
            if (candidate instanceof BlockPropulsionLight
                    && !VehicleFlight.lift(candidate) && thruster == null) thruster = candidate;
        }
        require(wheel != null && thruster != null, "native vehicle fixtures");
        for (int direction = 0; direction < 4; ++direction)
        {
            // Passes sit 16 blocks apart in x so the cleared boxes, 11 blocks wide from -3 to +7,
            // never overlap: pass 0 clears x 2397 to 2407 and pass 1 starts at 2413.
            BlockPos land = new BlockPos(2400 + direction * 16, 120, 64);
            BlockPos seat = land.func_177984_a();
            BlockPos upper = land.func_177982_a(2, 1, 0);
            for (BlockPos cell : BlockPos.func_177980_a(
                    land.func_177982_a(-3, -2, -3), land.func_177982_a(7, 6, 7)))
            {
                world.func_175726_f(cell);
                // Inside the box only the layer two below land, y 118, becomes stone; every other
                // cell becomes air, removing whatever was there.
                world.func_180501_a(cell, cell.func_177956_o() == land.func_177956_o() - 2
                        ? Blocks.field_150348_b.func_176223_P()
                        : Blocks.field_150350_a.func_176223_P(), 2);
            }
            for (int x = 0; x < 3; ++x) for (int z = 0; z < 3; ++z)
                world.func_180501_a(land.func_177982_a(x, 0, z), Blocks.field_150348_b.func_176223_P(), 2);
            // Three wheels go one block below the floor at x,z offsets (0,0), (2,0) and (2,2).
            for (BlockPos p : Arrays.asList(land.func_177977_b(),
                    land.func_177982_a(2, -1, 0), land.func_177982_a(2, -1, 2)))
                world.func_180501_a(p, wheel.func_176223_P(), 2);
            world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
            // The seat block's handler is then called with the actor and a seat item stack.
            ModBlocks.PILOT_SEAT.func_180633_a(world, seat,
                    world.func_180495_p(seat), actor, new ItemStack(ModBlocks.PILOT_SEAT));
            world.func_180501_a(land.func_177982_a(1, 1, 0),
                    ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
            world.func_180501_a(land.func_177982_a(0, 1, 1), thruster.func_176223_P(), 2);
            // Two glass blocks side by side, at land plus (2,1,0) and its neighbour; the later
            // count expects exactly two.
            world.func_180501_a(upper, glass, 2);
            world.func_180501_a(upper.func_177968_d(), glass, 2);

            VehicleScan scan = new VehicleScan(world, seat);
            // Steps the scan with a budget of 128 per call for up to 1000 calls, stopping as soon
            // as step returns true.
            for (int ticks = 0; ticks < 1000 && !scan.step(128); ++ticks) {}
            require(scan.result != null && scan.error == null,
                    "ordinary standalone glass scan: " + scan.error);
            int glassCount = 0;
            VehicleWorld scanView = new VehicleWorld(world, scan.result);
            for (VehicleStructure.Cell cell : scan.result.cells)
            {
                if (scanView.func_175625_s(cell.pos) == null
                        || !scanView.func_175625_s(cell.pos).getClass().getName().equals(GLASS))
                    continue;
                ++glassCount;
                // An extra integer key that the glass does not write must make
                // requireExactTileData throw IllegalArgumentException; any other exception escapes
                // and fails the run.
                NBTTagCompound extra = cell.tileData();
                extra.func_74768_a("UnknownImportantData", 42);
                boolean rejected = false;
                try
                {
                    MovingBlockSupport.requireExactTileData(
                            new VehicleStructure.Cell(cell.pos, cell.state, extra),
                            scanView.func_175625_s(cell.pos));
                }
                catch (IllegalArgumentException expected) { rejected = true; }
                require(rejected, "unknown glass data remains refused");
            }
            require(glassCount == 2, "adjacent standalone glass both captured");

            // The reactor link is tested only on the first heading.
            if (direction == 0)
            {
                TileEntity glassTile = world.func_175625_s(upper);
                require(scan.result.matches(world, scan.origin)
                                && scan.result.matchesExact(world, scan.origin),
                        "fresh standalone preview matches the world");
                // Link the live glass to a transient reactor through reflection.
                Field link = glassTile.getClass().getField("fusionReactor");
                // Builds the reactor through the first public constructor of the field's type,
                // with a single null argument.
                Object reactor = link.getType().getConstructors()[0].newInstance((Object)null);
                link.set(glassTile, reactor);
                // The finally block unlinks the glass even when a check fails, so later steps see
                // unlinked glass.
                try
                {
                    // Linking changes the live tile, so a preview scanned before the link must
                    // stop matching.
                    require(!scan.result.matches(world, scan.origin)
                                    && !scan.result.matchesExact(world, scan.origin),
                            "a new transient reactor link invalidates an existing preview");
                    boolean transferRejected = false;
                    try { VehicleTransfer.assemble(world, scan.result, scan.origin, actor); }
                    catch (IllegalArgumentException expected)
                    {
                        // Only a refusal whose message mentions detaching reactor glass counts; if
                        // assemble returns normally, the flag stays false.
                        transferRejected = expected.getMessage().contains("Detach Reactor Glass");
                    }
                    require(transferRejected, "final transfer rechecks the live reactor link");
                    VehicleScan linkedScan = new VehicleScan(world, seat);
                    for (int ticks = 0; ticks < 1000 && !linkedScan.step(128); ++ticks) {}
                    require(linkedScan.result == null && linkedScan.error != null
                                    && linkedScan.error.contains("Detach Reactor Glass"),
                            "linked reactor member refused before changing the source: "
                            + linkedScan.error);
                    // Reference equality shows the refused transfer and scan left the original
                    // tile object in place.
                    require(world.func_175625_s(upper) == glassTile,
                            "linked refusal preserves source ownership");
                }
                finally { link.set(glassTile, null); }
            }

            VehicleStructure cycle = scan.result;
            for (int turn = 0; turn < 4; ++turn)
            {
                cycle = VehicleRotation.rotate(cycle, new VehicleWorld(world, cycle), 1);
                MovingBlockSupport.validate(cycle, new VehicleWorld(world, cycle));
            }
            // Four quarter turns must reproduce the written form of the scan exactly, glass data
            // included.
            require(cycle.write().equals(scan.result.write()), "four rotations preserve all glass data");

            EntityGroundVehicle craft = VehicleTransfer.assemble(world, scan.result, scan.origin, actor);
            require(!craft.hover, "ordinary Taxi mode");
            EntityGroundVehicle reloaded = new EntityGroundVehicle(world);
            // A new entity loads the compound the craft writes, and its structure must write
            // identically.
            reloaded.func_70020_e(craft.func_189511_e(new NBTTagCompound()));
            require(reloaded.structure != null
                            && reloaded.structure.write().equals(craft.structure.write()),
                    "saved vehicle reload preserves glass");
            // The reloaded copy serves only the comparison; its signals are closed before the
            // final call on it.
            reloaded.signals.close();
            reloaded.func_70106_y();

            // Set to 0, 90, 180 and 270 over the four passes before planning, so each pass parks
            // at a different heading.
            craft.field_70177_z = direction * 90;
            VehicleRotation.Plan plan = VehicleRotation.plan(craft);
            VehicleTransfer.park(world, craft, plan.origin, actor, false);
            // Kept so the caller receives the structure parked on the final heading.
            lastParked = plan.structure;
            int parkedGlass = 0;
            for (VehicleStructure.Cell cell : plan.structure.cells)
            {
                // Counts only cells of the glass block whose world tile at origin plus offset is
                // exactly GLASS, and each must have the planned state object.
                if (cell.state.func_177230_c() != glass.func_177230_c()
                        || world.func_175625_s(plan.origin.func_177971_a(cell.pos)) == null
                        || !world.func_175625_s(plan.origin.func_177971_a(cell.pos)).getClass().getName().equals(GLASS))
                    continue;
                ++parkedGlass;
                require(world.func_180495_p(plan.origin.func_177971_a(cell.pos)) == cell.state,
                        "native parked glass state");
            }
            // Exactly two glass, the craft's flag set and no pending transfer are required before
            // the next heading.
            require(parkedGlass == 2 && craft.field_70128_L
                            && !VehicleTransfer.pending(world),
                    "one native owner after parking at heading " + direction);

            // Rescans from the parked seat position to show the parked glass can be captured
            // again.
            VehicleScan parked = new VehicleScan(world, plan.origin.func_177971_a(plan.structure.seat));
            for (int ticks = 0; ticks < 1000 && !parked.step(128); ++ticks) {}
            require(parked.result != null && parked.error == null,
                    "parked glass can be recaptured: " + parked.error);
        }
        System.out.println("[evmevel] reactor-glass PASS standalone adjacent glass"
                + " four parked headings vehicle save/reload recapture linked-reactor"
                + " refusal unknown-data refusal native ownership");
        return lastParked;
    }

    private MekanismReactorGlassChecks() {}
}
