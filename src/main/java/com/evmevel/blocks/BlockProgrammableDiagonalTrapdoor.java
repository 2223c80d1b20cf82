/*
 * Diagonal variant of the programmable trapdoor. It supplies the diagonal tile, and for collision
 * and ray tracing it replaces each leaf piece's single box with four boxes cut along the piece's
 * length by the inherited slices helper, so a tilted leaf is followed more tightly.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityProgrammableDiagonalTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.World;

/** The programmable trapdoor for diagonal walls: its sloped leaf collides as four stepped slices. */
public class BlockProgrammableDiagonalTrapdoor extends BlockProgrammableTrapdoor {
    public BlockProgrammableDiagonalTrapdoor(String name) {
        super(name);
    }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityProgrammableDiagonalTrapdoor();
    }

    /** The eight leaf corners in block units at the given opening fraction. */
    public static double[][] corners(IBlockState state, TileEntityProgrammableDiagonalTrapdoor tile, double fraction) {
        // The tile computes the corners; a fraction of 1.0 is the open leaf and 0.0 the closed
        // one, as pieces uses it.
        return tile.corners(state, fraction);
    }

    @Override
    protected List<AxisAlignedBB> localBoxes(IBlockState state, TileEntityProgrammableTrapdoor leaf) {
        List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
        // Four slices per piece: a piece rising one block over its length gets four boxes a
        // quarter block tall each, instead of one full-height box.
        for (double[][] piece : pieces(state, leaf)) boxes.addAll(slices(piece, 4));
        return boxes;
    }
}
