// Stand-in for the Dynmap mod's renderer API (no registry serves it): only what the mod calls.
package org.dynmap.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynmapBlockState {
    public final String blockName;
    private final Map<String, String> properties = new LinkedHashMap<>();

    /** A block's state: its name and its properties written as "key=value,key=value". */
    public DynmapBlockState(String blockName, String stateName) {
        this.blockName = blockName;
        if (stateName != null && !stateName.isEmpty()) {
            for (String pair : stateName.split(",")) {
                int split = pair.indexOf('=');
                if (split > 0) properties.put(pair.substring(0, split), pair.substring(split + 1));
            }
        }
    }

    public boolean isStateMatch(String key, String value) {
        return value.equals(properties.get(key));
    }
}
