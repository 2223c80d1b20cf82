/*
 * Rebuilds a recovery record's footprint so that records which would collide can be detected. It
 * takes two world boxes: the published structure's block bounds at the record's origin, and the
 * craft's posed entity bounds grown by one block on each side. overlaps counts two records as
 * conflicting when they share an entity id, or when either box of one intersects either box of the
 * other.
 */
package com.evmevel.vehicle;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

final class VehicleRecoveryArea {
    final UUID id;
    final BlockPos origin;
    private final AxisAlignedBB blocks;
    private final AxisAlignedBB entity;
    VehicleRecoveryArea(NBTTagCompound record) throws IOException {
        // The NBT type ids required are 4 long, 1 byte, 10 compound, 6 double and 5 float, plus a
        // UUID under Entity. Any missing one throws IOException.
        if (!record.func_186855_b("Entity") || !record.func_150297_b("Origin", 4) || !record.func_150297_b("Parking", 1) || !record.func_150297_b("Craft", 10) ||
                !record.func_150297_b("X", 6) || !record.func_150297_b("Y", 6) || !record.func_150297_b("Z", 6) ||
                !record.func_150297_b("Yaw", 5)) throw new IOException("Incomplete vehicle recovery identity");
        id = record.func_186857_a("Entity");
        VehicleStructure craft = VehicleStructure.read(record.func_74775_l("Craft"));
        boolean parking = record.func_74767_n("Parking");
        // The published structure is ParkedCraft for parking records and AssemblyOriginal
        // otherwise, falling back to Craft when that compound is absent.
        String recipe = parking ? "ParkedCraft" : "AssemblyOriginal";
        VehicleStructure published = record.func_150297_b(recipe, 10) ?
                VehicleStructure.read(record.func_74775_l(recipe)) : craft;
        // AssemblyOriginalOrigin is used only for non-parking records that have it. Every other
        // record uses Origin.
        origin = BlockPos.func_177969_a(record.func_74763_f(!parking &&
                record.func_150297_b("AssemblyOriginalOrigin", 4) ?
                "AssemblyOriginalOrigin" : "Origin"));
        blocks = published.bounds.func_186670_a(origin);
        double x = record.func_74769_h("X"), y = record.func_74769_h("Y"), z = record.func_74769_h("Z");
        float yaw = record.func_74760_g("Yaw");
        // Pitch and bank are not required, so an absent value reads as 0. Every position value
        // must still be finite.
        float pitch = record.func_74760_g("MaxwellFlightPitch");
        float bank = record.func_74760_g("MaxwellFlightBank");
        if (!Float.isFinite(pitch) || !Float.isFinite(bank) || !Double.isFinite(x) || !Double.isFinite(y) ||
                !Double.isFinite(z) || !Float.isFinite(yaw)) throw new IOException("Invalid vehicle recovery position");
        VehiclePose pose = new VehiclePose(x, y, z, yaw, pitch, bank, craft.facing);
        // The entity box is centred on half the craft's X and Z extents and grown by 1.0 on every
        // side.
        entity = pose.world(craft.bounds, craft.bounds.field_72336_d / 2.0, craft.bounds.field_72334_f / 2.0).func_186662_g(1.0);
    }
    boolean overlaps(VehicleRecoveryArea next) {
        // The same entity id conflicts even when the boxes are far apart.
        return id.equals(next.id) || blocks.func_72326_a(next.blocks) || entity.func_72326_a(next.blocks) ||
                blocks.func_72326_a(next.entity) || entity.func_72326_a(next.entity);
    }
}
