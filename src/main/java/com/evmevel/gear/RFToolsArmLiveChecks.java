/*
 * Runs a scripted in-game check spread over server ticks. The client-side tick registers a
 * server-tick observer once, and that observer calls a step machine. The machine first builds one
 * arm per case, then for each case in turn prepares the tip block, right-clicks the arm to send it
 * out, verifies the carried block, right-clicks again to bring it back and verifies once more.
 * Static fields shared by all methods hold the case index, the step, ticks since the step began,
 * the passed-check count and the energy recorded before a move, so steps run 0, 1, 2, 3 and then
 * back to 1. The volatile complete and failure fields carry the outcome from the server tick back
 * to the client tick.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.ArmResource;

import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * In-game check that an arm carries RFTools blocks out and back. Every case
 * places a real block on the arm's tip by an ordinary item use, forms the
 * arm, and cycles it out and back. Power Cells must keep their energy, and a
 * carded one its network membership; energy sent into the moved arm must
 * reach that network. {@code matter_transmitter} must be refused, with the
 * arm staying where it stood.
 */
@SideOnly(Side.CLIENT)
public final class RFToolsArmLiveChecks {
    /**
     * Base of the test area; mount(i) offsets it by i * 3, so case 2's arm stands at an offset of
     * 6 and each arm gets its own three-block slot.
     */
    private static final BlockPos ROOT = new BlockPos(410, 112, 40);
    /** RFTools blocks the arm must carry out and back. */
    private static final String[] MOVED = {"powercell", "powercell_advanced", "powercell_simple",
            "powercell_creative", "coalgenerator", "relay", "booster", "machine_infuser",
            "crafter1", "crafter2", "crafter3", "item_filter", "environmental_controller",
            "security_manager", "pearl_injector", "ender_monitor", "spawner", "storage_terminal",
            "level_emitter", "dialing_device", "composer", "projector", "locator", "screen",
            "creative_screen", "counter_block", "logic_block", "analog_block", "sensor_block",
            "digit_block", "sequencer_block", "wire_block", "timer_block", "invchecker_block",
            "redstone_transmitter_block", "redstone_receiver_block"};

    /**
     * Final case: name() yields it once index reaches MOVED.length, so it gets its own mount after
     * every carried case and is the case that ends the run.
     */
    private static final String REFUSED = "matter_transmitter";

    /**
     * Current case; name(), mount(index), arm() and find() all read it, so it must change only
     * between cases.
     */
    private static int index;
    /**
     * Stage of advance: 0 builds everything, 1 prepares the tip block, 2 waits for the outbound
     * move, 3 waits for the return.
     */
    private static int step;
    /**
     * Counted up at the start of every advance call and reset to 0 on each step change, so waits
     * and the 600-tick timeout are measured from the step's start.
     */
    private static int ticks;
    /**
     * Incremented by every require call, including each waiting tick's timeout check, and printed
     * on success.
     */
    private static int checks;
    /** null: not checked; otherwise the exact RF of the carded Power Cell's
     * network, which must follow it across the journey. */
    private static Integer networkEnergy;
    /** null: not checked; otherwise the exact RF the uncarded Power Cell keeps
     * on its own. */
    private static Integer localEnergy;
    /**
     * Arm target just before the first click; step 2 expects it flipped and step 3 expects it
     * restored.
     */
    private static boolean startTarget;
    /**
     * Keeps the client tick from registering a second observer.
     */
    private static boolean registered;
    /**
     * Volatile because the server tick writes these fields and the client tick reads them.
     */
    private static volatile boolean complete;
    private static volatile Throwable failure;

    private RFToolsArmLiveChecks() {
    }

