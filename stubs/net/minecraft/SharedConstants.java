// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft;

public final class SharedConstants {
    public static final int WORLD_VERSION = 3955;
    public static final String VERSION_STRING = "1.21.1";
    private static final WorldVersion CURRENT = new WorldVersion() {
        public DataVersion getDataVersion() { return new DataVersion(WORLD_VERSION, "main"); }
        public String getName() { return VERSION_STRING; }
    };
    private SharedConstants() {}
    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
