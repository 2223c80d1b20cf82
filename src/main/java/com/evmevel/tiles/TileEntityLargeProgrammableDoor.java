/*
 * Gives each block of a 3x3 door module its column and row relative to an anchor cell, and routes
 * the module's shared behaviour through that anchor. assign records the offsets; anchorPos then
 * walks back to the anchor, and cell walks forward to any other cell. The join group, redstone
 * sensing, reader pads and collision boxes are all computed from the anchor's position and facing.
 * Collision boxes are built in a local column/row/depth frame from LargeDoorGeometry and mapped to
 * world axes, then clipped per cell or wrapped in a DoorCollisionIndex. The resolved join group is
 * cached in joined and is cleared whenever the join flag, the assignment or the loaded data
 * change.
 */
package com.evmevel.tiles;

import com.evmevel.animation.DoorAnimation;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.DoorCollisionIndex;
import com.evmevel.render.LargeDoorGeometry;
import com.evmevel.render.LargeDoorJoin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/**
 * One cell of the 3x3 large programmable door. Every cell knows its column and row from the anchor
 * (the cell at column 0, row 0), which holds the settings, the join flag and the redstone role.
 * Columns run along the counter-clockwise side of the facing; rows run up, or along the facing for a
 * horizontal door.
 */
public class TileEntityLargeProgrammableDoor extends TileEntitySpaceDoor {
	/**
	 * False until assign runs or a load sets it; while false, isAnchor is false and anchorPos
	 * returns this cell's own position.
	 */
	private boolean assigned;
	/**
	 * Set here only from loaded data; when true, the row axis follows the facing instead of
	 * pointing up.
	 */
	private boolean horizontal;
	private boolean join;
	private int column;
	private int row;
	private NBTTagCompound displaced;
	/**
	 * Filled lazily by joinedGroup; null means the group must be resolved again.
	 */
	private LargeDoorJoin.Group<TileEntityLargeProgrammableDoor> joined;
	/**
	 * Kept between target changes so a new target starts from the running pose; null when the door
	 * is not an iris or has no world.
	 */
	private DoorAnimation irisMotion;

	@Override
	protected boolean large() {
		return true;
	}

	// ── Cell role ──

	public void assign(BlockPos anchor) {
		// Both offsets are signed steps from the anchor to this cell: a cell two blocks along the
		// counter-clockwise side and one row above the anchor gets column 2, row 1.
		EnumFacing front = facing();
		column = distance(anchor, field_174879_c, front.func_176735_f());
		row = distance(anchor, field_174879_c, rowDirection(front));
		assigned = true;
		// A join group resolved for the old role no longer applies, so it is dropped.
		joined = null;
		func_70296_d();
	}

	public boolean isHorizontal() {
		return horizontal;
	}

	public boolean isAnchor() {
		// The assigned check matters because an unassigned tile also holds column 0, row 0.
		return assigned && column == 0 && row == 0;
	}

	public EnumFacing rowDirection(EnumFacing front) {
		return horizontal ? front : EnumFacing.UP;
	}

	/** Signed number of steps from one position to another along a direction. */
	public static int distance(BlockPos from, BlockPos to, EnumFacing direction) {
		// Dot product of the offset with the direction's unit vector, so movement across the
		// direction adds nothing; from (0,0,0) to (2,5,-3) along a direction with z component -1
		// gives 3.
		return (to.func_177958_n() - from.func_177958_n()) * direction.func_82601_c()
				+ (to.func_177956_o() - from.func_177956_o()) * direction.func_96559_d()
				+ (to.func_177952_p() - from.func_177952_p()) * direction.func_82599_e();
	}

	/** The cell x columns and y rows from the anchor. */
	public BlockPos cell(BlockPos anchor, EnumFacing front, int x, int y) {
		// Both counts may be negative; anchorPos passes -column and -row to step back to the
		// anchor.
		return anchor.func_177967_a(front.func_176735_f(), x).func_177967_a(rowDirection(front), y);
	}

	public BlockPos anchorPos() {
		return anchorPos(facing());
	}

