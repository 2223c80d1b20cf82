// Stand-in for the Waila (Hwyla) mod's registrar (no registry serves it): keeps what plugins register.
package mcp.mobius.waila.api.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mcp.mobius.waila.api.IWailaConfigHandler;
import mcp.mobius.waila.api.IWailaDataProvider;
import mcp.mobius.waila.api.IWailaPlugin;
import mcp.mobius.waila.api.IWailaRegistrar;

public final class ModuleRegistrar implements IWailaRegistrar, IWailaConfigHandler {
    private static final ModuleRegistrar INSTANCE = new ModuleRegistrar();
    private final Map<String, Boolean> config = new LinkedHashMap<>();
    private final Map<Class<?>, List<IWailaDataProvider>> bodyProviders = new LinkedHashMap<>();

    public static ModuleRegistrar instance() {
        return INSTANCE;
    }

    /** Waila's part at start: each plugin registers itself here. */
    public void load(IWailaPlugin plugin) {
        plugin.register(this);
    }

    @Override
    public void addConfig(String modName, String key, boolean defaultValue) {
        // modName is ignored here, where Waila's registrar files each option under its mod's name.
        config.putIfAbsent(key, defaultValue);
    }

    @Override
    public boolean getConfig(String key) {
        return config.getOrDefault(key, false);
    }

    @Override
    public void registerBodyProvider(IWailaDataProvider provider, Class<?> block) {
        bodyProviders.computeIfAbsent(block, k -> new ArrayList<>()).add(provider);
    }

    /** The providers registered for the target's class or its supertypes, by registration order. */
    public Map<Integer, List<IWailaDataProvider>> getBodyProviders(Object target) {
        Map<Integer, List<IWailaDataProvider>> found = new LinkedHashMap<>();
        int order = 0;
        for (Map.Entry<Class<?>, List<IWailaDataProvider>> entry : bodyProviders.entrySet()) {
            if (entry.getKey().isInstance(target)) found.put(order++, entry.getValue());
        }
        return found;
    }
}
