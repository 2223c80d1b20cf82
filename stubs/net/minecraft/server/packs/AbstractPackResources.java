// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.packs;

public abstract class AbstractPackResources implements PackResources {
    private final PackLocationInfo location;
    protected AbstractPackResources(PackLocationInfo location) { this.location = location; }
    public PackLocationInfo location() { return location; }
    public String toString() { return getClass().getSimpleName() + "[" + location.id() + "]"; }
}
