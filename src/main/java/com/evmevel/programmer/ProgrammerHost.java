/*
 * Lets programmer code read a host block's controller flag, status, facing and origin; the example
 * card mask defaults to zero.
 */
package com.evmevel.programmer;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

public interface ProgrammerHost {
    boolean isProgrammerController();
    ProgrammerStatus getProgrammerStatus();
    EnumFacing getProgrammerFacing();
    BlockPos getProgrammerOrigin();
    default int getProgrammerExampleCardMask() { return 0; }
}
