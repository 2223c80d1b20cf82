/*
 * Runs a scripted end-to-end test of pilot-seat Taxi Mode on the integrated server: it builds a
 * fixture craft, drives the client with real clicks, key presses and dialog buttons, and checks
 * the server-side results through require. tick runs one numbered phase every 25 calls, and a
 * phase that must wait sets phase back so it runs again. Static fields carry state between phases
 * and into Audit. prepareExit overwrites origin, seat, expected and blocker before each exit, and
 * Audit checks every multi-block placement against expected, counting the uncancelled ones.
 * Server-side checks run as tasks on the server thread, and the client waits on their futures.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.vehicle.FoldedWheelChecks;
import com.evmevel.vehicle.VehicleObstacleChecks;
import com.evmevel.vehicle.VehicleStackChecks;

import java.util.List;

import net.minecraft.util.math.BlockPos;

/** Real automatic Taxi Mode test and authoritative state-preservation audit. */
public final class VehicleTaxiRuntimeChecks {
    /**
     * ticks counts every tick call and phase is the next phase to run. placements counts the
     * uncancelled multi-place events Audit sees. dialogWait and parkingWait limit how many times
     * the waiting phases may retry.
     */
    private static int ticks, phase, placements, dialogWait, parkingWait;
    /**
     * Begins as the fixture anchor. prepareExit replaces it with each rotation plan's origin, so
     * later clicks and Audit.placed use the position of the parked craft.
     */
    private static BlockPos origin = new BlockPos(240, 101, 80);
    /**
     * Two blocks above origin at startup. prepareExit recomputes it from the rotated structure's
     * seat, so blockClick aims at the seat where parking will place it.
     */
    private static BlockPos seat = origin.func_177981_b(2);
    /**
     * mounted sets this on each boarding. craft and Audit.restored use it to find the vehicle
     * entity in the server world.
     */
    private static java.util.UUID craftId;
    /**
     * expected is the rotated structure the next parking must write. unrotated is the craft's
     * structure before that rotation, which a blocked or rolled-back exit must keep unchanged.
     */
    private static com.evmevel.vehicle.VehicleStructure expected, unrotated;
    /**
     * Registered on the Forge event bus at the end of setup and unregistered in phase 29.
     */
    private static final Audit audit = new Audit();
    /**
     * cancelOnce makes Audit cancel exactly the next placement. rollbackSeen lets Audit.restored
     * act only after that cancellation. done makes tick return true at once after phase 29.
     */
    private static boolean cancelOnce, rollbackSeen, done;
    /**
     * blocker is the world position of the first rotated cell, and is filled to block parking.
     * unrelatedSeat holds a real pilot seat placed in phase 20 at the craft's structure-local seat
     * coordinates.
     */
    private static net.minecraft.util.math.BlockPos blocker, unrelatedSeat;
    /**
     * Token of the assembly preview opened in phase 10. Phase 21 checks that the newer preview has
     * a different token, and phase 25 resends this token and expects the server to refuse it.
     */
    private static java.util.UUID stalePreview;
    /**
     * Sub-step counter for phase 21, which runs itself again while this is below 3.
     */
    private static int modeUiStage;
    /**
     * Flags for phases 24 and 28. Each one lets its phase split its work across several passes of
     * the same phase number.
     */
    private static boolean invalidChannelDraft, parkingPanelRequested, taxiToggleApplied;
    /**
     * Registered in setup with a constant local signal. It supplies the already-high channels that
     * phase 7 edits against.
     */
    private static final PoweredChannels powered = new PoweredChannels();
    /**
     * Minimal redstone channel member with no block behind it. It reports channels 5317 and 5319
     * with a local signal always present, and ignores any attempt to change its channel or signal.
     */
    private static final class PoweredChannels extends net.minecraft.tileentity.TileEntity
            implements com.evmevel.redstone.RedstoneChannelMember {
        /**
         * Active only while a world is attached and the tile has not been invalidated. setup
         * attaches the test world, so the member stays active until phase 29 unregisters it.
         */
        public boolean isChannelMemberActive() {
            return func_145831_w() != null && !func_145837_r();
        }

        public net.minecraft.tileentity.TileEntity channelTile() {
            return this;
        }

        /**
         * The single-channel view reports 5317, the first entry of the list that
         * getRedstoneChannels returns.
         */
        public int getRedstoneChannel() {
            return 5317;
        }

        public com.evmevel.redstone.ChannelList getRedstoneChannels() {
            return com.evmevel.redstone.ChannelList.of(5317, 5319);
        }

        /**
         * Channel assignments are discarded, so the member keeps the same channels whatever the
         * registry tries to set.
         */
        public void setRedstoneChannel(int i) {
        }

        /**
         * Always reports a local signal, so both listed channels read as powered while the member
         * is registered.
         */
        public boolean hasLocalRedstoneSignal() {
            return true;
        }

        /**
         * Incoming signal updates are ignored because this member only drives its channels.
         */
        public void setChannelSignal(boolean powered) {
        }
    }

