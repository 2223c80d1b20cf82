// Stand-in for Minecraft 1.12.2 (no registry serves it): what the launcher calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Reads a tag written as text: {key:value,...}, [values], [B;..], [I;..], [L;..], "text", 1b, 2s, 3, 4L, 5.0f, 6.0d. */
public class JsonToNBT {
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)"), DOUBLE = Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private final String text;
    private int at;

    private JsonToNBT(String text) { this.text = text; }

    public static NBTTagCompound func_180713_a(String text) throws NBTException {
        JsonToNBT reader = new JsonToNBT(text);
        NBTTagCompound tag = reader.compound();
        reader.skip();
        if (reader.at != text.length()) throw reader.error("Trailing data found");
        return tag;
    }

    private NBTException error(String message) { return new NBTException(message, text, at); }
    private void skip() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }
    private boolean next(char c) { skip(); if (at < text.length() && text.charAt(at) == c) { at++; return true; } return false; }
    private void expect(char c) throws NBTException { if (!next(c)) throw error("Expected '" + c + "'"); }

    private NBTTagCompound compound() throws NBTException {
        expect('{');
        NBTTagCompound tag = new NBTTagCompound();
        if (next('}')) return tag;
        do {
            skip();
            String key = string();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.func_74782_a(key, value());
        } while (next(','));
        expect('}');
        return tag;
    }

    private NBTBase value() throws NBTException {
        skip();
        if (at >= text.length()) throw error("Expected value");
        char c = text.charAt(at);
        if (c == '{') return compound();
        if (c == '[') return list();
        boolean quoted = c == '"' || c == '\'';
        String word = string();
        // A bare word that is empty, as in {a:}, becomes an empty string tag here, while Minecraft
        // throws "Expected value".
        return quoted ? new NBTTagString(word) : primitive(word);
    }

    private NBTBase list() throws NBTException {
        expect('[');
        skip();
        if (at + 1 < text.length() && text.charAt(at + 1) == ';' && "BIL".indexOf(text.charAt(at)) >= 0) {
            char type = text.charAt(at);
            at += 2;
            List<Long> values = new ArrayList<>();
            if (!next(']')) {
                // Each element has a trailing b or l stripped and is read as a long, then narrowed
                // to the array's type. So [B;1,2] and [I;1L] are accepted, and 300 in a byte array
                // wraps to 44. Minecraft requires every element to already be of the array's own
                // type and throws otherwise.
                do { skip(); values.add(Long.parseLong(string().replaceAll("[bBlL]$", ""))); } while (next(','));
                expect(']');
            }
            if (type == 'B') { byte[] a = new byte[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue(); return new NBTTagByteArray(a); }
            if (type == 'I') return new NBTTagIntArray(values.stream().mapToInt(Long::intValue).toArray());
            return new NBTTagLongArray(values.stream().mapToLong(Long::longValue).toArray());
        }
        NBTTagList list = new NBTTagList();
        if (next(']')) return list;
        do { list.func_74742_a(value()); } while (next(','));
        expect(']');
        return list;
    }

    /** A quoted string (with backslash escapes) or a bare word of letters, digits and _-.+ */
    private String string() throws NBTException {
        skip();
        if (at >= text.length()) throw error("Expected string");
        char quote = text.charAt(at);
        StringBuilder out = new StringBuilder();
        if (quote == '"' || quote == '\'') {
            for (at++; at < text.length(); at++) {
                char c = text.charAt(at);
                if (c == '\\' && at + 1 < text.length()) out.append(text.charAt(++at));
                else if (c == quote) { at++; return out.toString(); }
                else out.append(c);
            }
            throw error("Unterminated string");
        }
        while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "_-.+".indexOf(text.charAt(at)) >= 0)) out.append(text.charAt(at++));
        return out.toString();
    }

    private static NBTBase primitive(String word) {
        try {
            char suffix = word.isEmpty() ? ' ' : Character.toLowerCase(word.charAt(word.length() - 1));
            String body = word.length() > 1 ? word.substring(0, word.length() - 1) : "";
            if (suffix == 'b' && INT.matcher(body).matches()) return new NBTTagByte(Byte.parseByte(body));
            if (suffix == 's' && INT.matcher(body).matches()) return new NBTTagShort(Short.parseShort(body));
            if (suffix == 'l' && INT.matcher(body).matches()) return new NBTTagLong(Long.parseLong(body));
            if (suffix == 'f' && DOUBLE.matcher(body).matches()) return new NBTTagFloat(Float.parseFloat(body));
            if (suffix == 'd' && DOUBLE.matcher(body).matches()) return new NBTTagDouble(Double.parseDouble(body));
            if (INT.matcher(word).matches()) return new NBTTagInt(Integer.parseInt(word));
            if (DOUBLE.matcher(word).matches()) return new NBTTagDouble(Double.parseDouble(word));
        } catch (NumberFormatException e) {
            return new NBTTagString(word);
        }
        if (word.equalsIgnoreCase("true")) return new NBTTagByte((byte) 1);
        if (word.equalsIgnoreCase("false")) return new NBTTagByte((byte) 0);
        return new NBTTagString(word);
    }
}
