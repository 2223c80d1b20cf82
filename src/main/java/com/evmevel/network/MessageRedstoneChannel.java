/*
 * Carries the redstone channel dialog's settings to the server and applies them to whichever
 * channel member the player's dialog is showing. Each optional setting is either guarded by an
 * update or has* flag or uses -1 as a marker, so one message type serves dialogs that show only
 * some fields. toBytes packs the booleans into two flag bytes, writes the numbers as fixed-width
 * fields, and ends with the channel list. fromBytes reads the same order and marks malformed
 * input. Handler.apply splits the work three ways. Members other than redstone lights get channels
 * plus mount, lever and limit settings. A shape change on a propulsion block replaces the group
 * and applies nothing else. Otherwise the light's individual settings are written.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.propulsion.PropulsionDefinition;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.tiles.TileEntityRedstoneLight;
import com.evmevel.tiles.TileEntitySignalControl;

import io.netty.buffer.ByteBuf;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Settings of the redstone channel dialog: the channels of any channel member and, for redstone
 * lights and engines, particles, join, side finish, shape, inversion and signal brightness. Each
 * light setting travels with an update flag, so a dialog that does not show it leaves it alone.
 * Mounted controls add their mount, lever size and signal limits; -1 leaves a value alone.
 */
public class MessageRedstoneChannel implements IMessage {
    private BlockPos pos;
    private int channel;
    private ChannelList channels;
    /**
     * Each update* or has* flag says whether its paired value should be applied; the value alone
     * is ignored when its flag is clear.
     */
    private boolean updateParticles, particles, updateJoin, join, updateSide, updateShape;
    private int sideTexture, shape;
    /** -1: the particle choice is the on/off flag alone. */
    private int particleLevel = -1;
    private boolean hasInverted, inverted, hasBrightness, analog;
    private int threshold;
    /**
     * A value of -1 in height, size or low skips the mount, the lever size or the limits. tilt,
     * direction and high have no marker of their own and travel with height and low.
     */
    private int height = -1, tilt, direction, size = -1, low = -1, high = -1;
    /**
     * Set by fromBytes for a bad channel field, trailing bytes, unknown bits in the second flag
     * byte, or out-of-range shape, particle level or threshold.
     */
    private boolean invalid;

    public MessageRedstoneChannel() {
    }

    public MessageRedstoneChannel(BlockPos pos, int channel, boolean updateParticles, boolean particles,
                                  boolean updateJoin, boolean join, boolean updateSide, int sideTexture,
                                  boolean updateShape, int shape) {
        this.pos = pos;
        this.channel = channel;
        this.updateParticles = updateParticles;
        this.particles = particles;
        this.updateJoin = updateJoin;
        this.join = join;
        this.updateSide = updateSide;
        this.sideTexture = sideTexture;
        this.updateShape = updateShape;
        this.shape = shape;
    }

    public MessageRedstoneChannel withChannels(ChannelList channels) {
        if (channels == null) throw new IllegalArgumentException("Invalid channel list");
        this.channels = channels;
        // Keeps the separately encoded channel equal to the list's first entry.
        this.channel = channels.first();
        return this;
    }

    public MessageRedstoneChannel withParticleLevel(int level) {
        this.particleLevel = level;
        return this;
    }

    public MessageRedstoneChannel withRedstoneInverted(boolean inverted) {
        this.hasInverted = true;
        this.inverted = inverted;
        return this;
    }

    public MessageRedstoneChannel withSignalBrightness(boolean analog, int threshold) {
        this.hasBrightness = true;
        this.analog = analog;
        this.threshold = threshold;
        return this;
    }

    public MessageRedstoneChannel withMount(int height, int tilt, int direction, int size, int low, int high) {
        this.height = height;
        this.tilt = tilt;
        this.direction = direction;
        this.size = size;
        this.low = low;
        this.high = high;
        return this;
    }

    /** The channel set, or null when the decoded message was malformed. */
    public ChannelList getRedstoneChannels() {
        if (invalid) return null;
        // Without an explicit list, channel alone is used, clamped at 0.
        return channels != null ? channels : ChannelList.of(Math.max(0, channel));
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        pos = BlockPos.func_177969_a(buf.readLong());
        channel = buf.readInt();
        // The first byte uses all eight bits for the light flags; the second defines only bit 0
        // (brightness present) and bit 1 (analog).
        int flags = buf.readUnsignedByte(), more = buf.readUnsignedByte();
        updateParticles = (flags & 1) != 0;
        particles = (flags & 2) != 0;
        updateJoin = (flags & 4) != 0;
        join = (flags & 8) != 0;
        updateSide = (flags & 16) != 0;
        updateShape = (flags & 32) != 0;
        hasInverted = (flags & 64) != 0;
        inverted = (flags & 128) != 0;
        hasBrightness = (more & 1) != 0;
        analog = (more & 2) != 0;
        sideTexture = buf.readInt();
        shape = buf.readUnsignedByte();
        // particleLevel and the mount fields are signed bytes so that -1 decodes as -1; shape and
        // threshold are unsigned.
        particleLevel = buf.readByte();
        threshold = buf.readUnsignedByte();
        height = buf.readByte();
        tilt = buf.readByte();
        direction = buf.readByte();
        size = buf.readByte();
        low = buf.readByte();
        high = buf.readByte();
        channels = ChannelData.readField(buf, channel);
        // For example, a threshold byte of 16 or a particle level of 4 makes getRedstoneChannels
        // return null, and apply then refuses the message.
        invalid = channels == null || buf.isReadable() || (more & ~3) != 0 || shape > 2
                || particleLevel < -1 || particleLevel > 3 || threshold > 15;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        buf.writeInt(channel);
        // Bit layout: 1 updateParticles, 2 particles, 4 updateJoin, 8 join, 16 updateSide, 32
        // updateShape, 64 hasInverted, 128 inverted.
        buf.writeByte((updateParticles ? 1 : 0) | (particles ? 2 : 0) | (updateJoin ? 4 : 0) | (join ? 8 : 0)
                | (updateSide ? 16 : 0) | (updateShape ? 32 : 0) | (hasInverted ? 64 : 0) | (inverted ? 128 : 0));
        buf.writeByte((hasBrightness ? 1 : 0) | (analog ? 2 : 0));
        buf.writeInt(sideTexture);
        buf.writeByte(shape);
        buf.writeByte(particleLevel);
        buf.writeByte(threshold);
        buf.writeByte(height);
        buf.writeByte(tilt);
        buf.writeByte(direction);
        buf.writeByte(size);
        buf.writeByte(low);
        buf.writeByte(high);
        // The same single-channel fallback as the getter, so a list is always present for the
        // decoder.
        ChannelData.write(buf, channels != null ? channels : ChannelList.of(Math.max(0, channel)));
    }

