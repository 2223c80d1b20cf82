/*
 * Draws cockpit rigs from CockpitModels at a block position. Each public drawing method returns
 * silently until models are baked, then hands a drawing callback to atAnchor. atAnchor saves GL
 * state, places and rotates the origin for the facing, binds the block atlas and lightmap, runs
 * the callback and restores the saved state. renderAnimated draws the static model, then each part
 * at its pivot, posed by CockpitMotion.sample on the detent the caller gives for that part ID.
 * renderPose draws a single pose model instead, and worldBounds rotates a rig's declared bounds
 * into a world box.
 */
package com.evmevel.client.cockpits;

import com.evmevel.cockpit.CockpitData;

import java.nio.FloatBuffer;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Renders the rigs from {@link CockpitModels} at a block anchor, applying each
 * part's declared transform.
 */
@SideOnly(Side.CLIENT)
public final class CockpitRenderer {

    private CockpitRenderer() { }

    /**
     * Reused by every atAnchor call to read the current colour without allocating.
     */
    private static final java.nio.FloatBuffer COLOR_SCRATCH = BufferUtils.createFloatBuffer(16);

    public static void renderAnimated(String id, double ox, double oy, double oz,
            EnumFacing facing, int packedLight, ToDoubleFunction<String> detentForPart) {
        // Skin -1 makes the baked lookups return the plain models.
        renderAnimated(id, ox, oy, oz, facing, packedLight, detentForPart, -1);
    }

    public static void renderAnimated(String id, double ox, double oy, double oz,
            EnumFacing facing, int packedLight, ToDoubleFunction<String> detentForPart, int skin) {
        // Height 3 leaves the chair model and pivots unaltered.
        renderAnimated(id, ox, oy, oz, facing, packedLight, detentForPart, skin, 3);
    }

    public static void renderAnimated(String id, double ox, double oy, double oz,
            EnumFacing facing, int packedLight, ToDoubleFunction<String> detentForPart, int skin,
            int screenHeight) {
        // Only this rig gets the height-remapped static model and remapped pivot heights.
        boolean reducedSeat = id.equals("chair_siderests");
        if (!CockpitModels.ready()) return;
        CockpitModels.Rig rig = CockpitModels.rig(id);
        atAnchor(ox, oy, oz, facing, packedLight, () -> {
            Minecraft.func_71410_x().func_175602_ab().func_175019_b().func_178262_a(
                    reducedSeat ? CockpitModels.baked(rig.staticResource, skin, screenHeight)
                            : CockpitModels.baked(rig.staticResource, skin), 1, 1, 1, 1);
            for (CockpitModels.Part part : rig.parts) {
                // The caller's detent for this part picks a point between its four declared
                // values.
                double value = CockpitMotion.sample(part.values, detentForPart.applyAsDouble(part.id));
                // Each part gets its own pushed matrix, so one part's transform never carries into
                // the next, and finally pops it even if drawing throws.
                GlStateManager.func_179094_E();
                try {
                    // Throttles and buttons of cockpit rigs ride along Z with the seat: a
                    // seat_assembly detent of 1.5 shifts them 0.5.
                    if (id.startsWith("cockpit") && (part.id.startsWith("throttle_")
                            || part.id.endsWith("_button")))
                        GlStateManager.func_179137_b(0.0D, 0.0D,
                                detentForPart.applyAsDouble("seat_assembly") / 3.0D);
                    GlStateManager.func_179137_b(part.pivot[0],
                            reducedSeat ? CockpitData.chairY(part.pivot[1], screenHeight)
                            : part.pivot[1], part.pivot[2]);
                    if ("rotation".equals(part.type)) {
                        // The sampled value is the angle about the unit axis.
                        GlStateManager.func_179114_b((float) value, (float) part.axis[0],
                                (float) part.axis[1], (float) part.axis[2]);
                    } else {
                        // The sampled value is the distance along the unit axis.
                        GlStateManager.func_179137_b(part.axis[0] * value, part.axis[1] * value,
                                part.axis[2] * value);
                    }
                    Minecraft.func_71410_x().func_175602_ab().func_175019_b().func_178262_a(
                            CockpitModels.baked(part.modelResource, skin), 1, 1, 1, 1);
                } finally {
                    GlStateManager.func_179121_F();
                }
            }
        });
    }

    public static void renderPose(String id, String pose, double ox, double oy, double oz,
            EnumFacing facing, int packedLight) {
        if (!CockpitModels.ready()) return;
        // An unknown rig id throws inside rig(); an unknown pose name yields null and throws just
        // below.
        ResourceLocation resource = CockpitModels.rig(id).poseResources.get(pose);
        if (resource == null) throw new IllegalArgumentException("Unknown pose " + id + "/" + pose);
        atAnchor(ox, oy, oz, facing, packedLight, () -> draw(resource));
    }

    private static void draw(ResourceLocation model) {
        Minecraft.func_71410_x().func_175602_ab().func_175019_b().func_178262_a(
                CockpitModels.baked(model), 1, 1, 1, 1);
    }

