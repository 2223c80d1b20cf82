/*
 * Rotates a block-local box, built as if the panel faced north, about the vertical axis into
 * another horizontal facing, mirroring coordinates as 1 - v within the unit block.
 */
package com.evmevel.blocks;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;

public final class PanelPlacement {
    private PanelPlacement() {}

    public static AxisAlignedBB rotateFromNorth(AxisAlignedBB box, EnumFacing facing) {
        switch (facing) {
            case EAST:
                return new AxisAlignedBB(1 - box.field_72334_f, box.field_72338_b, box.field_72340_a,
                    1 - box.field_72339_c, box.field_72337_e, box.field_72336_d);
            case SOUTH:
                return new AxisAlignedBB(1 - box.field_72336_d, box.field_72338_b, 1 - box.field_72334_f,
                    1 - box.field_72340_a, box.field_72337_e, 1 - box.field_72339_c);
            case WEST:
                return new AxisAlignedBB(box.field_72339_c, box.field_72338_b, 1 - box.field_72336_d,
                    box.field_72334_f, box.field_72337_e, 1 - box.field_72340_a);
            // NORTH needs no change, and UP and DOWN also fall through here unchanged, so vertical
            // facings must be turned by the caller instead.
            default:
                return box;
        }
    }
}
