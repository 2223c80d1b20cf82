/*
 * Rotates vertical evmevel wedge blocks when WorldEdit applies a quarter turn about the Y axis.
 * Only reflection is used, so nothing breaks when WorldEdit is absent. The WorldEdit classes and
 * methods are looked up once, when OptionalApi is first initialized. transform returns null
 * whenever it does not handle the block: WorldEdit is missing, the transform is not affine, the
 * block is not a matching wedge, or the turn is not exact. Otherwise it returns the rotated
 * WorldEdit state, with the block's NBT reattached for full blocks. Reflection failures are logged
 * only once and also give null.
 */
package com.evmevel.neoforge.compat.worldedit;

import com.mojang.logging.LogUtils;
import com.evmevel.neoforge.propulsion.NativePropulsionBlock;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Isolates native WorldEdit types behind an explicit runtime compatibility boundary. */
public final class NativeWorldEditRotation {
    /**
     * Shared by load() and transform(), so only the first failure from either is logged.
     */
    private static final AtomicBoolean REPORTED_FAILURE = new AtomicBoolean();
    /**
     * The identity turn is not in this list, so a transform that does not rotate matches nothing
     * and gives null.
     */
    private static final Rotation[] TURNS = {
            Rotation.CLOCKWISE_90,
            Rotation.CLOCKWISE_180,
            Rotation.COUNTERCLOCKWISE_90};

    public static Object transform(Object blockStateHolder, Object transformation) {
        OptionalApi api = OptionalApi.INSTANCE;
        // INSTANCE is null when any WorldEdit class or method could not be resolved.
        if (api == null || !api.affineType.isInstance(transformation)) {
            return null;
        }
        try {
            return api.rotateWedge(blockStateHolder, transformation);
        } catch (ReflectiveOperationException | LinkageError failure) {
            report(failure);
            return null;
        }
    }

    private static void report(Throwable failure) {
        if (REPORTED_FAILURE.compareAndSet(false, true)) {
            LogUtils.getLogger().warn(
                    "Could not apply native wedge rotations with the installed WorldEdit", failure);
        }
    }

    /** Accept only WorldEdit's exact affine rotation forms for a world Y axis. */
    private static Rotation quarterTurn(double[] coefficients) {
        // The 12 values are a 3 by 4 row-major matrix with translation at indexes 3, 7 and 11,
        // which are not checked. The y row must be exactly 0, 1, 0, and x and z must not depend on
        // y.
        if (coefficients.length != 12
                || !matches(coefficients[1], 0)
                || !matches(coefficients[4], 0)
                || !matches(coefficients[5], 1)
                || !matches(coefficients[6], 0)
                || !matches(coefficients[9], 0)) {
            return null;
        }
        // Columns 0 and 2 of the x and z rows must equal where EAST and SOUTH end up. For
        // CLOCKWISE_90, EAST becomes SOUTH and SOUTH becomes WEST, so the matrix needs [0]=0,
        // [8]=1, [2]=-1 and [10]=0.
        for (Rotation turn : TURNS) {
            Direction x = turn.rotate(Direction.EAST);
            Direction z = turn.rotate(Direction.SOUTH);
            if (matches(coefficients[0], x.getStepX())
                    && matches(coefficients[8], x.getStepZ())
                    && matches(coefficients[2], z.getStepX())
                    && matches(coefficients[10], z.getStepZ())) {
                return turn;
            }
        }
        return null;
    }

    private static boolean matches(double actual, int expected) {
        // The tolerance absorbs floating-point error from right-angle trigonometry, such as
        // cos(π/2) being about 6e-17 instead of 0.
        return Math.abs(actual - expected) < 1.0e-8;
    }

    private static final class OptionalApi {
        /**
         * Resolved once when the class is initialized, and null if any lookup throws.
         */
        private static final OptionalApi INSTANCE = load();

        /**
         * These initializers run as part of the constructor, so a missing class here also makes
         * load() return null.
         */
        private final Class<?> affineType = type("math.transform.AffineTransform");
        private final Class<?> baseBlockType = type("world.block.BaseBlock");
        private final Class<?> stateType = type("world.block.BlockState");
        private final Method blockType;
        private final Method blockId;
        private final Method immutableState;
        private final Method fromWorldEdit;
        private final Method toWorldEdit;
        private final Method coefficients;
        private final Method nbt;
        private final Method withNbt;

        private OptionalApi() throws ReflectiveOperationException {
            Class<?> holderType = type("world.block.BlockStateHolder");
            Class<?> adapter = type("neoforge.NeoForgeAdapter");
            blockType = holderType.getMethod("getBlockType");
            blockId = type("world.block.BlockType").getMethod("id");
            immutableState = holderType.getMethod("toImmutableState");
            // The two adapt overloads are told apart by parameter type. One converts WorldEdit to
            // Minecraft and the other converts back.
            fromWorldEdit = adapter.getMethod("adapt", stateType);
            toWorldEdit = adapter.getMethod("adapt", BlockState.class);
            coefficients = affineType.getMethod("coefficients");
            nbt = baseBlockType.getMethod("getNbtReference");
            withNbt = stateType.getMethod("toBaseBlock", type("util.concurrency.LazyReference"));
        }

        private Object rotateWedge(Object holder, Object transformation)
                throws ReflectiveOperationException {
            Object blockTypeObject = blockType.invoke(holder);
            String blockId = (String) this.blockId.invoke(blockTypeObject);
            // A cheap filter on the id string before any state conversion is done.
            if (!blockId.startsWith("evmevel:") || !blockId.contains("_wedge")) {
                return null;
            }
            // BaseBlock carries NBT and a plain BlockState does not. Any other holder type is left
            // unhandled.
            boolean fullBlock = baseBlockType.isInstance(holder);
            if (!fullBlock && !stateType.isInstance(holder)) {
                return null;
            }

            BlockState state =
                    (BlockState) fromWorldEdit.invoke(null, immutableState.invoke(holder));
            // Only wedges whose definition shape is 2 and whose FACING lies on the Y axis are
            // rotated here.
            if (!(state.getBlock() instanceof NativePropulsionBlock wedge)
                    || wedge.definition().shape != 2
                    || ((Direction) state.getValue((Property) NativePropulsionBlock.FACING)).getAxis()
                            != Direction.Axis.Y) {
                return null;
            }
            Rotation rotation = NativeWorldEditRotation.quarterTurn(
                    (double[]) coefficients.invoke(transformation));
            if (rotation == null) {
                // Not a quarter turn about the Y axis.
                return null;
            }
            // The Minecraft state is rotated and converted back. Full blocks get the original
            // holder's NBT reference reattached.
            Object rotated = toWorldEdit.invoke(null, state.rotate(rotation));
            return fullBlock ? withNbt.invoke(rotated, nbt.invoke(holder)) : rotated;
        }

        private static OptionalApi load() {
            try {
                return new OptionalApi();
            } catch (ReflectiveOperationException | LinkageError failure) {
                report(failure);
                return null;
            }
        }

        private static Class<?> type(String name) throws ClassNotFoundException {
            // Every name passed in is relative to this WorldEdit package prefix.
            return Class.forName("com.sk89q.worldedit." + name);
        }
    }

    private NativeWorldEditRotation() {
    }
}
