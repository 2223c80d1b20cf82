package com.evmevel.container;

import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityAPU;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.IContainerListener;

/**
 * Container for the APU dialog: syncs fuel, energy and status flags to the client.
 */
public final class ContainerAPU extends Container {

    public final TileEntityAPU tile;

    /**
     * Start at -1 so the first sync sends every value; flags are always 0 to 3, so they always go
     * out then.
     */
    private int fuel = -1, energy = -1, flags = -1;

    /** Values received from the server as window properties; only used on the client. */
    public int clientFuel, clientEnergy, clientFlags;

    public ContainerAPU(TileEntityAPU tile) {
        this.tile = tile;
        // Seeded from the tile so the dialog has values before the first property arrives.
        this.clientFuel = tile.fuel();
        this.clientEnergy = tile.energy();
        this.clientFlags = flags(tile);
    }

    private static int flags(TileEntityAPU tile) {
        // Bit 0 is the inlet connection and bit 1 is running; both set gives 3.
        return (tile.inletConnected() ? 1 : 0) | (tile.running() ? 2 : 0);
    }

    /** The tile must still be in place and within reach; on the server the player also needs edit rights. */
    @Override
    public boolean func_75145_c(EntityPlayer player) {
        if (tile.func_145831_w() == null || tile.func_145831_w().func_175625_s(tile.func_174877_v()) != tile
                || player.func_174818_b(tile.func_174877_v()) > 64) {
            return false;
        }
        // The client skips the edit-rights check and leaves the decision to the server.
        return tile.func_145831_w().field_72995_K
                || ConfigurationAccess.canEditDialog(player, tile.func_145831_w(), tile.func_174877_v());
    }

    @Override
    public void func_75142_b() {
        super.func_75142_b();
        int currentFuel = tile.fuel(), currentEnergy = tile.energy(), currentFlags = flags(tile);
        for (IContainerListener listener : this.field_75149_d) {
            if (currentFuel != this.fuel) {
                listener.func_71112_a(this, 0, currentFuel);
            }
            if (currentEnergy != this.energy) {
                listener.func_71112_a(this, 1, currentEnergy);
            }
            if (currentFlags != this.flags) {
                listener.func_71112_a(this, 2, currentFlags);
            }
        }
        // Cached only after the loop so every listener receives the same change.
        this.fuel = currentFuel;
        this.energy = currentEnergy;
        this.flags = currentFlags;
    }

    public void func_75137_b(int id, int data) {
        // Ids match those sent in the sync above; other ids are ignored.
        if (id == 0) {
            this.clientFuel = data;
        } else if (id == 1) {
            this.clientEnergy = data;
        } else if (id == 2) {
            this.clientFlags = data;
        }
    }
}
