// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.util;

import java.util.*;

public class CompoundDataFixer {
    private final Map<String, ModFixs> mods = new LinkedHashMap<>();

    public synchronized ModFixs init(String modid, int version) {
        if (mods.containsKey(modid)) throw new IllegalStateException("Fixes for " + modid + " already initialised");
        ModFixs fixes = new ModFixs(modid, version);
        mods.put(modid, fixes);
        return fixes;
    }

    public synchronized ModFixs getFixes(String modid) { return mods.get(modid); }
}
