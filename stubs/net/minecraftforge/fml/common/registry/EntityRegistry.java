// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls, and what the entity tracker reads.
package net.minecraftforge.fml.common.registry;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.util.ResourceLocation;

/** The mods' entity types: each is known by its name (saves, the client's spawn) and tracked as registered. */
public class EntityRegistry {
    /** One registered mod entity: how far from it players are sent it, and every how many ticks its moves go out. */
    public static final class EntityRegistration {
        public final ResourceLocation name;
        public final int id, trackingRange, updateFrequency;

        EntityRegistration(ResourceLocation name, int id, int trackingRange, int updateFrequency) {
            this.name = name;
            this.id = id;
            this.trackingRange = trackingRange;
            this.updateFrequency = updateFrequency;
        }
    }

    private static final Map<Class<? extends Entity>, EntityRegistration> REGISTERED = new LinkedHashMap<>();

    public static synchronized void registerModEntity(ResourceLocation registryName, Class<? extends Entity> entityClass, String entityName, int id,
            Object mod, int trackingRange, int updateFrequency, boolean sendsVelocityUpdates) {
        // mod, entityName and sendsVelocityUpdates are ignored in this stub; in Forge the flag
        // decides whether the entity tracker sends velocity updates for this entity.
        REGISTERED.put(entityClass, new EntityRegistration(registryName, id, trackingRange, updateFrequency));
        EntityList.register(registryName, entityClass);
    }

    /** The registration of a mod entity's class, or null for one no mod registered. */
    @Nullable
    public static synchronized EntityRegistration registration(Class<? extends Entity> entityClass) {
        return REGISTERED.get(entityClass);
    }
}
