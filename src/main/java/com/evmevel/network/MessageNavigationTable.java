/*
 * Sends navigation table display settings from the client, reusing the header layout and fields of
 * DisplaySettingsMessage with no extra payload. fromBytes reads the header through readHeader(in,
 * 0) and refuses any bytes left after it, and toBytes writes the same header. The handler works
 * through withContainer and acts only when the container's tile is a TileEntityNavigationTable.
 */
package com.evmevel.network;

import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityNavigationTable;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageNavigationTable extends DisplaySettingsMessage {
    public MessageNavigationTable() {}

    public MessageNavigationTable(int window, NavigationScreenSettings settings, int mask,
            int behavior, ChannelList channels) {
        super(window, settings, mask, behavior, channels);
    }

    @Override
    public void fromBytes(ByteBuf in) {
        readHeader(in, 0);
        if (in.isReadable()) {
            throw new IllegalArgumentException("Unexpected navigation payload");
        }
    }

    @Override
    public void toBytes(ByteBuf out) {
        writeHeader(out);
    }

    public static final class Handler
            implements IMessageHandler<MessageNavigationTable, IMessage> {
        @Override
        public IMessage onMessage(MessageNavigationTable message, MessageContext context) {
            message.withContainer(context, access -> {
                // navigationExplicitSelection is called on the tile before configureDisplay
                // applies the settings, mask, behavior and channels, with false as its second
                // argument.
                if (access.tile instanceof TileEntityNavigationTable) {
                    ((TileEntityNavigationTable) access.tile).navigationExplicitSelection();
                    ((TileEntityNavigationTable) access.tile).configureDisplay(message.settings(),
                            false, message.mask, message.behavior, message.channels);
                }
            });
            return null;
        }
    }
}
