// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.config;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/** A configuration file of categories holding typed properties, in the form
 *  {@code name { # comment  T:key=value }}, read by load() and written by save(). */
public class Configuration {
    public static final String CATEGORY_GENERAL = "general";
    private final File file;
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();
    private boolean changed;

    /**
     * Unlike Forge, whose constructor loads the file at once, nothing is read here until load() is
     * called.
     */
    public Configuration(File file) { this.file = file; }

    public File getConfigFile() { return file; }

    public void load() {
        categories.clear();
        // A missing file is left missing, while Forge creates it empty.
        if (file == null || !file.exists()) return;
        try {
            ConfigCategory current = null;
            String pendingComment = null;
            for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#")) {
                    String c = line.substring(1).trim();
                    if (c.startsWith("#")) continue;
                    pendingComment = pendingComment == null ? c : pendingComment + "\n" + c;
                    continue;
                }
                if (line.endsWith("{")) {
                    String name = unquote(line.substring(0, line.length() - 1).trim());
                    current = categories.computeIfAbsent(name, ConfigCategory::new);
                    if (pendingComment != null) current.setComment(pendingComment);
                    pendingComment = null;
                    continue;
                }
                // Nesting isn't tracked: a closing brace clears the current category, so keys
                // after a nested category's end are dropped, while Forge keeps child categories
                // under their parent.
                if (line.equals("}")) { current = null; pendingComment = null; continue; }
                int eq = line.indexOf('=');
                // Lines without an equals sign are skipped, so Forge's list properties, written as
                // key < then values then >, are not read.
                if (current == null || eq < 0) continue;
                String key = line.substring(0, eq);
                Property.Type type = Property.Type.STRING;
                if (key.length() > 2 && key.charAt(1) == ':') { type = Property.Type.of(key.charAt(0)); key = key.substring(2); }
                Property p = new Property(unquote(key), line.substring(eq + 1), type);
                if (pendingComment != null) p.setComment(pendingComment);
                pendingComment = null;
                current.properties.put(p.getName(), p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ConfigCategory c : categories.values()) c.resetChangedState();
        changed = false;
    }

    private static String unquote(String s) { return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s; }
    private static String quote(String s) { return s.matches("[A-Za-z0-9_.\\-]+") ? s : "\"" + s + "\""; }

    public void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder("# Configuration file\n\n");
        for (ConfigCategory c : categories.values()) {
            if (!c.getComment().isEmpty()) for (String l : c.getComment().split("\n")) out.append("# ").append(l).append('\n');
            out.append(quote(c.getName())).append(" {\n");
            for (Property p : c.properties.values()) {
                if (!p.getComment().isEmpty()) for (String l : p.getComment().split("\n")) out.append("    # ").append(l).append('\n');
                out.append("    ").append(p.getType().id).append(':').append(quote(p.getName())).append('=').append(p.getString()).append("\n");
            }
            out.append("}\n\n");
        }
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ConfigCategory c : categories.values()) c.resetChangedState();
        changed = false;
    }

    public boolean hasChanged() {
        if (changed) return true;
        for (ConfigCategory c : categories.values()) if (c.hasChanged()) return true;
        return false;
    }

    public ConfigCategory getCategory(String category) {
        return categories.computeIfAbsent(category, n -> { changed = true; return new ConfigCategory(n); });
    }
    public boolean hasCategory(String category) { return categories.containsKey(category); }
    public Set<String> getCategoryNames() { return Collections.unmodifiableSet(categories.keySet()); }
    public void removeCategory(ConfigCategory category) { if (categories.remove(category.getName()) != null) changed = true; }
    public Configuration setCategoryComment(String category, String comment) { getCategory(category).setComment(comment); return this; }
    public boolean hasKey(String category, String key) { ConfigCategory c = categories.get(category); return c != null && c.containsKey(key); }

    private Property get(String category, String key, String defaultValue, String comment, Property.Type type) {
        ConfigCategory cat = getCategory(category);
        Property p = cat.get(key);
        // Forge returns null for a missing key when the default is null; here a property holding
        // null is created.
        if (p == null) {
            p = new Property(key, defaultValue, type);
            cat.put(key, p);
        }
        p.setDefaultValue(defaultValue);
        if (comment != null) p.setComment(comment);
        return p;
    }

    public Property get(String category, String key, String defaultValue) { return get(category, key, defaultValue, null, Property.Type.STRING); }
    public Property get(String category, String key, String defaultValue, String comment) { return get(category, key, defaultValue, comment, Property.Type.STRING); }
    /**
     * Unlike Forge, these typed lookups keep a stored value that doesn't parse as the type, where
     * Forge resets it to the default.
     */
    public Property get(String category, String key, int defaultValue) { return get(category, key, Integer.toString(defaultValue), null, Property.Type.INTEGER); }
    public Property get(String category, String key, int defaultValue, String comment) { return get(category, key, Integer.toString(defaultValue), comment, Property.Type.INTEGER); }
    public Property get(String category, String key, boolean defaultValue) { return get(category, key, Boolean.toString(defaultValue), null, Property.Type.BOOLEAN); }
    public Property get(String category, String key, boolean defaultValue, String comment) { return get(category, key, Boolean.toString(defaultValue), comment, Property.Type.BOOLEAN); }
    public Property get(String category, String key, double defaultValue) { return get(category, key, Double.toString(defaultValue), null, Property.Type.DOUBLE); }
    public Property get(String category, String key, double defaultValue, String comment) { return get(category, key, Double.toString(defaultValue), comment, Property.Type.DOUBLE); }

    public String getString(String name, String category, String defaultValue, String comment) {
        Property p = get(category, name, defaultValue, comment + " [default: " + defaultValue + "]", Property.Type.STRING);
        return p.getString();
    }
    public String getString(String name, String category, String defaultValue, String comment, String[] validValues) {
        // The valid values only guide a config screen: the stored string is returned as it is.
        return getString(name, category, defaultValue, comment);
    }
    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        Property p = get(category, name, Integer.toString(defaultValue),
                comment + " [range: " + minValue + " ~ " + maxValue + ", default: " + defaultValue + "]", Property.Type.INTEGER);
        int v = p.getInt(defaultValue);
        return Math.max(minValue, Math.min(maxValue, v));
    }
    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        Property p = get(category, name, Boolean.toString(defaultValue), comment + " [default: " + defaultValue + "]", Property.Type.BOOLEAN);
        return p.getBoolean(defaultValue);
    }
    public float getFloat(String name, String category, float defaultValue, float minValue, float maxValue, String comment) {
        Property p = get(category, name, Float.toString(defaultValue),
                comment + " [range: " + minValue + " ~ " + maxValue + ", default: " + defaultValue + "]", Property.Type.STRING);
        float v = (float) p.getDouble(defaultValue);
        return Math.max(minValue, Math.min(maxValue, v));
    }
}
