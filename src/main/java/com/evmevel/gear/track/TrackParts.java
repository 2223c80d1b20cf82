/*
 * Converts TrackMeshPolicy's output for a cell into Part entries that name models under
 * evmevel:block/track/ together with a rotation. TEMPLATES prebuilds one Part per policy template
 * when the class loads, and forCell collects the templates the policy emits through the Parts
 * sink, so repeated templates share the same Part instance.
 */
package com.evmevel.gear.track;

import com.evmevel.gear.track.core.TrackMeshPolicy;
import com.evmevel.gear.track.core.TrackTopology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;

/** Maps track cells to their rotated model parts. */
public final class TrackParts {
    /**
     * Socket point at the horizontal centre of the cell's top face, in block units.
     */
    public static final double SOCKET_X = 0.5;
    public static final double SOCKET_Y = 1.0;
    public static final double SOCKET_Z = 0.5;

    public static final class Part {
        public final ResourceLocation model;
        public final int quarterTurns;

        private Part(String model, int quarterTurns) {
            this.model = new ResourceLocation("evmevel", "block/track/" + model);
            // The & 3 folds any count into 0 to 3, e.g. 5 becomes 1 and -1 becomes 3.
            this.quarterTurns = quarterTurns & 3;
        }
    }

    private static final Part[] TEMPLATES = new Part[TrackMeshPolicy.templateCount()];
    static {
        for (int i = 0; i < TEMPLATES.length; i++) {
            TrackMeshPolicy.Part part = TrackMeshPolicy.template(i);
            TEMPLATES[i] = new Part(part.name, part.quarterTurns);
        }
    }

    private static final class Parts extends ArrayList<Part> implements TrackMeshPolicy.Sink {
        private static final long serialVersionUID = 1L;

        @Override public void part(TrackMeshPolicy.Part part) {
            // The emitted part's template index selects a prebuilt Part.
            add(TEMPLATES[part.template]);
        }
    }

    private TrackParts() {}

    public static String styleName(TrackTopology.Style style) {
        return style.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Clockwise from north: EAST 1, SOUTH 2, WEST 3; NORTH and the vertical facings give 0.
     */
    public static int quarterTurns(EnumFacing facing) {
        return facing == EnumFacing.EAST ? 1 : facing == EnumFacing.SOUTH ? 2
                : facing == EnumFacing.WEST ? 3 : 0;
    }

    /** Lists the model parts of one track cell, rotated to its facing. */
    public static List<Part> forCell(
            TrackTopology.Style style, EnumFacing facing, TrackAppearance appearance) {
        Parts parts = new Parts();
        TrackMeshPolicy.emit(style, quarterTurns(facing), appearance.key(), parts);
        return Collections.unmodifiableList(parts);
    }
}
