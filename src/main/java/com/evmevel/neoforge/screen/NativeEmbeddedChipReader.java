/*
 * Wraps a NativeTokenReader as a chip slot inside a block entity, forwarding owner, usability and
 * scheduling to the given host and rebuilding a NativeChipDisplay from the token whenever the
 * reader reports a change. interact checks the thread, level, block entity and player before it
 * either refreshes an empty slot or hands the held item on to the reader. read checks and rewrites
 * saved NBT so the chip-slot settings are forced, then loads it. write, occupied and the visual
 * and motion accessors delegate straight to the reader. The getters that read the display give
 * null or false until a display has been prepared.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.credentials.NativeTokenReader;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.programmer.JournalText;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NativeEmbeddedChipReader {
    /**
     * These are the only NBT keys that read accepts; any other key in the stored data makes read
     * throw.
     */
    private static final Set<String> KEYS = Set.of(
        "AnyToken", "AllowedTokens", "ChipSlot", "TokenLogo", "TokenBehavior", "TokenPulseUntil",
        "TokenInsertStarted", "TokenRejectedUntil", "TokenInsertionSequence", "TokenToggleApplied",
        "TokenToggled", "TokenReturnToMost", "TokenReturnToLeast", "TokenReturnTo", "InsertedToken"
    );
    private final NativeTokenReader reader;
    private final NativeTokenReader.Host host;
    /**
     * Journal and name view of the current token; it stays null until read, interact or a reader
     * change prepares it, so the getters below guard against null.
     */
    private NativeChipDisplay display;

    public NativeEmbeddedChipReader(NativeTokenReader.Host host) {
        this.host = Objects.requireNonNull(host);
        // On each change the wrapping host rebuilds the display from the reader's current token
        // before notifying the outer host, so listeners already see the new display; chip(saved)
        // always answers true.
        reader = new NativeTokenReader(new NativeTokenReader.Host() {
            @Override public BlockEntity owner() { return host.owner(); }
            @Override public boolean usable(ServerPlayer player) { return host.usable(player); }
            @Override public void changed() { prepareJournal(reader.tokenCopy()); host.changed(); }
            @Override public void schedule(int ticks) { host.schedule(ticks); }
            @Override public boolean chip(boolean saved) { return true; }
        }, true);
    }

    private void prepareJournal(ItemStack token) {
        display = NativeChipDisplay.prepare(token);
    }

    public boolean interact(ServerPlayer player, InteractionHand hand) {
        BlockEntity owner = host.owner();
        // Only a server-side level proceeds; an owner in a client level gives false.
        if (!(owner.getLevel() instanceof ServerLevel level)) return false;
        // A call from any other thread throws instead of returning false.
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("Embedded chip action requires owning server thread");
        // Refuses when redstone channels are closed for the level, when the owner is removed,
        // unloaded or no longer the block entity at its position, when the player is in another
        // level, or when the host denies the player.
        if (!NativeRedstoneChannels.open(level)
            || owner.isRemoved() || !level.hasChunkAt(owner.getBlockPos())
            || level.getBlockEntity(owner.getBlockPos()) != owner
            || player.serverLevel() != level || !host.usable(player)) return false;

        ItemStack held = player.getItemInHand(hand);
        // Empty hand on an empty slot: nothing is inserted, but the display is reset to the empty
        // token and the host and the player's inventory are told to resync, and the call counts as
        // handled.
        if (held.isEmpty() && !reader.occupied()) {
            prepareJournal(ItemStack.EMPTY);
            host.changed();
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            return true;
        }
        if (!held.isEmpty()) {
            // An occupied slot or an item the reader does not accept is refused here, before
            // writeStack runs.
            if (reader.occupied() || !reader.accepts(held)) return false;
            // Passes a one-item owned copy of the held stack to writeStack with the level's
            // registries, before the reader's own interaction runs.
            NativeCredentialItems.writeStack(NativeCredentialItems.ownedCopy(held).copyWithCount(1), level.registryAccess());
        }
        return reader.interact(player, hand, false);
    }

    /**
     * Host for detached storage: no player may use it, and asking for its owner, publishing a
     * change or scheduling throws, so a reader built by storage can only load, hold and write
     * data.
     */
    private static final NativeTokenReader.Host STORAGE = new NativeTokenReader.Host() {
        @Override public BlockEntity owner() { throw new IllegalStateException("Detached chip storage has no gameplay owner"); }
        @Override public boolean usable(ServerPlayer player) { return false; }
        @Override public void changed() { throw new IllegalStateException("Detached chip storage cannot publish gameplay"); }
        @Override public void schedule(int ticks) { throw new IllegalStateException("Detached chip storage cannot schedule gameplay"); }
    };

    /**
     * Loads raw into a reader backed by STORAGE; an unsupported key or an unresolved token makes
     * this throw.
     */
    public static NativeEmbeddedChipReader storage(CompoundTag raw, HolderLookup.Provider registries) {
        NativeEmbeddedChipReader result = new NativeEmbeddedChipReader(STORAGE);
        result.read(raw, registries);
        return result;
    }

    public void read(CompoundTag raw, HolderLookup.Provider registries) {
        for (String key : raw.getAllKeys())
            if (!KEYS.contains(key)) throw new IllegalArgumentException("Unsupported embedded chip reader field: " + key);
        // A compound InsertedToken is resolved through readStack; a missing or non-compound entry
        // gives the empty token.
        ItemStack token = raw.contains("InsertedToken", Tag.TAG_COMPOUND)
            ? NativeCredentialItems.readStack(raw.getCompound("InsertedToken"), registries)
            : ItemStack.EMPTY;
        // An InsertedToken entry that is present but yields no stack, including one of the wrong
        // tag type, is rejected instead of leaving the slot empty.
        if (raw.contains("InsertedToken") && token.isEmpty())
            throw new IllegalArgumentException("Unresolved embedded chip ownership");
        // A loaded token is written back as a one-item copy, as interact does.
        if (!token.isEmpty())
            NativeCredentialItems.writeStack(token.copyWithCount(1), registries);
        // The display is prepared first but assigned only after reader.read returns, so a read
        // that throws leaves the previous display in place.
        NativeChipDisplay nextDisplay = NativeChipDisplay.prepare(token);
        // Works on a copy so raw is not modified; chip slot, any token, the allowed set 127 and
        // behavior 0 are forced and the return-to entries are dropped, whatever the stored data
        // held.
        CompoundTag tag = raw.copy();
        tag.putBoolean("ChipSlot", true);
        tag.putBoolean("AnyToken", true);
        tag.putInt("AllowedTokens", 127);
        tag.putInt("TokenBehavior", 0);
        tag.remove("TokenReturnToMost");
        tag.remove("TokenReturnToLeast");
        tag.remove("TokenReturnTo");
        reader.read(tag, registries);
        display = nextDisplay;
    }

    public CompoundTag write(HolderLookup.Provider registries) {
        return reader.write(registries);
    }

    public boolean occupied() {
        return reader.occupied();
    }

    public ItemStack tokenCopy() {
        return reader.tokenCopy();
    }

    public NativeTokenReader.Visual visual(long now) {
        return reader.visual(now);
    }

    public NativeTokenReader.Motion motion(long now) {
        return reader.motion(now);
    }

    public boolean master() {
        return display != null && display.master;
    }

    public String displayName() {
        return display == null ? null : display.customName;
    }

    public NativeChipDisplay display() {
        return display;
    }

    public JournalText journal() {
        return display == null ? null : display.journal;
    }

    public CompoundTag journalData() {
        return display == null ? null : display.text();
    }
}