    /** Called every client tick; returns true once all checks have passed. */
    public static boolean tick(Minecraft mc) {
        mc.field_71474_y.field_82881_y = false;
        if (mc.field_71462_r != null) {
            mc.func_147108_a(null);
        }
        // Registration waits for the first client tick, using the server returned by mc at that
        // moment.
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new Observer(mc.func_71401_C()));
            registered = true;
        }
        // A server-side failure is rethrown here on the client, wrapped with its cause; until then
        // the method reports complete, which stays false until the refused case passes.
        if (failure != null) {
            throw new IllegalStateException("RFTools arm check", failure);
        }
        return complete;
    }

    @SideOnly(Side.CLIENT)
    public static final class Observer {
        private final MinecraftServer server;

        private Observer(MinecraftServer server) {
            this.server = server;
        }

        @SubscribeEvent
        public void tick(TickEvent.ServerTickEvent event) {
            // Acts only at the END phase, only while the run is neither finished nor failed, and
            // only once the server's list has an entry; the first entry is the player for every
            // case.
            if (event.phase != TickEvent.Phase.END || complete || failure != null
                    || server.func_184103_al().func_181057_v().isEmpty()) {
                return;
            }
            try {
                complete = advance(server.func_71218_a(0),
                        server.func_184103_al().func_181057_v().get(0));
            } catch (RuntimeException | LinkageError | ReflectiveOperationException error) {
                failure = error;
            }
            // Once finished either way the observer unregisters, so advance is never called again.
            if (complete || failure != null) {
                MinecraftForge.EVENT_BUS.unregister(this);
            }
        }
    }

    private static String name() {
        return index < MOVED.length ? MOVED[index] : REFUSED;
    }

    private static BlockPos mount(int i) {
        return ROOT.func_177965_g(i * 3);
    }

    /**
     * On failure the message names the case, step and tick and appends a dump of the arm and block
     * state, so one line locates the broken step.
     */
    private static void require(boolean value, String message, WorldServer world) {
        checks++;
        if (!value) throw new IllegalStateException("rftools-arm case=" + name()
                + " step=" + step + " tick=" + ticks + " " + message + " " + state(world));
    }

    private static GearTileEntity arm(WorldServer world) {
        // Yields the controller of the GearTileEntity at the current mount, or null when something
        // else stands there.
        TileEntity raw = world.func_175625_s(mount(index));
        return raw instanceof GearTileEntity ? ((GearTileEntity) raw).loadedController() : null;
    }

    private static String state(WorldServer world) {
        GearTileEntity arm = arm(world);
        BlockPos at = find(world);
        return "arm=" + (arm == null ? "missing" : "progress=" + arm.progress()
                + " target=" + arm.target() + " error=" + arm.error())
                + " block=" + (at == null ? "missing" : at + " " + world.func_180495_p(at));
    }

    /** Scans above the current mount for the first tile entity that belongs
     * to RFTools. */
    private static BlockPos find(WorldServer world) {
        for (int y = 1; y < 10; y++) {
            BlockPos at = mount(index).func_177981_b(y);
            TileEntity tile = world.func_175625_s(at);
            // Matches any tile entity whose class sits in the mcjty.rftools package, so the
            // carried block is found wherever it lands in the nine positions scanned.
            if (tile != null && tile.getClass().getName().startsWith("mcjty.rftools.")) {
                return at;
            }
        }
        return null;
    }

    /**
     * True only when the arm's progress has reached its target end (1 for true, 0 for false), no
     * transaction lock is held at the mount, and any payload has materialized; steps 2 and 3 wait
     * on this.
     */
    private static boolean settled(WorldServer world, GearTileEntity arm) {
        return arm != null && arm.progress() == (arm.target() ? 1 : 0)
                && !ArmTransactions.locked(world, mount(index))
                && (arm.payload() == null || arm.payload().materialized());
    }

    /** Aims at the arm's front face and right-clicks it with an empty hand. */
    private static void rightClick(WorldServer world, EntityPlayerMP player) {
        BlockPos mount = mount(index);
        // Moves the player to the mount's height, 3.5 off along z from its corner, before using
        // the block.
        player.field_71135_a.func_147364_a(mount.func_177958_n() + 0.5, mount.func_177956_o(),
                mount.func_177952_p() - 3.5, 0.0F, 10.0F);
        // Emptying the main hand first means no held item takes part in the click.
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        player.field_71134_c.func_187251_a(player, world, ItemStack.field_190927_a,
                EnumHand.MAIN_HAND, mount(index), EnumFacing.NORTH, 0.5F, 0.5F, 0.5F);
    }

    /**
     * A negative network id means no card, giving null; the channels are still fetched first, so
     * the RFTools class must load even for uncarded cells.
     */
    private static Object network(WorldServer world, TileEntity cell) throws ReflectiveOperationException {
        int id = (Integer) cell.getClass().getMethod("getNetworkId").invoke(cell);
        Class<?> networks = Class.forName("mcjty.rftools.blocks.powercell.PowerCellNetwork");
        Object channels = networks.getMethod("getChannels", World.class).invoke(null, world);
        return id < 0 ? null : networks.getMethod("getOrCreateNetwork", int.class)
                .invoke(channels, id);
    }

    /**
     * Builds RFTools' own coordinate type for pos in this world's dimension, so it can be looked
     * up in a network's member set.
     */
    private static Object coordinate(WorldServer world, BlockPos pos) throws ReflectiveOperationException {
        return Class.forName("mcjty.lib.varia.GlobalCoordinate")
                .getConstructor(BlockPos.class, int.class)
                .newInstance(pos, world.field_73011_w.getDimension());
    }

    private static int energy(Object network) throws ReflectiveOperationException {
        return (Integer) network.getClass().getMethod("getEnergy").invoke(network);
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> members(Object network) throws ReflectiveOperationException {
        return (Set<Object>) network.getClass().getMethod("getBlocks").invoke(network);
    }

    private static void build(WorldServer world, EntityPlayerMP player) {
        // Creative mode and flight let the player place blocks freely; the player is then moved
        // near the start of the row.
        player.func_71033_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        player.field_71071_by.field_70461_c = 0;
        player.field_71135_a.func_147364_a(ROOT.func_177958_n() + 12.5, ROOT.func_177956_o() + 2,
                ROOT.func_177952_p() - 6.5, 0.0F, 15.0F);
        // With 36 moved names the last mount is 108 along, and the cleared box runs from -3 to 114
        // on that axis, from 2 below ROOT to 10 above it, and 3 to either side.
        for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-3, -2, -3),
                ROOT.func_177982_a(3 * (MOVED.length + 1) + 3, 10, 3))) {
            // Clear the test area down to a stone floor.
            world.func_175726_f(at);
            world.func_175713_t(at);
            world.func_180501_a(at,
                    at.func_177956_o() == ROOT.func_177956_o() - 1 ? Blocks.field_150348_b.func_176223_P()
                            : Blocks.field_150350_a.func_176223_P(), 2);
        }

        // Inclusive bound so the refused case gets an arm too; index is set each time so require
        // messages name the case being built.
        for (int i = 0; i <= MOVED.length; i++) {
            index = i;
            BlockPos mount = mount(i);
            // Two Extenders are placed by ordinary item use, one per support, so placement runs
            // through the item's own logic; each must report SUCCESS.
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_EXTENDER, 2));
            for (BlockPos support : new BlockPos[] {mount.func_177977_b(), mount}) {
                require(player.func_184614_ca().func_179546_a(player, world, support,
                        EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F)
                        == EnumActionResult.SUCCESS, "ordinary Extender placement", world);
            }

            // An unknown name may come back as air rather than null, so both are rejected.
            Block block = Block.field_149771_c.func_82594_a(new ResourceLocation("rftools", name()));
            require(block != null && block != Blocks.field_150350_a, "RFTools block installed", world);
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block));
            require(player.func_184614_ca().func_179546_a(player, world, mount.func_177984_a(),
                    EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F)
                    == EnumActionResult.SUCCESS, "ordinary placement on the Extender tip", world);
            // The block must sit at scan offset 2 above the mount, the position every later step
            // compares against.
            require(find(world) != null && find(world).equals(mount.func_177981_b(2)),
                    "RFTools block on the tip", world);

            // rebuild must succeed before the controller is taken; the player becomes the
            // operator, and the POWER transfer setting is what lets step 2 push RF through the arm
            // base.
            GearTileEntity arm = (GearTileEntity) world.func_175625_s(mount);
            require(arm.rebuild(), "Extender forms", world);
            arm = arm.loadedController();
            arm.operator(player);
            NBTTagCompound settings = arm.settings();
            settings.func_74768_a("ResourceTransfer", ArmResource.POWER.ordinal());
            arm.configure(settings);
        }
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        // Resets index so step 1 starts with the first case.
        index = 0;
    }

    private static boolean advance(WorldServer world, EntityPlayerMP player) throws ReflectiveOperationException {
        ticks++;
        if (step == 0) {
            build(world, player);
            step = 1;
            ticks = 0;
            return false;
        }

        GearTileEntity arm = arm(world);
        if (step == 1) {
            // Each case gets 20 ticks after its step begins before anything is inspected.
            if (ticks < 20) return false;
            BlockPos at = find(world);
            require(at != null && at.equals(mount(index).func_177981_b(2)), "block waits on the tip", world);

            // Power Cells other than the creative one are charged through their
            // bottom; a carded one joins a network, an uncarded one keeps the RF.
            TileEntity tile = world.func_175625_s(at);
            // Cleared for every case so verifyCell checks nothing for blocks that are not charged
            // cells.
            networkEnergy = null;
            localEnergy = null;
            // Applies to powercell, powercell_advanced and powercell_simple; only plain powercell
            // receives a card in slot 0 of its inventory.
            if (name().startsWith("powercell") && !name().equals("powercell_creative")) {
                boolean card = name().equals("powercell");
                if (card) {
                    Item item = Item.field_150901_e.func_82594_a(new ResourceLocation("rftools", "powercell_card"));
                    require(item != null, "Power Cell Card installed", world);
                    ((IInventory) tile).func_70299_a(0, new ItemStack(item));
                }
                Method mode = tile.getClass().getMethod("getMode", EnumFacing.class);
                // Toggles the bottom face at most three times until it reports MODE_INPUT; the
                // require below fails if three toggles were not enough.
                for (int n = 0; n < 3 && !String.valueOf(mode.invoke(tile, EnumFacing.DOWN))
                        .equals("MODE_INPUT"); n++) {
                    tile.getClass().getMethod("toggleMode", EnumFacing.class).invoke(tile, EnumFacing.DOWN);
                }
                require(String.valueOf(mode.invoke(tile, EnumFacing.DOWN)).equals("MODE_INPUT"),
                        "Power Cell bottom set to input", world);
                // Offers 50000 RF through the bottom for real, not simulated; charged is the
                // amount actually accepted.
                int charged = (Integer) tile.getClass()
                        .getMethod("receiveEnergyFacing", EnumFacing.class, int.class, boolean.class)
                        .invoke(tile, EnumFacing.DOWN, 50000, false);
                require(charged > 0, "Power Cell accepts RF through its bottom", world);

                if (card) {
                    Object network = network(world, tile);
                    require(network != null && members(network).contains(coordinate(world, at)),
                            "carded Power Cell belongs to its network", world);
                    // Exact network energy, compared after each move by verifyCell.
                    networkEnergy = energy(network);
                } else {
                    require(network(world, tile) == null, "uncarded Power Cell has no network", world);
                    // For an uncarded cell the stored RF must equal what it accepted, e.g. 50000
                    // offered and 50000 accepted gives 50000 stored.
                    localEnergy = stored(tile);
                    require(localEnergy == charged, "uncarded Power Cell holds the RF itself", world);
                }
            }
            startTarget = arm.target();
            rightClick(world, player);
            step = 2;
            ticks = 0;
            return false;
        }

        if (step == 2) {
            // The refused case never settles into a move, so it only waits 60 ticks and then
            // checks that the target is unchanged, the block is still at the tip and the error
            // names the teleport destination; returning true ends the whole run.
            if (name().equals(REFUSED)) {
                if (ticks < 60) return false;
                require(arm.target() == startTarget
                        && find(world) != null
                        && find(world).equals(mount(index).func_177981_b(2)),
                        "Matter Transmitter stays on the tip", world);
                require(arm.error() != null && arm.error().contains("teleport destination"),
                        "arm reports why the Matter Transmitter cannot move", world);
                System.out.println("[gearworks] rftools-arm PASS checks=" + checks + " "
                        + MOVED.length + " RFTools blocks carried out and back with their data; "
                        + "Power Cell network energy and membership follow the cell; "
                        + "RF reaches it through the arm; "
                        + "Matter Transmitter refused: " + arm.error());
                return true;
            }

            // Waits at least 10 ticks and until settled; every waiting tick goes through
            // ticksLimit, which fails the case at 600 ticks.
            if (ticks < 10 || !settled(world, arm)) return ticksLimit(world);
            require(arm.target() != startTarget, "arm moved: " + arm.error(), world);

            BlockPos at = find(world);
            // The block must still lie within the scanned column but no longer at the tip, showing
            // it moved with the arm.
            require(at != null && !at.equals(mount(index).func_177981_b(2)), "block carried with the arm", world);
            verifyCell(world, at, mount(index).func_177981_b(2));
            // With the plain cell out, 1000 RF is offered to the arm base from below; network
            // energy must rise by exactly the accepted amount, e.g. 50000 before and 1000 accepted
            // must give 51000.
            if (name().equals("powercell")) {
                Object network = network(world, world.func_175625_s(at));
                int before = energy(network);
                IEnergyStorage base = arm.getCapability(CapabilityEnergy.ENERGY, EnumFacing.DOWN);
                require(base != null && base.canReceive(), "arm base takes RF", world);
                int accepted = base.receiveEnergy(1000, false);
                require(accepted > 0 && energy(network) == before + accepted,
                        "RF through the arm reaches the moved cell: accepted=" + accepted
                        + " before=" + before + " after=" + energy(network), world);
                // Refreshed so the return check in step 3 expects the raised figure.
                networkEnergy = energy(network);
            }
            rightClick(world, player);
            step = 3;
            ticks = 0;
            return false;
        }

        if (step == 3) {
            if (ticks < 10 || !settled(world, arm)) return ticksLimit(world);
            require(arm.target() == startTarget, "arm moved back: " + arm.error(), world);
            BlockPos at = find(world);
            require(at != null && at.equals(mount(index).func_177981_b(2)), "block back on the tip", world);
            // No left position is given on the return, so only energy and membership at the tip
            // are checked.
            verifyCell(world, at, null);
            // After the last moved case, index equals MOVED.length and the next case is the
            // refused one.
            index++;
            step = 1;
            ticks = 0;
            return false;
        }
        return false;
    }

    private static boolean ticksLimit(WorldServer world) {
        // Fails once a step has waited 600 ticks; it also counts as a check on each waiting tick.
        require(ticks < 600, "arm move timed out", world);
        return false;
    }

    private static int stored(TileEntity tile) throws ReflectiveOperationException {
        return (Integer) tile.getClass().getMethod("getEnergyStored").invoke(tile);
    }

    /**
     * An uncarded Power Cell must keep its exact RF; a carded one must keep
     * its network's energy and be that network's only member, at its new
     * position. {@code left}, when given, is where the cell was lifted from.
     */
    private static void verifyCell(WorldServer world, BlockPos at, BlockPos left)
            throws ReflectiveOperationException {
        if (localEnergy != null) {
            require(stored(world.func_175625_s(at)) == localEnergy,
                    "uncarded Power Cell keeps its own " + localEnergy + " RF, got "
                    + stored(world.func_175625_s(at)), world);
        }
        // Returns early for uncarded cells and non-cell cases, where no network energy was
        // recorded.
        if (networkEnergy == null) return;
        Object network = network(world, world.func_175625_s(at));
        require(network != null && energy(network) == networkEnergy,
                "network keeps its energy " + networkEnergy + " got "
                + (network == null ? "none" : energy(network)), world);
        Set<Object> members = members(network);
        require(members.contains(coordinate(world, at)) && members.size() == 1,
                "network lists exactly the cell's new position: " + members, world);
        if (left != null) {
            require(!members.contains(coordinate(world, left)),
                    "network forgets where the cell was lifted", world);
        }
    }
}
