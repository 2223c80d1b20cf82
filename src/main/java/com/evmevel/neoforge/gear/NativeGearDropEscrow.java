/*
 * Holds dropped items in place while an arm operation still owns them. prepare tags an item with
 * an operation id and root position and freezes it. held runs on every entity pre-tick and pickup
 * attempt: it keeps the item frozen and cancels both until the journal reports escrow admission as
 * READY and no longer lists the operation, then strips the tag and restores normal item behaviour.
 * joined marks tagged items again when they enter a server level, so the hold continues after the
 * entity is reloaded.
 */
package com.evmevel.neoforge.gear;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeGearDropEscrow {
    static final String KEY = "EvmeVelGearEscrow";
    /**
     * Weak keys let item entities that are no longer referenced drop out without explicit removal.
     */
    private static final Set<ItemEntity> MARKED = Collections.newSetFromMap(new WeakHashMap<>());

    static void prepare(ItemEntity item, UUID operation, BlockPos root) {
        var tag = new CompoundTag();
        tag.putUUID("Operation", operation);
        tag.putLong("Root", root.asLong());
        item.getPersistentData().put(KEY, tag);
        MARKED.add(item);
        freeze(item);
    }

    /**
     * Maximum pickup delay, no gravity, invulnerability and zero velocity keep the item still and
     * unclaimable. held reapplies this on every check.
     */
    private static void freeze(ItemEntity item) {
        item.setPickUpDelay(Short.MAX_VALUE);
        item.setNoGravity(true);
        item.setInvulnerable(true);
        item.setDeltaMovement(0, 0, 0);
    }

    static UUID operation(ItemEntity item) {
        var tag = item.getPersistentData().getCompound(KEY);
        // The tag must contain exactly Operation and Root with the expected types; an extra key or
        // a wrong type throws.
        if (!tag.getAllKeys().equals(Set.of("Operation", "Root"))
                || !tag.hasUUID("Operation")
                || !tag.contains("Root", Tag.TAG_LONG))
            throw new IllegalArgumentException(
                    "Malformed arm drop escrow"
            );
        return tag.getUUID("Operation");
    }

    public static boolean held(ItemEntity item) {
        // Items in client levels and unmarked items are never held.
        if (!(item.level() instanceof ServerLevel level)
                || !MARKED.contains(item)) return false;
        UUID operation;
        try {
            operation = operation(item);
        } catch (IllegalArgumentException unsupported) {
            freeze(item);
            return true;
        }
        // Release needs admission to be READY and the journal to no longer list this operation;
        // any other status keeps the item held.
        if (NativeGearJournal.escrowAdmission(level)
                        == NativeGearJournal.Status.READY
                && !NativeGearJournal.escrowOperation(
                        level, operation
                )) {
            item.getPersistentData().remove(KEY);
            MARKED.remove(item);
            // After release, the item can be picked up again after a short delay of 10 ticks.
            item.setPickUpDelay(10);
            item.setNoGravity(false);
            item.setInvulnerable(false);
            return false;
        }
        freeze(item);
        return true;
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Does nothing when bindings are disabled, the level is not a server level, the entity is
        // not an item or it carries no escrow tag.
        if (!NativeGearBindings.enabled()
                || !(event.getLevel() instanceof ServerLevel)
                || !(event.getEntity() instanceof ItemEntity item)
                || !item.getPersistentData().contains(KEY))
            return;
        MARKED.add(item);
        freeze(item);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Pre event) {
        // Cancelling the pre-tick skips the item's tick while it is held.
        if (event.getEntity() instanceof ItemEntity item && held(item))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void pickup(ItemEntityPickupEvent.Pre event) {
        if (held(event.getItemEntity())) event.setCanPickup(TriState.FALSE);
    }

    private NativeGearDropEscrow() {}
}
