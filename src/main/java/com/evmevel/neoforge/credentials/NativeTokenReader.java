/*
 * Holds the state of one credential reader slot: the inserted token, its company filter, its
 * behavior mode, the chosen logo, and the timers for pulses, rejection flashes and automatic
 * return. A host block entity supplies the owner, permission checks, change notification and tick
 * scheduling. Mutating paths go through installed(), so they act only on the owning server thread
 * and only while the entity is still the one placed in a loaded chunk. Player clicks enter through
 * interact, container access through setFromInventory and takeFromInventory, and timed work
 * through scheduledTick, which runs expire and then re-arms itself.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.credentials.CredentialCatalog;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Insertion, returning credential, and configuration model. */
public final class NativeTokenReader {
    /**
     * Callbacks the reader needs from its block entity. The default methods let a host override
     * how toggle state, chip mode, pulse length and the return recipient are resolved.
     */
    public interface Host {
        BlockEntity owner();
        boolean usable(ServerPlayer player);
        void changed();
        void schedule(int ticks);
        default int returnPulseTicks() { return 20; }
        default boolean toggleState(boolean saved) { return saved; }
        default boolean flipToggle(boolean saved) { return !saved; }
        default boolean chip(boolean saved) { return saved; }
        default ServerPlayer returnPlayer(ServerLevel level, UUID owner) {
            return level.getServer().getPlayerList().getPlayer(owner);
        }
    }
    /**
     * Snapshot of the reader's appearance. logo is -1 when no company is allowed and otherwise a
     * design index from 0 to 6, and output is a redstone strength from 0 to 15.
     */
    public record Visual(boolean chip, int company, int logo, boolean icon,
        int output, boolean occupied) {
        public Visual {
            if (!CredentialCatalog.validCompany(company) || logo < -1 || logo >= 7
                || output < 0 || output > 15) throw new IllegalArgumentException("Reader visual");
        }
        public int kind() { return chip ? 1 : 0; }
    }
    /**
     * Animation snapshot. age counts ticks since insertion, capped at 20, and rejectedFor counts
     * the remaining rejection ticks, capped at 12 to match the window that reject opens.
     */
    public record Motion(long sequence, int age, boolean returning, int rejectedFor,
        long rejectionDeadline) {
        public Motion(long sequence, int age, boolean returning, int rejectedFor) {
            this(sequence, age, returning, rejectedFor, 0L);
        }
        public Motion {
            if (age < 0 || age > 20 || rejectedFor < 0 || rejectedFor > 12)
                throw new IllegalArgumentException("Reader motion");
        }
    }

    private final Host host;
    /**
     * Every key from the last read except InsertedToken, so keys this class does not manage
     * survive a read and write round trip.
     */
    private CompoundTag retained = new CompoundTag();
    private ItemStack token = ItemStack.EMPTY;
    /**
     * Bumped on every change to the stored token, including each read, so observers can detect new
     * contents.
     */
    private long contentsRevision;
    /**
     * Raw InsertedToken tag that could not be decoded into an item. While it is set, the slot
     * counts as occupied, outputs 0, refuses all transfers and is written back unchanged.
     */
    private Tag opaqueToken;
    private boolean chip;
    private boolean any = true;
    private boolean toggled;
    private boolean toggleApplied;
    /**
     * Company bitmask over seven bits; 127 allows every company, which is exactly when any is
     * true.
     */
    private int allowed = 127;
    private int behavior;
    private int logo;
    private long pulseUntil;
    private long insertStarted;
    private long insertionSequence;
    private long rejectedUntil;
    private long nextReturnAttempt;
    /**
     * Player who receives the token automatically in toggle modes; null when the token stays in
     * the slot.
     */
    private UUID returnTo;
    /**
     * Re-entrancy guard, raised during interact, expire and host notification, so nested calls
     * into these entry points or into the inventory methods return early.
     */
    private boolean acting;
    private boolean publishing;
    /**
     * Set when publish is called while the host is already being notified; scheduledTick flushes
     * it one tick later.
     */
    private boolean publicationPending;

    public NativeTokenReader(Host host, boolean chip) {
        this.host = Objects.requireNonNull(host); this.chip = chip;
    }

