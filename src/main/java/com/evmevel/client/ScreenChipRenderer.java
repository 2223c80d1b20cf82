/*
 * Draws a screen chip block in two ways: reader draws the chip reader model through a basis matrix
 * cached per block state, and display draws chip contents onto a single screen face or across a
 * multi-block group. Both cache 16-float OpenGL matrices, BASES by block state and DISPLAYS weakly
 * by quad. Content is laid out 320 units wide, with height taken from the face's aspect as in
 * height. submissions counts each display call that goes on to draw.
 */
package com.evmevel.client;

import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.blocks.ScreenChipGroups;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.BufferUtils;

final class ScreenChipRenderer {
    static int submissions;

    private static final Map<IBlockState, FloatBuffer> BASES = new HashMap<>();
    private static final Map<ScreenSurface.Quad, Canvas> DISPLAYS = new WeakHashMap<>();

    private static final class Canvas {
        final FloatBuffer matrix;
        final int height;

        Canvas(FloatBuffer matrix, int height) {
            this.matrix = matrix;
            this.height = height;
        }
    }

    static void reader(TileEntityAnimatedScreenSelector tile, IBlockState state, double x, double y, double z, float partial) {
        if (!ScreenChipSupport.selected(tile)) return;
        MachineMountSurface mount = ScreenChipSupport.mount(state, tile);
        // Basis matrix built from the mount's u, v and inverted normal axes
        FloatBuffer matrix = BASES.computeIfAbsent(state, ignored -> {
            FloatBuffer buffer = BufferUtils.createFloatBuffer(16);
            buffer.put(new float[]{
                (float) mount.u.field_72450_a, (float) mount.u.field_72448_b, (float) mount.u.field_72449_c, 0.0f,
                (float) mount.v.field_72450_a, (float) mount.v.field_72448_b, (float) mount.v.field_72449_c, 0.0f,
                (float) -mount.normal.field_72450_a, (float) -mount.normal.field_72448_b, (float) -mount.normal.field_72449_c, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f});
            // Values go in column order, so u, v and the flipped normal become the matrix's first
            // three columns; flip sets position 0 and limit 16 for reading.
            buffer.flip();
            return buffer;
        });
        TETokenSlot.orientedMount(tile.ownedChipReader(), mount, matrix, x, y, z, partial);
    }

    static int height(ScreenSurface.Quad quad) {
        double width = quad.topRight.x - quad.topLeft.x;
        double length = Math.hypot(quad.bottomRight.y - quad.topRight.y,
            quad.bottomRight.z - quad.topRight.z);
        // A face 16 wide whose slope is 9 long gives round(320*9/16)=180, while a short, wide face
        // below 136 is raised to 136.
        return Math.max(136, (int) Math.round(320.0 * length / width));
    }

    static void display(TileEntityAnimatedScreenSelector tile, IBlockState state, int chip) {
        ScreenChipGroups.Group group = ScreenChipSupport.integrated(tile.func_145838_q()) ? null : ScreenChipGroups.group(tile);
        // In a group only the owner draws, once for the whole group; other members return before
        // submissions is counted.
        if (group != null && group.owner != tile) return;
        submissions++;
        ScreenSurface.Quad quad = FrameSurfaceRenderer.content(tile, RedstoneScreenInteractions.surface(state, tile, chip));
        int columns = group == null ? 1 : group.columns;
        int rows = group == null ? 1 : group.rows;
        // Each extra column adds 16 to the width and each extra row raises the top edge by 16, so
        // the frame covers the whole group from the owner's top-right corner.
        double spanX = quad.topRight.x - quad.topLeft.x + 16 * (columns - 1);
        double topY = quad.topRight.y + 16 * (rows - 1);
        double topZ = quad.topRight.z;
        // Content is laid out 320 units wide; height follows the screen's aspect
        int height = Math.max(136, (int) Math.round(320.0 * Math.hypot(
            quad.bottomRight.y - topY, quad.bottomRight.z - topZ) / spanX));
        // Matched by the pop in finally, so the matrix stack stays balanced even if drawing
        // throws.
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            GlStateManager.func_179137_b(quad.topRight.x + 16 * (columns - 1),
                topY + quad.ny * 0.02f, topZ + quad.nz * 0.02f);
            // The negative x scale runs content leftward from the top-right corner, and the 0.02
            // offset along the normal lifts it slightly off the face.
            GlStateManager.func_179139_a(-spanX / 320.0,
                (quad.bottomRight.y - topY) / height, quad.nz);
            if (group == null) {
                // Single screens replace the transform with a cached matrix that follows the tilted surface
                GlStateManager.func_179121_F();
                // Popping and pushing again drops the translate and scale while leaving one entry
                // for the finally pop.
                GlStateManager.func_179094_E();
                Canvas canvas = DISPLAYS.computeIfAbsent(quad, key -> {
                    FloatBuffer buffer = BufferUtils.createFloatBuffer(16);
                    // Columns map x to the leftward width per 320 units, y along the sloped
                    // top-to-bottom edge per height unit, z to the normal, and the last column
                    // holds the lifted top-right corner.
                    buffer.put(new float[]{
                        (float) (quad.topLeft.x - quad.topRight.x) / 320.0f, 0.0f, 0.0f, 0.0f,
                        0.0f, (float) (quad.bottomRight.y - quad.topRight.y) / height,
                        (float) (quad.bottomRight.z - quad.topRight.z) / height, 0.0f,
                        0.0f, quad.ny, quad.nz, 0.0f,
                        (float) quad.topRight.x, (float) quad.topRight.y + quad.ny * 0.02f,
                        (float) quad.topRight.z + quad.nz * 0.02f, 1.0f});
                    buffer.flip();
                    return new Canvas(buffer, height);
                });
                // Puts the position back at 0 so the shared cached buffer is read from its first
                // value on every draw.
                canvas.matrix.rewind();
                GlStateManager.func_179110_a(canvas.matrix);
            }
            ProgrammerJournalRenderer.contents(ScreenChipSupport.stack(tile),
                tile.chipDisplay(), tile.chipPage, height,
                VehicleShapeRenderer.angle(tile, tile.effectiveSpeed(chip)));
        } finally {
            GlStateManager.func_179121_F();
        }
    }
}
