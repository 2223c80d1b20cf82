/*
 * Carries a full trigger configuration (choice values, a TriggerState and up to 64 channels) from
 * a client's open TriggerMenu to the server. Decoding checks lengths and ranges, and valid()
 * checks the finish choices and artwork. apply, which runs on the server thread, then requires
 * that the player's open menu matches the window and position before handing the settings to the
 * block entity's configure.
 */
package com.evmevel.neoforge;

import com.evmevel.persistence.TriggerState;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record TriggerPayload(BlockPos pos, int windowId, int off, TriggerState state,
        ChannelList channels) implements CustomPacketPayload {
    public static final Type<TriggerPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "trigger"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TriggerPayload> CODEC = new StreamCodec<>() {
        @Override public TriggerPayload decode(RegistryFriendlyByteBuf b) {
            // 71 is the fixed part: 8 for the position, 7 ints (28), 2 flag bytes, 8 artwork ints
            // (32) and 1 count byte.
            if (b.readableBytes() < 71) throw new IllegalArgumentException("Truncated Trigger settings");
            var pos = b.readBlockPos();
            int window = b.readInt(), off = b.readInt(), on = b.readInt(), exact = b.readInt(), low = b.readInt(), medium = b.readInt(), sides = b.readInt();
            int bands = b.readUnsignedByte(), front = b.readUnsignedByte();
            // The flags must be exactly 0 or 1, and exact is limited to -1 through 15.
            if (bands > 1 || front > 1 || exact < -1 || exact > 15)
                throw new IllegalArgumentException("Invalid Trigger settings");
            int[] modes = new int[4], speeds = new int[4];
            for (int i = 0; i < 4; i++) modes[i] = b.readInt();
            for (int i = 0; i < 4; i++) speeds[i] = b.readInt();
            int count = b.readUnsignedByte();
            // The remaining bytes must be exactly count ints; for example, a count of 3 needs 12
            // bytes, and anything more or less is rejected.
            if (count > 64 || b.readableBytes() != count * 4) throw new IllegalArgumentException("Invalid Trigger channels length");
            var values = new int[count];
            for (int i = 0; i < count; i++) values[i] = b.readInt();
            // The read order here matches the write order in encode: position, window, off, on,
            // exact, low, medium, sides, the two flags, four modes, four speeds, then the
            // channels.
            var result = new TriggerPayload(pos, window, off, new TriggerState(on, bands == 1, exact, low, medium, front == 1, sides, modes, speeds), ChannelList.of(values));
            // Decoding runs the same valid() check that apply runs, so invalid choices fail at the
            // codec.
            if (!result.valid()) throw new IllegalArgumentException("Invalid Trigger choices");
            return result;
        }
        @Override public void encode(RegistryFriendlyByteBuf b, TriggerPayload p) {
            b.writeBlockPos(p.pos); b.writeInt(p.windowId); b.writeInt(p.off); b.writeInt(p.state.on);
            b.writeInt(p.state.exact); b.writeInt(p.state.low); b.writeInt(p.state.medium); b.writeInt(p.state.sides);
            b.writeBoolean(p.state.bands); b.writeBoolean(p.state.frontOnly);
            for (int v : p.state.artworkModes()) b.writeInt(v);
            for (int v : p.state.artworkSpeeds()) b.writeInt(v);
            b.writeByte(p.channels.size());
            for (int v : p.channels.toArray()) b.writeInt(v);
        }
    };

    /**
     * Rejects null parts, more than 64 channels, an exact value outside -1 to 15, invalid artwork,
     * and any choice that ModernFinishCatalog does not accept.
     */
    public boolean valid() {
        if (state == null || channels == null || channels.size() > 64 || state.exact < -1 || state.exact > 15
                || !TriggerState.validArtwork(state.artworkModes(), state.artworkSpeeds())) return false;
        for (int choice : new int[] { off, state.on, state.low, state.medium, state.sides })
            if (!ModernFinishCatalog.validChoice(choice)) return false;
        return true;
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Returns false unless this runs on the server thread and the player's current TriggerMenu has
     * this window id, can still be edited, and sits at the payload's position; otherwise it
     * returns whatever configure reports.
     */
    static boolean apply(ServerPlayer player, TriggerPayload packet) {
        if (!player.getServer().isSameThread() || !packet.valid() || !(player.containerMenu instanceof TriggerMenu menu)
                || menu.containerId != packet.windowId || !menu.stillValid(player)
                || !menu.tile.getBlockPos().equals(packet.pos)) return false;
        return menu.tile.configure(packet.off, packet.state, packet.channels);
    }
    public static void register(RegisterPayloadHandlersEvent event) {
        // Work is queued onto the server thread, and non-server players are ignored.
        event.registrar("1").playToServer(TYPE, CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) apply(player, packet);
        }));
    }
}
