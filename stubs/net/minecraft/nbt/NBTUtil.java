// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import com.google.common.base.Optional;
import java.util.Map;
import java.util.UUID;
import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;

public final class NBTUtil {
    public static NBTTagCompound func_186862_a(UUID id) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74772_a("M", id.getMostSignificantBits());
        t.func_74772_a("L", id.getLeastSignificantBits());
        return t;
    }
    public static UUID func_186860_b(NBTTagCompound t) { return new UUID(t.func_74763_f("M"), t.func_74763_f("L")); }
    public static BlockPos func_186861_c(NBTTagCompound t) { return new BlockPos(t.func_74762_e("X"), t.func_74762_e("Y"), t.func_74762_e("Z")); }
    public static NBTTagCompound func_186859_a(BlockPos p) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74768_a("X", p.func_177958_n());
        t.func_74768_a("Y", p.func_177956_o());
        t.func_74768_a("Z", p.func_177952_p());
        return t;
    }
    public static IBlockState func_190008_d(NBTTagCompound t) {
        if (!t.func_150297_b("Name", 8)) return Blocks.field_150350_a.func_176223_P();
        Block b = Block.field_149771_c.func_82594_a(new ResourceLocation(t.func_74779_i("Name")));
        if (b == null) return Blocks.field_150350_a.func_176223_P();
        IBlockState s = b.func_176223_P();
        if (t.func_150297_b("Properties", 10)) {
            NBTTagCompound props = t.func_74775_l("Properties");
            for (String key : props.func_150296_c()) {
                IProperty<?> p = b.func_176194_O().func_185920_a(key);
                if (p != null) s = set(s, p, key, props, t);
            }
        }
        return s;
    }
    /**
     * The whole-tag argument is unused here; 1.12.2 passes it only to a warning it logs when a
     * property value cannot be parsed, and this stub logs nothing.
     */
    private static <T extends Comparable<T>> IBlockState set(IBlockState s, IProperty<T> p, String key, NBTTagCompound props, NBTTagCompound whole) {
        Optional<T> v = p.func_185929_b(props.func_74779_i(key));
        return v.isPresent() ? s.func_177226_a(p, v.get()) : s;
    }
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static NBTTagCompound func_190009_a(NBTTagCompound t, IBlockState s) {
        t.func_74778_a("Name", String.valueOf(Block.field_149771_c.func_177774_c(s.func_177230_c())));
        if (!s.func_177228_b().isEmpty()) {
            NBTTagCompound props = new NBTTagCompound();
            for (Map.Entry<IProperty<?>, Comparable<?>> e : s.func_177228_b().entrySet())
                props.func_74778_a(e.getKey().func_177701_a(), ((IProperty) e.getKey()).func_177702_a(e.getValue()));
            t.func_74782_a("Properties", props);
        }
        return t;
    }
}
