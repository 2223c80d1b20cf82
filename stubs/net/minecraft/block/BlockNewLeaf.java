// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

/** Acacia and dark oak leaves. */
public class BlockNewLeaf extends BlockLeaves {
    /**
     * Defines no variant or decay state, unlike Minecraft's.
     */
    public BlockNewLeaf() { super(); }
}
