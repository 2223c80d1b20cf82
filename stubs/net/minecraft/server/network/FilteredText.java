// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.network;

import javax.annotation.Nullable;

/** A text and what the filter kept of it (null filtered means it passed unchanged). */
public record FilteredText(String raw, @Nullable String filteredOrNull) {
    public static FilteredText passThrough(String text) { return new FilteredText(text, null); }
    public String filteredOrEmpty() { return filteredOrNull == null ? raw : filteredOrNull; }
    /**
     * This is never null here, whereas Minecraft's filtered() gives null for fully filtered text.
     */
    public String filtered() { return filteredOrEmpty(); }
    public boolean isFiltered() { return filteredOrNull != null && !filteredOrNull.equals(raw); }
}
