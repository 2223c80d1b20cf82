/*
 * Builds a fixed preview area in the given world. It lays a floor, then rows of editor blocks,
 * fuel tanks, battery panels, thruster-and-tank pairs, waterlogged slabs, stairs and walls, and
 * three constructors. Each block is set with flag 2 and then configured through the tile entity
 * read back from the same position, so a block must be in place before its tile is cast and used.
 * Batteries are charged through charge, which throws unless the stored energy matches exactly. A
 * constructor that fails to assemble also throws, so a broken fixture stops the build instead of
 * leaving it half done.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockBattery;
import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityRedstoneLight;

import java.util.Collections;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** Fixed preview zone of utility blocks, tanks, batteries, thrusters, waterlogged shapes and constructors. */
final class UtilityVisualFixtures {
    /**
     * The floor covers x 138 to 169 and z 119 to 138 at y 20, a 32 by 20 patch under the rows
     * built at y 21 from x 140.
     */
    static void build(World world) {
        for (int x = 138; x < 170; x++)
            for (int z = 119; z < 139; z++)
                world.func_180501_a(new BlockPos(x, 20, z), Blocks.field_150348_b.func_176223_P(), 2);
        // The editors land at x 140, 142, 144 and 146 on z 120. Index 2 is the battery read back
        // by its fixed position below, and index 3 is the tank handled by the i == 3 branch, so
        // reordering this array breaks both.
        String[] editors = {"programmable_matter_infuser", "programmable_block", "battery_block",
                "hexagonal_fuel_tank"};
        for (int i = 0; i < editors.length; i++) {
            BlockPos pos = new BlockPos(140 + i * 2, 21, 120);
            world.func_180501_a(pos,
                    Block.func_149684_b("evmevel:" + editors[i])
                            .func_176223_P(), 2);
            // The tank is turned to FACING UP, and its resulting state is copied to
            // pos.func_177984_a() before 23_000 water goes into the tile at pos.
            if (i == 3) {
                world.func_180501_a(pos, world.func_180495_p(pos)
                        .func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.UP), 2);
                world.func_180501_a(pos.func_177984_a(), world.func_180495_p(pos), 2);
                ((TileEntityHexTank) world.func_175625_s(pos)).fill(
                        new FluidStack(FluidRegistry.WATER, 23_000), true);
            }
        }
        // 144,21,120 is editors[2], "battery_block". It gets 72_000, and charge requires exactly
        // that much stored afterwards.
        TileEntityBattery battery = (TileEntityBattery) world.func_175625_s(new BlockPos(144, 21, 120));
        charge(world, battery, 72_000);
        // Hexagonal fuel tanks facing each side, with differing water or lava fill levels.
        int[] levels = {0, 4000, 8000, 12_000, 16_000, 8000};
        // side indexes EnumFacing.values() directly, so the six tanks at x 150 to 160 take one
        // facing each. Index 0 is 0 and is skipped by the levels[side] > 0 guard, leaving that
        // tank empty. Index 4 is both the fullest and the only lava fill.
        for (int side = 0; side < 6; side++) {
            BlockPos pos = new BlockPos(150 + side * 2, 23, 120);
            world.func_180501_a(pos.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(pos.func_177979_c(2), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(pos, Block.func_149684_b(
                    "evmevel:hexagonal_fuel_tank").func_176223_P()
                    .func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.values()[side]), 2);
            if (levels[side] > 0) ((TileEntityHexTank) world.func_175625_s(pos)).fill(
                    new FluidStack(side == 4 ? FluidRegistry.LAVA : FluidRegistry.WATER, levels[side]),
                    true);
        }
        // Battery panels for both shapes, one per facing, with differing charges.
        int[] charges = {0, 10_000, 25_000, 50_000, 75_000, 100_000};
        for (int shape = 0; shape < 2; shape++) {
            for (int side = 0; side < 6; side++) {
                // Shape 0 panels sit on z 112 and shape 1 on z 116, with x running from 190 to 205
                // in steps of 3. For example, side 3 at x 199 gets 50_000 in both rows.
                BlockPos pos = new BlockPos(190 + side * 3, 29, 112 + shape * 4);
                world.func_180501_a(pos.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                world.func_180501_a(pos, Block.func_149684_b(
                        "evmevel:battery_block").func_176223_P()
                        .func_177226_a(BlockBattery.FACING, EnumFacing.values()[side]), 2);
                TileEntityBattery tile = (TileEntityBattery) world.func_175625_s(pos);
                tile.place(EnumFacing.values()[side]);
                // shape == 1 passes true, so the two rows differ only in this flag. Side 5 alone
                // also gets the DEFAULT_TRAPDOOR housing.
                tile.setBlockShape(shape == 1);
                if (side == 5) tile.setHousingTexture(ScreenHousingTextures.DEFAULT_TRAPDOOR);
                charge(world, tile, charges[side]);
            }
        }
        // Hexagonal thrusters in three orientations, each backed by a fuel tank.
        String[] thrusters = {"rocket_thruster", "ion_drive", "plasma_vent", "impulse_engine"};
        // The loops give twelve pairs. role picks NORTH, EAST or UP and row z 125, 130 or 135,
        // while variant picks the thruster id (plus "_hexagonal") and column x 174, 178, 182 or
        // 186.
        for (int role = 0; role < 3; role++) for (int variant = 0; variant < 4; variant++) {
            EnumFacing direction = new EnumFacing[]{EnumFacing.NORTH, EnumFacing.EAST,
                    EnumFacing.UP}[role];
            BlockPos pos = new BlockPos(174 + variant * 4, 23, 125 + role * 5);
            // hull is derived from pos and direction.func_176734_d(), so the backing tank moves
            // with each role's direction and takes the same facing as its thruster.
            BlockPos hull = pos.func_177972_a(direction.func_176734_d());
            world.func_180501_a(pos, Block.func_149684_b(
                    "evmevel:" + thrusters[variant] + "_hexagonal")
                    .func_176223_P().func_177226_a(BlockPropulsionLight.FACING, direction), 2);
            ((TileEntityRedstoneLight) world.func_175625_s(pos)).setSideTexture(3);
            world.func_180501_a(hull, Block.func_149684_b(
                            "evmevel:hexagonal_fuel_tank")
                    .func_176223_P().func_177226_a(BlockAnimatedScreenSelector.FACING, direction), 2);
            ((TileEntityHexTank) world.func_175625_s(hull)).setHousingTexture(3);
        }
        // Waterlogged programmable slabs and stairs, in both halves.
        for (int index = 0; index < 4; index++) {
            BlockPos pos = new BlockPos(140 + index * 2, 21, 123);
            // Indexes 0 and 1 give a bottom and a top slab, and 2 and 3 a bottom and a top stair
            // facing SOUTH, at x 140 to 146 on z 123. Each placed block must carry a
            // TileEntityAnimatedScreenSelector for the waterlogged cast.
            IBlockState state = index < 2 ? ModBlocks.PROGRAMMABLE_SLAB.func_176223_P()
                    .func_177226_a(BlockProgrammableSlab.HALF,
                            index == 1 ? BlockSlab.EnumBlockHalf.TOP
                                    : BlockSlab.EnumBlockHalf.BOTTOM)
                    : ModBlocks.PROGRAMMABLE_STAIRS.func_176223_P()
                            .func_177226_a(BlockStairs.field_176308_b,
                                    index == 3 ? BlockStairs.EnumHalf.TOP
                                            : BlockStairs.EnumHalf.BOTTOM)
                            .func_177226_a(BlockStairs.field_176309_a, EnumFacing.SOUTH);
            world.func_180501_a(pos, state, 2);
            ((TileEntityAnimatedScreenSelector) world.func_175625_s(pos))
                    .setWaterlogged(true);
        }
        String[] waterloggedWalls = {"programmable_wall", "programmable_porthole_wall",
                "programmable_glass", "programmable_diagonal_wall", "programmable_diagonal_glass"};
        // Each of the five walls at x 140 to 148 on z 126 gets 1000 water in fluid slot 0 and 1000
        // lava in slot 1.
        for (int index = 0; index < waterloggedWalls.length; index++) {
            BlockPos pos = new BlockPos(140 + index * 2, 21, 126);
            world.func_180501_a(pos, Block.func_149684_b(
                    "evmevel:" + waterloggedWalls[index]).func_176223_P(),
                    2);
            ContainedFluids fluids = WaterloggedParts.data(world.func_175625_s(pos));
            fluids.set(0, new FluidStack(FluidRegistry.WATER, 1000));
            fluids.set(1, new FluidStack(FluidRegistry.LAVA, 1000));
        }
        // Constructor cores with their frames filled in, then assembled.
        for (int role = 0; role < 3; role++) {
            BlockPos start = new BlockPos(140 + role * 10, 21, 132);
            String id = new String[]{"assembly_press", "synthesis_tower", "enclosed_gantry"}[role];
            BlockConstructorCore structure = (BlockConstructorCore) Block.func_149684_b(
                    "evmevel:" + id + "_core");
            world.func_180501_a(start, structure.func_176223_P(), 2);
            TileEntityConstructor constructor =
                    (TileEntityConstructor) world.func_175625_s(start);
            // Every frame cell inside height by width by a fixed depth of 3 gets a programmable
            // block, except the cell at start so the core is not overwritten. The role id goes
            // into the exception if assembly then fails.
            for (int y = 0; y < structure.height; y++)
                for (int x = 0; x < structure.width; x++)
                    for (int z = 0; z < 3; z++) if (constructor.frame(x, y, z)
                            && !constructor.cell(x, y, z).equals(start)) world.func_180501_a(
                            constructor.cell(x, y, z), Block.func_149684_b(
                                    "evmevel:programmable_block")
                                    .func_176223_P(), 2);
            if (!constructor.assemble()) throw new IllegalStateException(
                    "constructor preview assembly " + id);
        }
    }
    /**
     * Requires exactly amount stored at the end. For 72_000, receiveEnergy must accept all 72_000
     * and stored() must read 72_000, so a partial accept or charge left over from before throws
     * with both numbers. Passing false commits the energy rather than simulating it.
     */
    private static void charge(World world, TileEntityBattery battery, int amount) {
        // Install any deferred tile data first so the charge lands on the live tile.
        DeferredTileLoad.flushInstalled(world,
                Collections.singleton(battery.func_174877_v()));
        IEnergyStorage storage = battery.getCapability(CapabilityEnergy.ENERGY, null);
        int accepted = storage.receiveEnergy(amount, false);
        if (accepted != amount || battery.stored() != amount) throw new IllegalStateException(
                "Battery preview charge " + battery.func_174877_v() + ": " + accepted + "/" + amount
                        + " stored=" + battery.stored());
    }

}
