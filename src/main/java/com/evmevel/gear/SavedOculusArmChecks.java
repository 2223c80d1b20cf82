/*
 * Runs a staged check, one step per client tick. tick first hands off to other check classes when
 * their system properties are set. Otherwise it does the client-side work: it sends the use packet
 * once the player stands at the chosen spot and aims at the right block, sends join settings while
 * the gear screen is open, and samples the rendered Core vertices. It then runs the stage machine
 * as a task on the integrated server and blocks until that task returns. The static stage counter,
 * the sent and settingsSent flags and the started tick link the client side to the server side, so
 * a stage that waits on an interaction advances only after the client has set its flag. Any failed
 * need throws IllegalStateException carrying the stage, the tick and the last status.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.client.GuiModularGear;
import com.evmevel.client.constructors.MachineVisualMotion;
import com.evmevel.client.constructors.TEConstructor;
import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.items.ModItems;
import com.evmevel.network.MessageModularGear;
import com.evmevel.network.MessageModularGearUse;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * This is a client-side scripted check over a saved world with two arms at LEFT and RIGHT beside
 * the Core owned at CORE. It first proves a move is refused and leaves the Core untouched. When
 * evmevel.savedOculusJoined is set, it then joins the arms and carries the whole Core through a
 * reload and reversal. All state is static, so one run covers one world session.
 */
@SideOnly(Side.CLIENT)
public final class SavedOculusArmChecks {
    /**
     * Saved arm bases. Before stage 10 the stages resolve the controller at RIGHT, and from stage
     * 10 on the controller at LEFT; once the arms are joined, both resolve to one controller.
     */
    private static final BlockPos LEFT = new BlockPos(-73, 83, 145);
    private static final BlockPos RIGHT = new BlockPos(-71, 83, 145);
    /**
     * The formed Core owner whose 27 cells are snapshotted. projection uses its block centre as
     * the required final centre.
     */
    private static final BlockPos CORE = new BlockPos(-73, 88, 145);
    /**
     * Read once when the class loads. When false, the run ends with a pass straight after the
     * refusal stage.
     */
    private static final boolean JOINED = Boolean.getBoolean("evmevel.savedOculusJoined");
    /**
     * ticks counts only calls that get past the delegating checks. Timeouts measure ticks -
     * started, where started is set each time a stage begins.
     */
    private static int ticks;
    private static int stage;
    private static int started;
    /**
     * Incremented by every need call, passing or not, and printed in the final PASS line.
     */
    private static int checks;
    /**
     * prepared and detached are counted by the testFault hook installed in stage 0. Both must be
     * non-zero when the refusal stage passes.
     */
    private static int prepared;
    private static int detached;
    /**
     * Makes obstacles log at most once, on the first stage-2 tick that sees a captured payload.
     */
    private static boolean obstacleWitness;
    /**
     * Set by the client once the use packet is sent. The server task reads it to leave stages 1,
     * 14 and 17, and it is cleared again whenever a new interaction stage begins.
     */
    private static boolean sent;
    private static boolean settingsSent;
    private static boolean finished;
    /**
     * Lowest arm progress seen on any server tick after stage 0. It starts at 1.0, so a run that
     * never moves reports 1.0.
     */
    private static double minimum = 1.0D;
    /**
     * Any non-null value fails the refusal stage. It holds the last pose description that broke
     * the Core's original world frame, a vertex error or a duplicate render owner.
     */
    private static String transientPose;
    private static String status = "starting";
    /**
     * Insertion-ordered snapshots keyed by position: Core cell states, Core cell tile NBT, and the
     * support layer under both arms.
     */
    private static final Map<BlockPos, IBlockState> states = new LinkedHashMap<BlockPos, IBlockState>();
    private static final Map<BlockPos, NBTTagCompound> tiles = new LinkedHashMap<BlockPos, NBTTagCompound>();
    private static final Map<BlockPos, IBlockState> supports = new LinkedHashMap<BlockPos, IBlockState>();
    /**
     * Vertex positions of the Core rendered in place, captured once. Captured Cores are compared
     * to it index by index.
     */
    private static List<Vec3d> nativeVertices;
    private static int emittedSamples;
    /**
     * Starts at 9, so the first observed owner count of 9 or fewer replaces it. Together with
     * maximumOwners it forms the range printed on a pass.
     */
    private static int minimumOwners = 9;
    private static int maximumOwners;
    /**
     * Feet position the player was teleported to. ready requires the client player to be back at
     * this point.
     */
    private static Vec3d camera;
    private static Vec3d aim;
    /**
     * Arm block hit by the chosen ray. The client's own trace must hit this same block before the
     * use packet is sent.
     */
    private static BlockPos source;
    /**
     * Horizontal facing of the Core as {x, 0, z}, for example {0, 0, -1}. It stays null until
     * snapshot runs, which keeps client projection off before then.
     */
    private static int[] coreNormal;
    /**
     * Arm whose controller the client edits in the configuration stages.
     */
    private static BlockPos selected;

