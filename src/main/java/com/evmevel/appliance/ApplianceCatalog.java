/*
 * Indexes appliance ids, labels and faces through parallel arrays. The index ranges mark the
 * preset (air conditioner) and slab variants, and the face array builds texture paths.
 */
package com.evmevel.appliance;

public final class ApplianceCatalog {
    public static final String[] FACES = {"bottom", "top", "front", "back", "left", "right"};
    public static final String[] IDS = {"indoor_ac_slab_dark_cyan", "indoor_ac_slab_silver", "outdoor_ac_dark_cyan", "outdoor_ac_silver", "printer", "scanner"};
    public static final String[] LABELS = {"Indoor AC (Dark Cyan)", "Indoor AC (Silver)", "Outdoor AC (Dark Cyan)", "Outdoor AC (Silver)", "Printer", "Scanner"};

    /**
     * Ids 0 to 3 are the four air conditioner presets; ids 0 and 1 are the indoor slab units.
     */
    public static boolean preset(int id) { return id >= 0 && id < 4; }
    public static boolean slab(int id) { return id >= 0 && id < 2; }
    /**
     * For example, id 4 with face 2 gives "appliances/printer/front". Out-of-range indexes throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String texture(int id, int face) { return "appliances/" + IDS[id] + "/" + FACES[face]; }

    private ApplianceCatalog() {}
}
