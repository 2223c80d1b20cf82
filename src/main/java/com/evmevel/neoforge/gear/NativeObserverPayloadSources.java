/*
 * Finds formed observer cores carried in the unmaterialized payloads of active controllers near
 * the bounds and reports each one to the visitor. For each core it computes a world position from
 * the payload transform at the arm's current progress, then passes the navigation radius,
 * channels, transmission range and radar settings read from the cell's stored tile data.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.navigation.NavigationRange;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.neoforge.navigation.observer.NativeObserverCoreBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverDesigns;
import com.evmevel.neoforge.navigation.observer.NativeObserverEntity;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Reports formed observers carried in arm payloads as navigation sources. */
public final class NativeObserverPayloadSources {
    private NativeObserverPayloadSources() {}

    @FunctionalInterface
    public interface Visitor {
        void accept(Vec3 position, int linearRadius, ChannelList channels, int range, int radarRadius, boolean radarDiagonals);
    }

    public static void visit(Level world, AABB bounds, Visitor visitor) {
        NativeGearTargets.visit(world, bounds, arm -> {
            NativeGearPayload payload = arm.payload();
            // Payloads that are missing or already materialized are skipped.
            if (payload == null || payload.materialized()) return;
            NativeGearPayload.Transform transform = payload.transform(arm, arm.progress());
            for (NativeGearSnapshot.Cell cell : payload.cells()) {
                Block blockType = cell.state.getBlock();
                if (!(blockType instanceof NativeObserverCoreBlock block)
                        || !cell.state.getValue(NativeObserverCoreBlock.FORMED)) continue;
                CompoundTag raw = cell.tile();
                if (raw == null) continue;
                // The design is scaled by the stored ObserverWidth, which getInt reads as 0 when
                // the key is absent.
                NativeObserverDesigns.Design d = NativeObserverDesigns.scaled(block.design.id(), raw.getInt("ObserverWidth"));
                // Uses the block's centre in x and z and its floor in y. A cell at arm offset (2,
                // 1, 0) is transformed as point (2.5, 1, 0.5) and then shifted back by the arm's
                // position.
                BlockPos local = cell.pos.subtract(arm.getBlockPos());
                Vec3 p = transform.point(local.getX() + 0.5, local.getY(), local.getZ() + 0.5)
                        .add(Vec3.atLowerCornerOf(arm.getBlockPos()));
                // A missing TransmissionRange defaults to 16.
                int range = raw.contains("TransmissionRange") ? raw.getInt("TransmissionRange") : 16;
                // An IllegalArgumentException from parsing or range math skips only this cell.
                try {
                    ChannelList channels = ChannelList.of(raw.getIntArray("TransmittedChannels"));
                    if (NativeObserverEntity.validRange(range)) {
                        // With an ObserverRadar key, the radar radius is the design's full radius
                        // or 0. Without the key it defaults to the full radius. The diagonals flag
                        // is true only when the design's radar radius is 128.
                        visitor.accept(p, NavigationRange.radius(d.maximum(), p.y, ObserverScale.linearScale(d.id(), d.width())),
                                channels, range, raw.contains("ObserverRadar")
                                ? (raw.getBoolean("ObserverRadar") ? NavigationRange.radarRadius(d.id()) : 0)
                                : NavigationRange.radarRadius(d.id()),
                                NavigationRange.radarRadius(d.id()) == 128);
                    }
                } catch (IllegalArgumentException ignored) {}
            }
        });
    }
}
