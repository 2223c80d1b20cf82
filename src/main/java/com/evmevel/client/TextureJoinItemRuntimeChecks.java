/*
 * Server-side round-trip check that texture-join settings survive being carried on items, for
 * seven programmable families. It first confirms that a tile loaded with default settings still
 * saves both join fields. Then, for every direction 2 to 5 and parity 0 to 2, it places a fresh
 * block and sets those settings on its tile. It verifies them after placing both the pick-block
 * stack and a plain stack given the captured settings. The position is cleared afterwards even on
 * failure, and the count of 84 passing cases prints only if nothing threw.
 */
package com.evmevel.client;

import com.evmevel.items.ProgrammableSettings;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class TextureJoinItemRuntimeChecks {
    static void run(EntityPlayerMP player, BlockPos pos) {
        World world = player.field_70170_p;
        int checked = 0;
        try {
            for (String name : new String[] { "programmable_block", "programmable_wall",
                    "programmable_porthole_wall", "programmable_diagonal_wall", "programmable_diagonal_porthole",
                    "programmable_diagonal_glass", "programmable_glass" }) {
                Block block = Block.func_149684_b("evmevel:" + name);
                // The seed tile is never placed in the world; it only tests NBT writing and
                // reading.
                TileEntity seed = block.createTileEntity(world, block.func_176223_P());
                NBTTagCompound nbt = seed.func_189515_b(new NBTTagCompound());
                // After defaults are written with the flag true and loaded back, the next save
                // must hold both keys as NBT int tags (type 3).
                TextureJoinSettings.DEFAULT.write(new NbtPrimitiveData(nbt), true);
                seed.func_145839_a(nbt);
                NBTTagCompound explicit = seed.func_189515_b(new NBTTagCompound());
                need(explicit.func_150297_b("TextureJoinDirection", 3)
                        && explicit.func_150297_b("TextureJoinParity", 3),
                        name + " explicit default field presence");
                for (int direction = 2; direction < 6; direction++) {
                    for (int parity = 0; parity < 3; parity++) {
                        // Removing the block first makes each case start from a newly created
                        // tile. Flag 3 both updates neighbours and sends the change to clients.
                        world.func_175698_g(pos);
                        world.func_180501_a(pos, block.func_176223_P(), 3);
                        TileEntity source = world.func_175625_s(pos);
                        // The tile must implement TextureJoinOwner, or the cast below throws.
                        TextureJoinSettings expected = new TextureJoinSettings(direction, parity);
                        ((TextureJoinOwner) source).setTextureJoin(expected);
                        ItemStack picked = block.getPickBlock(world.func_180495_p(pos), null, world, pos, player);
                        // This capture has to precede the first place call, which clears pos and
                        // would leave no configured tile to read.
                        NBTTagCompound exported = ProgrammableSettings.capture(world, pos);
                        place(world, pos, block, picked, player, expected, name + " configured pick");
                        // A new stack with no tag of its own receives the exported settings, so
                        // only the copied data can supply the policy.
                        ItemStack crafted = ProgrammableSettings.applyToItem(
                                new ItemStack(block), exported);
                        need(!crafted.func_190926_b(), name + " copied-settings crafting");
                        place(world, pos, block, crafted, player, expected, name + " copied item");
                        checked++;
                    }
                }
            }
        } finally {
            // Runs on success and on failure, so the test block never stays behind.
            world.func_175698_g(pos);
        }
        System.out.println("[evmevel][reprolab] texture-join-items PASS cases=" + checked
                + " seven families configured picks/copied crafting/actual placement direction and neighbour filter");
    }

    /**
     * Clears pos and places the stack as if clicking the top face at its centre with the block's
     * default state. The new tile must then report settings equal to expected.
     */
    private static void place(World world, BlockPos pos, Block block, ItemStack stack, EntityPlayerMP player,
            TextureJoinSettings expected, String step) {
        world.func_175698_g(pos);
        need(stack.func_77973_b() instanceof ItemBlock, step + " block item");
        need(((ItemBlock) stack.func_77973_b()).placeBlockAt(stack, player, world, pos, EnumFacing.UP, 0.5f, 0.5f,
                0.5f, block.func_176223_P()), step + " placement accepted");
        TileEntity placed = world.func_175625_s(pos);
        need(placed instanceof TextureJoinOwner
                && ((TextureJoinOwner) placed).textureJoin().equals(expected),
                step + " policy retained expected=" + expected.direction + "/" + expected.parity);
    }

    private static void need(boolean condition, String step) {
        if (!condition) throw new IllegalStateException("Texture join item: " + step);
    }

    private TextureJoinItemRuntimeChecks() {}
}
