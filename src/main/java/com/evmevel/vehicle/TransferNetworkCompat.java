/*
 * Recognizes transfer-network tiles from Thermal Dynamics, Mekanism and Galacticraft by class name
 * alone. Before a selection is moved, it checks that the selection holds whole networks and saves
 * their data with buffered contents kept. It also remaps their per-side data under rotation and
 * builds the per-side link masks and fluid-servo gates used while carried. Library members are
 * reached through method handles and reflection bound on the tile's own classloader, and the
 * resolved handles are cached in three static holders on first use. snapshot runs prepareCapture
 * before write, and rotate runs validateIdle before remapping. Reflective and linkage failures
 * become IllegalArgumentException with a player-facing message, except in fluidServo, which warns
 * and returns null.
 */
package com.evmevel.vehicle;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.properties.IProperty;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidStack;

// Compatibility for transfer networks (Thermal Dynamics, Mekanism, Galacticraft)
// whose topology and buffers are reached through reflection.
public final class TransferNetworkCompat {
    // ─── Type table ────────────────────────────────────────────────────────
    private static final String MEK = "mekanism.common.tile.transmitter.TileEntity";
    /**
     * Class-name prefix for Galacticraft tiles; full names are formed by appending a suffix, as in
     * GC + "FluidPipe".
     */
    private static final String GC = "micdoodle8.mods.galacticraft.core.tile.TileEntity";
    /**
     * Suffixes accepted after the MEK prefix; mekanism() compares the whole remainder of the class
     * name against this set, so any class whose name has another suffix is not a Mekanism
     * component.
     */
    private static final Set<String> MEK_TYPES = new HashSet<>(Arrays.asList(
            "UniversalCable", "MechanicalPipe", "PressurizedTube",
            "ThermodynamicConductor", "LogisticalTransporter",
            "RestrictiveTransporter", "DiversionTransporter"));
    /**
     * Handle caches filled on first use by thermalAccess, mekanismAccess and fluidServo and then
     * kept; if a constructor throws, the field stays null and the next call tries again.
     */
    private static ThermalAccess thermal;
    private static MekanismAccess mek;
    private static ServoAccess servoAccess;

    // ─── Classification ────────────────────────────────────────────────────
    // Match on the fully-qualified class NAME (cheap string check, never
    // references the library class, so safe to evaluate when it's absent).
    private static boolean thermal(final TileEntity te) {
        // Any class in the duct tiles package matches, nested classes included.
        return te != null && te.getClass().getName().startsWith("cofh.thermaldynamics.duct.tiles.");
    }

    private static boolean mekanism(final TileEntity te) {
        // A null tile gives an empty name, which never starts with MEK. Example: a name ending in
        // TileEntityUniversalCable leaves "UniversalCable" after the prefix, which is in
        // MEK_TYPES.
        final String name = te == null ? "" : te.getClass().getName();
        return name.startsWith(MEK)
                && MEK_TYPES.contains(name.substring(MEK.length()));
    }

    private static boolean galacticraft(final TileEntity te) {
        // Exact equality, so only the wire and the fluid pipe count; storage blocks are matched
        // separately by galacticraftStorage.
        final String name = type(te);
        return name.equals(GC + "AluminumWire")
                || name.equals(GC + "FluidPipe");
    }

    /**
     * Returns "" for null so callers can compare names without a null check.
     */
    private static String type(final TileEntity te) {
        return te == null ? "" : te.getClass().getName();
    }

    /**
     * Union of the three families; false for null, because each test rejects null.
     */
    public static boolean component(final TileEntity te) {
        return thermal(te) || mekanism(te) || galacticraft(te);
    }

    // Energy cables, fluid pipes and energy, fluid or omni ducts that may be
    // carried on board.
    static boolean onboard(final TileEntity te) {
        // A subset of component: Galacticraft wires and pipes, Mekanism cables and pipes (not
        // tubes or transporters), and Thermal energy, fluid and omni ducts, including nested
        // classes whose names start with those prefixes.
        final String name = type(te);
        return galacticraft(te)
                || name.equals(MEK + "UniversalCable")
                || name.equals(MEK + "MechanicalPipe")
                || name.startsWith("cofh.thermaldynamics.duct.tiles.TileDuctEnergy")
                || name.startsWith("cofh.thermaldynamics.duct.tiles.TileDuctFluid")
                || name.startsWith("cofh.thermaldynamics.duct.tiles.TileDuctOmni");
    }

    /**
     * Not part of component, so these tiles are never walked by prepareCapture nor rewritten by
     * snapshot.
     */
    static boolean galacticraftStorage(final TileEntity te) {
        final String name = type(te);
        return name.equals(GC + "EnergyStorageModule")
                || name.equals(GC + "FluidTank");
    }

    // A copyable Thermal duct's materials are its own drop plus the drops of
    // every installed attachment and cover.
    public static boolean copyableThermal(final TileEntity te) {
        return thermal(te) && onboard(te);
    }

