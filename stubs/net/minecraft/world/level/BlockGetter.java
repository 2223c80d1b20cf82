// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);
    BlockState getBlockState(BlockPos pos);
    FluidState getFluidState(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }
    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(this, pos); }
    default int getMaxLightLevel() { return 15; }
    default net.neoforged.neoforge.common.world.AuxiliaryLightManager getAuxLightManager(BlockPos pos) { return null; }

    default BlockHitResult clip(ClipContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            FluidState fluid = getFluidState(pos);
            BlockHitResult b = clipWithInteractionOverride(ctx.getFrom(), ctx.getTo(), pos, ctx.getBlockShape(state, this, pos), state);
            BlockHitResult f = ctx.getFluidShape(fluid, this, pos).clip(ctx.getFrom(), ctx.getTo(), pos);
            double db = b == null ? Double.MAX_VALUE : ctx.getFrom().distanceToSqr(b.getLocation());
            double df = f == null ? Double.MAX_VALUE : ctx.getFrom().distanceToSqr(f.getLocation());
            return db <= df ? b : f;
        }, ctx -> {
            Vec3 d = ctx.getFrom().subtract(ctx.getTo()), t = ctx.getTo();
            net.minecraft.core.Direction face = Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z) ? (d.x > 0 ? net.minecraft.core.Direction.EAST : net.minecraft.core.Direction.WEST)
                    : Math.abs(d.y) >= Math.abs(d.z) ? (d.y > 0 ? net.minecraft.core.Direction.UP : net.minecraft.core.Direction.DOWN) : (d.z > 0 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH);
            return BlockHitResult.miss(t, face, new BlockPos((int) Math.floor(t.x), (int) Math.floor(t.y), (int) Math.floor(t.z)));
        });
    }
    /**
     * Only the plain shape is clipped here; the game also clips the state's interaction shape and
     * takes that face when its hit is nearer.
     */
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        return shape.clip(from, to, pos);
    }

    /** Visits every block cell the segment from-to passes, in order, until the visitor returns non-null. */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visitor, Function<C, T> onMiss) {
        if (from.equals(to)) return onMiss.apply(context);
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = new int[3], step = new int[3];
        double[] tMax = new double[3], tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(o[i]);
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            double len = Math.abs(d[i]);
            tDelta[i] = step[i] == 0 ? Double.MAX_VALUE : 1.0 / len;
            tMax[i] = step[i] > 0 ? (cell[i] + 1 - o[i]) / len : step[i] < 0 ? (o[i] - cell[i]) / len : Double.MAX_VALUE;
        }
        T r = visitor.apply(context, new BlockPos(cell[0], cell[1], cell[2]));
        while (r == null) {
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            if (tMax[a] > 1) return onMiss.apply(context);
            cell[a] += step[a];
            tMax[a] += tDelta[a];
            r = visitor.apply(context, new BlockPos(cell[0], cell[1], cell[2]));
        }
        return r;
    }
}
