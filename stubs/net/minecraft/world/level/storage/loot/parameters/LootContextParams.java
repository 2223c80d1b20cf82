// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

/**
 * Declares only six parameters, while the Minecraft 1.21.1 class also has others, such as
 * DAMAGE_SOURCE and ATTACKING_ENTITY.
 */
public class LootContextParams {
    public static final LootContextParam<net.minecraft.world.entity.Entity> THIS_ENTITY = create("this_entity");
    public static final LootContextParam<net.minecraft.world.phys.Vec3> ORIGIN = create("origin");
    public static final LootContextParam<net.minecraft.world.level.block.state.BlockState> BLOCK_STATE = create("block_state");
    public static final LootContextParam<net.minecraft.world.level.block.entity.BlockEntity> BLOCK_ENTITY = create("block_entity");
    public static final LootContextParam<net.minecraft.world.item.ItemStack> TOOL = create("tool");
    public static final LootContextParam<Float> EXPLOSION_RADIUS = create("explosion_radius");
    private static <T> LootContextParam<T> create(String id) { return new LootContextParam<>(ResourceLocation.withDefaultNamespace(id)); }
}
