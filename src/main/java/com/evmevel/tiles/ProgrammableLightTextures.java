/*
 * Builds the list of light style names once, when the class loads, from the catalog order, and
 * clamps style indices into that list.
 */
package com.evmevel.tiles;

import java.util.ArrayList;
import java.util.List;

/**
 * Light texture styles: the lit "light_<id>" faces that follow the legacy finishes in the housing
 * catalog (each paired with an unlit "light_<id>_off").
 */
public final class ProgrammableLightTextures {
    public static final String[] IDS = styles();

    private ProgrammableLightTextures() {
    }

    private static String[] styles() {
        List<String> ids = HousingFinishCatalog.ids();
        List<String> styles = new ArrayList<>();
        // Walks from the first light face for as long as ids keep the light_ prefix, skipping the
        // _off variants; for example, light_x, light_x_off, light_y gives {x, y}.
        for (int i = HousingFinishCatalog.legacyCount(); i < ids.size() && ids.get(i).startsWith("light_"); i++) {
            if (!ids.get(i).endsWith("_off")) {
                styles.add(ids.get(i).substring("light_".length()));
            }
        }
        return styles.toArray(new String[0]);
    }

    /** A valid style index; anything out of range becomes style 0. */
    public static int clamp(int texture) {
        return texture >= 0 && texture < IDS.length ? texture : 0;
    }
}
