package com.evmevel.blocks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;

/** The unlit form of a console lamp, paired with its lit block. */
public class BlockLampOff extends BlockVandorConsole {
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
}
