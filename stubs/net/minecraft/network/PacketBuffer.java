// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

/** A ByteBuf that hands every buffer call to the wrapped buffer, plus Minecraft's wire formats. */
public class PacketBuffer extends ByteBuf {
    private final ByteBuf buf;

    public PacketBuffer(ByteBuf wrapped) { this.buf = wrapped; }

    public static int func_150790_a(int value) {
        for (int i = 1; i < 5; i++) if ((value & -1 << i * 7) == 0) return i;
        return 5;
    }
    public PacketBuffer func_179250_a(byte[] bytes) { func_150787_b(bytes.length); writeBytes(bytes); return this; }
    public byte[] func_179251_a() { return func_189425_b(readableBytes()); }
    public byte[] func_189425_b(int max) {
        int n = func_150792_a();
        if (n > max) throw new DecoderException("ByteArray with size " + n + " is bigger than allowed " + max);
        byte[] out = new byte[n]; readBytes(out); return out;
    }
    public PacketBuffer func_186875_a(int[] values) { func_150787_b(values.length); for (int v : values) func_150787_b(v); return this; }
    public int[] func_186863_b() {
        int n = func_150792_a();
        if (n > readableBytes()) throw new DecoderException("VarIntArray with size " + n + " is bigger than allowed " + readableBytes());
        int[] out = new int[n]; for (int i = 0; i < n; i++) out[i] = func_150792_a(); return out;
    }
    public PacketBuffer func_179255_a(BlockPos pos) { writeLong(pos.func_177986_g()); return this; }
    public BlockPos func_179259_c() { return BlockPos.func_177969_a(readLong()); }
    public <T extends Enum<T>> T func_179257_a(Class<T> type) { return type.getEnumConstants()[func_150792_a()]; }
    public PacketBuffer func_179249_a(Enum<?> value) { return func_150787_b(value.ordinal()); }
    public int func_150792_a() {
        int value = 0, shift = 0; byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }
    public long func_179260_f() {
        long value = 0; int shift = 0; byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) == 128);
        return value;
    }
    public PacketBuffer func_150787_b(int value) {
        while ((value & -128) != 0) { writeByte(value & 127 | 128); value >>>= 7; }
        writeByte(value); return this;
    }
    public PacketBuffer func_179254_b(long value) {
        while ((value & -128L) != 0L) { writeByte((int) (value & 127L) | 128); value >>>= 7; }
        writeByte((int) value); return this;
    }
    public PacketBuffer func_179252_a(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public UUID func_179253_g() { return new UUID(readLong(), readLong()); }
    public PacketBuffer func_150786_a(NBTTagCompound tag) {
        if (tag == null) { writeByte(0); return this; }
        try { CompressedStreamTools.func_74800_a(tag, new ByteBufOutputStream(this)); }
        catch (IOException e) { throw new EncoderException(e); }
        return this;
    }
    public NBTTagCompound func_150793_b() throws IOException {
        int start = readerIndex();
        if (readByte() == 0) return null;
        readerIndex(start);
        return CompressedStreamTools.func_152456_a(new ByteBufInputStream(this), new NBTSizeTracker(2097152L));
    }
    public PacketBuffer func_150788_a(ItemStack stack) {
        if (stack.func_190926_b()) { writeShort(-1); return this; }
        writeShort(Item.func_150891_b(stack.func_77973_b()));
        writeByte(stack.func_190916_E());
        writeShort(stack.func_77960_j());
        // Always writes the stack's tag; the game writes it only for damageable items or items
        // that share their tag, and writes no tag otherwise.
        func_150786_a(stack.func_77978_p());
        return this;
    }
    public ItemStack func_150791_c() throws IOException {
        int id = readShort();
        if (id < 0) return ItemStack.field_190927_a;
        ItemStack stack = new ItemStack(Item.func_150899_d(id), readByte(), readShort());
        stack.func_77982_d(func_150793_b());
        return stack;
    }
    public String func_150789_c(int maxLength) {
        int n = func_150792_a();
        if (n > maxLength * 4) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 4 + ")");
        if (n < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        String s = toString(readerIndex(), n, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + n);
        if (s.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + n + " > " + maxLength + ")");
        return s;
    }
    public PacketBuffer func_180714_a(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 32767) throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max 32767)");
        func_150787_b(bytes.length); writeBytes(bytes); return this;
    }
    public net.minecraft.util.ResourceLocation func_192575_l() { return new net.minecraft.util.ResourceLocation(func_150789_c(32767)); }
    public PacketBuffer func_192572_a(net.minecraft.util.ResourceLocation id) { return func_180714_a(id.toString()); }

    @Override public int refCnt() { return buf.refCnt(); }
    @Override public boolean release() { return buf.release(); }
    @Override public boolean release(int decrement) { return buf.release(decrement); }
    @Override public int capacity() { return buf.capacity(); }
    @Override public io.netty.buffer.ByteBuf capacity(int p0) { buf.capacity(p0); return this; }
    @Override public int maxCapacity() { return buf.maxCapacity(); }
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return buf.alloc(); }
    @Override public java.nio.ByteOrder order() { return buf.order(); }
    @Override public io.netty.buffer.ByteBuf order(java.nio.ByteOrder p0) { return buf.order(p0); }
    @Override public io.netty.buffer.ByteBuf unwrap() { return buf; }
    @Override public boolean isDirect() { return buf.isDirect(); }
    @Override public boolean isReadOnly() { return buf.isReadOnly(); }
    @Override public io.netty.buffer.ByteBuf asReadOnly() { return buf.asReadOnly(); }
    @Override public int readerIndex() { return buf.readerIndex(); }
    @Override public io.netty.buffer.ByteBuf readerIndex(int p0) { buf.readerIndex(p0); return this; }
    @Override public int writerIndex() { return buf.writerIndex(); }
    @Override public io.netty.buffer.ByteBuf writerIndex(int p0) { buf.writerIndex(p0); return this; }
    @Override public io.netty.buffer.ByteBuf setIndex(int p0, int p1) { buf.setIndex(p0, p1); return this; }
    @Override public int readableBytes() { return buf.readableBytes(); }
    @Override public int writableBytes() { return buf.writableBytes(); }
    @Override public int maxWritableBytes() { return buf.maxWritableBytes(); }
    @Override public boolean isReadable() { return buf.isReadable(); }
    @Override public boolean isReadable(int p0) { return buf.isReadable(p0); }
    @Override public boolean isWritable() { return buf.isWritable(); }
    @Override public boolean isWritable(int p0) { return buf.isWritable(p0); }
    @Override public io.netty.buffer.ByteBuf clear() { buf.clear(); return this; }
    @Override public io.netty.buffer.ByteBuf markReaderIndex() { buf.markReaderIndex(); return this; }
    @Override public io.netty.buffer.ByteBuf resetReaderIndex() { buf.resetReaderIndex(); return this; }
    @Override public io.netty.buffer.ByteBuf markWriterIndex() { buf.markWriterIndex(); return this; }
    @Override public io.netty.buffer.ByteBuf resetWriterIndex() { buf.resetWriterIndex(); return this; }
    @Override public io.netty.buffer.ByteBuf discardReadBytes() { buf.discardReadBytes(); return this; }
    @Override public io.netty.buffer.ByteBuf discardSomeReadBytes() { buf.discardSomeReadBytes(); return this; }
    @Override public io.netty.buffer.ByteBuf ensureWritable(int p0) { buf.ensureWritable(p0); return this; }
    @Override public int ensureWritable(int p0, boolean p1) { return buf.ensureWritable(p0, p1); }
    @Override public boolean getBoolean(int p0) { return buf.getBoolean(p0); }
    @Override public byte getByte(int p0) { return buf.getByte(p0); }
    @Override public short getUnsignedByte(int p0) { return buf.getUnsignedByte(p0); }
    @Override public short getShort(int p0) { return buf.getShort(p0); }
    @Override public short getShortLE(int p0) { return buf.getShortLE(p0); }
    @Override public int getUnsignedShort(int p0) { return buf.getUnsignedShort(p0); }
    @Override public int getUnsignedShortLE(int p0) { return buf.getUnsignedShortLE(p0); }
    @Override public int getMedium(int p0) { return buf.getMedium(p0); }
    @Override public int getMediumLE(int p0) { return buf.getMediumLE(p0); }
    @Override public int getUnsignedMedium(int p0) { return buf.getUnsignedMedium(p0); }
    @Override public int getUnsignedMediumLE(int p0) { return buf.getUnsignedMediumLE(p0); }
    @Override public int getInt(int p0) { return buf.getInt(p0); }
    @Override public int getIntLE(int p0) { return buf.getIntLE(p0); }
    @Override public long getUnsignedInt(int p0) { return buf.getUnsignedInt(p0); }
    @Override public long getUnsignedIntLE(int p0) { return buf.getUnsignedIntLE(p0); }
    @Override public long getLong(int p0) { return buf.getLong(p0); }
    @Override public long getLongLE(int p0) { return buf.getLongLE(p0); }
    @Override public char getChar(int p0) { return buf.getChar(p0); }
    @Override public float getFloat(int p0) { return buf.getFloat(p0); }
    @Override public double getDouble(int p0) { return buf.getDouble(p0); }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1) { buf.getBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1, int p2) { buf.getBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1, int p2, int p3) { buf.getBytes(p0, p1, p2, p3); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, byte[] p1) { buf.getBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, byte[] p1, int p2, int p3) { buf.getBytes(p0, p1, p2, p3); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, java.nio.ByteBuffer p1) { buf.getBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, java.io.OutputStream p1, int p2) throws java.io.IOException { buf.getBytes(p0, p1, p2); return this; }
    @Override public int getBytes(int p0, java.nio.channels.GatheringByteChannel p1, int p2) throws java.io.IOException { return buf.getBytes(p0, p1, p2); }
    @Override public int getBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException { return buf.getBytes(p0, p1, p2, p3); }
    @Override public java.lang.CharSequence getCharSequence(int p0, int p1, java.nio.charset.Charset p2) { return buf.getCharSequence(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf setBoolean(int p0, boolean p1) { buf.setBoolean(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setByte(int p0, int p1) { buf.setByte(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setShort(int p0, int p1) { buf.setShort(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setShortLE(int p0, int p1) { buf.setShortLE(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setMedium(int p0, int p1) { buf.setMedium(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setMediumLE(int p0, int p1) { buf.setMediumLE(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setInt(int p0, int p1) { buf.setInt(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setIntLE(int p0, int p1) { buf.setIntLE(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setLong(int p0, long p1) { buf.setLong(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setLongLE(int p0, long p1) { buf.setLongLE(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setChar(int p0, int p1) { buf.setChar(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setFloat(int p0, float p1) { buf.setFloat(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setDouble(int p0, double p1) { buf.setDouble(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1) { buf.setBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1, int p2) { buf.setBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1, int p2, int p3) { buf.setBytes(p0, p1, p2, p3); return this; }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, byte[] p1) { buf.setBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, byte[] p1, int p2, int p3) { buf.setBytes(p0, p1, p2, p3); return this; }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, java.nio.ByteBuffer p1) { buf.setBytes(p0, p1); return this; }
    @Override public int setBytes(int p0, java.io.InputStream p1, int p2) throws java.io.IOException { return buf.setBytes(p0, p1, p2); }
    @Override public int setBytes(int p0, java.nio.channels.ScatteringByteChannel p1, int p2) throws java.io.IOException { return buf.setBytes(p0, p1, p2); }
    @Override public int setBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException { return buf.setBytes(p0, p1, p2, p3); }
    @Override public io.netty.buffer.ByteBuf setZero(int p0, int p1) { buf.setZero(p0, p1); return this; }
    @Override public int setCharSequence(int p0, java.lang.CharSequence p1, java.nio.charset.Charset p2) { return buf.setCharSequence(p0, p1, p2); }
    @Override public boolean readBoolean() { return buf.readBoolean(); }
    @Override public byte readByte() { return buf.readByte(); }
    @Override public short readUnsignedByte() { return buf.readUnsignedByte(); }
    @Override public short readShort() { return buf.readShort(); }
    @Override public short readShortLE() { return buf.readShortLE(); }
    @Override public int readUnsignedShort() { return buf.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return buf.readUnsignedShortLE(); }
    @Override public int readMedium() { return buf.readMedium(); }
    @Override public int readMediumLE() { return buf.readMediumLE(); }
    @Override public int readUnsignedMedium() { return buf.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return buf.readUnsignedMediumLE(); }
    @Override public int readInt() { return buf.readInt(); }
    @Override public int readIntLE() { return buf.readIntLE(); }
    @Override public long readUnsignedInt() { return buf.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return buf.readUnsignedIntLE(); }
    @Override public long readLong() { return buf.readLong(); }
    @Override public long readLongLE() { return buf.readLongLE(); }
    @Override public char readChar() { return buf.readChar(); }
    @Override public float readFloat() { return buf.readFloat(); }
    @Override public double readDouble() { return buf.readDouble(); }
    @Override public io.netty.buffer.ByteBuf readBytes(int p0) { return buf.readBytes(p0); }
    @Override public io.netty.buffer.ByteBuf readSlice(int p0) { return buf.readSlice(p0); }
    @Override public io.netty.buffer.ByteBuf readRetainedSlice(int p0) { return buf.readRetainedSlice(p0); }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0) { buf.readBytes(p0); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0, int p1) { buf.readBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0, int p1, int p2) { buf.readBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] p0) { buf.readBytes(p0); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] p0, int p1, int p2) { buf.readBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer p0) { buf.readBytes(p0); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream p0, int p1) throws java.io.IOException { buf.readBytes(p0, p1); return this; }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel p0, int p1) throws java.io.IOException { return buf.readBytes(p0, p1); }
    @Override public java.lang.CharSequence readCharSequence(int p0, java.nio.charset.Charset p1) { return buf.readCharSequence(p0, p1); }
    @Override public int readBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException { return buf.readBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf skipBytes(int p0) { buf.skipBytes(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeBoolean(boolean p0) { buf.writeBoolean(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeByte(int p0) { buf.writeByte(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeShort(int p0) { buf.writeShort(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeShortLE(int p0) { buf.writeShortLE(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeMedium(int p0) { buf.writeMedium(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeMediumLE(int p0) { buf.writeMediumLE(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeInt(int p0) { buf.writeInt(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeIntLE(int p0) { buf.writeIntLE(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeLong(long p0) { buf.writeLong(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeLongLE(long p0) { buf.writeLongLE(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeChar(int p0) { buf.writeChar(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeFloat(float p0) { buf.writeFloat(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeDouble(double p0) { buf.writeDouble(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf p0) { buf.writeBytes(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf p0, int p1) { buf.writeBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf p0, int p1, int p2) { buf.writeBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] p0) { buf.writeBytes(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] p0, int p1, int p2) { buf.writeBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer p0) { buf.writeBytes(p0); return this; }
    @Override public int writeBytes(java.io.InputStream p0, int p1) throws java.io.IOException { return buf.writeBytes(p0, p1); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel p0, int p1) throws java.io.IOException { return buf.writeBytes(p0, p1); }
    @Override public int writeBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException { return buf.writeBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf writeZero(int p0) { buf.writeZero(p0); return this; }
    @Override public int writeCharSequence(java.lang.CharSequence p0, java.nio.charset.Charset p1) { return buf.writeCharSequence(p0, p1); }
    @Override public int indexOf(int p0, int p1, byte p2) { return buf.indexOf(p0, p1, p2); }
    @Override public int bytesBefore(byte p0) { return buf.bytesBefore(p0); }
    @Override public int bytesBefore(int p0, byte p1) { return buf.bytesBefore(p0, p1); }
    @Override public int bytesBefore(int p0, int p1, byte p2) { return buf.bytesBefore(p0, p1, p2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor p0) { return buf.forEachByte(p0); }
    @Override public int forEachByte(int p0, int p1, io.netty.util.ByteProcessor p2) { return buf.forEachByte(p0, p1, p2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor p0) { return buf.forEachByteDesc(p0); }
    @Override public int forEachByteDesc(int p0, int p1, io.netty.util.ByteProcessor p2) { return buf.forEachByteDesc(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf copy() { return buf.copy(); }
    @Override public io.netty.buffer.ByteBuf copy(int p0, int p1) { return buf.copy(p0, p1); }
    @Override public io.netty.buffer.ByteBuf slice() { return buf.slice(); }
    @Override public io.netty.buffer.ByteBuf retainedSlice() { buf.retainedSlice(); return this; }
    @Override public io.netty.buffer.ByteBuf slice(int p0, int p1) { return buf.slice(p0, p1); }
    @Override public io.netty.buffer.ByteBuf retainedSlice(int p0, int p1) { buf.retainedSlice(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf duplicate() { return buf.duplicate(); }
    @Override public io.netty.buffer.ByteBuf retainedDuplicate() { buf.retainedDuplicate(); return this; }
    @Override public int nioBufferCount() { return buf.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return buf.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int p0, int p1) { return buf.nioBuffer(p0, p1); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int p0, int p1) { return buf.internalNioBuffer(p0, p1); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return buf.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int p0, int p1) { return buf.nioBuffers(p0, p1); }
    @Override public boolean hasArray() { return buf.hasArray(); }
    @Override public byte[] array() { return buf.array(); }
    @Override public int arrayOffset() { return buf.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return buf.hasMemoryAddress(); }
    @Override public long memoryAddress() { return buf.memoryAddress(); }
    @Override public java.lang.String toString(java.nio.charset.Charset p0) { return buf.toString(p0); }
    @Override public java.lang.String toString(int p0, int p1, java.nio.charset.Charset p2) { return buf.toString(p0, p1, p2); }
    @Override public int hashCode() { return buf.hashCode(); }
    @Override public boolean equals(java.lang.Object p0) { return buf.equals(p0); }
    @Override public int compareTo(io.netty.buffer.ByteBuf p0) { return buf.compareTo(p0); }
    @Override public java.lang.String toString() { return buf.toString(); }
    @Override public io.netty.buffer.ByteBuf retain(int p0) { buf.retain(p0); return this; }
    @Override public io.netty.buffer.ByteBuf retain() { buf.retain(); return this; }
    @Override public io.netty.buffer.ByteBuf touch() { buf.touch(); return this; }
    @Override public io.netty.buffer.ByteBuf touch(java.lang.Object p0) { buf.touch(p0); return this; }
}
