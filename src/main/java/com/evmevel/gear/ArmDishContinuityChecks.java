/*
 * Runs a client-driven acceptance check, one call per client tick, that moves an arm carrying a
 * scaled Dish machine through capture, one endpoint, a save/reload round trip and the opposite
 * endpoint. The static fields carry progress between calls, and tick returns true only after the
 * final stage passes. Stage 0 builds the fixture on the server thread. Stage 1 waits for client
 * and server to agree on player and arm state, then installs the observer. Stage 2 sends a real
 * click packet, and stages 3 and 4 poll server state until each endpoint settles. Any failed need
 * aborts with stage, tick and state context.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.client.constructors.ArmDishContinuityObserver;
import com.evmevel.client.constructors.MachineMotionChecks;
import com.evmevel.gear.client.ArmCoreTransitionObserver;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.items.ModItems;
import com.evmevel.ports.PowerPortTile;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Real organic async-click acceptance for native Dish continuity.
 */
@SideOnly(Side.CLIENT)
public final class ArmDishContinuityChecks {
    private static final BlockPos ROOT = ArmCoreFixture.ROOT;
    /**
     * Reflective handle to the server play handler's pending-teleport target; pending reads it for
     * the test player.
     */
    private static final Field TELEPORT = ReflectionHelper.findField(
            NetHandlerPlayServer.class,
            "targetPos",
            "field_184362_y");
    /**
     * Stage runs 0 to 4; each stage change resets ticks, so the 500-tick bound applies per stage
     * rather than to the whole run.
     */
    private static int stage;
    private static int ticks;
    /**
     * Counts every need call, pass or fail, and is reported in the final PASS line.
     */
    private static int checks;
    /**
     * Observer restored-draw count taken when the second click is sent; stage 4 needs three more
     * draws than this.
     */
    private static int firstEndpointDraws;
    private static boolean clicked;
    /**
     * Foot position chosen by setup; stage 1 waits until the client player stands there.
     */
    private static Vec3d feet;
    /**
     * Server-side summary of arm progress, target, payload, lock and error, rebuilt each polling
     * tick and embedded in failure messages.
     */
    private static String state = "starting";
    private static ArmDishContinuityObserver observer;

    /**
     * Increments checks before testing, so checks also counts the call that throws.
     */
    private static void need(boolean value, String why) {
        ++checks;
        if (!value) {
            throw new IllegalStateException(
                    "Dish continuity stage=" + stage + " tick=" + ticks + " " + state + ": " + why);
        }
    }

    /**
     * Returns null when the root tile is missing or of another type; callers treat null as not
     * loaded yet.
     */
    private static GearTileEntity arm(
            World world) {
        TileEntity raw = world.func_175625_s(ROOT);
        return raw instanceof GearTileEntity ? (GearTileEntity) raw : null;
    }

