// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.util.text.TextComponentTranslation;

public class StatList {
    private static final Map<Block, StatBase> MINED = new HashMap<>();
    /** The "mined" statistic of a block (made on first use). */
    @Nullable public static StatBase func_188055_a(Block block) {
        return block == null ? null : MINED.computeIfAbsent(block, b -> new StatBase("stat.mineBlock." + b.getRegistryName(), new TextComponentTranslation("stat.mineBlock", b.func_149732_F())));
    }
    /**
     * Always null here, for any item; Minecraft looks the item up in its statistic table.
     */
    @Nullable public static StatBase func_188057_b(Item item) { return null; }
}
