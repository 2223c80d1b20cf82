/*
 * Manages a door's two token readers, front at index 0 and rear at index 1, for saving, recovery,
 * interaction and display. Each side is either a live NativeTokenReader or an opaque raw tag. The
 * raw tag is kept whenever the saved data is not a compound or the reader reports opaque
 * occupancy. Opaque sides are saved unchanged, skip ticks and drops, and always display as
 * occupied. The acting flag stops interact, scheduledTick and resume from nesting. Every reader
 * callback goes to one Host, so both sides share the host's security toggle.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.credentials.CredentialCatalog;
import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Door-facing wrapper over the front and rear token readers. */
public final class NativeDoorCredentialService {
    public interface Host {
        BlockEntity owner();
        boolean usable(ServerPlayer player);
        void changed();
        void schedule(int delay);
        boolean securityToggled();
        void flipSecurityToggle();
    }

    public record Side(NativeTokenReader.Visual visual, NativeTokenReader.Motion motion) {}
    /**
     * Any side value other than 1 selects the front.
     */
    public record Projection(Side front, Side rear) { public Side side(int side) { return side == 1 ? rear : front; } }

    private static final Side EMPTY_SIDE = new Side(new NativeTokenReader.Visual(false, 0, 0, false, 0, false),
            new NativeTokenReader.Motion(0, 20, false, 0));
    public static final Projection EMPTY = new Projection(EMPTY_SIDE, EMPTY_SIDE);
    public static final String RECOVERY_KEY = "DoorCredentialRecovery";
    private static final String[] KEYS = {"DoorKeyReader", "DoorRearKeyReader"};

    private final Host host;
    private final NativeTokenReader[] readers = new NativeTokenReader[2];
    /**
     * Raw saved tags for sides held opaque; a non-null entry makes that side bypass its live
     * reader for interaction, ticking, saving and drops.
     */
    private final Tag[] opaqueReaders = new Tag[2];
    /**
     * Set while an action runs; interact returns false and scheduledTick and resume do nothing
     * while it is set.
     */
    private boolean acting;

    public NativeDoorCredentialService(Host host) {
        this.host = Objects.requireNonNull(host);
        for (int side = 0; side < 2; side++) readers[side] = new NativeTokenReader(new NativeTokenReader.Host() {
            @Override public BlockEntity owner() { return host.owner(); }
            @Override public boolean usable(ServerPlayer player) { return host.usable(player); }
            @Override public void changed() { host.changed(); }
            @Override public void schedule(int delay) { host.schedule(delay); }
            // Both readers use a fixed 100-tick return pulse and ignore their own latched toggle,
            // reading and flipping the host's single security toggle. flipToggle hands back the
            // latched value unchanged.
            @Override public int returnPulseTicks() { return 100; }
            @Override public boolean toggleState(boolean latched) { return host.securityToggled(); }
            @Override public boolean flipToggle(boolean latched) { host.flipSecurityToggle(); return latched; }
        }, false);
    }

    private static int index(int side) {
        if (side < 0 || side > 1) throw new IllegalArgumentException("Door reader side");
        return side;
    }

    public void read(CompoundTag tag, HolderLookup.Provider registries, int mask, int fallback) {
        for (int side = 0; side < 2; side++) {
            String key = KEYS[side];
            // A present key that is not a compound is kept as opaque; an absent key or a compound
            // clears the side first.
            opaqueReaders[side] = tag.contains(key) && !tag.contains(key, Tag.TAG_COMPOUND) ? tag.get(key).copy() : null;
            // getCompound yields an empty compound for an absent or non-compound key, so the live
            // reader is always read from some compound.
            readers[side].read(tag.getCompound(key), registries);
            // A reader reporting opaque occupancy overrides the above and keeps the whole
            // compound.
            if (readers[side].opaqueOccupied()) opaqueReaders[side] = tag.getCompound(key).copy();
            // A saved compound keeps the reader's own allowed set; a side with no compound falls
            // back to the single-company set built from fallback.
            int access = tag.contains(key, Tag.TAG_COMPOUND) ? readers[side].effectiveAllowed()
                    : CredentialCatalog.singleCompany(fallback);
            readers[side].configureLocal(false, access, NativeDoorSettings.securityBehavior(mask));
        }
    }
    public void write(CompoundTag tag, HolderLookup.Provider registries) {
        for (int side = 0; side < 2; side++)
            tag.put(KEYS[side], opaqueReaders[side] != null ? opaqueReaders[side].copy() : readers[side].write(registries));
    }

