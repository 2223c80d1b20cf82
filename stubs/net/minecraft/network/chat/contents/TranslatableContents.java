// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.network.chat.ComponentContents;

/** A translation key with its arguments; with no language loaded it shows its fallback, or the key. */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    @Nullable private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }
    public String getKey() { return key; }
    @Nullable public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }
    public String text() { return fallback != null ? fallback : key; }
    public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args); }
    public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
