/*
 * Holds an immutable set of captured block cells carried by a gear arm, along with per-cell
 * collision boxes, a capture phase in [0, 1] and the rigid frame the arm had when the cells were
 * captured. The static frame methods turn the owner's motion pose into a Transform at a phase.
 * transform() then composes that frame with the inverse of the stored reference, so the captured
 * cells follow the arm. boxes() uses that transform to move collision shapes, and endpoint() uses
 * it to snap cells onto the block grid with rotated states and tile data; materialized() records
 * such an endpoint as a new payload. Every edit returns a new payload, and write/read round-trip
 * the data through NBT, where schema 1 carries no reference until migrateLegacy supplies one.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.ProgrammableBlock;
import com.evmevel.neoforge.appliances.NativeApplianceBlock;
import com.evmevel.neoforge.navigation.NativeNavigationTableBlock;
import com.evmevel.neoforge.navigation.NativeNavigationTableEntity;
import com.evmevel.neoforge.navigation.observer.NativeObserverCoreBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverPartBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverRotation;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NativeGearPayload {
	private final List<NativeGearSnapshot.Cell> cells;
	/**
	 * Parallel to cells by index. Each box is in the cell's own block-local coordinates, which
	 * read() bounds to [-1, 2].
	 */
	private final List<List<AABB>> shapes;
	private final double capturePhase;
	private final boolean materialized;
	private final UUID id;
	/**
	 * Null only for schema-1 payloads; reference() and everything built on it fail until
	 * migrateLegacy replaces the payload.
	 */
	private final Transform reference;
	/**
	 * Filled lazily from the first root and registries passed to view(). Later calls with other
	 * arguments get that same cached view.
	 */
	private NativeGearPayloadView cachedView;
	private CompoundTag cachedViewTag;
	/**
	 * Estimated retained size computed in the constructor, never above 2 MiB.
	 */
	private final int bytes;

	/**
	 * Validation runs on the argument lists after the defensive copies are taken. Reference is not
	 * checked here, so a null is allowed for legacy data.
	 */
	NativeGearPayload(
			UUID id,
			List<NativeGearSnapshot.Cell> cells,
			List<List<AABB>> shapes,
			double capturePhase,
			boolean materialized,
			Transform reference
	) {
		this.reference = reference;
		this.id = Objects.requireNonNull(id);
		this.cells = List.copyOf(cells);
		this.shapes = shapes.stream().map(List::copyOf).toList();
		// Between 1 and 8192 cells, one box list per cell, and a finite phase inside [0, 1].
		if (cells.isEmpty() || cells.size() > 8_192 || cells.size() != shapes.size()
				|| !Double.isFinite(capturePhase) || capturePhase < 0 || capturePhase > 1) {
			throw new IllegalArgumentException("Arm payload shape/phase bound");
		}
		// Weight starts at 256 and each cell adds its own byte estimate plus 64 per box. For
		// example, one 100-byte cell with 2 boxes gives 256 + 100 + 128 = 484.
		int weight = 256;
		Set<BlockPos> seen = new HashSet<>();
		for (int i = 0; i < cells.size(); i++) {
			// A repeated cell position, an empty box list or more than 128 boxes all reject the
			// payload.
			if (!seen.add(cells.get(i).pos) || shapes.get(i).isEmpty() || shapes.get(i).size() > 128) {
				throw new IllegalArgumentException("Arm payload cells/shape bound");
			}
			// Math.addExact turns int overflow into an ArithmeticException instead of letting the
			// total wrap below the 2 MiB check.
			weight = Math.addExact(weight, cells.get(i).bytes() + shapes.get(i).size() * 64);
		}
		NativeGearBuilderCapture.validate(cells);
		if (weight > 2 * 1024 * 1024) throw new IllegalArgumentException("Arm payload byte bound");
		this.capturePhase = capturePhase;
		this.materialized = materialized;
		this.bytes = weight;
	}

	public Transform reference() {
		// Schema-1 payloads reach here with a null reference, so transform, withoutCell, withTile
		// and write all throw until migrateLegacy has run.
		return Objects.requireNonNull(reference, "Legacy arm capture frame requires migration");
	}

	NativeGearPayload migrateLegacy(NativeGearEntity owner) {
		// The legacy frame is rebuilt at the stored capture phase, because that is the pose the
		// old cells were captured in.
		return reference != null ? this : new NativeGearPayload(id, cells, shapes, capturePhase, materialized, legacyFrame(owner, capturePhase));
	}

	public NativeGearPayloadView view(BlockPos root, HolderLookup.Provider registries) {
		NativeGearPayloadView result = cachedView;
		if (result == null) cachedView = result = NativeGearPayloadView.from(this, root, registries);
		return result;
	}

	CompoundTag viewTag(BlockPos root, HolderLookup.Provider registries) {
		if (cachedViewTag == null) cachedViewTag = view(root, registries).write();
		// A copy is returned so callers can modify it without changing the cached tag.
		return cachedViewTag.copy();
	}

	public UUID id() {
		return id;
	}

	public int size() {
		return cells.size();
	}

	public int retainedBytes() {
		return bytes;
	}

	public boolean materialized() {
		return materialized;
	}

	public double capturePhase() {
		return capturePhase;
	}

	List<NativeGearSnapshot.Cell> cells() {
		return cells;
	}

	List<AABB> shapes(int cell) {
		return shapes.get(cell);
	}

	/**
	 * Only unmaterialized payloads can be edited. The size check comes before the builder check,
	 * so removing the sole cell returns null (meaning nothing is left) even when that cell is the
	 * builder.
	 */
	NativeGearPayload withoutCell(int selected) {
		if (materialized || selected < 0 || selected >= cells.size()) {
			throw new IllegalArgumentException("Invalid captured payload removal");
		}
		if (cells.size() == 1) return null;
		if (NativeGearBuilderCapture.builder(cells.get(selected).state)) {
			throw new IllegalArgumentException("Return the builder to a native endpoint before mining");
		}
		var remaining = new ArrayList<>(cells);
		var collision = new ArrayList<>(shapes);
		remaining.remove(selected);
		collision.remove(selected);
		return new NativeGearPayload(id, remaining, collision, capturePhase, false, reference());
	}

	/**
	 * Replaces only the tile tag of a cell whose state has a block entity. Position, state and
	 * collision boxes stay as they were.
	 */
	NativeGearPayload withTile(int selected, CompoundTag tile) {
		if (materialized || selected < 0 || selected >= cells.size()
				|| tile == null || !cells.get(selected).state.hasBlockEntity()) {
			throw new IllegalArgumentException("Invalid captured tile update");
		}
		NativeGearSnapshot.Cell before = cells.get(selected);
		var next = new ArrayList<>(cells);
		next.set(selected, new NativeGearSnapshot.Cell(before.pos, before.state, tile));
		return new NativeGearPayload(id, next, shapes, capturePhase, false, reference());
	}

	/**
	 * Starts from the rigid frame of the pose. In ROTATE mode with an assembly, only the
	 * translation is then nudged so that the column's bottom corner, expressed in rest-frame
	 * (phase 1) local coordinates, lands on whole blocks. The active-angle correction is computed
	 * at pose 0 and fades out by smoothstep as phase rises, while the start-angle correction is
	 * computed at pose 1 and fades in. At phase 0.5 both weights are 0.5 * 0.5 * (3 - 1) = 0.5; at
	 * phase 0 only the active-angle snap applies, and at phase 1 only the start-angle snap.
	 */
	public static Transform frame(NativeGearEntity owner, double phase) {
		Transform rigid = frame(owner, owner.pose(phase));
		if (owner.mode() != GearMotion.Mode.ROTATE || owner.assembly() == null) return rigid;
		Transform rest = frame(owner, owner.pose(1));
		BlockPos corner = NativeGearOrientation.vector(owner.mount(), new BlockPos(0, -owner.assembly().columnHeight(), 0));
		Vec3 anchor = rest.inverse().point(corner.getX(), corner.getY(), corner.getZ());
		double dx = 0, dy = 0, dz = 0;
		if (quarter(owner.settings().activeAngle())) {
			Vec3 point = frame(owner, owner.pose(0)).point(anchor.x, anchor.y, anchor.z);
			double fade = 1 - phase, weight = fade * fade * (3 - 2 * fade);
			dx += (Math.rint(point.x) - point.x) * weight;
			dy += (Math.rint(point.y) - point.y) * weight;
			dz += (Math.rint(point.z) - point.z) * weight;
		}
		if (quarter(owner.settings().startAngle())) {
			Vec3 point = rest.point(anchor.x, anchor.y, anchor.z);
			double weight = phase * phase * (3 - 2 * phase);
			dx += (Math.rint(point.x) - point.x) * weight;
			dy += (Math.rint(point.y) - point.y) * weight;
			dz += (Math.rint(point.z) - point.z) * weight;
		}
		return new Transform(rigid.xx, rigid.xy, rigid.xz, rigid.yx, rigid.yy, rigid.yz,
				rigid.zx, rigid.zy, rigid.zz, rigid.tx + dx, rigid.ty + dy, rigid.tz + dz);
	}

	/**
	 * Tests whether the angle is a whole number of quarter turns within 1e-8: 180 gives 2 and
	 * passes, 45 gives 0.5 and fails.
	 */
	private static boolean quarter(double angle) {
		return Math.abs(angle / 90 - Math.rint(angle / 90)) < 1.0E-8;
	}

	/**
	 * Only an extender whose assembly has FootKind NONE gets a separately computed pose; every
	 * other owner uses the normal frame.
	 */
	private static Transform legacyFrame(NativeGearEntity owner, double phase) {
		if (owner.definition().kind != NativeGearDefinition.Kind.EXTENDER
				|| owner.assembly() == null
				|| owner.assembly().kind() != GearTopology.FootKind.NONE) {
			return frame(owner, phase);
		}
		int height = owner.assembly().columnHeight();
		// Worked values for the argument built below: with height 3 and negative activeExtension,
		// extension is -2 and -height - extension is -1. With height 3 otherwise it is -6, and
		// with height 1 and negative activeExtension it is -0.5.
		double extension = owner.settings().activeExtension() < 0
				? (height == 1 ? -0.5D : 1D - height) : height;
		GearMotion.Pose pose = GearMotion.pose(owner.mode(),
				GearMotion.Direction.values()[owner.settings().direction()], height,
				phase, -height - extension, 0, owner.socketOffset(), owner.settings().activeAngle(),
				owner.settings().startAngle(), owner.settings().middleHinge());
		return frame(owner, pose);
	}

	/**
	 * Samples the pose at the foot origin and the three unit points. The differences are the
	 * images of the unit axes, which become the matrix columns after passing through the mount
	 * orientation, so the result is exact only when the pose is affine.
	 */
	private static Transform frame(NativeGearEntity owner, GearMotion.Pose motion) {
		GearMotion.Vec o = motion.transformFootVertex(0, 0, 0);
		GearMotion.Vec a = motion.transformFootVertex(1, 0, 0);
		GearMotion.Vec b = motion.transformFootVertex(0, 1, 0);
		GearMotion.Vec c = motion.transformFootVertex(0, 0, 1);
		Vec3 zero = NativeGearOrientation.point(owner.mount(), o.x, o.y, o.z);
		Vec3 x = NativeGearOrientation.vector(owner.mount(), a.x - o.x, a.y - o.y, a.z - o.z);
		Vec3 y = NativeGearOrientation.vector(owner.mount(), b.x - o.x, b.y - o.y, b.z - o.z);
		Vec3 z = NativeGearOrientation.vector(owner.mount(), c.x - o.x, c.y - o.y, c.z - o.z);
		// Transform stores its matrix row by row, so the first three arguments are the x
		// components of the x, y and z column images.
		return new Transform(x.x, y.x, z.x, x.y, y.y, z.y, x.z, y.z, z.z, zero.x, zero.y, zero.z);
	}

	public Transform transform(NativeGearEntity owner, double phase) {
		return relativeTransform(owner, phase, reference());
	}

	/**
	 * The inverse of the reference takes captured, root-relative coordinates back into foot-local
	 * space, and the frame at the given phase places them again. At the capture pose the result is
	 * the identity, up to rounding.
	 */
	public static Transform relativeTransform(NativeGearEntity owner, double phase, Transform reference) {
		return frame(owner, phase).compose(reference.inverse());
	}

	/**
	 * Materialized payloads have no moving collision. Each box is transformed corner by corner in
	 * root-relative space, and the axis-aligned hull of the eight corners is kept, so a turned box
	 * comes out larger than the original.
	 */
	public List<AABB> boxes(NativeGearEntity owner, double phase) {
		if (materialized) return List.of();
		Transform transform = transform(owner, phase);
		var result = new ArrayList<AABB>();
		BlockPos root = owner.getBlockPos();
		for (int i = 0; i < cells.size(); i++) {
			BlockPos offset = cells.get(i).pos.subtract(root);
			for (AABB box : shapes.get(i)) {
				double lx = Double.POSITIVE_INFINITY, ly = lx, lz = lx;
				double hx = Double.NEGATIVE_INFINITY, hy = hx, hz = hx;
				// The bits of n pick min or max per axis: bit 0 for x, bit 1 for y, bit 2 for z.
				for (int n = 0; n < 8; n++) {
					double x = (n & 1) == 0 ? box.minX : box.maxX;
					double y = (n & 2) == 0 ? box.minY : box.maxY;
					double z = (n & 4) == 0 ? box.minZ : box.maxZ;
					Vec3 p = transform.point(offset.getX() + x, offset.getY() + y, offset.getZ() + z);
					lx = Math.min(lx, p.x);
					ly = Math.min(ly, p.y);
					lz = Math.min(lz, p.z);
					hx = Math.max(hx, p.x);
					hy = Math.max(hy, p.y);
					hz = Math.max(hz, p.z);
				}
				result.add(new AABB(lx + root.getX(), ly + root.getY(), lz + root.getZ(),
						hx + root.getX(), hy + root.getY(), hz + root.getZ()));
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Maps a face normal through the linear part only and insists that the result is exactly a
	 * unit axis. A 45 degree yaw gives about (0.707, 0, 0.707), about 0.586 in squared distance
	 * from the nearest face, so it throws.
	 */
	private static Direction map(Transform transform, Direction face) {
		Vec3 p = transform.vector(face.getStepX(), face.getStepY(), face.getStepZ());
		Direction result = Direction.getNearest(p.x, p.y, p.z);
		Vec3 expected = Vec3.atLowerCornerOf(result.getNormal());
		if (p.distanceToSqr(expected) > 1.0E-12) throw new IllegalArgumentException("Arm endpoint is not grid aligned");
		return result;
	}

	/**
	 * Rewrites facing and axis properties through the transform. Half, type, rotation and shape
	 * properties are refused unless UP and NORTH both map to themselves. A block-entity state
	 * whose properties actually changed is accepted only for the listed blocks, whose tile data is
	 * rotated in endpoint().
	 */
	private static BlockState rotate(BlockState state, Transform transform, boolean tile) {
		BlockState next = state;
		boolean changed = false;
		for (Property<?> property : state.getProperties()) {
			if (property instanceof DirectionProperty directions) {
				Direction before = state.getValue(directions);
				Direction after = map(transform, before);
				// The mapped facing must be a value the property allows; a block limited to
				// horizontal facings, for example, cannot be turned to face UP.
				if (!directions.getPossibleValues().contains(after)) {
					throw new IllegalArgumentException("Attachment facing cannot be materialized at this angle");
				}
				next = next.setValue(directions, after);
				changed |= after != before;
			} else if (property instanceof EnumProperty<?> rawAxis
					&& rawAxis.getValueClass() == Direction.Axis.class) {
				// The unchecked cast is guarded by the value-class test above. Each axis is turned
				// through a representative direction: X through EAST, Y through UP, Z through
				// SOUTH.
				EnumProperty<Direction.Axis> axis = (EnumProperty<Direction.Axis>) rawAxis;
				Direction.Axis before = state.getValue(axis);
				Direction source = before == Direction.Axis.X
						? Direction.EAST
						: before == Direction.Axis.Y
						? Direction.UP : Direction.SOUTH;
				Direction.Axis after = map(transform, source).getAxis();
				next = next.setValue(axis, after);
				changed |= after != before;
			} else if ((property.getName().equals("half") || property.getName().equals("type")
					|| property.getName().equals("rotation") || property.getName().equals("shape"))
					&& (map(transform, Direction.UP) != Direction.UP
					|| map(transform, Direction.NORTH) != Direction.NORTH)) {
				throw new IllegalArgumentException("This shaped attachment needs a supported native endpoint orientation");
			}
		}
		if (tile && changed
				&& !(state.getBlock() instanceof NativeApplianceBlock)
				&& !(state.getBlock() instanceof NativeNavigationTableBlock)
				&& !(state.getBlock() instanceof NativeObserverCoreBlock)
				&& !(state.getBlock() instanceof NativeObserverPartBlock)
				&& !state.is(NativeConstructorFrame.block())) {
			throw new IllegalArgumentException("This attachment tile needs a supported native orientation adapter");
		}
		return next;
	}

	/**
	 * Computes where each cell lands at the given phase. A transform that is not grid-aligned or
	 * that makes two cells overlap throws an exception, while orientations that these particular
	 * blocks cannot take return an empty list. The six-face loop is there only to throw early on a
	 * misaligned transform.
	 */
	List<NativeGearSnapshot.Cell> endpoint(NativeGearEntity owner, double phase) {
		Transform transform = transform(owner, phase);
		for (Direction face : Direction.values()) map(transform, face);
		if (!NativeGearBuilderCapture.nativeOrientation(owner, this, transform)) return List.of();
		var result = new ArrayList<NativeGearSnapshot.Cell>();
		BlockPos root = owner.getBlockPos();
		var seen = new HashSet<BlockPos>();
		for (NativeGearSnapshot.Cell cell : cells) {
			if ((cell.state.getBlock() instanceof NativeNavigationTableBlock
					|| cell.state.getBlock() instanceof NativeApplianceBlock)
					&& map(transform, Direction.UP) != Direction.UP) {
				return List.of();
			}
			if (cell.state.getBlock() instanceof NativeObserverCoreBlock
					&& Math.abs(transform.vector(0, 1, 0).y) < 0.99999999) return List.of();
			if (cell.state.getBlock() instanceof NativeObserverCoreBlock
					|| cell.state.getBlock() instanceof NativeNavigationTableBlock
					|| cell.state.getBlock() instanceof NativeApplianceBlock) {
				for (Property<?> property : cell.state.getProperties()) {
					if (property instanceof DirectionProperty directions
							&& !directions.getPossibleValues().contains(map(transform, cell.state.getValue(directions)))) {
						return List.of();
					}
				}
			}
			BlockPos local = cell.pos.subtract(root);
			Vec3 center = transform.point(local.getX() + .5D, local.getY() + .5D, local.getZ() + .5D);
			// A cell centre must map to within a total of 1e-8 of a block centre. Local (0.5, 0.5,
			// 0.5) mapping to (2.5, 1.5, -0.5) gives the offset (2, 1, -1) from root.
			if (Math.abs(center.x - .5D - Math.rint(center.x - .5D))
					+ Math.abs(center.y - .5D - Math.rint(center.y - .5D))
					+ Math.abs(center.z - .5D - Math.rint(center.z - .5D)) > 1.0E-8) return List.of();
			BlockPos target = root.offset((int) Math.rint(center.x - .5D),
					(int) Math.rint(center.y - .5D), (int) Math.rint(center.z - .5D));
			if (!seen.add(target)) throw new IllegalArgumentException("Arm endpoint overlaps itself");
			NativeGearSnapshot.Cell next = cell.at(target, rotate(cell.state, transform, cell.tile() != null));
			CompoundTag tag = next.tile();
			if (tag != null) {
				// Tile rotation edits the tag taken from the rotated cell in place. The cell is
				// then rebuilt around it with the target position and the original section flag.
				if (cell.state.is(NativeConstructorFrame.block())) {
					NativeConstructorFrame.rotateFaces(tag, cell.state.getValue(ProgrammableBlock.FACING),
							next.state.getValue(ProgrammableBlock.FACING), face -> map(transform, face));
				} else if (cell.state.getBlock() instanceof NativeNavigationTableBlock) {
					NativeNavigationTableEntity.rotateTag(tag, transform);
				} else if (cell.state.getBlock() instanceof NativeObserverCoreBlock
						|| cell.state.getBlock() instanceof NativeObserverPartBlock) {
					NativeObserverRotation.rotateTag(tag, transform, cell.state);
				}
				next = new NativeGearSnapshot.Cell(target, next.state, tag, next.section);
			}
			result.add(next);
		}
		// The same capture-wide validation as in the constructor is repeated on the placed cells.
		NativeGearBuilderCapture.validate(result);
		return List.copyOf(result);
	}

	/**
	 * The endpoint list must come from endpoint() on this payload: its one-per-cell order keeps
	 * the existing shapes aligned, and an empty list fails the constructor. The new reference is
	 * the frame at this phase, so transform() at that phase is the identity.
	 */
	NativeGearPayload materialized(NativeGearEntity owner, double phase, List<NativeGearSnapshot.Cell> endpoint) {
		return new NativeGearPayload(id, endpoint, shapes, phase, true, frame(owner, phase));
	}

	/**
	 * Always writes schema 2 and calls reference(), so a legacy payload must be migrated before it
	 * is saved. Each box is stored as six doubles in the order minX, minY, minZ, maxX, maxY, maxZ.
	 */
	public CompoundTag write() {
		CompoundTag tag = new CompoundTag();
		tag.putInt("Schema", 2);
		tag.put("Reference", reference().write());
		tag.putUUID("Identity", id);
		tag.putDouble("CapturePhase", capturePhase);
		tag.putBoolean("Materialized", materialized);
		ListTag list = new ListTag();
		for (int i = 0; i < cells.size(); i++) {
			CompoundTag cell = cells.get(i).write();
			ListTag boxes = new ListTag();
			for (AABB box : shapes.get(i)) {
				ListTag entry = new ListTag();
				for (double value : new double[] {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ}) {
					entry.add(DoubleTag.valueOf(value));
				}
				boxes.add(entry);
			}
			cell.put("Boxes", boxes);
			list.add(cell);
		}
		tag.put("Cells", list);
		return tag;
	}

	static NativeGearPayload read(HolderLookup.Provider registries, BlockPos root, CompoundTag tag) {
		// The key set must match exactly, with Reference absent only for schema 1. The numeric ids
		// are the NBT type ids for int (3), double (6) and byte (1, used for booleans). A missing
		// Schema reads as 0, selects the schema-2 key set, and is then rejected by the Schema
		// checks.
		if (tag.sizeInBytes() > 2 * 1024 * 1024
				|| !tag.getAllKeys().equals(tag.getInt("Schema") == 1
				? Set.of("Schema", "Identity", "CapturePhase", "Materialized", "Cells")
				: Set.of("Schema", "Identity", "CapturePhase", "Materialized", "Cells", "Reference"))
				|| !tag.contains("Schema", 3)
				|| !Set.of(1, 2).contains(tag.getInt("Schema"))
				|| !tag.hasUUID("Identity")
				|| !tag.contains("CapturePhase", 6) || !tag.contains("Materialized", 1)
				|| !(tag.get("Cells") instanceof ListTag list) || list.isEmpty()
				|| list.size() > 8_192 || list.getElementType() != Tag.TAG_COMPOUND) {
			throw new IllegalArgumentException("Malformed arm payload envelope");
		}
		var cells = new ArrayList<NativeGearSnapshot.Cell>();
		var shapes = new ArrayList<List<AABB>>();
		for (Tag raw : list) {
			// The entry is copied so that removing Boxes does not alter the caller's tag.
			CompoundTag entry = ((CompoundTag) raw).copy();
			if (!(entry.get("Boxes") instanceof ListTag boxes) || boxes.isEmpty() || boxes.size() > 128
					|| boxes.getElementType() != Tag.TAG_LIST) {
				throw new IllegalArgumentException("Malformed arm payload collision");
			}
			var parsed = new ArrayList<AABB>();
			for (Tag value : boxes) {
				ListTag coordinates = (ListTag) value;
				if (coordinates.size() != 6 || coordinates.getElementType() != Tag.TAG_DOUBLE) {
					throw new IllegalArgumentException("Malformed arm payload cuboid");
				}
				double[] c = new double[6];
				for (int i = 0; i < c.length; i++) {
					c[i] = coordinates.getDouble(i);
					// Coordinates outside [-1, 2] relative to the cell are rejected, as are
					// cuboids with zero or negative extent.
					if (!Double.isFinite(c[i]) || c[i] < -1 || c[i] > 2) {
						throw new IllegalArgumentException("Arm payload collision coordinate bound");
					}
				}
				if (c[0] >= c[3] || c[1] >= c[4] || c[2] >= c[5]) {
					throw new IllegalArgumentException("Empty arm payload cuboid");
				}
				parsed.add(new AABB(c[0], c[1], c[2], c[3], c[4], c[5]));
			}
			entry.remove("Boxes");
			NativeGearSnapshot.Cell cell = NativeGearSnapshot.read(registries, entry, root);
			// Section markers and air cells are refused. Duplicates, phase range and total weight
			// are left to the constructor call below.
			if (cell.section || cell.state.isAir()) {
				throw new IllegalArgumentException("Empty owned arm payload cell");
			}
			NativeGearSnapshot.stage(registries, cell, false);
			cells.add(cell);
			shapes.add(parsed);
		}
		return new NativeGearPayload(tag.getUUID("Identity"), cells, shapes,
				tag.getDouble("CapturePhase"), tag.getBoolean("Materialized"),
				tag.getInt("Schema") == 1 ? null : Transform.read(tag.get("Reference")));
	}

	/**
	 * A rigid transform stored as a row-major 3x3 matrix plus a translation. point() applies both
	 * parts, vector() only the matrix, and write() emits the twelve fields in declaration order.
	 */
	public record Transform(double xx, double xy, double xz, double yx, double yy, double yz,
							double zx, double zy, double zz, double tx, double ty, double tz) {
		public ListTag write() {
			ListTag list = new ListTag();
			for (double value : new double[] {xx, xy, xz, yx, yy, yz, zx, zy, zz, tx, ty, tz}) {
				list.add(DoubleTag.valueOf(value));
			}
			return list;
		}

		public static Transform read(Tag raw) {
			if (!(raw instanceof ListTag list) || list.size() != 12 || list.getElementType() != Tag.TAG_DOUBLE) {
				throw new IllegalArgumentException("Malformed arm capture reference");
			}
			double[] values = new double[12];
			for (int i = 0; i < values.length; i++) {
				values[i] = list.getDouble(i);
				// Matrix entries may not exceed 1 in magnitude beyond a tiny tolerance, and
				// translations are limited to 128 blocks.
				if (!Double.isFinite(values[i]) || Math.abs(values[i]) > (i < 9 ? 1.000000001D : 128D)) {
					throw new IllegalArgumentException("Arm capture reference component bound");
				}
			}
			Transform transform = new Transform(values[0], values[1], values[2], values[3],
					values[4], values[5], values[6], values[7], values[8], values[9], values[10], values[11]);
			for (int a = 0; a < 3; a++) {
				for (int b = 0; b < 3; b++) {
					// values[a], values[3 + a] and values[6 + a] form column a, so this is the dot
					// product of two columns. It must be 1 on the diagonal and 0 elsewhere, which
					// makes the matrix orthonormal.
					double dot = values[a] * values[b] + values[3 + a] * values[3 + b]
							+ values[6 + a] * values[6 + b];
					if (Math.abs(dot - (a == b ? 1 : 0)) > 1.0E-8) {
						throw new IllegalArgumentException("Nonrigid arm capture reference");
					}
				}
			}
			double determinant = values[0] * (values[4] * values[8] - values[5] * values[7])
					- values[1] * (values[3] * values[8] - values[5] * values[6])
					+ values[2] * (values[3] * values[7] - values[4] * values[6]);
			// An orthonormal matrix has determinant 1 or -1; requiring 1 rules out mirror images.
			if (Math.abs(determinant - 1) > 1.0E-8) {
				throw new IllegalArgumentException("Reflected arm capture reference");
			}
			return transform;
		}

		public Vec3 point(double x, double y, double z) {
			return new Vec3(xx * x + xy * y + xz * z + tx, yx * x + yy * y + yz * z + ty,
					zx * x + zy * y + zz * z + tz);
		}

		public Vec3 vector(double x, double y, double z) {
			return new Vec3(xx * x + xy * y + xz * z, yx * x + yy * y + yz * z, zx * x + zy * y + zz * z);
		}

		/**
		 * Uses the transpose with -R^T t as the translation, which is the true inverse only for
		 * rigid transforms. A pure shift by (1, 2, 3) inverts to (-1, -2, -3).
		 */
		public Transform inverse() {
			return new Transform(xx, yx, zx, xy, yy, zy, xz, yz, zz,
					-xx * tx - yx * ty - zx * tz, -xy * tx - yy * ty - zy * tz, -xz * tx - yz * ty - zz * tz);
		}

		/**
		 * Applies b first and then this, so compose(b).point(p) equals point(b.point(p)).
		 */
		Transform compose(Transform b) {
			return new Transform(xx * b.xx + xy * b.yx + xz * b.zx, xx * b.xy + xy * b.yy + xz * b.zy,
					xx * b.xz + xy * b.yz + xz * b.zz, yx * b.xx + yy * b.yx + yz * b.zx,
					yx * b.xy + yy * b.yy + yz * b.zy, yx * b.xz + yy * b.yz + yz * b.zz,
					zx * b.xx + zy * b.yx + zz * b.zx, zx * b.xy + zy * b.yy + zz * b.zy,
					zx * b.xz + zy * b.yz + zz * b.zz, xx * b.tx + xy * b.ty + xz * b.tz + tx,
					yx * b.tx + yy * b.ty + yz * b.tz + ty, zx * b.tx + zy * b.ty + zz * b.tz + tz);
		}
	}

}
