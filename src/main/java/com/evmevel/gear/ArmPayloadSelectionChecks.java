/*
 * Checks, for all six facings, that a stone payload attached to a swing-arm tip with a normal
 * block-item click can be picked and mined like an ordinary block, both before and after the arm
 * rotates out and back. run builds each arm on a temporary support, and then placePayload, mine
 * and noGhost each check one step using payloadRay. The player's position, yaw, creative flag and
 * held stack are saved first and restored in finally, even when a check fails. Every require call
 * is counted in checks, and the count is printed on success, while the first failure throws
 * IllegalStateException.
 */
package com.evmevel.gear;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

public final class ArmPayloadSelectionChecks {
    /**
     * Counts every require call whether it passes or not; run resets it to zero.
     */
    private static int checks;

    private static void require(boolean condition, String reason) {
        checks++;
        if (!condition) throw new IllegalStateException("Arm payload selection: " + reason);
    }

    /**
     * Covers the 11×11×11 cube at offsets −5..5 around root; run calls it before each facing and
     * again in finally.
     */
    private static void clear(WorldServer world, BlockPos root) {
        for (BlockPos pos : BlockPos.func_177980_a(root.func_177982_a(-5, -5, -5), root.func_177982_a(5, 5, 5))) {
            world.func_175713_t(pos);
            world.func_175698_g(pos);
        }
    }

    /**
     * Casts a ray across the payload cell sideways rather than along the arm: SOUTH for X-axis
     * mounts and EAST otherwise. For example, a payload at (10,20,30) mounted EAST gives a ray
     * from (10.5,20.5,32.5) to (10.5,20.5,30.02), which stops just past the centre. gearPass
     * chooses between GearInteractions.trace and the world's own ray.
     */
    private static RayTraceResult payloadRay(WorldServer world, BlockPos payload,
                                             EnumFacing outward, boolean gearPass) {
        EnumFacing side = outward.func_176740_k() == EnumFacing.Axis.X
                ? EnumFacing.SOUTH : EnumFacing.EAST;
        Vec3d center = new Vec3d(payload).func_72441_c(0.5, 0.5, 0.5);
        Vec3d toward = new Vec3d(side.func_176730_m());
        Vec3d start = center.func_178787_e(toward.func_186678_a(2.0));
        Vec3d end = center.func_178788_d(toward.func_186678_a(0.48));
        return gearPass ? GearInteractions.trace(world, start, end)
                : world.func_147447_a(start, end, false, false, false);
    }

    /**
     * Checks that a removed payload leaves nothing behind: neither ray finds the empty cell, no
     * collision box meets the cell shrunk by 0.15, and the arm itself can still be hit by a ray
     * cast toward its centre from two blocks along outward.func_176734_d().
     */
    private static void noGhost(WorldServer world, GearTileEntity arm,
                                BlockPos former, EnumFacing outward) {
        require(payloadRay(world, former, outward, false) == null,
                "normal ray sees empty former payload cell " + outward);
        require(payloadRay(world, former, outward, true) == null,
                "custom ray cannot route removed payload to arm " + outward);
        AxisAlignedBB target = new AxisAlignedBB(former).func_186664_h(0.15);
        for (AxisAlignedBB box : world.func_184144_a(null, target))
            require(!box.func_72326_a(target),
                    "removed physical payload leaves no collision " + outward);
        Vec3d armCenter = new Vec3d(arm.func_174877_v()).func_72441_c(0.5, 0.5, 0.5);
        Vec3d outsideArm = new Vec3d(outward.func_176734_d().func_176730_m());
        RayTraceResult armHit = world.func_147447_a(armCenter.func_178787_e(outsideArm.func_186678_a(2.0)),
                armCenter, false, false, false);
        require(armHit != null && armHit.func_178782_a().equals(arm.func_174877_v()),
                "real mechanism body remains normally selectable " + outward);
    }

