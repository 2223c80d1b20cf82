// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.network.chat.ComponentContents;

/** A translation key with its arguments: the language's text for the key with the arguments in it, else its fallback, or the key. */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    @Nullable private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }
    public String getKey() { return key; }
    @Nullable public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }
    /**
     * The real class parses only %s, %n$s and %% and keeps component arguments styled; this stub
     * runs String.format on flattened strings, and a format error still gives back the bare
     * pattern.
     */
    public String text() {
        String pattern = net.minecraft.locale.Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof net.minecraft.network.chat.Component c ? c.getString() : String.valueOf(args[i]);
        try {
            return String.format(pattern, shown);
        } catch (java.util.IllegalFormatException e) {
            return pattern;
        }
    }
    public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args); }
    public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
