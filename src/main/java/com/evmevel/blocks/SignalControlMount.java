/*
 * Adapts ControlMountTransform to Vec3d and AxisAlignedBB. The constructor unpacks the facing and
 * the body box into the plain numbers the base class takes. Each instance method unpacks its point
 * or box into coordinates and calls the base overload of the same name. The static helpers pass
 * mount settings and the saved tilt on to ControlMountSettings.
 */
package com.evmevel.blocks;

import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.render.ControlMountTransform;

import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.Vec3d;

/**
 * The shared ControlMountTransform on 1.12 types: raises a mounted control by its base height and
 * tilts it toward its tilt direction, on the face FACING points out of.
 */
public class SignalControlMount extends ControlMountTransform<Vec3d, AxisAlignedBB> {
    public SignalControlMount(EnumFacing face, int rotation, int height, int tilt, int direction, AxisAlignedBB body) {
        // The body goes in as six numbers, and both factories as constructor references. The base
        // builds every point and box through them, which is why transform, project, bounds and
        // wedgeBoxes return Vec3d and AxisAlignedBB.
        super(face.func_176745_a(), rotation, height, tilt, direction, body.field_72340_a, body.field_72338_b,
                body.field_72339_c, body.field_72336_d, body.field_72337_e, body.field_72334_f, Vec3d::new, AxisAlignedBB::new);
    }

    public static boolean valid(int height, int tilt, int direction) {
        return ControlMountSettings.valid(height, tilt, direction);
    }

    /** BaseTilt, with the clamp older saves (before ControlMountVersion 2) need. */
    public static int readTilt(NBTTagCompound tag) {
        return ControlMountSettings.migratedTilt(tag.func_74762_e("BaseTilt"), tag.func_150297_b("ControlMountVersion", 3));
    }

    public Vec3d transform(Vec3d point) {
        return transform(point.field_72450_a, point.field_72448_b, point.field_72449_c);
    }

    public Vec3d project(Vec3d point) {
        return project(point.field_72450_a, point.field_72448_b, point.field_72449_c);
    }

    public double depth(Vec3d point) {
        return depth(point.field_72450_a, point.field_72448_b, point.field_72449_c);
    }

    public AxisAlignedBB bounds(AxisAlignedBB box) {
        return bounds(box.field_72340_a, box.field_72338_b, box.field_72339_c, box.field_72336_d, box.field_72337_e, box.field_72334_f);
    }

    public List<AxisAlignedBB> wedgeBoxes(AxisAlignedBB box) {
        return wedgeBoxes(box.field_72340_a, box.field_72338_b, box.field_72339_c, box.field_72336_d, box.field_72337_e, box.field_72334_f);
    }
}
