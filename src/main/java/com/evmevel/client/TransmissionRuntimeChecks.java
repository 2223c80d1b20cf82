/*
 * Runs transmission-setting checks from a per-tick client hook: a tick counter delays work for 80
 * ticks, then world checks run as one task on the object from func_71401_C while the client waits,
 * followed by the client dialog checks. After that the ready flag hands every later tick to
 * InlineTransmitterLiveChecks. run(WorldServer) builds a wall_slider host and verifies each
 * allowed range, the physical output toggle, save and reload, packet encoding, settings copying
 * and rejection of an invalid range, then clears its blocks.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.network.MessageTransmitterSlot;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterMigrationChecks;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class TransmissionRuntimeChecks {
    
    /**
     * Static state kept across calls: ticks counts every call and ready flips once the one-time
     * checks have passed; neither is ever reset.
     */
    private static int ticks;
    private static boolean ready;
    
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("Transmission settings: " + message);
        }
    }
    
    static boolean tick(Minecraft mc, File output) throws Exception {
        // Only on the very first call: closes any open screen and clears field_82881_y.
        if (++ticks == 1) {
            mc.func_147108_a(null);
            mc.field_71474_y.field_82881_y = false;
        }
        if (ready) {
            return InlineTransmitterLiveChecks.tick(mc, output);
        }
        // False means not finished; once ready is set, the live checks' result decides completion
        // instead.
        if (ticks < 80) {
            return false;
        }
        // get() blocks until the task returns, so the client dialog checks start only after the
        // world checks; an exception inside the task surfaces from get() wrapped in an
        // ExecutionException.
        mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            // The first element of the list from func_181057_v is cast to EntityPlayerMP, so that
            // list must not be empty.
            EntityPlayerMP actor = (EntityPlayerMP) mc
                .func_71401_C().func_184103_al().func_181057_v().get(0);
            DisplayControlPowerChecks.run(world, actor);
            run(world);
            SharedScreenTransmitterChecks.run(world, actor);
            WirelessRedstoneRuntimeChecks.run(world);
            TransmitterMigrationChecks.run();
            return null;
        }).get();
        TransmissionDialogChecks.run(mc, output);
        AutopilotDialogChecks.run(mc, output);
        // Set only after every one-time check passed; a failure throws before this point and
        // leaves ready false.
        ready = true;
        System.out.println("[evmevel][reprolab] transmission-settings PASS"
            + " seven-ranges sphere boundaries physical-toggle saved-reload"
            + " legacy-settings carried-rows packet-roundtrip");
        return false;
    }
    
    private static void run(WorldServer world) {
        BlockPos pos = new BlockPos(2110, 170, 2110);
        world.func_175726_f(pos);
        Block block = Block.func_149684_b("evmevel:wall_slider");
        try {
            // A block is placed beneath first, then the wall_slider facing UP on top of it.
            world.func_180501_a(pos.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(pos, block.func_176223_P().func_177226_a(
                BlockVandorSwitch.FACING, EnumFacing.UP), 2);
            TileEntityRedstoneChannel tile = (TileEntityRedstoneChannel) world
                .func_175625_s(pos);
            DeferredTileLoad.flush(world);
            require(tile.transmissionRange() == 16,
                "fresh control needs no hardware and defaults to 16 blocks");
            // For each allowed range the channel must reach a point exactly range blocks away
            // along one axis but not the point one block higher; for range 16 that point is
            // sqrt(257), about 16.03 blocks away, just outside the sphere.
            for (int range : TransmitterSlots.RANGES) {
                TransmitterSlots.configure(tile, ChannelList.of(62321), range, true);
                tile.setLocalOn(true);
                require(RedstoneChannels.level(world, pos.func_177965_g(range),
                    62321) > 0, "inclusive sphere boundary " + range);
                require(RedstoneChannels.level(world, pos.func_177982_a(range, 1, 0),
                    62321) == 0, "outside sphere " + range);
                require(block.func_180656_a(world.func_180495_p(pos),
                    world, pos, EnumFacing.UP) > 0, "physical output On " + range);
                // Turning local output off must drop both power queries to 0 while the channel
                // still carries the signal.
                TransmitterSlots.configure(tile, ChannelList.of(62321), range, false);
                require(block.func_180656_a(world.func_180495_p(pos), world,
                    pos, EnumFacing.UP) == 0 && block.func_176211_b(world.func_180495_p(pos),
                    world, pos, EnumFacing.UP) == 0,
                    "physical output Off " + range);
                require(RedstoneChannels.level(world, pos.func_177965_g(range),
                    62321) > 0, "channels retained while physical output Off " + range);
                // Writes the tile to NBT and builds a new tile from it, which must keep the range
                // and the off state.
                NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                TileEntity restored = TileEntity.func_190200_a(world, saved);
                require(restored instanceof TileEntityRedstoneChannel
                    && ((RedstoneChannelMember) restored).transmissionRange()
                    == range
                    && !TransmitterSlots.localRedstone(restored),
                    "saved settings " + range);
                // The packet is encoded, decoded and re-encoded; the re-encoding must match a
                // fresh encoding of the original, and the first encoding must stay under 64 bytes.
                ByteBuf encoded = Unpooled.buffer();
                MessageTransmitterSlot packet = MessageTransmitterSlot
                    .settings(14, 0, ChannelList.of(62321), range, false);
                packet.toBytes(encoded);
                int bytes = encoded.readableBytes();
                MessageTransmitterSlot decoded = new MessageTransmitterSlot();
                decoded.fromBytes(encoded);
                ByteBuf roundtrip = Unpooled.buffer();
                decoded.toBytes(roundtrip);
                ByteBuf original = Unpooled.buffer();
                packet.toBytes(original);
                require(original.equals(roundtrip) && bytes < 64,
                    "bounded settings packet roundtrip " + range);
                encoded.release();
                roundtrip.release();
                original.release();
            }
            // Captures the settings left by the loop's last pass, scrambles them with channel
            // 62322, range 4 and local on, then expects apply to return true and bring back range
            // 256, local off and channel 62321.
            NBTTagCompound copied = ProgrammableSettings.capture(world, pos);
            TransmitterSlots.configure(tile, ChannelList.of(62322), 4, true);
            require(ProgrammableSettings.apply(world, pos, copied)
                && tile.transmissionRange() == 256
                && !TransmitterSlots.localRedstone(tile)
                && tile.transmittedChannels().equals(ChannelList.of(62321)),
                "Copifier restores built-in settings without hardware");
            NBTTagCompound before = tile.func_189515_b(new NBTTagCompound());
            // An invalid range must be rejected both by the tile and by the packet decoder.
            try {
                // If configure accepts range 3, the IllegalStateException below is not an
                // IllegalArgumentException, so it escapes this catch and fails the run.
                TransmitterSlots.configure(tile, ChannelList.of(1), 3, true);
                throw new IllegalStateException("accepted invalid range");
            } catch (IllegalArgumentException expected) {
                require(before.equals(tile.func_189515_b(new NBTTagCompound())),
                    "invalid settings cannot mutate tile");
                // The encoder must write the invalid range so the decoder is what rejects it; any
                // other throwable is rethrown after the buffer is released.
                ByteBuf malformed = Unpooled.buffer();
                MessageTransmitterSlot.settings(14, 0, ChannelList.of(1), 3, true)
                    .toBytes(malformed);
                try {
                    new MessageTransmitterSlot().fromBytes(malformed);
                    throw new IllegalStateException("decoded invalid range");
                } catch (IllegalArgumentException rejected) {
                    malformed.release();
                } catch (Throwable other) {
                    malformed.release();
                    throw other;
                }
            }
        } finally {
            // Clears the slider position and the block beneath it whether or not the checks
            // passed.
            world.func_175698_g(pos);
            world.func_175698_g(pos.func_177977_b());
        }
    }
    
}
