/*
 * Runs a multi-stage live check in which the real player rides a wheeled platform carrying mod
 * gates and a chest holding a nested box, then parks it and rescans it. tick is polled every
 * client tick and advances a static stage counter. Stage 0 submits setup; stage 1 waits on the
 * client until the player is ready and then uses the Pilot Seat. Stage 2 submits park, stage 3
 * waits 80 ticks and then submits recapture, and stage 4 means done. A stage advances only when
 * its server job returns true, all state is static and shared across calls, and every failed
 * require reports the current stage and tick count.
 */
package com.evmevel.client;

import com.google.common.util.concurrent.ListenableFuture;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import net.minecraft.block.Block;
import net.minecraft.block.BlockHorizontal;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.Loader;

final class OptionalDecorTaxiChecks {
    private static final BlockPos BASE = ForeignBuildingLiveChecks.BASE;
    private static final BlockPos SEAT = ForeignBuildingLiveChecks.SEAT;
    /**
     * CHEST and the X/Y/Z target point are fixed offsets from the shared BASE; X and Z add 2.5 and
     * -0.5 to two of BASE's coordinates.
     */
    private static final BlockPos CHEST = BASE.func_177982_a(6, 2, 2);
    private static final double X = BASE.func_177958_n() + 2.5;
    private static final double Y = BASE.func_177956_o();
    private static final double Z = BASE.func_177952_p() - 0.5;
    /**
     * The server job for the current stage; it is reset to null as soon as its result is read.
     */
    private static ListenableFuture<Boolean> pending;
    /**
     * 0 setup, 1 mount, 2 park, 3 recapture, 4 finished; ticks restarts at 0 whenever the stage
     * advances.
     */
    private static int stage;
    private static int ticks;
    /**
     * Filled by placeGate during setup with one entry per loaded gate mod; park and recapture both
     * iterate it.
     */
    private static final List<Gate> gates = new ArrayList<>();
    /**
     * boxed is the exact stack placed in chest slot 9, kept for comparison; craftId, parkedSeat
     * and parkedChest are recorded by park for use by recapture.
     */
    private static ItemStack boxed;
    private static UUID craftId;
    private static BlockPos parkedSeat;
    private static BlockPos parkedChest;

    /**
     * Holds a gate's source position and placed state, plus turned: the same state with its
     * horizontal facing replaced by func_176746_e of the old value; park fills in parked.
     */
    private static final class Gate {
        final BlockPos source;
        final IBlockState placed, turned;
        BlockPos parked;
        Gate(BlockPos source, IBlockState placed) {
            this.source = source;
            this.placed = placed;
            turned = placed.func_177226_a(BlockHorizontal.field_185512_D,
                placed.func_177229_b(BlockHorizontal.field_185512_D)
                    .func_176746_e());
        }
    }

