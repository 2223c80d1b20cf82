// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.model.obj;

import java.util.LinkedHashSet;
import java.util.Set;

public enum OBJLoader {
    INSTANCE;
    private final Set<String> domains = new LinkedHashSet<>();
    public void addDomain(String domain) { domains.add(domain.toLowerCase(java.util.Locale.ROOT)); }
    /**
     * Domain only; Forge also requires .obj paths.
     */
    public boolean accepts(String domain) { return domains.contains(domain); }
}
