/*
 * Reports the map ids held by scanner appliances in a controller's captured payload. It reads each
 * cell's stored tile tag, not the world, looking for an ApplianceFrame holding a filled map, and
 * hands each non-negative minecraft:map_id to the visitor as a MapId.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.appliances.NativeApplianceBlock;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class NativeAppliancePayloadMaps {

    private NativeAppliancePayloadMaps() {
    }

    public static void visit(NativeGearEntity gear, Consumer<MapId> visitor) {
        // Inert and non-controller gears carry no payload to visit, and a materialized payload is
        // skipped, so only cells held as saved tags are read.
        if (gear.inert() || !gear.controller()) {
            return;
        }
        NativeGearPayload payload = gear.payload();
        if (payload == null || payload.materialized()) {
            return;
        }
        for (NativeGearSnapshot.Cell cell : payload.cells()) {
            if (!(cell.state.getBlock() instanceof NativeApplianceBlock appliance)
                    || !appliance.scanner()) {
                continue;
            }
            CompoundTag tile = cell.tile();
            if (tile == null || !tile.contains("ApplianceFrame", Tag.TAG_COMPOUND)) {
                continue;
            }
            CompoundTag frame = tile.getCompound("ApplianceFrame");
            // A frame needs a string id equal to minecraft:filled_map and a components compound;
            // anything else is passed over without error.
            if (!frame.contains("id", Tag.TAG_STRING)
                    || !frame.getString("id").equals("minecraft:filled_map")
                    || !frame.contains("components", Tag.TAG_COMPOUND)) {
                continue;
            }
            CompoundTag components = frame.getCompound("components");
            if (components.contains("minecraft:map_id", Tag.TAG_INT)) {
                int identity = components.getInt("minecraft:map_id");
                // A negative id, such as -1, produces no visit.
                if (identity >= 0) {
                    visitor.accept(new MapId(identity));
                }
            }
        }
    }
}
