package com.evmevel.tiles;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.redstone.RedstoneChannels;

public final class TileEntitySkiLandingGear extends TileEntityLandingGear {

    private boolean knownRoot;
    private boolean lastRoot;

    @Override
    public void onLoad() {
        /* Initialise root tracking before super.onLoad(). */
        lastRoot = isRoot();
        knownRoot = true;
        super.onLoad();
    }

    @Override
    public void func_73660_a() {
        boolean active = isRoot();
        // Acts only on the server and only when root status flips: a new root registers, a former
        // root leaves its channels.
        if (field_145850_b != null && !field_145850_b.field_72995_K && knownRoot && active != lastRoot) {
            if (active) placed(); else RedstoneChannels.unregister(this);
        }
        lastRoot = active;
        knownRoot = true;
        /* A non-root tile without an owner resets its animation state. */
        if (!active && owner() == null) {
            previous = 0F;
            progress = 0F;
        }
        super.func_73660_a();
    }

    /** For non-wheeled gear blocks, only the connected root position counts as root. */
    @Override
    public boolean isRoot() {
        // super.isRoot() is narrowed so a multi-block ski gear has one root.
        return super.isRoot() && (!(func_145838_q() instanceof BlockNonWheeledLandingGear)
                || ((BlockNonWheeledLandingGear) func_145838_q())
                .connectedRoot(field_145850_b, field_174879_c).equals(field_174879_c));
    }
}
