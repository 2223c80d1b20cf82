/*
 * Runtime check, done through reflection, that JourneyMap's waypoint beacon renderer works with
 * CruiseMapView. check puts two waypoints 900 blocks from the beacon origin, one along the beacon
 * yaw and one 90° off, and renders each. Only the aimed one may produce a label, and its modelview
 * matrix must be upright. inspectLabelPlane and formatted record the matrix test and the label
 * into static fields, which check resets before each render and reads after it; the matrix is only
 * inspected while sampling is set.
 */
package com.evmevel.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Runtime check of JourneyMap's waypoint label rendering, enabled by VANDOR_LABS_TEST_JOURNEYMAP. */
@SideOnly(Side.CLIENT)
public final class CruiseWaypointChecks {
    private static String label;
    private static boolean checked;
    private static boolean sampling;
    private static boolean upright;

    public static void inspectLabelPlane() {
        if (!sampling) return;
        FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, matrix);
        // Upright means a positive X scale, a negative Y scale in the second column and no cross
        // terms above 1e-5 between the X and Y axes.
        upright = matrix.get(0) > 0.0F && matrix.get(5) < 0.0F
            && Math.abs(matrix.get(1)) < 1.0E-5 && Math.abs(matrix.get(4)) < 1.0E-5;
    }

    public static void formatted(String formatted) {
        label = formatted;
    }

    public static void check(Minecraft minecraft) throws Exception {
        // Runs only while the environment variable is set; a failed run leaves checked false, so
        // the check runs again on the next call.
        if (checked || System.getenv("VANDOR_LABS_TEST_JOURNEYMAP") == null) return;
        Class<?> waypoint = Class.forName("journeymap.client.model.Waypoint");
        Class<?> type = Class.forName("journeymap.client.model.Waypoint$Type");
        Method at = waypoint.getMethod("at", BlockPos.class, type, int.class);
        Class<?> beacon = Class.forName("journeymap.client.render.ingame.RenderWaypointBeacon");
        Method render = beacon.getDeclaredMethod("doRender", waypoint);
        render.setAccessible(true);
        beacon.getMethod("renderAll").invoke(null);
        Field propertiesField = beacon.getDeclaredField("waypointProperties");
        propertiesField.setAccessible(true);
        Object properties = propertiesField.get(null);
        Object autoHide = properties.getClass().getField("autoHideLabel").get(properties);
        Object showDistance = properties.getClass().getField("showDistance").get(properties);
        Method get = autoHide.getClass().getMethod("get");
        Method set = autoHide.getClass().getMethod("set", Boolean.class);
        Object hadAutoHide = get.invoke(autoHide);
        Object hadDistance = get.invoke(showDistance);
        // Saved so the finally block can restore the player's head yaw.
        float oldYaw = minecraft.field_71439_g.field_70759_as;
        try {
            // Force the label options this check relies on; restored in finally.
            set.invoke(autoHide, true);
            set.invoke(showDistance, true);
            float yaw = CruiseMapView.beaconYaw(oldYaw);
            // Offset the head yaw so the result depends only on the beacon yaw.
            minecraft.field_71439_g.field_70759_as = yaw + 100.0F;
            Vec3d origin = CruiseMapView.beaconOrigin(minecraft.field_71439_g.func_174791_d());
            for (int bearing : new int[] {0, 90}) {
                double angle = Math.toRadians(yaw + bearing);
                // Steps 900 blocks along the heading with -sin and +cos, the same convention
                // beaconYaw uses; for example, yaw 0 at bearing 0 places the target 900 blocks
                // toward +Z.
                BlockPos target = new BlockPos(origin.field_72450_a - 900.0 * Math.sin(angle),
                    origin.field_72448_b, origin.field_72449_c + 900.0 * Math.cos(angle));
                Object waypointInstance = at.invoke(null, target, type.getField("Normal").get(null), 0);
                label = null;
                upright = false;
                sampling = true;
                render.invoke(null, waypointInstance);
                // A label must appear for the aimed waypoint (bearing 0) and must not appear for
                // the one turned 90°.
                if ((bearing == 0) != (label != null))
                    throw new IllegalStateException("JourneyMap aimed distance at yaw=" + yaw
                        + " turn=" + bearing + " label=" + label);
                if (bearing == 0) {
                    if (!upright)
                        throw new IllegalStateException("JourneyMap text is mirrored or upside down");
                    System.out.println("[evmevel] JourneyMap aimed waypoint upright distance=" + label);
                }
            }
            // Set only after both bearings pass, so a failure lets a later call try again.
            checked = true;
        } finally {
            sampling = false;
            minecraft.field_71439_g.field_70759_as = oldYaw;
            // The original option values are restored even when a render or an expectation throws.
            set.invoke(autoHide, hadAutoHide);
            set.invoke(showDistance, hadDistance);
        }
    }

    private CruiseWaypointChecks() {}
}
