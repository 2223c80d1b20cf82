/*
 * Splits a textual block state of the form name[key=value,...] into a name and an ordered,
 * read-only property map, and formats it back. parse returns null for anything malformed instead
 * of throwing. format writes properties in the map's iteration order, so text without extra spaces
 * survives a parse and format unchanged.
 */
package com.evmevel.persistence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A block state written as text, "namespace:name[key=value,...]", split into its name and properties. */
public final class BlockStateReference {
    public final String name;
    public final Map<String, String> properties;

    private BlockStateReference(String name, Map<String, String> properties) {
        this.name = name;
        this.properties = Collections.unmodifiableMap(properties);
    }

    /** Returns null when the text is not a well formed state reference. */
    public static BlockStateReference parse(String encoded) {
        if (encoded == null) return null;
        String text = encoded.trim();
        // Only the first '[' separates the name from the properties.
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        if (name.isEmpty()) return null;
        Map<String, String> properties = new LinkedHashMap<>();
        if (open >= 0) {
            // An opening bracket needs a closing one at the very end, and "[]" gives no
            // properties.
            if (!text.endsWith("]")) return null;
            String body = text.substring(open + 1, text.length() - 1);
            if (!body.isEmpty()) {
                // The -1 limit keeps empty parts, so a trailing comma, as in "a=b,", fails the
                // check below.
                for (String part : body.split(",", -1)) {
                    int equals = part.indexOf('=');
                    // Rejects parts with no '=' or with it first or last, such as "=x" and "x=".
                    if (equals <= 0 || equals == part.length() - 1) return null;
                    String key = part.substring(0, equals).trim();
                    // A repeated key returns null; for example, "stone[a=1,a=2]" is rejected.
                    if (properties.put(key, part.substring(equals + 1).trim()) != null) return null;
                }
            }
        }
        return new BlockStateReference(name, properties);
    }

    public static String format(String name, Map<String, String> properties) {
        // An empty map gives the bare name; for example, "minecraft:lever" with facing=east gives
        // "minecraft:lever[facing=east]".
        if (properties.isEmpty()) return name;
        StringBuilder out = new StringBuilder(name).append('[');
        boolean first = true;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (!first) out.append(',');
            out.append(entry.getKey()).append('=').append(entry.getValue());
            first = false;
        }
        return out.append(']').toString();
    }
}
