/*
 * Builds and checks a world fixture of arms held in a parked deployed pose. setup places 36 arms,
 * one for each of three modes, six faces and two sizes, on a grid through the real item callback.
 * For each one it forms the column and captures a single stone block as payload. It then reloads
 * the arm from saved NBT that has a parking hold, a false target, an unknown field and a caps tag
 * added. stable checks that the hold and the saved opaque data survive; inputEdges toggles
 * adjacent redstone to release the holds. need counts every check in a shared static counter and
 * throws AssertionError on the first failure.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.GearMotion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

public final class ArmParkingHoldWorldChecks {
    public static final class Profile {
        public final BlockPos root, leaf, power; public final EnumFacing face; public final GearMotion.Mode mode; public final int size;
        Profile(BlockPos root, BlockPos leaf, EnumFacing face, GearMotion.Mode mode, int size) {
            this.root = root; this.leaf = leaf; this.face = face; this.mode = mode; this.size = size;
            // The power cell sits beside the root: north when the facing lies on the X axis, east
            // otherwise, so face UP puts it to the east.
            power = root.func_177972_a(face.func_176740_k() == EnumFacing.Axis.X ? EnumFacing.NORTH : EnumFacing.EAST);
        }
    }
    /**
     * The static counter accumulates across every call and is not reset anywhere in this class.
     */
    private static int checks; private ArmParkingHoldWorldChecks() {}
    private static void need(boolean value, String why) { checks++; if (!value) throw new AssertionError("Arm stationary hold: " + why); }
    private static GearTileEntity at(WorldServer world, BlockPos root) { TileEntity t = world.func_175625_s(root); need(t instanceof GearTileEntity, "installed root " + root); return (GearTileEntity) t; }

    public static List<Profile> setup(WorldServer world, EntityPlayerMP actor) {
        List<Profile> profiles = new ArrayList<Profile>(); int index = 0;
        for (GearMotion.Mode mode : new GearMotion.Mode[] { GearMotion.Mode.EXTEND, GearMotion.Mode.ROTATE, GearMotion.Mode.ROTATE_LEVEL })
            for (EnumFacing face : EnumFacing.values()) for (int size : new int[] { 1, 2 }) {
                // Roots form a grid six wide at a spacing of 14, which keeps the 13-wide cleared
                // boxes apart; index 7 gives root (34,80,34).
                BlockPos root = new BlockPos(20 + (index%6)*14, 80, 20 + (index/6)*14); index++;
                // Clears a 13x15x13 box around the root, touching each position's chunk first and
                // removing any tile before setting air with flag 2.
                for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-6, -7, -6), root.func_177982_a(6, 7, 6))) { world.func_175726_f(p); if (!world.func_175623_d(p)) { world.func_175713_t(p); world.func_180501_a(p, Blocks.field_150350_a.func_176223_P(), 2); } }
                // Stone behind the root, opposite the facing, is the surface the column mounts on.
                world.func_180501_a(root.func_177972_a(face.func_176734_d()), Blocks.field_150348_b.func_176223_P(), 2);
                GearBlock block = mode == GearMotion.Mode.EXTEND ? (size == 1 ? GearRegistry.GEAR_EXTENDER : GearRegistry.LARGE_GEAR_EXTENDER) : (size == 1 ? GearRegistry.GEAR_SWING_ARM : GearRegistry.LARGE_GEAR_SWING_ARM);
                // Three sections are placed outward from the root along the facing.
                for (int section = 0; section < 3; section++) {
                    BlockPos p = root.func_177967_a(face, section);
                    need(((ItemBlock) Item.func_150898_a(block)).placeBlockAt(new ItemStack(block), actor, world, p, face, 0.5F, 0.5F, 0.5F, block.func_176223_P()), "actual item callback " + mode + " " + face + " size" + size);
                }
                GearTileEntity arm = at(world, root); arm.operator(actor); need(arm.rebuild(), "formed actual column " + mode + " " + face + " " + arm.error());
                // RotatePayload is true only for ROTATE, and every arm is configured as deployed.
                NBTTagCompound settings = arm.settings(); settings.func_74757_a("RotatePayload", mode == GearMotion.Mode.ROTATE); settings.func_74757_a("Deployed", true); arm.configure(settings);
                // Stone just past the three sections is the leaf, which must become the payload's
                // only cell.
                BlockPos leaf = root.func_177967_a(face, 3); world.func_180501_a(leaf, Blocks.field_150348_b.func_176223_P(), 2); ArmPayload payload = ArmPayload.discover(arm, actor);
                need(payload != null && payload.materialized() && payload.blocks.cells.size() == 1, "ordinary native attachment captured read-only");
                // The saved tag is edited so that the arm reloads held, not aiming to deploy, with
                // its signal unknown, and carrying an unknown field.
                NBTTagCompound held = arm.func_189515_b(new NBTTagCompound()); held.func_74782_a("ArmPayload", payload.write());
                held.func_74757_a("GearParkingHold", true); held.func_74757_a("GearTargetDeployed", false); held.func_74757_a("GearSignalKnown", false); held.func_74778_a("FutureParkingField", "retained");
                // index has already been incremented, so the first profile's ExternalOwner is
                // 1001; the root tile is removed before the reload.
                NBTTagCompound caps = new NBTTagCompound(); caps.func_74772_a("ExternalOwner", 1000 + index); held.func_74782_a("ForgeCaps", caps); world.func_175713_t(root);
                // A fresh tile reads the edited tag, is bound to the world, validated and
                // installed, followed by a block update with flag 3.
                GearTileEntity loaded = new GearTileEntity(); loaded.func_145839_a(held); loaded.func_145834_a(world); loaded.func_145829_t(); world.func_175690_a(root, loaded); loaded.operator(actor); world.func_184138_a(root, world.func_180495_p(root), world.func_180495_p(root), 3);
                profiles.add(new Profile(root, leaf, face, mode, size));
            }
        return Collections.unmodifiableList(profiles);
    }

    public static void stable(WorldServer world, List<Profile> profiles) {
        for (Profile p : profiles) {
            GearTileEntity arm = at(world, p.root);
            // After ticks the arm must stay fully deployed, at progress 1, while its target stays
            // false, which only the hold explains.
            need(arm.parkingHeld() && !arm.parkingQuarantined() && arm.isOperational() && arm.progress() == 1D && !arm.target(), "world ticks preserve held pose/target " + p.mode + " " + p.face + " size" + p.size + " " + arm.error());
            need(arm.mountDirection() == p.face && arm.owner().equals(p.root), "mount/controller survives reload");
            need(arm.payload() != null && arm.payload().materialized() && world.func_180495_p(p.leaf).func_177230_c() == Blocks.field_150348_b, "exact native payload owner remains");
            NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
            // The unknown field and the caps long (type 4) must both come back out of a fresh
            // save.
            need(saved.func_74779_i("FutureParkingField").equals("retained") && saved.func_74775_l("ForgeCaps").func_150297_b("ExternalOwner", 4), "native save retains opaque original");
        }
    }

    public static void inputEdges(WorldServer world, List<Profile> profiles) {
        // Starts at 1, so the first profile never receives input edges and stays held.
        for (int i = 1; i < profiles.size(); i++) {
            // GearTrigger is set to 1 through a save and load round trip of the live arm.
            Profile p = profiles.get(i); GearTileEntity arm = at(world, p.root); NBTTagCompound tag = arm.func_189515_b(new NBTTagCompound()); tag.func_74768_a("GearTrigger", 1); arm.func_145839_a(tag);
            // The first powered sample keeps the hold; only when the power is then removed does
            // the hold release and the target become true.
            world.func_180501_a(p.power, Blocks.field_150451_bX.func_176223_P(), 2); arm.input(); need(arm.parkingHeld() && !arm.target(), "first powered sample preserves held intent");
            world.func_180501_a(p.power, Blocks.field_150350_a.func_176223_P(), 2); arm.input(); need(!arm.parkingHeld() && arm.target(), "real local power edge releases stationary hold");
        }
    }

    public static int checks() { return checks; }
}
