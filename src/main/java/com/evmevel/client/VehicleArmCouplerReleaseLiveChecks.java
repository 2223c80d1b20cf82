/*
 * Runs a live, frame-by-frame scenario on the in-process client and server. A vehicle made of two
 * controller sections is joined through a gear arm that carries a captured coupler; it is
 * assembled, boarded, and its arm is set moving, then a survival-mode click on a coupler splits it
 * while the arm is partway through its motion. tick is called once per client frame and advances a
 * static stage counter through 0, 1, 2, 6, 7, 3, 4, 5 and optionally 23, handing world work to the
 * server thread and waiting for the result. Static fields carry the vehicle UUID, vehicle-local
 * positions, the pre-release ownership count and the aim point between stages. Assertions go
 * through need, which counts checks and throws with the current stage and frame count.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ModItems;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.BuildingBlockCompat;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleArmCouplerControl;
import com.evmevel.vehicle.VehicleArmCouplerFixture;
import com.evmevel.vehicle.VehicleArmCouplerPairs;
import com.evmevel.vehicle.VehicleArmCouplerReleasePlan;
import com.evmevel.vehicle.VehicleArmCouplers;
import com.evmevel.vehicle.VehicleCouplerTopology;
import com.evmevel.vehicle.VehicleCouplingTransfer;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleScopedSplitColdChecks;
import com.evmevel.vehicle.VehicleScopedSplitPreparationChecks;
import com.evmevel.vehicle.VehicleScopedSplitRecoveryChecks;
import com.evmevel.vehicle.VehicleSeatSettings;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/**
 * Holds no instances. Every field is static and persists between tick calls, and nothing in the
 * class resets them, so it runs one scenario per class load.
 */
public final class VehicleArmCouplerReleaseLiveChecks {
    /**
     * stage is the current step of tick. frames counts tick calls since the last stage change and
     * is reset to 0 at each transition, so the 1800-frame timeout applies per stage. checks counts
     * every need call and is reported in the final PASS line.
     */
    private static int stage, frames, checks;
    /**
     * Server world total time recorded right after an input is sent (the stage 7 item use, the
     * stage 4 release packet). Later stages measure their 40, 150 and 200 tick budgets against it.
     */
    private static long started;
    /**
     * parent is the UUID of the assembled vehicle; it is looked up again each time it is used and
     * must survive the split. beforeGeneration is the coupler association generation read right
     * after assembly.
     */
    private static UUID parent, beforeGeneration;
    private static VehicleScan scan;
    /**
     * Both positions are fixture positions minus scan.origin, so they address cells in the
     * vehicle's own view rather than in the world.
     */
    private static BlockPos localArm, nativeHead;
    /**
     * Arm progress read from the server when the release click is accepted in stage 4; it is used
     * only in the PASS line.
     */
    private static double releasePhase;
    /**
     * Total from owned(...) taken just before the release click. After the split, the two outputs
     * together must add up to the same number.
     */
    private static int owned;
    /**
     * Feet position where aim placed the player. Stages 7 and 4 wait until the client player is
     * within 0.2 blocks of it (squared distance .04).
     */
    private static Vec3d aimFeet;
    /**
     * done makes later tick calls return true at once. submitted stops the plan-only path from
     * preparing and submitting the split a second time.
     */
    private static boolean done, submitted;
    /**
     * Filled by the failure callback of the submitted coupling transfer; stage 5 fails as soon as
     * it is non-null.
     */
    private static String transferError;
    /**
     * Makes blocked print its diagnostic only once per run.
     */
    private static boolean diagnosed;