    public CompoundTag rawRecovery(HolderLookup.Provider registries) { CompoundTag tag = new CompoundTag(); write(tag, registries); return tag; }

    public void writeOpaqueRecovery(CompoundTag out) {
        for (int side = 0; side < 2; side++) if (opaqueReaders[side] != null) out.put(KEYS[side], opaqueReaders[side].copy());
    }

    /**
     * Accepts only the two reader keys. A compound entry must carry InsertedToken, and if that is
     * a compound it must decode to an empty stack. Non-compound entries and an empty tag pass.
     */
    public static boolean validOpaqueRecovery(CompoundTag recovery, HolderLookup.Provider registries) {
        for (String key : recovery.getAllKeys()) if (!key.equals(KEYS[0]) && !key.equals(KEYS[1])) return false;
        for (String key : KEYS) {
            if (!recovery.contains(key)) continue;
            Tag raw = recovery.get(key);
            if (raw instanceof CompoundTag reader) {
                if (!reader.contains("InsertedToken")) return false;
                if (reader.contains("InsertedToken", Tag.TAG_COMPOUND)
                        && !NativeCredentialItems.readStack(reader.getCompound("InsertedToken"), registries).isEmpty()) return false;
            }
        }
        return true;
    }

    public boolean restoreOpaqueRecovery(CompoundTag recovery, HolderLookup.Provider registries, int mask, int fallback) {
        if (!validOpaqueRecovery(recovery, registries)) return false;
        // Every side is checked before any is changed, so a recovery that would land on an opaque
        // or occupied side changes nothing and returns false.
        for (int side = 0; side < 2; side++) if (recovery.contains(KEYS[side]) && (opaqueReaders[side] != null || readers[side].occupied())) return false;
        for (int side = 0; side < 2; side++) if (recovery.contains(KEYS[side])) {
            Tag raw = recovery.get(KEYS[side]);
            opaqueReaders[side] = raw.copy();
            // A non-compound raw value stays as the opaque tag while the live reader reads an
            // empty compound.
            readers[side].read(raw instanceof CompoundTag reader ? reader : new CompoundTag(), registries);
            // Access here is fallback itself, not the single-company set that read builds from it.
            readers[side].configureLocal(false, fallback, NativeDoorSettings.securityBehavior(mask));
        }
        return true;
    }
    public void configureLocal(int mask, int access) { for (var reader : readers) reader.configureLocal(false, access, NativeDoorSettings.securityBehavior(mask)); }
    public int effectiveAllowed(int side) { return readers[index(side)].effectiveAllowed(); }

    public boolean interact(int side, ServerPlayer player, InteractionHand hand) {
        int index = index(side);
        // Returns false instead of nesting when an action is in progress; finally clears the flag
        // even if the reader throws.
        if (acting) return false; acting = true;
        // An opaque side only reports whether the player could use the door and leaves the stored
        // tag alone.
        try { return opaqueReaders[index] != null ? usable(player) : readers[index].interact(player, hand, true); } finally { acting = false; }
    }
    private boolean usable(ServerPlayer player) {
        var owner = host.owner();
        if (!(owner.getLevel() instanceof ServerLevel level)) return false;
        // Off the server thread this throws rather than returning false. Otherwise it needs open
        // redstone channels, a loaded chunk, this exact entity still at its position and the
        // player in the same level.
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Door credential action requires owning server thread");
        return NativeRedstoneChannels.open(level) && !owner.isRemoved() && level.hasChunkAt(owner.getBlockPos())
                && level.getBlockEntity(owner.getBlockPos()) == owner && player.serverLevel() == level && host.usable(player);
    }
    /**
     * Only the front reader is consulted.
     */
    public boolean holdingCredential(ServerPlayer player, InteractionHand hand) { return readers[0].holdingCredential(player, hand, true); }
    /**
     * Mode 1 or above counts the front, and mode 2 also the rear. Opaque sides never count, and
     * any positive output level opens.
     */
    public boolean readerOpen(int mode, long now) { return (mode > 0 && opaqueReaders[0] == null && readers[0].outputLevel(now) > 0)
            || (mode == 2 && opaqueReaders[1] == null && readers[1].outputLevel(now) > 0); }
    public boolean opaqueOccupied(int side) { int index = index(side); return opaqueReaders[index] != null || readers[index].opaqueOccupied(); }
    public ItemStack takeForDrop(int side) {
        // Restores the previous acting value instead of clearing it, so a call during an
        // interaction leaves that interaction's guard in place. An opaque side yields an empty
        // stack and keeps its tag.
        int index = index(side); boolean previous = acting; acting = true;
        try { return opaqueReaders[index] != null ? ItemStack.EMPTY : readers[index].takeForDrop(); }
        finally { acting = previous; }
    }

