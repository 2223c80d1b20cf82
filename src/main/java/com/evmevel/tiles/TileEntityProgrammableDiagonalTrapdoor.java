/*
 * Adds a per-leaf hinge side and rotation flip to the programmable trapdoor, and builds the
 * diagonal leaf's pose from them and the block state. pose combines facing, block half, sliding
 * and the inherited reverse flag into the turn, hinge and travel values of a TrapdoorLeafPose. The
 * item settings carry the hinge, the flip and flags derived from the position. Each save also
 * records the block's half and facing, but only while the block at this position is a programmable
 * trapdoor.
 */
package com.evmevel.tiles;

import com.evmevel.render.TrapdoorLeafPose;

import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;

/**
 * A trapdoor leaf on a diagonal wall: position 0 is half width, 1 full width, 2 half height. Its
 * hinge side (0 auto, 1 left, 2 right) and rotation flip belong to this leaf alone; the upper block
 * half turns the slope upside down.
 */
public class TileEntityProgrammableDiagonalTrapdoor extends TileEntityProgrammableTrapdoor {
    private int hingeSide;
    private boolean rotationFlipped;

    @Override
    public boolean diagonal() {
        return true;
    }

    public int getHingeSide() { return hingeSide; }
    public boolean isRotationFlipped() { return rotationFlipped; }

    public void setHingeSide(int side) {
        // Out-of-range and unchanged sides are ignored without calling changed.
        if (side < 0 || side > 2 || side == hingeSide) return;
        hingeSide = side;
        changed();
    }

    public void setRotationFlipped(boolean flipped) {
        if (flipped == rotationFlipped) return;
        rotationFlipped = flipped;
        changed();
    }

    @Override
    public TrapdoorLeafPose pose(IBlockState state) {
        EnumFacing facing = state.func_177229_b(BlockTrapDoor.field_176284_a);
        boolean inverted = state.func_177229_b(BlockTrapDoor.field_176285_M) == BlockTrapDoor.DoorHalf.TOP;
        // Hinge side 0 follows the link order; the flip turns the chosen side round.
        boolean sideTurn = hingeSide == 0 ? reverse : hingeSide == 2;
        // A sliding leaf ignores hinge side and flip, and turns by reverse alone.
        boolean turn = isSliding() ? reverse : sideTurn ^ rotationFlipped;
        // A hinged leaf with side 1 or 2 sits at 0.0625 or 0.9375; otherwise an empty assembly
        // picks the edge by reverse, and a linked one uses motionHinge clamped to -8..8. For
        // example, side 2 without sliding gives 0.9375.
        double hinge = !isSliding() && hingeSide != 0 ? hingeSide == 2 ? 0.9375 : 0.0625
                : assembly().isEmpty() ? reverse ? 0.9375 : 0.0625 : Math.max(-8.0, Math.min(8.0, motionHinge()));
        // Travel is clamped to 0.9375..8, so it never drops below one leaf width of 0.9375.
        double travel = Math.max(0.9375, Math.min(8.0, motionTravel()));
        return new TrapdoorLeafPose(true, getPosition(), turns(facing), inverted, isSliding(), false, false,
                isSlideIntoWall(), turn, turn, 1, hinge, travel, 0.0625);
    }

    @Override
    public NBTTagCompound itemSettings() {
        NBTTagCompound tag = super.itemSettings();
        tag.func_74768_a("DiagonalHingeSide", hingeSide);
        tag.func_74757_a("DiagonalRotationFlipped", rotationFlipped);
        // The legacy flags mirror the position.
        tag.func_74757_a("DiagonalHalfHeight", getPosition() == 2);
        tag.func_74757_a("DiagonalFullWidth", getPosition() == 1);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        // Clamped so a stored value outside 0..2 loads as the nearest valid side.
        hingeSide = Math.max(0, Math.min(2, tag.func_74762_e("DiagonalHingeSide")));
        rotationFlipped = tag.func_74767_n("DiagonalRotationFlipped");
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        // The block-type check guards the reads of the trapdoor's half and facing properties.
        if (func_145831_w() != null && func_145831_w().func_180495_p(func_174877_v()).func_177230_c()
                instanceof com.evmevel.blocks.BlockProgrammableTrapdoor) {
            IBlockState state = func_145831_w().func_180495_p(func_174877_v());
            tag.func_74757_a("DiagonalInverted", state.func_177229_b(BlockTrapDoor.field_176285_M) == BlockTrapDoor.DoorHalf.TOP);
            tag.func_74768_a("DiagonalFacing", state.func_177229_b(BlockTrapDoor.field_176284_a).func_176736_b());
        }
        return tag;
    }
}
