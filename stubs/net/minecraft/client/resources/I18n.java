// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

// en_us translations read from the lang files on the class path; unknown keys translate to themselves.
public class I18n {
    private static Map<String, String> table;

    private static synchronized Map<String, String> table() {
        if (table == null) {
            table = new HashMap<>();
            // Only en_us for these two domains is read from the class path, while Minecraft loads
            // the selected language through the resource manager.
            for (String domain : new String[] {"minecraft", "evmevel"}) {
                try {
                    Enumeration<URL> urls = I18n.class.getClassLoader().getResources("assets/" + domain + "/lang/en_us.lang");
                    while (urls.hasMoreElements()) {
                        try (InputStream in = urls.nextElement().openStream();
                             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = r.readLine()) != null) {
                                if (line.isEmpty() || line.charAt(0) == '#') continue;
                                int eq = line.indexOf('=');
                                // Values are stored as written, whereas Minecraft rewrites %d and
                                // %f placeholders to %s when it loads lang files.
                                if (eq > 0) table.put(line.substring(0, eq), line.substring(eq + 1));
                            }
                        }
                    }
                } catch (IOException e) {
                    // An unreadable lang file leaves its keys untranslated.
                }
            }
        }
        return table;
    }

    public static String func_135052_a(String key, Object... params) {
        String pattern = table().getOrDefault(key, key);
        try {
            return String.format(pattern, params);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    public static boolean func_188566_a(String key) {
        return table().containsKey(key);
    }
}
