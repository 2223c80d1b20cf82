/*
 * Runs startup self-checks on the Duplifier's multi-word option mask and its network packet, and
 * throws on the first failed expectation. Masks are written to an item, saved and reloaded, then
 * used to filter a tag that enables every option, to show bit 64 is independent of bit 0. Packets
 * are encoded and decoded through fresh Netty buffers, and hand-written legacy and malformed byte
 * sequences are also decoded. The results are read from the packet's private fields by reflection.
 */
package com.evmevel.client;

import com.evmevel.items.DuplifierApplyOptions;
import com.evmevel.items.ModItems;
import com.evmevel.network.MessageDuplifierOptions;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class DuplifierMaskRuntimeChecks {
    /**
     * Every check funnels through here, so the first false condition aborts `run` with the check's
     * message and no later check executes.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException("Duplifier scalable mask: " + message);
        }
    }

    static void run() {
        // Saved masks index options by position, so keys 61 to 63 must keep their slots and the
        // new option must take index 64, the first bit of the second word.
        require(DuplifierApplyOptions.OPTIONS[61].key.equals("glass_tint")
                        && DuplifierApplyOptions.OPTIONS[62].key.equals("glass_material")
                        && DuplifierApplyOptions.OPTIONS[63].key.equals("block_configuration"),
                "existing saved bits61..63 retain meanings");
        require(DuplifierApplyOptions.OPTIONS[64].key.equals("MoatMode"), "Moat appends at64");

        ItemStack item = new ItemStack(ModItems.DUPLIFIER);
        NBTTagCompound old = new NBTTagCompound();
        // Builds an item tag in the single-word form: one long mask plus a recorded option count
        // of 64, meaning only options 0 to 63 were known when it was saved.
        old.func_74772_a("DuplifierApplyMask", 1161999626690365456L);
        old.func_74768_a("DuplifierApplyOptionCount", 64);
        item.func_77982_d(old);
        long[] loaded = DuplifierApplyOptions.maskWords(item);
        // The first word must load unchanged, and option 64 must come back enabled because the
        // stored count shows it did not exist yet.
        require(loaded[0] == old.func_74763_f("DuplifierApplyMask")
                        && DuplifierApplyOptions.enabled(loaded, 64),
                "64-bit save preserves all choices and enables new option");

        // Clearing word 1 turns off options 64 to 127, so the next save holds an explicit "off"
        // for option 64 rather than relying on the default.
        loaded[1] = 0L;
        DuplifierApplyOptions.setMask(item, loaded);
        // The item is serialized to a fresh compound and rebuilt from it, so the comparison covers
        // a real save and load, not the in-memory tag.
        ItemStack reloaded = new ItemStack(item.func_77955_b(new NBTTagCompound()));
        require(Arrays.equals(loaded, DuplifierApplyOptions.maskWords(reloaded)),
                "disabled bit64 survives item save/reload");
        // The single-long setter is expected to replace only word 0; option 64 must stay off and
        // `mask` must report just that first word.
        DuplifierApplyOptions.setMask(reloaded, 1L);
        require(!DuplifierApplyOptions.enabled(DuplifierApplyOptions.maskWords(reloaded), 64)
                        && DuplifierApplyOptions.mask(reloaded) == 1L,
                "legacy first-word setter preserves newer disabled option");

        NBTTagCompound allSession = new NBTTagCompound();
        // Every option key is set true, so whatever `selected` keeps reflects the mask alone.
        for (DuplifierApplyOptions.Option option : DuplifierApplyOptions.OPTIONS) allSession.func_74757_a(option.key, true);
        NBTTagCompound selected = DuplifierApplyOptions.selected(allSession, DuplifierApplyOptions.maskWords(reloaded));
        // With word 0 equal to 1 and word 1 equal to 0, only the bit-0 option may pass; MoatMode
        // (bit 64) and block_configuration (bit 63) must both be filtered out.
        require(selected.func_74764_b("primary_texture")
                        && !selected.func_74764_b("MoatMode")
                        && !selected.func_74764_b("block_configuration"),
                "bit0 never aliases bit64 during real selection");
        // The reverse case, {0, 1}, sets only bit 64, so MoatMode must pass and primary_texture
        // must not.
        loaded = new long[]{0L, 1L};
        DuplifierApplyOptions.setMask(reloaded, loaded);
        selected = DuplifierApplyOptions.selected(allSession, DuplifierApplyOptions.maskWords(reloaded));
        require(selected.func_74764_b("MoatMode") && !selected.func_74764_b("primary_texture"),
                "bit64 enabled independently of bit0");

        ByteBuf buffer = Unpooled.buffer();
        try {
            // Encodes the two-word mask, then decodes the bytes into a blank packet; `valid` and
            // the `mask` words are read back through the reflection helpers below.
            new MessageDuplifierOptions(loaded, true).toBytes(buffer);
            MessageDuplifierOptions packet = new MessageDuplifierOptions();
            packet.fromBytes(buffer);
            require(valid(packet) && Arrays.equals(loaded, words(packet)),
                    "extended packet preserves every word");
        } finally {
            // Unpooled buffers are reference counted; releasing in `finally` frees them even when
            // a `require` throws.
            buffer.release();
        }
        buffer = Unpooled.buffer();
        try {
            // Hand-builds the old 9-byte layout: one long word and one boolean, with no word count
            // after them.
            buffer.writeLong(0L).writeBoolean(false);
            MessageDuplifierOptions packet = new MessageDuplifierOptions();
            packet.fromBytes(buffer);
            require(valid(packet) && words(packet)[0] == 0L
                            && DuplifierApplyOptions.enabled(words(packet), 64),
                    "legacy9-byte packet retains old choices and defaults new option on");
        } finally {
            buffer.release();
        }
        buffer = Unpooled.buffer();
        try {
            // A count of 2 followed by a second word whose top bit is set (bit 127) names an
            // option that does not exist, so decoding must mark the packet invalid.
            buffer.writeLong(0L).writeBoolean(false).writeByte(2).writeLong(Long.MIN_VALUE);
            MessageDuplifierOptions packet = new MessageDuplifierOptions();
            packet.fromBytes(buffer);
            require(!valid(packet), "unknown high bits rejected");
        } finally {
            buffer.release();
        }
        buffer = Unpooled.buffer();
        try {
            // A count of 255 with no words after it must be rejected instead of read past the end
            // of the buffer.
            buffer.writeLong(0L).writeBoolean(false).writeByte(255);
            MessageDuplifierOptions packet = new MessageDuplifierOptions();
            packet.fromBytes(buffer);
            require(!valid(packet), "oversized packet count rejected");
        } finally {
            buffer.release();
        }

        // Covers all four combinations of the two direction flags on the same two-word mask.
        for (boolean ignoreDirectionality : new boolean[]{false, true}) {
            for (boolean respectJoins : new boolean[]{false, true}) {
                buffer = Unpooled.buffer();
                try {
                    new MessageDuplifierOptions(loaded, true, ignoreDirectionality, respectJoins)
                            .toBytes(buffer);
                    int size = buffer.readableBytes();
                    byte[] original = new byte[size];
                    // `getBytes` copies from the reader index without moving it, so `fromBytes`
                    // still decodes from the first byte.
                    buffer.getBytes(buffer.readerIndex(), original);
                    MessageDuplifierOptions packet = new MessageDuplifierOptions();
                    packet.fromBytes(buffer);
                    require(valid(packet)
                                    && ignore(packet) == ignoreDirectionality
                                    && respect(packet) == respectJoins
                                    && Arrays.equals(loaded, words(packet)),
                            "direction flag round trip");
                    ByteBuf replay = Unpooled.buffer();
                    try {
                        packet.toBytes(replay);
                        byte[] actual = new byte[replay.readableBytes()];
                        replay.readBytes(actual);
                        // Re-encoding the decoded packet must reproduce the original bytes
                        // exactly.
                        require(Arrays.equals(actual, original), "direction packet re-encode");
                    } finally {
                        replay.release();
                    }
                    // For two words: 8 for word 0, 1 for the boolean, 1 for the count, 8 for the
                    // extra word and 1 flag byte, giving 19 bytes. Both flags must share that one
                    // byte.
                    require(size == 11 + (loaded.length - 1) * 8,
                            "respect flag reuses existing option byte");
                } finally {
                    buffer.release();
                }
            }
        }
        buffer = Unpooled.buffer();
        try {
            // A multi-word packet that ends with no flag byte must still decode, with
            // ignoreDirectionality defaulting to false.
            buffer.writeLong(0L).writeBoolean(true).writeByte(2).writeLong(1L);
            MessageDuplifierOptions packet = new MessageDuplifierOptions();
            packet.fromBytes(buffer);
            require(valid(packet) && !ignore(packet),
                    "previous multiword packet defaults direction off");
        } finally {
            buffer.release();
        }
        // Appends an unknown flag value (4), or a valid flag byte followed by one extra trailing
        // byte; each must invalidate the packet.
        for (int[] tail : new int[][]{{4}, {1, 0}, {1, 1}}) {
            buffer = Unpooled.buffer();
            try {
                buffer.writeLong(0L).writeBoolean(false).writeByte(2).writeLong(1L);
                for (int value : tail) buffer.writeByte(value);
                MessageDuplifierOptions packet = new MessageDuplifierOptions();
                packet.fromBytes(buffer);
                require(!valid(packet), "unknown direction flag/trailing bytes rejected");
            } finally {
                buffer.release();
            }
        }
        buffer = Unpooled.buffer();
        try {
            MessageDuplifierOptions.undo().toBytes(buffer);
            // The undo message must stay 10 bytes on the wire and still decode as valid.
            require(buffer.readableBytes() == 10, "undo wire unchanged");
            MessageDuplifierOptions packet = new MessageDuplifierOptions();
            packet.fromBytes(buffer);
            require(valid(packet), "undo decode");
        } finally {
            buffer.release();
        }
        // These PASS lines print only after every `require` above has passed.
        System.out.println("[examplemod][reprolab] duplifier-direction-packet PASS"
                + " legacy9/multiword direction round-trip malformed tails respect-joins round-trip"
                + " option19bytes unchanged undo10bytes unchanged");
        System.out.println("[examplemod][reprolab] duplifier-scalable-mask PASS legacy-indices61-63"
                + " bit64-independent item-save packet-roundtrip legacy-packet malformed-bounds");
    }

    private static boolean valid(MessageDuplifierOptions packet) {
        // The field is read by its string name, so renaming `valid` in the packet class breaks
        // this check when it runs, not at compile time; the same holds for the three helpers
        // below.
        return (Boolean) ReflectionHelper.getPrivateValue(
                MessageDuplifierOptions.class, packet, "valid");
    }

    private static long[] words(MessageDuplifierOptions packet) {
        return (long[]) ReflectionHelper.getPrivateValue(
                MessageDuplifierOptions.class, packet, "mask");
    }

    private static boolean respect(MessageDuplifierOptions packet) {
        return (Boolean) ReflectionHelper.getPrivateValue(
                MessageDuplifierOptions.class, packet, "respectJoins");
    }

    private static boolean ignore(MessageDuplifierOptions packet) {
        return (Boolean) ReflectionHelper.getPrivateValue(
                MessageDuplifierOptions.class, packet, "ignoreDirectionality");
    }

    private DuplifierMaskRuntimeChecks() {}
}