    /**
     * True while the server still holds a teleport target for the player, i.e. the setup teleport
     * has not been acknowledged yet.
     */
    private static boolean pending(EntityPlayerMP actor) {
        try {
            return TELEPORT.get(actor.field_71135_a) != null;
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Each call pins three client options and closes any open screen before running the current
     * stage.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        mc.field_71474_y.field_82881_y = false;
        mc.field_71474_y.field_74336_f = false;
        mc.field_71474_y.field_74334_X = 100.0F;
        mc.func_147108_a(null);
        // ++ticks < 500 allows 499 ticks per stage; the message records client mode, slot, held
        // item and position to show where waiting stalled.
        need(++ticks < 500, "bounded ordinary player/async journal path " +
                "clientMode=" + mc.field_71442_b.func_178889_l() +
                " slot=" + mc.field_71439_g.field_71071_by.field_70461_c +
                " held=" + mc.field_71439_g.func_184614_ca() +
                " position=" + mc.field_71439_g.func_174791_d());

        if (stage == 0) {
            // Setup runs on the server thread, and get() blocks until it finishes, so the fixture
            // exists before stage 1 starts.
            mc.func_71401_C().func_175586_a(() -> {
                setup(mc.func_71401_C().func_71218_a(0),
                        mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                return null;
            }).get();
            stage = 1;
            ticks = 0;
            return false;
        }

        if (stage == 1) {
            // Waits until the client copy of the arm is mounted facing up, operational and has a
            // column height of 2.
            GearTileEntity client = arm(mc.field_71441_e);
            if (client == null || client.mountDirection() != EnumFacing.UP ||
                    !client.isOperational() ||
                    client.assembly().columnHeight() != 2) {
                return false;
            }
            // Server half of the readiness test: no pending teleport, creative mode, slot 0 and an
            // empty main hand.
            boolean synchronizedState = mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                return !pending(player) &&
                        player.field_71134_c.func_73081_b() == GameType.CREATIVE &&
                        player.field_71071_by.field_70461_c == 0 &&
                        player.func_184614_ca().func_190926_b();
            }).get();
            // Client half mirrors the server test and also needs flying on and a squared distance
            // under 0.02 from feet (about 0.14 blocks).
            if (!synchronizedState ||
                    mc.field_71442_b.func_178889_l() != GameType.CREATIVE ||
                    mc.field_71439_g.field_71071_by.field_70461_c != 0 ||
                    !mc.field_71439_g.func_184614_ca().func_190926_b() ||
                    !mc.field_71439_g.field_71075_bZ.field_75100_b ||
                    mc.field_71439_g.func_70092_e(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c) > 0.02) {
                return false;
            }
            MachineMotionChecks.handoff(mc);
            Set<BlockPos> cells = new HashSet<>();
            // Watched region spans x and z from -4 to 4 and y from -4 to 7 around ROOT, so 9×12×9
            // = 972 cells. Each position is copied to an immutable one before it is stored in the
            // set.
            for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-4, -4, -4), ROOT.func_177982_a(4, 7, 4))) {
                cells.add(p.func_185334_h());
            }
            observer = new ArmDishContinuityObserver(output);
            ArmCoreTransitionObserver.installMachine(output, ROOT, cells, observer);
            ArmCoreTransitionObserver.start();
            stage = 2;
            ticks = 0;
            return false;
        }

        if (stage == 2) {
            // No click is sent until the observer reports it is warm.
            if (!observer.warm()) {
                return false;
            }
            // Casts 5.5 blocks from the eye along the look vector; hitting ROOT confirms the setup
            // aim lines up on the client.
            RayTraceResult hit = GearInteractions.trace(
                    mc.field_71441_e,
                    mc.field_71439_g.func_174824_e(1.0F),
                    mc.field_71439_g.func_174824_e(1.0F).func_178787_e(
                            mc.field_71439_g.func_70676_i(1.0F).func_186678_a(5.5D)));
            need(hit != null && hit.func_178782_a().equals(ROOT),
                    "ordinary mounting-base ray synchronized before activation");
            // The click goes out as a raw use-item packet on the face the ray hit, so the server
            // handles it like a player click.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                    ROOT, hit.field_178784_b, EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            clicked = true;
            stage = 3;
            ticks = 0;
            return false;
        }

        // Stages 3 and 4 share this server poll. Whenever a payload exists it must hold exactly 64
        // cells with exactly one BlockConstructorCore.
        boolean complete = mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            GearTileEntity root = arm(world);
            need(root != null, "physical Extender survives");
            state = "phase=" + root.progress() +
                    " target=" + root.target() +
                    " payload=" + (root.payload() == null
                            ? "none"
                            : (root.payload().materialized() ? "native" : "captured")) +
                    " lock=" + ArmTransactions.locked(world, ROOT) +
                    " error=" + root.error();
            if (root.payload() != null) {
                NavigationArmChecks.verify(root);
                need(root.payload().blocks.cells.size() == 64,
                        "whole scaled Dish64 single snapshot");
                ArmCorePayload.validate(root.payload().blocks);
                int owner = 0;
                for (VehicleStructure.Cell cell : root.payload().blocks.cells) {
                    if (cell.state.func_177230_c() instanceof BlockConstructorCore) {
                        ++owner;
                    }
                }
                need(owner == 1, "one captured chip/machine owner");
            }
            // Stage 3 needs progress 0.0 and target false; stage 4 needs progress 1.0 and target
            // true. Both also need a materialized payload and no transaction lock.
            double endpoint = stage == 4 ? 1.0D : 0.0D;
            if (clicked &&
                    root.progress() == endpoint &&
                    root.target() == (stage == 4) &&
                    root.payload() != null &&
                    root.payload().materialized() &&
                    !ArmTransactions.locked(world, ROOT)) {
                // Among the placed cells exactly one TileEntityConstructor must exist, and it must
                // be formed, have activity 2 and hold DATA_CHIP in slot 0.
                int owners = 0;
                for (BlockPos at : root.payload().placedCells(root)) {
                    if (world.func_175625_s(at) instanceof TileEntityConstructor) {
                        TileEntityConstructor core = (TileEntityConstructor) world.func_175625_s(at);
                        ++owners;
                        need(core.formed() && core.activity() == 2 &&
                                core.func_70301_a(0).func_77973_b() == ModItems.DATA_CHIP,
                                "active native Dish and original chip restored");
                    }
                }
                need(owners == 1, "one materialized native owner");
                need(world.func_180495_p(ROOT.func_177977_b()).func_177230_c() == ResourcePorts.POWER,
                        "mount support (the feeding Power Port) retained");
                return true;
            }
            return false;
        }).get();

        // Completion also waits for the observer to restore three draws past firstEndpointDraws,
        // which is 0 during stage 3.
        if (!complete || observer.restored() < firstEndpointDraws + 3) {
            return false;
        }
        // The observer is closed before need(false) throws, so its output is ended even when the
        // run fails.
        if (observer.failure() != null) {
            ArmCoreTransitionObserver.finish();
            observer.close();
            need(false, observer.failure());
        }

        if (stage == 3) {
            // Writes the root tile's NBT and reads it back into the same tile, resets the
            // operator, and sends two block updates with flag 2. This repeats on every tick until
            // the client shows progress 0 with a materialized payload.
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                GearTileEntity root = arm(world);
                NBTTagCompound saved = root.func_189515_b(new NBTTagCompound());
                root.func_145839_a(saved);
                root.operator((EntityPlayer) mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                for (int i = 0; i < 2; ++i) {
                    world.func_184138_a(ROOT, world.func_180495_p(ROOT), world.func_180495_p(ROOT), 2);
                }
                return null;
            }).get();
            GearTileEntity client = arm(mc.field_71441_e);
            if (client == null || client.progress() != 0.0D ||
                    client.payload() == null || !client.payload().materialized()) {
                return false;
            }
            // The second click names the north face directly, with no ray trace.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                    ROOT, EnumFacing.NORTH, EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            firstEndpointDraws = observer.restored();
            stage = 4;
            ticks = 0;
            return false;
        }

        // Reached only in stage 4 once its endpoint and draw condition hold; both capture and
        // restore draw counts must be positive.
        ArmCoreTransitionObserver.finish();
        observer.close();
        need(observer.captured() > 0 && observer.restored() > 0,
                "positive actual rotor submissions through capture/reversal/both native endpoints");
        System.out.println(
                "[evmevel][dish-continuity] PASS checks=" + checks
                        + " actualRotor capture/nativeEndpoints reversal/rootReload/repeatedUpdates singleChip realJournal");
        return true;
    }

    /**
     * Builds the powered arm fixture, puts a filled Power Port under it, then places the creative
     * player facing ROOT with an empty hand.
     */
    private static void setup(WorldServer world, EntityPlayerMP actor) {
        ArmCoreFixture.setup(world, actor, 0, "standalone_dish_core", true, 4);
        GearTileEntity powered = (GearTileEntity) world.func_175625_s(ROOT);
        powered.operator(actor);
        NBTTagCompound resource = powered.settings();
        // Sets the arm's resource transfer to POWER by ordinal, then applies the edited settings.
        resource.func_74768_a("ResourceTransfer", ArmResource.POWER.ordinal());
        powered.configure(resource);
        need(world.func_180501_a(ROOT.func_177977_b(), ResourcePorts.POWER.func_176223_P(), 3),
                "Power Port under the arm");
        PowerPortTile source = (PowerPortTile) world.func_175625_s(ROOT.func_177977_b());
        source.place(EnumFacing.DOWN);
        DeferredTileLoad.flush(world);
        // Pushes Integer.MAX_VALUE into the port's bottom face and needs at least 100000 accepted.
        need(source.getCapability(CapabilityEnergy.ENERGY, EnumFacing.DOWN)
                .receiveEnergy(Integer.MAX_VALUE, false) >= 100000,
                "filled Power Port");

        actor.func_71033_a(GameType.CREATIVE);
        actor.field_71071_by.field_70461_c = 0;
        actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        actor.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
        actor.func_70095_a(false);
        actor.field_71075_bZ.field_75100_b = true;
        actor.field_71075_bZ.field_75101_c = true;
        actor.func_71016_p();
        actor.field_71069_bz.func_75142_b();
        actor.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
        // The eye sits 4 blocks toward negative z and 1.5 above the centre of ROOT. The aim vector
        // d is (0, -1, 4.5), giving yaw 0 and pitch about 12.5 degrees downward, toward the block
        // centre.
        Vec3d eye = new Vec3d(ROOT).func_72441_c(0.5D, 1.5D, -4.0D);
        Vec3d aim = new Vec3d(ROOT).func_72441_c(0.5D, 0.5D, 0.5D);
        Vec3d d = aim.func_178788_d(eye);
        // Feet sit one eye height below the eye, so the teleport lands the eye exactly at eye.
        feet = eye.func_72441_c(0.0D, -actor.func_70047_e(), 0.0D);
        actor.field_71135_a.func_147364_a(
                feet.field_72450_a, feet.field_72448_b, feet.field_72449_c,
                (float) Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c)),
                (float) -Math.toDegrees(Math.atan2(d.field_72448_b, Math.hypot(d.field_72450_a, d.field_72449_c))));
        // Clears velocity so the player stays inside the 0.02 squared-distance window stage 1
        // checks.
        actor.field_70179_y = 0.0D;
        actor.field_70181_x = 0.0D;
        actor.field_70159_w = 0.0D;
    }

    private ArmDishContinuityChecks() {
    }
}
