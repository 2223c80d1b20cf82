/*
 * Runs two server-side checks and an optional diagnostic. First, for five registered controller
 * blocks, it authorizes the tile for the player and drives it through unload, chunk save, world
 * unload, chunk load and reload, requiring that the proof list is saved and the actor id comes
 * back. Then, inside an ArmTransactions.matrix scope, it builds three-section regular and large
 * arms on every axis with every swing direction, and checks that a captured payload stays attached
 * to the swivel through the swing and can be hit by a trace. When a fixture path property is set,
 * it also replays a saved structure and prints obstructions for one motion step.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.GearMotion;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.WorldActionAuthorization;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Runtime checks for arm authorization order and level payload contact. */
public final class ArmFollowupRuntimeChecks {
    private ArmFollowupRuntimeChecks() {
    }

    /**
     * Nothing here catches these exceptions, so the first failed check ends run.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException("arm-followup: " + message);
        }
    }

    public static void run(WorldServer world, EntityPlayerMP player) throws Exception {
        // Fixed position reused by every block and arm placed below.
        BlockPos base = new BlockPos(1008, 170, 288);
        world.func_175726_f(base);
        // Each id must be registered under the evmevel namespace, or the check fails.
        for (String id : new String[] {"gear_extender", "copy_controller",
                "turntable_controller", "vehicle_controller", "pilot_seat"}) {
            // An id not registered under the evmevel namespace fails the check.
            Block block = Block.func_149684_b("evmevel:" + id);
            require(block != null, "registered " + id);
            world.func_180501_a(base, block.func_176223_P(), 2);
            TileEntity tile = world.func_175625_s(base);
            require(tile != null, "tile " + id);
            // The proof is granted and the tile unloaded before the chunk save runs, which is the
            // order under test.
            WorldActionAuthorization.authorize(tile, player);
            tile.onChunkUnload();
            // The proof retained at unload must still be written by the
            // following chunk save.
            net.minecraft.nbt.NBTTagCompound saved = new net.minecraft.nbt.NBTTagCompound();
            WorldActionAuthorization.saving(new net.minecraftforge.event.world.ChunkDataEvent.Save(
                    world.func_175726_f(base), saved));
            // The save must write a non-empty list of compounds (tag type 10) under
            // VandorActionProofs.
            require(saved.func_150295_c("VandorActionProofs", 10).func_74745_c() > 0,
                    "unload must retain proof for subsequent chunk save: " + id);
            // World unload, then a chunk load given the saved compound, then a flush of deferred
            // tile loads, stand for a reconnect; the actor id must then equal the player's id.
            WorldActionAuthorization.unload(new net.minecraftforge.event.world.WorldEvent.Unload(world));
            WorldActionAuthorization.loaded(new net.minecraftforge.event.world.ChunkDataEvent.Load(
                    world.func_175726_f(base), saved));
            DeferredTileLoad.flush(world);
            require(player.func_110124_au().equals(WorldActionAuthorization.actorId(tile)),
                    "saved proof rebinds after reconnect: " + id);
            // A second unload must deactivate the proof, and onLoad plus a flush must restore it
            // without another chunk load.
            tile.onChunkUnload();
            require(WorldActionAuthorization.actorId(tile) == null,
                    "unloaded proof is inactive: " + id);
            tile.onLoad();
            DeferredTileLoad.flush(world);
            require(player.func_110124_au().equals(WorldActionAuthorization.actorId(tile)),
                    "dormant chunk reuse restores its identity proof: " + id);
            // Clears base so the next id starts fresh.
            world.func_175698_g(base);
        }
        System.out.println("[evmevel] arm-authorization-order PASS five controller types "
                + "unload-before-save restored proofs");
        // Runs only when the evmevel.armSecondFixture property names a file; the empty default
        // skips it.
        String secondFixture = System.getProperty("evmevel.armSecondFixture", "");
        if (!secondFixture.isEmpty()) {
            diagnoseSecond(world, player, secondFixture);
        }

        // The scope is closed when the loops end or throw, before the finally block clears the
        // region.
        try (AutoCloseable scope = ArmTransactions.matrix()) {
            // 2 arm types × 6 axes × 4 directions give 48 configurations, each built in a freshly
            // cleared region.
            for (GearBlock arm : new GearBlock[] {GearRegistry.GEAR_SWING_ARM,
                    GearRegistry.LARGE_GEAR_SWING_ARM}) {
                for (EnumFacing axis : EnumFacing.values()) {
                    for (int direction = 0; direction < 4; direction++) {
                        for (BlockPos clear : BlockPos.func_177980_a(base.func_177982_a(-5, -5, -5),
                                base.func_177982_a(5, 5, 5))) {
                            world.func_175698_g(clear);
                        }
                        // Sections 0, 1 and 2 run along axis from base, so the tile at base is the
                        // controller; each gets axis as mount direction and the player as
                        // operator.
                        for (int section = 0; section < 3; section++) {
                            BlockPos pos = base.func_177967_a(axis, section);
                            world.func_180501_a(pos, arm.func_176223_P(), 2);
                            GearTileEntity tile = (GearTileEntity) world.func_175625_s(pos);
                            tile.setMountDirection(axis);
                            tile.operator(player);
                        }
                        GearTileEntity controller = (GearTileEntity) world.func_175625_s(base);
                        require(controller.rebuild(), "three-section arm forms");
                        NBTTagCompound settings = controller.settings();
                        settings.func_74757_a("RotatePayload", false);
                        settings.func_74768_a("Direction", direction);
                        controller.configure(settings);
                        // The block one step past the last section is the payload that
                        // preparePayloadMotion must capture.
                        world.func_180501_a(base.func_177967_a(axis, 3),
                                Blocks.field_150348_b.func_176223_P(), 2);
                        require(controller.preparePayloadMotion(), "capture level payload");
                        // 25 samples at sample/24, from 0.0 to 1.0; for example sample 6 gives
                        // 0.25.
                        for (int sample = 0; sample <= 24; sample++) {
                            double progress = sample / 24.0D;
                            // Compares the foot vertex (0.5, -2, 0.5) moved by the arm pose with
                            // the same vertex, taken relative to the payload offset, moved by the
                            // payload transform; a squared distance below 1e-12 means a gap below
                            // 1e-6.
                            GearMotion.Vec pivot = controller.pose(progress)
                                    .transformFootVertex(0.5D, -2.0D, 0.5D);
                            Vec3d payload = ArmOrientation.point(axis, pivot.x, pivot.y, pivot.z);
                            Vec3d local = ArmOrientation.point(axis, 0.5D, -2.0D, 0.5D)
                                    .func_178788_d(new Vec3d(controller.payload().offset));
                            Vec3d swivel = controller.payload().transform(controller, progress,
                                    local.field_72450_a, local.field_72448_b, local.field_72449_c);
                            require(payload.func_72436_e(swivel) < 1.0E-12D,
                                    "level payload stays connected to swivel throughout swing: "
                                            + arm.getRegistryName() + " " + axis + " direction="
                                            + direction + " progress=" + progress
                                            + " gap=" + Math.sqrt(payload.func_72436_e(swivel)));
                        }
                        // At progress 0 the payload cell centre is traced from 3 blocks to the
                        // side: SOUTH for X-axis arms, EAST for the Y and Z axes.
                        controller.captureProgress(0.0D);
                        Vec3d centre = controller.payload()
                                .transform(controller, 0.0D, 0.5D, 0.5D, 0.5D)
                                .func_178787_e(new Vec3d(base));
                        EnumFacing lateral = axis.func_176740_k() == EnumFacing.Axis.X
                                ? EnumFacing.SOUTH : EnumFacing.EAST;
                        RayTraceResult hit = GearInteractions.trace(world,
                                centre.func_178787_e(new Vec3d(lateral.func_176730_m())
                                        .func_186678_a(3.0D)),
                                centre);
                        // A hit with hitInfo set counts as the payload's own mining target.
                        require(hit != null && hit.hitInfo != null,
                                "captured payload has its own mining identity instead of the lower arm");
                    }
                }
            }
        } finally {
            // Clears the region even after a failure.
            for (BlockPos clear : BlockPos.func_177980_a(base.func_177982_a(-5, -5, -5),
                    base.func_177982_a(5, 5, 5))) {
                world.func_175698_g(clear);
            }
        }
        System.out.println("[evmevel] arm-level-contact PASS regular/Large six axes four "
                + "swing directions 25 motion samples");
    }

    /**
     * Replays a saved fixture, then reports which boxes of one arm meet foreign geometry during
     * one motion step.
     */
    private static void diagnoseSecond(WorldServer world, EntityPlayerMP player, String path)
            throws Exception {
        NBTTagCompound data;
        try (java.io.InputStream stream = java.nio.file.Files.newInputStream(
                java.nio.file.Paths.get(path))) {
            // Read as compressed NBT; each entry in Cells gives X, Y, Z, Name, Meta and an
            // optional Tile compound.
            data = CompressedStreamTools.func_74796_a(stream);
        }
        NBTTagList cells = data.func_150295_c("Cells", 10);
        for (int i = 0; i < cells.func_74745_c(); i++) {
            NBTTagCompound cell = cells.func_150305_b(i);
            BlockPos pos = new BlockPos(cell.func_74762_e("X"), cell.func_74762_e("Y"),
                    cell.func_74762_e("Z"));
            Block block = Block.func_149684_b(cell.func_74779_i("Name"));
            world.func_180501_a(pos, block.func_176203_a(cell.func_74762_e("Meta")), 2);
            if (cell.func_150297_b("Tile", 10)) {
                world.func_175690_a(pos, TileEntity.func_190200_a(world, cell.func_74775_l("Tile")));
            }
        }
        // The fixture must hold a GearTileEntity at this fixed position.
        GearTileEntity arm = (GearTileEntity) world.func_175625_s(new BlockPos(-79, 86, 166));
        arm.operator(player);
        double progress = arm.progress();
        // Next progress is one step from the current one via GearMotion.advance with false, 1.0
        // and 24.0.
        double next = GearMotion.advance(progress, false, 1.0D, 24.0D);
        java.util.List<net.minecraft.util.math.AxisAlignedBB> oldBoxes = GearGeometry.boxes(arm, progress);
        java.util.List<net.minecraft.util.math.AxisAlignedBB> nextBoxes = GearGeometry.boxes(arm, next);
        System.out.println("[evmevel] arm-second-state progress=" + progress + " next=" + next
                + " sizes=" + oldBoxes.size() + "/" + nextBoxes.size());
        // Boxes are paired by index; unchanged ones are skipped, and each moved box is swept
        // between the two progresses and checked against foreign boxes.
        for (int i = 0; i < nextBoxes.size(); i++) {
            if (oldBoxes.get(i).equals(nextBoxes.get(i))) {
                continue;
            }
            net.minecraft.util.math.AxisAlignedBB sweep = GearGeometry.swept(arm, i, oldBoxes.get(i),
                    nextBoxes.get(i), progress, next);
            java.util.List<net.minecraft.util.math.AxisAlignedBB> obstacles =
                    GearGeometry.foreign(world, arm, sweep);
            if (!obstacles.isEmpty()) {
                System.out.println("[evmevel] arm-second-obstruction piece=" + i
                        + " sweep=" + sweep + " obstacles=" + obstacles);
            }
        }
    }
}