    public boolean chip() { return host.chip(chip); }
    public boolean any() { return any; }
    public int allowed() { return allowed; }
    public int behavior() { return behavior; }
    public int effectiveAllowed() { return CredentialCatalog.effectiveAllowed(any, allowed); }
    public boolean occupied() { return !token.isEmpty() || opaqueToken != null; }
    public boolean opaqueOccupied() { return opaqueToken != null; }
    public boolean returning() { return returnTo != null && !token.isEmpty(); }
    public ItemStack tokenCopy() { return NativeCredentialItems.ownedCopy(token); }
    public long contentsRevision() { return contentsRevision; }
    public boolean accepts(ItemStack stack) { return NativeCredentialItems.accepts(stack, chip()); }
    public boolean authorized(ItemStack stack) {
        return NativeCredentialItems.authorized(stack, chip(), effectiveAllowed());
    }
    public boolean matches() { return authorized(token); }

    /**
     * Bit 0 forces design 0, the saved logo is kept if its bit is set, and otherwise the lowest
     * set bit wins. With mask 0b0010100 and logo 3, bit 3 is clear, so the loop returns 2.
     */
    public int logoDesign() {
        int mask = effectiveAllowed();
        if ((mask & 1) != 0) return 0;
        if ((mask & (1 << logo)) != 0) return logo;
        for (int i = 0; i < 7; i++) if ((mask & (1 << i)) != 0) return i;
        return 0;
    }
    /**
     * An undecodable token always yields 0. A match counts only for behaviors 0 and 1, and the
     * host's toggle state only for behavior 2; the pulse deadline is passed through for the
     * catalog to combine.
     */
    public int outputLevel(long now) {
        if (opaqueToken != null) return 0;
        return CredentialCatalog.output(behavior, behavior < 2
            && matches(), behavior == 2 && host.toggleState(toggled), now,
            pulseUntil);
    }
    /**
     * Unknown company values on the token fall back to 0 so that the Visual constructor accepts
     * them.
     */
    public Visual visual(long now) {
        int company = NativeCredentialItems.company(token);
        return new Visual(chip(), CredentialCatalog.validCompany(company) ? company : 0,
            effectiveAllowed() == 0 ? -1 : logoDesign(), accepts(token),
            outputLevel(now), occupied());
    }
    /**
     * Both durations are clamped to the record's ranges. For example, rejectedUntil 112 at tick
     * 105 gives rejectedFor 7, and an insertion made 30 ticks ago reports age 20.
     */
    public Motion motion(long now) {
        return new Motion(insertionSequence, (int) Math.max(0L, Math.min(20L, now - insertStarted)),
            returning(), (int) Math.max(0L, Math.min(12L,
            rejectedUntil - now)), rejectedUntil);
    }
    public static ItemStack icon(Visual visual) {
        return !visual.icon ? ItemStack.EMPTY : visual.chip
            ? NativeCredentialItems.dataChip(visual.company)
            : NativeCredentialItems.accessCard(visual.company);
    }

    /**
     * Everything is parsed into locals before any field is assigned, so an exception while
     * decoding the stack leaves the previous state intact.
     */
    public void read(CompoundTag input, HolderLookup.Provider registries) {
        CompoundTag next = input.copy();
        ItemStack decoded = next.contains("InsertedToken", Tag.TAG_COMPOUND)
            ? NativeCredentialItems.readStack(next.getCompound("InsertedToken"), registries)
            : ItemStack.EMPTY;
        // An InsertedToken that is present but did not decode, whether because of a non-compound
        // tag or an unreadable stack, is kept verbatim instead of being lost.
        Tag unresolved = decoded.isEmpty() && next.contains("InsertedToken")
            ? next.get("InsertedToken") : null;
        // The owner is read from the two-long form first, and only then from a TokenReturnTo UUID
        // key.
        UUID owner = next.contains("TokenReturnToMost", Tag.TAG_ANY_NUMERIC)
            && next.contains("TokenReturnToLeast", Tag.TAG_ANY_NUMERIC)
            ? new UUID(next.getLong("TokenReturnToMost"), next.getLong("TokenReturnToLeast"))
            : next.hasUUID("TokenReturnTo") ? next.getUUID("TokenReturnTo") : null;
        // A missing AnyToken key means every company is accepted.
        boolean nextAny = !next.contains("AnyToken")
            || next.getBoolean("AnyToken");
        int nextAllowed = CredentialCatalog.singleCompany(nextAny ? 127
            : (next.contains("AllowedTokens")
            ? next.getInt("AllowedTokens") : 127));
        retained = next; retained.remove("InsertedToken");
        token = decoded.isEmpty() ? ItemStack.EMPTY : decoded.copyWithCount(1);
        opaqueToken = unresolved;
        contentsRevision++;
        // An owner is kept only while something is in the slot.
        returnTo = token.isEmpty() && opaqueToken == null ? null : owner;
        chip = next.getBoolean("ChipSlot");
        // any is derived from the normalized mask rather than from the stored flag, so the two
        // cannot disagree.
        any = nextAllowed == 127; allowed = nextAllowed;
        behavior = CredentialCatalog.behavior(next.getInt("TokenBehavior"));
        logo = Math.max(0, Math.min(6, next.getInt("TokenLogo")));
        rejectedUntil = next.getLong("TokenRejectedUntil");
        pulseUntil = next.getLong("TokenPulseUntil");
        toggled = next.getBoolean("TokenToggled");
        toggleApplied = next.getBoolean("TokenToggleApplied");
        insertStarted = next.getLong("TokenInsertStarted");
        insertionSequence = next.getLong("TokenInsertionSequence");
    }

