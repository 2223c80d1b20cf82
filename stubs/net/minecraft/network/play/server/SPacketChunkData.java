// Stand-in for Minecraft 1.12.2 (no registry serves it): the chunk packet the host sends a player that comes to see a chunk.
package net.minecraft.network.play.server;

import io.netty.buffer.Unpooled;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

/** A chunk's sections (each a palette of state ids and each block's palette index, read back by Chunk.func_186033_a)
 *  and the update tags of its tile entities. */
public class SPacketChunkData implements Packet<INetHandlerPlayClient> {
    private int chunkX, chunkZ, availableSections;
    private byte[] buffer;
    private List<NBTTagCompound> tileEntityTags;
    private boolean fullChunk;

    public SPacketChunkData() { }
    public SPacketChunkData(Chunk chunk, int mask) {
        chunkX = chunk.field_76635_g;
        chunkZ = chunk.field_76647_h;
        fullChunk = mask == 65535;
        PacketBuffer data = new PacketBuffer(Unpooled.buffer());
        ExtendedBlockStorage[] sections = chunk.func_76587_i();
        for (int i = 0; i < sections.length; i++) {
            ExtendedBlockStorage s = sections[i];
            if (s == Chunk.field_186036_a || (mask & 1 << i) == 0 || fullChunk && s.func_76663_a()) continue;
            availableSections |= 1 << i;
            Map<IBlockState, Integer> palette = new LinkedHashMap<>();
            short[] index = new short[4096];
            IBlockState last = null;
            for (int c = 0; c < 4096; c++) {
                IBlockState state = s.func_177485_a(c & 15, c >> 8, c >> 4 & 15);
                index[c] = state == last ? index[c - 1] : (short) (int) palette.computeIfAbsent(last = state, k -> palette.size());
            }
            // Sections go out as a palette of state ids and then one or two bytes per block, with
            // no block light, sky light or biome bytes; Minecraft writes each section's bit-packed
            // block state container, then its light arrays, and the biomes after a full chunk.
            data.func_150787_b(palette.size());
            for (IBlockState state : palette.keySet()) data.func_150787_b(Block.func_176210_f(state));
            // Each block's palette index in a byte, or in two where the palette holds more than 256 states.
            byte[] bytes = new byte[palette.size() > 256 ? 8192 : 4096];
            for (int c = 0; c < 4096; c++) {
                if (bytes.length == 4096) bytes[c] = (byte) index[c];
                else { bytes[2 * c] = (byte) (index[c] >> 8); bytes[2 * c + 1] = (byte) index[c]; }
            }
            data.writeBytes(bytes);
        }
        buffer = new byte[data.readableBytes()];
        data.readBytes(buffer);
        data.release();
        tileEntityTags = new ArrayList<>();
        for (TileEntity te : chunk.func_177434_r().values())
            if (fullChunk || (availableSections & 1 << (te.func_174877_v().func_177956_o() >> 4)) != 0) tileEntityTags.add(te.func_189517_E_());
    }
    public void func_148837_a(PacketBuffer buf) throws IOException {
        chunkX = buf.readInt();
        chunkZ = buf.readInt();
        fullChunk = buf.readBoolean();
        availableSections = buf.func_150792_a();
        // No cap on this length here, unlike Minecraft, which throws once it passes 2097152 bytes.
        buffer = new byte[buf.func_150792_a()];
        buf.readBytes(buffer);
        int n = buf.func_150792_a();
        tileEntityTags = new ArrayList<>();
        for (int i = 0; i < n; i++) tileEntityTags.add(buf.func_150793_b());
    }
    public void func_148840_b(PacketBuffer buf) throws IOException {
        buf.writeInt(chunkX);
        buf.writeInt(chunkZ);
        buf.writeBoolean(fullChunk);
        buf.func_150787_b(availableSections);
        buf.func_150787_b(buffer.length);
        buf.writeBytes(buffer);
        buf.func_150787_b(tileEntityTags.size());
        for (NBTTagCompound tag : tileEntityTags) buf.func_150786_a(tag);
    }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleChunkData(this); }
    public PacketBuffer func_186946_a() { return new PacketBuffer(Unpooled.wrappedBuffer(buffer)); }
    public int func_149273_e() { return chunkX; }
    public int func_149271_f() { return chunkZ; }
    public int func_149276_g() { return availableSections; }
    public boolean func_149274_i() { return fullChunk; }
    public List<NBTTagCompound> func_189554_f() { return tileEntityTags; }
}
