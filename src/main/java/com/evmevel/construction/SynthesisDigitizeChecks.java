/*
 * Runs a client-side self-test of a constructor tile's Digitize mode, which scans a physical block
 * sample onto a data chip so that it can later be synthesized. `run` drives one
 * `TileEntityConstructor` through eligibility checks, a half scan, a save-and-reload, completion,
 * synthesis from the scanned template, and cancellation. It then covers a corrupted saved mode and
 * dismantling. Every assertion goes through `need`, which counts it and throws on failure. `reset`
 * and `power` supply the shared steps of rebuilding the tile from saved NBT and feeding it 20 RF
 * per tick.
 */
package com.evmevel.construction;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockRampController;
import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.AppliancePresets;
import com.evmevel.items.ModItems;
import com.evmevel.machines.BlockRecipeData;
import com.evmevel.machines.GalacticraftChipChecks;
import com.evmevel.machines.MekanismChipChecks;
import com.evmevel.machines.SynthesisRecipePolicy;
import com.evmevel.machines.ThermalChipChecks;
import com.evmevel.programmer.CatalogChipData;
import com.evmevel.programmer.ProgrammerJournalView;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityConstructor;

import net.minecraft.block.Block;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Forge keeps this class to the client side, so `run` can only be called there.
 */
@SideOnly(Side.CLIENT)
public final class SynthesisDigitizeChecks {
    /**
     * Counts every `need` call, including a failing one. It is static and never cleared, so
     * repeated `run` calls add to the total printed at the end.
     */
    private static int checks;
    /**
     * Aborts the whole run at the first false condition with an `IllegalStateException` whose
     * message begins with `digitize: `.
     */
    private static void need(boolean ok, String why) { checks++; if (!ok) throw new IllegalStateException("digitize: " + why); }

