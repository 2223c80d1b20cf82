/*
 * Item that copies block or armor settings into its own custom data and pastes them back, acting
 * only on the server thread. Sneak-using a block captures a housing or vanilla material snapshot
 * into the clipboard tag. A plain use pastes the mask-filtered selection onto one block or a
 * connected group, bracketed by undo begin and finish. Using it in the air transfers armor
 * appearance when the offhand holds supported armor, and otherwise clears the clipboard while
 * sneaking or opens the options menu.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.NativeOwnsBlockInteraction;
import com.evmevel.neoforge.armor.NativeArmorCopy;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class NativeCopifierItem extends Item implements NativeOwnsBlockInteraction {
    /**
     * Resolved only when the menu is opened; a null type makes that use fail.
     */
    private final Supplier<MenuType<NativeCopifierMenu>> menus;

    public NativeCopifierItem(Properties properties, Supplier<MenuType<NativeCopifierMenu>> menus) {
        super(properties.stacksTo(1)); this.menus = Objects.requireNonNull(menus);
    }

    /**
     * Returns a copy, or an empty tag when the stack has no custom data. Changes reach the item
     * only through `store`.
     */
    public static CompoundTag data(ItemStack stack) {return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();}
    /**
     * A null root removes the component entirely. The inventory is then marked changed and
     * broadcast so the holder's client sees the new data.
     */
    private static void store(ServerPlayer player, ItemStack stack, CompoundTag root) {
        if (root == null) stack.remove(DataComponents.CUSTOM_DATA); else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        player.getInventory().setChanged(); player.inventoryMenu.broadcastChanges();
    }

    @Override public Component getName(ItemStack stack) {
        Component base = super.getName(stack);
        // `getUnsafe` reads the tag without copying; it is only read here. For example,
        // "block.minecraft.stone" is shown as a translation, while an armor hover name is shown
        // literally.
        String source = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe().getString("DuplifierSource");
        if (source.isEmpty()) return base;
        return base.copy().append(" - ").append(source.startsWith("block.") ? Component.translatable(source) : Component.literal(source));
    }

    /**
     * Routing the pre-use hook to `useOn` lets the item handle the click before the clicked
     * block's own interaction.
     */
    @Override public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {return useOn(context);}

    @Override public InteractionResult useOn(UseOnContext context) {
        if (context.getHand() != InteractionHand.MAIN_HAND || context.getPlayer() == null) return InteractionResult.PASS;
        // The client reports success without acting, and the server does the work.
        if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        // The used stack must be the exact main-hand instance, with a count of 1, in the player's
        // current level.
        if (!(context.getPlayer() instanceof ServerPlayer player) || player.isSpectator() || !player.isAlive() || !player.getServer().isSameThread() || context.getLevel() != player.level() || context.getItemInHand().getItem() != this || context.getItemInHand() != player.getMainHandItem() || context.getItemInHand().getCount() != 1) return InteractionResult.FAIL;
        ServerLevel level = player.serverLevel(); BlockPos pos = context.getClickedPos(); ItemStack stack = context.getItemInHand(); CompoundTag root = data(stack);
        if (player.isShiftKeyDown()) {
            CompoundTag captured = NativeCopifierHousingWorld.capture(level, pos, player, context.getClickedFace());
            // Housing capture is tried first, and vanilla material capture only when that yields
            // nothing. The block's description id is recorded as the source shown by `getName`.
            if (captured == null) captured = NativeVanillaMaterialCapture.capture(level, pos, player, context.getClickedFace());
            if (captured == null) return InteractionResult.FAIL;
            store(player, stack, NativeCopifierClipboard.copied(root, captured, level.getBlockState(pos).getBlock().getDescriptionId()));
            return InteractionResult.CONSUME;
        }
        if (!NativeCopifierClipboard.hasCopy(root)) return InteractionResult.FAIL;
        CompoundTag selected = NativeCopifierOptions.selected(NativeCopifierClipboard.settings(root), NativeCopifierOptions.maskWords(root));
        // `finally` guarantees the undo session is closed even if applying throws.
        NativeCopifierUndo.begin(player, level);
        // Connected mode counts as success when at least one block changed.
        try { return (NativeCopifierOptions.connected(root) ? NativeCopifierHousingConnected.apply(level, pos, player, context.getClickedFace(), selected, NativeCopifierOptions.ignoreDirectionality(root), NativeCopifierOptions.respectJoins(root)) > 0 : NativeCopifierHousingWorld.applySingle(level, pos, player, context.getClickedFace(), selected)) ? InteractionResult.CONSUME : InteractionResult.FAIL; }
        finally { NativeCopifierUndo.finish(player); }
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (hand != InteractionHand.MAIN_HAND || player.isSpectator()) return InteractionResultHolder.pass(stack);
        if (player instanceof ServerPlayer server) {
            if (!server.getServer().isSameThread() || !player.isAlive() || level != player.level() || stack.getItem() != this || stack.getCount() != 1) return InteractionResultHolder.fail(stack);
            // Supported offhand armor takes priority over both clearing and opening the menu.
            if (NativeArmorCopy.supports(player.getOffhandItem())) transferArmorAppearance(server, player.getOffhandItem());
            else if (player.isShiftKeyDown()) { store(server, stack, NativeCopifierClipboard.clear(data(stack))); }
            else {
                MenuType<NativeCopifierMenu> type = menus.get(); if (type == null) return InteractionResultHolder.fail(stack);
                server.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new NativeCopifierMenu(type, id, inventory), getName(stack)));
            }
        }
        // On the client this reports success; on the server it consumes the use, even after a menu
        // or clear action.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Also callable from outside `use`, so it repeats every holder check and refuses while any
     * container other than the inventory is open.
     */
    public void transferArmorAppearance(ServerPlayer player, ItemStack armor) {
        ItemStack tool = player.getMainHandItem();
        if (!player.isAlive() || player.isSpectator() || !player.getServer().isSameThread() || player.containerMenu != player.inventoryMenu || tool.getItem() != this || tool.getCount() != 1 || !NativeArmorCopy.supports(armor)) return;
        CompoundTag root = data(tool);
        if (player.isShiftKeyDown()) {
            // Sneaking copies from the armor, and its hover name becomes the clipboard source
            // label.
            CompoundTag copied = NativeArmorCopy.capture(armor);
            if (copied == null) return;
            store(player, tool, NativeCopifierClipboard.copied(root, copied, armor.getHoverName().getString()));
            player.displayClientMessage(Component.translatable("item.evmevel.programmable_armor.copied", armor.getHoverName()), true);
            return;
        }
        CompoundTag selection = NativeCopifierOptions.selected(NativeCopifierClipboard.settings(root), NativeCopifierOptions.maskWords(root));
        // No clipboard check is made first; a false result from `apply` is reported with the
        // no-copy message, and only a successful apply resynchronizes the held armor.
        boolean applied = NativeArmorCopy.apply(armor, selection);
        if (applied) NativeArmorCopy.synchronizeHeld(player, armor);
        player.displayClientMessage(Component.translatable(applied ? "item.evmevel.programmable_armor.applied" : "item.evmevel.programmable_armor.no_copy"), true);
    }
}
