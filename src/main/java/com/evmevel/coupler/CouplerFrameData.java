/*
 * Stores a Coupler's up direction as an optional int facing index, where absence means the default
 * up for the block's facing. Reads check the 0 to 5 range and the tag type, pass the facing and up
 * pair to CardinalFrame.of, and reject a stored value equal to the default, so each orientation
 * has exactly one encoding. mapped and yaw turn both facing and up, then write or remove the key
 * to keep that form.
 */
package com.evmevel.coupler;

import com.evmevel.geometry.CardinalFrame;
import com.evmevel.vehicle.VehicleStructure;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;

/** Compact validation and all-axis mapping for sparse Coupler frame overrides. */
public final class CouplerFrameData {
    public static final String KEY = "CouplerFrameUp";

    private CouplerFrameData() {}

    static Integer read(NBTTagCompound data) {
        if (!data.func_74764_b(KEY)) return null;
        // Type 3 is an int tag; 0 to 5 covers the six facing indices.
        if (!data.func_150297_b(KEY, 3) || data.func_74762_e(KEY) < 0 || data.func_74762_e(KEY) > 5)
            throw new IllegalArgumentException("Malformed Coupler frame");
        return data.func_74762_e(KEY);
    }

    public static EnumFacing up(IBlockState state, NBTTagCompound data) {
        return up(state, read(data));
    }

    public static EnumFacing up(VehicleStructure.Cell cell) {
        // Applies the same type check to saved structure cells as read applies to a live compound.
        if (cell.hasTileKey(KEY) && !cell.hasTileKey(KEY, 3))
            throw new IllegalArgumentException("Malformed Coupler frame");
        return up(cell.state, cell.hasTileKey(KEY) ? Integer.valueOf(cell.tileInteger(KEY)) : null);
    }

    static EnumFacing up(IBlockState state, Integer stored) {
        EnumFacing facing = state.func_177229_b(BlockCoupler.FACING);
        int code = stored == null ? CardinalFrame.defaultUp(facing.func_176745_a()) : stored;
        CardinalFrame.of(facing.func_176745_a(), code);
        // A stored default would give a second encoding of the same frame.
        if (stored != null && stored == CardinalFrame.defaultUp(facing.func_176745_a()))
            throw new IllegalArgumentException("Noncanonical Coupler frame");
        // A slab Coupler's up must be UP or DOWN.
        if (state.func_177230_c() instanceof BlockCouplerSlab
                && EnumFacing.func_82600_a(code).func_176740_k() != EnumFacing.Axis.Y)
            throw new IllegalArgumentException("Slab Coupler must remain horizontal");
        return EnumFacing.func_82600_a(code);
    }

    /**
     * basis is a row-major 3x3 matrix applied to the direction vectors of facing and up; the
     * result is a copy.
     */
    public static NBTTagCompound mapped(IBlockState before, NBTTagCompound data, int[] basis) {
        if (basis == null || basis.length != 9)
            throw new IllegalArgumentException("Coupler frame basis unavailable");
        EnumFacing forward = map(before.func_177229_b(BlockCoupler.FACING), basis);
        EnumFacing up = map(up(before, data), basis);
        CardinalFrame.of(forward.func_176745_a(), up.func_176745_a());
        NBTTagCompound copy = data.func_74737_b();
        // If mapping lands on the default up, the key is dropped rather than stored.
        if (up.func_176745_a() == CardinalFrame.defaultUp(forward.func_176745_a()))
            copy.func_82580_o(KEY);
        else copy.func_74768_a(KEY, up.func_176745_a());
        return copy;
    }

    /**
     * Unlike mapped, this edits data in place.
     */
    public static void yaw(IBlockState before, NBTTagCompound data, Rotation rotation) {
        EnumFacing forward = rotation.func_185831_a(before.func_177229_b(BlockCoupler.FACING));
        EnumFacing up = rotation.func_185831_a(
                up(before, data));
        if (up.func_176745_a() == CardinalFrame.defaultUp(forward.func_176745_a()))
            data.func_82580_o(KEY);
        else data.func_74768_a(KEY, up.func_176745_a());
    }

    /**
     * Copies a validated frame from structure data into travel data, or clears it from travel when
     * structure has none.
     */
    public static void retain(NBTTagCompound structure, NBTTagCompound travel) {
        if (structure.func_74764_b(KEY)) {
            read(structure);
            travel.func_74782_a(KEY, structure.func_74781_a(KEY).func_74737_b());
        } else travel.func_82580_o(KEY);
    }

    /**
     * Multiplies the facing's unit vector by the matrix; with {0,0,-1, 0,1,0, 1,0,0}, north
     * (0,0,-1) gives (1,0,0), which is east.
     */
    private static EnumFacing map(EnumFacing value, int[] matrix) {
        int x = value.func_82601_c(), y = value.func_96559_d(), z = value.func_82599_e();
        return EnumFacing.func_176737_a(matrix[0] * x + matrix[1] * y + matrix[2] * z,
                matrix[3] * x + matrix[4] * y + matrix[5] * z,
                matrix[6] * x + matrix[7] * y + matrix[8] * z);
    }
}
