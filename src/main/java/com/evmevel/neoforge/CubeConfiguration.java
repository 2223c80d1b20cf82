/*
 * Routes a configuration request at a block position to the screen that owns it. Specialised
 * native block types come first, each handed to its own bindings class, and programmable cubes and
 * triggers are opened here. Branches are tried in a fixed order and the first match returns, so no
 * position is handled by two of them. The right-click handler narrows clicks to programmable block
 * shapes with sneaking or configurizer use before calling open, and cancels the event when open
 * reports success.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.appliances.NativeApplianceBindings;
import com.evmevel.neoforge.appliances.NativeApplianceEntity;
import com.evmevel.neoforge.copier.NativeCopyBindings;
import com.evmevel.neoforge.copier.NativeCopyControllerEntity;
import com.evmevel.neoforge.coupler.NativeCouplerBindings;
import com.evmevel.neoforge.coupler.NativeCouplerEntity;
import com.evmevel.neoforge.gear.NativeGearBindings;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingBindings;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverBindings;
import com.evmevel.neoforge.plate.NativePlateBindings;
import com.evmevel.neoforge.plate.NativePlateEntity;
import com.evmevel.neoforge.ramp.NativeRampBindings;
import com.evmevel.neoforge.ramp.NativeRampEntity;
import com.evmevel.neoforge.reservoir.NativeBufferBindings;
import com.evmevel.neoforge.reservoir.NativeBufferEntity;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.seating.NativeSeatBindings;
import com.evmevel.neoforge.shape.NativeCornerWallBlock;
import com.evmevel.neoforge.shape.NativeFlatWallBlock;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;
import com.evmevel.neoforge.shape.NativeProgrammableStairs;
import com.evmevel.neoforge.surface.NativeSurfaceBindings;
import com.evmevel.neoforge.surface.NativeSurfaceEntity;
import com.evmevel.neoforge.vehicle.NativeVehicleBindings;
import com.evmevel.neoforge.vehicle.NativeVehicleControllerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Opens configuration screens for programmable cubes and other configurable native blocks. */
@EventBusSubscriber(modid = "evmevel")
public final class CubeConfiguration {
    /** Opens the cube or native block configuration that owns the position, or returns false. */
    public static boolean open(Player player, Level level, BlockPos position) {
        // Each block entity test is guarded by hasChunkAt so only loaded chunks are inspected. The
        // appliance check runs first, so a position holding an appliance entity never reaches the
        // later branches.
        if (level.hasChunkAt(position) && level.getBlockEntity(position) instanceof NativeApplianceEntity)
            return NativeApplianceBindings.open(player, level, position);
        // Observers are detected through NativeObserverBindings.ownerAt instead of a block entity
        // type test. A non-null owner sends the request to those bindings.
        if (NativeObserverBindings.ownerAt(level, position) != null)
            return NativeObserverBindings.open(player, level, position);
        if (level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof NativeVehicleControllerEntity)
            return NativeVehicleBindings.open(player, level, position);
        if (level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof NativeCopyControllerEntity)
            return NativeCopyBindings.open(player, level, position);
        if (level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof NativeRampEntity)
            return NativeRampBindings.open(player, level, position);
        if (level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof NativeGearEntity)
            return NativeGearBindings.open(player, level, position);
        if (level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof NativeSurfaceEntity)
            return NativeSurfaceBindings.open(player, level, position);
        // Legacy landings are matched by their block type rather than by a block entity.
        if (level.hasChunkAt(position)
                && level.getBlockState(position).getBlock() instanceof NativeLegacyLandingBlock)
            return NativeLegacyLandingBindings.open(player, level, position);
        if (level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof NativeChairEntity)
            return NativeSeatBindings.open(player, level, position);
        if (level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof NativePlateEntity)
            return NativePlateBindings.open(player, level, position);
        if (level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof NativeBufferEntity)
            return NativeBufferBindings.open(player, level, position);
        if (level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof NativeCouplerEntity)
            return NativeCouplerBindings.open(player, level, position);
        // The permission check applies only to the programmable path below. The branches above
        // return their bindings' result without it.
        if (!NativeConfigurationAccess.canEdit(player, level, position))
            return false;
        // Any other block entity, or none, ends here with false, so the click is not cancelled.
        if (!(level.getBlockEntity(position) instanceof ProgrammableBlockEntity)) return false;
        // This branch is reached only for entities that also pass the ProgrammableBlockEntity
        // test. Triggers must therefore be tested before the generic branch so they get
        // TriggerMenu rather than ProgrammableMenu. The generic menu takes its title from the
        // block's name.
        if (level.getBlockEntity(position) instanceof NativeTriggerBlockEntity) {
            if (!level.isClientSide && player instanceof ServerPlayer target)
                target.openMenu(new SimpleMenuProvider((id, inventory, unused) -> new TriggerMenu(id, inventory,
                        position), Component.literal("Programmable Trigger")), (RegistryFriendlyByteBuf buffer) ->
                        buffer.writeBlockPos(position));
        } else if (!level.isClientSide && player instanceof ServerPlayer target)
            target.openMenu(new SimpleMenuProvider((id, inventory, unused) -> new ProgrammableMenu(id, inventory,
                    position), level.getBlockState(position).getBlock().getName()),
                (RegistryFriendlyByteBuf buffer) -> buffer.writeBlockPos(position));
        // Returned on both sides even though only the server opens a menu, so the client cancels
        // its interaction the same way the server does.
        return true;
    }

    /** Lets configurizers and sneaking players open the configuration of programmable blocks. */
    @SubscribeEvent
    public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand clicks are ignored, so one click opens at most one screen. Without sneaking or
        // a configurizer in the main hand, the click proceeds normally.
        if (event.getHand() != InteractionHand.MAIN_HAND || (!event.getEntity().isShiftKeyDown()
                && !event.getEntity().getMainHandItem().is(EvmeVelBootstrap.CONFIGURIZER.get())))
            return;
        // Only the programmable block, the trigger block, and the programmable slab, stairs, flat
        // wall and corner wall shapes pass. A click in an unloaded chunk is ignored.
        if (!event.getLevel().hasChunkAt(event.getPos())
                || !(event.getLevel().getBlockState(event.getPos()).is(EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get())
                || event.getLevel().getBlockState(event.getPos()).is(
                        EvmeVelBootstrap.TRIGGER_BLOCK.get())
                || event.getLevel().getBlockState(event.getPos()).getBlock() instanceof NativeProgrammableSlab
                || event.getLevel().getBlockState(event.getPos()).getBlock() instanceof NativeProgrammableStairs
                || event.getLevel().getBlockState(event.getPos()).getBlock() instanceof NativeFlatWallBlock
                || event.getLevel().getBlockState(event.getPos()).getBlock() instanceof NativeCornerWallBlock))
            return;
        // Cancelling with sidedSuccess reports SUCCESS on the client and CONSUME on the server, so
        // the block's own use action does not also run.
        if (open(event.getEntity(), event.getLevel(), event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        }
    }

    /**
     * Holds only static members, so it cannot be instantiated.
     */
    private CubeConfiguration() {
    }
}
