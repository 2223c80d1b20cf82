/*
 * Client-side in-game check that a parked vehicle saved to disk comes back with a single owner,
 * and that its fuel, lever and hull edits survive recovery. tick is polled from the client; after
 * 40 polls it hands check to the client's server as a task once. It keeps returning false until
 * that task is done, then rethrows any failure and prints a pass line. check reads the park record
 * from the file named by a system property and branches on the phase property. "fluid" runs
 * fuelRoundTrip, "write" edits the hull and forces a conflict, and any other value expects that
 * conflict after a restart and resolves it.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntitySignalControl;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.IFluidTank;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class ParkedOwnershipChecks {
    /**
     * Shared across tick calls. Once set, result is never cleared, so check is submitted at most
     * once.
     */
    private static Future<?> result;
    /**
     * Counts every call. Calls 0 to 39 return at once, and the 41st is the first to submit.
     */
    private static int ticks;

    public static boolean tick(Minecraft client) throws Exception {
        if (ticks++ < 40) return false;
        if (result == null) result = client.func_71401_C().func_175586_a(() -> {
            // The check runs as the first player returned by the server.
            EntityPlayerMP actor = client.func_71401_C().func_184103_al().func_181057_v().get(0);
            check(actor.func_71121_q(), actor);
            return null;
        });
        if (!result.isDone()) return false;
        // Rethrows a failure from check, such as a need message, wrapped in an ExecutionException,
        // so the pass line is printed only after success.
        result.get();
        System.out.println("[evmevel][reprolab] utility26-focused PASS saved parked owner "
                + System.getProperty("evmevel.parkedOwnershipPhase"));
        return true;
    }

    /**
     * Every expectation goes through here. A false value throws IllegalStateException with the
     * message, which aborts check.
     */
    private static void need(boolean value, String message) {
        if (!value) throw new IllegalStateException("Parked ownership: " + message);
    }

    private static void check(WorldServer world, EntityPlayerMP actor) throws Exception {
        actor.field_71075_bZ.field_75098_d = true;
        Path saves = world.func_72860_G().func_75765_b().toPath().resolve("data");
        // The record path comes from a system property; a missing property makes Paths.get fail
        // before anything is read.
        Path recordPath = Paths.get(System.getProperty("evmevel.parkedOwnershipRecord"));
        NBTTagCompound record;
        try (InputStream input = Files.newInputStream(recordPath)) {
            record = CompressedStreamTools.func_74796_a(input);
        }
        VehicleStructure saved = VehicleStructure.read(record.func_74775_l("ParkedCraft"));
        BlockPos origin = BlockPos.func_177969_a(record.func_74763_f("Origin"));
        BlockPos controllerPos = origin.func_177971_a(saved.controller().pos);
        // File names under the data folder: the single-player file and a conflict file whose name
        // includes the recorded entity UUID.
        Path singlePlayer = saves.resolve("evmevel-vehicle-0.nbt");
        Path conflict = saves.resolve("evmevel-vehicle-conflict-0-" + record.func_186857_a("Entity") + ".nbt");
        // Fixed positions in the test world. The engine must hold 361 mB of saved fuel and the
        // lever must be off.
        BlockPos engine = new BlockPos(-112, 76, 74), lever = new BlockPos(-108, 76, 73);
        TileEntityConstructor fuel = (TileEntityConstructor) world.func_175625_s(engine);
        need(fuel != null && fuel.maxwellFuelContents() != null && fuel.maxwellFuelContents().amount == 361, "latest saved fuel (361 mB)");
        need(world.func_175625_s(lever) instanceof TileEntitySignalControl && !world.func_180495_p(lever).func_177229_b(BlockVandorSwitch.ON), "saved lever Off");
        // No single-player file may remain, and no entity may answer to the recorded UUID.
        need(!Files.exists(singlePlayer) && world.func_175733_a(record.func_186857_a("Entity")) == null, "single parked native owner");
        // The fluid phase returns early, and fuelRoundTrip prints its own pass line instead of the
        // shared one below.
        if ("fluid".equals(System.getProperty("evmevel.parkedOwnershipPhase"))) {
            fuelRoundTrip(world, actor, saved, origin, controllerPos, fuel);
            return;
        }

        // Takes the first stone cell of the saved hull; if there is none, get throws and the check
        // fails.
        VehicleStructure.Cell stoneCell = saved.cells.stream().filter(cell -> cell.state.func_177230_c() == Blocks.field_150348_b).findFirst().get();
        BlockPos stone = origin.func_177971_a(stoneCell.pos);
        String phase = System.getProperty("evmevel.parkedOwnershipPhase");
        if ("write".equals(phase)) {
            need(!Files.exists(conflict), "complete park accepted without creating a conflict");
            need(world.func_180495_p(stone) == stoneCell.state, "saved hull present");
            // Replaces the stone with obsidian, so the hull no longer matches the saved structure.
            world.func_180501_a(stone, Blocks.field_150343_Z.func_176223_P(), 2);
            // The record is copied back as the single-player file, and recovery is expected to
            // move it byte for byte into the conflict file rather than accept it.
            Files.copy(recordPath, singlePlayer);
            VehicleTransfer.recover(world);
            need(!Files.exists(singlePlayer) && Arrays.equals(Files.readAllBytes(recordPath), Files.readAllBytes(conflict)), "exact conflict WAL retained");
            boolean overlapSafe = false;
            // Assembly at the saved controller must fail with an overlap message. Any other
            // IllegalStateException propagates unchanged.
            try { SavedTaxiFollowupChecks.assemble(world, actor, controllerPos, null, 1); }
            catch (IllegalStateException e) {
                if (!e.toString().contains("overlaps a vehicle transfer")) throw e;
                overlapSafe = true;
            }
            need(overlapSafe && world.func_180495_p(stone).func_177230_c() == Blocks.field_150343_Z, "overlap refused without touching edit");
            // A second assembly at a separate fixed position, with last argument 2, must give a
            // live hover vehicle and must leave the conflict file untouched.
            EntityGroundVehicle disjoint = SavedTaxiFollowupChecks.assemble(world, actor, new BlockPos(-124, 76, 59), null, 2);
            need(disjoint != null && disjoint.hover && !disjoint.field_70128_L, "independent nearby Hover conversion completed");
            need(Arrays.equals(Files.readAllBytes(recordPath), Files.readAllBytes(conflict)), "disjoint transfer leaves competing WAL exact");
        } else {
            // This branch runs after a restart. The conflict file and the obsidian edit must both
            // still be there.
            need(Files.exists(conflict) && Arrays.equals(Files.readAllBytes(recordPath), Files.readAllBytes(conflict))
                    && world.func_180495_p(stone).func_177230_c() == Blocks.field_150343_Z, "retained conflict and edited hull survive restart");
            // Putting the recorded stone state back lets recovery retire the conflict, and the
            // controller then assembles with argument 1 into a non-hover vehicle.
            world.func_180501_a(stone, stoneCell.state, 2);
            VehicleTransfer.recover(world);
            need(!Files.exists(conflict) && !Files.exists(singlePlayer), "resolved local conflict retired");
            EntityGroundVehicle taxi = SavedTaxiFollowupChecks.assemble(world, actor, controllerPos, null, 1);
            need(taxi != null && !taxi.hover && !taxi.field_70128_L, "original controller converts to Taxi");
        }
        System.out.println("[evmevel] parked-ownership PASS " + System.getProperty("evmevel.parkedOwnershipPhase")
                + " fuel=361 lever=Off nativeCells=" + saved.cells.size() + " wheels=" + saved.gearCount);
    }

    private static void fuelRoundTrip(WorldServer world, EntityPlayerMP actor, VehicleStructure saved,
                                      BlockPos origin, BlockPos controllerPos, TileEntityConstructor fuelTile) throws Exception {
        // Keeps the saved fuel stack so its fluid can be reused, then empties the engine and every
        // hex tank in the structure so all counts start at zero.
        FluidStack fuel = fuelTile.maxwellFuelContents();
        fuelTile.purgeMaxwell();
        for (VehicleStructure.Cell ownerCell : saved.cells) {
            TileEntity owner = world.func_175625_s(origin.func_177971_a(ownerCell.pos));
            if (owner instanceof TileEntityHexTank) ((TileEntityHexTank) owner).tank.setFluid(null);
        }
        BlockPos tankPos = new BlockPos(-114, 76, 71);
        TileEntityHexTank sourceTank = (TileEntityHexTank) world.func_175625_s(tankPos);
        // Reuses the saved stack, so the refill has the same fluid at 16000 mB.
        fuel.amount = 16000;
        need(sourceTank.fill(fuel, true) == 16000, "real joined tank filled with 16,000 mB");
        TileEntity duct = world.func_175625_s(new BlockPos(-113, 76, 71));
        // Reaches duct units and their grid tanks by reflection and skips units outside the fluid
        // duct package. Each grid tank must start empty and take exactly 1000 mB drained from the
        // tank, leaving 15000 in it.
        for (Object unit : (Iterable<?>) duct.getClass().getMethod("getDuctUnits").invoke(duct)) {
            if (!unit.getClass().getName().startsWith("cofh.thermaldynamics.duct.fluid.")) continue;
            Object grid = unit.getClass().getMethod("getGrid").invoke(unit);
            IFluidTank ductTank = (IFluidTank) grid.getClass().getField("myTank").get(grid);
            need(ductTank.getFluidAmount() == 0 && ductTank.fill(sourceTank.drain(1000, true), true) == 1000, "native duct precharge");
        }
        EntityGroundVehicle taxi = SavedTaxiFollowupChecks.assemble(world, actor, controllerPos, null, 1);
        long time = world.func_82737_E();
        try {
            // Advances world time by one for each of 24 resource ticks. finally restores the start
            // time even if a tick throws.
            for (int tick = 0; tick < 24; tick++) {
                world.func_72912_H().func_82572_b(time + tick + 1L);
                taxi.signals.resources.tick();
            }
        } finally { world.func_72912_H().func_82572_b(time); }
        // The counts read tanks/ducts/drive: 15000 carried in the tank, 1000 kept in the duct and
        // 0 drawn by the drive. The vehicle view is read with origin ZERO.
        need(fuelAmounts(taxi.view, saved, BlockPos.field_177992_a).equals("15000/1000/0"), "carried tank, frozen duct and inlet: "
                + fuelAmounts(taxi.view, saved, BlockPos.field_177992_a));
        // Safe Park is submitted while holding a configurizer, and the drain processes pending
        // transfers so the taxi is dead before the world is read.
        actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
        VehicleSafePark.submit(actor, taxi, taxi.structure.controller().pos);
        VehicleTransferRuntimeChecks.drain(world);
        need(taxi.field_70128_L, "actual Safe Park publishes saved machine");
        // After Safe Park the same counts must appear in the world at origin.
        String restored = fuelAmounts(world, saved, origin);
        need(restored.equals("15000/1000/0"), "Safe Park preserves each owner: " + restored);
        System.out.println("[evmevel] parked-ownership PASS fluid saved Star II 16000 mB before assembly, carried and Safe Park tank/duct/drive="
                + restored);
    }

    /**
     * Sums fluid amounts by kind over the structure's cells at origin-relative positions. For
     * example, two tanks holding 7000 and 8000 with one duct at 1000 give "15000/1000/0". A duct
     * tile without a Fluid tag adds 0.
     */
    private static String fuelAmounts(World view, VehicleStructure structure, BlockPos origin) {
        int tanks = 0, ducts = 0, drive = 0;
        for (VehicleStructure.Cell cell : structure.cells) {
            TileEntity tile = view.func_175625_s(origin.func_177971_a(cell.pos));
            if (tile instanceof TileEntityHexTank) tanks += ((TileEntityHexTank) tile).tank.getFluidAmount();
            else if (tile instanceof TileEntityConstructor) drive += ((TileEntityConstructor) tile).maxwellFuel();
            else if (TransferNetworkCompat.component(tile)) ducts += TransferNetworkCompat.write(tile).func_74775_l("Fluid").func_74762_e("Amount");
        }
        return tanks + "/" + ducts + "/" + drive;
    }

    private ParkedOwnershipChecks() {}
}
