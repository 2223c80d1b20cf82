// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public class ActiveRenderInfo {
    /**
     * Never updated here, so it stays zero; the game recomputes it from the view matrices every
     * frame.
     */
    private static Vec3d field_178811_e = new Vec3d(0.0D, 0.0D, 0.0D);

    public static Vec3d getCameraPosition() {
        return field_178811_e;
    }

    public static Vec3d func_178806_a(Entity entity, double partialTicks) {
        double x = entity.field_70169_q + (entity.field_70165_t - entity.field_70169_q) * partialTicks;
        double y = entity.field_70167_r + (entity.field_70163_u - entity.field_70167_r) * partialTicks;
        double z = entity.field_70166_s + (entity.field_70161_v - entity.field_70166_s) * partialTicks;
        return new Vec3d(x + field_178811_e.field_72450_a, y + field_178811_e.field_72448_b, z + field_178811_e.field_72449_c);
    }

    public static IBlockState func_186703_a(World world, Entity entity, float partialTicks) {
        Vec3d eye = func_178806_a(entity, partialTicks);
        return world.func_180495_p(new BlockPos(eye.field_72450_a, eye.field_72448_b, eye.field_72449_c));
    }
}
