/*
 * Reports a player's click on a segmented door from client to server and replays it there as a
 * main-hand right-click if it matches the server's door state. The client constructor records the
 * door root's identity, sequence and locally shown pose along with the exact hit point. fromBytes
 * accepts only the 64-byte form and marks the message valid when its numbers are finite and in
 * range. The handler then runs interact on the server, which checks state, reach and line of sight
 * before passing the click to the player's interaction manager.
 */
package com.evmevel.network;

import com.evmevel.EvmeVel;
import com.evmevel.segmented.SegmentedDoorInteractions;
import com.evmevel.segmented.SegmentedDoorTile;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageSegmentedDoorUse implements IMessage {
    /**
     * valid stays false until the constructor or an accepted payload sets it, and nothing acts on
     * the message otherwise.
     */
    private BlockPos pos; private Vec3d point; private UUID identity; private long sequence; private double pose; private boolean valid;

    public MessageSegmentedDoorUse() {}
    public MessageSegmentedDoorUse(SegmentedDoorTile tile, Vec3d point) {
        SegmentedDoorTile root = tile.root();
        pos = tile.func_174877_v(); this.point = point; identity = root.identity; sequence = root.sequence;
        // The pose is the one the client currently shows, so the server can recompute the hit
        // against the same door position while the door moves.
        pose = EvmeVel.proxy.segmentedSelectionPose(root); valid = true;
    }

    @Override public void toBytes(ByteBuf buf) { buf.writeLong(pos.func_177986_g()); buf.writeDouble(point.field_72450_a); buf.writeDouble(point.field_72448_b); buf.writeDouble(point.field_72449_c); buf.writeLong(identity.getMostSignificantBits()); buf.writeLong(identity.getLeastSignificantBits()); buf.writeLong(sequence); buf.writeDouble(pose); }
    @Override public void fromBytes(ByteBuf buf) {
        // The payload is 8 bytes of position, 24 of point, 16 of identity, 8 of sequence and 8 of
        // pose. Any other size leaves the fields null and valid false.
        if (buf.readableBytes() != 64) return;
        pos = BlockPos.func_177969_a(buf.readLong()); point = new Vec3d(buf.readDouble(), buf.readDouble(), buf.readDouble());
        identity = new UUID(buf.readLong(), buf.readLong()); sequence = buf.readLong(); pose = buf.readDouble();
        valid = Double.isFinite(point.field_72450_a) && Double.isFinite(point.field_72448_b) && Double.isFinite(point.field_72449_c)
                && Double.isFinite(pose) && pose >= 0 && pose <= 1 && sequence >= 0L;
    }

    /** Checks the reported click against the current door state and reach, then replays it as a right-click. */
    public boolean interact(EntityPlayerMP player) {
        // Spectators, unloaded positions and positions the player may not modify are rejected
        // before any door lookup.
        if (!valid || player.func_175149_v() || !player.field_70170_p.func_175667_e(pos) || !player.field_70170_p.func_175660_a(player, pos)) return false;
        SegmentedDoorTile tile = SegmentedDoorTile.at(player.field_70170_p, pos);
        if (tile == null) return false;
        SegmentedDoorTile root = tile.root();
        // Identity and sequence must match the root exactly. A pose more than 0.01 off is
        // tolerated only mid-motion, meaning sequence is nonzero and no more than duration + 20
        // ticks have passed since started. For example, with started 1000 and duration 40, a
        // mismatched pose passes at time 1060 and fails at 1061.
        if (!identity.equals(root.identity) || sequence != root.sequence
                || Math.abs(pose - root.pose(0)) > 1e-2
                        && (sequence == 0 || player.field_70170_p.func_82737_E() - root.started > root.duration + 20)) return false;
        Vec3d eye = player.func_174824_e(1); double reach = player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e();
        // Distances are compared squared; with reach 5 the limit is 5.25, or 27.5625 squared.
        if (!Double.isFinite(reach) || reach <= 0 || eye.func_72436_e(point) > (reach + .25) * (reach + .25)) return false;
        // The ray goes from the eyes through the reported point out to that same extended reach.
        Vec3d end = eye.func_178787_e(point.func_178788_d(eye).func_72432_b().func_186678_a(reach + .25));
        RayTraceResult selected = SegmentedDoorInteractions.hit(tile, eye, end, pose);
        // The server-side hit, computed with the client's pose, must land within 0.05 of the
        // reported point.
        if (selected == null || selected.field_72307_f.func_72436_e(point) > .05 * .05) return false;
        RayTraceResult solid = player.field_70170_p.func_147447_a(eye, end, false, true, false);
        // A closer terrain hit only passes when it belongs to this door
        if (solid != null && eye.func_72436_e(solid.field_72307_f) + 1e-6 < eye.func_72436_e(selected.field_72307_f)) {
            SegmentedDoorTile other = SegmentedDoorTile.at(player.field_70170_p, solid.func_178782_a());
            if (other == null) return false;
            // The closer block counts only if its root is one of tile.columns(), and an
            // IllegalArgumentException from columns rejects the click. The 1e-6 margin above keeps
            // equal distances from counting as closer.
            boolean linked = false; try { for (SegmentedDoorTile column : tile.columns()) if (column == other.root()) { linked = true; break; } } catch (IllegalArgumentException ex) { return false; }
            if (!linked) return false;
        }
        if (!player.func_175151_a(pos, selected.field_178784_b, player.func_184614_ca())) return false;
        // The door target and open container are captured so that a state change counts as handled
        // even if the result is not SUCCESS.
        boolean before = root.targetOpen; Container container = player.field_71070_bA;
        // Hit offsets are the point relative to the block's minimum corner.
        EnumActionResult result = player.field_71134_c.func_187251_a(player, player.field_70170_p, player.func_184614_ca(),
                EnumHand.MAIN_HAND, pos, selected.field_178784_b, (float) (point.field_72450_a - pos.func_177958_n()),
                (float) (point.field_72448_b - pos.func_177956_o()), (float) (point.field_72449_c - pos.func_177952_p()));
        // Sends inventory changes caused by the click back to the client.
        player.field_71069_bz.func_75142_b();
        return result == EnumActionResult.SUCCESS || before != root.targetOpen || container != player.field_71070_bA;
    }

    public static final class Handler implements IMessageHandler<MessageSegmentedDoorUse, IMessage> {
        @Override public IMessage onMessage(MessageSegmentedDoorUse message, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            // Invalid messages are dropped before scheduling, and the boolean from interact is not
            // used.
            player.func_71121_q().func_152344_a(() -> { if (message.valid) message.interact(player); });
            return null;
        }
    }
}
