/*
 * Keeps a per-level registry of block entities that hold contained fluids, and refreshes and
 * publishes each one's fluid, geometry, light and client events once per level tick. Block
 * changes, chunk loads and unloads, fluid writes through set, bucket clicks and block placement
 * all feed hosts into a pending queue. The tick first turns changed chunks into queued border
 * hosts, then refreshes every pending host's geometry, then publishes each one. All state lives in
 * static maps keyed by Level identity and is dropped on level unload. Closed levels stay in a weak
 * set so late events cannot queue work for them.
 */
package com.evmevel.neoforge.fluid;

import com.evmevel.neoforge.NativeAuxiliaryLight;
import com.evmevel.neoforge.NativeJoinDependencies;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

@EventBusSubscriber(modid = "evmevel")
public final class NativeFluidWorld {
    /**
     * Hosts waiting to be refreshed and published at the next post-tick of their level. Identity
     * sets are used, so two distinct host objects are never merged by equals.
     */
    private static final Map<Level, Set<ContainedFluidHost>> PENDING = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Chunks, packed with ChunkPos.toLong, that loaded or unloaded since the level's last
     * post-tick.
     */
    private static final Map<Level, Set<Long>> CHUNK_PENDING = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Running count of hosts requeued because a chunk beside them changed. It only grows until the
     * level unloads.
     */
    private static final Map<Level, Long> CHUNK_INVALIDATIONS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Per level, block position packed with asLong mapped to the host there. Only hosts with a
     * fluid type on at least one side and a non-empty volume are entered, so point and immersion
     * lookups skip empty hosts.
     */
    private static final Map<Level, Long2ObjectMap<ContainedFluidHost>> CONTACTS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Snapshot of a host's three revision counters at publish time. A missing earlier snapshot
     * counts as changed for both checks. A change in the model counter alone does not count as a
     * neighbor change, so it never requeues the 26 surrounding hosts.
     */
    record Revision(long fluid, long geometry, long model) {
        boolean neighborsChanged(Revision before) {
            return before == null || fluid != before.fluid || geometry != before.geometry;
        }

        boolean modelChanged(Revision before) {
            return before == null || model != before.model;
        }
    }

    /**
     * Last revision published for each host, used by changed to decide whether neighbors must be
     * requeued.
     */
    private static final Map<ContainedFluidHost, Revision> PUBLISHED =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Levels that have unloaded and not loaded again. The weak backing map lets a discarded Level
     * be garbage collected while it is still marked closed.
     */
    private static final Set<Level> CLOSED = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private NativeFluidWorld() {}

    /**
     * Guard used by nearly every entry point. It throws when a server level is touched off its
     * server thread, does not check the thread for client levels, and returns false for a null or
     * closed level.
     */
    public static boolean open(Level level) {
        if (level instanceof ServerLevel server && !server.getServer().isSameThread()) {
            throw new IllegalStateException("Contained fluids require owning server thread");
        }
        return level != null && !CLOSED.contains(level);
    }

    /**
     * Accepts only side 0 or 1, exactly 1000 mB of a non-gaseous fluid, and an empty side that the
     * current volume has or can open. For example, a 500 mB stack or a gas with density 0 is
     * rejected even when the side is free.
     */
    public static boolean canFill(ContainedFluidHost host, int side, FluidStack incoming) {
        return host.fluidActionsAllowed() && side >= 0 && side < 2 && !incoming.isEmpty()
                && incoming.getAmount() == 1000 && !gaseous(incoming)
                && !host.containedFluids().occupied(side)
                && (host.openingFluidVolume() || host.fluidVolumeSnapshot().hasSide(side));
    }

    /**
     * Returns true only when the write moved the host's revision, so writing a value that leaves
     * the revision unchanged returns false and notifies nobody. After a real change it tells the
     * host, queues it for publishing, and on a server tells the sponge logic about the position.
     */
    public static boolean set(ContainedFluidHost host, int side, FluidStack fluid) {
        if (NativeRampHeldOwners.blocked(host.fluidOwner().getLevel(), host.fluidOwner().getBlockPos())) return false;
        if (!host.fluidActionsAllowed() || !installed(host)) return false;
        long before = host.containedFluids().revision();
        host.containedFluids().set(side, fluid, host.fluidOwner().getLevel().registryAccess());
        if (before == host.containedFluids().revision()) return false;
        host.containedFluidsChanged();
        queue(host);
        if (host.fluidOwner().getLevel() instanceof ServerLevel server)
            NativeFluidSponge.changed(server, host.fluidOwner().getBlockPos());
        return true;
    }

