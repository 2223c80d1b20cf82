// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.util.MovementInput;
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

    // closeScreen: the open container falls back to the player's own, and the screen closes.
    public void func_71053_j() {
        this.field_71070_bA = this.field_71069_bz;
        field_71159_c.func_147108_a(null);
    }
}
