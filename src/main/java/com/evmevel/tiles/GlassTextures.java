package com.evmevel.tiles;

public final class GlassTextures {
    /**
     * IDS and LABELS are matched by index and must stay the same length; index 0 is the fallback
     * for invalid ids.
     */
    public static final String[] IDS = {
            "clear", "soft_cyan", "soft_dark_grey", "white", "orange", "magenta",
            "light_blue", "yellow", "lime", "pink", "grey", "light_grey", "cyan",
            "purple", "blue", "brown", "green", "red", "black", "gold"};
    public static final String[] LABELS = {
            "Clear", "Soft Cyan", "Soft Dark Grey", "White", "Orange", "Magenta",
            "Light Blue", "Yellow", "Lime", "Pink", "Grey", "Light Grey", "Cyan",
            "Purple", "Blue", "Brown", "Green", "Red", "Black", "Gold"};
    /** Mild, Normal, Strong and Opaque; the last position is the opaque one. */
    public static final int TINT_COUNT = 4;
    /**
     * With four tints this is 3; suffix compares against it, and 2 is the strong tint.
     */
    public static final int OPAQUE = TINT_COUNT - 1;

    public static boolean valid(int id) { return id >= 0 && id < IDS.length; }
    public static int clamp(int id) { return valid(id) ? id : 0; }
    /** Texture suffixes: _opaque and _strong for those tints, _mild for the mild
     * tint of coloured glass; clear glass and the normal tint use the base name. */
    private static String suffix(int id, int tint) { return tint==OPAQUE ? "_opaque" : tint==2 ? "_strong" : (clamp(id)==0?"":tint==0?"_mild":""); }
    /**
     * All paths are built once here, so texture lookups with a valid tint do no string work.
     */
    private static final String[] BASE = new String[IDS.length];
    private static final String[][] TINTED = new String[IDS.length][TINT_COUNT];
    static {
        for(int id=0;id<IDS.length;id++) {
            BASE[id] = "evmevel:blocks/programmable_glass/low/" + IDS[id];
            // For example id 4, tint 2 gives
            // "evmevel:blocks/programmable_glass/low/orange_strong"; id 0, tint 0 gives the
            // bare "clear" path.
            for(int tint=0;tint<TINT_COUNT;tint++) TINTED[id][tint] = BASE[id] + suffix(id,tint);
        }
    }
    /** The size is ignored; every size uses the same base texture. */
    public static String texture(int id, int size) { return BASE[clamp(id)]; }
    /**
     * Turns the resource path into a file path, e.g.
     * "evmevel:blocks/programmable_glass/low/white" becomes
     * "evmevel:textures/blocks/programmable_glass/low/white.png".
     */
    public static String fullTexture(int id, int size) { return texture(id,size).replace(":blocks/", ":textures/blocks/")+".png"; }

    /** Unknown tint values fall back to Normal. */
    public static boolean validTint(int tint) { return tint>=0 && tint<TINT_COUNT; }
    /**
     * Any tint outside 0 to 3 becomes 1.
     */
    public static int clampTint(int tint) { return validTint(tint) ? tint : 1; }
    public static String tintLabel(int tint) {
        return new String[]{"Mild","Normal","Strong","Opaque"}[clampTint(tint)];
    }
    public static String texture(int id, int size, int tint) {
        // An invalid tint is neither 3 nor 2, so it gets no suffix and resolves to the base
        // texture, e.g. tint 7 on orange gives the plain orange path.
        return validTint(tint) ? TINTED[clamp(id)][tint] : texture(id,size)+suffix(id,tint);
    }
    public static String fullTexture(int id, int size, int tint) { return texture(id,size,tint).replace(":blocks/", ":textures/blocks/")+".png"; }
    private GlassTextures() {}
}
