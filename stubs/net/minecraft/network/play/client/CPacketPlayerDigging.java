// Stand-in for Minecraft 1.12.2 (no registry serves it): what the client's controller sends.
package net.minecraft.network.play.client;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

// A left click starting to hit a block, which the server's player then clicks.
public class CPacketPlayerDigging implements Packet<INetHandlerPlayServer> {
    /**
     * Only START_DESTROY_BLOCK exists here; the game's enum also has abort, stop, drop,
     * release-use and swap actions, which this stub cannot represent.
     */
    public enum Action { START_DESTROY_BLOCK }
    private BlockPos position;
    private EnumFacing facing;
    private Action action;
    public CPacketPlayerDigging() { }
    public CPacketPlayerDigging(Action action, BlockPos pos, EnumFacing facing) { this.action = action; this.position = pos; this.facing = facing; }
    public void func_148837_a(PacketBuffer buf) throws IOException { action = buf.func_179257_a(Action.class); position = buf.func_179259_c(); facing = EnumFacing.func_82600_a(buf.readUnsignedByte()); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.func_179249_a(action); buf.func_179255_a(position); buf.writeByte(facing.func_176745_a()); }
    public void func_148833_a(INetHandlerPlayServer handler) { handler.processPlayerDigging(this); }
    public BlockPos position() { return position; }
    public EnumFacing facing() { return facing; }
    public Action action() { return action; }
}
