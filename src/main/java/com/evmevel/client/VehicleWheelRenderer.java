/*
 * Draws a vehicle's wheel cells as rotating block models during an entity render pass. The
 * vehicle's odometer is sampled once per call, and that shared distance is turned into a roll
 * angle for each active wheel. Each wheel is placed with its own articulation transform, facing
 * rotation and steering angle. Lighting, culling and lightmap state are saved or changed before
 * the loop and restored after it. The package-visible draws counter counts rendered wheels.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockWheel;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.util.List;

import net.minecraft.block.properties.IProperty;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.util.EnumFacing;

final class VehicleWheelRenderer {
    /**
     * Incremented once per wheel drawn and never reset here.
     */
    static int draws;

    static void render(EntityGroundVehicle craft, List<VehicleStructure.Cell> wheels, float partial) {
        // Returns before sampling, so a vehicle with no wheels never gets an odometry entry.
        if (wheels.isEmpty()) return;
        Minecraft mc = Minecraft.func_71410_x();
        double distance = VehicleWheelMotion.sample(craft, partial);
        // The current lightmap coordinates are saved so they can be restored after per-wheel
        // lighting is applied.
        float oldU = OpenGlHelper.lastBrightnessX, oldV = OpenGlHelper.lastBrightnessY;
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        for (VehicleStructure.Cell cell : wheels) {
            BlockWheel block = (BlockWheel) cell.state.func_177230_c();
            EnumFacing facing = (EnumFacing) cell.state.func_177229_b((IProperty) BlockWheel.FACING);
            int light = craft.view.func_175626_b(cell.pos, 0);
            // The packed light value is split into its low and high 16 bits to form the two
            // lightmap coordinates.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, light & 65535, light >>> 16);
            // Size 2 uses a hub at 1.0 with radius 0.875. Size 1 uses 0.5 with radius 0.5, and any
            // other size uses 0.5 with radius 0.375.
            double center = block.wheelSize() == 2 ? 1.0D : 0.5D;
            double radius = block.wheelSize() == 2 ? 0.875D : block.wheelSize() == 1 ? 0.5D : 0.375D;
            GlStateManager.func_179094_E();
            VehicleArticulationRender.apply(craft, cell.pos, partial);
            // Moves to the centre of the cell's block, turns by the wheel facing, then returns to
            // the block corner so later offsets are in the wheel's own frame.
            GlStateManager.func_179137_b(cell.pos.func_177958_n() + 0.5D, cell.pos.func_177956_o(),
                    cell.pos.func_177952_p() + 0.5D);
            GlStateManager.func_179114_b(180.0F - facing.func_185119_l(), 0.0F, 1.0F, 0.0F);
            GlStateManager.func_179137_b(-0.5D, 0.0D, -0.5D);
            // Pivots at the hub (center, center, 0.75), so steering about Y and rolling about Z
            // happen around the axle rather than the block corner.
            GlStateManager.func_179137_b(center, center, 0.75D);
            GlStateManager.func_179114_b(VehicleWheelMotion.steer(craft, cell.pos), 0.0F, 1.0F, 0.0F);
            // Inactive cells roll with distance 0, so they stay still even though the distance was
            // sampled for the whole vehicle.
            GlStateManager.func_179114_b(VehicleWheelMotion.roll(craft.structure.isActive(cell.pos) ?
                    distance : 0.0D, radius, VehicleWheelMotion.alignment(craft.structure.facing,
                            facing.func_176746_e())), 0.0F, 0.0F, 1.0F);
            GlStateManager.func_179137_b(-center, -center, -0.75D);
            // The model is always drawn with NORTH facing, because the real orientation comes from
            // the rotation applied above.
            mc.func_175602_ab().func_175019_b().func_178262_a(mc.func_175602_ab().func_175023_a()
                    .func_178125_b(block.func_176223_P().func_177226_a((IProperty) BlockWheel.FACING, EnumFacing.NORTH)),
                    1.0F, 1.0F, 1.0F, 1.0F);
            GlStateManager.func_179121_F();
            ++draws;
        }
        // Undoes the two state changes made before the loop and resets the colour, so later
        // rendering is not affected.
        GlStateManager.func_179089_o();
        GlStateManager.func_179145_e();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, oldU, oldV);
    }

    private VehicleWheelRenderer() {}
}