	public BlockPos anchorPos(EnumFacing front) {
		return assigned ? cell(field_174879_c, front, -column, -row) : field_174879_c;
	}

	/** A block this cell replaced when placed, restored when the door goes; null when none. */
	public NBTTagCompound displacedSection() {
		return displaced;
	}

	// ── Joins ──

	public boolean joins() {
		return isAnchor() && join;
	}

	public void setJoin(boolean value) {
		// An unchanged flag returns early, so the cached group survives and the tile is not marked
		// dirty.
		if (join == value) return;
		join = value;
		invalidateJoin();
		func_70296_d();
	}

	public void invalidateJoin() {
		// Clears only this tile's cache; other anchors keep their own.
		joined = null;
	}

	/**
	 * The joined rectangle of modules this anchor belongs to: neighbouring anchors three cells away
	 * that join, with the same block, facing and orientation.
	 */
	public LargeDoorJoin.Group<TileEntityLargeProgrammableDoor> joinedGroup() {
		LargeDoorJoin.Group<TileEntityLargeProgrammableDoor> group = joined;
		if (group != null) return group;
		// A non-joining tile or one with no world forms a group of one, and that result is not
		// cached.
		if (!joins() || field_145850_b == null) return LargeDoorJoin.singleton(this);
		IBlockState own = field_145850_b.func_180495_p(field_174879_c);
		EnumFacing front = facing();
		// The lambda maps module offsets x, y to the cell PITCH blocks away per step and returns
		// the tile there only if it is loaded, is the same block, joins, shares the orientation
		// and has this facing; otherwise it returns null.
		group = LargeDoorJoin.resolve(this, (x, y) -> {
			BlockPos at = cell(field_174879_c, front, LargeDoorJoin.PITCH * x, LargeDoorJoin.PITCH * y);
			// Unloaded positions return null before any state or tile is read.
			if (!field_145850_b.func_175667_e(at)) return null;
			IBlockState state = field_145850_b.func_180495_p(at);
			TileEntity tile = field_145850_b.func_175625_s(at);
			if (state.func_177230_c() != own.func_177230_c() || !(tile instanceof TileEntityLargeProgrammableDoor))
				return null;
			TileEntityLargeProgrammableDoor other = (TileEntityLargeProgrammableDoor) tile;
			return other.joins() && other.horizontal == horizontal
					&& state.func_177229_b(BlockVandorDoor.FACING) == front ? other : null;
		});
		joined = group;
		return group;
	}

	// ── Redstone ──

