// Stand-in for Forge 1.12.2 (no registry serves it): FML's finding and loading of coremods.
package net.minecraftforge.fml.relauncher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import net.minecraft.launchwrapper.LaunchClassLoader;

/**
 * Finds each coremod by the FMLCorePlugin entry of a manifest on the class path (a jar's, or META-INF/MANIFEST.MF of a
 * class folder), loads its IFMLLoadingPlugin in the game's class loader and registers the transformers it returns.
 */
public class CoreModManager {
    public static void handleLaunch(LaunchClassLoader loader) throws IOException {
        loader.addClassLoaderExclusion("net.minecraftforge.fml.relauncher.");
        for (URL url : Collections.list(loader.findResources("META-INF/MANIFEST.MF"))) {
            Attributes main;
            try (InputStream in = url.openStream()) {
                main = new Manifest(in).getMainAttributes();
            }
            String plugin = main.getValue("FMLCorePlugin");
            if (plugin == null) continue;
            try {
                loader.addTransformerExclusion(plugin);
                Class<?> type = Class.forName(plugin, true, loader);
                IFMLLoadingPlugin.TransformerExclusions exclusions = type.getAnnotation(IFMLLoadingPlugin.TransformerExclusions.class);
                if (exclusions != null) for (String prefix : exclusions.value()) loader.addTransformerExclusion(prefix);
                // Plugins load in the order the class path lists their manifests; this stub never
                // reads SortingIndex nor calls injectData, getSetupClass or
                // getAccessTransformerClass, while FML sorts plugins by SortingIndex and passes
                // each its launch data through injectData.
                String[] transformers = ((IFMLLoadingPlugin) type.getDeclaredConstructor().newInstance()).getASMTransformerClass();
                if (transformers != null) for (String transformer : transformers) loader.registerTransformer(transformer);
                System.out.println("coremod " + plugin + (Boolean.parseBoolean(main.getValue("FMLCorePluginContainsFMLMod")) ? " (its jar holds the mod too)" : "")
                        + ": transformers " + Arrays.toString(transformers));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                System.out.println("coremod " + plugin + " could not be loaded: " + e);
            }
        }
    }
}
