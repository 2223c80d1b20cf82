// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.common;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Loader {
    private static final Loader INSTANCE = new Loader();
    /** Mods present; the host launcher adds the mod it loads. No other mod is installed here. */
    public static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    public static File configDir = new File("config");
    /** The mod whose events run now; a registry name without a domain takes it. The launcher sets it. */
    public static String activeModId = "minecraft";
    static { LOADED.add("minecraft"); LOADED.add("forge"); LOADED.add("FML"); }

    public static Loader instance() { return INSTANCE; }
    public static boolean isModLoaded(String modid) { return LOADED.contains(modid); }
    public File getConfigDir() { return configDir; }
}
