/*
 * Runs a test-only check comparing a carried Gear Extender's retraction curve with a native one,
 * enabled by an environment flag. setup places and configures a native arm at a fixed spot. ready
 * records the native extension in the shared static reference once that arm starts retracting.
 * initial asserts that a carried arm starts fully deployed and not retracting, and check asserts
 * that its later retraction matches the recorded reference.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Disposable observation of native and carried Gear Extender retraction curves. */
public final class VehicleArmCurveProbe {
    /**
     * Read once at class load; only the exact value 1 enables the probe.
     */
    private static final boolean ACTIVE = "1".equals(System.getenv("VANDOR_LABS_ARM_CARRIED_CURVE_ONLY"));
    private static final BlockPos AT = VehicleArmCouplerFixture.BASE.func_177982_a(7, 7, 0);
    /**
     * NaN means not yet recorded. Because NaN is unequal to everything, check throws if called
     * with progress below 1 before ready has recorded a value.
     */
    private static double reference = Double.NaN;

    public static boolean active() { return ACTIVE; }
    public static void setup(WorldServer world, EntityPlayerMP actor) {
        if (!ACTIVE) return;
        // Also requires a system property, so the environment flag alone is not enough.
        if (System.getProperty("evmevel.reprolab") == null) throw new IllegalStateException("Disposable curve probe only");
        // Copies slot 0 so the player's item can be restored after placement.
        ItemStack previous = actor.field_71071_by.func_70301_a(0).func_77946_l();
        // A stone block next to AT gives the extender item a surface to be used against, so the
        // arm forms at AT.
        world.func_180501_a(AT.func_177978_c(), Blocks.field_150348_b.func_176223_P(), 2);
        actor.field_71071_by.func_70299_a(0, new ItemStack(GearRegistry.GEAR_EXTENDER));
        if (actor.func_184614_ca().func_179546_a(actor, world, AT.func_177978_c(), EnumHand.MAIN_HAND, EnumFacing.SOUTH, .5F, .5F, .5F) != EnumActionResult.SUCCESS) throw new IllegalStateException("Native curve ordinary item placement");
        GearTileEntity nativeArm = (GearTileEntity) world.func_175625_s(AT);
        if (nativeArm == null || !nativeArm.rebuild()) throw new IllegalStateException("Native curve arm did not form");
        nativeArm.operator(actor);
        NBTTagCompound settings = nativeArm.settings();
        // Trigger 0, no channels and not deployed are applied together through configure.
        settings.func_74768_a("Trigger", 0); settings.func_74778_a("Channels", ""); settings.func_74757_a("Deployed", false);
        nativeArm.configure(settings);
        // Restores the saved item and syncs the player's container.
        actor.field_71071_by.func_70299_a(0, previous); actor.field_71069_bz.func_75142_b();
    }

    /** Records the native reference extension once the native arm is retracting. */
    public static boolean ready(WorldServer world) {
        GearTileEntity nativeArm = (GearTileEntity) world.func_175625_s(AT);
        if (nativeArm == null) throw new IllegalStateException("Native curve owner disappeared");
        NBTTagCompound tag = nativeArm.func_189515_b(new NBTTagCompound());
        // Returns false until the native arm's saved tag reports a retracting stroke.
        if (!tag.func_74767_n("ArmRetractingStroke")) return false;
        if (Double.isNaN(reference)) {
            reference = nativeArm.activeExtension();
            // The first retracting extension must equal the minimum extension exactly.
            if (reference != nativeArm.minimumExtension()) throw new IllegalStateException("Native retraction curve differs from minimum");
            System.out.println("[evmevel][reprolab] arm-carried-curve native reference progress=" + nativeArm.progress() + " extension=" + reference + " flag=true");
        }
        return true;
    }

    public static void initial(GearTileEntity carried) {
        // Requires progress of exactly 1.0 and no retracting flag; anything else throws.
        if (carried.progress() == 1.0 && !carried.func_189515_b(new NBTTagCompound()).func_74767_n("ArmRetractingStroke")) System.out.println("[evmevel][reprolab] arm-carried-curve initial carried progress=1 flag=false extension=" + carried.activeExtension());
        else throw new IllegalStateException("Curve negative requires actual deployed carried flag=false");
    }

    public static void check(GearTileEntity carried) {
        // Does nothing while fully deployed. After that, every call needs the retracting flag and
        // an extension exactly equal to the native reference.
        if (carried.progress() >= 1.0) return;
        NBTTagCompound tag = carried.func_189515_b(new NBTTagCompound());
        if (!tag.func_74767_n("ArmRetractingStroke") || carried.activeExtension() != reference) throw new IllegalStateException("Carried curve changed after first step: progress=" + carried.progress() + " flag=" + tag.func_74767_n("ArmRetractingStroke") + " extension=" + carried.activeExtension() + " actualNative=" + reference);
    }
    private VehicleArmCurveProbe() {}
}