    public static void run(World world, TileEntityConstructor original) {
        // Rebuilds the tile without its `Synthesis` and `InsertedToken` data, so the mode must
        // fall back to Synthesize.
        TileEntityConstructor tile = reset(world, original); need(!tile.digitizing(), "old absent mode defaults Synthesize");
        // Every block in this first list must pass `BlockRecipeData.eligible` as a plain one-item
        // stack.
        for (Block block : new Block[] { Blocks.field_150348_b, Blocks.field_150346_d, Blocks.field_150344_f, Blocks.field_150359_w, Blocks.field_150333_U,
                Blocks.field_150376_bx, Blocks.field_150415_aT, Blocks.field_180400_cw, Blocks.field_150460_al, Blocks.field_150462_ai,
                Blocks.field_150336_V, Blocks.field_150451_bX }) need(BlockRecipeData.eligible(new ItemStack(block)), "vanilla sample " + block);
        // Every block in this second list must be refused.
        for (Block block : new Block[] { Blocks.field_150364_r, Blocks.field_150363_s, Blocks.field_150362_t, Blocks.field_150361_u, Blocks.field_150345_g,
                Blocks.field_150464_aj, Blocks.field_150434_aF, Blocks.field_150423_aK, Blocks.field_150324_C, Blocks.field_180413_ao,
                Blocks.field_150486_ae, Blocks.field_150477_bB, Blocks.field_150478_aa })
            need(!BlockRecipeData.eligible(new ItemStack(block)), "excluded organic/multipart/nonregular " + block);
        // Only mod blocks that have an item form, meaning `Item.func_150898_a` does not return
        // `Items.field_190931_a`, and that are one of the four listed block classes are required
        // to be eligible.
        for (Block block : ModBlocks.BLOCKS) if (Item.func_150898_a(block) != Items.field_190931_a
                && (block instanceof BlockConstructorCore || block instanceof BlockPropulsionLight
                || block instanceof BlockRampController || block instanceof BlockVehicleController))
            need(BlockRecipeData.eligible(new ItemStack(block)), "supported machine/controller " + block);
        ThermalChipChecks.verify();
        MekanismChipChecks.verify();
        GalacticraftChipChecks.verify();
        // A chip written with `assembly_press_core` is inserted and the `digitized_block` design
        // is selected. Its cost must equal the catalog's `synthesis_tower` price for that core.
        // Slot 0 is emptied afterwards.
        ItemStack learnedCore = new ItemStack(ModItems.DATA_CHIP);
        BlockRecipeData.write(learnedCore, new ItemStack(Block.func_149684_b("evmevel:assembly_press_core")));
        tile.func_70299_a(0, learnedCore); tile.selectDesign(tile.builderRecipeIndex("digitized_block"));
        need(tile.selectedRecipeCost() == SynthesisRecipePolicy.requiredRf("synthesis_tower", "assembly_press_core"), "chip and catalog charge the same Core price");
        tile.func_70299_a(0, ItemStack.field_190927_a);
        // Checks the four presets, 0 through 3.
        for (int preset = 0; preset < 4; preset++) need(BlockRecipeData.eligible(AppliancePresets.stack(preset)), "configured programmable AC faces " + preset);
        // Builds a stack whose `BlockEntityTag` holds only an empty `Items` list. Even that empty
        // inventory must make the stack ineligible.
        ItemStack inventory = new ItemStack(Blocks.field_150460_al); NBTTagCompound data = new NBTTagCompound(), contents = new NBTTagCompound();
        contents.func_74782_a("Items", new NBTTagList()); data.func_74782_a("BlockEntityTag", contents); inventory.func_77982_d(data);
        need(!BlockRecipeData.eligible(inventory), "never digitize inventories");
        need(tile.setDigitizing(true), "idle tower enters Digitize");
        // Chooses the sample in order, and the last applicable choice wins: a vanilla block with
        // metadata 3, then treated wood metadata 1 if that block is registered, then the
        // `mekanism` plastic block metadata 11 if that mod is loaded.
        ItemStack sample = new ItemStack(Blocks.field_150333_U, 1, 3);
        ResourceLocation woodId = new ResourceLocation("immersiveengineering:treated_wood");
        if (Block.field_149771_c.func_148741_d(woodId)) {
            sample = new ItemStack(Block.field_149771_c.func_82594_a(woodId), 1, 1); need(BlockRecipeData.eligible(sample), "Immersive Engineering treated wood variant accepted");
            // Adds an empty `BlockEntityTag` to a copy of the accepted sample. The attached tag
            // alone must turn it into a refusal.
            ItemStack configured = sample.func_77946_l(); configured.func_77983_a("BlockEntityTag", new NBTTagCompound()); need(!BlockRecipeData.eligible(configured), "foreign block-entity data refused");
        }
        if (Loader.isModLoaded("mekanism")) sample = new ItemStack(Block.func_149684_b("mekanism:plasticblock"), 1, 11);
        // The master catalog goes in slot 0 first. The blank chip with metadata 4 is only swapped
        // in once the master has been shown to block scanning.
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP, 1, 4), master = CatalogChipData.masterStack(); tile.func_70299_a(0, master);
        // `insertItem` returns the remainder, so an empty result means the whole sample was
        // accepted.
        need(tile.synthesisInventory().insertItem(0, sample, false).func_190926_b(), "single physical sample input");
        IEnergyStorage probe = tile.getCapability(CapabilityEnergy.ENERGY, EnumFacing.SOUTH);
        // Falls back to the separate power port's tile entity when the constructor itself exposes
        // no energy capability on `SOUTH`.
        if (probe == null) probe = world.func_175625_s(tile.synthesisPowerPort()).getCapability(CapabilityEnergy.ENERGY, EnumFacing.SOUTH);
        // Both a simulated and a real offer of 20 RF must be refused, and no work may start.
        need(probe != null && probe.receiveEnergy(20, true) == 0 && probe.receiveEnergy(20, false) == 0 && !tile.processing(), "Master Catalog cannot start Digitize");
        need(ItemStack.func_77989_b(master, tile.func_70301_a(0)) && ItemStack.func_77989_b(sample, tile.synthesisInventory().getStackInSlot(0)), "Master Catalog and sample retained");
        // Writing straight to the master stack must throw `IllegalArgumentException` and leave it
        // equal to a fresh master stack.
        boolean refused = false; try { BlockRecipeData.write(master, sample); } catch (IllegalArgumentException expected) { refused = true; }
        need(refused && ItemStack.func_77989_b(master, CatalogChipData.masterStack()), "direct write protects Master Catalog");
        // With a sample loaded and a chip inserted, switching back to Synthesize must be refused.
        tile.func_70299_a(0, chip); need(!tile.setDigitizing(false), "occupied mode switch refused");
        // 200 ticks at 20 RF is 4000 RF. The check below expects exactly 0.5 progress, so a full
        // scan takes 8000 RF over 400 ticks.
        for (int i = 0; i < 200; i++) power(world, tile);
        need(tile.processing() && tile.buildProgress() == .5F, "half scan requires half RF");
        // The chip's tag must still be null mid-scan, so nothing is written to it before
        // completion.
        need(ItemStack.func_77989_b(sample, tile.synthesisInventory().getStackInSlot(0)) && tile.func_70301_a(0).func_77978_p() == null, "input and blank chip stay physically owned until completion");
        // Saves the half-done tile into a snapshot (`partial`, reused later) and reads it into a
        // new tile. That tile is placed at the same position, then deferred loads are flushed,
        // inputs refreshed and redstone channel 0 cleared, as `reset` does.
        NBTTagCompound partial = tile.func_189515_b(new NBTTagCompound()); TileEntityConstructor loaded = new TileEntityConstructor(); loaded.func_145834_a(world); loaded.func_174878_a(tile.func_174877_v()); loaded.func_145839_a(partial); world.func_175690_a(tile.func_174877_v(), loaded); tile = loaded; DeferredTileLoad.flush(world); tile.refreshInputs(); tile.configureSynthesisRedstone(0, ChannelList.EMPTY);
        need(tile.digitizing() && tile.processing() && tile.buildProgress() == .5F, "partial scan reload resumes exact work");
        // The other 200 ticks finish the scan from the restored 0.5.
        for (int i = 0; i < 200; i++) power(world, tile);
        need(!tile.processing() && tile.synthesisInventory().getStackInSlot(0).func_190926_b() && tile.synthesisInventory().getStackInSlot(1).func_190926_b(), "completion consumes exactly one sample, no block output");
        // Copies the chip so that the later reads do not touch the tile's slot. Metadata 4 must
        // survive, and the stored item must match the sample.
        ItemStack catalog = tile.func_70301_a(0).func_77946_l(); need(catalog.func_77960_j() == 4 && ItemStack.func_77989_b(sample, BlockRecipeData.read(catalog)), "chip company and exact slab variant preserved");
        need(tile.builderRecipes().contains("digitized_block"), "inserted scanned block available to tower"); need(ProgrammerJournalView.from(catalog).designs.contains("digitized_block"), "Catalog screen can resolve scanned design"); need(tile.setDigitizing(false), "completed scanner returns to Synthesize");
        // One powered tick starts synthesis from programmable-block matter, and then the chip is
        // removed.
        tile.selectDesign(tile.builderRecipeIndex("digitized_block")); ItemStack matter = new ItemStack(Block.func_149684_b("evmevel:programmable_block")); tile.synthesisInventory().insertItem(0, matter, false); power(world, tile); tile.func_70299_a(0, ItemStack.field_190927_a);
        // Reloads mid-run, so the committed template has to survive both the chip's removal and a
        // reload.
        NBTTagCompound running = tile.func_189515_b(new NBTTagCompound()); loaded = new TileEntityConstructor(); loaded.func_145834_a(world); loaded.func_174878_a(tile.func_174877_v()); loaded.func_145839_a(running); world.func_175690_a(tile.func_174877_v(), loaded); tile = loaded; DeferredTileLoad.flush(world); tile.refreshInputs(); tile.configureSynthesisRedstone(0, ChannelList.EMPTY);
        // Starting at 1 makes 399 ticks. With the tick taken before the reload, that is 400, the
        // full 8000 RF, before the output slot is checked.
        for (int i = 1; i < 400; i++) power(world, tile); need(ItemStack.func_77989_b(sample, tile.synthesisInventory().getStackInSlot(1)), "scanned recipe synthesizes exact scanned item variant");
        // Starts a second scan for one powered tick, then swaps in a chip with metadata 2. It
        // ticks once by advancing world time and calling `func_73660_a` directly, with no energy
        // supplied.
        need(tile.func_70301_a(0).func_190926_b(), "synthesis keeps committed template across chip removal and reload"); tile = reset(world, tile); need(tile.setDigitizing(true), "second scan mode"); tile.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP)); tile.synthesisInventory().insertItem(0, new ItemStack(Blocks.field_150359_w), false); power(world, tile); tile.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP, 1, 2)); world.func_82738_a(world.func_82737_E() + 1L); tile.func_73660_a();
        need(tile.synthesisInventory().getStackInSlot(0).func_77973_b() == Item.func_150898_a(Blocks.field_150359_w) && tile.buildProgress() == 0, "changed chip cancels prior work without consuming sample");
        // Copies the half-scan snapshot and sets its `Synthesis` `Mode` to 99. The inert tile
        // reads it before being placed in the world.
        NBTTagCompound corrupt = partial.func_74737_b(); corrupt.func_74775_l("Synthesis").func_74768_a("Mode", 99); TileEntityConstructor inert = new TileEntityConstructor(); inert.func_145834_a(world); inert.func_174878_a(tile.func_174877_v()); inert.func_145839_a(corrupt);
        // The `Synthesis` compound it writes back must equal the one it read, unchanged.
        need(!inert.processing() && inert.func_189515_b(new NBTTagCompound()).func_74775_l("Synthesis").equals(corrupt.func_74775_l("Synthesis")), "unknown saved mode remains inert and retained");
        // Counts matching dropped items before and after `dismantle`. The scan's one owned sample
        // must appear exactly once more.
        world.func_175690_a(tile.func_174877_v(), inert); int before = droppedSamples(world, inert.func_174877_v(), sample); inert.dismantle(); need(droppedSamples(world, inert.func_174877_v(), sample) == before + 1, "inert scan dismantling releases its one owned sample exactly once");
        NBTTagCompound empty = inert.func_189515_b(new NBTTagCompound()).func_74775_l("Synthesis");
        // After dismantling, the saved `Inventory` `Items` list must be empty and `Active` false,
        // so reloading this state cannot bring the sample back.
        need(empty.func_74775_l("Inventory").func_150295_c("Items", 10).func_74745_c() == 0 && !empty.func_74767_n("Active"), "retained failure snapshot cannot resurrect dropped inventory");
        // Leaves a tile stripped of synthesis state at the position.
        reset(world, inert);
        System.out.println("[evmevel] synthesis-digitize-runtime PASS checks=" + checks
                + " eligibility exact slab/template company half-scan reload cancelled-target no-loss futureMode retention");
    }

    /**
     * Adds up the stack sizes of item entities within 3 blocks of `pos` whose stacks
     * `ItemStack.func_179545_c` matches against `sample`. Entities with `field_70128_L` set are
     * skipped. It counts items rather than entities.
     */
    private static int droppedSamples(World world, BlockPos pos, ItemStack sample) {
        int count = 0; for (EntityItem entity : world.func_72872_a(EntityItem.class,
                new AxisAlignedBB(pos).func_186662_g(3.0))) if (!entity.field_70128_L && ItemStack.func_179545_c(entity.func_92059_d(), sample)) count += entity.func_92059_d().func_190916_E();
        return count;
    }

    /**
     * Snapshots `old`, deletes the `Synthesis` and `InsertedToken` keys, and loads the rest into a
     * new tile at the same position. The new tile replaces the old one in the world and is
     * returned; `old` is not reused.
     */
    private static TileEntityConstructor reset(World world, TileEntityConstructor old) {
        NBTTagCompound tag = old.func_189515_b(new NBTTagCompound()); tag.func_82580_o("Synthesis"); tag.func_82580_o("InsertedToken");
        TileEntityConstructor tile = new TileEntityConstructor(); tile.func_145834_a(world); tile.func_174878_a(old.func_174877_v()); tile.func_145839_a(tag); world.func_175690_a(tile.func_174877_v(), tile);
        DeferredTileLoad.flush(world); tile.refreshInputs(); tile.configureSynthesisRedstone(0, ChannelList.EMPTY); return tile;
    }

    /**
     * Advances world time by one tick, then pushes 20 RF into the power port from `SOUTH`.
     * Anything less than the full 20 being accepted, or a missing capability, fails the run.
     */
    private static void power(World world, TileEntityConstructor tile) { world.func_82738_a(world.func_82737_E() + 1L); TileEntity port = world.func_175625_s(tile.synthesisPowerPort());
        IEnergyStorage energy = port.getCapability(CapabilityEnergy.ENERGY, EnumFacing.SOUTH); need(energy != null && energy.receiveEnergy(20, false) == 20, "20RF/tick scan/build admission"); }
}