    /**
     * Starts from the retained keys and overwrites every managed one, so the output carries both.
     */
    public CompoundTag write(HolderLookup.Provider registries) {
        CompoundTag out = retained.copy();
        out.putInt("TokenLogo", logo);
        out.putLong("TokenRejectedUntil", rejectedUntil);
        out.putBoolean("ChipSlot", chip());
        out.putBoolean("AnyToken", any);
        out.putInt("AllowedTokens", allowed);
        out.putInt("TokenBehavior", behavior);
        out.putLong("TokenPulseUntil", pulseUntil);
        out.putBoolean("TokenToggled", toggled);
        out.putBoolean("TokenToggleApplied", toggleApplied);
        out.putLong("TokenInsertStarted", insertStarted);
        out.putLong("TokenInsertionSequence", insertionSequence);
        // A TokenReturnTo key carried over in retained is dropped so that only the two-long form
        // is written.
        if (out.hasUUID("TokenReturnTo")) out.remove("TokenReturnTo");
        if (returnTo != null) {
            out.putLong("TokenReturnToMost", returnTo.getMostSignificantBits());
            out.putLong("TokenReturnToLeast", returnTo.getLeastSignificantBits());
        } else {
            out.remove("TokenReturnToMost");
            out.remove("TokenReturnToLeast");
        }
        if (!token.isEmpty()) out.put("InsertedToken",
            NativeCredentialItems.writeStack(token, registries));
        else if (opaqueToken != null) out.put("InsertedToken", opaqueToken.copy());
        else out.remove("InsertedToken");
        return out;
    }

    public CompoundTag rawRecovery(HolderLookup.Provider registries) {
        return write(registries);
    }

    /**
     * Normalizes the request the same way read does. A real change clears a running pulse and the
     * toggle state, so output restarts under the new configuration. Returns whether anything
     * changed.
     */
    public boolean configureLocal(boolean requestedAny, int requestedAllowed, int requestedBehavior) {
        int nextAllowed = CredentialCatalog.singleCompany(requestedAny ? 127 : requestedAllowed);
        int nextBehavior = CredentialCatalog.behavior(requestedBehavior);
        boolean nextAny = nextAllowed == 127;
        boolean changed = any != nextAny || allowed != nextAllowed || behavior != nextBehavior;
        if (changed) {
            pulseUntil = 0L;
            toggled = false;
        }
        any = nextAny; allowed = nextAllowed; behavior = nextBehavior;
        return changed;
    }

    public void configure(boolean nextAny, int requestedAllowed, int requestedBehavior) {
        if (configureLocal(nextAny, requestedAllowed, requestedBehavior)) publish(false);
    }

    /**
     * Returns the server level only when the owner is still the live block entity at its position
     * in a loaded chunk and redstone channels are open there. Returns null on a client level, and
     * throws when called off the server thread.
     */
    private ServerLevel installed() {
        BlockEntity owner = host.owner();
        if (!(owner.getLevel() instanceof ServerLevel level)) return null;
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("Credential action requires owning server thread");
        return NativeRedstoneChannels.open(level) && !owner.isRemoved()
            && level.hasChunkAt(owner.getBlockPos())
            && level.getBlockEntity(owner.getBlockPos()) == owner ? level : null;
    }

