/*
 * Holds one propulsion block entity for an open configuration screen; the menu has no item slots.
 * The client-side constructor finds the entity by position and throws if it is missing or its
 * chunk is not loaded. On the server, editing accepts an incoming edit only when it matches the
 * player's currently open menu. apply then checks the draft and passes it to
 * NativePropulsionConfiguration.apply.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** Menu that gates configuration edits of a loaded propulsion block. */
public final class NativePropulsionMenu extends AbstractContainerMenu {
    public final NativePropulsionEntity tile;

    /**
     * The entity is required to be non-null, so every later check can read it directly.
     */
    public NativePropulsionMenu(MenuType<?> type, int id, NativePropulsionEntity tile) { super(type, id); this.tile = Objects.requireNonNull(tile); }

    public NativePropulsionMenu(MenuType<?> type, int id, Inventory inventory, BlockPos position) {
        this(type, id, require(inventory.player, position));
    }

    private static NativePropulsionEntity require(Player player, BlockPos position) {
        // Fails with IllegalArgumentException when the position is not loaded or holds no
        // propulsion entity.
        if (!NativePropulsionService.loaded(player.level(), position) || !(player.level().getBlockEntity(position) instanceof NativePropulsionEntity tile)) throw new IllegalArgumentException("Missing loaded engine");
        return tile;
    }

    @Override public boolean stillValid(Player player) {
        // The entity must be available and installed and the player must be allowed to edit it.
        // The redstone-channel check applies only on a server level and is skipped on the client.
        return tile.available() && NativePropulsionService.installed(tile) && (!(tile.getLevel() instanceof ServerLevel level) || NativeRedstoneChannels.open(level)) && NativeConfigurationAccess.canEditDialog(player, tile);
    }

    /**
     * With no slots there is nothing to move, so shift-clicking returns an empty stack.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    public static NativePropulsionMenu editing(ServerPlayer player, BlockPos position, int container_id) {
        // Returns null unless the call runs on the server thread, the player's open menu is a
        // propulsion menu with the same container id and block position, and that menu is still
        // valid. An edit naming another container or position is therefore ignored.
        if (!player.getServer().isSameThread() || !(player.containerMenu instanceof NativePropulsionMenu menu) || menu.containerId != container_id || !menu.tile.getBlockPos().equals(position) || !menu.stillValid(player)) return null;
        return menu;
    }

    /**
     * Returns false if any check fails. The checks short-circuit, so the configuration is written
     * only after all of them pass. Keeping the current shape passes without creative mode.
     */
    public static boolean apply(ServerPlayer player, BlockPos position, int container_id, NativePropulsionConfiguration.Draft draft) {
        NativePropulsionMenu menu = editing(player, position, container_id);
        // A side texture must be a catalog choice and a change of shape needs creative mode. Both
        // are checked before anything is applied.
        return menu != null && (!draft.updateSide() || ModernFinishCatalog.validChoice(draft.sideTexture())) && (!draft.updateShape() || draft.shape() == ((NativePropulsionBlock) menu.tile.getBlockState().getBlock()).definition().shape || player.isCreative()) && NativePropulsionConfiguration.apply(menu.tile, draft, player);
    }
}
