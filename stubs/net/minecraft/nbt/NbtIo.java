// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput output) throws IOException { writeUnnamedTag(tag, output); }
    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) { output.writeUTF(""); tag.write(output); }
    }
    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) { write(tag, out); }
    }
    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        write(tag, out);
        out.close();
    }
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) { writeCompressed(tag, out); }
    }
    public static CompoundTag read(DataInput input) throws IOException { return read(input, NbtAccounter.unlimitedHeap()); }
    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        Tag tag = readUnnamedTag(input, accounter);
        if (tag instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }
    public static CompoundTag read(Path path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) { return read(in); }
    }
    /**
     * The wrapping streams are never closed, so the caller's stream stays open; 1.21.1 closes them
     * with try-with-resources.
     */
    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream))), accounter);
    }
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) { return readCompressed(in, accounter); }
    }
    /**
     * Reads and discards a name string after the id; 1.21.1 readAnyTag reads no name, so unnamed
     * data is misread by this stub.
     */
    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException { return readUnnamedTag(input, accounter); }
    private static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        if (id == Tag.TAG_END) return EndTag.INSTANCE;
        input.readUTF();
        return readPayload(id, input, accounter, 0);
    }
    static Tag readPayload(byte id, DataInput in, NbtAccounter acc, int depth) throws IOException {
        if (depth > 512) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (id) {
            case Tag.TAG_END: acc.accountBytes(8); return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: { acc.accountBytes(24); int n = in.readInt(); acc.accountBytes(n); byte[] a = new byte[n]; in.readFully(a); return new ByteArrayTag(a); }
            case Tag.TAG_STRING: { acc.accountBytes(36); String s = in.readUTF(); acc.accountBytes(2L * s.length()); return StringTag.valueOf(s); }
            case Tag.TAG_LIST: {
                acc.accountBytes(37);
                byte type = in.readByte(); int n = in.readInt();
                if (type == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                acc.accountBytes(4L * n);
                ArrayList<Tag> list = new ArrayList<>(Math.min(n, 512));
                for (int i = 0; i < n; i++) list.add(readPayload(type, in, acc, depth + 1));
                return new ListTag(list, type);
            }
            case Tag.TAG_COMPOUND: {
                acc.accountBytes(48);
                HashMap<String, Tag> map = new HashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF(); acc.accountBytes(28 + 2L * key.length());
                    Tag v = readPayload(t, in, acc, depth + 1);
                    if (map.put(key, v) == null) acc.accountBytes(36);
                }
                return new CompoundTag(map);
            }
            case Tag.TAG_INT_ARRAY: { acc.accountBytes(24); int n = in.readInt(); acc.accountBytes(4L * n); int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { acc.accountBytes(24); int n = in.readInt(); acc.accountBytes(8L * n); long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            default: throw new IOException("Invalid tag id: " + id);
        }
    }
}
