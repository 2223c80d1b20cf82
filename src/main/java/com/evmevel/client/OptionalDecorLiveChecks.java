/*
 * Drives a one-shot set of optional-decoration checks from a polled client tick. The first call
 * that finds both required client objects present submits one job. That job runs the structural,
 * industrial and science-fiction checks against a WorldServer, plus the Carpenter and Industrial
 * Renewal checks when those mods are loaded. Later calls poll the shared pending future; a failure
 * inside the job is rethrown as IllegalStateException. When fp or industrialrenewal is loaded, the
 * taxi checks are ticked until they finish, and tick returns true only after all of this has
 * passed.
 */
package com.evmevel.client;

import com.google.common.util.concurrent.ListenableFuture;
import com.evmevel.items.ModItems;
import com.evmevel.machines.BlockRecipeData;
import com.evmevel.vehicle.IndustrialDecorChecks;
import com.evmevel.vehicle.IndustrialRenewalVehicleChecks;
import com.evmevel.vehicle.ScienceFictionBuildingChecks;
import com.evmevel.vehicle.StructuralDecorChecks;

import java.util.concurrent.ExecutionException;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.Loader;

final class OptionalDecorLiveChecks {
    /**
     * The single submitted job: null means not started yet, and it is never cleared, so the job is
     * submitted at most once per run.
     */
    private static ListenableFuture<?> pending;

    static boolean tick(Minecraft mc) {
        if (pending == null) {
            // Returns false without submitting while either object is absent, so the caller simply
            // keeps ticking until both exist.
            if (mc.func_71401_C() == null || mc.field_71439_g == null) return false;
            mc.field_71474_y.field_82881_y = false;
            mc.func_147108_a(null);
            // All world work happens inside this lambda; tick returns right away and keeps only
            // the future.
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                StructuralDecorChecks.verify(world);
                if (Loader.isModLoaded("carpentersblockport"))
                    verifyCarpenterPlacement(world);
                IndustrialDecorChecks.run(world);
                if (Loader.isModLoaded("industrialrenewal"))
                    IndustrialRenewalVehicleChecks.verify(world);
                ScienceFictionBuildingChecks.run(world);
            });
        }
        // Not finished yet: report false and expect to be called again on the next tick.
        if (!pending.isDone()) return false;
        try {
            // get rethrows anything thrown inside the job wrapped in ExecutionException, which is
            // handled below.
            pending.get();
            // The taxi checks span many ticks, so this returns false until they complete; each of
            // those calls re-enters here and repeats get on the already finished future before the
            // PASS line prints.
            if ((Loader.isModLoaded("fp")
                    || Loader.isModLoaded("industrialrenewal"))
                    && !OptionalDecorTaxiChecks.tick(mc))
                return false;
            System.out.println("[evmevel] optional-decor PASS");
            return true;
        } catch (ExecutionException failure) {
            // Unwraps to the cause so the report shows the failing check's own exception rather
            // than the wrapper.
            throw new IllegalStateException(
                "Optional decoration checks", failure.getCause());
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before converting to an unchecked failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interrupted);
        }
    }

    /**
     * Proves that each stock Carpenter item survives a DATA_CHIP write/read round trip unchanged,
     * places onto a temporary support block, and yields the TEBase tile with an empty cbAttrList
     * and no Items tag. It uses the first player in the list, so at least one player must be
     * present.
     */
    private static void verifyCarpenterPlacement(WorldServer world) {
        EntityPlayerMP player = (EntityPlayerMP)
            world.func_73046_m().func_184103_al()
                .func_181057_v().get(0);
        // Copy of the held stack taken before any placement, so the finally block can put it back.
        ItemStack originalHand = player.func_184614_ca().func_77946_l();
        // The fixture position is derived from the player's position by two offsets; it and the
        // cell above it must both be empty, or the check aborts before touching the world.
        BlockPos support = player.func_180425_c()
            .func_177965_g(3).func_177981_b(16);
        boolean clean = world.func_175623_d(support)
            && world.func_175623_d(support.func_177984_a());
        if (!clean) throw new IllegalStateException(
            "Carpenter placement fixture needs empty space");
        try {
            world.func_175656_a(support, Blocks.field_150348_b
                .func_176223_P());
            // Each stock item is digitized, reconstructed and placed with the
            // native use path.
            String[] producers = new String[] {
                "blockcarpentersblock", "blockcarpentershatch"};
            // Each id goes through the same cycle; the placed block is removed at the end of the
            // iteration, so the next id again finds the cell above support empty.
            for (String path : producers) {
                Block block = Block.func_149684_b(
                    "carpentersblockport:" + path);
                ItemStack item = new ItemStack(block);
                ItemStack chip = new ItemStack(ModItems.DATA_CHIP);
                BlockRecipeData.write(chip, item);
                ItemStack output = BlockRecipeData.read(chip);
                // Fails if the round trip alters the stack, if placement reports failure, or if
                // the cell above support does not hold exactly the block being tested.
                if (!ItemStack.func_77989_b(item, output)
                    || !LiveGallery.place(world, player, output,
                        support, EnumFacing.UP, 0.5F, 1.0F, 0.5F)
                    || world.func_180495_p(support.func_177984_a())
                        .func_177230_c() != block)
                    throw new IllegalStateException(
                        "Carpenter digitized stock item placement failed for " + path);
                TileEntity tile = world.func_175625_s(
                    support.func_177984_a());
                if (tile == null || !tile.getClass().getName().equals(
                        "com.thekryzzz.carpentersblockport.tileentity.TEBase"))
                    throw new IllegalStateException(
                        "Missing native Carpenter placement tile for " + path);
                NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
                // List type 10 selects compound tags; a fresh item must have zero such entries and
                // no Items key.
                if (data.func_150295_c("cbAttrList", 10).func_74745_c() != 0
                    || data.func_74764_b("Items"))
                    throw new IllegalStateException(
                        "Fresh Carpenter item contains installed materials for " + path);
                world.func_175698_g(support.func_177984_a());
            }
        } finally {
            // Runs on success and on failure: restores the hand, then removes the placed block and
            // the support, top first.
            player.func_184611_a(EnumHand.MAIN_HAND, originalHand);
            world.func_175698_g(support.func_177984_a());
            world.func_175698_g(support);
        }
    }
}
