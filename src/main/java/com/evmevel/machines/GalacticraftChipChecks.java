/*
 * Self-test of BlockRecipeData against Galacticraft blocks that runs only when galacticraftcore is
 * loaded and throws IllegalStateException at the first mismatch. matrix checks all sixteen
 * metadata values of one block against a bit mask. For each accepted value it writes the stack to
 * a fresh Data Chip, reads it back, and compares the item and the block state; it then confirms
 * that adding a BlockEntityTag makes the stack ineligible. Planet blocks are tested only when
 * galacticraftplanets is present, and the masks for the shared slab and wall widen in that case.
 */
package com.evmevel.machines;

import com.evmevel.items.ModItems;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.Loader;

/** Runtime verification for Galacticraft's indexed chip catalog. */
public final class GalacticraftChipChecks {
    private static final String CORE = "galacticraftcore:";
    private static final String PLANETS = "galacticraftplanets:";

    private GalacticraftChipChecks() {}

    public static void verify() {
        // Without Galacticraft core the whole check is skipped silently.
        if (!Loader.isModLoaded("galacticraftcore")) return;
        boolean planets = Loader.isModLoaded("galacticraftplanets");

        // Each mask bit marks a metadata value that must be accepted.
        matrix(CORE + "basic_block_core", 16376);
        matrix(CORE + "basic_block_moon", 16511);
        // With planets, 127 expects metadata 0 to 6 to be accepted; without planets, 15 expects 0
        // to 3.
        matrix(CORE + "slab_gc_half", planets ? 127 : 15);
        matrix(CORE + "wall_gc", planets ? 63 : 15);
        for (String id : new String[] {
            "tin_stairs_1", "tin_stairs_2", "moon_stairs_stone", "moon_stairs_brick", "grating"
        }) matrix(CORE + id, 1);
        for (String id : new String[] { "space_glass_clear", "space_glass_strong", "space_glass_vanilla" }) {
            matrix(CORE + id, 3);
            // Metadata 1 glass must resolve, through state, to the matching _tin block rather than
            // the plain glass.
            ItemStack tinned = new ItemStack(block(CORE + id), 1, 1);
            check(BlockRecipeData.state(tinned).func_177230_c() == block(CORE + id + "_tin"),
                "tin frame placement for " + id);
        }
        // A mask of 0 means every metadata must be refused, so no round trip is run for these
        // blocks.
        matrix(CORE + "view_screen", 0);
        matrix(CORE + "landing_pad", 0);
        if (planets) {
            matrix(PLANETS + "mars", 1023);
            matrix(PLANETS + "venus", 16383);
            matrix(PLANETS + "asteroids_block", 255);
            for (String id : new String[] {
                "mars_stairs_brick", "mars_stairs_cobblestone", "dense_ice",
                "venus_rock_scorched", "walkway"
            }) matrix(PLANETS + id, 1);
            matrix(PLANETS + "miner_base", 0);
            ItemStack altered = new ItemStack(block(PLANETS + "walkway"));
            // A walkway stack changed this way must no longer be eligible.
            altered.func_151001_c("Configured");
            check(!BlockRecipeData.eligible(altered), "non-pristine walkway");
        }
        // Reached only when every check above has passed.
        System.out.println("[evmevel] Galacticraft chip matrices PASS Core="
            + true + " Planets=" + planets);
    }

    private static void matrix(String id, int acceptedMetas) {
        Block block = block(id);
        for (int meta = 0; meta < 16; meta++) {
            ItemStack item = new ItemStack(block, 1, meta);
            // Bit meta of the mask; for example, meta 2 with mask 15 tests 15 & 4, which is
            // nonzero, so the block must be accepted.
            boolean expected = (acceptedMetas & (1 << meta)) != 0;
            check(BlockRecipeData.eligible(item) == expected,
                id + " item metadata " + meta + " expected " + expected);
            if (!expected) continue;
            ItemStack chip = new ItemStack(ModItems.DATA_CHIP);
            // Safe to call only because the eligibility check just above has confirmed acceptance;
            // write would throw otherwise.
            BlockRecipeData.write(chip, item);
            ItemStack restored = BlockRecipeData.read(chip);
            check(ItemStack.func_77989_b(item, restored), id + " item round trip " + meta);
            IBlockState expectedState = BlockRecipeData.state(item);
            // The restored stack must resolve to the very same state object as the original.
            check(expectedState == BlockRecipeData.state(restored), id + " state round trip " + meta);
            // The tag is added after the round trip, so the earlier checks used the plain stack.
            NBTTagCompound tile = new NBTTagCompound();
            tile.func_74782_a("BlockEntityTag", new NBTTagCompound());
            item.func_77982_d(tile);
            check(!BlockRecipeData.eligible(item), id + " accepted embedded tile data");
        }
    }

    private static Block block(String id) {
        ResourceLocation name = new ResourceLocation(id);
        // A block missing from the registry fails the check instead of yielding a null block.
        check(Block.field_149771_c.func_148741_d(name), "missing fixture " + id);
        return Block.field_149771_c.func_82594_a(name);
    }

    private static void check(boolean ok, String failure) {
        if (!ok) throw new IllegalStateException("Galacticraft chip check: " + failure);
    }
}
