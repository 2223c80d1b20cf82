// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.Packet;
import net.minecraft.util.math.MathHelper;
import net.minecraft.network.play.server.SPacketDestroyEntities;
import net.minecraft.network.play.server.SPacketEntityMetadata;
import net.minecraft.network.play.server.SPacketEntityTeleport;
import net.minecraft.network.play.server.SPacketSetPassengers;
import net.minecraft.network.play.server.SPacketSpawnObject;

/** One tracked entity: the players in its range are sent its spawn, then its moves, riders and data, and its removal. */
public class EntityTrackerEntry {
    private final Entity field_73132_a;
    private final int field_73130_b, updateFrequency;
    private int ticks;
    public long field_73128_d, field_73127_e, field_73126_f;
    private double lastX, lastY, lastZ;
    private float lastYaw, lastPitch;
    private List<Entity> lastPassengers = java.util.Collections.emptyList();
    public final Set<EntityPlayerMP> field_73134_o = new HashSet<>();

    public EntityTrackerEntry(Entity entity, int range, int updateFrequency) {
        this.field_73132_a = entity;
        this.field_73130_b = range;
        this.updateFrequency = updateFrequency;
        encode();
    }
    public Entity func_187260_b() { return field_73132_a; }

    private void encode() {
        lastX = field_73132_a.field_70165_t; lastY = field_73132_a.field_70163_u; lastZ = field_73132_a.field_70161_v;
        lastYaw = field_73132_a.field_70177_z; lastPitch = field_73132_a.field_70125_A;
        field_73128_d = MathHelper.func_76124_d(lastX * 4096.0D);
        field_73127_e = MathHelper.func_76124_d(lastY * 4096.0D);
        field_73126_f = MathHelper.func_76124_d(lastZ * 4096.0D);
    }

    /** Adds each player that came into range and drops each that left, then sends what changed to those tracking (moves every updateFrequency ticks). */
    public void func_73122_a(List<? extends EntityPlayer> players) {
        for (EntityPlayer p : players) if (p instanceof EntityPlayerMP mp) func_73117_b(mp);
        if (ticks++ % updateFrequency == 0 && (field_73132_a.field_70165_t != lastX || field_73132_a.field_70163_u != lastY || field_73132_a.field_70161_v != lastZ
                || field_73132_a.field_70177_z != lastYaw || field_73132_a.field_70125_A != lastPitch)) {
            encode();
            // Every move is sent as a full teleport here. Minecraft mostly sends relative moves
            // and rotations, and velocity too.
            func_151261_b(new SPacketEntityTeleport(field_73132_a));
        }
        if (!field_73132_a.func_184188_bt().equals(lastPassengers)) {
            lastPassengers = field_73132_a.func_184188_bt();
            func_151261_b(new SPacketSetPassengers(field_73132_a));
        }
        if (field_73132_a.func_184212_Q().func_187223_a())
            func_151261_b(new SPacketEntityMetadata(field_73132_a.func_145782_y(), field_73132_a.func_184212_Q(), false));
    }

    /** isVisibleTo: the player stands within the tracking range of where the entity was last sent. */
    public boolean func_180233_c(EntityPlayerMP player) {
        double dx = player.field_70165_t - (double) field_73128_d / 4096.0D;
        double dz = player.field_70161_v - (double) field_73126_f / 4096.0D;
        // Only a square around the last sent spot counts here. Minecraft also requires the
        // player's client to have the entity's chunk loaded.
        return dx >= -field_73130_b && dx <= field_73130_b && dz >= -field_73130_b && dz <= field_73130_b;
    }

    /** Starts or stops sending this entity to the player, as its range says. */
    public void func_73117_b(EntityPlayerMP player) {
        if (player == field_73132_a || player.field_71135_a == null) return;
        if (func_180233_c(player)) {
            if (!field_73134_o.add(player)) return;
            // Every type spawns with an object packet here. Minecraft sends mob, player or
            // painting spawn packets as the type needs, plus equipment and effects.
            player.field_71135_a.func_147359_a(new SPacketSpawnObject(field_73132_a));
            player.field_71135_a.func_147359_a(new SPacketEntityMetadata(field_73132_a.func_145782_y(), field_73132_a.func_184212_Q(), true));
            if (!field_73132_a.func_184188_bt().isEmpty()) player.field_71135_a.func_147359_a(new SPacketSetPassengers(field_73132_a));
            if (field_73132_a.func_184218_aH()) player.field_71135_a.func_147359_a(new SPacketSetPassengers(field_73132_a.func_184187_bx()));
        } else if (field_73134_o.remove(player)) {
            player.field_71135_a.func_147359_a(new SPacketDestroyEntities(field_73132_a.func_145782_y()));
        }
    }

    /** sendPacketToTrackedPlayers */
    public void func_151261_b(Packet<?> packet) {
        for (EntityPlayerMP p : field_73134_o) p.field_71135_a.func_147359_a(packet);
    }

    /** The entity is gone: every tracking player removes it. */
    public void func_73119_a() {
        func_151261_b(new SPacketDestroyEntities(field_73132_a.func_145782_y()));
        field_73134_o.clear();
    }
}
