// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.tileentity;

/**
 * Inherits the name container.dispenser; Minecraft's dropper is named container.dropper.
 */
public class TileEntityDropper extends TileEntityDispenser {
    @Override public String func_174875_k() { return "minecraft:dropper"; }
}
