/*
 * Holds one NativeScreenMesh per box kind of a Display Arm geometry, built once. Kinds 0 to 2 use
 * the white block sprite, and kind 3 uses the supplied housing texture. emit draws all four parts
 * into the body render layer, colouring each with its TINT entry, and retainedBytes adds up the
 * sizes the parts report.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.segmented.SegmentedPanelMesh;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/** Client-side cached Display Arm mesh, one part per box kind. */
final class NativeDisplayArmMesh
{
    static final ResourceLocation WHITE =
        ResourceLocation.parse("evmevel:block/display_arm_white");
    /**
     * Colours for box kinds 0 to 3 as 0xRRGGBB; kind 3 stays white so its housing texture shows
     * unchanged.
     */
    static final int[] TINT = {0x596269, 0xA3ADB5, 0x29353D, 0xFFFFFF};
    /**
     * A 4x4 matrix with 1/16 on the first three diagonal entries and 1 on the last, which scales
     * pixel coordinates into block units.
     */
    private static final double[] TO_BLOCK =
        {0.0625, 0, 0, 0, 0, 0.0625, 0, 0, 0, 0, 0.0625, 0, 0, 0, 0, 1};
    private final NativeScreenMesh[] parts = new NativeScreenMesh[4];

    NativeDisplayArmMesh(DisplayArmGeometry geometry, SegmentedPanelMesh.Texture housing)
    {
        var white = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(WHITE);
        var metal = new SegmentedPanelMesh.Texture()
        {
            @Override public float u(double pixel) { return white.getU((float) pixel / 16.0f); }
            @Override public float v(double pixel) { return white.getV((float) pixel / 16.0f); }
        };
        for (int part = 0; part < parts.length; part++)
        {
            // kind is copied into a local the lambda can capture; each part collects only the
            // boxes of its own kind.
            int kind = part;
            parts[part] = NativeScreenMesh.build(7, TO_BLOCK, false,
                kind == 3 ? housing : metal, sink ->
                {
                    for (var box : geometry.boxes)
                    {
                        if (box.kind != kind) continue;
                        var corners = box.corners();
                        var axes = new DisplayArmGeometry.Vec[]{box.xAxis, box.yAxis, box.zAxis};
                        for (int face = 0; face < 6; face++)
                        {
                            var normal = axes[face / 2].scale(face % 2 == 0 ? -1.0 : 1.0);
                            var index = DisplayArmGeometry.FACES[face];
                            for (int v = 0; v < 4; v++)
                            {
                                var point = corners[index[v]];
                                // UV is given in 0..16 pixels, with the same corner order as the
                                // item model: vertices 0 and 3 at U 0, vertices 0 and 1 at V 0;
                                // the texture callbacks divide by 16.
                                sink.vertex(point.x, point.y, point.z,
                                    v == 0 || v == 3 ? 0 : 16.0,
                                    v < 2 ? 0 : 16.0,
                                    (float) normal.x, (float) normal.y, (float) normal.z);
                            }
                        }
                    }
                });
        }
    }

    void emit(PoseStack.Pose pose, MultiBufferSource buffers, int light, int overlay)
    {
        var writer = buffers.getBuffer(NativeScreenLayers.body());
        for (int i = 0; i < parts.length; i++)
        {
            // Parts are drawn in kind order 0 to 3 into the one body buffer, each with its own
            // TINT colour.
            parts[i].emit(pose, writer, light, overlay, 0.0, 1.0, TINT[i]);
        }
    }

    long retainedBytes()
    {
        // The total starts from a fixed 64-byte allowance, then adds each part's own estimate.
        long result = 64L;
        for (var part : parts) result += part.retainedBytes();
        return result;
    }

    /**
     * Fills the array column by column: columns 0 to 2 hold the pose axes and column 3 the centre,
     * all divided by 16; for example, centre (8, 0, 8) becomes (0.5, 0, 0.5). Entries 3, 7 and 11
     * are not written, so the caller's array must already hold 0 there.
     */
    static void transform(DisplayArmGeometry.Pose pose, double[] result)
    {
        setColumn(result, 0, pose.xAxis);
        setColumn(result, 4, pose.yAxis);
        setColumn(result, 8, pose.zAxis);
        setColumn(result, 12, pose.center);
        result[15] = 1.0;
    }

    private static void setColumn(double[] result, int column, DisplayArmGeometry.Vec value)
    {
        result[column] = value.x / 16.0;
        result[column + 1] = value.y / 16.0;
        result[column + 2] = value.z / 16.0;
    }
}
