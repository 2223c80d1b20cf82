/*
 * Checks ChannelData's two forms of a channel list. In an NBT tag, a saved list wins over the
 * single RedstoneChannel int. In a Netty ByteBuf message, read returns null when the input is too
 * short.
 */
package com.evmevel.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.nbt.NBTTagCompound;

import org.junit.jupiter.api.Test;

class ChannelDataTest {
    @Test
    void savedListWinsOverLegacySingleChannel() {
        NBTTagCompound tag = new NBTTagCompound();
        // An empty tag reads as EMPTY, not null.
        assertEquals(ChannelList.EMPTY, ChannelData.read(tag, 0));
        tag.func_74768_a("RedstoneChannel", 12);
        // With only the single channel set, read builds a one-channel list from it.
        assertEquals(ChannelList.of(12), ChannelData.read(tag, 0));
        // Writing a list also stores its lowest channel, 41, under RedstoneChannel, and the list
        // reads back sorted.
        ChannelData.write(tag, ChannelList.of(73, 41));
        assertEquals(ChannelList.of(41, 73), ChannelData.read(tag, 0));
        assertEquals(41, tag.func_74762_e("RedstoneChannel"));
    }

    @Test
    void messageListRoundTripsAndRejectsShortInput() {
        ByteBuf buf = Unpooled.buffer();
        ChannelData.write(buf, ChannelList.of(5, 9));
        assertEquals(ChannelList.of(5, 9), ChannelData.read(buf, -1));
        // The first read consumed the buffer, so a second read finds nothing and returns null.
        assertNull(ChannelData.read(buf, -1));
        // A byte of 2 followed by a single int is too short and reads as null.
        assertNull(ChannelData.read(Unpooled.buffer().writeByte(2).writeInt(5), -1));
    }
}
