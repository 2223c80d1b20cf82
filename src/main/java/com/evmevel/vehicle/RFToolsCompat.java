/*
 * Decides which RFTools tile entities a Vehicle may move by stripping the RFTools package prefix
 * from the tile's class name and looking the rest up in an allowlist and a table of refusal
 * reasons. For allowed blocks it turns side-keyed tile data when the structure rotates, adds or
 * removes power cells from their RFTools network when they are lifted or placed in a normal world,
 * and presents a carried, network-less power cell as an energy storage. The carried-cell calls go
 * through reflective methods resolved once per tile class and cached in CELL_ACCESS, while the
 * network calls are looked up again on each use.
 */
package com.evmevel.vehicle;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * The RFTools policy for Vehicles. Only blocks on the allowlist may be moved;
 * every other RFTools block is refused, with a reason where one is known.
 */
public final class RFToolsCompat {
    /**
     * Every key in SUPPORTED and REFUSED is a class name with this prefix removed, in the same
     * form that type() returns.
     */
    private static final String PREFIX = "mcjty.rftools.blocks.";
    /**
     * Membership here is what supported() tests; the four powercell entries are also what make
     * powerCell() true.
     */
    private static final Set<String> SUPPORTED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "generator.CoalGeneratorTileEntity",
        "relay.RelayTileEntity",
        "booster.BoosterTileEntity",
        "infuser.MachineInfuserTileEntity",
        "crafter.CrafterBlockTileEntity1",
        "crafter.CrafterBlockTileEntity2",
        "crafter.CrafterBlockTileEntity3",
        "itemfilter.ItemFilterTileEntity",
        "environmental.EnvironmentalControllerTileEntity",
        "security.SecurityManagerTileEntity",
        "endergen.PearlInjectorTileEntity",
        "endergen.EnderMonitorTileEntity",
        "spawner.SpawnerTileEntity",
        "storage.StorageTerminalTileEntity",
        "storage.LevelEmitterTileEntity",
        "teleporter.DialingDeviceTileEntity",
        "shaper.ComposerTileEntity",
        "shaper.ProjectorTileEntity",
        "shaper.LocatorTileEntity",
        "screens.ScreenTileEntity",
        "screens.CreativeScreenTileEntity",
        "screens.ScreenHitTileEntity",
        "logic.counter.CounterTileEntity",
        "logic.threelogic.ThreeLogicTileEntity",
        "logic.wireless.RedstoneTransmitterTileEntity",
        "logic.wireless.RedstoneReceiverTileEntity",
        "logic.analog.AnalogTileEntity",
        "logic.sensor.SensorTileEntity",
        "logic.digit.DigitTileEntity",
        "logic.sequencer.SequencerTileEntity",
        "logic.wire.WireTileEntity",
        "logic.timer.TimerTileEntity",
        "logic.invchecker.InvCheckerTileEntity",
        "powercell.PowerCellSimpleTileEntity",
        "powercell.PowerCellNormalTileEntity",
        "powercell.PowerCellAdvancedTileEntity",
        "powercell.PowerCellCreativeTileEntity")));
    /**
     * Holds a reason for each refused type it names; an RFTools type found in neither set gets the
     * generic reason in refusal().
     */
    private static final Map<String, String> REFUSED;
    /**
     * Resolves the power-cell methods once per tile class; a null result is cached as well, so a
     * failed lookup is not retried for that class.
     */
    private static final ClassValue<CellAccess> CELL_ACCESS = new ClassValue<CellAccess>() {
        @Override
        protected CellAccess computeValue(Class<?> owner) {
            try {
                // Passing false loads the class without initializing it, and the tile class's own
                // loader is used so the RFTools class is found where the tile came from.
                return new CellAccess(Class.forName(PREFIX + "powercell.PowerCellTileEntity", false, owner.getClassLoader()));
            } catch (ReflectiveOperationException | LinkageError e) {
                // Any missing class or method makes carriedPower return null and
                // returnCarriedPower return 0 for tiles of this class.
                return null;
            }
        }
    };

    static {
        Map<String, String> refused = new HashMap<>();
        // Related types share one reason string, so the refusal text stays identical across them.
        String randomGate = "its teleport destination is registered at fixed coordinates";
        refused.put("teleporter.MatterTransmitterTileEntity", randomGate);
        refused.put("teleporter.MatterReceiverTileEntity", randomGate);
        refused.put("teleporter.SimpleDialerTileEntity", "it dials a transmitter at fixed coordinates");
        String fixedWatcher = "it watches a block at fixed coordinates";
        refused.put("monitor.RFMonitorBlockTileEntity", fixedWatcher);
        refused.put("monitor.LiquidMonitorBlockTileEntity", fixedWatcher);
        refused.put("screens.ScreenControllerTileEntity", "it links screens at fixed coordinates");
        refused.put("storagemonitor.StorageScannerTileEntity", "it remembers inventories at fixed coordinates");
        refused.put("elevator.ElevatorTileEntity", "its shaft is tied to fixed positions");
        refused.put("blockprotector.BlockProtectorTileEntity", "it protects blocks at fixed coordinates");
        String chamber = "it uses a Space Chamber registered at fixed corners";
        refused.put("builder.BuilderTileEntity", chamber);
        refused.put("builder.SpaceChamberControllerTileEntity", chamber);
        refused.put("endergen.EndergenicTileEntity", "it beams pearls to a generator at fixed coordinates");
        refused.put("spawner.MatterBeamerTileEntity", "it beams matter to a spawner at fixed coordinates");
        refused.put("storage.RemoteStorageTileEntity", "it is registered for remote access at its position");
        String scannerArea = "it recalculates its scan area from its shape card against the world";
        refused.put("shaper.ScannerTileEntity", scannerArea);
        refused.put("shaper.RemoteScannerTileEntity", scannerArea);
        refused.put("storage.ModularStorageTileEntity",
            "its contents live in the inserted storage module and RFTools rebuilds them against the world");
        String shield = "shields are built around fixed positions";
        // All eight shield tile types get the same reason.
        for (String shieldType : new String[] {"shield.ShieldTileEntity", "shield.ShieldTileEntity2",
            "shield.ShieldTileEntity3", "shield.ShieldTileEntity4", "shield.NoTickShieldBlockTileEntity",
            "shield.NoTickShieldSolidBlockTileEntity", "shield.TickShieldBlockTileEntity",
            "shield.TickShieldSolidBlockTileEntity"})
            refused.put(shieldType, shield);
        // The map is wrapped as unmodifiable once filled, so REFUSED cannot change after class
        // initialization.
        REFUSED = Collections.unmodifiableMap(refused);
    }

    /**
     * Never instantiated; every member is static.
     */
    private RFToolsCompat() {}

    /**
     * For example, mcjty.rftools.blocks.relay.RelayTileEntity gives relay.RelayTileEntity, while a
     * null tile or a class outside the package gives null.
     */
    private static String type(net.minecraft.tileentity.TileEntity tile) {
        String name = tile == null ? "" : tile.getClass().getName();
        return name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : null;
    }

    public static boolean rftools(net.minecraft.tileentity.TileEntity tile) {
        return type(tile) != null;
    }

    public static boolean supported(net.minecraft.tileentity.TileEntity tile) {
        String type = type(tile);
        return type != null && SUPPORTED.contains(type);
    }

    /**
     * Returns null both for non-RFTools tiles and for supported ones, so a non-null result means
     * an RFTools block that must not be moved.
     */
    public static String refusal(net.minecraft.tileentity.TileEntity tile) {
        String type = type(tile);
        if (type == null || SUPPORTED.contains(type)) return null;
        String why = REFUSED.get(type);
        return why != null ? why : "it has not been checked for safe moving";
    }

    /**
     * True for exactly the four allowlisted cell types; the prefix check keeps other powercell
     * classes out.
     */
    public static boolean powerCell(net.minecraft.tileentity.TileEntity tile) {
        String type = type(tile);
        return type != null && type.startsWith("powercell.PowerCell") && SUPPORTED.contains(type);
    }

    /**
     * Power cells are excluded here because their energy is handled through the carried-cell and
     * network code rather than by plain copying.
     */
    public static boolean copyable(net.minecraft.tileentity.TileEntity tile) {
        return supported(tile) && !powerCell(tile);
    }

    /** A carried cell that belongs to no network acts as an energy source and sink on the given side. */
    static IEnergyStorage carriedPower(net.minecraft.tileentity.TileEntity tile, EnumFacing side) {
        // A null side or a tile that is not live in a vehicle yields no storage; only after this
        // check is the tile's world known to be a VehicleWorld for the cast below.
        if (side == null || !VehicleResources.live(tile)) return null;
        VehicleWorld world = (VehicleWorld) tile.func_145831_w();
        // A networkId other than -1 in the structure's stored tile data means the cell belongs to
        // a network, so no carried storage is offered.
        if (world.structure.at(tile.func_174877_v()).tileInteger("networkId") != -1) return null;
        CellAccess access = CELL_ACCESS.get(tile.getClass());
        if (access == null) return null;
        // The tile's own capability is used only for receiving; extraction goes through the
        // reflective internal method instead.
        IEnergyStorage base = tile.getCapability(CapabilityEnergy.ENERGY, side);
        return new IEnergyStorage() {
            // Rechecked on every call because the tile may stop being live, or gain a network,
            // after this wrapper was handed out.
            private boolean current() {
                return VehicleResources.live(tile)
                    && world.structure.at(tile.func_174877_v()).tileInteger("networkId") == -1;
            }

            // The cell's mode for this side, reduced to its ordinal: 2 allows extraction and 1
            // allows receiving.
            private int mode() {
                return ((Enum<?>) access.call(access.mode, tile, side)).ordinal();
            }

            @Override public boolean canExtract() { return current() && mode() == 2; }
            @Override public boolean canReceive() { return current() && base != null && mode() == 1; }
            @Override public int getEnergyStored() { return current() ? access.number(access.stored, tile) : 0; }
            @Override public int getMaxEnergyStored() {
                // Capacity is what is stored plus what a simulated receive of Integer.MAX_VALUE
                // would accept, e.g. 400 stored and room for 600 reports 1000.
                return current() ? getEnergyStored() + access.number(access.receive, tile, Integer.MAX_VALUE, true) : 0;
            }
            @Override public int receiveEnergy(int amount, boolean simulate) {
                // Non-positive amounts return 0 without touching the cell.
                return amount > 0 && canReceive() ? base.receiveEnergy(amount, simulate) : 0;
            }
            @Override public int extractEnergy(int amount, boolean simulate) {
                // Extraction passes the cell's per-side rate as the third argument alongside the
                // amount and simulate flag.
                return amount > 0 && canExtract()
                    ? access.number(access.extract, tile, amount, simulate,
                    access.number(access.rate, tile))
                    : 0;
            }
        };
    }

    /** Puts energy back into a carried cell and returns how much it accepted. */
    static int returnCarriedPower(net.minecraft.tileentity.TileEntity tile, int amount) {
        // Like carriedPower, only a live cell with no network can take energy back.
        if (amount <= 0 || !VehicleResources.live(tile)) return 0;
        VehicleWorld world = (VehicleWorld) tile.func_145831_w();
        if (world.structure.at(tile.func_174877_v()).tileInteger("networkId") != -1) return 0;
        CellAccess access = CELL_ACCESS.get(tile.getClass());
        // The local receive is called with simulate false, so the energy is actually stored and
        // the mode is not consulted.
        return access == null ? 0 : access.number(access.receive, tile, amount, false);
    }

    /**
     * Holds the reflective handles for one power-cell class; it is built only if every method is
     * found.
     */
    private static final class CellAccess {
        final Method extract;
        final Method receive;
        final Method mode;
        final Method stored;
        final Method rate;

        CellAccess(Class<?> cell) throws ReflectiveOperationException {
            // The extract and receive methods are looked up as declared methods and made
            // accessible, while the other three are fetched as public methods.
            extract = cell.getDeclaredMethod("extractEnergyInternal", int.class, boolean.class, int.class);
            extract.setAccessible(true);
            receive = cell.getDeclaredMethod("receiveEnergyLocal", int.class, boolean.class);
            receive.setAccessible(true);
            mode = cell.getMethod("getMode", EnumFacing.class);
            stored = cell.getMethod("getEnergy");
            rate = cell.getMethod("getRfPerTickPerSide");
        }

        /**
         * Reflection failures, including an exception thrown by the invoked method, surface as
         * IllegalArgumentException.
         */
        Object call(Method method, net.minecraft.tileentity.TileEntity tile, Object... arguments) {
            try {
                return method.invoke(tile, arguments);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot operate the carried Power Cell", e);
            }
        }

        /**
         * Every method passed here is expected to return an int, which arrives boxed as Integer.
         */
        int number(Method method, net.minecraft.tileentity.TileEntity tile, Object... arguments) {
            return ((Integer) call(method, tile, arguments)).intValue();
        }
    }

    /** Rotates the side-dependent values that RFTools blocks keep in their tile data. */
    public static void rotate(net.minecraft.tileentity.TileEntity tile, NBTTagCompound tag, Rotation rotation) {
        // Nothing changes for unsupported tiles or when there is no rotation.
        if (!supported(tile) || rotation == Rotation.NONE) return;
        if (powerCell(tile)) {
            // Reads from a copy so that writing a rotated key cannot overwrite a side value that
            // has not been read yet.
            NBTTagCompound old = tag.func_74737_b();
            for (EnumFacing side : EnumFacing.values()) {
                String key = "m" + side.func_176745_a();
                // Each per-side byte under key m plus the side index moves to the key of the side
                // that side rotates onto; sides with no entry are skipped.
                if (old.func_74764_b(key)) tag.func_74774_a("m" + rotation.func_185831_a(side).func_176745_a(), old.func_74771_c(key));
            }
        }
        if (type(tile).equals("itemfilter.ItemFilterTileEntity")) {
            for (String name : new String[] {"inputs", "outputs"}) {
                int[] old = tag.func_74759_k(name);
                // Only six-entry arrays, one per side index, are rotated; any other length is left
                // as it is.
                if (old.length == 6) {
                    int[] rotated = new int[6];
                    for (EnumFacing side : EnumFacing.values())
                        rotated[rotation.func_185831_a(side).func_176745_a()] = old[side.func_176745_a()];
                    tag.func_74783_a(name, rotated);
                }
            }
        }
        // Only a ScreenHit tile whose tag has a dx entry of the checked type is adjusted.
        if (type(tile).equals("screens.ScreenHitTileEntity") && tag.func_150297_b("dx", 3)) {
            int x = tag.func_74762_e("dx"), z = tag.func_74762_e("dz");
            // Each step turns (x, z) into (-z, x) once per rotation ordinal; for example, dx 1 and
            // dz 0 with ordinal 1 become dx 0 and dz 1, and with ordinal 2 become dx -1 and dz 0.
            for (int i = 0; i < rotation.ordinal(); i++) { int old = x; x = -z; z = old; }
            tag.func_74768_a("dx", x);
            tag.func_74768_a("dz", z);
        }
    }

    /**
     * The tile is passed in because it is needed to find the cell's network and block on removal.
     */
    public static void lifted(World world, BlockPos position, net.minecraft.tileentity.TileEntity tile) {
        network(world, position, tile, false);
    }

    /**
     * On placement the tile is read from the world at the new position.
     */
    public static void placed(World world, BlockPos position) {
        network(world, position, world.func_175625_s(position), true);
    }

    private static void network(World world, BlockPos position,
                                net.minecraft.tileentity.TileEntity tile, boolean add) {
        // Runs only on a world whose field_72995_K is false, never inside a VehicleWorld, and only
        // for power cells.
        if (world == null || world.field_72995_K || world instanceof com.evmevel.vehicle.VehicleWorld || !powerCell(tile)) return;
        try {
            int id = (Integer) tile.getClass().getMethod("getNetworkId").invoke(tile);
            if (id < 0) return; // the cell is in no network
            Class<?> networks = Class.forName(PREFIX + "powercell.PowerCellNetwork");
            // Fetches the world's channel registry and the network for this id, creating the
            // network if it does not exist.
            Object channels = networks.getMethod("getChannels", World.class).invoke(null, world);
            Object network = networks.getMethod("getOrCreateNetwork", int.class).invoke(channels, id);
            Class<?> globalClass = Class.forName("mcjty.lib.varia.GlobalCoordinate");
            // The cell is identified to the network by its position and dimension.
            Object global = globalClass.getConstructor(BlockPos.class, int.class)
                .newInstance(position.func_185334_h(), world.field_73011_w.getDimension());
            net.minecraft.block.Block block = world.func_180495_p(position).func_177230_c();
            // On removal the block is taken from the tile rather than from the world position.
            if (!add) block = tile.func_145838_q();
            Class<?> cellBlock = Class.forName(PREFIX + "powercell.PowerCellBlock");
            boolean advanced = (Boolean) cellBlock.getMethod("isAdvanced", net.minecraft.block.Block.class).invoke(null, block);
            boolean simple = (Boolean) cellBlock.getMethod("isSimple", net.minecraft.block.Block.class).invoke(null, block);
            // The advanced and simple flags go with the coordinate, so the network is told which
            // kind of cell is joining or leaving.
            network.getClass().getMethod(add ? "add" : "remove", World.class, globalClass, boolean.class, boolean.class)
                .invoke(network, world, global, advanced, simple);
            // Saves the channel data after each add or remove.
            networks.getMethod("save").invoke(channels);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            // Any lookup, call or cast failure stops the move with an exception naming the
            // position.
            throw new IllegalStateException("RFTools Power Cell network could not be updated at " + position, e);
        }
    }
}
