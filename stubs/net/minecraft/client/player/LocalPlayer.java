// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;

/** The client's own player, in the client's level. */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    protected final Minecraft minecraft;
    public ClientPacketListener connection;
    private boolean textFiltering;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0F, profile);
        this.minecraft = minecraft;
    }

    public boolean isTextFilteringEnabled() {
        return textFiltering;
    }

    public void setTextFilteringEnabled(boolean enabled) {
        textFiltering = enabled;
    }

    /** Closes the open menu: the server's side (through the game mode) and this side, with the screen showing it. */
    @Override
    public void closeContainer() {
        // The game's player sends the close packet on its connection; this stub asks the game mode
        // to close instead.
        if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.closeContainer(containerMenu.containerId);
        clientSideCloseContainer();
    }

    /** The screen's removed() tells the menu it was closed. */
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        if (minecraft != null && minecraft.screen != null) minecraft.setScreen(null);
    }
}
