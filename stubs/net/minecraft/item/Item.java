// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public class Item extends net.minecraftforge.registries.IForgeRegistryEntry.Impl<Item> {
    public static final net.minecraft.util.registry.RegistryNamespaced<ResourceLocation, Item> field_150901_e =
            new net.minecraft.util.registry.RegistryNamespaced<ResourceLocation, Item>() {
                @Override public Item func_82594_a(ResourceLocation key) { return ForgeRegistries.ITEMS.getValue(key); }
                @Override public boolean func_148741_d(ResourceLocation key) { return ForgeRegistries.ITEMS.containsKey(key); }
            };
    static final Map<Block, Item> BLOCK_TO_ITEM = new HashMap<>();
    private static int nextId = 1;
    /**
     * Numeric ids here count up from 1 in construction order; vanilla's func_150891_b and
     * func_150899_d use the registry's ids.
     */
    private final int id = nextId++;
    protected int field_77777_bU = 64;
    private int maxDamage;
    protected boolean field_77787_bX;
    private CreativeTabs tab;
    private String translationKey = "";
    private Item containerItem;
    private final Map<ResourceLocation, IItemPropertyGetter> properties = new HashMap<>();

    public Item() { }

    public static int func_150891_b(Item item) { return item == null ? 0 : item.id; }
    public static Item func_150899_d(int id) {
        for (Item i : ForgeRegistries.ITEMS) if (i.id == id) return i;
        return null;
    }
    public static Item func_150898_a(Block block) {
        Item item = BLOCK_TO_ITEM.get(block);
        return item == null ? net.minecraft.init.Items.field_190931_a : item;
    }
    public static Item func_111206_d(String id) {
        Item item = field_150901_e.func_82594_a(new ResourceLocation(id));
        if (item == null) { try { return func_150899_d(Integer.parseInt(id)); } catch (NumberFormatException e) { return null; } }
        return item;
    }

    public final void func_185043_a(ResourceLocation key, IItemPropertyGetter getter) { properties.put(key, getter); }
    public IItemPropertyGetter func_185045_a(ResourceLocation key) { return properties.get(key); }
    public boolean func_179218_a(ItemStack stack, World world, net.minecraft.block.state.IBlockState state, BlockPos pos, EntityLivingBase entity) { return false; }
    public Item func_77625_d(int size) { field_77777_bU = size; return this; }
    public int func_77639_j() { return field_77777_bU; }
    public int getItemStackLimit(ItemStack stack) { return func_77639_j(); }
    /**
     * Vanilla leaves the subtype flag alone; here a positive maximum clears it.
     */
    public Item func_77656_e(int damage) { maxDamage = damage; if (damage > 0) field_77787_bX = false; return this; }
    public int func_77612_l() { return maxDamage; }
    public int getMaxDamage(ItemStack stack) { return func_77612_l(); }
    public boolean func_77614_k() { return field_77787_bX; }
    public Item func_77627_a(boolean subtypes) { field_77787_bX = subtypes; return this; }
    public int func_77647_b(int damage) { return 0; }
    public Item func_77655_b(String key) { translationKey = key; return this; }
    public String func_77658_a() { return "item." + translationKey; }
    public String func_77667_c(ItemStack stack) { return func_77658_a(); }
    // Translated through the en_us lang files, as the game's language map does.
    public String func_77653_i(ItemStack stack) { return net.minecraft.client.resources.I18n.func_135052_a(func_77667_c(stack) + ".name").trim(); }
    public Item func_77637_a(CreativeTabs tab) { this.tab = tab; return this; }
    public CreativeTabs func_77640_w() { return tab; }
    /**
     * With no tab this returns an empty array; Forge returns one element holding null.
     */
    public CreativeTabs[] getCreativeTabs() { return tab == null ? new CreativeTabs[0] : new CreativeTabs[] {tab}; }
    protected boolean func_194125_a(CreativeTabs target) {
        for (CreativeTabs t : getCreativeTabs()) if (t == target) return true;
        return target == CreativeTabs.field_78027_g && func_77640_w() != null;
    }
    public void func_150895_a(CreativeTabs tab, NonNullList<ItemStack> items) { if (func_194125_a(tab)) items.add(new ItemStack(this)); }
    public Item func_77642_a(Item container) { containerItem = container; return this; }
    public boolean hasContainerItem(ItemStack stack) { return containerItem != null; }
    public ItemStack getContainerItem(ItemStack stack) { return containerItem == null ? ItemStack.field_190927_a : new ItemStack(containerItem); }

    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        return new ActionResult<>(EnumActionResult.PASS, player.func_184586_b(hand));
    }
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos, EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        return EnumActionResult.PASS;
    }
    public EnumActionResult onItemUseFirst(EntityPlayer player, World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, EnumHand hand) {
        return EnumActionResult.PASS;
    }
    public ItemStack func_77654_b(ItemStack stack, World world, EntityLivingBase entity) { return stack; }
    public void func_77615_a(ItemStack stack, World world, EntityLivingBase entity, int timeLeft) { }
    public int func_77626_a(ItemStack stack) { return 0; }
    public EnumAction func_77661_b(ItemStack stack) { return EnumAction.NONE; }
    public void onUsingTick(ItemStack stack, EntityLivingBase entity, int count) { }
    public void func_77663_a(ItemStack stack, World world, net.minecraft.entity.Entity entity, int slot, boolean selected) { }
    public void func_77624_a(ItemStack stack, World world, List<String> tooltip, net.minecraft.client.util.ITooltipFlag flag) { }
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return !ItemStack.func_77989_b(oldStack, newStack); }
    public boolean showDurabilityBar(ItemStack stack) { return stack.func_77952_i() > 0 && func_77612_l() > 0; }
    public double getDurabilityForDisplay(ItemStack stack) { return func_77612_l() <= 0 ? 0 : (double) stack.func_77952_i() / func_77612_l(); }
    /**
     * Always green here; Forge shades from green towards red as getDurabilityForDisplay rises.
     */
    public int getRGBDurabilityForDisplay(ItemStack stack) { return 0x00FF00; }
    public net.minecraftforge.common.capabilities.ICapabilityProvider initCapabilities(ItemStack stack, NBTTagCompound nbt) { return null; }
    public net.minecraft.inventory.EntityEquipmentSlot getEquipmentSlot(ItemStack stack) { return null; }
    /**
     * Forge compares against EntityLiving's slot for the stack; here getEquipmentSlot is used,
     * null by default, so only a null slot matches.
     */
    public boolean isValidArmor(ItemStack stack, net.minecraft.inventory.EntityEquipmentSlot slot, net.minecraft.entity.Entity entity) { return getEquipmentSlot(stack) == slot; }
    public boolean canHarvestBlock(net.minecraft.block.state.IBlockState state, ItemStack stack) { return false; }
    public float func_150893_a(ItemStack stack, net.minecraft.block.state.IBlockState state) { return 1.0F; }
    @Override public String toString() { ResourceLocation n = getRegistryName(); return n == null ? getClass().getSimpleName() : n.toString(); }
}
