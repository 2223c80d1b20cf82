/*
 * Tracks door columns on the client and keeps their terrain snapshots and the render sections
 * those snapshots occupy in step. Tile changes are queued through the observer registered in the
 * static block. Each client tick drains that queue into root columns, republishes snapshots for
 * columns whose terrain changed, and binds every reserved section to an upload publication. It
 * then finishes columns whose sections have all acknowledged and submits up to 8 dirty sections
 * for rebuild. All state belongs to one level and one bake generation, and a change of either
 * clears or forces republication.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.NativeSegmentedRenderer;
import com.evmevel.neoforge.NativeSegmentedTerrainModel;
import com.evmevel.neoforge.mixin.SegmentedLevelRendererAccessor;
import com.evmevel.neoforge.mixin.SegmentedViewAreaInvoker;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorEntity;
import com.evmevel.neoforge.segmented.NativeSegmentedTerrainSnapshot;
import com.evmevel.neoforge.segmented.NativeSegmentedVisual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Tracks segmented door columns on the client, publishes their terrain
 * snapshots and rebuilds the render sections they occupy.
 */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeSegmentedChunks {

    /**
     * Counter snapshot; pendingColumns is the size of the whole active map, not only columns with
     * a publication in flight.
     */
    public record Stats(
            long requests,
            long publications,
            long submissions,
            long completions,
            long memberSamples,
            int pendingColumns,
            int knownColumns,
            int sections
    ) {}

    /**
     * Identity set of changed tiles, always touched while holding its own lock; changed() fills it
     * and tick() drains it.
     */
    private static final Set<NativeSegmentedDoorEntity> QUEUED =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Weak-keyed set of root tiles seen so far, so entries vanish once a tile is collected;
     * reloadIfChanged walks it to force every root to republish.
     */
    private static final Set<NativeSegmentedDoorEntity> KNOWN =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Columns still needing work, keyed by root tile identity.
     */
    private static final Map<NativeSegmentedDoorEntity, Column> ACTIVE = new IdentityHashMap<>();
    /**
     * Sections keyed by 16-aligned origin; insertion order decides which sections get the 8
     * rebuild slots per tick first.
     */
    private static final Map<BlockPos, Section> SECTIONS = new LinkedHashMap<>();

    private static ClientLevel world;
    /**
     * Increments once per begin() and stamps both the snapshots and the sections it reserves.
     */
    private static long revision;
    /**
     * Last activeGeneration seen; a generation of 0 means terrain publishing is disabled.
     */
    private static long bakeGeneration;

    /**
     * Diagnostic counters; they only grow and clear() leaves them alone.
     */
    private static long requests;
    private static long publications;
    private static long submissions;
    private static long completions;
    private static long samples;

    static {
        // Observe client-side tile changes.
        NativeSegmentedDoorEntity.clientObserver(NativeSegmentedChunks::changed);
    }

    private NativeSegmentedChunks() {}

    public static Stats stats() {
        return new Stats(requests, publications, submissions, completions, samples, ACTIVE.size(),
                KNOWN.size(), SECTIONS.size());
    }

    /**
     * Gate contexts hear about the tile before it is queued; duplicate calls collapse in the
     * identity set but still count as requests.
     */
    public static void changed(NativeSegmentedDoorEntity tile) {
        NativeSegmentedGateContexts.changed(tile);
        synchronized (QUEUED) {
            QUEUED.add(tile);
            requests++;
        }
    }

    /**
     * complete() refuses to finish while any change is still waiting for the next tick.
     */
    private static boolean queued() {
        synchronized (QUEUED) {
            return !QUEUED.isEmpty();
        }
    }

    /**
     * getChunkNow only returns chunks already loaded, and pos >> 4 gives chunk coordinates (x = -1
     * gives chunk -1). A tile counts only if it is live and belongs to the tracked level.
     */
    private static NativeSegmentedDoorEntity loaded(BlockPos pos) {
        if (world == null) return null;
        LevelChunk chunk = world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        BlockEntity raw = chunk == null ? null : chunk.getBlockEntities().get(pos);
        return raw instanceof NativeSegmentedDoorEntity tile && !tile.isRemoved()
                && tile.getLevel() == world ? tile : null;
    }

    /**
     * Work state for one door column: root is its top tile, dirty forces the members to be sampled
     * again, force makes process() republish even if nothing changed, and pending is the
     * publication in flight.
     */
    private static final class Column {
        final NativeSegmentedDoorEntity root;
        /**
         * Ordered top-down: index row holds the tile at root.below(row).
         */
        List<NativeSegmentedDoorEntity> members;
        boolean dirty = true;
        boolean force;
        Pending pending;

        Column(NativeSegmentedDoorEntity root) {
            this.root = root;
        }
    }

    /**
     * Body and gate flags of a begun publication, plus the sections it holds one reference on
     * each.
     */
    private static final class Pending {
        final boolean body;
        final boolean gate;
        final List<Section> sections;

        Pending(boolean body, boolean gate, List<Section> sections) {
            this.body = body;
            this.gate = gate;
            this.sections = sections;
        }
    }

    /** The latest requested revision within one 16-aligned render section. */
    private static final class Section {
        final BlockPos origin;
        /** Number of pending publications that reference this section. */
        int refs;
        /**
         * Revision of the newest begin() touching this section; bind() republishes when its
         * publication carries an older generation.
         */
        long revision;
        SectionRenderDispatcher.RenderSection section;
        NativeSegmentedSectionUploads.Publication publication;
        /**
         * Compiled state captured at publish time, passed to acknowledged() to tell whether a
         * newer compile has replaced it.
         */
        Object before;

        Section(BlockPos origin) {
            this.origin = origin;
        }

        /**
         * Resolves the live render section at this origin. If it is gone or now sits at another
         * origin, the publication is dropped. Otherwise a new publication is made when the section
         * object or revision changed, and setDirty marks it dirty so tick() submits a rebuild.
         */
        void bind() {
            SegmentedLevelRendererAccessor renderer =
                    (SegmentedLevelRendererAccessor) Minecraft.getInstance().levelRenderer;
            ViewArea view = renderer.evmevel$segmentedViewArea();
            if (view == null) return;

            SectionRenderDispatcher.RenderSection current =
                    ((SegmentedViewAreaInvoker) view).evmevel$segmentedSection(origin);
            if (current == null || !current.getOrigin().equals(origin)) {
                releasePublication();
                section = null;
                before = null;
                return;
            }
            if (current != section || publication == null
                    || publication.generation() != revision) {
                releasePublication();
                section = current;
                before = current.getCompiled();
                publication = NativeSegmentedSectionUploads.publish(
                        (NativeSegmentedSectionUploads.Section) current, revision);
                current.setDirty(false);
            }
        }

        /**
         * False until bind() has both a section and a publication.
         */
        boolean acknowledged() {
            return section != null && publication != null
                    && NativeSegmentedSectionUploads.acknowledged(
                    (NativeSegmentedSectionUploads.Section) section, publication, before);
        }

        /**
         * The publication is forgotten even when no section is bound.
         */
        void releasePublication() {
            if (section != null && publication != null) {
                NativeSegmentedSectionUploads.remove((NativeSegmentedSectionUploads.Section) section, publication);
            }
            publication = null;
        }
    }

    /**
     * Reference count per section: two columns sharing one section give refs 2, so the first
     * release keeps it and the second removes it and its upload.
     */
    private static void release(Pending pending) {
        if (pending == null) return;
        for (Section section : pending.sections) {
            if (--section.refs == 0) {
                section.releasePublication();
                SECTIONS.remove(section.origin);
            }
        }
    }

    /**
     * Compares field by field with == and leaves out the revision, so a candidate built with
     * revision 0 can match a published snapshot.
     */
    private static boolean same(NativeSegmentedTerrainSnapshot a, NativeSegmentedTerrainSnapshot b) {
        return a.facing() == b.facing() && a.texture() == b.texture()
                && a.header() == b.header() && a.body() == b.body() && a.top() == b.top()
                && a.bottom() == b.bottom() && a.column() == b.column() && a.row() == b.row();
    }

    /**
     * Returns the cached list unless the column is dirty. Otherwise it walks down from the root,
     * requiring every row to be loaded, to have topOffset equal to the row, and to match the
     * visual's height and facing. A height-3 root at y=64 samples 64, 63 and 62. On failure the
     * cache and dirty flag stay as they were, so the next tick retries.
     */
    private static boolean members(Column column, NativeSegmentedVisual visual) {
        if (!column.dirty && column.members != null) return true;
        ArrayList<NativeSegmentedDoorEntity> next = new ArrayList<>(visual.height());
        for (int row = 0; row < visual.height(); row++) {
            samples++;
            NativeSegmentedDoorEntity tile = loaded(column.root.getBlockPos().below(row));
            if (tile == null || tile.topOffset() != row || tile.height() != visual.height()
                    || tile.facing() != visual.facing()
                    // Non-inert members also need a ready published visual.
                    || !tile.inert() && (tile.publication() == null
                    || !tile.publication().visual().ready())) {
                return false;
            }
            next.add(tile);
        }
        // Members are replaced only after every row passed.
        column.members = List.copyOf(next);
        column.dirty = false;
        return true;
    }

    /** Publishes new terrain snapshots for the column's members and reserves their sections. */
    private static void begin(Column column, NativeSegmentedVisual visual, boolean body,
                              boolean changedBody) {
        // Suppression is carried over only when nothing forced or flipped the body and the body is
        // still drawn as terrain.
        boolean keepSuppressed = !column.force && !changedBody && body
                && column.root.clientTerrain().suppressed();
        // An earlier pending gate is inherited so replacing an unfinished publication does not
        // lose it.
        boolean gate = column.root.clientTerrain().awaitingChunk()
                || column.force && body || changedBody || column.pending != null && column.pending.gate;
        // The old reservation is released first; a section that drops to zero here is removed and
        // recreated fresh by computeIfAbsent below.
        release(column.pending);
        long next = ++revision;
        LinkedHashSet<BlockPos> affected = new LinkedHashSet<>();
        // Read before the loop, because row 0 is the root and its projection is overwritten inside
        // it.
        boolean oldHeader = column.root.clientTerrain().headerTerrain()
                || column.root.clientTerrain().terrain().header();
        for (int row = 0; row < column.members.size(); row++) {
            NativeSegmentedDoorEntity tile = column.members.get(row);
            NativeSegmentedTerrainSnapshot snapshot = NativeSegmentedTerrainSnapshot.cell(visual,
                    row, tile.effectiveTexture(), body, next);
            // Only the root row carries the gate, suppression and header flags.
            tile.clientTerrain(new NativeSegmentedTerrainSnapshot.ClientProjection(snapshot,
                    row == 0 && gate, row == 0 && keepSuppressed, row == 0 && oldHeader, next));
            publications++;
            // & ~15 rounds down to the section origin, e.g. 37 gives 32 and -1 gives -16; the set
            // keeps one entry per section.
            affected.add(new BlockPos(tile.getBlockPos().getX() & ~15, tile.getBlockPos().getY() & ~15,
                    tile.getBlockPos().getZ() & ~15));
        }

        for (NativeSegmentedDoorEntity tile : column.members) {
            tile.requestModelDataUpdate();
        }

        ArrayList<Section> sections = new ArrayList<>(affected.size());
        for (BlockPos origin : affected) {
            // A section gains one reference per column however many of its rows fall inside it,
            // and its revision moves to the new one.
            Section section = SECTIONS.computeIfAbsent(origin, Section::new);
            section.refs++;
            section.revision = next;
            sections.add(section);
        }
        column.pending = new Pending(body, gate, List.copyOf(sections));
        column.force = false;
    }

    /**
     * Republishes the column when its terrain changed; returns true when the
     * column can leave the active set.
     */
    private static boolean process(Column column) {
        NativeSegmentedDoorEntity root = column.root;
        // Returning false keeps the column active, so an unready visual or incomplete column is
        // retried next tick.
        NativeSegmentedVisual visual = NativeSegmentedBlockRenderer.visual(root);
        if (visual == null || !visual.ready() || !members(column, visual)) return false;

        boolean eligible = !root.inert() && NativeSegmentedTerrainSnapshot.eligible(visual);
        // The body goes into terrain only for an eligible, non-inert door that is not targeting
        // open and is either awaiting its chunk or at selection pose 0.
        boolean body = eligible && !root.targetOpen() && (root.clientTerrain().awaitingChunk()
                || NativeSegmentedBlockRenderer.selectionPoseWithoutPolling(root) == 0.0);
        boolean changedBody = false;
        boolean changed = false;
        for (int row = 0; row < column.members.size(); row++) {
            NativeSegmentedDoorEntity tile = column.members.get(row);
            NativeSegmentedTerrainSnapshot previous = tile.clientTerrain().terrain();
            // Candidate built with revision 0 purely for comparison with what each member last
            // published.
            NativeSegmentedTerrainSnapshot next = NativeSegmentedTerrainSnapshot.cell(
                    visual, row, tile.effectiveTexture(), body, 0L);
            changedBody |= previous.body() != body;
            changed |= !same(previous, next);
        }
        // Republishes when a snapshot differs, when forced, or when the in-flight publication was
        // begun with the other body value.
        if (changed || column.force || column.pending != null && column.pending.body != body) {
            begin(column, visual, body, changedBody);
        }
        // A column leaves the active set only with nothing pending and terrain that no longer
        // needs tracking.
        return column.pending == null && (root.targetOpen()
                || root.clientTerrain().suppressed() || !eligible);
    }

    /**
     * Finishes the pending publication once every affected section has
     * acknowledged it.
     */
    private static boolean complete(Column column) {
        Pending pending = column.pending;
        // A dirty column or a queued change could still alter the members, so completion waits
        // until both settle.
        if (pending == null || column.dirty || queued()) return false;
        for (Section section : pending.sections) {
            if (!section.acknowledged()) return false;
        }

        NativeSegmentedDoorEntity root = column.root;
        NativeSegmentedTerrainSnapshot.ClientProjection old = root.clientTerrain();
        // Keeps the root's terrain and revision, clears the gating flag, and records whether the
        // body was published as the suppression flag.
        root.clientTerrain(new NativeSegmentedTerrainSnapshot.ClientProjection(old.terrain(),
                false, pending.body, old.terrain().header(), old.revision()));
        column.pending = null;
        release(pending);
        completions++;

        // A gated publication without the body hands the column back to NativeSegmentedRenderer,
        // provided a visual and a motion exist.
        if (!pending.body && pending.gate) {
            NativeSegmentedVisual visual = NativeSegmentedBlockRenderer.visual(root);
            NativeSegmentedVisual.Motion motion = NativeSegmentedBlockRenderer.motion(root);
            if (visual != null && motion != null) {
                NativeSegmentedRenderer.resume(
                        world, root.getBlockPos(), visual, motion);
            }
        }
        return true;
    }

    /** Completes the root's column right away if its sections are ready. */
    public static void pollReady(NativeSegmentedDoorEntity root) {
        // Skips roots from another level and runs while the bake generation is stale, before
        // reloadIfChanged has rebuilt section state.
        if (root.getLevel() != world
                || bakeGeneration != NativeSegmentedTerrainModel.activeGeneration()) return;
        Column column = ACTIVE.get(root);
        if (column != null && complete(column)
                && (root.targetOpen() || root.clientTerrain().suppressed()
                || !NativeSegmentedTerrainSnapshot.eligible(
                NativeSegmentedBlockRenderer.visual(root)))) {
            ACTIVE.remove(root);
        }
    }

    /**
     * Revision, bake generation and counters survive a clear.
     */
    private static void clear() {
        synchronized (QUEUED) {
            QUEUED.clear();
        }
        ACTIVE.clear();
        KNOWN.clear();
        SECTIONS.clear();
        NativeSegmentedSectionUploads.clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ClientLevel current = Minecraft.getInstance().level;
        // Any change of the client level, including to null, drops all state before the new level
        // is used.
        if (current != world) {
            clear();
            world = current;
            bakeGeneration = NativeSegmentedTerrainModel.activeGeneration();
        }
        if (world == null) return;

        // While disabled, queued tiles are still recorded in the known set, so a later bake forces
        // them to publish.
        boolean enabled = NativeSegmentedTerrainModel.activeGeneration() != 0L;
        if (enabled) reloadIfChanged();
        synchronized (QUEUED) {
            for (NativeSegmentedDoorEntity tile : QUEUED) {
                if (tile.getLevel() != world) continue;
                // A removed tile loses its column and reservations; the root checks below then
                // skip it.
                if (tile.isRemoved()) {
                    Column old = ACTIVE.remove(tile);
                    if (old != null) release(old.pending);
                    KNOWN.remove(tile);
                }
                // Non-root tiles find their root through topOffset: a tile at y=60 with offset 2
                // resolves to y=62.
                NativeSegmentedDoorEntity root = tile.topOffset() == 0
                        ? tile : loaded(tile.getBlockPos().above(tile.topOffset()));
                if (root == null || root.isRemoved() || root.getLevel() != world
                        || root.topOffset() != 0) continue;
                KNOWN.add(root);
                if (enabled) {
                    ACTIVE.computeIfAbsent(root, Column::new).dirty = true;
                }
            }
            // Cleared under the same lock, so changes arriving during the drain wait and land in
            // the next tick.
            QUEUED.clear();
        }
        if (!enabled) return;

        Iterator<Column> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Column column = iterator.next();
            NativeSegmentedDoorEntity root = column.root;
            // Columns whose root is gone, moved, or no longer the loaded block entity are dropped
            // with their reservations.
            if (root.getLevel() == world && !root.isRemoved() && root.topOffset() == 0
                    && loaded(root.getBlockPos()) == root) {
                if (process(column)) {
                    iterator.remove();
                }
            } else {
                release(column.pending);
                iterator.remove();
            }
        }

        // Runs after processing so sections reserved this tick are published in the same tick.
        for (Section section : SECTIONS.values()) {
            section.bind();
        }

        iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Column column = iterator.next();
            if (complete(column)
                    && (column.root.targetOpen() || column.root.clientTerrain().suppressed()
                    || !NativeSegmentedTerrainSnapshot.eligible(
                    NativeSegmentedBlockRenderer.visual(column.root)))) {
                iterator.remove();
            }
        }

        SectionRenderDispatcher dispatcher = ((SegmentedLevelRendererAccessor)
                Minecraft.getInstance().levelRenderer).evmevel$segmentedDispatcher();
        if (dispatcher == null) return;
        RenderRegionCache cache = null;
        int submitted = 0;
        // Only sections bound to a live render section at their own origin and marked dirty are
        // submitted, and they share one lazily created region cache.
        for (Section section : SECTIONS.values()) {
            if (section.section == null || !section.section.getOrigin().equals(section.origin)
                    || !section.section.isDirty()) continue;
            // At most 8 section rebuilds per tick.
            if (submitted >= 8) break;
            if (cache == null) cache = new RenderRegionCache();
            section.section.rebuildSectionAsync(dispatcher, cache);
            // Cleared right after submission so the section is not submitted again.
            section.section.setNotDirty();
            submitted++;
            submissions++;
        }
    }

    // When the bake generation changed, drop all section state and force every
    // known column to republish.
    private static void reloadIfChanged() {
        // Does nothing unless a level is tracked, publishing is enabled and the generation moved.
        if (world == null || NativeSegmentedTerrainModel.activeGeneration() == 0L
                || bakeGeneration == NativeSegmentedTerrainModel.activeGeneration()) return;
        bakeGeneration = NativeSegmentedTerrainModel.activeGeneration();
        // Pending reservations are dropped below by setting pending to null rather than released,
        // since the sections they counted are already gone.
        NativeSegmentedSectionUploads.clear();
        SECTIONS.clear();
        for (NativeSegmentedDoorEntity root : KNOWN) {
            if (root == null || root.isRemoved() || root.getLevel() != world
                    || root.topOffset() != 0) continue;
            Column column = ACTIVE.computeIfAbsent(root, Column::new);
            column.pending = null;
            column.force = true;
            column.dirty = true;
            NativeSegmentedTerrainSnapshot.ClientProjection old = root.clientTerrain();
            // Roots that were suppressed or awaiting a chunk are put back into the gated,
            // unsuppressed state so the forced republish gates them again.
            if (old.suppressed() || old.awaitingChunk()) {
                root.clientTerrain(new NativeSegmentedTerrainSnapshot.ClientProjection(
                        old.terrain(), true, false, old.headerTerrain(), old.revision()));
            }
        }
    }

    @EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Reload {
        // Runs after the other bake handlers; the check itself is deferred to
        // the client thread.
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void completed(ModelEvent.BakingCompleted event) {
            // Schedules the check on the client thread, where the tick handler mutates the same
            // maps.
            Minecraft.getInstance().execute(NativeSegmentedChunks::reloadIfChanged);
        }
    }

    @SubscribeEvent
    public static void load(LevelEvent.Load event) {
        // A newly loaded client level starts from empty state at the current bake generation.
        if (event.getLevel() instanceof ClientLevel level) {
            clear();
            world = level;
            bakeGeneration = NativeSegmentedTerrainModel.activeGeneration();
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Unloads of any other level leave the tracked state intact.
        if (event.getLevel() == world) {
            clear();
            world = null;
        }
    }
}
