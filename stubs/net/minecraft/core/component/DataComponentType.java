// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** The key of one kind of data component; its codec saves the value (null: the value is not saved). */
public interface DataComponentType<T> {
    @Nullable Codec<T> codec();
    @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();
    default Codec<T> codecOrThrow() { Codec<T> c = codec(); if (c == null) throw new IllegalStateException(this + " is not a persistent component"); return c; }
    default boolean isTransient() { return codec() == null; }

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }
        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { this.streamCodec = streamCodec; return this; }
        /**
         * Without networkSynchronized the stream codec stays null here; Minecraft's build derives
         * one from the codec, and throws when neither codec is set.
         */
        public DataComponentType<T> build() {
            Codec<T> c = codec; StreamCodec<? super RegistryFriendlyByteBuf, T> s = streamCodec;
            return new DataComponentType<>() {
                public Codec<T> codec() { return c; }
                public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return s; }
                public String toString() { var k = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this); return k == null ? "DataComponentType[unregistered]" : k.toString(); }
            };
        }
    }
}
