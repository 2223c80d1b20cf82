package com.evmevel.blocks;

/**
 * Full programmable housing cube. Facing, placement, configuration screen and configured drops
 * come from the screen selector base; the port counterpart is neoforge.ProgrammableBlock.
 */
public class BlockProgrammableBlock extends BlockAnimatedScreenSelector {
    public BlockProgrammableBlock(String name) {
        super(name);
    }
}
