// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;

/** The players on the 1.12 server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<EntityPlayerMP> playerEntityList = new ArrayList<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }
    public MinecraftServer func_72365_p() { return server; }
    public List<EntityPlayerMP> func_181057_v() { return playerEntityList; }
    @Nullable public EntityPlayerMP func_177451_a(UUID id) {
        for (EntityPlayerMP p : playerEntityList) if (p.func_110124_au().equals(id)) return p;
        return null;
    }
    @Nullable public EntityPlayerMP func_152612_a(String name) {
        for (EntityPlayerMP p : playerEntityList) if (p.func_70005_c_().equalsIgnoreCase(name)) return p;
        return null;
    }
    /** Adds the player to the list, its world and that world's chunk watching. */
    public void func_72377_c(EntityPlayerMP player) {
        // Unlike Minecraft, no player-list packets are sent to anyone here.
        if (!playerEntityList.contains(player)) playerEntityList.add(player);
        WorldServer w = (WorldServer) player.field_70170_p;
        if (w != null) {
            if (!w.field_72996_f.contains(player)) w.func_72838_d(player);
            w.func_184164_w().func_72683_a(player);
        }
    }
    /** The joining player's saved data (a singleplayer save keeps it in level.dat), through the mods' data fixes; null if none. */
    @Nullable public net.minecraft.nbt.NBTTagCompound func_72380_a(EntityPlayerMP player) {
        // Every player gets level.dat's player tag here, whereas Minecraft gives it only to the
        // singleplayer owner and reads other players from the playerdata folder.
        net.minecraft.nbt.NBTTagCompound saved = server.field_71305_c[0].func_72912_H().func_76072_h();
        if (saved == null) return null;
        saved = net.minecraftforge.fml.common.FMLCommonHandler.instance().getDataFixer().process(net.minecraft.util.datafix.FixTypes.PLAYER, saved.func_74737_b());
        player.func_70020_e(saved);
        return saved;
    }
    /** A player leaves: Forge's PlayerLoggedOutEvent, then it goes from its world's chunk watching, its world and the list. */
    public void func_72367_e(EntityPlayerMP player) {
        // Unlike Minecraft, the player's data is not saved here.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedOutEvent(player));
        WorldServer w = (WorldServer) player.field_70170_p;
        if (w != null) { w.func_184164_w().func_72695_c(player); w.func_72973_f(player); }
        playerEntityList.remove(player);
    }
    public void func_72358_d(EntityPlayerMP player) { ((WorldServer) player.field_70170_p).func_184164_w().func_72685_d(player); }
    public void func_72389_g() {}
    public int func_72394_k() { return playerEntityList.size(); }
    public int func_72395_o() { return viewDistance; }
    public void func_152611_a(int distance) {
        viewDistance = distance;
        if (server.field_71305_c != null) for (WorldServer w : server.field_71305_c) if (w != null) w.func_184164_w().func_152622_a(distance);
    }
    public String[] func_72369_d() { return playerEntityList.stream().map(EntityPlayerMP::func_70005_c_).toArray(String[]::new); }
}
