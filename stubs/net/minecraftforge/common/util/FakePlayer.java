// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.world.WorldServer;

/** A server player that no client stands behind. */
public class FakePlayer extends EntityPlayerMP {
    /**
     * Nothing is overridden, so it acts as a plain server player; Forge's FakePlayer makes many
     * player methods do nothing.
     */
    public FakePlayer(WorldServer world, GameProfile name) {
        super(world.func_73046_m(), world, name, new PlayerInteractionManager(world));
    }
}
