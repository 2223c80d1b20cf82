/*
 * Exercises modular landing gear in a live server world across both gear sizes and both arm types.
 * `run` calls, in order: the cover check, the ski check, the entity-push check, and finally the
 * legacy migration checks. Each check builds its fixtures at its own fixed base position and wipes
 * a box around it before every case and again in a `finally`. The player's position, and in the
 * push check the flying flag, are restored there too. Any failed expectation throws through
 * `require`, which stops the remaining checks.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Runtime checks for modular gear covers, skis and entity pushing. */
final class ModularGearFollowupRuntimeChecks {
    static void run(WorldServer w, EntityPlayerMP p) throws Exception {
        covers(w, p);
        skis(w, p);
        pushes(w, p);
        LegacyGearMigrationRuntimeChecks.run(w, p);
    }

    /**
     * Every failure carries the same prefix, so a thrown message can be traced back to this group
     * of checks.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("modular gear follow-up: " + message);
        }
    }

    /**
     * Runs four cases, small or large crossed with plain or swing arm. Each case first stands the
     * player on the top face of a collision box and fully retracts the gear over 40 ticks; the
     * player must end up moved by more than 0.1. It then spawns a probe at the box's bottom and
     * deploys over 40 ticks; the gear must still reach full deployment while the probe is moved by
     * more than 0.01.
     */
    private static void pushes(WorldServer w, EntityPlayerMP p) {
        BlockPos base = new BlockPos(570, 180, 200);
        Vec3d original = p.func_174791_d();
        boolean flying = p.field_71075_bZ.field_75100_b;
        try {
            for (boolean large : new boolean[] {false, true}) {
                for (boolean swing : new boolean[] {false, true}) {
                    clear(w, base);
                    GearTileEntity gear = build(w, p, base, large, swing, false);
                    java.util.List<AxisAlignedBB> boxes = gear.collisionBoxes();
                    // Large gear uses the fourth box from the end and small gear the last box, so
                    // the player stands on a box that belongs to the moving part.
                    AxisAlignedBB up = boxes.get(boxes.size() - (large ? 4 : 1));
                    // Flying is turned off so the player rests on the box and can be carried; the
                    // original flag is put back in the `finally`.
                    p.field_71075_bZ.field_75100_b = false;
                    p.func_70634_a((up.field_72340_a + up.field_72336_d) / 2.0, up.field_72337_e,
                            (up.field_72339_c + up.field_72334_f) / 2.0);
                    Vec3d before = p.func_174791_d();
                    gear.target(false);
                    for (int i = 0; i < 40; i++) {
                        gear.func_73660_a();
                    }
                    require(gear.progress() == 0.0 && p.func_174791_d().func_72438_d(before) > 0.1,
                            "player carried through complete retraction " + large + " " + swing);

                    // The player is moved back before the deployment half, so only the probe is
                    // near the gear while it extends.
                    p.func_70634_a(original.field_72450_a, original.field_72448_b,
                            original.field_72449_c);
                    EntityArmorStand probe = new EntityArmorStand(w,
                            (up.field_72340_a + up.field_72336_d) / 2.0, up.field_72338_b,
                            (up.field_72339_c + up.field_72334_f) / 2.0);
                    probe.func_189654_d(true);
                    w.func_72838_d(probe);
                    Vec3d before2 = probe.func_174791_d();
                    gear.target(true);
                    for (int i = 0; i < 40; i++) {
                        gear.func_73660_a();
                    }
                    require(gear.fullyDeployed() && probe.func_174791_d().func_72438_d(before2) > 0.01,
                            "entity displaced without stopping deployment");
                    // The probe is removed in each case so it cannot disturb the next case built
                    // at the same base.
                    probe.func_70106_y();
                }
            }
        } finally {
            clear(w, base);
            p.field_71075_bZ.field_75100_b = flying;
            p.func_70634_a(original.field_72450_a, original.field_72448_b, original.field_72449_c);
        }
        System.out.println("[evmevel][reprolab] modular-gear-entities PASS both sizes arms "
                + "player riding retraction and entity pushing deployment");
    }

