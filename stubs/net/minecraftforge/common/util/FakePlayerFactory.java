// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.*;
import net.minecraft.world.WorldServer;

/** One fake player per world and profile, shared by every caller. */
public class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    /**
     * Keyed by world and profile here; Forge keys by profile alone and reuses one fake player
     * across worlds.
     */
    private static final Map<WorldServer, Map<GameProfile, FakePlayer>> PLAYERS = new WeakHashMap<>();

    public static FakePlayer getMinecraft(WorldServer world) { return get(world, MINECRAFT); }

    public static synchronized FakePlayer get(WorldServer world, GameProfile username) {
        return PLAYERS.computeIfAbsent(world, w -> new HashMap<>()).computeIfAbsent(username, p -> new FakePlayer(world, p));
    }

    public static synchronized void unloadWorld(WorldServer world) { PLAYERS.remove(world); }
}
