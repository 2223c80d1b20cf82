/*
 * Drives a client-side live check through five stages, one step per client tick, until it returns
 * true. Stage 0 builds an arm fixture with a Dish core, switches it to power transfer and fills a
 * power port. Stage 1 confirms the contacted Dish part takes power but has no demand while idle,
 * stage 2 watches the retract stroke, and stage 3 counts powered observers at the far endpoint.
 * tick clears the screen, runs the dialog sub-check during stage 1, and then hands each step to
 * advance through a task submitted to the server object, blocking on get(). Static fields carry
 * the stage, a per-stage tick counter, flags set during motion, and an energy handle cached in
 * stage 1 for use in stage 2.
 */
package com.evmevel.gear;

import com.evmevel.client.ObserverDialogLiveChecks;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.ports.PowerPortTile;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/// Live check for a Dish observer carried by an arm that transfers power.
/// The observer must lose power while its cell is in transit, resume at the
/// retracted endpoint, and end at the extended endpoint with exactly one
/// powered, scanning observer.
@SideOnly(Side.CLIENT)
public final class ObserverArmPowerChecks {
    private static final BlockPos ROOT = ArmCoreFixture.ROOT;
    private static final ChannelList CHANNEL = ChannelList.of(47);
    /**
     * Stage counter: 0 builds the fixture, 1 checks the idle Dish, 2 watches the stroke toward
     * progress 0, 3 waits for progress 1, and 4 means passed. Only next moves it forward.
     */
    private static int stage;
    /**
     * Client ticks spent in the current stage. next resets it to 0, and reaching 700 fails with a
     * state dump.
     */
    private static int ticks;
    /**
     * Set once stage 2 sees an unmaterialized payload with progress strictly between 0 and 1 while
     * all power checks there pass.
     */
    private static boolean movedWithoutPower;
    /**
     * Set by the fault hook installed in stage 0 when ArmTransactions reports the point named
     * "prepared".
     */
    private static boolean prepared;
    private static boolean dialogDone;
    /**
     * Energy handle taken from the contacted Dish part in stage 1. It is kept after the cell
     * moves, so stage 2 can check that this stale handle refuses power.
     */
    private static IEnergyStorage detachedInlet;

    public static boolean tick(Minecraft client) throws Exception {
        // Stage 4 is terminal, so later calls keep returning true without touching the world.
        if (stage == 4) {
            return true;
        }
        client.field_71474_y.field_82881_y = false;
        // The dialog sub-check targets ROOT.func_177981_b(2), the same position advance later
        // reads as the receiver. While it runs, ticks does not grow, so the 700 limit does not
        // include these ticks.
        if (stage == 1 && !dialogDone) {
            dialogDone = ObserverDialogLiveChecks.tick(
                    client, ROOT.func_177981_b(2));
            return false;
        }
        client.func_147108_a(null);
        // The timeout dump reads arm progress, target, error and payload state. A null arm or
        // payload yields -1, empty text or "none" instead of throwing.
        if (++ticks >= 700) {
            WorldServer world = client.func_71401_C()
                    .func_71218_a(0);
            StringBuilder state = new StringBuilder();
            GearTileEntity arm = (GearTileEntity) world
                    .func_175625_s(ROOT);
            state.append(" progress=")
                    .append(arm == null ? -1 : arm.progress())
                    .append(" target=")
                    .append(arm == null ? "" : arm.target())
                    .append(" error=")
                    .append(arm == null ? "" : arm.error())
                    .append(" payload=")
                    .append(arm == null || arm.payload() == null
                            ? "none" : "materialized=" + arm.payload().materialized());
            // Cells are listed only once the payload is materialized; for each constructor the
            // dump adds its power port, the block next to it, and its power and activity.
            if (arm != null && arm.payload() != null
                    && arm.payload().materialized())
                for (BlockPos at : arm.payload().placedCells(arm)) {
                    TileEntity cell = world.func_175625_s(at);
                    if (cell instanceof TileEntityConstructor) {
                        TileEntityConstructor constructor = (TileEntityConstructor) cell;
                        BlockPos port = constructor.observerPowerPort();
                        state.append(" observer=").append(at)
                                .append(" port=").append(port)
                                .append(" below=")
                                .append(world.func_180495_p(port.func_177977_b()).func_177230_c()
                                        .getRegistryName())
                                .append(" powered=")
                                .append(constructor.observerPowered())
                                .append(" activity=")
                                .append(constructor.activity());
                    }
                }
            require(false, "expected phase completes" + state);
        }
        // The first listed player becomes the actor. get() blocks until the submitted task has run
        // and returns advance's boolean.
        return client.func_71401_C()
                .func_175586_a(() -> advance(
                        client.func_71401_C().func_71218_a(0),
                        (EntityPlayerMP) client.func_71401_C()
                                .func_184103_al()
                                .func_181057_v().get(0))).get();
    }

