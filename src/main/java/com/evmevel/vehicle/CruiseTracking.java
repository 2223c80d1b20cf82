/*
 * Supplies the positions used to track entities while a ground vehicle's cruise is projected,
 * substituting the cruise anchor for the real coordinates. It also adjusts a rider's saved data
 * and sets a mounted player's position and rotation. tracked accepts either a projected vehicle
 * itself or an entity riding one; trackingX and trackingZ fall back to the entity's own
 * coordinates otherwise. READY holds the players passed to ready(player). ready(craft)
 * additionally needs server readiness and exactly one rider.
 */
package com.evmevel.vehicle;

import com.evmevel.core.CruiseTrackingTransformer;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.MathHelper;

public final class CruiseTracking {
    static final String SAVED_CRAFT = "VandorCruiseCraft";
    /**
     * Players marked ready, backed by a weak map so players who are gone are not retained.
     */
    private static final Set<EntityPlayerMP> READY = Collections.newSetFromMap(
            new WeakHashMap<EntityPlayerMP, Boolean>());

    private CruiseTracking() {
    }

    static boolean clientReady() {
        return CruiseTrackingTransformer.clientReady();
    }

    static void ready(EntityPlayerMP player) {
        READY.add(player);
    }

    static boolean ready(EntityGroundVehicle craft) {
        // Only a vehicle with exactly one rider qualifies, and that pilot must be a player in
        // READY.
        if (!CruiseTrackingTransformer.serverReady() || craft.func_184188_bt().size() != 1)
            return false;
        Entity pilot = craft.func_184179_bs();
        return pilot instanceof EntityPlayerMP && READY.contains(pilot);
    }

    private static EntityGroundVehicle mount(Entity actor) {
        Entity vehicle = actor.func_184187_bx();
        if (!(vehicle instanceof EntityGroundVehicle))
            return null;
        EntityGroundVehicle craft = (EntityGroundVehicle) vehicle;
        // A vehicle whose cruise is not projected yields null, so callers use real coordinates.
        return craft.cruise.projected() ? craft : null;
    }

    private static EntityGroundVehicle tracked(Entity actor) {
        if (actor instanceof EntityGroundVehicle && ((EntityGroundVehicle) actor).cruise.projected())
            return (EntityGroundVehicle) actor;
        return mount(actor);
    }

    public static double trackingX(Entity actor) {
        EntityGroundVehicle craft = tracked(actor);
        return craft == null ? actor.field_70165_t : craft.cruise.anchorX();
    }

    public static double trackingZ(Entity actor) {
        EntityGroundVehicle craft = tracked(actor);
        return craft == null ? actor.field_70161_v : craft.cruise.anchorZ();
    }

    public static double viewerX(Entity viewer, Entity tracked, long encoded) {
        // When the viewer rides the tracked vehicle, the encoded value is decoded at 4096 units
        // per block, so 8192 gives 2.0. Otherwise the viewer's tracking coordinate is used.
        return vehicleViewer(viewer, tracked) ? encoded / 4096.0 : trackingX(viewer);
    }

    public static double viewerZ(Entity viewer, Entity tracked, long encoded) {
        return vehicleViewer(viewer, tracked) ? encoded / 4096.0 : trackingZ(viewer);
    }

    private static boolean vehicleViewer(Entity viewer, Entity tracked) {
        return tracked instanceof EntityGroundVehicle && tracked == viewer.func_184187_bx();
    }

    public static void writeAnchor(EntityPlayerMP rider, NBTTagCompound tag) {
        Entity vehicle = rider.func_184187_bx();
        NBTTagCompound custom = tag.func_74775_l("ForgeData").func_74737_b();
        // Both craft id keys are cleared first, so a rider who is not on an active cruise vehicle
        // keeps no stale id.
        custom.func_82580_o("VandorCruiseCraftMost");
        custom.func_82580_o("VandorCruiseCraftLeast");
        if (vehicle instanceof EntityGroundVehicle && ((EntityGroundVehicle) vehicle).cruise.active()) {
            EntityGroundVehicle craft = (EntityGroundVehicle) vehicle;
            // With a projected cruise, the saved position is the anchor plus the rider's offset
            // from the vehicle. For example, anchor x 1000, rider x 10.5 and vehicle x 10 save x
            // 1000.5.
            if (craft.cruise.projected())
                writePosition(tag,
                        craft.cruise.anchorX() + rider.field_70165_t - craft.field_70165_t,
                        craft.cruise.anchorZ() + rider.field_70161_v - craft.field_70161_v);
            custom.func_186854_a(SAVED_CRAFT, craft.func_110124_au());
        }
        // ForgeData is written back when it has content or the tag already held a compound under
        // that key, so an empty one is never added to a tag that lacked it.
        if (!custom.func_82582_d() || tag.func_150297_b("ForgeData", 10))
            tag.func_74782_a("ForgeData", custom);
    }

    static void writePosition(NBTTagCompound tag, double x, double z) {
        NBTTagList pos = tag.func_150295_c("Pos", 6);
        // Tags whose Pos list does not hold three doubles are left alone. Only x and z, at indexes
        // 0 and 2, are replaced, which keeps y.
        if (pos.func_74745_c() != 3)
            return;
        pos.func_150304_a(0, new NBTTagDouble(x));
        pos.func_150304_a(2, new NBTTagDouble(z));
    }

    public static void mountedRotation(EntityPlayerMP player, double x, double y, double z, float yaw, float pitch) {
        // Players not on a projected vehicle take the ordinary path.
        if (mount(player) == null) {
            player.func_70080_a(x, y, z, yaw, pitch);
            return;
        }
        player.func_70107_b(x, y, z);
        player.field_70169_q = x;
        player.field_70167_r = y;
        player.field_70166_s = z;
        player.field_70126_B = yaw;
        // Yaw is wrapped with % 360, so 370 becomes 10 and -370 becomes -10. Pitch is bounded to
        // -90 through 90.
        player.field_70177_z = yaw % 360f;
        player.field_70125_A = player.field_70127_C = MathHelper.func_76131_a(pitch, -90f, 90f);
    }
}
