// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.saveddata.maps.MapId;

public record ClientboundMapItemDataPacket(MapId mapId, byte scale, boolean locked, Optional<List<Object>> decorations,
        Optional<Object> colorPatch) implements Packet<ClientGamePacketListener> {
    public ClientboundMapItemDataPacket(MapId mapId, byte scale, boolean locked, @Nullable Collection<?> decorations, @Nullable Object patch) {
        this(mapId, scale, locked, decorations == null ? Optional.empty() : Optional.of(List.copyOf(decorations)), Optional.ofNullable(patch));
    }
}
