// Stand-in for the Waila (Hwyla) mod's API (no registry serves it): only what the mod calls.
package mcp.mobius.waila.api;

public interface IWailaConfigHandler {
    boolean getConfig(String key);
}
