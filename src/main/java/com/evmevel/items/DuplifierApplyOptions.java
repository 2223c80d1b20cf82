/*
 * Keeps duplifier settings on an ItemStack's tag: three boolean switches and a selection mask with
 * one bit per catalog option. Option metadata is copied from DuplifierOptionCatalog at class load,
 * and DuplifierOptionMask does the bit work, reading and encoding. The mask is stored twice, as a
 * long holding the first word under TAG and as an int array under WORDS_TAG, together with the
 * option count it was written for, so maskWords can rebuild it from either form.
 */
package com.evmevel.items;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagCompound;

/** Shared duplifier option metadata and per-tool connection state. */
public final class DuplifierApplyOptions {

    public static final String TAG = "DuplifierApplyMask";
    private static final String COUNT_TAG = "DuplifierApplyOptionCount";
    public static final String CONNECTED_TAG = "DuplifierConnected";
    public static final String RESPECT_JOINS_TAG = "DuplifierRespectJoins";
    public static final String IGNORE_DIRECTION_TAG = "DuplifierIgnoreDirectionality";

    /** One option and the page it belongs to. */
    public static final class Option {
        public final String key;
        public final String label;
        public final int page;

        private Option(String key, String label, int page) {
            this.key = key; this.label = label; this.page = page;
        }
    }

    public static final String[] PAGES = DuplifierOptionCatalog.pages();

    private static Option[] options() {
        DuplifierOptionCatalog.Option[] source = DuplifierOptionCatalog.options();
        Option[] result = new Option[source.length];
        for (int i = 0; i < source.length; i++)
            result[i] = new Option(source[i].key, source[i].label, source[i].page);
        return result;
    }

    public static final Option[] OPTIONS = options();
    /**
     * Must stay after OPTIONS, since static fields initialize in order and OPTIONS.length would
     * otherwise read a null array.
     */
    private static final DuplifierOptionMask MASK = new DuplifierOptionMask(OPTIONS.length);

    /** All legal bits of the compact mask. */
    public static final long ALL = MASK.lowMask();

    /** Tag holding the full mask word list. */
    public static final String WORDS_TAG = "DuplifierApplyMaskWords";

    private DuplifierApplyOptions() {}

    public static boolean connected(ItemStack stack) {
        NBTTagCompound tag = stack.func_77978_p();
        // A stack without a tag, or a tag without the entry, reads as false; the setters below
        // store 1 or 0 as a byte.
        return tag != null && tag.func_74767_n(CONNECTED_TAG);
    }

    public static void setConnected(ItemStack stack, boolean connected) {
        stack.func_77983_a(CONNECTED_TAG, new NBTTagByte((byte) (connected ? 1 : 0)));
    }

    public static boolean respectJoins(ItemStack stack) {
        NBTTagCompound tag = stack.func_77978_p();
        return tag != null && tag.func_74767_n(RESPECT_JOINS_TAG);
    }

    public static void setRespectJoins(ItemStack stack, boolean respectJoins) {
        stack.func_77983_a(RESPECT_JOINS_TAG, new NBTTagByte((byte) (respectJoins ? 1 : 0)));
    }

    public static boolean ignoreDirectionality(ItemStack stack) {
        NBTTagCompound tag = stack.func_77978_p();
        return tag != null && tag.func_74767_n(IGNORE_DIRECTION_TAG);
    }

    public static void setIgnoreDirectionality(ItemStack stack, boolean ignore) {
        stack.func_77983_a(IGNORE_DIRECTION_TAG, new NBTTagByte((byte) (ignore ? 1 : 0)));
    }

    public static long[] legacyWords(long selected) {
        return MASK.legacyWords(selected);
    }

    public static boolean valid(long[] selected) {
        return MASK.valid(selected);
    }

    /** Reads the stored mask; a missing option count means the original 56 options. */
    public static long[] maskWords(ItemStack stack) {
        NBTTagCompound tag = stack.func_77978_p();
        // An untagged stack yields every option selected, from legacyWords(ALL).
        if (tag == null) return MASK.legacyWords(ALL);
        // MASK.read gets whether a long (type id 4) is stored under TAG, that long, the stored
        // option count or 56 when no int count exists, and the int-array words or null.
        return MASK.read(tag.func_150297_b(TAG, 4), tag.func_74763_f(TAG),
                tag.func_150297_b(COUNT_TAG, 3) ? tag.func_74762_e(COUNT_TAG) : 56,
                tag.func_150297_b(WORDS_TAG, 11) ? tag.func_74759_k(WORDS_TAG) : null);
    }

    public static long mask(ItemStack stack) {
        return maskWords(stack)[0];
    }

    public static void setMask(ItemStack stack, long selected) {
        long[] words = maskWords(stack);
        // Only the first word is replaced, clipped to legal bits: a selected value of -1 keeps
        // only the bits in ALL, and higher words stay as read.
        words[0] = selected & ALL;
        setMask(stack, words);
    }

    /**
     * selected needs at least one word; its first word is also written unencoded under TAG, and
     * the count written is the current OPTIONS.length.
     */
    public static void setMask(ItemStack stack, long[] selected) {
        int[] words = MASK.encode(selected);
        NBTTagCompound tag = stack.func_77978_p();
        if (tag == null) tag = new NBTTagCompound();
        tag.func_74772_a(TAG, selected[0]);
        tag.func_74783_a(WORDS_TAG, words);
        tag.func_74768_a(COUNT_TAG, OPTIONS.length);
        stack.func_77982_d(tag);
    }

    public static boolean enabled(long mask, int option) {
        return MASK.enabled(mask, option);
    }

    public static boolean enabled(long[] mask, int option) {
        return MASK.enabled(mask, option);
    }

    public static net.minecraft.nbt.NBTTagCompound selected(net.minecraft.nbt.NBTTagCompound tag, long mask) {
        return selected(tag, legacyWords(mask));
    }

    public static net.minecraft.nbt.NBTTagCompound selected(net.minecraft.nbt.NBTTagCompound tag, long[] mask) {
        if (tag == null) return null;
        net.minecraft.nbt.NBTTagCompound copy = tag.func_74737_b();
        // prune gets the copy's key check and key removal as callbacks, so entries are removed
        // from the object returned by func_74737_b rather than from tag.
        DuplifierSettingSelection.prune(mask, copy::func_74764_b, copy::func_82580_o);
        return copy;
    }
}
