// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.MathHelper;

/** One tracked entity: where the players were last told it is (4096 units to a block), and the players that see it. */
public class EntityTrackerEntry {
    private final Entity field_73132_a;
    private final int field_73130_b;
    public long field_73128_d, field_73127_e, field_73126_f;
    public final Set<EntityPlayerMP> field_73134_o = new LinkedHashSet<>();

    public EntityTrackerEntry(Entity entity, int range) {
        this.field_73132_a = entity;
        this.field_73130_b = range;
        func_73122_a(List.of());
    }
    public Entity func_187260_b() { return field_73132_a; }

    /** Notes where the entity is now, then which of the players see it there. */
    public void func_73122_a(List<? extends EntityPlayer> players) {
        field_73128_d = MathHelper.func_76124_d(field_73132_a.field_70165_t * 4096.0);
        field_73127_e = MathHelper.func_76124_d(field_73132_a.field_70163_u * 4096.0);
        field_73126_f = MathHelper.func_76124_d(field_73132_a.field_70161_v * 4096.0);
        for (EntityPlayer player : players) if (player instanceof EntityPlayerMP p) func_73117_b(p);
    }

    public void func_73117_b(EntityPlayerMP player) {
        if (player != field_73132_a && func_180233_c(player)) field_73134_o.add(player);
        else field_73134_o.remove(player);
    }

    /** Whether the player stands within the tracking range of where the entity was last noted. */
    public boolean func_180233_c(EntityPlayerMP player) {
        double dx = player.field_70165_t - field_73128_d / 4096.0;
        double dz = player.field_70161_v - field_73126_f / 4096.0;
        return dx >= -field_73130_b && dx <= field_73130_b && dz >= -field_73130_b && dz <= field_73130_b;
    }
}
