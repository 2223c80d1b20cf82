// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.material;

public final class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];
    /**
     * Only seven of Minecraft's colors exist here; other ids fall back to NONE.
     */
    public static final MapColor NONE = new MapColor(0, 0), STONE = new MapColor(1, 0x707070), METAL = new MapColor(2, 0xA8A8A8), WATER = new MapColor(3, 0x4040FF),
            WOOD = new MapColor(4, 0x8F7040), FIRE = new MapColor(5, 0xFF0000), PLANT = new MapColor(6, 0x007C00);
    public final int id, col;
    private MapColor(int id, int col) { this.id = id; this.col = col; BY_ID[id] = this; }
    public static MapColor byId(int id) { MapColor c = id >= 0 && id < BY_ID.length ? BY_ID[id] : null; return c == null ? NONE : c; }
    public int calculateRGBColor(Brightness b) {
        if (this == NONE) return 0;
        int m = b.modifier;
        int r = (col >> 16 & 255) * m / 255, g = (col >> 8 & 255) * m / 255, bl = (col & 255) * m / 255;
        return 0xFF000000 | bl << 16 | g << 8 | r;
    }
    public static int getColorFromPackedId(int packed) { return byId(packed >> 2).calculateRGBColor(Brightness.byId(packed & 3)); }
    public byte getPackedId(Brightness b) { return (byte) (id << 2 | b.id & 3); }

    public enum Brightness {
        LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135); // plain shade steps
        public final int id, modifier;
        Brightness(int id, int modifier) { this.id = id; this.modifier = modifier; }
        public static Brightness byId(int id) { return values()[id & 3]; }
    }
}
