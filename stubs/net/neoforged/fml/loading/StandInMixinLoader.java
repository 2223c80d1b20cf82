// Stand-in for the NeoForge 21.1 loader's transforming class loader (no registry serves it): the game and the mod load woven with the mod's mixins.
package net.neoforged.fml.loading;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Loads the classes of the launcher's own class path root (the stand-in game and the mod) itself, each handed to
 * Mixin's transformer first, as NeoForge's loader does with the mixin configs a mod's neoforge.mods.toml names;
 * every other class comes from the parent.
 */
public final class StandInMixinLoader extends URLClassLoader {
    private static final String OWN = "net.neoforged.fml.loading.StandInMixin";
    /**
     * The pattern takes every line of the form config = "…" anywhere in the toml. NeoForge instead
     * parses the file as TOML and reads config only from [[mixins]] entries. Single-quoted TOML
     * strings are not matched here.
     */
    private static final Pattern CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static final List<String> CONFIGS = new ArrayList<>(), MIXIN_PACKAGES = new ArrayList<>();
    private static IMixinTransformer transformer;
    private final URL root;

    private StandInMixinLoader(URL root, ClassLoader parent) {
        super(new URL[] {root}, parent);
        this.root = root;
    }

    /** The launcher's start: outside such a loader, runs the launcher anew in one and answers true. */
    public static boolean relaunch(Class<?> launcher, String modClass, BufferedReader in) throws IOException {
        if (launcher.getClassLoader() instanceof StandInMixinLoader) return false;
        StandInMixinLoader loader = new StandInMixinLoader(launcher.getProtectionDomain().getCodeSource().getLocation(), launcher.getClassLoader());
        bootstrap(loader);
        System.out.println("mixin configs of META-INF/neoforge.mods.toml: " + String.join(", ", CONFIGS));
        try {
            Class.forName(launcher.getName(), true, loader).getMethod("run", String.class, BufferedReader.class).invoke(null, modClass, in);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException io) throw io;
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Once per process: Mixin with this service, the configs the mod's toml names, its transformer, MixinExtras, the default phase. */
    private static synchronized void bootstrap(StandInMixinLoader loader) throws IOException {
        StandInMixinService.loader = loader;
        if (transformer != null) return;
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        // The side is fixed to CLIENT here and again after the default phase. NeoForge sets it
        // from the distribution it runs as, client or dedicated server.
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try (InputStream toml = loader.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            Matcher m = CONFIG.matcher(new String(toml.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) CONFIGS.add(m.group(1));
        }
        for (String config : CONFIGS) Mixins.addConfiguration(config);
        for (Config config : Mixins.getConfigs()) MIXIN_PACKAGES.add(config.getConfig().getMixinPackage());
        transformer = StandInMixinService.createTransformer();
        MixinExtrasBootstrap.init();
        StandInMixinService.gotoDefaultPhase();
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
    }

    /** Whether the class lies in a mixin package of the configs: such classes are never loaded as they are (NeoForge's scan reads no class). */
    public static boolean mixinClass(String name) {
        for (String mixins : MIXIN_PACKAGES) if (name.startsWith(mixins)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !name.startsWith(OWN)) {
                URL url = findResource(name.replace('.', '/') + ".class");
                if (url != null) c = weave(name, url);
            }
            if (c == null) c = super.loadClass(name, false);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> weave(String name, URL url) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transformer.transformClassBytes(name, name, bytes);
        List<String> applied = StandInMixinService.takeApplied();
        if (!applied.isEmpty()) System.out.println("  mixins applied to " + name + ": " + String.join(", ", applied));
        return defineClass(name, bytes, 0, bytes.length, new CodeSource(root, (CodeSigner[]) null));
    }

    /** Classes Mixin makes itself (argument bundles, synthetic inner classes). */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] made = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        if (made == null) throw new ClassNotFoundException(name);
        return defineClass(name, made, 0, made.length);
    }
}
