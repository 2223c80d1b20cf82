package com.evmevel.network;

import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/** Sends entity packets to tracking players and to player passengers. */
public final class TrackingPackets
{
	private static final BiConsumer<IMessage, Entity> SEND_PASSENGER = (message, passenger) -> {
		// Passengers that are not players are skipped.
		if (passenger instanceof EntityPlayerMP)
			PacketHandler.INSTANCE.sendTo(message, (EntityPlayerMP)passenger);
	};

	/**
	 * Sends to every player tracking the entity, and also to player passengers
	 * that are not among the tracking players.
	 */
	public static void send(IMessage message, Entity entity)
	{
		// Runs only in server worlds; anywhere else nothing is sent.
		if (!(entity.field_70170_p instanceof WorldServer)) return;
		// The tracking set is read first so that passengers can be checked against it.
		Set<? extends EntityPlayer> tracking =
				((WorldServer)entity.field_70170_p).func_73039_n().getTrackingPlayers(entity);
		PacketHandler.INSTANCE.sendToAllTracking(message, entity);
		// Passengers already tracking got the message from sendToAllTracking, so only the others
		// are sent it directly.
		sendMissing(message, tracking, entity.func_184188_bt(), SEND_PASSENGER);
	}

	/**
	 * Calls send for each passenger not in tracking, in passenger order.
	 */
	static <M, P> void sendMissing(
			M message,
			Set<?> tracking,
			Iterable<P> passengers,
			BiConsumer<? super M, ? super P> send)
	{
		for (P passenger : passengers)
			if (!tracking.contains(passenger)) send.accept(message, passenger);
	}

	private TrackingPackets()
	{
		// Utility class.
	}
}
