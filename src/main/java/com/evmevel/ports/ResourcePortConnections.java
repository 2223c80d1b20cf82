/*
 * Answers whether a neighbouring tile is joined on a given face and, for Mekanism transmitters,
 * wraps a logistical transporter as a one-slot insert-only item handler. A call to itemHandler
 * first checks that the expected neighbour position matches, prefers the standard item capability,
 * and otherwise goes through itemPipe. itemPipe needs connected to pass and resolves the
 * transporter capability lazily. TRANSIT then resolves the reflective insertion members per
 * transporter class, and the returned TransitHandler rechecks, through current, that the same
 * transporter is still in place before each insertion. The capability lookup is held in static
 * fields shared by all callers, and both method lookups are cached per class in ClassValue
 * instances.
 */
package com.evmevel.ports;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Reads the native machine topology shared by resource ports and exposes
 * Mekanism Logistical Transporters directly as item insertion inventories.
 */
public final class ResourcePortConnections {

    private static Capability<?> logistics;
    private static boolean logisticsLookedUp;

    private ResourcePortConnections() {
    }

    private static final ClassValue<MethodHandle> CONNECTIONS = new ClassValue<MethodHandle>() {
        @Override
        protected MethodHandle computeValue(Class<?> transmitter) {
            try {
                // asType retypes the receiver as TileEntity so that connected can call invokeExact
                // with a TileEntity-typed argument; without it invokeExact would reject the call
                // signature. A class lacking the method yields null, which connected treats as not
                // joined.
                return MethodHandles.publicLookup().findVirtual(transmitter, "getAllCurrentConnections",
                        MethodType.methodType(byte.class)).asType(MethodType.methodType(byte.class, TileEntity.class));
            } catch (ReflectiveOperationException | LinkageError e) {
                return null;
            }
        }
    };

    private static boolean mekanism(TileEntity peer) {
        return peer.getClass().getName().startsWith("mekanism.common.tile.transmitter.");
    }

    static boolean connected(TileEntity peer, EnumFacing face) {
        if (!mekanism(peer)) {
            // Any tile outside the Mekanism transmitter package is treated as joined on every
            // face.
            return true;
        }
        MethodHandle method = CONNECTIONS.get(peer.getClass());
        if (method == null) {
            return false;
        }
        try {
            // The shift binds tighter than the AND, so the mask is built first from the face
            // index; for example, index 3 gives mask 8, and a connection byte of 0b1000 makes this
            // true.
            return ((byte) method.invokeExact(peer) & 1 << face.func_176745_a()) != 0;
        } catch (Throwable e) {
            // Exceptions and linkage errors are read as not joined; other errors are rethrown.
            if (e instanceof Error && !(e instanceof LinkageError)) {
                throw (Error) e;
            }
            return false;
        }
    }

    static Object itemPipe(TileEntity peer, EnumFacing face) {
        if (!mekanism(peer) || !connected(peer, face)) {
            return null;
        }
        // The flag is set before the lookup, so a failed lookup is not retried and logistics stays
        // null, making itemPipe return null for every later peer. The class is resolved through
        // the peer's own class loader.
        if (!logisticsLookedUp) {
            logisticsLookedUp = true;
            try {
                Class<?> capabilities = Class.forName("mekanism.common.capabilities.Capabilities", false,
                        peer.getClass().getClassLoader());
                logistics = (Capability<?>) capabilities.getField(
                        "LOGISTICAL_TRANSPORTER_CAPABILITY").get(null);
            } catch (ReflectiveOperationException | LinkageError e) {
                logistics = null;
            }
        }
        return logistics == null ? null : peer.getCapability(logistics, face);
    }

    /** Item capability first, then the optional connected native item transporter. */
    public static IItemHandler itemHandler(TileEntity port, EnumFacing side) {
        // Derives the expected neighbour as the port position offset by side; a null port or side
        // passes null, which makes the other overload return null.
        return itemHandler(port, side,
                port == null || side == null ? null : port.func_174877_v().func_177972_a(side));
    }

