// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.ITileEntityProvider;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

/** 16x256x16 blocks in sections, the tile entities of the chunk by position, and its entities by section. */
public class Chunk {
    public static final ExtendedBlockStorage field_186036_a = null;
    public enum EnumCreateEntityType { IMMEDIATE, QUEUED, CHECK }

    private final ExtendedBlockStorage[] storageArrays = new ExtendedBlockStorage[16];
    private final World world;
    public final int field_76635_g, field_76647_h;
    private final Map<BlockPos, TileEntity> tileEntities = new HashMap<>();
    @SuppressWarnings("unchecked")
    private final List<Entity>[] entityLists = new List[16];
    private boolean loaded, dirty, isTerrainPopulated = true;
    public boolean field_189550_d;

    public Chunk(World world, int x, int z) {
        this.world = world; this.field_76635_g = x; this.field_76647_h = z;
        for (int i = 0; i < entityLists.length; i++) entityLists[i] = new ArrayList<>();
    }
    public Chunk(World world, ChunkPrimer primer, int x, int z) {
        this(world, x, z);
        for (int bx = 0; bx < 16; bx++) for (int bz = 0; bz < 16; bz++) for (int y = 0; y < 256; y++) {
            IBlockState s = primer.func_177856_a(bx, y, bz);
            if (s.func_177230_c() != Blocks.field_150350_a) section(y).func_177484_a(bx, y & 15, bz, s);
        }
    }
    private ExtendedBlockStorage section(int y) {
        ExtendedBlockStorage s = storageArrays[y >> 4];
        if (s == field_186036_a) s = storageArrays[y >> 4] = new ExtendedBlockStorage(y >> 4 << 4, world == null || world.field_73011_w == null || world.field_73011_w.func_191066_m());
        return s;
    }

    /** Files the entity under this chunk, in the list of the 16-high section it stands in. */
    public void func_76612_a(Entity entity) {
        int x = MathHelper.func_76128_c(entity.field_70165_t / 16.0), z = MathHelper.func_76128_c(entity.field_70161_v / 16.0);
        if (x != field_76635_g || z != field_76647_h) System.err.println("entity " + entity + " added to chunk " + field_76635_g + ", " + field_76647_h + " stands in chunk " + x + ", " + z);
        int y = Math.max(0, Math.min(entityLists.length - 1, MathHelper.func_76128_c(entity.field_70163_u / 16.0)));
        entity.field_70175_ag = true;
        entity.field_70176_ah = field_76635_g;
        entity.field_70162_ai = y;
        entity.field_70164_aj = field_76647_h;
        // Forge posts an EnteringChunk event here; this stub posts none.
        entityLists[y].add(entity);
    }
    public void func_76608_a(Entity entity, int section) { entityLists[Math.max(0, Math.min(entityLists.length - 1, section))].remove(entity); }
    public World func_177412_p() { return world; }
    public ChunkPos func_76632_l() { return new ChunkPos(field_76635_g, field_76647_h); }
    public boolean func_76600_a(int x, int z) { return x == field_76635_g && z == field_76647_h; }
    public ExtendedBlockStorage[] func_76587_i() { return storageArrays; }
    /**
     * Wrong lengths are copied in part; vanilla copies nothing and logs a warning.
     */
    public void func_76602_a(ExtendedBlockStorage[] arrays) { System.arraycopy(arrays, 0, storageArrays, 0, Math.min(16, arrays.length)); }
    public boolean func_76621_g() { return false; }
    /** The client's part of a chunk packet: the sections it carries (each a palette of state ids, then each block's
     *  palette index in one byte, or two past 256 states), the others of a full chunk emptied; the tile entities take
     *  the blocks they now stand on. */
    public void func_186033_a(net.minecraft.network.PacketBuffer buf, int mask, boolean full) {
        // Vanilla sections are bit-packed longs plus light arrays, and full chunks end with biome
        // bytes; none of that is read here.
        for (int i = 0; i < storageArrays.length; i++) {
            if ((mask & 1 << i) == 0) {
                if (full) storageArrays[i] = field_186036_a;
                continue;
            }
            IBlockState[] palette = new IBlockState[buf.func_150792_a()];
            for (int p = 0; p < palette.length; p++) palette[p] = Block.func_176220_d(buf.func_150792_a());
            ExtendedBlockStorage s = storageArrays[i] = new ExtendedBlockStorage(i << 4, world.field_73011_w.func_191066_m());
            byte[] index = new byte[palette.length > 256 ? 8192 : 4096];
            buf.readBytes(index);
            for (int c = 0; c < 4096; c++)
                s.func_177484_a(c & 15, c >> 8, c >> 4 & 15, palette[index.length == 4096 ? index[c] & 255 : (index[2 * c] & 255) << 8 | index[2 * c + 1] & 255]);
        }
        for (TileEntity te : tileEntities.values()) te.func_145836_u();
    }
    public int func_76625_h() {
        for (int i = storageArrays.length - 1; i >= 0; i--) if (storageArrays[i] != field_186036_a && !storageArrays[i].func_76663_a()) return storageArrays[i].func_76662_d();
        return 0;
    }
    public int func_76611_b(int x, int z) {
        for (int y = 255; y >= 0; y--) if (func_186032_a(x, y, z).func_185891_c() != 0) return y + 1;
        return 0;
    }
    public int func_177433_f(BlockPos pos) { return func_76611_b(pos.func_177958_n() & 15, pos.func_177952_p() & 15); }
    public boolean func_177444_d(BlockPos pos) { return pos.func_177956_o() >= func_76611_b(pos.func_177958_n() & 15, pos.func_177952_p() & 15); }
    /**
     * The body is empty here; vanilla rebuilds the height map and sky light.
     */
    public void func_76603_b() {}
    /**
     * Uses the light-opacity height; vanilla keeps a separate precipitation height of the top
     * block that blocks movement or holds liquid.
     */
    public BlockPos func_177440_h(BlockPos pos) { return new BlockPos(pos.func_177958_n(), func_76611_b(pos.func_177958_n() & 15, pos.func_177952_p() & 15), pos.func_177952_p()); }

