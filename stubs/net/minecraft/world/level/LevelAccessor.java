// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader, EntityGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int limit);
    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, Block.UPDATE_LIMIT); }
    boolean removeBlock(BlockPos pos, boolean moving);
    boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int limit);
    default boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null, Block.UPDATE_LIMIT); }
    default boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) { return destroyBlock(pos, drop, breaker, Block.UPDATE_LIMIT); }
    void scheduleTick(BlockPos pos, Block block, int delay);
    long getGameTime();
    RandomSource getRandom();
    boolean addFreshEntity(Entity entity);
    default void blockUpdated(BlockPos pos, Block block) {}
    /**
     * Level events, sounds and game events do nothing here, whereas Minecraft sends them to
     * clients and listeners.
     */
    default void levelEvent(net.minecraft.world.entity.player.Player player, int type, BlockPos pos, int data) {}
    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }
    default void playSound(net.minecraft.world.entity.player.Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}
    default void playSound(net.minecraft.world.entity.player.Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source) { playSound(player, pos, sound, source, 1.0F, 1.0F); }
    default void gameEvent(Entity entity, net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, BlockPos pos) {}
    default void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, BlockPos pos, net.minecraft.world.level.gameevent.GameEvent.Context context) {}
    /**
     * Null unless overridden; in Minecraft every accessor supplies its own server.
     */
    default net.minecraft.server.MinecraftServer getServer() { return null; }
}
