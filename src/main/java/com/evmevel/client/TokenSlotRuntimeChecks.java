/*
 * Runs token slot checks synchronously in one call and throws IllegalStateException at the first
 * failed expectation. Both slot kinds (access card and data chip) are placed on every face, with
 * four mount rotations on the two Y-axis faces and one on each horizontal face. Each placement
 * gets a stone support, channel 64211 and a bounds check. Then, for each of seven designs, the
 * checks step through rejection, acceptance, persistence, toggle and pulse-return, largely on
 * copies rebuilt from saved NBT. Last come the Any filter, plain pulse expiry, the slot-less
 * container and legacy filter masks.
 */
package com.evmevel.client;

import com.mojang.authlib.GameProfile;
import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityTokenSlot;

import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayerFactory;

final class TokenSlotRuntimeChecks
{
    /**
     * Every expectation goes through here, so any failure message starts with "token mount: " and
     * stops the whole run.
     */
    private static void require(boolean valid, String reason)
    {
        if (!valid)
        {
            throw new IllegalStateException("token mount: " + reason);
        }
    }

    @SuppressWarnings("deprecation")
    static void run(WorldServer world)
    {
        EntityPlayerMP player = FakePlayerFactory.get(world,
                new GameProfile(UUID.fromString("8afda66c-e56d-4c52-906b-273a2b853c3b"),
                        "TokenMountChecks"));
        player.field_71075_bZ.field_75098_d = false;
        BlockPos pos = new BlockPos(416, 185, 416);
        world.func_175726_f(pos);
        // The player stands centred on x, one block above the slot and two blocks further along z.
        player.func_70107_b(pos.func_177958_n() + 0.5, pos.func_177956_o() + 1, pos.func_177952_p() + 2);
        // Counts finished design passes: 2 kinds × 12 face/rotation placements × 7 designs gives
        // 168 when every check passes.
        int checked = 0;

        for (boolean chip : new boolean[] {false, true})
        {
            for (EnumFacing face : EnumFacing.values())
            {
                // Only UP and DOWN loop over four rotations. The four horizontal faces use
                // rotation 0, which gives 4 + 2 × 4 = 12 placements per kind.
                int rotations = face.func_176740_k() == EnumFacing.Axis.Y ? 4 : 1;
                for (int rotation = 0; rotation < rotations; rotation++)
                {
                    BlockTokenSlot block = (BlockTokenSlot) Block.func_149684_b("evmevel:"
                            + (chip ? "data_chip" : "access_card") + "_slot");
                    // The support goes on the side opposite the facing and is placed before the
                    // slot itself.
                    BlockPos support = pos.func_177972_a(face.func_176734_d());
                    world.func_180501_a(support, Blocks.field_150348_b.func_176223_P(), 2);
                    world.func_180501_a(pos, block.func_176223_P().func_177226_a(
                            BlockVandorSwitch.FACING, face), 2);
                    TileEntityTokenSlot tile = (TileEntityTokenSlot) world.func_175625_s(pos);
                    tile.setMountRotation(rotation);
                    tile.setRedstoneChannels(ChannelList.of(64211));
                    // Registration comes before any channel level is read, so level(world, 64211)
                    // reflects this tile.
                    RedstoneChannels.register(tile);
                    AxisAlignedBB box = block.func_185496_a(world.func_180495_p(pos), world, pos);
                    // For every face and rotation, the selection box must stay inside the unit
                    // cube.
                    require(box.field_72340_a >= 0.0 && box.field_72338_b >= 0.0 && box.field_72339_c >= 0.0
                            && box.field_72336_d <= 1.0 && box.field_72337_e <= 1.0 && box.field_72334_f <= 1.0,
                            "compact bounds " + face);

                    for (int design = 0; design < 7; design++)
                    {
                        // The offered token is always one design off the configured bit. Design 0
                        // allows mask 2 and offers metadata 2. Design 6 allows mask 64 and offers
                        // metadata 0, because (6 + 1) % 7 wraps.
                        tile.configure(false, design == 0 ? 2 : 1 << design, 0);
                        ItemStack denied = new ItemStack(chip ? ModItems.DATA_CHIP
                                : ModItems.ACCESS_CARD, 2, design == 0 ? 2
                                        : (design + 1) % 7);
                        player.func_184611_a(EnumHand.MAIN_HAND, denied);
                        activate(block, world, pos, player, face);
                        // A rejection must leave both items in hand, the slot empty, the output at
                        // 0 and the rejected flag set.
                        require(denied.func_190916_E() == 2 && tile.func_191420_l()
                                && tile.getOutputLevel() == 0 && tile.rejected(),
                                "nonmatching design rejected without consuming item");
                        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                        activate(block, world, pos, player, face);
                        require(tile.func_191420_l(), "empty hand removes one token");

                        // This resets to 1 << design, so design 0 now uses mask 1, unlike the mask
                        // 2 used for its rejection case.
                        tile.configure(false, 1 << design, 0);
                        if (design == 0)
                        {
                            // Only for design 0 does authorized also have to accept all seven
                            // metadata values 0–6.
                            for (int company = 0; company < 7; company++)
                            {
                                require(tile.authorized(new ItemStack(
                                        chip ? ModItems.DATA_CHIP : ModItems.ACCESS_CARD, 1,
                                        company)), "plain icon accepts every company");
                            }
                        }
                        ItemStack accepted = new ItemStack(chip ? ModItems.DATA_CHIP
                                : ModItems.ACCESS_CARD, 2, design);
                        // The custom name lets the copy check below confirm that the full item NBT
                        // survives a save.
                        accepted.func_151001_c("Reader persistence fixture");
                        player.func_184611_a(EnumHand.MAIN_HAND, accepted);
                        activate(block, world, pos, player, face);
                        // Starting from two items, one left in hand means exactly one token was
                        // taken. Both the output and the channel must then read 15.
                        require(accepted.func_190916_E() == 1 && tile.getOutputLevel() == 15
                                && RedstoneChannels.level(world, 64211) == 15,
                                "matching design powers block and channel");
                        NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                        // The copy is rebuilt from saved NBT through the TileEntity factory. The
                        // original tile stays in the world and keeps driving the channel.
                        TileEntityTokenSlot copy = (TileEntityTokenSlot)
                                TileEntity.func_190200_a(world, saved);
                        require(copy != null && copy.matches()
                                && copy.func_70301_a(0).func_82833_r()
                                        .equals("Reader persistence fixture"),
                                "full token NBT preserved");
                        // Turning the local switch off must leave the output at 15 while a
                        // matching token is held.
                        tile.setLocalOn(false);
                        require(tile.getOutputLevel() == 15,
                                "generic switch calls cannot replace token policy");
                        // Emptying the slot afterwards must bring channel 64211 back to 0.
                        tile.func_174888_l();
                        require(RedstoneChannels.level(world, 64211) == 0,
                                "removal releases channel");

                        // Mode 2 is toggle, per the messages below. insertToggle must take one of
                        // the two items and mark the tile as returning.
                        tile.configure(false, 1 << design, 2);
                        ItemStack tap = accepted.func_77946_l();
                        tap.func_190920_e(2);
                        require(tile.insertToggle(player, tap) && tap.func_190916_E() == 1
                                && tile.returning(), "toggle borrows exactly one item");
                        // While an item is pending return, removing slot 0 yields nothing and the
                        // slot refuses the same stack for automated insertion.
                        require(tile.func_70304_b(0).func_190926_b() && !tile.func_94041_b(0, tap),
                                "pending return cannot be extracted or automated");
                        NBTTagCompound pending = tile.func_189515_b(new NBTTagCompound());
                        TileEntityTokenSlot pendingCopy = (TileEntityTokenSlot)
                                TileEntity.func_190200_a(world, pending);
                        // The copy is advanced 8 ticks past the current time, and its output must
                        // then read 15.
                        pendingCopy.expire(world.func_82737_E() + 8L);
                        require(pendingCopy.getOutputLevel() == 15,
                                "insertion flips saved output at scan midpoint");
                        // Re-applying identical settings must not clear the toggled output.
                        pendingCopy.configure(false, 1 << design, 2);
                        require(pendingCopy.getOutputLevel() == 15,
                                "unchanged settings do not clear toggle");

                        TileEntityTokenSlot resumed = (TileEntityTokenSlot)
                                TileEntity.func_190200_a(world, pendingCopy.func_189515_b(
                                        new NBTTagCompound()));
                        // A second copy, saved from the first and advanced 40 ticks, must still be
                        // powered and returning. This shows that a reload does not toggle again.
                        resumed.expire(world.func_82737_E() + 40L);
                        require(resumed.getOutputLevel() == 15 && resumed.returning(),
                                "offline owner retains item and reload cannot toggle twice");
                        // takeForDrop is called twice: the first call must give one item and the
                        // second nothing.
                        require(resumed.takeForDrop().func_190916_E() == 1
                                && resumed.takeForDrop().func_190926_b(),
                                "interrupted insertion drops once");

                        TileEntityTokenSlot emptyLatched = (TileEntityTokenSlot)
                                TileEntity.func_190200_a(world, resumed.func_189515_b(new NBTTagCompound()));
                        require(emptyLatched.func_191420_l() && emptyLatched.getOutputLevel() == 15,
                                "empty toggle state persists");
                        // Configuring with the copy's own effective mask keeps the latch. Changing
                        // the mask then resets it: design 0 goes from 1 to 2, and for example
                        // design 3 goes from 8 to 127.
                        emptyLatched.configure(false, emptyLatched.effectiveAllowed(), 2);
                        require(emptyLatched.getOutputLevel() == 15,
                                "unchanged company policy retains toggle");
                        emptyLatched.configure(false, design == 0 ? 2 : 127, 2);
                        require(emptyLatched.getOutputLevel() == 0,
                                "policy change resets toggle");
                        // The original tile still holds the borrowed item from the toggle step, so
                        // it is dropped before mode 3 is tested.
                        tile.takeForDrop();

                        tile.configure(false, 1 << design, 3);
                        ItemStack pulse = accepted.func_77946_l();
                        pulse.func_190920_e(2);
                        require(tile.insertToggle(player, pulse),
                                "pulse-return borrows item");
                        TileEntityTokenSlot pulsed = (TileEntityTokenSlot)
                                TileEntity.func_190200_a(world, tile.func_189515_b(new NBTTagCompound()));
                        // Unlike the earlier copies, this one is given the world before expire is
                        // called.
                        pulsed.func_145834_a(world);
                        pulsed.expire(world.func_82737_E() + 8L);
                        require(pulsed.getOutputLevel() == 15, "pulse-return scan powers output");
                        NBTTagCompound ended = pulsed.func_189515_b(new NBTTagCompound());
                        // TokenPulseUntil is back-dated one tick and loaded into the copy, so
                        // expiring at the current time ends the pulse. The output must drop to 0
                        // while the token is still returning.
                        ended.func_74772_a("TokenPulseUntil", world.func_82737_E() - 1L);
                        pulsed.func_145839_a(ended);
                        pulsed.expire(world.func_82737_E());
                        require(pulsed.getOutputLevel() == 0 && pulsed.returning(),
                                "pulse-return expires and retains offline token");
                        // Dropping the item and restoring mode 0 leaves the tile in the same state
                        // for the next design.
                        tile.takeForDrop();
                        tile.configure(false, 1 << design, 0);
                        checked++;
                    }

                    // Any accepts a token of any company.
                    tile.configure(true, 0, 0);
                    // The Any filter (first argument true, mask 0) must accept metadata 6.
                    tile.func_70299_a(0, new ItemStack(
                            chip ? ModItems.DATA_CHIP : ModItems.ACCESS_CARD, 1, 6));
                    require(tile.getOutputLevel() == 15, "Any accepts company tokens");
                    tile.func_174888_l();

                    // An accepted insertion pulses, and the pulse expires while the token stays.
                    tile.configure(false, 2, 1);
                    tile.func_70299_a(0, new ItemStack(
                            chip ? ModItems.DATA_CHIP : ModItems.ACCESS_CARD, 1, 1));
                    require(tile.getOutputLevel() == 15, "pulse on accepted insertion");
                    NBTTagCompound expired = tile.func_189515_b(new NBTTagCompound());
                    expired.func_74772_a("TokenPulseUntil", world.func_82737_E() - 1L);
                    tile.func_145839_a(expired);
                    tile.refresh();
                    require(tile.getOutputLevel() == 0 && RedstoneChannels.level(world, 64211) == 0,
                            "pulse expires without losing token");
                    tile.func_174888_l();

                    // The mount's container has no slots.
                    ContainerTokenSlot container = new ContainerTokenSlot(
                            player.field_71071_by, tile);
                    require(container.field_75151_b.isEmpty(),
                            "mount has no multiselect slots");

                    // 0x28 sets bits 3 and 5, and the effective mask keeps only 0x08. Reloading
                    // the same mask through the AllowedTokens key gives the same result, and only
                    // metadata 3 is then authorized.
                    tile.configure(false, 0x28, 0);
                    require(tile.effectiveAllowed() == 0x08,
                            "one company selected from a legacy mask");
                    NBTTagCompound filter = tile.func_189515_b(new NBTTagCompound());
                    filter.func_74768_a("AllowedTokens", 0x28);
                    tile.func_145839_a(filter);
                    require(tile.effectiveAllowed() == 0x08,
                            "legacy filter reload stays single-company");
                    for (int company = 0; company < 7; company++)
                    {
                        boolean expected = company == 3;
                        require(tile.authorized(new ItemStack(chip
                                ? ModItems.DATA_CHIP : ModItems.ACCESS_CARD, 1, company))
                                == expected, "single company authorization");
                    }
                    // With Any enabled, the effective mask is 0x7F, which is all seven bits.
                    tile.configure(true, 0, 0);
                    require(tile.effectiveAllowed() == 0x7F,
                            "clear filter accepts any company");

                    // Clearing the hand and removing both blocks lets the next face start from an
                    // empty position.
                    player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                    world.func_175698_g(pos);
                    world.func_175698_g(support);
                }
            }
        }
        player.field_71071_by.func_174888_l();
        System.out.println("[evmevel][reprolab] token-mounts PASS cases=" + checked
                + " six-faces floor-ceiling-rotations seven-designs survival-count authorization"
                + " channels pulses toggle-reload-lock offline-return full-item-NBT"
                + " nonconsuming-filters");
    }

    /**
     * Activation is aimed at the centre of the given face and must report handled. This holds even
     * for the denied case, so a rejection must still return true here.
     */
    private static void activate(BlockTokenSlot block, WorldServer world, BlockPos pos,
            EntityPlayerMP player, EnumFacing face)
    {
        require(block.func_180639_a(world, pos, world.func_180495_p(pos), player,
                EnumHand.MAIN_HAND, face, 0.5F, 0.5F, 0.5F), "activation rejected");
    }
}
