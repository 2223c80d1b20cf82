/*
 * Applies a client's screen-selector settings to the tile at a given position on the server. Quick
 * null checks run when the message arrives, and the real work is queued as a task. That task
 * checks that the position is loaded, the tile type, the player's rights, the screen id and the
 * channel values. It also checks edit rights on every member of the tile's chip group before
 * anything is written. It then calls the tile's setters, copies the animation speed to the other
 * group members, and handles the small-input flag per block type. A block update is sent only if
 * the settings revision changed.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.ScreenChipGroups;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.DisplayEditGroups;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityDisplayArm;

import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class HandlerSyncScreenSelector implements IMessageHandler<MessageSyncScreenSelector, IMessage> {
    @Override
    public IMessage onMessage(MessageSyncScreenSelector msg, MessageContext ctx) {
        EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
        // A null player, world, position or screen id drops the message before any task is queued.
        if (player == null || player.field_70170_p == null || msg.getPos() == null || msg.getSelectedScreen() == null) return null;
        // Everything that reads or writes the world happens inside this scheduled task rather than
        // in the handler call itself.
        player.func_71121_q().func_152344_a(() -> {
            if (!player.field_70170_p.func_175667_e(msg.getPos())) return;
            TileEntity raw = player.field_70170_p.func_175625_s(msg.getPos());
            if (!(raw instanceof TileEntityAnimatedScreenSelector)) return;
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) raw;
            // Two checks must both pass: the player's general configuration right and the tile's
            // own usability check.
            if (!ConfigurationAccess.canConfigure(player) || !tile.isUsableByPlayer(player)) return;
            // All of these are checked before the first setter runs, so a refused message leaves
            // the tile unchanged.
            if (!ModBlocks.DISPLAY_SCREEN_IDS.contains(msg.getSelectedScreen()) || msg.getRedstoneChannel() < 0 || msg.getRedstoneChannels() == null) return;
            // A group is used only when the block's class is exactly BlockAnimatedScreenSelector,
            // not a subclass, and chip surface 0 exists. Otherwise the list holds only this tile.
            List<TileEntityAnimatedScreenSelector> chipGroup = tile.func_145838_q().getClass() == BlockAnimatedScreenSelector.class
                    && tile.hasChipSurface(0) ? DisplayEditGroups.members(tile)
                    : Collections.singletonList(tile);
            // If any member fails canEdit, the whole edit is abandoned, so a group is never left
            // partly changed.
            for (TileEntityAnimatedScreenSelector target : chipGroup)
                if (!ScreenChipGroups.canEdit(player, target)) return;
            // The revision is taken before the setters run, so that the check at the end can tell
            // whether any of them changed something.
            long before = tile.getSettingsRevision();
            tile.setSelectedScreen(msg.getSelectedScreen());
            tile.setRedstoneEnabled(msg.isRedstoneEnabled());
            tile.setRedstoneInverted(msg.isRedstoneInverted());
            tile.setDisplayMode(msg.getDisplayMode());
            tile.setFramed(msg.isFramed());
            tile.setAnimationSpeedIndex(msg.getAnimationSpeedIndex());
            // Only the animation speed spreads to the other members, and only to those whose base
            // speed differs. Each of those gets its own block update using flag 2.
            for (TileEntityAnimatedScreenSelector target : chipGroup) if (target != tile && target.baseAnimationSpeed() != msg.getAnimationSpeedIndex()) {
                target.setAnimationSpeedIndex(msg.getAnimationSpeedIndex());
                player.field_70170_p.func_184138_a(target.func_174877_v(), player.field_70170_p.func_180495_p(target.func_174877_v()),
                        player.field_70170_p.func_180495_p(target.func_174877_v()), 2);
            }
            tile.setInputPanel(msg.getInputPanel());
            tile.setSecondaryInputPanel(msg.getSecondaryInputPanel());
            tile.setRedstoneChannels(msg.getRedstoneChannels());
            tile.setHousingTexture(msg.getHousingTexture());
            // On the diagonal screen the small-input flag is stored as the shallow-diagonal
            // setting. This happens only while the player's open container belongs to this tile
            // and is still usable.
            if (tile.func_145838_q() == ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN
                    && player.field_71070_bA instanceof ContainerAnimatedScreenSelector) {
                ContainerAnimatedScreenSelector container = (ContainerAnimatedScreenSelector) player.field_71070_bA;
                if (container.getTileEntity() == tile && container.func_75145_c(player)) tile.setShallowDiagonalScreen(msg.isSmallInput());
            }
            else if (player.field_70170_p.func_180495_p(msg.getPos()).func_177230_c() == ModBlocks.PROGRAMMABLE_INPUT
                    || tile instanceof TileEntityDisplayArm
                    || player.field_70170_p.func_180495_p(msg.getPos()).func_177230_c() == ModBlocks.PROGRAMMABLE_FULL_INPUT)
                tile.setSmallInput(msg.isSmallInput());
            // If no setter moved the revision, no update is sent.
            if (tile.getSettingsRevision() == before) return;
            // The edited tile gets one update with flag 3, passing the current state as both the
            // old and the new state.
            player.field_70170_p.func_184138_a(msg.getPos(), tile.func_145831_w().func_180495_p(msg.getPos()),
                    tile.func_145831_w().func_180495_p(msg.getPos()), 3);
        });
        return null;
    }
}
