/*
 * Runs a tick-driven client-side check of a gear arm that repeatedly picks up and restores a
 * 27-cell Core machine through the real network path. Each call to tick advances one stage: build
 * the fixture and place a data chip, wait for the native Core to render, click the arm twice per
 * cycle, and have CoreTilePacketDelay hold Core or parent packets while ArmCoreTransitionObserver
 * records draws. Server-side work runs through the integrated server's main-thread task queue and
 * blocks on its future. The static fields are shared state between calls, so tick must be called
 * once per client tick until it returns true. After three cycles, a live edit of the Core verifies
 * the NBT wire form and the identity handoff.
 */
package com.evmevel.gear;

import com.evmevel.gear.client.ArmCoreTransitionObserver;
import com.evmevel.gear.client.CoreArmHandoff;
import com.evmevel.gear.client.CoreTilePacketDelay;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.items.ModItems;
import com.evmevel.network.MessageModularGearUse;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.VehicleWorld;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Static-only harness with counters and flags that persist across ticks; it is client-only because
 * it reads Minecraft, the client world and the render observer.
 */
@SideOnly(Side.CLIENT)
public final class ArmCoreHandoffChecks {
    /**
     * The arm's root block comes from the raised-gap fixture, and the Core sits five blocks above
     * it (func_177981_b moves up by n).
     */
    private static final BlockPos ROOT = ArmCoreGapRaisedFixture.ROOT;
    private static final BlockPos CORE = ROOT.func_177981_b(5);
    /**
     * The server handler's pending-teleport target is looked up under both listed field names, so
     * it resolves in either naming environment; ready treats a null value as no teleport awaiting
     * confirmation.
     */
    private static final Field TELEPORT = ReflectionHelper.findField(
            NetHandlerPlayServer.class, "targetPos", "field_184362_y");
    /**
     * stage is the phase (0 to 4), ticks is the per-phase tick bound counter, checks counts every
     * need call, warm is the native draw count at the start of a phase, and cycle counts completed
     * pickup and restore rounds (0 to 2).
     */
    private static int stage, ticks, checks, warm, cycle;
    /**
     * inverseWitness records that the inverse-delay case was seen, edited/editedDraw track the
     * live Core edit and its first matching draw, clicked allows one use packet per stroke, and
     * finished latches success.
     */
    private static boolean inverseWitness, edited, editedDraw, clicked, finished;
    private static int editedActivity;
    private static Vec3d feet;
    private static CoreTilePacketDelay delay;
    /**
     * failure is written from the render callback on the first bad draw only, and is then raised
     * on the next tick.
     */
    private static String failure;
    private static String status = "starting";

    /**
     * Counts every assertion, including passing ones, for the PASS summary; a failed one throws
     * with the current stage, ticks and the last server status string.
     */
    private static void need(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException(
                "Core handoff stage=" + stage + " ticks=" + ticks + " " + status
                        + ": " + why);
    }

    /**
     * Works on either the client or the server world, whichever is passed, and fails unless the
     * tile at ROOT is a GearTileEntity.
     */
    private static GearTileEntity root(World world) {
        TileEntity raw = world.func_175625_s(ROOT);
        need(raw instanceof GearTileEntity, "same physical arm");
        return (GearTileEntity) raw;
    }

