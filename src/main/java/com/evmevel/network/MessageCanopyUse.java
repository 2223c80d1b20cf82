/*
 * Carries a client's use of a canopy block to the server as a block position, hand and hit point,
 * and replays the use there only if the server's own checks agree. The message writes a long
 * position, one hand byte and three doubles. Decoding never throws: it clears valid on a bad hand
 * index, a non-finite point or a failed read. The handler defers interact and drops invalid
 * messages. The three-argument interact builds its own hit point from a ray along the player's
 * look, then uses the same checks as the four-argument form.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.CanopyInteractions;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityCanopy;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageCanopyUse implements IMessage {

    private BlockPos pos;
    private EnumHand hand;
    private Vec3d point;
    /**
     * False after the no-argument constructor until fromBytes accepts the data; the handler skips
     * any message where it stays false.
     */
    private boolean valid;

    public MessageCanopyUse() { }

    public MessageCanopyUse(BlockPos pos, EnumHand hand, Vec3d point) {
        this.pos = pos;
        this.hand = hand;
        this.point = point;
        valid = true;
    }

    @Override
    public void toBytes(ByteBuf b) {
        // The layout is 8 + 1 + 24 = 33 bytes and must match the read order in fromBytes.
        b.writeLong(pos.func_177986_g());
        b.writeByte(hand.ordinal());
        b.writeDouble(point.field_72450_a);
        b.writeDouble(point.field_72448_b);
        b.writeDouble(point.field_72449_c);
    }

    @Override
    public void fromBytes(ByteBuf b) {
        // A short buffer throws from one of the reads, and the catch turns that into an invalid
        // message instead of an exception.
        try {
            pos = BlockPos.func_177969_a(b.readLong());
            // Read unsigned so that a byte of 255 stays 255 and fails the range check instead of
            // becoming a negative index; with two hands, 2 is already rejected.
            int value = b.readUnsignedByte();
            valid = value < EnumHand.values().length;
            if (valid) hand = EnumHand.values()[value];
            point = new Vec3d(b.readDouble(), b.readDouble(), b.readDouble());
            // The &= keeps an earlier hand failure, and NaN or infinite coordinates also fail
            // here.
            valid &= finite(point);
        } catch (RuntimeException failure) {
            valid = false;
        }
    }

    private static boolean finite(Vec3d point) {
        return point != null && Double.isFinite(point.field_72450_a)
                && Double.isFinite(point.field_72448_b) && Double.isFinite(point.field_72449_c);
    }

    /**
     * Traces from the eye along the look vector for the player's reach and passes the hit position
     * to the four-argument form; a trace with no canopy hit returns false.
     */
    public static boolean interact(EntityPlayerMP player, BlockPos pos, EnumHand hand) {
        Vec3d eye = player.func_174824_e(1f);
        double reach = player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e();
        RayTraceResult hit = CanopyInteractions.trace(player.field_70170_p, eye,
                eye.func_178787_e(player.func_70040_Z().func_186678_a(reach)));
        return hit != null && interact(player, pos, hand, hit.field_72307_f);
    }

    /**
     * Returns true only when the use changed something: a SUCCESS result, a flipped targetOpen on
     * the owner tile, or a different open container.
     */
    public static boolean interact(EntityPlayerMP player, BlockPos pos, EnumHand hand, Vec3d point) {
        if (!finite(point) || player.func_175149_v()
                || !player.field_70170_p.func_175667_e(pos)
                || !player.field_70170_p.func_175660_a(player, pos)) return false;
        TileEntityCanopy tile = TileEntityCanopy.at(player.field_70170_p, pos);
        if (tile == null) return false;
        // Works on the owning tile: the sent position must be the owner's own position and the
        // owner must pass draws, so a position belonging to another part of the canopy is refused.
        tile = tile.owner();
        if (!tile.draws() || !tile.func_174877_v().equals(pos)) return false;
        double reach = player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e();
        Vec3d eye = player.func_174824_e(1f);
        // Rejects a point farther than reach plus a quarter block by comparing against the squared
        // bound; for example, a reach of 5 gives 5.25 × 5.25 = 27.5625.
        if (!Double.isFinite(reach) || reach <= 0
                || eye.func_72436_e(point) > (reach + .25D) * (reach + .25D)) return false;
        // Re-traces toward the claimed point for reach + 0.25, so the server takes the hit canopy
        // piece from its own ray rather than from the sent point.
        Vec3d end = eye.func_178787_e(point.func_178788_d(eye).func_72432_b().func_186678_a(reach + .25D));
        RayTraceResult hit = CanopyInteractions.trace(player.field_70170_p, eye, end);
        TileEntityCanopy selected = hit == null ? null
                : TileEntityCanopy.at(player.field_70170_p, hit.func_178782_a());
        // The traced piece must share the same owner as the tile at pos.
        if (selected == null || selected.owner() != tile) return false;
        RayTraceResult terrain = player.field_70170_p.func_147447_a(eye, end, false, true, false);
        // Terrain that is strictly nearer than the canopy hit, with a 1e-6 tolerance on squared
        // distance, blocks the use, so a canopy behind a wall cannot be clicked.
        if (terrain != null && eye.func_72436_e(terrain.field_72307_f) + 1.0E-6D < eye.func_72436_e(hit.field_72307_f)) {
            return false;
        }
        ItemStack stack = player.func_184586_b(hand);
        // Only an empty hand, a block item or the two tools get past this check, and the next two
        // checks then refuse block items too, which leaves an empty hand, CONFIGURIZER and
        // DUPLIFIER.
        if (!stack.func_190926_b()
                && !(stack.func_77973_b() instanceof ItemBlock)
                && stack.func_77973_b() != ModItems.CONFIGURIZER
                && stack.func_77973_b() != ModItems.DUPLIFIER) return false;
        if (stack.func_77973_b() instanceof BlockCanopy.CanopyItem) return false;
        if (stack.func_77973_b() instanceof ItemBlock) return false;
        // Hit coordinates are made relative to the block corner; for example, a hit at (10.5,
        // 64.2, -3.75) on pos (10, 64, -4) gives (0.5, 0.2, 0.25).
        Vec3d local = hit.field_72307_f.func_178788_d(new Vec3d(pos));
        // These snapshots are taken before the use, so that the return value can report a change
        // even when the result is not SUCCESS.
        boolean before = tile.targetOpen;
        Container previous = player.field_71070_bA;
        EnumActionResult result = player.field_71134_c.func_187251_a(player, player.field_70170_p,
                stack, hand, pos, hit.field_178784_b, (float) local.field_72450_a, (float) local.field_72448_b,
                (float) local.field_72449_c);
        player.field_71069_bz.func_75142_b();
        return result == EnumActionResult.SUCCESS || tile.targetOpen != before
                || player.field_71070_bA != previous;
    }

    public static final class Handler implements IMessageHandler<MessageCanopyUse, IMessage> {
        @Override
        public IMessage onMessage(MessageCanopyUse message, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            // The lambda defers the interaction through the player's server object; returning null
            // means no reply is sent.
            player.func_71121_q().func_152344_a(() -> {
                if (message.valid) interact(player, message.pos, message.hand, message.point);
            });
            return null;
        }
    }
}