    /** The engine shape of a propulsion block (0 plain, 1 hexagonal, 2 wedge), or -1 for other blocks. */
    private static int shapeOf(Block block) {
        // A block with no registry name has no shape.
        ResourceLocation name = block.getRegistryName();
        if (name == null) return -1;
        for (PropulsionDefinition definition : PropulsionDefinition.values())
            if (definition.id.equals(name.func_110623_a())) return definition.family.isEmpty() ? -1 : definition.shape;
        return -1;
    }

    public static class Handler implements IMessageHandler<MessageRedstoneChannel, IMessage> {
        @Override
        public IMessage onMessage(MessageRedstoneChannel message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // The boolean result of apply is not used here.
            player.func_71121_q().func_152344_a(() -> apply(player, message));
            return null;
        }

        /** Checks the open dialog and applies the settings; false when the message is refused. */
        public static boolean apply(EntityPlayerMP player, MessageRedstoneChannel message) {
            ChannelList channels = message.getRedstoneChannels();
            // The ranges are checked again because a message built in code never passes through
            // fromBytes and so never gets the invalid flag. Edit permission is checked for the
            // addressed position.
            if (message.pos == null || channels == null || message.channel < 0
                    || message.shape < 0 || message.shape > 2 || message.particleLevel < -1 || message.particleLevel > 3
                    || message.threshold < 0 || message.threshold > 15
                    || !(player.field_71070_bA instanceof ContainerRedstoneChannel)
                    || !ConfigurationAccess.canEditDialog(player, player.field_70170_p, message.pos)) return false;
            ContainerRedstoneChannel container = (ContainerRedstoneChannel) player.field_71070_bA;
            RedstoneChannelMember member = container.member;
            // The tile must be the addressed position in the player's own world, and the container
            // must still accept the player.
            TileEntity tile = member.channelTile();
            // The open dialog must belong to the addressed block.
            if (tile == null || !message.pos.equals(tile.func_174877_v()) || tile.func_145831_w() != player.field_70170_p
                    || !container.func_75145_c(player)) return false;
            // Non-light members take channels, then any mount, lever and limit values; light-only
            // fields are ignored for them.
            if (!(member instanceof TileEntityRedstoneLight)) {
                member.setRedstoneChannels(channels);
                if (member instanceof TileEntityRedstoneChannel) {
                    TileEntityRedstoneChannel control = (TileEntityRedstoneChannel) member;
                    if (message.height != -1) control.configureMount(message.height, message.tilt, message.direction);
                    if (message.size != -1) control.setPowerLeverSize(message.size);
                    // Limits are applied only to signal controls, and only when low is not -1.
                    if (message.low != -1 && control instanceof TileEntitySignalControl)
                        ((TileEntitySignalControl) control).configureLimits(message.low, message.high);
                }
                return true;
            }
            TileEntityRedstoneLight light = (TileEntityRedstoneLight) member;
            // This check comes before any write, so a bad side texture leaves the light completely
            // unchanged.
            if (message.updateSide && !ScreenHousingTextures.validChoice(message.sideTexture)) return false;
            // -1 for lights that are not propulsion blocks, so their updateShape is ignored and
            // the remaining settings apply.
            int current = shapeOf(tile.func_145838_q());
            // For example, current 0 and requested 2 trigger a reshape, and the method returns
            // without touching channels or other fields. A non-creative player gets false. A
            // request equal to the current shape falls through to the normal settings.
            if (message.updateShape && current >= 0 && message.shape != current) {
                // A new shape replaces the blocks of the whole group and nothing else changes;
                // only creative players reshape engines.
                return player.field_71075_bZ.field_75098_d
                        && BlockPropulsionLight.configureShape(player.field_70170_p, message.pos, message.shape, player);
            }
            light.setRedstoneChannels(channels);
            if (message.updateParticles) {
                // An explicit level from 0 to 3 wins. Otherwise "on" keeps the current level but
                // at least 1 (0 becomes 1, 3 stays 3), and "off" sets 0.
                if (message.particleLevel >= 0) light.setParticleLevel(message.particleLevel);
                else light.setParticleLevel(message.particles ? Math.max(1, light.getParticleLevel()) : 0);
            }
            // Wedges never join.
            if (message.updateJoin && current != 2) light.setJoin(message.join);
            if (message.updateSide) light.setSideTexture(message.sideTexture);
            if (message.hasInverted) light.setRedstoneInverted(message.inverted);
            // analog and threshold are applied together; threshold was limited to 0..15 above.
            if (message.hasBrightness) light.configureSignalBrightness(message.analog, message.threshold);
            return true;
        }
    }
}
