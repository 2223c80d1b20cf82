// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class JsonUtils {
    /**
     * A null object throws here; Minecraft's version returns false.
     */
    public static boolean func_151204_g(JsonObject o, String name) { return o.has(name); }
    public static String func_151200_h(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null) throw new JsonSyntaxException("Missing " + name + ", expected to find a string");
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw new JsonSyntaxException("Expected " + name + " to be a string");
        return e.getAsString();
    }
}
