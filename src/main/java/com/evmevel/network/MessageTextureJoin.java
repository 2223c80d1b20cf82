/*
 * Sends a block position and texture-join settings, a direction and a parity, from a client to the
 * server. The server applies them to a programmable glass or animated screen selector that the
 * player has open. The wire form is exactly 10 bytes: the packed position as a long plus two
 * unsigned bytes. Decoding marks the message valid only when the length matches and
 * TextureJoinSettings.valid accepts the pair, and the handler ignores any message not marked
 * valid.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.container.ContainerProgrammableGlass;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageTextureJoin implements IMessage {
    private BlockPos pos;
    private int direction;
    private int parity;
    /**
     * False until the sending constructor or a successful decode sets it; the handler drops
     * messages where it is false.
     */
    private boolean valid;

    public MessageTextureJoin() {
    }

    public MessageTextureJoin(BlockPos pos, TextureJoinSettings settings) {
        this.pos = pos;
        direction = settings.direction;
        parity = settings.parity;
        valid = true;
    }

    @Override
    public void fromBytes(ByteBuf data) {
        // Reset first, so an early return on a wrong length leaves the message invalid and pos
        // possibly null.
        valid = false;
        // 8 bytes of packed position plus one byte each for direction and parity.
        if (data.readableBytes() != 10)
            return;
        pos = BlockPos.func_177969_a(data.readLong());
        // Read unsigned, so each value is 0 to 255 before validation.
        direction = data.readUnsignedByte();
        parity = data.readUnsignedByte();
        valid = TextureJoinSettings.valid(direction, parity);
    }

    @Override
    public void toBytes(ByteBuf data) {
        data.writeLong(pos.func_177986_g());
        // Only the low 8 bits are written, matching the unsigned reads in fromBytes.
        data.writeByte(direction);
        data.writeByte(parity);
    }

    public static final class Handler implements IMessageHandler<MessageTextureJoin, IMessage> {
        @Override
        public IMessage onMessage(MessageTextureJoin m, MessageContext c) {
            EntityPlayerMP p = c.getServerHandler().field_147369_b;
            p.func_71121_q().func_152344_a(() -> {
                // The position must be loaded in the player's world before its tile is fetched.
                if (!m.valid || m.pos == null
                        || !p.field_70170_p.func_175667_e(m.pos)
                        || !ConfigurationAccess.canConfigure(p))
                    return;
                TileEntity tile = p.field_70170_p.func_175625_s(m.pos);
                // owns becomes true only if the open container belongs to the very tile at pos, so
                // naming another block's position changes nothing.
                boolean owns = false;
                if (p.field_71070_bA instanceof ContainerAnimatedScreenSelector)
                    owns = ((ContainerAnimatedScreenSelector) p.field_71070_bA).getTileEntity() == tile;
                // Tested after the selector case, so this result wins if a container were both
                // types.
                if (p.field_71070_bA instanceof ContainerProgrammableGlass)
                    owns = ((ContainerProgrammableGlass) p.field_71070_bA).tile == tile;
                if (!owns || !(tile instanceof TextureJoinOwner) || !p.field_71070_bA.func_75145_c(p)
                        || !ConfigurationAccess.canEditDialog(p, p.field_70170_p, m.pos))
                    return;

                ((TextureJoinOwner) tile).setTextureJoin(new TextureJoinSettings(m.direction, m.parity));
                // Direction 0 turns joining off; any other direction turns it on.
                boolean enabled = m.direction != 0;
                if (tile instanceof TileEntityProgrammableGlass)
                    ((TileEntityProgrammableGlass) tile).setJoin(enabled);
                if (tile instanceof TileEntityAnimatedScreenSelector) {
                    TileEntityAnimatedScreenSelector host = (TileEntityAnimatedScreenSelector) tile;
                    host.setJoinPortholes(enabled);
                    // Keeps the current stretch setting and changes only the join flag.
                    host.setGlassLayout(host.isGlassStretch(), enabled);
                }
            });
            return null;
        }
    }
}
