// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

/** The first four woods' leaves. */
public class BlockOldLeaf extends BlockLeaves {
    /**
     * Defines no variant or decay state, unlike Minecraft's.
     */
    public BlockOldLeaf() { super(); }
}
