/*
 * Runs in-world assertions on the card-reader security of the programmable door and the large
 * programmable door, throwing on the first failed expectation. run places a two-block door on a
 * stone support for each horizontal facing. A fake survival player holding access cards drives the
 * reader, and each pass checks the open state, held stack counts, reader contents and what
 * survives writing the tile to NBT and recreating it. Placed blocks are removed and the inventory
 * is emptied in finally blocks. large then builds a three-by-three door at the same origin and
 * checks that opening and closing reach all nine cells. The success line prints only if both
 * stages return without throwing.
 */
package com.evmevel.client;

import com.mojang.authlib.GameProfile;
import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayerFactory;

final class DoorSecurityRuntimeChecks {

    /**
     * Every check funnels through here, so the first false condition aborts the run with that
     * expectation's text after a common prefix; the callers' finally blocks still remove what was
     * placed.
     */
    private static void require(boolean value, String reason) {
        if (!value) throw new IllegalStateException("door security: " + reason);
    }

    /**
     * Needs the server world; the fake player is positioned half a block across and one block
     * along z from the door's lower cell, so every reader use comes from the same spot.
     */
    static void run(WorldServer world) {
        EntityPlayerMP player = FakePlayerFactory.get(
                world, new GameProfile(UUID.fromString("7065045d-d646-4403-ac53-b43f34a3b32d"), "DoorKeyChecks"));
        BlockPos pos = new BlockPos(430, 180, 430);
        // Loads the chunk holding the test position before any block is written there.
        world.func_175726_f(pos);
        player.func_70107_b(pos.func_177958_n() + 0.5, pos.func_177956_o(), pos.func_177952_p() + 1);
        // Creative mode is switched off so the held-stack counts checked below are compared as for
        // a survival player.
        player.field_71075_bZ.field_75098_d = false;
        BlockConfigurableSpaceDoor block = (BlockConfigurableSpaceDoor) Block.func_149684_b("evmevel:programmable_door");

        try {
            // Runs the full sequence once per horizontal facing, four passes in all; each pass
            // rebuilds the support and both halves and removes the halves at its end, so every
            // facing starts with a fresh tile.
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                player.field_71071_by.func_174888_l();
                world.func_180501_a(pos.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                IBlockState lower = block.func_176223_P().func_177226_a(BlockDoor.field_176520_a, facing)
                        .func_177226_a(BlockDoor.field_176523_O, BlockDoor.EnumDoorHalf.LOWER);
                world.func_180501_a(pos, lower, 2);
                world.func_180501_a(pos.func_177984_a(), lower.func_177226_a(BlockDoor.field_176523_O, BlockDoor.EnumDoorHalf.UPPER), 2);
                // The tile lives on the lower half. Depth 0 is set before panel mode 2 because the
                // later check shows a depth of 1 forces panel mode back to 1.
                TileEntitySpaceDoor tile = (TileEntitySpaceDoor) world.func_175625_s(pos);
                tile.setPlacementDepth(0);
                tile.setPanelMode(2);
                tile.configureSecurity(2, 8);
                require(tile.panelMode() == 2, "centered both panels");

                // A card of another company is denied and the held stack is left untouched.
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.ACCESS_CARD, 2, 4));
                tile.useSecurity(player, EnumHand.MAIN_HAND);
                // A stack of two with damage 4 must leave the reader empty and both items still in
                // hand.
                require(tile.keyReader().func_191420_l() && player.func_184614_ca().func_190916_E() == 2,
                        "denied company untouched");
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);

                // Clicking the leaf, also while sneaking, cannot open the door past the reader.
                block.func_180639_a(world, pos, lower, player, EnumHand.MAIN_HAND, facing, 0.5f, 0.5f, 0.5f);
                require(!world.func_180495_p(pos).func_177229_b(BlockDoor.field_176519_b), "leaf cannot bypass reader");
                // The same click repeated while sneaking; sneaking is cleared again before the
                // check so later steps run unsneaked.
                player.func_70095_a(true);
                block.func_180639_a(world, pos, lower, player, EnumHand.MAIN_HAND, facing, 0.5f, 0.5f, 0.5f);
                player.func_70095_a(false);
                require(!world.func_180495_p(pos).func_177229_b(BlockDoor.field_176519_b), "sneaking cannot bypass reader");

                // Accepted card: exactly one item of the held stack enters the reader.
                ItemStack card = new ItemStack(ModItems.ACCESS_CARD, 2, 3);
                card.func_151001_c("Door credential");
                player.func_184611_a(EnumHand.MAIN_HAND, card);
                tile.useSecurity(player, EnumHand.MAIN_HAND);
                // card is the held stack itself, so its count falling from 2 to 1 shows exactly
                // one item entered the reader, and the lower half must now report open.
                require(card.func_190916_E() == 1 && world.func_180495_p(pos).func_177229_b(BlockDoor.field_176519_b), "accepted card opens door");

