// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the launcher calls.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Reads tags written as text (SNBT): {key:value,...}, [values], [I;1,2], "text", 1b 2s 3 4L 5.0f 6.0d, true/false. */
public class TagParser {
    /**
     * Parses SNBT recursively: readValue looks at the first character to choose a struct, a list
     * or array, a quoted string, or a typed word, and all of these share one reader.
     */
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private final StringReader reader;

    public TagParser(StringReader reader) { this.reader = reader; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readStruct();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw new CommandSyntaxException("Unexpected trailing data", parser.reader);
        return tag;
    }

    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw new CommandSyntaxException("Expected value", reader);
        char c = reader.peek();
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.valueOf(reader.readString());
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw new CommandSyntaxException("Expected value", reader);
        return type(word);
    }

    private static Tag type(String word) {
        try {
            char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
            String body = word.substring(0, word.length() - 1);
            if (suffix == 'b' && INT.matcher(body).matches()) return ByteTag.valueOf(Byte.parseByte(body));
            if (suffix == 's' && INT.matcher(body).matches()) return ShortTag.valueOf(Short.parseShort(body));
            if (suffix == 'l' && INT.matcher(body).matches()) return LongTag.valueOf(Long.parseLong(body));
            if (suffix == 'f' && DOUBLE.matcher(body).matches()) return FloatTag.valueOf(Float.parseFloat(body));
            if (suffix == 'd' && DOUBLE.matcher(body).matches()) return DoubleTag.valueOf(Double.parseDouble(body));
            if (INT.matcher(word).matches()) return IntTag.valueOf(Integer.parseInt(word));
            // Here the unsuffixed double pattern needs no dot, so 03 and 1e5 become doubles;
            // Minecraft reads them as strings.
            if (DOUBLE.matcher(word).matches()) return DoubleTag.valueOf(Double.parseDouble(word));
        } catch (NumberFormatException outOfRange) {
            return StringTag.valueOf(word);
        }
        if (word.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (word.equalsIgnoreCase("false")) return ByteTag.ZERO;
        return StringTag.valueOf(word);
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            String key = reader.readString();
            if (key.isEmpty()) throw new CommandSyntaxException("Expected key", reader);
            reader.skipWhitespace();
            reader.expect(':');
            tag.put(key, readValue());
            if (!separator()) break;
        }
        reader.skipWhitespace();
        reader.expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        reader.expect('[');
        reader.skipWhitespace();
        // Unlike Minecraft, whitespace may come before the prefix here.
        if (reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
            char kind = reader.read();
            reader.skip();
            List<Number> values = new ArrayList<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                // Any numeric element is accepted and widened to long; Minecraft rejects elements
                // whose type differs from the array's, such as 1b in [I;...].
                if (!(readValue() instanceof NumericTag n)) throw new CommandSyntaxException("Expected a number in the array", reader);
                values.add(n.getAsLong());
                if (!separator()) break;
            }
            reader.expect(']');
            return kind == 'B' ? new ByteArrayTag(values) : kind == 'I' ? new IntArrayTag(values) : new LongArrayTag(values);
        }
        ListTag list = new ListTag();
        while (reader.canRead() && reader.peek() != ']') {
            Tag value = readValue();
            if (!list.addTag(list.size(), value)) throw new CommandSyntaxException("Mixed types in a list", reader);
            if (!separator()) break;
        }
        reader.skipWhitespace();
        reader.expect(']');
        return list;
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }
}
