/*
 * A server world-tick check, switched on by a JVM system property, builds a fuel-line fixture in
 * the overworld once and then polls it each tick until it passes or fails. The fixture is a
 * wheeled base with a pilot seat and controller, a Maxwell drive, a Hex Tank holding 8000 fuel,
 * and two Fluiducts with a Servo fitted between them. Once the drive is full and some fuel is
 * still inside the ducts, three checks run: the ducts' saved data, the Servo copy materials, and
 * whether a vehicle scan captures both ducts. Static `stage`, `ticks` and the stored positions
 * carry state between ticks, and `require` aborts with both counters in its message.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityHexTank;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class ThermalTransferServerChecks {
    /**
     * Fixed anchor for the fixture; every other position is an offset from it, and `CONTROL` is
     * the neighbour where the vehicle controller goes and the scan starts.
     */
    private static final BlockPos ROOT = new BlockPos(2, 100, 2);
    private static final BlockPos CONTROL = ROOT.func_177974_f();
    /**
     * `stage` 0 builds, 1 waits and checks, and 2 means passed, after which `tick` returns at
     * once; `ticks` counts calls within the current stage.
     */
    private static int stage, ticks;
    private static BlockPos engine, tank;
    private static BlockPos[] ducts;

    @SubscribeEvent
    public static void tick(TickEvent.WorldTickEvent event) {
        // `Boolean.getBoolean` reads a JVM system property, so the check does nothing unless the
        // server was started with `-Devmevel.thermalTransferChecks=true`.
        if (!Boolean.getBoolean("evmevel.thermalTransferChecks")) return;
        if (event.phase != TickEvent.Phase.END || !(event.world instanceof WorldServer)
                || event.world.field_73011_w.getDimension() != 0 || stage == 2) return;
        WorldServer world = (WorldServer) event.world;
        // The pre-increment counts this call before testing, so a stage that reaches 400 calls
        // throws; the build stage resets the count to 0 when it finishes.
        require(++ticks < 400, "bounded fixture");
        if (stage == 0) {
            build(world);
            stage = 1;
            ticks = 0;
            return;
        }
        // Positions saved by `build` are read back here, so this code depends on `build` having
        // run in an earlier tick.
        TileEntityConstructor drive = (TileEntityConstructor) world.func_175625_s(engine);
        int stored = ((TileEntityHexTank) world.func_175625_s(tank)).tank.getFluidAmount();
        // Fuel that has left the tank but is not yet in the drive must be inside the ducts. For
        // example, tank 5000 and drive 2500 give 8000 - 5000 - 2500 = 500 in transit; the 8000
        // matches the amount `build` put into the tank.
        int inTransit = 8000 - stored - drive.maxwellFuel();
        // Waits for at least 60 ticks, a full drive and a positive amount in transit, so the
        // checks below see ducts that are actually holding fuel; if this state is not reached
        // within 300 ticks, the check fails with the three amounts.
        if (ticks < 60 || drive.maxwellFuel() < drive.maxwellCapacity() || inTransit <= 0) {
            require(ticks < 300, "Servo moves fuel through the Fluiduct: tank=" + stored
                    + " drive=" + drive.maxwellFuel() + " ducts=" + inTransit);
            return;
        }

        // The compound written for each duct must not be empty.
        for (BlockPos duct : ducts) {
            require(!TransferNetworkCompat.write(world.func_175625_s(duct)).func_82582_d(),
                    "native duct save share at " + duct);
        }
        // `ducts[1]` is offset 2 from the inlet and the tank is offset 3 in the same direction, so
        // this is the duct next to the tank, where the Servo was fitted; its materials must be the
        // duct plus a Servo as the second entry.
        List<ItemStack> materials = TransferNetworkCompat.thermalCopyMaterials(
                world.func_175625_s(ducts[1]));
        require(materials.size() == 2 && materials.get(1).func_77973_b() ==
                Item.func_111206_d("thermaldynamics:servo"),
                "duct and fitted Servo materials: " + materials);
        VehicleScan scan = new VehicleScan(world, CONTROL);
        scan.holdSource();
        scan.measureWeight();
        // Scans in batches of 256 for up to 400 rounds; the `finally` releases the held source
        // even when `step` throws.
        try { for (int i = 0; i < 400 && !scan.step(256); i++) { } }
        finally { scan.releaseSource(); }
        require(scan.error == null && scan.result != null,
                "vehicle scan admits the fuelled Fluiduct: " + scan.error);
        int carried = 0;
        // Cell positions are relative to `scan.origin`, so they are added to it to find each tile
        // in the world.
        for (VehicleStructure.Cell cell : scan.result.cells)
            if (TransferNetworkCompat.onboard(
                    world.func_175625_s(scan.origin.func_177971_a(cell.pos)))) carried++;
        require(carried == 2, "both Fluiducts are captured: " + carried);
        stage = 2;
        System.out.println("[evmevel] thermal-transfer PASS physical server Fluiduct save share, Servo materials and vehicle scan with fuel in transit=" + inTransit);
    }

    /**
     * Runs once: the world is prepared in order (clear, floor, wheels, seat, controller, drive,
     * tank, ducts, Servo, fuel) before the deferred tile loads are flushed.
     */
    private static void build(WorldServer world) {
        FakePlayer actor = FakePlayerFactory.getMinecraft(world);
        // For every position in the box from ROOT-(3,4,3) to ROOT+(14,6,25), loads the chunk,
        // removes any tile entity and clears the block, so leftovers from earlier runs cannot
        // affect the fixture.
        for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-3, -4, -3), ROOT.func_177982_a(14, 6, 25))) {
            world.func_175726_f(at);
            world.func_175713_t(at);
            world.func_175698_g(at);
        }
        // Lays a wide floor at ROOT y-3 and a narrower deck at y-1; the wheels go in the layer
        // between them.
        for (int x = -2; x <= 13; x++) for (int z = -2; z <= 24; z++)
            world.func_180501_a(ROOT.func_177982_a(x, -3, z), Blocks.field_150348_b.func_176223_P(), 2);
        for (int x = 0; x <= 11; x++) for (int z = 0; z <= 22; z++)
            world.func_180501_a(ROOT.func_177982_a(x, -1, z), Blocks.field_150348_b.func_176223_P(), 2);
        Block wheel = null;
        // Uses the first registered `BlockWheel`, whichever mod block that is.
        for (Block block : Block.field_149771_c) if (block instanceof BlockWheel) { wheel = block; break; }
        require(wheel != null, "wheel available");
        for (BlockPos point : new BlockPos[]{ROOT.func_177982_a(0, -2, 0), ROOT.func_177982_a(11, -2, 0),
                ROOT.func_177982_a(11, -2, 22)})
            world.func_180501_a(point, wheel.func_176223_P(), 2);
        world.func_180501_a(ROOT, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
        // Runs the seat's placement hook as the fake player, as if a player had placed it.
        ModBlocks.PILOT_SEAT.func_180633_a(world, ROOT, world.func_180495_p(ROOT), actor,
                new ItemStack(ModBlocks.PILOT_SEAT));
        world.func_180501_a(CONTROL, ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
        engine = ROOT.func_177982_a(7, 0, 14);
        TileEntityConstructor drive = MaxwellRuntimeChecks.assemble(world, engine, 3, EnumFacing.WEST, 0, 0);
        // The tank is placed three steps from the drive's WEST port, which leaves two positions
        // for the ducts in between.
        BlockPos inlet = drive.maxwellPort(EnumFacing.WEST);
        tank = inlet.func_177985_f(3);
        Block fuelTank = Block.func_149684_b("evmevel:hexagonal_fuel_tank");
        world.func_180501_a(tank, fuelTank.func_176223_P()
                .func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.EAST), 2);
        Block fluiduct = Block.func_149684_b("thermaldynamics:duct_16");
        require(fluiduct != null && fluiduct != Blocks.field_150350_a, "Thermal Fluiduct installed");
        ducts = new BlockPos[]{inlet.func_177976_e(), inlet.func_177985_f(2)};
        for (BlockPos duct : ducts) {
            // Flag 3 is used here, unlike the 2 used elsewhere in the frame, and it also sends
            // neighbour updates; the placement hook then runs as the fake player.
            world.func_180501_a(duct, fluiduct.func_176203_a(0), 3);
            fluiduct.func_180633_a(world, duct, world.func_180495_p(duct), actor, new ItemStack(fluiduct));
        }
        Item servo = Item.func_111206_d("thermaldynamics:servo");
        require(servo != null, "Thermal Servo installed");
        // The fake player holds the Servo only while using it on the tank's EAST face; the hand is
        // emptied right after the use must return SUCCESS.
        actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(servo));
        require(servo.func_180614_a(actor, world, tank, EnumHand.MAIN_HAND, EnumFacing.EAST,
                0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS, "Servo fitted on the tank side of the Fluiduct");
        actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        world.func_180501_a(ducts[1].func_177984_a(), Blocks.field_150451_bX.func_176223_P(), 3);
        Fluid refined = FluidRegistry.getFluid("refined_fuel");
        // Uses the registered `refined_fuel` fluid if there is one, otherwise the test fuel from
        // `MaxwellRuntimeChecks`.
        Fluid fuel = refined != null ? refined : MaxwellRuntimeChecks.testFuel();
        // The fill must accept all 8000 units, because the in-transit count in `tick` assumes that
        // total.
        require(((TileEntityHexTank) world.func_175625_s(tank))
                .fill(new FluidStack(fuel, 8000), true) == 8000, "filled the Hex Tank");
        DeferredTileLoad.flush(world);
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("thermal-transfer stage=" + stage + " ticks=" + ticks + ": " + message);
    }

    private ThermalTransferServerChecks() { }
}
