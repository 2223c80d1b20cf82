// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    /**
     * Here the styled lines are just the plain lines; the game's one-argument constructor gives
     * them its italic purple lore style.
     */
    public ItemLore(List<Component> lines) { this(lines, lines); }
    public ItemLore withLineAdded(Component line) { List<Component> l = new java.util.ArrayList<>(lines); l.add(line); return new ItemLore(l); }
}