    public IBlockState func_177435_g(BlockPos pos) { return func_186032_a(pos.func_177958_n() & 15, pos.func_177956_o(), pos.func_177952_p() & 15); }
    public IBlockState func_186032_a(int x, int y, int z) {
        if (y < 0 || y >> 4 >= storageArrays.length) return Blocks.field_150350_a.func_176223_P();
        ExtendedBlockStorage s = storageArrays[y >> 4];
        return s == field_186036_a ? Blocks.field_150350_a.func_176223_P() : s.func_177485_a(x & 15, y & 15, z & 15);
    }
    public Block func_177438_a(int x, int y, int z) { return func_186032_a(x, y, z).func_177230_c(); }

    /** Stores the state and runs the removal and placement hooks; returns the old state, or null if nothing changed. */
    @Nullable public IBlockState func_177436_a(BlockPos pos, IBlockState state) {
        int x = pos.func_177958_n() & 15, y = pos.func_177956_o(), z = pos.func_177952_p() & 15;
        if (y < 0 || y >= 256) return null;
        IBlockState old = func_186032_a(x, y, z);
        if (old == state) return null;
        Block block = state.func_177230_c(), oldBlock = old.func_177230_c();
        // No height map, sky light or relighting follows, unlike vanilla's setBlockState.
        section(y).func_177484_a(x, y & 15, z, state);
        if (!world.field_72995_K) {
            if (oldBlock != block) oldBlock.func_180663_b(world, pos, old);
            TileEntity te = func_177424_a(pos, EnumCreateEntityType.CHECK);
            if (te != null && te.shouldRefresh(world, pos, old, state)) world.func_175713_t(pos);
        } else if (oldBlock.hasTileEntity(old)) {
            TileEntity te = func_177424_a(pos, EnumCreateEntityType.CHECK);
            if (te != null && te.shouldRefresh(world, pos, old, state)) world.func_175713_t(pos);
        }
        if (func_186032_a(x, y, z).func_177230_c() != block) return null;
        if (!world.field_72995_K && oldBlock != block && (!world.captureBlockSnapshots || block.hasTileEntity(state))) block.func_176213_c(world, pos, state);
        if (block.hasTileEntity(state)) {
            TileEntity te = func_177424_a(pos, EnumCreateEntityType.CHECK);
            if (te == null) {
                te = block.createTileEntity(world, state);
                if (te != null) world.func_175690_a(pos, te);
            } else {
                te.func_145836_u();
            }
        }
        dirty = true;
        return old;
    }

    @Nullable public TileEntity func_177424_a(BlockPos pos, EnumCreateEntityType type) {
        TileEntity te = tileEntities.get(pos);
        if (te != null && te.func_145837_r()) { tileEntities.remove(pos); te = null; }
        // QUEUED acts like CHECK here; vanilla queues the position for later tile entity creation.
        if (te == null && type == EnumCreateEntityType.IMMEDIATE) {
            IBlockState s = func_177435_g(pos);
            if (s.func_177230_c().hasTileEntity(s)) {
                te = s.func_177230_c().createTileEntity(world, s);
                if (te != null) world.func_175690_a(pos, te);
            }
        }
        return te;
    }
    public void func_150813_a(TileEntity te) {
        func_177426_a(te.func_174877_v(), te);
        if (loaded) world.func_175700_a(te);
    }
    public void func_177426_a(BlockPos pos, TileEntity te) {
        if (te.func_145831_w() != world) te.func_145834_a(world);
        te.func_174878_a(pos);
        IBlockState s = func_177435_g(pos);
        if (s.func_177230_c().hasTileEntity(s)) {
            TileEntity old = tileEntities.get(pos);
            if (old != null && old != te) old.func_145843_s();
            te.func_145829_t();
            tileEntities.put(pos.func_185334_h(), te);
            te.onLoad();
        }
    }
    public void func_177425_e(BlockPos pos) {
        {
            // Removes even from an unloaded chunk; vanilla removes only while loaded.
            TileEntity te = tileEntities.remove(pos);
            if (te != null) te.func_145843_s();
        }
    }
    public Map<BlockPos, TileEntity> func_177434_r() { return tileEntities; }
    public void func_76631_c() {
        loaded = true;
        // Vanilla also hands the chunk's entities to the world here; this stub does not.
        world.func_147448_a(tileEntities.values());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.world.ChunkEvent.Load(this));
    }
    public void func_76623_d() {
        loaded = false;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.world.ChunkEvent.Unload(this));
        // Vanilla also unloads the chunk's entities from the world; this stub does not.
        for (TileEntity te : tileEntities.values()) world.func_147457_a(te);
    }
    public boolean func_177410_o() { return loaded; }
    public void func_177417_c(boolean v) { loaded = v; }
    public void func_76630_e() { dirty = true; }
    /**
     * The argument is ignored; vanilla also asks for a save when entities are present and enough
     * time has passed.
     */
    public boolean func_76601_a(boolean all) { return dirty; }
    public void func_177427_f(boolean v) { dirty = v; }
    public boolean func_177419_t() { return isTerrainPopulated; }
    public void func_177446_d(boolean v) { isTerrainPopulated = v; }
}
