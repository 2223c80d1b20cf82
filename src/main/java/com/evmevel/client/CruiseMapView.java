/*
 * While the local player, as the camera entity, rides an EntityGroundVehicle with active cruise,
 * remaps coordinates used for rendering into the cruise view; otherwise every method returns its
 * input unchanged. X and Z are mapped against the cruise view position unless the cruise is
 * projected, and Y is always mapped against flightAltitude. The beacon helpers supply waypoint
 * rendering with a mapped camera origin, a world heading, a camera-facing matrix and a wrapped
 * angle difference.
 */
package com.evmevel.client;

import com.evmevel.physics.FlightEnvelope;
import com.evmevel.vehicle.EntityGroundVehicle;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public final class CruiseMapView {
    /**
     * Returns null unless a player exists, is the render view entity, rides an EntityGroundVehicle
     * and has cruise active; every public method calls it afresh each time.
     */
    private static EntityGroundVehicle mounted() {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71439_g == null || minecraft.func_175606_aa() != minecraft.field_71439_g)
            return null;
        Entity ridden = minecraft.field_71439_g.func_184187_bx();
        if (!(ridden instanceof EntityGroundVehicle)) return null;
        EntityGroundVehicle craft = (EntityGroundVehicle) ridden;
        return craft.cruise.active() ? craft : null;
    }

    public static double x(double realX) {
        EntityGroundVehicle craft = mounted();
        // A projected cruise leaves horizontal coordinates unchanged, so only height is remapped.
        if (craft == null || craft.cruise.projected()) return realX;
        // view(true, partial) gives the cruise view's X interpolated with the current partial
        // tick; view(false, partial) gives its Z.
        return FlightEnvelope.mapCoordinate(realX, craft.field_70165_t,
            craft.cruise.view(true, Minecraft.func_71410_x().func_184121_ak()));
    }

    public static double y(double realY) {
        EntityGroundVehicle craft = mounted();
        return craft == null ? realY : FlightEnvelope.mapCoordinate(realY, craft.field_70163_u,
            craft.flightAltitude());
    }

    public static double z(double realZ) {
        EntityGroundVehicle craft = mounted();
        if (craft == null || craft.cruise.projected()) return realZ;
        return FlightEnvelope.mapCoordinate(realZ, craft.field_70161_v,
            craft.cruise.view(false, Minecraft.func_71410_x().func_184121_ak()));
    }

    // Only the local player's coordinates are translated; other players keep their own.
    public static double x(double realX, EntityPlayer player) {
        return player == Minecraft.func_71410_x().field_71439_g ? x(realX) : realX;
    }

    public static double y(double realY, EntityPlayer player) {
        return player == Minecraft.func_71410_x().field_71439_g ? y(realY) : realY;
    }

    public static double z(double realZ, EntityPlayer player) {
        return player == Minecraft.func_71410_x().field_71439_g ? z(realZ) : realZ;
    }

    public static Vec3d beaconOrigin(Vec3d fallback) {
        if (mounted() == null) return fallback;
        // Maps the render manager's camera position into cruise view space.
        RenderManager view = Minecraft.func_71410_x().func_175598_ae();
        return new Vec3d(x(view.field_78730_l), y(view.field_78731_m), z(view.field_78728_n));
    }

    public static float beaconYaw(float fallback) {
        Minecraft minecraft = Minecraft.func_71410_x();
        EntityGroundVehicle craft = mounted();
        // That settings flag skips the remapping and keeps the fallback yaw.
        if (craft == null || minecraft.field_71474_y.field_74325_U) return fallback;
        // Pitch and yaw are interpolated between the previous and current tick; the yaw step is
        // wrapped so a move across ±180° doesn't swing the long way.
        float partial = minecraft.func_184121_ak(), pitch = minecraft.field_71439_g.field_70127_C
            + (minecraft.field_71439_g.field_70125_A - minecraft.field_71439_g.field_70127_C) * partial;
        float viewYaw = minecraft.field_71439_g.field_70126_B + MathHelper.func_76142_g(
            minecraft.field_71439_g.field_70177_z - minecraft.field_71439_g.field_70126_B) * partial;
        Vec3d localLook = Vec3d.func_189986_a(pitch, viewYaw);
        // Rotate the local look direction through the pilot view to get a world heading.
        double[] world = craft.pilotView(craft.visualPose(partial))
            .vector(localLook.field_72450_a, localLook.field_72448_b, localLook.field_72449_c);
        // atan2(-x, z) gives a yaw where 0° faces +Z; for example, a world vector (-1, 0, 0) gives
        // atan2(1, 0) = 90°.
        float worldYaw = (float) Math.toDegrees(Math.atan2(-world[0], world[2]));
        // When that view setting is 2, the heading is turned by 180°.
        return minecraft.field_71474_y.field_74320_O == 2 ? worldYaw + 180.0F : worldYaw;
    }

    /**
     * Shared across calls, so the buffer is allocated once rather than on every billboard draw.
     */
    private static final FloatBuffer billboard = BufferUtils.createFloatBuffer(16);

    // Replaces the modelview rotation with an axis-aligned one, keeping each column's scale.
    public static void faceCamera() {
        if (mounted() == null) return;
        billboard.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, billboard);
        // Only the three rotation columns change; the translation column stays. For example, a
        // first column (0.6, 0, 0.8) has scale 1 and becomes (1, 0, 0), while the second column's
        // diagonal gets the negated scale.
        for (int column = 0; column < 3; column++) {
            int base = column * 4;
            float x = billboard.get(base), y = billboard.get(base + 1), z = billboard.get(base + 2);
            float scale = (float) Math.sqrt(x * x + y * y + z * z);
            for (int row = 0; row < 3; row++)
                billboard.put(base + row, row == column ? (column == 0 ? scale : -scale) : 0.0F);
        }
        GL11.glLoadMatrix(billboard);
    }

    public static double beaconAngleDifference(double difference) {
        // While mounted the difference is wrapped before taking its size, so 350° becomes -10° and
        // returns 10; unmounted it returns 350.
        return Math.abs(mounted() == null ? difference : MathHelper.func_76138_g(difference));
    }

    public static Vec3d viewPosition(Vec3d position) {
        EntityGroundVehicle craft = mounted();
        if (craft == null) return position;
        // Uses the same offsets as x, y and z, so a point shifted here matches coordinates
        // remapped by those methods.
        double deltaX = craft.cruise.projected() ? 0.0 : craft.cruise.view(true,
            Minecraft.func_71410_x().func_184121_ak()) - craft.field_70165_t;
        double deltaY = craft.flightAltitude() - craft.field_70163_u;
        double deltaZ = craft.cruise.projected() ? 0.0 : craft.cruise.view(false,
            Minecraft.func_71410_x().func_184121_ak()) - craft.field_70161_v;
        return position.func_72441_c(deltaX, deltaY, deltaZ);
    }

    private CruiseMapView() {}
}
