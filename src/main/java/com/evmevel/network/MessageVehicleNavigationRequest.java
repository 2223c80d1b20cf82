/*
 * Carries a client's request for navigation data about one ground vehicle to the server. The
 * client-side constructor captures the vehicle's func_145782_y number and func_110124_au UUID
 * together with a position, slot, serial, aspect and known value. toBytes writes these as a fixed
 * 38-byte record, and fromBytes rejects any other size or any out-of-range field. Handler queues
 * its work with func_152344_a, finds the entity again and calls NavigationService.requestCarried
 * only if that entity is still an EntityGroundVehicle with the same UUID.
 */
package com.evmevel.network;

import com.evmevel.navigation.NavigationService;
import com.evmevel.vehicle.EntityGroundVehicle;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageVehicleNavigationRequest implements IMessage
{
	/**
	 * The fields are public and mutable. slot and aspect travel as single unsigned bytes, so only
	 * 0 to 255 survive encoding, while serial is passed on unchecked.
	 */
	public int entity, slot, serial, aspect, known;
	public UUID token;
	public BlockPos pos;

	public MessageVehicleNavigationRequest()
	{
		// Required IMessage constructor.
	}

	public MessageVehicleNavigationRequest(EntityGroundVehicle craft, BlockPos pos, int slot, int serial, int aspect,
			int known)
	{
		entity = craft.func_145782_y();
		token = craft.func_110124_au();
		this.pos = pos;
		this.slot = slot;
		this.serial = serial;
		this.aspect = aspect;
		this.known = known;
	}

	@Override
	public void toBytes(ByteBuf buf)
	{
		// The write order must match the reads in fromBytes: 4 + 8 + 8 + 8 + 1 + 4 + 1 + 4 bytes,
		// which gives the 38 checked there.
		buf.writeInt(entity).writeLong(token.getMostSignificantBits()).writeLong(token.getLeastSignificantBits())
				.writeLong(pos.func_177986_g()).writeByte(slot).writeInt(serial).writeByte(aspect).writeInt(known);
	}

	@Override
	public void fromBytes(ByteBuf buf)
	{
		// A short or padded buffer fails here, before any field is read.
		if (buf.readableBytes() != 38)
			throw new IllegalArgumentException("Invalid carried navigation request size");
		entity = buf.readInt();
		token = new UUID(buf.readLong(), buf.readLong());
		pos = BlockPos.func_177969_a(buf.readLong());
		slot = buf.readUnsignedByte();
		serial = buf.readInt();
		aspect = buf.readUnsignedByte();
		known = buf.readInt();
		// slot may only be 0 or 1, aspect 8 to 64, entity and known non-negative, and each
		// BlockPos component 0 to 63. For example, a position of (10, 70, 5) is rejected because
		// of its 70.
		if (entity < 0 || slot > 1 || aspect < 8 || aspect > 64 || known < 0 || pos.func_177958_n() < 0
				|| pos.func_177956_o() < 0 || pos.func_177952_p() < 0 || pos.func_177958_n() >= 64
				|| pos.func_177956_o() >= 64 || pos.func_177952_p() >= 64)
			throw new IllegalArgumentException("Invalid carried navigation address");
	}

	public static final class Handler
			implements IMessageHandler<MessageVehicleNavigationRequest, IMessage>
	{
		@Override
		public IMessage onMessage(MessageVehicleNavigationRequest message, MessageContext context)
		{
			final EntityPlayerMP player = context.getServerHandler().field_147369_b;
			player.func_71121_q().func_152344_a(() -> {
				final Entity raw = player.field_70170_p.func_73045_a(message.entity);
				// Requiring the UUID as well as the number means a request only reaches the
				// vehicle it was built from. A mismatch or a non-vehicle entity is ignored without
				// a reply.
				if (raw instanceof EntityGroundVehicle && raw.func_110124_au().equals(message.token))
				{
					NavigationService.requestCarried(player, (EntityGroundVehicle) raw, message.pos, message.slot,
							message.serial, message.aspect, message.known);
				}
			});
			// Null means this handler sends no reply message.
			return null;
		}
	}
}
