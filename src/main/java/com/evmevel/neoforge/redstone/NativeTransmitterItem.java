/*
 * Defines a single-stack transmitter item whose tier and channels live in the stack's custom data.
 * tier validates the stored tier, and range, channels, valid and the display methods all derive
 * from it, so an unreadable tier makes the stack invalid. variant builds a stack for a tier and
 * configure writes its channels. Using the item on a block is routed into use, which opens the
 * channel menu when sneaking and otherwise toggles linked controls.
 */
package com.evmevel.neoforge.redstone;

import com.evmevel.redstone.ChannelList;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Handheld transmitter with four ranges. Range zero means the entire dimension. */
public final class NativeTransmitterItem extends Item {
	public static final String TIER = "TransmitterTier";
	public static final String CHANNELS = "RedstoneChannels";
	/**
	 * Indexed by tier; the zero for tier 3 means the whole dimension, not zero blocks.
	 */
	public static final int[] RANGES = {16, 64, 256, 0};
	private static final String[] NAMES = {"Short", "Medium", "Long", "Infinite"};

	public NativeTransmitterItem() {
		super(new Properties().stacksTo(1));
	}

	/**
	 * copyTag returns a copy, so edits only take effect once stored back with stack.set.
	 */
	private static CompoundTag tag(ItemStack stack) {
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
	}

	public static int tier(ItemStack stack) {
		if (stack.isEmpty() || !(stack.getItem() instanceof NativeTransmitterItem)) return -1;
		CompoundTag tag = tag(stack);
		int tier = tag.getInt(TIER);
		// A missing tier reads as 0, the Short tier; a present tier must be an int from 0 to 3, so
		// a string or the value 7 yields -1.
		return !tag.contains(TIER) || tag.contains(TIER, Tag.TAG_INT) && tier >= 0 && tier < 4
			? tier
			: -1;
	}

	public static boolean valid(ItemStack stack) {
		return tier(stack) >= 0;
	}

	public static int range(ItemStack stack) {
		int tier = tier(stack);
		// Returns -1 for an invalid stack; for example, tier 2 gives 256.
		return tier < 0 ? -1 : RANGES[tier];
	}

	public static ChannelList channels(ItemStack stack) {
		if (!valid(stack)) return ChannelList.EMPTY;
		try {
			return ChannelList.of(tag(stack).getIntArray(CHANNELS));
		} catch (IllegalArgumentException invalid) {
			return ChannelList.EMPTY;
		}
	}

	public static ItemStack variant(Item item, int tier) {
		if (tier < 0 || tier > 3) throw new IllegalArgumentException("Invalid tier");
		ItemStack stack = new ItemStack(item);
		CompoundTag tag = new CompoundTag();
		tag.putInt(TIER, tier);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		// Model data mirrors the tier so each tier can show its own model.
		stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(tier));
		return stack;
	}

	/**
	 * Throws on invalid stacks; other custom data keys, such as the tier, are kept.
	 */
	public static void configure(ItemStack stack, ChannelList channels) {
		if (!valid(stack)) throw new IllegalArgumentException("Invalid transmitter");
		CompoundTag tag = tag(stack);
		tag.putIntArray(CHANNELS, channels.toArray());
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}

	@Override
	public Component getName(ItemStack stack) {
		int tier = tier(stack);
		ChannelList channels = channels(stack);
		// An invalid stack is named as the Short tier, and channels are appended only when
		// non-empty.
		return Component.literal(NAMES[tier < 0 ? 0 : tier] + " Redstone Transmitter" + (channels.isEmpty() ? "" : " [" + channels + "]"));
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flags) {
		int range = range(stack);
		lines.add(Component.literal(range == 0 ? "Range: entire dimension" : "Range: " + range + " blocks (sphere)"));
		lines.add(Component.literal("Shift-right-click: select channels"));
		lines.add(Component.literal("Right-click: toggle nearby linked controls"));
	}

	@Override
	public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
		// Clicking a block behaves like using the item in the air.
		return useOn(context);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Player player = context.getPlayer();
		if (player != null) use(context.getLevel(), player, context.getHand());
		return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Only the server acts, and only for a valid transmitter.
		if (player instanceof ServerPlayer server && valid(stack)) {
			if (player.isShiftKeyDown()) {
				// The hand is written to the open-menu buffer so the client can build the same
				// TransmitterMenu.
				server.openMenu(
					new SimpleMenuProvider((id, inventory, owner) -> new TransmitterMenu(id, inventory, hand),
						Component.literal("Transmitter Channels")),
					(Consumer<RegistryFriendlyByteBuf>) buffer -> buffer.writeEnum(hand)
				);
			} else NativeRedstoneChannels.manualToggle(server, stack);
		}
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
	}
}
