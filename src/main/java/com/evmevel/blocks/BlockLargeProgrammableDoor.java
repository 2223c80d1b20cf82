/*
 * Runs a door built from a 3x3 grid of cells, each holding a TileEntityLargeProgrammableDoor that
 * points at one anchor tile; root() resolves any cell to that anchor, and almost every other
 * method works through it. Clicks and redstone changes both end in setPowered, which acts only
 * when every module of the joined group is complete, and then publishPower writes the open value
 * (field_176519_b) and the powered value (field_176522_N) into all nine cells of each member.
 * Neighbour updates and scheduled ticks recheck complete() and supports(), and validate acts on
 * the anchor when either fails. Breaking any cell clears the rest of its grid under the per-thread
 * REMOVING flag, drops reader tokens, restores displaced blocks a tick later and makes the next
 * module in the row recheck its support.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.gear.ArmPassages;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ModItems;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.LargeDoorJoin;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.world.NextTick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.SoundEvents;
import net.minecraft.inventory.InventoryHelper;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockLargeProgrammableDoor extends BlockConfigurableSpaceDoor {
	/**
	 * True while the outermost func_180663_b on this thread clears the sibling cells. Nested calls
	 * see it set, so they skip the sweep and the drops, and the neighbour and tick handlers return
	 * early; only the call that set it removes it.
	 */
	private static final ThreadLocal<Boolean> REMOVING = ThreadLocal.withInitial(() -> false);
	static final int VALIDATION_DELAY = 2;

	public BlockLargeProgrammableDoor(String name, BlockDetailedDoor paired) {
		super(name, false, paired);
	}

	@Override
	public TileEntity createTileEntity(World world, IBlockState state) {
		return new TileEntityLargeProgrammableDoor();
	}

	/**
	 * Follows a cell's anchorPos() to the anchor tile. It returns that tile only if it reports
	 * isAnchor() and the block there is this exact block, otherwise null; the func_175667_e guards
	 * apply only when the access is a full World.
	 */
	public TileEntityLargeProgrammableDoor root(IBlockAccess world, BlockPos pos) {
		if (world instanceof World && !((World)world).func_175667_e(pos))
			return null;
		TileEntity raw = world.func_175625_s(pos);
		if (!(raw instanceof TileEntityLargeProgrammableDoor))
			return null;
		BlockPos anchor = ((TileEntityLargeProgrammableDoor)raw).anchorPos();
		if (world instanceof World && !((World)world).func_175667_e(anchor))
			return null;
		raw = world.func_175625_s(anchor);
		return raw instanceof TileEntityLargeProgrammableDoor && ((TileEntityLargeProgrammableDoor)raw).isAnchor()
				&& world.func_180495_p(anchor).func_177230_c() == this
				? (TileEntityLargeProgrammableDoor)raw : null;
	}

	/**
	 * Needs both the clicked cell's own state and the anchor's state to carry field_176519_b, and
	 * returns false when no anchor resolves.
	 */
	public static boolean isOpenPassage(World world, BlockPos pos, IBlockState state) {
		if (!(state.func_177230_c() instanceof BlockLargeProgrammableDoor) || !state.func_177229_b(field_176519_b))
			return false;
		TileEntityLargeProgrammableDoor root = ((BlockLargeProgrammableDoor)state.func_177230_c()).root(world, pos);
		return root != null && world.func_180495_p(root.func_174877_v()).func_177229_b(field_176519_b);
	}

	public static boolean isOpenHorizontal(World world, BlockPos pos, IBlockState state) {
		if (!isOpenPassage(world, pos, state))
			return false;
		// root is looked up again here; it was already found non-null inside isOpenPassage for the
		// same position.
		return ((BlockLargeProgrammableDoor)state.func_177230_c()).root(world, pos).isHorizontal();
	}

	@Override
	protected boolean canPairWith(BlockVandorDoor other) {
		return false;
	}

	@Override
	public IBlockState func_176203_a(int meta) {
		return func_176223_P()
				.func_177226_a(field_176520_a, EnumFacing.func_176731_b(meta & 3))
				.func_177226_a(field_176519_b, (meta & 4) != 0)
				.func_177226_a(field_176522_N, (meta & 8) != 0);
	}

	@Override
	public int func_176201_c(IBlockState state) {
		// Inverse of func_176203_a: a facing index of 2 that is open and not powered packs to 2|4
		// = 6.
		return state.func_177229_b(field_176520_a).func_176736_b()
				| (state.func_177229_b(field_176519_b) ? 4 : 0)
				| (state.func_177229_b(field_176522_N) ? 8 : 0);
	}

	@Override
	public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
		// Every cell shows the anchor's stored state, so facing, open and powered look the same
		// across the grid. PAIRED and a right hinge are forced, and only the anchor cell reports
		// LOWER. With no anchor, the cell keeps its own state and reports UPPER.
		TileEntityLargeProgrammableDoor tile = root(world, pos);
		IBlockState actual = tile == null ? state : world.func_180495_p(tile.func_174877_v());
		return actual
				.func_177226_a(PAIRED, true)
				.func_177226_a(field_176521_M, BlockDoor.EnumHingePosition.RIGHT)
				.func_177226_a(field_176523_O, tile != null && pos.equals(tile.func_174877_v())
						? BlockDoor.EnumDoorHalf.LOWER : BlockDoor.EnumDoorHalf.UPPER);
	}

	@Override
	public boolean func_176196_c(World world, BlockPos pos) {
		// Needs y above 0 and y + 2 below func_72800_K, so the two rows above the placed cell stay
		// inside the limit; with a limit of 256, y may be 1 to 253.
		return pos.func_177956_o() > 0 && pos.func_177956_o() + 2 < world.func_72800_K();
	}

	@Override
	public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase entity, ItemStack stack) {
	}

	/**
	 * Walks the nine cells x, y in 0..2 laid out by tile.cell from the anchor's facing. It returns
	 * false at the first cell that fails func_175667_e, is a different block, or whose tile names
	 * another anchor.
	 */
	public boolean complete(World world, TileEntityLargeProgrammableDoor tile) {
		EnumFacing front = world.func_180495_p(tile.func_174877_v()).func_177229_b(field_176520_a);
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 3; y++) {
				BlockPos cell = tile.cell(tile.func_174877_v(), front, x, y);
				if (!world.func_175667_e(cell))
					return false;
				TileEntity raw = world.func_175625_s(cell);
				if (world.func_180495_p(cell).func_177230_c() != this || !(raw instanceof TileEntityLargeProgrammableDoor)
						|| !((TileEntityLargeProgrammableDoor)raw).anchorPos().equals(tile.func_174877_v()))
					return false;
			}
		}
		return true;
	}

	@Override
	public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
			EnumHand hand, EnumFacing face, float x, float y, float z) {
		TileEntityLargeProgrammableDoor tile = root(world, pos);
		// A cell with no anchor still consumes the click.
		if (tile == null)
			return true;
		// The hit point is turned into world coordinates so the anchor can tell whether the reader
		// panel was struck on this face.
		boolean panelHit = tile.readerHit(new Vec3d(pos.func_177958_n() + x, pos.func_177956_o() + y, pos.func_177952_p() + z), face);
		if (tile.securityMode() > 0 && !player.func_70093_af()
				&& player.func_184586_b(hand).func_77973_b() != ModItems.CONFIGURIZER) {
			// Only the reader (or a key in hand) reaches security.
			if (panelHit || tile.holdingCredential(player, hand))
				return tile.useSecurity(player, hand, tile.readerIndex(new Vec3d(pos.func_177958_n() + x,
						pos.func_177956_o() + y, pos.func_177952_p() + z)));
			return true;
		}
		// Only the main hand reaches the GUI or the toggle, so the off hand never toggles the door
		// a second time for one click.
		if (hand != EnumHand.MAIN_HAND)
			return false;
		// The && binds tighter than ||, so the GUI opens on func_70093_af, or on field_75098_d
		// together with a panel hit. It opens with id 3 when field_75098_d is set and 2 otherwise,
		// always at the anchor's coordinates and never on the field_72995_K side.
		if (player.func_70093_af() || player.field_71075_bZ.field_75098_d && panelHit) {
			if (!world.field_72995_K)
				player.openGui(EvmeVel.instance, player.field_71075_bZ.field_75098_d ? 3 : 2,
						world, tile.func_174877_v().func_177958_n(), tile.func_174877_v().func_177956_o(),
						tile.func_174877_v().func_177952_p());
		} else if (tile.getTrigger() == 0 && tile.securityMode() == 0 && !world.field_72995_K
				&& mayToggleJoined(world, tile, player, face, hand))
			// A joined wall moves as one: the click is authorised against every module before any is changed.
			setPowered(world, tile.func_174877_v(), state,
					world.func_180495_p(tile.func_174877_v()).func_177229_b(field_176522_N),
					!world.func_180495_p(tile.func_174877_v()).func_177229_b(field_176519_b));
		return true;
	}

	@Override
	public void updateRedstoneState(World world, BlockPos pos, IBlockState state) {
		if (world.field_72995_K) {
			return;
		}

		TileEntityLargeProgrammableDoor tile = root(world, pos);
		if (tile == null) {
			return;
		}

		IBlockState actual = world.func_180495_p(tile.func_174877_v());
		LargeDoorJoin.Group<TileEntityLargeProgrammableDoor> group = tile.joinedGroup();
		// A signal on any joined module powers the whole wall.
		boolean powered = false;
		for (TileEntityLargeProgrammableDoor member : group.members)
			powered |= member.hasLocalRedstoneSignal() || member.isChannelSignalPowered();
		// With security, the reader decides; with trigger 0, the group anchor's current open value
		// is kept, so redstone leaves click-operated doors as they are; any other trigger maps the
		// powered flag through SpaceDoorData.openForSignal.
		boolean open = tile.securityMode() > 0 ? tile.securityOpen()
				: tile.getTrigger() == 0
						? world.func_180495_p(group.anchor.func_174877_v()).func_177229_b(field_176519_b)
						: SpaceDoorData.openForSignal(tile.getTrigger(), powered);
		setPowered(world, tile.func_174877_v(), actual, powered, open);
	}

	@Override
	public void func_176512_a(World world, BlockPos pos, boolean open) {
		if (world.field_72995_K) {
			return;
		}

		TileEntityLargeProgrammableDoor tile = root(world, pos);
		if (tile == null) {
			return;
		}

		// Passes the anchor position upward, so the superclass handles the anchor cell whichever
		// cell was addressed.
		super.func_176512_a(world, tile.func_174877_v(), open);
	}

	@Override
	protected void setPowered(World world, BlockPos pos, IBlockState state, boolean powered, boolean open) {
		TileEntityLargeProgrammableDoor tile = root(world, pos);
		// Checking the tile itself first covers doors that are not joined, whose group may hold
		// only themselves.
		if (tile == null || !complete(world, tile)) {
			return;
		}

		// Nothing changes unless every joined module is fully assembled.
		for (TileEntityLargeProgrammableDoor member : tile.joinedGroup().members) {
			if (!complete(world, member)) {
				return;
			}
		}

		// An open wall stays open while an arm runs through any of its modules.
		if (!open && world.func_180495_p(tile.func_174877_v()).func_177229_b(field_176519_b) && armPassesThrough(world, tile)) {
			open = true;
		}

		// Every member receives the same powered and open values, so a joined wall never ends up
		// partly open.
		for (TileEntityLargeProgrammableDoor member : tile.joinedGroup().members)
			publishPower(world, member, powered, open);
	}

	/**
	 * Rebuilds a displaced block from a saved section: the "Block" name and "Meta" value give the
	 * state, set with flag 3. It does nothing when the cell fails either func_175667_e or
	 * func_175623_d, or when the name resolves to no block.
	 */
	public static void restoreSection(World world, BlockPos cell, NBTTagCompound section) {
		if (!world.func_175667_e(cell) || !world.func_175623_d(cell))
			return;
		Block block = Block.func_149684_b(section.func_74779_i("Block"));
		if (block == null)
			return;
		world.func_180501_a(cell, block.func_176203_a(section.func_74762_e("Meta")), 3);
		TileEntity tile = world.func_175625_s(cell);
		if (tile != null && section.func_150297_b("Tile", 10)) {
			// Rebase the saved tile data onto the restored cell.
			NBTTagCompound data = section.func_74775_l("Tile").func_74737_b();
			data.func_74768_a("x", cell.func_177958_n());
			data.func_74768_a("y", cell.func_177956_o());
			data.func_74768_a("z", cell.func_177952_p());
			tile.func_145839_a(data);
			tile.func_70296_d();
		}
		// A restored gear piece asks its controller, when one is found, to rebuild.
		if (tile instanceof GearTileEntity) {
			GearTileEntity arm = ((GearTileEntity)tile).loadedController();
			if (arm != null)
				arm.scheduleRebuild();
		}
	}

	/**
	 * Scans all nine cells of every joined member, not just this module, and returns at the first
	 * cell ArmPassages reports occupied.
	 */
	public boolean armPassesThrough(World world, TileEntityLargeProgrammableDoor tile) {
		for (TileEntityLargeProgrammableDoor member : tile.joinedGroup().members) {
			BlockPos anchor = member.func_174877_v();
			EnumFacing front = world.func_180495_p(anchor).func_177229_b(field_176520_a);
			for (int x = 0; x < 3; x++) {
				for (int y = 0; y < 3; y++) {
					if (ArmPassages.occupied(world, member.cell(anchor, front, x, y)))
						return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player,
			boolean willHarvest) {
		// Only the server side checks for arms; on the other side tile stays null and removal
		// proceeds through the superclass.
		TileEntityLargeProgrammableDoor tile = world.field_72995_K ? null : root(world, pos);
		if (tile != null && armPassesThrough(world, tile)) {
			player.func_146105_b(new TextComponentString("An arm runs through this door; remove the arm first"), true);
			// Resend the unchanged block so the client puts it back.
			world.func_184138_a(pos, state, state, 3);
			// Returning false refuses the break, and the player gets the message on the action
			// bar.
			return false;
		}
		return super.removedByPlayer(state, world, pos, player, willHarvest);
	}

	/**
	 * Pushes the anchor's target onto the nine cells of one module. The facing and the previous
	 * open value come from the anchor before any cell is written.
	 */
	private void publishPower(World world, TileEntityLargeProgrammableDoor tile, boolean powered, boolean open) {
		BlockPos anchor = tile.func_174877_v();
		IBlockState old = world.func_180495_p(anchor);
		EnumFacing front = old.func_177229_b(field_176520_a);

		// irisTarget receives the old and new open values before any cell changes.
		tile.irisTarget(old.func_177229_b(field_176519_b), open);

		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 3; y++) {
				BlockPos cell = tile.cell(anchor, front, x, y);
				// before is read ahead of the write, so the gush test below still sees the
				// pre-change open value.
				IBlockState before = world.func_180495_p(cell);
				// Cells already holding both values are skipped; the others are written with flag
				// 2.
				if (before.func_177229_b(field_176519_b) != open || before.func_177229_b(field_176522_N) != powered)
					world.func_180501_a(cell, before.func_177226_a(field_176519_b, open).func_177226_a(field_176522_N, powered), 2);
				// A horizontal door holding water lets it gush when it opens or closes.
				if (tile.isHorizontal() && before.func_177229_b(field_176519_b) != open && world.func_175625_s(cell) instanceof TileEntityLargeProgrammableDoor) {
					TileEntityLargeProgrammableDoor part = (TileEntityLargeProgrammableDoor)world.func_175625_s(cell);
					if (part.fluids.any() || part.waterOutlets() != 0)
						DoorWaterGush.schedule(world, cell);
				}
			}
		}

		// The sound plays once per module, only when the anchor's open value flips, and open picks
		// which of the two sounds.
		if (old.func_177229_b(field_176519_b) != open)
			world.func_184133_a(null, anchor, open ? SoundEvents.field_187611_cI : SoundEvents.field_187608_cH, SoundCategory.BLOCKS, 1.0F, 1.0F);
	}

	/**
	 * A click toggles the joined wall as one, so the player must be allowed to edit every module of it.
	 * A door that is not joined is always allowed.
	 */
	public boolean mayToggleJoined(World world, TileEntityLargeProgrammableDoor tile, EntityPlayer player,
			EnumFacing side, EnumHand hand) {
		LargeDoorJoin.Group<TileEntityLargeProgrammableDoor> group = tile.joinedGroup();
		if (!group.joined())
			return true;
		// Stops at the first refused member. The clicked face and held item are tested against
		// every module's cells, not only the clicked one.
		for (TileEntityLargeProgrammableDoor member : group.members) {
			if (!mayEditModule(world, member, player, side, player.func_184586_b(hand)))
				return false;
		}
		return true;
	}

	/**
	 * Checks edit permission for every cell of the module at the given face.
	 */
	private static boolean mayEditModule(World world, TileEntityLargeProgrammableDoor member, EntityPlayer player,
			EnumFacing side, ItemStack item) {
		BlockPos anchor = member.func_174877_v();
		EnumFacing facing = world.func_180495_p(anchor).func_177229_b(field_176520_a);
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 3; y++) {
				BlockPos at = member.cell(anchor, facing, x, y);
				// Each cell must pass func_175668_a, func_175660_a for the player and
				// func_175151_a with the face and item; any failure denies the whole module.
				if (!world.func_175668_a(at, false) || !world.func_175660_a(player, at)
						|| !player.func_175151_a(at, side, item))
					return false;
			}
		}
		return true;
	}

	/**
	 * Checks edit permission for every loaded, joinable neighbor module with the same facing and orientation.
	 */
	public boolean mayEditJoinedNeighbors(World world, BlockPos pos, EnumFacing facing, boolean horizontal,
			EntityPlayer player, ItemStack held) {
		// Vertical doors stack upward and horizontal ones extend along their facing. Neighbours
		// sit 3 blocks apart, so x = 1, y = -1 means 3 along the width and 3 back along the row.
		EnumFacing row = horizontal ? facing : EnumFacing.UP;
		for (int x = -1; x <= 1; x++)
			for (int y = -1; y <= 1; y++) {
				if (x == 0 && y == 0)
					continue;
				BlockPos at = pos.func_177967_a(facing.func_176735_f(), 3 * x).func_177967_a(row, 3 * y);
				if (!world.func_175668_a(at, false))
					continue;
				TileEntityLargeProgrammableDoor other = root(world, at);
				// Only an anchor standing exactly at the offset counts, so a cell in the middle of
				// another module is never checked twice. That anchor must join, share orientation
				// and facing, and refuse the player for the placement to be denied.
				if (other != null && other.func_174877_v().equals(at) && other.joins()
						&& other.isHorizontal() == horizontal
						&& world.func_180495_p(at).func_177229_b(field_176520_a) == facing
						&& !mayEditModule(world, other, player, row, held))
					return false;
			}
		return true;
	}

	/** Drops the cached joins of the module and its neighbors and re-evaluates their redstone state. */
	public void joinChanged(World world, TileEntityLargeProgrammableDoor tile) {
		IBlockState rootState = world.func_180495_p(tile.func_174877_v());
		if (rootState.func_177230_c() != this)
			return;
		EnumFacing facing = rootState.func_177229_b(field_176520_a);
		List<TileEntityLargeProgrammableDoor> nearby = new ArrayList<>(9);
		for (int x = -1; x <= 1; x++)
			for (int y = -1; y <= 1; y++) {
				// Unlike mayEditJoinedNeighbors, x = y = 0 is included here, so the module's own
				// cached join is dropped too.
				BlockPos at = tile.cell(tile.func_174877_v(), facing, 3 * x, 3 * y);
				if (!world.func_175668_a(at, false))
					continue;
				TileEntityLargeProgrammableDoor other = root(world, at);
				if (other != null && other.func_174877_v().equals(at)) {
					other.invalidateJoin();
					nearby.add(other);
				}
			}
		// All caches are invalidated before any redstone update runs, so no update meets a
		// neighbour whose old join has not yet been dropped.
		for (TileEntityLargeProgrammableDoor other : nearby) {
			BlockPos at = other.func_174877_v();
			updateRedstoneState(world, at, world.func_180495_p(at));
		}
	}

	/**
	 * True when every cell of the anchor row rests on a loaded block that is solid towards the row direction.
	 */
	private static boolean solidSupport(World world, BlockPos anchor, EnumFacing facing, EnumFacing row) {
		for (int x = 0; x < 3; x++) {
			// Checks the block one step against the row direction from each bottom-row cell. For a
			// vertical door, row is UP, so these are the blocks beneath the bottom row, which must
			// be solid on their top face.
			BlockPos at = anchor.func_177967_a(facing.func_176735_f(), x).func_177972_a(row.func_176734_d());
			if (!world.func_175668_a(at, false) || !world.func_180495_p(at).isSideSolid(world, at, row))
				return false;
		}
		return true;
	}

	/**
	 * A module is supported by solid blocks, by a complete joined module beside it, or by a complete and
	 * solidly supported module before it in its row direction.
	 */
	public boolean supports(World world, BlockPos anchor, EnumFacing facing, boolean horizontal,
			boolean joiningPlacement) {
		EnumFacing row = horizontal ? facing : EnumFacing.UP;
		if (solidSupport(world, anchor, facing, row))
			return true;
		TileEntity installed = world.func_175668_a(anchor, false)
				? world.func_175625_s(anchor) : null;
		// Side support is considered only for a joining placement or an installed tile that joins.
		boolean joining = joiningPlacement || installed instanceof TileEntityLargeProgrammableDoor
				&& ((TileEntityLargeProgrammableDoor) installed).joins();
		if (joining)
			for (EnumFacing step : new EnumFacing[]{facing.func_176735_f(), facing.func_176746_e()}) {
				BlockPos beside = anchor.func_177967_a(step, 3);
				// The neighbour 3 blocks to either side must be this exact block, anchored right
				// there, joining, matching orientation and facing, and complete.
				if (world.func_175668_a(beside, false) && world.func_180495_p(beside).func_177230_c() == this) {
					TileEntityLargeProgrammableDoor neighbour = root(world, beside);
					if (neighbour != null && neighbour.func_174877_v().equals(beside)
							&& neighbour.isHorizontal() == horizontal && neighbour.joins()
							&& world.func_180495_p(beside).func_177229_b(field_176520_a) == facing
							&& complete(world, neighbour))
						return true;
				}
			}
		// The module one grid back along the row must itself have solid support, so support chains
		// one level only. A second vertical module can sit on a grounded one, but a third on top
		// of the second falls unless it is joined to a supported neighbour.
		BlockPos preceding = anchor.func_177967_a(row.func_176734_d(), 3);
		if (!world.func_175668_a(preceding, false))
			return false;
		TileEntityLargeProgrammableDoor base = root(world, preceding);
		return base != null && base.func_174877_v().equals(preceding)
				&& base.isHorizontal() == horizontal && (!joiningPlacement || base.joins())
				&& world.func_180495_p(preceding).func_177229_b(field_176520_a) == facing
				&& complete(world, base) && solidSupport(world, preceding, facing, row);
	}

	@Override
	public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos from) {
		if (world.field_72995_K || REMOVING.get()) {
			return;
		}

		TileEntityLargeProgrammableDoor tile = root(world, pos);
		if (tile == null) {
			TileEntity raw = world.func_175625_s(pos);
			// An orphan cell whose anchor position passes func_175667_e is scheduled with a delay
			// of 2, so validate can clear it later.
			if (raw instanceof TileEntityLargeProgrammableDoor && world.func_175667_e(((TileEntityLargeProgrammableDoor)raw).anchorPos())) world.func_175684_a(pos, this, 2);
			return;
		}

		EnumFacing front = world.func_180495_p(tile.func_174877_v()).func_177229_b(field_176520_a);

		for (int x = 0; x < 3; x++) {
			// y starts at -1 so the support row under the grid is also checked. If any of these
			// cells fails func_175667_e, the check is put off rather than judged on partial data.
			for (int y = -1; y < 3; y++) {
				if (!world.func_175667_e(tile.cell(tile.func_174877_v(), front, x, y)))
					return;
			}
		}

		// A sound assembly drops its cached join and re-reads its inputs. A failing one is
		// scheduled at the anchor, where func_180650_b calls validate for a final recheck.
		if (complete(world, tile) && supports(world, tile.func_174877_v(), front, tile.isHorizontal(), false)) {
			tile.invalidateJoin();
			tile.localInputChanged();
			updateRedstoneState(world, tile.func_174877_v(), state);
		} else
			world.func_175684_a(tile.func_174877_v(), this, 2);
	}

	@Override
	public void func_180650_b(World world, BlockPos pos, IBlockState state, Random random) {
		super.func_180650_b(world, pos, state, random);

		// Skips cells that were replaced while the tick was pending, as well as ticks on the
		// client or during a removal sweep.
		if (world.field_72995_K || REMOVING.get() || world.func_180495_p(pos).func_177230_c() != this) {
			return;
		}

		validate(world, pos);
	}

	public void validate(World world, BlockPos pos) {
		TileEntityLargeProgrammableDoor tile = root(world, pos);
		if (tile == null) {
			TileEntity raw = world.func_175625_s(pos);
			// Clears a cell whose anchor position passes func_175667_e but no longer resolves
			// through root.
			if (raw instanceof TileEntityLargeProgrammableDoor && world.func_175667_e(((TileEntityLargeProgrammableDoor)raw).anchorPos())) world.func_175698_g(pos);
			return;
		}

		EnumFacing front = world.func_180495_p(tile.func_174877_v()).func_177229_b(field_176520_a);

		for (int x = 0; x < 3; x++) {
			for (int y = -1; y < 3; y++) {
				if (!world.func_175667_e(tile.cell(tile.func_174877_v(), front, x, y)))
					return;
			}
		}

		// Uses the same gating and checks as func_189540_a; when they still fail, the anchor goes
		// to func_175655_b with true.
		if (!complete(world, tile) || !supports(world, tile.func_174877_v(), front, tile.isHorizontal(), false))
			world.func_175655_b(tile.func_174877_v(), true);
	}

	@Override
	public void func_180663_b(World world, BlockPos pos, IBlockState state) {
		TileEntity raw = world.func_175625_s(pos);
		TileEntityLargeProgrammableDoor part = raw instanceof TileEntityLargeProgrammableDoor
				? (TileEntityLargeProgrammableDoor)raw : null;
		// Only the outermost call on this thread owns the sweep. Nested calls, triggered while
		// siblings are cleared, skip straight to clearing their own tile.
		boolean assemblyRemoval = !REMOVING.get();
		EnumFacing face = state.func_177229_b(field_176520_a);
		// Captured before the other cells are cleared.
		BlockPos released = part == null ? pos : part.anchorPos(face);
		// The row recheck runs only for the outermost server-side removal outside a
		// VehicleTransfer mutation.
		boolean checkDependent = part != null && assemblyRemoval && !world.field_72995_K
				&& !VehicleTransfer.isMutating(world);

		if (assemblyRemoval) {
			REMOVING.set(true);
		}

		// Blocks displaced by the door's cells are put back on the next tick.
		Map<BlockPos, NBTTagCompound> sections = new LinkedHashMap<>();
		// Displaced sections are read before any sibling is cleared; the LinkedHashMap restores
		// them in grid order on the next tick.
		if (assemblyRemoval && !world.field_72995_K && part != null) {
			EnumFacing front = state.func_177229_b(field_176520_a);
			BlockPos anchor = part.anchorPos(front);
			for (int x = 0; x < 3; x++) {
				for (int y = 0; y < 3; y++) {
					BlockPos cell = part.cell(anchor, front, x, y);
					TileEntity other = world.func_175667_e(cell) ? world.func_175625_s(cell) : null;
					if (other instanceof TileEntityLargeProgrammableDoor && ((TileEntityLargeProgrammableDoor)other).displacedSection() != null) {
						sections.put(cell, ((TileEntityLargeProgrammableDoor)other).displacedSection());
					}
				}
			}

			if (!sections.isEmpty())
				NextTick.run(world, () -> sections.entrySet().forEach(e -> restoreSection(world, e.getKey(), e.getValue())));
		}

		try {
			if (!world.field_72995_K && part != null && part.isHorizontal()) DoorWaterGush.stop(world, pos);
			if (assemblyRemoval) {
				// A non-anchor cell finds the reader through root; if the anchor is already gone,
				// no tokens drop.
				TileEntityLargeProgrammableDoor reader = part != null && part.isAnchor() ? part : root(world, pos);
				if (!world.field_72995_K && !VehicleTransfer.isMutating(world) && reader != null)
					for (int side = 0; side < 2; side++) {
						// Both reader sides are emptied and their tokens dropped at the centre of
						// the broken cell.
						ItemStack token = reader.keyReader(side).takeForDrop();
						if (!token.func_190926_b())
							InventoryHelper.func_180173_a(world, pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5, token);
					}
				EnumFacing front = state.func_177229_b(field_176520_a);
				BlockPos anchor = part == null ? pos : part.anchorPos(front);

				for (int x = 0; x < 3; x++) {
					for (int y = 0; y < 3; y++) {
						// Without a tile, the grid is approximated from pos along the facing's
						// width direction and func_177981_b.
						BlockPos cell = part == null
								? anchor.func_177967_a(front.func_176735_f(), x).func_177981_b(y)
								: part.cell(anchor, front, x, y);
						if (!cell.equals(pos) && world.func_175667_e(cell)) {
							TileEntity other = world.func_175625_s(cell);
							// Only cells of this block naming the same anchor are cleared, so an
							// adjacent assembly is never touched.
							if (world.func_180495_p(cell).func_177230_c() == this && other instanceof TileEntityLargeProgrammableDoor && ((TileEntityLargeProgrammableDoor)other).anchorPos().equals(anchor))
								world.func_175698_g(cell);
						}
					}
				}
			}

			// Every call, nested or not, ends by calling func_175713_t on its own cell.
			world.func_175713_t(pos);
		} finally {
			// finally clears the flag even if the sweep throws, so later breaks on this thread are
			// not treated as nested.
			if (assemblyRemoval) {
				REMOVING.remove();
			}
		}

		if (checkDependent) {
			// The next module in the row may have rested on this one; let it recheck its support.
			BlockPos successor = released.func_177967_a(part.rowDirection(face), 3);
			if (world.func_175668_a(successor, false)) {
				TileEntityLargeProgrammableDoor next = root(world, successor);
				if (next != null && next.func_174877_v().equals(successor))
					func_189540_a(world.func_180495_p(successor), world, successor, this, released);
			}
		}
	}

	@Override
	public Item func_180660_a(IBlockState state, Random rand, int fortune) {
		// Drops this block's item whatever the state or fortune.
		return Item.func_150898_a(this);
	}

	@Override
	public ItemStack getPickBlock(IBlockState state, RayTraceResult ray, World world, BlockPos pos, EntityPlayer player) {
		ItemStack stack = new ItemStack(this);
		TileEntityLargeProgrammableDoor tile = root(world, pos);
		// The picked stack carries the anchor's settings under "SpaceDoorSettings", and stays
		// plain when no anchor resolves.
		if (tile != null)
			stack.func_77983_a("SpaceDoorSettings", tile.itemSettings());
		return stack;
	}

	/**
	 * Collision boxes of the whole assembly in world coordinates, or none when the cell has no anchor.
	 */
	public List<AxisAlignedBB> geometry(IBlockAccess world, BlockPos pos) {
		TileEntityLargeProgrammableDoor tile = root(world, pos);
		if (tile == null)
			return Collections.emptyList();
		// Boxes follow the anchor's facing and open value, so every cell of one grid returns the
		// same list for the whole assembly.
		IBlockState state = world.func_180495_p(tile.func_174877_v());
		EnumFacing face = state.func_177229_b(field_176520_a);
		return tile.collisionGeometry(face, state.func_177229_b(field_176519_b));
	}

	@Override
	public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
		// The part of the assembly's geometry inside this cell, relative to the cell; a full cube when empty.
		List<AxisAlignedBB> boxes = geometry(world, pos);
		AxisAlignedBB cell = new AxisAlignedBB(pos);
		AxisAlignedBB union = null;
		for (AxisAlignedBB box : boxes) {
			if (!box.func_72326_a(cell))
				continue;
			AxisAlignedBB clipped = box.func_191500_a(cell);
			union = union == null ? clipped : union.func_111270_a(clipped);
		}
		// Subtracting pos turns world coordinates into cell-relative ones: a piece spanning x 10.0
		// to 10.25 in the cell at x 10 becomes 0 to 0.25.
		return union == null ? field_185505_j
				: union.func_72317_d(-pos.func_177958_n(), -pos.func_177956_o(), -pos.func_177952_p());
	}

	@Override
	public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) {
		return field_185506_k;
	}

	@Override
	public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB entityBox,
			List<AxisAlignedBB> boxes, Entity entity, boolean actual) {
		TileEntityLargeProgrammableDoor root = root(world, pos);
		if (root == null)
			return;
		// Subclasses may shape their geometry differently, so they skip the per-cell geometry of the root.
		if (getClass() != BlockLargeProgrammableDoor.class) {
			addUncachedCollisionBoxes(world, pos, root, entityBox, boxes);
			return;
		}
		IBlockState rootState = world.func_180495_p(root.func_174877_v());
		EnumFacing facing = rootState.func_177229_b(field_176520_a);
		EnumFacing width = facing.func_176735_f();
		// The column and row locate this cell inside the grid, so the root can return geometry
		// already split per cell.
		int column = TileEntityLargeProgrammableDoor.distance(root.func_174877_v(), pos, width);
		int row = TileEntityLargeProgrammableDoor.distance(root.func_174877_v(), pos, root.rowDirection(facing));
		for (AxisAlignedBB box : root.collisionCellGeometry(facing, rootState.func_177229_b(field_176519_b), column, row))
			if (box.func_72326_a(entityBox))
				boxes.add(box);
	}

	/**
	 * Recomputes the full geometry on each call, keeps the pieces inside this cell's
	 * collisionPartition, clips them to it, and adds those that pass func_72326_a against
	 * entityBox.
	 */
	private void addUncachedCollisionBoxes(World world, BlockPos pos, TileEntityLargeProgrammableDoor root,
			AxisAlignedBB entityBox, List<AxisAlignedBB> boxes) {
		IBlockState rootState = world.func_180495_p(root.func_174877_v());
		EnumFacing front = rootState.func_177229_b(field_176520_a);
		int column = TileEntityLargeProgrammableDoor.distance(root.func_174877_v(), pos, front.func_176735_f());
		int row = TileEntityLargeProgrammableDoor.distance(root.func_174877_v(), pos, root.rowDirection(front));
		AxisAlignedBB cell = root.collisionPartition(front, column, row);
		for (AxisAlignedBB box : geometry(world, pos)) {
			if (!box.func_72326_a(cell))
				continue;
			AxisAlignedBB clipped = box.func_191500_a(cell);
			if (clipped.func_72326_a(entityBox))
				boxes.add(clipped);
		}
	}

	@Override
	public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
		// The base door with the base tile traces its collision index; everything else traces the plain boxes.
		if (getClass() == BlockLargeProgrammableDoor.class) {
			TileEntityLargeProgrammableDoor root = root(world, pos);
			if (root != null && root.getClass() == TileEntityLargeProgrammableDoor.class) {
				IBlockState actual = world.func_180495_p(root.func_174877_v());
				RayTraceResult hit = root.collisionIndex(actual.func_177229_b(field_176520_a),
						actual.func_177229_b(field_176519_b)).trace(start, end);
				// The hit is reported at pos rather than at the anchor, so the game treats the
				// traced cell as the one struck.
				return hit == null ? null : new RayTraceResult(hit.field_72307_f, hit.field_178784_b, pos);
			}
		}
		RayTraceResult nearest = null;
		double distance = Double.MAX_VALUE;
		for (AxisAlignedBB box : geometry(world, pos)) {
			RayTraceResult hit = box.func_72327_a(start, end);
			// Keeps the hit with the smallest func_72436_e value from start, so the nearest box
			// wins among overlapping ones.
			if (hit != null && start.func_72436_e(hit.field_72307_f) < distance) {
				distance = start.func_72436_e(hit.field_72307_f);
				nearest = new RayTraceResult(hit.field_72307_f, hit.field_178784_b, pos);
			}
		}
		return nearest;
	}

}
