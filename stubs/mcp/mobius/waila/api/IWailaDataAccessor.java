// Stand-in for the Waila (Hwyla) mod's API (no registry serves it): only what the mod calls.
package mcp.mobius.waila.api;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public interface IWailaDataAccessor {
    World getWorld();

    BlockPos getPosition();
}
