// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The side this process plays; the launcher sets it before the mod is constructed. */
public final class FMLEnvironment {
    /**
     * Mutable, defaulting to CLIENT; NeoForge's is final, set by the loader.
     */
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
