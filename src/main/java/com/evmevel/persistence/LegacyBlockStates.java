package com.evmevel.persistence;

import com.google.common.base.Optional;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.ResourceLocation;

/** Block states saved as text in tile data ("evmevel:name[facing=north,...]"). */
public final class LegacyBlockStates {
    private LegacyBlockStates() {}

    public static String encode(IBlockState state) {
        Block block = state.func_177230_c();
        ResourceLocation name = Block.field_149771_c.func_177774_c(block);
        Map<String, String> properties = new LinkedHashMap<>();
        for (Map.Entry<IProperty<?>, Comparable<?>> entry : state.func_177228_b().entrySet())
            properties.put(entry.getKey().func_177701_a(), valueName(entry.getKey(), entry.getValue()));
        return BlockStateReference.format(String.valueOf(name), properties);
    }

    /** The state the text names, or null for an unknown block, property or value. */
    public static IBlockState decode(String encoded) {
        BlockStateReference reference = BlockStateReference.parse(encoded);
        if (reference == null) return null;
        ResourceLocation key = new ResourceLocation(reference.name);
        if (!Block.field_149771_c.func_148741_d(key)) return null;
        Block block = Block.field_149771_c.func_82594_a(key);
        if (block == null) return null;
        IBlockState state = block.func_176223_P();
        for (Map.Entry<String, String> entry : reference.properties.entrySet()) {
            IProperty<?> property = null;
            for (IProperty<?> candidate : state.func_177227_a())
                if (candidate.func_177701_a().equals(entry.getKey())) property = candidate;
            if (property == null) return null;
            state = with(state, property, entry.getValue());
            if (state == null) return null;
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(IProperty<T> property, Comparable<?> value) {
        return property.func_177702_a((T) value);
    }

    private static <T extends Comparable<T>> IBlockState with(IBlockState state, IProperty<T> property, String value) {
        Optional<T> parsed = property.func_185929_b(value);
        return parsed.isPresent() ? state.func_177226_a(property, parsed.get()) : null;
    }
}
