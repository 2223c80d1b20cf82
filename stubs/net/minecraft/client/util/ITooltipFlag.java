// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.util;

/**
 * No isAdvanced method here, unlike Minecraft, where only ADVANCED answers true.
 */
public interface ITooltipFlag {
    enum TooltipFlags implements ITooltipFlag {
        NORMAL, ADVANCED
    }
}
