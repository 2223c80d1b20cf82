// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A text tag.
 */
public class StringTag implements Tag {
    private final String data;
    private StringTag(String data) { this.data = java.util.Objects.requireNonNull(data); }
    public static StringTag valueOf(String data) { return new StringTag(data); }
    public byte getId() { return TAG_STRING; }
    public StringTag copy() { return this; }
    public int sizeInBytes() { return 36 + 2 * data.length(); }
    public void write(DataOutput output) throws IOException { output.writeUTF(data); }
    public String getAsString() { return data; }
    public String toString() { return quoteAndEscape(data); }
    /**
     * Always double-quotes; Minecraft uses single quotes when the text contains a double quote.
     */
    public static String quoteAndEscape(String text) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : text.toCharArray()) { if (c == '"' || c == '\\') b.append('\\'); b.append(c); }
        return b.append('"').toString();
    }
    public boolean equals(Object o) { return o instanceof StringTag t && t.data.equals(data); }
    public int hashCode() { return data.hashCode(); }
}
