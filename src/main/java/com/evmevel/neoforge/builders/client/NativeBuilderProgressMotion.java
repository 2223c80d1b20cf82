/*
 * Gives each builder position a displayed synthesis progress that eases toward the published value
 * instead of jumping. sample finds or creates the State for a tile's position in its level, and
 * observe compares each published Visual with what it saw last. Observe either snaps on an
 * identity or job change, eases toward a new value, or runs a tail to full progress after a mode 1
 * job ends with an empty input. progress and visible are then read by the renderer.
 */
package com.evmevel.neoforge.builders.client;

import com.evmevel.neoforge.builders.NativeBuilderEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/// Smooths discrete synthesis progress changes and finishes the progress after processing ends.
public final class NativeBuilderProgressMotion
{
    public static final class State
    {
        /**
         * Last Visual seen, compared by reference so a newly published Visual counts as fresh.
         */
        private NativeBuilderEntity.Visual publication;
        private UUID identity;
        private int mode;
        private int building;
        private boolean initialized;
        private boolean processing;
        private boolean tail;
        private float observed;
        private float from;
        private float target;
        private double started;
        private ItemStack input = ItemStack.EMPTY;
        private ItemStack template = ItemStack.EMPTY;

        public float progress;
        public boolean visible;

        public ItemStack input()
        {
            return input;
        }

        public ItemStack template()
        {
            return template;
        }

        private float at(double now)
        {
            // Smoothstep over 4.0 units of now. For example, 2.0 units after started gives t =
            // 0.5, which the curve keeps at 0.5, halfway from from to target.
            float t = (float) Math.clamp((now - started) / 4.0, 0.0, 1.0);
            t = t * t * (3.0F - 2.0F * t);
            return from + (target - from) * t;
        }

        public void observe(NativeBuilderEntity.Visual visual, UUID key, double now)
        {
            float next = Math.clamp(visual.progress(), 0.0F, 1.0F);
            boolean fresh = publication != visual;
            // A hard reset happens on the first observation, a new key, mode or building, or a
            // fresh processing Visual whose items changed, which was not processing before, or
            // whose progress fell by more than 0.001.
            boolean changed = !initialized
                    || !Objects.equals(identity, key)
                    || mode != visual.mode()
                    || building != visual.building()
                    || fresh && visual.processing() && (!processing
                    || !ItemStack.isSameItemSameComponents(input, visual.input())
                    || !ItemStack.isSameItemSameComponents(template, visual.template())
                    || next + 0.001F < observed);
            if (changed)
            {
                identity = key;
                mode = visual.mode();
                building = visual.building();
                // Resets snap with no easing, because from equals target.
                target = from = next;
                started = now;
                input = visual.input().copy();
                template = visual.template().copy();
                initialized = true;
                tail = false;
            } else if (processing && !visual.processing() && mode == 1 && visual.input().isEmpty())
            {
                from = at(now);
                target = 1.0F;
                started = now;
                tail = true;
            } else if (Float.floatToIntBits(next) != Float.floatToIntBits(observed) && visual.processing())
            {
                from = at(now);
                target = next;
                started = now;
                tail = false;
            } else if (fresh && !visual.processing() && (!tail || !visual.input().isEmpty()))
            {
                tail = false;
                target = from = next;
                started = now;
                input = visual.input().copy();
                template = visual.template().copy();
            }
            progress = at(now);
            visible = visual.processing()
                    || visual.progress() > 0
                    || mode == 1 && !visual.input().isEmpty()
                    || tail && now - started < 4.0;
            processing = visual.processing();
            observed = next;
            publication = visual;
        }
    }

    /**
     * Weak keys let a level's states go once the level itself is no longer referenced.
     */
    private static final Map<Object, LinkedHashMap<BlockPos, State>> WORLDS = new WeakHashMap<>();

    public static State sample(NativeBuilderEntity tile, NativeBuilderEntity.Visual visual, double now)
    {
        // Each level gets an access-ordered map, so the eldest key is the least recently sampled
        // position.
        var states = WORLDS.computeIfAbsent(tile.getLevel(), ignored -> new LinkedHashMap<>(16, 0.75F, true));
        var state = states.get(tile.getBlockPos());
        if (state == null)
        {
            state = new State();
            // Stores an immutable copy because the position object may be mutable. Past 256
            // positions the least recently sampled one is dropped.
            states.put(tile.getBlockPos().immutable(), state);
            if (states.size() > 256)
                states.remove(states.keySet().iterator().next());
        }
        state.observe(visual, tile.key(), now);
        return state;
    }

    public static void clear()
    {
        WORLDS.clear();
    }

    private NativeBuilderProgressMotion()
    {
    }
}
