/*
 * Runs a server-side self-test of the wireless redstone blocks and throws on the first failed
 * expectation. It first checks registry IDs, then loops over all six port directions. For each
 * direction it places a transmitter and a receiver 12 blocks apart, links them through shared
 * channel 64802, and drives the transmitter from an adjacent slider at every level from 0 to 15.
 * It then checks analog and digital output, wrong-face input, NBT persistence and the
 * transmitter's own output, and clears the blocks before the next direction.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.BlockWirelessRedstone;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntitySignalControl;
import com.evmevel.tiles.TileEntityWirelessRedstone;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class WirelessRedstoneRuntimeChecks {
    /**
     * Shared assertion helper, also used by the visual checks; the prefix marks the failure as
     * coming from these checks.
     */
    static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("wireless redstone: " + message);
    }
    static void run(WorldServer world) {
        BlockPos txPos = new BlockPos(450, 185, 450);
        BlockPos rxPos = txPos.func_177965_g(12);
        BlockWirelessRedstone transmitter = (BlockWirelessRedstone) Block.func_149684_b(
                "evmevel:redstone_transmitter_block");
        BlockWirelessRedstone receiver = (BlockWirelessRedstone) Block.func_149684_b(
                "evmevel:redstone_receiver_block");
        require(receiver != null && "redstone_receiver_block".equals(
                receiver.getRegistryName().func_110623_a()), "receiver block registry ID");
        // The old receiver ID must be absent from the block registry, so the renamed block is
        // reachable only under its new ID.
        require(!Block.field_149771_c.func_148741_d(new ResourceLocation(
                "evmevel:redstone_receiver")), "old receiver ID deliberately has no remap or alias");
        require(Item.func_111206_d("evmevel:redstone_transmitter") == ModItems.REDSTONE_TRANSMITTER,
                "handheld transmitter retains its separate registry ID");
        Block slider = Block.func_149684_b("evmevel:wall_slider");
        for (EnumFacing port : EnumFacing.values()) {
            // Loads the chunks at both positions before any block is placed there.
            world.func_175726_f(txPos); world.func_175726_f(rxPos);
            world.func_180501_a(txPos, transmitter.func_176223_P().func_177226_a(
                    (IProperty) BlockWirelessRedstone.FACING, port), 2);
            world.func_180501_a(rxPos, receiver.func_176223_P().func_177226_a(
                    (IProperty) BlockWirelessRedstone.FACING, port), 2);
            TileEntityWirelessRedstone tx = (TileEntityWirelessRedstone) world.func_175625_s(txPos);
            TileEntityWirelessRedstone rx = (TileEntityWirelessRedstone) world.func_175625_s(rxPos);
            // The transmitter publishes to 64801 and 64802 and the receiver listens on 64802 and
            // 64803, so the receiver can react only through 64802.
            TransmitterSlots.configure(tx, ChannelList.of(64801, 64802), 16, true);
            rx.setRedstoneChannels(ChannelList.of(64802, 64803));
            RedstoneChannels.register(tx); RedstoneChannels.register(rx);
            BlockPos source = txPos.func_177972_a(port);
            try {
                world.func_180501_a(source, slider.func_176223_P().func_177226_a(
                        BlockVandorSwitch.FACING, port), 2);
                TileEntitySignalControl control = (TileEntitySignalControl) world.func_175625_s(source);
                // Level 0 keeps the slider's existing limits and uses step 0. Levels 1 to 13 set
                // limits (level, 15) with step 1, so level 5 gives 5..15. Levels 14 and 15 set
                // limits (1, level) with step 3, so level 14 gives 1..14.
                for (int level = 0; level <= 15; level++) {
                    if (level > 0) control.configureLimits(level < 14 ? level : 1,
                            level < 14 ? 15 : level);
                    control.setStep(level == 0 ? 0 : level < 14 ? 1 : 3);
                    // The ends are reset on every level because the digital checks below
                    // reconfigure both of them.
                    tx.configure(true, 15, 0); rx.configure(true, 8, 3);
                    tx.sampleInput();
                    require(RedstoneChannels.level(world, 64801) == level
                            && RedstoneChannels.level(world, 64802) == level,
                            "transmitter analog level " + port + level
                            + " actual=" + RedstoneChannels.level(world, 64801) + "," + RedstoneChannels.level(world, 64802)
                            + " input=" + tx.localSignalLevel(64801)
                            + " source=" + control.getOutputLevel()
                            + " block=" + world.func_180495_p(source));
                    for (EnumFacing side : EnumFacing.values()) {
                        // Only the face opposite the port may emit; in analog mode level 0 yields
                        // the receiver's off value 3, and level 9 yields 9. Weak and strong power
                        // must both match.
                        int expected = side == port.func_176734_d() ? (level > 0 ? level : 3) : 0;
                        require(receiver.func_180656_a(world.func_180495_p(rxPos), world, rxPos, side) == expected
                                && receiver.func_176211_b(world.func_180495_p(rxPos), world, rxPos, side) == expected,
                                "receiver directional output " + port + side + level);
                    }
                    rx.configure(false, 8, 3);
                    // In digital mode any nonzero level maps to the on value 8 and level 0 to the
                    // off value 3.
                    require(rx.getOutputLevel() == (level > 0 ? 8 : 3), "digital On/Off levels");
                    // A digital transmitter paired with an analog 15/0 receiver must read as full
                    // 15 or 0 at the receiver.
                    tx.configure(false, 15, 0); rx.configure(true, 15, 0);
                    require(rx.getOutputLevel() == (level > 0 ? 15 : 0), "digital transmitter threshold");
                }
                world.func_175698_g(source);
                // Picks a face that always differs from the port, so powering it must leave
                // channel 64802 at 0 once the slider is gone.
                EnumFacing wrong = port == EnumFacing.UP ? EnumFacing.NORTH : EnumFacing.UP;
                BlockPos wrongPos = txPos.func_177972_a(wrong);
                world.func_180501_a(wrongPos, Blocks.field_150451_bX.func_176223_P(), 2);
                tx.sampleInput();
                require(RedstoneChannels.level(world, 64802) == 0, "unselected input face ignored");
                world.func_175698_g(wrongPos);
                // Distinct digital settings (7 and 2) are written to NBT and read into a fresh
                // tile entity, which needs a world before it is queried.
                rx.configure(false, 7, 2);
                TileEntityWirelessRedstone restored = (TileEntityWirelessRedstone)
                        TileEntity.func_190200_a(world, rx.func_189515_b(new NBTTagCompound()));
                restored.func_145834_a(world);
                require(!restored.analog() && restored.onLevel() == 7 && restored.offLevel() == 2
                        && restored.getRedstoneChannels().size() == 2, "settings save/load");
                // The transmitter may output only on its FACING side, and only when its local
                // redstone slot is enabled; that output is its local level on channel 0.
                for (EnumFacing side : EnumFacing.values()) {
                    require(transmitter.func_180656_a(world.func_180495_p(txPos), world, txPos, side)
                            == (TransmitterSlots.localRedstone(tx) && side
                            == world.func_180495_p(txPos).func_177229_b(
                            (IProperty) BlockWirelessRedstone.FACING)
                            ? ((TileEntityWirelessRedstone) world.func_175625_s(txPos)).localSignalLevel(0) : 0),
                            "transmitter output uses the opposite wired port");
                }
            } finally {
                // Clears all three positions even on failure, so every direction starts with empty
                // space.
                world.func_175698_g(source); world.func_175698_g(txPos); world.func_175698_g(rxPos);
            }
        }
        System.out.println("[evmevel][reprolab] wireless-redstone PASS six port directions all 16 levels analog/digital On/Off sliders multiple channels wrong-face rejection persistence");
    }
}
