// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;

public class Explosion {
    private final World world;
    private final double x, y, z;
    private final Entity exploder;
    private final float size;
    private final List<BlockPos> affectedBlockPositions = new ArrayList<>();
    public Explosion(World world, Entity exploder, double x, double y, double z, float size, boolean flaming, boolean damagesTerrain) {
        this.world = world; this.exploder = exploder; this.x = x; this.y = y; this.z = z; this.size = size;
    }
    public List<BlockPos> func_180343_e() { return affectedBlockPositions; }
    public Vec3d getPosition() { return new Vec3d(x, y, z); }
    public Entity func_94613_c_() { return exploder; }

    /** doExplosionA: the blocks (not air) within the power's radius whose resistance the power left there overcomes, and
     *  the entities within twice the power; Forge's Detonate may edit both lists. */
    public void func_77278_a() {
        int r = MathHelper.func_76123_f(size);
        BlockPos centre = new BlockPos(x, y, z);
        for (BlockPos p : BlockPos.func_177980_a(centre.func_177982_a(-r, -r, -r), centre.func_177982_a(r, r, r))) {
            double d = Math.sqrt(p.func_177957_d(x, y, z));
            IBlockState s = world.func_180495_p(p);
            // Blocks are chosen by distance and resistance alone, not by Minecraft's randomised
            // rays.
            if (d <= size && s.func_185904_a() != Material.field_151579_a
                    && (s.func_177230_c().getExplosionResistance(world, p, exploder, this) + 0.3F) * 0.3F < size - d) affectedBlockPositions.add(p.func_185334_h());
        }
        double reach = size * 2.0D;
        List<Entity> entities = world.func_72839_b(exploder, new AxisAlignedBB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach));
        entities.removeIf(e -> e.func_70011_f(x, y, z) > reach);
        // Entities are only listed for Detonate; Minecraft also damages and pushes them.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.world.ExplosionEvent.Detonate(world, this, entities, affectedBlockPositions));
    }
    /** doExplosionB: each block left destroyed, dropping its items at a chance of one in the power where it lets them drop. */
    public void func_77279_a(boolean particles) {
        for (BlockPos p : affectedBlockPositions) {
            IBlockState s = world.func_180495_p(p);
            if (s.func_185904_a() == Material.field_151579_a) continue;
            if (s.func_177230_c().func_149659_a(this)) s.func_177230_c().func_180653_a(world, p, s, 1.0F / size, 0);
            // The block is set straight to air, without Forge's onBlockExploded hook, the sound or
            // any fire.
            world.func_175698_g(p);
        }
    }
}