    /**
     * Builds the list in a fixed order: the duct's own drop, then attachment drops for sides 0 to
     * 5, then cover drops for sides 0 to 5. Example: a duct with one attachment on side 2 that
     * drops one item gives two stacks. Any missing or empty item throws instead of returning a
     * shorter list.
     */
    public static List<ItemStack> thermalCopyMaterials(final TileEntity te) {
        if (!copyableThermal(te)) {
            throw new IllegalArgumentException("Unsupported Thermal Dynamics copy materials");
        }
        try {
            final ThermalAccess access = thermalAccess(te);
            final List<ItemStack> result = new ArrayList<>();
            result.add(requireCopyItem(invoke(access.drop, te)));
            // One loop serves both handles; the drops handle is applied to whatever part either
            // one returns.
            for (final MethodHandle method : new MethodHandle[] {access.attachment, access.cover}) {
                for (int side = 0; side < 6; side++) {
                    final Object part = invoke(method, te, side);
                    if (part == null) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    final List<Object> drops = (List<Object>) invoke(access.drops, part);
                    // A present part whose drops list is empty aborts the whole list.
                    require(!drops.isEmpty(),
                            "A Thermal Dynamics attachment has no material item");
                    for (final Object drop : drops) {
                        result.add(requireCopyItem(drop));
                    }
                }
            }
            return result;
        } catch (final ReflectiveOperationException | LinkageError failure) {
            throw new IllegalArgumentException(
                    "Cannot account for installed Thermal Dynamics ducts and attachments",
                    failure);
        }
    }

    private static ItemStack requireCopyItem(final Object item) {
        // Only an ItemStack for which func_190926_b is false is accepted; null or any other type
        // throws.
        if (item instanceof ItemStack && !((ItemStack) item).func_190926_b()) {
            return (ItemStack) item;
        }
        throw new IllegalArgumentException(
                "A Thermal Dynamics duct or attachment has no material item");
    }

    // True for a transfer component seen through a vehicle world whose
    // navigation arm is active.
    public static boolean armView(final TileEntity te) {
        // A null tile fails component first, so func_145831_w is only called on a non-null tile.
        return component(te)
                && te.func_145831_w() instanceof VehicleWorld
                && ((VehicleWorld) te.func_145831_w()).navigationArm != null;
    }

    // Thermal duct and Mekanism transmitter cells that carry saved tile data.
    public static boolean typed(final VehicleStructure.Cell cell) {
        // Tests the block's class name, not the tile's; the cell needs both saved tile data and an
        // exact match on one of the two block classes.
        final String type = cell.state.func_177230_c().getClass().getName();
        return cell.hasTileData()
                && (type.equals("cofh.thermaldynamics.block.BlockDuct")
                || type.equals("mekanism.common.block.BlockTransmitter"));
    }

    public static boolean retainFrozenPreimage(final TileEntity te) {
        // Parsed as component(te) || (te != null && ...), so any class under the reactor prefix
        // also qualifies, alongside transfer components.
        return component(te) || te != null
                && te.getClass().getName().startsWith(
                "mekanism.generators.common.tile.reactor.TileEntityReactor");
    }