                // Rebuilds a separate tile from the saved NBT; it must keep security mode 2, panel
                // mode 2 and the inserted item's custom name, so the reader's item is saved whole
                // rather than only its type.
                NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                TileEntitySpaceDoor copy = (TileEntitySpaceDoor) TileEntity.func_190200_a(world, saved);
                copy.func_145834_a(world);
                require(copy.securityMode() == 2 && copy.panelMode() == 2
                        && copy.keyReader().func_70301_a(0).func_82833_r().equals("Door credential"),
                        "credential policy and full item survive reload");
                // Picked item settings exclude the inserted token.
                require(!tile.itemSettings().func_74764_b("DoorKeyReader"), "picked settings never clone physical token");

                // Removing the retained credential closes the door.
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                // Using the reader with an empty hand takes the card out, which must also close
                // the door.
                tile.useSecurity(player, EnumHand.MAIN_HAND);
                require(tile.keyReader().func_191420_l() && !world.func_180495_p(pos).func_177229_b(BlockDoor.field_176519_b),
                        "removing retained card closes door");

                // Each reader is independently persistent and separately removable.
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.ACCESS_CARD, 2, 3));
                // The three-argument overload addresses one reader; the same held stack feeds
                // both, dropping from 2 to 1 to 0, so each reader ends with one card.
                tile.useSecurity(player, EnumHand.MAIN_HAND, 0);
                tile.useSecurity(player, EnumHand.MAIN_HAND, 1);
                require(!tile.keyReader(0).func_191420_l() && !tile.keyReader(1).func_191420_l(), "both faces hold separate physical cards");
                TileEntitySpaceDoor both = (TileEntitySpaceDoor) TileEntity.func_190200_a(world, tile.func_189515_b(new NBTTagCompound()));
                both.func_145834_a(world);
                require(!both.keyReader(0).func_191420_l() && !both.keyReader(1).func_191420_l(), "both physical cards survive save/load");
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                // Emptying reader 1 must leave reader 0 holding its card and the door still open;
                // the door closes only after reader 0 is emptied too.
                tile.useSecurity(player, EnumHand.MAIN_HAND, 1);
                require(!tile.keyReader(0).func_191420_l() && tile.keyReader(1).func_191420_l()
                        && world.func_180495_p(pos).func_177229_b(BlockDoor.field_176519_b), "removal only affects clicked reader");
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                tile.useSecurity(player, EnumHand.MAIN_HAND, 0);
                require(!world.func_180495_p(pos).func_177229_b(BlockDoor.field_176519_b), "door closes when both readers release");

                // Mode 4: a valid card used anywhere on the leaf enters the reader and toggles the door.
                tile.configureSecurity(4, 8);
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.ACCESS_CARD, 2, 3));
                block.func_180639_a(world, pos, world.func_180495_p(pos), player, EnumHand.MAIN_HAND, facing, 0.5f, 0.5f, 0.5f);
                require(tile.keyReader(0).returning(), "valid card anywhere on leaf enters reader");
                // Let the pending return finish without waiting for it.
                tile.keyReader(0).expire(world.func_82737_E() + 8L);
                require(world.func_180495_p(pos).func_177229_b(BlockDoor.field_176519_b), "return toggle opens door");
                TileEntitySpaceDoor toggled = (TileEntitySpaceDoor) TileEntity.func_190200_a(world, tile.func_189515_b(new NBTTagCompound()));
                toggled.func_145834_a(world);
                // The toggle flag must survive the NBT round trip yet have no key in itemSettings.
                require(toggled.securityToggle() && !tile.itemSettings().func_74764_b("DoorSecurityToggled"),
                        "toggle saved but never copied into item");
                // Reader 0 is emptied before reader 1 is used; the held stack still has one card
                // left, which reader 1 takes, and its completed return must toggle the door shut.
                tile.keyReader(0).takeForDrop();
                tile.useSecurity(player, EnumHand.MAIN_HAND, 1);
                tile.keyReader(1).expire(world.func_82737_E() + 8L);
                require(!world.func_180495_p(pos).func_177229_b(BlockDoor.field_176519_b), "other panel toggles the same door closed");
                // Remove both physical tokens before exercising other criteria.
                tile.keyReader(1).takeForDrop();

                // Mode 3: a retained card opens the door through the shared reader behavior.
                tile.configureSecurity(3, 8);
                // A single-card stack in mode 3; the reader's behavior field must read 1 and the
                // door must open.
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.ACCESS_CARD, 1, 3));
                tile.useSecurity(player, EnumHand.MAIN_HAND, 0);
                require(tile.keyReader(0).behavior == 1
                        && world.func_180495_p(pos).func_177229_b(BlockDoor.field_176519_b),
                        "retained pulse uses shared reader behavior");
                tile.keyReader(0).takeForDrop();

                // Both panels are only kept at the centered depth.
                tile.setPlacementDepth(1);
                require(tile.panelMode() == 1, "both restricted to centered");
                tile.setPlacementDepth(0);
                tile.configureSecurity(1, 8);
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.ACCESS_CARD, 2, 3));
                tile.useSecurity(player, EnumHand.MAIN_HAND);
                // Mode 1 puts the reader into its returning state and takes one card, so the held
                // stack goes from 2 to 1; the door opens only once the return is expired.
                require(tile.keyReader().returning() && player.func_184614_ca().func_190916_E() == 1,
                        "return mode borrows one");
                tile.keyReader().expire(world.func_82737_E() + 8L);
                require(world.func_180495_p(pos).func_177229_b(BlockDoor.field_176519_b), "return mode opens after insertion");
                tile.keyReader().takeForDrop();
                // Security is reset to mode 0 before the halves are removed, upper first, so the
                // next facing's tile is configured from scratch.
                tile.configureSecurity(0, 127);
                world.func_175698_g(pos.func_177984_a());
                world.func_175698_g(pos);
            }
        } finally {
            // Runs even after a failed check: removes both halves and the stone support, empties
            // the inventory and clears sneaking.
            world.func_175698_g(pos.func_177984_a());
            world.func_175698_g(pos);
            world.func_175698_g(pos.func_177977_b());
            player.field_71071_by.func_174888_l();
            player.func_70095_a(false);
        }
        // Reached only if every facing passed, since a thrown failure skips this call; the same
        // player and origin are reused.
        large(world, player, pos);
        System.out.println("[evmevel"
                + "][reprolab] door-security PASS four facings both-panel restriction denied-company manual-bypass"
                + " retained-token return-scan NBT no-copy-content large-nine-cell-lock");
    }

    /**
     * Fills a three-by-three grid running east and upward from pos, and every cell's tile is
     * assigned pos as its origin, so the tile at pos drives the whole door.
     */
    private static void large(WorldServer world, EntityPlayerMP player, BlockPos pos) {
        BlockLargeProgrammableDoor block = (BlockLargeProgrammableDoor) Block.func_149684_b("evmevel:large_programmable_door");
        IBlockState state = block.func_176223_P().func_177226_a(BlockDoor.field_176520_a, EnumFacing.SOUTH);
        try {
            for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
                BlockPos cell = pos.func_177965_g(x).func_177981_b(y);
                world.func_175726_f(cell);
                world.func_180501_a(cell, state, 2);
                ((TileEntityLargeProgrammableDoor) world.func_175625_s(cell)).assign(pos);
            }
            TileEntityLargeProgrammableDoor tile = (TileEntityLargeProgrammableDoor) world.func_175625_s(pos);
            tile.setPlacementDepth(0);
            tile.setPanelMode(1);
            tile.configureSecurity(2, 8);
            // Collision box count with panel mode 1 is the baseline; switching to mode 2 must add
            // exactly one box.
            int single = tile.collisionGeometry(EnumFacing.SOUTH, false).size();
            tile.setPanelMode(2);
            require(tile.collisionGeometry(EnumFacing.SOUTH, false).size() == single + 1, "large both-panel collision");
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.ACCESS_CARD, 2, 3));
            // A single card use at the origin must set the open flag on all nine cells, and an
            // empty-hand use must clear it on all nine.
            tile.useSecurity(player, EnumHand.MAIN_HAND);
            for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) require(world.func_180495_p(
                    pos.func_177965_g(x).func_177981_b(y)).func_177229_b(BlockDoor.field_176519_b),
                    "large security opens all nine cells");
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            tile.useSecurity(player, EnumHand.MAIN_HAND);
            for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) require(!world.func_180495_p(
                    pos.func_177965_g(x).func_177981_b(y)).func_177229_b(BlockDoor.field_176519_b),
                    "large removal closes all nine cells");
        } finally {
            // Removes all nine cells and empties the inventory whether or not a check failed; no
            // support block is placed in this stage, so none is removed.
            for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) world.func_175698_g(pos.func_177965_g(x).func_177981_b(y));
            player.field_71071_by.func_174888_l();
        }
    }
}
