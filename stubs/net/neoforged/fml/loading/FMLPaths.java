// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** Folder of the game, from the system property "neoforge.gamedir" or the working folder. */
    public Path get() {
        // Read at every call; NeoForge fixes these paths once at launch.
        Path root = Paths.get(System.getProperty("neoforge.gamedir", ".")).toAbsolutePath().normalize();
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