    /**
     * Removes every non-air block from base-(4,6,4) to base+(12,5,12), a 17x12x17 box that covers
     * gear, covers, skis and the seat layout.
     */
    private static void clear(WorldServer w, BlockPos base) {
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-4, -6, -4),
                base.func_177982_a(12, 5, 12))) {
            if (!w.func_175623_d(p)) {
                w.func_175698_g(p);
            }
        }
    }

    /**
     * Plain gear is delegated to ModularWheelRuntimeChecks and small skis to
     * ModularGearRuntimeChecks. Large skis are placed through the item so the multi-cell mount
     * forms. Then, for each component cell, a landing ski is set below the cell and a block above
     * it, and `rebuild` must succeed, otherwise the gear's error is reported.
     */
    private static GearTileEntity build(WorldServer w, EntityPlayerMP p, BlockPos base,
            boolean large, boolean arm, boolean skis) {
        if (!skis) {
            return ModularWheelRuntimeChecks.build(w, p, base, large, arm, EnumFacing.NORTH, 1);
        }
        if (!large) {
            return ModularGearRuntimeChecks.build(w, base, true, arm, EnumFacing.NORTH, 1, 1, 1);
        }
        GearBlock block = arm ? GearRegistry.LARGE_GEAR_SWING_ARM : GearRegistry.LARGE_GEAR_EXTENDER;
        ItemBlock item = (ItemBlock) Item.func_150898_a(block);
        require(item.placeBlockAt(new ItemStack(block), p, w, base, EnumFacing.DOWN, 0.5F, 0.5F,
                0.5F, block.func_176223_P()), "large ski mount placement");
        for (BlockPos cell : block.componentCells(w, base)) {
            w.func_175656_a(cell.func_177977_b(), GearRegistry.LANDING_SKI.func_176223_P());
            w.func_175656_a(cell.func_177984_a(), Blocks.field_150339_S.func_176223_P());
        }
        GearTileEntity gear = (GearTileEntity) w.func_175625_s(base);
        require(gear.rebuild(), "large ski formation " + gear.error());
        return gear;
    }

    /**
     * Runs eight cases: size, arm type and mirrored cover direction. The cover is a programmable
     * trapdoor set one block below the gear. For large gear it sits two blocks east and faces
     * west; for small gear it sits one block west and faces east.
     */
    private static void covers(WorldServer w, EntityPlayerMP p) {
        BlockPos f = new BlockPos(540, 180, 200);
        try {
            for (boolean large : new boolean[] {false, true}) {
                for (boolean swing : new boolean[] {false, true}) {
                    for (boolean mirrorDirection : new boolean[] {false, true}) {
                        clear(w, f);
                        GearTileEntity gear = build(w, p, f, large, swing, false);
                        BlockPos cover = large ? f.func_177977_b().func_177965_g(2)
                                : f.func_177977_b().func_177976_e();
                        BlockProgrammableTrapdoor cblock = (BlockProgrammableTrapdoor) Block
                                .func_149684_b("evmevel:programmable_trapdoor");
                        w.func_175656_a(cover, cblock.func_176223_P().func_177226_a(
                                (IProperty) BlockProgrammableTrapdoor.field_176284_a,
                                large ? EnumFacing.WEST : EnumFacing.EAST));
                        TileEntityProgrammableTrapdoor ce =
                            (TileEntityProgrammableTrapdoor) w.func_175625_s(cover);
                        // With cover mode on, the deployed gear must already hold the trapdoor's
                        // boolean state true, which the messages treat as open.
                        ce.configure(0, 0, mirrorDirection, 1, 0);
                        ce.setCover(true);
                        require(((Boolean) w.func_180495_p(cover).func_177229_b(
                            (IProperty) BlockProgrammableTrapdoor.field_176283_b)).booleanValue(),
                            "deployed modular wheel opens its cover");

                        gear.target(false);
                        // Retraction is capped at 80 ticks and stops as soon as progress reaches
                        // zero. On every tick that still shows progress, a close request is sent
                        // and the cover must stay open.
                        for (int i = 0; i < 80 && gear.progress() > 0.0D; i++) {
                            gear.func_73660_a();
                            if (gear.progress() > 0.0D) {
                                ce.requestOpen(false);
                                require(((Boolean) w.func_180495_p(cover).func_177229_b(
                                    (IProperty) BlockProgrammableTrapdoor.field_176283_b)).booleanValue(),
                                    "cover cannot close through retracting wheel");
                            }
                        }
                        // Once stowed, the cover must drop back to its unpowered, closed setting
                        // without any further request.
                        require(gear.progress() == 0.0D && !((Boolean) w.func_180495_p(cover).func_177229_b(
                            (IProperty) BlockProgrammableTrapdoor.field_176283_b)).booleanValue(),
                            "cover returns to unpowered setting after stow " + large + " "
                                + swing + " " + mirrorDirection + " " + gear.error());
                        // The open check comes right after `target(true)` with no tick in between,
                        // so the cover must open before the gear moves.
                        gear.target(true);
                        require(((Boolean) w.func_180495_p(cover).func_177229_b(
                            (IProperty) BlockProgrammableTrapdoor.field_176283_b)).booleanValue(),
                            "deployment opens cover before movement");
                    }
                }
            }
        } finally {
            clear(w, f);
        }
        System.out.println("[evmevel][reprolab] modular-gear-covers PASS both sizes arms "
                + "and rotating/sliding covers stay open until stowed");
    }

    /**
     * Runs twelve cases: one, two or three ski mounts crossed with size and arm type. Each case
     * builds a craft from an 8x8 block deck, mounts, seat, engine and controller, and scans it. A
     * single ski must be refused. With two or three skis, the scan must find only skis. The craft
     * must be able to start Taxi on each of three surfaces and be refused with one runner over
     * ordinary ground. Assembled, it must drive on the first surface and halt once the ground
     * changes.
     */
    static void skis(WorldServer w, EntityPlayerMP p) throws Exception {
        BlockPos f = new BlockPos(540, 150, 240);
        com.evmevel.vehicle.EntityGroundVehicle v = null;
        Vec3d original = p.func_174791_d();
        // `advance` is private on the vehicle, so it is reached by reflection to step movement
        // without the entity's normal tick.
        java.lang.reflect.Method advance =
            com.evmevel.vehicle.EntityGroundVehicle.class.getDeclaredMethod("advance", boolean.class);
        advance.setAccessible(true);
        try {
            for (int supports : new int[] {1, 2, 3}) {
                for (boolean large : new boolean[] {false, true}) {
                    for (boolean arm : new boolean[] {false, true}) {
                        clear(w, f);
                        ground(w, f, Blocks.field_150432_aD);
                        for (int x = 0; x < 8; x++) {
                            for (int z = 0; z < 8; z++) {
                                w.func_175656_a(f.func_177982_a(x, 1, z),
                                    Blocks.field_150339_S.func_176223_P());
                            }
                        }
                        // Extra mounts sit four blocks east and then four blocks south of the
                        // first, so two or three supports spread under the deck.
                        BlockPos[] bases = supports == 1
                            ? new BlockPos[] {f}
                            : supports == 2 ? new BlockPos[] {f, f.func_177965_g(4)}
                            : new BlockPos[] {f, f.func_177965_g(4), f.func_177970_e(4)};
                        for (BlockPos b : bases) {
                            build(w, p, b, large, arm, true);
                        }
                        BlockPos seat = f.func_177982_a(2, 2, 2);
                        w.func_175656_a(seat, com.evmevel.blocks.ModBlocks.PILOT_SEAT.func_176223_P());
                        com.evmevel.blocks.ModBlocks.PILOT_SEAT.func_180633_a(w, seat,
                            w.func_180495_p(seat), p,
                            new ItemStack(com.evmevel.blocks.ModBlocks.PILOT_SEAT));
                        w.func_175656_a(f.func_177982_a(3, 2, 2),
                            Block.func_149684_b("evmevel:impulse_engine").func_176223_P());
                        w.func_175656_a(f.func_177982_a(4, 2, 2),
                            Block.func_149684_b("evmevel:vehicle_controller").func_176223_P());
                        com.evmevel.vehicle.VehicleScan s =
                            new com.evmevel.vehicle.VehicleScan(w, seat);
                        // The scan is stepped with a budget of 128 per call until it reports
                        // completion, for at most 200 calls; the empty loop body is intended.
                        for (int i = 0; i < 200 && !s.step(128); i++) {
                        }
                        if (supports == 1) {
                            require(s.result == null && s.error != null && s.error.contains("two skis"),
                                "one Ski is refused " + s.error);
                        } else {
                            require(s.result != null && s.error == null, "ski vehicle scan " + s.error);
                            require(s.result.hasSkisOnly && s.result.gearCount == supports,
                                "all supports identified as skis");
                            for (Block surface : new Block[] {Blocks.field_150432_aD,
                                    Blocks.field_150403_cj, Blocks.field_185778_de}) {
                                ground(w, f, surface);
                                require(com.evmevel.vehicle.VehicleSkiTraction.canStart(w,
                                    s.result, s.origin), "ski Taxi on " + surface.getRegistryName());
                            }
                            // Only the block two below the first mount is replaced, leaving one
                            // runner over ordinary ground while the rest stay on the accepted
                            // surface.
                            w.func_175656_a(f.func_177979_c(2), Blocks.field_150348_b.func_176223_P());
                            require(!com.evmevel.vehicle.VehicleSkiTraction.canStart(w,
                                s.result, s.origin), "one runner on ordinary ground rejects Taxi");
                            ground(w, f, Blocks.field_150432_aD);
                            require(!com.evmevel.vehicle.VehicleFlight.canHover(s.result),
                                "fixture has no lift blocks");
                            // The player is moved 3 blocks off in x and z and 3 up, outside the
                            // 8x8 deck, before the blocks are turned into a vehicle.
                            p.func_70634_a(f.func_177958_n() - 3, f.func_177956_o() + 3,
                                f.func_177952_p() - 3);
                            v = com.evmevel.vehicle.VehicleTransfer.assemble(w, s.result, s.origin, p);
                            require(!v.hover && com.evmevel.vehicle.VehicleSkiTraction.allowed(v),
                                "ski craft enters Taxi on ice without Hover hardware");
                            double before = v.field_70161_v;
                            // The autopilot input (1, 0, false) must move the craft more than one
                            // block along z over 15 steps; x is not checked here.
                            v.autopilotControls((byte) 1, (byte) 0, false);
                            for (int i = 0; i < 15; i++) {
                                advance.invoke(v, true);
                            }
                            require(Math.abs(v.field_70161_v - before) > 1.0, "skis actually drive on ice");
                            ground(w, f, Blocks.field_150348_b);
                            double x = v.field_70165_t, z = v.field_70161_v;
                            // After the ground is changed, a single step must leave x and z
                            // exactly unchanged and drive speed at zero.
                            advance.invoke(v, true);
                            require(v.field_70165_t == x && v.field_70161_v == z && v.driveSpeed == 0.0,
                                "ski Taxi stops before leaving ice");
                            com.evmevel.vehicle.VehicleTransfer.park(w, v, new BlockPos(
                                v.field_70165_t, v.field_70163_u, v.field_70161_v), p);
                            // The parked vehicle is forgotten so the `finally` does not kill it.
                            // With one support, no vehicle is ever assembled and `v` stays null.
                            v = null;
                        }
                    }
                }
            }
        } finally {
            // Only a vehicle left unparked by a failed check is removed, and only when it is not
            // already flagged dead.
            if (v != null && !v.field_70128_L) {
                v.func_70106_y();
            }
            clear(w, f);
            // Remove the ground layer laid by ground().
            for (BlockPos fl : BlockPos.func_177980_a(f.func_177982_a(-12, -2, -12),
                    f.func_177982_a(18, -2, 18))) {
                w.func_175698_g(fl);
            }
            p.func_70634_a(original.field_72450_a, original.field_72448_b, original.field_72449_c);
        }
        System.out.println("[evmevel][reprolab] ski-taxi PASS two/three supports both arm types/sizes three ice types no lift requirement ordinary-ground rejection and real drive stop");
    }

    /**
     * Lays the given block over a 31x31 layer two below the base, from -12 to +18 in x and z, with
     * update flag 2. Calling it again swaps the surface in place for the next check.
     */
    private static void ground(WorldServer w, BlockPos f, Block surface) {
        for (BlockPos fl : BlockPos.func_177980_a(f.func_177982_a(-12, -2, -12),
                f.func_177982_a(18, -2, 18))) {
            w.func_180501_a(fl, surface.func_176223_P(), 2);
        }
    }
}