    /** The whole rigid rotation applied before every part-local transform. */
    private static float yaw(EnumFacing facing) {
        // Horizontal facings only; the same mapping is mirrored corner by corner in worldBounds.
        switch (facing) {
            case NORTH: return 0.0F;
            case EAST: return -90.0F;
            case SOUTH: return 180.0F;
            case WEST: return 90.0F;
            default: throw new IllegalArgumentException("Cockpit facing must be horizontal");
        }
    }

    /**
     * Moves to the anchor, sets up texture, cull, lighting, colour and
     * lightmap state for the geometry, and restores the previous GL state
     * afterwards.
     */
    private static void atAnchor(double ox, double oy, double oz, EnumFacing facing,
            int packedLight, Runnable geometry) {
        float rotation = yaw(facing);
        float oldLightX = OpenGlHelper.lastBrightnessX;
        float oldLightY = OpenGlHelper.lastBrightnessY;
        boolean oldLighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean oldCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // clear() resets the shared buffer's position so the colour read starts at its first
        // float.
        java.nio.FloatBuffer oldColour = COLOR_SCRATCH;
        oldColour.clear();
        GL11.glGetFloat(GL11.GL_CURRENT_COLOR, oldColour);
        // The unit is switched before the texture state is sampled, so oldTex2D and oldTexture
        // belong to that unit and are restored before oldActive is.
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        boolean oldTex2D = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        GlStateManager.func_179094_E();
        try {
            // Translating to the block centre, rotating, then translating back turns the rig about
            // the block's vertical centre line.
            GlStateManager.func_179137_b(ox + 0.5D, oy, oz + 0.5D);
            GlStateManager.func_179114_b(rotation, 0.0F, 1.0F, 0.0F);
            GlStateManager.func_179137_b(-0.5D, 0.0D, -0.5D);

            GlStateManager.func_179098_w();
            GlStateManager.func_179089_o();
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
            // The low 16 bits and high 16 bits become the two lightmap coordinates, e.g.
            // 0x00F000F0 gives 240 and 240.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b,
                    packedLight & 0xFFFF, (packedLight >>> 16) & 0xFFFF);
            geometry.run();
        } finally {
            // The matrix is popped first, then the lightmap, texture, active unit, lighting, cull
            // and colour are put back as they were read.
            GlStateManager.func_179121_F();
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, oldLightX, oldLightY);
            GlStateManager.func_179144_i(oldTexture);
            if (oldTex2D) GlStateManager.func_179098_w();
            else GlStateManager.func_179090_x();
            GlStateManager.func_179138_g(oldActive);
            if (oldLighting) GlStateManager.func_179145_e();
            else GlStateManager.func_179140_f();
            if (oldCull) GlStateManager.func_179089_o();
            else GlStateManager.func_179129_p();
            GlStateManager.func_179131_c(oldColour.get(0), oldColour.get(1), oldColour.get(2), oldColour.get(3));
        }
    }

    /** Transform the model's authored bounds by the exact render rotation. */
    public static AxisAlignedBB worldBounds(String id, BlockPos anchor, EnumFacing facing) {
        // Before baking, a fixed 5 by 2 by 5 box from the anchor's corner minus 2 to plus 3 stands
        // in for the rig's bounds.
        if (!CockpitModels.ready())
            return new AxisAlignedBB(anchor.func_177982_a(-2, 0, -2), anchor.func_177982_a(3, 2, 3));
        double[] bounds = CockpitModels.rig(id).render_bounds_blocks;
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // Only the four XZ corners are rotated, because the turn is about the vertical axis and
        // leaves Y unchanged.
        for (double x : new double[] {bounds[0], bounds[3]}) {
            for (double z : new double[] {bounds[2], bounds[5]}) {
                double relX = x - 0.5D;
                double relZ = z - 0.5D;
                double rotatedX, rotatedZ;
                switch (facing) {
                    case NORTH: rotatedX = relX; rotatedZ = relZ; break;
                    // This matches yaw() -90: the corner (2, 0) is relative (1.5, -0.5), becomes
                    // (0.5, 1.5), and ends at (1.0, 2.0).
                    case EAST: rotatedX = -relZ; rotatedZ = relX; break;
                    case SOUTH: rotatedX = -relX; rotatedZ = -relZ; break;
                    case WEST: rotatedX = relZ; rotatedZ = -relX; break;
                    default:
                        throw new IllegalArgumentException("Cockpit facing must be horizontal");
                }
                minX = Math.min(minX, rotatedX + 0.5D);
                maxX = Math.max(maxX, rotatedX + 0.5D);
                minZ = Math.min(minZ, rotatedZ + 0.5D);
                maxZ = Math.max(maxZ, rotatedZ + 0.5D);
            }
        }
        // The min and max of the rotated corners give the box, which is then moved by the anchor's
        // coordinates.
        return new AxisAlignedBB(minX, bounds[1], minZ, maxX, bounds[4], maxZ)
                .func_186670_a(anchor);
    }
}
