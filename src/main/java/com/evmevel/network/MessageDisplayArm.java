/*
 * Sends a display arm's position, facing and settings from client to server, where they replace
 * the block's FACING and the tile's arm settings. The wire form is 29 bytes. fromBytes throws on
 * any other length, on a facing outside 2..5, on half or input bytes other than 0 or 1, or when
 * DisplayArmSettings.valid rejects the values. The handler repeats the null and facing checks,
 * looks up the tile and calls canApply before changing anything. canApply requires the same world,
 * configuration and dialog-edit rights, plus an open screen-selector container bound to this tile.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.display.DisplayArmSettings;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityDisplayArm;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageDisplayArm implements IMessage {

    private BlockPos pos;
    /**
     * Stored as the facing index, of which only 2..5, the four horizontal faces, pass the checks.
     */
    private int facing;
    private DisplayArmSettings settings;

    public MessageDisplayArm() {
    }

    public MessageDisplayArm(BlockPos pos, EnumFacing facing, DisplayArmSettings settings) {
        this.pos = pos;
        this.facing = facing.func_176745_a();
        this.settings = settings;
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        // The layout is 8 + 1 + 1 + 1 + 3×4 + 3×2 = 29 bytes, matching toBytes.
        if (buffer.readableBytes() != 29) throw new IllegalArgumentException("Invalid display arm packet length");
        pos = BlockPos.func_177969_a(buffer.readLong());
        facing = buffer.readUnsignedByte();
        int half = buffer.readUnsignedByte();
        int input = buffer.readUnsignedByte();
        int right = buffer.readInt();
        int height = buffer.readInt();
        int forward = buffer.readInt();
        // readShort sign-extends, so the angles arrive as -32768..32767 before
        // DisplayArmSettings.valid sees them.
        int yaw = buffer.readShort();
        int pitch = buffer.readShort();
        int roll = buffer.readShort();
        if (facing < 2 || facing > 5 || half > 1 || input > 1
                || !DisplayArmSettings.valid(half != 0, input != 0, right, height, forward, yaw, pitch, roll)) {
            throw new IllegalArgumentException("Invalid display arm settings");
        }
        settings = new DisplayArmSettings(half != 0, input != 0, right, height, forward, yaw, pitch, roll);
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeLong(pos.func_177986_g());
        buffer.writeByte(facing);
        buffer.writeBoolean(settings.half);
        buffer.writeBoolean(settings.input);
        buffer.writeInt(settings.right);
        buffer.writeInt(settings.height);
        buffer.writeInt(settings.forward);
        buffer.writeShort(settings.yaw);
        buffer.writeShort(settings.pitch);
        buffer.writeShort(settings.roll);
    }

    /**
     * Returns false on a null player or tile, or a tile in another world, before any permission
     * call; the open container must be editing this very tile and still accept the player.
     */
    public static boolean canApply(EntityPlayer player, TileEntityDisplayArm tile) {
        if (player == null || tile == null || tile.func_145831_w() != player.field_70170_p
                || !ConfigurationAccess.canConfigure(player)
                || !ConfigurationAccess.canEditDialog(player, player.field_70170_p, tile.func_174877_v())
                || !(player.field_71070_bA instanceof ContainerAnimatedScreenSelector)) return false;
        ContainerAnimatedScreenSelector container =
                (ContainerAnimatedScreenSelector) player.field_71070_bA;
        return container.getTileEntity() == tile && container.func_75145_c(player);
    }

    public static final class Handler implements IMessageHandler<MessageDisplayArm, IMessage> {
        @Override
        public IMessage onMessage(MessageDisplayArm message, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                // Quick rejects before the tile lookup: missing fields, a facing outside 2..5, or
                // a position that fails the world check.
                if (message.pos == null || message.settings == null
                        || message.facing < 2 || message.facing > 5
                        || !player.field_70170_p.func_175667_e(message.pos)) return;
                TileEntity raw = player.field_70170_p.func_175625_s(message.pos);
                if (!(raw instanceof TileEntityDisplayArm)
                        || !canApply(player, (TileEntityDisplayArm) raw)) return;
                TileEntityDisplayArm tile = (TileEntityDisplayArm) raw;
                // The block state gets the new FACING with flag 3 before the tile gets the
                // settings, and both happen only after every check has passed.
                player.field_70170_p.func_180501_a(message.pos,
                        player.field_70170_p.func_180495_p(message.pos)
                                .func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.func_82600_a(message.facing)),
                        3);
                tile.setArmSettings(message.settings);
            });
            return null;
        }
    }
}
