// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface EntityGetter {
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter);
    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter);
    List<? extends Player> players();

    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) { return getEntities(EntityTypeTest.forClass(type), box, filter); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    default Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }
    default Player getNearestPlayer(double x, double y, double z, double range, boolean creativeToo) {
        Player best = null; double bd = range < 0 ? Double.MAX_VALUE : range * range;
        // Spectators are not skipped here, whereas Minecraft always leaves them out of this
        // search.
        for (Player p : players()) { double d = p.distanceToSqr(x, y, z); if (d < bd && (creativeToo || !p.isCreative())) { bd = d; best = p; } }
        return best;
    }
    default boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        // In Minecraft a negative range means any distance and spectators never count. Here a
        // negative range is squared like any other, and spectators count.
        for (Player p : players()) if (p.isAlive() && p.distanceToSqr(x, y, z) < range * range) return true;
        return false;
    }
    default List<Entity> collect(AABB box) { return new ArrayList<>(getEntities((Entity) null, box)); }
    /** The boxes of the entities the entity would collide with inside the query box. */
    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (Entity other : getEntities(entity, box.inflate(1.0E-7), e -> entity == null ? e.canBeCollidedWith() : entity.canCollideWith(e))) out.add(Shapes.create(other.getBoundingBox()));
        return out;
    }
}
