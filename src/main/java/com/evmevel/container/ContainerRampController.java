/*
 * Container for a ramp controller that leaves its open check entirely to the controller's usable
 * method.
 */
package com.evmevel.container;

import com.evmevel.tiles.TileEntityRampController;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;

public class ContainerRampController extends Container {

    public final TileEntityRampController controller;

    public ContainerRampController(TileEntityRampController controller) {
        this.controller = controller;
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // Returns whatever usable gives for this player, with no added checks.
        return controller.usable(player);
    }
}
