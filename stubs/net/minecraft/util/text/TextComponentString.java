// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.text;

public class TextComponentString extends TextComponentBase {
    private final String text;
    public TextComponentString(String text) { this.text = text; }
    public String func_150265_g() { return text; }
    @Override public String func_150261_e() { return text; }
    @Override public TextComponentString func_150259_f() { return copyRest(new TextComponentString(text)); }
    /**
     * Equality ignores style here; 1.12.2 also compares the style.
     */
    @Override public boolean equals(Object o) {
        return this == o || o instanceof TextComponentString s && text.equals(s.text) && field_150264_a.equals(s.field_150264_a);
    }
    @Override public int hashCode() { return text.hashCode() * 31 + field_150264_a.hashCode(); }
    @Override public String toString() { return "TextComponent{text='" + text + "', siblings=" + field_150264_a + "}"; }
}
