// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.packs.repository;

import java.util.function.Function;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;

public abstract class BuiltInPackSource {
    /** A supplier that opens the same pack for the primary and the full resources. */
    public static Pack.ResourcesSupplier fromName(Function<PackLocationInfo, PackResources> opener) {
        return new Pack.ResourcesSupplier() {
            public PackResources openPrimary(PackLocationInfo location) { return opener.apply(location); }
            public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) { return opener.apply(location); }
        };
    }
}
