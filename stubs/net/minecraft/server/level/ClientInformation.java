// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, boolean textFilteringEnabled) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2, false); }
}
