/*
 * Drives an automated check that world-action authorization receipts survive a disconnect and a
 * new process. A setup call places five authorized controller blocks 8 apart along x from BASE,
 * forms a two-extender arm stack with a block above it, and gives the copy controller two pads. A
 * later verify run, called repeatedly until it returns true, checks each receipt and live actor,
 * proves that copied NBT gains no receipt, then retracts the arm and checks that it acted. Static
 * counters carry progress between calls, and each failed requirement throws.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.tiles.WorldActionAuthorization;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class ArmAuthorizationRestartChecks {
    private static final BlockPos BASE = new BlockPos(2399, 100, 0);
    private static final String[] TYPES = {"gear_extender", "copy_controller", "turntable_controller",
            "vehicle_controller", "pilot_seat"};
    /**
     * Shared by all calls: ticks counts every call, and stage records whether the copied-NBT check
     * has run.
     */
    private static int stage, ticks;

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("authorization-restart: " + why);
    }

    static boolean run(WorldServer world, EntityPlayerMP player, boolean verify) throws Exception {
        // The 400th call fails, so the automation gets at most 399 calls in all.
        require(++ticks < 400, "bounded reconnect automation");
        // Runs on both passes and touches the five positions at x offsets 0, 8, 16, 24 and 32
        // before they are read or written.
        for (int i = 0; i < TYPES.length; i++) {
            world.func_175726_f(BASE.func_177982_a(i * 8, 0, 0));
        }
        if (!verify) {
            for (int i = 0; i < TYPES.length; i++) {
                BlockPos at = BASE.func_177982_a(i * 8, 0, 0);
                world.func_180501_a(at, Block.func_149684_b("evmevel:" + TYPES[i]).func_176223_P(), 2);
                TileEntity tile = world.func_175625_s(at);
                WorldActionAuthorization.authorize(tile, player);
            }
            // BASE received gear_extender, TYPES index 0, in the loop above, which this cast
            // relies on.
            GearTileEntity arm = (GearTileEntity) world.func_175625_s(BASE);
            arm.setMountDirection(EnumFacing.UP);
            world.func_180501_a(BASE.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(BASE.func_177984_a(), GearRegistry.GEAR_EXTENDER.func_176223_P(), 2);
            GearTileEntity second = (GearTileEntity) world.func_175625_s(BASE.func_177984_a());
            second.setMountDirection(EnumFacing.UP);
            second.operator(player);
            // The block set two above BASE after this is the one verify later requires
            // func_175623_d to report true for.
            require(arm.rebuild(), "stack formed");
            world.func_180501_a(BASE.func_177981_b(2), Blocks.field_150348_b.func_176223_P(), 2);
            BlockPos copier = BASE.func_177965_g(8);
            CopyControllerTile copy = (CopyControllerTile) world.func_175625_s(copier);
            copy.actor = player.func_110124_au();
            // Places a turntable_surface facing UP on the two sides that func_176746_e and
            // func_176735_f derive from the copier's front.
            for (EnumFacing side : new EnumFacing[] {copy.front().func_176746_e(), copy.front().func_176735_f()}) {
                world.func_180501_a(copier.func_177972_a(side),
                        Block.func_149684_b("evmevel:turntable_surface").func_176223_P()
                                .func_177226_a(BlockTurntableSurface.FACING, EnumFacing.UP), 2);
            }
            copy.refreshPads(player);
            copy.func_70296_d();
            player.field_71135_a.func_147364_a(BASE.func_177958_n() + 4, 102.0D, 3.0D, 90.0F, 0.0F);
            System.out.println("[evmevel] arm-durable-recovery PASS authorization-save five types and copy pads ready for normal disconnect");
            return true;
        }
        for (int i = 0; i < TYPES.length; i++) {
            TileEntity tile = world.func_175625_s(BASE.func_177982_a(i * 8, 0, 0));
            // A tile that is still awaiting load is retried on the next call rather than failed.
            if (WorldActionAuthorization.awaitingLoad(tile)) return false;
            // The stored actor id must equal the player's id, and the live actor must be this very
            // player object.
            require(tile != null && player.func_110124_au().equals(WorldActionAuthorization.actorId(tile)),
                    "receipt survives disconnect and new process: " + TYPES[i]);
            require(WorldActionAuthorization.actor(tile) == player, "online actor rebinds: " + TYPES[i]);
        }
        CopyControllerTile copy = (CopyControllerTile) world.func_175625_s(BASE.func_177965_g(8));
        // The pads from setup must have restored input and output with no error before the arm
        // checks run.
        if (copy.input == null || copy.output == null || !copy.error.isEmpty()) return false;
        GearTileEntity arm = (GearTileEntity) world.func_175625_s(BASE);
        if (stage == 0) {
            BlockPos elsewhere = BASE.func_177964_d(8);
            // Copies the arm's NBT with its coordinates rewritten to the func_177964_d(8)
            // position; the new tile must carry no actor id, and it is then removed.
            NBTTagCompound cloned = arm.func_189515_b(new NBTTagCompound());
            cloned.func_74768_a("x", elsewhere.func_177958_n());
            cloned.func_74768_a("y", elsewhere.func_177956_o());
            cloned.func_74768_a("z", elsewhere.func_177952_p());
            world.func_180501_a(elsewhere, GearRegistry.GEAR_EXTENDER.func_176223_P(), 2);
            world.func_175690_a(elsewhere, TileEntity.func_190200_a(world, cloned));
            require(WorldActionAuthorization.actorId(
                    world.func_175625_s(elsewhere)) == null, "portable copied NBT cannot acquire receipt");
            world.func_175698_g(elsewhere);
            // Stage 1 is set after target(false), so later calls skip the copy test and only wait
            // for the arm.
            arm.target(false);
            stage = 1;
            return false;
        }
        // Waits until the arm is back at progress 0 and BASE is no longer locked.
        if (arm.progress() != 0.0D || ArmTransactions.locked(world, BASE)) return false;
        // Passing requires a payload and that the block placed two above BASE during setup is gone
        // by func_175623_d, which shows the arm acted.
        require(arm.payload() != null && world.func_175623_d(BASE.func_177981_b(2)),
                "arm acts after reconnect without reconfiguration");
        System.out.println("[evmevel] arm-durable-recovery PASS authorization-verify five controller receipts live arm retract copy pads refreshed copied NBT denied");
        return true;
    }

    private ArmAuthorizationRestartChecks() { }
}
