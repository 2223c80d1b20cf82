// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    protected NbtOps() {}

    public Tag empty() { return EndTag.INSTANCE; }
    /**
     * Picks the tag type from the boxed class; 1.21.1 always returns a DoubleTag.
     */
    public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }
    public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    public Tag createShort(short v) { return ShortTag.valueOf(v); }
    public Tag createInt(int v) { return IntTag.valueOf(v); }
    public Tag createLong(long v) { return LongTag.valueOf(v); }
    public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    public Tag createString(String v) { return StringTag.valueOf(v); }
    /**
     * Always a ListTag here; 1.21.1 turns a stream of only ByteTags, IntTags or LongTags into the
     * matching array tag.
     */
    public Tag createList(Stream<Tag> input) { ListTag l = new ListTag(); input.forEach(l::add); return l; }
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag c = new CompoundTag();
        entries.forEach(p -> c.put(p.getFirst().getAsString(), p.getSecond()));
        return c;
    }
    public DataResult<Number> getNumberValue(Tag input) { return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number"); }
    public DataResult<String> getStringValue(Tag input) { return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string"); }
    public DataResult<Stream<Tag>> getStream(Tag input) { return input instanceof CollectionTag<?> c ? DataResult.success(c.stream().map(t -> (Tag) t)) : DataResult.error(() -> "Not a list"); }
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            public Tag get(Tag key) { return c.get(key.getAsString()); }
            public Tag get(String key) { return c.get(key); }
            public Stream<Pair<Tag, Tag>> entries() { return c.getAllKeys().stream().map(k -> Pair.of(StringTag.valueOf(k), c.get(k))); }
            public String toString() { return "MapLike[" + c + "]"; }
        });
    }
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(key.getAsString(), value);
        return DataResult.success(out);
    }
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) { CompoundTag out = c.copy(); out.remove(key); return out; }
        return input;
    }
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (out == (Object) this) return (U) input;
        if (input instanceof EndTag) return out.empty();
        if (input instanceof ByteTag b) return out.createByte(b.getAsByte());
        if (input instanceof ShortTag s) return out.createShort(s.getAsShort());
        if (input instanceof IntTag i) return out.createInt(i.getAsInt());
        if (input instanceof LongTag l) return out.createLong(l.getAsLong());
        if (input instanceof FloatTag f) return out.createFloat(f.getAsFloat());
        if (input instanceof DoubleTag d) return out.createDouble(d.getAsDouble());
        if (input instanceof StringTag s) return out.createString(s.getAsString());
        if (input instanceof CompoundTag c) return out.createMap(c.getAllKeys().stream().map(k -> Pair.of(out.createString(k), convertTo(out, c.get(k)))));
        // Array tags reach this branch only as a generic CollectionTag list; 1.21.1 converts them
        // with createByteList, createIntList and createLongList.
        if (input instanceof CollectionTag<?> l) return out.createList(l.stream().map(t -> convertTo(out, t)));
        throw new IllegalStateException("Unknown tag type: " + input);
    }
    public String toString() { return "NBT"; }
}
