/*
 * Builds and checks the shape of a builder's frame. It reads and writes the stored frame width,
 * turns a design into a CoreLayout, and tests whether an offset relative to the controller lies
 * inside the frame or on a frame cell. discover searches the world for a finished frame around a
 * builder. It tries each allowed width, then four facings starting from the builder's own, then
 * the four bottom corners the controller could occupy, and returns the first layout whose every
 * cell matches. savedLayout rebuilds the same layout from tag data and rejects any corner that is
 * not canonical.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.drives.MaxwellEngine;
import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class NativeBuilderFormation {
	public record Layout(Direction facing, int width, int x, int z) {}

	/**
	 * An absent key falls back to the design's fixed width. A present key is accepted only for the
	 * longburn_drive design and only as an int tag. The depth result is discarded here, so that
	 * call can only affect this method by throwing.
	 */
	public static int width(NativeBuilderDesigns.Design design, CompoundTag data) {
		if (!data.contains("MaxwellWidth")) return design.width();
		if (!design.id().equals("longburn_drive") || !data.contains("MaxwellWidth", Tag.TAG_INT)) {
			throw new IllegalArgumentException("Unexpected Maxwell frame width");
		}
		int width = data.getInt("MaxwellWidth");
		MaxwellEngine.depth(width);
		return width;
	}
	// A width of 3 is left implicit and not stored.
	static void writeWidth(CompoundTag data, int width) {
		// Removing the key first keeps a stale width from surviving when the new width is 3.
		data.remove("MaxwellWidth");
		if (width != 3) data.putInt("MaxwellWidth", width);
	}
	/**
	 * For longburn_drive the width also serves as the height, and the depth comes from
	 * MaxwellEngine. Every other design ignores the width argument and uses its own fixed
	 * dimensions.
	 */
	public static CoreLayout layout(NativeBuilderDesigns.Design design, int width, int side, int x, int z) {
		return design.id().equals("longburn_drive")
			? new CoreLayout(width, width, MaxwellEngine.depth(width), side, x, z)
			: new CoreLayout(design.width(), design.height(), design.depth(), side, x, z);
	}
	public static CoreLayout savedLayout(NativeBuilderDesigns.Design design, Direction facing, CompoundTag data) {
		// A missing ConstructorCoreX or ConstructorCoreZ reads as 0 through getInt, which puts the
		// core at corner 0.
		CoreLayout shape = layout(design, width(design, data), facing.get3DDataValue(),
			data.getInt("ConstructorCoreX"), data.getInt("ConstructorCoreZ"));
		if (!shape.canonicalCorner()) throw new IllegalArgumentException("Unknown builder frame corner");
		return shape;
	}
	static boolean contains(CoreLayout shape, BlockPos offset) {
		// Adding the pivot moves the controller-relative offset into the rotated box's 0-based
		// range. For example, with pivotX 2, an offset x of -2 maps to column 0 and is inside.
		int x = offset.getX() + shape.pivotX(), z = offset.getZ() + shape.pivotZ();
		return x >= 0 && x < shape.extentX() && z >= 0 && z < shape.extentZ()
			&& offset.getY() >= 0 && offset.getY() < shape.height;
	}
	static boolean frameAt(CoreLayout shape, BlockPos offset) {
		int x = offset.getX() + shape.pivotX(), z = offset.getZ() + shape.pivotZ();
		int y = offset.getY();
		// Undoes the rotation so shape.frame is asked in unrotated design coordinates. For
		// example, with turns 2 and width 3, rotated x 0 maps to design x 2.
		return switch (shape.turns) {
			case 1 -> shape.frame(z, y, shape.depth - 1 - x);
			case 2 -> shape.frame(shape.width - 1 - x, y, shape.depth - 1 - z);
			case 3 -> shape.frame(shape.width - 1 - z, y, x);
			default -> shape.frame(x, y, z);
		};
	}

	public static boolean loaded(Level level, BlockPos position) {
		return level != null && !level.isOutsideBuildHeight(position)
			&& level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null;
	}
	public static Block matter() { return NativeConstructorFrame.block(); }
	public static Layout discover(NativeBuilderEntity builder) {
		NativeBuilderDesigns.Design design = builder.design();
		// Maxwell builders try every width MaxwellEngine allows, and other builders try only their
		// design width.
		int[] widths = builder.maxwell() ? MaxwellEngine.widths() : new int[] { design.width() };
		for (int span : widths) {
			int depth = builder.maxwell() ? MaxwellEngine.depth(span) : design.depth();
			for (int turn = 0; turn < 4; turn++) {
				Direction side = Direction.from2DDataValue((builder.facing().get2DDataValue() + turn) % 4);
				// The controller may sit at any bottom corner. For span 3 and depth 5 the
				// candidates are x 0 or 2 and z 0 or 4.
				for (int x : new int[] { 0, span - 1 }) for (int z : new int[] { 0, depth - 1 }) {
					CoreLayout shape = layout(design, span, side.get3DDataValue(), x, z);
					if (matches(builder, shape)) return new Layout(side, span, x, z);
				}
			}
		}
		throw new IllegalArgumentException("Complete the Programmable Block frame and leave its interior empty");
	}
	private static boolean matches(NativeBuilderEntity builder, CoreLayout shape) {
		Level level = builder.getLevel();
		BlockPos origin = builder.getBlockPos();
		for (int x = 0; x < shape.width; x++)
			for (int y = 0; y < shape.height; y++)
				for (int z = 0; z < shape.depth; z++) {
					BlockPos position = origin.offset(shape.x(x, z), y, shape.z(x, z));
					// The controller's own cell is skipped because the builder block occupies it.
					if (position.equals(origin)) continue;
					// Each other cell must be in a loaded chunk and must satisfy
					// NativeConstructorFrame.fits for the frame flag of that design cell. One
					// failure rejects the whole layout.
					if (!loaded(level, position) || !NativeConstructorFrame.fits(level, position,
						shape.frame(x, y, z))) return false;
				}
		return true;
	}
	private NativeBuilderFormation() {}
}
