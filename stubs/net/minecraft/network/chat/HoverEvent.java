// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.chat;

/**
 * Only text hovers are possible; the real HoverEvent is generic over its action.
 */
public record HoverEvent(Action action, Component text) {
    public enum Action { SHOW_TEXT }
    public Action getAction() { return action; }
}