    /**
     * Every check in the run goes through here. The exception stops whichever thread ran the
     * check, and a failure inside a server task reaches the client as the cause of the
     * ExecutionException thrown by the future's get.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("vehicle taxi: " + message);
    }

    /**
     * Uses the first player in the integrated server's list. This assumes the single local player
     * is already connected.
     */
    private static net.minecraft.entity.player.EntityPlayerMP player(net.minecraft.client.Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Server world for dimension 0, where the whole fixture is built.
     */
    private static net.minecraft.world.WorldServer world(net.minecraft.client.Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    /**
     * Looks up craftId in the server world and casts the result. Phases treat null, or a dead
     * entity, as a craft that has already parked.
     */
    private static com.evmevel.vehicle.EntityGroundVehicle craft(net.minecraft.client.Minecraft mc) {
        return (com.evmevel.vehicle.EntityGroundVehicle) world(mc).func_175733_a(craftId);
    }

    /**
     * Forge event listener. Its handlers do nothing until prepareExit first sets expected, and
     * nothing after it is unregistered.
     */
    public static final class Audit {
        @net.minecraftforge.fml.common.eventhandler.SubscribeEvent
        public void placed(net.minecraftforge.event.world.BlockEvent.MultiPlaceEvent event) {
            // Placements made before the first prepareExit are not audited because expected is
            // still null.
            if (expected == null) return;
            // Checked on every placement, including the one that is about to be cancelled. So even
            // a placement that is later rolled back must have written the full rotated snapshot at
            // origin.
            require(expected.matches(event.getWorld(), origin), "all restored block states and complete tile NBT match the parking snapshot");
            // cancelOnce is cleared here, so only one placement is ever cancelled. Cancelled
            // placements are not counted, and phases 13, 16, 19 and 29 expect placements to reach
            // 1, 2, 3 and 4.
            if (cancelOnce) {
                cancelOnce = false;
                event.setCanceled(true);
                rollbackSeen = true;
            } else placements++;
        }

        @net.minecraftforge.fml.common.eventhandler.SubscribeEvent
        public void restored(net.minecraftforge.event.entity.EntityJoinWorldEvent event) {
            // Reacts only on the server side, only after a cancelled placement, and only when the
            // tracked vehicle rejoins the world.
            if (event.getWorld().field_72995_K || !rollbackSeen || !(event.getEntity()
                    instanceof com.evmevel.vehicle.EntityGroundVehicle)
                    || !event.getEntity().func_110124_au().equals(craftId)) return;
            com.evmevel.vehicle.EntityGroundVehicle restored =
                    (com.evmevel.vehicle.EntityGroundVehicle) event.getEntity();
            // The rejoining entity must still be waiting to return and must hold the structure
            // from before the rotation, compared by serialized form.
            require(restored.taxiReturnPending && restored.structure.write()
                    .equals(unrotated.write()), "rollback retains complete original snapshot and pending return");
            // Obstruct the destination again after the rollback.
            event.getWorld().func_180501_a(blocker, net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
        }
    }

    /**
     * Looks up a block by registry id and stops the run, with the id in the message, when no such
     * block is installed.
     */
    private static net.minecraft.block.Block required(String id) {
        net.minecraft.block.Block block = net.minecraft.block.Block.func_149684_b(id);
        require(block != null, "fixture installed: " + id);
        return block;
    }

    /**
     * Builds the whole fixture on the server thread. It first runs the delegated suites and resets
     * the player, then lays the floor, builds the gears and the hull ring, and runs two scans that
     * must be rejected before the scan that must succeed. The channel member, the audit and the
     * player's final position are set last.
     */
    private static void setup(net.minecraft.client.Minecraft mc) throws Exception {
        net.minecraft.world.WorldServer w = world(mc);
        // The delegated suites run before any part of the taxi fixture exists in the world.
        VehicleObstacleChecks.run();
        TaxiSettingsRuntimeChecks.run(w);
        net.minecraft.entity.player.EntityPlayerMP p = player(mc);
        // Resets the player: it dismounts, stops sneaking, empties the main hand, turns on flight
        // and sends the new abilities to the client.
        p.func_184210_p();
        p.func_70095_a(false);
        p.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, net.minecraft.item.ItemStack.field_190927_a);
        p.field_71075_bZ.field_75101_c = true;
        p.field_71075_bZ.field_75100_b = true;
        p.func_71016_p();
        // The folded-wheel suite runs only when its environment variable is set, and the
        // variable's value is passed as the fixture argument.
        String foldedFixture = System.getenv("VANDOR_LABS_FOLDED_WHEEL_FIXTURE");
        if (foldedFixture != null)
            FoldedWheelChecks.run(w, p, foldedFixture);
        // Lays a flat floor one block below origin, from 12 blocks before origin to 20 blocks past
        // it on both horizontal axes, so the gears stand on solid ground.
        for (BlockPos pos : BlockPos.func_177980_a(origin.func_177982_a(-12, -1, -12), origin.func_177982_a(20, -1, 20)))
            w.func_180501_a(pos, net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
        net.minecraft.block.Block g = null;
        // Takes the first registered telescopic gear that is not the non-wheeled subtype. Registry
        // order decides which gear is used.
        for (net.minecraft.block.Block b : net.minecraft.block.Block.field_149771_c)
            if (b instanceof com.evmevel.blocks.BlockTelescopicLandingGear
                    && !(b instanceof com.evmevel.blocks.BlockNonWheeledLandingGear)) {
                g = b;
                break;
            }
        require(g != null, "landing gear fixture");
        // The same gear block is also handed to the gear suite before it is placed here.
        VehicleGearRuntimeChecks.run(w, (com.evmevel.blocks.BlockTelescopicLandingGear) g);
        BlockPos g0 = origin;
        // The first support gear sits at origin itself with an all-zero configuration.
        w.func_180501_a(g0, g.func_176223_P(), 2);
        ((com.evmevel.tiles.TileEntityLandingGear) w.func_175625_s(g0)).configure(0, 0, 0, 0);
        // A hull row one block up, covering offsets 0 to 8 along the first axis, joins the origin
        // gear to the ring built next.
        for (int z = 0; z <= 8; z++)
            w.func_180501_a(origin.func_177982_a(z, 1, 0), net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
        // Together with the row, these cells close a ring over offsets 8 to 10. Discovery can then
        // reach the far gears by two separate paths.
        for (BlockPos pos : new BlockPos[]{new BlockPos(8, 2, 0), new BlockPos(8, 3, 0),
                new BlockPos(9, 3, 0), new BlockPos(10, 1, 0),
                new BlockPos(10, 2, 0), new BlockPos(10, 3, 0)})
            w.func_180501_a(origin.func_177971_a(pos), net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
        // Two stacked gears, which must not count as a valid support set.
        for (int y = 1; y <= 2; y++) {
            // The stacked gears fill the ring's middle column at (9,1,0) and (9,2,0). Neither is
            // at the lowest plane, so with the origin gear there is only one real support, and the
            // first scan must reject it.
            BlockPos stacked = origin.func_177982_a(9, y, 0);
            w.func_180501_a(stacked, g.func_176223_P(), 2);
            ((com.evmevel.tiles.TileEntityLandingGear) w.func_175625_s(stacked)).configure(0, 0, 0, 0);
        }
        // The seat is placed and then given the placement callback with the player and a seat item
        // stack, as a normal placement would. The check that follows therefore sees the default
        // that a newly placed seat gets.
        net.minecraft.block.state.IBlockState s = ModBlocks.PILOT_SEAT.func_176223_P();
        w.func_180501_a(seat, s, 2);
        ModBlocks.PILOT_SEAT.func_180633_a(w, seat, s, p,
                new net.minecraft.item.ItemStack(ModBlocks.PILOT_SEAT));
        require(((com.evmevel.tiles.TileEntityPilotSeat) w.func_175625_s(seat)).isTaxiMode(), "new seats default to Taxi Mode");
        // A hull block next to the seat, and a vehicle controller at offset (1,1,1). Phases 5 and
        // 7 open and read the controller by that fixed offset.
        w.func_180501_a(origin.func_177982_a(1, 2, 0), net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
        w.func_180501_a(origin.func_177982_a(1, 1, 1),
                net.minecraft.block.Block.func_149684_b("evmevel:vehicle_controller").func_176223_P(), 2);
        // A seat loaded from an empty compound must also start in Taxi Mode, so an absent NBT key
        // has to default to on.
        com.evmevel.tiles.TileEntityPilotSeat legacySeat = new com.evmevel.tiles.TileEntityPilotSeat();
        legacySeat.func_145839_a(new net.minecraft.nbt.NBTTagCompound());
        require(legacySeat.isTaxiMode(), "legacy seats default to Taxi Mode");
        // An east-facing furnace with a custom name, items in all three slots and nonzero field
        // values. It gives a full tile snapshot, and prepareExit checks that its facing turns with
        // the craft.
        BlockPos fPos = origin.func_177982_a(2, 2, 0);
        w.func_180501_a(fPos, net.minecraft.init.Blocks.field_150460_al.func_176223_P()
                .func_177226_a(net.minecraft.block.BlockFurnace.field_176447_a, net.minecraft.util.EnumFacing.EAST), 2);
        net.minecraft.tileentity.TileEntityFurnace furnace =
                (net.minecraft.tileentity.TileEntityFurnace) w.func_175625_s(fPos);
        furnace.func_145951_a("Taxi furnace");
        furnace.func_70299_a(0, new net.minecraft.item.ItemStack(net.minecraft.init.Blocks.field_150366_p, 13));
        furnace.func_70299_a(1, new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151044_h, 7));
        furnace.func_70299_a(2, new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151042_j, 5));
        furnace.func_174885_b(0, 137); furnace.func_174885_b(2, 73); furnace.func_174885_b(3, 200);
        furnace.func_70296_d();
        // A west-facing chest with a stack in slot 7, giving a second rotatable block that has an
        // inventory.
        BlockPos cPos = origin.func_177982_a(3, 2, 0);
        w.func_180501_a(cPos, net.minecraft.init.Blocks.field_150486_ae.func_176223_P()
                .func_177226_a(net.minecraft.block.BlockChest.field_176459_a, net.minecraft.util.EnumFacing.WEST), 2);
        ((net.minecraft.tileentity.TileEntityChest) w.func_175625_s(cPos)).func_70299_a(
                7, new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151045_i, 11));

        // Opt-in checks against other mods' blocks.
        if (Boolean.getBoolean("evmevel.foreignVehicleChecks")) {
            // Capacitor fixture. Its tile NBT is written, given an energy value of 12345 and a
            // value of side % 3 for each side (0,1,2,0,1,2 for sides 0 to 5), then read back.
            // prepareExit later checks that these values move with the rotation.
            net.minecraft.block.Block ieBattery = required("immersiveengineering:metal_device0");
            BlockPos iePos = origin.func_177982_a(4, 2, 0);
            w.func_180501_a(iePos, ieBattery.func_176203_a(0), 2);
            net.minecraft.tileentity.TileEntity ieBaseTile = w.func_175625_s(iePos);
            require(ieBaseTile != null && ieBaseTile.getClass().getSimpleName()
                    .equals("TileEntityCapacitorLV"), "IE capacitor fixture");
            net.minecraft.nbt.NBTTagCompound ieBaseData = ieBaseTile.func_189515_b(
                    new net.minecraft.nbt.NBTTagCompound());
            // Editing the written compound and reading it back sets the state through the tile's
            // own NBT loading, without calling any of its other methods.
            ieBaseData.func_74768_a("ifluxEnergy", 12345);
            for (int side = 0; side < 6; side++)
                ieBaseData.func_74768_a("sideConfig_" + side, side % 3);
            ieBaseTile.func_145839_a(ieBaseData);
            ieBaseTile.func_70296_d();

            // Energy-cube fixture. Its energy is set to 23456 by reflection, and its facing is
            // written as east's index before the NBT is read back. prepareExit checks both values
            // on every trip.
            net.minecraft.block.Block mekCube = required("mekanism:energycube");
            BlockPos energyPos = origin.func_177982_a(6, 2, 0);
            w.func_180501_a(energyPos, mekCube.func_176223_P(), 2);
            net.minecraft.tileentity.TileEntity energyTile = w.func_175625_s(energyPos);
            require(energyTile != null && energyTile.getClass().getSimpleName()
                    .equals("TileEntityEnergyCube"), "Mekanism energy cube fixture");
            // setEnergy is looked up by name at runtime, so this class has no compile-time link to
            // the other mod's tile type.
            energyTile.getClass().getMethod("setEnergy", double.class).invoke(energyTile, 23456D);
            net.minecraft.nbt.NBTTagCompound mekData = energyTile.func_189515_b(
                    new net.minecraft.nbt.NBTTagCompound());
            mekData.func_74768_a("facing", net.minecraft.util.EnumFacing.EAST.func_176745_a());
            energyTile.func_145839_a(mekData);
            energyTile.func_70296_d();

            // Finds the door block by registry domain and exact class name. The lower half is
            // placed facing east with the upper half above it, and the lower half must get a tile
            // entity.
            net.minecraft.block.Block malisisDoor = null;
            for (net.minecraft.block.Block b : net.minecraft.block.Block.field_149771_c)
                if (b.getRegistryName().func_110624_b().equals("malisisdoors")
                        && b.getClass().getName().equals("net.malisis.doors.block.Door")) {
                    malisisDoor = b;
                    break;
                }
            require(malisisDoor != null, "Malisis standard door fixture");
            BlockPos doorPos = origin.func_177982_a(7, 2, 0);
            w.func_180501_a(doorPos, malisisDoor.func_176223_P()
                    .func_177226_a(net.minecraft.block.BlockDoor.field_176520_a, net.minecraft.util.EnumFacing.EAST)
                    .func_177226_a(net.minecraft.block.BlockDoor.field_176523_O,
                            net.minecraft.block.BlockDoor.EnumDoorHalf.LOWER), 2);
            w.func_180501_a(doorPos.func_177984_a(), malisisDoor.func_176223_P()
                    .func_177226_a(net.minecraft.block.BlockDoor.field_176523_O,
                            net.minecraft.block.BlockDoor.EnumDoorHalf.UPPER), 2);
            require(w.func_175625_s(doorPos) != null, "Malisis door tile installed");
            System.out.println("[evmevel][reprolab] vehicle-preservation fixtures IE-capacitor"
                    + " Mekanism-energy-cube " + malisisDoor.getRegistryName());
        }

        // The first scan runs against the stacked-gear layout and is expected to reject it.
        com.evmevel.vehicle.VehicleScan rejectedScan = new com.evmevel.vehicle.VehicleScan(w, seat);
        int rejectedSlices = 0;
        // Records the block state and tile NBT of every position in the box from origin to offset
        // (10,4,0). Each position is copied to an immutable key, because the box iterator changes
        // its position as it advances.
        java.util.Map<BlockPos, com.evmevel.vehicle.VehicleStructure.Cell> unchanged = new java.util.HashMap<>();
        for (BlockPos pos : BlockPos.func_177980_a(origin, origin.func_177982_a(10, 4, 0)))
            unchanged.put(pos.func_185334_h(), new com.evmevel.vehicle.VehicleStructure.Cell(pos,
                    w.func_180495_p(pos),
                    w.func_175625_s(pos) == null ? null
                            : w.func_175625_s(pos).func_189515_b(new net.minecraft.nbt.NBTTagCompound())));
        // Advances the scan one slice at a time until step returns true. The counter stops the
        // loop at 512 slices, so a scan that never finishes fails the check below instead of
        // hanging. A scan that finishes on the last allowed step ends with the counter at 511.
        while (!rejectedScan.step(1) && ++rejectedSlices < 512) { }
        // A rejection must leave no result and give an error that mentions both landing gear and
        // supports.
        require(!rejectedScan.hasRequiredSupports() && rejectedScan.result == null
                && rejectedScan.error != null && rejectedScan.error.contains("landing gear")
                && rejectedScan.error.contains("supports") && rejectedSlices < 512,
                "stacked gears do not supply three lowest-plane supports; bounded scan: "
                        + rejectedScan.error);
        // Confirms that the rejected scan left every recorded position with the same state and
        // tile NBT as before.
        for (com.evmevel.vehicle.VehicleStructure.Cell snapshot : unchanged.values()) {
            net.minecraft.tileentity.TileEntity tile = w.func_175625_s(snapshot.pos);
            require(w.func_180495_p(snapshot.pos).equals(snapshot.state)
                    && java.util.Objects.equals(snapshot.tileData(), tile == null ? null
                    : tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound())),
                    "misaligned gear rejection preserves every block and tile");
        }
        // Replace the stacked gears with hull blocks.
        for (int y = 1; y <= 2; y++)
            w.func_180501_a(origin.func_177982_a(9, y, 0), net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
        // Gears are now placed at (9,0,0) and (10,0,0) under the ring, and configure must report
        // success for each one.
        for (int z = 9; z <= 10; z++) {
            BlockPos g1 = origin.func_177982_a(z, 0, 0);
            w.func_180501_a(g1, g.func_176223_P(), 2);
            require(((com.evmevel.tiles.TileEntityLandingGear) w.func_175625_s(g1)).configure(0, 0, 0, 0),
                    "aligned loop gear setup");
        }
        // The gear at (10,0,0) is used on its own to test a half-block extension.
        com.evmevel.tiles.TileEntityLandingGear half =
                (com.evmevel.tiles.TileEntityLandingGear) w.func_175625_s(origin.func_177982_a(10, 0, 0));
        for (int z : new int[]{0, 9, 10}) w.func_175698_g(origin.func_177982_a(z, -1, 0)); // temporarily free bottoms
        // Configuring this gear and extending it with both previous and progress set to 0.5 leaves
        // it halfway. Its foot then sits half a block away from the other two gears.
        require(half.configure(0, 0, 8, 0), "half-block extension setup");
        require(((com.evmevel.blocks.BlockTelescopicLandingGear) g)
                .setExtended(w, half.func_174877_v(), true), "extend half-block gear");
        half.previous = 0.5F;
        half.progress = 0.5F;
        // This scan must reject the layout, which shows that the half-block offset is not rounded
        // into the lowest support plane.
        com.evmevel.vehicle.VehicleScan partialScan =
                new com.evmevel.vehicle.VehicleScan(w, seat);
        int partialSlices = 0;
        while (!partialScan.step(1) && ++partialSlices < 512) { }
        require(!partialScan.hasRequiredSupports() && partialScan.result == null
                && partialScan.error != null && partialScan.error.contains("landing gear")
                && partialScan.error.contains("supports") && partialSlices < 512,
                "half-block difference is not rounded into the same support plane: "
                        + partialScan.error);
        // Retracting, zeroing progress, reconfiguring and putting the floor back leaves three
        // aligned supports for the final scan.
        require(((com.evmevel.blocks.BlockTelescopicLandingGear) g)
                .setExtended(w, half.func_174877_v(), false), "retract half-block gear");
        half.previous = 0.0F;
        half.progress = 0.0F;
        require(half.configure(0, 0, 0, 0), "restore aligned support");
        for (int z : new int[]{0, 9, 10}) w.func_180501_a(origin.func_177982_a(z, -1, 0),
                net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2); // restore exact support
        // The final scan must succeed within the same 512-slice limit, with no error and a
        // non-null result.
        com.evmevel.vehicle.VehicleScan scan =
                new com.evmevel.vehicle.VehicleScan(w, seat);
        int slices = 0;
        while (!scan.step(1) && ++slices < 512) { }
        require(scan.error == null && scan.result != null && slices < 512,
                "aligned gear/hull loop finishes within bounded one-cell scan slices: "
                        + scan.error + ", slices=" + slices);
        // The successful result is passed to further suites before this method checks it itself.
        UnpoweredTaxiSpeedChecks.run(w, scan.result);
        HoverRuntimeChecks.check(w, p);
        VehicleStackChecks.run(w, p);
        // The three roots are the origin gear and the two ring gears. A gear counted once for each
        // of the ring's two paths would break this count.
        require(scan.result.gearCount == 3, "aligned gear roots are each counted once");
        java.util.Set<BlockPos> unique = new java.util.HashSet<>();
        // unique.add returns false for a position already seen, so a cell reached by both ring
        // paths fails here. Cell positions are relative to scan.origin, so scan.origin is added
        // back before comparing heights with the world origin.
        for (com.evmevel.vehicle.VehicleStructure.Cell c : scan.result.cells) {
            require(unique.add(c.pos), "cyclic discovery captures each cell once");
            require(scan.origin.func_177971_a(c.pos).func_177956_o() >= origin.func_177956_o(),
                    "gear boundary excludes the supporting ground despite alternate hull paths");
        }
        // at takes positions relative to scan.origin, so each world position is converted by
        // subtracting scan.origin.
        for (int z = 9; z <= 10; z++)
            require(scan.result.at(origin.func_177982_a(z, 0, 0).func_177973_b(scan.origin)) != null,
                    "both aligned gears are captured through the hull loop");
        // The member gets the world and a position offset four blocks from origin before
        // registering. Its channels read as powered from here until phase 29.
        powered.func_145834_a(w);
        powered.func_174878_a(origin.func_177985_f(4));
        com.evmevel.redstone.RedstoneChannels.register(powered);
        // The audit is registered only after every fixture placement is done.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(audit);
        // Moves the server-side player to two blocks before the seat along z with zero rotation,
        // close enough for the blockClick calls that follow.
        p.field_71135_a.func_147364_a(seat.func_177958_n() + 0.5, seat.func_177956_o(), seat.func_177952_p() - 2, 0,
                0);
    }

    /**
     * Performs a real right click on the seat's north face. It puts the client player so the eye
     * is 1.5 blocks before the seat's centre, sends sneaking and position to the server, sets the
     * crosshair target to the seat, and runs the client's own right-click handler.
     */
    private static void blockClick(net.minecraft.client.Minecraft mc, boolean sneak)
            throws Exception {
        net.minecraft.util.math.Vec3d eye = new net.minecraft.util.math.Vec3d(
                seat.func_177958_n() + 0.5, seat.func_177956_o() + 0.5, seat.func_177952_p() - 1.5);
        net.minecraft.util.math.Vec3d look = new net.minecraft.util.math.Vec3d(
                seat.func_177958_n() + 0.5, seat.func_177956_o() + 0.5, seat.func_177952_p() + 0.5);
        // Subtracts the eye height, so the eye rather than the feet ends up at the computed point,
        // at yaw 0 facing the seat.
        mc.field_71439_g.func_70080_a(eye.field_72450_a, eye.field_72448_b - mc.field_71439_g.func_70047_e(),
                eye.field_72449_c, 0, 0);
        mc.field_71439_g.func_70095_a(sneak);
        // Sends the sneak state as a packet so the server's copy of the player matches the local
        // sneak flag set just above.
        mc.field_71439_g.field_71174_a.func_147297_a(new net.minecraft.network.play.client
                .CPacketEntityAction(mc.field_71439_g, sneak
                ? net.minecraft.network.play.client.CPacketEntityAction.Action.START_SNEAKING
                : net.minecraft.network.play.client.CPacketEntityAction.Action.STOP_SNEAKING));
        // Sends the same position to the server so both sides agree on where the player stands
        // when the click arrives.
        mc.field_71439_g.field_71174_a.func_147297_a(new net.minecraft.network.play.client.CPacketPlayer
                .PositionRotation(mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u,
                mc.field_71439_g.field_70161_v, 0, 0, false));
        // The hit vector is the seat's centre, on its north face, matching the eye placed on the
        // north side.
        mc.field_71476_x = new net.minecraft.util.math.RayTraceResult(look,
                net.minecraft.util.EnumFacing.NORTH, seat);
        // findMethod is given both method names, so the lookup works whichever one the runtime
        // uses.
        net.minecraftforge.fml.relauncher.ReflectionHelper
                .findMethod(net.minecraft.client.Minecraft.class, "rightClickMouse",
                "func_147121_ag").invoke(mc);
    }

    /**
     * Reads a field declared directly on the object's runtime class, ignoring access modifiers. A
     * field inherited from a superclass is not found and throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Presses a dialog button by id through the screen's own actionPerformed, as a real click does
     * after hit testing. If several buttons share the id, the last one wins, and a missing or
     * disabled button stops the run.
     */
    static void button(net.minecraft.client.Minecraft mc, int id) throws Exception {
        net.minecraft.client.gui.GuiScreen gui = mc.field_71462_r;
        require(gui != null, "settings dialog open");
        List<net.minecraft.client.gui.GuiButton> buttons = net.minecraftforge.fml.relauncher
                .ReflectionHelper.getPrivateValue(net.minecraft.client.gui.GuiScreen.class,
                gui, "buttonList", "field_146292_n");
        net.minecraft.client.gui.GuiButton selected = null;
        for (net.minecraft.client.gui.GuiButton b : buttons)
            if (b.field_146127_k == id) selected = b;
        require(selected != null && selected.field_146124_l, "dialog button " + id);
        net.minecraftforge.fml.relauncher.ReflectionHelper.findMethod(gui.getClass(),
                "actionPerformed", "func_146284_a", net.minecraft.client.gui.GuiButton.class)
                .invoke(gui, selected);
    }

    /** Checks the compact layout at the minimum supported Minecraft UI size. */
    static List<net.minecraft.client.gui.GuiButton> previewLayout(net.minecraft.client.Minecraft mc) {
        // Accepts only the preview screen class. Both the seat and the controller entry points
        // must therefore open the same screen.
        net.minecraft.client.gui.GuiScreen gui = mc.field_71462_r;
        require(gui != null && gui.getClass().getName().endsWith("VehicleClient$Preview"),
                "both entry paths use the integrated preview");
        // The sizes are saved so the screen can be restored even when a check at the small size
        // throws.
        int originalWidth = gui.field_146294_l, originalHeight = gui.field_146295_m;
        try {
            // Re-initializing at 320x240 rebuilds the buttons for that size. The checks run there
            // and again after the original size is restored, and only the restored list is
            // returned.
            gui.func_146280_a(mc, 320, 240);
            previewControls(gui);
        } finally {
            gui.func_146280_a(mc, originalWidth, originalHeight);
        }
        return previewControls(gui);
    }

    private static List<net.minecraft.client.gui.GuiButton> previewControls(
            net.minecraft.client.gui.GuiScreen gui) {
        List<net.minecraft.client.gui.GuiButton> buttons = net.minecraftforge.fml.relauncher
                .ReflectionHelper.getPrivateValue(net.minecraft.client.gui.GuiScreen.class,
                gui, "buttonList", "field_146292_n");
        // No button may be labelled Save in any letter case, because changes apply without a save
        // step.
        require(buttons.stream().noneMatch(b -> "Save".equalsIgnoreCase(b.field_146126_j)),
                "preview applies valid changes without a Save button");
        // Button 5 is what marks the seat-only dialog, and its presence decides which set of rules
        // applies below.
        boolean seatOnly = buttons.stream().anyMatch(b -> b.field_146127_k == 5);
        if (seatOnly) {
            // When button 33 is shown the dialog must have exactly four buttons, otherwise three.
            // All of them must have ids 1, 2, 5 or 33, and each of 1, 2 and 5 must be present.
            boolean safeParkingVisible = buttons.stream().anyMatch(b -> b.field_146127_k == 33);
            require(buttons.size() == (safeParkingVisible ? 4 : 3) && buttons.stream().allMatch(b ->
                    b.field_146127_k == 1 || b.field_146127_k == 2 || b.field_146127_k == 5
                    || b.field_146127_k == 33),
                    "compact seat dialog contains Height, Taxi, Done and optional Creative Safe Park");
            for (int id : new int[]{1, 2, 5})
                require(buttons.stream().anyMatch(b -> b.field_146127_k == id), "seat control retained: " + id);
            if (safeParkingVisible) {
                // Button 33 is accepted only for a player in creative mode who holds the
                // Configurizer item in the main hand.
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
                require(mc.field_71439_g.field_71075_bZ.field_75098_d
                        && mc.field_71439_g.func_184614_ca().func_77973_b()
                        == com.evmevel.items.ModItems.CONFIGURIZER,
                        "Safe Park offered only to Creative Configurizer user");
            }
        }
        // Every visible button must lie entirely within the current screen width and height.
        // Hidden buttons are not checked.
        for (net.minecraft.client.gui.GuiButton b : buttons)
            if (b.field_146125_m) require(b.field_146128_h >= 0 && b.field_146129_i >= 0
                    && b.field_146128_h + b.field_146120_f <= gui.field_146294_l
                    && b.field_146129_i + b.field_146121_g <= gui.field_146295_m, "visible control fits screen: "
                    + b.field_146126_j);
        if (!seatOnly) {
            // A controller dialog must have no button with id 0 or 6. It must have buttons 10, 11
            // and 12, each at least 80 pixels wide, including at 320x240.
            require(buttons.stream().noneMatch(b -> b.field_146127_k == 0 || b.field_146127_k == 6),
                    "controller has no Assemble or separate mode dialog button");
            for (int id : new int[]{10, 11, 12})
                require(buttons.stream().anyMatch(b -> b.field_146127_k == id && b.field_146120_f >= 80),
                        "inline mode switch fits minimum layout: " + id);
        }
        return buttons;
    }

    static void screenshot(net.minecraft.client.Minecraft mc, java.io.File output,
            String name) throws Exception {
        // Sets up overlay rendering, draws the current screen with the pointer at (-1,-1) off
        // screen, then saves the framebuffer at display size as a PNG named name in output.
        mc.field_71460_t.func_78478_c();
        mc.field_71462_r.func_73863_a(-1, -1, 0.0F);
        javax.imageio.ImageIO.write(net.minecraft.util.ScreenShotHelper.func_186719_a(
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
                new java.io.File(output, name));
    }

    static void type(net.minecraft.client.Minecraft mc,
            net.minecraft.client.gui.GuiTextField input, String text) throws Exception {
        // The screen's non-public mouse and key handlers are reached by reflection, so the text
        // goes through the screen's own input handling.
        net.minecraft.client.gui.GuiScreen gui = mc.field_71462_r;
        java.lang.reflect.Method mouse = net.minecraftforge.fml.relauncher.ReflectionHelper.findMethod(
                net.minecraft.client.gui.GuiScreen.class, "mouseClicked", "func_73864_a",
                int.class, int.class, int.class);
        java.lang.reflect.Method key = net.minecraftforge.fml.relauncher.ReflectionHelper.findMethod(
                net.minecraft.client.gui.GuiScreen.class, "keyTyped", "func_73869_a",
                char.class, int.class);
        // Real GUI input path: click, clear, then enter the complete new draft by keyboard.
        mouse.invoke(gui, input.field_146209_f + 4, input.field_146210_g + input.field_146219_i / 2, 0);
        // A click 4 pixels inside the field's left edge, at half its height, must focus the field.
        // The message shows phase - 1 because tick has already advanced phase.
        require(input.func_146206_l(), "actual mouse click focuses channel field: phase="
                + (phase - 1) + " screen=" + gui.getClass().getName() + " visible="
                + input.func_146176_q() + " x=" + input.field_146209_f + " y=" + input.field_146210_g);
        key.invoke(gui, '\0', 199); // Home
        // After Home, Delete is pressed once for each current character, which empties a field of
        // any length. Each new character is then sent with key code 0.
        for (int remove = input.func_146179_b().length(); remove > 0; remove--)
            key.invoke(gui, '\0', 211); // Delete
        for (char c : text.toCharArray()) key.invoke(gui, c, 0);
        // The field must end up holding exactly the requested draft.
        require(input.func_146179_b().equals(text), "actual keyboard path enters channel draft");
    }

    private static void redstonePage(net.minecraft.client.Minecraft mc) throws Exception {
        net.minecraft.client.gui.GuiScreen gui = mc.field_71462_r;
        List<net.minecraft.client.gui.GuiButton> buttons = net.minecraftforge.fml.relauncher
                .ReflectionHelper.getPrivateValue(net.minecraft.client.gui.GuiScreen.class,
                gui, "buttonList", "field_146292_n");
        // Button 91 must exist and be visible. It is clicked at its centre only while it is
        // enabled, and in either case the channels field must then be visible.
        net.minecraft.client.gui.GuiButton tab = null;
        for (net.minecraft.client.gui.GuiButton b : buttons) if (b.field_146127_k == 91) tab = b;
        require(tab != null && tab.field_146125_m, "controller has a visible Redstone tab");
        if (tab.field_146124_l) net.minecraftforge.fml.relauncher.ReflectionHelper.findMethod(
                net.minecraft.client.gui.GuiScreen.class, "mouseClicked", "func_73864_a",
                int.class, int.class, int.class).invoke(gui, tab.field_146128_h + tab.field_146120_f / 2,
                tab.field_146129_i + tab.field_146121_g / 2, 0);
        require(((net.minecraft.client.gui.GuiTextField) field(gui, "channels")).func_146176_q(),
                "real Redstone tab click exposes controller channels");
    }

    /**
     * Runs after a click that should board the craft. On the server it checks that the player
     * rides a ground vehicle, stores its UUID in craftId and checks that Taxi Mode is saved in the
     * structure. The client's own riding entity is then checked.
     */
    private static void mounted(net.minecraft.client.Minecraft mc) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            require(player(mc).func_184187_bx() instanceof com.evmevel.vehicle.EntityGroundVehicle,
                    "Taxi Mode assembles and mounts through client block click");
            com.evmevel.vehicle.EntityGroundVehicle e =
                    (com.evmevel.vehicle.EntityGroundVehicle) player(mc).func_184187_bx();
            craftId = e.func_110124_au();
            require(com.evmevel.vehicle.VehicleTaxiMode.enabled(e.structure), "pilot seat saves automatic behavior");
        }).get();
        require(mc.field_71439_g.func_184187_bx() instanceof com.evmevel.vehicle.EntityGroundVehicle,
                "client riding identity synchronized");
    }

    /**
     * Prepares an exit rotated by times quarter turns: it stops the craft, sets its yaw to times *
     * 90 and builds the rotation plan. For times 1 the yaw is 90 and Rotation.values()[1] is
     * CLOCKWISE_90, so a furnace that faced north must face east afterwards.
     */
    private static void prepareExit(net.minecraft.client.Minecraft mc, int times) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            com.evmevel.vehicle.EntityGroundVehicle e = craft(mc);
            e.stopForParking();
            e.field_70177_z = times * 90;
            // Stored before planning, so a blocked or rolled-back exit can be compared with the
            // craft as it was.
            unrotated = e.structure;
            com.evmevel.vehicle.VehicleRotation.Plan plan =
                    com.evmevel.vehicle.VehicleRotation.plan(e);
            expected = plan.structure;
            // Origin and seat now follow the planned placement. blocker is the world position of
            // the first rotated cell, which phase 14 fills to block parking.
            origin = plan.origin;
            seat = origin.func_177971_a(expected.seat);
            blocker = origin.func_177971_a(expected.cells.get(0).pos);
            net.minecraft.util.Rotation rotation =
                    net.minecraft.util.Rotation.values()[times];
            // Maps each original cell to its rotated position using the maximum x and z of the
            // structure bounds, then compares the facing of furnaces and chests.
            for (com.evmevel.vehicle.VehicleStructure.Cell before : e.structure.cells) {
                BlockPos rotatedPos = com.evmevel.vehicle.VehicleRotation.cell(before.pos,
                        (int) e.structure.bounds.field_72336_d, (int) e.structure.bounds.field_72334_f, times);
                com.evmevel.vehicle.VehicleStructure.Cell after = expected.at(rotatedPos);
                if (before.state.func_177230_c() instanceof net.minecraft.block.BlockFurnace)
                    require(after.state.func_177229_b(net.minecraft.block.BlockFurnace.field_176447_a)
                            == rotation.func_185831_a(before.state.func_177229_b(
                            net.minecraft.block.BlockFurnace.field_176447_a)),
                            "furnace facing follows cardinal rotation");
                if (before.state.func_177230_c() instanceof net.minecraft.block.BlockChest)
                    require(after.state.func_177229_b(net.minecraft.block.BlockChest.field_176459_a)
                            == rotation.func_185831_a(before.state.func_177229_b(
                            net.minecraft.block.BlockChest.field_176459_a)),
                            "chest facing follows cardinal rotation");
                // Cells without tile data skip the NBT checks. The optional fixtures are
                // recognised by the namespace of their registry name.
                net.minecraft.nbt.NBTTagCompound data = before.tileData();
                if (data == null) continue;
                String domain = before.state.func_177230_c().getRegistryName().func_110624_b();
                if (domain.equals("immersiveengineering"))
                    require(data.func_74762_e("ifluxEnergy") == 12345,
                            "IE fixture retains nonzero stored energy through every trip");
                if (domain.equals("mekanism"))
                    require(data.func_74769_h("electricityStored") == 23456D,
                            "Mekanism fixture retains nonzero stored energy through every trip");
                // The energy cube's facing is compared only when it is stored as an integer tag.
                if (domain.equals("mekanism") && data.func_150297_b("facing",
                        net.minecraftforge.common.util.Constants.NBT.TAG_INT))
                    require(after.tileData().func_74762_e("facing") == rotation.func_185831_a(
                            net.minecraft.util.EnumFacing.func_82600_a(data.func_74762_e("facing")))
                            .func_176745_a(), "Mekanism tile facing follows cardinal rotation");
                // Side values must move with the faces. After a clockwise quarter turn, the value
                // stored under north (index 2) must appear under east (index 5).
                if (domain.equals("immersiveengineering"))
                    for (net.minecraft.util.EnumFacing side : net.minecraft.util.EnumFacing.values())
                        require(after.tileData().func_74762_e("sideConfig_"
                                + rotation.func_185831_a(side).func_176745_a()) == data.func_74762_e(
                                "sideConfig_" + side.func_176745_a()),
                                "IE side configuration follows world-side rotation");
            }
            // The same complete authoritative snapshot must survive lossless entity persistence.
            net.minecraft.nbt.NBTTagCompound saved = new net.minecraft.nbt.NBTTagCompound();
            // Round trip through a fresh entity that reads the saved compound.
            e.func_189511_e(saved);
            com.evmevel.vehicle.EntityGroundVehicle loaded =
                    new com.evmevel.vehicle.EntityGroundVehicle(world(mc));
            loaded.func_70020_e(saved);
            require(loaded.structure.write().equals(e.structure.write()),
                    "entity save/read preserves all mod tile data");
            // Four single quarter turns in a row must give back exactly the original serialized
            // structure.
            com.evmevel.vehicle.VehicleStructure cycle = e.structure;
            for (int i = 0; i < 4; i++) cycle = com.evmevel.vehicle
                    .VehicleRotation.rotate(cycle,
                    new com.evmevel.vehicle.VehicleWorld(world(mc), cycle), 1);
            require(cycle.write().equals(e.structure.write()),
                    "four cardinal rotations preserve full state/NBT");
        }).get();
    }

    /**
     * Called every client tick. It returns true once the run has passed and false otherwise, and
     * any failed check throws out of here.
     */
    public static boolean tick(net.minecraft.client.Minecraft mc, java.io.File output)
            throws Exception {
        if (done) return true;
        // Only every 25th call runs a phase, so phases, and retries of waiting phases, are 25
        // ticks apart.
        if (ticks++ % 25 != 0) return false;
        // phase is advanced before its case runs, so a case that decrements phase runs again on
        // the next 25th call.
        switch (phase++) {
            case 0:
                // setup runs on the server thread. Its checked exceptions are wrapped because the
                // task cannot throw them.
                mc.func_71401_C().func_152344_a(() -> {
                    try { setup(mc); } catch (Exception ex) { throw new IllegalStateException(ex); }
                }).get();
                break;
            case 1:
                // Waits until the client world shows the pilot seat, allowing at most 15 retries,
                // then sneak-clicks the seat.
                if (mc.field_71441_e.func_180495_p(seat).func_177230_c() != ModBlocks.PILOT_SEAT) {
                    require(++dialogWait < 16, "fixture chunks reach client");
                    phase--;
                } else blockClick(mc, true);
                break;
            case 2:
                // The sneak click is repeated until the preview screen appears. dialogWait is
                // shared with phase 1, so the two phases together allow 23 retries.
                if (mc.field_71462_r == null || !mc.field_71462_r.getClass().getName()
                        .endsWith("VehicleClient$Preview")) {
                    require(++dialogWait < 24, "placed pilot seat opens compact height dialog");
                    blockClick(mc, true);
                    phase--;
                } else {
                    // On the seat preview it checks the layout, takes a screenshot and presses
                    // button 5. Phase 3 then expects the seat height to be 1.
                    previewLayout(mc);
                    screenshot(mc, output, "shot_pilot_shift_preview.png");
                    button(mc, 5);
                }
                break;
            case 3:
                // Server check that the height reached the placed seat tile with no separate save.
                mc.func_71401_C().func_152344_a(() -> require(
                        ((com.evmevel.tiles.TileEntityPilotSeat) world(mc).func_175625_s(seat))
                        .getHeight() == 1, "independent seat height applies immediately")).get();
                break;
            case 4:
                // Button 2 switches the seat's Taxi setting, and phase 5 expects it to be off.
                previewLayout(mc);
                button(mc, 2);
                break;
            case 5:
                mc.func_71401_C().func_152344_a(() -> {
                    require(!((com.evmevel.tiles.TileEntityPilotSeat) world(mc)
                            .func_175625_s(seat)).isTaxiMode(), "seat Taxi OFF applies immediately");
                    // Opens the controller preview for the player at the controller's fixed offset
                    // (1,1,1).
                    com.evmevel.vehicle.VehicleService.previewController(
                            player(mc), origin.func_177982_a(1, 1, 1));
                }).get();
                break;
            case 6:
                previewLayout(mc);
                redstonePage(mc);
                screenshot(mc, output, "shot_pilot_controller_settings.png");
                // Types 5319 into the controller's channel field, then runs one screen update,
                // which applies the draft.
                type(mc, (net.minecraft.client.gui.GuiTextField) field(mc.field_71462_r, "channels"), "5319");
                mc.field_71462_r.func_73876_c();
                break;
            case 7:
                mc.func_71401_C().func_152344_a(() -> {
                    com.evmevel.tiles.TileEntityVehicleController pilot =
                            (com.evmevel.tiles.TileEntityVehicleController) world(mc)
                            .func_175625_s(origin.func_177982_a(1, 1, 1));
                    // 5319 is one of the channels the registered member holds high. The controller
                    // must take the new value while the player stays off any vehicle. The hand is
                    // then emptied and button 1 is pressed.
                    require(pilot.getRedstoneChannel() == 5319 && !player(mc).func_184218_aH(),
                            "controller channels apply without conversion on held-high input");
                    player(mc).func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND,
                            net.minecraft.item.ItemStack.field_190927_a);
                }).get();
                button(mc, 1);
                break;
            case 8:
                // A pilot seat still at the seat position means the edit to an already-high
                // channel converted nothing. A plain click follows.
                mc.func_71401_C().func_152344_a(() -> require(
                        world(mc).func_175625_s(seat) instanceof
                                com.evmevel.tiles.TileEntityPilotSeat,
                        "held-high edit does not queue automatic conversion")).get();
                blockClick(mc, false);
                break;
            case 9:
                mc.func_71401_C().func_152344_a(() -> {
                    // With Taxi off, the plain click must seat the player on a chair seat entity
                    // instead of a vehicle. The player then dismounts and opens the assembly
                    // preview at the seat.
                    require(player(mc).func_184187_bx() instanceof com.evmevel.entity.EntityChairSeat,
                            "seat Taxi OFF permits ordinary seating");
                    player(mc).func_184210_p();
                    com.evmevel.vehicle.VehicleService.previewAssembly(player(mc), seat);
                }).get();
                break;
            case 10:
                previewLayout(mc);
                // Stores this preview's token for later refusal checks, then presses button 2
                // again. Phase 12 requires the boarded craft to report Taxi Mode on.
                stalePreview = ((com.evmevel.vehicle.VehicleNetwork.Packet)
                        field(field(mc.field_71462_r, "data"), "header")).token;
                button(mc, 2);
                break;
            case 11:
                // A screen that is still open is closed with button 1 and the phase runs again.
                // With no screen, a plain click boards the craft.
                if (mc.field_71462_r != null) { button(mc, 1); phase--; }
                else blockClick(mc, false);
                break;
            case 12:
                // Boards, plans a quarter turn and dismounts. The dismount starts automatic
                // parking.
                mounted(mc);
                prepareExit(mc, 1);
                mc.func_71401_C().func_152344_a(() -> player(mc).func_184210_p()).get();
                break;
            case 13:
                mc.func_71401_C().func_152344_a(() -> {
                    // After the 90-degree exit the entity must be gone or dead, exactly one
                    // audited placement must have happened, and the player must not be riding
                    // again.
                    require(craft(mc) == null || craft(mc).field_70128_L, "90-degree taxi exit restores blocks");
                    require(placements == 1, "immediate complete tile preservation audit");
                    require(!player(mc).func_184218_aH(), "automatic parking does not remount or loop");
                }).get();
                // Boards again for the blocked trip.
                blockClick(mc, false);
                break;
            case 14:
                mounted(mc);
                // An unrotated exit whose first cell position is filled with a hull block, so
                // parking cannot place.
                prepareExit(mc, 0);
                mc.func_71401_C().func_152344_a(() -> {
                    world(mc).func_180501_a(blocker, net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
                    player(mc).func_184210_p();
                }).get();
                break;
            case 15:
                mc.func_71401_C().func_152344_a(() -> {
                    com.evmevel.vehicle.EntityGroundVehicle e = craft(mc);
                    // The craft must survive unchanged with its return still pending, and the hull
                    // block at blocker must still be there.
                    require(e != null && e.taxiReturnPending && e.structure.write()
                            .equals(unrotated.write()), "obstructed taxi exit keeps full craft and retry state");
                    require(world(mc).func_180495_p(blocker).func_177230_c() == net.minecraft.init.Blocks.field_150348_b,
                            "parking never overwrites obstacles");
                    net.minecraft.nbt.NBTTagCompound saved = new net.minecraft.nbt.NBTTagCompound();
                    e.func_189511_e(saved);
                    com.evmevel.vehicle.EntityGroundVehicle loaded =
                            new com.evmevel.vehicle.EntityGroundVehicle(world(mc));
                    loaded.func_70020_e(saved);
                    // A reloaded copy must keep the pending flag, the player as the actor and the
                    // same seat.
                    require(loaded.taxiReturnPending && loaded.taxiReturnActor.equals(player(mc)
                            .func_110124_au()) && loaded.taxiReturnSeat.equals(e.taxiReturnSeat),
                            "pending parking and controlling seat survive entity reload");
                    world(mc).func_175698_g(blocker); // clear before automatic retry
                }).get();
                break;
            case 16:
                // Polls on the server thread until the automatic retry has made the second
                // placement and the craft is gone, allowing at most 39 retries. On success it
                // resets the counter and boards again.
                if (!(boolean) mc.func_71401_C().func_175586_a(
                        () -> placements == 2 && (craft(mc) == null || craft(mc).field_70128_L)).get()) {
                    require(++parkingWait < 40, "clearing obstruction automatically restores blocks");
                    phase--;
                } else { parkingWait = 0; blockClick(mc, false); }
                break;
            case 17:
                mounted(mc);
                // Plans three quarter turns. cancelOnce makes Audit cancel the resulting
                // placement, and Audit.restored then expects the rolled-back craft to rejoin.
                prepareExit(mc, 3);
                cancelOnce = true;
                mc.func_71401_C().func_152344_a(() -> player(mc).func_184210_p()).get();
                break;
            case 18:
                mc.func_71401_C().func_152344_a(() -> {
                    com.evmevel.vehicle.EntityGroundVehicle e = craft(mc);
                    // After the cancellation, the craft must still hold its unrotated structure
                    // with the return pending.
                    require(rollbackSeen && e != null && e.taxiReturnPending && e.structure.write()
                            .equals(unrotated.write()), "cancelled rotated placement rolls back to intact returnable craft");
                    // No pending transfer record may remain after the rollback.
                    require(!com.evmevel.vehicle.VehicleTransfer.pending(world(mc)),
                            "rollback retires recovery journal");
                    // Clears the flag and removes the block Audit placed, so phase 19 can wait for
                    // the third placement.
                    rollbackSeen = false;
                    world(mc).func_175698_g(blocker);
                }).get();
                break;
            case 19:
                // Same polling as phase 16, now waiting for the third placement.
                if (!(boolean) mc.func_71401_C().func_175586_a(
                        () -> placements == 3 && (craft(mc) == null || craft(mc).field_70128_L)).get()) {
                    require(++parkingWait < 40, "taxi retries successfully after protection cancellation rollback");
                    phase--;
                } else { parkingWait = 0; blockClick(mc, false); }
                break;
            case 20:
                // Boards again for the settings and noncardinal checks.
                mounted(mc);
                mc.func_71401_C().func_152344_a(() -> {
                    com.evmevel.vehicle.EntityGroundVehicle e = craft(mc);
                    com.evmevel.vehicle.VehicleStructure before = e.structure;
                    // before.seat is a structure-local position. A real pilot seat with channel
                    // 777 is placed at that same coordinate in the world, and phase 25 checks it
                    // is never edited.
                    unrelatedSeat = before.seat;
                    world(mc).func_180501_a(unrelatedSeat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
                    ((com.evmevel.tiles.TileEntityPilotSeat) world(mc).func_175625_s(unrelatedSeat))
                            .setRedstoneChannel(777);
                    // Builds a copy of the cells plus a command block at local (0,0,2) with its
                    // NBT, installs it and plans a 90-degree turn. The rotated position must still
                    // hold a command block.
                    java.util.List<com.evmevel.vehicle.VehicleStructure.Cell> unknown =
                            new java.util.ArrayList<>(before.cells);
                    BlockPos extra = new BlockPos(0, 0, 2);
                    net.minecraft.tileentity.TileEntityCommandBlock command =
                            new net.minecraft.tileentity.TileEntityCommandBlock();
                    command.func_174878_a(extra);
                    unknown.add(new com.evmevel.vehicle.VehicleStructure.Cell(extra,
                            net.minecraft.init.Blocks.field_150483_bI.func_176223_P(),
                            command.func_189515_b(new net.minecraft.nbt.NBTTagCompound())));
                    e.install(new com.evmevel.vehicle.VehicleStructure(unknown,
                            before.seat, before.facing, before.gearCount));
                    e.field_70177_z = 90;
                    com.evmevel.vehicle.VehicleRotation.Plan commandPlan =
                            com.evmevel.vehicle.VehicleRotation.plan(e);
                    BlockPos rotatedCommand = com.evmevel.vehicle.VehicleRotation.cell(extra,
                            (int) e.structure.bounds.field_72336_d, (int) e.structure.bounds.field_72334_f, 1);
                    require(commandPlan.structure.at(rotatedCommand).state.func_177230_c()
                            == net.minecraft.init.Blocks.field_150483_bI,
                            "vanilla command block rotates with complete private data");
                    // The original structure is reinstalled. 45 degrees is not a quarter turn, so
                    // the dismount must leave the craft pending instead of parking it, and the
                    // player then boards again.
                    e.install(before);
                    e.field_70177_z = 45;
                    player(mc).func_184210_p();
                    require(!player(mc).func_184218_aH() && e.taxiReturnPending,
                            "45-degree exit allows dismount without losing snapshot");
                    require(e.board(player(mc)), "reboard after noncardinal exit");
                    // Back to yaw 0 with the Configurizer in hand, which previewControls requires
                    // before it accepts button 33. The controller preview is then opened through
                    // the entity.
                    e.field_70177_z = 0;
                    player(mc).func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND,
                            new net.minecraft.item.ItemStack(com.evmevel.items.ModItems.CONFIGURIZER));
                    com.evmevel.vehicle.VehicleService.previewController(
                            player(mc), e, e.structure.controller().pos);
                }).get();
                break;
            case 21:
                // Stages 0 to 2 each set phase back, so phase 21 runs four times. Stage 0 types
                // 6123 into the second mode-channel field and applies it.
                if (modeUiStage == 0) {
                    previewLayout(mc);
                    redstonePage(mc);
                    screenshot(mc, output, "shot_pilot_captured_preview.png");
                    net.minecraft.client.gui.GuiTextField[] modeFields =
                            (net.minecraft.client.gui.GuiTextField[])
                            field(mc.field_71462_r, "modeChannels");
                    type(mc, modeFields[1], "6123");
                    mc.field_71462_r.func_73876_c();
                    modeUiStage++;
                    phase--;
                } else if (modeUiStage == 1) {
                    screenshot(mc, output, "shot_pilot_mode_channels.png");
                    // Reads the tile at the controller's position through the craft's view and
                    // expects its second mode-channel list to read 6123.
                    mc.func_71401_C().func_152344_a(() -> require(
                            ((com.evmevel.tiles.TileEntityPilotSeat) craft(mc).view
                            .func_175625_s(craft(mc).structure.controller().pos))
                            .modeChannels(1).toString().equals("6123"),
                            "inline mode channels automatically apply")).get();
                    // Commit an invalid draft.
                    ((net.minecraft.client.gui.GuiTextField[])
                            field(mc.field_71462_r, "modeChannels"))[1].func_146180_a("1,,2");
                    // This update applies the invalid "1,,2" draft, and stage 2 expects the saved
                    // value to stay 6123.
                    mc.field_71462_r.func_73876_c();
                    modeUiStage++;
                    phase--;
                } else if (modeUiStage == 2) {
                    // The saved list is still 6123, and the field text is put back to match it.
                    mc.func_71401_C().func_152344_a(() -> require(
                            ((com.evmevel.tiles.TileEntityPilotSeat) craft(mc).view
                            .func_175625_s(craft(mc).structure.controller().pos))
                            .modeChannels(1).toString().equals("6123"),
                            "invalid inline draft preserves saved mode channels")).get();
                    ((net.minecraft.client.gui.GuiTextField[])
                            field(mc.field_71462_r, "modeChannels"))[1].func_146180_a("6123");
                    mc.field_71462_r.func_73876_c();
                    modeUiStage++;
                    phase--;
                } else {
                    // The last stage keeps the phase number, so phase 22 follows. The new
                    // preview's token must differ from the one stored in phase 10.
                    previewLayout(mc);
                    Object modeData = field(mc.field_71462_r, "data");
                    require(!stalePreview.equals(((com.evmevel.vehicle.VehicleNetwork.Packet)
                            field(modeData, "header")).token), "new inspection supersedes planted controller preview");
                }
                break;
            case 22:
                com.evmevel.client.GuiOptionCycleRuntimeChecks.check(mc);
                net.minecraft.client.gui.GuiTextField channels =
                        (net.minecraft.client.gui.GuiTextField) field(mc.field_71462_r, "channels");
                // Two setText calls in a row. Only the last one, 5319, is applied by the update.
                channels.func_146180_a("5317, 5318");
                channels.func_146180_a("5319");
                mc.field_71462_r.func_73876_c();
                break;
            case 23:
                // The client draft must still read 5319 after the update.
                require(((net.minecraft.client.gui.GuiTextField)
                        field(mc.field_71462_r, "channels")).func_146179_b().equals("5319"),
                        "controller preserves current channel draft");
                mc.func_71401_C().func_152344_a(() -> {
                    // The seat height set in phase 2 must survive controller edits, and the
                    // controller must have applied 5319.
                    require(((com.evmevel.tiles.TileEntityPilotSeat)
                            craft(mc).view.func_175625_s(craft(mc).structure.seat)).getHeight() == 1,
                            "controller edits preserve independent seat height");
                    require(((com.evmevel.tiles.TileEntityVehicleController)
                            craft(mc).view.func_175625_s(craft(mc).structure.controller().pos))
                            .getRedstoneChannels().toString().equals("5319"),
                            "controller channel draft automatically applies");
                }).get();
                break;
            case 24:
                channels = (net.minecraft.client.gui.GuiTextField)
                        field(mc.field_71462_r, "channels");
                // The first pass enters and applies an invalid draft. The second pass checks the
                // buttons and the saved value, then enters a new list.
                if (!invalidChannelDraft) {
                    channels.func_146180_a("1,,2");
                    mc.field_71462_r.func_73876_c();
                    invalidChannelDraft = true;
                    phase--;
                } else {
                    List<net.minecraft.client.gui.GuiButton> colored = net.minecraftforge
                            .fml.relauncher.ReflectionHelper.getPrivateValue(
                            net.minecraft.client.gui.GuiScreen.class, mc.field_71462_r,
                            "buttonList", "field_146292_n");
                    // Buttons 3 and 5 must not exist on the controller screen.
                    require(colored.stream().noneMatch(b -> b.field_146127_k == 3 || b.field_146127_k == 5),
                            "controller has no Save or seat Height button");
                    mc.func_71401_C().func_152344_a(() -> require(
                            ((com.evmevel.tiles.TileEntityVehicleController)
                            craft(mc).view.func_175625_s(craft(mc).structure.controller().pos))
                            .getRedstoneChannels().toString().equals("5319"),
                            "invalid controller draft never mutates craft")).get();
                    // An out-of-order list with a duplicate. Phase 25 expects it saved as "5317,
                    // 5318".
                    channels.func_146180_a("5318, 5317, 5318");
                    mc.field_71462_r.func_73876_c();
                }
                break;
            case 25:
                // The token and the selected controller position are read from the client preview
                // before the server task uses them.
                Object previewData = field(mc.field_71462_r, "data");
                java.util.UUID currentPreview = ((com.evmevel.vehicle.VehicleNetwork.Packet)
                        field(previewData, "header")).token;
                BlockPos selected = ((com.evmevel.vehicle.VehicleStructure)
                        field(previewData, "structure")).controller().pos;
                mc.func_71401_C().func_152344_a(() -> {
                    com.evmevel.vehicle.EntityGroundVehicle e = craft(mc);
                    com.evmevel.tiles.TileEntityVehicleController pilot =
                            (com.evmevel.tiles.TileEntityVehicleController)
                            e.view.func_175625_s(e.structure.controller().pos);
                    // The saved list must be in canonical form, and the controller cell's tile
                    // data in the structure must hold the same channels.
                    require(com.evmevel.client.ChannelFields.text(pilot.getRedstoneChannels())
                            .equals("5317, 5318"), "actual settings packet saves canonical channel list");
                    require(com.evmevel.redstone.ChannelData.read(e.structure.controller()
                            .tileData(), 0).equals(pilot.getRedstoneChannels()),
                            "authoritative seat snapshot and local view agree");
                    net.minecraft.nbt.NBTTagCompound saved = new net.minecraft.nbt.NBTTagCompound();
                    e.func_189511_e(saved);
                    com.evmevel.vehicle.EntityGroundVehicle loaded =
                            new com.evmevel.vehicle.EntityGroundVehicle(world(mc));
                    loaded.func_70020_e(saved);
                    require(loaded.structure.write().equals(e.structure.write()),
                            "edited channels survive entity save/reload");
                    // A packet of type 10 carrying the token from phase 10. It must leave the
                    // channels at 5317, 5318 and the planted seat at 777.
                    com.evmevel.vehicle.VehicleNetwork.Packet old =
                            new com.evmevel.vehicle.VehicleNetwork.Packet(10);
                    old.token = stalePreview;
                    old.entity = e.func_145782_y();
                    old.origin = selected;
                    old.text = "999";
                    com.evmevel.vehicle.VehicleService.configureChannels(player(mc), old);
                    require(com.evmevel.client.ChannelFields.text(pilot.getRedstoneChannels())
                            .equals("5317, 5318"), "superseded preview cannot edit channels");
                    require(((com.evmevel.tiles.TileEntityPilotSeat)
                            world(mc).func_175625_s(unrelatedSeat)).getRedstoneChannel() == 777,
                            "assembled settings never edit a real tile at the local seat coordinates");

                    // The current token is sent while the player is in adventure mode. The finally
                    // block restores creative mode even if the call throws.
                    com.evmevel.vehicle.VehicleNetwork.Packet packet =
                            new com.evmevel.vehicle.VehicleNetwork.Packet(10);
                    packet.token = currentPreview;
                    packet.entity = e.func_145782_y();
                    packet.origin = selected;
                    packet.text = "999";
                    player(mc).func_71033_a(net.minecraft.world.GameType.ADVENTURE);
                    try {
                        com.evmevel.vehicle.VehicleService.configureChannels(player(mc), packet);
                    } finally {
                        player(mc).func_71033_a(net.minecraft.world.GameType.CREATIVE);
                    }
                    // The structure must be the same instance as the reloaded one, or serialize
                    // identically to it.
                    require(e.structure == loaded.structure
                            || e.structure.write().equals(loaded.structure.write()),
                            "denied settings preserve the authoritative snapshot");
                    require(com.evmevel.client.ChannelFields.text(pilot.getRedstoneChannels())
                            .equals("5317, 5318"), "protection rejects channel edits");

                    // The same packet with the origin shifted one block up must also be refused.
                    packet.origin = selected.func_177984_a();
                    com.evmevel.vehicle.VehicleService.configureChannels(player(mc), packet);
                    require(com.evmevel.client.ChannelFields.text(pilot.getRedstoneChannels())
                            .equals("5317, 5318"), "forged seat identity rejected");
                }).get();
                break;
            case 26:
                // The client draft, once parsed, must equal the list saved on the server.
                require(com.evmevel.client.ChannelFields.parse(
                        (net.minecraft.client.gui.GuiTextField)
                        field(mc.field_71462_r, "channels")).toString().equals("5317, 5318"),
                        "integrated settings draft represents saved canonical list");
                break;
            case 27:
                // The client must still be riding, and the seat dialog is opened through the
                // craft.
                require(mc.field_71439_g.func_184187_bx() instanceof
                        com.evmevel.vehicle.EntityGroundVehicle, "reboarding after non-cardinal exits keeps client able to steer");
                mc.func_71401_C().func_152344_a(() ->
                        com.evmevel.vehicle.VehicleService.previewSeat(
                        player(mc), craft(mc), craft(mc).structure.seat)).get();
                break;
            case 28:
                // The first pass presses the Taxi button and runs the phase again. The second pass
                // confirms on the server, prepares an unrotated exit and opens the controller
                // preview, then runs the phase once more.
                if (!taxiToggleApplied) {
                    previewLayout(mc);
                    button(mc, 2); // Taxi default ON -> OFF applies immediately
                    taxiToggleApplied = true;
                    phase--;
                } else {
                    mc.func_71401_C().func_152344_a(() -> require(!com.evmevel.vehicle
                            .VehicleTaxiMode.enabled(craft(mc).structure),
                            "assembled Taxi Mode OFF synchronized")).get();
                    if (!parkingPanelRequested) {
                        prepareExit(mc, 0);
                        mc.func_71401_C().func_152344_a(() -> com.evmevel.vehicle
                                .VehicleService.previewController(player(mc), craft(mc),
                                craft(mc).structure.controller().pos)).get();
                        parkingPanelRequested = true;
                        phase--;
                    } else {
                        // The third pass requires the preview packet header's forward to be 1,
                        // then presses button 10.
                        require(((com.evmevel.vehicle.VehicleNetwork.Packet)
                                field(field(mc.field_71462_r, "data"), "header"))
                                .forward == 1, "dedicated controller parking panel");
                        button(mc, 10); // manual parking with automatic return OFF
                    }
                }
                break;
            case 29:
                mc.func_71401_C().func_152344_a(() -> {
                    // The craft must be gone after manual parking, and all four uncancelled
                    // placements must have been audited.
                    require(craft(mc) == null || craft(mc).field_70128_L,
                            "manual Configurizer recovery remains available");
                    require(placements == 4, "manual parking preserves full snapshot");
                    // Unregisters both so neither one stays active after this run.
                    net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(audit);
                    com.evmevel.redstone.RedstoneChannels.unregister(powered);
                }).get();
                // Final screenshot of the game view, taken straight from the framebuffer.
                javax.imageio.ImageIO.write(net.minecraft.util.ScreenShotHelper.func_186719_a(
                        mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
                        new java.io.File(output, "shot_vehicle_taxi.png"));
                System.out.println("[evmevel][reprolab] vehicle-taxi PASS no-thruster-assembly "
                        + "unified-entry-preview no-save autoapply valid-channels invalid-draft-preserved "
                        + "inline-mode-channels minimum-layout screenshots held-high-baseline stale-preview "
                        + "canonical-list stacked-gear-loop bounded-discovery default-on manual-off "
                        + "actual-boarding 90-270-parking 45-dismount-preserved repeated-trips "
                        + "blocked-retry rollback-retry entity-save manual-configurizer full-state-NBT");
                // After this, every tick call returns true without running any phase.
                done = true;
                return true;
            default:
                // Any phase number without a case stops the run.
                throw new IllegalStateException("Taxi test phase overflow");
        }
        return false;
    }
}