    private void sound(SoundEvent sound, float pitch) {
        ServerLevel level = installed();
        if (level != null) {
            level.playSound(null, host.owner().getBlockPos(), sound, SoundSource.BLOCKS, 0.25F, pitch);
        }
    }

    private void schedule(int ticks) {
        if (installed() != null) host.schedule(Math.max(1, ticks));
    }

    /**
     * inserted marks a fresh insertion: it stamps the insertion time and sequence and, for
     * behavior 1 with a matching token, starts a pulse of returnPulseTicks and schedules its end.
     * An emptied behavior-1 slot drops any pulse.
     */
    private void publish(boolean inserted) {
        ServerLevel level = installed();
        if (level == null) return;
        if (inserted) {
            insertStarted = level.getGameTime(); insertionSequence++;
            if (matches() && behavior == 1) {
                pulseUntil = level.getGameTime() + host.returnPulseTicks();
                schedule(host.returnPulseTicks());
            }
        }
        if (token.isEmpty() && behavior == 1) pulseUntil = 0L;
        // A call made while the host is already being notified is postponed by one tick instead of
        // recursing into host.changed.
        if (publishing) {
            publicationPending = true;
            schedule(1);
            return;
        }
        // acting is raised during notification so host code cannot re-enter the guarded methods.
        // The previous value is restored because publish itself runs inside interact and expire.
        boolean previous = acting;
        acting = true;
        publishing = true;
        try {
            host.changed();
        } finally {
            publishing = false;
            acting = previous;
        }
    }

