/*
 * Stores a chair's style, height and angle, each normalised through ChairSettings, and derives the
 * rider's cushion height and yaw from them and the block's facing. Every setter that changes a
 * value calls changed, which saves, sends updates for both halves, notifies neighbours and
 * repositions riders on the server. Subclasses can override turn to fix the angle. The full save
 * doubles as the client sync tag, and a received packet re-renders the surrounding blocks.
 */
package com.evmevel.tiles;

import com.evmevel.entity.EntityChairSeat;
import com.evmevel.persistence.ChairSettings;
import com.evmevel.persistence.SeatPose;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;

/**
 * Lower half of a programmable chair: style 0..4, height 0..2 (1 is the zero offset) and a turn
 * of 0..7 eighths. Tag keys are those of ChairSettings; an angle of 0 is not written.
 */
public class TileEntityProgrammableChair extends TileEntity {
    private int style;
    /**
     * Starts at 1, the zero offset, so a new chair has no shift.
     */
    private int height = 1;
    private int angle;

    public int getStyle() { return style; }
    public int getHeight() { return height; }
    public int getAngle() { return angle; }

    /**
     * Each setter skips changed when the normalised value equals the current one.
     */
    public void setStyle(int value) { int next = ChairSettings.style(value); if (next != style) { style = next; changed(); } }
    public void setHeight(int value) { int next = ChairSettings.height(true, value); if (next != height) { height = next; changed(); } }
    public void setAngle(int value) { int next = ChairSettings.angle(value); if (next != angle) { angle = next; changed(); } }

    /** Pixels the seat stands above or below the style's default. */
    public int getHeightOffsetPixels() { return ChairSettings.heightOffsetPixels(height, false); }

    /** Cushion height above the block's floor. */
    public double seatHeight() { return ChairSettings.cushion(style, height); }

    /** The rider's yaw: the block's facing turned by the angle. */
    public float seatYaw() {
        // Falls back to north when there is no world or the state has no FACING property.
        EnumFacing facing = EnumFacing.NORTH;
        if (field_145850_b != null) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            if (state.func_177228_b().containsKey(BlockVandorDirectional.FACING))
                facing = (EnumFacing) state.func_177229_b(BlockVandorDirectional.FACING);
        }
        // The facing's horizontal angle and the turn are combined by SeatPose.yaw.
        return (float) SeatPose.yaw(facing.func_185119_l(), turn());
    }

    /** The angle the rider turns by; seats without a free angle keep 0. */
    protected int turn() { return angle; }

    /** Saves, re-renders both halves and the neighbours, and moves riders to the new pose. */
    protected void changed() {
        func_70296_d();
        // With no world or an unloaded position, only the dirty mark applies.
        if (field_145850_b == null || !field_145850_b.func_175667_e(field_174879_c)) return;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        IBlockState upper = field_145850_b.func_180495_p(field_174879_c.func_177984_a());
        field_145850_b.func_184138_a(field_174879_c.func_177984_a(), upper, upper, 3);
        // In a vehicle view the method stops after the render updates, with no neighbour notify
        // and no rider move.
        if (field_145850_b instanceof VehicleWorld) return;
        field_145850_b.func_175685_c(field_174879_c, state.func_177230_c(), false);
        // The client stops here; only the server repositions riders.
        if (field_145850_b.field_72995_K) return;
        for (EntityChairSeat seat : field_145850_b.func_72872_a(EntityChairSeat.class,
                new AxisAlignedBB(field_174879_c).func_72314_b(0.25, 1.0, 0.25)))
            if (field_174879_c.equals(seat.getChairPos())) {
                seat.setSeatY(seatHeight());
                // Riders take both the new height and the new yaw.
                seat.field_70177_z = seatYaw();
            }
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        tag.func_74768_a(ChairSettings.STYLE, style);
        tag.func_74768_a(ChairSettings.HEIGHT, height);
        // An angle of 0 is left out, as older saves never had one.
        if (angle != 0) tag.func_74768_a(ChairSettings.ANGLE, angle);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        style = ChairSettings.style(tag.func_74762_e(ChairSettings.STYLE));
        // Passes whether an int-typed height key exists, so ChairSettings.height can tell a
        // missing key from a stored 0.
        height = ChairSettings.height(tag.func_150297_b(ChairSettings.HEIGHT, 3), tag.func_74762_e(ChairSettings.HEIGHT));
        // A missing angle reads as 0, matching the save that leaves 0 out.
        angle = ChairSettings.angle(tag.func_74762_e(ChairSettings.ANGLE));
    }

    @Override
    public NBTTagCompound func_189517_E_() { return func_189515_b(new NBTTagCompound()); }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() { return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_()); }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        if (packet.func_148857_g() == null) return;
        func_145839_a(packet.func_148857_g());
        if (field_145850_b != null) {
            // The neighbours re-render too: joined seats take their shape from this one.
            field_145850_b.func_175704_b(field_174879_c.func_177982_a(-1, 0, -1), field_174879_c.func_177982_a(1, 1, 1));
        }
    }
}
