/*
 * Runs a self-check of how a sponge drains water held inside the mod's waterloggable blocks, and
 * throws on the first failed expectation. Each case is built at a fixed position, with one or two
 * fluid slots filled, and then a sponge is placed next to it. The checks cover eleven block
 * families, repeat fills, neighbour notifications, solid barriers and the limit on connected
 * reach. The helper clear wipes the shared test row before each case and again in a finally block,
 * so no case sees leftovers from another.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.WaterloggedParts;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockSponge;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class SpongeFluidChecks {
    static void run(World world) {
        // Every case reuses this one high position and the row beside it, which clear always
        // empties again.
        BlockPos origin = new BlockPos(8, 230, 8);
        int cases = 0;
        try {
            for (String family : new String[] { "programmable_slab", "programmable_stairs", "programmable_wall",
                    "programmable_porthole_wall", "programmable_glass", "programmable_diagonal_wall",
                    "programmable_diagonal_porthole", "programmable_diagonal_glass", "programmable_door",
                    "programmable_trapdoor", "programmable_diagonal_trapdoor" }) {
                // Slot 0 always holds water, and occupied picks slot 1: 0 leaves it empty, 1 adds
                // water, 2 adds lava. With two bridge options that makes 11 × 3 × 2 = 66 cases.
                for (int occupied = 0; occupied < 3; occupied++) {
                    for (boolean bridgeSponge : new boolean[] { false, true }) {
                        clear(world, origin);
                        Block block = Block.func_149684_b("evmevel:" + family);
                        world.func_180501_a(origin, block.func_176223_P(), 2);
                        // Door families need a block beneath and an upper half above before their
                        // block entity is read.
                        if (block instanceof BlockConfigurableSpaceDoor) {
                            world.func_180501_a(origin.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                            world.func_180501_a(origin.func_177984_a(),
                                    block.func_176223_P().func_177226_a(BlockVandorDoor.HALF,
                                            BlockDoor.EnumDoorHalf.UPPER), 2);
                        }
                        ContainedFluids fluids = WaterloggedParts.data(world.func_175625_s(origin));
                        fluids.set(0, new FluidStack(FluidRegistry.WATER, 1_000));
                        if (occupied > 0) {
                            fluids.set(1, new FluidStack(occupied == 1 ? FluidRegistry.WATER : FluidRegistry.LAVA, 1_000));
                        }
                        // With a bridge, the sponge sits two steps away and a plain water block
                        // fills the gap, so absorption has to reach the wall through that water.
                        BlockPos sponge = origin.func_177965_g(bridgeSponge ? 2 : 1);
                        if (bridgeSponge) {
                            world.func_180501_a(origin.func_177974_f(), Blocks.field_150355_j.func_176223_P(), 2);
                        }
                        place(world, sponge);
                        require(world.func_180495_p(origin).func_177230_c() == block,
                                "sponge preserves " + family);
                        // Water is drained from every slot, but lava in slot 1 must survive. In
                        // each other fill, slot 1 must end up empty.
                        require(!fluids.occupied(0) && (occupied == 2
                                ? fluids.get(1) != null && fluids.get(1).getFluid() == FluidRegistry.LAVA : !fluids.occupied(1)),
                                "sponge clears only water " + family + " fill=" + occupied + " nativeBridge=" + bridgeSponge);
                        require(world.func_180495_p(sponge).func_177229_b(BlockSponge.field_176313_a),
                                "sponge becomes wet");
                        cases++;
                    }
                }
            }
            clear(world, origin);
            BlockPos neighbour = origin.func_177974_f();
            world.func_180501_a(origin, ModBlocks.PROGRAMMABLE_WALL.func_176223_P(), 2);
            // Flag 3 rather than 2 also notifies neighbours, so this sponge is live before the
            // wall is filled.
            world.func_180501_a(neighbour, Blocks.field_150360_v.func_176223_P(), 3);
            ContainedFluids fluids = WaterloggedParts.data(world.func_175625_s(origin));
            fluids.set(0, new FluidStack(FluidRegistry.WATER, 1_000));
            // A fill next to a dry sponge is absorbed at once, and that soaks the sponge.
            require(!fluids.occupied(0), "existing dry sponge absorbs bucket update");
            fluids.set(0, new FluidStack(FluidRegistry.WATER, 1_000));
            require(fluids.occupied(0), "wet sponge does not absorb twice");
            // Replays the sponge's placement notification. A wet sponge must ignore it and leave
            // the refilled water in place.
            world.func_184138_a(neighbour, Blocks.field_150350_a.func_176223_P(),
                    Blocks.field_150360_v.func_176223_P(), 3);
            require(fluids.occupied(0), "stale placement notification never reactivates wet sponge");
            clear(world, origin);
            world.func_180501_a(origin, ModBlocks.PROGRAMMABLE_WALL.func_176223_P(), 2);
            fluids = WaterloggedParts.data(world.func_175625_s(origin));
            fluids.set(0, new FluidStack(FluidRegistry.WATER, 1_000));
            // A solid block sits between the wall and the sponge two steps away, so the water must
            // stay.
            world.func_180501_a(neighbour, Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(origin.func_177965_g(2), Blocks.field_150360_v.func_176223_P(), 3);
            require(fluids.occupied(0), "solid barrier stops absorption");
            clear(world, origin);
            for (int i = 0; i < 9; i++) {
                BlockPos p = origin.func_177965_g(i);
                world.func_180501_a(p, ModBlocks.PROGRAMMABLE_WALL.func_176223_P(), 2);
                WaterloggedParts.data(world.func_175625_s(p)).set(0, new FluidStack(FluidRegistry.WATER, 1_000));
            }
            // The sponge sits one step before the first of nine filled walls, at offsets 0 to 8.
            // Only offsets 0 to 6, which is seven walls, may be drained, and offset 7 must keep
            // its water.
            world.func_180501_a(origin.func_177976_e(), Blocks.field_150360_v.func_176223_P(), 3);
            require(!WaterloggedParts.data(world.func_175625_s(origin.func_177965_g(6))).any()
                            && WaterloggedParts.data(world.func_175625_s(origin.func_177965_g(7))).any(),
                    "seven-block connected reach, no unbounded drain");
        } finally {
            clear(world, origin);
        }
        // This line is reached only if no require threw, because an exception leaves run once the
        // finally has cleared the row.
        System.out.println("[evmevel][reprolab] contained-water-sponge PASS cases=" + cases
                + " eleven families one/two wet sides mixed lava native bridges repeat-fill barriers bounded reach");
    }

    /**
     * The sponge is placed as a real item use by the shared fake player, onto the top face of a
     * fresh support block below the target. The player's held item and creative flag are restored
     * even when placement fails.
     */
    private static void place(World world, BlockPos support) {
        EntityPlayerMP player = FakePlayerFactory.getMinecraft((WorldServer) world);
        ItemStack oldMain = player.func_184614_ca();
        boolean creative = player.field_71075_bZ.field_75098_d;
        try {
            world.func_180501_a(support.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
            // The creative flag is forced off so that placement runs as it would for a
            // non-creative player.
            player.field_71075_bZ.field_75098_d = false;
            ItemStack stack = new ItemStack(Blocks.field_150360_v);
            player.func_184611_a(EnumHand.MAIN_HAND, stack);
            require(stack.func_179546_a(player, world, support.func_177977_b(), EnumHand.MAIN_HAND,
                    EnumFacing.UP, 0.5F, 1.0F, 0.5F) == EnumActionResult.SUCCESS,
                    "actual sponge item placement");
        } finally {
            player.field_71075_bZ.field_75098_d = creative;
            player.func_184611_a(EnumHand.MAIN_HAND, oldMain);
        }
    }

    private static void clear(World world, BlockPos origin) {
        world.func_175698_g(origin.func_177984_a());
        world.func_175698_g(origin.func_177977_b());
        // Offsets -1 to 9 take in the sponge before the reach row, all nine reach walls, and the
        // support blocks under each of them.
        for (int i = -1; i <= 9; i++) {
            world.func_175698_g(origin.func_177965_g(i));
            world.func_175698_g(origin.func_177965_g(i).func_177977_b());
        }
    }

    /**
     * The failed condition's message becomes the exception text that reports which case broke.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

}
