/*
 * Keeps every setting of a two-block door on the tile entity of its lower half, and reads that
 * tile through lowerTile from either half. From it the block works out the PAIRED flag, the panel
 * side and the selection and collision boxes, none of which are kept in metadata. A right-click
 * runs through three gates in order: the security readers, then the settings dialog, then the
 * manual toggle, which also moves a manual mate. Placing picks the facing and hinge, adds the
 * upper half and loads the item's "SpaceDoorSettings" tag. Pick-block writes that same tag back,
 * so a picked door places with the same settings.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.items.ModItems;
import com.evmevel.render.SpaceDoorBounds;
import com.evmevel.render.SpaceDoorControlPanel;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.VehicleTransfer;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.InventoryHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * The programmable space door: both halves carry a TileEntitySpaceDoor, the lower one holds the
 * settings. Clicks go to the security readers of a secured door, open the dialog when sneaking (or
 * in creative on the panel), and otherwise toggle a manual door.
 */
public class BlockConfigurableSpaceDoor extends BlockDetailedDoor {
  /** Whether the door stands beside its mate as a double door; never stored, always computed. */
  public static final PropertyBool PAIRED = PropertyBool.func_177716_a("paired");

  /**
   * Only stored and returned by slidingModel(); the boxes and the click handling read
   * tile.isSliding() instead.
   */
  private final boolean slidingModel;
  /** The plain door block this one pairs with as an item, if any. */
  public final Block paired;

  public BlockConfigurableSpaceDoor(String name, boolean slidingModel, Block paired) {
    super(name);
    this.slidingModel = slidingModel;
    this.paired = paired;
    // PAIRED starts false in the default state; only the actual state ever sets it true.
    func_180632_j(func_176223_P().func_177226_a(PAIRED, false));
  }

  public boolean slidingModel() {
    return slidingModel;
  }

  @Override
  protected BlockStateContainer func_180661_e() {
    // PAIRED has to be listed here next to the inherited door properties, or the constructor could
    // not set it on the default state.
    return new BlockStateContainer(this, new IProperty[] {field_176523_O, field_176520_a, field_176519_b, field_176521_M,
        field_176522_N, PAIRED});
  }

  @Override
  public boolean hasTileEntity(IBlockState state) {
    // Both halves get a tile, so lowerTile can still find one when the upper half is asked about
    // and the block at pos is not a BlockVandorDoor.
    return true;
  }

  @Override
  public TileEntity createTileEntity(World world, IBlockState state) {
    return new TileEntitySpaceDoor();
  }

  /** The lower half's tile, or null. */
  static TileEntitySpaceDoor lowerTile(IBlockAccess world, BlockPos pos) {
    // Maps to the lower half only when the block at pos is a BlockVandorDoor; any other block is
    // looked up at pos itself. Callers take null as "no settings": the box becomes the full block
    // and clicks are refused.
    IBlockState state = world.func_180495_p(pos);
    BlockPos lower = state.func_177230_c() instanceof BlockVandorDoor ? lower(state, pos) : pos;
    TileEntity tile = world.func_175625_s(lower);
    return tile instanceof TileEntitySpaceDoor ? (TileEntitySpaceDoor) tile : null;
  }