    /**
     * Every check failure goes through here, so each message carries the stage and tick count.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("optional-decor Taxi stage="
            + stage + " tick=" + ticks + " " + message);
    }

    static boolean tick(Minecraft mc)
            throws ExecutionException, InterruptedException {
        mc.func_147108_a(null);
        // The counter is incremented before the test, so the 1200th call within one stage fails;
        // the message records the player's state to help diagnose the stall.
        require(++ticks < 1200, "timeout player=" + mc.field_71439_g.func_180425_c()
            + " mode=" + mc.field_71442_b.func_178889_l()
            + " selected=" + mc.field_71439_g.field_71071_by.field_70461_c
            + " held=" + mc.field_71439_g.func_184614_ca());
        // While a job is outstanding nothing else runs. A false result, which only park can return
        // when no craft is found, leaves the stage unchanged, so the same stage is resubmitted.
        if (pending != null) {
            if (!pending.isDone()) return false;
            boolean complete = pending.get();
            pending = null;
            if (complete) {
                stage++;
                ticks = 0;
            }
            // Only the job that finishes stage 3 makes this true.
            return stage == 4;
        }
        if (stage == 1) {
            // Waits at least 15 ticks, and until the client is in creative mode, has selected
            // index 0 with an empty hand, is within 0.1 of X, Y, Z by func_70092_e, and sees
            // PILOT_SEAT at SEAT.
            if (ticks < 15 || mc.field_71442_b.func_178889_l() != GameType.CREATIVE
                || mc.field_71439_g.field_71071_by.field_70461_c != 0
                || !mc.field_71439_g.func_184614_ca().func_190926_b()
                || mc.field_71439_g.func_70092_e(X, Y, Z) > 0.1
                || mc.field_71441_e.func_180495_p(SEAT).func_177230_c()
                    != ModBlocks.PILOT_SEAT) return false;
            // Use the real Pilot Seat block to mount the real player.
            mc.field_71442_b.func_187099_a(mc.field_71439_g,
                mc.field_71441_e, SEAT, EnumFacing.UP,
                new Vec3d(SEAT).func_72441_c(.5, .5, .5), EnumHand.MAIN_HAND);
            // The stage advances right after the click without waiting for confirmation; park
            // later checks that the player really became the craft's rider.
            stage++;
            ticks = 0;
            return false;
        }
        // Gives the park transfer 80 ticks before recapture inspects the world.
        if (stage == 3 && ticks < 80) return false;
        pending = mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP actor = (EntityPlayerMP) mc.func_71401_C()
                .func_184103_al().func_181057_v().get(0);
            // The setup and recapture branches always return true; the stage-2 branch passes on
            // park's result.
            if (stage == 0) setup(world, actor);
            else if (stage == 2) return park(world, actor);
            else recapture(world);
            return true;
        });
        return false;
    }

    /**
     * Builds the scene on the prepared platform: a gate per loaded mod, and a chest whose slot 9
     * holds a box with labelled cargo in the box's own Items list. It then empties the actor's
     * hand and moves the actor to X, Y, Z; the last two arguments give the facing.
     */
    private static void setup(WorldServer world, EntityPlayerMP actor) {
        ForeignBuildingLiveChecks.prepareWheeledPlatform(world, actor);
        NBTTagList slots = new NBTTagList();
        if (Loader.isModLoaded("fp")) {
            placeGate(world, actor, BASE.func_177982_a(5, 2, 2),
                "fp:color_gate_0");
            cargo(slots, 23, new ItemStack(
                Block.func_149684_b("fp:color_glas"), 3, 4),
                "Marked observation glass");
        }
        if (Loader.isModLoaded("industrialrenewal")) {
            placeGate(world, actor, BASE.func_177982_a(5, 2, 3),
                "industrialrenewal:catwalk_gate");
            cargo(slots, 17, new ItemStack(
                Block.func_149684_b("industrialrenewal:catwalk_gate"), 2),
                "Spare catwalk gates");
        }
        require(LiveGallery.place(world, actor, new ItemStack(
            Blocks.field_150486_ae), CHEST.func_177977_b(), EnumFacing.UP,
            .5F, 1, .5F), "placing chest");
        NBTTagCompound inventory = new NBTTagCompound();
        inventory.func_74782_a("Items", slots);
        // boxed itself is kept so assertBox can compare slot 9 exactly, including labels and
        // counts; the chest receives the func_77946_l result instead.
        boxed = new ItemStack(Blocks.field_190987_dv);
        boxed.func_77983_a("BlockEntityTag", inventory);
        ((IInventory) world.func_175625_s(CHEST)).func_70299_a(9,
            boxed.func_77946_l());
        actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        actor.field_71069_bz.func_75142_b();
        // Start from an explicit position and facing.
        actor.field_71135_a.func_147364_a(X, Y, Z, 0, 40);
    }

    private static void placeGate(WorldServer world, EntityPlayerMP actor,
            BlockPos at, String name) {
        Block block = Block.func_149684_b(name);
        // Rejects both null and Blocks.field_150350_a, so an unknown name fails with that name in
        // the message.
        require(block != null && block != Blocks.field_150350_a,
            "missing gate " + name);
        require(LiveGallery.place(world, actor, new ItemStack(block),
            at.func_177977_b(), EnumFacing.UP, .5F, 1, .5F), "placing " + name);
        IBlockState placed = world.func_180495_p(at);
        // The gate must expose the horizontal facing property, because Gate derives its turned
        // state from it.
        require(placed.func_177230_c() == block
            && placed.func_177227_a().contains(
            BlockHorizontal.field_185512_D), "native facing " + name);
        gates.add(new Gate(at, placed));
    }

    /**
     * Names the stack with label, serialises it and adds its Slot byte; for example, the glass
     * entry is 3 items with metadata 4 in Slot 23. An empty stack fails first.
     */
    private static void cargo(NBTTagList slots, int index, ItemStack item,
            String label) {
        require(!item.func_190926_b(), "missing chest cargo " + label);
        item.func_151001_c(label);
        NBTTagCompound slot = item.func_77955_b(new NBTTagCompound());
        slot.func_74774_a("Slot", (byte) index);
        slots.func_74742_a(slot);
    }

