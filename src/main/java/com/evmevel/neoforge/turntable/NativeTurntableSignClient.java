/*
 * Client half of turntable sign editing. On an Open packet it builds a detached sign block entity
 * from the matching captured cell's appearance and shows the standard sign or hanging-sign edit
 * screen on it. Text changes are kept in the text field instead of reaching the world. Closing the
 * screen sends them back as a Commit carrying the server's token.
 */
package com.evmevel.neoforge.turntable;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.HangingSignEditScreen;
import net.minecraft.client.gui.screens.inventory.SignEditScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.entity.HangingSignBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.neoforged.neoforge.network.PacketDistributor;

final class NativeTurntableSignClient {
	private final NativeTurntableSign.Open packet;
	/**
	 * Latest text the screen passed to setText; it stays null if the screen never called it.
	 */
	private SignText text;

	private NativeTurntableSignClient(NativeTurntableSign.Open packet) {
		this.packet = packet;
	}

	static void open(NativeTurntableSign.Open packet) {
		var client = Minecraft.getInstance();
		// Does nothing unless the turntable's chunk is loaded and its block entity still shows the
		// same capture with a visual.
		if (client.level == null || client.player == null || !client.level.hasChunkAt(packet.root())) return;
		if (!(client.level.getBlockEntity(packet.root()) instanceof NativeTurntableEntity owner)
				|| !packet.capture().equals(owner.interactionId()) || owner.visual() == null) return;
		// Cells are stored relative to the turntable, so the sign's offset is source minus root.
		var offset = packet.source().subtract(packet.root());
		for (var cell : owner.visual().cells()) {
			if (!cell.offset().equals(offset) || !(cell.state().getBlock() instanceof SignBlock)) continue;
			var preview = new NativeTurntableSignClient(packet);
			var filtered = client.player.isTextFilteringEnabled();
			if (cell.state().getBlock() instanceof CeilingHangingSignBlock
					|| cell.state().getBlock() instanceof WallHangingSignBlock) {
				// This sign is never placed in the world. setText only records the text, and
				// playerIsTooFarAwayToEdit reports true once the turntable is gone, busy or on
				// another capture.
				var sign = new HangingSignBlockEntity(packet.source(), cell.state()) {
					@Override
					public boolean setText(SignText text, boolean front) {
						preview.text = text;
						return true;
					}

					@Override
					public boolean playerIsTooFarAwayToEdit(UUID actor) {
						return !preview.available();
					}
				};
				sign.loadWithComponents(cell.appearance(), client.level.registryAccess());
				// Overriding removed replaces the screen's usual sign update on close with finish.
				client.setScreen(new HangingSignEditScreen(sign, packet.front(), filtered) {
					@Override
					public void removed() {
						preview.finish(sign, filtered);
					}
				});
			} else {
				var sign = new SignBlockEntity(packet.source(), cell.state()) {
					@Override
					public boolean setText(SignText text, boolean front) {
						preview.text = text;
						return true;
					}

					@Override
					public boolean playerIsTooFarAwayToEdit(UUID actor) {
						return !preview.available();
					}
				};
				sign.loadWithComponents(cell.appearance(), client.level.registryAccess());
				client.setScreen(new SignEditScreen(sign, packet.front(), filtered) {
					@Override
					public void removed() {
						preview.finish(sign, filtered);
					}
				});
			}
			// Only the first matching cell opens a screen.
			return;
		}
	}

	private boolean available() {
		var client = Minecraft.getInstance();
		return client.level != null && client.player != null && client.level.hasChunkAt(packet.root())
				&& client.level.getBlockEntity(packet.root()) instanceof NativeTurntableEntity owner
				&& packet.capture().equals(owner.interactionId()) && !owner.busy();
	}

	private void finish(SignBlockEntity sign, boolean filtered) {
		// Nothing is sent if the turntable became unavailable or there is no connection.
		if (!available() || Minecraft.getInstance().getConnection() == null) return;
		// Falls back to the loaded text when the player closed the screen without typing.
		var result = text == null ? sign.getText(packet.front()) : text;
		var lines = Arrays.stream(result.getMessages(filtered)).map(Component::getString).toList();
		// The server reads each line with MAX_LINE as its limit, so an overlong line would fail
		// decoding; such a result is dropped here.
		if (lines.stream().anyMatch(line -> line.length() > NativeTurntableSign.MAX_LINE)) return;
		PacketDistributor.sendToServer(new NativeTurntableSign.Commit(packet.token(),
				lines.get(0), lines.get(1), lines.get(2), lines.get(3)));
	}
}