    /**
     * Picks the first arm collision box that touches the unit cube at ROOT (grown by 0.1) and is
     * under 1.3 wide in X and Z, then teleports the player so the eye looks at that box's centre.
     * Example: with a centre at ROOT+(0.5,0.5,0.5) the eye is ROOT+(-1.8,1.5,-2.8),
     * d=(2.3,-1.0,3.3), yaw=atan2(-2.3,3.3)≈-34.9° and pitch=-atan2(-1.0,4.02)≈14.0°.
     */
    private static void aim(EntityPlayerMP actor, GearTileEntity arm) {
        AxisAlignedBB unit = new AxisAlignedBB(ROOT).func_186662_g(0.1D);
        Vec3d target = null;
        for (AxisAlignedBB box : arm.collisionBoxes())
            if (box.func_72326_a(unit) && box.field_72336_d - box.field_72340_a < 1.3D
                    && box.field_72334_f - box.field_72339_c < 1.3D) {
                target = new Vec3d((box.field_72340_a + box.field_72336_d) / 2.0,
                        (box.field_72338_b + box.field_72337_e) / 2.0,
                        (box.field_72339_c + box.field_72334_f) / 2.0);
                break;
            }
        need(target != null, "authored mounting-base collider remains selectable");
        Vec3d eye = new Vec3d(ROOT).func_72441_c(-1.8, 1.5, -2.8);
        Vec3d d = target.func_178788_d(eye);
        // feet is the eye point lowered by eye height; ready later requires the client player
        // within 0.01 blocks of it (squared distance 1e-4).
        feet = eye.func_72441_c(0.0, -actor.func_70047_e(), 0.0);
        actor.field_71135_a.func_147364_a(feet.field_72450_a, feet.field_72448_b,
                feet.field_72449_c,
                (float) Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c)),
                (float) -Math.toDegrees(Math.atan2(d.field_72448_b,
                        Math.hypot(d.field_72450_a, d.field_72449_c))));
        // Velocity is zeroed so the flying player does not drift away from feet after the
        // teleport.
        actor.field_70179_y = 0.0;
        actor.field_70181_x = 0.0;
        actor.field_70159_w = 0.0;
    }

    /**
     * Returns true only when both sides are idle and aimed. On the client, the arm is operational
     * in ROTATE mode, slot 0 is empty, the player is flying in survival at feet, and progress is 1
     * before stage 3 and 0 from stage 3 on. On the server, there is no pending teleport, slot 0 is
     * empty in survival and the arm has no open transaction.
     */
    private static boolean ready(Minecraft mc) throws Exception {
        TileEntity raw = mc.field_71441_e.func_175625_s(ROOT);
        if (!(raw instanceof GearTileEntity)
                || !((GearTileEntity) raw).isOperational()
                || ((GearTileEntity) raw).mode() != GearMotion.Mode.ROTATE
                || ((GearTileEntity) raw).progress() != (stage < 3 ? 1 : 0)
                || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                || mc.field_71439_g.field_71071_by.field_70461_c != 0
                || !mc.field_71439_g.func_184614_ca().func_190926_b()
                || !mc.field_71439_g.field_71075_bZ.field_75100_b || feet == null
                || mc.field_71439_g.func_70092_e(feet.field_72450_a,
                        feet.field_72448_b, feet.field_72449_c) > 1.0e-4)
            return false;
        // The lambda runs on the server thread and get() blocks the client until it returns; the
        // first listed player is taken as the only player.
        return mc.func_71401_C().func_175586_a(() -> {
            EntityPlayerMP p = mc.func_71401_C().func_184103_al()
                    .func_181057_v().get(0);
            try {
                return TELEPORT.get(p.field_71135_a) == null
                        && p.field_71134_c.func_73081_b() == GameType.SURVIVAL
                        && p.field_71071_by.field_70461_c == 0
                        && p.func_184614_ca().func_190926_b()
                        && !ArmTransactions.locked(p.field_70170_p, ROOT);
            } catch (IllegalAccessException error) {
                // Reflective access failure is rethrown unchecked so the future fails and get()
                // propagates it.
                throw new IllegalStateException(error);
            }
        }).get();
    }

    /**
     * Returns true once every check has passed; later calls return true at once. Any failed need
     * throws out of this method.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (finished) return true;
        // Options are re-applied and any open screen is closed on every call, before the tick
        // bound is checked.
        mc.field_71474_y.field_82881_y = false;
        mc.field_71474_y.field_74336_f = false;
        mc.field_71474_y.field_74334_X = 150.0F;
        mc.func_147108_a(null);
        // ticks is reset at each stage change, so the 700-tick limit applies to each phase, not to
        // the whole run.
        need(++ticks < 700, "bounded real packet path mode="
                + mc.field_71442_b.func_178889_l() + " held="
                + mc.field_71439_g.func_184614_ca() + " pos="
                + mc.field_71439_g.func_174791_d());
        // First tick: server-side, the 5×5 chunks around ROOT's chunk are loaded, hands are
        // emptied in survival and the player is placed beside the fixture.
        if (stage == 0 && ticks == 1) {
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer w = mc.func_71401_C().func_71218_a(0);
                // Load the chunks around the fixture before building it.
                for (int x = (ROOT.func_177958_n() >> 4) - 2;
                        x <= (ROOT.func_177958_n() >> 4) + 2; x++)
                    for (int z = (ROOT.func_177952_p() >> 4) - 2;
                            z <= (ROOT.func_177952_p() >> 4) + 2; z++)
                        w.func_72964_e(x, z);
                EntityPlayerMP p = w.func_73046_m().func_184103_al()
                        .func_181057_v().get(0);
                ArmCoreFixture.emptyHands(p, GameType.SURVIVAL);
                p.field_71135_a.func_147364_a(ROOT.func_177958_n() - 2.0,
                        ROOT.func_177956_o() + 1.0, ROOT.func_177952_p() - 3.0, 0.0F, 0.0F);
                return null;
            }).get();
            return false;
        }
        // Waits about 30 ticks before building so the client can receive the loaded chunks.
        if (stage == 0 && ticks < 30) return false;
        if (stage == 0) {
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer w = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP p = w.func_73046_m().func_184103_al()
                        .func_181057_v().get(0);
                // Builds the fixture, puts a data chip in Core slot 0, and enables flying (sending
                // the abilities to the client) so aim's mid-air position holds.
                GearTileEntity arm = ArmCoreGapRaisedFixture.build(w, p);
                TileEntityConstructor core = (TileEntityConstructor)
                        w.func_175625_s(CORE);
                core.func_70299_a(0,
                        new ItemStack(ModItems.DATA_CHIP));
                ArmCoreFixture.emptyHands(p, GameType.SURVIVAL);
                p.field_71075_bZ.field_75101_c = true;
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                aim(p, arm);
                return null;
            }).get();
            // The 3×3×3 box from CORE+(0,0,-2) to CORE+(2,2,0) gives the 27 native Core cells;
            // each position is made immutable because getAllInBox reuses a mutable instance.
            Set<BlockPos> nativeCells = new HashSet<BlockPos>();
            for (BlockPos at : BlockPos.func_177980_a(CORE.func_177982_a(0, 0, -2),
                    CORE.func_177982_a(2, 2, 0)))
                nativeCells.add(at.func_185334_h());
            ArmCoreTransitionObserver.installMachine(output, ROOT, nativeCells,
                    (tile, bytes, format, count, frame) -> {
                        if (edited && !(tile.func_145831_w() instanceof VehicleWorld)
                                && tile.func_174877_v().equals(CORE)
                                && tile.activity() == editedActivity)
                            editedDraw = true;
                        if (delay != null && delay.pending()
                                && !(tile.func_145831_w() instanceof VehicleWorld)
                                && tile.func_174877_v().equals(CORE)
                                && tile.layout().cornerZ != 2
                                && failure == null)
                            failure = "Actual native BODY emitted factory Core "
                                    + "corner=" + tile.layout().cornerZ
                                    + " before delayed NBT at frame=" + frame
                                    + " tile=" + System.identityHashCode(tile)
                                    + " vertices=" + count;
                    });
            // Packet delaying starts idle; it is only armed later, in stage 3.
            delay = new CoreTilePacketDelay(CORE, ROOT);
            ArmCoreTransitionObserver.start();
            stage = 1;
            ticks = 0;
            return false;
        }
        // The delay advances every tick, even on ticks that return early below.
        delay.tick();
        // In cycle 1 the parent header is held instead (inverse order). The witness is set if the
        // native tile is already render-ready with an epoch while the client arm's payload is
        // still unmaterialized.
        if (cycle == 1 && delay.pending()) {
            TileEntity nativeTile = mc.field_71441_e.func_175625_s(CORE);
            GearTileEntity clientArm = root(mc.field_71441_e);
            if (nativeTile instanceof TileEntityConstructor
                    && ((TileEntityConstructor) nativeTile).renderAppearanceReady()
                    && ((TileEntityConstructor) nativeTile).renderEpoch != null
                    && clientArm.payload() != null
                    && !clientArm.payload().materialized())
                inverseWitness = true;
        }
        // Held packets are released and capture is finished before need throws, so neither stays
        // active after the failure.
        if (failure != null) {
            delay.release();
            ArmCoreTransitionObserver.finish();
            need(false, failure);
        }
        // Stage 1 waits for the client Core to show cornerZ 2, for both sides to be ready and for
        // at least five native draws; warm then records the baseline draw count.
        if (stage == 1) {
            TileEntity nativeCore = mc.field_71441_e.func_175625_s(CORE);
            if (!(nativeCore instanceof TileEntityConstructor)
                    || ((TileEntityConstructor) nativeCore).layout().cornerZ != 2
                    || !ready(mc)
                    || ArmCoreTransitionObserver.nativeDraws() < 5)
                return false;
            warm = ArmCoreTransitionObserver.nativeDraws();
            ArmCoreTransitionObserver.checkMainOwners();
            stage = 2;
            clicked = false;
        }
        // In stages 2 and 4, once ready, the client ray-traces 4.5 blocks along its look vector
        // and sends one use packet if the hit block is an arm member. If nothing is hit, it tries
        // again next tick.
        if ((stage == 2 || stage == 4) && !clicked && ready(mc)) {
            Vec3d eye = mc.field_71439_g.func_174824_e(1.0F);
            RayTraceResult hit = GearInteractions.trace(mc.field_71441_e, eye, eye.func_178787_e(
                    mc.field_71439_g.func_70676_i(1.0F).func_186678_a(4.5D)));
            if (hit != null && root(mc.field_71441_e).members().contains(
                    hit.func_178782_a())) {
                PacketHandler.INSTANCE.sendToServer(
                        new MessageModularGearUse(hit.func_178782_a()));
                clicked = true;
            }
        }
        // The server pass refreshes status, checks that the fixture is intact and waits while the
        // arm is locked. Stage 2 moves to 3 after the pickup reaches progress 0 with captured
        // draws. Stage 4 returns true after the restore reaches progress 1 with a materialized
        // payload.
        boolean done = mc.func_71401_C().func_175586_a(() -> {
            WorldServer w = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP p = w.func_73046_m().func_184103_al()
                    .func_181057_v().get(0);
            GearTileEntity arm = root(w);
            status = "phase=" + arm.progress() + " target=" + arm.target()
                    + " lock=" + ArmTransactions.locked(w, ROOT)
                    + " error=" + arm.error();
            ArmCoreGapRaisedFixture.intact(w);
            if (ArmTransactions.locked(w, ROOT))
                return false;
            if (stage == 2 && clicked && arm.progress() == 0.0) {
                if (ArmCoreTransitionObserver.capturedDraws() == 0)
                    return false;
                // A pickup must yield an unmaterialized payload holding all 27 Core cells.
                need(arm.payload() != null && !arm.payload().materialized()
                        && arm.payload().blocks.cells.size() == 27,
                        "whole Core27 fractional snapshot");
                ArmCorePayload.validate(arm.payload().blocks);
                need(ArmCoreTransitionObserver.capturedDraws() > 0,
                        "positive actual captured Core BODY");
                // The player is re-aimed because the arm now has a different shape after rotating.
                aim(p, arm);
                stage = 3;
                clicked = false;
                return false;
            }
            if (stage == 4 && clicked && arm.progress() == 1.0
                    && arm.payload() != null && arm.payload().materialized()) {
                TileEntityConstructor core = (TileEntityConstructor)
                        w.func_175625_s(CORE);
                // After restoration the world must again hold one formed Core with the original
                // layout and the chip still in slot 0.
                need(core != null && core.formed() && core.layout().cornerZ == 2
                        && core.func_70301_a(0).func_77973_b() == ModItems.DATA_CHIP,
                        "one correct native owner/chip/layout after async restoration");
                return true;
            }
            return false;
        }).get();
        // Stage 3 arms the delay when both sides are ready: the normal order in cycle 0 and the
        // inverse order in cycle 1. In cycle 2 nothing is armed, which leaves the plain repeated
        // stroke.
        if (stage == 3 && ready(mc)) {
            if (cycle < 2) delay.arm(cycle == 1);
            stage = 4;
            ticks = 0;
            clicked = false;
        }
        // A round ends when the restore is done, no packet is held, at least one was delayed and
        // four native draws have followed warm. Every visible frame must then have had exactly one
        // Core body.
        if (done && !delay.pending() && delay.delayed() > 0
                && ArmCoreTransitionObserver.nativeDraws() >= warm + 4) {
            need(ArmCoreTransitionObserver.badOwnerFrames() == 0,
                    "exactly one actual BODY on every viewport-visible main frame, bad="
                    + ArmCoreTransitionObserver.badOwnerFrames());
            // Cycles 0 and 1 each start another pickup from stage 2 with a fresh warm baseline;
            // cycle 1 also requires the inverse witness.
            if (cycle < 2) {
                if (cycle == 1) need(inverseWitness,
                        "actual native layout packet arrived before held parent header");
                ++cycle;
                warm = ArmCoreTransitionObserver.nativeDraws();
                stage = 2;
                ticks = 0;
                clicked = false;
                return false;
            }
            // After the third round, the Core is edited once on the server. Its wire form is
            // checked, its activity is cycled and recorded, the arm is synced twice and a block
            // update with flag 2 is sent for CORE. Later ticks then wait for editedDraw.
            if (!edited) {
                mc.func_71401_C().func_175586_a(() -> {
                    WorldServer w = mc.func_71401_C().func_71218_a(0);
                    GearTileEntity arm = root(w);
                    TileEntityConstructor core = (TileEntityConstructor)
                            w.func_175625_s(CORE);
                    wire(arm, core);
                    core.cycleActivity();
                    editedActivity = core.activity();
                    edited = true;
                    arm.sync();
                    arm.sync();
                    w.func_184138_a(CORE, w.func_180495_p(CORE),
                            w.func_180495_p(CORE), 2);
                    return null;
                }).get();
                warm = ArmCoreTransitionObserver.nativeDraws();
                return false;
            }
            if (!editedDraw) return false;
            TileEntityConstructor nativeCore = (TileEntityConstructor)
                    mc.field_71441_e.func_175625_s(CORE);
            GearTileEntity clientArm = root(mc.field_71441_e);
            need(CoreArmHandoff.allowed(nativeCore),
                    "current editable native tile admitted");
            // The transfer is removed to check that admission does not depend on it, and restored
            // in finally so the identity check and the arm keep it even if need throws.
            ArmCoreRenderTransfer transfer = clientArm.coreRenderTransfer;
            clientArm.coreRenderTransfer = null;
            try {
                need(CoreArmHandoff.allowed(nativeCore),
                        "missing/removed parent address cannot hide a complete native machine");
            } finally {
                clientArm.coreRenderTransfer = transfer;
            }
            // The live native identity must be found in the transfer while a random UUID is not.
            need(transfer.containsIdentity(nativeCore.renderIdentity())
                    && !transfer.containsIdentity(UUID.randomUUID()),
                    "exact native identity matches while unrelated replacement at reused source does not borrow ownership");
            // Clearing the handoff must leave no retained address or tile entries; the delay and
            // the observer are then closed before success is reported.
            CoreArmHandoff.clear();
            need(CoreArmHandoff.retainedAddresses() == 0
                    && CoreArmHandoff.retainedTiles() == 0,
                    "world-unload cleanup releases all address/tile indices");
            delay.release();
            ArmCoreTransitionObserver.finish();
            finished = true;
            System.out.println("[evmevel][core-handoff] PASS checks=" + checks
                    + " actualJoinedCore27/threeStrokes/nativeNBTdelay/"
                    + "inverseHeaderDelay/normal/repeated/currentNativeEdit/"
                    + "oneBodyEveryFrame/oneChip/savedNBTUnchanged");
            return true;
        }
        return false;
    }

    /**
     * Returns the byte length of the tag written to an in-memory stream, wrapping the IOException
     * unchecked; it is used only for the size report in wire.
     */
    private static int bytes(NBTTagCompound tag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CompressedStreamTools.func_74800_a(tag,
                    new DataOutputStream(bytes));
            return bytes.size();
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Compares saved NBT with the network update tags of the arm and the Core. Saving twice must
     * give equal tags, and transient render keys must not appear in saved form. The transfer
     * address must round-trip through read and write, and must be rejected when oversized or when
     * a cell is negative. Stripping the listed extras from each update tag must give back exactly
     * the saved tag.
     */
    private static void wire(GearTileEntity arm, TileEntityConstructor core) {
        NBTTagCompound savedArm = arm.func_189515_b(new NBTTagCompound());
        NBTTagCompound savedCore = core.func_189515_b(new NBTTagCompound());
        NBTTagCompound parent = arm.func_189517_E_();
        NBTTagCompound nativeTag = core.func_189517_E_();
        need(savedArm.equals(arm.func_189515_b(new NBTTagCompound()))
                && savedCore.equals(core.func_189515_b(new NBTTagCompound())),
                "network correspondence never changes saved Core/root/payload/journal NBT");
        need(!savedArm.func_74764_b("CoreRenderTransfer")
                && !savedCore.func_74764_b("CoreRenderIdentityMost"), "no transient identity persisted");
        NBTTagCompound address = parent.func_74775_l("CoreRenderTransfer");
        ArmCoreRenderTransfer decoded = ArmCoreRenderTransfer.read(address,
                arm.payload(), ROOT);
        need(decoded != null && address.equals(decoded.write()),
                "bounded transfer address roundtrip");
        // Sixty-five copies of the first entry (i runs 0 to 64) make the list that read must
        // refuse.
        NBTTagCompound bad = address.func_74737_b();
        NBTTagList list = new NBTTagList();
        for (int i=0; i<=64; ++i)
            list.func_74742_a(address.func_150295_c("Entries", 10)
                    .func_150305_b(0).func_74737_b());
        bad.func_74782_a("Entries", list);
        need(ArmCoreRenderTransfer.read(bad, arm.payload(), ROOT) == null,
                "oversized address refused before entry allocation");
        bad = address.func_74737_b();
        bad.func_150295_c("Entries", 10).func_150305_b(0).func_74768_a("Cell", -1);
        need(ArmCoreRenderTransfer.read(bad, arm.payload(), ROOT) == null,
                "negative typed cell rejected");
        // Removing the transient render keys must give back the saved form.
        NBTTagCompound stripped = nativeTag.func_74737_b();
        for (String key : new String[] {"CoreRenderReady",
                "CoreRenderIdentityMost", "CoreRenderIdentityLeast",
                "CoreRenderEpochMost", "CoreRenderEpochLeast",
                "CoreRenderOwner", "CoreRenderCell"}) stripped.func_82580_o(key);
        need(stripped.equals(savedCore), "native packet metadata strips to exact original saved Core including opaque Caps");
        // This changes the tag that parent holds; the size report below calls func_189517_E_ again
        // to get a fresh update tag.
        parent.func_82580_o("CoreRenderTransfer");
        need(parent.equals(savedArm), "parent packet metadata strips to exact original snapshot");
        System.out.println("[evmevel][core-handoff] wire bytes parent="
                + bytes(savedArm) + "+" + (bytes(arm.func_189517_E_())
                - bytes(savedArm)) + " native=" + bytes(savedCore) + "+"
                + (bytes(nativeTag) - bytes(savedCore))
                + " extraPreFreezeHeader=1/capture savedNBT=exact");
    }

    private ArmCoreHandoffChecks() {
    }
}
