// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.common.event;

import java.io.File;
import net.minecraftforge.fml.relauncher.Side;

public class FMLPreInitializationEvent extends FMLEvent {
    private final File configDir;
    private final String modid;
    private final Side side;

    public FMLPreInitializationEvent(File configDir, String modid, Side side) { this.configDir = configDir; this.modid = modid; this.side = side; }

    public File getModConfigurationDirectory() { return configDir; }
    public File getSuggestedConfigurationFile() { return new File(configDir, modid + ".cfg"); }
    /**
     * The side is whatever the constructor got, whereas Forge reports the side the game is
     * actually running.
     */
    public Side getSide() { return side; }
}
