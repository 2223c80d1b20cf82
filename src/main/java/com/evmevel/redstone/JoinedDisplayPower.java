/*
 * Lets adjacent, identically configured screen selectors share one redstone power level. build
 * flood-fills from a selector over matching neighbours, splits the matched cells into rectangles
 * with JoinedRectangles.partition and gives each rectangle one Group. Group.level returns the
 * maximum loaded power over its members, recomputed at most once per value of
 * world.func_82737_E(). A per-world Epoch revision, raised by changed, makes every Group built
 * before it stale, so the next level call rebuilds; a change in shared power notifies
 * GlassMaterials and, outside vehicle worlds, updates each loaded member's position for
 * EnumSkyBlock.BLOCK.
 */
package com.evmevel.redstone;

import com.evmevel.EvmeVel;
import com.evmevel.surface.JoinedRectangles;
import com.evmevel.tiles.DisplayJoinGeometry;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;

public final class JoinedDisplayPower {
    public static final class Group {
        private final List<TileEntityAnimatedScreenSelector> members;
        /**
         * Set by invalidate or by a failing member in level; level(selector) rebuilds when it sees
         * it.
         */
        private boolean invalid;
        private final Epoch epoch;
        private final long revision;
        /**
         * Long.MIN_VALUE means not yet sampled, so the first call always computes.
         */
        private long tick = Long.MIN_VALUE;
        /**
         * Volatile because the path that skips sampling reads it directly.
         */
        private volatile int power;

        private Group(List<TileEntityAnimatedScreenSelector> members) {
            this.members = new ArrayList<TileEntityAnimatedScreenSelector>(members);
            this.epoch = JoinedDisplayPower.epoch(members.get(0).func_145831_w());
            // Captured at construction; level(selector) rebuilds once the epoch has moved past it.
            this.revision = epoch.revision;
        }

        public void invalidate() {
            invalid = true;
            // Clearing members makes a stale group still being sampled report 0.
            members.clear();
        }

        public void powerChanged() {
            // Forces the next level call to recompute, even within the same tick.
            tick = Long.MIN_VALUE;
        }

        private int level(World world) {
            long now = world.func_82737_E();
            if (tick == now) {
                return power;
            }
            tick = now;
            int next = 0;
            for (TileEntityAnimatedScreenSelector member : members) {
                // A member failing any check marks the group invalid and is skipped; the others
                // still set this tick's value, and the next level(selector) call rebuilds.
                if (member.func_145837_r() || !world.func_175668_a(member.func_174877_v(), false) || world.func_175625_s(member.func_174877_v()) != member) {
                    invalid = true;
                    continue;
                }
                // Members at 0, 5 and 12 give the group 12.
                next = Math.max(next, LoadedRedstonePower.level(world, member.func_174877_v()));
            }
            int previous = power;
            power = next;
            // Materials and lighting are touched only when the shared value actually changes.
            if (previous != next) {
                GlassMaterials.changed();
                if (!(world instanceof VehicleWorld)) {
                    for (TileEntityAnimatedScreenSelector member : members) {
                        if (world.func_175668_a(member.func_174877_v(), false)) {
                            world.func_180500_c(EnumSkyBlock.BLOCK, member.func_174877_v());
                        }
                    }
                }
            }
            return power;
        }
    }

    private static final class Epoch {
        volatile long revision;
    }

    private static final Map<World, Epoch> epochs = Collections.synchronizedMap(new WeakHashMap<World, Epoch>());

    private static Epoch epoch(World world) {
        synchronized (epochs) {
            return epochs.computeIfAbsent(world, key -> new Epoch());
        }
    }

    public static void changed(TileEntityAnimatedScreenSelector selector) {
        if (selector.func_145831_w() != null) {
            // Every group in the world goes stale, not only this selector's, because a neighbour's
            // group may now split or merge differently.
            epoch(selector.func_145831_w()).revision++;
        }
        if (selector.joinedDisplayPower != null) {
            selector.joinedDisplayPower.invalidate();
        }
    }

    public static int level(TileEntityAnimatedScreenSelector selector) {
        World world = selector.func_145831_w();
        if (world == null || !TileEntityAnimatedScreenSelector.supportsActivation(selector.func_145838_q())
                || selector.activationMode() == 0
                || !DisplayJoinGeometry.supportsJoining(selector)) {
            // A null world, an unsupported block, mode 0 or a selector that cannot join falls back
            // to power at its own position.
            return LoadedRedstonePower.level(world, selector.func_174877_v());
        }
        // For a vehicle world, the parent world decides whether power may be sampled here.
        World authoritative = world instanceof VehicleWorld ? ((VehicleWorld) world).parent : world;
        // When authoritative.field_72995_K is set and the proxy cannot sample, the last shared
        // value (or 0 with no group) is returned without rebuilding.
        if (authoritative.field_72995_K && !EvmeVel.proxy.canSampleDisplayPower()) {
            return selector.joinedDisplayPower == null ? 0 : selector.joinedDisplayPower.power;
        }
        Group group = selector.joinedDisplayPower;
        if (group == null || group.invalid || group.revision != group.epoch.revision) {
            // build always gives the first selector a group, so group is non-null after it.
            build(selector);
            group = selector.joinedDisplayPower;
        }
        return group.level(world);
    }