    /**
     * Reopens a level that loads again after an earlier unload.
     */
    @SubscribeEvent
    public static void load(LevelEvent.Load event) {
        if (event.getLevel() instanceof Level level) CLOSED.remove(level);
    }

    /**
     * CLOSED is checked again while holding the PENDING map's own lock, the same lock unload takes
     * when it removes the level's set. A level closed after open() returned true therefore does
     * not get a fresh pending set.
     */
    public static void queue(ContainedFluidHost host) {
        Level level = host.fluidOwner().getLevel();
        if (!open(level)) return;
        synchronized (PENDING) {
            if (!CLOSED.contains(level))
                PENDING.computeIfAbsent(level, ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(host);
        }
    }

    /**
     * Full teardown for a host whose block is gone. Unlike unloaded it also marks join
     * dependencies changed, requeues all 26 neighbors so their geometry can be rebuilt without it,
     * and clears its auxiliary light when the chunk is still loaded.
     */
    public static void removed(ContainedFluidHost host) {
        NativeJoinDependencies.changed(host.fluidOwner().getLevel(), host.fluidOwner().getBlockPos());
        NativeJoinDependencies.forget(host.fluidOwner());
        forget(host);
        PUBLISHED.remove(host);
        Level level = host.fluidOwner().getLevel();
        if (open(level)) queueNeighbors(level, host.fluidOwner().getBlockPos());
        var pending = PENDING.get(level);
        if (pending != null) pending.remove(host);
        if (open(level) && level.isClientSide()) NeoForge.EVENT_BUS.post(new NativeFluidEvents.Removed(host));
        if (level != null && loaded(level, host.fluidOwner().getBlockPos())) {
            var lightManager = level.getAuxLightManager(host.fluidOwner().getBlockPos());
            if (lightManager != null) lightManager.removeLightAt(host.fluidOwner().getBlockPos());
        }
    }

    /**
     * Lighter teardown for a chunk unload. It drops registry state and the pending entry but
     * leaves neighbors and light untouched.
     */
    public static void unloaded(ContainedFluidHost host) {
        NativeJoinDependencies.forget(host.fluidOwner());
        forget(host);
        PUBLISHED.remove(host);
        Level level = host.fluidOwner().getLevel();
        var pending = PENDING.get(level);
        if (pending != null) pending.remove(host);
        if (open(level) && level.isClientSide()) NeoForge.EVENT_BUS.post(new NativeFluidEvents.Removed(host));
    }

    /**
     * Removes the contact only if the slot still points to this exact host, so a newer host at the
     * same position keeps its entry. A level's map is dropped once it becomes empty.
     */
    private static void forget(ContainedFluidHost host) {
        Level level = host.fluidOwner().getLevel();
        if (!open(level)) return;
        var contacts = CONTACTS.get(level);
        long pos = host.fluidOwner().getBlockPos().asLong();
        if (contacts != null && contacts.get(pos) == host) {
            contacts.remove(pos);
            if (contacts.isEmpty()) CONTACTS.remove(level);
        }
    }

    /**
     * Registers the host as a contact when either side has a fluid type and its volume has at
     * least one cell. Otherwise it removes any existing entry.
     */
    private static void contact(ContainedFluidHost host) {
        var slots = host.effectiveFluidSnapshot();
        if ((slots.side(0).fluidType() == null && slots.side(1).fluidType() == null)
                || host.fluidVolumeSnapshot().cells().isEmpty()) {
            forget(host);
            return;
        }
        Level level = host.fluidOwner().getLevel();
        CONTACTS.computeIfAbsent(level, ignored -> new Long2ObjectOpenHashMap<>())
                .put(host.fluidOwner().getBlockPos().asLong(), host);
    }

    /**
     * Chunk coordinates come from an arithmetic shift by 4. For example, x = -1 maps to chunk -1
     * and x = 17 maps to chunk 1.
     */
    public static boolean loaded(Level level, BlockPos pos) {
        return open(level) && level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Besides being open, unremoved and in a loaded chunk, the level must still return this very
     * object at its position. A replaced block entity at the same spot therefore fails.
     */
    public static boolean installed(ContainedFluidHost host) {
        BlockEntity owner = host.fluidOwner();
        Level level = owner.getLevel();
        return open(level) && !owner.isRemoved() && loaded(level, owner.getBlockPos())
                && level.getBlockEntity(owner.getBlockPos()) == owner;
    }

    /**
     * Runs after each level tick. Removing the chunk and pending sets first means anything queued
     * while they are processed lands in new sets handled on the next tick.
     */
    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        Level level = event.getLevel();
        if (!open(level)) return;
        var changedChunks = CHUNK_PENDING.remove(level);
        if (changedChunks != null) for (long packed : changedChunks) {
            int cx = ChunkPos.getX(packed), cz = ChunkPos.getZ(packed);
            NativeJoinDependencies.chunk(level, cx, cz);
            // Each changed chunk and its 8 neighbors are scanned, but only from chunks that are
            // loaded right now.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                var chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (BlockEntity owner : chunk.getBlockEntities().values()) {
                    if (!(owner instanceof ContainedFluidHost host)) continue;
                    int localX = owner.getBlockPos().getX() & 15, localZ = owner.getBlockPos().getZ() & 15;
                    // In a neighbor chunk only hosts on the edge touching the changed chunk are
                    // kept. For example, with chunk 3 changed, a host in chunk 2 at x = 47 (local
                    // 15) is kept and one at x = 40 (local 8) is skipped. A corner chunk requires
                    // both edges, and hosts inside the changed chunk itself are always kept.
                    if (dx < 0 && localX != 15 || dx > 0 && localX != 0
                            || dz < 0 && localZ != 15 || dz > 0 && localZ != 0) continue;
                    if (installed(host)) {
                        queue(host);
                        CHUNK_INVALIDATIONS.merge(level, 1L, Long::sum);
                    }
                }
            }
        }
        var pending = PENDING.remove(level);
        if (pending == null) return;
        // Refresh every pending host's geometry before publishing any of them.
        for (ContainedFluidHost host : pending) if (installed(host)) host.refreshFluidGeometry();
        // Publishing happens in a second pass, so every host already has fresh geometry when a
        // neighbor's revisions are compared.
        for (ContainedFluidHost host : pending) if (installed(host)) changed(host);
    }

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        chunkChanged(event);
    }

    @SubscribeEvent
    public static void chunkUnloaded(ChunkEvent.Unload event) {
        chunkChanged(event);
    }

    /**
     * Loads and unloads are handled alike. Non-Level accessors are ignored, and the same
     * lock-and-recheck as queue keeps closed levels from gaining a new set.
     */
    private static void chunkChanged(ChunkEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        synchronized (CHUNK_PENDING) {
            if (!CLOSED.contains(level))
                CHUNK_PENDING.computeIfAbsent(level, ignored -> new HashSet<>())
                        .add(event.getChunk().getPos().toLong());
        }
    }

    /**
     * Returns 0 for a level that has had no chunk-driven requeue yet or has unloaded.
     */
    public static long chunkInvalidations(Level level) {
        return CHUNK_INVALIDATIONS.getOrDefault(level, 0L);
    }

    /**
     * Marks the level closed before clearing its maps, so queue and chunkChanged stop adding to
     * it. Published revisions are filtered by each host's level identity because that map is keyed
     * by host, not level.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof Level level) {
            NativeJoinDependencies.unload(level);
            CLOSED.add(level);
        }
        PENDING.remove(event.getLevel());
        CONTACTS.remove(event.getLevel());
        CHUNK_PENDING.remove(event.getLevel());
        CHUNK_INVALIDATIONS.remove(event.getLevel());
        PUBLISHED.keySet().removeIf(host -> host.fluidOwner().getLevel() == event.getLevel());
    }

    /**
     * Publishes one host. installed is checked again after refreshFluidGeometry, so a host that
     * stops being installed during the refresh is neither registered nor published.
     */
    public static void changed(ContainedFluidHost host) {
        if (!installed(host)) return;
        host.refreshFluidGeometry();
        if (!installed(host)) return;
        contact(host);
        BlockEntity owner = host.fluidOwner();
        Level level = owner.getLevel();
        Revision next = new Revision(host.effectiveFluidSnapshot().revision,
                host.fluidGeometryRevision(), host.modelDataRevision());
        // put returns the earlier revision, which is null the first time a host is published, so a
        // first publish always requeues neighbors and reports a model change.
        Revision before = PUBLISHED.put(host, next);
        boolean neighbors = next.neighborsChanged(before);
        boolean model = next.modelChanged(before);
        if (neighbors) queueNeighbors(level, owner.getBlockPos());
        // The host's own light is clamped to 0..15 (20 becomes 15, -3 becomes 0). It is then
        // raised to the brightest light level of the fluids on either side before being published.
        int light = Math.max(0, Math.min(15, host.intrinsicContainedLight()));
        for (int side = 0; side < 2; side++) {
            FluidStack fluid = host.containedFluids().get(side);
            if (!fluid.isEmpty()) light = Math.max(light, fluid.getFluidType().getLightLevel(fluid));
        }
        NativeAuxiliaryLight.publish(level, owner.getBlockPos(), light);
        if (level.isClientSide()) NeoForge.EVENT_BUS.post(new NativeFluidEvents.Updated(host, model));
    }

    /**
     * Queues the host at pos only when the accessor is a real Level, the chunk is loaded, and the
     * block entity there is a host.
     */
    public static void queueAt(LevelAccessor accessor, BlockPos pos) {
        if (accessor instanceof Level level && loaded(level, pos)
                && level.getBlockEntity(pos) instanceof ContainedFluidHost host) queue(host);
    }

    /**
     * A block change requeues the host at that position, if any, and every host in the 26
     * surrounding positions.
     */
    public static void blockChanged(Level level, BlockPos pos) {
        if (!open(level)) return;
        NativeJoinDependencies.changed(level, pos);
        queueAt(level, pos);
        queueNeighbors(level, pos);
    }

    /**
     * Visits the full 3x3x3 cube minus its center, diagonals included, so hosts whose shape
     * depends on a corner neighbor are refreshed too.
     */
    private static void queueNeighbors(Level level, BlockPos pos) {
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
            if (x == 0 && y == 0 && z == 0) continue;
            BlockPos neighbor = pos.offset(x, y, z);
            if (loaded(level, neighbor) && level.getBlockEntity(neighbor) instanceof ContainedFluidHost host)
                queue(host);
        }
    }

    public static int light(BlockGetter level, BlockPos pos) {
        return NativeAuxiliaryLight.read(level, pos);
    }

    /**
     * A fluid counts as gaseous when tagged as gaseous or when its density is zero or below. An
     * empty stack is never gaseous.
     */
    public static boolean gaseous(FluidStack fluid) {
        return !fluid.isEmpty() && (fluid.is(Tags.Fluids.GASEOUS)
                || fluid.getFluidType().getDensity(fluid) <= 0);
    }

    /**
     * Flowing fluids are mapped to their source fluid, and the result is always a full 1000 mB
     * bucket. For example, flowing water gives 1000 mB of water.
     */
    public static FluidStack fromState(FluidState state) {
        if (state.isEmpty()) return FluidStack.EMPTY;
        Fluid fluid = state.getType();
        if (fluid instanceof FlowingFluid flowing) {
            fluid = flowing.getSource();
        }
        return new FluidStack(fluid, 1000);
    }

    /**
     * Only contact hosts are consulted. The point is converted to coordinates local to its block
     * before the volume decides which side holds it, and a negative side means the point is in
     * neither side's volume.
     */
    public static FluidStack atPoint(Level level, Vec3 point) {
        if (!open(level)) return FluidStack.EMPTY;
        var contacts = CONTACTS.get(level);
        if (contacts == null) return FluidStack.EMPTY;
        BlockPos pos = BlockPos.containing(point);
        ContainedFluidHost host = contacts.get(pos.asLong());
        if (host == null || !installed(host)) return FluidStack.EMPTY;
        int side = host.fluidVolumeSnapshot().sideAt(point.x - pos.getX(),
                point.y - pos.getY(), point.z - pos.getZ());
        if (side < 0) return FluidStack.EMPTY;
        return host.effectiveFluidSnapshot().side(side).fluid();
    }

    /**
     * The state is replaced only when the point lies inside the queried block. A fluid whose
     * legacy block is air leaves the original state unchanged.
     */
    public static BlockState viewpoint(BlockState original, BlockGetter getter, BlockPos pos, Vec3 point) {
        if (!(getter instanceof Level level) || !BlockPos.containing(point).equals(pos)) return original;
        var fluid = atPoint(level, point);
        if (fluid.isEmpty()) return original;
        var state = fluid.getFluid().defaultFluidState().createLegacyBlock();
        return state.isAir() ? original : state;
    }

    public static void immersion(Level level, AABB bounds, BiConsumer<FluidType, Double> consumer) {
        if (!open(level)) return;
        var contacts = CONTACTS.get(level);
        if (contacts == null) return;
        // The floor of the minimum and the ceiling of the maximum bound the block range, with the
        // upper end exclusive. For example, x from 0.3 to 1.7 scans blocks 0 and 1.
        int x0 = Mth.floor(bounds.minX), x1 = Mth.ceil(bounds.maxX);
        int y0 = Mth.floor(bounds.minY), y1 = Mth.ceil(bounds.maxY);
        int z0 = Mth.floor(bounds.minZ), z1 = Mth.ceil(bounds.maxZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Map<FluidType, Double> depths = new IdentityHashMap<>();
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) {
            pos.set(x, y, z);
            ContainedFluidHost host = contacts.get(pos.asLong());
            if (host == null || !installed(host)) continue;
            var data = host.effectiveFluidSnapshot();
            for (var cell : host.fluidVolumeSnapshot().cells()) {
                var type = data.side(cell.side()).fluidType();
                if (type == null) continue;
                AABB b = cell.box();
                // Strict comparisons mean a box that only touches a cell's face does not count as
                // inside it.
                if (bounds.maxX > x + b.minX && bounds.minX < x + b.maxX
                        && bounds.maxY > y + b.minY && bounds.minY < y + b.maxY
                        && bounds.maxZ > z + b.minZ && bounds.minZ < z + b.maxZ) {
                    // Depth is the cell's top in world coordinates minus the bottom of the box,
                    // kept as the maximum per fluid type. For example, a cell topping at 64.5 with
                    // the box bottom at 64.2 gives 0.3.
                    depths.merge(type, y + b.maxY - bounds.minY, Math::max);
                }
            }
        }
        depths.forEach(consumer);
    }

    /**
     * Three-way answer. It returns false when the level is closed or the chunk unloaded, null when
     * no host stands at pos, and otherwise whether a bucket may fill side 0.
     */
    public static Boolean bucketTarget(Level level, BlockPos pos, FluidStack incoming) {
        if (!open(level) || !loaded(level, pos)) return false;
        if (!(level.getBlockEntity(pos) instanceof ContainedFluidHost host)) return null;
        host.refreshFluidGeometry();
        return installed(host) && canFill(host, 0, incoming);
    }

    /**
     * Prefers the stack supplied by the bucket context. Without one it assumes 1000 mB of the
     * given fluid.
     */
    private static FluidStack incoming(Fluid fluid) {
        Object context = NativeBucketContext.incoming();
        return context instanceof FluidStack stack ? stack
                : new FluidStack(fluid, 1000);
    }

    public static boolean canPlaceLiquid(BlockGetter getter, BlockPos pos, Fluid fluid) {
        if (!(getter instanceof Level level) || !open(level)
                || !NativeBucketContext.permits(level, pos) || !loaded(level, pos)) return false;
        if (!(level.getBlockEntity(pos) instanceof ContainedFluidHost host)) return false;
        host.refreshFluidGeometry();
        if (!installed(host)) return false;
        FluidStack incoming = incoming(fluid);
        // The is check rejects a context stack holding a different fluid than the one being
        // placed.
        return incoming.is(fluid) && canFill(host, 0, incoming);
    }

    public static boolean placeLiquid(LevelAccessor accessor, BlockPos pos, FluidState fluid) {
        if (!(accessor instanceof Level level) || !open(level)
                || !NativeBucketContext.permits(level, pos) || !loaded(level, pos)) return false;
        if (!(level.getBlockEntity(pos) instanceof ContainedFluidHost host)) return false;
        host.refreshFluidGeometry();
        if (!installed(host)) return false;
        FluidStack incoming = incoming(fluid.getType());
        if (!canFill(host, 0, incoming)) return false;
        // On the client it reports success without changing anything. On the server success
        // depends on set actually changing the host.
        return level.isClientSide() || set(host, 0, incoming);
    }

    /**
     * Only side 0 can be picked up, and only when a fresh empty bucket would take exactly 1000 mB
     * of it. On the client the filled bucket is returned without clearing the host.
     */
    public static ItemStack pickupBlock(LevelAccessor accessor, BlockPos pos) {
        if (!(accessor instanceof Level level) || !loaded(level, pos)
                || !(level.getBlockEntity(pos) instanceof ContainedFluidHost host)) return ItemStack.EMPTY;
        FluidStack stored = host.containedFluids().get(0);
        if (stored.isEmpty()) return ItemStack.EMPTY;
        var capability = FluidUtil.getFluidHandler(new ItemStack(Items.BUCKET));
        if (capability.isEmpty()) return ItemStack.EMPTY;
        IFluidHandlerItem bucket = capability.get();
        if (bucket.fill(stored, IFluidHandler.FluidAction.SIMULATE) != 1000)
            return ItemStack.EMPTY;
        bucket.fill(stored, IFluidHandler.FluidAction.EXECUTE);
        if (!level.isClientSide() && !set(host, 0, FluidStack.EMPTY))
            return ItemStack.EMPTY;
        return bucket.getContainer();
    }

    /**
     * Runs at lowest priority, after other handlers of the click. A one-item copy of the held
     * stack is probed for a fluid capability, so the real stack is untouched until the transfer is
     * committed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bucket(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = player.level();
        BlockPos pos = event.getPos();
        if (!loaded(level, pos) || !(level.getBlockEntity(pos) instanceof ContainedFluidHost host)) return;
        host.refreshFluidGeometry();
        if (!installed(host)) return;
        ItemStack held = player.getItemInHand(event.getHand());
        ItemStack exercised = held.copyWithCount(1);
        var capability = FluidUtil.getFluidHandler(exercised);
        if (capability.isEmpty()) return;
        // A host that forbids fluid actions consumes any click made with a fluid container and
        // reports failure.
        if (!host.fluidActionsAllowed()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        IFluidHandlerItem container = capability.get();
        Direction face = event.getHitVec().getDirection();
        if (!player.isAlive() || player.isSpectator()
                || !level.mayInteract(player, pos) || !player.mayUseItemAt(pos, face, held))
            return;
        // The hit point is made local to the block and moved 0.001 along the clicked face's
        // direction before the host maps it to a side.
        Vec3 hit = event.getHitVec().getLocation()
                .subtract(pos.getX(), pos.getY(), pos.getZ())
                .add(face.getStepX() * 0.001, face.getStepY() * 0.001, face.getStepZ() * 0.001);
        int side = host.containedFluidSide(hit.x, hit.y, hit.z);
        if (side < 0 || side > 1) return;
        // A simulated drain decides the mode. A non-empty result means the container is poured
        // into the host, otherwise the host's stored fluid is taken out into the container.
        FluidStack incoming = container.drain(1000, IFluidHandler.FluidAction.SIMULATE);
        FluidStack stored = host.containedFluids().get(side);
        boolean fill = !incoming.isEmpty();
        // The click is consumed here; it only reports success once the transfer is possible.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        if (fill ? !canFill(host, side, incoming)
                : stored.isEmpty()
                || container.fill(stored, IFluidHandler.FluidAction.SIMULATE) != 1000)
            return;
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Success is reported on both sides, but only the server moves fluid, after checking that
        // the host is still installed.
        if (level.isClientSide() || !installed(host)) return;
        if (fill) container.drain(1000, IFluidHandler.FluidAction.EXECUTE);
        else container.fill(stored, IFluidHandler.FluidAction.EXECUTE);
        if (!set(host, side, fill ? incoming : FluidStack.EMPTY)) return;
        // In creative mode the held stack is left as it was. Otherwise one item is consumed and
        // the result goes to the hand if it emptied, else into the inventory, or is dropped when
        // the inventory is full.
        if (!player.getAbilities().instabuild) {
            ItemStack result = container.getContainer();
            held.shrink(1);
            if (held.isEmpty()) {
                player.setItemInHand(event.getHand(), result);
            } else if (!player.getInventory().add(result)) {
                player.drop(result, false);
            }
        }
        // The sound comes from the fluid that moved, so pouring into the host plays its
        // bucket-empty sound and taking from it plays bucket-fill.
        SoundEvent sound = (fill ? incoming : stored).getFluidType().getSound(
                fill ? incoming : stored,
                fill ? SoundActions.BUCKET_EMPTY : SoundActions.BUCKET_FILL);
        if (sound != null) level.playSound(null, pos, sound, SoundSource.BLOCKS, 1F, 1F);
    }

    /**
     * Server only. Multi-place events contribute all their replaced snapshots, and each host's
     * geometry is refreshed once before any fill is worked out.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
        var replaced = event instanceof BlockEvent.EntityMultiPlaceEvent multi
                ? multi.getReplacedBlockSnapshots() : List.of(event.getBlockSnapshot());
        Set<ContainedFluidHost> hosts = Collections.newSetFromMap(new IdentityHashMap<>());
        for (var snapshot : replaced) {
            BlockPos pos = snapshot.getPos();
            if (loaded(level, pos) && level.getBlockEntity(pos) instanceof ContainedFluidHost host)
                hosts.add(host);
        }
        for (ContainedFluidHost host : hosts) if (installed(host)) host.refreshFluidGeometry();
        Map<ContainedFluidHost, Placement> fills = new IdentityHashMap<>();
        for (var snapshot : replaced) {
            BlockPos pos = snapshot.getPos();
            if (!loaded(level, pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof ContainedFluidHost host) || !hosts.contains(host))
                continue;
            Placement fill = fills.computeIfAbsent(host, ignored -> new Placement());
            FluidStack previous = fromState(snapshot.getState().getFluidState());
            // The fallback is the first non-gaseous fluid that was in a replaced block, such as a
            // water source the block was placed into.
            if (!previous.isEmpty() && !gaseous(previous) && fill.fallback.isEmpty()) fill.fallback = previous;
            for (Direction direction : host.fluidPlacementFaces()) {
                BlockPos next = pos.relative(direction);
                if (!loaded(level, next)) continue;
                FluidStack adjacent = fromState(level.getFluidState(next));
                if (adjacent.isEmpty() || gaseous(adjacent)) continue;
                // The probe point lies 0.51 from the block center toward the face, just outside
                // it. For example, EAST probes (1.01, 0.5, 0.5). A later face that maps to the
                // same side overwrites an earlier one.
                int side = host.containedFluidSide(
                        0.5 + direction.getStepX() * 0.51,
                        0.5 + direction.getStepY() * 0.51,
                        0.5 + direction.getStepZ() * 0.51);
                if (side >= 0 && side < 2) fill.sides[side] = adjacent;
            }
        }
        for (var entry : fills.entrySet()) {
            ContainedFluidHost host = entry.getKey();
            Placement fill = entry.getValue();
            if (!installed(host)) continue;
            // If any adjacent fluid was found, only those per-side fluids are used and the
            // fallback is ignored. Otherwise the fallback is offered to both sides, and sides that
            // are occupied or refuse placement fluid are skipped.
            boolean boundary = !fill.sides[0].isEmpty() || !fill.sides[1].isEmpty();
            for (int side = 0; side < 2; side++) {
                FluidStack value = boundary ? fill.sides[side] : fill.fallback;
                if (value.isEmpty() || host.containedFluids().occupied(side)
                        || !host.acceptsPlacementFluid(side)) continue;
                set(host, side, value);
            }
        }
    }

    /**
     * Per-host collector for one placement event, holding an optional fallback fluid and one
     * candidate fluid for each of the two sides.
     */
    private static final class Placement {
        FluidStack fallback = FluidStack.EMPTY;
        final FluidStack[] sides = {FluidStack.EMPTY, FluidStack.EMPTY};
    }
}
