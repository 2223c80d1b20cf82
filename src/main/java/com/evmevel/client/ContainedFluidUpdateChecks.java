/*
 * Verifies that delivering a fluid update packet to each evmevel block's tile marks the
 * neighbouring blocks for re-render and applies the fluid. A local listener registered on the
 * world records whether the east and west neighbours and, for doors, the block two above base fall
 * inside any range the world reports. Each family is placed, fed a filled and then an empty
 * packet, checked, and removed. The listener is unregistered in finally so it does not outlive the
 * run.
 */
package com.evmevel.client;

import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.tiles.TileEntitySpaceDoor;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class ContainedFluidUpdateChecks
{
    static void run(World world)
    {
        BlockPos base = new BlockPos(319, 47, 143);
        int cases = 0;
        // The local class captures base; its three flags only turn true during a packet and reset
        // clears them before the next one.
        class Listener extends WorldRenderListener
        {
            boolean east;
            boolean west;
            boolean upper;
            /**
             * Each reported range is tested against three fixed positions; OR-ing keeps a hit from
             * an earlier range of the same packet.
             */
            @Override public void func_147585_a(int minX, int minY, int minZ, int maxX, int maxY, int maxZ)
            {
                east |= inside(base.func_177974_f(), minX, minY, minZ, maxX, maxY, maxZ);
                west |= inside(base.func_177976_e(), minX, minY, minZ, maxX, maxY, maxZ);
                upper |= inside(base.func_177981_b(2), minX, minY, minZ, maxX, maxY, maxZ);
            }

            void reset()
            {
                east = false;
                west = false;
                upper = false;
            }
        }
        Listener listener = new Listener();
        world.func_72954_a(listener);
        try
        {
            for (String id : new String[] {"programmable_slab", "programmable_stairs", "programmable_wall",
                "programmable_porthole_wall", "programmable_glass", "programmable_diagonal_wall",
                "programmable_diagonal_porthole", "programmable_diagonal_glass", "programmable_door",
                "programmable_trapdoor", "programmable_diagonal_trapdoor"})
            {
                Block block = Block.func_149684_b("evmevel:" + id);
                world.func_180501_a(base, block.func_176223_P(), 2);
                TileEntity tile = world.func_175625_s(base);
                // Filled comes first, so the drain packet starts from a wet tile and both
                // directions are tested.
                for (boolean filled : new boolean[] {true, false})
                {
                    // The payload starts from the tile's own tag and replaces ContainedFluids:
                    // Side0 holds a bucket of water when filled, and the drain packet carries an
                    // empty compound, after which side 0 must read unoccupied.
                    NBTTagCompound data = tile.func_189517_E_();
                    NBTTagCompound fluids = new NBTTagCompound();
                    if (filled) fluids.func_74782_a("Side0", new FluidStack(FluidRegistry.WATER, 1000).writeToNBT(new NBTTagCompound()));
                    data.func_74782_a("ContainedFluids", fluids);
                    // Flags are cleared just before delivery so only ranges reported for this
                    // packet count; the packet goes straight to the tile with no network manager.
                    listener.reset();
                    tile.onDataPacket(null, new SPacketUpdateTileEntity(base, 0, data));
                    require(listener.east && listener.west, "fluid packet leaves adjacent native chunk stale " + id + " fill=" + filled);
                    // Only door tiles must also invalidate the block two above base.
                    if (tile instanceof TileEntitySpaceDoor)
                    {
                        require(listener.upper, "door packet leaves upper adjacent section stale");
                    }
                    require(WaterloggedParts.data(tile).occupied(0) == filled, "fluid packet applied " + id);
                    cases++;
                }
                world.func_175698_g(base);
            }
        }
        finally
        {
            world.func_72848_b(listener);
            world.func_175698_g(base);
        }
        System.out.println("[evmevel][reprolab] contained-fluid-packets PASS cases=" + cases
            + " eleven families fill/drain actual tile packets adjacent chunk and door upper-section invalidation");
    }

    /**
     * Bounds are inclusive on both ends, so a range covering only pos still counts.
     */
    private static boolean inside(BlockPos pos, int minX, int minY, int minZ, int maxX, int maxY, int maxZ)
    {
        return pos.func_177958_n() >= minX && pos.func_177958_n() <= maxX && pos.func_177956_o() >= minY && pos.func_177956_o() <= maxY && pos.func_177952_p() >= minZ && pos.func_177952_p() <= maxZ;
    }

    private static void require(boolean condition, String context)
    {
        if (!condition) throw new IllegalStateException(context);
    }
}
