/*
 * Moves a ramp controller's timing by round-tripping it through its save tag. elapsed sets
 * StartTick to the given number of ticks before now and LastStepTick to one tick before now,
 * reloads, and steps once. reload saves and loads with no edits, then calls resumeAfterLoad. Both
 * go through restoreState, so every load takes the same path.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityRampController;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldServer;

/** Time and save helpers the ramp checks share: they move a controller through its own saved state. */
final class ControllerRuntimeChecks {
    private ControllerRuntimeChecks() {}

    /** Puts the controller's motion the given number of ticks past its start and runs one step. */
    static void elapsed(TileEntityRampController controller, long ticks) {
        long now = controller.func_145831_w().func_82737_E();
        NBTTagCompound tag = controller.func_189515_b(new NBTTagCompound());
        tag.func_74772_a("StartTick", now - ticks);
        tag.func_74772_a("LastStepTick", now - 1L);
        restoreState(controller, tag);
        controller.scheduledTick();
    }

    /** Loads the controller from the tag, as a chunk load would. */
    static void restoreState(TileEntityRampController controller, NBTTagCompound tag) {
        controller.func_145839_a(tag);
    }

    /** Saves the controller and loads it back, then lets it pick up where the save left off. */
    static void reload(TileEntityRampController controller) {
        restoreState(controller, controller.func_189515_b(new NBTTagCompound()));
        controller.resumeAfterLoad();
    }
}
