/*
 * Runs a staged in-world check that two chests at fixed overworld coordinates, joined by two
 * Mekanism logistical transporter blocks, carry items offered through the handler from
 * ResourcePortConnections to the destination exactly once. The static stage and ticks counters
 * persist between ticks: stage 0 builds the layout, stage 1 waits and then simulates and commits
 * an insertion, stage 2 waits for delivery, and stage 3 checks that delivery did not repeat and
 * that the kept handler refuses after a transporter is removed. Each failed check throws through
 * require with the current stage and tick.
 */
package com.evmevel.ports;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.items.IItemHandler;

/**
 * Staged live check of item transit through Mekanism logistical transporters. It runs at the end
 * of each overworld server tick, and only while the system property evmevel.armNetworkTransit
 * is true. Stage 4 means passed and stops all further work.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class MekanismTransportLiveChecks {
    /**
     * SOURCE is at x=8, PIPE at x=9, PIPE.east() at x=10 and DEST at x=11, so the two transporters
     * fill the gap between the chests.
     */
    private static final BlockPos SOURCE = new BlockPos(8, 100, 8);
    private static final BlockPos PIPE = SOURCE.east();
    private static final BlockPos DEST = SOURCE.east(3);
    /**
     * Stages run 0 (build), 1 (insert), 2 (await delivery), 3 (post checks), 4 (done); ticks is
     * reset to 0 on every stage change.
     */
    private static int stage;
    private static int ticks;
    /**
     * Kept from stage 1 so stage 3 can test the same handler after its transporter is gone.
     */
    private static IItemHandler handler;

    @SubscribeEvent
    public static void tick(TickEvent.WorldTickEvent event) {
        if (!Boolean.getBoolean("evmevel.armNetworkTransit")
                || event.phase != TickEvent.Phase.END || !(event.world instanceof WorldServer)
                || event.world.provider.getDimension() != 0 || stage == 4) return;
        WorldServer world = (WorldServer) event.world;
        // The counter is incremented before the check, so a stage that has not advanced by its
        // 400th tick fails; the limit is per stage because ticks resets on each advance.
        require(++ticks < 400, "bounded native item delivery");
        if (stage == 0) {
            // Clears the box from (6,99,6) to (13,102,10) around the layout, loading each chunk
            // before the block is set to air.
            for (BlockPos cleared : BlockPos.getAllInBox(SOURCE.add(-2, -1, -2),
                    DEST.add(2, 2, 2))) {
                world.getChunk(cleared);
                world.setBlockToAir(cleared);
            }
            world.setBlockState(SOURCE, Blocks.CHEST.getDefaultState(), 3);
            world.setBlockState(DEST, Blocks.CHEST.getDefaultState(), 3);
            // Searches every block in the mekanism namespace across metadata 0 to 15 for a state
            // whose tile entity has the logistical transporter class; runtime errors from a state
            // or tile creation are ignored, and the labelled break exits both loops at the first
            // match.
            IBlockState selected = null;
        search:
            for (Block block : Block.REGISTRY) {
                if (!block.getRegistryName().getNamespace().equals("mekanism")) continue;
                for (int meta = 0; meta < 16; meta++) {
                    try {
                        IBlockState state = block.getStateFromMeta(meta);
                        if (block.hasTileEntity(state)) {
                            TileEntity tile = block.createTileEntity(world, state);
                            if (tile != null && tile.getClass().getName().equals(
                                    "mekanism.common.tile.transmitter.TileEntityLogisticalTransporter")) {
                                selected = state;
                                break search;
                            }
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            require(selected != null, "installed logistical transporter");
            world.setBlockState(PIPE, selected, 3);
            world.setBlockState(PIPE.east(), selected, 3);
            ((IInventory) world.getTileEntity(SOURCE)).setInventorySlotContents(0,
                    new ItemStack(Items.DIAMOND, 7));
            // Seven diamonds now sit in source slot 0.
            stage = 1;
            ticks = 0;
        } else if (stage == 1) {
            // Gives the placed transporters 25 ticks before the handler is queried.
            if (ticks < 25) return;
            // Asks for an item handler on the transporter's west face with SOURCE as the origin; a
            // null handler, no slots or a partial simulated accept just retries next tick until
            // the 400-tick limit.
            handler = ResourcePortConnections.itemHandler(
                    world.getTileEntity(PIPE), EnumFacing.WEST, SOURCE);
            if (handler == null || handler.getSlots() == 0) return;
            ItemStack offered = new ItemStack(Items.DIAMOND, 7);
            ItemStack remainder = handler.insertItem(0, offered, true);
            if (!remainder.isEmpty()) return;
            // The simulated insert must leave both the offered stack and the source chest at
            // seven.
            require(offered.getCount() == 7
                            && ((IInventory) world.getTileEntity(SOURCE)).getStackInSlot(0).getCount() == 7,
                    "simulation retains native source stack");
            require(inventory(world) == 0 && stacks(world) == 0,
                    "simulation publishes neither a destination stack nor a traveling stack");
            // The commit must accept all seven and still leave the offered stack's count
            // unchanged.
            require(handler.insertItem(0, offered, false).isEmpty() && offered.getCount() == 7,
                    "commit accepts one transit without mutating caller's offer");
            ((IInventory) world.getTileEntity(SOURCE)).setInventorySlotContents(0, ItemStack.EMPTY);
            // With the source chest emptied, the handler must show an empty slot and yield nothing
            // when asked to extract seven.
            require(handler.getStackInSlot(0).isEmpty() && handler.extractItem(0, 7, false).isEmpty(),
                    "bridge exposes no independently owned inventory");
            stage = 2;
            ticks = 0;
        } else if (stage == 2) {
            // Waits until the destination holds exactly seven diamonds and neither transporter has
            // a traveling stack.
            if (inventory(world) != 7 || stacks(world) != 0) return;
            require(((IInventory) world.getTileEntity(SOURCE)).isEmpty(),
                    "exactly one usable native inventory owner after delivery");
            stage = 3;
            ticks = 0;
        } else {
            // After ten more ticks the destination must still hold exactly seven diamonds.
            if (ticks < 10) return;
            require(inventory(world) == 7 && stacks(world) == 0,
                    "delivery does not repeat across native ticks");
            world.setBlockToAir(PIPE);
            // The handler from stage 1 must return all three diamonds as remainder once the first
            // transporter is air.
            require(handler.insertItem(0, new ItemStack(Items.DIAMOND, 3), false).getCount() == 3,
                    "stale handler refuses after native pipe removal");
            stage = 4;
            System.out.println("[evmevel] arm-network-transit PASS native Mekanism route actual source"
                    + " position simulation no traveling stack commit seven diamonds native delivery exactly"
                    + " once stale handler refusal");
        }
    }

    /**
     * Sums diamond counts over every slot of the destination chest; other items are ignored.
     */
    private static int inventory(WorldServer world) {
        IInventory inv = (IInventory) world.getTileEntity(DEST);
        int count = 0;
        for (int i = 0; i < inv.getSizeInventory(); i++)
            if (inv.getStackInSlot(i).getItem() == Items.DIAMOND) count += inv.getStackInSlot(i).getCount();
        return count;
    }

    /**
     * Counts compound entries (tag type 10) in the "stacks" list of each transporter's saved NBT;
     * a missing tile, such as air at PIPE, adds 0.
     */
    private static int stacks(WorldServer world) {
        int count = 0;
        for (BlockPos pos : new BlockPos[] {PIPE, PIPE.east()}) {
            TileEntity tile = world.getTileEntity(pos);
            if (tile != null)
                count += tile.writeToNBT(new NBTTagCompound()).getTagList("stacks", 10).tagCount();
        }
        return count;
    }

    private MekanismTransportLiveChecks() {
    }

    /**
     * The message carries the current stage and tick so a failure shows where it stopped.
     */
    private static void require(boolean ok, String why) {
        if (!ok)
            throw new IllegalStateException("Mekanism item transit stage=" + stage + " tick=" + ticks + ": " + why);
    }
}
