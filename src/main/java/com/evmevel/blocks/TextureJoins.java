/*
 * Decides whether two block positions share a joined texture. allows checks the owner's join
 * policy and then the two tiles' settings, using DEFAULT for any tile without settings. joined
 * also needs settings on both tiles, the same block at both positions, and adjacency rules that
 * depend on the shape. Programmable glass joins flat faces in one plane, exact programmable blocks
 * join face neighbours, and walls join by facing, depth, porthole and diagonal rules; slabs and
 * every other block never join.
 */
package com.evmevel.blocks;

import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class TextureJoins {
    /**
     * An owner without settings allows every join. Otherwise the owner's policy, which may belong
     * to a third tile, must connect the two coordinates, both positions must pass the world check,
     * and the from tile's settings must accept the next tile's.
     */
    public static boolean allows(TileEntity owner, BlockPos from, BlockPos next) {
        if (!(owner instanceof TextureJoinOwner)) return true;
        if (!((TextureJoinOwner)owner).textureJoin().connects(
                from.func_177958_n(), from.func_177956_o(), from.func_177952_p(),
                next.func_177958_n(), next.func_177956_o(), next.func_177952_p())) return false;
        World world = owner.func_145831_w();
        if (world == null || !world.func_175667_e(from) || !world.func_175667_e(next)) return false;
        TileEntity a = world.func_175625_s(from);
        TileEntity b = world.func_175625_s(next);
        TextureJoinSettings first = a instanceof TextureJoinOwner
                ? ((TextureJoinOwner)a).textureJoin() : TextureJoinSettings.DEFAULT;
        TextureJoinSettings second = b instanceof TextureJoinOwner
                ? ((TextureJoinOwner)b).textureJoin() : TextureJoinSettings.DEFAULT;
        return first.connectsWith(second, from.func_177958_n(), from.func_177956_o(),
                from.func_177952_p(), next.func_177958_n(), next.func_177956_o(),
                next.func_177952_p());
    }

    /**
     * True when the owner has no join settings or its settings equal DEFAULT.
     */
    public static boolean defaultPolicy(TileEntity owner) {
        return !(owner instanceof TextureJoinOwner)
                || ((TextureJoinOwner)owner).textureJoin().equals(TextureJoinSettings.DEFAULT);
    }

    /**
     * Uses the from tile's own settings as the policy; a tile without settings never joins.
     */
    public static boolean joined(World world, BlockPos from, BlockPos next) {
        if (!world.func_175667_e(from)) return false;
        TileEntity tile = world.func_175625_s(from);
        return tile instanceof TextureJoinOwner && joined(world, from, next,
                ((TextureJoinOwner)tile).textureJoin());
    }

    /**
     * The given policy is checked first; then both tiles must carry settings that connect, and
     * both positions must hold the same block instance.
     */
    public static boolean joined(World world, BlockPos from, BlockPos next,
                                 TextureJoinSettings policy) {
        if (!world.func_175667_e(from) || !world.func_175667_e(next) || !policy.connects(
                from.func_177958_n(), from.func_177956_o(), from.func_177952_p(),
                next.func_177958_n(), next.func_177956_o(), next.func_177952_p())) return false;
        TileEntity a = world.func_175625_s(from);
        TileEntity b = world.func_175625_s(next);
        if (!(a instanceof TextureJoinOwner) || !(b instanceof TextureJoinOwner)
                || !((TextureJoinOwner)a).textureJoin().connectsWith(
                ((TextureJoinOwner)b).textureJoin(), from.func_177958_n(), from.func_177956_o(),
                from.func_177952_p(), next.func_177958_n(), next.func_177956_o(),
                next.func_177952_p())) return false;
        IBlockState as = world.func_180495_p(from); IBlockState bs = world.func_180495_p(next);
        if (as.func_177230_c() != bs.func_177230_c()) return false;
        // Manhattan length of the step; a value of 1 means face neighbours, e.g. a delta of
        // (0,1,0).
        BlockPos delta = next.func_177973_b(from);
        int distance = Math.abs(delta.func_177958_n()) + Math.abs(delta.func_177956_o())
                + Math.abs(delta.func_177952_p());
        // Glass joins only face neighbours that are both flat, whose facings share an axis, whose
        // step gives PanelPlane.axis 0 for the from facing, and whose near flags match.
        if (a instanceof TileEntityProgrammableGlass) {
            if (distance != 1 || !PanelJoins.flat(as) || !PanelJoins.flat(bs)) return false;
            EnumFacing facing = PanelJoins.flatFacing(as, world, from);
            EnumFacing other = PanelJoins.flatFacing(bs, world, next);
            return facing.func_176740_k() == other.func_176740_k()
                    && PanelPlane.axis(delta, facing) == 0
                    && PanelJoins.flatNear(as, world, from) == PanelJoins.flatNear(bs, world, next);
        }
        if (!(a instanceof TileEntityAnimatedScreenSelector)
                || !(b instanceof TileEntityAnimatedScreenSelector)) return false;
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)a;
        TileEntityAnimatedScreenSelector other =
                (TileEntityAnimatedScreenSelector)b;
        // Only the exact BlockProgrammableBlock class takes this branch, and a main texture layout
        // of 1 on either tile blocks the join.
        if (((Object) as.func_177230_c()).getClass()
                == BlockProgrammableBlock.class) {
            return distance == 1
                    && tile.getMainTextureLayout() != 1
                    && other.getMainTextureLayout() != 1;
        }
        // Slabs are rejected before the wall test, and any block that is not a wall is rejected
        // right after it.
        if (as.func_177230_c() instanceof BlockProgrammableSlab) return false;
        if (!(as.func_177230_c() instanceof BlockProgrammableWall)) return false;
        BlockProgrammableWall wall =
                (BlockProgrammableWall)as.func_177230_c();
        // Portholes join only when both tiles have porthole joining enabled.
        if (wall.isPortholeShape() && (!tile.isJoinPortholes()
                || !other.isJoinPortholes())) return false;
        // Non-diagonal walls join face neighbours with equal FACING and PanelPlane.axis 0 for the
        // step, and samePanelDepth, told whether the wall is a porthole block, must accept both
        // DEPTH values.
        if (!wall.isDiagonalShape()) {
            return distance == 1
                    && PanelPlane.axis(delta, (EnumFacing) as.func_177229_b(
                    (IProperty) BlockProgrammableWall.FACING)) == 0
                    && as.func_177229_b((IProperty) BlockProgrammableWall.FACING)
                    == bs.func_177229_b((IProperty) BlockProgrammableWall.FACING)
                    && TextureJoinSettings.samePanelDepth(
                    wall instanceof
                            BlockProgrammablePortholeBlock,
                    (Integer) as.func_177229_b((IProperty) BlockProgrammableWall.DEPTH),
                    (Integer) bs.func_177229_b((IProperty) BlockProgrammableWall.DEPTH));
        }
        // Diagonal walls need the same geometry mode at both positions, and a diagonal join value
        // of 1 on either tile blocks the join.
        int mode = BlockProgrammableWall.geometry(world, from);
        if (mode != BlockProgrammableWall.geometry(world, next)
                || tile.getDiagonalJoin() == 1
                || other.getDiagonalJoin() == 1) return false;
        // The neighbour must lie one step along the rotated FACING direction or its opposite, or
        // be a row candidate for either flag. The two panels must also share a plane or have rows
        // that meet.
        EnumFacing across = ((EnumFacing) as.func_177229_b(
                (IProperty) BlockProgrammableWall.FACING)).func_176746_e();
        boolean sideways = next.equals(from.func_177972_a(across))
                || next.equals(from.func_177972_a(across.func_176734_d()));
        boolean row = DiagonalPanelGeometry.rowCandidates(from, as, mode, true)
                .contains(next) || DiagonalPanelGeometry.rowCandidates(from, as, mode, false)
                .contains(next);
        return (sideways || row) && (DiagonalPanelGeometry.samePlane(
                from, as, next, bs, mode) || DiagonalPanelGeometry.rowsMeet(
                from, as, next, bs, mode));
    }

    private TextureJoins() {}
}
