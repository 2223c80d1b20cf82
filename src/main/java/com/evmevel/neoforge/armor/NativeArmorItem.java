/*
 * Armor item for one equipment slot whose appearance lives in the stack's custom data under three
 * keys: a texture choice, an inventory-sample choice, or a world-sampled sprite name. Each setter
 * writes its own key and removes the competing sample keys. When reading, a sprite sample wins
 * over an inventory sample, which wins over the texture choice, and the slot's default design
 * fills in when nothing is stored. getArmorTexture turns this state into a render texture through
 * NativeArmorMaterials. use opens the configuration menu on a sneaking use by permitted players,
 * and otherwise equips the piece only into an empty slot.
 */
package com.evmevel.neoforge.armor;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** One equipment slot of the Programmable Armor set. */
public final class NativeArmorItem extends ArmorItem {
	private static final String TEXTURE = "ArmorTexture";
	private static final String INVENTORY_SAMPLE = "ArmorInventoryTexture";
	private static final String SAMPLE = "ArmorSampleTexture";

	NativeArmorItem(Type type) {
		// The piece uses diamond armor material stats, and durability comes from the slot type's
		// formula with multiplier 33.
		super(ArmorMaterials.DIAMOND, type,
				new Item.Properties().durability(type.getDurability(33)));
	}

	/** The stored design, or the slot's default when the choice names no design. */
	public static NativeArmorCatalog.Design design(ItemStack stack) {
		NativeArmorItem item = (NativeArmorItem) stack.getItem();
		NativeArmorCatalog.Design design = NativeArmorCatalog.design(
				choice(stack), item.getEquipmentSlot());
		// A choice naming no design for this slot, such as a listed material or an inventory
		// sample, yields the default design, whose worn texture then serves as the fallback.
		return design == null ? item.defaultDesign : design;
	}

	/**
	 * Field initializers run after the super constructor, so getEquipmentSlot already reflects the
	 * type here.
	 */
	private final NativeArmorCatalog.Design defaultDesign = NativeArmorCatalog.defaultDesign(
			getEquipmentSlot());

	public static int choice(ItemStack stack) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA,
				CustomData.EMPTY).getUnsafe();
		// When both keys exist, the inventory sample takes precedence over the texture key.
		if (tag.contains(INVENTORY_SAMPLE, Tag.TAG_INT)) {
			return tag.getInt(INVENTORY_SAMPLE);
		}
		return tag.contains(TEXTURE, Tag.TAG_INT) ? tag.getInt(TEXTURE)
				: ((NativeArmorItem) stack.getItem()).defaultDesign.choice();
	}

	public static String worldSample(ItemStack stack) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA,
				CustomData.EMPTY).getUnsafe();
		if (!tag.contains(SAMPLE, Tag.TAG_STRING)) return null;
		String sprite = tag.getString(SAMPLE);
		// Empty names and names longer than 256 characters are treated as no sample.
		return sprite.isEmpty() || sprite.length() > 256 ? null : sprite;
	}

	static void applyWorldSample(ItemStack stack, String sprite) {
		// The texture key is left in place, so the earlier choice stays stored underneath the
		// sample.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.putString(SAMPLE, sprite);
			tag.remove(INVENTORY_SAMPLE);
		});
	}

	static void synchronizeHeld(ServerPlayer player, InteractionHand hand, ItemStack stack) {
		player.getInventory().setChanged();
		// Index 40 is the off-hand in the player inventory, while the main hand uses the selected
		// hotbar slot.
		int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().selected : 40;
		// Container id -2 addresses the player inventory directly, so the client replaces that
		// slot's stack.
		player.connection.send(new ClientboundContainerSetSlotPacket(-2, 0, slot, stack));
	}

	static boolean hasInventorySample(ItemStack stack) {
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.getUnsafe().contains(INVENTORY_SAMPLE, Tag.TAG_INT);
	}

	static void applyInventorySample(ItemStack stack, int choice) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.putInt(INVENTORY_SAMPLE, choice);
			tag.remove(SAMPLE);
		});
	}

	/** Lights and general materials are the intended visible fallback subset for armor. */
	static boolean listedMaterial(int choice) {
		// Only catalog indices qualify, so custom block choices outside the catalog never count as
		// listed materials.
		if (choice < 0 || choice >= ModernFinishCatalog.ENTRIES.size()) return false;
		ModernFinishCatalog.Entry material = ModernFinishCatalog.option(choice);
		return material.visible() && (material.general()
				|| material.category().equals("Lights")
				|| material.category().startsWith("Lights/"));
	}

	static boolean configure(ItemStack stack, int choice) {
		// The stack changes only if the choice names a design for this slot or is a listed
		// material; clearing both sample keys makes the texture choice the active one.
		if (!(stack.getItem() instanceof NativeArmorItem item)
				|| (NativeArmorCatalog.design(choice, item.getEquipmentSlot()) == null
				&& !listedMaterial(choice))) return false;
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.putInt(TEXTURE, choice);
			tag.remove(INVENTORY_SAMPLE);
			tag.remove(SAMPLE);
		});
		return true;
	}

	@Override
	public ResourceLocation getArmorTexture(ItemStack stack, Entity entity,
			EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
		String sample = worldSample(stack);
		// A world sample overrides every numeric choice when rendering.
		if (sample != null) {
			return NativeArmorMaterials.wornSample(sample, layer.texture(inner), design(stack).worn());
		}
		int choice = choice(stack);
		// A plain design choice renders its design's worn texture directly, because only inventory
		// samples and listed materials are baked.
		if (!hasInventorySample(stack) && !listedMaterial(choice)) return design(stack).worn();
		// The design's worn texture is returned whenever baking fails or the cache is full.
		return NativeArmorMaterials.worn(choice, layer.texture(inner), design(stack).worn());
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Configuration requires sneaking, permission and not being a spectator. Only the server
		// opens the menu, while both sides report success.
		if (player.isShiftKeyDown() && NativeConfigurationAccess.canConfigure(player)
				&& !player.isSpectator()) {
			if (player instanceof ServerPlayer server) {
				server.openMenu(new SimpleMenuProvider((id, inventory, playerIn) -> new NativeArmorMenu(id, inventory, hand),
						stack.getHoverName()), (RegistryFriendlyByteBuf buffer) -> {
							// The menu's extra data is a false flag followed by the hand holding
							// the armor.
							buffer.writeBoolean(false);
							buffer.writeEnum(hand);
						});
			}
			return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
		}
		// Use equips the piece only when the matching slot is empty; otherwise it fails rather
		// than swapping.
		return player.getItemBySlot(getEquipmentSlot()).isEmpty()
				? super.use(level, player, hand) : InteractionResultHolder.fail(stack);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
			TooltipFlag flags) {
		lines.add(Component.translatable("item.evmevel.programmable_armor.hint"));
	}
}
