/*
 * Places each listed conduit under a modular arm, feeds it from a Power Port, and checks that the
 * Dish carried on the arm keeps scanning while the arm retracts, extends and is toggled to Idle.
 * The client calls tick, which registers an Observer on the integrated server's event bus. That
 * Observer advances a step machine once per server tick through run and advance, and the two
 * threads share progress through static fields. A failing conduit is recorded and the next one is
 * tried. Once all have run, next either throws a combined failure or publishes the Dish position,
 * and tick then confirms the Dish is scanning on the client.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.ArmResource;
import com.evmevel.ports.PowerPortTile;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityConstructor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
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

/** The modular Arm carries a supported conduit and its Dish across real mover cycles. */
@SideOnly(Side.CLIENT)
public final class ArmConduitPowerChecks {
    private static final BlockPos ROOT = ArmCoreFixture.ROOT;
    /**
     * The conduit sits one block below the arm root and the source Power Port two below, so a
     * conduit placed on top of the source lands exactly at CONDUIT.
     */
    private static final BlockPos CONDUIT = ROOT.func_177977_b();
    private static final BlockPos SOURCE = ROOT.func_177979_c(2);
    /**
     * CYCLES is the number of retract, extend and Idle rounds per conduit. SCAN_WITHIN is the tick
     * allowance for scanning to start, reused on the client as a wait count. HOLD is how many
     * consecutive scanning ticks each resting position must show.
     */
    private static final int CYCLES = 2, SCAN_WITHIN = 100, HOLD = 100;

    /** A conduit to test: display name, item registry id and item metadata. */
    private static final class Conduit {
        final String name, id; final int meta;

        Conduit(String name, String id, int meta) { this.name = name; this.id = id; this.meta = meta; }
    }

    private static final Conduit[] CONDUITS = {
        new Conduit("Thermal Dynamics Hardened Fluxduct", "thermaldynamics:duct_0", 1),
        new Conduit("Mekanism Universal Cable", "mekanism:transmitter", 0),
        new Conduit("Galacticraft Aluminum Wire", "galacticraftcore:aluminum_wire", 0)
    };
    /**
     * Step-machine state driven by the server tick: conduit indexes CONDUITS, step selects the
     * branch in advance, ticks counts ticks since the step began, cycle counts finished rounds and
     * held counts consecutive scanning ticks.
     */
    private static int conduit, step, ticks, cycle, held, clientWait;
    private static final List<String> failures = new ArrayList<String>();
    private static boolean registered;
    /**
     * Volatile because these are written on the integrated server thread and read by the client
     * thread in tick.
     */
    private static volatile boolean complete, clientChecked;
    private static volatile Throwable failure;
    private static volatile BlockPos clientOwner;

    private ArmConduitPowerChecks() {}

