/*
 * Converts Surface artwork ids between three forms: built-in SurfaceArtwork ids, "material:" ids
 * naming a ModernFinishCatalog entry by key, and "choice:" ids naming a catalog choice number.
 * material resolves the last two forms to a catalog index or -1, and validation, defaults, texture
 * paths and UV extents build on it or on SurfaceArtwork.index. choice and fromChoice map ids to
 * and from a single int, where negative values stand for built-in artwork that has no catalog
 * entry.
 */
package com.evmevel.neoforge.surface;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.surface.core.SurfaceArtwork;

public final class NativeSurfaceArtwork {
    public static int material(String id) {
        if (id != null && id.startsWith("choice:")) {
            try {
                // The prefix "choice:" is 7 characters long, so "choice:12" parses to 12.
                // Non-numeric text, or a number the catalog rejects, gives -1.
                int choice = Integer.parseInt(id.substring(7));
                return ModernFinishCatalog.validChoice(choice) ? choice : -1;
            } catch (NumberFormatException invalid) { return -1; }
        }
        if (id != null && id.startsWith("material:")) {
            // Strips the 9-character "material:" prefix and returns the first ENTRIES index whose
            // id equals the rest. An unknown key falls through to -1.
            String key = id.substring(9);
            for (int i = 0; i < ModernFinishCatalog.ENTRIES.size(); i++) {
                if (ModernFinishCatalog.ENTRIES.get(i).id().equals(key)) return i;
            }
        }
        return -1;
    }

    public static boolean valid(String id) {
        return SurfaceArtwork.index(id) >= 0 || material(id) >= 0;
    }

    public static String normalize(String id, boolean on) {
        return valid(id) ? id : SurfaceArtwork.IDS[on ? 1 : 0];
    }

    public static String texture(String id) {
        int index = SurfaceArtwork.index(id);
        // Built-in artwork uses its file under evmevel:blocks/. An id that matches nothing falls
        // back to catalog option 0 through Math.max.
        return index >= 0 ? "evmevel:blocks/" + SurfaceArtwork.FILES[index]
                : ModernFinishCatalog.option(Math.max(0, material(id))).texture();
    }

    public static float usedU(String id) {
        int material = material(id);
        // Built-in or unrecognised artwork uses the full extent of 1 on this axis.
        return material < 0 ? 1f : ModernFinishCatalog.option(material).u();
    }

    public static float usedV(String id) {
        int material = material(id);
        return material < 0 ? 1f : ModernFinishCatalog.option(material).v();
    }

    public static double aspect(String id) {
        // The aspect ratio is U over V. For example, u 1 and v 0.5 give 2.0.
        return (double) usedU(id) / usedV(id);
    }

    public static int choice(String id) {
        int index = SurfaceArtwork.index(id);
        if (index >= 0) {
            // The first six built-in ids are matched to catalog entries prefixed "turntable_", and
            // later ones to entries prefixed "surface_" with hyphens turned into underscores.
            String key = index < 6 ? "turntable_" + SurfaceArtwork.IDS[index]
                    : "surface_" + SurfaceArtwork.IDS[index].replace('-', '_');
            for (int i = 0; i < ModernFinishCatalog.ENTRIES.size(); i++) {
                if (ModernFinishCatalog.ENTRIES.get(i).id().equals(key)) return i;
            }
            // With no catalog match, built-in index i is encoded as -i-1. Index 0 becomes -1, so
            // it can never collide with catalog choice 0.
            return -index - 1;
        }
        return Math.max(0, material(id));
    }

    public static String fromChoice(int choice) {
        if (choice < 0) {
            // Reverses the -i-1 encoding, so -1 maps back to built-in index 0 and -3 to index 2.
            int index = -choice - 1;
            if (index >= SurfaceArtwork.IDS.length) {
                throw new IllegalArgumentException("Unknown Surface artwork");
            }
            return SurfaceArtwork.IDS[index];
        }
        if (!ModernFinishCatalog.validChoice(choice)) {
            throw new IllegalArgumentException("Unknown Surface artwork");
        }
        // Valid choices inside ENTRIES are named by their key. Any other valid choice keeps the
        // numeric "choice:" form, which material accepts again.
        return choice < ModernFinishCatalog.ENTRIES.size()
                ? "material:" + ModernFinishCatalog.ENTRIES.get(choice).id()
                : "choice:" + choice;
    }

    private NativeSurfaceArtwork() {}
}
