/*
 * Resolves a custom finish number to a sprite. states lazily builds a map from the identifier of
 * every registered block and metadata to the matching state. state looks a number up only when
 * isCustom accepts it. sprite asks the renderer's model for that state for its sprite, switching
 * doors to the requested half first. The map is shared static state, rebuilt only inside the
 * synchronized states method.
 */
package com.evmevel.client;

import com.evmevel.tiles.CustomBlockMaterials;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Sprites of custom finishes: the identifier is traced back to the block state it was taken from
 * (any registered block, metadata 0 to 15), whose model supplies the sprite. Doors keep both
 * halves, so that a door finish shows its upper and lower artwork.
 */
public final class CustomBlockTextures {
    private static Map<Integer, IBlockState> states;
    private static int indexedBlocks = -1;

    private CustomBlockTextures() {}

    /** Identifier to state, rebuilt whenever the number of registered blocks changes. */
    private static synchronized Map<Integer, IBlockState> states() {
        int count = 0;
        // New registrations are noticed by counting the registry on every lookup; the index is
        // rebuilt only when the count differs.
        for (Block ignored : Block.field_149771_c) count++;
        if (states == null || count != indexedBlocks) {
            Map<Integer, IBlockState> index = new HashMap<>();
            for (Block block : Block.field_149771_c) {
                // Blocks without a registry name never enter the index.
                if (block.getRegistryName() == null) continue;
                for (int meta = 0; meta < 16; meta++) {
                    // putIfAbsent keeps the first state seen, so when two block and metadata pairs
                    // share an identifier, the one earlier in registry order wins.
                    index.putIfAbsent(CustomBlockMaterials.identifier(block, meta), block.func_176203_a(meta));
                }
            }
            states = index;
            indexedBlocks = count;
        }
        return states;
    }

    private static IBlockState state(int choice) {
        return CustomBlockMaterials.isCustom(choice) ? states().get(choice) : null;
    }

    public static boolean isDoor(int choice) {
        IBlockState state = state(choice);
        return state != null && state.func_177230_c() instanceof BlockDoor;
    }

    /** The sprite of the finish; the upper or lower half for doors; the missing sprite when unknown. */
    public static TextureAtlasSprite sprite(int choice, boolean upper) {
        Minecraft minecraft = Minecraft.func_71410_x();
        IBlockState state = state(choice);
        if (state == null) return minecraft.func_147117_R().func_174944_f();
        if (state.func_177230_c() instanceof BlockDoor) {
            // The half is set on the looked-up state, so either half of a door can be drawn from
            // whichever door state the identifier found.
            state = state.func_177226_a(BlockDoor.field_176523_O,
                    upper ? BlockDoor.EnumDoorHalf.UPPER : BlockDoor.EnumDoorHalf.LOWER);
        }
        return minecraft.func_175602_ab().func_175023_a().func_178125_b(state).func_177554_e();
    }
}
