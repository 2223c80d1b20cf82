/*
 * Holds the display settings that an animated screen selector dialog sends to the server. The
 * client fills it through the constructor and the with-methods, and toBytes and fromBytes share
 * one field order. fromBytes records malformed input in invalidChannels instead of throwing.
 * Readers use the getters, and getRedstoneChannels returns null to mark a message that must be
 * dropped.
 */
package com.evmevel.network;

import com.evmevel.animation.ScreenBehavior;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.ScreenHousingTextures;

import io.netty.buffer.ByteBuf;

import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/**
 * Display settings of an animated screen selector, sent from its dialog to the server;
 * HandlerSyncScreenSelector checks and applies them.
 */
public class MessageSyncScreenSelector implements IMessage {
    private BlockPos pos;
    private String selectedScreen;
    private boolean redstoneEnabled, redstoneInverted, framed, smallInput;
    private int displayMode, animationSpeedIndex, housingTexture;
    /**
     * The constructor and withSecondaryInputPanel keep these non-null, since toBytes writes them
     * without a null check.
     */
    private String inputPanel = "", secondaryInputPanel = "";
    private int redstoneChannel;
    /**
     * Defaults to the empty list with channel 0, so a message built without withChannels sends no
     * channels.
     */
    private ChannelList channels = ChannelList.EMPTY;
    /**
     * Despite its name, this is set for any decoding error, not only for a bad channel list.
     */
    private boolean invalidChannels;

    public MessageSyncScreenSelector() {
    }

    public MessageSyncScreenSelector(BlockPos pos, String selectedScreen, boolean redstoneEnabled, int displayMode,
                                     boolean framed, int animationSpeedIndex, String inputPanel) {
        this.pos = pos;
        this.selectedScreen = selectedScreen;
        this.redstoneEnabled = redstoneEnabled;
        this.displayMode = displayMode;
        this.framed = framed;
        this.animationSpeedIndex = animationSpeedIndex;
        this.inputPanel = inputPanel == null ? "" : inputPanel;
    }

    public MessageSyncScreenSelector withRedstoneInverted(boolean inverted) {
        this.redstoneInverted = inverted;
        return this;
    }

    public MessageSyncScreenSelector withSecondaryInputPanel(String panel) {
        this.secondaryInputPanel = panel == null ? "" : panel;
        return this;
    }

    public MessageSyncScreenSelector withSmallInput(boolean small) {
        this.smallInput = small;
        return this;
    }

    public MessageSyncScreenSelector withHousingTexture(int texture) {
        this.housingTexture = texture;
        return this;
    }

    public MessageSyncScreenSelector withChannels(ChannelList channels) {
        if (channels == null) throw new IllegalArgumentException("Invalid channel list");
        this.channels = channels;
        // The single channel mirrors the list's first entry, or 0 for an empty list; clearing
        // invalidChannels lets a decoded message be reused for sending.
        this.redstoneChannel = channels.isEmpty() ? 0 : channels.first();
        this.invalidChannels = false;
        return this;
    }

    public BlockPos getPos() { return pos; }
    public String getSelectedScreen() { return selectedScreen; }
    public boolean isRedstoneEnabled() { return redstoneEnabled; }
    public boolean isRedstoneInverted() { return redstoneInverted; }
    public int getDisplayMode() { return displayMode; }
    public boolean isFramed() { return framed; }
    public int getAnimationSpeedIndex() { return animationSpeedIndex; }
    public String getInputPanel() { return inputPanel; }
    public String getSecondaryInputPanel() { return secondaryInputPanel; }
    public boolean isSmallInput() { return smallInput; }
    public int getHousingTexture() { return housingTexture; }
    public int getRedstoneChannel() { return redstoneChannel; }

    /** The channel set, or null when the decoded message was malformed. */
    public ChannelList getRedstoneChannels() {
        return invalidChannels ? null : channels;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // The read order must match toBytes exactly, since one shifted field would misread every
        // later value.
        pos = BlockPos.func_177969_a(buf.readLong());
        selectedScreen = ByteBufUtils.readUTF8String(buf);
        redstoneEnabled = buf.readBoolean();
        redstoneInverted = buf.readBoolean();
        displayMode = buf.readUnsignedByte();
        framed = buf.readBoolean();
        animationSpeedIndex = buf.readUnsignedByte();
        inputPanel = ByteBufUtils.readUTF8String(buf);
        secondaryInputPanel = ByteBufUtils.readUTF8String(buf);
        smallInput = buf.readBoolean();
        housingTexture = buf.readInt();
        redstoneChannel = buf.readInt();
        // The single channel read just before is passed along; a null result means the list was
        // malformed.
        channels = ChannelData.readField(buf, redstoneChannel);
        // Malformed lists, trailing bytes, modes and speeds out of range and unknown housing
        // finishes all make the handler drop the message.
        invalidChannels = channels == null || buf.isReadable() || displayMode > ScreenBehavior.MODE_ANIMATED
                || !ScreenBehavior.validSpeedIndex(animationSpeedIndex)
                || !ScreenHousingTextures.validChoice(housingTexture);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        // A null screen is sent as an empty string; the panels need no such check because they are
        // never null.
        ByteBufUtils.writeUTF8String(buf, selectedScreen == null ? "" : selectedScreen);
        buf.writeBoolean(redstoneEnabled);
        buf.writeBoolean(redstoneInverted);
        buf.writeByte(displayMode);
        buf.writeBoolean(framed);
        buf.writeByte(animationSpeedIndex);
        ByteBufUtils.writeUTF8String(buf, inputPanel);
        ByteBufUtils.writeUTF8String(buf, secondaryInputPanel);
        buf.writeBoolean(smallInput);
        buf.writeInt(housingTexture);
        buf.writeInt(redstoneChannel);
        ChannelData.write(buf, channels);
    }
}
