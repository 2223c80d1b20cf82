// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.items.wrapper;

import net.minecraft.entity.player.InventoryPlayer;

/** The player's main inventory slots (hotbar included). */
public class PlayerMainInvWrapper extends RangedWrapper {
    private final InventoryPlayer inventoryPlayer;

    /**
     * This stub does not override insertItem, unlike Forge, which animates the changed slot on the
     * client or syncs the open container on the server after an insert.
     */
    public PlayerMainInvWrapper(InventoryPlayer inv) {
        super(new InvWrapper(inv), 0, inv.field_70462_a.size());
        inventoryPlayer = inv;
    }

    public InventoryPlayer getInventoryPlayer() { return inventoryPlayer; }
}
