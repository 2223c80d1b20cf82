/*
 * Decides which blocks from the "yuushya" namespace may be carried. Qualifying blocks are doors of
 * one exact factory class, slabs, stairs, plain Block instances with no properties, and blocks of
 * two decoration classes. For the decoration classes, the path must not be a seat and every
 * property must be on a short allowed list. Classes are matched by runtime name string, and an
 * exact match excludes subclasses.
 */
package com.evmevel.neoforge.compat;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

final class NativeYuushyaBuildings {
	private static final String FACTORY = "com.yuushya.block.YuushyaBlockFactory$";
	private static final Set<String> DECORATION_CLASSES =
			Set.of(FACTORY + "BlockWithClassTypeNormal", FACTORY + "BlockWithClassTypeWaterLogged");
	private static final Set<String> SEATS = Set.of("classroom_chair", "gaming_chair", "monobloc", "toilet");

	private NativeYuushyaBuildings() {}

	static boolean carries(BlockState state, ResourceLocation id) {
		var block = state.getBlock();
		// Doors, slabs and stairs are accepted here without looking at their properties or path.
		if (isDoor(state) || block instanceof SlabBlock || block instanceof StairBlock) {
			return true;
		}
		// Only the exact Block class qualifies. Subclasses fall through to the decoration test.
		if (block.getClass() == Block.class) {
			return state.getProperties().isEmpty();
		}
		return DECORATION_CLASSES.contains(block.getClass().getName())
				&& !SEATS.contains(id.getPath())
				&& state.getProperties().stream().allMatch(NativeYuushyaBuildings::detachedProperty);
	}

	static boolean isDoor(BlockState state) {
		// Both conditions are required: the block must be a DoorBlock and its runtime class name
		// must equal this exact string.
		return state.getBlock() instanceof DoorBlock && state.getBlock().getClass().getName().equals(FACTORY + "3");
	}

	private static boolean detachedProperty(Property<?> property) {
		// Shared property constants are compared by identity. Integer properties pass on name
		// alone, when they are called "form" or "lit".
		return property == BlockStateProperties.FACING
				|| property == BlockStateProperties.HORIZONTAL_FACING
				|| property == BlockStateProperties.AXIS
				|| property == BlockStateProperties.WATERLOGGED
				|| property instanceof IntegerProperty && (property.getName().equals("form") || property.getName().equals("lit"));
	}
}
