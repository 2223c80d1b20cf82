// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ConfigCategory {
    private final String name;
    private String comment = "";
    final Map<String, Property> properties = new LinkedHashMap<>();
    boolean changed;

    public ConfigCategory(String name) { this.name = name; }

    public String getName() { return name; }
    public String getComment() { return comment; }
    public void setComment(String comment) { if (!comment.equals(this.comment)) { this.comment = comment; changed = true; } }
    public boolean containsKey(String key) { return properties.containsKey(key); }
    public Property get(String key) { return properties.get(key); }
    public Property put(String key, Property value) { changed = true; return properties.put(key, value); }
    public Property remove(Object key) { Property p = properties.remove(key); if (p != null) changed = true; return p; }
    public Set<String> keySet() { return properties.keySet(); }
    public Map<String, Property> getValues() { return properties; }
    /**
     * This stub category holds no child categories, so only its own flag and properties count
     * here; Forge's category also checks its children.
     */
    public boolean hasChanged() {
        if (changed) return true;
        for (Property p : properties.values()) if (p.hasChanged()) return true;
        return false;
    }
    void resetChangedState() { changed = false; for (Property p : properties.values()) p.resetChangedState(); }
}