    private static void sync(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Returns the inventory's own stack, not a copy, so shrinking it later removes the item from
     * the inventory. Main slots are searched before the offhand.
     */
    private ItemStack inventoryCredential(ServerPlayer player) {
        for (ItemStack stack : player.getInventory().items) {
            if (authorized(stack)) return stack;
        }
        ItemStack off = player.getOffhandItem();
        return authorized(off) ? off : null;
    }

    /**
     * Only acceptance of the held item is checked, not authorization, so a credential from a wrong
     * company also counts as held.
     */
    public boolean holdingCredential(ServerPlayer player, InteractionHand hand,
        boolean inventoryFallback) {
        ServerLevel level = installed();
        return level != null && player.serverLevel() == level && (accepts(player.getItemInHand(hand))
            || inventoryFallback && inventoryCredential(player) != null);
    }

    public boolean interact(ServerPlayer player, InteractionHand hand,
        boolean inventoryFallback) {
        if (acting) return false;
        acting = true;
        try {
            return interactOwned(player, hand, inventoryFallback);
        } finally {
            acting = false;
        }
    }

    private boolean interactOwned(ServerPlayer player, InteractionHand hand,
        boolean inventoryFallback) {
        ServerLevel level = installed();
        if (level == null || player.serverLevel() != level || !host.usable(player)) return false;
        // An undecodable token consumes the interaction without changing anything.
        if (opaqueOccupied()) return true;
        ItemStack held = player.getItemInHand(hand);
        // With fallback enabled and an empty slot, an authorized credential anywhere in the
        // inventory stands in for an unsuitable held item.
        if (!occupied() && !authorized(held) && inventoryFallback) {
            ItemStack found = inventoryCredential(player);
            if (found != null) held = found;
        }
        if (held.isEmpty()) {
            // Leaves the main-hand use unhandled so that an acceptable offhand item gets its own
            // turn.
            if (!occupied() && !inventoryFallback && hand == InteractionHand.MAIN_HAND
                && accepts(player.getOffhandItem())) return false;
            // An empty hand on an empty slot cycles the logo. On a filled slot it takes the token,
            // which yields nothing while the token is being returned, and gives it to the player
            // or drops whatever does not fit.
            if (!occupied()) cycleLogo();
            else {
                ItemStack removed = remove();
                if (!removed.isEmpty() && !player.getInventory().add(removed) && !removed.isEmpty())
                    player.drop(removed, false);
            }
            sync(player);
            return true;
        }
        // Items that are not credentials are declined unless fallback is on.
        if (!accepts(held)) return inventoryFallback;
        // A credential from a disallowed company opens the rejection window and consumes the
        // click.
        if (!authorized(held)) { reject(); return true; }
        if (occupied()) return true;
        // Behaviors 2 and 3 take the token only until it is returned; the other behaviors keep it
        // until it is removed.
        if (behavior >= 2) {
            insertToggle(player, held);
        } else {
            token = NativeCredentialItems.ownedCopy(held).copyWithCount(1);
            contentsRevision++;
            if (!player.isCreative()) held.shrink(1);
            publish(true);
        }
        sync(player);
        return true;
    }

    /**
     * Unlike the plain insert, this shrinks the held stack without a creative check and records
     * the player as the return recipient. The 8-tick schedule matches the point where expireOwned
     * applies the toggle. publish gets false because the time and sequence are already stamped
     * here.
     */
    private boolean insertToggle(ServerPlayer player, ItemStack held) {
        ServerLevel level = installed();
        if (level == null || behavior != 2 && behavior != 3
            || occupied() || !host.usable(player) || !authorized(held)) return false;
        token = NativeCredentialItems.ownedCopy(held).copyWithCount(1);
        contentsRevision++;
        held.shrink(1);
        returnTo = player.getUUID();
        insertStarted = level.getGameTime(); insertionSequence++;
        toggleApplied = false;
        publish(false);
        sound(SoundEvents.IRON_TRAPDOOR_OPEN, 1.4F); schedule(8);
        return true;
    }

    /**
     * Opens a 12-tick rejection window. A repeat within the same tick skips the redundant
     * notification.
     */
    public void reject() {
        ServerLevel level = installed();
        if (level == null) return;
        long next = level.getGameTime() + 12L;
        if (rejectedUntil == next) return;
        rejectedUntil = next;
        publish(false);
    }

    /**
     * Does nothing while bit 0 is set, since logoDesign then always shows design 0. Otherwise it
     * steps forward from the shown design, wrapping mod 7: with bits 2, 4 and 5 set and design 4
     * showing, candidate 5 is chosen. It publishes only if the result differs from the saved logo.
     */
    public void cycleLogo() {
        int mask = effectiveAllowed();
        if ((mask & 1) != 0) return;
        for (int i = 1; i <= 7; i++) {
            int candidate = (logoDesign() + i) % 7;
            if ((mask & (1 << candidate)) != 0) {
                if (logo != candidate) {
                    logo = candidate;
                    publish(false);
                }
                return;
            }
        }
    }

    /**
     * A token that is being returned to its owner cannot be taken out.
     */
    public ItemStack remove() { return returning() ? ItemStack.EMPTY : takeForDrop(); }
    /**
     * Exposes the live stored stack, not a copy.
     */
    ItemStack inventoryStack() { return token; }

    /**
     * Container insertion path. Toggle behaviors refuse it, so tokens enter them only through
     * insertToggle. An empty stack clears the slot.
     */
    boolean setFromInventory(ItemStack stack) {
        if (acting || installed() == null || opaqueToken != null || returning()
            || !stack.isEmpty() && (!authorized(stack)
            || behavior >= 2)) return false;
        // Counts as a new insertion only when a non-empty stack differs from what was stored, so
        // rewriting the same token does not restart the animation or pulse. Clearing a behavior-1
        // slot with a lingering pulse still counts as a change, so publish resets that pulse.
        boolean inserted = !stack.isEmpty() && (token.isEmpty()
            || !ItemStack.matches(token, stack));
        boolean changed = !ItemStack.matches(token, stack) || token.isEmpty()
            && behavior == 1 && pulseUntil != 0L;
        token = stack.isEmpty() ? ItemStack.EMPTY : NativeCredentialItems.ownedCopy(stack).copyWithCount(1);
        returnTo = null;
        if (changed) {
            contentsRevision++;
            publish(inserted);
        }
        return true;
    }

    /**
     * Taking from an empty behavior-1 slot cancels a lingering pulse.
     */
    ItemStack takeFromInventory() {
        if (acting || installed() == null || opaqueToken != null || returning()) return ItemStack.EMPTY;
        if (token.isEmpty()) {
            if (behavior == 1 && pulseUntil != 0L) {
                pulseUntil = 0L;
                publish(false);
            }
            return ItemStack.EMPTY;
        }
        return takeForDrop();
    }

    /**
     * Hands over the stored stack itself and clears the slot. It does not check returning; remove
     * does.
     */
    public ItemStack takeForDrop() {
        if (installed() == null || opaqueToken != null || token.isEmpty()) return ItemStack.EMPTY;
        ItemStack result = token; token = ItemStack.EMPTY; contentsRevision++; returnTo = null;
        publish(false);
        return result;
    }

    /**
     * An empty main slot or a partial matching stack counts as room; an empty offhand slot does
     * not.
     */
    private static boolean hasRoom(ServerPlayer player, ItemStack token) {
        for (ItemStack slot : player.getInventory().items) {
            if (slot.isEmpty() || ItemStack.isSameItemSameComponents(slot, token)
                && slot.getCount() < Math.min(slot.getMaxStackSize(), player.getInventory().getMaxStackSize())) {
                return true;
            }
        }
        for (ItemStack slot : player.getInventory().offhand) {
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, token)
                && slot.getCount() < Math.min(slot.getMaxStackSize(), player.getInventory().getMaxStackSize())) {
                return true;
            }
        }
        return false;
    }

    public boolean expire(long now) {
        if (acting) return false;
        acting = true;
        try {
            return expireOwned(now);
        } finally {
            acting = false;
        }
    }

    private boolean expireOwned(long now) {
        ServerLevel level = installed();
        if (level == null) return false;
        boolean dirty = false;
        // Pulses are ended here only for behaviors 1 and 3, once game time reaches their deadline.
        if ((behavior == 1 || behavior == 3)
            && pulseUntil > 0L && now >= pulseUntil) {
            pulseUntil = 0L; dirty = true;
        }
        if (returning()) {
            // Eight ticks after a toggle-mode insertion the effect is applied once: behavior 2
            // flips the toggle through the host, and behavior 3 starts a pulse. A non-matching
            // token still marks the step as done.
            if (!toggleApplied && now >= insertStarted + 8L) {
                toggleApplied = true;
                if ((behavior == 2
                    || behavior == 3) && matches()) {
                    if (behavior == 2) toggled = host.flipToggle(toggled);
                    else pulseUntil = now + host.returnPulseTicks();
                    sound(SoundEvents.UI_BUTTON_CLICK.value(), toggled ? 1.4F : 0.8F);
                }
                dirty = true;
            }
            // From 20 ticks after insertion, a return is attempted at most every 20 ticks. A token
            // inserted at tick 100 is tried at 120, 140, 160 and so on, until the owner is online,
            // alive and has room.
            if (installed() != null && now >= insertStarted + 20L
                && now >= nextReturnAttempt && returning()) {
                nextReturnAttempt = now + 20L;
                ServerPlayer player = host.returnPlayer(level, returnTo);
                if (player != null && player.isAlive() && hasRoom(player, token)) {
                    ItemStack returned = NativeCredentialItems.ownedCopy(token);
                    // The slot is cleared only when add succeeds and the copy is used up;
                    // otherwise the token stays in place for the next attempt.
                    if (player.getInventory().add(returned) && returned.isEmpty()) {
                        token = ItemStack.EMPTY; contentsRevision++; returnTo = null;
                        sync(player); sound(SoundEvents.IRON_TRAPDOOR_CLOSE, 1.6F); dirty = true;
                    }
                }
            }
        }
        if (dirty) publish(false);
        return dirty;
    }

    /**
     * Flushes a postponed publication first, then runs expiry and re-arms. While returning, it
     * waits for the next milestone: with an insertion at 100, the toggle not yet applied and now
     * at 103, it waits 5 ticks, and after 120 it waits 20. An active behavior 1 or 3 pulse is
     * checked again within 20 ticks.
     */
    public void scheduledTick() {
        ServerLevel level = installed(); if (level == null) return;
        long now = level.getGameTime();
        if (publicationPending) {
            publicationPending = false;
            publish(false);
        }
        expire(now);
        // Installation is checked again because expire calls into the host, after which the entity
        // may no longer be installed.
        if (installed() == null) return;
        if (returning()) schedule(now >= insertStarted + 20L
            ? 20
            : (int) Math.max(1L, (toggleApplied ? insertStarted + 20L
            : insertStarted + 8L) - now));
        else if ((behavior == 1 || behavior == 3)
            && pulseUntil > now) schedule((int) Math.min(20L,
            pulseUntil - now));
    }

    /**
     * Restarts the tick chain from the current state. With clampPulse, a pulse deadline is cut to
     * at most 20 ticks ahead, so deadline 900 at tick 500 becomes 520, while a zero deadline stays
     * zero.
     */
    public void resume(boolean clampPulse) {
        ServerLevel level = installed(); if (level == null) return;
        if (clampPulse) pulseUntil = Math.min(pulseUntil, level.getGameTime()
            + 20L);
        scheduledTick();
    }
}
