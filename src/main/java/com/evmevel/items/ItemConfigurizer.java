/*
 * Opens configuration dialogs from Forge interaction events instead of item use methods.
 * onRightClickBlock moves the clicked position to its settings owner, probes each DIALOGS id
 * against a private GuiHandler until one yields a server element, opens that id on the server and
 * cancels the event on both sides. onMovingEntity does the same for turntables and ground vehicles
 * through their own services. Both act only for a main-hand click with this item.
 */
package com.evmevel.items;

import com.evmevel.EvmeVel;
import com.evmevel.GuiHandler;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;

import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * The Configurizer: a main-hand click on a configurable block opens the dialog of the device that
 * holds the clicked block's settings (a moving device's part opens its owner's dialog); a click
 * on a vehicle or a turntable display opens theirs. Blocks with no dialog are left to their own
 * handling.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public class ItemConfigurizer extends Item {
    /**
     * Dialogs tried for the settings position, first match wins: a subclass's dialog before its
     * base class's (module rack before autopilot, cockpit before pilot modes), the specific ones
     * before the screen dialogs and the plain channel settings any redstone member accepts.
     */
    private static final int[] DIALOGS = {
        GuiHandler.GUI_COUPLER, GuiHandler.GUI_SURFACE, GuiHandler.GUI_RAMP_CONTROLLER, GuiHandler.GUI_TURNTABLE,
        GuiHandler.GUI_SEGMENTED_DOOR, GuiHandler.GUI_SPACE_DOOR, GuiHandler.GUI_PROGRAMMABLE_TRAPDOOR,
        GuiHandler.GUI_PROGRAMMABLE_GLASS, GuiHandler.GUI_PROGRAMMABLE_LIGHT, GuiHandler.GUI_PROGRAMMABLE_CHAIR,
        GuiHandler.GUI_LANDING_GEAR, GuiHandler.GUI_LARGE_CANOPY, GuiHandler.GUI_MODULE_RACK, GuiHandler.GUI_AUTOPILOT,
        GuiHandler.GUI_COCKPIT, GuiHandler.GUI_PILOT_MODES, GuiHandler.GUI_MODULAR_GEAR, GuiHandler.GUI_TOKEN_SLOT, GuiHandler.GUI_WIRELESS_REDSTONE,
        GuiHandler.GUI_PROGRAMMER, GuiHandler.GUI_COPY, GuiHandler.GUI_PRESSURE_PLATE, GuiHandler.GUI_RESOURCE_PORT,
        GuiHandler.GUI_SYNTHESIS_TOWER, GuiHandler.GUI_MAXWELL_DRIVE, GuiHandler.GUI_APU,
        GuiHandler.GUI_MATTER_INFUSER, GuiHandler.GUI_STORAGE_STATUS, GuiHandler.GUI_ANIMATED_SCREEN_SELECTOR,
        GuiHandler.GUI_REDSTONE_SCREEN, GuiHandler.GUI_REDSTONE_CHANNEL
    };
    /**
     * Used only to test which dialog would open; the element it returns is discarded.
     */
    private static final GuiHandler PROBE = new GuiHandler();

    public ItemConfigurizer() {
        func_77625_d(1);
        func_77655_b(EvmeVel.MODID + ".configurizer");
        func_77637_a(EvmeVel.VANDOR_LABS_TAB);
    }

    private static boolean holds(EntityPlayer player, EnumHand hand) {
        // The main-hand stack is checked, which is only correct because the hand was already
        // required to be the main hand.
        return hand == EnumHand.MAIN_HAND && player != null && !player.func_175149_v()
                && player.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER;
    }

    /** The first dialog whose server side accepts the settings position, or -1. */
    static int dialog(EntityPlayer player, World world, BlockPos pos) {
        // Without a tile entity at the settings position no dialog is tried.
        if (world.func_175625_s(pos) == null) return -1;
        for (int id : DIALOGS) {
            Object container;
            try {
                container = PROBE.getServerGuiElement(id, player, world, pos.func_177958_n(), pos.func_177956_o(),
                        pos.func_177952_p());
            } catch (RuntimeException refused) {
                container = null;
            }
            // Order decides: a module rack position matches GUI_MODULE_RACK before GUI_AUTOPILOT
            // is ever tried.
            if (container != null) return id;
        }
        return -1;
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        EntityPlayer player = event.getEntityPlayer();
        // Sneaking clicks are left to normal handling.
        if (!holds(player, event.getHand()) || player.func_70093_af()) return;
        World world = event.getWorld();
        BlockPos target = ProgrammableTarget.settingsPos(world, event.getPos());
        int id = dialog(player, world, target);
        // With no matching dialog the event is untouched, so the block reacts as usual.
        if (id < 0) return;
        if (!world.field_72995_K)
            player.openGui(EvmeVel.instance, id, world, target.func_177958_n(), target.func_177956_o(), target.func_177952_p());
        // The dialog opens only on the server, but both sides cancel, so neither passes the click
        // on.
        event.setCanceled(true);
        event.setCancellationResult(EnumActionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void onMovingEntity(PlayerInteractEvent.EntityInteract event) {
        EntityPlayer player = event.getEntityPlayer();
        if (!holds(player, event.getHand())) return;
        Entity target = event.getTarget();
        boolean handled = false;
        if (target instanceof EntityTurntable) {
            // The turntable's controller is found from what the player points at, not from the
            // clicked entity.
            TileEntityTurntableController owner = MovingDeviceConfiguration.pointedTurntable(player);
            handled = MovingDeviceConfiguration.openTurntable(player, owner);
        } else if (target instanceof EntityGroundVehicle) {
            EntityGroundVehicle craft = (EntityGroundVehicle) target;
            // A click that points at one of the craft's cells is left to the craft (VehicleInteraction.activate).
            VehicleInteraction.Target cell = VehicleInteraction.pointed(player);
            // A structureless vehicle is ignored, and a pointed cell of this same craft returns
            // without cancelling so the craft handles it; a pointed cell of another craft does not
            // stop the preview.
            if (craft.structure == null || cell != null && cell.craft == craft) return;
            handled = true;
            // Previews only run on the server for an EntityPlayerMP, the controller first and
            // otherwise the first pilot seat; with neither, nothing opens but the click is still
            // consumed on both sides.
            if (!player.field_70170_p.field_72995_K && player instanceof EntityPlayerMP) {
                VehicleStructure.Cell control = craft.structure.controller();
                List<BlockPos> seats = craft.structure.pilotSeats();
                if (control != null) VehicleService.previewController((EntityPlayerMP) player, craft, control.pos);
                else if (!seats.isEmpty()) VehicleService.previewSeat((EntityPlayerMP) player, craft, seats.get(0));
            }
        }
        if (!handled) return;
        event.setCanceled(true);
        event.setCancellationResult(EnumActionResult.SUCCESS);
    }
}
