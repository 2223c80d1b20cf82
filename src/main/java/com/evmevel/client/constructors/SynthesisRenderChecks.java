/*
 * Checks the complete.obj meshes of three synthesis designs and throws IllegalStateException at
 * the first failure. Each mesh needs at least 30 quads, and it is then emitted once per facing in
 * EnumFacing.field_176754_o into a fresh buffer whose raw bytes are read back. Every vertex must
 * be finite and inside the footprint, with a 0.5 margin sideways and 0.01 vertically, and must
 * have UVs within 0 to 1. The farthest vertex from the centre must fit the GUI panel. On success
 * it prints the number of facing cases checked.
 */
package com.evmevel.client.constructors;

import com.evmevel.blocks.FrameMachineDesign;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;

/** Render checks for the complete synthesis-core models. */
public final class SynthesisRenderChecks {
    private SynthesisRenderChecks() {
    }

    public static void run() {
        int cases = 0;
        for (String id : new String[] {
                "synthesis_tower", "assembly_press", "enclosed_gantry"
        }) {
            FrameMachineDesign spec = FrameMachineDesign.get(id);
            UniversalConstructorModelCache.Mesh mesh
                    = UniversalConstructorModelCache.get(id, "complete.obj");
            if (mesh.getQuadCount() < 30) {
                throw new IllegalStateException("Missing complete synthesis preview "
                        + id);
            }
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                BufferBuilder buffer = new BufferBuilder(65536);
                buffer.func_178969_c(0D, 0D, 0D);
                buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                mesh.emit(buffer, 0D, 0D, 0D, facing, spec.width, spec.depth,
                        0D, 0D, 0D, 0xF000F0);
                int count = buffer.func_178989_h();
                int stride = DefaultVertexFormats.field_176600_a.func_177338_f();
                // Four vertices per quad are expected, so any count below quads × 4 means faces
                // were skipped.
                if (count != mesh.getQuadCount() * 4) {
                    throw new IllegalStateException("Preview dropped faces " + id);
                }
                ByteBuffer data = buffer.func_178966_f();
                double radius = 0D;
                // For X-axis facings the bounds swap width and depth; a design 3 wide and 5 deep
                // is checked as 5 by 3 when facing east or west.
                double width = facing.func_176740_k() == EnumFacing.Axis.X
                        ? spec.depth : spec.width;
                double depth = facing.func_176740_k() == EnumFacing.Axis.X
                        ? spec.width : spec.depth;
                for (int v = 0; v < count; v++) {
                    // Position is read as floats at byte offsets 0, 4 and 8 within each
                    // stride-sized vertex, and UV as floats at 16 and 20.
                    double x = data.getFloat(v * stride);
                    double y = data.getFloat(v * stride + 4);
                    double z = data.getFloat(v * stride + 8);
                    // Adding x, y and z lets one isFinite test catch NaN or infinity in any
                    // coordinate.
                    if (!Double.isFinite(x + y + z) || x < -0.5D || x > width + 0.5D
                            || y < -0.01D || y > spec.height + 0.01D
                            || z < -0.5D || z > depth + 0.5D) {
                        throw new IllegalStateException(
                                "Invalid emitted preview bounds " + id + " " + facing);
                    }
                    radius = Math.max(radius,
                            Math.sqrt(Math.pow(x - width / 2D, 2D)
                                    + Math.pow(y - spec.height / 2D, 2D)
                                    + Math.pow(z - depth / 2D, 2D)));
                    float u = data.getFloat(v * stride + 16);
                    float w = data.getFloat(v * stride + 20);
                    if (!Float.isFinite(u + w) || u < 0F || u > 1F
                            || w < 0F || w > 1F) {
                        throw new IllegalStateException(
                                "Invalid atlas UV " + id);
                    }
                }
                // At the preview scale of 20, a radius of up to 3.75 blocks (3.75 × 20 = 75) still
                // fits.
                if (radius * 20D > 75D) {
                    throw new IllegalStateException(
                            "GUI preview crosses panel at authored scale " + id);
                }
                buffer.func_178977_d();
                cases++;
            }
        }
        System.out.println("[evmevel] synthesis-render PASS cases=" + cases
                + " complete textured atlas geometry all facings finite UVs and "
                + "rotating GUI fit");
    }
}
