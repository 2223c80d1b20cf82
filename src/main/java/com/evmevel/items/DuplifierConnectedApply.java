/*
 * Pastes the selected part of a Duplifier copy onto the clicked block alone or, in connected mode,
 * onto every owner a ConnectedCopySelection search reaches. The copy is first trimmed to the
 * tool's mask and may lose its directional entries; the clicked owner's join policy is read once.
 * The search asks an Access for matching owners, neighbour cells and whether two cells connect.
 * All writes fall between DuplifierUndo.begin and finish, and finish runs even on an early return
 * or an exception.
 */
package com.evmevel.items;

import com.evmevel.blocks.TextureJoins;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Pastes a Duplifier's selected settings over the clicked block's connected group: every block of
 * the same kind reached from it, or, when the tool respects texture joins, only the cells the
 * clicked owner's join policy joins.
 */
public final class DuplifierConnectedApply {
    private DuplifierConnectedApply() {}

    /**
     * The number of owners changed: 0 without a copy, -1 when the group is over the selection budget.
     * The face is the one clicked; legacy settings apply to the whole block.
     */
    public static int apply(World world, BlockPos clicked, ItemStack tool, EntityPlayer player, EnumFacing face) {
        if (!ItemDuplifier.hasCopy(tool)) return 0;
        NBTTagCompound selected = DuplifierApplyOptions.selected(tool.func_179543_a(ItemDuplifier.SETTINGS),
                DuplifierApplyOptions.maskWords(tool));
        // Stripping uses the selected compound's own removal method, so selected is changed in
        // place before any target sees it.
        if (DuplifierApplyOptions.ignoreDirectionality(tool)) CopiedDirectionality.strip(selected::func_82580_o);
        boolean respectJoins = DuplifierApplyOptions.respectJoins(tool);
        // The block kind comes from the clicked cell, not its owner; a cell joins the group only
        // if it is this exact block.
        Block block = world.func_180495_p(clicked).func_177230_c();
        BlockPos origin = ProgrammableTarget.settingsPos(world, clicked);
        TileEntity owner = world.func_175625_s(origin);
        // Owners that keep no join policy use the default; the policy is always the clicked
        // owner's, even when testing cells of other owners.
        TextureJoinSettings policy = owner instanceof TextureJoinOwner
                ? ((TextureJoinOwner) owner).textureJoin() : TextureJoinSettings.DEFAULT;
        DuplifierUndo.begin(player, world);
        try {
            if (!DuplifierApplyOptions.connected(tool))
                return ProgrammableSettings.apply(world, clicked, selected, player) ? 1 : 0;
            ConnectedCopySelection.Result<BlockPos> found = ConnectedCopySelection.discover(clicked, origin,
                    new ConnectedCopySelection.Access<BlockPos>() {
                        @Override public BlockPos matchingOwner(BlockPos cell) {
                            // A cell counts only when the world check passes and its block
                            // matches, and it is mapped to its settings owner, so several cells of
                            // one device yield one owner.
                            return world.func_175667_e(cell) && world.func_180495_p(cell).func_177230_c() == block
                                    ? ProgrammableTarget.settingsPos(world, cell) : null;
                        }
                        @Override public BlockPos offset(BlockPos cell, int dx, int dy, int dz) {
                            return cell.func_177982_a(dx, dy, dz);
                        }
                        @Override public boolean connects(BlockPos from, BlockPos next) {
                            // Without join respect every matching neighbour connects.
                            if (!respectJoins) return true;
                            // Cells of one owner always connect; others only where the clicked
                            // owner's policy joins them.
                            if (!world.func_175667_e(next)) return false;
                            return ProgrammableTarget.settingsPos(world, from).equals(ProgrammableTarget.settingsPos(world, next))
                                    || TextureJoins.joined(world, from, next, policy);
                        }
                    });
            // Over the budget nothing is pasted at all.
            if (found.exceeded) return -1;
            int changed = 0;
            // changed counts only the owners whose paste reported a change.
            for (BlockPos target : found.owners) if (ProgrammableSettings.apply(world, target, selected, player)) changed++;
            return changed;
        } finally {
            DuplifierUndo.finish(player);
        }
    }
}