    private static void placePayload(WorldServer world, EntityPlayerMP player,
                                     GearTileEntity arm, EnumFacing outward) {
        BlockPos root = arm.func_174877_v();
        Vec3d center = new Vec3d(root).func_72441_c(0.5, 0.5, 0.5);
        // Mimics a player aiming at the tip: the ray runs from 3 blocks out along outward to 0.25
        // behind the arm centre, and must hit root on the outward face.
        Vec3d outsideTip = center.func_178787_e(new Vec3d(outward.func_176730_m()).func_186678_a(3.0));
        Vec3d back = center.func_178788_d(new Vec3d(outward.func_176730_m()).func_186678_a(0.25));
        RayTraceResult real = GearInteractions.trace(world, outsideTip, back);
        require(real != null && real.func_178782_a().equals(root)
                && real.field_178784_b == outward,
                "actual construction tip selects native arm face " + outward);
        player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Blocks.field_150348_b, 2));
        // The hit vector is passed relative to root as the click position, as a real click would
        // send it.
        EnumActionResult placed = Item.func_150898_a(Blocks.field_150348_b).func_180614_a(
                player, world, real.func_178782_a(), EnumHand.MAIN_HAND, real.field_178784_b,
                (float) (real.field_72307_f.field_72450_a - root.func_177958_n()),
                (float) (real.field_72307_f.field_72448_b - root.func_177956_o()),
                (float) (real.field_72307_f.field_72449_c - root.func_177952_p()));
        require(placed == EnumActionResult.SUCCESS,
                "normal ItemBlock click attaches payload " + outward);
        require(world.func_180495_p(root.func_177972_a(outward)).func_177230_c() == Blocks.field_150348_b,
                "one physical stone at clicked arm endpoint " + outward);
    }

    /**
     * Mines the payload through the player's harvest call, after checking that the native ray hits
     * the payload cell and that the custom trace does not redirect it to the arm.
     */
    private static void mine(WorldServer world, EntityPlayerMP player,
                             GearTileEntity arm, EnumFacing outward) {
        BlockPos payload = arm.func_174877_v().func_177972_a(outward);
        RayTraceResult ray = payloadRay(world, payload, outward, false);
        require(ray != null && ray.func_178782_a().equals(payload),
                "native ray retains real materialized payload identity " + outward);
        require(payloadRay(world, payload, outward, true) == null,
                "materialized payload is not an arm-root selection proxy "
                        + outward);
        require(player.field_71134_c.func_180237_b(ray.func_178782_a())
                && world.func_175623_d(payload),
                "normal Minecraft harvest removes only payload " + outward);
        // The tile entity at the arm position must still be the same object, not just some arm.
        require(world.func_175625_s(arm.func_174877_v()) == arm,
                "payload mining preserves actual arm " + outward);
        noGhost(world, arm, payload, outward);
    }

    public static void run(WorldServer world, EntityPlayerMP player) {
        checks = 0;
        BlockPos root = new BlockPos(656, 178, 288);
        double x = player.field_70165_t, y = player.field_70163_u, z = player.field_70161_v;
        float yaw = player.field_70177_z;
        boolean creative = player.field_71075_bZ.field_75098_d;
        ItemStack held = player.func_184614_ca();
        // Touches the 3×3 chunk area around root; for example 656 >> 4 = 41 and 288 >> 4 = 18 give
        // chunks 40–42 by 17–19.
        for (int x2 = -1; x2 <= 1; x2++) for (int z2 = -1; z2 <= 1; z2++)
            world.func_72964_e((root.func_177958_n() >> 4) + x2,
                    (root.func_177952_p() >> 4) + z2);
        try {
            player.field_71075_bZ.field_75098_d = true;
            // The offset of 9 puts the player outside the ±5 cleared cube, so the player's body is
            // not among the test blocks.
            player.func_70107_b(root.func_177958_n() + 9, root.func_177956_o() + 8, root.func_177952_p() + 9);
            for (EnumFacing outward : EnumFacing.values()) {
                clear(world, root);
                // The support sits on the side of root opposite outward, so clicking its outward
                // face places the arm exactly at root.
                BlockPos support = root.func_177972_a(outward.func_176734_d());
                world.func_180501_a(support, Blocks.field_150348_b.func_176223_P(), 2);
                player.func_184611_a(EnumHand.MAIN_HAND,
                        new ItemStack(GearRegistry.GEAR_SWING_ARM, 2));
                EnumActionResult placed =
                        Item.func_150898_a(GearRegistry.GEAR_SWING_ARM).func_180614_a(player, world, support,
                                EnumHand.MAIN_HAND, outward, 0.5F, 0.5F, 0.5F);
                require(placed == EnumActionResult.SUCCESS,
                        "actual arm placement on support " + outward);
                GearTileEntity arm = (GearTileEntity) world.func_175625_s(root);
                // The operator is set before rebuild, which must form the arm with a mount
                // direction equal to outward.
                arm.operator(player);
                require(arm.rebuild() && arm.mountDirection() == outward,
                        "mounted rotating arm formed " + outward);
                // Removing the support afterwards leaves only the arm and the payload to be hit by
                // rays or collide.
                world.func_175698_g(support);
                placePayload(world, player, arm, outward);
                arm.collisionBoxes();
                mine(world, player, arm, outward);
                // A payload placed by hand and mined before any rotation must leave no payload
                // record.
                require(arm.payload() == null,
                        "fresh ordinary removal has no retained snapshot");
                placePayload(world, player, arm, outward);

                // Fifty updates are given for each direction of travel: progress 0 must still own
                // the payload, and progress 1 must have it materialized again as a real block.
                arm.target(false);
                for (int i = 0; i < 50; i++) arm.func_73660_a();
                require(arm.progress() == 0.0 && arm.payload() != null,
                        "actual rotated endpoint retains one owned payload " + outward
                                + " error=" + arm.error());
                arm.target(true);
                for (int i = 0; i < 50; i++) arm.func_73660_a();
                require(arm.progress() == 1.0 && arm.payload() != null
                                && arm.payload().materialized(),
                        "return installs payload as real native block " + outward);
                arm.collisionBoxes();
                mine(world, player, arm, outward);
                // One more update follows the harvest before checking that both the payload and
                // the retained copy are gone.
                arm.func_73660_a();
                require(arm.payload() == null && !arm.hasRetainedPayload(),
                        "mined materialized endpoint retires obsolete snapshot/cache "
                                + outward);
                noGhost(world, arm, root.func_177972_a(outward), outward);
                // The empty arm must still reach progress 0, and the cell it left must again pass
                // noGhost.
                arm.target(false);
                for (int i = 0; i < 50; i++) arm.func_73660_a();
                require(arm.progress() == 0.0 && arm.payload() == null,
                        "empty arm can rotate after payload removal " + outward);
                noGhost(world, arm, root.func_177972_a(outward), outward);
            }
        } finally {
            clear(world, root);
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            player.field_71075_bZ.field_75098_d = creative;
            player.func_70107_b(x, y, z);
            player.field_70177_z = yaw;
        }
        System.out.println("[brassworks][reprolab] arm-payload-selection PASS checks=" + checks
                + " six mounts actual ItemBlock tip placement "
                + "native harvest before/after rotation materialized world ownership "
                + "no ghost collision/ray actual arm selectable");
    }

    private ArmPayloadSelectionChecks() {
    }
}