    /** Only answers when the expected neighbor is still the one adjacent on the given side. */
    public static IItemHandler itemHandler(TileEntity port, EnumFacing side, BlockPos expectedPeer) {
        // Rejects the call when the expected position is not exactly one step from the port on
        // this side.
        if (port == null || side == null || expectedPeer == null
                || !expectedPeer.equals(port.func_174877_v().func_177972_a(side))) {
            return null;
        }
        // The standard item capability wins; the transporter adapter is built only when it is
        // absent.
        IItemHandler plain = port.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side);
        if (plain != null) {
            return plain;
        }
        Object pipe = itemPipe(port, side);
        // The adapter is only built in server worlds.
        if (pipe == null || !(port.func_145831_w() instanceof WorldServer)) {
            return null;
        }
        TransitMethods methods = TRANSIT.get(pipe.getClass());
        // A class whose reflective members could not all be resolved gets null here, so no handler
        // is returned. The stored position is an immutable copy, which current later checks for
        // being loaded.
        return methods == null ? null
                : new TransitHandler(port, side, expectedPeer.func_185334_h(), pipe, methods);
    }

    /**
     * Resolves every member by name through the transporter class's loader; if any one is missing
     * the constructor throws, so an instance always holds all five. The rejected method is looked
     * up on whatever class insert returns.
     */
    private static final class TransitMethods {
        final Constructor<?> coord;
        final Method request;
        final Method insert;
        final Method rejected;
        final Method color;

        TransitMethods(Class<?> logistical) throws ReflectiveOperationException {
            ClassLoader loader = logistical.getClassLoader();
            Class<?> coordinate = Class.forName("mekanism.api.Coord4D", false, loader);
            Class<?> itemRequest = Class.forName("mekanism.common.content.transporter.TransitRequest",
                    false, loader);
            Class<?> mekColor = Class.forName("mekanism.api.EnumColor", false, loader);
            coord = coordinate.getConstructor(BlockPos.class, World.class);
            request = itemRequest.getMethod("getFromStack", ItemStack.class);
            insert = logistical.getMethod("insert", coordinate, itemRequest, mekColor, boolean.class, int.class);
            rejected = insert.getReturnType().getMethod("getRejected", ItemStack.class);
            color = logistical.getMethod("getColor");
        }
    }

    private static final ClassValue<TransitMethods> TRANSIT = new ClassValue<TransitMethods>() {
        @Override
        protected TransitMethods computeValue(Class<?> logistical) {
            try {
                return new TransitMethods(logistical);
            } catch (ReflectiveOperationException | LinkageError e) {
                return null;
            }
        }
    };

    /**
     * Single Mekanism-owned insertion slot. It re-resolves the native capability
     * on the server thread and fails closed when the adjacent transporter changes.
     */
    private static final class TransitHandler implements IItemHandler {
        final TileEntity tile;
        final EnumFacing side;
        final BlockPos source;
        final Object transporter;
        final TransitMethods methods;

        TransitHandler(TileEntity tile, EnumFacing side, BlockPos source, Object transporter,
                TransitMethods methods) {
            this.tile = tile;
            this.side = side;
            this.source = source;
            this.transporter = transporter;
            this.methods = methods;
        }

        /**
         * True only in a server world with the tile still valid, on the server thread, with both
         * the tile and source positions loaded, the world still mapping the tile position to this
         * same tile, the face still joined, and itemPipe returning the very transporter object
         * captured at creation, compared by identity.
         */
        private boolean current() {
            if (!(tile.func_145831_w() instanceof WorldServer) || tile.func_145837_r()) {
                return false;
            }
            WorldServer server = (WorldServer) tile.func_145831_w();
            return server.func_73046_m().func_152345_ab()
                    && server.func_175668_a(tile.func_174877_v(), false)
                    && server.func_175668_a(source, false)
                    && server.func_175625_s(tile.func_174877_v()) == tile
                    && ResourcePortConnections.connected(tile, side)
                    && ResourcePortConnections.itemPipe(tile, side) == transporter;
        }

        /**
         * Slot 0 is the only slot; any other index throws.
         */
        private void slot(int slot) {
            if (slot != 0) {
                throw new IndexOutOfBoundsException("Transporter insertion slot");
            }
        }

        @Override
        public int getSlots() {
            // A stale adapter reports no slots, so callers iterating over slots skip it.
            return current() ? 1 : 0;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            slot(slot);
            // The slot always reads as empty, and extractItem below likewise never yields items.
            return ItemStack.field_190927_a;
        }

        @Override
        public int getSlotLimit(int slot) {
            slot(slot);
            // Matches the 64-item cap applied in insertItem.
            return 64;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            slot(slot);
            return ItemStack.field_190927_a;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            slot(slot);
            // Returning the input unchanged signals that nothing was accepted, whether the stack
            // was empty or the adapter is stale.
            if (stack.func_190926_b() || !current()) {
                return stack;
            }
            try {
                // Works on a copy capped at 64; a stack of 100 is offered as 64, while the
                // caller's stack is left untouched.
                ItemStack offered = stack.func_77946_l();
                offered.func_190920_e(Math.min(64, stack.func_190916_E()));
                int requested = offered.func_190916_E();
                Object coordinate = methods.coord.newInstance(source, tile.func_145831_w());
                Object transit = methods.request.invoke(null, offered);
                // The source position is wrapped together with the tile's world. The transporter's
                // own colour is passed, along with the inverse of simulate as the boolean and a
                // constant 1.
                Object result = methods.insert.invoke(transporter, coordinate, transit,
                        methods.color.invoke(transporter), !simulate, 1);
                ItemStack rejected = (ItemStack) methods.rejected.invoke(result, offered);
                // The response is accepted only if it is non-null and either empty or the same
                // item with the same tag as the input, with a count no greater than what was
                // requested; anything else throws.
                if (rejected == null
                        || !rejected.func_190926_b() && (!ItemStack.func_179545_c(rejected, stack)
                        || !ItemStack.func_77970_a(rejected, stack)
                        || rejected.func_190916_E() > requested)) {
                    throw new IllegalStateException("Invalid native transporter response");
                }
                // The remainder is the input minus the accepted count; with an input of 100, a
                // request of 64 and 10 rejected, 54 are accepted and 46 are returned.
                ItemStack remainder = stack.func_77946_l();
                remainder.func_190918_g(requested - rejected.func_190916_E());
                return remainder;
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException("Native transporter insertion failed", cause);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Native transporter adapter changed", e);
            }
        }
    }
}
