// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.init;

public class Bootstrap {
    private static boolean alreadyRegistered;
    public static boolean func_179869_a() { return alreadyRegistered; }
    /** Registers the vanilla blocks, items, biomes and sounds once. */
    public static void func_151354_b() {
        if (alreadyRegistered) return;
        alreadyRegistered = true;
        // This only loads four classes, while the game's bootstrap also registers potions,
        // entities and more.
        Blocks.field_150350_a.getClass();
        Items.field_190931_a.getClass();
        Biomes.field_76772_c.getClass();
        SoundEvents.field_187750_dc.getClass();
    }
}
