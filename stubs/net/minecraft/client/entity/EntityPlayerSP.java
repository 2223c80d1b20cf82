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
        if (field_70170_p.func_175667_e(new BlockPos(field_70165_t, 0.0, field_70161_v))) super.func_70071_h_();
    }

    // closeScreen: the open container falls back to the player's own, and the screen closes.
    public void func_71053_j() {
        this.field_71070_bA = this.field_71069_bz;
        field_71159_c.func_147108_a(null);
    }
}
