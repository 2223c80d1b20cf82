/*
 * Runs an in-world acceptance check for swing arms with feet: for each of the six mount sides and
 * each of three arm and foot pairings, it builds an assembly next to a support block and puts its
 * foot direction and hinge settings through configure, rebuild, save and reload, four single
 * rotations, pick-block, capture and apply, a load without the newer keys, and a refused invalid
 * value. Any failed requirement throws and aborts the run, while the finally block still sweeps
 * the test cube around root.
 */
package com.evmevel.client;

import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearData;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ProgrammableSettings;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

final class Arm210Checks {
    /**
     * Throws IllegalStateException with the "arms-210: " prefix so the first failed condition ends
     * the whole run, not only the current case.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("arms-210: " + message);
    }

    /**
     * Runs on the caller's thread against the given server world, and each case reuses the same
     * root position; a full pass counts 6 facings × 3 types = 18 cases.
     */
    static void server(WorldServer world, EntityPlayerMP actor) {
        BlockPos root = new BlockPos(520, 180, 340);
        int cases = 0;
        actor.func_71033_a(GameType.CREATIVE);
        try {
            for (EnumFacing mount : EnumFacing.values()) for (int type : new int[] {0, 1, 2}) {
                // Both world calls are applied to every position of the 11×11×11 cube from root-5
                // to root+5 before each case, so nothing from the previous case remains.
                for (BlockPos at : BlockPos.func_177980_a(root.func_177982_a(-5, -5, -5), root.func_177982_a(5, 5, 5))) {
                    world.func_175713_t(at);
                    world.func_175698_g(at);
                }
                // Sets a block on the side of root given by mount's func_176734_d, so the arm
                // placed at root has something to be supported by.
                world.func_180501_a(root.func_177972_a(mount.func_176734_d()), Blocks.field_150348_b.func_176223_P(), 2);
                // Type 2 pairs the large arm with the large wheel; type 1 uses the wheel and type
                // 0 the ski, both with the regular arm.
                GearBlock arm = type == 2 ? GearRegistry.LARGE_GEAR_SWING_ARM : GearRegistry.GEAR_SWING_ARM;
                GearBlock foot = type == 2 ? GearRegistry.LARGE_LANDING_WHEEL : type == 1 ? GearRegistry.LANDING_WHEEL : GearRegistry.LANDING_SKI;
                // SOUTH only for the large pair mounted NORTH or WEST, e.g. type 2 with mount WEST
                // gives SOUTH, and type 1 with mount NORTH gives NORTH.
                EnumFacing nativeFacing = type == 2 && (mount == EnumFacing.NORTH || mount == EnumFacing.WEST) ? EnumFacing.SOUTH : EnumFacing.NORTH;
                System.out.println("[evmevel][reprolab] arms-210 landing-direction fixture mount=" + mount + " type=" + type);
                require(((ItemBlock) Item.func_150898_a(arm)).placeBlockAt(new ItemStack(arm), actor, world, root, mount, 0.5F, 0.5F, 0.5F, arm.func_176223_P().func_177226_a(GearBlock.FACING, nativeFacing)), "ordinary supported arm placement " + mount);
                require(((ItemBlock) Item.func_150898_a(foot)).placeBlockAt(new ItemStack(foot), actor, world, root.func_177972_a(mount), mount, 0.5F, 0.5F, 0.5F, foot.func_176223_P().func_177226_a(GearBlock.FACING, nativeFacing)), "foot placement " + mount + " type=" + type);
                GearTileEntity tile = (GearTileEntity) world.func_175625_s(root);
                // rebuild must return true; otherwise the tile's error text goes into the failure
                // message.
                require(tile.rebuild(), "landing assembly forms " + mount + " " + tile.error());
                // Converts the tile's direction to EnumFacing by constant name; valueOf throws if
                // that name is not an EnumFacing constant.
                EnumFacing fold = EnumFacing.valueOf(tile.direction().name());
                for (EnumFacing facing : new EnumFacing[] {EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST, EnumFacing.NORTH}) {
                    NBTTagCompound settings = tile.settings();
                    settings.func_74768_a("FootFacing", facing.func_176736_b());
                    tile.configure(settings);
                    // Setting FootFacing must change only the foot, leaving the fold direction
                    // captured before the loop untouched.
                    require(tile.footFacing() == facing && tile.direction().name().equals(fold.name()), "foot direction independent of folding " + mount);
                    require(tile.rebuild() && tile.footFacing() == facing, "rebuild retains explicit foot direction");
                    // Writes the tile to a fresh tag and builds a second tile from it, so the foot
                    // direction must survive a save and reload.
                    NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                    GearTileEntity copy = (GearTileEntity) TileEntity.func_190200_a(world, saved);
                    require(copy.footFacing() == facing, "save/reload retains foot direction");
                    NBTTagCompound rotated = saved.func_74737_b();
                    // Four single rotations of a copy make a full turn, so the rotated tag must
                    // equal the saved one exactly.
                    for (int turn = 0; turn < 4; ++turn) GearData.rotate(rotated, 1, world);
                    // When they differ, the sorted union of both key sets is walked so each
                    // differing key is logged once, in order, before the requirement below fails.
                    if (!rotated.equals(saved)) {
                        Set<String> keys = new TreeSet<String>(saved.func_150296_c());
                        keys.addAll(rotated.func_150296_c());
                        for (String key : keys) {
                            if (!Objects.equals(saved.func_74781_a(key), rotated.func_74781_a(key))) {
                                System.err.println("[evmevel] arm-four-yaw-difference mount=" + mount + " type=" + type + " key=" + key + " before=" + saved.func_74781_a(key) + " after=" + rotated.func_74781_a(key));
                            }
                        }
                    }
                    require(rotated.equals(saved), "four vehicle rotations retain explicit foot setting");
                }
                NBTTagCompound authored = tile.settings();
                authored.func_74768_a("FootFacing", EnumFacing.EAST.func_176736_b());
                authored.func_74757_a("MiddleHinge", true);
                authored.func_74768_a("HingeMode", 2);
                // One step past the current direction, wrapped by modulo 4; for example, ordinal 3
                // gives 0.
                authored.func_74768_a("KinkDirection", (tile.direction().ordinal() + 1) % 4);
                tile.configure(authored);
                // The pick-block stack is expected to carry the authored values in its
                // ModularGearSettings sub-tag.
                ItemStack configured = arm.getPickBlock(world.func_180495_p(root), null, world, root, actor);
                require(configured.func_179543_a("ModularGearSettings").func_74767_n("MiddleHinge") && configured.func_179543_a("ModularGearSettings").func_74762_e("FootFacing") == EnumFacing.EAST.func_176736_b(), "configured pick retains hinge and foot direction");
                // An offset of 4 keeps the second arm inside the cube that the sweeps reset.
                BlockPos placed = root.func_177981_b(4);
                require(((ItemBlock) configured.func_77973_b()).placeBlockAt(configured, actor, world, placed, mount, 0.5F, 0.5F, 0.5F, arm.func_176223_P()), "configured arm item placement");
                GearTileEntity configuredTile = (GearTileEntity) world.func_175625_s(placed);
                require(configuredTile.middleHinge() && configuredTile.settings().func_74762_e("FootFacing") == EnumFacing.EAST.func_176736_b(), "configured item restores authored controls");
                // Captures from the authored tile at root; the reset below then proves apply
                // writes the hinge and foot back onto the placed tile.
                NBTTagCompound copied = ProgrammableSettings.capture(world, root);
                NBTTagCompound copiedArm = copied.func_74775_l("modular_arm_settings");
                require(copiedArm.func_74767_n("MiddleHinge") && copiedArm.func_74762_e("FootFacing") == EnumFacing.EAST.func_176736_b(), "Duplifier capture retains new arm keys");
                NBTTagCompound reset = configuredTile.settings();
                reset.func_74757_a("MiddleHinge", false); reset.func_74768_a("HingeMode", 0); reset.func_74768_a("FootFacing", EnumFacing.NORTH.func_176736_b());
                configuredTile.configure(reset);
                require(ProgrammableSettings.apply(world, placed, copied, actor) && configuredTile.middleHinge() && configuredTile.settings().func_74762_e("FootFacing") == EnumFacing.EAST.func_176736_b(), "Duplifier apply restores hinge and direction");
                // The placed arm is reset here so the following checks only involve the tile at
                // root.
                world.func_175713_t(placed); world.func_175698_g(placed);
                NBTTagCompound old = tile.func_189515_b(new NBTTagCompound());
                // Strips the newer keys and keeps only GearFootFacing, so the reloaded tile must
                // fall back to that value and to no middle hinge.
                old.func_82580_o("ArmFootFacing"); old.func_82580_o("ArmMiddleHinge"); old.func_82580_o("ArmHingeMode"); old.func_82580_o("ArmKinkDirection"); old.func_82580_o("GearSourceFootFacing"); old.func_74768_a("GearFootFacing", nativeFacing.func_176736_b());
                GearTileEntity legacy = (GearTileEntity) TileEntity.func_190200_a(world, old);
                require(legacy.footFacing() == nativeFacing && !legacy.middleHinge(), "previous-release absent new fields preserve saved foot and Base hinge");
                // Value 4 must make configure throw IllegalArgumentException, and the tile's saved
                // tag must match the snapshot taken just before the attempt.
                NBTTagCompound invalid = tile.settings(); invalid.func_74768_a("FootFacing", 4);
                NBTTagCompound before = tile.func_189515_b(new NBTTagCompound());
                boolean refused = false; try { tile.configure(invalid); } catch (IllegalArgumentException expected) { refused = true; }
                require(refused && before.equals(tile.func_189515_b(new NBTTagCompound())), "invalid facing is atomic");
                ++cases;
            }
        } finally {
            for (BlockPos at : BlockPos.func_177980_a(root.func_177982_a(-5, -5, -5), root.func_177982_a(5, 5, 5))) { world.func_175713_t(at); world.func_175698_g(at); }
        }
        // cases counts only cases that finished, so a completed run reports 18.
        System.out.println("[evmevel][reprolab] arms-210 landing-direction PASS cases=" + cases + " six mounts ski/wheel four directions rebuild reload cardinal rotations previous-save fallback atomic refusal");
    }

    /**
     * Static checks only; never instantiated.
     */
    private Arm210Checks() { }
}
