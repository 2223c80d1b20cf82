// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.event;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityDispatcher;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.world.BlockEvent;

public class ForgeEventFactory {
    public static float fireBlockHarvesting(List<ItemStack> drops, World world, BlockPos pos, IBlockState state, int fortune,
            float dropChance, boolean silkTouch, EntityPlayer player) {
        BlockEvent.HarvestDropsEvent event = new BlockEvent.HarvestDropsEvent(world, pos, state, fortune, dropChance, drops, player, silkTouch);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getDropChance();
    }

    public static BlockEvent.PlaceEvent onPlayerBlockPlace(EntityPlayer player, BlockSnapshot snapshot, EnumFacing direction, EnumHand hand) {
        IBlockState placedAgainst = snapshot.getWorld().func_180495_p(snapshot.getPos().func_177972_a(direction.func_176734_d()));
        BlockEvent.PlaceEvent event = new BlockEvent.PlaceEvent(snapshot, placedAgainst, player, hand);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    public static BlockEvent.MultiPlaceEvent onPlayerMultiBlockPlace(EntityPlayer player, List<BlockSnapshot> blockSnapshots, EnumFacing direction, EnumHand hand) {
        BlockSnapshot snap = blockSnapshots.get(0);
        IBlockState placedAgainst = snap.getWorld().func_180495_p(snap.getPos().func_177972_a(direction.func_176734_d()));
        BlockEvent.MultiPlaceEvent event = new BlockEvent.MultiPlaceEvent(blockSnapshots, placedAgainst, player, hand);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Posts AttachCapabilitiesEvent for the object; the dispatcher of what was attached, or null if nothing. */
    @Nullable
    public static <T> CapabilityDispatcher gatherCapabilities(Class<T> type, T provider) {
        AttachCapabilitiesEvent<T> event = new AttachCapabilitiesEvent<>(type, provider);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getCapabilities().isEmpty() ? null : new CapabilityDispatcher(event.getCapabilities());
    }
    @Nullable public static CapabilityDispatcher gatherCapabilities(TileEntity tile) { return gatherCapabilities(TileEntity.class, tile); }
    @Nullable public static CapabilityDispatcher gatherCapabilities(Entity entity) { return gatherCapabilities(Entity.class, entity); }
    @Nullable public static CapabilityDispatcher gatherCapabilities(Chunk chunk) { return gatherCapabilities(Chunk.class, chunk); }
    /**
     * Takes no parent provider, unlike Forge, whose ItemStack overload also receives one, merges
     * it into the dispatcher and returns a dispatcher whenever that parent is non-null, even if no
     * handler attached anything.
     */
    @Nullable public static CapabilityDispatcher gatherCapabilities(ItemStack stack) { return gatherCapabilities(ItemStack.class, stack); }
}