    /**
     * Uses the first loaded craft that is not mid-transfer, has a structure, and has field_70165_t
     * within 12 of X; it returns false if there is none, so the stage retries. It checks the
     * rider, the carried contents, and that the gate and chest sources are gone from the world. It
     * then sets field_70177_z to 90 before planning, so the plan shows where the seat, gates and
     * chest will land.
     */
    private static boolean park(WorldServer world, EntityPlayerMP actor)
            throws Exception {
        for (EntityGroundVehicle craft : VehicleLookup.loaded(world)) {
            if (craft.transferInProgress || craft.structure == null
                || Math.abs(craft.field_70165_t - X) > 12) continue;
            require(!craft.hover && craft.func_184179_bs() == actor,
                "real player entered Taxi");
            craftId = craft.func_110124_au();
            assertCarried(craft.structure, craft.view, false);
            for (Gate gate : gates)
                require(world.func_180495_p(gate.source).func_177230_c()
                    != gate.placed.func_177230_c(),
                    "gate source released " + gate.placed);
            require(world.func_175625_s(CHEST) == null,
                "cargo chest source released");
            // Stop the craft for parking, then dismount the real player.
            craft.stopForParking();
            actor.func_184210_p();
            craft.field_70177_z = 90;
            VehicleRotation.Plan plan = VehicleRotation.plan(craft);
            parkedSeat = plan.origin.func_177971_a(plan.structure.seat);
            // If several cells matched, the last would win; assertCarried has already required
            // exactly one of each.
            for (VehicleStructure.Cell cell : plan.structure.cells) {
                for (Gate gate : gates)
                    if (cell.state.func_177230_c()
                            == gate.placed.func_177230_c())
                        gate.parked = plan.origin.func_177971_a(cell.pos);
                if (cell.state.func_177230_c() == Blocks.field_150486_ae)
                    parkedChest = plan.origin.func_177971_a(cell.pos);
            }
            require(parkedChest != null, "parked chest position");
            for (Gate gate : gates)
                require(gate.parked != null, "parked position for "
                    + gate.placed);
            // Returns true as soon as the transfer starts; completion is confirmed by recapture
            // after the stage-3 wait.
            VehicleTransfer.park(world, craft, plan.origin, actor, false);
            return true;
        }
        return false;
    }

    private static void recapture(WorldServer world) {
        // The craft entity must be gone and no transfer may still be pending.
        require(world.func_175733_a(craftId) == null
            && !VehicleTransfer.pending(world), "parking completed");
        for (Gate gate : gates)
            require(world.func_180495_p(gate.parked) == gate.turned,
                "parked gate orientation " + gate.turned);
        assertBox((IInventory) world.func_175625_s(parkedChest));
        VehicleScan scan = new VehicleScan(world, parkedSeat);
        // Runs the scan in steps of 256 for at most 1000 steps; afterwards a result must exist
        // with no error.
        for (int i = 0; i < 1000 && !scan.step(256); i++) {}
        require(scan.result != null && scan.error == null,
            "parked vehicle rescan " + scan.error);
        assertCarried(scan.result, new VehicleWorld(world, scan.result), true);
        // Prints one PASS line per gate, so nothing is printed when no gate was placed.
        for (Gate gate : gates)
        System.out.println("[evmevel] optional-decor-taxi PASS "
            + gate.turned + ", marked nested chest, rotated park and recapture");
    }

    /**
     * For each gate, requires exactly one cell of its block, in the placed state before parking or
     * the turned state after. It also requires exactly one chest cell, whose inventory, read
     * through view, must match the box.
     */
    private static void assertCarried(VehicleStructure structure,
            VehicleWorld view, boolean rotated) {
        for (Gate gate : gates) {
            int matches = 0;
            IBlockState expected = rotated ? gate.turned : gate.placed;
            for (VehicleStructure.Cell cell : structure.cells) {
                if (cell.state.func_177230_c()
                        != expected.func_177230_c()) continue;
                // States are compared by reference, so a difference in any other property also
                // fails.
                require(cell.state == expected,
                    "carried gate orientation " + expected);
                matches++;
            }
            require(matches == 1, "expected one "
                + expected.func_177230_c().getRegistryName());
        }
        int chests = 0;
        for (VehicleStructure.Cell cell : structure.cells)
            if (cell.state.func_177230_c() == Blocks.field_150486_ae) {
                assertBox((IInventory) view.func_175625_s(cell.pos));
                chests++;
            }
        require(chests == 1, "expected one cargo chest");
    }

    /**
     * Every slot must be empty except slot 9, which must pass ItemStack.func_77989_b against
     * boxed.
     */
    private static void assertBox(IInventory chest) {
        require(chest != null, "missing native chest");
        for (int i = 0; i < chest.func_70302_i_(); i++)
            require(ItemStack.func_77989_b(chest.func_70301_a(i),
                i == 9 ? boxed : ItemStack.field_190927_a),
                "cargo slot " + i);
    }
}