    public void scheduledTick() { if (acting) return; acting = true; try { for (int side = 0; side < 2; side++) if (opaqueReaders[side] == null) readers[side].scheduledTick(); } finally { acting = false; } }
    public void resume() { if (acting) return; acting = true; try { for (int side = 0; side < 2; side++) if (opaqueReaders[side] == null) readers[side].resume(false); } finally { acting = false; } }

    private Side side(int index, long now) {
        NativeTokenReader.Visual visual = readers[index].visual(now);
        // An opaque side keeps its chip and logo but shows company 0, no icon, output 0 and
        // occupied.
        if (opaqueReaders[index] != null) visual = new NativeTokenReader.Visual(visual.chip(), 0, visual.logo(), false, 0, true);
        return new Side(visual, readers[index].motion(now));
    }

    public Projection projection(long now) { return new Projection(side(0, now), side(1, now)); }

    public void writeProjection(CompoundTag out, long now) { writeProjection(out, projection(now)); }
    public static void writeProjection(CompoundTag out, Projection projection) {
        for (int i = 0; i < 2; i++) {
            Side side = projection.side(i);
            NativeTokenReader.Visual v = side.visual();
            NativeTokenReader.Motion m = side.motion();
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("Chip", v.chip());
            tag.putInt("Company", v.company());
            tag.putInt("Logo", v.logo());
            tag.putBoolean("Icon", v.icon());
            tag.putInt("Output", v.output());
            tag.putBoolean("Occupied", v.occupied());
            tag.putLong("Sequence", m.sequence());
            tag.putInt("Age", m.age());
            tag.putBoolean("Returning", m.returning());
            tag.putInt("Rejected", m.rejectedFor());
            tag.putLong("RejectionDeadline", m.rejectionDeadline());
            out.put("DoorReaderVisual" + i, tag);
        }
    }
    public static Projection readProjection(CompoundTag tag) {
        // EMPTY is returned only when both keys are absent; a single missing key reads as an empty
        // compound, so its fields come out zero or false.
        if (!tag.contains("DoorReaderVisual0") && !tag.contains("DoorReaderVisual1")) return EMPTY;
        return new Projection(readSide(tag.getCompound("DoorReaderVisual0")), readSide(tag.getCompound("DoorReaderVisual1")));
    }
    private static Side readSide(CompoundTag tag) {
        // Values are clamped: company 0–6, logo −1–6, output 0–15, age 0–20, rejection 0–12, so a
        // saved Output of 20 reads as 15. Sequence and rejection deadline pass through unclamped.
        return new Side(new NativeTokenReader.Visual(tag.getBoolean("Chip"), Math.max(0, Math.min(6, tag.getInt("Company"))),
                Math.max(-1, Math.min(6, tag.getInt("Logo"))), tag.getBoolean("Icon"), Math.max(0, Math.min(15, tag.getInt("Output"))),
                tag.getBoolean("Occupied")),
                new NativeTokenReader.Motion(tag.getLong("Sequence"), Math.max(0, Math.min(20, tag.getInt("Age"))),
                        tag.getBoolean("Returning"), Math.max(0, Math.min(12, tag.getInt("Rejected"))),
                        tag.getLong("RejectionDeadline")));
    }
}
