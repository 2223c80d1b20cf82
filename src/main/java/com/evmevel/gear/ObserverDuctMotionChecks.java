/*
 * Runs a server-side sequence with a client-side confirmation. The first client tick registers a
 * server tick listener, which calls run at the end of each server tick until run returns true or
 * throws. run builds an arm fixture, places a source power port and a flux duct under the lowered
 * array's power port, and then raises and lowers the arm. Each round checks that power is lost
 * when raised, that scanning returns when lowered, and that an Idle toggle works, repeating for
 * CYCLES rounds. The two sides share volatile fields for completion, failure and the owner
 * position, and the client must see that owner scanning in its own world.
 */
package com.evmevel.gear;

import com.evmevel.ports.PowerPortTile;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityConstructor;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/// Checks that a Thermal Dynamics flux duct powers a formed array lowered onto
/// it by an arm, that the raised array loses power while the duct stays in
/// place, and that scanning resumes after lowering again and toggling Idle.
/// The client then confirms that the observer reported by the server scans.
@SideOnly(Side.CLIENT)
public final class ObserverDuctMotionChecks {
    private static final BlockPos ROOT = ArmCoreFixture.ROOT;
    private static final String DUCT = "thermaldynamics:duct_0";
    private static final int DUCT_META = 1;
    /**
     * Number of rounds step 6 completes before passing; each repeat jumps back to step 3.
     */
    private static final int CYCLES = 2;
    /**
     * Stage of run: 0 fixture, 1 place duct, 2 await power, 3 raise and expect no scan, 4 lower, 5
     * await scan, 6 Idle toggle.
     */
    private static int step;
    private static int ticks;
    private static int cycle;
    /**
     * Client ticks waited after the server passed without the client tile scanning.
     */
    private static int clientWait;
    /**
     * Set in step 1 from the observer's power port: duct is its func_177977_b neighbour and source
     * is the same neighbour of duct.
     */
    private static BlockPos duct;
    private static BlockPos source;
    private static boolean registered;
    /**
     * These four fields are written by the server tick listener and read by the client tick
     * method, which is why they are volatile.
     */
    private static volatile boolean complete;
    private static volatile boolean clientChecked;
    private static volatile BlockPos clientOwner;
    private static volatile Throwable failure;

    private ObserverDuctMotionChecks() {
    }

