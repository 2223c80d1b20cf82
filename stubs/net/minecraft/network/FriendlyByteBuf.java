// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Wraps a Netty buffer and adds Minecraft encodings on top of it: VarInts and VarLongs in 7-bit
 * groups, low group first, with the high bit marking that another byte follows (300 is written as
 * 0xAC 0x02); strings as a VarInt byte count followed by UTF-8, capped at three bytes per allowed
 * character; NBT through NbtIo; block positions as one long; hit results as position, face and
 * offsets from the block corner. Every plain ByteBuf method forwards to the wrapped buffer, so
 * both views share its reader and writer indices.
 */
public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public static BlockPos readBlockPos(ByteBuf buffer) { return BlockPos.of(buffer.readLong()); }
    public static void writeBlockPos(ByteBuf buffer, BlockPos pos) { buffer.writeLong(pos.asLong()); }
    public BlockPos readBlockPos() { return readBlockPos(source); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeBlockPos(source, pos); return this; }

    public static int readVarInt(ByteBuf buffer) {
        int value = 0, shift = 0; byte b;
        do {
            b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    public static ByteBuf writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) { buffer.writeByte(value & 0x7F | 0x80); value >>>= 7; }
        return buffer.writeByte(value);
    }
    public static long readVarLong(ByteBuf buffer) {
        long value = 0; int shift = 0; byte b;
        do {
            b = buffer.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    public static ByteBuf writeVarLong(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0) { buffer.writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; }
        return buffer.writeByte((int) value);
    }
    public int readVarInt() { return readVarInt(source); }
    public FriendlyByteBuf writeVarInt(int value) { writeVarInt(source, value); return this; }
    public long readVarLong() { return readVarLong(source); }
    public FriendlyByteBuf writeVarLong(long value) { writeVarLong(source, value); return this; }

    public static String readUtf(ByteBuf buffer, int maxLength) {
        int bytes = readVarInt(buffer);
        if (bytes > maxLength * 3) throw new io.netty.handler.codec.DecoderException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new io.netty.handler.codec.DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        if (bytes > buffer.readableBytes()) throw new io.netty.handler.codec.DecoderException("Not enough bytes in buffer, expected " + bytes + ", but got " + buffer.readableBytes());
        String s = buffer.toString(buffer.readerIndex(), bytes, StandardCharsets.UTF_8);
        buffer.readerIndex(buffer.readerIndex() + bytes);
        if (s.length() > maxLength) throw new io.netty.handler.codec.DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public static void writeUtf(ByteBuf buffer, CharSequence text, int maxLength) {
        if (text.length() > maxLength) throw new io.netty.handler.codec.EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new io.netty.handler.codec.EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }
    public String readUtf() { return readUtf(32767); }
    public String readUtf(int maxLength) { return readUtf(source, maxLength); }
    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, 32767); }
    public FriendlyByteBuf writeUtf(String text, int maxLength) { writeUtf(source, text, maxLength); return this; }

    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }
    public FriendlyByteBuf writeUUID(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); return this; }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public int[] readVarIntArray() { return readVarIntArray(source.readableBytes()); }
    public int[] readVarIntArray(int maxLength) {
        int n = readVarInt();
        if (n > maxLength) throw new io.netty.handler.codec.DecoderException("VarIntArray with size " + n + " is bigger than allowed " + maxLength);
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = readVarInt();
        return a;
    }
    public FriendlyByteBuf writeVarIntArray(int[] values) { writeVarInt(values.length); for (int v : values) writeVarInt(v); return this; }
    public byte[] readByteArray() { return readByteArray(source.readableBytes()); }
    public byte[] readByteArray(int maxLength) {
        int n = readVarInt();
        if (n > maxLength) throw new io.netty.handler.codec.DecoderException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        byte[] a = new byte[n]; source.readBytes(a); return a;
    }
    public FriendlyByteBuf writeByteArray(byte[] data) { writeVarInt(data.length); source.writeBytes(data); return this; }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(32767)); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }

    public static Tag readNbt(ByteBuf buffer, NbtAccounter accounter) {
        try {
            return NbtIo.readAnyTag(new io.netty.buffer.ByteBufInputStream(buffer), accounter);
        } catch (java.io.IOException e) { throw new io.netty.handler.codec.EncoderException(e); }
    }
    public static void writeNbt(ByteBuf buffer, @Nullable Tag tag) {
        try {
            NbtIo.writeUnnamedTag(tag == null ? EndTag.INSTANCE : tag, new io.netty.buffer.ByteBufOutputStream(buffer));
        } catch (java.io.IOException e) { throw new io.netty.handler.codec.EncoderException(e); }
    }
    @Nullable public Tag readNbt(NbtAccounter accounter) { Tag t = readNbt(source, accounter); return t instanceof EndTag ? null : t; }
    @Nullable public CompoundTag readNbt() {
        Tag t = readNbt(source, NbtAccounter.create(2097152L));
        if (t == null || t instanceof EndTag) return null;
        if (t instanceof CompoundTag c) return c;
        throw new io.netty.handler.codec.DecoderException("Not a compound tag: " + t);
    }
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) { writeNbt(source, tag); return this; }

    public BlockHitResult readBlockHitResult() {
        BlockPos pos = readBlockPos();
        Direction face = readEnum(Direction.class);
        float x = readFloat(), y = readFloat(), z = readFloat();
        boolean inside = readBoolean();
        return new BlockHitResult(new Vec3(pos.getX() + (double) x, pos.getY() + (double) y, pos.getZ() + (double) z), face, pos, inside);
    }
    public void writeBlockHitResult(BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        writeBlockPos(pos);
        writeEnum(hit.getDirection());
        Vec3 at = hit.getLocation();
        writeFloat((float) (at.x - pos.getX())); writeFloat((float) (at.y - pos.getY())); writeFloat((float) (at.z - pos.getZ()));
        writeBoolean(hit.isInside());
    }

    // ByteBuf, delegated to the wrapped buffer
    public boolean equals(java.lang.Object a0) { return source.equals(a0); }
    public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) { return source.toString(a0, a1, a2); }
    public java.lang.String toString(java.nio.charset.Charset a0) { return source.toString(a0); }
    public java.lang.String toString() { return source.toString(); }
    public int hashCode() { return source.hashCode(); }
    public int compareTo(io.netty.buffer.ByteBuf a0) { return source.compareTo(a0); }
    public int indexOf(int a0, int a1, byte a2) { return source.indexOf(a0, a1, a2); }
    public boolean getBoolean(int a0) { return source.getBoolean(a0); }
    public byte getByte(int a0) { return source.getByte(a0); }
    public short getShort(int a0) { return source.getShort(a0); }
    public char getChar(int a0) { return source.getChar(a0); }
    public int getInt(int a0) { return source.getInt(a0); }
    public long getLong(int a0) { return source.getLong(a0); }
    public float getFloat(int a0) { return source.getFloat(a0); }
    public double getDouble(int a0) { return source.getDouble(a0); }
    public io.netty.buffer.ByteBuf clear() { source.clear(); return this; }
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1) { source.getBytes(a0, a1); return this; }
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { source.getBytes(a0, a1, a2, a3); return this; }
    public io.netty.buffer.ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { source.getBytes(a0, a1); return this; }
    public io.netty.buffer.ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { source.getBytes(a0, a1, a2); return this; }
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.getBytes(a0, a1, a2, a3); }
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) { source.getBytes(a0, a1); return this; }
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { source.getBytes(a0, a1, a2); return this; }
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return source.getBytes(a0, a1, a2); }
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { source.getBytes(a0, a1, a2, a3); return this; }
    public io.netty.buffer.ByteBuf copy() { return source.copy(); }
    public io.netty.buffer.ByteBuf copy(int a0, int a1) { return source.copy(a0, a1); }
    public boolean isDirect() { return source.isDirect(); }
    public boolean hasArray() { return source.hasArray(); }
    public byte[] array() { return source.array(); }
    public int arrayOffset() { return source.arrayOffset(); }
    public io.netty.buffer.ByteBuf writeInt(int a0) { source.writeInt(a0); return this; }
    public int readInt() { return source.readInt(); }
    public io.netty.buffer.ByteBuf setBoolean(int a0, boolean a1) { source.setBoolean(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setByte(int a0, int a1) { source.setByte(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setChar(int a0, int a1) { source.setChar(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setShort(int a0, int a1) { source.setShort(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setInt(int a0, int a1) { source.setInt(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setLong(int a0, long a1) { source.setLong(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setFloat(int a0, float a1) { source.setFloat(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setDouble(int a0, double a1) { source.setDouble(a0, a1); return this; }
    public io.netty.buffer.ByteBuf unwrap() { return source.unwrap(); }
    public int capacity() { return source.capacity(); }
    public io.netty.buffer.ByteBuf capacity(int a0) { source.capacity(a0); return this; }
    public boolean isReadOnly() { return source.isReadOnly(); }
    public io.netty.buffer.ByteBuf slice() { return source.slice(); }
    public io.netty.buffer.ByteBuf slice(int a0, int a1) { return source.slice(a0, a1); }
    public io.netty.buffer.ByteBuf duplicate() { return source.duplicate(); }
    public long readLong() { return source.readLong(); }
    public byte readByte() { return source.readByte(); }
    public short readShort() { return source.readShort(); }
    public io.netty.buffer.ByteBuf writeLong(long a0) { source.writeLong(a0); return this; }
    public io.netty.buffer.ByteBuf writeByte(int a0) { source.writeByte(a0); return this; }
    public io.netty.buffer.ByteBuf writeShort(int a0) { source.writeShort(a0); return this; }
    public io.netty.buffer.ByteBuf readBytes(int a0) { return source.readBytes(a0); }
    public io.netty.buffer.ByteBuf readBytes(byte[] a0) { source.readBytes(a0); return this; }
    public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer a0) { source.readBytes(a0); return this; }
    public io.netty.buffer.ByteBuf readBytes(byte[] a0, int a1, int a2) { source.readBytes(a0, a1, a2); return this; }
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { source.readBytes(a0, a1, a2); return this; }
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0) { source.readBytes(a0); return this; }
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) { source.readBytes(a0, a1); return this; }
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.readBytes(a0, a1, a2); }
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return source.readBytes(a0, a1); }
    public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { source.readBytes(a0, a1); return this; }
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { source.writeBytes(a0, a1, a2); return this; }
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) { source.writeBytes(a0, a1); return this; }
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0) { source.writeBytes(a0); return this; }
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0, int a1, int a2) { source.writeBytes(a0, a1, a2); return this; }
    public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer a0) { source.writeBytes(a0); return this; }
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) { source.writeBytes(a0); return this; }
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.writeBytes(a0, a1, a2); }
    public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) { return source.order(a0); }
    public java.nio.ByteOrder order() { return source.order(); }
    public boolean isWritable(int a0) { return source.isWritable(a0); }
    public boolean isWritable() { return source.isWritable(); }
    public int readUnsignedShort() { return source.readUnsignedShort(); }
    public io.netty.buffer.ByteBuf writeChar(int a0) { source.writeChar(a0); return this; }
    public char readChar() { return source.readChar(); }
    public io.netty.buffer.ByteBuf writeFloat(float a0) { source.writeFloat(a0); return this; }
    public float readFloat() { return source.readFloat(); }
    public io.netty.buffer.ByteBuf writeDouble(double a0) { source.writeDouble(a0); return this; }
    public double readDouble() { return source.readDouble(); }
    public io.netty.buffer.ByteBuf skipBytes(int a0) { source.skipBytes(a0); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public int getUnsignedShort(int a0) { return source.getUnsignedShort(a0); }
    public io.netty.buffer.ByteBuf writeBoolean(boolean a0) { source.writeBoolean(a0); return this; }
    public boolean isReadable() { return source.isReadable(); }
    public boolean isReadable(int a0) { return source.isReadable(a0); }
    public io.netty.buffer.ByteBuf setIndex(int a0, int a1) { source.setIndex(a0, a1); return this; }
    public io.netty.buffer.ByteBuf asReadOnly() { return source.asReadOnly(); }
    public io.netty.buffer.ByteBufAllocator alloc() { return source.alloc(); }
    public int maxCapacity() { return source.maxCapacity(); }
    public io.netty.buffer.ByteBuf readerIndex(int a0) { source.readerIndex(a0); return this; }
    public int readerIndex() { return source.readerIndex(); }
    public int writerIndex() { return source.writerIndex(); }
    public io.netty.buffer.ByteBuf writerIndex(int a0) { source.writerIndex(a0); return this; }
    public int readableBytes() { return source.readableBytes(); }
    public int writableBytes() { return source.writableBytes(); }
    public int maxWritableBytes() { return source.maxWritableBytes(); }
    public io.netty.buffer.ByteBuf markReaderIndex() { source.markReaderIndex(); return this; }
    public io.netty.buffer.ByteBuf resetReaderIndex() { source.resetReaderIndex(); return this; }
    public io.netty.buffer.ByteBuf markWriterIndex() { source.markWriterIndex(); return this; }
    public io.netty.buffer.ByteBuf resetWriterIndex() { source.resetWriterIndex(); return this; }
    public io.netty.buffer.ByteBuf discardReadBytes() { source.discardReadBytes(); return this; }
    public io.netty.buffer.ByteBuf discardSomeReadBytes() { source.discardSomeReadBytes(); return this; }
    public int ensureWritable(int a0, boolean a1) { return source.ensureWritable(a0, a1); }
    public io.netty.buffer.ByteBuf ensureWritable(int a0) { source.ensureWritable(a0); return this; }
    public short getUnsignedByte(int a0) { return source.getUnsignedByte(a0); }
    public short getShortLE(int a0) { return source.getShortLE(a0); }
    public int getUnsignedShortLE(int a0) { return source.getUnsignedShortLE(a0); }
    public int getMedium(int a0) { return source.getMedium(a0); }
    public int getMediumLE(int a0) { return source.getMediumLE(a0); }
    public int getUnsignedMedium(int a0) { return source.getUnsignedMedium(a0); }
    public int getUnsignedMediumLE(int a0) { return source.getUnsignedMediumLE(a0); }
    public int getIntLE(int a0) { return source.getIntLE(a0); }
    public long getUnsignedInt(int a0) { return source.getUnsignedInt(a0); }
    public long getUnsignedIntLE(int a0) { return source.getUnsignedIntLE(a0); }
    public long getLongLE(int a0) { return source.getLongLE(a0); }
    public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return source.getCharSequence(a0, a1, a2); }
    public io.netty.buffer.ByteBuf setShortLE(int a0, int a1) { source.setShortLE(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setMedium(int a0, int a1) { source.setMedium(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setMediumLE(int a0, int a1) { source.setMediumLE(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setIntLE(int a0, int a1) { source.setIntLE(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setLongLE(int a0, long a1) { source.setLongLE(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { source.setBytes(a0, a1, a2, a3); return this; }
    public io.netty.buffer.ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { source.setBytes(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { source.setBytes(a0, a1, a2, a3); return this; }
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1) { source.setBytes(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) { source.setBytes(a0, a1); return this; }
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { source.setBytes(a0, a1, a2); return this; }
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.setBytes(a0, a1, a2, a3); }
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    public io.netty.buffer.ByteBuf setZero(int a0, int a1) { source.setZero(a0, a1); return this; }
    public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) { return source.setCharSequence(a0, a1, a2); }
    public short readShortLE() { return source.readShortLE(); }
    public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    public int readMedium() { return source.readMedium(); }
    public int readMediumLE() { return source.readMediumLE(); }
    public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    public int readIntLE() { return source.readIntLE(); }
    public long readUnsignedInt() { return source.readUnsignedInt(); }
    public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    public long readLongLE() { return source.readLongLE(); }
    public io.netty.buffer.ByteBuf readSlice(int a0) { return source.readSlice(a0); }
    public io.netty.buffer.ByteBuf readRetainedSlice(int a0) { return source.readRetainedSlice(a0); }
    public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return source.readCharSequence(a0, a1); }
    public io.netty.buffer.ByteBuf writeShortLE(int a0) { source.writeShortLE(a0); return this; }
    public io.netty.buffer.ByteBuf writeMedium(int a0) { source.writeMedium(a0); return this; }
    public io.netty.buffer.ByteBuf writeMediumLE(int a0) { source.writeMediumLE(a0); return this; }
    public io.netty.buffer.ByteBuf writeIntLE(int a0) { source.writeIntLE(a0); return this; }
    public io.netty.buffer.ByteBuf writeLongLE(long a0) { source.writeLongLE(a0); return this; }
    public io.netty.buffer.ByteBuf writeZero(int a0) { source.writeZero(a0); return this; }
    public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) { return source.writeCharSequence(a0, a1); }
    public int bytesBefore(byte a0) { return source.bytesBefore(a0); }
    public int bytesBefore(int a0, byte a1) { return source.bytesBefore(a0, a1); }
    public int bytesBefore(int a0, int a1, byte a2) { return source.bytesBefore(a0, a1, a2); }
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByte(a0, a1, a2); }
    public int forEachByte(io.netty.util.ByteProcessor a0) { return source.forEachByte(a0); }
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return source.forEachByteDesc(a0); }
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByteDesc(a0, a1, a2); }
    public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) { return source.retainedSlice(a0, a1); }
    public io.netty.buffer.ByteBuf retainedSlice() { return source.retainedSlice(); }
    public io.netty.buffer.ByteBuf retainedDuplicate() { return source.retainedDuplicate(); }
    public int nioBufferCount() { return source.nioBufferCount(); }
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return source.nioBuffer(a0, a1); }
    public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return source.internalNioBuffer(a0, a1); }
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return source.nioBuffers(a0, a1); }
    public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    public long memoryAddress() { return source.memoryAddress(); }
    public io.netty.buffer.ByteBuf retain() { source.retain(); return this; }
    public io.netty.buffer.ByteBuf retain(int a0) { source.retain(a0); return this; }
    public io.netty.buffer.ByteBuf touch(java.lang.Object a0) { source.touch(a0); return this; }
    public io.netty.buffer.ByteBuf touch() { source.touch(); return this; }
    public boolean release(int a0) { return source.release(a0); }
    public boolean release() { return source.release(); }
    public int refCnt() { return source.refCnt(); }
}
