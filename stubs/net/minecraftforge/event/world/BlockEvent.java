// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.event.world;

import java.util.EnumSet;
import java.util.List;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

public class BlockEvent extends Event {
    private final World world;
    private final BlockPos pos;
    private final IBlockState state;

    public BlockEvent(World world, BlockPos pos, IBlockState state) { this.world = world; this.pos = pos; this.state = state; }

    public World getWorld() { return world; }
    public BlockPos getPos() { return pos; }
    public IBlockState getState() { return state; }

    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final EntityPlayer player;
        private int exp;
        /**
         * Experience stays 0 until setExpToDrop is called. Forge's constructor computes it from
         * the block's experience drop at the fortune level of the player's main-hand item. It uses
         * 0 when the player cannot harvest the block or is silk-touching it.
         */
        public BreakEvent(World world, BlockPos pos, IBlockState state, EntityPlayer player) { super(world, pos, state); this.player = player; }
        public EntityPlayer getPlayer() { return player; }
        public int getExpToDrop() { return isCanceled() ? 0 : exp; }
        public void setExpToDrop(int exp) { this.exp = exp; }
    }

    public static class HarvestDropsEvent extends BlockEvent {
        private final int fortuneLevel;
        private final List<ItemStack> drops;
        private final boolean isSilkTouching;
        private float dropChance;
        private final EntityPlayer harvester;
        public HarvestDropsEvent(World world, BlockPos pos, IBlockState state, int fortune, float dropChance, List<ItemStack> drops, EntityPlayer harvester, boolean silkTouch) {
            super(world, pos, state);
            this.fortuneLevel = fortune; this.dropChance = dropChance; this.drops = drops; this.harvester = harvester; this.isSilkTouching = silkTouch;
        }
        public int getFortuneLevel() { return fortuneLevel; }
        public List<ItemStack> getDrops() { return drops; }
        public boolean isSilkTouching() { return isSilkTouching; }
        public float getDropChance() { return dropChance; }
        public void setDropChance(float chance) { dropChance = chance; }
        public EntityPlayer getHarvester() { return harvester; }
    }

    @Cancelable
    public static class PlaceEvent extends BlockEvent {
        private final EntityPlayer player;
        private final BlockSnapshot blockSnapshot;
        private final IBlockState placedBlock, placedAgainst;
        private final EnumHand hand;
        public PlaceEvent(BlockSnapshot blockSnapshot, IBlockState placedAgainst, EntityPlayer player, EnumHand hand) {
            super(blockSnapshot.getWorld(), blockSnapshot.getPos(), blockSnapshot.getCurrentBlock());
            this.player = player; this.blockSnapshot = blockSnapshot; this.placedBlock = blockSnapshot.getCurrentBlock();
            this.placedAgainst = placedAgainst; this.hand = hand;
        }
        public EntityPlayer getPlayer() { return player; }
        public BlockSnapshot getBlockSnapshot() { return blockSnapshot; }
        public IBlockState getPlacedBlock() { return placedBlock; }
        public IBlockState getPlacedAgainst() { return placedAgainst; }
        public EnumHand getHand() { return hand; }
        public ItemStack getItemInHand() { return player == null || hand == null ? ItemStack.field_190927_a : player.func_184586_b(hand); }
    }

    @Cancelable
    public static class MultiPlaceEvent extends PlaceEvent {
        private final List<BlockSnapshot> blockSnapshots;
        public MultiPlaceEvent(List<BlockSnapshot> blockSnapshots, IBlockState placedAgainst, EntityPlayer player, EnumHand hand) {
            super(blockSnapshots.get(0), placedAgainst, player, hand);
            this.blockSnapshots = List.copyOf(blockSnapshots);
        }
        public List<BlockSnapshot> getReplacedBlockSnapshots() { return blockSnapshots; }
    }

    @Cancelable
    public static class NeighborNotifyEvent extends BlockEvent {
        private final EnumSet<EnumFacing> notifiedSides;
        private final boolean forceRedstoneUpdate;
        public NeighborNotifyEvent(World world, BlockPos pos, IBlockState state, EnumSet<EnumFacing> notifiedSides, boolean forceRedstoneUpdate) {
            super(world, pos, state); this.notifiedSides = notifiedSides; this.forceRedstoneUpdate = forceRedstoneUpdate;
        }
        public EnumSet<EnumFacing> getNotifiedSides() { return notifiedSides; }
        public boolean getForceRedstoneUpdate() { return forceRedstoneUpdate; }
    }
}