    /**
     * Rethrows any stored server failure and records when the client's copy of the owner tile
     * reports scanning. It returns true only once the server has passed and the client has
     * confirmed.
     */
    public static boolean tick(Minecraft mc) {
        mc.field_71474_y.field_82881_y = false;
        if (mc.field_71462_r != null) mc.func_147108_a(null);
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new Observer(
                    mc.func_71401_C()));
            registered = true;
        }
        if (failure != null)
            throw new IllegalStateException("Observer duct motion"
                    + " server check", failure);
        BlockPos owner = clientOwner;
        if (owner != null && !clientChecked) {
            TileEntity tile = mc.field_71441_e.func_175625_s(owner);
            if (tile instanceof TileEntityConstructor
                    && ((TileEntityConstructor) tile).observerScanning())
                clientChecked = true;
        }
        // clientWait grows only after the server passed and before the client sees scanning, so
        // the 101st such tick fails.
        if (complete && !clientChecked && ++clientWait > 100)
            throw new IllegalStateException("observer-duct-motion "
                    + "server scanning but client tile at "
                    + owner + " is not scanning");
        return complete && clientChecked;
    }

    @SideOnly(Side.CLIENT)
    public static final class Observer {
        private final MinecraftServer server;

        private Observer(MinecraftServer server) {
            this.server = server;
        }

        @SubscribeEvent
        public void tick(TickEvent.ServerTickEvent event) {
            // Only the END phase proceeds, and only while not done, not failed and with at least
            // one player listed, so run never sees an empty list.
            if (event.phase != TickEvent.Phase.END || complete
                    || failure != null
                    || server.func_184103_al().func_181057_v().isEmpty())
                return;
            // Errors are stored for the client tick to rethrow rather than propagated out of the
            // event handler.
            try {
                complete = run(server.func_71218_a(0),
                        (EntityPlayerMP) server.func_184103_al()
                                .func_181057_v().get(0));
            } catch (RuntimeException | LinkageError error) {
                failure = error;
            }
            // Unregisters as soon as a result exists, so run is not called again.
            if (complete || failure != null)
                MinecraftForge.EVENT_BUS.unregister(this);
        }
    }

    private static void require(boolean value, String message) {
        if (!value)
            throw new IllegalStateException("observer-duct-motion step="
                    + step + " cycle=" + cycle + " tick=" + ticks + " " + message);
    }

    /**
     * Returns the loaded controller of the arm tile at ROOT, or null when that position holds
     * another tile or none.
     */
    private static GearTileEntity arm(WorldServer world) {
        TileEntity raw = world.func_175625_s(ROOT);
        return raw instanceof GearTileEntity
                ? ((GearTileEntity) raw).loadedController() : null;
    }

    /**
     * Progress is compared exactly with 0 or 1. A settled arm also needs a free lock and a
     * materialized payload, so mid-stroke frames never count.
     */
    private static boolean settled(WorldServer world,
            GearTileEntity arm, double progress) {
        return arm != null && arm.progress() == progress
                && !ArmTransactions.locked(world, ROOT)
                && arm.payload() != null && arm.payload().materialized();
    }

    /**
     * Searches the box from offsets (-4,-2,-4) to (4,8,4) around ROOT and returns the first
     * constructor whose observer() is true, or null.
     */
    private static TileEntityConstructor observer(WorldServer world) {
        for (BlockPos at : BlockPos.func_177980_a(
                ROOT.func_177982_a(-4, -2, -4), ROOT.func_177982_a(4, 8, 4))) {
            TileEntity tile = world.func_175625_s(at);
            if (tile instanceof TileEntityConstructor
                    && ((TileEntityConstructor) tile).observer())
                return (TileEntityConstructor) tile;
        }
        return null;
    }

    /**
     * Builds a diagnostic line with owner, port, the tile class next to the port, power, scanning,
     * activity and stored source energy (-1 when the source is unset or gone).
     */
    private static String state(WorldServer world) {
        TileEntityConstructor o = observer(world);
        if (o == null) return "observer=missing";
        BlockPos port = o.observerPowerPort();
        TileEntity below = world.func_175625_s(port.func_177977_b());
        return "owner=" + o.func_174877_v() + " port=" + port
                + " below=" + (below == null
                        ? "none" : below.getClass().getSimpleName())
                + " powered=" + o.observerPowered()
                + " scanning=" + o.observerScanning()
                + " activity=" + o.activity()
                + " sourceRF=" + (source == null || world.func_175625_s(source) == null ? -1
                        : world.func_175625_s(source).getCapability(
                                        CapabilityEnergy.ENERGY, EnumFacing.DOWN)
                                .getEnergyStored());
    }

    /**
     * Offers Integer.MAX_VALUE so the port takes whatever room it has left. Steps 1 through 6 call
     * this so the source never runs dry.
     */
    private static void refill(WorldServer world) {
        PowerPortTile port = (PowerPortTile) world.func_175625_s(source);
        port.getCapability(CapabilityEnergy.ENERGY, EnumFacing.DOWN)
                .receiveEnergy(Integer.MAX_VALUE, false);
    }

    /**
     * ticks increments on every call, and each step change resets it to 0, so all limits count
     * server ticks since the step began.
     */
    private static boolean run(WorldServer world, EntityPlayerMP player) {
        ticks++;
        if (step == 0) {
            // Build the fixture with observer centring off, then restore the default.
            ArmCoreFixture.centreObservers = false;
            try {
                ArmCoreFixture.setup(world, player, 0,
                        "standalone_antenna_core");
            } finally {
                ArmCoreFixture.centreObservers = true;
            }
            ArmCoreFixture.emptyHands(player, GameType.CREATIVE);
            player.field_71135_a.func_147364_a(ROOT.func_177958_n() + 0.5,
                    ROOT.func_177956_o() + 2, ROOT.func_177952_p() - 5.5, 0, 10);
            TileEntityConstructor o = observer(world);
            // The fixture must yield a formed array of width 2.
            require(o != null && o.formed() && o.structureWidth() == 2,
                    "formed 2x2 Sentinel Array on the Extender");
            require(!(world.func_175625_s(
                    o.observerPowerPort().func_177977_b()) instanceof GearTileEntity),
                    "arm sits under a non-port cell " + state(world));
            // Step 0 ends by sending the arm toward progress 0, the lowered position step 1 waits
            // for.
            GearTileEntity arm = arm(world);
            require(arm != null, "arm installed");
            arm.operator(player);
            arm.target(false);
            step = 1;
            ticks = 0;
            return false;
        }

        GearTileEntity arm = arm(world);
        require(arm != null, "arm installed");
        // Every step after 0 fails once it reaches 600 server ticks, with arm and observer state
        // in the message.
        require(ticks < 600, "timeout arm progress=" + arm.progress()
                + " target=" + arm.target() + " error=" + arm.error()
                + " " + state(world));

        if (step == 1) {
            if (!settled(world, arm, 0)) return false;
            TileEntityConstructor o = observer(world);
            BlockPos port = o.observerPowerPort();
            duct = port.func_177977_b();
            source = duct.func_177977_b();
            // Both the duct and source positions must be free before anything is placed.
            require(world.func_175623_d(duct)
                    && world.func_175623_d(source),
                    "space under the lowered Power Port " + state(world));
            require(world.func_180501_a(source,
                    ResourcePorts.POWER.func_176223_P(), 3),
                    "source Power Port");
            ((PowerPortTile) world.func_175625_s(source)).place(EnumFacing.DOWN);
            DeferredTileLoad.flush(world);
            // The duct item is looked up by registry name; a null result fails with the message
            // naming the required mod.
            Item item = Item.func_111206_d(DUCT);
            require(item != null,
                    "Thermal Dynamics is installed (VANDOR_LABS_COMPAT_MODS)");
            player.func_184611_a(EnumHand.MAIN_HAND,
                    new ItemStack(item, 1, DUCT_META));
            // The duct is placed by using the item on the source's UP face from the main hand, and
            // the hand is emptied afterwards.
            require(player.func_184614_ca().func_179546_a(player, world,
                    source, EnumHand.MAIN_HAND, EnumFacing.UP,
                    0.5F, 1, 0.5F) == EnumActionResult.SUCCESS,
                    "flux duct placed on the source");
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            // Confirms the block at duct comes from the same item, meaning the placement landed at
            // the expected position.
            require(Item.func_150898_a(world.func_180495_p(
                            duct).func_177230_c()) == item,
                    "flux duct under the Power Port");
            refill(world);
            step = 2;
            ticks = 0;
            return false;
        }

        // Waits at most 100 ticks for scanning through the duct, then sends the arm toward
        // progress 1.
        if (step == 2) {
            refill(world);
            TileEntityConstructor o = observer(world);
            if (!o.observerScanning()) {
                require(ticks < 100, "flux duct powers the lowered array "
                        + state(world));
                return false;
            }
            arm.operator(player);
            arm.target(true);
            step = 3;
            ticks = 0;
            return false;
        }

        // Once settled at progress 1, the block at duct must not be Blocks.field_150350_a. The
        // no-scan check waits until the step reaches 40 ticks.
        if (step == 3) {
            refill(world);
            if (!settled(world, arm, 1)) return false;
            require(world.func_180495_p(duct).func_177230_c() != Blocks.field_150350_a,
                    "flux duct stays in place when the array rises");
            if (ticks < 40) return false;
            require(!observer(world).observerScanning(),
                    "raised array away from the duct has no power "
                            + state(world));
            arm.operator(player);
            arm.target(false);
            step = 4;
            ticks = 0;
            return false;
        }

        // Only waits for the arm to settle back at progress 0.
        if (step == 4) {
            refill(world);
            if (!settled(world, arm, 0)) return false;
            step = 5;
            ticks = 0;
            return false;
        }

        // Scanning must return within 100 ticks of settling; the log records how many ticks it
        // took.
        if (step == 5) {
            refill(world);
            TileEntityConstructor o = observer(world);
            if (!o.observerScanning()) {
                require(ticks < 100, "array lowered back onto the flux duct "
                        + "scans again " + state(world));
                return false;
            }
            System.out.println("[evmevel] observer-duct-motion reconnect"
                    + " cycle=" + cycle + " after=" + ticks + " ticks");
            o.setObserverScanEnabled(false);
            step = 6;
            ticks = 0;
            return false;
        }

        // At tick 20, disabled scanning must have stopped and scanning is re-enabled. From tick 21
        // on it must scan again before tick 120, that is, within about 100 ticks of being
        // re-enabled.
        if (step == 6) {
            refill(world);
            TileEntityConstructor o = observer(world);
            if (ticks == 20) {
                require(!o.observerScanning(), "Idle stops scanning "
                        + state(world));
                o.setObserverScanEnabled(true);
            }
            if (ticks <= 20) return false;
            if (!o.observerScanning()) {
                require(ticks < 120, "Scanning resumes after toggling Idle "
                        + state(world));
                return false;
            }
            // cycle counts finished rounds: with CYCLES 2, the first pass sets it to 1 and loops
            // to step 3, and the second sets it to 2 and passes.
            if (++cycle < CYCLES) {
                arm.operator(player);
                arm.target(true);
                step = 3;
                ticks = 0;
                return false;
            }
            // The owner is published before run returns true, so it is already set by the time the
            // listener stores complete.
            clientOwner = o.func_174877_v();
            System.out.println("[evmevel] observer-duct-motion PASS"
                    + " duct powers/raised unpowered/lowered"
                    + " reconnects/idle toggle x" + CYCLES);
            return true;
        }
        return false;
    }
}
