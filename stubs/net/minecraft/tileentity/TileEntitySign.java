// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.tileentity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public class TileEntitySign extends TileEntity {
    public final ITextComponent[] field_145915_a = {new TextComponentString(""), new TextComponentString(""), new TextComponentString(""), new TextComponentString("")};
    public int field_145918_i = -1;
    private boolean isEditable = true;
    private final net.minecraft.command.CommandResultStats stats = new net.minecraft.command.CommandResultStats();
    public net.minecraft.command.CommandResultStats func_174880_d() { return stats; }

    @Override public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        for (int i = 0; i < 4; i++) tag.func_74778_a("Text" + (i + 1), ITextComponent.Serializer.func_150696_a(field_145915_a[i]));
        stats.func_179670_b(tag);
        return tag;
    }
    @Override public void func_145839_a(NBTTagCompound tag) {
        isEditable = false;
        super.func_145839_a(tag);
        stats.func_179668_a(tag);
        // Lines are only parsed; Minecraft also resolves score and selector components in each
        // line against a command sender while loading.
        for (int i = 0; i < 4; i++) {
            String s = tag.func_74779_i("Text" + (i + 1));
            ITextComponent c;
            try { c = s.isEmpty() ? new TextComponentString("") : ITextComponent.Serializer.func_150699_a(s); }
            catch (RuntimeException e) { c = new TextComponentString(s); }
            field_145915_a[i] = c;
        }
    }
    @Override public SPacketUpdateTileEntity func_189518_D_() { return new SPacketUpdateTileEntity(field_174879_c, 9, func_189517_E_()); }
    @Override public NBTTagCompound func_189517_E_() { return func_189515_b(new NBTTagCompound()); }
    @Override public boolean func_183000_F() { return true; }
    public boolean func_145914_a() { return isEditable; }
}
