/*
 * Operation 0 allows value 0 up to max(11, GANTRY.size() - 1) and needs an empty channel list; for
 * example, the limit is 11 whenever GANTRY has 12 or fewer entries. Operation 1 allows 0 to 2 with
 * any channels. pos is kept as an immutable copy.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;

/** Validated builder choice; rejects out-of-range operations and values. */
public record NativeBuilderEdit(int window, BlockPos pos, int operation, int value,
                                ChannelList channels) {
    public NativeBuilderEdit(int window, BlockPos pos, int operation, int value, ChannelList channels) {
        int maximum = operation == 0 ? Math.max(11,
                NativeBuilderProducts.GANTRY.size() - 1)
                : 2;
        if (window < 0 || pos == null || channels == null || operation < 0 || operation > 1 || value < 0 || value > maximum || operation == 0 && !channels.isEmpty()) throw new IllegalArgumentException("Builder choices");
        this.window = window; this.pos = pos.immutable(); this.operation = operation;
        this.value = value; this.channels = channels;
    }
}
