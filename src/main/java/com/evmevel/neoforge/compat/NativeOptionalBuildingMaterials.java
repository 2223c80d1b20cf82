/*
 * Decides which block items may be digitized and which block states may be carried, using fixed
 * rules per namespace. canDigitize first rejects a stack whose item is not its block's own item,
 * any door, and any stack with changed components. Three namespaces are then answered by
 * allowlist; everything else goes to the Industrial Renewal rules and then to canCarry. canCarry
 * rejects block entities and fluids, then applies a set, pattern or block-class test for each
 * namespace, and hands "yuushya" to NativeYuushyaBuildings. The door helpers find a door's other
 * half, check that two halves belong together, and test whether the floor below is sturdy.
 */
package com.evmevel.neoforge.compat;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class NativeOptionalBuildingMaterials {
	private static final Set<String> MEKANISM_MATERIALS =
			Set.of(
					"block_osmium", "block_bronze", "block_refined_obsidian", "block_charcoal",
					"block_refined_glowstone", "block_steel", "steel_casing", "block_tin",
					"block_salt", "osmium_ore", "tin_ore", "deepslate_osmium_ore", "deepslate_tin_ore");
	/**
	 * The optional slab_/stairs_/wall_ prefix applies only to the concrete, hempcrete, treated
	 * wood, scaffolding and sheetmetal group. Fences, trapdoors, coke_brick and insulating_glass
	 * must match with no prefix. So "slab_concrete_tile" matches but "slab_coke_brick" does not.
	 */
	private static final Pattern ENGINEERING =
			Pattern.compile("(?:(?:slab_|stairs_|wall_)?(?:concrete(?:_(?:brick|brick_cracked|chiseled|leaded|pillar|reinforced|reinforced_tile|tile))?|hempcrete(?:_brick)?|treated_wood_(?:horizontal|vertical|packaged)|(?:steel|alu)_scaffolding_(?:standard|grate_top|wooden_top)|sheetmetal_(?:aluminum|constantan|copper|electrum|gold|iron|lead|nickel|silver|steel|uranium|colored_[a-z_]+))|(?:steel|alu)_fence(?:_gate)?|(?:steel|treated)_trapdoor|treated_trapdoor_framed|coke_brick|insulating_glass)");
	/**
	 * The first segment cannot contain a slash, so the path must have exactly one slash. For
	 * example, "variant/oak_planks" matches through the _planks ending.
	 */
	private static final Pattern CHISEL =
			Pattern.compile("[a-z0-9_]+/(?:andesite|blackstone|bricks|coal_block|cobblestone|deepslate|diamond_block|diorite|dirt|emerald_block|end_stone|glass|glowstone|gold_block|granite|ice|iron_block|lapis_block|nether_brick|prismarine|purpur|quartz|red_sandstone|redstone_block|sandstone|stone|[a-z_]+_(?:concrete|wool|planks))");
	private static final Set<String> COLORS =
			Set.of(
					"aqua", "black", "blue", "brown", "cyan", "dark_red", "gray", "green", "light_blue",
					"light_gray", "lime", "magenta", "orange", "pink", "purple", "red", "white", "yellow");
	/**
	 * Must stay declared after COLORS. Static fields initialize in order, so moving this line up
	 * would make plasticDesigns loop over a null set and fail.
	 */
	private static final Set<String> PLASTICS = plasticDesigns();
	private static final Set<String> CRYSTAL_QUARTZ =
			Set.of(
					"chiseled_crystal_quartz", "crystal_quartz", "crystal_quartz_bricks",
					"crystal_quartz_pillar", "crystal_quartz_slab", "crystal_quartz_stairs",
					"smooth_crystal_quartz", "smooth_crystal_quartz_slab", "smooth_crystal_quartz_stairs");
	/**
	 * For example, "new_red_hcz_wall_b" matches. "lightblue" and "lightgray" are written without
	 * underscores here, unlike in COLORS.
	 */
	private static final Pattern SCP_MATERIAL =
			Pattern.compile("(?:new_)?(?:black|blue|brown|cyan|gray|green|lightblue|lightgray|lime|magenta|orange|pink|purple|red|white|yellow)_(?:hcz_wall(?:_b)?|tile_floor(?:_b)?|metal_panel|metal_wall_[ab]|reinforced_wall)");
	private static final Set<String> SCP_SIGNS =
			Set.of(
					"airlock_sign", "bio_hazard_sign", "big_scp_logo", "big_scp_logo_2",
					"biological_containment_sign", "auxiliary_containment_sign",
					"alpha_warhead_control_sign", "alert_supervisor_poster", "ask_yourself_poster");
	private static final Set<String> FRAMED_TEMPLATES =
			Set.of(
					"framed_cube", "framed_slab", "framed_stairs", "framed_panel",
					"framed_slope", "framed_trapdoor", "framed_iron_trapdoor");

	private NativeOptionalBuildingMaterials() {}

	public static boolean canDigitize(BlockState state, BlockItem item, ItemStack stack) {
		var block = item.getBlock();
		// Rejects an item that places this block but is not the block's own item. It also rejects
		// all doors and any stack carrying component changes.
		if (block.asItem() != item || block instanceof DoorBlock || !stack.getComponentsPatch().isEmpty()) {
			return false;
		}
		var id = BuiltInRegistries.BLOCK.getKey(block);
		// These three namespaces return early, so their blocks never reach canCarry. The state's
		// block entity and fluid are not checked for them.
		if (id.getNamespace().equals("mekanismgenerators")) {
			return id.getPath().equals("reactor_glass");
		}
		if (id.getNamespace().equals("carpentersblocks")) {
			return id.getPath().equals("carpenters_block") || id.getPath().equals("carpenters_hatch");
		}
		if (id.getNamespace().equals("framedblocks")) {
			return FRAMED_TEMPLATES.contains(id.getPath());
		}
		// The id comes from the item's block, while the rules also read the passed state.
		return NativeIndustrialRenewal.carries(state, id) || canCarry(state, id);
	}

	public static boolean canCarry(BlockState state, ResourceLocation id) {
		// Checked before the namespace switch, so a block entity or fluid rules out every
		// namespace. Unlisted namespaces return false.
		if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) {
			return false;
		}
		var block = state.getBlock();
		var path = id.getPath();
		return switch (id.getNamespace()) {
			case "mcwdoors" -> isDoor(state, id);
			case "mcwtrpdoors" -> block instanceof TrapDoorBlock;
			case "material_decorations" ->
					isDoor(state, id)
							|| block instanceof TrapDoorBlock
							|| block instanceof SlabBlock
							|| block instanceof StairBlock
							|| block instanceof WallBlock
							|| block instanceof FenceBlock
							|| block instanceof FenceGateBlock;
			case "mekanism" -> MEKANISM_MATERIALS.contains(path);
			case "mekanismadditions" -> PLASTICS.contains(path);
			case "securitycraft" -> CRYSTAL_QUARTZ.contains(path);
			case "scpfr" ->
					SCP_MATERIAL.matcher(path).matches()
							|| SCP_SIGNS.contains(path)
							|| block instanceof SlabBlock && path.endsWith("_slab")
							|| block instanceof StairBlock && path.endsWith("_stairs");
			case "immersiveengineering" -> ENGINEERING.matcher(path).matches();
			// Only states with no properties at all qualify.
			case "chisel" -> state.getProperties().isEmpty() && CHISEL.matcher(path).matches();
			case "yuushya" -> NativeYuushyaBuildings.carries(state, id);
			default -> false;
		};
	}

	public static boolean isDoor(BlockState state) {
		return isDoor(state, BuiltInRegistries.BLOCK.getKey(state.getBlock()));
	}

	/**
	 * mcwdoors accepts only the exact DoorBlock class, not subclasses. material_decorations
	 * accepts any door that passes the first check.
	 */
	private static boolean isDoor(BlockState state, ResourceLocation id) {
		if (!(state.getBlock() instanceof DoorBlock) || state.hasBlockEntity() || !state.getFluidState().isEmpty()) {
			return false;
		}
		return switch (id.getNamespace()) {
			case "mcwdoors" -> state.getBlock().getClass() == DoorBlock.class;
			case "material_decorations" -> true;
			case "yuushya" -> NativeYuushyaBuildings.isDoor(state);
			default -> false;
		};
	}

	public static BlockPos doorMate(BlockPos position, BlockState lower) {
		// The parameter may hold either half. A lower half pairs with the block above, an upper
		// half with the block below. The state must have HALF, or getValue throws.
		return lower.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? position.above() : position.below();
	}

	public static boolean matchingDoorHalf(BlockState first, BlockState second) {
		var firstHalf = first.getValue(DoorBlock.HALF);
		// Block states are shared per combination of values, so == holds only when the two states
		// share the block and every other property. A lower half facing north with a left hinge
		// matches only the upper half with the same facing, hinge, open and powered values.
		return first.setValue(
						DoorBlock.HALF,
						firstHalf == DoubleBlockHalf.LOWER ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER)
				== second;
	}

	public static boolean sturdyDoorFloor(BlockPos position, BlockState floor) {
		// Sturdiness is judged against an empty block getter, so only the floor state's own shape
		// counts and neighbours are ignored.
		return floor.isFaceSturdy(EmptyBlockGetter.INSTANCE, position, Direction.UP);
	}

	private static Set<String> plasticDesigns() {
		// 18 colors times 6 suffixes gives 108 names, returned as an unmodifiable copy.
		var result = new HashSet<String>();
		for (String color : COLORS) {
			for (String kind :
					Set.of("_plastic", "_slick_plastic", "_plastic_glow", "_reinforced_plastic", "_plastic_road", "_plastic_fence")) {
				result.add(color + kind);
			}
		}
		return Set.copyOf(result);
	}
}
