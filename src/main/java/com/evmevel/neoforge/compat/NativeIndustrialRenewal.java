/*
 * Decides which blocks from the "industrialrenewal" namespace qualify: their path must be in a
 * fixed list, and the state must have no block entity and no fluid. It also rotates those states
 * one property at a time. rotate applies the built-in state rotation first, and for qualifying
 * blocks rotateProperty then overwrites it property by property. Each new value is computed from
 * the unrotated source state, so nothing is turned twice. rotateProperty handles three kinds of
 * property: Direction values, string "facing" values with an optional "down_" prefix, and boolean
 * properties named after a horizontal side.
 */
package com.evmevel.neoforge.compat;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

public final class NativeIndustrialRenewal {
	/**
	 * Matched against the id path only. The namespace is checked separately in carries.
	 */
	private static final Set<String> PARTS =
			Set.of(
					"block_steel", "block_chimney", "concrete", "industrial_floor", "window",
					"block_hazard", "aisle_hazard", "caution_hazard", "defective_hazard",
					"fire_hazard", "radiation_hazard", "safety_hazard", "sign_c", "sign_hv", "sign_ra",
					"catwalk", "catwalk_steel", "catwalk_gate", "catwalk_hatch", "catwalk_ladder",
					"catwalk_ladder_steel", "catwalk_stair", "catwalk_stair_steel", "catwalk_pillar",
					"catwalk_steel_pillar", "catwalk_column", "catwalk_column_steel", "handrail",
					"handrail_steel", "scaffold", "platform", "brace", "brace_steel", "frame", "roof",
					"light", "fluorescent", "fire_extinguisher");

	private NativeIndustrialRenewal() {}

	/**
	 * All four conditions must hold. A listed path in any other namespace, or a state holding a
	 * block entity or fluid, returns false.
	 */
	public static boolean carries(BlockState state, ResourceLocation id) {
		return id.getNamespace().equals("industrialrenewal")
				&& PARTS.contains(id.getPath())
				&& !state.hasBlockEntity()
				&& state.getFluidState().isEmpty();
	}

	public static BlockState rotate(BlockState state, Rotation rotation) {
		// NONE returns the very same state and skips the registry lookup.
		if (rotation == Rotation.NONE) {
			return state;
		}
		var result = state.rotate(rotation);
		var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		// Blocks that do not qualify keep only the built-in rotation.
		if (!carries(state, id)) {
			return result;
		}
		for (Property<?> property : state.getProperties()) {
			// The value is read from the original state but written into result. A property that
			// state.rotate already turned is replaced, not rotated again.
			result = rotateProperty(state, result, property, rotation);
		}
		return result;
	}

	private static <T extends Comparable<T>> BlockState rotateProperty(
			BlockState source, BlockState result, Property<T> property, Rotation rotation) {
		T value = source.getValue(property);
		// For example, north under CLOCKWISE_90 becomes east and is set by its serialized name.
		if (value instanceof Direction direction) {
			return setNamed(result, property, rotation.rotate(direction).getSerializedName());
		}
		// Covers "facing" properties whose values are not Direction. For example, "down_north"
		// under CLOCKWISE_90 becomes "down_east". If the stripped name is not a direction, control
		// falls through to the side check.
		if (property.getName().equals("facing")) {
			// Sloped parts use facing values like "down_north"; keep the prefix and rotate the direction.
			var name = property.getName(value);
			var prefix = name.startsWith("down_") ? "down_" : "";
			var facing = Direction.byName(prefix.isEmpty() ? name : name.substring(5));
			if (facing != null) {
				return setNamed(result, property, prefix + rotation.rotate(facing).getSerializedName());
			}
		}
		// Boolean properties named after a horizontal side move to the rotated side.
		var direction = Direction.byName(property.getName());
		// With CLOCKWISE_90, a true "north" is written to "east". Each of the four sides writes
		// its own moved value, so the whole ring shifts. "up" and "down" are not horizontal and
		// are left as they are. A block without the rotated side throws.
		if (value instanceof Boolean enabled && direction != null && direction.getAxis().isHorizontal()) {
			var target = source.getBlock().getStateDefinition().getProperty(rotation.rotate(direction).getSerializedName());
			if (target instanceof BooleanProperty booleans) {
				return result.setValue(booleans, enabled);
			}
			throw new IllegalArgumentException("Missing Industrial Renewal side");
		}
		return result;
	}

	private static <T extends Comparable<T>> BlockState setNamed(
			BlockState result, Property<T> property, String name) {
		// The name must be a value the property accepts; otherwise this throws an
		// IllegalArgumentException naming the property.
		return result.setValue(property, property.getValue(name).orElseThrow(() -> new IllegalArgumentException("Unknown Industrial Renewal " + property.getName())));
	}
}
