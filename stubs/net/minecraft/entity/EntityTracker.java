// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;

/**
 * The server world's entities as its players' clients are sent them: each player and each entity of a registered type
 * (vanilla's, or a mod's through Forge's EntityRegistry, at the range and rate it was registered with) is tracked until
 * it dies; an entity of a type nobody registered is never sent.
 */
public class EntityTracker {
    private final World world;
    private final Map<Entity, EntityTrackerEntry> entries = new LinkedHashMap<>();

    public EntityTracker(World world) { this.world = world; }

    /** track: starts sending the entity to the players in its range. */
    public void func_72786_a(Entity entity) {
        if (entries.containsKey(entity)) return;
        net.minecraftforge.fml.common.registry.EntityRegistry.EntityRegistration mod = net.minecraftforge.fml.common.registry.EntityRegistry.registration(entity.getClass());
        if (mod == null && !(entity instanceof EntityPlayerMP) && EntityList.func_191301_a(entity) == null) return;
        // Every non-player type gets range 160 and updates each tick here. Minecraft's ranges and
        // rates vary by type, such as items at 64 blocks every 20 ticks.
        EntityTrackerEntry entry = new EntityTrackerEntry(entity, mod != null ? mod.trackingRange : entity instanceof EntityPlayerMP ? 512 : 160, mod != null ? mod.updateFrequency : 1);
        entries.put(entity, entry);
        entry.func_73122_a(world.field_73010_i);
        // A player sees the entities already tracked around it.
        if (entity instanceof EntityPlayerMP player) for (EntityTrackerEntry other : entries.values()) other.func_73117_b(player);
    }

    /** untrack: the players tracking the entity remove it. */
    public void func_72790_b(Entity entity) {
        EntityTrackerEntry entry = entries.remove(entity);
        if (entry != null) entry.func_73119_a();
    }

    /** tick: each tracked entity's changes go to its players; dead entities are removed from them. */
    public void func_72788_a() {
        for (EntityTrackerEntry entry : new ArrayList<>(entries.values())) {
            if (entry.func_187260_b().field_70128_L) func_72790_b(entry.func_187260_b());
            else entry.func_73122_a(world.field_73010_i);
        }
    }

    /** The players the entity is sent to. */
    public Set<? extends EntityPlayer> getTrackingPlayers(Entity entity) {
        EntityTrackerEntry entry = entries.get(entity);
        return entry == null ? new LinkedHashSet<>() : new LinkedHashSet<>(entry.field_73134_o);
    }
}
