/*
 * Turns a texture choice index into an identifier from the shared texture registry and passes it
 * to SegmentedArtworkPolicy, so gate, translucency and complexity can be asked by index.
 */
package com.evmevel.segmented;

import com.evmevel.tiles.ScreenHousingTextures;

/** Maps texture choice indexes to identifiers checked by the segmented artwork policy. */
public final class SegmentedArtwork {
    /**
     * Negative or too-large choices become null, which no policy entry equals, so they read as no
     * gate, not translucent and not complex.
     */
    private static String id(int choice) {
        if (choice < 0) return null;
        String[] ids = ScreenHousingTextures.IDS;
        return choice < ids.length ? ids[choice] : null;
    }

    public static int gate(int choice) {
        return SegmentedArtworkPolicy.gate(id(choice));
    }

    public static boolean translucent(int choice) {
        return SegmentedArtworkPolicy.translucent(id(choice));
    }

    public static boolean complex(int choice) {
        return SegmentedArtworkPolicy.complex(id(choice));
    }

    private SegmentedArtwork() {
    }
}
