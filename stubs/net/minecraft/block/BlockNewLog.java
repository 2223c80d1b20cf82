// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

/** Acacia and dark oak logs. */
public class BlockNewLog extends BlockLog {
    /**
     * Defines no variant or log axis state, unlike Minecraft's.
     */
    public BlockNewLog() { super(); }
}
