/*
 * Converts channel lists to and from saved tags and network buffers. Each reader falls back to an
 * older single-channel form when the list form is missing. Malformed input falls back in tags and
 * gives null in buffers, so callers must check buffer results for null.
 */
package com.evmevel.redstone;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.NBTTagCompound;

/**
 * Channel lists in saved tags and messages. Tags keep the list under RedstoneChannels and its
 * lowest channel under RedstoneChannel for older readers; messages send a count byte followed by
 * the channels as ints.
 */
public final class ChannelData {
    public static final String CHANNELS = "RedstoneChannels";
    public static final String CHANNEL = "RedstoneChannel";

    private ChannelData() {}

    /** Channel 0 and below select no channel. */
    private static ChannelList single(int channel) {
        return channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY;
    }

    public static void write(NBTTagCompound tag, ChannelList channels) {
        // Both keys are written on every save; an empty list stores 0 under CHANNEL, and single
        // reads that back as the empty list.
        tag.func_74783_a(CHANNELS, channels.toArray());
        tag.func_74768_a(CHANNEL, channels.first());
    }

    /**
     * The saved list; without one, the single saved channel, and without that the fallback. A
     * malformed list reads as the single channel.
     */
    public static ChannelList read(NBTTagCompound tag, int fallback) {
        if (tag == null) return single(fallback);
        // The scalar is resolved first and becomes the fallback for the list read, so a tag
        // holding only RedstoneChannel 7 reads as [7], and one holding only 0 reads as empty.
        ChannelList scalar = tag.func_150297_b(CHANNEL, 3) ? single(tag.func_74762_e(CHANNEL)) : single(fallback);
        return read(tag, CHANNELS, scalar);
    }

    /** The list under key, or the fallback when it is missing or malformed. */
    public static ChannelList read(NBTTagCompound tag, String key, ChannelList fallback) {
        if (tag == null || !tag.func_150297_b(key, 11)) return fallback;
        try {
            // ChannelList.of throws for a negative channel or more than MAX_SIZE distinct
            // channels; that case falls through to the fallback.
            return ChannelList.of(tag.func_74759_k(key));
        } catch (IllegalArgumentException malformed) {
            return fallback;
        }
    }

    public static void write(ByteBuf buf, ChannelList channels) {
        // The count byte must come before the ints, because read takes the count first and uses it
        // to size the array.
        buf.writeByte(channels.size());
        for (int i = 0; i < channels.size(); i++) buf.writeInt(channels.get(i));
    }

    /**
     * Reads a written list. With nothing left to read this gives the fallback channel (null for a
     * negative fallback); a short, oversized or rejected list gives null.
     */
    public static ChannelList read(ByteBuf buf, int fallback) {
        if (!buf.isReadable()) return fallback < 0 ? null : single(fallback);
        int count = buf.readUnsignedByte();
        // Both limits are checked before anything is allocated; a count of 3, for example, needs
        // at least 12 readable bytes.
        if (count > ChannelList.MAX_SIZE || buf.readableBytes() < count * 4) return null;
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = buf.readInt();
        try {
            return ChannelList.of(values);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /** A list field of a message that older senders wrote as the single channel alone. */
    public static ChannelList readField(ByteBuf buf, int channel) {
        // Clamping to 0 keeps the fallback non-negative, so an exhausted buffer gives the single
        // channel or the empty list, never null.
        return read(buf, Math.max(0, channel));
    }
}
