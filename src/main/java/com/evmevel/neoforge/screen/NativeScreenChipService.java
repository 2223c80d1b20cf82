/*
 * Holds the chip state for one screen block entity. On the server this is an embedded reader, on
 * the client a decoded projection, and in both cases the page being shown. Saved data loads in two
 * steps: prepare only reads the tag and builds a Prepared value without touching this service's
 * fields, so any exception it throws comes before install replaces anything. view produces a
 * cached snapshot (server) or the projection (client), display clamps the page against whatever
 * journal is actually shown, and navigate steps that page by one. The host callbacks let the
 * reader reset page and cache whenever its chip changes.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.credentials.NativeTokenReader;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.programmer.JournalText;
import com.evmevel.screen.ScreenChipMount;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

final class NativeScreenChipService {
    static final String VIEW = "NativeScreenChipView";
    static final String PAGE = "ChipDisplayPage";

    private final NativeScreenEntity owner;
    private NativeEmbeddedChipReader reader;
    /**
     * Page currently shown; it is only clamped against a journal inside view, display and
     * navigate, so it can briefly exceed the journal's range.
     */
    private int page;
    /**
     * Page restored from saved data, waiting for display to see a journal so it can be clamped
     * into range once and then zeroed.
     */
    private int pendingPage;
    private boolean displayInitialized;
    private JournalText displayedJournal;
    private NativeScreenChipView client;
    private NativeScreenChipView cached;
    private NativeTokenReader.Visual cachedVisual;
    private NativeTokenReader.Motion cachedMotion;
    /**
     * -1 never matches a computed page, which is always at least 0, so it forces the next view to
     * rebuild its snapshot.
     */
    private int cachedPage = -1;

    /**
     * Callbacks handed to every reader this service creates. changed sends the page back to 0,
     * clears the displayed journal so display re-clamps, drops the snapshot and notifies the
     * owner. This reader never schedules anything, and a call to schedule throws.
     */
    private final NativeTokenReader.Host host = new NativeTokenReader.Host() {
        @Override public BlockEntity owner() { return owner; }
        @Override public boolean usable(ServerPlayer player) { return NativeScreenChipService.this.usable(player); }
        @Override public void changed() {
            page = 0;
            pendingPage = 0;
            displayInitialized = false;
            displayedJournal = null;
            cached = null;
            owner.chipChanged();
        }
        @Override public void schedule(int ticks) { throw new IllegalStateException("Passive Screen reader cannot schedule return ownership"); }
    };

    NativeScreenChipService(NativeScreenEntity owner) { this.owner = owner; }

    record Prepared(NativeEmbeddedChipReader reader, int page, NativeScreenChipView client) {}

    /**
     * A Display Arm owner rejects any tag carrying reader or view data. The reader is parsed only
     * when its key holds a compound, and the view is decoded only on a client level, so a server
     * ignores VIEW. The page comes from the projection when there is one. Otherwise the stored
     * PAGE is clamped: 500 becomes 415 on a client and 256 on a server, -3 becomes 0, and a
     * missing key reads as 0.
     */
    Prepared prepare(CompoundTag tag, HolderLookup.Provider registries) {
        if (owner.displayArm() && (tag.contains("ScreenChipReader") || tag.contains(VIEW)))
            throw new IllegalArgumentException("Display Arm has no chip reader");
        NativeEmbeddedChipReader next = null;
        if (tag.contains("ScreenChipReader", Tag.TAG_COMPOUND)) {
            next = new NativeEmbeddedChipReader(host);
            next.read(tag.getCompound("ScreenChipReader"), registries);
        }
        NativeScreenChipView projected = null;
        if (owner.getLevel() != null && owner.getLevel().isClientSide && tag.contains(VIEW)) {
            if (!tag.contains(VIEW, Tag.TAG_COMPOUND)) throw new IllegalArgumentException("Screen chip projection envelope");
            projected = NativeScreenChipView.read(tag.getCompound(VIEW));
        }
        boolean clientLevel = owner.getLevel() != null && owner.getLevel().isClientSide;
        int restored = projected != null ? projected.page
                : Math.max(0, Math.min(clientLevel ? 415 : 256, tag.getInt(PAGE)));
        return new Prepared(next, restored, projected);
    }

    /**
     * Also clears the external display memo and all cached snapshots so the next view and display
     * rebuild from the new reader. pendingPage copies the restored page so display can apply it
     * once a journal is known.
     */
    void install(Prepared prepared) {
        externalSource = null;
        externalDisplay = null;
        reader = prepared.reader;
        page = prepared.page;
        pendingPage = page;
        displayInitialized = false;
        displayedJournal = null;
        client = prepared.client;
        cached = null;
        cachedVisual = null;
        cachedMotion = null;
        cachedPage = -1;
    }

    void clear() {
        externalSource = null;
        externalDisplay = null;
        reader = null;
        client = null;
        cached = null;
        cachedVisual = null;
        cachedMotion = null;
        page = 0;
        pendingPage = 0;
        displayInitialized = false;
        displayedJournal = null;
        cachedPage = -1;
    }

    /**
     * A slot shows chip content only when the family supports that slot, its surface setting is -4
     * or -5, and that slot's controls are disabled.
     */
    boolean selected(int slot) {
        int choice = slot == 0 ? owner.screenSettings().primarySurface()
                : owner.screenSettings().secondarySurface();
        return owner.family().supportsSlot(slot)
                && (choice == -4
                || choice == -5)
                && !owner.controls(slot).enabled();
    }

    boolean selected() { return selected(0) || selected(1); }

    ItemStack navigationChip() { return reader == null ? ItemStack.EMPTY : reader.tokenCopy(); }

    int page() { return page; }

    /**
     * Returns null when the owner is inert or no slot is selected. A client returns its
     * projection, or the shared empty view before one arrives.
     */
    NativeScreenChipView view() {
        if (owner.inert() || !selected()) return null;
        if (owner.getLevel() != null && owner.getLevel().isClientSide) {
            return client == null ? NativeScreenChipView.empty() : client;
        }
        if (!ScreenChipMount.integrated(owner.family()) || reader == null)
            return NativeScreenChipView.empty();
        long now = owner.getLevel() == null ? 0L : owner.getLevel().getGameTime();
        NativeTokenReader.Visual visual = reader.visual(now);
        NativeTokenReader.Motion motion = reader.motion(now);
        // Clamps the page to the journal's last index: a 3-page journal with page 7 gives 2, and
        // no journal gives 0.
        int actual = reader.journal() == null ? 0
                : Math.max(0, Math.min(reader.journal().pages.size() - 1, page));
        // The snapshot is rebuilt only when the clamped page differs or the reader's visual or
        // motion compares unequal. Otherwise the same instance is returned.
        if (cached == null || cachedPage != actual || !visual.equals(cachedVisual)
                || !motion.equals(cachedMotion)) {
            cached = NativeScreenChipView.of(reader, now, actual);
            cachedVisual = visual;
            cachedMotion = motion;
            cachedPage = actual;
        }
        return cached;
    }

    /**
     * Memo for display: the last source and the view derived from it. Both are compared by
     * identity, not equality.
     */
    private NativeScreenChipView externalSource;
    private NativeScreenChipView externalDisplay;

    NativeScreenChipView display(NativeScreenChipView source) {
        if (source == null) source = NativeScreenChipView.empty();
        // Runs on the first call after install or a chip change, or when the journal object
        // differs by identity. It applies pendingPage to this journal once, so a restored page of
        // 5 on a 3-page journal shows page 2, and pendingPage then drops to 0.
        if (!displayInitialized || displayedJournal != source.journal) {
            displayInitialized = true;
            displayedJournal = source.journal;
            page = source.journal == null ? 0
                    : Math.max(0, Math.min(source.journal.pages.size() - 1, pendingPage));
            pendingPage = 0;
            cached = null;
        }
        int actual = source.journal == null ? 0
                : Math.max(0, Math.min(source.journal.pages.size() - 1, page));
        // A new derived view is made only for a different source or page. withPage returns the
        // source itself when the page already matches.
        if (source != externalSource || externalDisplay == null
                || externalDisplay.page != actual) {
            externalSource = source;
            externalDisplay = source.withPage(actual);
        }
        return externalDisplay;
    }

    /**
     * A public projection strips the reader and writes the view, and only for integrated families.
     * A private save writes the reader while it holds a chip. Once the reader is empty, it removes
     * a stale reader tag that still lists an InsertedToken. With no reader, the private branch
     * leaves the reader tag as it is.
     */
    void write(CompoundTag tag, boolean publicProjection, HolderLookup.Provider registries) {
        tag.remove(VIEW);
        if (publicProjection) {
            tag.remove("ScreenChipReader");
            NativeScreenChipView view = view();
            if (view != null && ScreenChipMount.integrated(owner.family()))
                tag.put(VIEW, view.write());
        } else if (reader != null) {
            if (reader.occupied()) tag.put("ScreenChipReader", reader.write(registries));
            else if (tag.getCompound("ScreenChipReader").contains("InsertedToken"))
                tag.remove("ScreenChipReader");
        }
        // PAGE is kept only while either surface setting is -4. Otherwise any earlier value is
        // removed.
        if (owner.screenSettings().primarySurface() != -4
                && owner.screenSettings().secondarySurface() != -4) {
            tag.remove(PAGE);
        } else {
            tag.putInt(PAGE, page);
        }
    }

    /**
     * Requires the server thread of a ServerLevel with open redstone channels, the player in that
     * level, a loaded chunk, this exact entity still at its position and not removed or inert, and
     * no transfer hold reserving the position.
     */
    private boolean installed(ServerPlayer player) {
        if (!(owner.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) return false;
        BlockPos pos = owner.getBlockPos();
        return NativeRedstoneChannels.open(level) && !owner.inert() && !owner.isRemoved()
                && player.serverLevel() == level && level.hasChunkAt(pos)
                && level.getBlockEntity(pos) == owner
                && !NativeTransferHolds.reserved(level, pos);
    }

    private boolean usable(ServerPlayer player) {
        return installed(player)
                && NativeConfigurationAccess.canEditDialog(player, owner);
    }

    /**
     * The reader is created lazily from an empty tag on first use, so a screen with no saved
     * reader can still accept a chip.
     */
    boolean interact(ServerPlayer player, InteractionHand hand) {
        if (!usable(player) || !ScreenChipMount.integrated(owner.family())) return false;
        if (reader == null) {
            reader = new NativeEmbeddedChipReader(host);
            reader.read(new CompoundTag(), owner.getLevel().registryAccess());
        }
        return reader.interact(player, hand);
    }

    /**
     * The owner must be installed, but edit permission is checked against authorizedClicked. That
     * entity must share the owner's level and be loaded, live and present at its own position.
     * Only steps of -1 or +1 on contents that have a journal are accepted.
     */
    boolean navigate(ServerPlayer player, NativeScreenEntity authorizedClicked,
            NativeScreenChipView contents, int delta) {
        if (!installed(player) || authorizedClicked == null
                || authorizedClicked.getLevel() != owner.getLevel()
                || authorizedClicked.inert() || authorizedClicked.isRemoved()
                || !owner.getLevel().hasChunkAt(authorizedClicked.getBlockPos())
                || owner.getLevel().getBlockEntity(authorizedClicked.getBlockPos())
                != authorizedClicked
                || !NativeConfigurationAccess.canEditDialog(player, authorizedClicked)
                || contents == null || contents.journal == null
                || (delta != -1 && delta != 1)) return false;
        // Calling display first applies any pending page and resets the page when these contents
        // carry a different journal, before the step is taken.
        display(contents);
        int current = Math.max(0, Math.min(contents.journal.pages.size() - 1, page));
        // The step is clamped at both ends: on a 4-page journal, page 3 with +1 stays 3, and page
        // 0 with -1 stays 0.
        page = Math.max(0, Math.min(contents.journal.pages.size() - 1, current + delta));
        cached = null;
        owner.chipChanged();
        return true;
    }
}
