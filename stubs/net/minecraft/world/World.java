// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

import com.google.common.base.Predicate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.profiler.Profiler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.border.WorldBorder;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.MapStorage;
import net.minecraft.world.storage.WorldInfo;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Keeps block states (in chunks) and tile entities by position and calls the block and tile hooks:
 * placement (onBlockAdded), removal (breakBlock), neighbour change, scheduled and ITickable updates.
 */
public abstract class World implements IBlockAccess {
    public final List<Entity> field_72996_f = new ArrayList<>();
    public final List<Entity> loadedEntityList = field_72996_f;
    protected final List<Entity> field_72997_g = new ArrayList<>();
    public final List<TileEntity> field_147482_g = new ArrayList<>();
    public final List<TileEntity> field_175730_i = new ArrayList<>();
    private final List<TileEntity> field_147484_a = new ArrayList<>();
    private final List<TileEntity> tileEntitiesToBeRemoved = new ArrayList<>();
    public final List<EntityPlayer> field_73010_i = new ArrayList<>();
    public final List<Entity> field_73007_j = new ArrayList<>();
    public final Random field_73012_v = new Random();
    public final WorldProvider field_73011_w;
    public final WorldProvider provider;
    public final boolean field_72995_K;
    public final boolean isRemote;
    public final Profiler field_72984_F;
    public boolean captureBlockSnapshots;
    /** While captureBlockSnapshots is set on the server, what each changed position held before. */
    public ArrayList<net.minecraftforge.common.util.BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();
    public boolean restoringBlockSnapshots;
    protected final ISaveHandler field_73019_z;
    protected WorldInfo field_72986_A;
    protected MapStorage field_72988_C;
    protected MapStorage perWorldStorage;
    protected IChunkProvider field_73020_y;
    protected List<IWorldEventListener> field_73021_x = new ArrayList<>();
    protected int field_73008_k;
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRulesFallback = new GameRules();
    private boolean field_147481_N;
    protected float field_73004_o, field_73003_n;
    protected boolean field_72987_B;

    protected World(ISaveHandler saveHandler, WorldInfo info, WorldProvider provider, Profiler profiler, boolean client) {
        this.field_73019_z = saveHandler;
        this.field_72986_A = info;
        this.field_73011_w = this.provider = provider;
        this.field_72984_F = profiler;
        this.field_72995_K = this.isRemote = client;
        this.field_72988_C = new MapStorage(saveHandler);
        this.perWorldStorage = field_72988_C;
        if (provider != null && provider.field_76579_a == null) provider.func_76558_a(this);
    }

    public World func_175643_b() { return this; }
    protected abstract IChunkProvider func_72970_h();
    protected abstract boolean func_175680_a(int x, int z, boolean allowEmpty);

    // Chunks
    public IChunkProvider func_72863_F() {
        if (field_73020_y == null) field_73020_y = func_72970_h();
        return field_73020_y;
    }
    public Chunk func_175726_f(BlockPos pos) { return func_72964_e(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4); }
    public Chunk getChunkFromBlockCoords(BlockPos pos) { return func_175726_f(pos); }
    public Chunk getChunk(BlockPos pos) { return func_175726_f(pos); }
    public Chunk func_72964_e(int x, int z) { return func_72863_F().func_186025_d(x, z); }
    /** Chunks kept loaded by chunk-loading tickets; this host hands out none. */
    public com.google.common.collect.ImmutableSetMultimap<net.minecraft.util.math.ChunkPos, Object> getPersistentChunks() {
        return com.google.common.collect.ImmutableSetMultimap.of();
    }
    public boolean func_175667_e(BlockPos pos) { return func_175668_a(pos, true); }
    public boolean isBlockLoaded(BlockPos pos) { return func_175667_e(pos); }
    public boolean func_175668_a(BlockPos pos, boolean allowEmpty) {
        return func_189509_E(pos) ? false : func_175680_a(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4, allowEmpty);
    }
    public boolean func_175697_a(BlockPos center, int radius) { return func_175706_a(center.func_177982_a(-radius, -radius, -radius), center.func_177982_a(radius, radius, radius), true); }
    public boolean func_175707_a(BlockPos from, BlockPos to) { return func_175706_a(from, to, true); }
    public boolean func_175706_a(BlockPos from, BlockPos to, boolean allowEmpty) {
        if (to.func_177956_o() < 0 || from.func_177956_o() >= 256) return false;
        for (int x = from.func_177958_n() >> 4; x <= to.func_177958_n() >> 4; x++)
            for (int z = from.func_177952_p() >> 4; z <= to.func_177952_p() >> 4; z++)
                if (!func_175680_a(x, z, allowEmpty)) return false;
        return true;
    }
    public boolean func_189509_E(BlockPos pos) { return pos.func_177956_o() < 0 || pos.func_177956_o() >= 256; }
    public boolean func_175701_a(BlockPos pos) {
        return !func_189509_E(pos) && pos.func_177958_n() >= -30000000 && pos.func_177952_p() >= -30000000 && pos.func_177958_n() < 30000000 && pos.func_177952_p() < 30000000;
    }

