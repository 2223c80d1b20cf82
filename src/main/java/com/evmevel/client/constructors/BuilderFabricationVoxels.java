/*
 * Turns item geometry into fabrication meshes and streams their vertices into a buffer, keeping
 * built models in a list ordered most recently used first. get returns a cached model for the same
 * geometry and flat flag or builds a new one, and emit rebuilds vertex data only when progress
 * yields a different vertex count. Both share a 12 MiB budget tracked in retained, which counts
 * each cached model's mesh bytes plus any vertex array it keeps.
 */
package com.evmevel.client.constructors;

import com.evmevel.geometry.BuilderFabricationMesh;
import com.evmevel.items.ModItems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.item.ItemStack;

final class BuilderFabricationVoxels {
    /// Fabrication mesh for one item geometry, with its built vertex data
    /// cached for the last requested count.
    static final class Model {
        final BuilderItemGeometry source;
        final boolean flat;
        final BuilderFabricationMesh.Model mesh;
        final double minX;
        final double minZ;
        final double maxX;
        final double maxZ;
        final long bytes;

        int lastCount = -1;
        /**
         * Built data for lastCount, 4 ints per vertex (x, y, z float bits and a packed color), so
         * 16 bytes each; null when not kept.
         */
        int[] vertices;

        Model(BuilderItemGeometry source, boolean flat) {
            this.source = source;
            this.flat = flat;
            // True for the four module items; passed to the mesh as its module flag.
            boolean module = source.stack.func_77973_b() == ModItems.NAVIGATION_DATA_MODULE
                    || source.stack.func_77973_b() == ModItems.BATTERY_MODULE
                    || source.stack.func_77973_b() == ModItems.BLANK_MODULE
                    || source.stack.func_77973_b() == ModItems.AUTOPILOT_MODULE;
            List<BuilderFabricationMesh.Triangle> triangles = new ArrayList<>();
            for (BuilderItemGeometry.Triangle triangle : source.triangles) {
                triangles.add(new BuilderFabricationMesh.Triangle(
                        triangle.p, triangle.uv, triangle.surface, triangle::sample));
            }
            mesh = new BuilderFabricationMesh.Model(triangles, flat, module, source.fixedScale);
            minX = mesh.minX;
            minZ = mesh.minZ;
            maxX = mesh.maxX;
            maxZ = mesh.maxZ;
            bytes = mesh.bytes;
        }

        double height(double progress) {
            return mesh.height(progress);
        }

        long memory() {
            return bytes + (vertices == null ? 0 : vertices.length * 4L);
        }

        void emit(BufferBuilder buffer, double progress) {
            int count = mesh.count(progress);
            int[] data = vertices;
            // Before the new array is weighed against the budget, the bytes of the old one are
            // taken out of retained.
            if (lastCount != count || data == null) {
                data = mesh.build(count);
                if (vertices != null) {
                    retained -= vertices.length * 4L;
                    vertices = null;
                }
                // Evicts from the least recently used end but always leaves at least one model in
                // the list.
                while (CACHE.size() > 1 && retained + data.length * 4L > BUDGET) {
                    Model old = CACHE.removeLast();
                    retained -= old.memory();
                }
                // Data that cannot fit the budget even alone is drawn this once but not kept, so
                // the next call builds it again.
                if (data.length * 4L + bytes <= BUDGET) {
                    vertices = data;
                    lastCount = count;
                    retained += data.length * 4L;
                }
            }
            TextureAtlasSprite white = Minecraft.func_71410_x().func_147117_R()
                    .func_110572_b("evmevel:blocks/core_flat");
            double u = white.func_94214_a(8);
            double v = white.func_94207_b(8);
            // Every vertex gets the same sprite coordinate taken at 8,8, red, green and blue from
            // bits 16-23, 8-15 and 0-7 of its packed color with alpha 0xFF, and a fixed 240,240
            // light value.
            for (int at = 0; at < data.length; at += 4) {
                int color = data[at + 3];
                buffer.func_181662_b(Float.intBitsToFloat(data[at]),
                                Float.intBitsToFloat(data[at + 1]),
                                Float.intBitsToFloat(data[at + 2]))
                        .func_181669_b(color >> 16 & 255, color >> 8 & 255,
                                color & 255, 0xFF).func_187315_a(u, v)
                        .func_187314_a(240, 240).func_181675_d();
            }
        }
    }

    /**
     * 12 << 20 is 12,582,912 bytes.
     */
    private static final int BUDGET = 12 << 20;
    private static final LinkedList<Model> CACHE = new LinkedList<>();
    private static long retained;

    static void clear() {
        CACHE.clear();
        retained = 0;
    }

    static Model get(ItemStack stack, boolean flat) {
        BuilderItemGeometry source = BuilderItemGeometry.get(stack);
        Iterator<Model> it = CACHE.iterator();
        while (it.hasNext()) {
            Model old = it.next();
            // Matched by geometry identity and flat flag; a hit moves to the front, so the tail is
            // always the least recently used.
            if (old.source == source && old.flat == flat) {
                it.remove();
                CACHE.addFirst(old);
                return old;
            }
        }
        Model model = new Model(source, flat);
        // Makes room for at most 16 models and for the new mesh bytes; the loop stops once the
        // list is empty even if the budget is still exceeded.
        while (!CACHE.isEmpty() && (CACHE.size() >= 16
                || retained + model.bytes > BUDGET)) {
            Model old = CACHE.removeLast();
            retained -= old.memory();
        }
        CACHE.addFirst(model);
        // For a new model memory() is only its mesh bytes, since it keeps no vertices yet.
        retained += model.memory();
        return model;
    }

    private BuilderFabricationVoxels() {}
}
