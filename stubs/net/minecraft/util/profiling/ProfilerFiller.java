// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.util.profiling;

/** Timing sections; the stand-in measures nothing. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
    default void startTick() {}
    default void endTick() {}
    default void push(String name) {}
    default void pop() {}
    default void popPush(String name) { pop(); push(name); }
}