    // ─── Reflection ────────────────────────────────────────────────────────
    // Library classes are bound on the component's own classloader.
    private static Object call(final Object target, final String name, final Object... values)
            throws ReflectiveOperationException {
        // getMethods lists public methods, inherited ones included. The first method with a
        // matching name and parameter count is invoked without comparing argument types; among
        // same-count overloads, the one used depends on getMethods order, which is unspecified.
        // Exceptions thrown by the target arrive wrapped in InvocationTargetException.
        for (final Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name)
                    && method.getParameterCount() == values.length) {
                return method.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    /**
     * Mekanism handles, used in the order tile to transmitter, transmitter to network, network to
     * its member or joining set, and member transmitter back to its tile.
     */
    private static final class MekanismAccess {
        final MethodHandle transmitter;
        final MethodHandle network;
        final MethodHandle hasNetwork;
        final MethodHandle update;
        final MethodHandle joining;
        final MethodHandle members;
        final MethodHandle tile;

        MekanismAccess(final ClassLoader loader) throws ReflectiveOperationException {
            // Loaded with initialize false, so resolving a class does not run its static
            // initializers.
            final Class<?> owner = Class.forName(
                    MEK + "Transmitter", false, loader);
            final Class<?> impl = Class.forName(
                    "mekanism.common.transmitters.TransmitterImpl", false, loader);
            final Class<?> grid = Class.forName(
                    "mekanism.api.transmitters.DynamicNetwork", false, loader);
            // Each handle is a public no-argument instance method with an exact return type; any
            // mismatch makes the constructor throw and leaves the cache empty.
            transmitter = virtual(owner, "getTransmitter", impl);
            network = virtual(impl, "getTransmitterNetwork", grid);
            hasNetwork = virtual(impl, "hasTransmitterNetwork", boolean.class);
            update = virtual(owner, "updateShare", void.class);
            joining = virtual(grid, "getTransmittersToAdd", Set.class);
            members = virtual(grid, "getTransmitters", Set.class);
            tile = virtual(impl, "getTileEntity", owner);
        }

        private static MethodHandle virtual(
                final Class<?> owner,
                final String method,
                final Class<?> result) throws ReflectiveOperationException {
            return MethodHandles.publicLookup().findVirtual(owner, method,
                    MethodType.methodType(result));
        }
    }

    /**
     * Thermal handles, walked from tile to units, unit to grid, grid to node and idle sets, and
     * member unit to parent tile. It also holds the fluid-unit field accessors and the drop,
     * attachment, cover and drops methods used for copy materials and servos.
     */
    private static final class ThermalAccess {
        final MethodHandle units;
        final MethodHandle grid;
        final MethodHandle token;
        final MethodHandle key;
        final MethodHandle stored;
        final MethodHandle connection;
        final MethodHandle setConnection;
        final MethodHandle nodes;
        final MethodHandle idle;
        final MethodHandle parent;
        final MethodHandle drop;
        final MethodHandle attachment;
        final MethodHandle cover;
        final MethodHandle drops;
        /**
         * Kept so write can test units with isInstance before applying the fluid field handles,
         * which are bound to this class.
         */
        final Class<?> fluidUnit;

        ThermalAccess(final ClassLoader loader) throws ReflectiveOperationException {
            final Class<?> tile = Class.forName(
                    "cofh.thermaldynamics.duct.tiles.TileGrid", false, loader);
            final Class<?> unit = Class.forName(
                    "cofh.thermaldynamics.duct.tiles.DuctUnit", false, loader);
            final Class<?> type = Class.forName(
                    "cofh.thermaldynamics.duct.tiles.DuctToken", false, loader);
            final Class<?> network = Class.forName(
                    "cofh.thermaldynamics.multiblock.MultiBlockGrid", false, loader);
            final Class<?> members = Class.forName(
                    "cofh.thermaldynamics.multiblock.NoComodSet", false, loader);
            final Class<?> part = Class.forName(
                    "cofh.thermaldynamics.duct.Attachment", false, loader);
            final Class<?> covering = Class.forName(
                    "cofh.thermaldynamics.duct.attachments.cover.Cover", false, loader);
            fluidUnit = Class.forName(
                    "cofh.thermaldynamics.duct.fluid.DuctUnitFluid", false, loader);
            // publicLookup resolves only public members; findGetter and findSetter bind fields
            // directly instead of methods.
            final MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            units = lookup.findVirtual(tile, "getDuctUnits",
                    MethodType.methodType(Iterable.class));
            drop = lookup.findVirtual(tile, "getDrop", MethodType.methodType(ItemStack.class));
            attachment = lookup.findVirtual(tile, "getAttachment",
                    MethodType.methodType(part, int.class));
            cover = lookup.findVirtual(tile, "getCover",
                    MethodType.methodType(covering, int.class));
            drops = lookup.findVirtual(part, "getDrops",
                    MethodType.methodType(List.class));
            grid = lookup.findVirtual(unit, "getGrid", MethodType.methodType(network));
            token = lookup.findVirtual(unit, "getToken", MethodType.methodType(type));
            parent = lookup.findGetter(unit, "parent", tile);
            key = lookup.findGetter(type, "key", String.class);
            nodes = lookup.findGetter(network, "nodeSet", members);
            idle = lookup.findGetter(network, "idleSet", members);
            stored = lookup.findGetter(fluidUnit, "fluidForGrid", FluidStack.class);
            connection = lookup.findGetter(fluidUnit, "myConnectionFluid", FluidStack.class);
            // The setter lets write restore each unit's connection fluid after saving.
            setConnection = lookup.findSetter(fluidUnit, "myConnectionFluid", FluidStack.class);
        }
    }

    /**
     * Resolved from the first Thermal tile seen; later calls reuse it whatever classloader their
     * tile has.
     */
    private static ThermalAccess thermalAccess(final TileEntity te)
            throws ReflectiveOperationException {
        if (thermal == null) {
            thermal = new ThermalAccess(te.getClass().getClassLoader());
        }
        return thermal;
    }

    private static MekanismAccess mekanismAccess(final TileEntity te)
            throws ReflectiveOperationException {
        if (mek == null) {
            mek = new MekanismAccess(te.getClass().getClassLoader());
        }
        return mek;
    }

    // ─── Carried Thermal Dynamics Fluiduct Servos ──────────────────────────
    //
    // A Fluid Servo on a carried Fluiduct: each offer is checked against the
    // saved duct fluids, the still-installed live attachment, its redstone
    // control and its filter, and deliveries are limited per world tick.
    static final class FluidServo {
        private final TileEntity duct;
        private final int side;
        private final Object attachment;
        private final FluidStack contents;
        private final FluidStack connection;
        /**
         * Attachment handle kept so allows can re-read the live attachment on the same side.
         */
        private final MethodHandle installed;

        FluidServo(final TileEntity duct, final int side, final Object attachment,
                   final NBTTagCompound fluid, final MethodHandle installed) {
            this.duct = duct;
            this.side = side;
            this.attachment = attachment;
            this.installed = installed;
            // Saved duct fluid and its nested ConnFluid entry, both from the cell's "Fluid"
            // compound; allows treats a null value as no constraint.
            this.contents = FluidStack.loadFluidStackFromNBT(fluid);
            this.connection = FluidStack.loadFluidStackFromNBT(fluid.func_74775_l("ConnFluid"));
        }

        private static final int MB_PER_TICK = 40;
        /**
         * Starting at Long.MIN_VALUE makes the first remaining() call reset the count.
         */
        private long lastTick = Long.MIN_VALUE;
        private int sent;

        /**
         * The count resets whenever the world's func_82737_E value differs from the last one seen.
         * Example: the first call in a tick returns 40; after recordDelivery(25) it returns 15; in
         * the next tick it returns 40 again.
         */
        int remaining() {
            final long now = duct.func_145831_w().func_82737_E();
            if (now != lastTick) {
                lastTick = now;
                sent = 0;
            }
            return MB_PER_TICK - sent;
        }

        /**
         * Nothing is clamped here, so a delivery larger than remaining() makes the next result
         * negative within the same tick.
         */
        void recordDelivery(final int amount) {
            sent += amount;
        }

        /**
         * The checks run from cheapest to most costly: the duct must still be live, the offer must
         * match each saved fluid that is present, then the reflective attachment, redstone and
         * filter checks run.
         */
        boolean allows(final FluidStack offered) {
            if (!VehicleResources.live(duct)
                    || contents != null && !contents.isFluidEqual(offered)
                    || connection != null && !connection.isFluidEqual(offered)) {
                return false;
            }
            try {
                // Compared by identity, so a servo removed or replaced on that side since
                // construction is refused.
                if (invoke(installed, duct, side) != attachment) {
                    return false;
                }
                final Object mode = invoke(servoAccess.control, attachment);
                // Enabled when the control mode's isDisabled is true, or when its getState equals
                // the servo's getPowerState. Example: a mode that is not disabled, with state true
                // and power false, is not enabled.
                final boolean enabled = (boolean) invoke(servoAccess.ignoresRedstone, mode)
                        || (boolean) invoke(servoAccess.redstoneState, mode)
                        == (boolean) invoke(servoAccess.actualPower, attachment);
                return enabled && servoAccess.passes(attachment, offered);
            } catch (final ReflectiveOperationException failure) {
                throw new IllegalArgumentException(
                        "Cannot evaluate the carried Thermal Fluiduct Servo", failure);
            }
        }
    }

    private static final class ServoAccess {
        final Class<?> servo;
        final MethodHandle control;
        final MethodHandle ignoresRedstone;
        final MethodHandle redstoneState;
        final MethodHandle actualPower;
        final MethodHandle filter;

        ServoAccess(final ClassLoader loader) throws ReflectiveOperationException {
            servo = Class.forName(
                    "cofh.thermaldynamics.duct.attachments.servo.ServoFluid",
                    false, loader);
            final Class<?> mode = Class.forName(
                    "cofh.api.tileentity.IRedstoneControl$ControlMode", false, loader);
            final MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            control = lookup.findVirtual(servo, "getControl",
                    MethodType.methodType(mode));
            ignoresRedstone = lookup.findVirtual(mode, "isDisabled",
                    MethodType.methodType(boolean.class));
            redstoneState = lookup.findVirtual(mode, "getState",
                    MethodType.methodType(boolean.class));
            actualPower = lookup.findVirtual(servo, "getPowerState",
                    MethodType.methodType(boolean.class));
            filter = lookup.findVirtual(servo, "fluidPassesFiltering",
                    MethodType.methodType(boolean.class, FluidStack.class));
        }

        /**
         * Wraps failures the same way as the invoke helpers, so allows can catch a single checked
         * type.
         */
        boolean passes(final Object attachment, final FluidStack offered)
                throws ReflectiveOperationException {
            try {
                return (boolean) filter.invoke(attachment, offered);
            } catch (final RuntimeException | LinkageError failed) {
                throw new InvocationTargetException(failed);
            } catch (final Error failed) {
                throw failed;
            } catch (final Throwable failed) {
                throw new InvocationTargetException(failed);
            }
        }
    }

    /**
     * Returns null for a tile that is not a fluid duct, a face whose saved connection byte is 1 or
     * 2, a side without a valid servo row, a live attachment that is not exactly ServoFluid, or a
     * reflective failure. Otherwise it returns a gate bound to the live servo.
     */
    static FluidServo fluidServo(final TileEntity te, final VehicleStructure.Cell cell,
                                 final EnumFacing side) {
        if (!type(te).startsWith("cofh.thermaldynamics.duct.tiles.TileDuctFluid")) {
            return null;
        }
        final NBTTagCompound data = cell.tileData();
        final byte[] connections = data.func_74770_j("Connections");
        final int face = side.func_176745_a();
        // The face check is skipped when the saved array is shorter than the face index, for
        // example when "Connections" is absent.
        if (face < connections.length && (connections[face] == 1 || connections[face] == 2)) {
            return null;
        }
        final NBTTagList parts = data.func_150295_c("Attachments", 10);
        // Only the first row whose side matches decides the result, because every path after that
        // match returns.
        for (int i = 0; i < parts.func_74745_c(); i++) {
            final NBTTagCompound part = parts.func_150305_b(i);
            if (part.func_74762_e("side") != side.func_176745_a()) {
                continue;
            }
            // The row must have the fluid-servo id and a saved "Inventory" list for which
            // func_82582_d holds; any other row on this side means no servo.
            if (!part.func_74779_i("id").equals("thermaldynamics:servo_fluid")
                    || !part.func_150297_b("Inventory", 9)
                    || !((NBTTagList) part.func_74781_a("Inventory")).func_82582_d()) {
                return null;
            }
            try {
                final ThermalAccess access = thermalAccess(te);
                final Object live = invoke(access.attachment, te, side.func_176745_a());
                // ServoAccess is only ever created here, and it is bound to this tile's
                // classloader.
                if (servoAccess == null) {
                    servoAccess = new ServoAccess(te.getClass().getClassLoader());
                }
                // Exact class equality, so a subclass of ServoFluid is not accepted.
                return live != null && live.getClass() == servoAccess.servo
                        ? new FluidServo(te, side.func_176745_a(), live,
                        data.func_74775_l("Fluid"), access.attachment) : null;
            } catch (final ReflectiveOperationException | LinkageError failure) {
                // Warns and returns null instead of throwing, unlike the capture and write paths.
                VehicleCompatibility.warn(te.func_145838_q(),
                        "carried Thermal Fluiduct Servo", failure);
                return null;
            }
        }
        return null;
    }

    // Handle invocations report runtime and linkage failures as checked
    // reflective failures; other errors pass through.
    private static Object invoke(final MethodHandle method, final Object target)
            throws ReflectiveOperationException {
        // LinkageError is caught before Error, so it is wrapped while other Errors are rethrown;
        // checked throwables from the handle are also wrapped.
        try {
            return method.invoke(target);
        } catch (final RuntimeException | LinkageError failure) {
            throw new InvocationTargetException(failure);
        } catch (final Error failure) {
            throw failure;
        } catch (final Throwable failure) {
            throw new InvocationTargetException(failure);
        }
    }

    private static Object invoke(
            final MethodHandle method, final Object target, final int value)
            throws ReflectiveOperationException {
        try {
            return method.invoke(target, value);
        } catch (final RuntimeException | LinkageError failure) {
            throw new InvocationTargetException(failure);
        } catch (final Error failure) {
            throw failure;
        } catch (final Throwable failure) {
            throw new InvocationTargetException(failure);
        }
    }

    /**
     * Two-argument form, used with the field setter; it returns nothing.
     */
    private static void invoke(
            final MethodHandle method, final Object target, final Object value)
            throws ReflectiveOperationException {
        try {
            method.invoke(target, value);
        } catch (final RuntimeException | LinkageError failure) {
            throw new InvocationTargetException(failure);
        } catch (final Error failure) {
            throw failure;
        } catch (final Throwable failure) {
            throw new InvocationTargetException(failure);
        }
    }

    private static Object field(final Object target, final String name)
            throws ReflectiveOperationException {
        // getField finds public fields only, inherited ones included.
        return target.getClass().getField(name).get(target);
    }

    private static Iterable<?> units(final ThermalAccess access, final TileEntity te)
            throws ReflectiveOperationException {
        return (Iterable<?>) invoke(access.units, te);
    }

    private static String token(final ThermalAccess access, final Object unit)
            throws ReflectiveOperationException {
        // Two hops: the unit's token object, then that token's key string.
        return (String) invoke(access.key, invoke(access.token, unit));
    }

    private static void require(final boolean ok, final String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    // ─── Topology adapters ────────────────────────────────────────────────

    // Before capture, every member of each network reached from the selection
    // must be loaded and selected. Thermal Dynamics and Mekanism expose a
    // shared grid object; Galacticraft is checked through its neighbors.
    public static void prepareCapture(
            final World world, final Collection<BlockPos> positions) {
        // Tiles already inside a vehicle world are not checked again.
        if (world instanceof VehicleWorld) {
            return;
        }
        final Set<BlockPos> selected = new HashSet<>(positions);
        // Identity set, so each grid object is inspected once even when many selected tiles share
        // it, regardless of how the grid defines equals.
        final Set<Object> inspected = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (final BlockPos pos : positions) {
                final TileEntity te = world.func_175625_s(pos);
                if (!component(te)) {
                    continue;
                }
                // Each selected component must be loadable, belong to this world, and have
                // func_145837_r false before its network is read.
                require(world.func_175668_a(pos, false) && te.func_145831_w() == world
                        && !te.func_145837_r(),
                        "Load the complete transfer network before moving it");
                if (thermal(te)) {
                    final ThermalAccess access = thermalAccess(te);
                    // A tile can hold several units, and each unit's grid is checked separately.
                    for (final Object unit : units(access, te)) {
                        final Object grid = invoke(access.grid, unit);
                        if (grid == null || !inspected.add(grid)) {
                            continue;
                        }
                        // Members are taken from both the node set and the idle set, so a
                        // selection that misses an idle member is refused too.
                        for (final MethodHandle set : new MethodHandle[] {
                                access.nodes, access.idle}) {
                            for (final Object member :
                                    (Iterable<?>) invoke(set, grid)) {
                                requireMember(world, selected, (TileEntity) invoke(access.parent, member));
                            }
                        }
                    }
                    continue;
                }
                if (mekanism(te)) {
                    final MekanismAccess access = mekanismAccess(te);
                    final Object transmitter = invoke(access.transmitter, te);
                    final Object grid = invoke(access.network, transmitter);
                    if (grid == null || !inspected.add(grid)) {
                        continue;
                    }
                    // A network that still has transmitters waiting to join is refused outright,
                    // since its member set is not yet final.
                    require(((Set<?>) invoke(access.joining, grid)).isEmpty(),
                            "Wait for the Mekanism network to finish joining");
                    for (final Object member
                            : (Iterable<?>) invoke(access.members, grid)) {
                        requireMember(world, selected, (TileEntity) invoke(access.tile, member));
                    }
                    continue;
                }
                // Galacticraft: every neighbor must be loaded, and every
                // same-type neighbor must be part of the selection.
                for (final EnumFacing side : EnumFacing.field_82609_l) {
                    final BlockPos neighbor = pos.func_177972_a(side);
                    require(world.func_175668_a(neighbor, false),
                            "Load the complete Galacticraft network before moving it");
                    final TileEntity other = world.func_175625_s(neighbor);
                    // Only neighbors of the exact same class must be selected; a missing neighbor
                    // has type "" and never matches.
                    if (type(other).equals(type(te))) {
                        requireMember(world, selected, other);
                    }
                }
            }
            // A second pass, reached only after every check has passed, calls updateShare on each
            // selected Mekanism tile.
            for (final BlockPos pos : positions) {
                final TileEntity te = world.func_175625_s(pos);
                if (mekanism(te)) {
                    invoke(mekanismAccess(te).update, te);
                }
            }
        } catch (final ReflectiveOperationException | LinkageError failure) {
            throw new IllegalArgumentException(
                    "Cannot inspect the installed transfer network", failure);
        }
    }

    /**
     * The member must be non-null, in this world, loadable, still the tile at its own position,
     * and inside the selection.
     */
    private static void requireMember(
            final World world,
            final Set<BlockPos> selected,
            final TileEntity te) {
        require(te != null && te.func_145831_w() == world
                        && world.func_175668_a(te.func_174877_v(), false)
                        && world.func_175625_s(te.func_174877_v()) == te
                        && selected.contains(te.func_174877_v()),
                "Include the complete connected transfer network, or disconnect its boundary before moving it");
    }

    // When the selection holds transfer components outside a vehicle world,
    // checks the networks and re-captures those cells with their buffers
    // preserved; otherwise the cells are returned unchanged.
    public static List<VehicleStructure.Cell> snapshot(
            final World world, final List<VehicleStructure.Cell> cells) {
        boolean found = false;
        final List<BlockPos> positions =
                new ArrayList<>(cells.size());
        for (final VehicleStructure.Cell cell : cells) {
            positions.add(cell.pos);
            // found ends true when at least one cell holds a component.
            found |= component(world.func_175625_s(cell.pos));
        }
        // Returns the same list instance when there is nothing to preserve or the world is a
        // vehicle world.
        if (!found || world instanceof VehicleWorld) {
            return cells;
        }
        // Throws IllegalArgumentException on an incomplete or busy network, which aborts the whole
        // snapshot.
        prepareCapture(world, positions);
        final List<VehicleStructure.Cell> result =
                new ArrayList<>(cells.size());
        for (final VehicleStructure.Cell cell : cells) {
            final TileEntity te = world.func_175625_s(cell.pos);
            // Component cells get fresh data from write; other cells are reused as they are.
            result.add(component(te)
                    ? new VehicleStructure.Cell(
                    cell.pos, cell.state, write(te))
                    : cell);
        }
        return result;
    }

    public static NBTTagCompound write(final TileEntity te) {
        if (!component(te)) {
            // Non-components are written plainly through func_189515_b.
            return te.func_189515_b(new NBTTagCompound());
        }
        try {
            if (mekanism(te)) {
                final MekanismAccess access = mekanismAccess(te);
                final Object transmitter = invoke(access.transmitter, te);
                // Only a transmitter without a network gets its buffer copied. The class-name
                // suffix decides what goes into the public lastWrite field: a cable's buffer
                // amount as a double, a pipe's buffer.getFluid(), or a tube's buffer.getGas().
                // Other transmitters are written unchanged.
                if (!(boolean) invoke(access.hasNetwork, transmitter)) {
                    final String name = te.getClass().getName();
                    if (name.endsWith("UniversalCable")) {
                        te.getClass().getField("lastWrite").setDouble(te,
                                ((Number) field(field(te, "buffer"), "amount")).doubleValue());
                    } else if (name.endsWith("MechanicalPipe")) {
                        te.getClass().getField("lastWrite").set(te,
                                call(field(te, "buffer"), "getFluid"));
                    } else if (name.endsWith("PressurizedTube")) {
                        te.getClass().getField("lastWrite").set(te,
                                call(field(te, "buffer"), "getGas"));
                    }
                }
                // The write happens after lastWrite has been set.
                return te.func_189515_b(new NBTTagCompound());
            }
            // Galacticraft tiles reach this branch and are written plainly.
            if (!thermal(te)) {
                return te.func_189515_b(new NBTTagCompound());
            }
            final ThermalAccess access = thermalAccess(te);
            // Gridless fluid units keep their stored and connection fluid, which
            // is merged into the written data; the connection fluid is set back
            // on each unit after writing. A zero energy entry is dropped.
            final Map<String, NBTTagCompound> fluids = new HashMap<>();
            final Map<Object, Object> connections = new IdentityHashMap<>();
            for (final Object unit : units(access, te)) {
                if (invoke(access.grid, unit) == null
                        && access.fluidUnit.isInstance(unit)
                        && token(access, unit).equals("Fluid")) {
                    final FluidStack stored = (FluidStack) invoke(access.stored, unit);
                    final FluidStack connection = (FluidStack) invoke(
                            access.connection, unit);
                    final NBTTagCompound data = new NBTTagCompound();
                    if (stored != null) {
                        stored.writeToNBT(data);
                    }
                    if (connection != null) {
                        data.func_74782_a("ConnFluid", connection.writeToNBT(new NBTTagCompound()));
                    }
                    // Keyed by the token string, which the condition above fixes as "Fluid".
                    fluids.put(token(access, unit), data);
                    connections.put(unit, connection);
                }
            }
            final NBTTagCompound result;
            try {
                result = te.func_189515_b(new NBTTagCompound());
            } finally {
                for (final Map.Entry<Object, Object> e : connections.entrySet()) {
                    invoke(access.setConnection, e.getKey(), e.getValue());
                }
            }
            final NBTTagCompound energy = result.func_74775_l("Energy");
            if (energy.func_150297_b("Energy", 3)
                    && energy.func_74762_e("Energy") == 0) {
                energy.func_82580_o("Energy");
            }
            // Each saved fluid compound is merged into the compound written under the same key;
            // the result is put back unless func_82582_d holds for it.
            for (final Map.Entry<String, NBTTagCompound> e : fluids.entrySet()) {
                final NBTTagCompound data = result.func_74775_l(e.getKey());
                data.func_179237_a(e.getValue());
                if (!data.func_82582_d()) {
                    result.func_74782_a(e.getKey(), data);
                }
            }
            return result;
        } catch (final ReflectiveOperationException | LinkageError failure) {
            throw new IllegalArgumentException(
                    "Cannot preserve the installed transfer buffer", failure);
        }
    }

    public static void validateIdle(final NBTTagCompound data) {
        // The top-level "stacks" list, if present, must have no entries.
        require(!data.func_150297_b("stacks", 9)
                        || data.func_150295_c("stacks", 10).func_74745_c() == 0,
                "Wait for traveling Mekanism items to arrive before moving this network");
        // Every compound-valued key is treated as a duct unit and checked for travelling items and
        // for crossover keys crossover0 to crossover5.
        for (final String key : data.func_150296_c()) {
            if (!data.func_150297_b(key, 10)) {
                continue;
            }
            final NBTTagCompound unit = data.func_74775_l(key);
            require(!unit.func_150297_b("TravellingItems", 9)
                            || unit.func_150295_c("TravellingItems", 10).func_74745_c() == 0,
                    "Wait for traveling Thermal Dynamics items to arrive before moving this network");
            for (int i = 0; i < 6; i++) {
                require(!unit.func_74764_b("crossover" + i),
                        "Disconnect long-range transport crossovers before moving this network");
            }
        }
    }

    /**
     * Applies b as a row-major 3x3 matrix to the side's three offset components and passes the
     * products to func_176737_a. Example: the basis {1,0,0,0,1,0,0,0,1} returns every side
     * unchanged.
     */
    private static EnumFacing side(final EnumFacing side, final int[] b) {
        final int x = side.func_82601_c();
        final int y = side.func_96559_d();
        final int z = side.func_82599_e();
        return EnumFacing.func_176737_a(
                b[0] * x + b[1] * y + b[2] * z,
                b[3] * x + b[4] * y + b[5] * z,
                b[6] * x + b[7] * y + b[8] * z);
    }

    // Remaps per-side connections, diversion modes, the Thermal connection
    // bank and attachment/cover sides through a 3x3 basis.
    public static void rotate(final NBTTagCompound data, final int[] basis) {
        // Validation runs first, so data with items in transit or crossovers is never remapped.
        validateIdle(data);
        // Reads come from this copy and writes go to data. Without the copy, a value already moved
        // onto another side could be read back as that side's own value and moved a second time.
        final NBTTagCompound original = data.func_74737_b();
        for (final EnumFacing side : EnumFacing.values()) {
            final int mapped = side(side, basis).func_176745_a();
            final String key = "connection" + side.func_176745_a();
            // Only connection keys that are present are written; a target side with no source key
            // keeps whatever data already holds.
            if (original.func_150297_b(key, 3)) {
                data.func_74768_a("connection" + mapped, original.func_74762_e(key));
            }
        }
        if (original.func_150297_b("modes", 11)) {
            final int[] before = original.func_74759_k("modes");
            // Both arrays must have exactly six entries, one per facing index.
            require(before.length == 6, "Invalid diversion transporter modes");
            final int[] after = new int[6];
            for (final EnumFacing side : EnumFacing.values()) {
                after[side(side, basis).func_176745_a()] =
                        before[side.func_176745_a()];
            }
            data.func_74783_a("modes", after);
        }
        if (original.func_150297_b("Connections", 7)) {
            final byte[] before = original.func_74770_j("Connections");
            require(before.length == 6, "Invalid Thermal connection bank");
            final byte[] after = new byte[6];
            for (final EnumFacing side : EnumFacing.values()) {
                after[side(side, basis).func_176745_a()] =
                        before[side.func_176745_a()];
            }
            data.func_74773_a("Connections", after);
        }
        // Each attachment or cover row is copied, its side checked to be 0 to 5 and remapped, and
        // the rows are then sorted by their new side before the list is replaced.
        for (final String key : new String[] {"Attachments", "Covers"}) {
            if (!data.func_150297_b(key, 9)) {
                continue;
            }
            final NBTTagList before = data.func_150295_c(key, 10);
            final List<NBTTagCompound> rows = new ArrayList<>();
            for (int i = 0; i < before.func_74745_c(); i++) {
                final NBTTagCompound row = before.func_150305_b(i).func_74737_b();
                final int at = row.func_74762_e("side");
                require(at >= 0 && at < 6, "Invalid Thermal attachment side");
                row.func_74768_a("side", side(EnumFacing.func_82600_a(at), basis).func_176745_a());
                rows.add(row);
            }
            rows.sort(Comparator.comparingInt(
                    row -> row.func_74762_e("side")));
            final NBTTagList after = new NBTTagList();
            for (final NBTTagCompound row : rows) {
                after.func_74742_a(row);
            }
            data.func_74782_a(key, after);
        }
    }

    static void rotate(final NBTTagCompound data, final Rotation rotation) {
        // The first and third basis columns come from the rotated EAST and SOUTH facings; the
        // middle row and column pass the second component through unchanged.
        final EnumFacing east = rotation.func_185831_a(EnumFacing.EAST);
        final EnumFacing south = rotation.func_185831_a(EnumFacing.SOUTH);
        rotate(data, new int[] {
                east.func_82601_c(), 0, south.func_82601_c(),
                0, 1, 0,
                east.func_82599_e(), 0, south.func_82599_e()
        });
    }

    // ─── Adjacency ──────────────────────────────────────────────────────────

    // Per-side masks of a carried transfer link. Two lanes connect only when
    // they share a family and both link through the touching faces.
    static final class Lane {
        /**
         * Bit i of each mask stands for the facing with index i, so 63 sets all six sides.
         */
        final String family;
        final int incoming;
        final int outgoing;
        final int links;

        Lane(final String family, final int incoming, final int outgoing, final int links) {
            this.family = family;
            this.incoming = incoming;
            this.outgoing = outgoing;
            this.links = links;
        }

        boolean accepts(final EnumFacing side) {
            return (incoming & (1 << side.func_176745_a())) != 0;
        }

        boolean emits(final EnumFacing side) {
            return (outgoing & (1 << side.func_176745_a())) != 0;
        }

        /**
         * Needs the same family, this lane's link bit on side, and the other lane's link bit on
         * side.func_176734_d().
         */
        boolean connects(final Lane other, final EnumFacing side) {
            return other != null && family.equals(other.family)
                    && (links & (1 << side.func_176745_a())) != 0
                    && (other.links & (1 << side.func_176734_d().func_176745_a())) != 0;
        }
    }

    /**
     * Returns null for tiles that are not onboard and for lanes of the other kind than the energy
     * flag asks for. Otherwise it starts from all six sides open and clears bits from the saved
     * tile data and block state.
     */
    static Lane lane(final TileEntity te, final VehicleStructure.Cell cell,
                     final boolean energy) {
        if (!onboard(te)) {
            return null;
        }
        final String name = type(te);
        final NBTTagCompound data = cell.tileData();
        int incoming = 63, outgoing = 63, links = 63;
        if (galacticraft(te)) {
            // Wires answer only energy queries and fluid pipes only fluid queries.
            if (energy != name.endsWith("AluminumWire")) {
                return null;
            }
            // Fluid pipes form separate families per color; pull pipes
            // accept but never emit.
            String color = "";
            if (!energy) {
                // The color property's value is appended to the family, so pipes of different
                // colors never connect; wires share the plain "galacticraft" family.
                for (final IProperty<?> property : cell.state.func_177227_a()) {
                    if (property.func_177701_a().equals("color")) {
                        color = cell.state.func_177229_b(property).toString();
                    }
                }
            }
            if (!energy && cell.state.func_177230_c().getRegistryName().func_110623_a().equals("fluid_pipe_pull")) {
                outgoing = 0;
            }
            return new Lane("galacticraft" + color, incoming, outgoing, links);
        }
        if (mekanism(te)) {
            // Cables answer energy queries and mechanical pipes fluid queries.
            if (energy != name.endsWith("UniversalCable")) {
                return null;
            }
            // Per-side mode: 1 blocks input, 2 blocks output, 3 disconnects.
            for (final EnumFacing side : EnumFacing.field_82609_l) {
                // Example: mode 1 on side 0 clears bit 1 from incoming only, giving incoming 62,
                // outgoing 63 and links 63.
                final int bit = 1 << side.func_176745_a();
                final int mode = data.func_74762_e(
                        "connection" + side.func_176745_a());
                if (mode == 1 || mode == 3) {
                    incoming &= ~bit;
                }
                if (mode == 2 || mode == 3) {
                    outgoing &= ~bit;
                }
                if (mode == 3) {
                    links &= ~bit;
                }
            }
            return new Lane("mekanism", incoming, outgoing, links);
        }
        // Omni ducts, and names containing TileDuctFluid$Energy, answer both energy and fluid
        // queries.
        final boolean omni = name.contains("TileDuctOmni")
                || name.contains("TileDuctFluid$Energy");
        if (!omni && energy != name.contains("TileDuctEnergy")) {
            return null;
        }
        final byte[] connections = data.func_74770_j("Connections");
        for (int i = 0; i < connections.length && i < 6; i++) {
            // Parsed as == 1 || (== 2 && !energy): a byte of 1 always cuts the link, while a byte
            // of 2 cuts it only for fluid queries.
            if (connections[i] == 1 || connections[i] == 2 && !energy) {
                links &= ~(1 << i);
            }
        }
        int attached = 0;
        final NBTTagList attachments = data.func_150295_c(
                "Attachments", 10);
        for (int i = 0; i < attachments.func_74745_c(); i++) {
            final int side = attachments.func_150305_b(i).func_74762_e("side");
            if (side >= 0 && side < 6) {
                attached |= 1 << side;
            }
        }
        // Any side with an attachment row is removed from the links.
        links &= ~attached;
        // Thermal lanes use one mask for input, output and linking.
        return new Lane("thermal", links, links, links);
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private TransferNetworkCompat() {}
}
