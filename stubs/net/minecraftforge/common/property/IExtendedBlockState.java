// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.property;

import com.google.common.collect.ImmutableMap;
import java.util.Collection;
import java.util.Optional;
import net.minecraft.block.state.IBlockState;

public interface IExtendedBlockState extends IBlockState {
    Collection<IUnlistedProperty<?>> getUnlistedNames();
    <V> V getValue(IUnlistedProperty<V> property);
    <V> IExtendedBlockState withProperty(IUnlistedProperty<V> property, V value);
    ImmutableMap<IUnlistedProperty<?>, Optional<?>> getUnlistedProperties();
    IBlockState getClean();
}
