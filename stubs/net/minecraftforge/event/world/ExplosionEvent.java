// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.event.world;

import java.util.List;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

public class ExplosionEvent extends Event {
    private final World world;
    private final Explosion explosion;
    public ExplosionEvent(World world, Explosion explosion) { this.world = world; this.explosion = explosion; }
    public World getWorld() { return world; }
    public Explosion getExplosion() { return explosion; }

    @Cancelable
    public static class Start extends ExplosionEvent { public Start(World world, Explosion explosion) { super(world, explosion); } }

    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entityList;
        private final List<BlockPos> affectedBlocks;
        /** affectedBlocks: the explosion's own list of positions it will destroy (edits to it take effect). */
        public Detonate(World world, Explosion explosion, List<Entity> entityList, List<BlockPos> affectedBlocks) {
            super(world, explosion); this.entityList = entityList; this.affectedBlocks = affectedBlocks;
        }
        /**
         * Returns the list given to the constructor. Forge's Detonate takes no such argument and
         * reads the explosion's own affected positions.
         */
        public List<BlockPos> getAffectedBlocks() { return affectedBlocks; }
        public List<Entity> getAffectedEntities() { return entityList; }
    }
}
