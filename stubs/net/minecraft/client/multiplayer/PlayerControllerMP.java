// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.Event;

// The client's controller: keeps the game mode, does the client's half of block clicks and uses and tells the
// server, carries window clicks to the open container. Item use in the air is the launcher's (on both sides).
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

    // clickBlock: Forge's LeftClickBlock on the client, then the server is told the player hits the block.
    public boolean func_180511_b(BlockPos pos, EnumFacing face) {
        // Always starts digging and returns true; Minecraft's controller first checks the game
        // type and world border, and breaks at once in creative.
        net.minecraft.util.math.RayTraceResult look = mc.field_71439_g.func_174822_a(func_78757_d() + 1, 1.0F);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(mc.field_71439_g, pos, face, look == null ? null : look.field_72307_f));
        connection.func_147297_a(new net.minecraft.network.play.client.CPacketPlayerDigging(net.minecraft.network.play.client.CPacketPlayerDigging.Action.START_DESTROY_BLOCK, pos, face));
        isHittingBlock = true;
        return true;
    }

    public boolean func_180512_c(BlockPos pos, EnumFacing face) {
        // Only reports isHittingBlock; Minecraft's controller advances the breaking progress here
        // and finishes the block.
        return isHittingBlock;
    }

    public void func_78767_c() {
        // Sends nothing; Minecraft's controller also tells the server digging was aborted when a
        // block was being hit.
        isHittingBlock = false;
    }

    /**
     * Empty here; Minecraft's controller sends the held slot to the server and processes received
     * packets.
     */
    public void func_78765_e() {
    }

    public boolean func_181040_m() {
        return isHittingBlock;
    }

    // processRightClickBlock: the client's half of a block use (its event, the item's onItemUseFirst, the block's
    // activation, then the item's onItemUse where the block did not take the click), and the server is asked to use
    // the block with the same hand at the same point. The server here answers at once (its block changes reach the
    // client before this returns), so it is asked after the client's own item use, whose guess a real server's
    // answer would follow.
    public EnumActionResult func_187099_a(EntityPlayerSP player, WorldClient world, BlockPos pos, EnumFacing side,
            Vec3d hit, EnumHand hand) {
        float hx = (float) (hit.field_72450_a - pos.func_177958_n()), hy = (float) (hit.field_72448_b - pos.func_177956_o()), hz = (float) (hit.field_72449_c - pos.func_177952_p());
        EnumActionResult result = use(player, world, pos, side, hit, hand, hx, hy, hz);
        // A block item that cannot be placed against the face fails on the client, and the server is not asked.
        if (result != null) connection.func_147297_a(new net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock(pos, side, hand, hx, hy, hz));
        return result == null ? EnumActionResult.FAIL : result;
    }

    /** What the client's half gives; null where a block item cannot be placed against the face (it fails there). */
    private EnumActionResult use(EntityPlayerSP player, WorldClient world, BlockPos pos, EnumFacing side, Vec3d hit, EnumHand hand, float hx, float hy, float hz) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, side, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        ItemStack stack = player.func_184586_b(hand);
        if (!stack.func_190926_b() && event.getUseItem() != Event.Result.DENY) {
            EnumActionResult first = stack.func_77973_b().onItemUseFirst(player, world, pos, side, hx, hy, hz, hand);
            if (first != EnumActionResult.PASS) return first;
        }
        boolean activated = false;
        boolean bypass = player.func_184614_ca().func_190926_b() && player.func_184592_cb().func_190926_b() || !player.func_70093_af();
        if (event.getUseBlock() != Event.Result.DENY && bypass || event.getUseBlock() == Event.Result.ALLOW) {
            IBlockState state = world.func_180495_p(pos);
            activated = state.func_177230_c().func_180639_a(world, pos, state, player, hand, side, hx, hy, hz);
        }
        if (!activated && stack.func_77973_b() instanceof ItemBlock && !((ItemBlock) stack.func_77973_b()).func_179222_a(world, pos, side, player, stack)) return null;
        if (activated && event.getUseItem() != Event.Result.ALLOW) return EnumActionResult.SUCCESS;
        if (stack.func_190926_b() || event.getUseItem() == Event.Result.DENY) return activated ? EnumActionResult.SUCCESS : EnumActionResult.PASS;
        // The item's use: a creative player keeps the stack's count and damage.
        int meta = stack.func_77960_j(), count = stack.func_190916_E();
        EnumActionResult used = stack.func_179546_a(player, world, pos, hand, side, hx, hy, hz);
        if (currentGameType.func_77145_d()) {
            stack.func_77964_b(meta);
            stack.func_190920_e(count);
        }
        return used;
    }

    public EnumActionResult func_187101_a(EntityPlayer player, World world, EnumHand hand) {
        return EnumActionResult.PASS;
    }

    public EnumActionResult func_187097_a(EntityPlayer player, Entity target, EnumHand hand) {
        // Always PASS and sends nothing; Minecraft's controller sends the interaction and lets the
        // player interact with the entity.
        return EnumActionResult.PASS;
    }

    /**
     * Empty here; Minecraft's controller sends the attack to the server and has the player attack
     * the target.
     */
    public void func_78764_a(EntityPlayer player, Entity target) {
    }

    /**
     * Empty here; Minecraft's controller tells the server the item use stopped and stops the
     * player's active hand.
     */
    public void func_78766_c(EntityPlayer player) {
    }

    // windowClick: the client's copy of the container takes the click at once, the server's repeats it.
    public ItemStack func_187098_a(int windowId, int slotId, int mouseButton, ClickType type, EntityPlayer player) {
        ItemStack result = player.field_71070_bA.func_184996_a(slotId, mouseButton, type, player);
        connection.func_147297_a(new net.minecraft.network.play.client.CPacketClickWindow(windowId, slotId, mouseButton, type));
        return result;
    }
}