    /**
     * The dimension 0 world of the in-process server; every world read and edit in this class goes
     * through it.
     */
    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }
    /**
     * The first player in the server's player list, which is the acting player for every
     * server-side step.
     */
    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }
    /**
     * Looks parent up by UUID in the server world on each call, so it returns null before assembly
     * and whenever no such entity is present. If the UUID belongs to another entity type, the cast
     * throws.
     */
    private static EntityGroundVehicle craft(Minecraft mc) {
        return parent == null ? null : (EntityGroundVehicle) world(mc).func_175733_a(parent);
    }
    /**
     * A false condition aborts the whole run; the message carries stage and frames so the failure
     * shows where it happened. checks is incremented before the test, so it counts passing and
     * failing calls alike.
     */
    private static void need(boolean condition, String why) {
        checks++;
        if (!condition) throw new IllegalStateException("Captured-arm release: " + why + " stage=" + stage + " frames=" + frames);
    }
    /**
     * Counts the cells a vehicle accounts for: its structure cells plus the payload cells of every
     * gear arm whose payload is present and not materialized. Example: 40 structure cells and one
     * arm holding an unmaterialized 3-cell payload give 43; a materialized payload adds nothing.
     */
    private static int owned(EntityGroundVehicle craft) {
        int total = craft.structure.cells.size();
        for (TileEntity tile : craft.view.tiles.values()) {
            if (tile instanceof GearTileEntity) {
                GearTileEntity arm = (GearTileEntity) tile;
                if (arm.payload() != null && !arm.payload().materialized()) total += arm.payload().blocks.cells.size();
            }
        }
        return total;
    }
    /**
     * Collects live vehicles that have a structure and whose x and z both lie strictly between
     * 1850 and 1950. Entities flagged dead are skipped. Stage 5 expects exactly two such vehicles
     * after the split.
     */
    private static List<EntityGroundVehicle> outputs(WorldServer world) {
        List<EntityGroundVehicle> out = new ArrayList<>();
        for (Entity entity : world.field_72996_f) {
            if (!(entity instanceof EntityGroundVehicle) || entity.field_70128_L) continue;
            EntityGroundVehicle vehicle = (EntityGroundVehicle) entity;
            if (vehicle.structure == null || vehicle.field_70165_t <= 1850 ||
                    vehicle.field_70165_t >= 1950 || vehicle.field_70161_v <= 1850 ||
                    vehicle.field_70161_v >= 1950) continue;
            out.add(vehicle);
        }
        return out;
    }
    /**
     * Runs on the server thread. After the fixture is built, a second controller is added six
     * blocks along z and both controllers get the placement handler. A pilot seat goes beside the
     * second controller, then an impulse engine and one named chest per section. Finally the scan
     * is prepared from the fixture seat.
     */
    private static void setup(Minecraft mc) {
        WorldServer world = world(mc);
        EntityPlayerMP player = actor(mc);
        VehicleArmCouplerFixture.setup(world, player);
        BlockPos base = VehicleArmCouplerFixture.BASE;
        world.func_180501_a(base.func_177982_a(0, 2, 6), ModBlocks.VEHICLE_CONTROLLER
                .func_176223_P(), 2);
        // Calls the block's placement handler with the actor and an item stack for both controller
        // positions, including the one the fixture placed, so each receives the same per-placement
        // setup a player placement would give.
        for (BlockPos controller : new BlockPos[] {base.func_177982_a(0, 2, 0),
                base.func_177982_a(0, 2, 6)}) ModBlocks.VEHICLE_CONTROLLER.func_180633_a(
                world, controller, world.func_180495_p(controller), player,
                new ItemStack(ModBlocks.VEHICLE_CONTROLLER));
        BlockPos seat = base.func_177982_a(1, 2, 6);
        world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
        ModBlocks.PILOT_SEAT.func_180633_a(world, seat, world.func_180495_p(seat), player,
                new ItemStack(ModBlocks.PILOT_SEAT));
        world.func_180501_a(base.func_177982_a(2, 2, 8), Block.func_149684_b("evmevel:impulse_engine")
                .func_176223_P(), 2);
        // Section 0 puts its chest at z offset 0 with 7 diamonds, and section 1 puts its chest at
        // z offset 9 with 11. Stage 5 requires exactly 2 chests holding 18 diamonds in total
        // across both outputs.
        for (int section = 0; section < 2; section++) {
            BlockPos at = base.func_177982_a(2, 2, section == 0 ? 0 : 9);
            world.func_180501_a(at, Blocks.field_150486_ae.func_176223_P(), 2);
            TileEntityChest chest = (TileEntityChest) world.func_175625_s(at);
            chest.func_70299_a(0, new ItemStack(Items.field_151045_i, section == 0 ? 7 : 11));
            chest.func_190575_a("Arm release section " + section);
        }
        scan = new VehicleScan(world, base.func_177971_a(VehicleArmCouplerFixture.SEAT));
        scan.holdSource();
        scan.measureWeight();
    }
    /**
     * Compares each scanned cell with what the world holds at origin plus cell.pos, logs findings,
     * and writes the differing cells to a compressed NBT file. One counter is shared by unloaded
     * cells, invalid cached tiles and real differences, and the loop stops when it reaches 8. Rows
     * are kept only for real differences, and no file is written when there are none.
     */
    private static void nativeDifference(WorldServer world, VehicleStructure source,
            BlockPos origin, File output) throws Exception {
        NBTTagList differences = new NBTTagList();
        int count = 0;
        for (VehicleStructure.Cell cell : source.cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            // Unloaded cells are logged and counted but never compared.
            if (!world.func_175668_a(at, false)) {
                System.out.println("[evmevel][reprolab] native-receipt-cold-cell "
                        + cell.pos);
                if (++count < 8) continue;
                break;
            }
            IBlockState state = world.func_180495_p(at);
            // Reads the chunk's tile map directly, so only a tile already stored at that position
            // is seen.
            TileEntity tile = world.func_175726_f(at).func_177434_r().get(at);
            // Tiles already flagged invalid are logged and counted instead of compared.
            if (tile != null && tile.func_145837_r()) {
                System.out.println("[evmevel][reprolab] native-receipt-invalid-cached-tile "
                        + cell.pos);
                if (++count < 8) continue;
                break;
            }
            NBTTagCompound expected = cell.tileData();
            // The world tile's NBT is shifted by ORIGIN minus origin, bringing world coordinates
            // back into the scan-local frame of cell.tileData(). For example, origin (100,64,200)
            // gives an offset of (-100,-64,-200). The result is then canonicalized against the
            // expected state so both sides are in the same form.
            NBTTagCompound actual = tile == null ? null : VehicleTileData.translated(
                    tile.func_189515_b(new NBTTagCompound()),
                    BlockPos.field_177992_a.func_177973_b(origin));
            if (actual != null) actual = BuildingBlockCompat
                    .canonical(cell.state, actual);
            // For pilot seats, both tags are passed through the private
            // VehicleSeatSettings.clearSignalEdges by reflection before comparison, so whatever
            // that method clears is not reported. Reflection throws if the method is absent.
            if (tile instanceof TileEntityPilotSeat) {
                Method clear = VehicleSeatSettings.class.getDeclaredMethod(
                        "clearSignalEdges", NBTTagCompound.class);
                clear.setAccessible(true);
                if (expected != null) clear.invoke(null, expected);
                if (actual != null) clear.invoke(null, actual);
            }
            // Block states are compared by reference, since each distinct state is a shared
            // instance. Tile data is compared with equals, null against null counting as equal.
            if (state == cell.state && Objects.equals(expected, actual)) continue;
            NBTTagCompound row = new NBTTagCompound();
            row.func_74772_a("Cell", cell.pos.func_177986_g());
            row.func_74778_a("ExpectedState", cell.state.toString());
            row.func_74778_a("ActualState", state.toString());
            if (expected != null) row.func_74782_a("Expected", expected);
            if (actual != null) row.func_74782_a("Actual", actual);
            differences.func_74742_a(row);
            // The key union is sorted so the output order is stable. At most 16 differing keys are
            // reported, each as key:expectedTypeId/actualTypeId, with absent for the side that
            // lacks the key. Example: a list tag present only in expected prints as key:9/absent.
            Set<String> keys = new TreeSet<>();
            if (expected != null) keys.addAll(expected.func_150296_c());
            if (actual != null) keys.addAll(actual.func_150296_c());
            List<String> changed = new ArrayList<>();
            for (String key : keys) {
                if (Objects.equals(expected == null ? null : expected.func_74781_a(key),
                        actual == null ? null : actual.func_74781_a(key)) ||
                        changed.size() >= 16) continue;
                changed.add(key + ":" + (expected != null && expected.func_74764_b(key) ?
                        expected.func_74781_a(key).func_74732_a() : "absent") + "/" +
                        (actual != null && actual.func_74764_b(key) ?
                        actual.func_74781_a(key).func_74732_a() : "absent"));
            }
            System.out.println("[evmevel][reprolab] native-receipt-difference cell="
                    + cell.pos + " state=" + (state == cell.state) + " ownKeys=" + changed);
            if (++count >= 8) break;
        }
        // The file is written only when at least one difference row exists, and the output
        // directory is created first.
        if (differences.func_74745_c() == 0) return;
        NBTTagCompound result = new NBTTagCompound();
        result.func_74782_a("Differences", differences);
        output.mkdirs();
        try (FileOutputStream stream = new FileOutputStream(new File(output,
                "native-receipt-source-difference.nbt"))) {
            CompressedStreamTools.func_74799_a(result, stream);
        }
    }
    /**
     * The generation is always recorded, because stage 3 and receipt compare against it. The
     * stricter assembly checks run only when the evmevel.scopedSplitKnownBefore property is
     * true.
     */
    private static void assemblyReceipt(EntityGroundVehicle craft) {
        beforeGeneration = craft.couplerAssociationGeneration();
        if (!Boolean.getBoolean("evmevel.scopedSplitKnownBefore")) return;
        need(beforeGeneration != null && craft.couplerScopeReady(),
                "genuine native assembly publishes external Before generation");
        // Right after assembly, observation must find exactly two heads, and they must form
        // exactly one parking pair.
        VehicleArmCouplers.Snapshot heads = VehicleArmCouplers.observe(craft);
        need(heads.heads.size() == 2 && VehicleArmCouplerPairs.discoverForParking(
                heads).pairs.size() == 1, "native chosen receipt retains actual complete pair");
        // Each head's association must be in state 2 and scoped to its own head, this vehicle's
        // UUID and the recorded generation.
        for (VehicleArmCouplers.Head head : heads.heads) {
            need(head.association != null && head.association.state == 2
                    && head.association.scope(
                            head.association.head, craft.func_110124_au(), beforeGeneration),
                    "every genuine native head starts with matching external expected proof");
        }
    }
    /**
     * Post-split check for each output vehicle, skipped entirely when VehicleArmCouplers.runtime()
     * is false. It needs a ready generation, which in known-before mode must differ from
     * beforeGeneration. Every observed head must be released and associated so that it permits
     * being unpaired under this vehicle and generation. No parking pair may be found, so released
     * heads that coincide stay apart.
     */
    private static void receipt(EntityGroundVehicle craft) {
        if (!VehicleArmCouplers.runtime()) return;
        UUID generation = craft.couplerAssociationGeneration();
        need(generation != null && craft.couplerScopeReady(),
                "accepted split has installed external receipt");
        if (Boolean.getBoolean("evmevel.scopedSplitKnownBefore")) need(!generation.equals(
                beforeGeneration), "split chooses fresh output generation after authentic Before");
        VehicleArmCouplers.Snapshot observed = VehicleArmCouplers.observe(craft);
        need(!observed.heads.isEmpty(), "split retains actual released head");
        for (VehicleArmCouplers.Head head : observed.heads) {
            need(head.released && head.association != null && head.association
                    .permitsUnpaired(head.association.head, craft.func_110124_au(), generation),
                    "all retained native/captured heads rekey to output owner/generation");
        }
        need(VehicleArmCouplerPairs.discoverForParking(observed).pairs.isEmpty(),
                "scoped split does not rejoin coincident released heads");
    }

    /**
     * True only when the environment variable is exactly "1". The release click then targets the
     * captured coupler in the arm payload instead of the native head, and stage 5 also runs
     * orphanControls.
     */
    private static boolean capturedClick() {
        return "1".equals(System.getenv("VANDOR_LABS_COUPLER_ARM_RELEASE_CAPTURED_ONLY"));
    }

    /**
     * Returns the payload address of the first coupler cell in the payload of the arm at localArm.
     * It returns null when that arm is missing, has no payload or carries no coupler.
     */
    private static VehicleArmCouplers.Address capturedAddress(EntityGroundVehicle vehicle) {
        GearTileEntity arm = (GearTileEntity) vehicle.view.func_175625_s(localArm);
        if (arm == null || arm.payload() == null) return null;
        for (VehicleStructure.Cell cell : arm.payload().blocks.cells) {
            if (cell.state.func_177230_c() instanceof BlockCoupler) return VehicleArmCouplers
                    .Address.payloadCell(localArm, cell.pos);
        }
        return null;
    }

    /**
     * A null hit, a hit on another vehicle or a non-COUPLER action is rejected. For the release
     * click in captured mode, the hit must equal capturedAddress. Otherwise (the first aim with
     * release false, or a release in native mode) the hit must be a native cell with no captured
     * address, located at nativeHead.
     */
    private static boolean intended(VehicleInteraction.Target hit,
            EntityGroundVehicle vehicle, boolean release) {
        if (hit == null || hit.craft != vehicle || hit.hit.action !=
                VehicleSelection.Action.COUPLER) return false;
        return release && capturedClick() ? Objects.equals(hit.hit.capturedCoupler,
                capturedAddress(vehicle)) : hit.hit.capturedCoupler == null &&
                hit.hit.cell.pos.equals(nativeHead);
    }

    /**
     * Uses the first coupler cell in the arm's payload, which must carry the released flag and a
     * control valid for the actor. Toggling the manual latch twice exercises both directions.
     * After each toggle, LOCKED must equal control.requested() and the vehicle must still have
     * zero joints. A payload with no coupler throws.
     */
    private static void orphanControls(EntityGroundVehicle vehicle, GearTileEntity arm,
            EntityPlayerMP actor) {
        for (VehicleStructure.Cell cell : arm.payload().blocks.cells) {
            if (!(cell.state.func_177230_c() instanceof BlockCoupler)) continue;
            need(cell.tileBoolean("VehicleArmCouplerReleased"),
                    "detached head retains actual release proof");
            VehicleArmCouplerControl control = VehicleArmCouplerControl.resolve(
                    vehicle, arm.func_174877_v(), cell.pos);
            need(control != null && control.valid(actor),
                    "released captured control still authorizes actual nearby actor");
            for (int i = 0; i < 2; i++) {
                control.toggleManual(actor);
                // The cell is found again by position after the toggle, so the state checked is
                // the one the payload holds now rather than the copy from the outer loop.
                VehicleStructure.Cell now = null;
                for (VehicleStructure.Cell v : arm.payload().blocks.cells) {
                    if (v.pos.equals(cell.pos)) now = v;
                }
                need(now != null && now.state.func_177229_b(BlockCoupler.LOCKED) ==
                        control.requested(), "unpaired released physical latch follows current requested state");
                need(vehicle.articulation.jointCount() == 0,
                        "orphan controls do not recreate a pair");
            }
            return;
        }
        throw new IllegalStateException("Missing released captured head");
    }

    /**
     * Diagnostics only. Exceptions from articulation queries or from head observation and topology
     * are caught and printed, so it can be called on a vehicle in any state. It lists every
     * controller cell with its active flag and at most the first 32 heads.
     */
    private static void describe(EntityGroundVehicle vehicle, GearTileEntity arm, String phase) {
        String articulation;
        try {
            articulation = "constrained=" +
                    vehicle.articulation.constrainsArm(arm.func_174877_v()) +
                    " joints=" + vehicle.articulation.jointCount();
        } catch (RuntimeException failure) {
            articulation = "articulation-refused " + failure;
        }
        System.out.println("[evmevel][reprolab] release-diagnostic " + phase +
                " root=" + arm.func_174877_v() + " activeRoot=" +
                vehicle.structure.isActive(arm.func_174877_v()) + " " + articulation +
                " obstruction=" + vehicle.articulation.lastObstruction +
                " budgets=" + vehicle.articulation.budgetStops);
        for (VehicleStructure.Cell cell : vehicle.structure.cells) {
            if (!(cell.state.func_177230_c() instanceof BlockVehicleController)) continue;
            System.out.println("[evmevel][reprolab] release-controller pos=" +
                    cell.pos + " active=" + vehicle.structure.isActive(cell.pos));
        }
        try {
            VehicleArmCouplers.Snapshot observed = VehicleArmCouplers.observe(vehicle);
            System.out.println("[evmevel][reprolab] release-head-count=" +
                    observed.heads.size());
            for (int i = 0; i < Math.min(32, observed.heads.size()); i++) {
                VehicleArmCouplers.Head head = observed.heads.get(i);
                System.out.println("[evmevel][reprolab] release-head address=" +
                        head.address + " carrier=" + head.carrier + " active=" +
                        vehicle.structure.isActive(head.carrier) + " native=" +
                        head.nativeCell + " alias=" + head.legacyCell + " pivot=" +
                        head.x + "," + head.y + "," + head.z + " locked=" + head.locked +
                        " requested=" + head.requested + " released=" + head.released);
            }
            VehicleCouplerTopology topology = VehicleCouplerTopology.forParking(
                    vehicle.structure, vehicle.view,
                    VehicleArmCouplerPairs.discoverForParking(observed));
            System.out.println("[evmevel][reprolab] release-topology sections=" +
                    topology.sections.size() + " links=" + topology.links.size());
        } catch (RuntimeException failure) {
            System.out.println("[evmevel][reprolab] release-topology-refused " +
                    failure);
        }
    }

    /**
     * Prints once why arm motion is blocked. Each arm component whose box differs between the
     * current progress and one step of 1/24 earlier is swept, moved into world space, and checked
     * against world collision boxes, against foreign boxes in the vehicle's own view, and for
     * whether its area is loaded. A component is printed only if it has a hit, a foreign overlap
     * or an unloaded area, and at most 8 are printed.
     */
    private static void blocked(EntityGroundVehicle vehicle, GearTileEntity arm) {
        if (diagnosed) return;
        diagnosed = true;
        describe(vehicle, arm, "blocked");
        // Compare the arm boxes now and one step back to find what blocks the motion.
        List<AxisAlignedBB> before = GearGeometry.boxes(arm, arm.progress());
        // One step back is progress minus 1/24, clamped at 0. For example, 0.5 gives 0.458333, and
        // 0.02 gives 0.
        List<AxisAlignedBB> after = GearGeometry.boxes(arm, Math.max(0,
                arm.progress() - 1.0 / 24));
        VehiclePose pose = new VehiclePose(vehicle.field_70165_t, vehicle.field_70163_u,
                vehicle.field_70161_v, vehicle.field_70177_z);
        int emitted = 0;
        for (int i = 0; i < after.size() && emitted < 8; i++) {
            if (before.get(i).equals(after.get(i))) continue;
            AxisAlignedBB sweep = GearGeometry.swept(arm, i, before.get(i), after.get(i),
                    arm.progress(), Math.max(0, arm.progress() - 1.0 / 24));
            // The local sweep is placed in the world by the vehicle pose, using half of the
            // structure bounds' max x and max z.
            AxisAlignedBB box = pose.world(sweep, vehicle.structure.bounds.field_72336_d / 2.0,
                    vehicle.structure.bounds.field_72334_f / 2.0);
            List<AxisAlignedBB> hits = vehicle.field_70170_p.func_184144_a(vehicle, box);
            List<AxisAlignedBB> foreign = GearGeometry.foreign(vehicle.view, arm, sweep);
            boolean loaded = vehicle.field_70170_p.func_175706_a(new BlockPos(
                    box.field_72340_a, box.field_72338_b, box.field_72339_c),
                    new BlockPos(box.field_72336_d, box.field_72337_e, box.field_72334_f), false);
            if (loaded && hits.isEmpty() && foreign.isEmpty()) continue;
            System.out.println("[evmevel][reprolab] release-blocked component=" +
                    i + " loaded=" + loaded + " local=" + sweep + " sweep=" + box +
                    " worldHits=" + hits + " foreign=" + foreign);
            emitted++;
        }
    }
    /**
     * Runs on the server thread. In release mode it sets survival mode, selects hotbar slot 0 and
     * empties it, and sends the slot and inventory to the client, which is exactly what stage 4
     * waits to see. Flying is always enabled. It then tries the four horizontal sides of the
     * target, 3 blocks out and 0.75 up, and keeps the first side whose ray hits the intended
     * coupler; if none does, need fails.
     */
    private static void aim(Minecraft mc, boolean release) {
        EntityGroundVehicle craft = craft(mc);
        EntityPlayerMP player = actor(mc);
        if (release) player.func_71033_a(GameType.SURVIVAL);
        player.field_71075_bZ.field_75101_c = true;
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        if (release) {
            player.field_71071_by.field_70461_c = 0;
            player.field_71071_by.func_70299_a(0, ItemStack.field_190927_a);
            player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
            player.field_71069_bz.func_75142_b();
        }
        player.func_70095_a(false);
        VehicleArmCouplers.Address selected = release && capturedClick() ?
                capturedAddress(craft) : null;
        // The target is the center of the native head cell converted to world coordinates, or,
        // when a captured address is selected, the center of its control.
        Vec3d target = selected == null ? craft.toWorld(new Vec3d(nativeHead)
                .func_72441_c(.5, .5, .5), nativeHead) :
                VehicleArmCouplerControl.resolve(craft, selected.arm, selected.cell).center();
        boolean found = false;
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            Vec3d eye = target.func_72441_c(facing.func_82601_c() * 3, .75,
                    facing.func_82599_e() * 3);
            // Shifts the player's box so the eyes land on eye. The box is shrunk by 0.001 so
            // merely touching faces does not count as a collision, and a colliding side is
            // skipped.
            AxisAlignedBB body = player.func_174813_aQ().func_72317_d(
                    eye.field_72450_a - player.field_70165_t,
                    eye.field_72448_b - player.func_70047_e() - player.field_70163_u,
                    eye.field_72449_c - player.field_70161_v);
            if (!world(mc).func_184144_a(player, body.func_186664_h(.001)).isEmpty()) continue;
            double dx = target.field_72450_a - eye.field_72450_a;
            double dy = target.field_72448_b - eye.field_72448_b;
            double dz = target.field_72449_c - eye.field_72449_c;
            // Example for the east side, eye = target+(3,.75,0): dx=-3, dz=0, dy=-.75 gives yaw
            // atan2(3,0)=90° and pitch -atan2(-.75,3) ≈ 14.04°, looking slightly down at the
            // target.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            // Feet go at eye minus eye height, and the connection receives the same position and
            // angles so the client follows. The pointed ray is then cast from this new pose.
            player.func_70634_a(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(),
                    eye.field_72449_c);
            player.field_70177_z = yaw; player.field_70125_A = pitch;
            player.field_71135_a.func_147364_a(player.field_70165_t, player.field_70163_u,
                    player.field_70161_v, yaw, pitch);
            VehicleInteraction.Target hit = VehicleInteraction.pointed(player);
            if (!intended(hit, craft, release)) continue;
            // Records the feet position that the client must reach before stages 7 and 4 act.
            aimFeet = player.func_174791_d(); found = true; break;
        }
        need(found, "actual current-angle ray selects native partner");
    }
    /**
     * Called once per client frame. It returns true once the run has passed and false while it is
     * still in progress; failures throw. Replay mode and stage 23 hand control to
     * VehicleArmOrphanRecaptureLiveChecks before any other work.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (VehicleArmOrphanRecaptureLiveChecks.replay()) {
            if (!VehicleArmOrphanRecaptureLiveChecks.replayTick(mc)) return false;
            System.out.println("[evmevel][reprolab] carried-arm-coupler-release-live PASS savedSplitOrphanRecapture");
            return true;
        }
        if (stage == 23) {
            if (!VehicleArmOrphanRecaptureLiveChecks.tick(mc, parent, localArm)) return false;
            done = true;
            System.out.println("[evmevel][reprolab] carried-arm-coupler-release-live PASS sameOwnerOrphanRecapture");
            return true;
        }
        if (done) return true;
        // Each frame closes any open screen and turns off pause-on-lost-focus, so the client keeps
        // ticking unattended.
        mc.func_147108_a(null);
        mc.field_71474_y.field_82881_y = false;
        // Because frames resets on every stage change, a single stage may use up to 1799 frames.
        // At 1800, client and server state are gathered into the message and need(false) throws.
        if (++frames >= 1800) {
            String server = mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP player = actor(mc);
                EntityGroundVehicle vehicle = craft(mc);
                return "pos=" + player.func_174791_d() + " mode=" + player.field_71134_c.func_73081_b()
                        + " slot=" + player.field_71071_by.field_70461_c + " held=" + player.func_184614_ca()
                        + " " + (vehicle == null ? "no craft" : VehicleArmCouplerFixture.status(vehicle, localArm));
            }).get();
            need(false, "timeout clientPos=" + mc.field_71439_g.func_174791_d() + " mode="
                    + mc.field_71442_b.func_178889_l() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                    + " held=" + mc.field_71439_g.func_184614_ca() + " server=" + server);
        }
        if (stage == 0) {
            mc.func_71401_C().func_152344_a(() -> setup(mc)).get();
            stage = 1;
            frames = 0;
            return false;
        }
        // Waits at least 20 frames and for the client to show creative mode, slot 0 and the
        // redstone transmitter in hand. It then steps the scan with a budget of 256 per frame
        // until the scan reports ready.
        if (stage == 1) {
            if (frames < 20 || mc.field_71442_b.func_178889_l() != GameType.CREATIVE ||
                    mc.field_71439_g.field_71071_by.field_70461_c != 0 ||
                    mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.REDSTONE_TRANSMITTER)
                return false;
            boolean ready = mc.func_71401_C().func_175586_a(() -> scan.step(256)).get();
            if (!ready) return false;
            // One server task derives localArm and nativeHead, compares the world, assembles the
            // vehicle, records the generation, enables hover, boards the actor, expects exactly
            // one joint and sends the structure to the actor. releaseSource runs in finally
            // whatever the outcome, and checked exceptions are wrapped.
            mc.func_71401_C().func_152344_a(() -> {
                try {
                    need(scan.result != null, "actual two-controller source scan: " + scan.error);
                    localArm = VehicleArmCouplerFixture.BASE.func_177971_a(VehicleArmCouplerFixture.ARM)
                            .func_177973_b(scan.origin);
                    nativeHead = VehicleArmCouplerFixture.BASE.func_177971_a(VehicleArmCouplerFixture.SECOND)
                            .func_177973_b(scan.origin);
                    // This comparison must run before assemble, while the source blocks still
                    // stand in the world at the scan origin.
                    nativeDifference(world(mc), scan.result, scan.origin, output);
                    EntityGroundVehicle vehicle = VehicleTransfer.assemble(world(mc),
                            scan.result, scan.origin, actor(mc));
                    parent = vehicle.func_110124_au();
                    assemblyReceipt(vehicle);
                    need(vehicle.setHover(true), "actual two-body Hover admission");
                    need(vehicle.board(actor(mc)), "actor boards retained actual Pilot Seat");
                    need(vehicle.articulation.jointCount() == 1, "initial native bridge");
                    describe(vehicle, (GearTileEntity) vehicle.view.func_175625_s(localArm),
                            "before-capture");
                    VehicleNetwork.send(actor(mc), vehicle.structure, vehicle.func_145782_y(),
                            parent, new BlockPos(vehicle), false, false);
                    VehicleNetwork.state(vehicle);
                } catch (Exception error) {
                    throw new IllegalStateException(error);
                } finally { scan.releaseSource(); }
            }).get();
            stage = 2;
            frames = 0;
            return false;
        }
        // Waits until the client rides the parent vehicle, holds the transmitter and is in
        // creative mode, then dismounts the actor on the server and jumps to stage 6.
        if (stage == 2) {
            if (frames >= 20 && mc.field_71439_g.func_184187_bx() != null &&
                    mc.field_71439_g.func_184187_bx().func_110124_au().equals(parent) &&
                    mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.REDSTONE_TRANSMITTER &&
                    mc.field_71442_b.func_178889_l() == GameType.CREATIVE) {
                mc.func_71401_C().func_152344_a(() -> actor(mc).func_184210_p()).get();
                stage = 6;
                frames = 0;
                return false;
            }
            return false;
        }
        // Once the client shows the dismount, aims at the native head without release mode, so
        // creative mode and the held item are kept.
        if (stage == 6) {
            if (frames >= 20 && mc.field_71439_g.func_184187_bx() == null) {
                mc.func_71401_C().func_152344_a(() -> aim(mc, false)).get();
                stage = 7;
                frames = 0;
                return false;
            }
            return false;
        }
        // Within 0.2 blocks of aimFeet and still holding the transmitter, the client looks
        // straight up, reports slot 0 and the rotation, then uses the held item with the main
        // hand. Stage 3 then waits for the arm to reach a fractional phase.
        if (stage == 7) {
            if (frames >= 8 && mc.field_71439_g.func_184187_bx() == null &&
                    !(mc.field_71439_g.func_70092_e(aimFeet.field_72450_a, aimFeet.field_72448_b,
                            aimFeet.field_72449_c) > .04) &&
                    mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.REDSTONE_TRANSMITTER &&
                    mc.field_71442_b.func_178889_l() == GameType.CREATIVE) {
                mc.field_71439_g.func_70095_a(false);
                mc.field_71439_g.field_70125_A = -90.0F;
                mc.field_71439_g.field_71174_a.func_147297_a(new CPacketHeldItemChange(0));
                mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(
                        mc.field_71439_g.field_70177_z, -90.0F, false));
                mc.field_71442_b.func_187101_a(mc.field_71439_g, mc.field_71441_e, EnumHand.MAIN_HAND);
                started = mc.func_71401_C().func_175586_a(() -> world(mc).func_82737_E()).get();
                stage = 3;
                frames = 0;
                return false;
            }
            return false;
        }
        // Polls the server each frame. After 150 ticks of blocked motion it prints the diagnosis
        // once, and at 200 ticks it fails. When the arm is ready it checks the unchanged
        // generation in known-before mode, stops the vehicle for parking, records owned and aims
        // in release mode.
        if (stage == 3) {
            boolean ready = mc.func_71401_C().func_175586_a(() -> {
                EntityGroundVehicle vehicle = craft(mc);
                need(vehicle != null, "original owner remains");
                GearTileEntity arm = (GearTileEntity) vehicle.view.func_175625_s(localArm);
                if (arm.motionBlocked() && world(mc).func_82737_E() - started > 150)
                    blocked(vehicle, arm);
                need(world(mc).func_82737_E() - started < 200, "actual input/capture reaches fraction: " +
                        VehicleArmCouplerFixture.status(vehicle, localArm));
                // Keeps waiting while the arm reports target, has no payload, has materialized it,
                // or sits outside 0.25 to 0.65. For example, progress 0.3 continues and 0.7 waits.
                if (arm.target() || arm.payload() == null || arm.payload().materialized() ||
                        arm.progress() > .65 || arm.progress() < .25) return false;
                if (Boolean.getBoolean("evmevel.scopedSplitKnownBefore")) need(Objects.equals(
                        beforeGeneration, vehicle.couplerAssociationGeneration()),
                        "native-to-captured publication preserves genuine assembly generation");
                vehicle.stopForParking();
                owned = owned(vehicle);
                describe(vehicle, arm, "fractional-ready phase=" + arm.progress());
                aim(mc, true);
                return true;
            }).get();
            if (!ready) return false;
            stage = 4;
            frames = 0;
            return false;
        }
        // At frame 80 a single line of client state is printed. Progress waits until the client
        // reflects aim(true): survival mode, slot 0, empty hand, not sneaking, not riding, within
        // 0.2 blocks of aimFeet, and a ray hitting the intended coupler on parent.
        if (stage == 4) {
            if (frames == 80) {
                System.out.println("[evmevel][reprolab] release-client-ack pos=" +
                        mc.field_71439_g.func_174791_d() + " mode=" +
                        mc.field_71442_b.func_178889_l() + " slot=" +
                        mc.field_71439_g.field_71071_by.field_70461_c + " held=" +
                        mc.field_71439_g.func_184614_ca() + " riding=" +
                        mc.field_71439_g.func_184187_bx() + " hit=" +
                        VehicleInteraction.pointed(mc.field_71439_g));
            }
            if (mc.field_71442_b.func_178889_l() != GameType.SURVIVAL || mc.field_71439_g.field_71071_by.
                    field_70461_c != 0 || !mc.field_71439_g.func_184614_ca().func_190926_b() ||
                    mc.field_71439_g.func_70093_af() || mc.field_71439_g.func_184187_bx() != null)
                return false;
            VehicleInteraction.Target ready =
                    VehicleInteraction.pointed(mc.field_71439_g);
            if (mc.field_71439_g.func_70092_e(aimFeet.field_72450_a, aimFeet.field_72448_b,
                    aimFeet.field_72449_c) > .04 || ready == null ||
                    !ready.craft.func_110124_au().equals(parent) ||
                    !intended(ready, ready.craft, true)) return false;
            // Reads the arm progress on the server, which must still be strictly between 0 and 1
            // with an unmaterialized payload.
            releasePhase = mc.func_71401_C().func_175586_a(() -> {
                GearTileEntity arm = (GearTileEntity) craft(mc).view.func_175625_s(localArm);
                need(arm.payload() != null && !arm.payload().materialized() &&
                        arm.progress() > 0 && arm.progress() < 1,
                        "real native-partner click remains fractional");
                return arm.progress();
            }).get();
            // Each optional mode is armed on the server against parent before the packet is sent;
            // recovery mode first installs its wire checks on the client.
            if (VehicleScopedSplitPreparationChecks.active()) mc.func_71401_C().func_152344_a(() -> {
                try { VehicleScopedSplitPreparationChecks.arm(world(mc), parent); }
                catch (Exception error) { throw new IllegalStateException(error); }
            }).get();
            if (VehicleScopedSplitColdChecks.active()) mc.func_71401_C().func_152344_a(() ->
                    VehicleScopedSplitColdChecks.arm(world(mc), parent)).get();
            if (VehicleScopedSplitRecoveryChecks.active()) {
                VehicleScopedSplitWireChecks.install(mc);
                mc.func_71401_C().func_152344_a(() -> VehicleScopedSplitRecoveryChecks
                        .arm(world(mc), parent)).get();
            }
            // The release request is packet kind 8, carrying the vehicle's network id, parent as
            // token and the clicked cell position as origin. started is reset so stage 5 budgets
            // count from the send.
            VehicleNetwork.Packet packet = new VehicleNetwork.Packet(8);
            packet.entity = ready.craft.func_145782_y();
            packet.token = parent;
            packet.origin = ready.hit.cell.pos;
            PacketHandler.INSTANCE.sendToServer(packet);
            started = mc.func_71401_C().func_175586_a(() -> world(mc).func_82737_E()).get();
            stage = 5;
            frames = 0;
            return false;
        }
        // The stage 5 branches are tried in order (preparation, cold, recovery, pending, then the
        // default), and the first active one owns the stage.
        if (stage == 5 && VehicleScopedSplitPreparationChecks.active()) {
            if (!mc.func_71401_C().func_175586_a(VehicleScopedSplitPreparationChecks::tick).get())
                return false;
            done = true;
            System.out.println("[evmevel][reprolab] carried-arm-coupler-release-live PASS realPrejournalIOFailure");
            return true;
        }
        // Cold mode returns false every frame, so none of the stage 5 checks below run; only the
        // frame timeout ends this branch.
        if (stage == 5 && VehicleScopedSplitColdChecks.active()) {
            return false;
        }
        if (stage == 5 && VehicleScopedSplitRecoveryChecks.active()) {
            if (!mc.func_71401_C().func_175586_a(VehicleScopedSplitRecoveryChecks::tick).get())
                return false;
            VehicleScopedSplitWireChecks.verify();
            VehicleScopedSplitRecoveryChecks.report();
            done = true;
            System.out.println("[evmevel][reprolab] carried-arm-coupler-release-live PASS scopedCaughtSecondOutput");
            return true;
        }
        if (stage == 5 && VehicleArmReleasePendingChecks.active()) {
            if (!VehicleArmReleasePendingChecks.tick(mc, parent, localArm)) return false;
            done = true;
            return true;
        }
        if (stage == 5) {
            boolean complete = mc.func_71401_C().func_175586_a(() -> {
                // Runs once in plan-only mode. It first waits while the native tile still reports
                // requested, failing after 40 ticks. It then prepares a release plan for the
                // native head and steps it with budget 8192 at most 64 times while pending. READY
                // and a passing recheck are required before the coupling plan is submitted; a
                // failure is stored in transferError.
                if ("1".equals(System.getenv("VANDOR_LABS_COUPLER_ARM_RELEASE_PLAN_ONLY")) &&
                        !submitted) {
                    EntityGroundVehicle vehicle = craft(mc);
                    TileCoupler nativeTile = (TileCoupler) vehicle.view
                            .func_175625_s(nativeHead);
                    if (nativeTile.requested()) {
                        need(world(mc).func_82737_E() - started < 40, "real native packet changes requested state before helper");
                        return false;
                    }
                    VehicleArmCouplerReleasePlan.Prepared prepared =
                            VehicleArmCouplerReleasePlan.prepare(vehicle, actor(mc),
                                    VehicleArmCouplers.Address.nativeCell(nativeHead));
                    VehicleArmCouplerReleasePlan.Status admission = prepared.status();
                    int slice = 0;
                    while (slice < 64 && admission == VehicleArmCouplerReleasePlan
                            .Status.PENDING) {
                        admission = prepared.step(8192);
                        slice++;
                    }
                    need(admission == VehicleArmCouplerReleasePlan.Status.READY,
                            "actual detached split admission: " + admission + " " +
                            prepared.error());
                    need(prepared.recheck(), "actual split immediate recheck: " +
                            prepared.error());
                    VehicleCouplingTransfer.submit(actor(mc), prepared.couplingPlan(),
                            () -> {}, failure -> transferError = failure.toString());
                    submitted = true;
                }
                need(transferError == null, "actual durable split: " + transferError);
                // Keeps waiting, up to 200 ticks from started, until there are exactly two
                // vehicles in the output area and no coupling transfer is pending.
                List<EntityGroundVehicle> out = outputs(world(mc));
                if (out.size() != 2 || VehicleCouplingTransfer.pendingCount(world(mc)) != 0) {
                    EntityGroundVehicle vehicle = craft(mc);
                    String status = vehicle == null ? "missing" : VehicleArmCouplerFixture.status(vehicle, localArm);
                    need(world(mc).func_82737_E() - started < 200,
                            "actual manual release produces two durable owners: count=" +
                            out.size() + " " + status);
                    return false;
                }
                need(VehicleCouplingTransfer.pendingCount(world(mc)) == 0, "split WAL retired");
                Set<UUID> ids = new HashSet<>();
                // Each output needs a unique UUID, no transfer in progress, no ownership block,
                // hover on, a dedicated controller and zero joints. Each also passes receipt.
                // Chests and slot-0 diamonds are tallied. Every arm still holding an
                // unmaterialized payload is counted and must be strictly fractional, and in
                // captured mode it also goes through orphanControls.
                int count = 0, diamonds = 0, chests = 0, arms = 0;
                for (EntityGroundVehicle vehicle : out) {
                    need(ids.add(vehicle.func_110124_au()) && !vehicle.transferInProgress &&
                            !vehicle.ownershipBlocked && vehicle.hover && vehicle.structure.hasDedicatedController() &&
                            vehicle.articulation.jointCount() == 0, "two independent usable Hover vehicles");
                    receipt(vehicle);
                    count += owned(vehicle);
                    for (TileEntity tile : vehicle.view.tiles.values()) {
                        if (tile instanceof TileEntityChest) {
                            chests++;
                            ItemStack item = ((TileEntityChest) tile).func_70301_a(0);
                            need(item.func_77973_b() == Items.field_151045_i, "exact native cargo type");
                            diamonds += item.func_190916_E();
                        }
                        if (tile instanceof GearTileEntity && ((GearTileEntity) tile).payload() != null &&
                                !((GearTileEntity) tile).payload().materialized()) { arms++; need(((GearTileEntity) tile).progress() > 0 &&
                                ((GearTileEntity) tile).progress() < 1, "captured arm remains fractional rather than forced native endpoint");
                        if (capturedClick()) orphanControls(vehicle, (GearTileEntity) tile,
                                actor(mc)); }
                    }
                }
                // The totals must match the setup: 7+11 = 18 diamonds in 2 chests, cell count
                // equal to owned from stage 3, so nothing was lost or duplicated, and exactly one
                // arm still carrying its payload.
                need(count == owned && chests == 2 && diamonds == 18 && arms == 1,
                        "one physical owner for each original cell/cargo/payload");
                // With two distinct UUIDs collected, containing parent means the other output has
                // a new UUID.
                need(ids.contains(parent), "retained UUID plus one fresh detached UUID");
                return true;
            }).get();
            if (!complete) return false;
            // When orphan recapture is active, the run continues in stage 23 instead of finishing
            // here.
            if (VehicleArmOrphanRecaptureLiveChecks.active()) { stage = 23; frames = 0; return false; }
            done = true;
            System.out.println("[evmevel][reprolab] carried-arm-coupler-release-live PASS checks=" +
                    checks + " helperOnly=" + "1".equals(System.getenv("VANDOR_LABS_COUPLER_ARM_RELEASE_PLAN_ONLY")) +
                    " realSurvivalClick captured=" + capturedClick() +
                    " fractional=" + releasePhase + " twoValidHoverVehicles exactOwnership/cargo/nativeAndCapturedHeads");
            return true;
        }
        return false;
    }
    private VehicleArmCouplerReleaseLiveChecks() {}
}
