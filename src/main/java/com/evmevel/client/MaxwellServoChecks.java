/*
 * Checks that a servo with redstone refuels a Maxwell drive from a hexagonal tank without losing
 * fluid. tick submits one sample call at a time through func_175586_a and returns its result once
 * the Future completes. The first sample builds the fixture and records a start time; later
 * samples read the tank, the drive and the duct grid's buffer, require their sum to stay 16000,
 * and wait for a settled split. After one pass the duct network is lengthened and the check
 * repeats, finishing on the second pass.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityHexTank;

import java.util.concurrent.Future;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.IFluidTank;

final class MaxwellServoChecks {
    private static final EnumFacing SIDE = EnumFacing.NORTH;
    private static TileEntityConstructor engine;
    private static TileEntityHexTank tank;
    private static BlockPos servo;
    /**
     * World time at which the current pass began, used for the 20-tick grid wait and the 320-tick
     * settle limit.
     */
    private static long start;
    /**
     * Consecutive samples that match the expected split; any mismatch resets it.
     */
    private static int stable;
    /**
     * False for the short network, true after three more ducts are added.
     */
    private static boolean longerNetwork;
    private static Future<Boolean> step;

    private MaxwellServoChecks() {}

    static boolean tick(Minecraft mc) throws Exception {
        if (step == null) {
            step = mc.func_71401_C()
                    .func_175586_a(() -> sample((EntityPlayerMP) mc.func_71401_C()
                            .func_184103_al().func_181057_v().get(0)));
            return false;
        }
        if (!step.isDone()) return false;
        // Only one sample is in flight at a time; a completed result clears step so the next tick
        // submits another.
        boolean finished = step.get().booleanValue();
        step = null;
        if (finished) {
            System.out.println("[evmevel][reprolab] utility26-focused PASS redstone servo refuelling");
        }
        return finished;
    }

    private static boolean sample(EntityPlayerMP player) throws Exception {
        WorldServer world = player.func_71121_q();
        if (engine == null) {
            BlockPos root = player.func_180425_c().func_177981_b(8);
            engine = MaxwellRuntimeChecks.assemble(
                    world, root, 3, SIDE, 0, 0);
            BlockPos inlet = engine.maxwellPort(SIDE);
            servo = inlet.func_177967_a(SIDE, 2);
            BlockPos storage = servo.func_177972_a(SIDE);
            Block hex = Block.func_149684_b("evmevel:hexagonal_fuel_tank");
            world.func_180501_a(storage, hex.func_176223_P()
                    .func_177226_a(BlockAnimatedScreenSelector.FACING, SIDE), 3);
            tank = (TileEntityHexTank) world.func_175625_s(storage);
            // The tank receives the 16000 units that every later sample checks against.
            Fluid fuel = FluidRegistry.getFluid("refined_fuel");
            if (fuel == null) throw new IllegalStateException("Install Thermal Foundation refined fuel");
            tank.fill(new FluidStack(fuel, 16000), true);
            placeDuct(world, player, inlet.func_177972_a(SIDE));
            placeDuct(world, player, servo);
            ItemStack item = new ItemStack(Item.func_111206_d("thermaldynamics:servo"));
            player.func_184611_a(EnumHand.MAIN_HAND, item);
            // The servo item is used on the storage position from face func_176734_d of SIDE; any
            // result other than SUCCESS aborts the setup.
            if (item.func_179546_a(player, world, storage,
                    EnumHand.MAIN_HAND, SIDE.func_176734_d(), 0.5F, 0.5F, 0.5F)
                    != EnumActionResult.SUCCESS) {
                throw new IllegalStateException("Install Basic Servo on tank side of fluiduct");
            }
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            world.func_180501_a(servo.func_177984_a(),
                    Blocks.field_150451_bX.func_176223_P(), 3);
            start = world.func_82737_E();
            return false;
        }
        Object unit = CopyThermalLiveChecks.ductUnit(
                world.func_175625_s(servo), "fluid");
        // The grid and its myTank buffer are reached by reflection; a missing grid is tolerated
        // for the first 20 ticks.
        Object grid = unit.getClass().getMethod("getGrid").invoke(unit);
        if (grid == null && world.func_82737_E() - start < 20L) return false;
        IFluidTank buffer = (IFluidTank) grid.getClass()
                .getField("myTank").get(grid);
        int stored = tank.tank.getFluidAmount();
        int inDrive = engine.maxwellFuel();
        int inDuct = buffer.getFluidAmount();
        String state = "tank=" + stored + " drive=" + inDrive
                + " duct=" + inDuct + " capacity=" + buffer.getCapacity();
        if (stored + inDrive + inDuct != 16000)
            throw new IllegalStateException("Lost fluid: " + state);
        // The drive must be full, the duct buffer must hold the smaller of the expected amount and
        // what remains, and the tank keeps the rest; for example capacity 4000 gives duct 6000 and
        // tank 6000 on the short network, or duct 12000 and tank 0 on the longer one.
        int expectedDuct = longerNetwork ? 15000 : 6000;
        int capacity = engine.maxwellCapacity();
        if (inDrive != capacity
                || inDuct != Math.min(expectedDuct, 16000 - capacity)
                || stored != 16000 - capacity - inDuct) {
            stable = 0;
            if (world.func_82737_E() - start > 320L)
                throw new IllegalStateException("Servo transfer did not settle: " + state);
            return false;
        }
        // The split must hold for 15 samples in a row before the pass is accepted.
        if (++stable < 15) return false;
        System.out.println("[evmevel] Maxwell servo PASS " + state + " total=16000");
        if (longerNetwork) return true;
        // Adds ducts at offsets 1 to 3 from the servo through func_177965_g, then restarts the
        // timer and the stability count for the second pass.
        for (int i = 1; i <= 3; i++) placeDuct(world, player, servo.func_177965_g(i));
        longerNetwork = true;
        stable = 0;
        start = world.func_82737_E();
        return false;
    }

    private static void placeDuct(WorldServer world, EntityPlayerMP player,
            BlockPos at) {
        Block duct = Block.func_149684_b("thermaldynamics:duct_16");
        // Places the duct with value 0, then calls the block's func_180633_a with the player and a
        // matching duct stack.
        world.func_180501_a(at, duct.func_176203_a(0), 3);
        duct.func_180633_a(world, at, world.func_180495_p(at),
                player, new ItemStack(duct));
    }
}
