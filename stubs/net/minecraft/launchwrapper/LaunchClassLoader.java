// Stand-in for the launchwrapper of Minecraft 1.12.2 (no registry serves it): the class loader FML starts the game in.
package net.minecraft.launchwrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the game and its mods from the class path itself, each class's bytes handed through the registered transformers
 * in order before it is defined. Names under a class loader exclusion come from the parent (shared with the launcher);
 * names under a transformer exclusion are defined here untransformed.
 */
public class LaunchClassLoader extends URLClassLoader {
    private final List<IClassTransformer> transformers = new ArrayList<>();
    /**
     * Launchwrapper's default list has no javax. or jdk. entry, so it does not send those to the
     * parent by prefix.
     */
    private final Set<String> classLoaderExceptions = new LinkedHashSet<>(Arrays.asList(
            "java.", "javax.", "sun.", "jdk.", "org.lwjgl.", "org.apache.logging.", "net.minecraft.launchwrapper."));
    private final Set<String> transformerExceptions = new LinkedHashSet<>(Arrays.asList("org.objectweb.asm."));

    public LaunchClassLoader(URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    public void registerTransformer(String transformerClassName) {
        try {
            transformers.add((IClassTransformer) loadClass(transformerClassName).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            // Launchwrapper logs a failed registration and carries on instead of throwing.
            throw new IllegalStateException("cannot register transformer " + transformerClassName, e);
        }
    }

    public List<IClassTransformer> getTransformers() { return transformers; }
    public void addClassLoaderExclusion(String prefix) { classLoaderExceptions.add(prefix); }
    public void addTransformerExclusion(String prefix) { transformerExceptions.add(prefix); }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : classLoaderExceptions) if (name.startsWith(prefix)) return getParent().loadClass(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        // Not on the class path: one of the platform's own classes.
        if (url == null) return getParent().loadClass(name);
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (transformerExceptions.stream().noneMatch(name::startsWith)) {
            for (IClassTransformer transformer : transformers) {
                byte[] before = bytes;
                // Both name arguments are the same here; launchwrapper passes the untransformed
                // and the transformed name, which differ once a rename transformer is registered.
                bytes = transformer.transform(name, name, bytes);
                if (!Arrays.equals(before, bytes)) System.out.println("  " + transformer.getClass().getSimpleName() + " transformed " + name);
            }
        }
        return defineClass(name, bytes, 0, bytes.length, new CodeSource(root(url, path), (CodeSigner[]) null));
    }

    /** The jar or folder of the class path that holds the class file. */
    private static URL root(URL url, String path) {
        try {
            if ("jar".equals(url.getProtocol())) return ((JarURLConnection) url.openConnection()).getJarFileURL();
            String s = url.toString();
            return new URL(s.substring(0, s.length() - path.length()));
        } catch (IOException e) {
            return url;
        }
    }
}
