/*
 * Unlit console lamp that records itself in a static map from its lit block when constructed. twin
 * uses that map and the stored lit block to swap a lamp between its two forms as power changes,
 * while keeping its FACING and VERTICAL values.
 */
package com.evmevel.blocks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;

/** The unlit form of a console lamp, paired with its lit block. */
public class BlockLampOff extends BlockVandorConsole {
  /**
   * The map is keyed by the lit block. A second unlit lamp built for the same lit block replaces
   * the first entry.
   */
  private static final Map<Block, BlockLampOff> BY_ON = new ConcurrentHashMap<>();
  private final BlockLamp on;

  public BlockLampOff(String name, BlockLamp on) {
    super(name);
    this.on = on;
    BY_ON.put(on, this);
  }

  public Block getOnBlock() { return on; }

  /** The unlit block paired with a lit lamp, or null. */
  public static BlockLampOff byOn(Block on) { return on == null ? null : BY_ON.get(on); }

  /** The lit or unlit twin of a lamp for this power, placed as the lamp was; any other state as it is. */
  public static IBlockState twin(IBlockState state, boolean powered) {
    Block block = state.func_177230_c();
    // Powered and unlit gives the lit block; unpowered and lit gives byOn's result. In every other
    // case next is null, so the state is returned unchanged.
    Block next = powered && block instanceof BlockLampOff ? ((BlockLampOff) block).on
        : !powered && block instanceof BlockLamp ? byOn(block) : null;
    return next == null ? state : next.func_176223_P().func_177226_a(FACING, state.func_177229_b(FACING))
        .func_177226_a(VERTICAL, state.func_177229_b(VERTICAL));
  }
}
