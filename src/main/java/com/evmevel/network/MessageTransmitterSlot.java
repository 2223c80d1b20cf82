/*
 * Carries transmitter channel edits from client to server in two forms. Action 2, built by save,
 * sets the channels of a transmitter item screen. Action 4, built by settings, configures an
 * inline transmitter source with channels, a range and a local flag. Both share one wire layout,
 * with range and local appended only for action 4, and fromBytes rejects other actions, trailing
 * bytes and oversized text. The handler checks the open container's window id before applying
 * either form. openedTile maps many container types to the tile they were opened on.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.container.ContainerLargeCanopy;
import com.evmevel.container.ContainerModularGear;
import com.evmevel.container.ContainerRampController;
import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.container.ContainerStorageStatus;
import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.container.ContainerTransmitterItem;
import com.evmevel.container.ContainerTurntable;
import com.evmevel.coupler.ContainerCoupler;
import com.evmevel.plate.PlateContainer;
import com.evmevel.ports.ResourcePortContainer;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.InlineTransmitters;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.TransmitterSlots;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageTransmitterSlot implements IMessage {
    /**
     * Only actions 2 and 4 survive decoding.
     */
    private int action, selector, window;
    /**
     * Defaults to the origin so toBytes always has a position to pack.
     */
    private BlockPos pos = BlockPos.field_177992_a;
    /**
     * Empty default so toBytes always has text to write.
     */
    private String text = "";
    private int tier;
    private boolean local;

    public static MessageTransmitterSlot save(int window, ChannelList channels) {
        MessageTransmitterSlot m = new MessageTransmitterSlot();
        // Action 2 leaves selector, tier and local at 0, 0 and false.
        m.action = 2;
        m.window = window;
        m.text = channels.toString();
        return m;
    }

    /**
     * range is stored as tier and sent as a short, read back unsigned, so only 0 to 65535 arrives
     * unchanged.
     */
    public static MessageTransmitterSlot settings(int window, int selector, ChannelList channels, int range, boolean local) {
        MessageTransmitterSlot m = new MessageTransmitterSlot();
        m.action = 4;
        m.window = window;
        m.selector = selector;
        m.text = channels.toString();
        m.tier = range;
        m.local = local;
        return m;
    }

    @Override
    public void toBytes(ByteBuf b) {
        b.writeByte(action);
        b.writeLong(pos.func_177986_g());
        b.writeInt(selector);
        b.writeInt(window);
        ByteBufUtils.writeUTF8String(b, text);
        // Only action 4 appends the two extra fields, and fromBytes reads them under the same
        // test.
        if (action == 4) {
            b.writeShort(tier);
            b.writeBoolean(local);
        }
    }

    /**
     * Reads a varint-prefixed UTF-8 string with two caps: at most 2304 bytes, and at most 768
     * characters after decoding; 2304 is three times 768, so 768 three-byte characters fit
     * exactly.
     */
    private static String bounded(ByteBuf b) {
        int bytes = ByteBufUtils.readVarInt(b, 2);
        if (bytes < 0 || bytes > 2304 || bytes > b.readableBytes())
            throw new IllegalArgumentException("Transmitter channel text too long");
        // The reader index does not move here, so the skip below consumes the bytes.
        String text = b.toString(b.readerIndex(), bytes, StandardCharsets.UTF_8);
        b.skipBytes(bytes);
        if (text.length() > 768)
            throw new IllegalArgumentException("Transmitter channels too long");
        return text;
    }

    @Override
    public void fromBytes(ByteBuf b) {
        action = b.readUnsignedByte();
        pos = BlockPos.func_177969_a(b.readLong());
        selector = b.readInt();
        window = b.readInt();
        text = bounded(b);
        if (action == 4) {
            tier = b.readUnsignedShort();
            local = b.readBoolean();
            // Range is checked here on decode and again in the handler.
            if (!TransmitterSlots.validRange(tier))
                throw new IllegalArgumentException("Invalid transmission range");
        }
        // Runs after every read, so an unknown action has still consumed its fields; action 3, or
        // one spare byte after action 2, throws.
        if (b.isReadable() || action != 2 && action != 4)
            throw new IllegalArgumentException("Malformed transmitter request");
    }

    public static final class Handler implements IMessageHandler<MessageTransmitterSlot, IMessage> {
        @Override
        public IMessage onMessage(MessageTransmitterSlot m, MessageContext c) {
            EntityPlayerMP p = c.getServerHandler().field_147369_b;
            p.func_71121_q().func_152344_a(() -> {
                // Settings form: the open container must offer an inline-transmitter binding that
                // the player can use and whose window id matches.
                if (m.action == 4) {
                    InlineTransmitters.Binding binding = InlineTransmitters.binding(p.field_71070_bA);
                    // Only selector 0 is accepted.
                    if (p.field_71070_bA.field_75152_c != m.window || binding == null
                            || !binding.usable(p) || m.selector != 0) return;
                    RedstoneChannelMember member = binding.source(m.selector);
                    ChannelList channels = ChannelList.parse(m.text);
                    // The member must also be supported and usable by this player, and the channel
                    // text must parse.
                    if (member == null || !TransmitterSlots.supported(member)
                            || !InlineTransmitters.usable(p, member)
                            || channels == null
                            || !TransmitterSlots.validRange(m.tier))
                        return;
                    TransmitterSlots.configure(member, channels, m.tier, m.local);
                    p.field_71070_bA.func_75142_b();
                } else if (m.action == 2
                        && p.field_71070_bA.field_75152_c == m.window
                        && p.field_71070_bA instanceof ContainerTransmitterItem) {
                    // Text that fails to parse is ignored and the item is left unchanged.
                    ChannelList list = ChannelList.parse(m.text);
                    if (list != null)
                        ((ContainerTransmitterItem) p.field_71070_bA).configure(p, list);
                }
            });
            return null;
        }
    }

    /**
     * Tests container types in a fixed order and returns the first match's tile; nine read a
     * field, while the redstone-channel, animated-screen and modular-gear containers go through a
     * method.
     */
    public static TileEntity openedTile(Container container) {
        if (container instanceof ContainerStorageStatus)
            return ((ContainerStorageStatus) container).tile;
        if (container instanceof ResourcePortContainer)
            return ((ResourcePortContainer) container).tile;
        if (container instanceof ContainerRedstoneChannel)
            return ((ContainerRedstoneChannel) container).member.channelTile();
        if (container instanceof ContainerAnimatedScreenSelector)
            return ((ContainerAnimatedScreenSelector) container).getTileEntity();
        if (container instanceof ContainerCockpit)
            return ((ContainerCockpit) container).tile;
        if (container instanceof ContainerTokenSlot)
            return ((ContainerTokenSlot) container).tile;
        if (container instanceof ContainerRampController)
            return ((ContainerRampController) container).controller;
        if (container instanceof ContainerLargeCanopy)
            return ((ContainerLargeCanopy) container).tile;
        if (container instanceof ContainerTurntable)
            return ((ContainerTurntable) container).tile;
        if (container instanceof PlateContainer)
            return ((PlateContainer) container).tile;
        if (container instanceof ContainerModularGear)
            return ((ContainerModularGear) container).currentTile();
        if (container instanceof ContainerCoupler)
            return ((ContainerCoupler) container).tile;
        // Null for any container type not listed above.
        return null;
    }
}
