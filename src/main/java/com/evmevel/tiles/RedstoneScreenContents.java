package com.evmevel.tiles;

/** The redstone rows a screen surface shows: a title and its rows. */
public final class RedstoneScreenContents {
    public static final int TITLE_LENGTH = 32;
    public static final int LABEL_LENGTH = 24;

    private RedstoneScreenContents() {}

    /** At most 32 characters, none of them control characters. */
    public static boolean validTitle(String title) {
        return title != null && title.length() <= TITLE_LENGTH && printable(title);
    }

    /** At most 24 characters, none of them control characters. */
    public static boolean validLabel(String label) {
        return label != null && label.length() <= LABEL_LENGTH && printable(label);
    }

    private static boolean printable(String text) {
        return text.chars().noneMatch(Character::isISOControl);
    }
}
