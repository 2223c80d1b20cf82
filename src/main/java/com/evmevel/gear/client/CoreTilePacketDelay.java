/*
 * Holds back selected tile-entity update packets on the client network pipeline, then lets them
 * through a fixed number of frames later. The handler puts itself before "packet_handler" when it
 * is built, so it sees each inbound packet before the game's handler does. After arm, channelRead
 * keeps the tile updates that match and passes every other packet on. The first packet it keeps
 * sets a deadline, and tick releases the held packets once ArmCoreTransitionObserver.frames()
 * reaches that deadline. All state is used under one lock, so the netty thread and callers of
 * tick, arm and release stay in step.
 */
package com.evmevel.gear.client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class CoreTilePacketDelay extends ChannelInboundHandlerAdapter {
    private final BlockPos core; private final BlockPos root; private final List<Held> held = new ArrayList<>();
    private boolean parent; private boolean armed; private int until = -1; private int delayed;
    public CoreTilePacketDelay(BlockPos core, BlockPos root) {
        this.core = core.func_185334_h(); this.root = root.func_185334_h();
        // Netty rejects a second handler with the name "vandor_core_delay" in the same pipeline,
        // so a second instance fails here while the first one is still attached.
        Minecraft.func_71410_x().func_147114_u().func_147298_b().channel().pipeline()
            .addBefore("packet_handler", "vandor_core_delay", this);
    }
    /**
     * Resetting until makes the next matched packet start a new deadline; packets already held
     * stay held.
     */
    public synchronized void arm(boolean parent) { this.parent = parent; armed = true; until = -1; }
    // While armed, matching tile updates are held back until the frame deadline passes.
    @Override public synchronized void channelRead(ChannelHandlerContext context, Object packet) throws Exception {
        if (armed && packet instanceof SPacketUpdateTileEntity) {
            SPacketUpdateTileEntity tile = (SPacketUpdateTileEntity)packet;
            // In parent mode only the root position counts, and the ArmPayload tag must have
            // Materialized set; otherwise only the core position counts, and its id must be
            // "evmevel:constructor".
            boolean target = parent ? root.equals(tile.func_179823_a())
                && tile.func_148857_g().func_74775_l("ArmPayload").func_74767_n("Materialized")
                : core.equals(tile.func_179823_a()) && "evmevel:constructor".equals(tile.func_148857_g().func_74779_i("id"));
            if (target) {
                // At most 16 packets are held; a 17th match makes channelRead throw instead of
                // growing the list.
                if (held.size() >= 16) throw new IllegalStateException("Bounded native Core packet delay");
                // Only the first match sets the deadline: if frames() returns 100 then, until
                // becomes 112, and later matches keep 112.
                if (until < 0) until = ArmCoreTransitionObserver.frames() + 12;
                System.out.println("[evmevel][core-handoff] held " + (parent ? "parent materialized header" : "native Core NBT") + " untilFrame=" + until);
                held.add(new Held(context, packet));
                delayed++;
                // Returning without fireChannelRead keeps the packet away from later handlers
                // until release.
                return;
            }
        }
        context.fireChannelRead(packet);
    }
    public synchronized void tick() { if (until >= 0 && ArmCoreTransitionObserver.frames() >= until) release(); }
    public synchronized boolean pending() { return !held.isEmpty(); }
    /**
     * The count covers every packet held since construction; release does not reset it.
     */
    public synchronized int delayed() { return delayed; }
    public synchronized void release() {
        armed = false;
        // Each replay is queued on the executor of the context that held it, in the order the
        // packets came in, and runs only after this lock is released.
        for (Held item : held) item.context.executor().execute(() -> item.context.fireChannelRead(item.packet));
        held.clear();
        until = -1;
    }
    private static final class Held { final ChannelHandlerContext context; final Object packet; Held(ChannelHandlerContext context, Object packet) { this.context = context; this.packet = packet; } }
}
