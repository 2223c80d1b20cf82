// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.MovementInput;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class InputUpdateEvent extends PlayerEvent {
    private final MovementInput movementInput;
    public InputUpdateEvent(EntityPlayer player, MovementInput movementInput) { super(player); this.movementInput = movementInput; }
    public MovementInput getMovementInput() { return movementInput; }
}
