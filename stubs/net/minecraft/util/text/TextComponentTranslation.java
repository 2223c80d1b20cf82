// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.text;

import java.util.Arrays;
import net.minecraft.client.resources.I18n;

public class TextComponentTranslation extends TextComponentBase {
    private final String key;
    private final Object[] formatArgs;
    public TextComponentTranslation(String key, Object... args) { this.key = key; this.formatArgs = args; }
    public String func_150268_i() { return key; }
    public Object[] func_150271_j() { return formatArgs; }
    // A key of the en_us lang files is formatted with the arguments' texts; any other key stands for its text, with the arguments appended.
    @Override public String func_150261_e() {
        if (I18n.func_188566_a(key))
            return I18n.func_135052_a(key, Arrays.stream(formatArgs).map(a -> a instanceof ITextComponent c ? c.func_150260_c() : a).toArray());
        if (formatArgs.length == 0) return key;
        // Appending each argument after a space is this stub's own fallback; 1.12.2 uses the
        // untranslated key as the format pattern instead.
        StringBuilder b = new StringBuilder(key);
        for (Object a : formatArgs) b.append(a instanceof ITextComponent c ? " " + c.func_150260_c() : " " + a);
        return b.toString();
    }
    @Override public TextComponentTranslation func_150259_f() { return copyRest(new TextComponentTranslation(key, formatArgs.clone())); }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof TextComponentTranslation t && key.equals(t.key) && Arrays.equals(formatArgs, t.formatArgs) && field_150264_a.equals(t.field_150264_a);
    }
    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(formatArgs); }
    @Override public String toString() { return "TranslatableComponent{key='" + key + "', args=" + Arrays.toString(formatArgs) + ", siblings=" + field_150264_a + "}"; }
}
