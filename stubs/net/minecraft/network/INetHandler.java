// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network;

import net.minecraft.util.text.ITextComponent;

public interface INetHandler {
    /**
     * Empty here; in the game this disconnect callback is abstract.
     */
    default void func_147231_a(ITextComponent reason) { }
}
