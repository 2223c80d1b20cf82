/*
 * Animates modules sliding into and out of a rack block's four slots on the client by moving each
 * slot, while it moves, from the baked terrain section to a separately drawn proxy tile entity.
 * updated creates a Pose for each slot whose motion starts and keys the rack's Entry by block
 * position in ACTIVE. publish hides the unseated slots through the tile's render mask and asks for
 * the containing 16-block section to be rebuilt, and acknowledge starts a waiting pose only once a
 * finished compile has replaced the section's earlier snapshot. Each client tick, advance retires
 * finished poses, drops stale entries and keeps the proxy registered with the world renderer,
 * while Renderer draws the moving poses at the shared frameTime. All state is static and bound to
 * one client world, and it is cleared when that world changes or unloads.
 */
package com.evmevel.client;

import com.evmevel.animation.VisualClock;
import com.evmevel.blocks.BlockModuleRack;
import com.evmevel.rack.ModuleRackMotion;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.ViewFrustum;
import net.minecraft.client.renderer.chunk.ChunkCompileTaskGenerator;
import net.minecraft.client.renderer.chunk.CompiledChunk;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Subscribes the static unload, tick and frame handlers to the Forge event bus on the client side
 * only.
 */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class ModuleRackAnimation {
    /* Ticks an entry whose poses are all still waiting may live before it is dropped. */
    private static final double WAIT_LIMIT_TICKS = 40.0;
    /* Ticks an idle entry may stay unseen, and the spacing of completed-section visibility probes. */
    private static final double INVISIBLE_SETTLE_TICKS = 20.0;
    /**
     * Insertion order is kept, so advance visits entries in the order they were first animated.
     */
    private static final Map<BlockPos, Entry> ACTIVE = new LinkedHashMap<>();
    /**
     * Every pose time, the tick limits and frameTime are measured on this clock, sampled through
     * now.
     */
    private static final VisualClock CLOCK = new VisualClock();
    /**
     * Private renderer fields are read reflectively, and findField tries each listed name in turn.
     */
    private static final Field FRUSTUM = ReflectionHelper.findField(RenderGlobal.class, "viewFrustum", "field_175008_n");
    private static final Field TASK = ReflectionHelper.findField(RenderChunk.class, "compileTask", "field_178599_i");
    private static final Field RENDER_INFOS = ReflectionHelper.findField(RenderGlobal.class, "renderInfos", "field_72755_R");
    /**
     * Resolved lazily from the runtime class of the first render-info object, because that class
     * is reached only through instances.
     */
    private static Field infoChunk;
    /**
     * Resolved once when the class loads, so a missing lookup method fails class initialisation.
     */
    private static final Method LOOKUP = lookup();
    /**
     * The client world that ACTIVE belongs to, compared by identity to detect a world switch.
     */
    private static World world;
    /**
     * The latest clock sample shared by all entries, refreshed in updated, in advance and at the
     * start of each render tick, so a whole frame draws at one time.
     */
    private static double frameTime;
    /**
     * Counts pose meshes drawn, read through drawCount.
     */
    private static long draws;

    private ModuleRackAnimation() {
    }

    /**
     * Must run during client setup so the proxies have a renderer before attach registers them.
     */
    public static void registerRenderer() {
        ClientRegistry.bindTileEntitySpecialRenderer(AnimatedRackTile.class, new Renderer());
    }

    /**
     * Takes the first declared method that returns RenderChunk and takes a single BlockPos. The
     * order of getDeclaredMethods is unspecified, so this relies on there being only one such
     * method.
     */
    private static Method lookup() {
        for (Method candidate : ViewFrustum.class.getDeclaredMethods()) {
            if (candidate.getReturnType() == RenderChunk.class
                    && Arrays.equals(candidate.getParameterTypes(), new Class<?>[]{BlockPos.class})) {
                candidate.setAccessible(true);
                return candidate;
            }
        }
        throw new IllegalStateException("Missing render-section lookup");
    }

    /**
     * Passes the nanosecond time and a boolean from the client to the shared clock.
     */
    private static double now(final Minecraft mc) {
        return CLOCK.sample(System.nanoTime(), mc.func_147113_T());
    }

    /**
     * Reconciles a rack's poses with its new state. previousMask, previousSequences and initial
     * are passed to ModuleRackMotion.starts to decide whether each slot's motion begins.
     */
    public static void updated(
            final TileEntityModuleRack tile,
            final int previousMask,
            final long[] previousSequences,
            final boolean initial
    ) {
        // Ignores tiles with no world, worlds whose field_72995_K flag is false, and vehicle
        // worlds.
        if (tile.func_145831_w() == null || !tile.func_145831_w().field_72995_K || tile.func_145831_w() instanceof VehicleWorld) {
            return;
        }
        final Minecraft mc = Minecraft.func_71410_x();
        if (!mc.func_152345_ab()) {
            // Calls from other threads are replayed on the client thread with the same arguments,
            // including the same previousSequences array.
            mc.func_152344_a(() -> updated(tile, previousMask, previousSequences, initial));
            return;
        }
        // A rack outside the client's current world is not animated, so all its occupied slots are
        // shown.
        if (tile.func_145831_w() != mc.field_71441_e) {
            tile.setRenderMask(tile.getOccupiedMask());
            return;
        }
        if (world != mc.field_71441_e) {
            // The first update in a new world discards every entry from the old one.
            reset(mc);
        }
        frameTime = now(mc);

        Entry entry = ACTIVE.get(tile.func_174877_v());
        // An entry left from an earlier incarnation of the tile at this position is discarded, so
        // its poses cannot carry over.
        if (entry != null && entry.incarnation != tile.getIncarnation()) {
            detach(mc, entry);
            ACTIVE.remove(tile.func_174877_v());
            entry = null;
        }
        if (entry != null) {
            // Rebinds the entry in case the same incarnation now lives in a different tile object.
            entry.bind(tile);
        }

        final int occupied = tile.getOccupiedMask();
        for (int slot = 0; slot < 4; slot++) {
            final int bit = 1 << slot;
            final Pose previous = entry == null ? null : entry.poses[slot];
            // A slot that is empty now animates as an extraction.
            final boolean extracting = (occupied & bit) == 0;
            final long sequence = tile.getInsertionSequence(slot);
            // A pose with the same sequence and direction keeps running untouched.
            if (previous == null || previous.sequence != sequence || previous.extracting != extracting) {
                // Falls back to 0 when previous sequences are missing or too short for this slot.
                final long oldSequence =
                        previousSequences != null && previousSequences.length > slot ? previousSequences[slot] : 0L;
                if (ModuleRackMotion.starts(initial, previousMask, occupied, slot, oldSequence, sequence)) {
                    /* An insertion that never started moving is simply cancelled. */
                    if (extracting && previous != null && previous.waiting && !previous.extracting) {
                        // previous is non-null here, so entry is too.
                        entry.poses[slot] = null;
                        continue;
                    }

                    // Offset 0 is seated and 0.5 is half a block out along the facing. A new
                    // extraction starts at 0 and a new insertion at 0.5, while a reversal
                    // mid-motion starts from the old pose's current offset. For example, an
                    // insertion reversed at offset 0.2 extracts from 0.2 back to 0.5.
                    final double from = previous == null ? extracting ? 0D : 0.5D : previous.offset(frameTime);
                    if (entry == null) {
                        entry = new Entry(tile);
                        // Entries are created only once a motion actually starts.
                        ACTIVE.put(tile.func_174877_v().func_185334_h(), entry);
                    }
                    // The new pose waits at frameTime until acknowledge starts it. An extraction
                    // keeps the kind of the module that left, from the tile or from the reversed
                    // pose.
                    entry.poses[slot] = new Pose(sequence, frameTime, true, extracting, from,
                            extracting
                                    ? previous == null ? tile.previousModuleKind(slot) : previous.kind
                                    : tile.moduleKind(slot));
                    // Extractions likewise keep the battery pixels of the departed module.
                    entry.poses[slot].pixels = extracting
                            ? previous == null ? tile.previousBatteryPixels(slot) : previous.pixels
                            : tile.batteryPixels(slot);
                }
            }
        }
        if (entry != null) {
            /* Inserting poses follow the current battery level. */
            for (int slot = 0; slot < 4; slot++) {
                // The pixels are refreshed on every update for each pose that is not extracting.
                if (entry.poses[slot] != null && !entry.poses[slot].extracting) {
                    entry.poses[slot].pixels = tile.batteryPixels(slot);
                }
            }
        }
        // When nothing moves, the terrain shows every occupied slot.
        if (entry == null) {
            tile.setRenderMask(occupied);
            return;
        }
        // An entry whose poses were all cancelled is dropped and the full mask restored.
        if (!entry.hasPoses()) {
            detach(mc, entry);
            ACTIVE.remove(tile.func_174877_v());
            tile.setRenderMask(occupied);
            return;
        } else {
            // Hides the moving slots from the terrain and may start a new publication.
            entry.publish(mc);
        }
        // Registers the proxy so the Renderer draws the moving slots.
        attach(mc, entry);
    }

    /**
     * Only flags the entry; advance removes it through valid. A different tile object at the same
     * position is not flagged.
     */
    public static void removed(final TileEntityModuleRack tile) {
        // Returns early when the tile is outside the tracked world or nothing is animating.
        if (tile.func_145831_w() == null || tile.func_145831_w() != world || ACTIVE.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.func_71410_x();
        if (!mc.func_152345_ab()) {
            mc.func_152344_a(() -> removed(tile));
            return;
        }
        final Entry entry = ACTIVE.get(tile.func_174877_v());
        if (entry != null && entry.tile == tile) {
            entry.removed = true;
        }
    }

    /**
     * Keeps all poses and restarts only the terrain handshake; until the next publish, acknowledge
     * does nothing.
     */
    public static void reload() {
        for (Entry entry : ACTIVE.values()) {
            /* Forces a fresh publication on the next publish. */
            entry.publication = null;
        }
    }

    @SubscribeEvent
    public static void unload(final WorldEvent.Unload event) {
        // reset rebinds world to the client's current world, which may still be the unloading one,
        // so world is cleared explicitly afterwards.
        if (event.getWorld() == world) {
            reset(Minecraft.func_71410_x());
            world = null;
        }
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        // Runs once per client tick at the END phase, and only while entries exist.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }
        advance(Minecraft.func_71410_x());
    }

    @SubscribeEvent
    public static void frame(final TickEvent.RenderTickEvent event) {
        // Refreshes frameTime at the start of each render tick so drawing uses this frame's time.
        // A world change resets instead.
        if (event.phase != TickEvent.Phase.START || ACTIVE.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != world) {
            reset(mc);
            return;
        }
        frameTime = now(mc);
    }

    /**
     * Checks each entry in order: validity, whether its section is still mapped, expiry, then
     * per-slot retirement, republishing and acknowledgement.
     */
    private static void advance(final Minecraft mc) {
        if (mc.field_71441_e != world) {
            reset(mc);
            return;
        }
        frameTime = now(mc);
        for (final Iterator<Entry> iterator = ACTIVE.values().iterator(); iterator.hasNext(); ) {
            final Entry entry = iterator.next();
            // An invalid entry is removed without touching the tile's mask, since its tile is gone
            // or replaced.
            if (!entry.valid()) {
                detach(mc, entry);
                iterator.remove();
            } else if (entry.publication != null && entry.publication.outsideView(mc)) {
                /* The section left the view; restore the full contents and drop the entry. */
                entry.tile.setRenderMask(entry.tile.getOccupiedMask());
                // Detaching unregisters the proxy so it stops drawing.
                detach(mc, entry);
                iterator.remove();
            } else if (entry.waitExpired(frameTime)
                    || entry.allIdlePoses() && frameTime - entry.lastVisible >= INVISIBLE_SETTLE_TICKS) {
                // Gives up when every pose has waited 40 ticks for terrain, or when only waiting
                // or seated poses remain and the entry has not been drawn for 20 ticks. For
                // example, a pose that started waiting at 100 expires at 140, and the full mask is
                // shown.
                entry.tile.setRenderMask(entry.tile.getOccupiedMask());
                detach(mc, entry);
                iterator.remove();
            } else {
                for (int slot = 0; slot < 4; slot++) {
                    final Pose pose = entry.poses[slot];
                    if (pose == null) {
                        continue;
                    }
                    final boolean occupied = (entry.tile.getOccupiedMask() & 1 << slot) != 0;
                    // The tile has moved on: its occupancy now contradicts the pose's direction,
                    // or a new sequence replaced it.
                    if (occupied == pose.extracting || pose.sequence != entry.tile.getInsertionSequence(slot)) {
                        entry.poses[slot] = null;
                    } else if (pose.waiting
                            || frameTime - pose.started < 10.0) {
                        /* Still waiting or moving. */
                    } else if (pose.extracting) {
                        // A finished extraction leaves nothing to draw, since the slot is empty in
                        // the terrain as well.
                        entry.poses[slot] = null;
                    } else {
                        /* Kept until the rebuilt section shows the module again. */
                        pose.seated = true;
                    }
                }
                // Must follow retirement: seating a pose puts its slot back in the mask, which
                // starts a new publication and rebuild.
                entry.publish(mc);
                // Starts poses whose hiding terrain is live and drops seated poses that the
                // terrain now shows.
                entry.acknowledge(mc);
                // allSeated also holds when no poses remain, and publication is non-null because
                // publish just ran.
                if (entry.allSeated() && entry.publication.outsideView(mc)) {
                    detach(mc, entry);
                    iterator.remove();
                } else if (!entry.hasPoses()) {
                    detach(mc, entry);
                    iterator.remove();
                } else {
                    // Re-attaches if the renderer or its view frustum object has changed.
                    attach(mc, entry);
                }
            }
        }
    }

    /**
     * Does nothing when already attached to the same renderer and view frustum. Otherwise it
     * detaches first and then adds the proxy through func_181023_a's second list, the one detach
     * leaves empty.
     */
    private static void attach(final Minecraft mc, final Entry entry) {
        if (mc.field_71438_f == null) {
            return;
        }
        try {
            final ViewFrustum view = (ViewFrustum) FRUSTUM.get(mc.field_71438_f);
            if (entry.attachedRenderer == mc.field_71438_f && entry.attachedView == view) {
                return;
            }
            detach(mc, entry);
            mc.field_71438_f.func_181023_a(Collections.emptyList(), Collections.singletonList(entry.proxy));
            entry.attachedRenderer = mc.field_71438_f;
            entry.attachedView = view;
        } catch (final ReflectiveOperationException failure) {
            throw new IllegalStateException("Module Rack render-proxy attachment failed", failure);
        }
    }

    /**
     * Removes the proxy through func_181023_a's first list, and only when it was attached.
     */
    private static void detach(final Minecraft mc, final Entry entry) {
        if (entry.attachedRenderer != null) {
            entry.attachedRenderer.func_181023_a(
                    Collections.singletonList(entry.proxy), Collections.emptyList());
        }
        entry.attachedRenderer = null;
        entry.attachedView = null;
    }

    /**
     * Rebinds world to the client's current world after dropping all entries.
     */
    private static void reset(final Minecraft mc) {
        for (final Entry entry : ACTIVE.values()) {
            detach(mc, entry);
        }
        ACTIVE.clear();
        world = mc.field_71441_e;
    }

    static int activeCount() {
        return ACTIVE.size();
    }

    static long drawCount() {
        return draws;
    }

    /**
     * Animation state for one rack: its poses, its proxy, and the handshake with the section that
     * bakes the rack.
     */
    private static final class Entry {
        /**
         * Can be swapped by bind for a new tile object of the same incarnation.
         */
        TileEntityModuleRack tile;
        final long incarnation;
        /**
         * One pose per slot; null means the slot is not animating.
         */
        final Pose[] poses = new Pose[4];
        final AnimatedRackTile proxy;
        /**
         * Origin of the 16-block section; & -16 floors each coordinate, so x=37 gives 32 and x=-5
         * gives -16.
         */
        final BlockPos section;
        /**
         * Set only while the block at the position is a BlockModuleRack, otherwise left as before.
         */
        EnumFacing facing;
        AxisAlignedBB bounds;
        /**
         * The current terrain handshake; null forces publish to start a new one.
         */
        Publication publication;
        RenderGlobal attachedRenderer;
        ViewFrustum attachedView;
        /**
         * -1 lies outside the mask range 0..15, so the first publish always differs.
         */
        int publishedMask = -1;
        int publishedOccupied = -1;
        boolean removed;
        /**
         * Frame time of the last non-shadow draw that passed the frustum test, starting at
         * creation so a new entry gets the full settle window.
         */
        double lastVisible;
        /**
         * Earliest frame time for the next render-list scan in hiddenCompletedSection.
         */
        double nextVisibilityProbe;

        Entry(final TileEntityModuleRack tile) {
            this.incarnation = tile.getIncarnation();
            this.section = new BlockPos(tile.func_174877_v().func_177958_n() & -16,
                    tile.func_174877_v().func_177956_o() & -16, tile.func_174877_v().func_177952_p() & -16);
            // The proxy must exist before bind, which moves it to the tile's world and position.
            proxy = new AnimatedRackTile(this);
            lastVisible = frameTime;
            bind(tile);
        }

        /**
         * Adopts a tile, clearing removed, and recomputes facing and bounds from the block state.
         */
        void bind(final TileEntityModuleRack replacement) {
            tile = replacement;
            removed = false;
            proxy.func_145834_a(tile.func_145831_w());
            proxy.func_174878_a(tile.func_174877_v());
            if (tile.func_145831_w().func_180495_p(tile.func_174877_v()).func_177230_c() instanceof BlockModuleRack) {
                facing = tile.func_145831_w().func_180495_p(tile.func_174877_v())
                        .func_177229_b(BlockModuleRack.FACING);
                final BlockPos p = tile.func_174877_v();
                // With an x offset of +1, dx is 0.5 and the bounds span x to x+1.5; with -1 they
                // span x-0.5 to x+1.
                final double dx = facing.func_82601_c() * 0.5D;
                final double dy = facing.func_96559_d() * 0.5D;
                final double dz = facing.func_82599_e() * 0.5D;
                /* The block plus half a block towards the facing, covering the travel path. */
                bounds = new AxisAlignedBB(
                        p.func_177958_n() + Math.min(0D, dx), p.func_177956_o() + Math.min(0D, dy),
                        p.func_177952_p() + Math.min(0D, dz), p.func_177958_n() + 1 + Math.max(0D, dx),
                        p.func_177956_o() + 1 + Math.max(0D, dy), p.func_177952_p() + 1 + Math.max(0D, dz));
            }
        }

        /**
         * Rejects the entry on a world mismatch, a failed func_175667_e check, a missing rack or
         * one of another incarnation, the removed flag, a tile reported by func_145837_r, or a
         * block that is not a rack. Passing entries may be rebound as a side effect.
         */
        boolean valid() {
            if (world == null || tile.func_145831_w() != world || !world.func_175667_e(tile.func_174877_v())) {
                return false;
            }
            final TileEntity current = world.func_175625_s(tile.func_174877_v());
            if (!(current instanceof TileEntityModuleRack)
                    || ((TileEntityModuleRack) current).getIncarnation() != incarnation) {
                return false;
            }
            if (current != tile) {
                // bind also clears removed, so a flag set on the old object does not reject its
                // same-incarnation replacement.
                bind((TileEntityModuleRack) current);
            }
            if (removed) {
                return false;
            }
            if (tile.func_145837_r() || !(world.func_180495_p(tile.func_174877_v()).func_177230_c() instanceof BlockModuleRack)) {
                return false;
            }
            if (world.func_180495_p(tile.func_174877_v()).func_177229_b(BlockModuleRack.FACING) != facing) {
                // A changed facing moves the bounds and the mesh direction, so the terrain
                // handshake restarts.
                bind(tile);
                publication = null;
            }
            return true;
        }

        boolean hasPoses() {
            for (final Pose pose : poses) {
                if (pose != null) {
                    return true;
                }
            }
            return false;
        }

        boolean allSeated() {
            for (final Pose pose : poses) {
                if (pose != null && !pose.seated) {
                    return false;
                }
            }
            return true;
        }

        boolean allIdlePoses() {
            for (final Pose pose : poses) {
                if (pose != null && !pose.waiting && !pose.seated) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True only when every pose is waiting and the newest one has waited at least 40 ticks; an
         * entry with no poses never expires.
         */
        boolean waitExpired(final double time) {
            double youngest = Double.NEGATIVE_INFINITY;
            for (final Pose pose : poses) {
                if (pose != null) {
                    if (!pose.waiting) {
                        return false;
                    }
                    youngest = Math.max(youngest, pose.started);
                }
            }
            return youngest != Double.NEGATIVE_INFINITY && time - youngest >= WAIT_LIMIT_TICKS;
        }

        /**
         * Rate-limited check that a fully seated entry's section has dropped out of the render
         * list. With the latest start at 100, finishing at 110, the first scan may run at 130 and
         * the next not before 150. The probe time advances even when the scan finds the section.
         */
        boolean hiddenCompletedSection(final Minecraft mc, final double time) {
            if (!allSeated() || time < nextVisibilityProbe) {
                return false;
            }
            double finished = Double.NEGATIVE_INFINITY;
            for (final Pose pose : poses) {
                if (pose != null) {
                    finished = Math.max(finished, pose.started + 10.0);
                }
            }
            if (finished == Double.NEGATIVE_INFINITY || time - finished < INVISIBLE_SETTLE_TICKS) {
                return false;
            }
            nextVisibilityProbe = time + INVISIBLE_SETTLE_TICKS;
            try {
                /* Hidden when no section in the current render list is ours. */
                for (final Object info : (Iterable<?>) RENDER_INFOS.get(mc.field_71438_f)) {
                    if (infoChunk == null) {
                        infoChunk = ReflectionHelper.findField(info.getClass(), "renderChunk", "field_178036_a");
                    }
                    if (((RenderChunk) infoChunk.get(info)).func_178568_j().equals(section)) {
                        return false;
                    }
                }
                return true;
            } catch (final ReflectiveOperationException failure) {
                throw new IllegalStateException("Module Rack completed-handoff visibility check failed", failure);
            }
        }

        /**
         * Builds the mask from occupied minus the slots whose poses are not seated. For example,
         * occupied 0b1011 with slot 1 inserting gives 0b1001. A new Publication is made before the
         * mask changes, so its snapshot holds the old compiled section.
         */
        void publish(final Minecraft mc) {
            final int occupied = tile.getOccupiedMask();
            int mask = occupied;
            for (int slot = 0; slot < 4; slot++) {
                if (poses[slot] != null && !poses[slot].seated) {
                    /* Slots with a moving pose are left out of the terrain model. */
                    mask &= ~(1 << slot);
                }
            }
            if (publication == null || publishedMask != mask || publishedOccupied != occupied) {
                final Publication next = new Publication(mc, section, mask);
                tile.setRenderMask(mask);
                publishedMask = mask;
                publishedOccupied = occupied;
                publication = next;
                publication.requestRebuild(mc);
            } else {
                tile.setRenderMask(mask);
            }
        }

        /**
         * Reacts only to an uploaded publication. A waiting pose starts once terrain without its
         * slot is live, and a seated pose is dropped once terrain with its slot is live, so the
         * module never vanishes or shows twice.
         */
        void acknowledge(final Minecraft mc) {
            if (publication == null || !publication.uploaded(mc)) {
                return;
            }
            final int mask = publication.mask;
            for (int slot = 0; slot < 4; slot++) {
                final Pose pose = poses[slot];
                if (pose == null) {
                    continue;
                }
                if (pose.waiting && (mask & 1 << slot) == 0) {
                    pose.waiting = false;
                    pose.started = frameTime;
                }
                if (pose.seated && (mask & 1 << slot) != 0) {
                    poses[slot] = null;
                }
            }
        }
    }

    /**
     * Snapshot of the section's RenderChunk and its compiled data at publication, used to tell
     * when a newer compile has landed.
     */
    private static final class Publication {
        final BlockPos position;
        final int mask;
        RenderChunk chunk;
        CompiledChunk before;
        boolean ready;

        /**
         * chunk stays null when no section is mapped at this origin; uploaded adopts one later.
         */
        Publication(final Minecraft mc, final BlockPos position, final int mask) {
            this.position = position;
            this.mask = mask;
            try {
                final ViewFrustum view = (ViewFrustum) FRUSTUM.get(mc.field_71438_f);
                final RenderChunk current =
                        view == null ? null : (RenderChunk) LOOKUP.invoke(view, position);
                if (current != null && current.func_178568_j().equals(position)) {
                    chunk = current;
                    before = current.func_178571_g();
                }
            } catch (final ReflectiveOperationException failure) {
                throw new IllegalStateException("Module Rack publication snapshot failed", failure);
            }
        }

        /**
         * Skips the request when chunk is unknown or func_178569_m reports true. A one-block range
         * at the section centre (origin plus 8) marks only this section.
         */
        void requestRebuild(final Minecraft mc) {
            if (chunk != null && !chunk.func_178569_m()) {
                final int x = position.func_177958_n() + 8;
                final int y = position.func_177956_o() + 8;
                final int z = position.func_177952_p() + 8;
                /* Marks the section's centre block for a rebuild. */
                mc.field_71438_f.func_147585_a(x, y, z, x, y, z);
            }
        }

        /**
         * True when there is no view frustum or the lookup no longer returns a section whose
         * origin is this position.
         */
        boolean outsideView(final Minecraft mc) {
            try {
                final ViewFrustum view = (ViewFrustum) FRUSTUM.get(mc.field_71438_f);
                if (view == null) {
                    return true;
                }
                final RenderChunk current = (RenderChunk) LOOKUP.invoke(view, position);
                return current == null || !current.func_178568_j().equals(position);
            } catch (final ReflectiveOperationException failure) {
                throw new IllegalStateException("Module Rack section lookup failed", failure);
            }
        }

        /**
         * Succeeds once a compile finished after the snapshot and its result is installed on this
         * same section.
         */
        boolean uploaded(final Minecraft mc) {
            /* Once ready, stays ready while the same section is still mapped here. */
            if (ready && chunk != null && chunk.func_178568_j().equals(position)) {
                return true;
            }
            try {
                final ViewFrustum view = (ViewFrustum) FRUSTUM.get(mc.field_71438_f);
                if (view == null) {
                    return false;
                }
                final RenderChunk current = (RenderChunk) LOOKUP.invoke(view, position);
                if (current == null || !current.func_178568_j().equals(position)) {
                    return false;
                }
                // A different section object now maps here, so the snapshot is retaken and a
                // rebuild requested, and the next tick checks again.
                if (current != chunk) {
                    chunk = current;
                    before = current.func_178571_g();
                    ready = false;
                    requestRebuild(mc);
                    return false;
                }
                // Uses tryLock so the render thread never blocks on a compile in progress; a busy
                // lock simply means not yet.
                if (current.func_178569_m() || !current.func_178579_c().tryLock()) {
                    return false;
                }
                try {
                    final ChunkCompileTaskGenerator task = (ChunkCompileTaskGenerator) TASK.get(current);
                    if (task == null || !task.func_178540_f().tryLock()) {
                        return false;
                    }
                    try {
                        /* A finished compile whose result replaced the snapshot taken at publication. */
                        ready = !current.func_178569_m()
                                && task.func_178546_a() == ChunkCompileTaskGenerator.Status.DONE
                                && current.func_178571_g() != before && task.func_178544_c() == current.func_178571_g();
                        return ready;
                    } finally {
                        task.func_178540_f().unlock();
                    }
                } finally {
                    current.func_178579_c().unlock();
                }
            } catch (final ReflectiveOperationException failure) {
                throw new IllegalStateException("Module Rack terrain publication failed", failure);
            }
        }
    }

    /**
     * One slot's motion. started is reset when the pose leaves waiting, and pixels is the battery
     * bar width for kind 3.
     */
    private static final class Pose {
        final long sequence;
        double started;
        boolean waiting;
        boolean seated;
        final boolean extracting;
        final double from;
        final int kind;
        int pixels;

        Pose(
                final long sequence,
                final double started,
                final boolean waiting,
                final boolean extracting,
                final double from,
                final int kind
        ) {
            this.sequence = sequence;
            this.started = started;
            this.waiting = waiting;
            this.extracting = extracting;
            this.from = from;
            this.kind = kind;
        }

        /**
         * Holds at from while waiting, then moves towards 0.5 when extracting and 0 when inserting
         * over the time elapsed since started.
         */
        double offset(final double time) {
            if (waiting) {
                return from;
            }
            return ModuleRackMotion.between(time - started, from, extracting ? 0.5D : 0D);
        }
    }

    /**
     * Tile entity that is never placed in the world, only registered with the renderer by attach
     * so the Renderer gets called. It renders in pass 0 only while poses remain and culls with the
     * entry's bounds.
     */
    public static final class AnimatedRackTile extends TileEntity {
        private final Entry entry;

        private AnimatedRackTile(final Entry entry) {
            this.entry = entry;
        }

        @Override
        public boolean shouldRenderInPass(final int pass) {
            return pass == 0 && entry.hasPoses();
        }

        @Override
        public AxisAlignedBB getRenderBoundingBox() {
            return entry.bounds;
        }
    }

    /**
     * Keeps its own Frustum so culling is tested against the entry's whole travel path.
     */
    private static final class Renderer extends TileEntitySpecialRenderer<AnimatedRackTile> {
        private final Frustum frustum = new Frustum();

        /**
         * Acknowledges and culls outside shadow passes, may hand a completed section back to the
         * terrain, then draws every started pose in one quad batch.
         */
        @Override
        public void func_192841_a(final AnimatedRackTile proxy, final double x, final double y, final double z,
                                  final float partialTicks, final int destroyStage, final float alpha) {
            final Entry entry = proxy.entry;
            final Minecraft mc = Minecraft.func_71410_x();
            // Checked again after acknowledge, which can drop seated poses.
            if (!entry.valid() || !entry.hasPoses()) {
                return;
            }
            if (!VehicleRenderPass.shadow()) {
                entry.acknowledge(mc);
            }
            if (!entry.hasPoses()) {
                return;
            }
            if (!VehicleRenderPass.shadow() && mc.func_175606_aa() != null) {
                final Entity camera = mc.func_175606_aa();
                // Places the frustum at the camera's position interpolated by partialTicks.
                frustum.func_78547_a(
                        camera.field_70142_S + (camera.field_70165_t - camera.field_70142_S) * partialTicks,
                        camera.field_70137_T + (camera.field_70163_u - camera.field_70137_T) * partialTicks,
                        camera.field_70136_U + (camera.field_70161_v - camera.field_70136_U) * partialTicks);
                if (!frustum.func_78546_a(entry.bounds)) {
                    return;
                }
            }
            if (!VehicleRenderPass.shadow()) {
                // Records visibility for the idle timeout in advance.
                entry.lastVisible = frameTime;
            }
            if (!VehicleRenderPass.shadow() && entry.hiddenCompletedSection(mc, frameTime)) {
                // Leaves the modules to the terrain; with no poses left, advance publishes the
                // full mask and drops the entry.
                Arrays.fill(entry.poses, null);
                return;
            }
            boolean any = false;
            for (final Pose pose : entry.poses) {
                if (pose != null && !pose.waiting) {
                    any = true;
                    break;
                }
            }
            // Only waiting poses remain, so the terrain still shows them and there is nothing to
            // draw yet.
            if (!any) {
                return;
            }

            GlStateManager.func_179094_E();
            // saved restores its captured state on close, inside the matrix push and pop.
            try (TurntableRenderState saved = new TurntableRenderState()) {
                // Translates to the proxy's render position, so mesh vertices are relative to the
                // block origin.
                GlStateManager.func_179137_b(x, y, z);
                GlStateManager.func_179126_j();
                GlStateManager.func_179132_a(true);
                GlStateManager.func_179084_k();
                GlStateManager.func_179140_f();
                GlStateManager.func_179089_o();
                // Resets the colour to opaque white after the fixed depth, blend, lighting and
                // cull settings above.
                GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
                mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                final BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
                // Zero buffer translation, since the GL translate already positions the block.
                buffer.func_178969_c(0D, 0D, 0D);
                // Mode 7 is GL_QUADS.
                buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                // pop runs only when push reports that it applied.
                final boolean shader = VehicleShaderContext.push(proxy, buffer);
                try {

                    // Light is sampled at the block in front of the rack, where the module slides
                    // out.
                    final int light =
                            world.func_175626_b(entry.tile.func_174877_v().func_177972_a(entry.facing), 0);
                    for (int slot = 0; slot < 4; slot++) {
                        final Pose pose = entry.poses[slot];
                        if (pose == null || pose.waiting) {
                            continue;
                        }
                        final ModuleRackModel.MovingMesh mesh = ModuleRackModel.movingMesh(entry.facing, slot, pose.kind);
                        if (mesh == null) {
                            continue;
                        }

                        /* Seated poses are drawn at rest. */
                        final double offset = pose.seated ? 0D : pose.offset(frameTime);
                        // Shifts the mesh along the facing by the offset; facing x +1 at offset
                        // 0.25 moves it 0.25 on x.
                        mesh.draw(buffer, entry.facing.func_82601_c() * offset,
                                entry.facing.func_96559_d() * offset,
                                entry.facing.func_82599_e() * offset, light);
                        if (pose.kind == 3) {
                            // Extractions use the pixels saved when the module left, and
                            // insertions read the tile live.
                            ModuleRackModel.emitBatteryBar(buffer, entry.facing, slot,
                                    pose.extracting ? pose.pixels : entry.tile.batteryPixels(slot),
                                    entry.facing.func_82601_c() * offset,
                                    entry.facing.func_96559_d() * offset,
                                    entry.facing.func_82599_e() * offset,
                                    /* Full brightness. */
                                    0xF000F0);
                        }
                        // Counts each mesh drawn.
                        draws++;
                    }
                } finally {
                    if (shader) {
                        VehicleShaderContext.pop(buffer);
                    }
                }
                // Submits the whole batch once, after the shader context is popped.
                Tessellator.func_178181_a().func_78381_a();
            } finally {
                // Pops the matrix even if drawing throws.
                GlStateManager.func_179121_F();
            }
        }
    }
}
