/*
 * Checks the housing texture picker and the diagonal screen quad builder without opening a screen,
 * building widgets directly and reading their private scroll, rows and options fields by
 * reflection. It first checks that keepView leaves a selected entry visible after a list change.
 * It then checks that general materials are offered by the frame surface picker and pass only the
 * surface validator, and that a real click selects one. Last come the half-frame filter and the U
 * bounds written for diagonal floor and ceiling quads. A failed condition throws
 * IllegalStateException.
 */
package com.evmevel.client;

import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.ScreenHousingTextures;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.VertexFormat;

final class ArtworkPickerRuntimeChecks {
    static void run() throws Exception {
        // After a tab change the selected choice must be visible below its
        // heading in the scrolled picker.
        List<HousingTextureList.Option> entries = new ArrayList<>();
        // Sixty options with ids 0 to 59 in one group, enough to force scrolling in a four-row
        // view.
        for (int i = 0; i < 60; i++) {
            entries.add(new HousingTextureList.Option(i, "Texture " + i, "Frame/Interior",
                "minecraft:blocks/stone"));
        }
        HousingTextureList previous = new HousingTextureList(0, 0, 200, 0, 8, entries).visibleRows(4);
        // The new list selects the last id, 59, while carrying over the view of a list that had
        // selected id 0.
        HousingTextureList next = new HousingTextureList(0, 0, 200, 59, 8, entries)
            .visibleRows(4).keepView(previous);
        Field scroll = HousingTextureList.class.getDeclaredField("scroll");
        Field rows = HousingTextureList.class.getDeclaredField("rows");
        scroll.setAccessible(true);
        rows.setAccessible(true);
        int at = ((List<?>) rows.get(next)).indexOf(59);
        int top = scroll.getInt(next);
        // The strict lower bound keeps the selection off the top row, where the heading is pinned.
        // With top 57, the row index of 59 must be 58, 59 or 60.
        require(at > top && at < top + 4, "tab switch must reveal selected texture below pinned heading");

        // Every general material must be offered by the frame surface picker.
        HousingTextureList surfaces = HousingTextureList.forFrameSurfaces(0, 0, 200, -1, 8);
        Field options = HousingTextureList.class.getDeclaredField("options");
        options.setAccessible(true);
        @SuppressWarnings("unchecked") Map<Integer, HousingTextureList.Option> offered =
            (Map<Integer, HousingTextureList.Option>) options.get(surfaces);
        int general = 0;
        // Ends up as the last general choice seen; it is used to drive the click test below.
        int selectedGeneral = -1;
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
            if (!ScreenHousingTextures.visible(i) || !HousingTextureList.generalTexture(i)) continue;
            int choice = ScreenHousingTextures.choiceAt(i);
            ++general;
            selectedGeneral = choice;
            require(offered.containsKey(choice), "general material missing from frame surface picker");
            // Pin the validators, not just UI group classification, so a general
            // surface cannot be committed as a Front appearance.
            require(FrameAppearance.validSurface(choice), "server or save rejects offered general finish");
            require(!FrameAppearance.valid(choice), "general finish leaked into Front validation");
        }
        // Guards against the loop passing vacuously when no general material is visible.
        require(general > 0, "general finish fixture");

        // Activate a general frame texture through the list widget itself; the
        // click position honors the scroll.
        HousingTextureList material = HousingTextureList
            .forFrameSurfaces(0, 0, 200, selectedGeneral, 8).visibleRows(4);
        int selectedRow = ((List<?>) rows.get(material)).indexOf(selectedGeneral);
        int selectedTop = scroll.getInt(material);
        // The click height assumes 22-pixel rows with one extra row before the scrolled rows, plus
        // 4 pixels into the row. For row 10 with scroll 8 that gives (1 + 10 - 8) * 22 + 4 = 70.
        // The click must report handled, mark the list picked and leave selectedGeneral selected.
        require(material.click(4, (1 + selectedRow - selectedTop) * 22 + 4, 0) &&
            material.picked() && material.selected() == selectedGeneral,
            "actual general frame finish selection");

        int halves = 0;
        int full = 0;
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
            if (!"Frame".equals(ScreenHousingTextures.category(i))) continue;
            // An entry counts as half if its frameAspect exceeds 1.01. Half frames must be refused
            // without a split and allowed with one, while full frames are allowed in both cases.
            boolean half = ScreenHousingTextures.entry(i).has("frameAspect") &&
                ScreenHousingTextures.entry(i).get("frameAspect").getAsDouble() > 1.01D;
            require(HousingTextureList.frameAllowed(i, false) == !half,
                "glass/unsplit screen half-frame filter");
            require(HousingTextureList.frameAllowed(i, true), "split screen retains frame choice");
            if (half) ++halves; else ++full;
        }
        // Both kinds must occur, or one branch of the filter goes untested.
        require(halves > 0 && full > 0, "full and half frame fixtures");

        // Diagonal quads on floor and ceiling faces must map U onto the static
        // atlas bounds, or onto 0..1 for an animated strip.
        for (boolean ceiling : new boolean[] { false, true }) {
            // A four-value array expects U to span uv[2] to uv[3], here 0.4 to 0.5; a two-value
            // array expects the full 0 to 1 strip.
            for (double[] uv : new double[][] { { 0.2D, 0.3D, 0.4D, 0.5D }, { 0.2D, 0.3D } }) {
                BufferBuilder buffer = new BufferBuilder(2048);
                VertexFormat format = BlockSurfaceFormat.get();
                buffer.func_181668_a(7, format);
                TEAnimatedScreenSelector.drawDiagonalInputQuad(buffer,
                    ScreenSurface.quad(ScreenSurface.Kind.DIAGONAL, false), uv, ceiling);
                buffer.func_178977_d();
                int stride = format.func_177338_f();
                int offset = format.func_177344_b(0);
                // Sentinels beyond any expected U, so the first vertex sets both bounds.
                double minU = 10D;
                double maxU = -10D;
                for (int i = 0; i < 4; ++i) {
                    // Reads one float per vertex at the offset reported for element 0 of the
                    // format, stepping by the vertex stride.
                    double u = buffer.func_178966_f().getFloat(i * stride + offset);
                    minU = Math.min(minU, u);
                    maxU = Math.max(maxU, u);
                }
                require(Math.abs(minU - (uv.length > 2 ? uv[2] : 0D)) < 1.0e-6D &&
                    Math.abs(maxU - (uv.length > 2 ? uv[3] : 1D)) < 1.0e-6D,
                    "diagonal static atlas and animated strip U bounds");
                buffer.func_178965_a();
            }
        }
        System.out.println("[evmevel][reprolab] artwork-picker PASS tab-selected-visible " +
            "general-frame-surfaces full-half-filter diagonal-atlas-strip-uv floor-ceiling");
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Artwork picker: " + message);
    }
}
