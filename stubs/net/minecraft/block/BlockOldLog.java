// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

/** The first four woods' logs. */
public class BlockOldLog extends BlockLog {
    /**
     * Defines no variant or log axis state, unlike Minecraft's.
     */
    public BlockOldLog() { super(); }
}