    /**
     * checks is counted before the test, so every call counts whether it passes or throws.
     */
    private static void need(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("saved-oculus stage=" + stage + " tick=" + ticks + " " + status + ": " + why);
    }

    /**
     * Resolves the controller that governs the arm block at a position. Joined arms resolve to the
     * same instance, which stages 13 and 18 compare by identity. Fails through need if there is no
     * gear tile or no loaded controller.
     */
    private static GearTileEntity root(World world, BlockPos at) {
        TileEntity raw = world.func_175625_s(at);
        need(raw instanceof GearTileEntity, "saved arm exists " + at);
        GearTileEntity owner = ((GearTileEntity) raw).loadedController();
        need(owner != null, "saved loaded controller " + at);
        return owner;
    }

    /** Places the player where a free, unobstructed ray reaches the arm's lower collision boxes. */
    private static void location(EntityPlayerMP actor, GearTileEntity arm) {
        Vec3d target = null;
        Vec3d eye = null;
        RayTraceResult selectedHit = null;
        // Stops at the first accepted candidate. Boxes are tried in the order collisionBoxes
        // returns them.
        for (AxisAlignedBB box : arm.collisionBoxes()) {
            if (target != null) break;
            // Skips boxes whose bottom is more than 1.2 above the arm's base y, so only boxes near
            // the mounting base can be targeted.
            if (box.field_72338_b > arm.func_174877_v().func_177956_o() + 1.2D) continue;
            Vec3d center = new Vec3d((box.field_72340_a + box.field_72336_d) / 2.0D, (box.field_72338_b + box.field_72337_e) / 2.0D,
                    (box.field_72339_c + box.field_72334_f) / 2.0D);
            for (EnumFacing side : EnumFacing.field_176754_o) {
                // Each candidate eye sits 3 blocks out from the box centre along the facing and is
                // raised by 2.0, then 3.0, then 1.5. For example, a centre at (0.5, 1.5, 0.5) with
                // a unit vector of (0, 0, 1) and a lift of 2.0 gives (0.5, 3.5, 3.5).
                for (double lift : new double[]{2.0D, 3.0D, 1.5D}) {
                    Vec3d candidate = center.func_178787_e(new Vec3d(side.func_176730_m()).func_186678_a(3.0D)).func_72441_c(0.0D, lift, 0.0D);
                    // Player-sized body, 0.6 wide, hanging from the candidate eye down by the eye
                    // height and spanning the player's height. A candidate is dropped when the
                    // world reports colliding boxes for it or the second world test on it fails.
                    AxisAlignedBB body = new AxisAlignedBB(candidate.field_72450_a - 0.30D, candidate.field_72448_b - actor.func_70047_e(),
                            candidate.field_72449_c - 0.30D, candidate.field_72450_a + 0.30D,
                            candidate.field_72448_b - actor.func_70047_e() + actor.field_70131_O,
                            candidate.field_72449_c + 0.30D);
                    if (!actor.field_70170_p.func_184144_a(actor, body).isEmpty() || !actor.field_70170_p.func_72917_a(body, actor)) continue;
                    // A candidate is accepted only if the trace from it to the box centre first
                    // hits one of this arm's member blocks, so nothing stands between the eye and
                    // the arm.
                    RayTraceResult hit = GearInteractions.trace(actor.field_70170_p, candidate, center);
                    if (hit != null && arm.members().contains(hit.func_178782_a())) {
                        target = hit.field_72307_f; eye = candidate; selectedHit = hit; break;
                    }
                }
                if (target != null) break;
            }
        }
        // Must come before selectedHit is dereferenced. When no candidate passes, it throws here.
        need(target != null, "actual visible mounting-base ray available");
        source = selectedHit.func_178782_a();
        aim = target;
        // Yaw is atan2(-dx, dz) in degrees and pitch is -atan2(dy, horizontal distance). For
        // example, a target straight along +z gives yaw 0, and one straight along -x gives yaw 90.
        Vec3d offset = target.func_178788_d(eye);
        actor.func_70095_a(false);
        actor.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - actor.func_70047_e(), eye.field_72449_c,
                (float) Math.toDegrees(Math.atan2(-offset.field_72450_a, offset.field_72449_c)),
                (float) -Math.toDegrees(Math.atan2(offset.field_72448_b, Math.hypot(offset.field_72450_a, offset.field_72449_c))));
        // Stored as the feet position (eye minus eye height), matching the teleport, because ready
        // compares it with the client player's position.
        camera = new Vec3d(eye.field_72450_a, eye.field_72448_b - actor.func_70047_e(), eye.field_72449_c);
        // Clears motion so the player does not drift away from camera before ready checks it.
        actor.field_70179_y = 0.0D; actor.field_70181_x = 0.0D; actor.field_70159_w = 0.0D;
    }

    /**
     * Needs a formed owner at CORE. It records the state and written tile NBT of all 3x3x3 cells
     * through core.cell, plus the states of the 3x3 layer one block below each arm base (18
     * positions).
     */
    private static void snapshot(WorldServer world) {
        TileEntity raw = world.func_175625_s(CORE);
        need(raw instanceof TileEntityConstructor && ((TileEntityConstructor) raw).formed(),
                "exact Oculus owner is formed");
        TileEntityConstructor core = (TileEntityConstructor) raw;
        EnumFacing facing = core.facing();
        coreNormal = new int[]{facing.func_82601_c(), 0, facing.func_82599_e()};
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++) {
            BlockPos at = core.cell(x, y, z);
            states.put(at, world.func_180495_p(at));
            TileEntity tile = world.func_175625_s(at);
            // A missing tile in any cell fails here, before its NBT would be written.
            need(tile != null, "all27 original reservations loaded");
            tiles.put(at, tile.func_189515_b(new NBTTagCompound()));
        }
        for (BlockPos base : new BlockPos[]{LEFT, RIGHT}) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos at = base.func_177982_a(x, -1, z);
            supports.put(at, world.func_180495_p(at));
        }
    }

    /**
     * States are compared with ==, which relies on Minecraft sharing one state instance per
     * property combination, so any changed property such as facing fails. Tile data is compared by
     * equals on freshly written NBT.
     */
    private static void unchanged(WorldServer world) {
        for (Map.Entry<BlockPos, IBlockState> entry : states.entrySet()) {
            BlockPos at = entry.getKey();
            need(world.func_180495_p(at) == entry.getValue(), "native Core state/facing unchanged at " + at);
            TileEntity tile = world.func_175625_s(at);
            need(tile != null && tiles.get(at).equals(tile.func_189515_b(new NBTTagCompound())),
                    "exact Core own/opaque fields unchanged at " + at);
        }
        // The support layer is checked by state only. Tile data there is not recorded.
        for (Map.Entry<BlockPos, IBlockState> entry : supports.entrySet())
            need(world.func_180495_p(entry.getKey()) == entry.getValue(), "original mounting/ground support retained " + entry.getKey());
    }

    /**
     * Acts only while the payload is captured, meaning it exists and is not materialized. For each
     * Core cell, it transforms the cell centre and a point one block along the cell's local facing
     * at the current progress. The difference between the two is the facing in world terms, and
     * the centre is then offset by the arm's position.
     */
    private static void projection(GearTileEntity arm, String where) {
        ArmPayload payload = arm.payload();
        if (payload == null || payload.materialized()) return;
        double phase = arm.progress();
        for (VehicleStructure.Cell cell : payload.blocks.cells) if (cell.state.func_177230_c() instanceof BlockConstructorCore) {
            EnumFacing facing = cell.state.func_177229_b(BlockVandorDirectional.FACING);
            Vec3d start = payload.transform(arm, phase, cell.pos.func_177958_n() + 0.5D, cell.pos.func_177956_o() + 0.5D, cell.pos.func_177952_p() + 0.5D);
            Vec3d end = payload.transform(arm, phase, cell.pos.func_177958_n() + 0.5D + facing.func_82601_c(),
                    cell.pos.func_177956_o() + 0.5D, cell.pos.func_177952_p() + 0.5D + facing.func_82599_e());
            Vec3d normal = end.func_178788_d(start);
            start = start.func_178787_e(new Vec3d(arm.func_174877_v()));
            // A transient pose is one whose facing or final centre drifts from the native Core frame.
            if (normal.func_72436_e(new Vec3d(coreNormal[0], coreNormal[1], coreNormal[2])) > 1e-10
                    || (phase == 1.0D && start.func_72436_e(new Vec3d(CORE).func_72441_c(0.5D, 0.5D, 0.5D)) > 1e-10))
                transientPose = where + " phase=" + phase + " center=" + start + " normal=" + normal + " localFacing=" + facing;
            // Logged for every Core cell, whether or not a transient pose was recorded.
            System.out.println("[evmevel][saved-oculus] projection " + where + " phase=" + phase
                    + " center=" + start + " normal=" + normal + " facing=" + facing);
        }
    }

    /**
     * Compares the arm's boxes at the values 1.0 and 23/24, index by index. For each box that
     * differs, it logs the foreign boxes its swept volume meets, labelled as terrain unless one
     * matches a collision box of the other arm's controller. Output only; no need is tested here
     * except inside root.
     */
    private static void obstacles(GearTileEntity arm) {
        List<AxisAlignedBB> before = GearGeometry.boxes(arm, 1.0D);
        List<AxisAlignedBB> after = GearGeometry.boxes(arm, 23.0D / 24.0D);
        int emitted = 0;
        System.out.println("[evmevel][saved-oculus] sweep boxes before=" + before.size() + " after=" + after.size());
        // Boxes are paired by index, so only the shorter list's length is walked. emitted caps the
        // log at 12 hits across all indices.
        for (int i = 0; i < Math.min(before.size(), after.size()) && emitted < 12; i++) if (!before.get(i).equals(after.get(i))) {
            AxisAlignedBB sweep = GearGeometry.swept(arm, i, before.get(i), after.get(i), 1.0D, 23.0D / 24.0D);
            for (AxisAlignedBB hit : GearGeometry.foreign(arm.func_145831_w(), arm, sweep)) {
                String other = "terrain";
                for (BlockPos at : new BlockPos[]{LEFT, RIGHT}) {
                    GearTileEntity peer = root(arm.func_145831_w(), at);
                    if (peer != arm) for (AxisAlignedBB box : peer.collisionBoxes()) if (box.equals(hit))
                        other = "other-independent-arm@" + peer.func_174877_v();
                }
                System.out.println("[evmevel][saved-oculus] obstacle index=" + i + " sweep=" + sweep
                        + " hit=" + hit + " owner=" + other);
                if (++emitted >= 12) break;
            }
        }
    }

    /** Renders the Core into a scratch buffer and reads back the position of every emitted vertex. */
    private static List<Vec3d> emitted(TileEntityConstructor tile) {
        BufferBuilder buffer = new BufferBuilder(1048576);
        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        TEConstructor renderer = (TEConstructor) TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
        // Renders the tile with its own block coordinates as the offset, inside
        // MachineVisualMotion.at(0.0D, ...). Vertex positions therefore come out in world
        // coordinates, which makes them comparable with the captured copy after its transform.
        MachineVisualMotion.at(0.0D, () -> renderer.renderTileEntityFast(tile, tile.func_174877_v().func_177958_n(),
                tile.func_174877_v().func_177956_o(), tile.func_174877_v().func_177952_p(), 0.0F, -1, 1.0F, buffer));
        buffer.func_178977_d();
        // Rejects an empty render and any count above 65536 before the raw buffer is read.
        need(buffer.func_178989_h() > 0 && buffer.func_178989_h() <= 65536,
                "bounded actual authored Core emitted vertices");
        VertexFormat format = buffer.func_178973_g();
        int offset = -1;
        // Byte offset of the first POSITION element in the format. Without one, the format holds
        // no positions to read.
        for (int i = 0; i < format.func_177345_h(); i++)
            if (format.func_177348_c(i).func_177375_c() == VertexFormatElement.EnumUsage.POSITION) {
                offset = format.func_181720_d(i);
                break;
            }
        need(offset >= 0, "actual emitted format includes positions");
        int stride = format.func_177338_f();
        ByteBuffer raw = buffer.func_178966_f();
        List<Vec3d> result = new ArrayList<Vec3d>(buffer.func_178989_h());
        // Each position is read as three floats at i * stride + offset, with x, y and z at byte
        // offsets 0, 4 and 8. For example, with a stride of 28 and an offset of 0, vertex 2 starts
        // at byte 56.
        for (int i = 0; i < buffer.func_178989_h(); i++) {
            int at = i * stride + offset;
            result.add(new Vec3d(raw.getFloat(at), raw.getFloat(at + 4), raw.getFloat(at + 8)));
        }
        return result;
    }

    /**
     * Counts render-ready Core owners: 1 for the in-place Core, plus each render-ready constructor
     * in the captured payload of a distinct controller. It skips payloads that are materialized or
     * have an ownership journal. While the progress is exactly 1.0, it also compares up to 8
     * captured renders against the native vertices.
     */
    private static void clientWitness(Minecraft mc) {
        TileEntity nativeCore = mc.field_71441_e.func_175625_s(CORE);
        int owners = nativeCore instanceof TileEntityConstructor && ((TileEntityConstructor) nativeCore).renderReady() ? 1 : 0;
        // Captured once, on the first tick the in-place Core is render-ready. Later comparisons
        // reuse this list.
        if (nativeVertices == null && owners == 1)
            nativeVertices = emitted((TileEntityConstructor) nativeCore);
        // Identity set, so joined arms that share one controller are counted once.
        Set<GearTileEntity> visited = Collections.newSetFromMap(new IdentityHashMap<GearTileEntity, Boolean>());
        for (BlockPos pos : new BlockPos[]{LEFT, RIGHT}) {
            TileEntity raw = mc.field_71441_e.func_175625_s(pos);
            if (!(raw instanceof GearTileEntity)) continue;
            GearTileEntity arm = ((GearTileEntity) raw).loadedController();
            if (arm == null || !visited.add(arm) || arm.payload() == null || arm.payload().materialized()
                    || arm.payload().hasOwnershipJournal()) continue;
            for (TileEntity body : arm.payload().view(arm).tiles.values()) if (body instanceof TileEntityConstructor
                    && ((TileEntityConstructor) body).renderReady()) {
                owners++;
                // Counted as an owner regardless. A vertex comparison needs native vertices,
                // progress 1.0 and fewer than 8 samples so far.
                if (nativeVertices == null || arm.progress() != 1.0D || emittedSamples >= 8) continue;
                double rendered = GearRenderer.renderedProgress(arm, 1.0F);
                List<Vec3d> captured = emitted((TileEntityConstructor) body);
                // Captured and native renders must have the same vertex count, because vertices
                // are paired by index.
                need(captured.size() == nativeVertices.size(), "native/captured actual authored vertex count unchanged");
                double error = 0.0D;
                for (int i = 0; i < captured.size(); i++) {
                    Vec3d local = captured.get(i);
                    // Each captured vertex is moved into the world with the payload transform at
                    // the rendered progress plus the arm position. Any distance above 1e-4 from
                    // the native vertex at the same index marks a transient pose.
                    Vec3d world = arm.payload().transform(arm, rendered, local.field_72450_a, local.field_72448_b, local.field_72449_c)
                            .func_178787_e(new Vec3d(arm.func_174877_v()));
                    error = Math.max(error, world.func_72438_d(nativeVertices.get(i)));
                }
                System.out.println("[evmevel][saved-oculus] actual-emitted vertices=" + captured.size()
                        + " authority=" + arm.progress() + " rendered=" + rendered + " maxWorldError=" + error
                        + " owners=" + owners); if (error > 1e-4)
                    transientPose = "actual-emitted authority=" + arm.progress() + " rendered=" + rendered +
                            " worldVertexError=" + error;
                emittedSamples++;
            }
        }
        minimumOwners = Math.min(minimumOwners, owners);
        maximumOwners = Math.max(maximumOwners, owners);
        // More than one owner on the same tick means the Core was drawn both in place and as
        // cargo, or twice as cargo.
        if (owners > 1) transientPose = "duplicate native/captured Core render owners=" + owners;
    }

    /**
     * Refreshed by each ready call and shown in the stage timeout message.
     */
    private static String clientSync = "pending";

    /**
     * clientSync is rebuilt before the test so timeouts show the latest values. It is ready only
     * with camera set, creative mode, slot 0, the player within a distance measure of 1e-4 of
     * camera, and the sync acknowledgment.
     */
    private static boolean ready(Minecraft mc) throws Exception {
        boolean ack = ArmInteractionSync.acknowledged(mc);
        clientSync = "clientMode=" + mc.field_71442_b.func_178889_l() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                + " held=" + mc.field_71439_g.func_184614_ca() + " pos=" + mc.field_71439_g.func_174791_d()
                + " wanted=" + camera + " nativeVertices=" + (nativeVertices == null ? 0 : nativeVertices.size())
                + " server=" + ArmInteractionSync.status();
        return camera != null && mc.field_71442_b.func_178889_l() == GameType.CREATIVE
                && mc.field_71439_g.field_71071_by.field_70461_c == 0
                && mc.field_71439_g.func_70092_e(camera.field_72450_a, camera.field_72448_b, camera.field_72449_c) < 1e-4
                && ack;
    }

    /**
     * The first system property that is set picks a delegate, in the order written. None of this
     * class's state advances in that case.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (Boolean.getBoolean("evmevel.coreHandoff"))
            return ArmCoreHandoffChecks.tick(mc, output);
        if (Boolean.getBoolean("evmevel.savedCoreVisual4"))
            return SavedCoreVisualChecks.tick(mc, output);
        if (Boolean.getBoolean("evmevel.dishContinuity"))
            return ArmDishContinuityChecks.tick(mc, output);
        if (Boolean.getBoolean("evmevel.savedOculusTransition"))
            return SavedOculusTransitionChecks.tick(mc, output);
        ticks++;
        // Only the configuration stages may keep a screen open.
        mc.func_147108_a(stage == 10 || stage == 12 ? mc.field_71462_r : null);
        mc.field_71474_y.field_82881_y = false;
        // The first 60 ticks only keep the screen and settings state as set above.
        if (ticks < 60) return false;
        // Interaction stages: each must send its packet within 240 ticks of starting, or need
        // throws with clientSync.
        if (stage == 1 || stage == 10 || stage == 12 || stage == 14 || stage == 17) {
            need(ticks - started < 240, "client interaction synchronization " + clientSync);
            // Waits until the player is in place and native vertices exist, so the first client
            // witness has a reference to compare against.
            if (!sent && ready(mc) && nativeVertices != null) {
                // Configuration stages require the configurizer in hand, and the others require an
                // empty hand. Otherwise the tick returns and waits for the held-item change to
                // arrive.
                boolean tool = stage == 10 || stage == 12;
                if (tool ? mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER
                        : !mc.field_71439_g.func_184614_ca().func_190926_b()) return false;
                // Traces from the eye along the look vector for 5.5 blocks. The use packet goes
                // out only when the hit block equals source, and only once, since sent is then
                // set.
                RayTraceResult hit = GearInteractions.trace(mc.field_71441_e, mc.field_71439_g.func_174824_e(1.0F), mc.field_71439_g.func_174824_e(1.0F)
                        .func_178787_e(mc.field_71439_g.func_70676_i(1.0F).func_186678_a(5.5D)));
                if (hit == null || !hit.func_178782_a().equals(source)) return false;
                PacketHandler.INSTANCE.sendToServer(new MessageModularGearUse(source));
                sent = true;
            }
            // Once the gear screen and container are open, it writes join settings into the
            // selected arm's client controller settings and sends them with the container window
            // id. The server stage waits for joining, DOUBLE hinge, NORTH and range 4 before
            // moving on.
            if ((stage == 10 || stage == 12) && sent && mc.field_71462_r instanceof GuiModularGear
                    && mc.field_71439_g.field_71070_bA instanceof ContainerModularGear && !settingsSent) {
                GearTileEntity client = root(mc.field_71441_e, selected);
                NBTTagCompound settings = client.settings();
                settings.func_74757_a("JoinArms", true); settings.func_74768_a("JoinRange", 4);
                settings.func_74768_a("LoadHeight", 3); settings.func_74757_a("CarryLoad", false);
                settings.func_74768_a("Direction", 0); settings.func_74757_a("MiddleHinge", true);
                settings.func_74768_a("HingeMode", 2); settings.func_74768_a("KinkDirection", 0);
                settings.func_74757_a("RotatePayload", false); settings.func_74757_a("Deployed", true);
                PacketHandler.INSTANCE.sendToServer(new MessageModularGear(mc.field_71439_g.field_71070_bA.field_75152_c, settings));
                settingsSent = true;
            }
        }
        // Client render sampling and projection run only up to the refusal stage.
        if (stage <= 2) clientWitness(mc);
        TileEntity client = mc.field_71441_e.func_175625_s(RIGHT);
        if (stage <= 2 && client instanceof GearTileEntity && coreNormal != null
                && ((GearTileEntity) client).payload() != null && !((GearTileEntity) client).payload().materialized())
            projection((GearTileEntity) client, "client");
        // The stage machine itself runs on the integrated server thread.
        return mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            // Stage 0 puts the player in creative mode, selects hotbar slot 0 (telling the client,
            // so ready sees it) and empties the main hand. It then snapshots the world before any
            // arm acts.
            if (stage == 0) {
                for (int x = -6; x <= -3; x++) for (int z = 7; z <= 10; z++) world.func_72964_e(x, z);
                actor.func_71033_a(GameType.CREATIVE);
                actor.field_71075_bZ.field_75100_b = true; actor.func_71016_p();
                actor.field_71071_by.field_70461_c = 0; actor.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a); actor.field_71069_bz.func_75142_b();
                snapshot(world);
                GearTileEntity arm = root(world, RIGHT);
                GearTileEntity peer = root(world, LEFT);
                // Both arms must start as separate controllers with joining disabled and one
                // column each.
                need(arm != peer && !arm.joinEnabled() && !peer.joinEnabled()
                        && arm.columns().size() == 1 && peer.columns().size() == 1,
                        "archive remains exact independent pair");
                need(arm.assembly().columnHeight() == 5 && arm.mountDirection() == EnumFacing.UP
                        && arm.payload() != null && arm.payload().materialized() && arm.payload().blocks.cells.size() == 27,
                        "exact saved Large UP/height5/27-cell native payload");
                System.out.println("[evmevel][saved-oculus] begin right=" + arm.settings() + " left=" + peer.settings());
                // The hook counts the prepared point. On detach, it projects the captured payload
                // of the active arm: RIGHT before stage 10, LEFT from stage 10 on.
                ArmTransactions.testFault = point -> {
                    if (point.equals("prepared")) prepared++;
                    if (point.equals("detach")) {
                        GearTileEntity active = root(world, stage >= 10 ? LEFT : RIGHT);
                        if (active.payload() != null && !active.payload().materialized()) { detached++; projection(active, "server-detach"); }
                    }
                };
                location(actor, arm);
                stage = 1; started = ticks; return false;
            }
            // Resolved fresh each tick because reload and joining can replace the controller
            // instance.
            GearTileEntity arm = root(world, stage < 10 ? RIGHT : LEFT);
            minimum = Math.min(minimum, arm.progress());
            status = "phase=" + arm.progress() + " target=" + arm.target() + " error=" + arm.error()
                    + " lock=" + ArmTransactions.locked(world, arm.func_174877_v());
            if (stage == 1) { if (!sent) return false; stage = 2; started = ticks; return false; }
            // Logs obstacles once while captured, and fails after 300 ticks. Checks start only
            // when RIGHT is unlocked, at least 30 ticks have passed, and the arm rests at progress
            // 1.0 with target set.
            if (stage == 2) {
                if (!obstacleWitness && arm.payload() != null && !arm.payload().materialized()) {
                    obstacleWitness = true; obstacles(arm);
                }
                need(ticks - started < 300, "exact activation settles");
                if (!ArmTransactions.locked(world, RIGHT) && ticks - started >= 30) {
                    if (arm.progress() == 1.0D && arm.target()) {
                        unchanged(world);
                        need(detached > 0 && prepared > 0, "actual packet reached asynchronous capture and restore");
                        need(transientPose == null, "reported transient Core pose must remain in its original world frame: " + transientPose);
                        // A ray along z at x -72.5, y 89.5 from z 140 to 146 must hit one of the
                        // snapshotted Core cells, showing the Core is still selectable where it
                        // stood.
                        RayTraceResult hit1 = world.func_147447_a(new Vec3d(-72.5D, 89.5D, 140.0D), new Vec3d(-72.5D, 89.5D, 146.0D), false, false, false);
                        need(hit1 != null && states.containsKey(hit1.func_178782_a()), "refused Core remains natively ray selectable");
                        System.out.println("[evmevel][saved-oculus] exact-refusal PASS minPhase=" + minimum
                                + " clientEmittedSamples=" + emittedSamples + " renderOwners="
                                + minimumOwners + ".." + maximumOwners
                                + " nativeCore27/unchangedFacing/whole/selectable/supports error=" + arm.error());
                        // Without JOINED, it clears the hook and ends with a pass here.
                        if (!JOINED) {
                            ArmTransactions.testFault = null;
                            finished = true;
                            System.out.println("[evmevel][saved-oculus] PASS exact-refusal checks=" + checks);
                            return true;
                        }
                        // Starts configuring LEFT: it gives the player the configurizer, then
                        // repositions the player at that arm.
                        selected = LEFT; actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                        actor.field_71069_bz.func_75142_b(); location(actor, root(world, LEFT));
                        stage = 10; started = ticks; settingsSent = false; sent = false; return false;
                    }
                    return false;
                }
                return false;
            }
            // Waits for the client's settings and for the selected controller to report them. It
            // then closes the container. Stage 10 moves on to RIGHT as stage 12, and stage 12
            // moves on to 13.
            if (stage == 10 || stage == 12) {
                if (!settingsSent) return false;
                GearTileEntity configured = root(world, selected);
                if (!configured.joinEnabled() || configured.hingeMode() != ArmHinge.Mode.DOUBLE
                        || configured.direction() != GearMotion.Direction.NORTH || configured.joinRange() != 4) return false;
                actor.func_71053_j();
                if (stage == 10) { selected = RIGHT; location(actor, root(world, RIGHT)); stage = 12; started = ticks; settingsSent = false; sent = false; return false; }
                stage = 13; started = ticks; return false;
            }
            // Within 180 ticks, LEFT and RIGHT must resolve to one controller with two columns.
            // The Core must still match the snapshot before the hand is emptied for the move.
            if (stage == 13) {
                need(ticks - started < 180, "matching player-configured joined group forms");
                if (root(world, LEFT) != root(world, RIGHT) || arm.columns().size() != 2) return false;
                unchanged(world);
                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a); actor.field_71069_bz.func_75142_b();
                location(actor, arm); stage = 14; started = ticks; sent = false; return false;
            }
            if (stage == 14) { if (!sent) return false; stage = 15; started = ticks; return false; }
            // Waits while locked. After 30 ticks, a rest at 1.0 with target set and an error
            // present throws. Otherwise it waits for progress 0.0 before checking the captured
            // Core.
            if (stage == 15) {
                need(ticks - started < 360, "joined complete Core moves " + status);
                if (ArmTransactions.locked(world, arm.func_174877_v())) return false;
                if (ticks - started > 30 && arm.progress() == 1.0D && arm.target() && !arm.error().isEmpty())
                    throw new IllegalStateException("Joined full Core rejected after actual matching settings: " + arm.error());
                if (arm.progress() != 0.0D) return false;
                need(arm.payload() != null && arm.payload().blocks.cells.size() == 27,
                        "joined full Core owns all27 reservations");
                ArmCorePayload.validate(arm.payload().blocks);
                need(!arm.payload().materialized(), "fractional joined endpoint retains captured ownership");
                int capturedOwners = 0;
                for (VehicleStructure.Cell cell : arm.payload().blocks.cells)
                    if (cell.state.func_177230_c() instanceof BlockConstructorCore) capturedOwners++;
                // Exactly one captured cell is a Core block, so the 27 cells hold a single root
                // owner.
                need(capturedOwners == 1, "captured complete Core has one root owner");
                // None of the snapshotted source cells may still hold a machine state while the
                // Core is captured.
                for (BlockPos at : states.keySet())
                    need(!ArmCorePayload.machine(world.func_180495_p(at)),
                            "source Core reservation removed while captured " + at);
                // Round-trip the controller through NBT to simulate a reload mid-transition.
                NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
                // Reads the saved NBT back into the same instance, reassigns the operator, reruns
                // onLoad and repositions the player for the reversing use.
                arm.func_145839_a(saved); arm.operator(actor); arm.onLoad(); location(actor, arm);
                stage = 17; started = ticks; sent = false; return false;
            }
            if (stage == 17) { if (!sent) return false; stage = 18; started = ticks; return false; }
            // Waits for unlock, progress 1.0 and a materialized payload. The world must then match
            // the stage-0 snapshot and RIGHT must still resolve to this instance with two columns.
            if (stage == 18) {
                need(ticks - started < 360, "joined reversal/reload settles " + status);
                if (ArmTransactions.locked(world, arm.func_174877_v()) || arm.progress() != 1.0D
                        || arm.payload() == null || !arm.payload().materialized()) return false;
                unchanged(world);
                need(root(world, RIGHT) == arm && arm.columns().size() == 2,
                        "one joined controller survives reload/reversal");
                ArmTransactions.testFault = null; finished = true;
                System.out.println("[evmevel][saved-oculus] PASS checks=" + checks
                        + " exactBeforeRefusal/matchingJoinC2S/Core27/realJournals/reload/reversal/sourceOwnership/supports");
                return true;
            }
            // Any other stage value reports finished.
            return finished;
        }).get();
    }

    /**
     * Only static members, so no instances are made.
     */
    private SavedOculusArmChecks() {}
}
