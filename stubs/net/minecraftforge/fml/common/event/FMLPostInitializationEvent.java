// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.common.event;

import net.minecraftforge.fml.relauncher.Side;

public class FMLPostInitializationEvent extends FMLEvent {
    private final Side side;
    public FMLPostInitializationEvent(Side side) { this.side = side; }
    /**
     * The side is whatever the constructor got, not the running side Forge detects.
     */
    public Side getSide() { return side; }
}
