// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.util.MovementInput;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class EntityPlayerSP extends AbstractClientPlayer {
    public final NetHandlerPlayClient field_71174_a;
    public MovementInput field_71158_b = new MovementInput();
    protected Minecraft field_71159_c;

    public EntityPlayerSP(Minecraft mc, World world, NetHandlerPlayClient connection, GameProfile profile) {
        super(world, profile);
        this.field_71159_c = mc;
        this.field_71174_a = connection;
    }

    /** The player updates only while the chunk it stands in is loaded on the client. */
    @Override public void func_70071_h_() {
        // Unlike the game, which on a loaded chunk also sends rider packets or calls func_175161_p
        // after super, this only calls super; the report to the server comes from func_70636_d
        // instead.
        if (field_70170_p.func_175667_e(new BlockPos(field_70165_t, 0.0, field_70161_v))) super.func_70071_h_();
    }

    private static final double WALK_SPEED = 0.21585D;
    private boolean serverSneakState;
    private double lastReportedPosX, lastReportedPosY, lastReportedPosZ;
    private float lastReportedYaw, lastReportedPitch;

    // isSneaking: as the movement input asks.
    @Override
    public boolean func_70093_af() {
        // Ignores sleeping, which the game also requires to be false before it reports sneaking.
        return field_71158_b != null && field_71158_b.field_78899_d;
    }

    // onLivingUpdate: reads the movement keys (Forge's InputUpdateEvent may change them), walks level by them with the
    // world's collisions (a rider leaves moving to its mount), then reports to the server.
    @Override
    public void func_70636_d() {
        field_71158_b.func_78898_a();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputUpdateEvent(this, field_71158_b));
        float forward = field_71158_b.field_192832_b, strafe = field_71158_b.field_78902_a;
        // Moves a fixed distance per tick with no gravity, jumping or momentum, where the game
        // feeds the input into friction-based travel; e.g. forward 1 and strafe 1 without sprint
        // move 0.21585 / √2 ≈ 0.1526 blocks.
        if (!func_184218_aH() && (forward != 0 || strafe != 0)) {
            double speed = WALK_SPEED * (forward > 0 && field_71159_c.field_71474_y.field_151444_V.func_151470_d() ? 1.3D : 1.0D)
                    / Math.max(1.0D, Math.sqrt(forward * forward + strafe * strafe));
            double sin = Math.sin(field_70177_z * 0.017453292F), cos = Math.cos(field_70177_z * 0.017453292F);
            func_70091_d(net.minecraft.entity.MoverType.SELF, (strafe * cos - forward * sin) * speed, 0.0D, (forward * cos + strafe * sin) * speed);
        }
        func_175161_p();
    }

    // onUpdateWalkingPlayer: sends a change of sneaking, and the position and view when they changed.
    public void func_175161_p() {
        boolean sneaking = func_70093_af();
        if (sneaking != serverSneakState) {
            field_71174_a.func_147297_a(new net.minecraft.network.play.client.CPacketEntityAction(this, sneaking
                    ? net.minecraft.network.play.client.CPacketEntityAction.Action.START_SNEAKING : net.minecraft.network.play.client.CPacketEntityAction.Action.STOP_SNEAKING));
            serverSneakState = sneaking;
        }
        // Sends on any change at all, where the game needs a move of more than 0.03 blocks, sends
        // anyway every 20 ticks, and otherwise sends position-only or ground-only packets.
        boolean moved = !func_184218_aH() && (field_70165_t != lastReportedPosX || field_70163_u != lastReportedPosY || field_70161_v != lastReportedPosZ);
        boolean turned = field_70177_z != lastReportedYaw || field_70125_A != lastReportedPitch;
        if (moved) field_71174_a.func_147297_a(new net.minecraft.network.play.client.CPacketPlayer.PositionRotation(field_70165_t, field_70163_u, field_70161_v, field_70177_z, field_70125_A, field_70122_E));
        else if (turned) field_71174_a.func_147297_a(new net.minecraft.network.play.client.CPacketPlayer.Rotation(field_70177_z, field_70125_A, field_70122_E));
        lastReportedPosX = field_70165_t; lastReportedPosY = field_70163_u; lastReportedPosZ = field_70161_v;
        lastReportedYaw = field_70177_z; lastReportedPitch = field_70125_A;
    }

    // The client player's chat and action bar are the in-game GUI's.
    @Override
    public void func_145747_a(net.minecraft.util.text.ITextComponent message) {
        field_71159_c.field_71456_v.func_146158_b().func_146227_a(message);
    }

    @Override
    public void func_146105_b(net.minecraft.util.text.ITextComponent text, boolean actionBar) {
        if (actionBar) field_71159_c.field_71456_v.func_175188_a(text, false);
        else func_145747_a(text);
    }

    // closeScreen: tells the server to close its window, drops the stack on the cursor, falls back to the player's own container and closes the screen.
    public void func_71053_j() {
        field_71174_a.func_147297_a(new net.minecraft.network.play.client.CPacketCloseWindow(this.field_71070_bA.field_75152_c));
        this.field_71071_by.func_70437_b(net.minecraft.item.ItemStack.field_190927_a);
        this.field_71070_bA = this.field_71069_bz;
        field_71159_c.func_147108_a(null);
    }
}
