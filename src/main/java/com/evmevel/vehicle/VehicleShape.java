/*
 * Holds a vehicle's occupancy as a fixed array of 54 ints, one bit per cell of a 12³ grid, and
 * delegates occupancy queries and the center computation to VehiclePreviewShape. A shape is built
 * from a structure's cells or round-tripped through NBT under one key.
 */
package com.evmevel.vehicle;

import net.minecraft.nbt.NBTTagCompound;

/** A 12×12×12 block-space occupancy shape of a vehicle, stored as bits. */
public final class VehicleShape {
    /**
     * 12 × 12 × 12 = 1728 bits, which fill exactly 54 ints.
     */
    public static final int SIZE = 12, WORDS = SIZE * SIZE * SIZE / Integer.SIZE;
    public final int[] bits;
    public final float centerX, centerY, centerZ;
    private final VehiclePreviewShape shape;

    private VehicleShape(int[] bits) {
        this.bits = bits;
        this.shape = new VehiclePreviewShape(bits);
        centerX = shape.centerX;
        centerY = shape.centerY;
        centerZ = shape.centerZ;
    }

    public static VehicleShape read(NBTTagCompound tag) {
        int[] bits = tag.func_74759_k("VehicleShape");
        // An array of any other length yields null rather than a shape.
        return bits.length == WORDS ? new VehicleShape(bits) : null;
    }

    public void write(NBTTagCompound tag) { tag.func_74783_a("VehicleShape", bits); }

    public boolean occupied(int x, int y, int z) { return shape.occupied(x, y, z); }

    /**
     * Each cell is added along with the bounds' maximum X, Y and Z, truncated to int.
     */
    public static VehicleShape of(VehicleStructure vehicle) {
        int[] bits = new int[WORDS];
        for (VehicleStructure.Cell cell : vehicle.cells)
            VehiclePreviewShape.addCell(bits, cell.pos.func_177958_n(), cell.pos.func_177956_o(),
                    cell.pos.func_177952_p(), (int) vehicle.bounds.field_72336_d,
                    (int) vehicle.bounds.field_72337_e, (int) vehicle.bounds.field_72334_f);
        return new VehicleShape(bits);
    }
}
