/*
 * Sends one redstone screen slot's title, rows and housing finish from the rows editor to the
 * server. Rows are held as seven parallel lists indexed by row and always the same length as
 * labels: the constructor fills defaults, the with-methods replace whole columns, and fromBytes
 * rebuilds every list together. toBytes and fromBytes share one layout, and fromBytes flags bad
 * input instead of throwing. Handler queues apply on the world thread, which checks the open
 * dialog and slot, converts the rows to NBT through rows() and lets the screen contents validate
 * and store them before the housing changes.
 */
package com.evmevel.network;

import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Title and rows of one redstone screen slot, with the housing finish, from the rows editor.
 * Rows are sent in parallel lists by index; a row is a toggle, slider (min..max), pulse or status.
 */
public class MessageRedstoneScreen implements IMessage {
    /** At most eight rows travel in one message. */
    public static final int MAX_ROWS = 8;

    private BlockPos pos;
    private int slot, housing;
    private String title = "";
    /**
     * labels fixes the row count, and fill and copy keep every other list the same size.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<ChannelList> channels = new ArrayList<>();
    private final List<Boolean> sliders = new ArrayList<>(), pulses = new ArrayList<>(), status = new ArrayList<>();
    private final List<Integer> mins = new ArrayList<>(), maxs = new ArrayList<>();
    private boolean invalid;

    public MessageRedstoneScreen() {
    }

    public MessageRedstoneScreen(BlockPos pos, int slot, String title, List<String> labels, List<ChannelList> channels,
                                 int housing) {
        if (labels.size() != channels.size()) throw new IllegalArgumentException("Row lists differ in length");
        this.pos = pos;
        this.slot = slot;
        this.title = title == null ? "" : title;
        this.labels.addAll(labels);
        this.channels.addAll(channels);
        this.housing = housing;
        // Rows the editor did not configure default to plain toggles with a slider range of 5 to
        // 15. This must run after labels is filled, because fill takes its size from labels.
        fill(sliders, Boolean.FALSE);
        fill(pulses, Boolean.FALSE);
        fill(status, Boolean.FALSE);
        fill(mins, 5);
        fill(maxs, 15);
    }

    /**
     * Example: with three labels, fill(mins, 5) leaves mins as [5, 5, 5] and drops any earlier
     * values.
     */
    private <T> void fill(List<T> list, T value) {
        list.clear();
        list.addAll(Collections.nCopies(labels.size(), value));
    }

    private <T> void copy(List<T> target, List<T> source) {
        // Throws on null or on a list of another length, so a column can never disagree with the
        // row count.
        if (source == null || source.size() != labels.size()) throw new IllegalArgumentException("Row lists differ in length");
        target.clear();
        target.addAll(source);
    }

    public MessageRedstoneScreen withSliders(List<Boolean> sliders, List<Integer> mins, List<Integer> maxs) {
        copy(this.sliders, sliders);
        copy(this.mins, mins);
        copy(this.maxs, maxs);
        return this;
    }

    public MessageRedstoneScreen withPulses(List<Boolean> pulses) {
        copy(this.pulses, pulses);
        return this;
    }

