// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private final long mask;
    FeatureFlagSet(long mask) { this.mask = mask; }
    public boolean isSubsetOf(FeatureFlagSet other) { return (mask & ~other.mask) == 0; }
    /**
     * Unlike Minecraft, joins sets without checking that their flag universes match.
     */
    public FeatureFlagSet join(FeatureFlagSet other) { return new FeatureFlagSet(mask | other.mask); }
    @Override public boolean equals(Object o) { return o instanceof FeatureFlagSet f && f.mask == mask; }
    @Override public int hashCode() { return Long.hashCode(mask); }
}
