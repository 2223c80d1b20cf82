// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.datasync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.BlockPos;

/**
 * Holds only these seven serializers, numbered by declaration order, so an id here need not match
 * the game's, which registers more.
 */
public class DataSerializers {
    private static final List<DataSerializer<?>> REGISTRY = new ArrayList<>();
    interface Reader<T> { T read(PacketBuffer buf) throws IOException; }
    private static <T> DataSerializer<T> of(BiConsumer<PacketBuffer, T> write, Reader<T> read, UnaryOperator<T> copy) {
        DataSerializer<T> s = new DataSerializer<T>() {
            public void func_187160_a(PacketBuffer buf, T value) { write.accept(buf, value); }
            public T func_187159_a(PacketBuffer buf) throws IOException { return read.read(buf); }
            public DataParameter<T> func_187161_a(int id) { return new DataParameter<>(id, this); }
            public T func_192717_a(T value) { return copy.apply(value); }
        };
        REGISTRY.add(s);
        return s;
    }
    public static final DataSerializer<Byte> field_187191_a = of((b, v) -> b.writeByte(v), b -> b.readByte(), v -> v);
    public static final DataSerializer<Integer> field_187192_b = of((b, v) -> b.func_150787_b(v), b -> b.func_150792_a(), v -> v);
    public static final DataSerializer<Float> field_187193_c = of((b, v) -> b.writeFloat(v), b -> b.readFloat(), v -> v);
    public static final DataSerializer<String> field_187194_d = of((b, v) -> b.func_180714_a(v), b -> b.func_150789_c(32767), v -> v);
    public static final DataSerializer<Boolean> field_187198_h = of((b, v) -> b.writeBoolean(v), b -> b.readBoolean(), v -> v);
    public static final DataSerializer<BlockPos> field_187200_j = of((b, v) -> b.func_179255_a(v), b -> b.func_179259_c(), v -> v);
    public static final DataSerializer<NBTTagCompound> field_192734_n = of((b, v) -> b.func_150786_a(v), b -> b.func_150793_b(), v -> v == null ? null : v.func_74737_b());

    public static int func_187188_b(DataSerializer<?> s) { return REGISTRY.indexOf(s); }
    public static DataSerializer<?> func_187190_a(int id) { return id >= 0 && id < REGISTRY.size() ? REGISTRY.get(id) : null; }
}
