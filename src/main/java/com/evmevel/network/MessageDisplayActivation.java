/*
 * Asks the server to apply activation settings (mode, state, texture, playback, speed and
 * inverted) to an animated screen and its edit group. Decoding never throws: valid starts false
 * and becomes true only when the buffer is exactly 17 bytes, the invert byte is 0 or 1, and
 * DisplayActivation.valid accepts the values. The handler checks the open container, configuration
 * rights and tile type before DisplayEditGroups.apply updates the group, filtering each screen
 * through a per-screen predicate. Once that succeeds, it issues a block update for every group
 * member.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.DisplayActivation;
import com.evmevel.tiles.DisplayEditGroups;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import io.netty.buffer.ByteBuf;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageDisplayActivation implements IMessage {

    private BlockPos pos;
    private int mode;
    private int state;
    private int texture;
    private int playback;
    private int speed;
    private boolean valid;
    private boolean inverted;

    public MessageDisplayActivation() { }

    public MessageDisplayActivation(BlockPos pos, int mode, int state,
            int texture, int playback, int speed, boolean inverted) {
        this.inverted = inverted;
        this.pos = pos; this.mode = mode; this.state = state;
        this.texture = texture; this.playback = playback; this.speed = speed;
        // valid is not written to the buffer, so the receiver computes it again in fromBytes.
        this.valid = DisplayActivation.valid(mode, state, texture, playback, speed);
    }

    @Override
    public void toBytes(ByteBuf b) {
        // The layout is 8 + 1 + 1 + 4 + 1 + 1 + 1 = 17 bytes, which is the length fromBytes
        // requires.
        b.writeLong(pos.func_177986_g());
        b.writeByte(mode);
        b.writeByte(state);
        b.writeInt(texture);
        b.writeByte(playback);
        b.writeByte(speed);
        b.writeBoolean(inverted);
    }

    @Override
    public void fromBytes(ByteBuf b) {
        valid = false;
        if (b.readableBytes() != 17) return;
        pos = BlockPos.func_177969_a(b.readLong());
        mode = b.readUnsignedByte();
        state = b.readUnsignedByte();
        texture = b.readInt();
        // playback and speed are read signed, so a byte of 255 arrives as -1 before the validity
        // check, unlike mode and state.
        playback = b.readByte();
        speed = b.readByte();
        int invert = b.readUnsignedByte();
        // Any invert byte above 1 leaves valid false.
        if (invert > 1) return;
        inverted = invert == 1;
        valid = DisplayActivation.valid(mode, state, texture, playback, speed);
    }

    public static final class Handler implements IMessageHandler<MessageDisplayActivation, IMessage> {
        @Override
        public IMessage onMessage(MessageDisplayActivation m, MessageContext context) {
            EntityPlayerMP p = context.getServerHandler().field_147369_b;
            p.func_71121_q().func_152344_a(() -> {
                if (!m.valid || !p.field_70170_p.func_175667_e(m.pos)
                        || !ConfigurationAccess.canConfigure(p)
                        || !(p.field_71070_bA instanceof ContainerAnimatedScreenSelector)) return;
                TileEntity raw = p.field_70170_p.func_175625_s(m.pos);
                ContainerAnimatedScreenSelector container =
                        (ContainerAnimatedScreenSelector) p.field_71070_bA;
                if (!(raw instanceof TileEntityAnimatedScreenSelector)
                        || container.getTileEntity() != raw
                        || !container.func_75145_c(p)
                        || !TileEntityAnimatedScreenSelector.supportsActivation(raw.func_145838_q())) return;
                TileEntityAnimatedScreenSelector origin =
                        (TileEntityAnimatedScreenSelector) raw;
                // Each screen in the group must pass the world check at its position, still be the
                // tile there, not be locked by ArmTransactions, and pass both player checks; apply
                // reports whether the change went through.
                boolean applied = DisplayEditGroups.apply(origin,
                        m.mode, m.state, m.texture, m.playback, m.speed, m.inverted,
                        screen -> p.field_70170_p.func_175668_a(screen.func_174877_v(), false)
                                && p.field_70170_p.func_175625_s(screen.func_174877_v()) == screen
                                && !ArmTransactions.locked(p.field_70170_p, screen.func_174877_v())
                                && p.func_175151_a(screen.func_174877_v(), EnumFacing.UP, p.func_184614_ca())
                                && p.field_70170_p.func_175660_a(p, screen.func_174877_v()));
                if (!applied) return;
                // Runs over all members from DisplayEditGroups.members, passing the same state as
                // both old and new with flag 2.
                for (TileEntityAnimatedScreenSelector screen : DisplayEditGroups.members(origin)) {
                    IBlockState state = p.field_70170_p.func_180495_p(screen.func_174877_v());
                    p.field_70170_p.func_184138_a(screen.func_174877_v(), state, state, 2);
                }
            });
            return null;
        }
    }
}
