// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.statemap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.util.ResourceLocation;

public class StateMap extends StateMapperBase {
    private final IProperty<?> field_178142_a;
    private final String field_178141_c;
    private final List<IProperty<?>> field_178140_d;

    private StateMap(IProperty<?> name, String suffix, List<IProperty<?>> ignored) {
        this.field_178142_a = name;
        this.field_178141_c = suffix;
        this.field_178140_d = ignored;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected ModelResourceLocation func_178132_a(IBlockState state) {
        Map<IProperty<?>, Comparable<?>> values = new LinkedHashMap<>(state.func_177228_b());
        String path;
        ResourceLocation id = state.func_177230_c().getRegistryName();
        if (field_178142_a == null) {
            path = id.toString();
        } else {
            IProperty p = field_178142_a;
            path = String.format("%s:%s", id.func_110624_b(), p.func_177702_a(values.remove(field_178142_a)));
        }
        if (field_178141_c != null) path = path + field_178141_c;
        for (IProperty<?> ignored : field_178140_d) values.remove(ignored);
        return new ModelResourceLocation(path, func_178131_a(values));
    }

    public static class Builder {
        private IProperty<?> name;
        private String suffix;
        private final List<IProperty<?>> ignored = new ArrayList<>();

        public Builder func_178440_a(IProperty<?> property) {
            this.name = property;
            return this;
        }

        public Builder func_178439_a(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder func_178442_a(IProperty<?>... properties) {
            ignored.addAll(Arrays.asList(properties));
            return this;
        }

        public StateMap func_178441_a() {
            return new StateMap(name, suffix, ignored);
        }
    }
}
