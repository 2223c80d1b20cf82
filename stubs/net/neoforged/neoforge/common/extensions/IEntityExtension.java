// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.common.extensions;

/** What NeoForge adds to every entity, as far as the mod overrides it. */
public interface IEntityExtension {
    default boolean canStartSwimming() { return false; }
}
