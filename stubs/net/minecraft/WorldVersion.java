// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft;

public interface WorldVersion {
    DataVersion getDataVersion();
    String getName();

    /**
     * Minecraft defines DataVersion as its own class instead.
     */
    record DataVersion(int version, String series) {
        public int getVersion() { return version; }
        public String getSeries() { return series; }
    }
}
