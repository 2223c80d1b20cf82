// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.chunk.storage;

import java.io.File;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/**
 * Saves chunks as NBT through RegionFileCache under the world directory, as the game does: {DataVersion, ForgeDataVersion,
 * Level: {Sections: [{Y, Blocks (low 8 bits of each block id), Add (the high 4, when any), Data (metadata)}], TileEntities,
 * Entities}}, cells in y, z, x order. A chunk read from an older save goes through the mods' data fixes first.
 */
public class AnvilChunkLoader implements IChunkLoader {
    public final File field_75825_d;

    public AnvilChunkLoader(File directory, Object dataFixer) { this.field_75825_d = directory; }

    /**
     * Unlike the game's loader, this does not first look in chunks still waiting to be saved, and
     * does not check that the stored position matches x and z.
     */
    @Override @Nullable public Chunk func_75815_a(World world, int x, int z) throws java.io.IOException {
        try (java.io.DataInputStream in = RegionFileCache.func_76549_c(field_75825_d, x, z)) {
            if (in == null) return null;
            NBTTagCompound root = net.minecraftforge.fml.common.FMLCommonHandler.instance().getDataFixer()
                    .process(net.minecraft.util.datafix.FixTypes.CHUNK, net.minecraft.nbt.CompressedStreamTools.func_74794_a(in));
            Chunk chunk = readChunk(world, root.func_74775_l("Level"));
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.world.ChunkDataEvent.Load(chunk, root));
            return chunk;
        }
    }
    /**
     * The tag is written at once on the calling thread; the game first checks the session lock,
     * then queues the tag for its file thread.
     */
    @Override public void func_75816_a(World world, Chunk chunk) throws java.io.IOException {
        NBTTagCompound root = new NBTTagCompound();
        root.func_74768_a("DataVersion", 1343);
        net.minecraftforge.fml.common.FMLCommonHandler.instance().getDataFixer().writeVersionData(root);
        root.func_74782_a("Level", writeChunk(world, chunk));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.world.ChunkDataEvent.Save(chunk, root));
        try (java.io.DataOutputStream out = RegionFileCache.func_76552_d(field_75825_d, chunk.field_76635_g, chunk.field_76647_h)) {
            net.minecraft.nbt.CompressedStreamTools.func_74800_a(root, out);
        }
    }
    @Override public void func_75818_b() {}
    @Override public boolean func_191063_a(int x, int z) { return RegionFileCache.func_191064_f(field_75825_d, x, z); }
    /**
     * Always false, since nothing is queued; the game writes one pending chunk here.
     */
    public boolean func_75817_a() { return false; }

    /**
     * Light, biomes, height map and tick data are left out, and entities come from the world's
     * loaded list by position, not from the chunk's own lists as in the game.
     */
    private static NBTTagCompound writeChunk(World world, Chunk chunk) {
        NBTTagCompound level = new NBTTagCompound();
        level.func_74768_a("xPos", chunk.field_76635_g);
        level.func_74768_a("zPos", chunk.field_76647_h);
        NBTTagList sections = new NBTTagList();
        ExtendedBlockStorage[] arrays = chunk.func_76587_i();
        for (ExtendedBlockStorage s : arrays) {
            if (s == Chunk.field_186036_a) continue;
            NBTTagCompound t = new NBTTagCompound();
            t.func_74774_a("Y", (byte) (s.func_76662_d() >> 4));
            byte[] blocks = new byte[4096], add = new byte[2048], data = new byte[2048];
            boolean high = false;
            for (int i = 0; i < 4096; i++) {
                IBlockState st = s.func_177485_a(i & 15, i >> 8, i >> 4 & 15);
                int id = Block.func_149682_b(st.func_177230_c());
                blocks[i] = (byte) id;
                add[i >> 1] |= (byte) ((id >> 8 & 15) << (i & 1) * 4);
                data[i >> 1] |= (byte) ((st.func_177230_c().func_176201_c(st) & 15) << (i & 1) * 4);
                high |= id > 255;
            }
            t.func_74773_a("Blocks", blocks);
            t.func_74773_a("Data", data);
            if (high) t.func_74773_a("Add", add);
            sections.func_74742_a(t);
        }
        level.func_74782_a("Sections", sections);
        NBTTagList tiles = new NBTTagList();
        for (TileEntity te : chunk.func_177434_r().values()) tiles.func_74742_a(te.func_189515_b(new NBTTagCompound()));
        level.func_74782_a("TileEntities", tiles);
        NBTTagList entities = new NBTTagList();
        for (net.minecraft.entity.Entity e : world.field_72996_f) {
            if (e instanceof net.minecraft.entity.player.EntityPlayer || (int) Math.floor(e.field_70165_t) >> 4 != chunk.field_76635_g || (int) Math.floor(e.field_70161_v) >> 4 != chunk.field_76647_h) continue;
            NBTTagCompound t = new NBTTagCompound();
            if (e.func_70039_c(t)) entities.func_74742_a(t);
        }
        level.func_74782_a("Entities", entities);
        return level;
    }
    private static Chunk readChunk(World world, NBTTagCompound level) {
        Chunk chunk = new Chunk(world, level.func_74762_e("xPos"), level.func_74762_e("zPos"));
        NBTTagList sections = level.func_150295_c("Sections", 10);
        ExtendedBlockStorage[] arrays = new ExtendedBlockStorage[16];
        for (int i = 0; i < sections.func_74745_c(); i++) {
            NBTTagCompound t = sections.func_150305_b(i);
            int y = t.func_74771_c("Y");
            ExtendedBlockStorage s = new ExtendedBlockStorage(y << 4, true);
            byte[] blocks = t.func_74770_j("Blocks"), add = t.func_74770_j("Add"), data = t.func_74770_j("Data");
            for (int j = 0; j < blocks.length && j < 4096; j++) {
                int id = blocks[j] & 255 | (add.length == 2048 ? add[j >> 1] >> (j & 1) * 4 & 15 : 0) << 8;
                int meta = data.length == 2048 ? data[j >> 1] >> (j & 1) * 4 & 15 : 0;
                s.func_177484_a(j & 15, j >> 8, j >> 4 & 15, Block.func_149729_e(id).func_176203_a(meta));
            }
            arrays[y] = s;
        }
        chunk.func_76602_a(arrays);
        NBTTagList tiles = level.func_150295_c("TileEntities", 10);
        for (int i = 0; i < tiles.func_74745_c(); i++) {
            TileEntity te = TileEntity.func_190200_a(world, tiles.func_150305_b(i));
            if (te != null) chunk.func_150813_a(te);
        }
        NBTTagList entities = level.func_150295_c("Entities", 10);
        for (int i = 0; i < entities.func_74745_c(); i++) {
            // Entities go straight into the world; the game adds them to the chunk's entity lists.
            net.minecraft.entity.Entity e = net.minecraft.entity.EntityList.func_75615_a(entities.func_150305_b(i), world);
            if (e != null) world.func_72838_d(e);
        }
        return chunk;
    }
}
