/*
 * Places a three-by-three door from one item use, centred on an anchor derived from the click and
 * facing away from the player. Every cell and the support under each column is checked before
 * anything is set. All nine blocks are then placed, each tile is linked to the corner cell as
 * master, and that master is configured from the stack. A failed set undoes the cells already
 * placed.
 */
package com.evmevel.items;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class ItemLargeProgrammableDoor extends ItemBlock
{
    public ItemLargeProgrammableDoor(BlockLargeProgrammableDoor block)
    {
        super(block);
    }

    @Override
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos clicked, EnumHand hand,
            EnumFacing side, float hitX, float hitY, float hitZ)
    {
        ItemStack stack = player.func_184586_b(hand);
        if (stack.func_190926_b() || !world.func_175667_e(clicked)) return EnumActionResult.FAIL;
        // When the clicked block passes its own check at the clicked position, the door starts
        // there; otherwise it starts at the neighbour on the clicked side.
        BlockPos bottomLeft = world.func_180495_p(clicked).func_177230_c().func_176200_f(world, clicked)
                ? clicked : clicked.func_177972_a(side);
        EnumFacing facing = player.func_174811_aO().func_176734_d();
        EnumFacing right = facing.func_176735_f();
        // min is one step against right from bottomLeft, and the loops add 0 to 2 steps along
        // right, so bottomLeft becomes the middle column.
        BlockPos min = bottomLeft.func_177967_a(right, -1);
        // Rejects a min whose value is below 1, or whose value plus 2 (the top row) reaches the
        // world's bound.
        if (min.func_177956_o() < 1 || min.func_177956_o() + 2 >= world.func_72800_K())
            return EnumActionResult.FAIL;

        // Collect and validate all nine cells before changing the world.
        List<BlockPos> cells = new ArrayList<BlockPos>();
        // previous stays parallel to cells at index h*3+v, so a rollback restores exactly the
        // states that were overwritten.
        List<IBlockState> previous = new ArrayList<IBlockState>();
        for (int h = 0; h < 3; h++)
        {
            BlockPos support = min.func_177967_a(right, h).func_177977_b();
            if (!world.func_175667_e(support) || !world.func_180495_p(support)
                    .isSideSolid(world, support, EnumFacing.UP)) return EnumActionResult.FAIL;
            for (int v = 0; v < 3; v++)
            {
                BlockPos cell = min.func_177967_a(right, h).func_177981_b(v);
                if (!world.func_175667_e(cell) || !world.func_180495_p(cell).func_177230_c()
                        .func_176200_f(world, cell) || !player.func_175151_a(cell, side, stack)
                        || !world.func_175660_a(player, cell)) return EnumActionResult.FAIL;
                cells.add(cell);
                previous.add(world.func_180495_p(cell));
            }
        }

        BlockLargeProgrammableDoor door = (BlockLargeProgrammableDoor) field_150939_a;
        IBlockState base = field_150939_a.func_176223_P().func_177226_a((IProperty) BlockVandorDoor.FACING, facing);
        int placed = 0;
        for (BlockPos cell : cells)
        {
            // cells.get(0) is min itself, so the master cell is set first.
            if (!world.func_180501_a(cell, base, 2))
            {
                // Restore the cells that were already placed.
                for (int i = 0; i < placed; i++) world.func_180501_a(cells.get(i), previous.get(i), 2);
                return EnumActionResult.FAIL;
            }
            placed++;
            TileEntityLargeProgrammableDoor tile =
                    (TileEntityLargeProgrammableDoor) world.func_175625_s(cell);
            tile.assign(min);
        }

        TileEntityLargeProgrammableDoor master =
                (TileEntityLargeProgrammableDoor) world.func_175625_s(min);
        // Settings are applied only when the stack carries that tag.
        if (stack.func_179543_a("SpaceDoorSettings") != null)
            master.applyItemSettings(stack.func_179543_a("SpaceDoorSettings"));
        // hitY plays no part in the depth.
        master.setPlacementDepth(PanelDepth.fromHit(facing, hitX, hitZ));
        for (BlockPos cell : cells)
        {
            // These updates run only after all nine tiles are linked and the master is configured.
            world.func_184138_a(cell, base, base, 2);
            world.func_175685_c(cell, field_150939_a, false);
        }
        if (!world.field_72995_K) master.onLoad();
        world.func_184133_a(player, bottomLeft, field_150939_a.func_185467_w().func_185841_e(),
                SoundCategory.BLOCKS, 1.0F, 0.8F);
        // Only this success path shrinks the stack; every failure return leaves it untouched.
        stack.func_190918_g(1);
        return EnumActionResult.SUCCESS;
    }
}
