/*
 * Builds turntable platforms in a live server world and runs them through capture, rotation,
 * persistence, restore and failure cases, stopping at the first broken expectation with an
 * IllegalStateException raised by require. The main pass repeats one scenario for each of the six
 * facings. Each pass places a 3×3 surface with a controller, parks blocks and entities on it,
 * scans them into an EntityTurntable display, checks redstone gating and codecs, and then restores
 * the contents. Later sections cover an invalid surface, a 5×5 lever-driven build, a legacy
 * terrain capture, rotated collision boxes and automatic snapping at quarter turns. Most sections
 * share the one player, whose UUID becomes each controller's actor, and they tidy their areas as
 * they finish.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.turntable.TurntableCollision;
import com.evmevel.turntable.TurntableEvents;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableSnapshot;
import com.evmevel.turntable.TurntableSurfaceLayout;
import com.evmevel.turntable.TurntableTransactions;
import com.evmevel.turntable.TurntableTransfer;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransferRuntimeChecks;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * The checks are static and share no state, so each section depends only on the world blocks it
 * sets up and later clears.
 */
final class TurntableRuntimeChecks {
    /**
     * While registered on the Forge event bus, this handler cancels every multi-block place event.
     * A restore posted during that time must then fail, which lets the rollback path be checked.
     */
    public static final class DenyRestore {
        @SubscribeEvent
        public void place(BlockEvent.MultiPlaceEvent event) {
            event.setCanceled(true);
        }
    }

