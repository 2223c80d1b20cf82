// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.fluids;

import java.util.Optional;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;

public final class FluidUtil {
    private FluidUtil() {
    }

    /** The fluid handler of one item of the stack (a copy of count 1); buckets always have one. */
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        ItemStack one = stack.copyWithCount(1);
        IFluidHandlerItem handler = Capabilities.FluidHandler.ITEM.getCapability(one, null);
        if (handler == null && one.getItem() instanceof BucketItem) handler = new FluidBucketWrapper(one);
        return Optional.ofNullable(handler);
    }

    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        return getFluidHandler(container).map(h -> h.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE)).filter(f -> !f.isEmpty());
    }

    /**
     * Empties the held container into the handler or, failing that, fills it from the handler. The used
     * container is replaced by its result (in the hand when it was the only one, else added to the inventory).
     */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        // This stub tries emptying the held container before filling it and plays no sound;
        // NeoForge tries filling it first and plays the fluid's fill or empty sound.
        ItemStack held = player.getItemInHand(hand);
        Optional<IFluidHandlerItem> found = getFluidHandler(held);
        if (found.isEmpty()) return false;
        IFluidHandlerItem item = found.get();
        FluidStack offered = item.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (!offered.isEmpty()) {
            int accepted = handler.fill(offered, IFluidHandler.FluidAction.SIMULATE);
            if (accepted > 0) {
                FluidStack drained = item.drain(offered.copyWithAmount(accepted), IFluidHandler.FluidAction.SIMULATE);
                if (!drained.isEmpty() && handler.fill(drained, IFluidHandler.FluidAction.SIMULATE) == drained.getAmount()) {
                    drained = item.drain(drained, IFluidHandler.FluidAction.EXECUTE);
                    handler.fill(drained, IFluidHandler.FluidAction.EXECUTE);
                    giveResult(player, hand, held, item.getContainer());
                    return true;
                }
            }
        }
        FluidStack available = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (available.isEmpty()) return false;
        int fits = item.fill(available, IFluidHandler.FluidAction.SIMULATE);
        if (fits <= 0) return false;
        FluidStack taken = handler.drain(available.copyWithAmount(fits), IFluidHandler.FluidAction.SIMULATE);
        if (taken.isEmpty() || item.fill(taken, IFluidHandler.FluidAction.SIMULATE) != taken.getAmount()) return false;
        item.fill(handler.drain(taken, IFluidHandler.FluidAction.EXECUTE), IFluidHandler.FluidAction.EXECUTE);
        giveResult(player, hand, held, item.getContainer());
        return true;
    }

    private static void giveResult(Player player, InteractionHand hand, ItemStack held, ItemStack result) {
        if (player.getAbilities().instabuild) return;
        if (held.getCount() == 1) {
            player.setItemInHand(hand, result);
            return;
        }
        held.shrink(1);
        if (!player.getInventory().add(result)) player.drop(result, false);
    }
}
