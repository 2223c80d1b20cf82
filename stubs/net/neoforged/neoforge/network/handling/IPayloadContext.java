// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** What a payload handler learns of the arrival: the player on the receiving side and the direction. */
public interface IPayloadContext {
    Player player();

    /** True when this payload travelled from client to server. */
    boolean toServer();

    /** Runs the work on the receiving side's main thread (here: at once, the launcher is single-threaded). */
    CompletableFuture<Void> enqueueWork(Runnable work);

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);

    void disconnect(net.minecraft.network.chat.Component reason);
}
