// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

/**
 * The client's actions that the server carries out. Server and client run in one process here: once the launcher names
 * the server's player for this client (setServerPlayer), actions act on that player's menu and world at once.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private ServerPlayer serverPlayer;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setServerPlayer(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    /** A button of the open menu: the server's menu of that id hears clickMenuButton. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        // Runs the button on a menu directly; Minecraft's game mode only sends it to the server.
        Player actor = serverPlayer != null ? serverPlayer : minecraft.player;
        if (actor == null) return;
        AbstractContainerMenu menu = actor.containerMenu;
        if (menu != null && menu.containerId == containerId && menu.clickMenuButton(actor, buttonId)) menu.broadcastChanges();
    }

    /** A click on a slot of the open menu, carried out on the server's menu of that id. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        // Uses the server player's menu when one is named; Minecraft's game mode clicks the
        // client's menu and sends the changed slots to the server.
        Player actor = serverPlayer != null ? serverPlayer : player;
        AbstractContainerMenu menu = actor.containerMenu;
        if (menu == null || menu.containerId != containerId) return;
        menu.clicked(slotId, button, type, actor);
        menu.broadcastChanges();
    }

    /** The server closes its open menu of that id. */
    public void closeContainer(int containerId) {
        if (serverPlayer != null && serverPlayer.containerMenu != serverPlayer.inventoryMenu && serverPlayer.containerMenu.containerId == containerId)
            serverPlayer.closeContainer();
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (serverPlayer != null)
            return serverPlayer.gameMode.useItem(serverPlayer, serverPlayer.level(), serverPlayer.getItemInHand(hand), hand);
        return player.getItemInHand(hand).use(player.level(), player, hand).getResult();
    }
}
