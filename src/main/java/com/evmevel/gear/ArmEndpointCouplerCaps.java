/*
 * Adds a serializable capability provider to TileCoupler tiles, but only after enable has switched
 * it on. enable sets the flag and registers the static handler on the Forge event bus the first
 * time it is called. The Probe reports no capabilities on any side. Its only output is the
 * compound it writes when the tile is saved.
 */
package com.evmevel.gear;

import com.evmevel.coupler.TileCoupler;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Attaches an opaque serializable probe capability to coupler tiles once enabled.
 */
public final class ArmEndpointCouplerCaps {
    /**
     * While this flag is false, attach adds nothing.
     */
    private static boolean enabled;

    public static void enable() {
        if (!enabled) {
            enabled = true;
            MinecraftForge.EVENT_BUS.register(ArmEndpointCouplerCaps.class);
        }
    }

    /**
     * Forge saves the provider's compound under this key in the tile's capability data.
     */
    public static final ResourceLocation KEY =
            new ResourceLocation("evmevel", "endpoint_capture_probe");

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<TileEntity> event) {
        if (enabled && event.getObject() instanceof TileCoupler) {
            event.addCapability(KEY, new Probe(event.getObject()));
        }
    }

    private static final class Probe implements ICapabilitySerializable<NBTTagCompound> {
        final TileEntity tile;

        Probe(TileEntity tile) {
            this.tile = tile;
        }

        /**
         * Reports no capability on any side.
         */
        @Override
        public boolean hasCapability(Capability<?> capability, EnumFacing face) {
            return false;
        }

        @Override
        public <T> T getCapability(Capability<T> capability, EnumFacing face) {
            return null;
        }

        /**
         * Writes one of two fixed numbers, chosen by whether the tile's world is a VehicleWorld,
         * together with a fixed owner string.
         */
        @Override
        public NBTTagCompound serializeNBT() {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74768_a("OpaqueRepresentation",
                    tile.func_145831_w() instanceof VehicleWorld ? 47 : 22);
            tag.func_74778_a("OriginalOwner", "endpoint-native");
            return tag;
        }

        @Override
        public void deserializeNBT(NBTTagCompound tag) {
        }
    }

    private ArmEndpointCouplerCaps() {
    }
}
