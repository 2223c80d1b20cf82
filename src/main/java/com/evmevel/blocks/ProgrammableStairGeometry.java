/*
 * Gives stair blocks custom boxes, solid-face checks, point transforms and face remapping by
 * feeding Minecraft block state into the generic StairGeometry code. POINTS and BOXES adapt Vec3d
 * and AxisAlignedBB to that code. Built geometry is cached in a lock-free array keyed by pose,
 * shape and tread size, and each entry works out its face solidity lazily. Settings pack the tread
 * step in the low five bits and a roll above them.
 */
package com.evmevel.blocks;

import com.evmevel.persistence.StairState;
import com.evmevel.render.StairGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;

public final class ProgrammableStairGeometry {
	private ProgrammableStairGeometry(){}

	/**
	 * Lets StairGeometry create and read points as Vec3d.
	 */
	public static final StairGeometry.Points<Vec3d> POINTS = new StairGeometry.Points<Vec3d>() {
		public Vec3d create(double x, double y, double z) { return new Vec3d(x, y, z); }
		public double x(Vec3d point) { return point.field_72450_a; }
		public double y(Vec3d point) { return point.field_72448_b; }
		public double z(Vec3d point) { return point.field_72449_c; }
	};
	/**
	 * Lets StairGeometry create and read boxes as AxisAlignedBB.
	 */
	private static final StairGeometry.Boxes<AxisAlignedBB> BOXES = new StairGeometry.Boxes<AxisAlignedBB>() {
		public AxisAlignedBB create(double x0, double y0, double z0, double x1, double y1, double z1) {
			return new AxisAlignedBB(x0, y0, z0, x1, y1, z1);
		}
		public double minX(AxisAlignedBB box) { return box.field_72340_a; }
		public double minY(AxisAlignedBB box) { return box.field_72338_b; }
		public double minZ(AxisAlignedBB box) { return box.field_72339_c; }
		public double maxX(AxisAlignedBB box) { return box.field_72336_d; }
		public double maxY(AxisAlignedBB box) { return box.field_72337_e; }
		public double maxZ(AxisAlignedBB box) { return box.field_72334_f; }
	};

	private static final StairGeometry.Shape[] SHAPES = StairGeometry.Shape.values();
	// 24 poses * 5 shapes * 5 tread sizes
	private static final AtomicReferenceArray<Geometry> GEOMETRY =
			new AtomicReferenceArray<Geometry>(600);
	/**
	 * Face remapping is precomputed for the 24 poses, covering each horizontal facing, each half
	 * and rolls 0–2.
	 */
	private static final EnumFacing[][] UNROLLED = unrolledFaces();

	private static final class Geometry {
		final List<AxisAlignedBB> boxes;
		/**
		 * The low six bits hold each face's solid result, and bits 6–11 mark which faces have been
		 * worked out.
		 */
		private volatile int solid;

		Geometry(List<AxisAlignedBB> boxes) {
			// Copies the boxes into an array-backed read-only list, so later changes to the
			// caller's list cannot alter the cached geometry.
			this.boxes = Collections.unmodifiableList(Arrays.asList(
					boxes.toArray(new AxisAlignedBB[0])));
		}

		boolean solidFace(EnumFacing face) {
			int bit = 1 << face.func_176745_a();
			int snapshot = solid;
			// Reads one volatile snapshot; for UP (index 1) the flag is bit 128 and the value is
			// bit 2.
			if ((snapshot & bit << 6) != 0) return (snapshot & bit) != 0;
			boolean value = StairGeometry.solidFace(this.boxes, face.func_176745_a(), BOXES);
			// The OR runs under the lock so that two threads storing different faces do not
			// overwrite each other's bits.
			synchronized (this) {
				this.solid |= (bit << 6) | (value ? bit : 0);
			}
			return value;
		}
	}

	private static Geometry geometry(IBlockState state, int settings) {
		int step = settings & 0x1f;
		int roll = settings >> 5;
		// Returns null for invalid settings, so callers build the boxes without caching them.
		if (!StairState.valid(step, roll)) return null;
		// Example: the default settings 8 give step 8 and roll 0; a north-facing (index 2) bottom
		// straight stair has pose 12, so the key is (12*5+0)*5+3 = 303.
		int key = (pose(state, roll) * 5 + ((BlockStairs.EnumShape) state.func_177229_b(
				BlockStairs.field_176310_M)).ordinal()) * 5 + Integer.numberOfTrailingZeros(step);
		Geometry cached = GEOMETRY.get(key);
		if (cached != null) return cached;
		Geometry built = new Geometry(buildBoxes(state, settings));
		// If another thread stores a result first, its instance is returned, so all callers share
		// one Geometry per key.
		return GEOMETRY.compareAndSet(key, null, built) ? built : GEOMETRY.get(key);
	}

