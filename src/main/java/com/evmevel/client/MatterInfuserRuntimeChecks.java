/*
 * Tests the programmable matter infuser, a module rack and a programmable light in a live world,
 * throwing on the first unmet expectation. It forces noon and clear weather, places an infuser and
 * calls update directly. Between updates it toggles a stone block above the infuser and the world
 * time, to test sunlight gating, fuel, processing, NBT persistence and slot filters. A battery
 * module is then charged in the infuser, moved into a rack, drained and reloaded, and an
 * overcharged copy of the rack data is loaded as well. The finally block clears the blocks and
 * restores time, rain and skylight whether or not a check fails.
 */
package com.evmevel.client;

import com.evmevel.items.ModItems;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityMatterInfuser;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityProgrammableLight;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;

final class MatterInfuserRuntimeChecks {
    static void run(World world) {
        // Fixed test spot; the block directly above it serves as the roof toggle.
        BlockPos pos = new BlockPos(140, 230, 140);
        // The world's time and rain are captured here so the finally block can put them back.
        long time = world.getWorldTime();
        boolean rain = world.getWorldInfo().isRaining();
        Block block = Block.REGISTRY
                .getObject(new ResourceLocation("evmevel:programmable_matter_infuser"));
        try {
            world.setWorldTime(6000L);
            world.getWorldInfo().setRaining(false);
            // Skylight is recomputed after each time or weather change so that sunlight checks see
            // it at once.
            world.calculateInitialSkylight();
            world.setBlockState(pos, block.getDefaultState());
            TileEntityMatterInfuser tile = (TileEntityMatterInfuser)
                    world.getTileEntity(pos);
            // As the later checks use them, slot 0 is the input, slot 1 the catalyst and slot 2
            // the output.
            tile.setInventorySlotContents(0, new ItemStack(Items.IRON_INGOT, 2));
            tile.setInventorySlotContents(1,
                    new ItemStack(Blocks.REDSTONE_BLOCK));
            world.setBlockState(pos.up(), Blocks.STONE.getDefaultState());
            tile.update();
            // With stone directly above, one update must leave both field 0 and field 2 at zero.
            require(tile.getField(0) == 0 && tile.getField(2) == 0,
                    "roof prevents processing and fuel use");
            world.setBlockToAir(pos.up());
            require(tile.hasSunlight(), "exposed lens receives sunlight");
            // A hundred sunlit updates leave field 0 at 200 and field 2 at 100, which matches 300
            // fuel ticks counting down one per tick while progress counts up.
            for (int i = 0; i < 100; ++i) tile.update();
            require(tile.getField(0) == 200 && tile.getField(2) == 100,
                    "redstone block lasts a log's 300 ticks");
            // Time 18000 is midnight, and one update there must leave both counters unchanged.
            world.setWorldTime(18000L);
            world.calculateInitialSkylight();
            tile.update();
            require(tile.getField(0) == 200 && tile.getField(2) == 100,
                    "night pauses fuel and progress");
            world.setWorldTime(6000L);
            world.calculateInitialSkylight();
            // A hundred more updates bring progress to 200, which yields one ingot, uses one of
            // the two iron ingots and the catalyst, and leaves 100 fuel.
            for (int i = 0; i < 100; ++i) tile.update();
            require(tile.getStackInSlot(2).getItem()
                    == ModItems.PROGRAMMABLE_MATTER_INGOT &&
                    tile.getStackInSlot(2).getCount() == 1, "200 tick output");
            require(tile.getStackInSlot(0).getCount() == 1 &&
                    tile.getStackInSlot(1).isEmpty(),
                    "input and catalyst consumption");
            // Round trip through a fresh tile; the copy must keep the 100 fuel and the output
            // stack.
            NBTTagCompound tag = tile.writeToNBT(new NBTTagCompound());
            TileEntityMatterInfuser copy = new TileEntityMatterInfuser();
            copy.readFromNBT(tag);
            require(copy.getField(0) == 100 &&
                    copy.getStackInSlot(2).getCount() == 1,
                    "inventory and fuel persist");
            // Redstone dust is accepted as catalyst, coal is refused, and gold is refused as
            // input.
            require(tile.isItemValidForSlot(1,
                    new ItemStack(Items.REDSTONE)) &&
                    !tile.isItemValidForSlot(1,
                            new ItemStack(Items.COAL)) &&
                    !tile.isItemValidForSlot(0,
                            new ItemStack(Items.GOLD_INGOT)),
                    "automation filters");
            // With a full output stack of 64, an update must leave the remaining fuel at 100.
            tile.setInventorySlotContents(2,
                    new ItemStack(ModItems.PROGRAMMABLE_MATTER_INGOT, 64));
            tile.update();
            require(tile.getField(0) == 100,
                    "full output does not consume fuel");
            tile.setInventorySlotContents(0, new ItemStack(ModItems.BATTERY_MODULE));
            tile.setInventorySlotContents(2, ItemStack.EMPTY);
            tile.setInventorySlotContents(1, new ItemStack(Blocks.REDSTONE_BLOCK));
            // Zeroing field 0 and supplying a fresh redstone block starts the charging run from
            // new fuel.
            tile.setField(0, 0);
            ItemStack battery = tile.getStackInSlot(0);
            // The capability is taken once; the later charge checks read it through this same
            // object while the infuser updates the stack.
            IEnergyStorage energy =
                    battery.getCapability(CapabilityEnergy.ENERGY, null);
            // A simulated receive of 123 must report 123 yet leave the stored energy at 0.
            require(energy != null && energy.getMaxEnergyStored() == 10000 &&
                    energy.receiveEnergy(123, true) == 123 &&
                    energy.getEnergyStored() == 0,
                    "battery capability simulation shares sole item owner");
            for (int i = 0; i < 73; ++i) tile.update();
            // 73 updates at 50 per tick give 73 * 50 = 3650.
            require(energy.getEnergyStored() == 3650,
                    "infuser charges fifty RF per sunny catalyst tick");
            NBTTagCompound charging = tile.writeToNBT(new NBTTagCompound());
            copy = new TileEntityMatterInfuser();
            copy.readFromNBT(charging);
            require(ModuleBatteryData.energy(copy.getStackInSlot(0)) == 3650,
                    "partial battery charge persists in infuser");
            // An update under a roof must add no charge.
            world.setBlockState(pos.up(), Blocks.STONE.getDefaultState());
            tile.update();
            require(energy.getEnergyStored() == 3650,
                    "covered infuser pauses charge");
            world.setBlockToAir(pos.up());
            // These 128 updates could add 6400, but the capacity is 10000, and afterwards the
            // battery must be in slot 2 with slot 0 empty.
            for (int i = 73; i < 201; ++i) tile.update();
            battery = tile.getStackInSlot(2);
            require(tile.getStackInSlot(0).isEmpty() &&
                    ModuleBatteryData.energy(battery) == 10000,
                    "full battery moves into output without duplication");
            TileEntityModuleRack rack = new TileEntityModuleRack();
            // Inserting for real must empty the given stack, leaving the rack as the only holder.
            require(rack.insertModule(0, battery, false) && battery.isEmpty() &&
                    rack.moduleKind(0) == 3,
                    "battery has one physical rack owner");
            // A simulated extraction returns 1250 but keeps 10000; the real one then leaves 8750.
            require(rack.extractBatteryEnergy(1250, true) == 1250 &&
                    rack.batteryEnergy() == 10000,
                    "rack extraction simulation");
            require(rack.extractBatteryEnergy(1250, false) == 1250 &&
                    rack.batteryEnergy() == 8750,
                    "rack spends physical module charge");
            NBTTagCompound rackData = rack.writeToNBT(new NBTTagCompound());
            TileEntityModuleRack reloadedRack = new TileEntityModuleRack();
            reloadedRack.readFromNBT(rackData);
            require(!reloadedRack.inert() &&
                    reloadedRack.batteryEnergy() == 8750,
                    "rack battery reload");
            // Removal returns the battery with its 8750 charge, and a second removal yields an
            // empty stack.
            battery = reloadedRack.removeModule(0);
            require(ModuleBatteryData.energy(battery) == 8750 &&
                    reloadedRack.batteryEnergy() == 0 &&
                    reloadedRack.removeModule(0).isEmpty(),
                    "removal preserves charge and clears exactly one owner");
            // Overcharged battery data must leave the rack inert and unchanged.
            NBTTagCompound broken = rackData.copy();
            // Sets the first saved item's charge to 10001, one above the 10000 capacity; type 10
            // selects compound entries.
            broken.getTagList("Items", 10).getCompoundTagAt(0)
                    .getCompoundTag("tag").setInteger("BatteryEnergy", 10001);
            reloadedRack.readFromNBT(broken);
            // The rack must load as inert, give up no modules and write back exactly the modified
            // tag.
            require(reloadedRack.inert() && reloadedRack.drainModules().isEmpty()
                    && reloadedRack.writeToNBT(new NBTTagCompound()).equals(broken),
                    "malformed battery retains inert original rack owner");
            // ON uses the default storage texture and OFF uses index 0, and a light that is off
            // must show the OFF texture.
            int on = ScreenHousingTextures.DEFAULT_STORAGE, off = 0;
            TileEntityProgrammableLight light = new TileEntityProgrammableLight();
            light.setFaceTexture(on); light.setOffFaceTexture(off); light.setOn(false);
            require(light.activeFaceTexture().equals(
                    ScreenHousingTextures.texture(off)), "explicit OFF texture");
            TileEntityProgrammableLight restored = new TileEntityProgrammableLight();
            restored.readFromNBT(light.writeToNBT(new NBTTagCompound()));
            require(restored.getOffFaceTexture() == off, "OFF texture persists");
            // A restored light switched on must show the ON texture, unaffected by the OFF
            // setting.
            restored.setOn(true);
            require(restored.activeFaceTexture().equals(
                    ScreenHousingTextures.texture(on, true)),
                    "ON texture remains independent");
            System.out.println("[evmevel][reprolab] matter-infuser PASS " +
                    "sunlight fuel processing automation persistence " +
                    "battery-capability/charging/rack/reload/extraction/inert " +
                    "light-off-texture");
        } finally {
            // Runs even after a failed check, so the placed blocks and changed world settings are
            // undone.
            world.setBlockToAir(pos.up());
            world.setBlockToAir(pos);
            world.setWorldTime(time);
            world.getWorldInfo().setRaining(rain);
            world.calculateInitialSkylight();
        }
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