	/** The anchor sees a signal on any of its nine cells. */
	@Override
	public boolean hasLocalRedstoneSignal() {
		// The nine cells are walked from the anchor, so every cell of the module reports the same
		// result.
		if (field_145850_b == null) return false;
		BlockPos anchor = anchorPos();
		EnumFacing front = facing();
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++) {
				BlockPos at = cell(anchor, front, x, y);
				if (field_145850_b.func_175667_e(at) && field_145850_b.func_175640_z(at)) return true;
			}
		return false;
	}

	@Override
	public boolean isSecurityRoot() {
		return isAnchor();
	}

	/** The panel pads of the module: the last geometry box, or the last two with both panels. */
	private List<AxisAlignedBB> pads() {
		// Only an anchor with a panel mode other than 0 has pads; they are the trailing boxes
		// because collisionGeometry appends the pads last. Mode 1 keeps the last box, mode 2 the
		// last two (near, then far), and min guards against a shorter list.
		if (field_145850_b == null || panelMode() == 0 || !isAnchor()) return Collections.emptyList();
		List<AxisAlignedBB> boxes = collisionGeometry(facing(),
				field_145850_b.func_180495_p(field_174879_c).func_177229_b(BlockVandorDoor.OPEN));
		int count = Math.min(boxes.size(), panelMode() == 2 ? 2 : 1);
		return boxes.subList(boxes.size() - count, boxes.size());
	}

	/** A hit on a panel pad, from the counter-clockwise outer side of the module. */
	@Override
	public boolean readerHit(Vec3d hit, EnumFacing face) {
		// A hit on any other face is rejected, even if it lies inside a pad.
		if (face != facing().func_176735_f()) return false;
		for (AxisAlignedBB pad : pads())
			if (pad.func_186662_g(1.0e-3).func_72318_a(hit)) return true;
		return false;
	}

	/** The far pad (mode 2 only) is reader 1; everything else reader 0. */
	@Override
	public int readerIndex(Vec3d hit) {
		List<AxisAlignedBB> pads = pads();
		// A hit inside both grown pads resolves to reader 0.
		return pads.size() == 2 && pads.get(1).func_186662_g(1.0e-3).func_72318_a(hit)
				&& !pads.get(0).func_186662_g(1.0e-3).func_72318_a(hit) ? 1 : 0;
	}

	/**
	 * Starts the iris motion toward the new target from the pose of the state before the change; a
	 * new animation is built when none runs or the stroke duration changed.
	 */
	public void irisTarget(boolean wasOpen, boolean open) {
		// Without an iris or a world, the animation is discarded.
		if (!iris() || field_145850_b == null) {
			irisMotion = null;
			return;
		}
		double now = field_145850_b.func_82737_E();
		// A running animation with the same opening time is reused, keeping its pose; a rebuilt
		// one first samples wasOpen at the current time, so the stroke starts from the previous
		// state.
		if (irisMotion == null || irisMotion.duration() != openingTicks()) {
			irisMotion = new DoorAnimation(openingTicks(), closingTicks());
			irisMotion.sample(wasOpen, now);
		}
		irisMotion.sample(open, now);
	}

	// ── Geometry ──

	/** The world box of one cell of this module. */
	public AxisAlignedBB collisionPartition(EnumFacing front, int x, int y) {
		// Built from this tile's position, so x and y count from this tile as the anchor.
		return new AxisAlignedBB(cell(field_174879_c, front, x, y));
	}

	/** Boxes of the whole module in world coordinates, for this tile as anchor. */
	public List<AxisAlignedBB> collisionGeometry(EnumFacing front, boolean open) {
		// Copied into a new list so the far pad can be appended without changing the list that
		// boxes returned.
		List<LargeDoorGeometry.Box> local = new ArrayList<>(LargeDoorGeometry.boxes(isFramed(), isSliding(),
				getSlideDirection(), open, positionOffset(), 2, panelMode() > 0, placementDepth() == 2));
		// Both panels (mode 2) add the far pad after the near one.
		if (panelMode() == 2) {
			List<LargeDoorGeometry.Box> far = LargeDoorGeometry.boxes(isFramed(), isSliding(), getSlideDirection(), open,
					positionOffset(), 2, true, true);
			// Only the last box of the far set, its pad, is taken.
			local.add(far.get(far.size() - 1));
		}
		// Local x runs along the columns, y along the rows and z through the door plane.
		EnumFacing ex = front.func_176735_f(), ey = rowDirection(front), ez = horizontal ? EnumFacing.UP : front.func_176734_d();
		// corner adds one block on each world axis that a local axis runs along negatively; facing
		// north, ex points west (x component -1), so ox is the anchor's x plus 1.
		double ox = field_174879_c.func_177958_n() + corner(ex.func_82601_c(), ey.func_82601_c(), ez.func_82601_c());
		double oy = field_174879_c.func_177956_o() + corner(ex.func_96559_d(), ey.func_96559_d(), ez.func_96559_d());
		double oz = field_174879_c.func_177952_p() + corner(ex.func_82599_e(), ey.func_82599_e(), ez.func_82599_e());
		List<AxisAlignedBB> boxes = new ArrayList<>(local.size());
		for (LargeDoorGeometry.Box b : local) {
			// Mapped corners can swap order on negative axes; the AxisAlignedBB constructor sorts
			// each axis.
			double[] a = point(ex, ey, ez, b.x0, b.y0, b.z0), c = point(ex, ey, ez, b.x1, b.y1, b.z1);
			boxes.add(new AxisAlignedBB(ox + a[0], oy + a[1], oz + a[2], ox + c[0], oy + c[1], oz + c[2]));
		}
		return Collections.unmodifiableList(boxes);
	}

	/** The module origin sits on the far side of the anchor cell along any negative axis. */
	private static int corner(int... components) {
		// Returns 1 if any component is negative, else 0.
		for (int c : components) if (c < 0) return 1;
		return 0;
	}

	private static double[] point(EnumFacing ex, EnumFacing ey, EnumFacing ez, double x, double y, double z) {
		// Each local coordinate scales its axis's unit vector; because the axes are perpendicular,
		// each world component gets exactly one nonzero term.
		return new double[] {
				x * ex.func_82601_c() + y * ey.func_82601_c() + z * ez.func_82601_c(),
				x * ex.func_96559_d() + y * ey.func_96559_d() + z * ez.func_96559_d(),
				x * ex.func_82599_e() + y * ey.func_82599_e() + z * ez.func_82599_e()};
	}

	/** The module's boxes clipped to one cell. */
	public List<AxisAlignedBB> collisionCellGeometry(EnumFacing front, boolean open, int x, int y) {
		AxisAlignedBB cell = collisionPartition(front, x, y);
		List<AxisAlignedBB> result = new ArrayList<>();
		for (AxisAlignedBB box : collisionGeometry(front, open))
			if (box.func_72326_a(cell)) result.add(box.func_191500_a(cell));
		return result;
	}

	public DoorCollisionIndex collisionIndex(EnumFacing front, boolean open) {
		// A new index is built from freshly computed geometry on every call.
		return new DoorCollisionIndex(collisionGeometry(front, open));
	}

	// ── Persistence ──

	@Override
	public NBTTagCompound itemSettings() {
		NBTTagCompound tag = super.itemSettings();
		// Only a joining anchor adds the join key to the item settings.
		if (joins()) tag.func_74757_a(LargeDoorJoin.TAG, true);
		return tag;
	}

	@Override
	public void applyItemSettings(NBTTagCompound tag) {
		// A tag without the key leaves the flag as it was, but the cache is cleared either way.
		if (tag.func_74764_b(LargeDoorJoin.TAG)) join = tag.func_74767_n(LargeDoorJoin.TAG);
		invalidateJoin();
		super.applyItemSettings(tag);
	}

	@Override
	public NBTTagCompound func_189515_b(NBTTagCompound tag) {
		super.func_189515_b(tag);
		tag.func_74757_a("LargeDoorAssigned", assigned);
		tag.func_74768_a("LargeDoorColumn", column);
		tag.func_74768_a("LargeDoorRow", row);
		// Both keys are removed when false, so a reused tag cannot keep a stale true.
		if (horizontal) tag.func_74757_a("LargeDoorHorizontal", true);
		else tag.func_82580_o("LargeDoorHorizontal");
		if (joins()) tag.func_74757_a(LargeDoorJoin.TAG, true);
		else tag.func_82580_o(LargeDoorJoin.TAG);
		return tag;
	}

	@Override
	public void func_145839_a(NBTTagCompound tag) {
		// Data without a schema marker predates large doors being stored as hinged, non-sliding doors.
		if (!tag.func_74764_b("SpaceDoorSchema")) {
			// The tag is copied before the sliding flag is added, so the caller's tag stays
			// unchanged.
			tag = tag.func_74737_b();
			tag.func_74757_a("SpaceDoorSliding", false);
		}
		assigned = tag.func_74767_n("LargeDoorAssigned");
		column = tag.func_74762_e("LargeDoorColumn");
		row = tag.func_74762_e("LargeDoorRow");
		horizontal = tag.func_74767_n("LargeDoorHorizontal");
		join = tag.func_74767_n(LargeDoorJoin.TAG);
		// Loaded data may change role or join, so the cached group is dropped.
		joined = null;
		super.func_145839_a(tag);
	}

	/** Three rows of three blocks, seen whole from any cell. */
	@Override
	public AxisAlignedBB getRenderBoundingBox() {
		// Grown three blocks in every direction from this cell, so the whole module is covered
		// whichever cell renders it.
		return new AxisAlignedBB(field_174879_c).func_186662_g(3.0);
	}
}
