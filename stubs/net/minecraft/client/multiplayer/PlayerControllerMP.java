// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;

// The client's controller: keeps the game mode and carries window clicks to the open container.
// Block and item use are the server's business here (the launcher acts on the server world).
public class PlayerControllerMP {
    private final Minecraft mc;
    private final NetHandlerPlayClient connection;
    private GameType currentGameType = GameType.SURVIVAL;
    private boolean isHittingBlock;

    public PlayerControllerMP(Minecraft mc, NetHandlerPlayClient connection) {
        this.mc = mc;
        this.connection = connection;
    }

    public GameType func_178889_l() {
        return currentGameType;
    }

    public void func_78746_a(GameType type) {
        this.currentGameType = type;
        if (mc.field_71439_g != null) type.func_77147_a(mc.field_71439_g.field_71075_bZ);
    }

    public boolean func_78758_h() {
        return currentGameType == GameType.CREATIVE;
    }

    public boolean func_78755_b() {
        return currentGameType != GameType.SPECTATOR;
    }

    public boolean func_78749_i() {
        return currentGameType == GameType.CREATIVE;
    }

    public float func_78757_d() {
        return currentGameType == GameType.CREATIVE ? 5.0F : 4.5F;
    }

    // sendEnchantPacket: the server's open container runs the button.
    public void func_78756_a(int windowId, int button) {
        connection.func_147297_a(new net.minecraft.network.play.client.CPacketEnchantItem(windowId, button));
    }

    public boolean func_180511_b(BlockPos pos, EnumFacing face) {
        isHittingBlock = true;
        return true;
    }

    public boolean func_180512_c(BlockPos pos, EnumFacing face) {
        return isHittingBlock;
    }

    public void func_78767_c() {
        isHittingBlock = false;
    }

    public void func_78765_e() {
    }

    public boolean func_181040_m() {
        return isHittingBlock;
    }

    public EnumActionResult func_187099_a(EntityPlayerSP player, WorldClient world, BlockPos pos, EnumFacing side,
            Vec3d hit, EnumHand hand) {
        return EnumActionResult.PASS;
    }

    public EnumActionResult func_187101_a(EntityPlayer player, World world, EnumHand hand) {
        return EnumActionResult.PASS;
    }

    public EnumActionResult func_187097_a(EntityPlayer player, Entity target, EnumHand hand) {
        return EnumActionResult.PASS;
    }

    public void func_78764_a(EntityPlayer player, Entity target) {
    }

    public void func_78766_c(EntityPlayer player) {
    }

    // windowClick: the client's copy of the container takes the click at once, the server's repeats it.
    public ItemStack func_187098_a(int windowId, int slotId, int mouseButton, ClickType type, EntityPlayer player) {
        ItemStack result = player.field_71070_bA.func_184996_a(slotId, mouseButton, type, player);
        connection.func_147297_a(new net.minecraft.network.play.client.CPacketClickWindow(windowId, slotId, mouseButton, type));
        return result;
    }
}
