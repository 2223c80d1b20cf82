// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.server;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class SPacketUpdateTileEntity implements Packet<INetHandlerPlayClient> {
    private net.minecraft.util.math.BlockPos blockPos;
    private int tileEntityType;
    private net.minecraft.nbt.NBTTagCompound nbt;
    public SPacketUpdateTileEntity() { }
    public SPacketUpdateTileEntity(net.minecraft.util.math.BlockPos pos, int type, net.minecraft.nbt.NBTTagCompound tag) { this.blockPos = pos; this.tileEntityType = type; this.nbt = tag; }
    public void func_148837_a(PacketBuffer buf) throws IOException { blockPos = buf.func_179259_c(); tileEntityType = buf.readUnsignedByte(); nbt = buf.func_150793_b(); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.func_179255_a(blockPos); buf.writeByte((byte) tileEntityType); buf.func_150786_a(nbt); }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleUpdateTileEntity(this); }
    public net.minecraft.util.math.BlockPos func_179823_a() { return blockPos; }
    public int func_148853_f() { return tileEntityType; }
    public net.minecraft.nbt.NBTTagCompound func_148857_g() { return nbt; }
}
