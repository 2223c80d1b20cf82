/*
 * Carries either a vehicle controller's three mode channel lists or a request to open a dialog. A
 * null channel array marks the open request, and then no lists are written. An optional preview
 * token with an entity id sends the change to VehicleService instead of to a block. When the
 * payload is malformed, fromBytes leaves channels null or partly filled, and the handler then
 * quietly does nothing.
 */
package com.evmevel.network;

import com.evmevel.EvmeVel;
import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.VehicleService;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessagePilotModes implements IMessage {
	private BlockPos pos;
	private ChannelList[] channels;
	private boolean open;
	private UUID previewToken;
	/**
	 * Stays -1 unless a preview token comes with the message.
	 */
	private int entity = -1;

	public MessagePilotModes() {
	}

	public MessagePilotModes(BlockPos pos, ChannelList[] channels) {
		this.pos = pos;
		this.channels = channels;
		open = channels == null;
	}

	public MessagePilotModes(BlockPos pos, ChannelList[] channels, UUID previewToken, int entity) {
		this(pos, channels);
		this.previewToken = previewToken;
		this.entity = entity;
	}

	@Override
	public void toBytes(ByteBuf b) {
		b.writeLong(pos.func_177986_g());
		b.writeBoolean(open);
		// fromBytes reads exactly three lists, so the array written here must hold three entries
		// to decode the same way.
		if (!open)
			for (ChannelList list : channels)
				ChannelData.write(b, list);
		b.writeBoolean(previewToken != null);
		if (previewToken != null) {
			b.writeLong(previewToken.getMostSignificantBits());
			b.writeLong(previewToken.getLeastSignificantBits());
			b.writeInt(entity);
		}
	}

	@Override
	public void fromBytes(ByteBuf b) {
		pos = BlockPos.func_177969_a(b.readLong());
		open = b.readBoolean();
		if (!open) {
			channels = new ChannelList[3];
			for (int i = 0; i < 3; i++) {
				// Returning early leaves the remaining entries null, and the handler rejects any
				// null entry.
				if (!b.isReadable())
					return;
				int count = b.readUnsignedByte();
				// Each value takes four bytes, so a count of 10 needs at least 40 readable bytes,
				// and counts above 64 are refused outright.
				if (count > 64 || b.readableBytes() < count * 4)
					return;
				int[] values = new int[count];
				for (int n = 0; n < count; n++)
					values[n] = b.readInt();
				try {
					// If ChannelList.of rejects the values, this slot stays null and the message
					// is dropped later.
					channels[i] = ChannelList.of(values);
				} catch (IllegalArgumentException invalid) {
					return;
				}
			}
		}
		if (b.isReadable() && b.readBoolean()) {
			// The preview tail is two longs and an int, which is 20 bytes, and nothing may follow
			// it.
			if (b.readableBytes() != 20) {
				channels = null;
				return;
			}
			previewToken = new UUID(b.readLong(), b.readLong());
			entity = b.readInt();
		}
		// Any trailing bytes make the whole channel payload invalid.
		if (b.isReadable())
			channels = null;
	}

	public static final class Handler implements IMessageHandler<MessagePilotModes, IMessage> {
		@Override
		public IMessage onMessage(MessagePilotModes m, MessageContext context) {
			EntityPlayerMP p = context.getServerHandler().field_147369_b;
			p.func_71121_q().func_152344_a(() -> {
				// Preview changes skip the container checks below, and preview open requests are
				// ignored.
				if (m.previewToken != null) {
					if (!m.open)
						VehicleService.configureModeChannels(p, m.previewToken, m.entity, m.pos, m.channels);
					return;
				}
				// The controller must be loaded, the player must be allowed to edit it, and a
				// channel container must be open.
				if (m.pos == null || !p.field_70170_p.func_175667_e(m.pos)
					|| !ConfigurationAccess.canEditDialog(p, p.field_70170_p, m.pos)
					|| !(p.field_71070_bA instanceof ContainerRedstoneChannel))
					return;
				ContainerRedstoneChannel c = (ContainerRedstoneChannel)p.field_71070_bA;
				// The container's tile must be the controller at the sent position and still
				// usable by this player.
				if (!(c.member instanceof TileEntityVehicleController)
					|| p.field_70170_p.func_175625_s(m.pos) != c.member || !c.func_75145_c(p))
					return;
				if (m.open) {
					p.openGui(EvmeVel.instance, 16, p.field_70170_p,
						m.pos.func_177958_n(), m.pos.func_177956_o(), m.pos.func_177952_p());
					return;
				}
				if (m.channels == null)
					return;
				// A null entry means fromBytes stopped early.
				for (ChannelList list : m.channels)
					if (list == null)
						return;
				for (int i = 0; i < 3; i++)
					((TileEntityPilotSeat)c.member).setModeChannels(i, m.channels[i]);
			});
			return null;
		}
	}
}