    public MessageRedstoneScreen withStatus(List<Boolean> status) {
        copy(this.status, status);
        return this;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        pos = BlockPos.func_177969_a(buf.readLong());
        slot = buf.readUnsignedByte();
        title = ByteBufUtils.readUTF8String(buf);
        // The count is one unsigned byte from 0 to 255; a count above MAX_ROWS stops decoding
        // before any row is read.
        int count = buf.readUnsignedByte();
        // All lists are emptied first, so a reused message never mixes old rows with new ones.
        labels.clear(); channels.clear(); sliders.clear(); pulses.clear(); status.clear(); mins.clear(); maxs.clear();
        invalid = count > MAX_ROWS;
        for (int i = 0; i < count && !invalid; i++) {
            labels.add(ByteBufUtils.readUTF8String(buf));
            // A null list ends decoding at once; the rows already added remain, but the message is
            // invalid.
            ChannelList list = ChannelData.read(buf, -1);
            if (list == null) {
                invalid = true;
                break;
            }
            channels.add(list);
            sliders.add(buf.readBoolean());
            pulses.add(buf.readBoolean());
            status.add(buf.readBoolean());
            mins.add((int) buf.readUnsignedByte());
            maxs.add((int) buf.readUnsignedByte());
        }
        // The housing is read only after a complete set of rows, and any leftover bytes make the
        // message invalid.
        if (invalid) return;
        housing = buf.readInt();
        invalid = buf.isReadable();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        buf.writeByte(slot);
        ByteBufUtils.writeUTF8String(buf, title);
        // The row count goes out as a single byte, and fromBytes rejects any count above eight.
        buf.writeByte(labels.size());
        for (int i = 0; i < labels.size(); i++) {
            ByteBufUtils.writeUTF8String(buf, labels.get(i) == null ? "" : labels.get(i));
            ChannelData.write(buf, channels.get(i) == null ? ChannelList.EMPTY : channels.get(i));
            buf.writeBoolean(sliders.get(i));
            buf.writeBoolean(pulses.get(i));
            buf.writeBoolean(status.get(i));
            // Min and max are sent as their low eight bits; for example, 300 arrives as 44.
            buf.writeByte(mins.get(i));
            buf.writeByte(maxs.get(i));
        }
        buf.writeInt(housing);
    }

    /** The rows as the screen contents store them. */
    private NBTTagList rows() {
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < labels.size(); i++) {
            NBTTagCompound row = new NBTTagCompound();
            row.func_74778_a("Label", labels.get(i));
            ChannelData.write(row, channels.get(i));
            row.func_74757_a("Slider", sliders.get(i));
            row.func_74757_a("Pulse", pulses.get(i));
            // Status is stored only when true, so a row that is not a status row has no Status
            // key.
            if (status.get(i)) row.func_74757_a("Status", true);
            row.func_74768_a("Min", mins.get(i));
            row.func_74768_a("Max", maxs.get(i));
            list.func_74742_a(row);
        }
        return list;
    }

    public static class Handler implements IMessageHandler<MessageRedstoneScreen, IMessage> {
        @Override
        public IMessage onMessage(MessageRedstoneScreen msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> apply(player, msg));
            return null;
        }

        static boolean apply(EntityPlayerMP player, MessageRedstoneScreen msg) {
            // Refuses undecodable messages, unknown housing finishes and unloaded positions. It
            // also requires the screen selector dialog to be open and the player to be allowed to
            // configure.
            if (msg.invalid || msg.pos == null || !ScreenHousingTextures.validChoice(msg.housing)
                    || !player.field_70170_p.func_175667_e(msg.pos)
                    || !(player.field_71070_bA instanceof ContainerAnimatedScreenSelector)
                    || !ConfigurationAccess.canConfigure(player)) return false;
            ContainerAnimatedScreenSelector container = (ContainerAnimatedScreenSelector) player.field_71070_bA;
            TileEntity raw = player.field_70170_p.func_175625_s(msg.pos);
            // Only the screen whose dialog is open, on a slot its block has.
            if (!(raw instanceof TileEntityAnimatedScreenSelector) || container.getTileEntity() != raw
                    || !container.func_75145_c(player)
                    || !RedstoneScreenInteractions.supportsSlot(((TileEntityAnimatedScreenSelector) raw).func_145838_q(), msg.slot))
                return false;
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) raw;
            // A slot that yields no contents refuses the message without any change.
            RedstoneScreenContents contents = tile.redstoneScreen(msg.slot);
            // The contents check every row and the title before any of them is replaced.
            if (contents == null || !contents.applyRowConfiguration(msg.title, msg.rows())) return false;
            // The housing changes only after the rows are accepted, and setHousingTexture is
            // called only when the finish differs.
            if (tile.getHousingTexture() != msg.housing) tile.setHousingTexture(msg.housing);
            return true;
        }
    }
}
