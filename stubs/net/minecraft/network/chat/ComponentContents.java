// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.chat;

/**
 * text() exists only in this stub; real contents are read by visiting them.
 */
public interface ComponentContents {
    /** The text these contents show (a translation key shows its fallback or itself). */
    String text();
}
