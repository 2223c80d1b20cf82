/*
 * Draws control-row overlays on screen surfaces and cockpit yoke faces. Each call emits the row
 * rectangles live through a shared sink into a solid buffer, then draws a cached mesh holding only
 * the text. Text meshes sit in an access-ordered map with a 4 MiB budget. Each is keyed by the
 * title and rows from a per-controls Selector plus the height, a bitmask of active rows and a clip
 * line. A positive height of 64 or 128 means panel rows, and the cockpit path passes the negated
 * face height.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.screen.NativeScreenControls;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenRenderPlan;
import com.evmevel.neoforge.screen.NativeScreenSplitRows;
import com.evmevel.neoforge.screen.NativeYokeGeometry;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.ScreenControlOverlay;
import com.evmevel.screen.ScreenFamily;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class NativeScreenRowsRenderer implements NativeScreenSurfaceConsumer {
    private static final long TEXT_BUDGET = 4L << 20;
    private final NativeOverlayCanvas canvas;
    /**
     * The Selector cache is created with a 512 KiB figure and weighs each entry by its Selector's
     * bytes estimate.
     */
    private final NativeOverlayCanvas.Selectors<NativeScreenControls, Selector> selectors =
            new NativeOverlayCanvas.Selectors<>(512L * 1024, value -> value.bytes);
    private LinkedHashMap<Key, TextMesh> text = new LinkedHashMap<>(32, 0.75f, true);
    private long bytes;
    private long builds;
    /**
     * ui and matrix are reused scratch matrices. The fields solid and clipY are set only for the
     * length of one emit, and finally blocks reset them.
     */
    private final Matrix4f ui = new Matrix4f();
    private final Matrix4f matrix = new Matrix4f();
    private VertexConsumer solid;
    private int clipY = Integer.MAX_VALUE;
    /**
     * This sink handles rectangles only, because text comes from the cached mesh. A rectangle
     * whose top is at or below clipY is skipped, and any other has its bottom cut to clipY; at the
     * default Integer.MAX_VALUE nothing is clipped.
     */
    private final ScreenControlOverlay.Sink rectangles = new ScreenControlOverlay.Sink() {
        @Override
        public void rectangle(int l, int t, int r, int b, double z, int color) {
            if (t < clipY) {
                NativeOverlayCanvas.rectangle(solid, matrix, l, t, r, Math.min(b, clipY), z, color);
            }
        }

        @Override
        public void text(String value, int x, int y, int color, int width) {
        }
    };

    private Selector selector(NativeScreenControls controls) {
        var found = selectors.get(controls);
        if (found == null) {
            selectors.put(controls, found = new Selector(controls));
        }
        return found;
    }

    public NativeScreenRowsRenderer(Font font) {
        canvas = new NativeOverlayCanvas(font);
    }

    /**
     * Maps a content quad to a pixel space 128 wide; 64 and 128 are the only heights accepted.
     */
    public static void uiMatrix(ScreenSurface.Quad quad, int height, Matrix4f target) {
        if (height != 64 && height != 128) {
            throw new IllegalArgumentException("Screen row height");
        }
        NativeOverlayCanvas.uiMatrix(quad, 128, height, target);
    }

    private record Choice(String label, boolean slider, boolean pulse, boolean status) {
    }

    private record Key(String title, List<Choice> rows, int height, int active, int clip) {
    }

    /**
     * Holds a copy of the title and row descriptors with a size estimate: 512 plus 2 per title
     * char, plus 96 and 2 per label char for each row, capped at Integer.MAX_VALUE.
     */
    private static final class Selector {
        final String title;
        final List<Choice> rows;
        final int bytes;
        Key last;

        Selector(NativeScreenControls controls) {
            title = controls.title();
            var choices = new ArrayList<Choice>();
            long size = 512L + title.length() * 2L;
            for (var row : controls.rows()) {
                choices.add(new Choice(row.label(), row.slider(), row.pulse(), row.status()));
                size += 96L + row.label().length() * 2L;
            }
            rows = List.copyOf(choices);
            bytes = (int) Math.min(Integer.MAX_VALUE, size);
        }

        /**
         * Reuses the previous Key while height, active mask and clip are unchanged, so steady
         * frames create no new record.
         */
        Key key(int height, int active, int clip) {
            if (last == null || last.height != height || last.active != active || last.clip != clip) {
                last = new Key(title, rows, height, active, clip);
            }
            return last;
        }
    }

    /**
     * The capture sink drops rectangles and passes strings to the canvas. On the cockpit path
     * (negative height), a line is kept only if its bottom, y + 8, is at or above the clip; for
     * example, clip 40 keeps y = 32 but drops y = 33.
     */
    private TextMesh build(NativeScreenControls controls, int height, long now, Key key) {
        var mesh = canvas.build(target -> {
            ScreenControlOverlay.Sink rectangles = new ScreenControlOverlay.Sink() {
                @Override
                public void rectangle(int l, int t, int r, int b, double z, int color) {
                }

                @Override
                public void text(String value, int x, int y, int color, int width) {
                    if (height > 0 || y + 8 <= key.clip) {
                        target.trimmed(value, x, y, color, width);
                    }
                }
            };
            if (height < 0) {
                ScreenControlOverlay.emitCockpit(controls, -height, now, rectangles);
            } else {
                ScreenControlOverlay.emit(controls, height, height == 64 ? 4 : 8, now, rectangles);
            }
        });
        // For example, a 5-char title with labels of 4 and 6 chars gives 522 + 104 + 108 = 734
        // bytes plus the mesh.
        long retained = 512L + key.title.length() * 2L + mesh.bytes();
        for (var choice : key.rows) {
            retained += 96L + choice.label.length() * 2L;
        }
        builds++;
        return new TextMesh(mesh, retained);
    }

    private record TextMesh(NativeOverlayCanvas.Mesh mesh, long bytes) {
    }

    /**
     * The rows checked for activity are capped at 6 for the cockpit, 4 for height 64 and 8 for
     * 128. Each active row sets its bit, so rows 0 and 2 give mask 5. An oversized mesh is
     * returned uncached; otherwise eldest entries are evicted until the total is back under
     * budget.
     */
    private TextMesh text(NativeScreenControls controls, int height, long now, int clip) {
        var selector = selector(controls);
        int active = 0;
        int rows = Math.min(controls.rows().size(), height < 0 ? 6 : height == 64 ? 4 : 8);
        for (int row = 0; row < rows; row++) {
            if (controls.rows().get(row).active(now)) {
                active |= 1 << row;
            }
        }
        var key = selector.key(height, active, clip);
        var found = text.get(key);
        if (found != null) {
            return found;
        }
        found = build(controls, height, now, key);
        if (found.bytes <= TEXT_BUDGET) {
            text.put(key, found);
            bytes += found.bytes;
            while (bytes > TEXT_BUDGET) {
                var eldest = text.values().iterator();
                bytes -= eldest.next().bytes;
                eldest.remove();
            }
        }
        return found;
    }

    /**
     * A half fragment or a half family slot uses height 64 and 4 rows; anything else uses 128 and
     * 8. Half fragments take their control slot from NativeScreenSplitRows. The matrix chain owner
     * pose × pixelToOwner × ui lets rectangles and glyphs share pixel coordinates.
     */
    @Override
    public void emit(
            NativeScreenRenderPlan.Fragment fragment,
            NativeScreenEntity.Visual visual,
            ScreenFamily.State state,
            int slot,
            ScreenSurface.Quad content,
            Matrix4fc pixelToOwner,
            PoseStack ownerPoses,
            MultiBufferSource buffers,
            int packedLight,
            int overlay,
            long controlTime
    ) {
        RenderSystem.assertOnRenderThread();
        if (fragment.binding() != NativeScreenRenderPlan.Binding.ROWS) {
            throw new IllegalArgumentException("Standalone row consumer only");
        }
        boolean half = fragment.half() != 0 || visual.family().half(slot);
        int height = half ? 64 : 128;
        int rowSlot = fragment.half() == 0 ? slot : NativeScreenSplitRows.slot(fragment.half());
        var controls = visual.controls().get(rowSlot);
        // Clip equals height here, so it filters no text but still forms part of the key.
        var glyphs = text(controls, height, controlTime, height);
        uiMatrix(content, height, ui);
        matrix.set(ownerPoses.last().pose())
                .mul(pixelToOwner)
                .mul(ui);
        solid = NativeOverlayCanvas.solid(buffers);
        try {
            ScreenControlOverlay.emit(controls, height, half ? 4 : 8, controlTime, rectangles);
        } finally {
            solid = null;
        }
        NativeOverlayCanvas.draw(glyphs.mesh, matrix, buffers, packedLight);
    }

    public void emitYoke(
            NativeYokeGeometry.Face face,
            NativeScreenControls controls,
            PoseStack poses,
            MultiBufferSource buffers,
            int packedLight,
            long controlTime
    ) {
        // A clip at the full face height keeps every line.
        emitCockpit(face, controls, poses, buffers, packedLight, controlTime, face.height());
    }

    /**
     * The clip limits both the live rectangles, through clipY, and the lines in the cached text.
     */
    public void emitCockpit(
            NativeYokeGeometry.Face face,
            NativeScreenControls controls,
            PoseStack poses,
            MultiBufferSource buffers,
            int packedLight,
            long controlTime,
            int clip
    ) {
        int height = face.height();
        cockpitMatrix(face, height, poses, ui, matrix);
        var glyphs = text(controls, -height, controlTime, clip);
        clipY = clip;
        solid = NativeOverlayCanvas.solid(buffers);
        try {
            ScreenControlOverlay.emitCockpit(controls, height, controlTime, rectangles);
        } finally {
            solid = null;
            clipY = Integer.MAX_VALUE;
        }
        NativeOverlayCanvas.draw(glyphs.mesh, matrix, buffers, packedLight);
    }

    /**
     * Pixel x over 128 spans face.right, pixel y over height spans face.down, one z unit is a
     * sixteenth of the normal, and pixel (0,0) sits at topLeft. For example, pixel (64, height/2)
     * lands at topLeft + right/2 + down/2.
     */
    static Matrix4f cockpitMatrix(NativeYokeGeometry.Face face, int height, PoseStack poses, Matrix4f ui, Matrix4f matrix) {
        var right = face.right();
        var down = face.down();
        var normal = face.normal();
        var origin = face.topLeft();
        ui.zero()
                .m00((float) (right.x / 128))
                .m01((float) (right.y / 128))
                .m02((float) (right.z / 128))
                .m10((float) (down.x / height))
                .m11((float) (down.y / height))
                .m12((float) (down.z / height))
                .m20((float) (normal.x / 16))
                .m21((float) (normal.y / 16))
                .m22((float) (normal.z / 16))
                .m30((float) origin.x)
                .m31((float) origin.y)
                .m32((float) origin.z)
                .m33(1);
        return matrix.set(poses.last().pose()).mul(ui);
    }

    public long builds() {
        return builds;
    }

    public long retainedBytes() {
        return bytes + selectors.bytes();
    }

    /**
     * The builds counter is not reset.
     */
    public void clear() {
        selectors.clear();
        text = new LinkedHashMap<>(32, 0.75f, true);
        bytes = 0;
    }
}
