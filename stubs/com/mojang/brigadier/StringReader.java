// Stand-in for Mojang's Brigadier (no registry serves it): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over the command text. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public String getRead() { return string.substring(0, cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char peek(int offset) { return string.charAt(cursor + offset); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) skip(); }
    public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }
    public static boolean isAllowedInUnquotedString(char c) { return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+'; }
    private String readNumberText() { int start = cursor; while (canRead() && isAllowedNumber(peek())) skip(); return string.substring(start, cursor); }
    public int readInt() throws CommandSyntaxException {
        int start = cursor; String n = readNumberText();
        if (n.isEmpty()) throw new CommandSyntaxException("Expected integer", this);
        try { return Integer.parseInt(n); } catch (NumberFormatException e) { cursor = start; throw new CommandSyntaxException("Invalid integer '" + n + "'", this); }
    }
    public double readDouble() throws CommandSyntaxException {
        int start = cursor; String n = readNumberText();
        if (n.isEmpty()) throw new CommandSyntaxException("Expected double", this);
        try { return Double.parseDouble(n); } catch (NumberFormatException e) { cursor = start; throw new CommandSyntaxException("Invalid double '" + n + "'", this); }
    }
    public String readUnquotedString() { int start = cursor; while (canRead() && isAllowedInUnquotedString(peek())) skip(); return string.substring(start, cursor); }
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char q = peek();
        if (q != '"' && q != '\'') return readUnquotedString();
        skip();
        StringBuilder b = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            // Keeps any escaped character, unlike Brigadier, which throws unless it is a backslash
            // or the quote.
            if (escaped) { b.append(c); escaped = false; }
            else if (c == '\\') escaped = true;
            else if (c == q) return b.toString();
            else b.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string", this);
    }
    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw new CommandSyntaxException("Expected '" + c + "'", this);
        skip();
    }
}