    /**
     * Returns true only once the server sequence has passed and the client copy of the Dish has
     * been seen scanning; a stored server-side failure is rethrown here, on the client thread.
     */
    public static boolean tick(Minecraft mc) {
        mc.field_71474_y.field_82881_y = false;
        if (mc.field_71462_r != null) mc.func_147108_a(null);
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new Observer(mc.func_71401_C()));
            registered = true;
        }
        if (failure != null) throw new IllegalStateException("Arm conduit power server check", failure);
        BlockPos owner = clientOwner;
        // The client tile is looked up only after next has published the Dish position, and the
        // flag latches, so a later stop in scanning is not rechecked.
        if (owner != null && !clientChecked) {
            TileEntity tile = mc.field_71441_e.func_175625_s(owner);
            if (tile instanceof TileEntityConstructor && ((TileEntityConstructor) tile).observerScanning())
                clientChecked = true;
        }
        // With SCAN_WITHIN at 100, the client gets 100 calls after completion for its Dish to
        // report scanning, and the 101st call throws.
        if (complete && !clientChecked && ++clientWait > SCAN_WITHIN)
            throw new IllegalStateException("arm-conduit-power server scanning but client Dish at " + owner
                    + " is not scanning");
        return complete && clientChecked;
    }

    @SideOnly(Side.CLIENT)
    public static final class Observer {
        private final MinecraftServer server;

        private Observer(MinecraftServer server) { this.server = server; }

        @SubscribeEvent
        public void tick(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END || complete || failure != null) return;
            // Waits until at least one player has joined; the first listed player then drives
            // every interaction in dimension 0.
            if (server.func_184103_al().func_181057_v().isEmpty()) return;
            // The combined failure thrown by next and any unexpected error both land in failure,
            // which the client rethrows.
            try { complete = run(server.func_71218_a(0), server.func_184103_al().func_181057_v().get(0)); }
            catch (RuntimeException | LinkageError scanFailure) { failure = scanFailure; }
            if (complete || failure != null) MinecraftForge.EVENT_BUS.unregister(this);
        }
    }

    private static final class ConduitFailure extends RuntimeException {
        ConduitFailure(String msg) { super(msg); }
    }

    /**
     * Throws a ConduitFailure tagged with the conduit, step, cycle, tick count and a state dump;
     * run turns it into a recorded failure for that conduit only.
     */
    private static void require(boolean condition, String why, WorldServer world) {
        if (!condition) throw new ConduitFailure(CONDUITS[conduit].name + ": step=" + step + " cycle=" + cycle
                + " tick=" + ticks + " " + why + " " + state(world));
    }

    private static GearTileEntity arm(WorldServer world) {
        TileEntity raw = world.func_175625_s(ROOT);
        return raw instanceof GearTileEntity ? ((GearTileEntity) raw).loadedController() : null;
    }

    /** The arm rests at its target endpoint, no transaction lock is held, and any payload is materialized. */
    private static boolean settled(WorldServer world, GearTileEntity arm) {
        return arm != null && arm.progress() == (arm.target() ? 1.0D : 0.0D)
                && !ArmTransactions.locked(world, ROOT)
                && (arm.payload() == null || arm.payload().materialized());
    }

    /**
     * Searches the box from ROOT offset (-4,0,-4) to (4,8,4) and returns the first constructor
     * tile whose observer() is true, or null.
     */
    private static TileEntityConstructor dish(WorldServer world) {
        for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-4, 0, -4), ROOT.func_177982_a(4, 8, 4))) {
            TileEntity tile = world.func_175625_s(at);
            if (tile instanceof TileEntityConstructor && ((TileEntityConstructor) tile).observer())
                return (TileEntityConstructor) tile;
        }
        return null;
    }

    /**
     * Builds the diagnostic text appended to every failure: arm progress and flags, whether the
     * base accepts energy from below, the block at CONDUIT and the Dish's power and scan flags.
     */
    private static String state(WorldServer world) {
        GearTileEntity arm = arm(world);
        TileEntityConstructor dish = dish(world);
        TileEntity base = world.func_175625_s(ROOT);
        IEnergyStorage energy = base == null ? null
                : base.getCapability(CapabilityEnergy.ENERGY, EnumFacing.DOWN);
        return "arm=" + (arm == null ? "missing" : "progress=" + arm.progress() + " target=" + arm.target()
                        + " endpoint=" + arm.resourceEndpointAvailable() + " error=" + arm.error())
                + " baseCap=" + (energy == null ? "none" : "canReceive=" + energy.canReceive())
                + " conduit=" + world.func_180495_p(CONDUIT)
                + " dish=" + (dish == null ? "missing"
                        : dish.func_174877_v() + " powered=" + dish.observerPowered()
                          + " scanEnabled=" + dish.observerScanEnabled() + " scanning=" + dish.observerScanning());
    }

    /** Top up the source Power Port through its energy capability. */
    private static void refill(WorldServer world) {
        TileEntity source = world.func_175625_s(SOURCE);
        // receiveEnergy with simulate false actually inserts energy; offering Integer.MAX_VALUE
        // tops the port up as far as it accepts.
        if (source instanceof PowerPortTile)
            ((IEnergyStorage) source.getCapability(CapabilityEnergy.ENERGY, EnumFacing.DOWN))
                    .receiveEnergy(Integer.MAX_VALUE, false);
    }

    /** A genuine use of the block under the cursor; the arm itself resolves controller/section authority. */
    private static void rightClick(WorldServer world, EntityPlayerMP player) {
        // The hand is emptied first so the click activates the block instead of using an item.
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        player.field_71134_c.func_187251_a(player, world, ItemStack.field_190927_a, EnumHand.MAIN_HAND,
                ROOT, EnumFacing.NORTH, 0.5F, 0.5F, 0.5F);
    }

    /**
     * A ConduitFailure abandons only the current conduit; any other exception escapes to the
     * Observer and ends the whole run.
     */
    private static boolean run(WorldServer world, EntityPlayerMP player) {
        try { return advance(world, player); }
        catch (ConduitFailure failed) {
            failures.add(failed.getMessage());
            System.out.println("[evmevel] arm-conduit-power FAIL " + failed.getMessage());
            return next(world);
        }
    }

    /** Moves on to the next conduit, or reports the overall result once all have run. */
    private static boolean next(WorldServer world) {
        // Resets the step machine so the next conduit starts again at step 0, while recorded
        // failures carry over.
        if (++conduit < CONDUITS.length) { step = 0; ticks = 0; cycle = 0; return false; }
        if (!failures.isEmpty())
            throw new IllegalStateException("arm-conduit-power " + failures.size() + " conduit(s) failed: "
                    + String.join(" | ", failures));
        clientOwner = dish(world).func_174877_v();
        System.out.println("[evmevel] arm-conduit-power PASS Thermal/Mekanism/Galacticraft conduits keep"
                + " the arm-carried Dish scanning through right-click retract/extend and idle toggle x"
                + CYCLES);
        return true;
    }

    /**
     * Called once per server tick; returns true only when next reports that every conduit passed,
     * and false while waiting or after switching conduits.
     */
    private static boolean advance(WorldServer world, EntityPlayerMP player) {
        ticks++;
        // Step 0 finishes all setup in a single tick: fixture, Power mode, source port and
        // conduit, then hands off to step 1.
        if (step == 0) {
            ArmCoreFixture.setup(world, player, 0, "standalone_dish_core");
            ArmCoreFixture.emptyHands(player, GameType.CREATIVE);
            // Stand in front of the arm, facing it.
            player.field_71135_a.func_147364_a(ROOT.func_177958_n() + 0.5D, ROOT.func_177956_o() + 1.0D,
                    ROOT.func_177952_p() - 5.5D, 0.0F, 10.0F);
            GearTileEntity controller = arm(world);
            require(controller != null, "arm installed", world);
            controller.operator(player);
            NBTTagCompound movement = controller.settings();
            movement.func_74768_a("ResourceTransfer", ArmResource.POWER.ordinal());
            controller.configure(movement);
            require(controller.resourceTransfer() == ArmResource.POWER, "arm in Power mode", world);
            TileEntityConstructor observer = dish(world);
            // The Dish's power port must be two blocks above ROOT, on the arm tip, so the power
            // has to travel through the arm.
            require(observer != null && observer.formed() && observer.observerPowerPort().equals(ROOT.func_177981_b(2)),
                    "Dish Power Port on the arm tip", world);

            world.func_175698_g(CONDUIT); // clear the previous conduit so it cannot carry the power.
            require(world.func_180501_a(SOURCE, ResourcePorts.POWER.func_176223_P(), 3),
                    "source Power Port", world);
            ((PowerPortTile) world.func_175625_s(SOURCE)).place(EnumFacing.DOWN);
            DeferredTileLoad.flush(world);

            // Place through vanilla's use path so the mod performs its normal placement validation;
            // the conduit must end up under the arm.
            Item item = Item.func_111206_d(CONDUITS[conduit].id);
            require(item != null, CONDUITS[conduit].id + " is installed", world);
            ItemStack stack = new ItemStack(item, 1, CONDUITS[conduit].meta);
            player.func_184611_a(EnumHand.MAIN_HAND, stack);
            // Clicking the top face of SOURCE puts the conduit at SOURCE.up(), which is CONDUIT.
            require(player.field_71134_c.func_187251_a(player, world, stack, EnumHand.MAIN_HAND, SOURCE,
                    EnumFacing.UP, 0.5F, 1.0F, 0.5F) == EnumActionResult.SUCCESS,
                    "conduit placed on the source", world);
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            require(Item.func_150898_a(world.func_180495_p(CONDUIT).func_177230_c()) == item,
                    "conduit under the arm base", world);
            refill(world);
            step = 1; ticks = 0; return false;
        }

        // From step 1 on, the source is refilled every tick and each step must finish within 1200
        // of its own ticks, since ticks resets at every step change.
        refill(world);
        GearTileEntity controller = arm(world);
        require(controller != null, "arm installed", world);
        require(ticks < 1200, "timeout", world);
        if (step == 1) { // resting endpoint: the source must reach the arm Dish's port.
            // ticks keeps counting while the arm settles, so the SCAN_WITHIN allowance also covers
            // settling time.
            if (!settled(world, controller)) return false;
            if (!dish(world).observerScanning()) {
                require(ticks < SCAN_WITHIN, "conduit powers the Dish through the arm", world);
                return false;
            }
            System.out.println("[evmevel] arm-conduit-power " + CONDUITS[conduit].name
                    + " powers the Dish at progress=" + controller.progress());
            rightClick(world, player);
            step = 2; ticks = 0; return false;
        } else if (step == 2 || step == 4) { // in flight: wait for the arm to settle.
            if (!settled(world, controller)) return false;
            step++; ticks = 0; held = 0; return false;
        } else if (step == 3 || step == 5) { // resting retracted/extended; hold the scan continuously.
            TileEntityConstructor observer = dish(world);
            String where = controller.progress() == 1.0D ? "extended" : "retracted";
            if (!observer.observerScanning()) {
                // Before scanning starts, held is 0 and only the SCAN_WITHIN deadline applies;
                // once held is above 0, any non-scanning tick fails at once, so scanning must stay
                // continuous for HOLD ticks.
                require(held == 0 && ticks < SCAN_WITHIN, "Dish keeps scanning once the arm is " + where
                        + (held > 0 ? " (stopped after " + held + " scanning ticks)" : ""), world);
                return false;
            }
            if (++held < HOLD) return false;
            System.out.println("[evmevel] arm-conduit-power " + CONDUITS[conduit].name + " cycle=" + cycle
                    + " " + where + " scanning");
            // Step 3 clicks the arm again so the other endpoint is held in step 5; step 5 goes on
            // to the Idle test instead.
            if (step == 3) { rightClick(world, player); step = 4; ticks = 0; return false; }
            observer.setObserverScanEnabled(false); // put the Dish into Idle.
            step = 6; ticks = 0; return false;
        } else if (step == 6) {
            TileEntityConstructor observer = dish(world);
            // At tick 20 the Idle Dish must have stopped; scanning is then re-enabled and must
            // resume by tick 119, which gives it 99 ticks.
            if (ticks == 20) {
                require(!observer.observerScanning(), "Idle stops scanning", world);
                observer.setObserverScanEnabled(true);
            }
            if (ticks <= 20) return false;
            if (!observer.observerScanning()) {
                require(ticks < 120, "Scanning resumes after toggling Idle", world);
                return false;
            }
            // With CYCLES at 2, the first pass clicks the arm and repeats from step 2, and the
            // second pass moves on to the next conduit.
            if (++cycle < CYCLES) { rightClick(world, player); step = 2; ticks = 0; return false; }
            return next(world);
        }
        return false;
    }
}
