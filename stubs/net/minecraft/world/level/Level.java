// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * A world kept in memory: block states and block entities by position (in chunks made on demand), entities,
 * scheduled block ticks and game time. setBlock runs the blocks' removal, placement, block entity and
 * neighbour hooks; tick(BooleanSupplier) runs scheduled ticks, block entity tickers and entities.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public boolean captureBlockSnapshots;
    public final RandomSource random = RandomSource.create();
    protected final ResourceKey<Level> dimension;
    protected RegistryAccess registryAccess;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private long gameTime, dayTime;

    private record Scheduled(BlockPos pos, Block block, net.minecraft.world.level.material.Fluid fluid, long due) {}

    protected Level() { this(false, OVERWORLD, null); }
    protected Level(boolean clientSide) { this(clientSide, OVERWORLD, null); }
    protected Level(boolean clientSide, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        this.isClientSide = clientSide; this.dimension = dimension; this.registryAccess = registryAccess;
    }

    @Override public void close() {}
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    public void setRegistryAccess(RegistryAccess access) { registryAccess = access; }
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public RandomSource getRandom() { return random; }
    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long t) { dayTime = t; }
    public GameRules getGameRules() { return gameRules; }
    @Override public WorldBorder getWorldBorder() { return worldBorder; }
    public ChunkSource getChunkSource() { return chunkSource; }
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
    /**
     * Height is fixed at 384 blocks from -64 in every dimension. Minecraft takes both from the
     * dimension type, so its Nether and End span 256 blocks from 0.
     */
    @Override public int getHeight() { return 384; }
    @Override public int getMinBuildHeight() { return -64; }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000; }
    public boolean mayInteract(Player player, BlockPos pos) { return true; }
    /**
     * Day is the first half of each 24000-tick cycle here. Minecraft's isDay tests sky darkness
     * instead and is false in fixed-time dimensions.
     */
    public boolean isDay() { return dayTime % 24000 < 12000; }
    /**
     * It never rains here, whereas Minecraft reads the level's rain level.
     */
    public boolean isRaining() { return false; }
    /**
     * Loaded means only inside the world bounds here; Minecraft also asks whether the chunk is
     * loaded.
     */
    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }
    /**
     * Every position ticks here, while Minecraft checks the chunk's ticking status;
     * shouldTickBlocksAt below is the same.
     */
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    /**
     * Both overloads do nothing here; in NeoForge they clear the capability caches for the
     * position or chunk.
     */
    public void invalidateCapabilities(BlockPos pos) {}
    public void invalidateCapabilities(net.minecraft.world.level.ChunkPos pos) {}
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS; }

    // Chunks.
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }
    /**
     * Makes an empty chunk the first time a position in it is written, where Minecraft loads or
     * generates it. Reads through getBlockState or getBlockEntity never make one and see air or
     * null.
     */
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /** The chunk if anything was ever stored in it, else null. */
    public LevelChunk getChunkIfMade(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }
    public java.util.Collection<LevelChunk> loadedChunks() { return chunks.values(); }
    /**
     * Reports a chunk at every position, even one never made.
     */
    @Override public boolean hasChunkAt(BlockPos pos) { return true; }

    // Blocks.
    @Override public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk c = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk c = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return c == null ? null : c.getBlockEntity(pos);
    }
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos().immutable();
        if (isOutsideBuildHeight(pos)) return;
        BlockEntity old = getChunkAt(pos).blockEntities().put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        if (old != be) be.onLoad();
    }
    public void removeBlockEntity(BlockPos pos) {
        LevelChunk c = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        BlockEntity be = c == null ? null : c.blockEntities().remove(pos);
        if (be != null) be.setRemoved();
    }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, Block.UPDATE_LIMIT); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int limit) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        getChunkAt(pos).setBlockState(pos, state, moving);
        setBlocksDirty(pos, old, state);
        if (!isClientSide) old.onRemove(this, pos, state, moving);
        if (state.hasBlockEntity()) {
            BlockEntity be = getBlockEntity(pos);
            if (be == null || !be.getType().isValid(state)) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else be.setBlockState(state);
        } else if (old.hasBlockEntity() && getBlockEntity(pos) != null) {
            removeBlockEntity(pos);
        }
        if (!isClientSide) state.onPlace(this, pos, old, moving);
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        // Unlike Minecraft, this change does not also notify comparators through
        // updateNeighbourForOutputSignal when the new state has an analog output.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, old.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && limit > 0) {
            int next = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState ns = getBlockState(n);
                BlockState updated = ns.updateShape(d.getOpposite(), state, this, n, pos);
                if (updated != ns) {
                    if (updated.isAir() && !ns.isAir()) destroyBlock(n, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, limit - 1);
                    else setBlock(n, updated, next, limit - 1);
                }
            }
        }
        return true;
    }
    @Override public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (moving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }
    @Override public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int limit) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, limit);
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    /** The client-update and neighbour part of setBlock, for callers that changed the chunk themselves. */
    public void markAndNotifyBlock(BlockPos pos, LevelChunk chunk, BlockState old, BlockState now, int flags, int limit) {
        sendBlockUpdated(pos, old, now, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && limit > 0) {
            int next = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction d : Direction.values()) neighborShapeChanged(d.getOpposite(), now, pos.relative(d), pos, next, limit - 1);
        }
    }
    /** Lets the block at pos react to a shape change of its neighbour at from, on side side. */
    public void neighborShapeChanged(Direction side, BlockState neighbor, BlockPos pos, BlockPos from, int flags, int limit) {
        BlockState state = getBlockState(pos);
        BlockState updated = state.updateShape(side, neighbor, this, pos, from);
        if (updated == state) return;
        if (updated.isAir() && !state.isAir()) destroyBlock(pos, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, limit);
        else setBlock(pos, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, limit);
    }
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> cap, BlockPos pos, C context) {
        return cap.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> cap, BlockPos pos, BlockState state, BlockEntity be, C context) {
        return cap.getCapability(this, pos, state, be, context);
    }
    /**
     * Every position shares one fixed biome with rain precipitation, whereas Minecraft reads the
     * biome stored in the chunk.
     */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) { return PLAINS; }
    private static final net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> PLAINS = net.minecraft.core.Holder.direct(new net.minecraft.world.level.biome.Biome(net.minecraft.world.level.biome.Biome.Precipitation.RAIN));
    /** Client sync hook: this host keeps one world per side and sends nothing. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void setBlocksDirty(BlockPos pos, BlockState old, BlockState now) {}
    /** Tells the six neighbours of pos that it changed, unless a NeighborNotifyEvent listener cancels. */
    public void updateNeighborsAt(BlockPos pos, Block source) {
        var event = new net.neoforged.neoforge.event.level.BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos), java.util.EnumSet.allOf(Direction.class), false);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        for (Direction d : event.getNotifiedSides()) neighborChanged(pos.relative(d), source, pos);
    }
    /**
     * Posts no NeighborNotifyEvent here, whereas NeoForge posts one with the skipped side left
     * out.
     */
    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block source, Direction skip) {
        for (Direction d : Direction.values()) if (d != skip) neighborChanged(pos.relative(d), source, pos);
    }
    public void neighborChanged(BlockPos pos, Block source, BlockPos from) {
        if (isClientSide) return;
        // The neighbour reacts at once and can recurse deeply. Minecraft's server queues these
        // updates and caps how many chain together.
        getBlockState(pos).handleNeighborChanged(this, pos, source, from, false);
    }
    /** Tells the side neighbours that read a container's fill (analog output readers) that it changed. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block source) {
        // Notifies only side neighbours that have an analog output themselves. Minecraft notifies
        // comparators beside pos, including one reached through a solid block.
        for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos n = pos.relative(d);
            if (getBlockState(n).hasAnalogOutputSignal()) neighborChanged(n, source, pos);
        }
    }
    @Override public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }
    public void blockEvent(BlockPos pos, Block block, int id, int value) {
        // Runs the block event at once, whereas Minecraft's server queues block events and runs
        // them later in the tick.
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, id, value);
    }
    /**
     * Each call adds an entry even if the same block is already due at pos, so the block may tick
     * twice. Minecraft keeps one pending tick per position and type.
     */
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { scheduled.add(new Scheduled(pos.immutable(), block, null, gameTime + Math.max(delay, 0))); }
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) { scheduled.add(new Scheduled(pos.immutable(), null, fluid, gameTime + Math.max(delay, 0))); }
    public boolean hasScheduledTick(BlockPos pos, Block block) { return scheduled.stream().anyMatch(s -> s.pos.equals(pos) && s.block == block); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    /** A plain explosion: the blocks within radius of the centre and the entities in twice its reach, which ExplosionEvent.Detonate may edit; then the blocks left are destroyed. */
    public Explosion explode(Entity source, double x, double y, double z, float radius) {
        // Minecraft casts rays and weighs blast resistance. Here every non-air block in the sphere
        // is listed, and the entities found are neither hurt nor pushed.
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        int r = (int) Math.ceil(radius);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(x - r, y - r, z - r), BlockPos.containing(x + r, y + r, z + r)))
            if (p.distToCenterSqr(x, y, z) <= radius * radius && !getBlockState(p).isAir()) explosion.getToBlow().add(p.immutable());
        List<Entity> hit = getEntities(source, new AABB(x - 2 * radius, y - 2 * radius, z - 2 * radius, x + 2 * radius, y + 2 * radius, z + 2 * radius), e -> true);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(this, explosion, explosion.getToBlow(), hit));
        for (BlockPos p : explosion.getToBlow()) destroyBlock(p, true, source, Block.UPDATE_LIMIT);
        return explosion;
    }

    // Entities.
    @Override public boolean addFreshEntity(Entity entity) {
        // Refuses only this same instance when it is already present. Minecraft's server also
        // refuses an entity whose UUID is already in use.
        if (entities.contains(entity) || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }
    public void removeEntityFromLevel(Entity entity) { if (entities.remove(entity)) entity.onRemovedFromLevel(); }
    public Entity getEntity(int id) { for (Entity e : entities) if (e.getId() == id) return e; return null; }
    public Entity getEntity(UUID id) { for (Entity e : entities) if (e.getUUID().equals(id)) return e; return null; }
    public Iterable<Entity> entitiesForRendering() { return List.copyOf(entities); }
    public List<Entity> allEntities() { return List.copyOf(entities); }
    @Override public List<? extends Player> players() { List<Player> out = new ArrayList<>(); for (Entity e : entities) if (e instanceof Player p) out.add(p); return out; }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out, int limit) {
        for (Entity e : entities) {
            T t = test.tryCast(e);
            if (t != null && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(t)) { out.add(t); if (out.size() >= limit) return; }
        }
    }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            T t = test.tryCast(e);
            if (t != null && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }
    private int nextMapId;
    private final Map<net.minecraft.world.level.saveddata.maps.MapId, net.minecraft.world.level.saveddata.maps.MapItemSavedData> maps = new HashMap<>();
    public net.minecraft.world.level.saveddata.maps.MapId getFreeMapId() { return new net.minecraft.world.level.saveddata.maps.MapId(nextMapId++); }
    public net.minecraft.world.level.saveddata.maps.MapItemSavedData getMapData(net.minecraft.world.level.saveddata.maps.MapId id) { return maps.get(id); }
    public void setMapData(net.minecraft.world.level.saveddata.maps.MapId id, net.minecraft.world.level.saveddata.maps.MapItemSavedData data) { maps.put(id, data); nextMapId = Math.max(nextMapId, id.id() + 1); }
    /** True when no entity but except that blocks building stands in the shape. */
    public boolean isUnobstructed(Entity except, net.minecraft.world.phys.shapes.VoxelShape shape) {
        if (shape.isEmpty()) return true;
        for (AABB box : shape.toAabbs()) for (Entity e : getEntities(except, box)) if (!e.isRemoved() && e.blocksBuilding) return false;
        return true;
    }
    /** True when no entity that blocks building stands in the state's collision shape at pos. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        for (AABB box : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs())
            for (Entity e : getEntities((Entity) null, box)) if (!e.isRemoved() && e.blocksBuilding) return false;
        return true;
    }

    // Ticking.
    /** One game tick: scheduled block ticks (server), block entity tickers, then entities. */
    public void tick(BooleanSupplier hasTime) {
        gameTime++;
        // Day time advances every tick here; Minecraft's server advances it only while the
        // doDaylightCycle rule is on.
        dayTime++;
        if (!isClientSide && this instanceof ServerLevel server) {
            List<Scheduled> due = new ArrayList<>();
            for (Iterator<Scheduled> it = scheduled.iterator(); it.hasNext(); ) {
                Scheduled s = it.next();
                if (s.due <= gameTime) { due.add(s); it.remove(); }
            }
            // Due ticks run in the order they were scheduled, without Minecraft's priority
            // ordering or its cap on ticks per game tick.
            for (Scheduled s : due) {
                BlockState state = getBlockState(s.pos);
                if (s.block != null && state.is(s.block)) state.tick(server, s.pos, random);
                else if (s.fluid != null && getFluidState(s.pos).getType() == s.fluid) s.fluid.tick(this, s.pos, getFluidState(s.pos));
            }
        }
        tickBlockEntities();
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved() && !e.isPassenger()) { tickEntity(e, e::tick); for (Entity p : e.getPassengers()) if (!p.isRemoved()) tickEntity(p, p::rideTick); }
        }
        entities.removeIf(e -> { if (e.isRemoved()) { e.onRemovedFromLevel(); return true; } return false; });
    }
    /** An entity's tick between its tick events; cancelling the first skips it. */
    private static void tickEntity(Entity e, Runnable tick) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e)).isCanceled()) return;
        tick.run();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(e));
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk c : List.copyOf(chunks.values())) all.addAll(c.blockEntities().values());
        for (BlockEntity be : all) {
            if (be.isRemoved() || be.getLevel() != this) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }
    public boolean shouldTickBlocksAt(BlockPos pos) { return true; }
}