    /**
     * Throws IllegalStateException from require, or AssertionError when a call that should fail
     * succeeds. Neither is caught here, so a run stops at the first failed expectation.
     */
    static void run(WorldServer world, EntityPlayerMP player) throws Exception {
        VehicleTransferRuntimeChecks.checkpointIsolation(world);
        // The cast requires the registry entry to be a BlockTurntableSurface, because its static
        // locked and removedByPlayer are used below.
        BlockTurntableSurface surface = (BlockTurntableSurface)Block.func_149684_b("evmevel:turntable_surface");
        Block controller = Block.func_149684_b("evmevel:turntable_controller");
        EnumFacing[] facings = EnumFacing.values();
        int length = facings.length;
        for(int i = 0; i < length; i++) {
            EnumFacing normal = facings[i];
            // Each facing gets its own area, 20 blocks apart along x by enum index: DOWN uses 342,
            // UP 362 and EAST 442. Because clear spans ±5 blocks, the areas never overlap.
            BlockPos seed = new BlockPos(342 + normal.func_176745_a() * 20, 205, 175);
            // The lookup is by enum name, so TurntableGeometry.Face must declare constants named
            // exactly like EnumFacing's.
            TurntableGeometry.Face basis = TurntableGeometry.Face.valueOf(normal.name());
            EnumFacing front = EnumFacing.func_176737_a(basis.ux, basis.uy, basis.uz);
            // The controller sits one block from the seed, against the facing built from the basis
            // u vector, so it lies beside the square and not on it.
            BlockPos ownerPos = seed.func_177972_a(front.func_176734_d());
            clear(world, seed);
            for(int u = 0; u < 3; u++) {
                for(int v = 0; v < 3; v++) {
                    double[] offset = basis.point(u, v, 0);
                    world.func_175656_a(seed.func_177963_a(offset[0], offset[1], offset[2]), surface.func_176223_P().func_177226_a(BlockTurntableSurface.FACING, normal));
                }
            }
            TurntableSurfaceLayout found = TurntableSurfaceLayout.scan(world, seed);
            // The scan must find the whole 3×3 and report the same normal it was built with, for
            // every one of the six orientations.
            require(found.size == 3 && found.normal == normal, "plane detection " + normal);
            BlockPos hole = found.cell(1, 1, 0);
            // Removing the centre cell leaves a ring. The scan has to reject it with
            // IllegalArgumentException. The AssertionError is not caught here, so accepting the
            // ring ends the run. The cell is put back afterwards.
            world.func_175698_g(hole);
            try {
                TurntableSurfaceLayout.scan(world, seed);
                throw new AssertionError("Accepted square hole");
            } catch(IllegalArgumentException expected) {
            }
            world.func_175656_a(hole, surface.func_176223_P().func_177226_a(BlockTurntableSurface.FACING, normal));

            world.func_175656_a(ownerPos, controller.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, front));
            TileEntityTurntableController tile = (TileEntityTurntableController)world.func_175625_s(ownerPos);
            tile.actor = player.func_110124_au();
            tile.height = 2;
            tile.rotationMode = 2;
            // These two blocks sit in the layer at third coordinate 1. They are the only blocks
            // captured, which is why later checks expect two cells.
            BlockPos chestPos = found.cell(1, 1, 1);
            BlockPos stone = found.cell(0, 1, 1);
            world.func_175656_a(chestPos, Blocks.field_150486_ae.func_176223_P());
            ((TileEntityChest)(Object)world.func_175625_s(chestPos)).func_70299_a(0, new ItemStack(Items.field_151045_i, 23));
            world.func_175656_a(stone, Blocks.field_150336_V.func_176223_P());
            EntityItem item = new EntityItem(world, chestPos.func_177958_n() + 0.5, chestPos.func_177956_o() + 0.5, chestPos.func_177952_p() + 0.5, new ItemStack(Items.field_151043_k, 7));
            // The item is spawned with a known UUID and a stack of 7, so the restore later has to
            // bring back that exact entity with that count.
            item.func_174871_r();
            require(world.func_72838_d(item), "source entity");
            UUID itemId = item.func_110124_au();
            // This probe capture is used only for its origin. On vertical-axis faces the stand is
            // placed exactly at origin y, the lower edge of the scanned volume, to prove that
            // boundary is inclusive.
            TurntableSnapshot probe = TurntableSnapshot.capture(world, found, 2, player);
            EntityArmorStand stand = new EntityArmorStand(world, chestPos.func_177958_n() + 0.5, normal.func_176740_k() == EnumFacing.Axis.Y ? probe.origin.func_177956_o() : chestPos.func_177956_o() + 0.5, chestPos.func_177952_p() + 0.5);
            stand.func_96094_a("Turntable boundary fixture");
            stand.func_189654_d(true);
            require(world.func_72838_d(stand), "source entity on lower scan boundary");
            UUID standId = stand.func_110124_au();

            // Only the UP face uses the slow-disk scan variant with the chest. The other five use
            // the plain scan.
            if(normal == EnumFacing.UP) TurntableTransactionsChecks.slowDisk(tile, player, (TileEntityChest)(Object)world.func_175625_s(chestPos));
            else TurntableTransactionsChecks.scan(tile, player);
            EntityTurntable display = tile.display();
            // After the scan, the chest position is air and both source entities are dead. Their
            // data lives only in the display, so nothing is duplicated.
            require(display != null && world.func_175623_d(chestPos) && item.field_70128_L && stand.field_70128_L, "scan transfers source exactly once");
            require(display.snapshot.entities.size() == 2, "entities frozen including exact lower boundary");
            require(!surface.removedByPlayer(world.func_180495_p(hole), world, hole, player, false) && BlockTurntableSurface.locked(world, hole), "captured surface resists creative mining " + normal);
            // The display must not block entity spawning, and the space behind the root cell must
            // be free of entity collision boxes, so the display's broad bounds do not claim it.
            require(!display.field_70156_m && world.func_72855_b(new AxisAlignedBB(found.root.func_177972_a(normal.func_176734_d()))), "empty space behind surface is not reserved by display bounds");
            tile.rotationMode = 1;
            require(!tile.running(), "ON gate unpowered");
            tile.rotationMode = 2;
            require(tile.running(), "OFF gate unpowered");
            // Powering from the block below the owner flips both gates. Power is removed and mode
            // 2 restored before the next steps.
            world.func_175656_a(ownerPos.func_177977_b(), Blocks.field_150451_bX.func_176223_P());
            require(!tile.running(), "OFF gate powered");
            tile.rotationMode = 1;
            require(tile.running(), "ON gate powered");
            world.func_175698_g(ownerPos.func_177977_b());
            tile.rotationMode = 2;

            // Encoding and decoding must keep both block cells and the item entity's UUID.
            TurntableSnapshot copied = TurntableSnapshot.decode(display.snapshot.encode());
            require(copied.blocks.cells.size() == 2 && copied.entities.stream().anyMatch(entry -> entry.id.equals(itemId)), "snapshot codec");
            // The inert display's block data must be refused by the vehicle decoder, so a captured
            // display can never be loaded as a vehicle.
            try { VehicleStructure.read(copied.blocks.write()); throw new AssertionError("Vehicle decoder accepted inert display"); }
            catch(IllegalArgumentException expected) { }
            require(!display.func_70067_L(), "display broad bounds never intercept block selection");
            // One clockwise tick must give an angle between 0 and 1 degree. The counterclockwise
            // tick that follows must bring it back within 0.001 of zero, so steps in both
            // directions are equal.
            display.func_70071_h_();
            require(display.angle() > 0 && display.angle() < 1, "clockwise rotation " + normal);
            tile.clockwise = false;
            display.func_70071_h_();
            require(Math.abs(display.angle()) < 0.001, "counterclockwise rotation");

            // On the UP face, the player and a dropped item stand 0.7 blocks either side of the
            // pivot along x. Rotation about the vertical axis moves such points mainly along z, so
            // one tick must change both z values. Flying is turned off so the player rests on the
            // surface. The finally block restores flying, position and angle even when the check
            // fails.
            if(normal == EnumFacing.UP) {
                boolean flying = player.field_71075_bZ.field_75100_b;
                double px = player.field_70165_t;
                double py = player.field_70163_u;
                double pz = player.field_70161_v;
                EntityItem rider = new EntityItem(world, found.pivot.field_72450_a + 0.7, seed.func_177956_o() + 1, found.pivot.field_72449_c + 0.3, new ItemStack(Items.field_151042_j));
                rider.func_174871_r(); world.func_72838_d(rider);
                try {
                    player.field_71075_bZ.field_75100_b = false;
                    player.func_70634_a(found.pivot.field_72450_a - 0.7, seed.func_177956_o() + 1, found.pivot.field_72449_c - 0.3);
                    double oldZ = player.field_70161_v;
                    double oldItemZ = rider.field_70161_v;
                    display.func_70071_h_();
                    require(Math.abs(player.field_70161_v - oldZ) > 0.0001 && Math.abs(rider.field_70161_v - oldItemZ) > 0.0001, "player and dropped item ride the bare surface after scanning");
                } finally {
                    world.func_72973_f(rider);
                    player.field_71075_bZ.field_75100_b = flying;
                    player.func_70634_a(px, py, pz);
                    display.setAngle(0);
                }
            }

            // A fresh entity read from the display's NBT must carry the same two cells and the
            // same controller key.
            EntityTurntable loaded = new EntityTurntable(world);
            loaded.func_70020_e(display.func_189511_e(new NBTTagCompound()));
            require(loaded.snapshot.blocks.cells.size() == 2 && loaded.controllerKey.equals(tile.key), "entity persistence");

            if(normal == EnumFacing.UP) {
                // With the display at 74 degrees and every multi-place cancelled, restore has to
                // throw IOException. The handler is unregistered in finally so that later restores
                // are not cancelled.
                display.setAngle(74);
                DenyRestore deny = new DenyRestore();
                MinecraftForge.EVENT_BUS.register(deny);
                try {
                    TurntableTransactionsChecks.restore(tile, player);
                    throw new AssertionError("Protection cancellation ignored");
                } catch(IOException expected) {
                } finally { MinecraftForge.EVENT_BUS.unregister(deny); }
                // After rollback, the chest cell is still air, the display is alive and captureId
                // still names it. The transfer journal is no longer pending, and every cell of the
                // return footprint at the current angle is still air.
                require(world.func_175623_d(chestPos) && !display.field_70128_L && tile.captureId.equals(display.func_110124_au()), "cancelled restore rolls back to captured state");
                require(!TurntableTransfer.pending(display), "successful rollback retires journal");
                TurntableSnapshot returned = display.snapshot.rotated(display.angle(), display.view);
                for(VehicleStructure.Cell cell : returned.blocks.cells) require(world.func_175623_d(returned.origin.func_177971_a(cell.pos)), "cancelled restore clears the rotated return footprint");
            }
            // A reversed layout written and read back must face the opposite normal and keep size
            // 3.
            TurntableSurfaceLayout reversed = TurntableSurfaceLayout.read(found.reversed().write());
            require(reversed.normal == normal.func_176734_d() && reversed.size == 3, "opposite capture side persists");

            // A block now occupies the chest's return cell, so restore must refuse with
            // IOException rather than overwrite it. The display and capture are kept.
            world.func_175656_a(chestPos, Blocks.field_150348_b.func_176223_P());
            try {
                TurntableTransactionsChecks.restore(tile, player);
                throw new AssertionError("Restore overwrote an obstacle");
            } catch(IOException expected) {}
            require(!display.field_70128_L && tile.captureId != null, "blocked restore retains snapshot");
            world.func_175698_g(chestPos);
            // The expected footprint is computed before restore, because a successful restore
            // kills the display.
            TurntableSnapshot expectedReturn = display.snapshot.rotated(display.angle(), display.view);
            TurntableTransactionsChecks.restore(tile, player);
            require(display.field_70128_L && tile.captureId == null, "restore consumes display");
            // Each returned cell must hold exactly the block state that the rotated snapshot
            // predicts. On the UP face the angle at this point is still the 74 set above.
            for(VehicleStructure.Cell cell : expectedReturn.blocks.cells) require(world.func_180495_p(expectedReturn.origin.func_177971_a(cell.pos)).equals(cell.state), "restored blocks preserve nearest displayed quarter turn");
            TileEntityChest chest = (TileEntityChest)(Object)world.func_175625_s(chestPos);
            require(chest.func_70301_a(0).func_190916_E() == 23 && chest.func_70301_a(0).func_77973_b() == Items.field_151045_i, "inventory restored");
            int count = 0;
            // Each match is marked dead once counted, so restored fixtures do not remain in the
            // world. A count of exactly 1 rules out both loss and duplication.
            for(Entity entity : world.field_72996_f) if(!entity.field_70128_L && entity.func_110124_au().equals(itemId)) {
                require(((EntityItem)entity).func_92059_d().func_190916_E() == 7, "entity stack restored"); count++; entity.func_70106_y();
            }
            require(count == 1, "entity UUID restored once");
            count = 0;
            for(Entity entity : world.field_72996_f) if(!entity.field_70128_L && entity.func_110124_au().equals(standId)) {
                require(entity.func_70005_c_().equals("Turntable boundary fixture"), "entity NBT restored"); count++; entity.func_70106_y();
            }
            require(count == 1, "boundary entity restored once");

            // On the EAST face only, the chest is emptied before it is removed, so breaking it
            // drops no stacks into the next capture.
            if(normal == EnumFacing.EAST) {
                ((TileEntityChest)(Object)world.func_175625_s(chestPos)).func_174888_l();
                world.func_175698_g(chestPos);
                world.func_175698_g(stone);
                // A lone armor stand at layer 16 on a surface with no blocks, with height 16,
                // checks that capture reaches that far layer and accepts a snapshot with no
                // blocks.
                BlockPos far = found.cell(1, 1, 16);
                world.func_175726_f(far);
                EntityArmorStand only = new EntityArmorStand(world, far.func_177958_n() + 0.5, far.func_177956_o() + 0.5, far.func_177952_p() + 0.5);
                only.func_189654_d(true);
                require(world.func_72838_d(only), "entity-only far edge fixture");
                UUID onlyId = only.func_110124_au();
                tile.height = 16;
                TurntableTransactionsChecks.scan(tile, player);
                require(tile.display().snapshot.blocks.cells.isEmpty() && tile.display().snapshot.entities.size() == 1, "entity-only sixteen-block capture");
                TurntableTransactionsChecks.restore(tile, player);
                count = 0;
                for(Entity entity : world.field_72996_f) if(!entity.field_70128_L && entity.func_110124_au().equals(onlyId)) { count++; entity.func_70106_y(); }
                require(count == 1, "entity-only far edge restored once");
            }

            // Runs once after removing the root cell and once after removing the centre cell. Each
            // pass checks that the controller disables itself but keeps its layout and display for
            // recovery.
            for(BlockPos removed : new BlockPos[] { found.root, found.cell(1, 1, 0) }) {
                tile.height = 2;
                TurntableTransactionsChecks.scan(tile, player);
                EntityTurntable retained = tile.display();
                world.func_175698_g(removed);
                require(!tile.enabled && tile.layout != null && tile.display() == retained, "damaged platform keeps its recovery snapshot");
                // Forty updates followed by a drain let any deferred handling of the damage run.
                // After that, every remaining cell must stay locked, have no controller and report
                // FORMED false.
                for(int tick = 0; tick < 40; tick++) tile.func_73660_a();
                TurntableTransactions.drainForChecks(world);
                for(BlockPos cell : found.cells) if(!cell.equals(removed)) {
                    TileEntityTurntableSurface remaining = (TileEntityTurntableSurface)world.func_175625_s(cell);
                    require(remaining.locked() && remaining.controller() == null && !((Boolean)surface.func_176221_a(world.func_180495_p(cell), world, cell).func_177229_b(BlockTurntableSurface.FORMED)), "forced root/member removal retains protection and opaque standalone surface models " + normal);
                }
                // The angle is reset to zero before restore so the contents return at their
                // captured orientation. The removed cell is then replaced for the next pass.
                retained.setAngle(0);
                TurntableTransactionsChecks.restore(tile, player);
                require(tile.layout == null && tile.captureId == null, "damaged platform still restores captured contents");
                world.func_175656_a(removed, surface.func_176223_P().func_177226_a(BlockTurntableSurface.FACING, normal));
            }
            TileEntityTurntableSurface stale = (TileEntityTurntableSurface)world.func_175625_s(found.root);
            // Once the controller has released its layout, binding a leftover surface to it must
            // not take effect.
            tile.release();
            stale.bind(tile);
            require(stale.controller() == null, "a retired layout cannot retain a live surface claim");
            stale.release();
            clear(world, seed);
        }

