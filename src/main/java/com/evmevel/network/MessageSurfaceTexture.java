/*
 * Sends one housing-surface texture choice for slot 0 or 1 of an animated screen to the server,
 * where the Handler checks it on the server thread and writes it. Choices of zero or more name
 * housing textures, -5 and -4 need navigation or chip support on that slot, values below -5 must
 * be vehicle instruments, and -3 to -1 pass the range checks as they are. When the block's class
 * is exactly BlockAnimatedScreenSelector and the choice or the slot's current state involves
 * navigation or a chip surface, every member of the screen's DisplayEditGroups group is written;
 * otherwise only the screen itself.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.blocks.ScreenChipGroups;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.DisplayEditGroups;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Carries one animated-screen housing-surface texture choice to the server. */
public final class MessageSurfaceTexture implements IMessage {
	private BlockPos pos;
	private int slot, choice;

	public MessageSurfaceTexture() {
	}

	public MessageSurfaceTexture(BlockPos pos, int slot, int choice) {
		this.pos = pos;
		this.slot = slot;
		this.choice = choice;
	}

	@Override
	public void fromBytes(ByteBuf buf) {
		// Reads position, slot and choice in the order toBytes writes them.
		this.pos = BlockPos.func_177969_a(buf.readLong());
		this.slot = buf.readInt();
		this.choice = buf.readInt();
	}

	@Override
	public void toBytes(ByteBuf buf) {
		buf.writeLong(this.pos.func_177986_g());
		buf.writeInt(this.slot);
		buf.writeInt(this.choice);
	}

	public static final class Handler implements IMessageHandler<MessageSurfaceTexture, IMessage> {
		@Override
		public IMessage onMessage(final MessageSurfaceTexture message, MessageContext ctx) {
			EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
			player.func_71121_q().func_152344_a(() -> {
				// Rejects slots other than 0 and 1, an unloaded position, a player without
				// configure rights, and out-of-range choices; for example -7 passes only as a
				// vehicle instrument and 12 only as a listed housing texture.
				if (message.pos == null || message.slot < 0 || message.slot > 1 || (message.choice < -5 && !VehicleInstrument.includes(message.choice)) || (message.choice >= 0 && !ScreenHousingTextures.validChoice(message.choice))
						|| !player.field_70170_p.func_175667_e(message.pos) || !ConfigurationAccess.canConfigure(player)) {
					return;
				}
				TileEntity tile = player.field_70170_p.func_175625_s(message.pos);
				// The open container must be the selector screen for this exact tile and still
				// usable by the player.
				if (!(player.field_71070_bA instanceof ContainerAnimatedScreenSelector) || !(tile instanceof TileEntityAnimatedScreenSelector)) {
					return;
				}
				ContainerAnimatedScreenSelector container = (ContainerAnimatedScreenSelector) player.field_71070_bA;
				if (container.getTileEntity() != tile || !container.func_75145_c(player)) {
					return;
				}
				// The block must support the requested slot.
				if (!RedstoneScreenInteractions.supportsSlot(tile.func_145838_q(), message.slot)) {
					return;
				}
				if (message.choice == -5 && !ScreenChipSupport.navigationAvailable((TileEntityAnimatedScreenSelector) tile, message.slot)) {
					return;
				}
				if (message.choice == -4 && !ScreenChipSupport.available((TileEntityAnimatedScreenSelector) tile, message.slot)) {
					return;
				}
				TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector) tile;
				// getClass is compared exactly, so subclasses of the selector block always edit
				// only their own screen.
				List<TileEntityAnimatedScreenSelector> targets = tile.func_145838_q().getClass() == BlockAnimatedScreenSelector.class
						&& (message.choice == -5
								|| screen.hasNavigation(message.slot)
								|| message.choice == -4
								|| screen.hasChipSurface(message.slot))
						? DisplayEditGroups.members(screen) : Collections.singletonList(screen);
				// Every target must be editable before any of them is changed.
				for (TileEntityAnimatedScreenSelector target : targets) {
					if (!ScreenChipGroups.canEdit(player, target)) {
						return;
					}
				}
				// Second pass writes the same slot and choice to every target.
				for (TileEntityAnimatedScreenSelector target : targets) {
					target.setSurfaceTexture(message.slot, message.choice);
				}
			});
			// No reply packet is sent.
			return null;
		}
	}
}