    /**
     * Whether two selectors share the activation mode, inversion, shape, fit, split and per-slot activation settings.
     */
    private static boolean matching(TileEntityAnimatedScreenSelector left, TileEntityAnimatedScreenSelector right) {
        if (left.activationMode() != right.activationMode() || left.isRedstoneInverted() != right.isRedstoneInverted()
                || !DisplayJoinGeometry.sameShape(left, right)
                || left.frameAppearance.displayFit != right.frameAppearance.displayFit) {
            return false;
        }
        // splitTop and splitBottom are compared only when split is on.
        if (left.frameAppearance.split != right.frameAppearance.split || left.frameAppearance.split
                && (left.frameAppearance.splitTop != right.frameAppearance.splitTop
                || left.frameAppearance.splitBottom != right.frameAppearance.splitBottom)) {
            return false;
        }
        for (int slot = 0; slot < 4; slot++) {
            if (left.activationTexture(slot) != right.activationTexture(slot)
                    || left.activationPlayback(slot) != right.activationPlayback(slot)
                    || left.activationSpeed(slot) != right.activationSpeed(slot)) {
                return false;
            }
        }
        return true;
    }

    private static void build(TileEntityAnimatedScreenSelector first) {
        World world = first.func_145831_w();
        // Neighbours must have exactly this block state, compared by reference.
        IBlockState expectedState = world.func_180495_p(first.func_174877_v());
        DisplayJoinGeometry.Basis basis = DisplayJoinGeometry.basis(first, expectedState);
        // Doubles as the visited set; LinkedHashMap keeps discovery order.
        Map<BlockPos, TileEntityAnimatedScreenSelector> matched = new LinkedHashMap<BlockPos, TileEntityAnimatedScreenSelector>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<BlockPos>();
        matched.put(first.func_174877_v(), first);
        pending.add(first.func_174877_v());
        // Breadth-first search, capped at 1024 matched selectors.
        while (!pending.isEmpty() && matched.size() < 1024) {
            BlockPos position = pending.removeFirst();
            for (BlockPos offset : basis.steps) {
                BlockPos neighbour = position.func_177971_a(offset);
                if (matched.containsKey(neighbour) || !world.func_175668_a(neighbour, false)
                        || world.func_180495_p(neighbour) != expectedState) {
                    continue;
                }
                TileEntity tile = world.func_175625_s(neighbour);
                if (tile instanceof TileEntityAnimatedScreenSelector && matching(first, (TileEntityAnimatedScreenSelector) tile)) {
                    matched.put(neighbour, (TileEntityAnimatedScreenSelector) tile);
                    pending.add(neighbour);
                    if (matched.size() >= 1024) {
                        break;
                    }
                }
            }
        }
        if (matched.size() >= 1024) {
            // At the cap, every matched selector gets its own single-member Group, so nothing is
            // shared and unreached selectors keep their previous groups.
            for (TileEntityAnimatedScreenSelector member : matched.values()) {
                member.joinedDisplayPower = new Group(Collections.<TileEntityAnimatedScreenSelector>singletonList(member));
            }
            return;
        }
        Map<Long, TileEntityAnimatedScreenSelector> byCell = new HashMap<Long, TileEntityAnimatedScreenSelector>();
        for (Map.Entry<BlockPos, TileEntityAnimatedScreenSelector> entry : matched.entrySet()) {
            // basis.cell maps each position to the Long key that JoinedRectangles.partition works
            // with.
            byCell.put(basis.cell(entry.getKey()), entry.getValue());
        }
        for (JoinedRectangles.Rect rectangle : JoinedRectangles.partition(byCell.keySet())) {
            List<TileEntityAnimatedScreenSelector> members = new ArrayList<TileEntityAnimatedScreenSelector>();
            // Cells are read row by row from the rectangle's corner; a 3-wide, 2-high rectangle
            // yields six members sharing one Group.
            for (int row = 0; row < rectangle.height; row++) {
                for (int column = 0; column < rectangle.width; column++) {
                    members.add(byCell.get(Long.valueOf(JoinedRectangles.cell(rectangle.x + column, rectangle.y + row))));
                }
            }
            Group group = new Group(members);
            for (TileEntityAnimatedScreenSelector member : members) {
                member.joinedDisplayPower = group;
            }
        }
    }

    private JoinedDisplayPower() {
    }
}
