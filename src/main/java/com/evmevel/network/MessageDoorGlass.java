/*
 * Carries a door's glass appearance (material, shade, tint and layout) with its block position
 * from client to server, and applies it there. The constructor copies the four values out of a
 * DoorGlassAppearance. toBytes packs them into a fixed 15-byte frame, and fromBytes accepts only
 * that exact length. The nested Handler re-checks everything against the world and the player's
 * open container, then gives the same appearance to the door and to its mate, if it has one.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerSpaceDoor;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.TileEntitySpaceDoor;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageDoorGlass implements IMessage {

    private BlockPos pos;
    private int material;
    private int shade;
    private int tint;
    private int layout;

    public MessageDoorGlass() {
    }

    public MessageDoorGlass(BlockPos pos, DoorGlassAppearance appearance) {
        this.pos = pos;
        this.material = appearance.material;
        this.shade = appearance.shade;
        this.tint = appearance.tint;
        this.layout = appearance.layout;
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        // 8 bytes of packed position, 4 of material and one byte each for shade, tint and layout
        // make 15; any other length fails decoding rather than leaving fields half read.
        if (buffer.readableBytes() != 15) {
            throw new DecoderException("Invalid door glass packet length");
        }
        pos = BlockPos.func_177969_a(buffer.readLong());
        material = buffer.readInt();
        // Unsigned reads give 0 to 255 for shade, tint and layout; DoorGlassAppearance.valid
        // decides later whether they are accepted.
        shade = buffer.readUnsignedByte();
        tint = buffer.readUnsignedByte();
        layout = buffer.readUnsignedByte();
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeLong(pos.func_177986_g());
        buffer.writeInt(material);
        buffer.writeByte(shade);
        buffer.writeByte(tint);
        buffer.writeByte(layout);
    }

    public static final class Handler implements IMessageHandler<MessageDoorGlass, IMessage> {

        @Override
        public IMessage onMessage(MessageDoorGlass msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // Checks and writes run inside a task scheduled on the server world, not directly on
            // the thread that received the packet.
            player.func_71121_q().func_152344_a(() -> {
                // Any failed check drops the message with no reply and no change.
                if (msg.pos == null
                        || !DoorGlassAppearance.valid(msg.material, msg.shade, msg.tint, msg.layout)
                        || !player.field_70170_p.func_175667_e(msg.pos)
                        || !ConfigurationAccess.canConfigure(player)
                        || !(player.field_71070_bA instanceof ContainerSpaceDoor)) {
                    return;
                }
                TileEntity raw = player.field_70170_p.func_175625_s(msg.pos);
                ContainerSpaceDoor container = (ContainerSpaceDoor) player.field_71070_bA;
                // The tile must be the same object the open container is bound to, so an open
                // screen for one door cannot edit another door.
                if (!(raw instanceof TileEntitySpaceDoor)
                        || container.member != raw
                        || !container.func_75145_c(player)) {
                    return;
                }
                TileEntitySpaceDoor tile = (TileEntitySpaceDoor) raw;
                if (!tile.supportsGlassAppearance()) {
                    return;
                }
                TileEntitySpaceDoor mate = null;
                BlockPos matePos = tile.mate();
                // For a paired door the mate must be loaded, be a space door and be usable by this
                // player; otherwise neither half changes, so the pair never ends up with different
                // glass.
                if (matePos != null) {
                    if (!player.field_70170_p.func_175667_e(matePos)) {
                        return;
                    }
                    TileEntity mateTile = player.field_70170_p.func_175625_s(matePos);
                    if (!(mateTile instanceof TileEntitySpaceDoor)
                            || !((TileEntitySpaceDoor) mateTile).usable(player)) {
                        return;
                    }
                    mate = (TileEntitySpaceDoor) mateTile;
                }
                DoorGlassAppearance next = new DoorGlassAppearance(
                        msg.material, msg.shade, msg.tint, msg.layout);
                // Both halves receive the same DoorGlassAppearance instance.
                tile.setGlassAppearance(next);
                if (mate != null) {
                    mate.setGlassAppearance(next);
                }
            });
            return null;
        }
    }
}
