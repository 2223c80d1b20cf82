// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    private final int maxStackSize, maxDamage;
    private final Item craftingRemainder;
    final Map<DataComponentType<?>, Object> defaultComponents;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainder = properties.craftingRemainder;
        // Stack size and durability stay in fields rather than in these defaults, so
        // get(MAX_DAMAGE) or get(MAX_STACK_SIZE) on a fresh stack is null here, while the real
        // class keeps them as MAX_STACK_SIZE, MAX_DAMAGE and DAMAGE components.
        this.defaultComponents = Map.copyOf(properties.components);
    }
    @Override public Item asItem() { return this; }
    public static Item byBlock(Block block) { return block.asItem(); }
    public static int getId(Item item) { return item == null ? 0 : net.minecraft.core.registries.BuiltInRegistries.ITEM.getId(item); }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public int getMaxStackSize(ItemStack stack) { return maxStackSize; }
    public int getMaxDamage(ItemStack stack) { return maxDamage; }
    public boolean canBeDepleted() { return maxDamage > 0; }
    public Item getCraftingRemainingItem() { return craftingRemainder; }
    public boolean hasCraftingRemainingItem() { return craftingRemainder != null; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public String getDescriptionId() { return "item." + String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this)).replace(':', '.'); }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.pass(player.getItemInHand(hand)); }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) { return stack; }
    public int getUseDuration(ItemStack stack, LivingEntity user) { return 0; }
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {}
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {}
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public void onCraftedBy(ItemStack stack, Level level, Player player) {}
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0F; }
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, net.minecraft.core.BlockPos pos, LivingEntity miner) { return false; }
    public boolean canAttackBlock(BlockState state, Level level, net.minecraft.core.BlockPos pos, Player player) { return true; }
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {}
    /**
     * This is always false here, while the real method shows the glint when the stack is
     * enchanted.
     */
    public boolean isFoil(ItemStack stack) { return false; }
    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }
    /**
     * The width is not clamped, so damage above the maximum gives a negative width, while the real
     * result is clamped to 0..13.
     */
    public int getBarWidth(ItemStack stack) { return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage()); }
    public int getBarColor(ItemStack stack) {
        float f = Math.max(0.0F, (stack.getMaxDamage() - (float) stack.getDamageValue()) / stack.getMaxDamage());
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }
    @Override public String toString() {
        try { return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this)); } catch (RuntimeException e) { return getClass().getSimpleName(); }
    }

    public static class Properties {
        int maxStackSize = 64, maxDamage;
        Item craftingRemainder;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        public Properties stacksTo(int n) { maxStackSize = n; return this; }
        public Properties durability(int d) { maxDamage = d; maxStackSize = 1; return this; }
        public Properties defaultDurability(int d) { return maxDamage == 0 ? durability(d) : this; }
        public Properties craftRemainder(Item item) { craftingRemainder = item; return this; }
        /**
         * This call is ignored here, while the real call sets the FIRE_RESISTANT component.
         */
        public Properties fireResistant() { return this; }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
        public int getDurability() { return maxDamage; }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
        default HolderLookup.Provider registries() { return null; }
        default float tickRate() { return 20.0F; }
        static TooltipContext of(Level level) {
            // tickRate() stays at 20 here, while the real context built from a level reports that
            // level's tick rate.
            return level == null ? EMPTY : new TooltipContext() { @Override public HolderLookup.Provider registries() { return level.registryAccess(); } };
        }
        static TooltipContext of(HolderLookup.Provider registries) {
            return new TooltipContext() { @Override public HolderLookup.Provider registries() { return registries; } };
        }
    }
}
