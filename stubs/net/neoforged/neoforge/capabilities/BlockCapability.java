// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A capability of blocks: the providers registered (per block, or per block entity type) answer lookups.
 * Level.getCapability(cap, pos, side) is cap.getCapability(level, pos, null, null, side).
 */
public final class BlockCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> ALL = new ConcurrentHashMap<>();

    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> byBlock = new HashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> byBlockEntity = new HashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        // A name already in use gives back the capability made first, without comparing its type
        // or context class, unlike NeoForge, which throws when either differs.
        return (BlockCapability<T, C>) ALL.computeIfAbsent(name, n -> new BlockCapability<>(n, typeClass, contextClass));
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> BlockCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    void addProvider(Block block, IBlockCapabilityProvider<T, C> provider) {
        byBlock.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    void addProvider(BlockEntityType<?> type, ICapabilityProvider<?, C, T> provider) {
        byBlockEntity.computeIfAbsent(type, t -> new ArrayList<>()).add((ICapabilityProvider) provider);
    }

    /** Removes every provider (for a new registration round). */
    public void clearProviders() {
        byBlock.clear();
        byBlockEntity.clear();
    }

    /** The first non-null answer of the providers for the block there, or its block entity's type; null if none. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        List<IBlockCapabilityProvider<T, C>> blockProviders = byBlock.get(state.getBlock());
        if (blockProviders != null) {
            for (IBlockCapabilityProvider<T, C> p : blockProviders) {
                T found = p.getCapability(level, pos, state, blockEntity, context);
                if (found != null) return found;
            }
        }
        if (blockEntity != null && !blockEntity.isRemoved()) {
            List<ICapabilityProvider<BlockEntity, C, T>> beProviders = byBlockEntity.get(blockEntity.getType());
            if (beProviders != null) {
                for (ICapabilityProvider<BlockEntity, C, T> p : beProviders) {
                    T found = p.getCapability(blockEntity, context);
                    if (found != null) return found;
                }
            }
        }
        return null;
    }
}
