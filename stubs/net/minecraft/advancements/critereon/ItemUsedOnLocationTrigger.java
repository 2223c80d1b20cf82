// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Fires when a player uses an item on a location; the stand-in has no advancements, it keeps each trigger in order. */
public class ItemUsedOnLocationTrigger {
    public record Fired(ServerPlayer player, BlockPos pos, ItemStack stack) {}
    private final List<Fired> fired = new ArrayList<>();
    public void trigger(ServerPlayer player, BlockPos pos, ItemStack stack) { fired.add(new Fired(player, pos.immutable(), stack.copy())); }
    public List<Fired> fired() { return fired; }
}
