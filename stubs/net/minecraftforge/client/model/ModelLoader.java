// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.model;

import java.util.*;
import net.minecraft.block.Block;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.block.statemap.StateMapperBase;
import net.minecraft.item.Item;

/** Keeps the custom state mappers and item model locations the mod sets. */
public class ModelLoader {
    public static final Map<Block, StateMapperBase> STATE_MAPPERS = new LinkedHashMap<>();
    public static final Map<Item, Map<Integer, ModelResourceLocation>> ITEM_MODELS = new LinkedHashMap<>();

    public static void setCustomStateMapper(Block block, StateMapperBase mapper) { STATE_MAPPERS.put(block, mapper); }

    public static void setCustomModelResourceLocation(Item item, int metadata, ModelResourceLocation model) {
        ITEM_MODELS.computeIfAbsent(item, i -> new LinkedHashMap<>()).put(metadata, model);
    }
}
