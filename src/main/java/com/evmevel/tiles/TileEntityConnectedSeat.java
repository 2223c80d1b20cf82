/*
 * Stores a join flag on top of the chair tile's saved data and derives the seat's heights from
 * ChairSettings. The pixel offset always uses the joined form, while the cushion height depends on
 * whether the block here is a luxury BlockConnectedSeat.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockConnectedSeat;
import com.evmevel.persistence.ChairSettings;

import net.minecraft.nbt.NBTTagCompound;

/**
 * Lower half of a luxury or military seat: a height of 0..2 and whether it joins the alike seats
 * beside it into one row. Joined seats stand one pixel higher.
 */
public class TileEntityConnectedSeat extends TileEntityProgrammableChair {
    private boolean join = true;

    public boolean isJoin() { return join; }

    public void setJoin(boolean value) {
        // An unchanged value returns early, so changed() runs only on a real toggle.
        if (join == value) return;
        join = value;
        changed();
    }

    @Override public int getHeightOffsetPixels() { return ChairSettings.heightOffsetPixels(getHeight(), true); }

    @Override public double seatHeight() {
        // With no world, or with some other block at this position, the luxury argument is false
        // and the plain cushion height is used.
        return ChairSettings.connectedCushion(field_145850_b != null
                && field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof BlockConnectedSeat
                && ((BlockConnectedSeat) field_145850_b.func_180495_p(field_174879_c).func_177230_c()).luxury, getHeight());
    }

    @Override protected int turn() { return 0; }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        tag.func_74757_a(ChairSettings.JOIN, join);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        // A seat saved without the key joins.
        join = !tag.func_150297_b(ChairSettings.JOIN, 1) || tag.func_74767_n(ChairSettings.JOIN);
    }
}
