// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.common.network;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;

public enum NetworkRegistry {
    INSTANCE;

    /** The in-process connection, set by the host launcher: the client's player on the server, and the
     *  client's net handler (handed to client-side message handlers). */
    public static EntityPlayerMP clientPlayer;
    public static Object clientHandler;

    private static final Map<Object, IGuiHandler> GUI_HANDLERS = new LinkedHashMap<>();

    public static class TargetPoint {
        public final int dimension;
        public final double x, y, z, range;
        public TargetPoint(int dimension, double x, double y, double z, double range) {
            this.dimension = dimension; this.x = x; this.y = y; this.z = z; this.range = range;
        }
    }

    public SimpleNetworkWrapper newSimpleChannel(String name) { return new SimpleNetworkWrapper(name); }

    public void registerGuiHandler(Object mod, IGuiHandler handler) {
        synchronized (GUI_HANDLERS) { GUI_HANDLERS.put(mod, handler); }
    }

    /** The GUI handler registered for this mod object (EntityPlayer.openGui calls this); if none was registered
     *  under it, the only handler registered, if there is exactly one. */
    public static IGuiHandler getGuiHandler(Object mod) {
        synchronized (GUI_HANDLERS) {
            IGuiHandler h = GUI_HANDLERS.get(mod);
            if (h == null && GUI_HANDLERS.size() == 1) h = GUI_HANDLERS.values().iterator().next();
            return h;
        }
    }
}
