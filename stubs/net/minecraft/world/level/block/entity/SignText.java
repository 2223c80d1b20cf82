// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    /** Tag form {messages: [4 strings], filtered_messages: [...], color, has_glowing_text}; text keeps its plain string. */
    public static final com.mojang.serialization.Codec<SignText> DIRECT_CODEC = net.minecraft.nbt.CompoundTag.CODEC.xmap(SignText::fromTag, SignText::toTag);
    private static SignText fromTag(net.minecraft.nbt.CompoundTag t) {
        return new SignText(lines(t.getList("messages", 8)), t.contains("filtered_messages") ? lines(t.getList("filtered_messages", 8)) : lines(t.getList("messages", 8)),
                DyeColor.valueOf(t.contains("color") ? t.getString("color").toUpperCase(java.util.Locale.ROOT) : "BLACK"), t.getBoolean("has_glowing_text"));
    }
    private static Component[] lines(net.minecraft.nbt.ListTag l) {
        Component[] c = blank();
        for (int i = 0; i < 4 && i < l.size(); i++) c[i] = Component.literal(l.getString(i));
        return c;
    }
    private net.minecraft.nbt.CompoundTag toTag() {
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag m = new net.minecraft.nbt.ListTag(), f = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < 4; i++) { m.add(net.minecraft.nbt.StringTag.valueOf(messages[i].getString())); f.add(net.minecraft.nbt.StringTag.valueOf(filteredMessages[i].getString())); }
        t.put("messages", m);
        if (!java.util.Arrays.equals(messages, filteredMessages)) t.put("filtered_messages", f);
        t.putString("color", color.getSerializedName());
        t.putBoolean("has_glowing_text", hasGlowingText);
        return t;
    }
    private final Component[] messages, filteredMessages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() { this(blank(), blank(), DyeColor.BLACK, false); }
    public SignText(Component[] messages, Component[] filtered, DyeColor color, boolean glowing) { this.messages = messages; this.filteredMessages = filtered; this.color = color; this.hasGlowingText = glowing; }
    private static Component[] blank() { Component[] c = new Component[4]; Arrays.fill(c, Component.empty()); return c; }
    public boolean hasGlowingText() { return hasGlowingText; }
    public SignText setHasGlowingText(boolean v) { return v == hasGlowingText ? this : new SignText(messages, filteredMessages, color, v); }
    public DyeColor getColor() { return color; }
    public SignText setColor(DyeColor c) { return c == color ? this : new SignText(messages, filteredMessages, c, hasGlowingText); }
    public Component getMessage(int line, boolean filtered) { return (filtered ? filteredMessages : messages)[line]; }
    public SignText setMessage(int line, Component text) { return setMessage(line, text, text); }
    public SignText setMessage(int line, Component text, Component filtered) {
        Component[] m = Arrays.copyOf(messages, 4), f = Arrays.copyOf(filteredMessages, 4);
        m[line] = text; f[line] = filtered;
        return new SignText(m, f, color, hasGlowingText);
    }
    public Component[] getMessages(boolean filtered) { return filtered ? filteredMessages : messages; }
    /**
     * This ignores the player and always reads the unfiltered lines; the game chooses filtered or
     * unfiltered lines by the player's text filtering setting.
     */
    public boolean hasMessage(net.minecraft.world.entity.player.Player player) { for (Component c : messages) if (!c.getString().isEmpty()) return true; return false; }
}
