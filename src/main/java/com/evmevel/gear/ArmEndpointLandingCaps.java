/*
 * Attaches a serializable probe to tiles through the Forge capability event so saves and loads
 * carry extra data. Gear tiles get it after enable() is called, and while the armRecoveryPhase
 * system property contains landing-attach-, chests and signs get it too. The probe exposes no
 * capability; it writes a representation number that differs inside a VehicleWorld, an optional
 * physical-world flag and a copy of an opaque compound, and on load rejects that flag outside a
 * physical world.
 */
package com.evmevel.gear;

import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class ArmEndpointLandingCaps {
    /**
     * Set by enable() and never cleared here, so attachment stays on for tiles created later.
     */
    private static boolean enabled;
    public static final ResourceLocation KEY =
            new ResourceLocation("evmevel", "landing_endpoint_probe");

    public static void enable() {
        enabled = true;
    }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<TileEntity> event) {
        // During a cold recovery phase, chests and signs also carry the probe.
        boolean cold = System.getProperty("evmevel.armRecoveryPhase", "")
                .contains("landing-attach-");
        TileEntity tile = event.getObject();
        // Without either switch nothing is attached; the cold property also covers gear tiles
        // before enable().
        if ((enabled || cold) && (tile instanceof GearTileEntity ||
                cold && (tile instanceof TileEntityChest ||
                tile instanceof TileEntitySign)))
            event.addCapability(KEY, new Probe(tile));
    }

    private static final class Probe
            implements ICapabilitySerializable<NBTTagCompound> {
        final TileEntity tile;
        /**
         * Starts from the property, but deserializeNBT overwrites it from the stored tag, where a
         * missing flag reads as false.
         */
        boolean physical = System.getProperty("evmevel.armRecoveryPhase",
                "").contains("landing-attach-");
        // Opaque caller-owned data must be retained without being interpreted.
        NBTTagCompound opaque = new NBTTagCompound();

        Probe(TileEntity tile) { this.tile = tile;
            opaque.func_74783_a("PositionLike", new int[]{991, -47, 236});
            NBTTagCompound nested = new NBTTagCompound();
            nested.func_74778_a("ArmMountDirection", "do not interpret capability fields");
            nested.func_74768_a("x", 731); opaque.func_74782_a("Nested", nested);
        }

        /**
         * Answers no to every query, so the probe only contributes saved data.
         */
        public boolean hasCapability(Capability<?> cap, EnumFacing side) {
            return false;
        }

        public <T> T getCapability(Capability<T> cap, EnumFacing side) {
            return null;
        }

        public NBTTagCompound serializeNBT() {
            NBTTagCompound data = new NBTTagCompound();
            // 47 when the owning world is a VehicleWorld and 22 otherwise, so the saved data
            // records which kind of world wrote it.
            data.func_74768_a("Representation",
                    tile.func_145831_w() instanceof VehicleWorld ? 47 : 22);
            if (physical) data.func_74757_a("RequirePhysicalWorld", true);
            // A copy is written so later edits to the saved tag do not reach this probe's
            // compound.
            data.func_74782_a("Opaque", opaque.func_74737_b());
            return data;
        }

        public void deserializeNBT(NBTTagCompound tag) {
            physical = tag.func_74767_n("RequirePhysicalWorld");
            // A flagged tag loaded with no world or in a VehicleWorld throws, so such loads fail
            // instead of proceeding.
            if (physical && (tile.func_145831_w() == null
                    || tile.func_145831_w() instanceof VehicleWorld))
                throw new IllegalStateException("Landing capability requires the physical world during deserialization");
            // Type 10 is the NBT compound id; without an Opaque compound the data set in the
            // constructor is kept.
            if (tag.func_150297_b("Opaque", 10))
                opaque = tag.func_74775_l("Opaque").func_74737_b();
        }
    }

    private ArmEndpointLandingCaps() { }
}
