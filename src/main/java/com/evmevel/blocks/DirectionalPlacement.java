/*
 * Static helpers that choose an EnumFacing for a placed block, either from the placing entity's
 * own facing or through PlayerViewFacing.
 */
package com.evmevel.blocks;

import com.evmevel.placement.PlayerViewFacing;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.EnumFacing;

public final class DirectionalPlacement {
    private DirectionalPlacement() {
    }

    static EnumFacing alongPlayer(EntityLivingBase placer) {
        return placer.func_174811_aO();
    }

    static EnumFacing towardPlayer(EntityLivingBase placer) {
        return alongPlayer(placer).func_176734_d();
    }

    /**
     * Passes field_70125_A and the func_176745_a int of the placer's facing, then maps the
     * returned int back with func_82600_a.
     */
    public static EnumFacing towardView(EntityLivingBase placer) {
        return EnumFacing.func_82600_a(
                PlayerViewFacing.towardView(placer.field_70125_A, placer.func_174811_aO().func_176745_a()));
    }
}