    // Block states
    @Override public IBlockState func_180495_p(BlockPos pos) {
        if (func_189509_E(pos)) return Blocks.field_150350_a.func_176223_P();
        return func_175726_f(pos).func_177435_g(pos);
    }
    public boolean func_175656_a(BlockPos pos, IBlockState state) { return func_180501_a(pos, state, 3); }
    public boolean setBlockState(BlockPos pos, IBlockState state) { return func_175656_a(pos, state); }
    public boolean setBlockState(BlockPos pos, IBlockState state, int flags) { return func_180501_a(pos, state, flags); }
    /** flags: 1 notify neighbours, 2 send to clients, 4 no re-render, 16 no observer updates. */
    public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) {
        if (!func_175701_a(pos)) return false;
        if (!field_72995_K && field_72986_A != null && field_72986_A.func_76067_t() == WorldType.field_180272_g) return false;
        if (captureBlockSnapshots && !field_72995_K) capturedBlockSnapshots.add(net.minecraftforge.common.util.BlockSnapshot.getBlockSnapshot(this, pos, flags));
        Chunk chunk = func_175726_f(pos);
        IBlockState old = chunk.func_177436_a(pos, state);
        if (old == null) return false;
        if (state.func_185891_c() != old.func_185891_c() || state.func_185906_d() != old.func_185906_d()) func_175664_x(pos);
        // While snapshots are captured, Forge holds back this notification until the captured
        // changes are placed, and takes the snapshot back out when the chunk refuses the change;
        // this stub always notifies at once and keeps the snapshot.
        markAndNotifyBlock(pos, chunk, old, state, flags);
        return true;
    }
    public void markAndNotifyBlock(BlockPos pos, @Nullable Chunk chunk, IBlockState old, IBlockState now, int flags) {
        if ((flags & 2) != 0 && (!field_72995_K || (flags & 4) == 0)) func_184138_a(pos, old, now, flags);
        if (!field_72995_K && (flags & 1) != 0) {
            func_175722_b(pos, old.func_177230_c(), true);
            if (now.func_185912_n()) func_175666_e(pos, now.func_177230_c());
        } else if (!field_72995_K && (flags & 16) == 0) {
            func_190522_c(pos, now.func_177230_c());
        }
    }
    public boolean func_175698_g(BlockPos pos) { return func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 3); }
    public boolean setBlockToAir(BlockPos pos) { return func_175698_g(pos); }
    public boolean func_175655_b(BlockPos pos, boolean dropBlock) {
        IBlockState s = func_180495_p(pos);
        Block b = s.func_177230_c();
        if (b.isAir(s, this, pos)) return false;
        func_175718_b(2001, pos, Block.func_176210_f(s));
        if (dropBlock) b.func_176226_b(this, pos, s, 0);
        return func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 3);
    }
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return func_175655_b(pos, dropBlock); }
    @Override public boolean func_175623_d(BlockPos pos) { IBlockState s = func_180495_p(pos); return s.func_177230_c().isAir(s, this, pos); }
    public boolean func_175677_d(BlockPos pos, boolean def) {
        if (func_189509_E(pos) || !func_175667_e(pos)) return def;
        IBlockState s = func_180495_p(pos);
        return s.func_185904_a().func_76218_k() && s.func_185917_h();
    }
    @Override public boolean isSideSolid(BlockPos pos, EnumFacing side, boolean def) {
        if (!func_175701_a(pos) || !func_175667_e(pos)) return def;
        return func_180495_p(pos).isSideSolid(this, pos, side);
    }
    public boolean isSideSolid(BlockPos pos, EnumFacing side) { return isSideSolid(pos, side, false); }
    public boolean func_175727_C(BlockPos pos) {
        if (!func_72896_J() || !func_175678_i(pos) || func_175725_q(pos).func_177956_o() > pos.func_177956_o()) return false;
        Biome b = func_180494_b(pos);
        return !b.func_76746_c() && b.func_76738_d();
    }
    public BlockPos func_175725_q(BlockPos pos) { return func_175726_f(pos).func_177440_h(pos); }
    public int func_181545_F() { return 63; }
    public int func_72800_K() { return 256; }
    public int func_72940_L() { return field_73011_w != null && field_73011_w.func_177495_o() ? 128 : 256; }
    public BlockPos func_175645_m(BlockPos pos) {
        return new BlockPos(pos.func_177958_n(), func_175726_f(pos).func_76611_b(pos.func_177958_n() & 15, pos.func_177952_p() & 15), pos.func_177952_p());
    }
    public BlockPos func_175672_r(BlockPos pos) {
        BlockPos p = new BlockPos(pos.func_177958_n(), 255, pos.func_177952_p());
        while (p.func_177956_o() > 0 && func_180495_p(p).func_185904_a() == Material.field_151579_a) p = p.func_177977_b();
        return p.func_177984_a();
    }

    // Notifications
    public void func_184138_a(BlockPos pos, IBlockState old, IBlockState now, int flags) {
        for (IWorldEventListener l : new ArrayList<>(field_73021_x)) l.func_184376_a(this, pos, old, now, flags);
    }
    public void func_175722_b(BlockPos pos, Block block, boolean observers) { func_175685_c(pos, block, observers); }
    /** Tells the six neighbours of pos that it changed, unless a NeighborNotifyEvent listener cancels. */
    public void func_175685_c(BlockPos pos, Block block, boolean observers) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.world.BlockEvent.NeighborNotifyEvent(this, pos, func_180495_p(pos), java.util.EnumSet.allOf(EnumFacing.class), false))) return;
        for (EnumFacing f : new EnumFacing[] {EnumFacing.WEST, EnumFacing.EAST, EnumFacing.DOWN, EnumFacing.UP, EnumFacing.NORTH, EnumFacing.SOUTH})
            func_190524_a(pos.func_177972_a(f), block, pos);
        if (observers) func_190522_c(pos, block);
    }
    public void func_175695_a(BlockPos pos, Block block, EnumFacing skip) {
        java.util.EnumSet<EnumFacing> sides = java.util.EnumSet.allOf(EnumFacing.class);
        sides.remove(skip);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.world.BlockEvent.NeighborNotifyEvent(this, pos, func_180495_p(pos), sides, false))) return;
        for (EnumFacing f : new EnumFacing[] {EnumFacing.WEST, EnumFacing.EAST, EnumFacing.DOWN, EnumFacing.UP, EnumFacing.NORTH, EnumFacing.SOUTH})
            if (f != skip) func_190524_a(pos.func_177972_a(f), block, pos);
    }
    /**
     * An empty body here; Minecraft passes the change on to each of the six neighbours of pos so
     * that observing blocks can react.
     */
    public void func_190522_c(BlockPos pos, Block block) {}
    public void func_190524_a(BlockPos pos, Block block, BlockPos from) {
        if (field_72995_K) return;
        IBlockState s = func_180495_p(pos);
        s.func_189546_a(this, pos, block, from);
    }
    public void func_175666_e(BlockPos pos, Block block) {
        // Only the four side neighbours are told; Minecraft also reaches one block further through
        // a side neighbour that is a normal cube and tells the block there if it listens for weak
        // changes.
        for (EnumFacing f : EnumFacing.Plane.HORIZONTAL) {
            BlockPos p = pos.func_177972_a(f);
            if (func_175667_e(p)) {
                IBlockState s = func_180495_p(p);
                s.func_177230_c().onNeighborChange(this, p, pos);
            }
        }
    }
    public void func_175646_b(BlockPos pos, TileEntity te) { if (func_175667_e(pos)) func_175726_f(pos).func_76630_e(); }
    public void func_175704_b(BlockPos from, BlockPos to) {
        func_147458_c(from.func_177958_n(), from.func_177956_o(), from.func_177952_p(), to.func_177958_n(), to.func_177956_o(), to.func_177952_p());
    }
    public void func_147458_c(int x1, int y1, int z1, int x2, int y2, int z2) {
        for (IWorldEventListener l : new ArrayList<>(field_73021_x)) l.func_147585_a(x1, y1, z1, x2, y2, z2);
    }
    public void func_72954_a(IWorldEventListener l) { field_73021_x.add(l); }
    public void func_72848_b(IWorldEventListener l) { field_73021_x.remove(l); }
    public void func_175718_b(int type, BlockPos pos, int data) { func_180498_a(null, type, pos, data); }
    public void func_180498_a(@Nullable EntityPlayer player, int type, BlockPos pos, int data) {
        for (IWorldEventListener l : new ArrayList<>(field_73021_x)) l.func_180439_a(player, type, pos, data);
    }
    public void func_184133_a(@Nullable EntityPlayer player, BlockPos pos, SoundEvent sound, SoundCategory category, float volume, float pitch) {
        func_184148_a(player, pos.func_177958_n() + 0.5D, pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D, sound, category, volume, pitch);
    }
    public void func_184148_a(@Nullable EntityPlayer player, double x, double y, double z, SoundEvent sound, SoundCategory category, float volume, float pitch) {
        for (IWorldEventListener l : new ArrayList<>(field_73021_x)) l.func_184375_a(player, sound, category, x, y, z, volume, pitch);
    }
    public void func_184134_a(double x, double y, double z, SoundEvent sound, SoundCategory category, float volume, float pitch, boolean distanceDelay) {}
    public void func_175715_c(int breakerId, BlockPos pos, int progress) {
        for (IWorldEventListener l : new ArrayList<>(field_73021_x)) l.func_180441_b(breakerId, pos, progress);
    }
    public void func_72960_a(Entity entity, byte state) {}
    public void func_175641_c(BlockPos pos, Block block, int id, int param) { func_180495_p(pos).func_189547_a(this, pos, id, param); }

    // Light: one level everywhere; the sky is open above the highest opaque block.
    public boolean func_175664_x(BlockPos pos) { return func_180500_c(EnumSkyBlock.BLOCK, pos); }
    /**
     * Does no light work and reports success; Minecraft recomputes the light at pos and spreads
     * the change to nearby blocks.
     */
    public boolean func_180500_c(EnumSkyBlock type, BlockPos pos) { return true; }
    public void func_175653_a(EnumSkyBlock type, BlockPos pos, int value) {}
    public int func_175642_b(EnumSkyBlock type, BlockPos pos) {
        if (func_189509_E(pos)) return type.field_77198_c;
        if (type == EnumSkyBlock.SKY) return field_73011_w != null && !field_73011_w.func_191066_m() ? 0 : func_175678_i(pos) ? 15 : 0;
        // Block light is only the block's own emission, with no spread from neighbours as in
        // Minecraft's stored chunk light.
        return func_180495_p(pos).func_185906_d();
    }
    public int func_175699_k(BlockPos pos) { return func_175721_c(pos, true); }
    /**
     * checkNeighbors is ignored; Minecraft takes the brightest neighbour for blocks such as slabs
     * and stairs.
     */
    public int func_175721_c(BlockPos pos, boolean checkNeighbors) {
        if (pos.func_177956_o() < 0) return 0;
        return Math.max(func_175642_b(EnumSkyBlock.SKY, pos) - field_73008_k, func_175642_b(EnumSkyBlock.BLOCK, pos));
    }
    public int func_175671_l(BlockPos pos) { return func_175721_c(pos, true); }
    @Override public int func_175626_b(BlockPos pos, int lightValue) {
        int sky = func_175642_b(EnumSkyBlock.SKY, pos), block = Math.max(func_175642_b(EnumSkyBlock.BLOCK, pos), lightValue);
        return sky << 20 | block << 4;
    }
    public boolean func_175678_i(BlockPos pos) { return func_175726_f(pos).func_177444_d(pos); }
    public boolean func_175710_j(BlockPos pos) { return func_175678_i(pos); }
    public void calculateInitialSkylight() {}
    public int func_175705_a(EnumSkyBlock type, BlockPos pos) { return func_175642_b(type, pos); }
    public void func_175679_n(BlockPos pos) { for (IWorldEventListener l : new ArrayList<>(field_73021_x)) l.func_174959_b(pos); }
    public float func_72867_j(float partial) { return field_73003_n + (field_73004_o - field_73003_n) * partial; }
    public void func_72894_k(float strength) { field_73003_n = strength; field_73004_o = strength; }
    public float func_72971_b(float partial) {
        // The time of day is used as a plain fraction, without Minecraft's eased sun angle or the
        // partial tick, and thunder does not dim the result as it does in Minecraft.
        float a = (float) (func_72820_D() % 24000L) / 24000.0F - 0.25F;
        if (a < 0) a += 1.0F;
        float f = 1.0F - (MathHelper.func_76134_b(a * ((float) Math.PI * 2F)) * 2.0F + 0.2F);
        f = 1.0F - MathHelper.func_76131_a(f, 0.0F, 1.0F);
        return f * (1.0F - func_72867_j(partial) * 5.0F / 16.0F) * 0.8F + 0.2F;
    }
    public Vec3d func_72948_g(float partial) {
        float b = func_72971_b(partial);
        return new Vec3d(b, b, b * 0.9F + 0.1F);
    }
    public int func_175657_ab() { return field_73008_k; }
    public boolean func_72935_r() { return field_73008_k < 4; }
    /**
     * Returns the stored value unchanged; Minecraft works it out from the sun angle, rain and
     * thunder.
     */
    public int func_72967_a(float partial) { return field_73008_k; }

    // Redstone
    @Override public int func_175627_a(BlockPos pos, EnumFacing side) { return func_180495_p(pos).func_185893_b(this, pos, side); }
    public int func_175676_y(BlockPos pos) {
        int i = 0;
        for (EnumFacing f : EnumFacing.values()) { i = Math.max(i, func_175627_a(pos.func_177972_a(f), f)); if (i >= 15) return i; }
        return i;
    }
    public boolean func_175709_b(BlockPos pos, EnumFacing side) { return func_175651_c(pos, side) > 0; }
    public int func_175651_c(BlockPos pos, EnumFacing side) {
        IBlockState s = func_180495_p(pos);
        return s.func_177230_c().shouldCheckWeakPower(s, this, pos, side) ? func_175676_y(pos) : s.func_185911_a(this, pos, side);
    }
    public boolean func_175640_z(BlockPos pos) { return func_175687_A(pos) > 0; }
    public int func_175687_A(BlockPos pos) {
        int i = 0;
        for (EnumFacing f : EnumFacing.values()) { i = Math.max(i, func_175651_c(pos.func_177972_a(f), f)); if (i >= 15) return i; }
        return i;
    }

    // Tile entities
    @Override @Nullable public TileEntity func_175625_s(BlockPos pos) {
        if (func_189509_E(pos)) return null;
        // While tiles tick, a tile set at the position waits in the pending list: it is the one there, not a new one.
        if (field_147481_N) for (TileEntity t : field_147484_a) if (!t.func_145837_r() && t.func_174877_v().equals(pos)) return t;
        return func_175726_f(pos).func_177424_a(pos, Chunk.EnumCreateEntityType.IMMEDIATE);
    }
    public void func_175690_a(BlockPos pos, @Nullable TileEntity te) {
        if (func_189509_E(pos) || te == null || te.func_145837_r()) return;
        pos = pos.func_185334_h();
        if (field_147481_N) {
            te.func_174878_a(pos);
            // A pending tile at the same position is dropped without being invalidated, where
            // Minecraft invalidates it as it drops it.
            field_147484_a.removeIf(t -> t.func_174877_v().equals(te.func_174877_v()));
            field_147484_a.add(te);
        } else {
            Chunk c = func_175726_f(pos);
            if (c != null) c.func_177426_a(pos, te);
            func_175700_a(te);
        }
        func_175666_e(pos, func_180495_p(pos).func_177230_c());
    }
    public boolean func_175700_a(TileEntity te) {
        if (te.func_145831_w() != this) te.func_145834_a(this);
        if (field_147482_g.contains(te)) return false;
        field_147482_g.add(te);
        if (te instanceof ITickable) field_175730_i.add(te);
        if (field_72995_K) func_184138_a(te.func_174877_v(), func_180495_p(te.func_174877_v()), func_180495_p(te.func_174877_v()), 2);
        return true;
    }
    public void func_147448_a(java.util.Collection<TileEntity> tiles) { for (TileEntity t : tiles) func_175700_a(t); }
    public void func_175713_t(BlockPos pos) {
        TileEntity te = func_175625_s(pos);
        if (te != null && field_147481_N) {
            te.func_145843_s();
            field_147484_a.remove(te);
        } else {
            if (te != null) {
                field_147484_a.remove(te);
                field_147482_g.remove(te);
                field_175730_i.remove(te);
            }
            func_175726_f(pos).func_177425_e(pos);
        }
        func_175666_e(pos, func_180495_p(pos).func_177230_c());
    }
    public TileEntity getTileEntity(BlockPos pos) { return func_175625_s(pos); }
    public void setTileEntity(BlockPos pos, TileEntity te) { func_175690_a(pos, te); }
    public void removeTileEntity(BlockPos pos) { func_175713_t(pos); }
    public void func_147457_a(TileEntity te) { tileEntitiesToBeRemoved.add(te); }

    /** Ticks every loaded entity, then every ITickable tile entity, then the tiles added or removed meanwhile. */
    public void func_72939_s() {
        for (Entity e : new ArrayList<>(field_72996_f)) {
            // Every loaded entity, riders included, is ticked from this loop; Minecraft skips a
            // rider whose mount is alive and ticks it right after the mount, and ticks weather
            // effects first.
            if (!e.field_70128_L) func_72866_a(e, true);
            if (e.field_70128_L) {
                // Event listeners are not told of the dead entities removed here, whereas
                // Minecraft tells them of each one.
                if (field_72996_f.remove(e)) e.onRemovedFromWorld();
                if (e instanceof EntityPlayer p) field_73010_i.remove(p);
                if (e.field_70175_ag && func_175680_a(e.field_70176_ah, e.field_70164_aj, true)) func_72964_e(e.field_70176_ah, e.field_70164_aj).func_76608_a(e, e.field_70162_ai);
            }
        }
        if (!tileEntitiesToBeRemoved.isEmpty()) {
            for (TileEntity t : tileEntitiesToBeRemoved) t.onChunkUnload();
            field_175730_i.removeAll(tileEntitiesToBeRemoved);
            field_147482_g.removeAll(tileEntitiesToBeRemoved);
            tileEntitiesToBeRemoved.clear();
        }
        field_147481_N = true;
        List<TileEntity> ticking = new ArrayList<>(field_175730_i);
        for (TileEntity te : ticking) {
            if (!te.func_145837_r() && te.func_145830_o()) {
                BlockPos p = te.func_174877_v();
                if (func_175667_e(p) && worldBorder.func_177746_a(p)) ((ITickable) te).func_73660_a();
            }
        }
        for (TileEntity te : ticking) {
            if (te.func_145837_r()) {
                field_175730_i.remove(te);
                field_147482_g.remove(te);
                if (func_175667_e(te.func_174877_v())) func_175726_f(te.func_174877_v()).func_177425_e(te.func_174877_v());
            }
        }
        field_147481_N = false;
        if (!field_147484_a.isEmpty()) {
            for (TileEntity te : new ArrayList<>(field_147484_a)) {
                if (te.func_145837_r()) continue;
                field_147482_g.remove(te);
                field_175730_i.remove(te);
                func_175700_a(te);
                if (func_175667_e(te.func_174877_v())) {
                    Chunk c = func_175726_f(te.func_174877_v());
                    IBlockState s = c.func_177435_g(te.func_174877_v());
                    c.func_177426_a(te.func_174877_v(), te);
                    func_184138_a(te.func_174877_v(), s, s, 3);
                }
            }
            field_147484_a.clear();
        }
    }

    // Explosions
    public Explosion func_72876_a(@Nullable Entity exploder, double x, double y, double z, float power, boolean damagesTerrain) { return func_72885_a(exploder, x, y, z, power, false, damagesTerrain); }
    /** newExplosion: unless Forge's Start is cancelled, the explosion finds what it reaches, then destroys it (fire and smoke draw nothing). */
    public Explosion func_72885_a(@Nullable Entity exploder, double x, double y, double z, float power, boolean flaming, boolean damagesTerrain) {
        Explosion explosion = new Explosion(this, exploder, x, y, z, power, flaming, damagesTerrain);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.world.ExplosionEvent.Start(this, explosion))) return explosion;
        explosion.func_77278_a();
        if (damagesTerrain) explosion.func_77279_a(true);
        return explosion;
    }

    // Entities
    /** Adds the entity to the loaded ones and to the chunk it stands in (Forge then tells it it was added), unless an
     *  EntityJoinWorldEvent listener cancels (a player joins all the same). */
    public boolean func_72838_d(Entity entity) {
        int cx = MathHelper.func_76128_c(entity.field_70165_t / 16.0), cz = MathHelper.func_76128_c(entity.field_70161_v / 16.0);
        if (entity instanceof EntityPlayer p && !field_73010_i.contains(p)) field_73010_i.add(p);
        entity.field_70170_p = this;
        if (!field_72996_f.contains(entity)) {
            // Unlike Forge, there is no check that the chunk is loaded, no refusal of dropped
            // items while snapshots are being restored, and only players, not force-spawned
            // entities, join when a listener cancels.
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinWorldEvent(entity, this)) && !(entity instanceof EntityPlayer)) return false;
            field_72996_f.add(entity); func_72964_e(cx, cz).func_76612_a(entity); entity.onAddedToWorld();
        }
        for (IWorldEventListener l : new ArrayList<>(field_73021_x)) l.func_72703_a(entity);
        return true;
    }
    public boolean spawnEntity(Entity entity) { return func_72838_d(entity); }
    public void func_72900_e(Entity entity) {
        // A removed entity lets its riders off and gets off what it rides.
        entity.func_184226_ay();
        entity.func_184210_p();
        entity.func_70106_y();
        if (entity instanceof EntityPlayer p) field_73010_i.remove(p);
        for (IWorldEventListener l : new ArrayList<>(field_73021_x)) l.func_72709_b(entity);
    }
    public void func_72973_f(Entity entity) {
        entity.func_70106_y();
        if (entity instanceof EntityPlayer p) field_73010_i.remove(p);
        // The entity stays in its chunk's entity list here, whereas Minecraft takes it out of that
        // list.
        if (field_72996_f.remove(entity)) entity.onRemovedFromWorld();
        for (IWorldEventListener l : new ArrayList<>(field_73021_x)) l.func_72709_b(entity);
    }
    public void func_72870_g(Entity entity) { func_72866_a(entity, true); }
    /** Updates the entity (unless forced, only where the area around it is loaded), then moves it to the chunk it is now in. */
    public void func_72866_a(Entity entity, boolean force) {
        int x = MathHelper.func_76128_c(entity.field_70165_t), z = MathHelper.func_76128_c(entity.field_70161_v);
        if (!force && !func_175707_a(new BlockPos(x - 32, 0, z - 32), new BlockPos(x + 32, 0, z + 32))) return;
        entity.field_70142_S = entity.field_70165_t; entity.field_70137_T = entity.field_70163_u; entity.field_70136_U = entity.field_70161_v;
        entity.field_70126_B = entity.field_70177_z; entity.field_70127_C = entity.field_70125_A;
        entity.field_70173_aa++;
        if (entity.func_184218_aH()) entity.func_70098_U(); else entity.func_70071_h_();
        int cx = MathHelper.func_76128_c(entity.field_70165_t / 16.0), cy = MathHelper.func_76128_c(entity.field_70163_u / 16.0);
        int cz = MathHelper.func_76128_c(entity.field_70161_v / 16.0);
        if (entity.field_70175_ag && entity.field_70176_ah == cx && entity.field_70162_ai == cy && entity.field_70164_aj == cz) return;
        if (entity.field_70175_ag && func_175680_a(entity.field_70176_ah, entity.field_70164_aj, true))
            func_72964_e(entity.field_70176_ah, entity.field_70164_aj).func_76608_a(entity, entity.field_70162_ai);
        if (func_175680_a(cx, cz, true)) func_72964_e(cx, cz).func_76612_a(entity); else entity.field_70175_ag = false;
    }
    @Nullable public Entity func_73045_a(int id) {
        for (Entity e : field_72996_f) if (e.func_145782_y() == id) return e;
        return null;
    }
    public List<Entity> func_72839_b(@Nullable Entity except, AxisAlignedBB box) { return func_175674_a(except, box, null); }
    public List<Entity> func_175674_a(@Nullable Entity except, AxisAlignedBB box, @Nullable Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        // Searches the loaded-entity list rather than the chunks and never returns the extra parts
        // of multipart entities, which Minecraft's search adds.
        for (Entity e : field_72996_f) {
            if (e == except || e.field_70128_L) continue;
            if (e.func_174813_aQ().func_72326_a(box) && (filter == null || filter.apply(e))) out.add(e);
        }
        return out;
    }
    public <T extends Entity> List<T> func_72872_a(Class<? extends T> type, AxisAlignedBB box) { return func_175647_a(type, box, null); }
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> func_175647_a(Class<? extends T> type, AxisAlignedBB box, @Nullable Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : field_72996_f)
            if (!e.field_70128_L && type.isInstance(e) && e.func_174813_aQ().func_72326_a(box) && (filter == null || filter.apply((T) e))) out.add((T) e);
        return out;
    }
    public <T extends Entity> List<T> func_175644_a(Class<? extends T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : field_72996_f) if (type.isInstance(e) && filter.apply(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    @Nullable public EntityPlayer func_72890_a(Entity near, double dist) { return func_184137_a(near.field_70165_t, near.field_70163_u, near.field_70161_v, dist, false); }
    @Nullable public EntityPlayer func_184137_a(double x, double y, double z, double dist, boolean spectator) {
        EntityPlayer best = null;
        double bestD = -1;
        // The spectator flag is ignored and every player counts; Minecraft leaves out spectators,
        // and with the flag set also players an AI may not target.
        for (EntityPlayer p : field_73010_i) {
            double d = p.func_70092_e(x, y, z);
            if ((dist < 0 || d < dist * dist) && (bestD == -1 || d < bestD)) { bestD = d; best = p; }
        }
        return best;
    }
    @Nullable public EntityPlayer func_152378_a(java.util.UUID id) {
        for (EntityPlayer p : field_73010_i) if (id.equals(p.func_110124_au())) return p;
        return null;
    }
    public boolean func_72917_a(AxisAlignedBB box, @Nullable Entity except) {
        for (Entity e : func_72839_b(except, box)) if (!e.field_70128_L && e.field_70156_m && e.func_184208_bv() != (except == null ? null : except.func_184208_bv())) return false;
        return true;
    }
    public boolean func_72855_b(AxisAlignedBB box) { return func_72917_a(box, null); }
    public List<AxisAlignedBB> func_184144_a(@Nullable Entity entity, AxisAlignedBB box) {
        List<AxisAlignedBB> out = new ArrayList<>();
        int x1 = MathHelper.func_76128_c(box.minX) - 1, x2 = MathHelper.func_76143_f(box.maxX) + 1;
        int y1 = MathHelper.func_76128_c(box.minY) - 1, y2 = MathHelper.func_76143_f(box.maxY) + 1;
        int z1 = MathHelper.func_76128_c(box.minZ) - 1, z2 = MathHelper.func_76143_f(box.maxZ) + 1;
        for (int x = x1; x < x2; x++) for (int z = z1; z < z2; z++) for (int y = Math.max(0, y1); y < Math.min(256, y2); y++) {
            BlockPos p = new BlockPos(x, y, z);
            if (!func_175667_e(p)) continue;
            func_180495_p(p).func_185908_a(this, p, box, out, entity, false);
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.world.GetCollisionBoxesEvent(this, entity, box, out));
        if (entity != null) {
            for (Entity e : func_72839_b(entity, box.func_186662_g(0.25D))) {
                AxisAlignedBB b = e.func_70046_E();
                if (b != null && b.func_72326_a(box)) out.add(b);
            }
        }
        return out;
    }
    public boolean func_184143_b(AxisAlignedBB box) { return !func_184144_a(null, box).isEmpty(); }
    public boolean func_190527_a(Block block, BlockPos pos, boolean skipCollision, EnumFacing side, @Nullable Entity placer) {
        IBlockState cur = func_180495_p(pos);
        AxisAlignedBB box = skipCollision ? null : block.func_176223_P().func_185890_d(this, pos);
        if (box != Block.field_185506_k && !func_72917_a(box.func_186670_a(pos), placer)) return false;
        if (cur.func_185904_a() == Material.field_151594_q && block == Blocks.field_150467_bQ) return true;
        return cur.func_177230_c().isReplaceable(this, pos) && block.func_176198_a(this, pos, side);
    }
    public boolean func_175660_a(EntityPlayer player, BlockPos pos) { return true; }
    public boolean isBlockModifiable(EntityPlayer player, BlockPos pos) { return func_175660_a(player, pos); }

    @Nullable public RayTraceResult func_72933_a(Vec3d from, Vec3d to) { return func_147447_a(from, to, false, false, false); }
    @Nullable public RayTraceResult func_72901_a(Vec3d from, Vec3d to, boolean liquids) { return func_147447_a(from, to, liquids, false, false); }
    /** Walks the blocks the segment passes through, in order, and returns the first hit of a block's ray trace. */
    @Nullable public RayTraceResult func_147447_a(Vec3d from, Vec3d to, boolean stopOnLiquid, boolean ignoreNoBox, boolean returnLastUncollidable) {
        if (Double.isNaN(from.x) || Double.isNaN(from.y) || Double.isNaN(from.z) || Double.isNaN(to.x) || Double.isNaN(to.y) || Double.isNaN(to.z)) return null;
        int x = MathHelper.func_76128_c(from.x), y = MathHelper.func_76128_c(from.y), z = MathHelper.func_76128_c(from.z);
        int ex = MathHelper.func_76128_c(to.x), ey = MathHelper.func_76128_c(to.y), ez = MathHelper.func_76128_c(to.z);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tmx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double tmy = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tmz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        RayTraceResult lastMiss = null;
        EnumFacing entered = null;
        for (int steps = 0; steps < 200; steps++) {
            BlockPos p = new BlockPos(x, y, z);
            IBlockState s = func_180495_p(p);
            Block b = s.func_177230_c();
            boolean liquid = s.func_185904_a().func_76224_d();
            if ((!ignoreNoBox || s.func_185890_d(this, p) != Block.field_185506_k) && b.func_176209_a(s, stopOnLiquid)) {
                RayTraceResult r = s.func_185910_a(this, p, from, to);
                if (r != null) return r;
            } else if (returnLastUncollidable) {
                lastMiss = new RayTraceResult(RayTraceResult.Type.MISS, from, entered == null ? EnumFacing.UP : entered, p);
            }
            if (x == ex && y == ey && z == ez) break;
            if (tmx <= tmy && tmx <= tmz) { if (tmx > 1.0D) break; x += sx; tmx += tdx; entered = sx > 0 ? EnumFacing.WEST : EnumFacing.EAST; }
            else if (tmy <= tmz) { if (tmy > 1.0D) break; y += sy; tmy += tdy; entered = sy > 0 ? EnumFacing.DOWN : EnumFacing.UP; }
            else { if (tmz > 1.0D) break; z += sz; tmz += tdz; entered = sz > 0 ? EnumFacing.NORTH : EnumFacing.SOUTH; }
        }
        return returnLastUncollidable ? lastMiss : null;
    }

    // Scheduled updates (WorldServer keeps them)
    public void func_175684_a(BlockPos pos, Block block, int delay) {}
    public void func_175654_b(BlockPos pos, Block block, int delay, int priority) {}
    public void func_180497_b(BlockPos pos, Block block, int delay, int priority) {}
    public boolean func_184145_b(BlockPos pos, Block block) { return false; }
    public boolean func_175691_a(BlockPos pos, Block block) { return false; }

    // World-wide data
    @Override public Biome func_180494_b(BlockPos pos) { return field_73011_w != null ? field_73011_w.func_177499_m().func_180631_a(pos) : net.minecraft.init.Biomes.field_76772_c; }
    public BiomeProvider func_72959_q() { return field_73011_w.func_177499_m(); }
    @Override public WorldType func_175624_G() { return field_72986_A.func_76067_t(); }
    public WorldInfo func_72912_H() { return field_72986_A; }
    public WorldInfo getWorldInfo() { return field_72986_A; }
    public ISaveHandler func_72860_G() { return field_73019_z; }
    public ISaveHandler getSaveHandler() { return field_73019_z; }
    public GameRules func_82736_K() { return field_72986_A != null ? field_72986_A.func_82574_x() : gameRulesFallback; }
    public long func_72905_C() { return field_72986_A.func_76063_b(); }
    public long func_82737_E() { return field_72986_A.func_82573_f(); }
    public long getTotalWorldTime() { return func_82737_E(); }
    public long func_72820_D() { return field_72986_A.func_76073_f(); }
    public long getWorldTime() { return func_72820_D(); }
    public void func_72877_b(long time) { field_72986_A.func_76068_b(time); }
    public void setWorldTime(long time) { func_72877_b(time); }
    public void func_82738_a(long time) { field_72986_A.func_82572_b(time); }
    public WorldBorder func_175723_af() { return worldBorder; }
    public BlockPos func_175694_M() { return new BlockPos(field_72986_A.func_76079_c(), field_72986_A.func_76075_d(), field_72986_A.func_76074_e()); }
    public void func_175652_B(BlockPos pos) { field_72986_A.func_176143_a(pos); }
    @Nullable public MinecraftServer func_73046_m() { return null; }
    @Nullable public MinecraftServer getMinecraftServer() { return func_73046_m(); }
    public MapStorage getPerWorldStorage() { return perWorldStorage; }
    public MapStorage getMapStorage() { return field_72988_C; }
    public MapStorage func_175693_T() { return field_72988_C; }
    public void func_72823_a(String id, WorldSavedData data) { field_72988_C.func_75745_a(id, data); }
    @Nullable public WorldSavedData func_72943_a(Class<? extends WorldSavedData> type, String id) { return field_72988_C.func_75742_a(type, id); }
    public int func_72841_b(String key) { return field_72988_C.func_75743_a(key); }
    public void func_72835_b() { field_72986_A.func_82572_b(field_72986_A.func_82573_f() + 1L); field_72986_A.func_76068_b(field_72986_A.func_76073_f() + 1L); }
    /**
     * Rain and thunder here are the stored world-info flags; Minecraft judges them from the
     * current rain and thunder strength, above 0.2 and 0.9.
     */
    public boolean func_72896_J() { return field_72986_A.func_76059_o(); }
    public boolean func_72911_I() { return field_72986_A.func_76061_m(); }
    public int getDimension() { return field_73011_w.getDimension(); }
}
