// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.common;

public record SoundAction(String name) {
    /**
     * A new record each call, where NeoForge keeps one instance per name.
     */
    public static SoundAction get(String name) { return new SoundAction(name); }
}
