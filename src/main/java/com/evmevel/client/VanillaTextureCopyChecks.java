/*
 * Copies five vanilla block types at each of the 16 metadata values into the duplifier tool,
 * pastes each sample onto three programmable blocks, and checks that every pasted tile reports the
 * same texture identifier the source state produced. Any failed copy, failed paste, identifier
 * mismatch or stray setting throws IllegalStateException. A full pass counts 5 × 16 × 3 = 240
 * cases before printing the result line.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ItemDuplifier;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class VanillaTextureCopyChecks {
    static void run(WorldServer world) {
        BlockPos source = new BlockPos(302, 40, 146);
        // The paste target sits right beside the source, so both fixed positions can be cleared
        // together at the end.
        BlockPos target = source.func_177974_f();
        ItemStack tool = new ItemStack(ModItems.DUPLIFIER);
        int cases = 0;
        try {
            for (Block vanilla : new Block[]{Blocks.field_150348_b, Blocks.field_150344_f, Blocks.field_150325_L,
                    Blocks.field_150364_r, Blocks.field_150336_V}) {
                for (int meta = 0; meta < 16; meta++) {
                    world.func_180501_a(source, vanilla.func_176203_a(meta), 2);
                    if (ItemDuplifier.copyFrom(world, source, tool) == null) {
                        throw new IllegalStateException("vanilla sample missing");
                    }
                    // The expected identifier comes from the metadata read back from the placed
                    // state rather than from the loop's meta, so a value the block normalises on
                    // placement still matches.
                    int material = CustomBlockMaterials.identifier(
                            vanilla, vanilla.func_176201_c(world.func_180495_p(source)));
                    NBTTagCompound settings = tool.func_179543_a("DuplifierSettings");
                    for (Block custom : new Block[]{ModBlocks.PROGRAMMABLE_BLOCK,
                            ModBlocks.PROGRAMMABLE_STAIRS,
                            Block.func_149684_b("evmevel:programmable_glass")}) {
                        world.func_180501_a(target, custom.func_176223_P(), 2);
                        if (!ItemDuplifier.applyTo(world, target, tool, null)) {
                            throw new IllegalStateException("vanilla texture not applicable");
                        }
                        TileEntity tile = world.func_175625_s(target);
                        // The glass tile holds its texture as a material; the other two blocks are
                        // cast to the screen selector tile and read its housing texture.
                        int actual = tile instanceof TileEntityProgrammableGlass
                                ? ((TileEntityProgrammableGlass) tile).getMaterial()
                                : ((TileEntityAnimatedScreenSelector) tile).getHousingTexture();
                        if (material != actual) {
                            throw new IllegalStateException("vanilla texture metadata lost");
                        }
                        cases++;
                    }
                    // Only texture data may be carried, so any settings key mentioning inventory
                    // or channel fails the run.
                    if (settings.func_150296_c().stream().anyMatch(
                            key -> key.contains("inventory") || key.contains("channel"))) {
                        throw new IllegalStateException("texture sample includes unrelated state");
                    }
                }
            }
        } finally {
            // Runs even when a check throws, so neither test position is left holding a sample
            // block.
            world.func_175698_g(source);
            world.func_175698_g(target);
        }
        System.out.println("[evmevel][reprolab] vanilla-texture-copy PASS cases=" + cases
                + " stable block metadata stone planks wool logs brick programmable blocks stairs glass");
    }
}
