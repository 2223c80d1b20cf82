/*
 * Filters finish choices for screen pickers using the modern finish catalog and the screen
 * catalog. A choice must be valid and visible. General finishes pass at once. Any other choice
 * must be at or past the legacy count, fit the input or display side, and equal its own bare
 * choice. Catalog artwork for inputs and screens is indexed once at class load, both for these
 * checks and for name lookup.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.tiles.HousingFinishCatalog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class NativeScreenPickerPolicy {
    private NativeScreenPickerPolicy() { }

    /**
     * Artwork ids of every catalog input. They admit input choices whose category does not start
     * with "Controls/".
     */
    private static final Set<Integer> INPUTS = inputs();

    private static Set<Integer> inputs() {
        var result = new HashSet<Integer>();
        var catalog = NativeScreenCatalog.INSTANCE;
        for (String input : catalog.inputs())
            result.add(catalog.inputArtwork(input));
        return Set.copyOf(result);
    }

    /** Whether a finish choice may be picked for an input or a display face. */
    public static boolean selectable(int choice, boolean input) {
        if (!ModernFinishCatalog.validChoice(choice))
            return false;
        var entry = ModernFinishCatalog.option(choice);
        if (!entry.visible())
            return false;
        if (entry.general())
            return true;
        // Example: a non-general input choice below legacyCount fails even if it is catalog
        // artwork. At or above it, the choice passes this step when it is in INPUTS or its
        // category starts with "Controls/", and must still equal its bare choice.
        boolean authored = choice >= HousingFinishCatalog.legacyCount() && (input
                ? INPUTS.contains(choice) || entry.category().startsWith("Controls/")
                : entry.displaySelectable());
        return authored && NativeScreenCatalog.INSTANCE.bareChoice(choice) == choice;
    }

    private static final Map<Integer, String> SCREENS = names(false);
    private static final Map<Integer, String> INPUT_NAMES = names(true);

    private static Map<Integer, String> names(boolean input) {
        var result = new HashMap<Integer, String>();
        var catalog = NativeScreenCatalog.INSTANCE;
        for (String name : input ? catalog.inputs() : catalog.screens()) {
            int choice = input ? catalog.inputArtwork(name) : catalog.screenArtwork(name);
            // Artwork id 0 is skipped. When several names share an id, the first one iterated
            // keeps it.
            if (choice != 0)
                result.putIfAbsent(choice, name);
        }
        return Map.copyOf(result);
    }

    /** Catalog name for the stored form of a choice, or null if there is none. */
    public static String nativeId(int choice, boolean input) {
        // The choice is converted to its stored form before lookup.
        return (input ? INPUT_NAMES : SCREENS).get(
                ModernFinishCatalog.storedChoice(choice));
    }

    /**
     * The bare-choice test here also covers general finishes, which selectable passes without it,
     * so a general finish counts as split only when it equals its own bare choice.
     */
    public static boolean split(int choice) {
        return (selectable(choice, false) || selectable(choice, true))
                && NativeScreenCatalog.INSTANCE.bareChoice(choice) == choice;
    }

    /** Visible general finishes. */
    public static boolean housing(int choice) {
        // Unlike selectable, ignores the legacy count, the catalog and the bare choice.
        return ModernFinishCatalog.validChoice(choice)
                && ModernFinishCatalog.option(choice).visible()
                && ModernFinishCatalog.option(choice).general();
    }
}
