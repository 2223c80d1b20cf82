// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/** The vanilla items the mod names, and an item for every vanilla block, registered under minecraft: names. */
public class Items {
    public static final Item field_190931_a = reg("air", new Item());
    /**
     * Apart from the buckets, each entry is a bare Item, whereas the game uses subclasses such as
     * ItemPickaxe, ItemSword, ItemBow and ItemFood, so no tool, weapon or food behavior comes with
     * these.
     */
    public static final Item field_151035_b = reg("iron_pickaxe", "pickaxeIron", new Item());
    public static final Item field_151034_e = reg("apple", new Item());
    public static final Item field_151031_f = reg("bow", new Item());
    public static final Item field_151032_g = reg("arrow", new Item());
    public static final Item field_151044_h = reg("coal", new Item());
    public static final Item COAL = field_151044_h;
    public static final Item field_151045_i = reg("diamond", new Item());
    public static final Item DIAMOND = field_151045_i;
    public static final Item field_151042_j = reg("iron_ingot", "ingotIron", new Item());
    public static final Item IRON_INGOT = field_151042_j;
    public static final Item field_151043_k = reg("gold_ingot", "ingotGold", new Item());
    public static final Item GOLD_INGOT = field_151043_k;
    public static final Item field_151038_n = reg("wooden_shovel", "shovelWood", new Item());
    public static final Item field_151039_o = reg("wooden_pickaxe", "pickaxeWood", new Item());
    public static final Item field_151048_u = reg("diamond_sword", "swordDiamond", new Item());
    public static final Item field_151046_w = reg("diamond_pickaxe", "pickaxeDiamond", new Item());
    public static final Item field_151056_x = reg("diamond_axe", "hatchetDiamond", new Item());
    public static final Item field_151055_y = reg("stick", new Item());
    public static final Item field_151159_an = reg("painting", new Item());
    public static final Item field_179570_aq = reg("wooden_door", "doorOak", new Item());
    public static final Item field_151133_ar = reg("bucket", new net.minecraft.item.ItemBucket());
    public static final Item field_151131_as = reg("water_bucket", "bucketWater", new net.minecraft.item.ItemBucket());
    public static final Item field_151129_at = reg("lava_bucket", "bucketLava", new net.minecraft.item.ItemBucket());
    public static final Item field_151137_ax = reg("redstone", new Item());
    public static final Item REDSTONE = field_151137_ax;
    public static final Item field_151121_aF = reg("paper", new Item());
    public static final Item field_151100_aR = reg("dye", "dyePowder", new Item());
    public static final Item field_151098_aY = reg("filled_map", "map", new Item());
    public static final Item field_151065_br = reg("blaze_powder", "blazePowder", new Item());
    public static final Item field_151164_bB = reg("written_book", "writtenBook", new Item());
    public static final Item field_151166_bC = reg("emerald", new Item());
    public static final Item EMERALD = field_151166_bC;
    public static final Item field_151134_bR = reg("enchanted_book", "enchantedBook", new Item());

    static {
        for (Block b : new java.util.ArrayList<>(ForgeRegistries.BLOCKS.getValuesCollection())) {
            if (b == Blocks.field_150350_a || !"minecraft".equals(b.getRegistryName().func_110624_b())) continue;
            if (Item.func_150898_a(b) != field_190931_a) continue;
            ResourceLocation name = b.getRegistryName();
            if (ForgeRegistries.ITEMS.containsKey(name)) continue;
            Item item = new ItemBlock(b);
            item.setRegistryName(name);
            ForgeRegistries.ITEMS.register(item);
        }
    }
    private static Item reg(String name, Item item) { return reg(name, name, item); }
    // key: the item's translation key where the game's differs from its registry name.
    private static Item reg(String name, String key, Item item) {
        item.setRegistryName(new ResourceLocation(name));
        item.func_77655_b(key);
        // When the name is already registered, the new object is returned without being
        // registered, so the field can differ from the registered item; in the game these fields
        // are read from the registry.
        if (!ForgeRegistries.ITEMS.containsKey(item.getRegistryName())) ForgeRegistries.ITEMS.register(item);
        return item;
    }
}
