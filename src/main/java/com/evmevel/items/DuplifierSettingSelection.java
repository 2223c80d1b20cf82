/*
 * Strips copied settings down to what the player selected. It reports each key to remove through
 * the remove callback and never edits data itself. In the first pass, each option whose bit is
 * clear in the mask has its key removed. In the second pass, each dependent key whose parent key
 * is absent has that key removed, as reported by the present predicate.
 */
package com.evmevel.items;

import java.util.function.Consumer;
import java.util.function.Predicate;

/** Removes tags of unselected catalog options, then tags whose parent setting is absent. */
public final class DuplifierSettingSelection {
    /**
     * Uses the catalog's own order, so index i here is bit i of the selection mask.
     */
    private static final DuplifierOptionCatalog.Option[] OPTIONS = DuplifierOptionCatalog.options();
    private static final DuplifierOptionMask MASK = new DuplifierOptionMask(OPTIONS.length);
    /**
     * In each row, element 0 is the parent setting and the remaining elements are the tags that
     * only make sense alongside it.
     */
    private static final String[][] DEPENDENCIES = {
        { "door_sliding", "trapdoor_hinge_side", "trapdoor_rotation_flipped", "trapdoor_slide_into_wall", "trapdoor_slide_over_surface" },
        { "door_slide_direction", "door_iris_blades" }, { "diagonal_geometry", "diagonal_full_width" },
        { "slab_tile_sides", "texture_layout" }, { "light_face_texture", "light_off_face_texture" },
        { "door_tile_texture", "door_texture_layout" }, { "framed", "door_diagonal_frame" },
        { "trapdoor_tile_texture", "trapdoor_texture_layout" }, { "glass_material", "glass_layout" },
        { "ramp_start", "ramp_start_half" }, { "ramp_end", "ramp_end_half" }, { "primary_texture", "primary_kind" }
    };
    public static void prune(long[] selected, Predicate<String> present, Consumer<String> remove) {
        // Deselecting "join" also removes texture_join_policy, which is not a catalog key.
        for (int i = 0; i < OPTIONS.length; i++) if (!MASK.enabled(selected, i)) { remove.accept(OPTIONS[i].key); if ("join".equals(OPTIONS[i].key)) remove.accept("texture_join_policy"); }
        // This pass runs after the first. If present sees the removals already made, dependents of
        // a just-deselected parent are dropped too. For example, with ramp_start deselected,
        // ramp_start_half is also removed.
        for (String[] group : DEPENDENCIES) if (!present.test(group[0])) for (int i = 1; i < group.length; i++) remove.accept(group[i]);
    }
    private DuplifierSettingSelection() { }
}
