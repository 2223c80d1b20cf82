// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.inventory;

/**
 * Unlike the game's enum, it has no equipment slot index and no lookup by name.
 */
public enum EntityEquipmentSlot {
    MAINHAND(Type.HAND, 0, "mainhand"), OFFHAND(Type.HAND, 1, "offhand"), FEET(Type.ARMOR, 0, "feet"),
    LEGS(Type.ARMOR, 1, "legs"), CHEST(Type.ARMOR, 2, "chest"), HEAD(Type.ARMOR, 3, "head");
    private final Type type; private final int index; private final String name;
    EntityEquipmentSlot(Type type, int index, String name) { this.type = type; this.index = index; this.name = name; }
    public Type func_188453_a() { return type; }
    public int func_188454_b() { return index; }
    public String func_188450_d() { return name; }
    public enum Type { HAND, ARMOR }
}
