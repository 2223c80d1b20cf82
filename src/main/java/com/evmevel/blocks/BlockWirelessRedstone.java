/*
 * Defines a directional block that acts as a wireless redstone transmitter or receiver, fixed by
 * the constructor flag, and that always carries a TileEntityWirelessRedstone holding its signal
 * state. The facing lives in the block state and metadata, comes from the placer's position on
 * placement, and follows rotation and mirroring. Signal queries read the tile: a transmitter emits
 * its local level out of its facing side, while a receiver emits the tile's output level out of
 * the side opposite its facing. On the server, neighbour changes make the tile sample its input,
 * and a main-hand click opens GUI id 23.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityWirelessRedstone;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** Wireless redstone endpoint block: transmitter or receiver. */
public final class BlockWirelessRedstone extends BlockVandor {
  public static final PropertyDirection FACING = PropertyDirection.func_177714_a("facing");
  public final boolean transmitter;

  public BlockWirelessRedstone(boolean transmitter) {
    // The registry name depends on the mode, for example true gives "redstone_transmitter_block".
    super("redstone_" + (transmitter ? "transmitter_block" : "receiver_block"));
    this.transmitter = transmitter;
    func_180632_j(field_176227_L.func_177621_b().func_177226_a((IProperty) FACING, EnumFacing.NORTH));
  }

  @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, new IProperty[]{(IProperty) FACING}); }
  @SuppressWarnings("deprecation")
  @Override public IBlockState func_176203_a(int meta) {
    // floorMod keeps any metadata inside the six facing indices, so 7 maps to 1 and -1 maps to 5
    // instead of failing.
    return func_176223_P().func_177226_a((IProperty) FACING, EnumFacing.func_82600_a(Math.floorMod(meta, 6)));
  }
  @Override public int func_176201_c(IBlockState state) {
    // Stores the facing's index, which the reverse mapping above returns unchanged for 0 to 5.
    return ((EnumFacing) state.func_177229_b((IProperty) FACING)).func_176745_a();
  }
  @SuppressWarnings("deprecation")
  @Override public IBlockState func_185499_a(IBlockState state, Rotation rotation) {
    return state.func_177226_a((IProperty) FACING, rotation.func_185831_a((EnumFacing) state.func_177229_b((IProperty) FACING)));
  }
  @SuppressWarnings("deprecation")
  @Override public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
    return state.func_177226_a((IProperty) FACING, mirror.func_185803_b((EnumFacing) state.func_177229_b((IProperty) FACING)));
  }
  @Override public IBlockState func_180642_a(World worldIn, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer) {
    // The facing is derived only from the position and the placer; the clicked face and hit point
    // are ignored.
    return func_176223_P().func_177226_a((IProperty) FACING, EnumFacing.func_190914_a(pos, placer));
  }

  @Override public boolean hasTileEntity(IBlockState state) { return true; }
  @Override public TileEntity createTileEntity(World world, IBlockState state) { return new TileEntityWirelessRedstone(); }
  @Override public boolean isSideSolid(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) { return true; }
  @SuppressWarnings("deprecation")
  @Override public boolean func_149744_f(IBlockState state) { return true; }
  @Override public boolean canConnectRedstone(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
    // Wires attach only on the side opposite the facing, the same side a receiver outputs on.
    return side == ((EnumFacing) state.func_177229_b((IProperty) FACING)).func_176734_d();
  }

  @Override
  public boolean shouldCheckWeakPower(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
    return false;
  }

  @SuppressWarnings("deprecation")
  @Override
  public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
    TileEntity te = world.func_175625_s(pos);
    // With no matching tile, such as before it is created, the block emits nothing.
    if (!(te instanceof TileEntityWirelessRedstone)) return 0;
    TileEntityWirelessRedstone tile = (TileEntityWirelessRedstone) te;
    // A transmitter emits only when TransmitterSlots allows local redstone for this tile and the
    // queried side equals the facing; otherwise it returns 0.
    if (transmitter) return TransmitterSlots.localRedstone(te)&&side==state.func_177229_b((IProperty) FACING)?tile.localSignalLevel(0):0;
    return side == ((EnumFacing) state.func_177229_b((IProperty) FACING)).func_176734_d() ? tile.getOutputLevel() : 0;
  }

  /**
   * Delegates so that both signal queries always report the same level for a side.
   */
  @Override public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) { return func_180656_a(state, world, pos, side); }
  @Override
  public void func_189540_a(IBlockState state, World world, BlockPos pos, Block neighborBlock, BlockPos neighborPos) {
    // Only server worlds sample the input; client worlds skip it.
    if (!world.field_72995_K && world.func_175625_s(pos) instanceof TileEntityWirelessRedstone) {
      ((TileEntityWirelessRedstone) world.func_175625_s(pos)).sampleInput();
    }
  }

  @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
    // The off-hand call returns false, so one click is handled once; the main hand returns true on
    // both sides while only the server opens the GUI.
    if (hand != EnumHand.MAIN_HAND) { return false; }
    if (!world.field_72995_K) { player.openGui(EvmeVel.instance, 23, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()); }
    return true;
  }

  @Override public void func_180663_b(World world, BlockPos pos, IBlockState state) {
    super.func_180663_b(world, pos, state);
    // After the base removal, neighbours of this position and of the block in front along the
    // facing are notified, so blocks that were reading its output update once it is gone.
    world.func_175685_c(pos, this, false);
    world.func_175685_c(pos.func_177972_a((EnumFacing) state.func_177229_b((IProperty) FACING)), this, false);
  }
}
