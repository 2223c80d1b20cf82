// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        for (int x = (int) Math.floor(box.minX - 1.0E-7) - 1; x <= (int) Math.floor(box.maxX + 1.0E-7) + 1; x++)
            for (int y = (int) Math.floor(box.minY - 1.0E-7) - 1; y <= (int) Math.floor(box.maxY + 1.0E-7) + 1; y++)
                for (int z = (int) Math.floor(box.minZ - 1.0E-7) - 1; z <= (int) Math.floor(box.maxZ + 1.0E-7) + 1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    var state = getBlockState(pos);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos, ctx);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB b : moved.toAabbs()) if (b.intersects(box)) { out.add(moved); break; }
                }
        return out;
    }
    /**
     * Only block shapes here; the game also adds collision shapes of entities in the box.
     */
    default Iterable<VoxelShape> getCollisions(Entity entity, AABB box) { return getBlockCollisions(entity, box); }
    default boolean noCollision(AABB box) { return noCollision(null, box); }
    /**
     * Only blocks count here; the game's check also fails on entity collisions and, for a given
     * entity, the world border.
     */
    default boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }
    default net.minecraft.world.level.border.WorldBorder getWorldBorder() { return net.minecraft.world.level.border.WorldBorder.UNBOUNDED; }
}
