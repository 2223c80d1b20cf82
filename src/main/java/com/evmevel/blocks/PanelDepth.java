/*
 * Forwards each call to PanelDepthPolicy unchanged. The facing overload first turns the facing
 * into its integer index. start and offset pass a depth index straight through to the policy.
 */
package com.evmevel.blocks;

import com.evmevel.render.PanelDepthPolicy;

import net.minecraft.util.EnumFacing;

/**
Hit coordinate to depth-plane mapping, delegated to the shared render policy.
*/
public final class PanelDepth {
    private PanelDepth() {
    }

    public static int fromHit(float coordinate) {
        return PanelDepthPolicy.fromHit(coordinate);
    }

    public static int fromHit(EnumFacing facing, float hitX, float hitZ) {
        return PanelDepthPolicy.fromHit(facing.func_176745_a(), hitX, hitZ);
    }

    public static int start(int depth) {
        return PanelDepthPolicy.start(depth);
    }

    public static int offset(int depth) {
        return PanelDepthPolicy.offset(depth);
    }
}
