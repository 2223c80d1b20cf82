// Stand-in for the launchwrapper of Minecraft 1.12.2 (no registry serves it): starts the game inside its class loader.
package net.minecraft.launchwrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.fml.relauncher.CoreModManager;

public class Launch {
    /** The class loader the game was last started in. */
    public static LaunchClassLoader classLoader;

    /**
     * Starts the launcher's run(String, BufferedReader) again inside a new LaunchClassLoader over the class path, once FML
     * has registered the coremods' transformers in it, as FML's tweaker does before the game's main class loads.
     */
    public static void launch(String launcherClass, String modClass, BufferedReader in) throws IOException {
        List<URL> sources = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                sources.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        classLoader = new LaunchClassLoader(sources.toArray(new URL[0]));
        CoreModManager.handleLaunch(classLoader);
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            // Launchwrapper's Launch runs the tweakers named on its command line and then the
            // target's main method; here a static run method is called instead.
            Class.forName(launcherClass, true, classLoader).getMethod("run", String.class, BufferedReader.class).invoke(null, modClass, in);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException io) throw io;
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // Launchwrapper sets the context class loader once and never restores it.
            thread.setContextClassLoader(before);
        }
    }
}
