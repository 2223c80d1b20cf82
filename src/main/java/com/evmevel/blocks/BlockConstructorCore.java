/*
 * Defines the controller block of a multiblock frame machine. Its dimensions come from a
 * FrameMachineDesign looked up by name, and it keeps a facing and a formed flag in block metadata.
 * Its TileEntityConstructor holds the machine's working state. A right-click runs a fixed chain of
 * checks: Maxwell drive, digitizer sampling, wall placement, observer and builder screens, token
 * slots, then assembly, dismantling or activity cycling, so earlier branches shadow later ones.
 * Once formed, solidity follows ConstructorWallSupport, while neighbour changes, block ticks and
 * removal are handed to the tile entity and TokenSlotInteractions.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.container.ContainerMaxwellDrive;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityConstructor;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockConstructorCore extends BlockVandorDirectional {
  /**
   * Formed flag, stored in metadata bit 4 next to the facing; the constructor makes false the
   * default.
   */
  public static final PropertyBool FORMED = PropertyBool.func_177716_a("formed");
  /**
   * Design name is kept so specification() can fetch the FrameMachineDesign on each call instead
   * of holding the spec object.
   */
  public final String design;
  public final int width, height, depth;

  /**
   * Delegates to the specification constructor through the design lookup, which supplies width,
   * height and depth.
   */
  public BlockConstructorCore(final String design, final int width, final int height) {
    this(FrameMachineDesign.get(design));
  }

  public BlockConstructorCore(final FrameMachineDesign spec) {
    super(spec.block);
    this.design = spec.design;
    this.width = spec.width;
    this.height = spec.height;
    this.depth = spec.depth;
    // Default state is unformed, so a freshly placed core counts as fully solid until its formed
    // flag is set.
    func_180632_j(this.func_176223_P().func_177226_a(FORMED, Boolean.valueOf(false)));
  }

  public FrameMachineDesign specification() {
    return FrameMachineDesign.get(this.design);
  }

  @Override
  protected BlockStateContainer func_180661_e() {
    return new BlockStateContainer(this, new IProperty[] {FACING, FORMED});
  }

  @Override
  public IBlockState func_176203_a(final int meta) {
    // The low two bits carry the facing and bit 4 the formed flag; for example, meta 6 gives
    // facing from 6 & 3 = 2 and formed true.
    return super.func_176203_a(meta & 3).func_177226_a(FORMED, Boolean.valueOf((meta & 4) != 0));
  }

  @Override
  public int func_176201_c(final IBlockState state) {
    // Inverse of the decoding above; it relies on the parent's facing meta fitting in the low two
    // bits, so ORing in 4 cannot collide with it.
    return super.func_176201_c(state) | (state.func_177229_b(FORMED).booleanValue() ? 4 : 0);
  }

  @Override
  public boolean hasTileEntity(IBlockState state) {
    return true;
  }

  @Override
  public TileEntity createTileEntity(World world, IBlockState state) {
    return new TileEntityConstructor();
  }

  @Override
  public boolean func_149662_c(final IBlockState state) {
    return false;
  }

  public boolean isSideSolid(final IBlockState state, final IBlockAccess world,
      final BlockPos pos, final EnumFacing side) {
    // Unformed cores are solid on every side; once formed, solidity follows ConstructorWallSupport
    // for this position.
    return !state.func_177229_b(FORMED).booleanValue() || ConstructorWallSupport.solid(world, pos);
  }

  public BlockFaceShape func_193383_a(
      final IBlockAccess world,
      final IBlockState state,
      final BlockPos pos,
      final EnumFacing side) {
    // Mirrors isSideSolid: UNDEFINED only for a formed core whose wall support is not solid, so
    // face attachment agrees with the solidity check.
    return state.func_177229_b(FORMED).booleanValue()
            && !ConstructorWallSupport.solid(world, pos)
        ? BlockFaceShape.UNDEFINED
        : BlockFaceShape.SOLID;
  }

  @Override
  public boolean func_149686_d(final IBlockState state) {
    return false;
  }

  @Override
  public int func_149717_k(final IBlockState state) {
    return 0;
  }

  /**
   * Each branch returns at once, so their order decides precedence; false is returned only when a
   * formed solid wall should let a held block be placed.
   */
  @Override
  public boolean func_180639_a(
      final World world,
      final BlockPos pos,
      final IBlockState state,
      final EntityPlayer player,
      final EnumHand hand,
      final EnumFacing side,
      final float x,
      final float y,
      final float z) {
    // Runs on both sides before the client returns early, so the Maxwell drive container opens
    // without any later branch being checked.
    if (state.func_177229_b(FORMED).booleanValue() && "longburn_drive".equals(this.design)
        && !player.func_70093_af()) {
      ContainerMaxwellDrive.open(player, world, pos);
      return true;
    }
    final TileEntity early = world.func_175625_s(pos);
    // Sampling needs a formed core, an active digitize, a player hit on the enclosure and a held
    // block item. The client only consumes the click, while the server tries to place the sample
    // and reports a failure to the player.
    if (state.func_177229_b(FORMED).booleanValue()
        && early instanceof TileEntityConstructor
        && ((TileEntityConstructor) early).digitizing()
        && ((TileEntityConstructor) early).enclosureHit(player)
        && player.func_184586_b(hand).func_77973_b() instanceof ItemBlock) {
      if (!world.field_72995_K
          && !((TileEntityConstructor) early).placeDigitizeSample(player, hand)) {
        player.func_146105_b(new TextComponentString(
            "Insert one supported block while the Digitizer is idle."), true);
      }
      return true;
    }
    // Returns false on both sides so normal placement puts the held block against a formed, solid
    // wall.
    if (state.func_177229_b(FORMED).booleanValue()
        && ConstructorWallSupport.solid(world, pos)
        && player.func_184586_b(hand).func_77973_b() instanceof ItemBlock) {
      return false; // Lets the held block be placed against the wall.
    }
    // Everything below runs on the server only; the client just consumes the click.
    if (world.field_72995_K) return true;
    final TileEntityConstructor tile = (TileEntityConstructor) world.func_175625_s(pos);
    // Observers open GUI 22 for non-sneaking players, so the data chip message below is only
    // reached while sneaking.
    if (state.func_177229_b(FORMED).booleanValue() && tile.observer()
        && !player.func_70093_af()) {
      player.openGui(
          EvmeVel.instance,
          22,
          world,
          pos.func_177958_n(),
          pos.func_177956_o(),
          pos.func_177952_p());
      return true;
    }
    if (state.func_177229_b(FORMED).booleanValue() && tile.observer()
        && player.func_184586_b(hand).func_77973_b()
            == ModItems.DATA_CHIP) {
      player.func_146105_b(new TextComponentString(
          "This observer has no chip slot."), true);
      return true;
    }

    // Builders try the synthesis module, then a token mount hit, then taking a completed core, and
    // otherwise open GUI 33; sneaking skips this whole block.
    if (state.func_177229_b(FORMED).booleanValue() && tile.builder()
        && !player.func_70093_af()) {
      if (tile.synthesisModuleInteraction(player, hand)) return true;
      if (tile.mount() != null && tile.mount().hit(player)) {
        return TokenSlotInteractions.activate(tile, player, hand);
      }
      if (tile.takeCompletedCore(player, hand)) return true;
      player.openGui(
          EvmeVel.instance,
          33,
          world,
          pos.func_177958_n(),
          pos.func_177956_o(),
          pos.func_177952_p());
      return true;
    }
    // Token slots catch a click aimed at the mount or made with an item the tile accepts, before
    // the sneak and assembly handling below.
    if (state.func_177229_b(FORMED).booleanValue() && tile.mount() != null
        && (tile.mount().hit(player)
            || tile.accepts(player.func_184586_b(hand)))) {
      return TokenSlotInteractions.activate(tile, player, hand);
    }
    // Sneaking on a formed core dismantles it. Clicking an unformed core tries to assemble it and
    // reports the problem on failure, in the order width x depth x height; for example, width 5,
    // depth 3, height 4 prints "5 x 3 x 4 frame: " plus the problem. A formed core with state
    // models cycles its activity.
    if (state.func_177229_b(FORMED).booleanValue() && player.func_70093_af())
      tile.dismantle();
    else if (!state.func_177229_b(FORMED).booleanValue() && !tile.assemble())
      player.func_146105_b(
          new TextComponentString(
              (tile.maxwell()
                      ? "Maxwell Drive frame"
                      : this.width + " x " + this.depth + " x " + this.height + " frame")
                  + ": " + tile.assemblyProblem()),
          true);
    else if (state.func_177229_b(FORMED).booleanValue()
        && this.specification().state_models != null) {
      // Cycles first and then reads the activity back, so the message names the state just
      // entered.
      tile.cycleActivity();
      player.func_146105_b(
          new TextComponentString(
              "Activity: " + this.specification().stateLabel(tile.activity())),
          true);
    }
    return true;
  }

  @Override
  public void func_180663_b(
      final World world, final BlockPos pos, final IBlockState state) {
    // Dismantling sees the outgoing state, and token slot contents are dropped, before the
    // inherited removal runs.
    final TileEntity tile = world.func_175625_s(pos);
    if (tile instanceof TileEntityConstructor)
      ((TileEntityConstructor) tile).dismantle(state);
    TokenSlotInteractions.drop(world, pos);
    super.func_180663_b(world, pos, state);
  }

  @Override
  public int func_180651_a(final IBlockState state) {
    // Drops use metadata 0 whatever the facing or formed state.
    return 0;
  }

  @Override
  public void func_180650_b(
      final World world,
      final BlockPos pos,
      final IBlockState state,
      final Random random) {
    // Block ticks only drive token slot processing.
    TokenSlotInteractions.tick(world, pos);
  }
  @Override
  public boolean func_149744_f(final IBlockState state) {
    return false;
  }

  @Override
  public void func_189540_a(
      final IBlockState state,
      final World world,
      final BlockPos pos,
      final Block block,
      final BlockPos from) {
    // Parts pass their own positions to the same sampleInput call, so the core learns where a
    // neighbour change was seen.
    final TileEntity raw = world.func_175625_s(pos);
    if (raw instanceof TileEntityConstructor)
      ((TileEntityConstructor) raw).sampleInput(pos);
  }

  @Override
  public int func_176211_b(
      final IBlockState s, final IBlockAccess w, final BlockPos p, final EnumFacing f) {
    return 0;
  }

  @Override
  public int func_180656_a(
      final IBlockState s, final IBlockAccess w, final BlockPos p, final EnumFacing f) {
    return 0;
  }

  public static final int DEPTH = 3;
}