	private static int pose(IBlockState state, int roll) {
		// Horizontal index times 2 plus the top-half flag, times 3, plus roll; this stays within
		// 0–23 only for rolls 0–2.
		return (((EnumFacing) state.func_177229_b(BlockStairs.field_176309_a)).func_176736_b() * 2 +
				(state.func_177229_b(BlockStairs.field_176308_b) == BlockStairs.EnumHalf.TOP ? 1 : 0)) * 3 + roll;
	}

	private static EnumFacing[][] unrolledFaces() {
		EnumFacing[][] faces = new EnumFacing[24][6];
		for (EnumFacing facing : EnumFacing.field_176754_o) {
			for (int half = 0; half < 2; half++) {
				for (int roll = 0; roll < 3; roll++) {
					int pose = (facing.func_176736_b() * 2 + half) * 3 + roll;
					for (EnumFacing side : EnumFacing.values()) {
						faces[pose][side.func_176745_a()] =
								EnumFacing.func_82600_a(StairGeometry.unrolledFace(facing.func_176745_a(),
										half != 0, roll, side.func_176745_a(), POINTS));
					}
				}
			}
		}
		return faces;
	}

	/**
	 * Converts by ordinal, so the two enums must declare their shapes in the same order.
	 */
	public static StairGeometry.Shape shape(BlockStairs.EnumShape shape) { return SHAPES[shape.ordinal()]; }

	public static int settings(IBlockAccess world, BlockPos pos) {
		TileEntity tile = world.func_175625_s(pos);
		// Positions without the selector tile fall back to settings 8, meaning step 8 and roll 0.
		return tile instanceof TileEntityAnimatedScreenSelector
				? ((TileEntityAnimatedScreenSelector) tile).stairGeometry()
				: 8;
	}
	public static Vec3d transform(Vec3d point, IBlockState state, int roll) {
		return StairGeometry.transform(point.field_72450_a, point.field_72448_b, point.field_72449_c,
				((EnumFacing) state.func_177229_b(BlockStairs.field_176309_a)).func_176745_a(),
				state.func_177229_b(BlockStairs.field_176308_b) == BlockStairs.EnumHalf.TOP, roll, POINTS);
	}

	public static EnumFacing unrolledFace(IBlockState state, int roll, EnumFacing face) {
		// Roll 0 leaves faces unchanged, rolls 1–2 use the table, and any other roll is computed
		// on each call.
		return roll == 0 ? face : roll > 0 && roll <= 2
				? UNROLLED[pose(state, roll)][face.func_176745_a()]
				: EnumFacing.func_82600_a(StairGeometry.unrolledFace(((EnumFacing) state.func_177229_b(
						BlockStairs.field_176309_a)).func_176745_a(), state.func_177229_b(
						BlockStairs.field_176308_b) == BlockStairs.EnumHalf.TOP, roll, face.func_176745_a(), POINTS));
	}

	public static double height(int x, int z, int step, BlockStairs.EnumShape shape) {
		return StairGeometry.height(x, z, step, shape(shape));
	}

	private static List<AxisAlignedBB> buildBoxes(IBlockState state, int settings) {
		return StairGeometry.boxes(((EnumFacing) state.func_177229_b(BlockStairs.field_176309_a)).func_176745_a(),
				state.func_177229_b(BlockStairs.field_176308_b) == BlockStairs.EnumHalf.TOP,
				shape((BlockStairs.EnumShape) state.func_177229_b(BlockStairs.field_176310_M)),
				settings, POINTS, BOXES);
	}

	public static List<AxisAlignedBB> boxes(IBlockState state, int settings) {
		Geometry cached = geometry(state, settings);
		// Invalid settings get a freshly built list on every call.
		return cached == null ? buildBoxes(state, settings) : cached.boxes;
	}

	public static boolean solidFace(IBlockState state, int settings, EnumFacing face) {
		Geometry cached = geometry(state, settings);
		// Invalid settings are tested against freshly built boxes, without caching.
		return cached == null ? StairGeometry.solidFace(buildBoxes(state, settings), face.func_176745_a(), BOXES)
				: cached.solidFace(face);
	}
}