        // A 2×3 surface (x 0 to 1, z 0 to 2) is not a filled square. A new controller starts in
        // mode 1, so powering it makes the next update attempt an automatic scan. That scan must
        // fail and report the shape error.
        BlockPos bad = new BlockPos(520, 205, 170);
        BlockPos badOwner = bad.func_177976_e();
        try {
            for(int x = 0; x < 2; x++) for(int z = 0; z < 3; z++) world.func_175656_a(bad.func_177982_a(x, 0, z), surface.func_176223_P());
            world.func_175656_a(badOwner, controller.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.EAST));
            TileEntityTurntableController invalid = (TileEntityTurntableController)world.func_175625_s(badOwner);
            invalid.actor = player.func_110124_au();
            world.func_175656_a(badOwner.func_177977_b(), Blocks.field_150451_bX.func_176223_P());
            invalid.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(invalid.captureId == null && invalid.lastError.contains("filled square"), "invalid automatic scan reports the actual shape error");
            // Twenty more updates while still powered must leave the error in place. The NBT round
            // trip checks that it is saved for clients as well.
            for(int tick = 0; tick < 20; tick++) invalid.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            TileEntityTurntableController saved = new TileEntityTurntableController();
            saved.func_145839_a(invalid.func_189515_b(new NBTTagCompound()));
            require(saved.lastError.equals(invalid.lastError), "scan error remains visible and synchronized");
            world.func_175698_g(badOwner.func_177977_b());
            invalid.func_73660_a(); TurntableTransactions.drainForChecks(world);
            // Adding the x=2 column completes a 3×3 square with one block on top. Re-powering
            // gives a rising edge, which rescans with no error and captures that one block.
            for(int z = 0; z < 3; z++) world.func_175656_a(bad.func_177982_a(2, 0, z), surface.func_176223_P());
            world.func_175656_a(bad.func_177984_a(), Blocks.field_150336_V.func_176223_P());
            world.func_175656_a(badOwner.func_177977_b(), Blocks.field_150451_bX.func_176223_P());
            invalid.func_73660_a(); TurntableTransactions.drainForChecks(world);
            require(invalid.display() != null && invalid.lastError.isEmpty() && invalid.display().snapshot.blocks.cells.size() == 1, "next rising edge rescans the repaired surface");
            // Power is removed at 37 degrees and the heading is turned to 90. A new block is
            // placed, and the next rising edge must add it while keeping the 90-degree heading.
            invalid.display().setAngle(37);
            world.func_175698_g(badOwner.func_177977_b());
            invalid.func_73660_a(); TurntableTransactions.drainForChecks(world);
            invalid.turnTo(90);
            world.func_175656_a(bad.func_177982_a(1, 1, 1), Blocks.field_150340_R.func_176223_P());
            world.func_175656_a(badOwner.func_177977_b(), Blocks.field_150451_bX.func_176223_P());
            invalid.func_73660_a(); TurntableTransactions.drainForChecks(world);
            require(invalid.display() != null && invalid.display().snapshot.blocks.cells.size() == 2 && Math.abs(invalid.display().angle() - 90) < 0.001, "rising edge captures newly parked blocks without resetting the existing heading");
            TurntableTransactionsChecks.restore(invalid, player);
            require(world.func_180495_p(bad.func_177982_a(1, 1, 1)).func_177230_c() == Blocks.field_150340_R, "rescanned blocks restore at their displayed heading");
            invalid.release();
        } finally {
            world.func_175698_g(badOwner.func_177977_b());
            world.func_175698_g(badOwner);
            for(BlockPos pos : BlockPos.func_177980_a(bad, bad.func_177982_a(2, 2, 2))) world.func_175698_g(pos);
        }

        BlockPos fullSeed = new BlockPos(490, 205, 170);
        BlockPos fullOwner = fullSeed.func_177976_e();
        // Loads the chunks at offsets of -16, 0 and 16 on both axes around the seed, so the 5×5
        // build and its rotation are in loaded chunks.
        for(int x = -16; x <= 16; x += 16) for(int z = -16; z <= 16; z += 16) world.func_175726_f(fullSeed.func_177982_a(x, 0, z));
        for(int x = 0; x < 5; x++) for(int z = 0; z < 5; z++) {
            BlockPos at = fullSeed.func_177982_a(x, 0, z);
            world.func_175656_a(at, surface.func_176223_P());
            world.func_175656_a(at.func_177984_a(), Blocks.field_150336_V.func_176223_P());
        }
        world.func_175656_a(fullOwner, controller.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.EAST));
        TileEntityTurntableController full = (TileEntityTurntableController)world.func_175625_s(fullOwner);
        full.rpm = 3;
        require(full.rotationMode == 1 && !full.running(), "new turntable waits for redstone ON");
        full.rotationMode = 2;
        TurntableTransactionsChecks.scan(full, player);
        EntityTurntable moving = full.display();
        require(moving.snapshot.blocks.cells.size() == 25, "full square build captured above the fixed surface corners");
        for(int tick = 0; tick < 100; tick++) moving.func_70071_h_();
        // At 3 rpm with 20 ticks a second, one turn takes 20 seconds, so 100 ticks (5 seconds)
        // give exactly 90 degrees.
        require(Math.abs(moving.angle() - 90) < 0.001, "full five-by-five captured layer rotates through ninety degrees");
        moving.setAngle(37);
        // Switching to mode 1 with no power stops rotation. Forty ticks with transfers finished
        // must leave the display alive and the angle unchanged.
        full.rotationMode = 1;
        double stopped = moving.angle();
        for(int tick = 0; tick < 40; tick++) {
            moving.func_70071_h_(); TurntableEvents.finishTransfers(world);
        }
        require(!moving.field_70128_L && full.captureId != null && moving.angle() == stopped, "redstone OFF retains paused display and heading");
        // While paused, turnTo sets the heading directly. Restore then converts the build at the
        // selected 90 degrees and keeps the layout for the next activation.
        full.turnTo(37);
        require(Math.abs(moving.angle() - 37) < 0.001, "paused angle selection");
        full.turnTo(90);
        TurntableTransactionsChecks.restore(full, player);
        require(moving.field_70128_L && full.captureId == null, "explicit Restore converts current selected heading");
        require(full.layout != null, "normal surface layout retained for next activation");

        full.func_73660_a(); TurntableTransactions.drainForChecks(world);
        BlockPos power = fullOwner.func_177976_e();
        BlockIndustrialLever lever = (BlockIndustrialLever)Block.func_149684_b("evmevel:small_power_lever");
        world.func_175656_a(power.func_177977_b(), Blocks.field_150348_b.func_176223_P());
        world.func_175656_a(power, lever.func_176223_P().func_177226_a(BlockIndustrialLever.FLOOR, true));
        // Deferred tile loads are flushed before the lever is used, so the lever block is fully
        // set up when it is activated.
        DeferredTileLoad.flush(world);
        lever.func_180639_a(world, power, world.func_180495_p(power), player, EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F);
        full.func_73660_a(); TurntableTransactions.drainForChecks(world);
        moving = full.display();
        require(moving != null && moving.snapshot.blocks.cells.size() == 25, "new redstone activation recaptures the whole prior build");
        // For 200 ticks with the lever on, every controller update and display tick must keep the
        // display alive and running.
        for(int tick = 0; tick < 200; tick++) {
            full.func_73660_a(); TurntableTransactions.drainForChecks(world);
            moving.func_70071_h_(); TurntableEvents.finishTransfers(world);
            require(!moving.field_70128_L && full.running(), "continuous redstone activation never stops after its initial tick");
        }
        moving.func_70071_h_();
        // Turning the lever off must pause the display without ending the capture. Restore then
        // clears it, and the lever and its stone floor are removed.
        lever.func_180639_a(world, power, world.func_180495_p(power), player, EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F);
        moving.func_70071_h_();
        TurntableEvents.finishTransfers(world);
        require(!moving.field_70128_L && full.captureId != null, "lever OFF pauses captured contents");
        TurntableTransactionsChecks.restore(full, player);
        world.func_175698_g(power);
        world.func_175698_g(power.func_177977_b());

        // The reversed layout faces down into four layers of terrain under each of the 25 cells,
        // which gives 100 captured cells. It is bound and captured directly, bypassing the
        // controller scan.
        TurntableSurfaceLayout legacy = TurntableSurfaceLayout.scan(world, fullSeed).reversed();
        for(BlockPos cell : legacy.cells) for(int depth = 1; depth <= 4; depth++) world.func_175656_a(cell.func_177979_c(depth), Blocks.field_192443_dR.func_176223_P());
        full.layout = legacy;
        full.reverse = true;
        for(BlockPos cell : legacy.cells) ((TileEntityTurntableSurface)world.func_175625_s(cell)).bind(full);
        TurntableTransfer.capture(world, full, TurntableSnapshot.capture(world, legacy, 4, player), player);
        require(full.display().snapshot.blocks.cells.size() == 100 && !full.running(), "legacy terrain capture retained and prevented from rotating");
        full.display().func_70071_h_();
        // A reversed capture must not rotate: a tick leaves the angle at 0, and the message tells
        // the user to restore.
        require(full.display().angle() == 0 && full.message.contains("Restore"), "legacy recovery instruction");
        TurntableTransactionsChecks.restore(full, player);
        require(full.layout == null && !full.reverse, "restoring legacy contents releases reversed surface claims");
        // Every terrain block must come back in its exact place, and it is cleared after the
        // check.
        for(BlockPos cell : legacy.cells) for(int depth = 1; depth <= 4; depth++) {
            require(world.func_180495_p(cell.func_177979_c(depth)).func_177230_c() == Blocks.field_192443_dR, "legacy terrain restored exactly");
            world.func_175698_g(cell.func_177979_c(depth));
        }
        world.func_175698_g(fullOwner);
        for(int x = 0; x < 5; x++) for(int z = 0; z < 5; z++) {
            world.func_175698_g(fullSeed.func_177982_a(x, 1, z));
            world.func_175698_g(fullSeed.func_177982_a(x, 0, z));
        }

        require(VehicleStructure.readDisplay(VehicleStructure.display(Collections.emptyList()).write()).cells.isEmpty(), "empty display round trip");
        AxisAlignedBB base = new AxisAlignedBB(0, 0, 0, 1, 0.5, 1);
        Vec3d pivot = new Vec3d(0.5, 0, 0.5);
        // The base is a half-height unit box turned 45 degrees about its centre, so its corners
        // reach about 0.707 from the pivot. The probe at 1.08 lies 0.58 + 0.58 = 1.16 from the
        // pivot in diamond distance, outside the turned shape, so it must not collide. The centre
        // probe must collide.
        require(!TurntableCollision.intersects(base, pivot, TurntableGeometry.Face.UP, 45, new AxisAlignedBB(1.08, 0.1, 1.08, 1.15, 0.4, 1.15)), "exact terrain collision excludes a rotated box's empty corner");
        require(TurntableCollision.intersects(base, pivot, TurntableGeometry.Face.UP, 45, new AxisAlignedBB(0.45, 0.1, 0.45, 0.55, 0.4, 0.55)), "exact terrain collision retains actual obstructions");
        require(TurntableCollision.boxes(base, pivot, TurntableGeometry.Face.UP, 45, new AxisAlignedBB(1.08, 0.1, 1.08, 1.15, 0.4, 1.15)).isEmpty(), "rotated stair lower step has no phantom corner wall");
        List<AxisAlignedBB> narrow = TurntableCollision.boxes(base, pivot, TurntableGeometry.Face.UP, 45, new AxisAlignedBB(-1, -1, -1, 2, 2, 2));
        // A full-area query returns more than 16 axis-aligned strips approximating the diamond,
        // each keeping the source box's y range of 0 to 0.5.
        require(narrow.size() > 16, "rotated stair footprint uses narrow strips");
        for(AxisAlignedBB strip : narrow) require(strip.field_72338_b == 0 && strip.field_72337_e == 0.5, "lower stair step height preserved");
        AxisAlignedBB upper = new AxisAlignedBB(0, 0.5, 0.5, 1, 1, 1);
        for(AxisAlignedBB strip : TurntableCollision.boxes(upper, pivot, TurntableGeometry.Face.UP, 45, new AxisAlignedBB(-1, -1, -1, 2, 2, 2))) require(strip.field_72338_b == 0.5 && strip.field_72337_e == 1, "upper stair step height preserved");
        cardinalStops(world, player);
        TurntableVehicleRuntimeChecks.run(world, player);
        TurntableFollowupRuntimeChecks.run(world, player);
        System.out.println("[evmevel][reprolab] turntable PASS six normals square holes rotation stop persistence inventory/entity round trip blocked restore and vehicle isolation");
    }

    /**
     * Fourteen stops with varied tolerance, redstone mode and heading. Tests 0 to 3 are exact
     * quarter turns with zero tolerance and restore automatically. Test 4 (37 degrees) holds.
     * Tests 6 to 10 lie within 5 degrees of a quarter turn and snap. Test 11 (84.9 with tolerance
     * 5) and test 12 (85 with tolerance 4.9) hold. Tests 5 and 13 are blocked by stone and hold
     * with an error.
     */
    private static void cardinalStops(WorldServer world, EntityPlayerMP player) throws Exception {
        BlockPos seed = new BlockPos(650, 205, 175), owner = seed.func_177976_e();
        Block surface = Block.func_149684_b("evmevel:turntable_surface");
        Block controller = Block.func_149684_b("evmevel:turntable_controller");
        double[] headings = { 0, 90, 180, 270, 37, 90, 85, 185, 265, 5, 355, 84.9, 85, 85 };
        for(int test = 0; test < headings.length; test++) {
            clear(world, seed);
            for(int x = 0; x < 3; x++) for(int z = 0; z < 3; z++) world.func_175656_a(seed.func_177982_a(x, 0, z), surface.func_176223_P());
            world.func_175656_a(owner, controller.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.EAST));
            TileEntityTurntableController tile = (TileEntityTurntableController)world.func_175625_s(owner);
            tile.height = 1;
            tile.autoSnapTolerance = test < 6 ? 0 : test == 12 ? 4.9 : 5;
            // Even tests use mode 1: power is placed so the display runs and removed to stop it.
            // Odd tests use mode 2: it runs unpowered and stops when power is placed.
            tile.rotationMode = test % 2 == 0 ? 1 : 2;
            world.func_175656_a(seed.func_177982_a(0, 1, 1), Blocks.field_150336_V.func_176223_P());
            TurntableTransactionsChecks.scan(tile, player);
            if(tile.rotationMode == 1) world.func_175656_a(owner.func_177977_b(), Blocks.field_150451_bX.func_176223_P());
            tile.func_73660_a(); TurntableTransactions.drainForChecks(world);
            EntityTurntable moving = tile.display();
            double heading = headings[test];
            moving.setAngle(heading);
            // Rounds the heading to the nearest quarter turn. For example 85/90 rounds to 1,
            // giving 90; 355 gives 360; and 5 gives 0. The first cell at that rotation is where
            // the block should land.
            TurntableSnapshot expected = moving.snapshot.rotated((long)Math.round(heading / 90) * 90, moving.view);
            BlockPos returned = expected.origin.func_177971_a(expected.blocks.cells.get(0).pos);
            if(test == 5 || test == 13) world.func_175656_a(returned, Blocks.field_150348_b.func_176223_P());
            if(tile.rotationMode == 1) world.func_175698_g(owner.func_177977_b());
            else world.func_175656_a(owner.func_177977_b(), Blocks.field_150451_bX.func_176223_P());
            tile.func_73660_a(); TurntableTransactions.drainForChecks(world);
            // This condition selects tests 4, 5, 11, 12 and 13, the stops that must keep the
            // capture.
            if(test >= 4 && (test < 6 || test > 10)) {
                require(tile.captureId != null && tile.display() == moving && !moving.field_70128_L, "off-grid or blocked stop retains capture");
                if(test == 5 || test == 13) {
                    require(Math.abs(moving.angle() - heading) < 0.001, "blocked automatic snap retains displayed angle");
                    require(tile.lastError.startsWith("Automatic restore failed:"), "blocked auto-restore reports error");
                    // The obstacle is removed so the manual restore that follows can succeed.
                    world.func_175698_g(returned);
                } else require(Math.abs(moving.angle() - heading) < 0.001, "off-grid stop retains exact heading");
                TurntableTransactionsChecks.restore(tile, player);
            } else {
                require(tile.captureId == null && tile.display() == null && moving.field_70128_L, "quarter-turn stop automatically restores heading " + heading);
                require(world.func_180495_p(returned).func_177230_c() == Blocks.field_150336_V, "automatic restore uses displayed quarter-turn position " + heading);
                // After an automatic snap every surface cell is unlocked, and the returned block
                // can be removed by the player like any other block.
                for(BlockPos at : tile.layout.cells) require(!BlockTurntableSurface.locked(world, at), "automatic stop unlocks surfaces");
                require(Blocks.field_150336_V.removedByPlayer(world.func_180495_p(returned), world, returned, player, false), "returned blocks can be modified normally");
            }
            clear(world, seed);
        }
        System.out.println("[evmevel][reprolab] turntable-cardinal-stop PASS 0/90/180/270 automatic editable blocks both redstone gates fuzzy boundaries 85/185/265/5/355 outside hold blocked-return preservation");
    }

    private static void clear(WorldServer world, BlockPos seed) {
        // Clears the 11×11×11 cube centred on the seed, touching only blocks that are not already
        // air.
        for(BlockPos pos : BlockPos.func_177980_a(seed.func_177982_a(-5, -5, -5), seed.func_177982_a(5, 5, 5))) if(!world.func_175623_d(pos)) world.func_175698_g(pos);
    }

    private static void require(boolean value, String message) {
        if(!value) throw new IllegalStateException("turntable: " + message);
    }

    /**
     * Builds three 3×3 surfaces facing up, north and down 9 blocks apart along x, plus a 16×16
     * upward surface at x 780. Each gets three blocks and a controller in unpowered-running mode
     * at 2 rpm, and is scanned and left captured.
     */
    static void fixture(WorldServer world, EntityPlayerMP player) throws Exception {
        BlockTurntableSurface surface = (BlockTurntableSurface)Block.func_149684_b("evmevel:turntable_surface");
        Block controller = Block.func_149684_b("evmevel:turntable_controller");
        for(int i = 0; i < 4; i++) {
            int size = i == 3 ? 16 : 3;
            EnumFacing normal = (new EnumFacing[] { EnumFacing.UP, EnumFacing.NORTH, EnumFacing.DOWN, EnumFacing.UP })[i];
            TurntableGeometry.Face basis = TurntableGeometry.Face.valueOf(normal.name());
            BlockPos seed = new BlockPos(i == 3 ? 780 : 342 + i * 9, 31, 120);
            for(int u = 0; u < size; u++) for(int v = 0; v < size; v++) {
                double[] offset = basis.point(u, v, 0);
                world.func_175656_a(seed.func_177963_a(offset[0], offset[1], offset[2]), surface.func_176223_P().func_177226_a(BlockTurntableSurface.FACING, normal));
            }
            EnumFacing front = EnumFacing.func_176737_a(basis.ux, basis.uy, basis.uz);
            BlockPos owner = seed.func_177972_a(front.func_176734_d());
            world.func_175656_a(owner, controller.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, front));
            TileEntityTurntableController tile = (TileEntityTurntableController)world.func_175625_s(owner);
            tile.height = 2;
            tile.rotationMode = 2;
            tile.rpm = 2;
            TurntableSurfaceLayout area = TurntableSurfaceLayout.scan(world, seed);
            world.func_175656_a(area.cell(1, 1, 1), Blocks.field_150340_R.func_176223_P());
            world.func_175656_a(area.cell(0, 1, 1), Blocks.field_150336_V.func_176223_P());
            world.func_175656_a(area.cell(1, 1, 2), Blocks.field_180398_cJ.func_176223_P());
            TurntableTransactionsChecks.scan(tile, player);
        }
    }
}
