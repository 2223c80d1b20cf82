// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.item;

public enum EnumDyeColor implements net.minecraft.util.IStringSerializable {
    WHITE("white"), ORANGE("orange"), MAGENTA("magenta"), LIGHT_BLUE("light_blue"), YELLOW("yellow"), LIME("lime"), PINK("pink"), GRAY("gray"),
    SILVER("silver"), CYAN("cyan"), PURPLE("purple"), BLUE("blue"), BROWN("brown"), GREEN("green"), RED("red"), BLACK("black");
    private final String name;
    EnumDyeColor(String name) { this.name = name; }
    public int func_176765_a() { return ordinal(); }
    public int func_176767_b() { return 15 - ordinal(); }
    /**
     * Out-of-range input wraps here (17 gives ORANGE); vanilla uses 0, giving WHITE, or BLACK
     * below.
     */
    public static EnumDyeColor func_176764_b(int meta) { return values()[Math.floorMod(meta, 16)]; }
    public static EnumDyeColor func_176766_a(int dye) { return values()[15 - Math.floorMod(dye, 16)]; }
    @Override public String func_176610_l() { return name; }
    @Override public String toString() { return name; }
}
