// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

/**
 * Lacks the real record's sound and pressure-plate sensitivity fields.
 */
public record BlockSetType(String name, boolean canOpenByHand, boolean canOpenByWindCharge, boolean canButtonBeActivatedByArrows) {
    public static final BlockSetType OAK = new BlockSetType("oak", true, true, true), IRON = new BlockSetType("iron", false, false, false);
    public BlockSetType(String name) { this(name, true, true, true); }
}
