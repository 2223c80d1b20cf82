// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.config;

public class Property {
    public enum Type {
        /**
         * This stub has no COLOR or MOD_ID constants, which Forge's Property.Type has.
         */
        STRING('S'), INTEGER('I'), BOOLEAN('B'), DOUBLE('D');
        final char id;
        Type(char id) { this.id = id; }
        static Type of(char c) { for (Type t : values()) if (t.id == c) return t; return STRING; }
    }

    private final String name;
    private final Type type;
    private String value;
    private String defaultValue;
    private String comment = "";
    private boolean changed;

    /**
     * This stub holds no list values and no min or max bounds, which Forge's Property has.
     */
    public Property(String name, String value, Type type) { this.name = name; this.value = value; this.defaultValue = value; this.type = type; }

    public String getName() { return name; }
    public Type getType() { return type; }
    public String getComment() { return comment; }
    public Property setComment(String comment) { this.comment = comment == null ? "" : comment; return this; }
    public String getDefault() { return defaultValue; }
    public Property setDefaultValue(String v) { defaultValue = v; return this; }

    public String getString() { return value; }
    public int getInt() { return getInt(0); }
    public int getInt(int fallback) { try { return Integer.parseInt(value.trim()); } catch (NumberFormatException e) { return fallback; } }
    public boolean getBoolean() { return getBoolean(false); }
    public boolean getBoolean(boolean fallback) {
        if ("true".equalsIgnoreCase(value.trim())) return true;
        if ("false".equalsIgnoreCase(value.trim())) return false;
        return fallback;
    }
    public double getDouble() { return getDouble(0); }
    public double getDouble(double fallback) { try { return Double.parseDouble(value.trim()); } catch (NumberFormatException e) { return fallback; } }
    public boolean isIntValue() { try { Integer.parseInt(value.trim()); return true; } catch (NumberFormatException e) { return false; } }

    public Property setValue(String v) { if (!v.equals(value)) { value = v; changed = true; } return this; }
    public void set(String v) { setValue(v); }
    public void set(int v) { setValue(Integer.toString(v)); }
    public void set(boolean v) { setValue(Boolean.toString(v)); }
    public void set(double v) { setValue(Double.toString(v)); }

    public boolean hasChanged() { return changed; }
    void resetChangedState() { changed = false; }
}
