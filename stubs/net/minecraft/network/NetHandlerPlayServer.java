// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.CPacketCustomPayload;
import net.minecraft.network.play.client.CPacketEntityAction;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.network.play.server.SPacketBlockChange;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

public class NetHandlerPlayServer implements net.minecraft.network.play.INetHandlerPlayServer, net.minecraft.util.ITickable {
    public final NetworkManager field_147371_a;
    private final MinecraftServer field_147367_d;
    public EntityPlayerMP field_147369_b;
    private net.minecraft.util.math.Vec3d field_184362_y;
    private int field_184363_z;

    public NetHandlerPlayServer(MinecraftServer server, NetworkManager manager, EntityPlayerMP player) {
        this.field_147367_d = server; this.field_147371_a = manager; this.field_147369_b = player;
        manager.func_150719_a(this);
        player.field_71135_a = this;
    }
    public NetworkManager func_147362_b() { return field_147371_a; }
    public void func_147359_a(Packet<?> packet) { field_147371_a.func_179290_a(packet); }
    public void func_147364_a(double x, double y, double z, float yaw, float pitch) {
        field_184362_y = new net.minecraft.util.math.Vec3d(x, y, z);
        if (++field_184363_z == Integer.MAX_VALUE) field_184363_z = 0;
        field_147369_b.func_70080_a(x, y, z, yaw, pitch);
        // The client in this process takes the new position at once, which confirms the teleport.
        if (net.minecraftforge.fml.common.network.NetworkRegistry.clientPlayer == field_147369_b) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
            if (mc != null && mc.field_71439_g != null) mc.field_71439_g.func_70080_a(x, y, z, yaw, pitch);
        }
        // Clears the pending target at once and sends no position packet; the game sends one and
        // keeps the target until the client confirms its teleport id.
        field_184362_y = null;
    }
    /**
     * Closes only this end; the game also sends the client a disconnect packet first.
     */
    public void func_194028_b(net.minecraft.util.text.ITextComponent reason) { field_147371_a.func_150718_a(reason); }
    /**
     * Empty here; the game's handler logs the player out of the server and announces that they
     * left.
     */
    @Override public void func_147231_a(net.minecraft.util.text.ITextComponent reason) { }

    // What the last block use the client asked for gave (the launcher prints it).
    public net.minecraft.util.EnumActionResult lastUse;

    private void onServer(Runnable task) {
        if (field_147367_d == null || field_147367_d.func_152345_ab()) task.run();
        else field_147367_d.func_152344_a(task);
    }
    @Override public void processTryUseItemOnBlock(CPacketPlayerTryUseItemOnBlock packet) {
        onServer(() -> {
            WorldServer world = field_147369_b.func_71121_q();
            EnumHand hand = packet.func_187022_c();
            ItemStack stack = field_147369_b.func_184586_b(hand);
            BlockPos pos = packet.func_187023_a();
            EnumFacing side = packet.func_187024_b();
            double reach = field_147369_b.func_110148_a(net.minecraft.entity.player.EntityPlayer.REACH_DISTANCE).func_111126_e() + 3;
            // Refuses any y of 255 or more; the game also accepts y 255 when the side is not up,
            // and tells the player the build height was reached.
            if (pos.func_177956_o() < 255 && field_147369_b.func_70092_e(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5) < reach * reach
                    && world.func_175660_a(field_147369_b, pos))
                lastUse = field_147369_b.field_71134_c.func_187251_a(field_147369_b, world, stack, hand, pos, side, packet.func_187026_d(), packet.func_187025_e(), packet.func_187020_f());
            func_147359_a(new SPacketBlockChange(world, pos));
            func_147359_a(new SPacketBlockChange(world, pos.func_177972_a(side)));
        });
    }
    // START_DESTROY_BLOCK: the player clicks the block (a creative player breaks it).
    @Override public void processPlayerDigging(net.minecraft.network.play.client.CPacketPlayerDigging packet) {
        // Acts as a start of breaking whatever the packet's action; the game switches on the
        // action and checks distance first.
        onServer(() -> field_147369_b.field_71134_c.func_180784_a(packet.position(), packet.facing()));
    }
    @Override public void processHeldItemChange(CPacketHeldItemChange packet) {
        onServer(() -> {
            int slot = packet.func_149614_c();
            if (slot >= 0 && slot < 9) field_147369_b.field_71071_by.field_70461_c = slot;
            else func_147359_a(new SPacketHeldItemChange(field_147369_b.field_71071_by.field_70461_c));
        });
    }
    @Override public void processEntityAction(CPacketEntityAction packet) {
        onServer(() -> {
            // Only sneaking is handled; the game also handles sprinting and leaving a bed.
            switch (packet.func_180764_b()) {
                case START_SNEAKING: field_147369_b.func_70095_a(true); break;
                case STOP_SNEAKING: field_147369_b.func_70095_a(false); break;
                default: break;
            }
        });
    }
    @Override public void processPlayer(CPacketPlayer packet) {
        if (field_147367_d != null && !field_147367_d.func_152345_ab()) { field_147367_d.func_152344_a(() -> processPlayer(packet)); return; }
        EntityPlayerMP p = field_147369_b;
        double x = packet.func_186997_a(p.field_70165_t), y = packet.func_186996_b(p.field_70163_u), z = packet.func_187000_c(p.field_70161_v);
        float yaw = packet.func_186999_a(p.field_70177_z), pitch = packet.func_186998_b(p.field_70125_A);
        // A riding player keeps its place on the mount and only turns.
        if (p.func_184218_aH()) p.func_70080_a(p.field_70165_t, p.field_70163_u, p.field_70161_v, yaw, pitch);
        else {
            // No too-fast or moved-wrongly checks run here, unlike the game.
            p.func_70091_d(net.minecraft.entity.MoverType.PLAYER, x - p.field_70165_t, y - p.field_70163_u, z - p.field_70161_v);
            p.func_70080_a(x, y, z, yaw, pitch);
        }
        p.field_70122_E = packet.func_149465_i();
    }
    /** One tick of the connection: the player's own update, after which it stands where its client put it. */
    @Override public void func_73660_a() {
        EntityPlayerMP p = field_147369_b;
        double x = p.field_70165_t, y = p.field_70163_u, z = p.field_70161_v;
        p.func_71127_g();
        p.func_70080_a(x, y, z, p.field_70177_z, p.field_70125_A);
    }
    @Override public void processCustomPayload(CPacketCustomPayload packet) { }
    @Override public void processEnchantItem(net.minecraft.network.play.client.CPacketEnchantItem packet) {
        onServer(() -> {
            if (field_147369_b.field_71070_bA.field_75152_c != packet.func_149539_c()) return;
            field_147369_b.field_71070_bA.func_75140_a(field_147369_b, packet.func_149537_d());
            field_147369_b.field_71070_bA.func_75142_b();
        });
    }
    @Override public void processCloseWindow(net.minecraft.network.play.client.CPacketCloseWindow packet) {
        onServer(field_147369_b::func_71128_l);
    }
    @Override public void processClickWindow(net.minecraft.network.play.client.CPacketClickWindow packet) {
        onServer(() -> {
            if (field_147369_b.field_71070_bA.field_75152_c != packet.func_149548_c()) return;
            field_147369_b.field_71070_bA.func_184996_a(packet.func_149544_d(), packet.func_149543_e(), packet.func_186993_f(), field_147369_b);
            field_147369_b.field_71070_bA.func_75142_b();
            field_147369_b.func_71113_k();
            // The client's copy may have guessed the click otherwise (a slot its copy accepts and the server's refuses):
            // the server's contents go back to it, as the game does when the click's outcomes differ.
            field_147369_b.func_71120_a(field_147369_b.field_71070_bA);
        });
    }
}
