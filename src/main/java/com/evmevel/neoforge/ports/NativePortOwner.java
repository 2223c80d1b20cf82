/*
 * Contract a block entity fulfils to be edited through NativePortMenu: it exposes its underlying
 * block entity and kind, reads and applies a Configuration, and reports inactivity, with its
 * position taken from the block entity.
 */
package com.evmevel.neoforge.ports;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Owner surface required by the port configuration dialog. */
public interface NativePortOwner {
    BlockEntity portBlockEntity();

    NativePortKind portKind();

    NativePortData.Configuration configuration();

    boolean configure(NativePortData.Configuration configuration);

    boolean inert();

    default BlockPos getBlockPos() {
        return portBlockEntity().getBlockPos();
    }
}
