/*
 * Maps a numeric finish choice to the id of the catalog entry at that index and passes the id to
 * SegmentedArtworkPolicy, so each public query answers for that entry.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.segmented.SegmentedArtworkPolicy;

import java.util.List;

public final class NativeSegmentedArtwork {
    /**
     * A negative choice or one past the end of the catalog gives null, and null is passed to the
     * policy unchanged.
     */
    private static String id(int choice) {
        if (choice < 0) {
            return null;
        }
        List<ModernFinishCatalog.Entry> entries = ModernFinishCatalog.ENTRIES;
        return choice >= 0 && choice < entries.size() ? entries.get(choice).id() : null;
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

    private NativeSegmentedArtwork() {
    }
}
