// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;

public class EntityTracker {
    private final World world;
    private final Map<Entity, EntityTrackerEntry> entries = new IdentityHashMap<>();

    public EntityTracker(World world) { this.world = world; }

    /** Tracks a player joining the world (within 512 blocks); this host knows no tracking range for other entities. */
    public void func_72786_a(Entity entity) {
        if (entity instanceof EntityPlayerMP && !entries.containsKey(entity)) entries.put(entity, new EntityTrackerEntry(entity, 512));
    }

    public void func_72790_b(Entity entity) { entries.remove(entity); }

    /** The players that see a tracked entity where it is now; for any other entity, every player of its world but itself. */
    public Set<? extends EntityPlayer> getTrackingPlayers(Entity entity) {
        EntityTrackerEntry entry = entries.get(entity);
        if (entry != null) {
            entry.func_73122_a(world.field_73010_i);
            return entry.field_73134_o;
        }
        Set<EntityPlayer> players = new LinkedHashSet<>();
        for (EntityPlayer player : world.field_73010_i) if (player != entity) players.add(player);
        return players;
    }
}
