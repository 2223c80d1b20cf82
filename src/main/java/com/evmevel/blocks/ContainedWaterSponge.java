/*
 * Keeps one Observer per loaded world whose field_72995_K flag is false, and uses it to react to
 * block changes around blocks that dry() accepts. Placement events, neighbor notifications and the
 * observer's own func_184376_a callback all call Observer.absorb. absorb searches outward from the
 * block, clears the blocks that water() accepts and removes water from ContainedFluids data, then
 * switches the block to the variant with the property set to true. The observer's absorbing flag
 * is shared state: while it is set, the callback and the neighbor handler ignore the edits absorb
 * makes, so absorb does not trigger itself again.
 */
package com.evmevel.blocks;

import com.evmevel.world.WorldListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSponge;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class ContainedWaterSponge {

    private ContainedWaterSponge() {
    }

    /**
     * A WeakHashMap entry is dropped once its world is no longer strongly reachable, but unload()
     * still removes it and detaches the listener explicitly.
     */
    private static final Map<World, Observer> OBSERVERS = new WeakHashMap<>();

    @SubscribeEvent
    public static void load(WorldEvent.Load event) {
        // Worlds whose field_72995_K flag is true get no observer, so every handler below does
        // nothing for them.
        if (!event.getWorld().field_72995_K) {
            Observer observer = new Observer();
            OBSERVERS.put(event.getWorld(), observer);
            event.getWorld().func_72954_a(observer);
        }
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        // The same observer instance that load() attached must be passed to func_72848_b, which is
        // why it is kept in the map.
        Observer observer = OBSERVERS.remove(event.getWorld());
        if (observer != null) {
            event.getWorld().func_72848_b(observer);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placed(BlockEvent.PlaceEvent event) {
        Observer observer = OBSERVERS.get(event.getWorld());
        // The block at the placed position is checked only after every other listener has run,
        // because this handler has the lowest priority.
        if (observer != null && dry(event.getWorld().func_180495_p(event.getPos()))) {
            observer.absorb(event.getWorld(), event.getPos(), false);
        }
    }

    @SubscribeEvent
    public static void neighbors(BlockEvent.NeighborNotifyEvent event) {
        Observer observer = OBSERVERS.get(event.getWorld());
        // Notifications raised by absorb's own edits arrive while absorbing is true and are
        // ignored.
        if (observer != null && !observer.absorbing) {
            if (dry(event.getWorld().func_180495_p(event.getPos()))) {
                observer.absorb(event.getWorld(), event.getPos(), false);
            }
            if (WaterloggedParts.supports(event.getState())) {
                for (EnumFacing face : event.getNotifiedSides()) {
                    BlockPos next = event.getPos().func_177972_a(face);
                    if (event.getWorld().func_175667_e(next) && dry(event.getWorld().func_180495_p(next))) {
                        observer.absorb(event.getWorld(), next, false);
                    }
                }
            }
        }
    }

    private static boolean water(IBlockState state) {
        return state.func_177230_c() == Blocks.field_150355_j
                || state.func_177230_c() == Blocks.field_150358_i;
    }

    /**
     * Matches only the block whose property is false; the same block with the property true is the
     * wet form that absorb produces.
     */
    private static boolean dry(IBlockState state) {
        return state.func_177230_c() == Blocks.field_150360_v
                && !(Boolean) state.func_177229_b((IProperty) BlockSponge.field_176313_a);
    }

    private static final class Observer extends WorldListener {

        /**
         * Holds positions emptied of water during the current tick; absorb can pass through these
         * positions in its search.
         */
        final Set<BlockPos> removed = new HashSet<>();
        /**
         * Starts at Long.MIN_VALUE, so the first callback always clears removed and records the
         * world's tick.
         */
        long tick = Long.MIN_VALUE;
        boolean absorbing;

        @Override
        public void func_184376_a(World world, BlockPos pos, IBlockState before, IBlockState after,
                                  int flags) {
            if (absorbing || world.captureBlockSnapshots) {
                return;
            }
            // Resets removed whenever the value from func_82737_E changes, so the set only holds
            // changes from a single tick.
            if (tick != world.func_82737_E()) {
                removed.clear();
                tick = world.func_82737_E();
            }
            if (water(before) && after.func_177230_c() == Blocks.field_150350_a) {
                // Limits the set to 4096 entries; further water removals in the same tick are not
                // recorded.
                if (removed.size() < 4096) {
                    removed.add(pos.func_185334_h());
                }
            } else if (after.func_177230_c() != Blocks.field_150350_a) {
                removed.remove(pos);
            }
            IBlockState current = world.func_180495_p(pos);
            // Calls absorb with vanillaWet false when the block is still dry. Calls it with
            // vanillaWet true when a dry block turned into its wet form without absorb.
            if (dry(current) || (dry(before) && current.func_177230_c() == Blocks.field_150360_v)) {
                absorb(world, pos, !dry(current));
            } else if (WaterloggedParts.supports(after)) {
                for (EnumFacing face : EnumFacing.values()) {
                    BlockPos next = pos.func_177972_a(face);
                    if (world.func_175667_e(next) && dry(world.func_180495_p(next))) {
                        absorb(world, next, false);
                    }
                }
            }
        }

        /**
         * Breadth-first search with a depth deque kept in step with the queue. Suppose depth
         * starts at 0 and a matched cell reached from depth 5 is queued at depth 6. That cell's
         * matched neighbours are counted but not queued, so the search reaches at most 7 steps
         * from the sponge.
         */
        private void absorb(World world, BlockPos sponge, boolean vanillaWet) {
            absorbing = true;
            try {
                ArrayDeque<BlockPos> queue = new ArrayDeque<>();
                ArrayDeque<Integer> depths = new ArrayDeque<>();
                Set<BlockPos> visited = new HashSet<>();
                List<BlockPos> drained = new ArrayList<>();
                queue.add(sponge);
                depths.add(0);
                visited.add(sponge);
                int count = 0;
                boolean contained = false;
                while (!queue.isEmpty() && count < 64) {
                    BlockPos at = queue.remove();
                    int depth = depths.remove();
                    for (EnumFacing face : EnumFacing.values()) {
                        BlockPos next = at.func_177972_a(face);
                        // visited.add runs before the func_175667_e check, so each position is
                        // examined at most once even when it is rejected.
                        if (visited.add(next) && world.func_175667_e(next)) {
                            IBlockState state = world.func_180495_p(next);
                            // A bridge cell is air that removed recorded this tick. It lets the
                            // vanillaWet search continue through cells that were already emptied.
                            boolean bridge = vanillaWet && state.func_177230_c() == Blocks.field_150350_a
                                    && removed.contains(next);
                            boolean wet = water(state);
                            ContainedFluids data = WaterloggedParts.supports(state)
                                    ? WaterloggedParts.data(world.func_175625_s(next)) : null;
                            boolean stored = false;
                            // Water is cleared from both slots (0 and 1) before the match test.
                            // Such a cell therefore counts toward the limit even when its block is
                            // not water.
                            if (data != null) {
                                for (int side = 0; side < 2; side++) {
                                    FluidStack fluid = data.get(side);
                                    if (fluid != null && fluid.getFluid() == FluidRegistry.WATER) {
                                        data.set(side, null);
                                        stored = true;
                                    }
                                }
                            }
                            if (bridge || wet || stored) {
                                if (wet) {
                                    world.func_180501_a(
                                            next,
                                            Blocks.field_150350_a.func_176223_P(),
                                            2
                                    );
                                    drained.add(next);
                                }
                                contained |= stored;
                                count++;
                                if (depth < 6) {
                                    queue.add(next);
                                    depths.add(depth + 1);
                                }
                                // Breaking here stops the face loop; the outer while condition
                                // then ends the search once 64 cells have matched.
                                if (count >= 64) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // Nothing changes unless water was removed. The sponge is set wet only if it is
                // still dry, which avoids rewriting a block that already turned wet.
                if (contained || !drained.isEmpty()) {
                    if (dry(world.func_180495_p(sponge))) {
                        world.func_180501_a(sponge, Blocks.field_150360_v.func_176223_P()
                                .func_177226_a((IProperty) BlockSponge.field_176313_a, true), 2);
                    }
                    // Neighbour updates for the drained cells are sent only after all of them have
                    // been cleared.
                    for (BlockPos pos : drained) {
                        world.func_175685_c(pos, Blocks.field_150350_a, false);
                    }
                    if (!vanillaWet) {
                        world.func_175718_b(2001, sponge,
                                Block.func_176210_f(Blocks.field_150355_j.func_176223_P()));
                    }
                }
            } finally {
                // Cleared in finally, so an exception thrown during absorb cannot leave the
                // listener ignoring every later change.
                absorbing = false;
            }
        }
    }
}
