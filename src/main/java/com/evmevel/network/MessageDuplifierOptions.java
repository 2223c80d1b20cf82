/*
 * Carries the duplifier's option mask and flags, or an undo request, from its screen to the
 * server. fromBytes accepts three layouts: the legacy 9-byte form, a count of 0 for undo, and a
 * counted word list with an optional flag byte. Any deviation leaves valid false. The handler
 * drops invalid messages before scheduling. apply acts only while a ContainerDuplifier is open and
 * the tool is the duplifier item, and then either runs DuplifierUndo or writes the four settings
 * onto the tool.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerDuplifier;
import com.evmevel.items.DuplifierApplyOptions;
import com.evmevel.items.DuplifierUndo;
import com.evmevel.items.ModItems;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Duplifier option mask and flags from the duplifier screen, or an undo request.
 * Wire: word 0 (long), connected (boolean), then optionally a word count byte with the
 * remaining words and one flag byte (bit 0 ignore directionality, bit 1 respect joins).
 * The 9-byte form of older senders carries word 0 alone; a count of 0 marks an undo.
 */
public class MessageDuplifierOptions implements IMessage {
    /** Field names are read by reflection in the runtime checks. */
    private long[] mask;
    private boolean connected;
    private boolean ignoreDirectionality;
    private boolean respectJoins;
    private boolean undo;
    /**
     * This starts true so that messages built through the constructors are accepted. fromBytes
     * clears it before it reads anything.
     */
    private boolean valid = true;

    public MessageDuplifierOptions() {
    }

    public MessageDuplifierOptions(long[] mask, boolean connected) {
        this(mask, connected, false, false);
    }

    public MessageDuplifierOptions(long[] mask, boolean connected, boolean ignoreDirectionality, boolean respectJoins) {
        // The mask is cloned so that later changes to the caller's array do not alter the message.
        this.mask = mask.clone();
        this.connected = connected;
        this.ignoreDirectionality = ignoreDirectionality;
        this.respectJoins = respectJoins;
    }

    public static MessageDuplifierOptions undo() {
        MessageDuplifierOptions message = new MessageDuplifierOptions();
        message.undo = true;
        // An undo carries one zero word. toBytes writes that word, the connected flag and a count
        // of 0, 10 bytes in all.
        message.mask = new long[]{0L};
        return message;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Everything is reset first, so every early return below leaves an invalid message with no
        // stale flags.
        valid = false;
        undo = false;
        ignoreDirectionality = false;
        respectJoins = false;
        // At least the first word and the connected byte (8 + 1) must be present.
        if (buf.readableBytes() < 9) return;
        long first = buf.readLong();
        int connectedByte = buf.readUnsignedByte();
        // The connected byte must be exactly 0 or 1. A value of 2 rejects the message.
        if (connectedByte > 1) return;
        connected = connectedByte == 1;
        // Exactly 9 bytes is the legacy form. DuplifierApplyOptions.legacyWords expands its single
        // word into the full mask.
        if (!buf.isReadable()) {
            // Older senders: one word, every later option selected.
            mask = DuplifierApplyOptions.legacyWords(first);
            valid = DuplifierApplyOptions.valid(mask);
            return;
        }
        int count = buf.readUnsignedByte();
        if (count == 0) {
            mask = new long[]{first};
            undo = true;
            // An undo must end straight after its count byte. Any further byte makes it invalid.
            valid = !buf.isReadable();
            return;
        }
        // The remaining words must all be present before any is read. A count of 3 needs 16 more
        // bytes.
        if (buf.readableBytes() < (count - 1) * Long.BYTES) return;
        long[] words = new long[count];
        words[0] = first;
        for (int i = 1; i < count; i++) words[i] = buf.readLong();
        mask = words;
        // The flag byte is optional. If present, it must be the last byte and at most 3. For
        // example, flags 2 sets only respectJoins.
        if (buf.isReadable()) {
            int flags = buf.readUnsignedByte();
            if (flags > 3 || buf.isReadable()) return;
            ignoreDirectionality = (flags & 1) != 0;
            respectJoins = (flags & 2) != 0;
        }
        valid = DuplifierApplyOptions.valid(mask);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // A null or empty mask sends a zero first word, so an encode never fails on that field.
        buf.writeLong(mask == null || mask.length == 0 ? 0L : mask[0]);
        buf.writeBoolean(connected);
        if (undo) {
            buf.writeByte(0);
            return;
        }
        buf.writeByte(mask.length);
        for (int i = 1; i < mask.length; i++) buf.writeLong(mask[i]);
        // A two-word mask with both flags set gives 8 + 1 + 1 + 8 + 1 = 19 bytes.
        buf.writeByte((ignoreDirectionality ? 1 : 0) | (respectJoins ? 2 : 0));
    }

    public static class Handler implements IMessageHandler<MessageDuplifierOptions, IMessage> {
        @Override
        public IMessage onMessage(MessageDuplifierOptions message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // Malformed messages are dropped here and are never scheduled.
            if (player == null || !message.valid) return null;
            player.func_71121_q().func_152344_a(() -> apply(player, message));
            return null;
        }

        /**
         * Only the player's open duplifier screen, still bound to the held tool, may change the
         * tool; a rejected request changes nothing.
         */
        static boolean apply(EntityPlayerMP player, MessageDuplifierOptions message) {
            // apply checks valid again because it can be called directly with a message that never
            // went through onMessage.
            if (!message.valid || !(player.field_71070_bA instanceof ContainerDuplifier)
                    || !player.field_71070_bA.func_75145_c(player)) return false;
            ItemStack tool = player.func_184614_ca();
            // The stack from func_184614_ca must be the duplifier itself. Any other item refuses
            // the request.
            if (tool.func_77973_b() != ModItems.DUPLIFIER) return false;
            if (message.undo) {
                // The status message reports whether the undo changed anything, and apply returns
                // the same result.
                boolean changed = DuplifierUndo.undo(player);
                player.func_146105_b(new TextComponentString(changed ? "Duplifier: previous settings restored"
                        : "Cannot undo: no previous operation, unavailable blocks or settings changed"), true);
                return changed;
            }
            // The mask is validated again here, because a message built by a constructor reaches
            // this point without fromBytes.
            if (!DuplifierApplyOptions.valid(message.mask)) return false;
            DuplifierApplyOptions.setMask(tool, message.mask);
            DuplifierApplyOptions.setConnected(tool, message.connected);
            DuplifierApplyOptions.setIgnoreDirectionality(tool, message.ignoreDirectionality);
            DuplifierApplyOptions.setRespectJoins(tool, message.respectJoins);
            return true;
        }
    }
}
