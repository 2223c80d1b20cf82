/*
 * Runs server-side checks on Safe Park preparation and throws on the first failed condition. run
 * first checks a saved gear fixture's wheel footprint at all four headings. It then builds a
 * coupled train that carries opaque controller capability data and a bent joint, and confirms that
 * the safePlan copy for each heading resets joint angles, keeps the capability data and leaves the
 * live entity untouched. After that it checks parking targets from ramp sources and the refusal of
 * an unknown tile id and of a non-cardinal angle. walkDoorway and parkSavedCraft are separate
 * player scenarios, and parkSavedCraft does nothing unless an environment variable names a saved
 * entity file.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.ModBlocks;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Checks for Safe Park heading alignment and saved-craft parking. */
public final class VehicleSafeParkAlignmentChecks {
    /**
     * Shared by all three entry points and never reset, so the count printed by run also includes
     * conditions checked by earlier calls in the same process.
     */
    private static int checks;

    /**
     * Increments checks before testing, so a failing condition is counted too.
     */
    private static void need(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("Safe Park alignment: " + why);
    }

    public static void run(WorldServer world) throws IOException {
        // Runs before the train below exists; a failure here throws out of run immediately.
        checkSavedWheel(world);
        VehicleStructure source = VehicleCouplerSectionChecks.train(world, new int[]{3, 3},
                false, false, false, true, true);
        // Serializes a fresh controller tile at the source controller's position and adds
        // ForgeCaps with a foreign entry holding a string and arbitrary bytes, so later checks can
        // see whether data the mod does not interpret survives copying unchanged.
        com.evmevel.tiles.TileEntityVehicleController controller =
                new com.evmevel.tiles.TileEntityVehicleController();
        controller.func_174878_a(source.controller().pos);
        NBTTagCompound control = controller.func_189515_b(new NBTTagCompound());
        NBTTagCompound caps = new NBTTagCompound();
        NBTTagCompound opaque = new NBTTagCompound();
        opaque.func_74778_a("private", "retained opaque previous-release capability");
        opaque.func_74773_a("bytes", new byte[]{0, 1, -1, 0x22});
        caps.func_74782_a("foreign:controller", opaque);
        control.func_74782_a("ForgeCaps", caps);
        // Puts that tile data into the controller cell; caps stays as the reference for the
        // per-heading equality check.
        source = VehicleSeatSettings.replaceAt(source, source.controller().pos, control, BlockPos.field_177992_a);
        EntityGroundVehicle entity = new EntityGroundVehicle(world);
        try {
            entity.install(source);
            // These exact values are compared after every preparation to prove that safePlan
            // neither moves nor turns the live entity.
            entity.func_70107_b(1000.0D, 130.0D, 1000.0D);
            entity.field_70177_z = 37.0F;
            // Hand-built version 1 save with one joint between the packed positions (1,0,4) and
            // (1,0,5), bent to yaw 20 and pitch -10; the next check confirms that read accepted
            // it.
            NBTTagCompound pose = new NBTTagCompound();
            NBTTagCompound bent = new NBTTagCompound();
            NBTTagList joints = new NBTTagList();
            pose.func_74768_a("Version", 1);
            NBTTagCompound save = new NBTTagCompound();
            bent.func_74772_a("A", new BlockPos(1, 0, 4).func_177986_g());
            bent.func_74772_a("B", new BlockPos(1, 0, 5).func_177986_g());
            bent.func_74780_a("Yaw", 20.0);
            bent.func_74780_a("Pitch", -10.0);
            joints.func_74742_a(bent);
            pose.func_74782_a("Joints", joints);
            save.func_74782_a("CouplerJointPose", pose);
            entity.articulation.read(save);
            need(entity.articulation.jointCount() == 1 && entity.articulation.jointYaw(0) == 20.0
                    && entity.articulation.jointPitch(0) == -10.0, "actual loaded version-one bent joint");
            // Snapshots are taken after the bend is loaded, so the comparisons inside the loop
            // catch any mutation made by safePlan.
            NBTTagCompound preparedBefore = entity.structure.write();
            NBTTagCompound posesBefore = new NBTTagCompound();
            entity.articulation.write(posesBefore);
            // Headings 0 to 3 cover every quarter turn; each prepared structure is installed into
            // a throwaway entity that finally removes even when a check throws.
            for (int heading = 0; heading < 4; heading++) {
                VehicleRotation.Plan prepared = VehicleRotation.safePlan(entity, heading);
                EntityGroundVehicle copy = new EntityGroundVehicle(world);
                try {
                    copy.install(prepared.structure);
                    need(copy.articulation.jointCount() == 1, "copied coupler membership retained");
                    // The copy keeps the joint but at yaw 0 and pitch 0, while the live entity
                    // must still hold 20 and -10.
                    need(copy.articulation.jointYaw(0) == 0.0D && copy.articulation.jointPitch(0) == 0.0D,
                            "prepared body layout has neutral joint angles");
                    need(prepared.structure.controller().tileData().func_74775_l("ForgeCaps").equals(caps),
                            "opaque controller capability unchanged");
                } finally {
                    copy.func_70106_y();
                }
                NBTTagCompound posesAfter = new NBTTagCompound();
                entity.articulation.write(posesAfter);
                need(entity.structure.write().equals(preparedBefore) && posesAfter.equals(posesBefore),
                        "preparing cardinal copy preserves full source and original joint pose");
                need(entity.field_70165_t == 1000.0D && entity.field_70163_u == 130.0D
                        && entity.field_70161_v == 1000.0D && entity.field_70177_z == 37.0F,
                        "preparing copy never teleports or turns live craft");
            }

            // Adds a programmable ramp cell at (1,1,2) whose Sources list names the origin and
            // (4,0,0). The target set must be every carried cell plus only (4,0,0), because the
            // origin anchor is expected to match an existing cell and a set holds it once: with N
            // carried cells the expected size is N + 1.
            com.evmevel.tiles.TileEntityRampController ramp =
                    new com.evmevel.tiles.TileEntityRampController();
            BlockPos rampPos = new BlockPos(1, 1, 2);
            BlockPos missingSource = new BlockPos(4, 0, 0);
            ramp.func_174878_a(rampPos);
            NBTTagCompound stored = ramp.func_189515_b(new NBTTagCompound());
            NBTTagList anchors = new NBTTagList();
            for (BlockPos anchor : new BlockPos[]{BlockPos.field_177992_a, missingSource}) {
                NBTTagCompound row = new NBTTagCompound();
                row.func_74772_a("Pos", anchor.func_177986_g());
                anchors.func_74742_a(row);
            }
            stored.func_74782_a("Sources", anchors);
            // Copies the list so that adding the ramp leaves entity.structure unchanged; the seat,
            // facing and gear count are reused as they are.
            java.util.List<VehicleStructure.Cell> carriedCells =
                    new java.util.ArrayList<VehicleStructure.Cell>(entity.structure.cells);
            carriedCells.add(new VehicleStructure.Cell(rampPos,
                    com.evmevel.blocks.ModBlocks.PROGRAMMABLE_RAMP.func_176223_P(), stored));
            VehicleStructure carriedStructure = new VehicleStructure(carriedCells, entity.structure.seat,
                    entity.structure.facing, entity.structure.gearCount);
            Set<BlockPos> targets = VehicleService.parkingTargets(new VehicleWorld(world, carriedStructure));
            need(targets.size() == carriedStructure.cells.size() + 1 && targets.contains(missingSource),
                    "actual saved Ramp sources add missing native recovery air and deduplicate existing cells");

            // Copies the controller data and gives it an id that the check expects to have no
            // factory; replaceAt yields a separate structure for this test.
            NBTTagCompound haveId = control.func_74737_b();
            haveId.func_74778_a("id", "missing:factory");
            VehicleStructure invalid = VehicleSeatSettings.replaceAt(entity.structure, entity.structure.controller().pos,
                    haveId, BlockPos.field_177992_a);
            NBTTagCompound invalidBefore = invalid.write();
            boolean rejected = false;
            try {
                VehicleRotation.Validation validation = new VehicleRotation.Validation(invalid,
                        new VehicleWorld(world, invalid));
                // step returns true when done, so the loop ends either by completion or by the
                // expected exception.
                while (!validation.step(256, Long.MAX_VALUE)) {
                    // run validation to completion
                }
            } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            // Refusal alone is not enough: the structure's serialized form must also equal the
            // snapshot taken before validation.
            need(rejected && invalid.write().equals(invalidBefore),
                    "missing native factory is refused before publication and original snapshot retained");

            boolean columnRefused = false;
            // The live angle is still 37, not a multiple of 90, so turns must throw, even though
            // safePlan accepted this entity when it was given explicit headings.
            try { VehicleRotation.turns(entity.field_70177_z); }
            catch (IllegalArgumentException expected) { columnRefused = true; }
            need(columnRefused, "ordinary parking still requires cardinal alignment");
        } finally {
            // Removes the live entity even if a check threw.
            entity.func_70106_y();
        }
        System.out.println("[evmevel][reprolab] safe-park-alignment PASS checks=" + checks
                + " version1 bent-joint four-headings opaque-ForgeCaps immutable-source ordinary-heading-guard");
    }
    /**
     * Walks a player through a single door in a diagonally turned craft, once with the door open and once
     * with it closed.
     */
    public static void walkDoorway(WorldServer world, EntityPlayerMP player) {
        final net.minecraft.block.BlockDoor door = net.minecraft.init.Blocks.field_180413_ao;
        for (boolean open : new boolean[]{true, false}) {
            java.util.List<VehicleStructure.Cell> cells = new java.util.ArrayList<>();
            // Builds a two-high wall at z = 0 from x 0 to 8 with a door at x 4, whose lower and
            // upper halves face NORTH and take this pass's open flag.
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 9; x++) if (x != 4)
                    cells.add(new VehicleStructure.Cell(new BlockPos(x, y, 0),
                            net.minecraft.init.Blocks.field_150348_b.func_176223_P(), null));
                cells.add(new VehicleStructure.Cell(new BlockPos(4, y, 0), door.func_176223_P()
                        .func_177226_a(net.minecraft.block.BlockDoor.field_176520_a, net.minecraft.util.EnumFacing.NORTH)
                        .func_177226_a(net.minecraft.block.BlockDoor.field_176523_O,
                                y == 0 ? net.minecraft.block.BlockDoor.EnumDoorHalf.LOWER
                                       : net.minecraft.block.BlockDoor.EnumDoorHalf.UPPER)
                        .func_177226_a(net.minecraft.block.BlockDoor.field_176519_b, open), null));
            }
            // The seat at (0,0,2) completes the structure; 134.265 is not a multiple of 90, so the
            // wall stands diagonally in the world.
            EntityGroundVehicle craft = new EntityGroundVehicle(world);
            BlockPos seat = new BlockPos(0, 0, 2);
            cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
            craft.install(new VehicleStructure(cells, seat, net.minecraft.util.EnumFacing.NORTH, 1));
            craft.field_70177_z = 134.265F;
            craft.func_70107_b(205.0, 145.0, 205.0);
            world.func_175726_f(craft.func_180425_c());
            need(world.func_72838_d(craft), "spawn diagonal doorway");
            try {
                // Picks the local x of the walk from the door's box: an open door with
                // field_72340_a 0.8125 gives 4 + 0.8125 / 2 = 4.40625, one with field_72336_d
                // 0.1875 gives 4 + 1.1875 / 2 = 4.59375, and otherwise the cell centre 4.5 is
                // used.
                net.minecraft.util.math.AxisAlignedBB box = craft.view.func_180495_p(new BlockPos(4, 0, 0))
                        .func_185890_d(craft.view, new BlockPos(4, 0, 0));
                double local = 4.0 + (open && box.field_72340_a > 0.5 ? box.field_72340_a / 2.0
                        : open && box.field_72336_d < 0.5 ? (1.0 + box.field_72336_d) / 2.0 : 0.5);
                // Start and goal lie one block either side of the wall in local z and are turned
                // into world coordinates by the craft's rotation.
                net.minecraft.util.math.Vec3d from = craft.toWorld(new net.minecraft.util.math.Vec3d(local, 0.0, -1.0));
                net.minecraft.util.math.Vec3d to = craft.toWorld(new net.minecraft.util.math.Vec3d(local, 0.0, 2.0));
                player.func_70107_b(from.field_72450_a, from.field_72448_b, from.field_72449_c);
                // Sixty equal horizontal steps, each one sixtieth of the displacement, with no
                // vertical motion.
                for (int tick = 0; tick < 60; tick++)
                    player.func_70091_d(net.minecraft.entity.MoverType.SELF, (to.field_72450_a - from.field_72450_a) / 60.0,
                            0.0, (to.field_72449_c - from.field_72449_c) / 60.0);
                // With the door open the player must end within the 0.001 threshold of the goal;
                // with it closed the local z must stay below 1, the far face of the wall row.
                need(open ? player.func_70092_e(to.field_72450_a, to.field_72448_b, to.field_72449_c) < 0.001
                        : craft.toLocal(player.func_174791_d()).field_72449_c < 1.0,
                        "walking through diagonal single door open=" + open + " local=" + craft.toLocal(player.func_174791_d()));
            } finally {
                craft.func_70106_y();
            }
        }
    }

    public static void parkSavedCraft(WorldServer world, EntityPlayerMP player) throws Exception {
        String savedPath = System.getenv("VANDOR_LABS_SAFE_PARK_ENTITY");
        if (savedPath == null) return;
        // Loads the compressed NBT file into a fresh entity, then moves it to (400,175,400) and
        // sets hoverTarget to that height.
        EntityGroundVehicle entity = new EntityGroundVehicle(world);
        try (java.io.InputStream in = new java.io.FileInputStream(savedPath)) {
            entity.func_70020_e(net.minecraft.nbt.CompressedStreamTools.func_74796_a(in));
        }
        entity.func_70107_b(400.0D, 175.0D, 400.0D);
        entity.hoverTarget = entity.field_70163_u;
        // Rounds the loaded angle to the nearest quarter turn, wrapped into 0..3: 37 gives 0, 280
        // gives 3, and -90 gives floorMod(-1, 4) = 3. The plan serves only to check the placed
        // blocks at the end.
        VehicleRotation.Plan plan = VehicleRotation.safePlan(entity,
                Math.floorMod(Math.round(entity.field_70177_z / 90.0F), 4));
        // Index pairs 22 to 33 span blocks 352 to 543 with 16-block chunks, which contains the
        // placement at 400.
        for (int cx = 22; cx <= 33; cx++)
            for (int cz = 22; cz <= 33; cz++) world.func_72964_e(cx, cz);
        need(world.func_72838_d(entity), "spawn saved craft");
        // Gives the player a configurizer in the main hand and puts them at the controller cell's
        // centre in world space before the park request.
        player.func_71033_a(net.minecraft.world.GameType.CREATIVE);
        player.field_71071_by.field_70461_c = 0;
        player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, new net.minecraft.item.ItemStack(com.evmevel.items.ModItems.CONFIGURIZER));
        BlockPos controller = entity.structure.controller().pos;
        net.minecraft.util.math.Vec3d standpoint = entity.toWorld(new net.minecraft.util.math.Vec3d(controller)
                .func_72441_c(0.5, 0.5, 0.5));
        player.func_70634_a(standpoint.field_72450_a, standpoint.field_72448_b, standpoint.field_72449_c);
        // Failures arrive through the callback; the first one is rethrown only after drain
        // returns.
        java.util.List<Exception> failures = new java.util.ArrayList<>();
        com.evmevel.vehicle.VehicleSafePark.submit(player, entity, controller, failures::add);
        VehicleTransferRuntimeChecks.drain(world);
        if (!failures.isEmpty()) throw failures.get(0);
        // Parking must remove the entity and leave no pending transfer, and then each planned
        // cell's block must be found at the origin plus its local position.
        need(entity.field_70128_L && !VehicleTransfer.pending(world), "saved craft parked and journal retired");
        for (VehicleStructure.Cell cell : plan.structure.cells)
            need(world.func_180495_p(plan.origin.func_177971_a(cell.pos)).func_177230_c() == cell.state.func_177230_c(),
                    "native block at " + cell.pos);
        System.out.println("[evmevel] saved Safe Park publication PASS cells=" + plan.structure.cells.size()
                + " origin=" + plan.origin);
    }

    /** Checks that a saved Large Gear Extender's wheel footprint rotates with each heading. */
    private static void checkSavedWheel(WorldServer world) throws IOException {
        NBTTagCompound data;
        // Reads the compressed fixture from the classpath as the tile data of a single Large Gear
        // Extender cell at the origin.
        try (java.io.InputStream in = VehicleSafeParkAlignmentChecks.class.getResourceAsStream(
                "/assets/evmevel/fixtures/large-extender-wheel-3.1.nbt")) {
            data = net.minecraft.nbt.CompressedStreamTools.func_74796_a(in);
        }
        net.minecraft.block.Block block = net.minecraft.block.Block.func_149684_b(
                "evmevel:large_gear_extender");
        VehicleStructure initial = VehicleStructure.display(java.util.Collections.singletonList(
                new VehicleStructure.Cell(BlockPos.field_177992_a, block.func_176223_P(), data)));
        VehicleWorld view = new VehicleWorld(world, initial);
        // Each heading is rotated from the same initial structure rather than cumulatively, and
        // the result must also pass validate.
        for (int heading = 0; heading < 4; heading++) {
            VehicleStructure rotated = VehicleRotation.rotate(initial, view, heading);
            VehicleRotation.validate(rotated, new VehicleWorld(world, rotated));
            // Tag type 11 selects int arrays, and the first three ints of each entry form a
            // position.
            NBTTagList feet = rotated.cells.get(0).tileData().func_150295_c("GearFeet", 11);
            Set<BlockPos> got = new HashSet<>();
            for (int i = 0; i < feet.func_74745_c(); i++) {
                int[] value = feet.func_150306_c(i);
                got.add(new BlockPos(value[0], value[1], value[2]));
            }
            // The expected footprint is a 2x2 square three blocks down, extending toward ex and
            // ez: heading 0 gives (+1,+1), 1 gives (-1,+1), 2 gives (-1,-1) and 3 gives (+1,-1).
            int ex = heading == 1 || heading == 2 ? -1 : 1, ez = heading >= 2 ? -1 : 1;
            // Requiring exactly four entries means extra feet fail the count and duplicated feet
            // fail containsAll.
            need(feet.func_74745_c() == 4
                    && got.containsAll(java.util.Arrays.asList(new BlockPos(0, -3, 0),
                    new BlockPos(ex, -3, 0), new BlockPos(0, -3, ez), new BlockPos(ex, -3, ez))),
                    "saved Large Gear Extender retains its rotated wheel footprint at heading " + heading);
        }
    }

    private VehicleSafeParkAlignmentChecks() { }
}
