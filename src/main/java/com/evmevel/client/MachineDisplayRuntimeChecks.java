/*
 * Exercises every authored machine design that has display surfaces in a live server world, then
 * checks how the display packet is encoded. For each design and facing it assembles a Core and
 * walks the gate inputs through a 16-case truth table. It confirms that legacy security and token
 * settings stay normalized and that the block never emits redstone. It then checks channel
 * activation through a placed lever and reloads the tile from NBT seeded with legacy keys. Every
 * failure throws IllegalStateException, and the packet part demands an exact byte-for-byte round
 * trip and the rejection of a corrupted encoding.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.drives.DriveSettings;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationScreenPolicy;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.network.MessageMachineDisplay;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Runtime checks for machine display inputs, outputs, persistence and packets. */
final class MachineDisplayRuntimeChecks {
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("Machine display: " + why);
    }

    /**
     * root lies in chunk 10 on both axes (160 / 16), so the loop loads the 3 by 3 chunks around it
     * before any block is placed.
     */
    static void run(WorldServer world, EntityPlayerMP player) {
        BlockPos root = new BlockPos(160, 100, 160);
        for (int cx = 9; cx <= 11; ++cx) for (int cz = 9; cz <= 11; ++cz) world.func_72964_e(cx, cz);

        int cases = 0;
        for (FrameMachineDesign spec : FrameMachineDesign.all()) {
            // Designs without surfaces are skipped, so cases counts only designs that have a
            // display.
            if (spec.surfaces.length == 0) continue;
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                BlockConstructorCore block = (BlockConstructorCore) Block.func_149684_b(
                        "evmevel:" + spec.block);
                // The block goes down first in its default state so the frame can be built around
                // it, and is then replaced by the same block turned to the facing under test.
                world.func_180501_a(root, block.func_176223_P(), 2);
                BridgeMachineChecks.frame(world, root, spec, 2);
                world.func_180501_a(root, block.func_176223_P()
                        .func_177226_a((IProperty) BlockVandorDirectional.FACING, facing), 2);
                TileEntityConstructor tile = (TileEntityConstructor) world.func_175625_s(root);
                // Assembly must succeed, and the mount must exist exactly when the design has a
                // chip.
                require(tile.assemble(), "fixture " + spec.design);
                require((tile.mount() != null) == spec.hasChip(),
                        "authored mount visible without Security");
                if (tile.isDrive()) tile.configureDrive(DriveSettings.DEFAULT);
                int[] textures = new int[tile.surfaceCount()];
                // Every surface gets an artwork id, and these same values are compared again after
                // the NBT reload.
                for (int i = 0; i < textures.length; ++i) textures[i] = NavigationRuntimeChecks.artwork();
                // anyInput is the block directly above the far top corner cell of the frame, and
                // each case sets or clears it to drive the distant input.
                BlockPos anyInput = tile.cell(spec.width - 1, spec.height - 1, spec.depth - 1).func_177984_a();
                // Bit 0 is the redstone flag, bit 1 legacy Security, bit 2 the distant input and
                // bit 3 the chip, so mask 5 means redstone and distant input on with neither
                // legacy Security nor chip.
                for (int mask = 0; mask < 16; ++mask) {
                    boolean redstone = (mask & 1) != 0;
                    boolean legacySecurity = (mask & 2) != 0;
                    boolean distant = (mask & 4) != 0;
                    boolean chip = (mask & 8) != 0;
                    // Legacy Security cases run only on chip designs, so a chipless design adds 8
                    // cases per facing and a chip design adds 16.
                    if (legacySecurity && !spec.hasChip()) continue;
                    tile.configureMachine(new NavigationScreenSettings(-1, true, 1, redstone,
                            legacySecurity), textures, false, 16, 0, ChannelList.of(64541));
                    // The chip goes in only when both the bit and the design allow it; otherwise
                    // the slot is emptied, so the previous case's chip does not carry over.
                    tile.func_70299_a(0, chip && spec.hasChip() ? new ItemStack(ModItems.DATA_CHIP, 1, 4) : ItemStack.field_190927_a);
                    world.func_180501_a(anyInput, distant ? Blocks.field_150451_bX.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 3);
                    // The expected display state comes from NavigationScreenPolicy with its second
                    // and fourth arguments fixed to false, so the chip and legacy Security bits
                    // must not change the outcome.
                    require(tile.screenOn() == NavigationScreenPolicy.visible(redstone, false, distant, false),
                            "gate truth table " + spec.design + facing + mask);
                    require((tile.mount() != null) == spec.hasChip(), "authored mount visibility independent of legacy Security");
                    // Whatever configureMachine was given, security must read false, any true,
                    // allowed 127 and behavior 0.
                    require(!tile.screenSettings().security && tile.any && tile.allowed == 127
                            && tile.behavior == 0, "legacy security/filter/return settings ignored");
                    require(tile.getOutputLevel() == 0 && tile.localSignalLevel(64541) == 0
                            && RedstoneChannels.level(world, 64541) == 0, "never publishes channel power");
                    // For each of the six faces, both redstone query methods must return 0 and the
                    // block-wide flag must be false.
                    for (EnumFacing outputFace : EnumFacing.values()) {
                        require(!block.func_149744_f(world.func_180495_p(root))
                                && block.func_180656_a(world.func_180495_p(root), world, root, outputFace) == 0
                                && block.func_176211_b(world.func_180495_p(root), world, root, outputFace) == 0,
                                "no physical output");
                    }
                    // Chip designs must keep the mount at 0.375 by 0.375 in every case.
                    if (spec.hasChip()) require(tile.mount().width == 0.375 && tile.mount().height == 0.375,
                            "native mount dimensions");
                    ++cases;
                }
                // Clearing the input and refreshing before the channel test leaves the channel as
                // the only thing that can turn the display on.
                world.func_175698_g(anyInput);
                tile.refreshInputs();
                // Channel is a sufficient condition for activity after physical parts pass.
                tile.configureMachine(new NavigationScreenSettings(-1, false, 2, true, false), textures, true, 127, 0, ChannelList.of(64541));
                BlockPos channelBlock = root.func_177982_a(7, 0, 0);
                // A block is placed on the south side of the lever position before the lever
                // itself goes down.
                world.func_180501_a(channelBlock.func_177968_d(), Blocks.field_150348_b.func_176223_P(), 2);
                BlockPos leverPos = channelBlock;
                world.func_180501_a(leverPos, Block.func_149684_b("evmevel:industrial_power_lever").func_176223_P(), 2);
                // Flushing deferred loads lets the lever's tile entity be fetched right after it
                // is placed.
                DeferredTileLoad.flush(world);
                TileEntityRedstoneChannel channelProducer = (TileEntityRedstoneChannel) world.func_175625_s(leverPos);
                channelProducer.setRedstoneChannels(ChannelList.of(64541));
                channelProducer.setLocalOn(true);
                // The producer must be live, its block state powered and channel 64541 at level 15
                // before the Core's response is checked.
                require(!channelProducer.func_145837_r()
                        && (Boolean) world.func_180495_p(leverPos).func_177229_b((IProperty) BlockIndustrialLever.POWERED)
                        && RedstoneChannels.level(world, 64541) == 15,
                        "positive native channel producer registered and powered");
                require(tile.screenOn(), "ordinary channel activates Core");
                // Turning the producer off must switch the display off again, since no other input
                // is present.
                channelProducer.setLocalOn(false);
                require(!tile.screenOn(), "ordinary channel deactivates Core");
                world.func_175698_g(leverPos);
                world.func_175698_g(channelBlock.func_177968_d());
                if (spec.hasChip()) {
                    // The chip is inserted while legacy Security is on, then Security is switched
                    // off and on again; in both states the mount, the chip and the lit display
                    // must all remain.
                    tile.configureMachine(new NavigationScreenSettings(-1, true, 1, false, true),
                            textures, true, 127, 0, ChannelList.EMPTY);
                    tile.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP, 1, 4));
                    tile.configureMachine(new NavigationScreenSettings(-1, true, 1, false, false),
                            textures, true, 127, 0, ChannelList.EMPTY);
                    require(tile.mount() != null && !tile.func_191420_l() && tile.screenOn(),
                            "legacy Security false keeps mount and physical chip visible");
                    tile.configureMachine(new NavigationScreenSettings(-1, true, 1, false, true),
                            textures, true, 127, 0, ChannelList.EMPTY);
                    require(tile.mount() != null && !tile.func_191420_l() && tile.screenOn(),
                            "legacy Security true cannot gate mount or activation");
                    // Removing the chip leaves the slot empty for the save below and for the next
                    // facing.
                    tile.func_70304_b(0);
                }
                NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                // Legacy keys are written over the saved tag, so the reload has to normalize them
                // back to the defaults checked below.
                saved.func_74757_a("NavigationSecurity", true);
                saved.func_74757_a("AnyToken", false);
                saved.func_74768_a("AllowedTokens", 16);
                saved.func_74768_a("TokenBehavior", 3);
                TileEntityConstructor reloaded = new TileEntityConstructor();
                reloaded.func_145839_a(saved);
                reloaded.func_145834_a(world);
                require(!reloaded.screenSettings().security && reloaded.any && reloaded.allowed == 127
                        && reloaded.behavior == 0, "legacy saved Security normalized without affecting surfaces");
                for (int i = 0; i < textures.length; ++i) {
                    require(reloaded.surfaceChoice(i) == textures[i], "surface artwork persists");
                }

                // Clears the root and the box from -5,-1,-5 to +8,+6,+8 around it, so the next
                // facing or design starts from empty ground.
                tile.dismantle();
                world.func_175698_g(root);
                for (BlockPos cleanup : BlockPos.func_177980_a(root.func_177982_a(-5, -1, -5),
                        root.func_177982_a(8, 6, 8))) world.func_175698_g(cleanup);
            }
        }
        ByteBuf first = Unpooled.buffer();
        ByteBuf second = Unpooled.buffer();
        try {
            MessageMachineDisplay message = new MessageMachineDisplay(2,
                    NavigationScreenSettings.DEFAULT, new int[] { -2, -1 }, 127, 0,
                    ChannelList.of(1, 2));
            message.toBytes(first);
            // getBytes copies without moving the reader index, so fromBytes below still reads the
            // whole encoding.
            byte[] before = new byte[first.readableBytes()];
            first.getBytes(0, before);
            MessageMachineDisplay parsed = new MessageMachineDisplay();
            parsed.fromBytes(first);
            parsed.toBytes(second);
            byte[] after = new byte[second.readableBytes()];
            second.readBytes(after);
            // Decoding and re-encoding must give back the exact bytes, which covers the -2 and -1
            // surface choices and the two channels.
            require(Arrays.equals(before, after), "machine dialog packet round trip");
        } finally {
            first.release();
            second.release();
        }
        ByteBuf malformed = Unpooled.buffer();
        try {
            new MessageMachineDisplay(0, NavigationScreenSettings.DEFAULT, new int[0],
                    127, 0, ChannelList.EMPTY).toBytes(malformed);
            // Byte 15 of an encoding with no surfaces is overwritten with 4, and decoding must
            // then throw IllegalArgumentException; a normal return fails with
            // IllegalStateException and any other exception propagates.
            malformed.setByte(15, 4);
            try {
                new MessageMachineDisplay().fromBytes(malformed);
                throw new IllegalStateException("unbounded surface count accepted");
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            // Each buffer is released in a finally, so it is freed whether or not the check
            // passes.
            malformed.release();
        }
        System.out.println("[evmevel] machine-display-inputs PASS cases=" + cases
                + " all authored Core displays physical-part/channel inputs zero outputs"
                + " legacy Security ignored always-authored mount retained chip surface"
                + " persistence packet round trip");
    }
}
