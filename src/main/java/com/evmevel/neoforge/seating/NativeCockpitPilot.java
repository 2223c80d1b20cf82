/*
 * Pilot settings for a cockpit seat: a taxi flag, a redstone activation mode from 0 to 2, and
 * exactly four channel banks. Bank 0 lives on the tag itself and banks 1 to 3 in the
 * VehicleModeChannels0..2 compounds.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.persistence.ChairSettings;
import com.evmevel.redstone.ChannelList;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record NativeCockpitPilot(boolean taxi, int activation, List<ChannelList> banks) {
    public static final NativeCockpitPilot DEFAULT = new NativeCockpitPilot(
        true, 1,
        List.of(ChannelList.EMPTY, ChannelList.EMPTY,
            ChannelList.EMPTY, ChannelList.EMPTY)
    );

    public NativeCockpitPilot {
        // banks is copied into an immutable list before validation, so later changes to the
        // caller's list cannot reach the record.
        banks = List.copyOf(banks);
        if (activation < 0 || activation > 2 || banks.size() != 4) {
            throw new IllegalArgumentException("Cockpit pilot options");
        }
    }

    static NativeCockpitPilot read(CompoundTag tag) {
        return new NativeCockpitPilot(
            ChairSettings.taxiOnBoarding(
                tag.contains("TaxiMode", Tag.TAG_BYTE), tag.getBoolean("TaxiMode")
            ),
            tag.contains("PilotRedstoneMode", Tag.TAG_INT)
                ? Math.clamp(tag.getInt("PilotRedstoneMode"), 0, 2) : 1,
            List.of(
                bank(tag),
                bank(tag.getCompound("VehicleModeChannels0")),
                bank(tag.getCompound("VehicleModeChannels1")),
                bank(tag.getCompound("VehicleModeChannels2"))
            )
        );
    }

    private static ChannelList bank(CompoundTag tag) {
        // A channel array wins over the single RedstoneChannel. Without either, getInt gives 0,
        // which is passed to ChannelList.of; channel lists that fail validation become EMPTY.
        try {
            return tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)
                ? ChannelList.of(tag.getIntArray("RedstoneChannels"))
                : ChannelList.of(Math.max(0, tag.getInt("RedstoneChannel")));
        } catch (IllegalArgumentException malformed) {
            return ChannelList.EMPTY;
        }
    }

    void write(CompoundTag tag) {
        tag.putBoolean("TaxiMode", taxi);
        tag.putInt("PilotRedstoneMode", activation);
        tag.putIntArray("RedstoneChannels", banks.getFirst().toArray());
        for (int i = 0; i < 3; i++) {
            String key = "VehicleModeChannels" + i;
            // Updates the existing sub-compound in place, so keys it already holds besides
            // RedstoneChannels are kept.
            CompoundTag data = tag.getCompound(key);
            data.putIntArray("RedstoneChannels", banks.get(i + 1).toArray());
            tag.put(key, data);
        }
    }
}
