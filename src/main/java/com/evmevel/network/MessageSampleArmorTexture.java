/*
 * Carries a texture choice sampled from a block face to the server, which sets it on the
 * programmable armour held in the named hand. toBytes writes the hand ordinal, the packed
 * position, the face ordinal and the choice, and fromBytes reads them in that order. fromBytes
 * throws on unknown ordinals or trailing bytes. The handler queues its checks on the player's
 * world thread and changes the stack only when every check and the armour's own texture validation
 * pass.
 */
package com.evmevel.network;

import com.evmevel.items.ItemProgrammableArmor;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * A texture sampled from a block face (Shift+right click) for the armour piece in the given
 * hand. The server checks that the sampled block is within reach and editable by the player.
 */
public final class MessageSampleArmorTexture implements IMessage {
    /**
     * The defaults keep hand and face non-null on a message that fromBytes has not filled.
     */
    private EnumHand hand = EnumHand.MAIN_HAND;
    private BlockPos pos;
    private EnumFacing face = EnumFacing.UP;
    private int choice;

    public MessageSampleArmorTexture() {
    }

    public MessageSampleArmorTexture(EnumHand hand, BlockPos pos, EnumFacing face, int choice) {
        this.hand = hand;
        this.pos = pos;
        this.face = face;
        this.choice = choice;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        int handIndex = buf.readUnsignedByte();
        pos = BlockPos.func_177969_a(buf.readLong());
        int faceIndex = buf.readUnsignedByte();
        choice = buf.readInt();
        // Ordinals are checked before indexing the enum arrays, so a bad byte throws
        // IllegalArgumentException rather than an index error, and hand and face keep their
        // previous values.
        if (handIndex >= EnumHand.values().length || faceIndex >= EnumFacing.values().length || buf.isReadable())
            throw new IllegalArgumentException("Invalid armor sample");
        hand = EnumHand.values()[handIndex];
        face = EnumFacing.values()[faceIndex];
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(hand.ordinal());
        buf.writeLong(pos.func_177986_g());
        buf.writeByte(face.ordinal());
        buf.writeInt(choice);
    }

    public static final class Handler implements IMessageHandler<MessageSampleArmorTexture, IMessage> {
        @Override
        public IMessage onMessage(MessageSampleArmorTexture msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                // Refuses dead players and spectators, and any open container other than the
                // player's own inventory. It also refuses unloaded positions, blocks more than 8
                // blocks away (64 is the squared distance) and blocks the player may not modify.
                if (msg.pos == null || !player.func_70089_S() || player.func_175149_v()
                        || player.field_71070_bA != player.field_71069_bz
                        || !player.field_70170_p.func_175667_e(msg.pos)
                        || player.func_174818_b(msg.pos) > 64.0D
                        || !player.field_70170_p.func_175660_a(player, msg.pos)) return;
                ItemStack armor = player.func_184586_b(msg.hand);
                if (!(armor.func_77973_b() instanceof ItemProgrammableArmor)
                        || !ItemProgrammableArmor.validTexture(armor, msg.choice)) return;
                ItemProgrammableArmor.setTexture(armor, msg.choice);
            });
            return null;
        }
    }
}
