// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class EntityTracker {
    private final World world;

    public EntityTracker(World world) { this.world = world; }

    /** Every player of the entity's world but the entity itself (this host tracks everything). */
    public Set<? extends EntityPlayer> getTrackingPlayers(Entity entity) {
        Set<EntityPlayer> players = new LinkedHashSet<>();
        for (EntityPlayer player : world.field_73010_i) if (player != entity) players.add(player);
        return players;
    }
}
