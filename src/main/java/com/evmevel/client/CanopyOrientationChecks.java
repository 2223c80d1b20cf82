/*
 * Checks that a canopy placed by clicking an existing canopy shell takes the shell's facing and
 * mount. It goes through the normal item placement call rather than setting block state directly.
 * For every pairing of the two canopy kinds, each horizontal facing, both mounts and five clicked
 * sides, it builds a shell at a fixed origin. It then places a second canopy from the player's
 * main hand and checks the result. Both blocks are then removed. The player's held item, yaw and
 * creative flag are saved and restored in a finally block. The static checked flag stops any later
 * call once a run has completed.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.tiles.TileEntityCanopy;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Places canopies against existing canopy shells through the item placement path and checks
 * that the new canopy inherits facing and mount from the clicked shell.
 */
final class CanopyOrientationChecks {
    /**
     * Set only after every case passes. A failure throws before this, so the next call runs the
     * checks again.
     */
    private static boolean checked;

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("canopy orientation: " + message);
    }

    static void run(WorldServer world, EntityPlayerMP actor) {
        if (checked) return;
        ItemStack preserved = actor.func_184614_ca();
        float previousYaw = actor.field_70177_z;
        boolean wasCreative = actor.field_71075_bZ.field_75098_d;
        BlockPos object = new BlockPos(340, 60, 146);
        int checks = 0;
        try {
            // Creative mode stays on only for the duration of the cases.
            actor.field_71075_bZ.field_75098_d = true;
            // Load the chunks around the test origin.
            for (int x = -16; x <= 16; x += 16) for (int z = -16; z <= 16; z += 16)
                world.func_175726_f(object.func_177982_a(x, 0, z));
            // Nested loops. Every combination builds a fresh shell at the same origin, which the
            // end of each case clears.
            for (String sourceKind : new String[] {"canopy", "long_canopy"})
            for (String kind : new String[] {"canopy", "long_canopy"})
            for (EnumFacing facing : EnumFacing.field_176754_o)
            for (int mount = 0; mount < 2; mount++)
            for (EnumFacing side : new EnumFacing[] {EnumFacing.UP, EnumFacing.NORTH,
                    EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST}) {
                BlockCanopy initial = (BlockCanopy) Block.func_149684_b(
                        "evmevel:" + sourceKind);
                BlockCanopy terminal = (BlockCanopy) Block.func_149684_b("evmevel:" + kind);
                world.func_180501_a(object, initial.func_176223_P().func_177226_a(
                        (IProperty) BlockCanopy.FACING, facing), 2);
                ItemStack groundStack = new ItemStack(initial);
                NBTTagCompound groundTag = new NBTTagCompound();
                LargeCanopySettings groundSettings = new LargeCanopySettings();
                groundSettings.mount = mount; groundSettings.write(groundTag);
                groundStack.func_77982_d(groundTag);
                // The shell's mount comes only from the item tag passed to the placed-by hook. The
                // facing comes from the block state set just above.
                initial.func_180633_a(world, object, world.func_180495_p(object), actor, groundStack);
                List<BlockPos> cells = TileEntityCanopy.at(world, object).cells();

                // For horizontal sides, click the shell cell furthest towards that side.
                BlockPos clickedCell = object;
                // Each cell is projected onto the side's direction and the cell with the largest
                // value is kept. With EAST (1, 0, 0) the value is x, so the easternmost cell wins.
                // Ties keep the earlier cell. UP clicks the origin itself.
                if (side.func_176740_k().func_176722_c()) {
                    for (BlockPos cell : cells) {
                        int cellLateral = cell.func_177958_n() * side.func_176730_m().func_177958_n()
                                + cell.func_177952_p() * side.func_176730_m().func_177952_p();
                        int bestLateral = clickedCell.func_177958_n()
                                * side.func_176730_m().func_177958_n()
                                + clickedCell.func_177952_p()
                                * side.func_176730_m().func_177952_p();
                        if (cellLateral > bestLateral) clickedCell = cell;
                    }
                }

                ItemStack placement = new ItemStack(terminal);
                actor.func_184611_a(EnumHand.MAIN_HAND, placement);
                // The actor's yaw is set to the opposite of the shell's facing. The check still
                // requires the new canopy to report the shell's facing.
                actor.field_70177_z = facing.func_176734_d().func_185119_l();
                // The hit point is the centre of the clicked face. For EAST this is (1.0, 0.5,
                // 0.5), and for UP it is (0.5, 1.0, 0.5).
                EnumActionResult result = placement.func_77973_b().func_180614_a(actor, world,
                        clickedCell, EnumHand.MAIN_HAND, side,
                        0.5F + side.func_176730_m().func_177958_n() * 0.5F,
                        0.5F + side.func_176730_m().func_177956_o() * 0.5F,
                        0.5F + side.func_176730_m().func_177952_p() * 0.5F);
                require(result == EnumActionResult.SUCCESS,
                        "placement " + sourceKind + " -> " + kind + "/" + facing + "/" + mount
                        + "/" + side);
                TileEntityCanopy placed = TileEntityCanopy.at(world,
                        clickedCell.func_177972_a(side));
                // The new canopy is looked up in the cell adjacent to the clicked one on that
                // side. facing and mount are read from its owner tile.
                require(placed != null && placed.owner().facing() == facing
                        && placed.owner().large.mount == mount,
                        "inherits facing and mount from clicked shell");
                // The placed canopy is removed by its constituent tile's position, then the shell
                // origin is removed, both without drops, so the next case starts from empty space.
                world.func_175655_b(placed.constituent().func_174877_v(), false);
                world.func_175655_b(object, false);
                checks++;
            }
        } finally {
            actor.func_184611_a(EnumHand.MAIN_HAND, preserved);
            actor.field_70177_z = previousYaw;
            actor.field_71075_bZ.field_75098_d = wasCreative;
        }
        checked = true;
        System.out.println("[evmevel][reprolab] canopy-click-orientation PASS cases=" + checks);
    }
}