    /**
     * Runs one step of the current stage. It returns true only when the stage 3 endpoint check
     * passes; otherwise it returns false so the client keeps calling tick.
     */
    private static boolean advance(WorldServer world, EntityPlayerMP actor) {
        if (stage == 0) {
            ArmCoreFixture.setup(world, actor, 0,
                    "standalone_dish_core");
            ArmCoreFixture.emptyHands(actor, GameType.CREATIVE);
            actor.field_71135_a.func_147364_a(
                    ROOT.func_177958_n() + 0.5, ROOT.func_177956_o() + 1,
                    ROOT.func_177952_p() - 3.5, 0, 0);
            GearTileEntity arm = (GearTileEntity) world
                    .func_175625_s(ROOT);
            arm.operator(actor);
            // Writes the POWER ordinal into the arm's settings tag and applies the tag back, so
            // the arm transfers power.
            NBTTagCompound settings = arm.settings();
            settings.func_74768_a("ResourceTransfer",
                    ArmResource.POWER.ordinal());
            arm.configure(settings);
            // The position ROOT.func_177977_b() becomes a power port, which must then accept
            // exactly 20,000 through its DOWN face. A partial fill fails the check.
            BlockPos port = ROOT.func_177977_b();
            require(world.func_180501_a(port,
                    ResourcePorts.POWER.func_176223_P(), 3),
                    "replace the arm support with a Power Port");
            PowerPortTile source = (PowerPortTile) world
                    .func_175625_s(port);
            source.place(EnumFacing.DOWN);
            // Deferred tile loads are flushed before the port's energy capability is queried.
            DeferredTileLoad.flush(world);
            require(source.getCapability(CapabilityEnergy.ENERGY,
                    EnumFacing.DOWN).receiveEnergy(20_000, false)
                            == 20_000, "filled output port");
            // The hook only records the "prepared" point, and stage 2 requires that flag before
            // leaving. It stays installed until stage 3 passes.
            ArmTransactions.testFault = point -> {
                if ("prepared".equals(point))
                    prepared = true;
            };
            next();
            return false;
        }
        GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
        BlockPos display = ROOT.func_177964_d(4);
        if (stage == 1) {
            // Stage 1 waits until a navigation source on CHANNEL is visible at the display
            // position.
            if (NavigationSources.matching(world, display, CHANNEL).isEmpty())
                return false;
            TileEntity receiver = world.func_175625_s(ROOT.func_177981_b(2));
            detachedInlet = receiver.getCapability(
                    CapabilityEnergy.ENERGY, EnumFacing.DOWN);
            require(detachedInlet != null && detachedInlet.canReceive(),
                    "actual contacted Dish part receives power");
            // The receiver may be the constructor itself or one of its parts; a part is resolved
            // to its owner tile.
            TileEntityConstructor observer = receiver
                    instanceof TileEntityConstructor
                    ? (TileEntityConstructor) receiver : (TileEntityConstructor) world
                            .func_175625_s(((TileEntityConstructorPart) receiver).owner());
            // cycleActivity is called once before the check and once after it. After the first
            // call, activity must be 1, the observer must be powered, and both a simulated and a
            // real receive of 20 must accept 0.
            observer.cycleActivity();
            require(observer.activity() == 1 && observer.observerPowered()
                    && detachedInlet.receiveEnergy(20, true) == 0
                    && detachedInlet.receiveEnergy(20, false) == 0,
                    "connected idle observer has no RF demand");
            observer.cycleActivity();
            // target(false) sends the arm toward progress 0, which stage 2 treats as the retracted
            // endpoint.
            arm.target(false);
            next();
            return false;
        }
        ArmPayload attachment = arm.payload();
        boolean locked = ArmTransactions.locked(world, ROOT);
        if (stage == 2) {
            // A frame counts as mid-stroke when the payload is unmaterialized and progress lies
            // strictly between 0 and 1. In such a frame the cached inlet must refuse power, and
            // the display must show no matching source, with the source on CHANNEL reported as
            // having no power.
            if (attachment != null && !attachment.materialized()
                    && arm.progress() > 0 && arm.progress() < 1) {
                require(!detachedInlet.canReceive()
                        && detachedInlet.receiveEnergy(20, false) == 0,
                        "cached receiver refuses while the source cell is in transit");
                require(NavigationSources.matching(world, display, CHANNEL)
                        .isEmpty() && NavigationSources.noPower(
                                world, display, CHANNEL),
                        "moving Dish appears as a linked observer without power");
                movedWithoutPower = true;
            }
            // The retracted endpoint is accepted only when progress is 0, the transaction lock is
            // free, the payload is materialized and the display sees the source. Reaching it
            // without a mid-stroke frame or the prepared flag fails.
            if (arm.progress() == 0 && !locked && attachment != null
                    && attachment.materialized() && !NavigationSources
                            .matching(world, display, CHANNEL).isEmpty()) {
                require(movedWithoutPower && prepared,
                        "the complete stroke used real journals and "
                                + "resumed power at the retracted endpoint");
                arm.target(true);
                next();
                return false;
            }
            return false;
        }
        if (arm.progress() == 1 && !locked && attachment != null
                && attachment.materialized() && !NavigationSources
                        .matching(world, display, CHANNEL).isEmpty()) {
            // Only powered constructors are counted, and exactly one must be powered. If none of
            // them scans yet, the stage returns false and retries instead of failing.
            int owners = 0;
            boolean scanning = false;
            for (BlockPos at : attachment.placedCells(arm)) {
                TileEntity cell = world.func_175625_s(at);
                if (cell instanceof TileEntityConstructor
                        && ((TileEntityConstructor) cell)
                                .observerPowered()) {
                    owners++;
                    scanning |= ((TileEntityConstructor) cell)
                            .observerScanning();
                }
            }
            require(owners == 1, "power returns to exactly one native observer");
            if (!scanning)
                return false;
            // The hook is cleared before stage 4, so later transactions no longer touch the
            // prepared flag.
            ArmTransactions.testFault = null;
            next();
            System.out.println("[evmevel] arm-live PASS observer-power "
                    + "aligned-endpoints/motion-pause/restored-owner");
            return true;
        }
        return false;
    }

    /**
     * Advances the stage and restarts the 700-tick limit for it.
     */
    private static void next() {
        stage++;
        ticks = 0;
    }

    /**
     * Failure messages carry the stage and tick count at the moment of failure.
     */
    private static void require(boolean condition, String detail) {
        if (!condition)
            throw new IllegalStateException(
                    "Observer arm power stage=" + stage
                            + " ticks=" + ticks + ": " + detail);
    }

    private ObserverArmPowerChecks() {
    }
}
