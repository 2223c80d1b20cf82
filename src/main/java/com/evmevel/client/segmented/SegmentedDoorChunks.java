package com.evmevel.client.segmented;

import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.ViewFrustum;
import net.minecraft.client.renderer.chunk.ChunkCompileTaskGenerator;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.CompiledChunk;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

/** Keeps client-side segmented door groups in step with terrain rendering: a
 * group's baked state is switched over only after every render chunk it
 * touches has uploaded a new compile. Tiles in a {@link VehicleWorld} are not
 * tracked. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class SegmentedDoorChunks
{
    // Client changes are coalesced by identity.
    private static final Set<SegmentedDoorTile> QUEUED =
            Collections.newSetFromMap(new IdentityHashMap<>());
    // Root tiles being tracked; the value is null when no publication is pending.
    private static final Map<SegmentedDoorTile, Pending> ACTIVE =
            new IdentityHashMap<>();
    /**
     * Each field is looked up under both of its names so it resolves in either naming environment.
     * A field that cannot be found fails class initialisation.
     */
    private static final Field FRUSTUM = ReflectionHelper.findField(
            RenderGlobal.class, "viewFrustum", "field_175008_n");
    private static final Field TASK = ReflectionHelper.findField(
            RenderChunk.class, "compileTask", "field_178599_i");
    private static final Field DISPATCHER = ReflectionHelper.findField(
            RenderGlobal.class, "renderDispatcher", "field_174995_M");
    // Number of rebuild requests that may be sent to the dispatcher per client tick.
    private static final int REQUESTS_PER_TICK = 2;
    /**
     * Reset to REQUESTS_PER_TICK at the start of each tick that has tracked groups, and shared by
     * all groups in that tick.
     */
    private static int requestBudget;
    /**
     * Peak per-tick count, so it never exceeds REQUESTS_PER_TICK.
     */
    private static int maxRequests;
    private static long queuedRebuilds;

    /** Number of rebuild requests the render dispatcher has accepted. */
    public static long queuedRebuilds() { return queuedRebuilds; }
    /** Largest number of rebuild requests made within one client tick. */
    public static int maxRequestsInTick() { return maxRequests; }

    // ViewFrustum's render chunk lookup by position is not public; find it by signature.
    private static final Method LOOKUP = lookup();
    /**
     * Takes the first declared method that returns RenderChunk and takes a single BlockPos. If
     * none matches, LOOKUP's initialiser throws and the class cannot load.
     */
    private static Method lookup()
    {
        for (Method method : ViewFrustum.class.getDeclaredMethods())
            if (method.getReturnType() == RenderChunk.class
                    && Arrays.equals(method.getParameterTypes(), new Class[] { BlockPos.class }))
            { method.setAccessible(true); return method; }
        throw new IllegalStateException("Missing render chunk lookup");
    }

    private SegmentedDoorChunks() {}

    // One 16-block render section touched by a door group, with the render chunk
    // it resolved to and the compiled data that chunk held at that time.
    private static final class Section
    {
        final BlockPos pos; RenderChunk chunk; CompiledChunk before;
        Section(BlockPos pos) { this.pos = pos; }

        /**
         * Only tryLock is used, so a contended lock defers the check to the next tick instead of
         * blocking the client thread. Locks are always taken chunk first, then task.
         */
        boolean uploaded(Minecraft mc, Set<RenderChunk> rebuild)
                throws ReflectiveOperationException
        {
            ViewFrustum view = (ViewFrustum) FRUSTUM.get(mc.field_71438_f);
            // Without a frustum nothing can be resolved yet, so the section is not done.
            if (view == null) return false;
            RenderChunk current = (RenderChunk) LOOKUP.invoke(view, pos);
            // The lookup wraps around the view grid; only a chunk at exactly this
            // section counts.
            if (current == null || !current.func_178568_j().equals(pos)) return false;
            // A newly resolved chunk is never done in the same call. It is recorded and queued for
            // a rebuild, and freshness is judged on later ticks. reload() nulls chunk, which
            // forces this path.
            if (chunk != current)
            {
                chunk = current;
                // Remember the current compile so a later, different one proves
                // the rebuild was published.
                before = current.func_178571_g();
                rebuild.add(current);
                return false;
            }
            // While the chunk stays dirty, keep asking for a rebuild and keep waiting.
            if (current.func_178569_m()) { request(mc, current); return false; }
            if (!current.func_178579_c().tryLock()) return false;
            try
            {
                ChunkCompileTaskGenerator task =
                        (ChunkCompileTaskGenerator) TASK.get(current);
                // With no task, or its lock held elsewhere, there is no finished compile to
                // compare yet.
                if (task == null || !task.func_178540_f().tryLock()) return false;
                try
                {
                    // Fresh only if a finished task installed new compiled data
                    // and the chunk has not been dirtied again.
                    return !current.func_178569_m()
                            && task.func_178546_a() == ChunkCompileTaskGenerator.Status.DONE
                            && current.func_178571_g() != before
                            && task.func_178544_c() == current.func_178571_g();
                }
                finally { task.func_178540_f().unlock(); }
            }
            finally { current.func_178579_c().unlock(); }
        }

        private void request(Minecraft mc, RenderChunk current)
                throws ReflectiveOperationException
        {
            // An exhausted budget leaves the chunk dirty, so the next tick's check asks again.
            if (requestBudget == 0) return;
            if (!current.func_178579_c().tryLock()) return;
            try
            {
                ChunkCompileTaskGenerator old =
                        (ChunkCompileTaskGenerator) TASK.get(current);
                if (old != null && !old.func_178540_f().tryLock()) return;
                try
                {
                    // Only request when the chunk is still dirty and no earlier
                    // task is still in progress.
                    if (!current.func_178569_m()
                            || old != null && old.func_178546_a()
                                    != ChunkCompileTaskGenerator.Status.DONE)
                        return;
                    // The budget is spent before submission, so a rejected request still counts.
                    // The second request of a tick gives 2 - 0 = 2.
                    requestBudget--; maxRequests =
                            Math.max(maxRequests, REQUESTS_PER_TICK - requestBudget);
                    // Only an accepted request is followed up and counted in queuedRebuilds.
                    if (((ChunkRenderDispatcher) DISPATCHER.get(mc.field_71438_f))
                            .func_178507_a(current))
                    {
                        current.func_188282_m();
                        queuedRebuilds++;
                    }
                }
                finally { if (old != null) old.func_178540_f().unlock(); }
            }
            finally { current.func_178579_c().unlock(); }
        }

        /**
         * A task lock held elsewhere also leaves the state as "busy". "fresh" compares against the
         * compile recorded when the chunk was resolved.
         */
        String diagnostic()
        {
            if (chunk == null) return pos + ":unresolved";
            String state = "busy";
            // Never block here; report "busy" while the lock is held elsewhere.
            if (chunk.func_178579_c().tryLock())
            {
                try
                {
                    ChunkCompileTaskGenerator task =
                            (ChunkCompileTaskGenerator) TASK.get(chunk);
                    if (task == null) state = "none";
                    else if (task.func_178540_f().tryLock()) try
                    { state = task.func_178546_a().name(); }
                    finally { task.func_178540_f().unlock(); }
                }
                catch (IllegalAccessException failure) { state = "inaccessible"; }
                finally { chunk.func_178579_c().unlock(); }
            }
            return pos + ":installed=" + chunk.func_178568_j()
                    + ",dirty=" + chunk.func_178569_m() + ",task=" + state
                    + ",fresh=" + (chunk.func_178571_g() != before);
        }
    }

    // A pending switch of a whole door group to the baked or unbaked state.
    private static final class Pending
    {
        /**
         * members is the root-first list collected in tick; sections holds one entry per distinct
         * render section.
         */
        final boolean baked; final List<SegmentedDoorTile> members;
        final List<Section> sections = new ArrayList<>();

        /**
         * Every member's clientBaked flips at once. The root stays unsuppressed and awaiting until
         * all sections publish. Masking rounds toward negative infinity, so x = -3 gives -16 and y
         * = 17 gives 16, and members sharing a section collapse to one entry.
         */
        Pending(SegmentedDoorTile root, boolean baked, List<SegmentedDoorTile> members)
        {
            this.baked = baked; this.members = members;
            Set<BlockPos> positions = new LinkedHashSet<>();
            for (SegmentedDoorTile tile : members)
            {
                tile.clientBaked = baked;
                // Origin of the 16-block render section containing the tile.
                positions.add(new BlockPos(tile.func_174877_v().func_177958_n() & ~15,
                        tile.func_174877_v().func_177956_o() & ~15,
                        tile.func_174877_v().func_177952_p() & ~15));
            }
            for (BlockPos pos : positions) sections.add(new Section(pos));
            root.clientAwaitingChunk = true; root.clientSuppressed = false;
        }

        boolean uploaded(Minecraft mc, Set<RenderChunk> rebuild)
                throws ReflectiveOperationException
        {
            // &= rather than && visits every section each tick, so all of them get resolved and
            // requested instead of stopping at the first that is not ready.
            boolean done = true;
            for (Section section : sections) done &= section.uploaded(mc, rebuild);
            return done;
        }
    }

    /**
     * A null world or a server world is ignored. Additions lock QUEUED, as the drain in tick does.
     */
    public static void changed(SegmentedDoorTile tile)
    {
        // Only client worlds outside vehicles are tracked.
        if (tile.func_145831_w() != null && tile.func_145831_w().field_72995_K
                && !(tile.func_145831_w() instanceof VehicleWorld))
            synchronized (QUEUED) { QUEUED.add(tile); }
    }

    /** Keeps pending membership but drops render chunk references so every
     * section is resolved again. */
    public static void reload()
    { for (Pending pending : ACTIVE.values()) if (pending != null)
            for (Section section : pending.sections) { section.chunk = null; section.before = null; }
    }

    /** Describes the pending publication state of a root tile's sections. */
    public static String diagnostic(SegmentedDoorTile root)
    {
        // A tracked root with no publication and an untracked root both map to null here.
        Pending pending = ACTIVE.get(root);
        if (pending == null) return "no-pending";
        StringBuilder text = new StringBuilder("baked=" + pending.baked);
        for (Section section : pending.sections)
            text.append(" [").append(section.diagnostic()).append(']');
        return text.toString();
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event)
    {
        // Only client worlds hold tracked tiles. Both the queue and the tracked roots drop tiles
        // of the world being unloaded.
        if (event.getWorld().field_72995_K)
        {
            synchronized (QUEUED)
            { QUEUED.removeIf(tile -> tile.func_145831_w() == event.getWorld()); }
            ACTIVE.keySet().removeIf(tile -> tile.func_145831_w() == event.getWorld());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event)
    {
        // Work runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) return;
        synchronized (QUEUED)
        {
            if (!QUEUED.isEmpty())
            {
                // Tiles of another world or invalidated tiles are discarded. putIfAbsent keeps any
                // publication already pending for the root.
                for (SegmentedDoorTile tile : QUEUED)
                    if (tile.func_145831_w() == mc.field_71441_e && !tile.func_145837_r())
                    {
                        SegmentedDoorTile root = tile.root();
                        if (root.ready() && root.isRoot())
                            ACTIVE.putIfAbsent(root, null);
                    }
                QUEUED.clear();
            }
        }
        if (ACTIVE.isEmpty()) return;
        // Roots visited earlier in the iteration get the two requests first. The rest wait for
        // later ticks.
        requestBudget = REQUESTS_PER_TICK;
        // Each chunk is marked once even when several groups resolve it in the same tick.
        Set<RenderChunk> rebuild = new LinkedHashSet<>();
        try
        {
            Iterator<Map.Entry<SegmentedDoorTile, Pending>> it =
                    ACTIVE.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<SegmentedDoorTile, Pending> entry = it.next();
                SegmentedDoorTile root = entry.getKey();
                // A root that left the world, was replaced at its position or is no longer a root
                // stops being tracked, and any pending publication is dropped.
                if (root.func_145831_w() != mc.field_71441_e || root.func_145837_r()
                        || SegmentedDoorTile.at(mc.field_71441_e, root.func_174877_v()) != root
                        || !root.isRoot()) { it.remove(); continue; }
                // Collect the group from the root downwards; stop at the first
                // missing or mismatched member.
                List<SegmentedDoorTile> members = new ArrayList<>();
                boolean complete = true;
                // The member at each row must report that row as topOffset and share the root's
                // height.
                for (int row = 0; row < root.height; row++)
                {
                    SegmentedDoorTile member = SegmentedDoorTile.at(
                            mc.field_71441_e, root.func_174877_v().func_177979_c(row));
                    if (member == null || !member.ready() || member.topOffset != row
                            || member.height != root.height)
                    { complete = false; break; }
                    members.add(member);
                }
                if (!complete)
                {
                    // A pending publication is kept until the group is complete again.
                    if (entry.getValue() == null) it.remove();
                    continue;
                }
                Pending pending = entry.getValue();
                // eligible also decides below whether a root with nothing pending stays tracked.
                boolean eligible = root.canBake();
                // Bake only a closed door that is at rest or already waiting for
                // its chunks.
                boolean wantsBaked = eligible && !root.targetOpen
                        && (root.clientAwaitingChunk
                            || SegmentedDoorVisuals.pose(root, 0) == 0);
                // Start a new publication when any member or the pending one
                // disagrees with the wanted state.
                boolean changed = false;
                for (SegmentedDoorTile member : members)
                    changed |= member.clientBaked != wantsBaked;
                // A replacement restarts every section from unresolved, discarding the compiles
                // recorded so far.
                if (changed || pending != null
                        && (pending.baked != wantsBaked || !pending.members.equals(members)))
                {
                    pending = new Pending(root, wantsBaked, members);
                    entry.setValue(pending);
                }
                if (pending != null)
                {
                    // An unfinished publication keeps the root tracked; continue skips the removal
                    // below.
                    if (!pending.uploaded(mc, rebuild)) continue;
                    // All touched sections are published; switch the visuals over.
                    root.clientAwaitingChunk = false;
                    root.clientSuppressed = pending.baked;
                    if (!pending.baked) SegmentedDoorVisuals.resume(root);
                    entry.setValue(null);
                }
                // Only a closed, eligible, unsuppressed group stays tracked, waiting to come to
                // rest. Suppressed, open or ineligible groups are dropped until changed() queues
                // them again.
                if (!root.clientSuppressed && !root.targetOpen && eligible) continue;
                it.remove();
            }
            // Mark the centre block of each newly resolved chunk for re-render.
            for (RenderChunk chunk : rebuild)
            {
                // Centre of the section: origin (16, 0, -32) gives (24, 8, -24), marked as a
                // one-block range.
                BlockPos pos = chunk.func_178568_j();
                int x = pos.func_177958_n() + 8, y = pos.func_177956_o() + 8, z = pos.func_177952_p() + 8;
                mc.field_71438_f.func_147585_a(x, y, z, x, y, z);
            }
        }
        catch (ReflectiveOperationException failure)
        {
            // Any reflection failure aborts the tick with an unchecked exception.
            throw new IllegalStateException(
                    "Segmented terrain publication failed", failure);
        }
    }
}
