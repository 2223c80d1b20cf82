/*
 * Walks the whole block registry, placing each screen selector or propulsion light at one fixed
 * position and driving its tile through both inversion settings and several channel levels. It
 * checks that the effective mode, powered state, brightness, activation level and particle choice
 * follow the inverted polarity. It also checks that the inversion flag survives an NBT round trip
 * and defaults to off when the key is absent. A sync packet is encoded and decoded for the same
 * flag, and every mismatch throws through `require`.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.network.MessageSyncScreenSelector;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityProgrammableStorage;
import com.evmevel.tiles.TileEntityProgrammableTrigger;
import com.evmevel.tiles.TileEntityRedstoneLight;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Runtime checks of redstone inversion on the registered display and propulsion blocks. */
final class RedstoneInversionRuntimeChecks {
    static void run(World world) {
        BlockPos pos = new BlockPos(40, 100, 40);
        int displays = 0;
        int propulsion = 0;
        for (Block block : Block.field_149771_c) {
            if (!(block instanceof BlockAnimatedScreenSelector)
                    && !(block instanceof BlockPropulsionLight)) {
                continue;
            }
            world.func_180501_a(pos, block.func_176223_P(), 2);
            TileEntity raw = world.func_175625_s(pos);
            // Programmable light, trigger and storage tiles are excluded from the display checks.
            // They count only if they also match the propulsion branch.
            if (raw instanceof TileEntityAnimatedScreenSelector
                    && !(raw instanceof TileEntityProgrammableLight)
                    && !(raw instanceof TileEntityProgrammableTrigger)
                    && !(raw instanceof TileEntityProgrammableStorage)) {
                TileEntityAnimatedScreenSelector tile =
                        (TileEntityAnimatedScreenSelector) raw;
                tile.setDisplayMode(2);
                tile.setRedstoneEnabled(true);
                for (boolean inverted : new boolean[]{false, true}) {
                    tile.setRedstoneInverted(inverted);
                    for (int level : new int[]{0, 15}) {
                        tile.setChannelLevel(level);
                        // The expected mode is 2 when "signal on" differs from "inverted", and 0
                        // otherwise. For example, level 15 with inversion gives 0, and level 0
                        // with inversion gives 2.
                        require(tile.getEffectiveMode() == (level > 0 != inverted
                                        ? 2
                                        : 0),
                                "display polarity " + block.getRegistryName());
                    }
                }
                // The last loop pass left inversion on, so the freshly read copy must report
                // inverted.
                NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
                TileEntityAnimatedScreenSelector restored =
                        new TileEntityAnimatedScreenSelector();
                restored.func_145839_a(tag);
                require(restored.isRedstoneInverted(), "display NBT");
                // Removing the key mimics older saved data. Reading it into the already-inverted
                // instance proves that an absent key resets the flag to off rather than keeping
                // the old value.
                tag.func_82580_o("RedstoneInverted");
                restored.func_145839_a(tag);
                require(!restored.isRedstoneInverted(), "display legacy NBT");
                displays++;
            } else if (raw instanceof TileEntityRedstoneLight) {
                TileEntityRedstoneLight tile = (TileEntityRedstoneLight) raw;
                tile.setRedstoneChannel(0x43B1);
                for (boolean inverted : new boolean[]{false, true}) {
                    tile.setRedstoneInverted(inverted);
                    for (int level : new int[]{0, 1, 7, 14, 15}) {
                        tile.setChannelLevel(level);
                        // With brightness signalling off, the block's POWERED state must follow
                        // polarity alone.
                        tile.configureSignalBrightness(false, 8);
                        require(world.func_180495_p(pos).func_177229_b(BlockPropulsionLight.POWERED)
                                        == (level > 0 != inverted),
                                "propulsion on/off polarity");
                        tile.configureSignalBrightness(true, 8);
                        tile.setParticleLevel(1);
                        // The effective level is `15 - level` when inverted. For example, level 7
                        // inverted gives 8, which must also select the particle stream at the
                        // threshold of 8.
                        require(tile.getBrightness() == (inverted ? 15 - level : level),
                                "propulsion brightness " + block.getRegistryName());
                        require(tile.getActivationLevel() == (inverted ? 15 - level : level),
                                "propulsion level");
                        require(tile.isParticleStreamSelected()
                                        == ((inverted ? 15 - level : level) >= 8),
                                "propulsion particle threshold");
                    }
                }
                // As with the display, the last pass left inversion on, so the restored tile must
                // be inverted.
                NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
                TileEntityRedstoneLight restored = new TileEntityRedstoneLight();
                restored.func_145839_a(tag);
                require(restored.isRedstoneInverted(), "propulsion NBT");
                tag.func_82580_o("RedstoneInverted");
                restored.func_145839_a(tag);
                require(!restored.isRedstoneInverted(), "propulsion legacy NBT");
                propulsion++;
            }
            // Clears the shared position so the next registered block is placed into an empty
            // cell.
            world.func_175698_g(pos);
        }

        MessageSyncScreenSelector packet = new MessageSyncScreenSelector(
                pos, "screen_off", true, 2, false, 1, "screen_off")
                .withRedstoneInverted(true);
        ByteBuf buf = Unpooled.buffer();
        // Round-trips the message through an unpooled buffer into a fresh instance, checking that
        // the inversion flag is serialized.
        packet.toBytes(buf);
        MessageSyncScreenSelector decoded = new MessageSyncScreenSelector();
        decoded.fromBytes(buf);
        require(decoded.isRedstoneInverted(), "display packet");
        buf.release();
        // Fails if the registry held no block of either kind, so a pass cannot come from checking
        // nothing.
        require(displays > 0 && propulsion > 0, "missing registered receivers");
        System.out.println("[evmevel] redstone-inversion-live PASS displays="
                + displays + " propulsion=" + propulsion);
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