  @Override
  public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
    IBlockState actual = super.func_176221_a(state, world, pos);
    TileEntitySpaceDoor tile = lowerTile(world, pos);
    // Worked out again on every call from the lower tile's mate; a missing tile gives false.
    return actual.func_177226_a(PAIRED, tile != null && tile.mate() != null);
  }

  /** Which side of the leaf shows the control panel; none without a panel or between two doors. */
  public static SpaceDoorControlPanel.Side panelSide(World world, BlockPos pos, IBlockState actual) {
    TileEntitySpaceDoor tile = lowerTile(world, pos);
    // No tile or no panel gives NONE before any neighbour is read.
    if (tile == null || !tile.hasPanel()) return SpaceDoorControlPanel.Side.NONE;
    EnumFacing face = actual.func_177229_b(FACING);
    BlockPos lower = lower(actual, pos);
    // Checks the two neighbours on either side of the lower half for configurable doors with the
    // same facing.
    boolean left = beside(world, lower.func_177972_a(face.func_176746_e()), face);
    boolean right = beside(world, lower.func_177972_a(face.func_176735_f()), face);
    // panelSide is static and may be handed another door's state, so PAIRED is read only when that
    // state belongs to this class.
    boolean pairedDoor = actual.func_177230_c() instanceof BlockConfigurableSpaceDoor && actual.func_177229_b(PAIRED);
    return SpaceDoorControlPanel.side(actual.func_177229_b(HINGE) == BlockDoor.EnumHingePosition.RIGHT,
        tile.isSliding(), pairedDoor, left, right);
  }

  private static boolean beside(World world, BlockPos pos, EnumFacing facing) {
    // Positions the world has not loaded count as no neighbour, and their state is never read.
    if (!world.func_175667_e(pos)) return false;
    IBlockState state = world.func_180495_p(pos);
    return state.func_177230_c() instanceof BlockConfigurableSpaceDoor && state.func_177229_b(FACING) == facing;
  }

  /**
   * The leaf box: a closed or sliding leaf across the block, an open rotating leaf along its hinge,
   * shifted along the facing by the placement depth.
   */
  @Override
  public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
    TileEntitySpaceDoor tile = lowerTile(world, pos);
    if (tile == null) return field_185505_j;
    // Uses the actual state so that PAIRED is current; the stored state always holds false.
    IBlockState actual = state.func_185899_b(world, pos);
    int face = actual.func_177229_b(FACING).func_176745_a();
    boolean open = actual.func_177229_b(OPEN), sliding = tile.isSliding();
    // A sliding leaf, or a closed rotating one, uses the closed box. Only an open rotating leaf
    // also depends on the hinge, the frame and pairing.
    AxisAlignedBB local = sliding || !open ? SpaceDoorBounds.closed(AxisAlignedBB::new, face, sliding)
        : SpaceDoorBounds.rotatingOpen(AxisAlignedBB::new, face,
            actual.func_177229_b(HINGE) == BlockDoor.EnumHingePosition.LEFT, tile.isFramed(), actual.func_177229_b(PAIRED));
    // Shifts the local box along the facing by the tile's positionOffset; the last flag is true
    // only for an open rotating leaf.
    return SpaceDoorBounds.positioned(AxisAlignedBB::new, local.field_72340_a, local.field_72338_b, local.field_72339_c,
        local.field_72336_d, local.field_72337_e, local.field_72334_f, face, tile.positionOffset(), !sliding && open);
  }

  /** An open sliding leaf has left the opening. */
  @Override
  public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) {
    TileEntitySpaceDoor tile = lowerTile(world, pos);
    // Returns the block's empty collision box, so entities pass through an open sliding leaf. In
    // every other case collision matches the selection box.
    if (tile != null && tile.isSliding() && state.func_185899_b(world, pos).func_177229_b(OPEN)) return field_185506_k;
    return func_185496_a(state, world, pos);
  }

  @Override
  public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
      EnumFacing face, float x, float y, float z) {
    TileEntitySpaceDoor tile = lowerTile(world, pos);
    if (tile == null) return false;
    // Turns the block-relative hit into world coordinates. For example, pos (10, 64, -3) with a
    // hit at (0.5, 0.25, 0.9) gives (10.5, 64.25, -2.1).
    Vec3d hit = new Vec3d(pos.func_177958_n() + x, pos.func_177956_o() + y, pos.func_177952_p() + z);
    boolean panelHit = tile.readerHit(hit, face);
    // Sneaking or holding the configurizer skips the security readers.
    boolean tool = player.func_184586_b(hand).func_77973_b() == ModItems.CONFIGURIZER;
    // On a secured door, a click that is neither on a reader nor by a credential holder still
    // returns true. The click is taken and nothing else happens.
    if (tile.securityMode() > 0 && !player.func_70093_af() && !tool) {
      if (panelHit || tile.holdingCredential(player, hand))
        return tile.useSecurity(player, hand, tile.readerIndex(hit));
      return true;
    }
    // Past security, only the main hand can open the dialog or toggle the door.
    if (hand != EnumHand.MAIN_HAND) return false;
    // Sneaking opens the dialog; creative players also open it from the panel. Creative players get
    // the full door dialog (3), others the channel dialog (2).
    if (player.func_70093_af() || player.field_71075_bZ.field_75098_d && panelHit) {
      // The dialog opens at the lower tile's position so that it reaches the tile holding the
      // settings; only the server opens it.
      BlockPos root = tile.func_174877_v();
      if (!world.field_72995_K)
        player.openGui(EvmeVel.instance, player.field_71075_bZ.field_75098_d ? 3 : 2, world, root.func_177958_n(),
            root.func_177956_o(), root.func_177952_p());
      return true;
    }
    // The toggle runs only on the server, but both sides report the click as handled.
    if (!world.field_72995_K) toggle(world, tile);
    return true;
  }

  /** Only manual doors (no security, trigger 0) toggle; a manual mate follows. Powered is kept. */
  private static void toggle(World world, TileEntitySpaceDoor tile) {
    // Doors with a security mode or a nonzero trigger ignore clicks entirely.
    if (tile.securityMode() != 0 || tile.getTrigger() != 0) return;
    BlockPos lower = tile.func_174877_v();
    IBlockState state = world.func_180495_p(lower);
    if (!(state.func_177230_c() instanceof BlockVandorDoor)) return;
    // The new value is the inverse of this door's OPEN, and the mate gets that same value, not its
    // own inverse. So a pair that is out of step ends up in step.
    boolean open = !state.func_177229_b(OPEN);
    ((BlockVandorDoor) state.func_177230_c()).func_176512_a(world, lower, open);
    BlockPos mate = tile.mate();
    TileEntitySpaceDoor other = mate == null ? null : lowerTile(world, mate);
    // The mate follows only when it is manual too and its block is still a BlockVandorDoor.
    if (other != null && other.securityMode() == 0 && other.getTrigger() == 0
        && world.func_180495_p(mate).func_177230_c() instanceof BlockVandorDoor)
      ((BlockVandorDoor) world.func_180495_p(mate).func_177230_c()).func_176512_a(world, mate, open);
  }

  /** Both halves must fit below the build height, on a block with a solid top. */
  @Override
  public boolean func_176196_c(World world, BlockPos pos) {
    BlockPos below = pos.func_177977_b();
    // Both y and y + 1 must lie inside the world. With a height of 256, y = 254 passes (255 < 256)
    // and y = 255 fails.
    return pos.func_177956_o() > 0 && pos.func_177956_o() + 1 < world.func_72800_K()
        && world.func_180495_p(below).isSideSolid(world, below, EnumFacing.UP)
        && super.func_176196_c(world, pos) && super.func_176196_c(world, pos.func_177984_a());
  }

  /**
   * The front faces the placing player. A same-facing door on exactly one side decides the hinge;
   * otherwise the hit position does.
   */
  @Override
  public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float x, float y, float z, int meta,
      EntityLivingBase placer) {
    // Takes the opposite of the placer's facing, so the front faces the player.
    EnumFacing facing = placer.func_174811_aO().func_176734_d();
    boolean left = sameFacingDoor(world, pos.func_177972_a(facing.func_176746_e()), facing);
    boolean right = sameFacingDoor(world, pos.func_177972_a(facing.func_176735_f()), facing);
    BlockDoor.EnumHingePosition hinge;
    // A matching door on exactly one side sets the hinge: a door on the left gives LEFT, on the
    // right gives RIGHT. Doors on both sides or on neither fall through to the hit position.
    if (left != right) hinge = left ? BlockDoor.EnumHingePosition.LEFT : BlockDoor.EnumHingePosition.RIGHT;
    else {
      // Decides from the hit position where a neighbour does not. For example, facing NORTH with x
      // = 0.7 gives visualLeft true and so a RIGHT hinge.
      boolean visualLeft = facing == EnumFacing.NORTH ? x > .5F : facing == EnumFacing.SOUTH ? x < .5F
          : facing == EnumFacing.WEST ? z < .5F : z > .5F;
      hinge = visualLeft ? BlockDoor.EnumHingePosition.RIGHT : BlockDoor.EnumHingePosition.LEFT;
    }
    return func_176223_P().func_177226_a(FACING, facing).func_177226_a(HINGE, hinge)
        .func_177226_a(HALF, BlockDoor.EnumDoorHalf.LOWER);
  }

  /**
   * Stricter than beside: the block must be this exact block, with an upper half above it and its
   * lower half at pos.
   */
  private boolean sameFacingDoor(World world, BlockPos pos, EnumFacing facing) {
    if (!world.func_175667_e(pos)) return false;
    IBlockState state = world.func_180495_p(pos);
    IBlockState above = world.func_180495_p(pos.func_177984_a());
    return state.func_177230_c() == this && above.func_177230_c() == this
        && state.func_177229_b(HALF) == BlockDoor.EnumDoorHalf.LOWER && state.func_177229_b(FACING) == facing;
  }

  /** Places the upper half, then hands the item's settings to the new door. */
  @Override
  public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
    if (state.func_177229_b(HALF) == BlockDoor.EnumDoorHalf.LOWER)
      world.func_180501_a(pos.func_177984_a(), state.func_177226_a(HALF, BlockDoor.EnumDoorHalf.UPPER), 2);
    // Looks up the tile only after the upper half exists; with no settings tag the tile keeps its
    // defaults.
    TileEntitySpaceDoor tile = lowerTile(world, pos);
    if (tile != null && stack.func_179543_a("SpaceDoorSettings") != null)
      tile.applyItemSettings(stack.func_179543_a("SpaceDoorSettings"));
    if (tile != null && !world.field_72995_K) updateRedstoneState(world, pos, world.func_180495_p(pos));
  }

  /** Scheduled ticks run the security readers' timers. */
  @Override
  public void func_180650_b(World world, BlockPos pos, IBlockState state, Random random) {
    // Server only. The tile is read at pos itself, not through lowerTile, so each half runs its
    // own readers 0 and 1.
    if (world.field_72995_K) return;
    TileEntity raw = world.func_175625_s(pos);
    if (raw instanceof TileEntitySpaceDoor)
      for (int side = 0; side < 2; side++) ((TileEntitySpaceDoor) raw).keyReader(side).scheduledTick();
  }

  /** Inserted credentials drop with the door, except while a vehicle transfer moves blocks. */
  @Override
  public void func_180663_b(World world, BlockPos pos, IBlockState state) {
    // The tile is read before the superclass call. While VehicleTransfer is mutating the world,
    // nothing drops.
    TileEntity raw = world.func_175625_s(pos);
    if (!world.field_72995_K && !VehicleTransfer.isMutating(world) && raw instanceof TileEntitySpaceDoor)
      for (int side = 0; side < 2; side++) {
        ItemStack token = ((TileEntitySpaceDoor) raw).keyReader(side).takeForDrop();
        // Empty stacks from takeForDrop are skipped; anything else drops at the block centre.
        if (!token.func_190926_b())
          InventoryHelper.func_180173_a(world, pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5,
              pos.func_177952_p() + 0.5, token);
      }
    super.func_180663_b(world, pos, state);
  }

  @Override
  public ItemStack getPickBlock(IBlockState state, RayTraceResult ray, World world, BlockPos pos, EntityPlayer player) {
    ItemStack stack = new ItemStack(this);
    TileEntitySpaceDoor tile = lowerTile(world, pos);
    // Writes the same key that placement reads, so placing the picked stack gives the same
    // settings.
    if (tile != null) stack.func_77983_a("SpaceDoorSettings", tile.itemSettings());
    return stack;
  }
}
