/*
 * Lets a client set the diagonal geometry of a sloped corner glass or corner wall block that it is
 * configuring, given as a size from 0 to 2 and two flags. On the wire it is a long position, a
 * size byte, and a flag byte with bit 0 for inverted and bit 1 for far. Decoding throws on a size
 * above 2, on unknown flag bits or on trailing bytes. The handler defers to apply, which branches
 * on the open container: a screen-selector container goes to applyWall, a programmable glass
 * container takes the glass path, and anything else is ignored. Both paths keep the block's turn,
 * derive new metadata from CornerGlassGeometry and store the size in the tile.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.BlockProgrammableCornerWall;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.container.ContainerProgrammableGlass;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.render.CornerGlassGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import io.netty.buffer.ByteBuf;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageCornerGlassGeometry implements IMessage {
    private BlockPos pos;
    private int size;
    private boolean inverted;
    private boolean far;

    public MessageCornerGlassGeometry() {
    }

    public MessageCornerGlassGeometry(BlockPos pos, int size, boolean inverted, boolean far) {
        this.pos = pos;
        this.size = size;
        this.inverted = inverted;
        this.far = far;
    }

    @Override public void fromBytes(ByteBuf bytes) {
        pos = BlockPos.func_177969_a(bytes.readLong());
        // Read unsigned so size is 0..255 before the range check, where only 0, 1 and 2 pass.
        size = bytes.readUnsignedByte();
        int flags = bytes.readUnsignedByte();
        // Exactly 10 bytes are accepted, and any leftover byte marks the message as malformed.
        if (size > 2
                || (flags & ~3) != 0
                || bytes.isReadable()) throw new IllegalArgumentException("Invalid corner glass geometry");
        inverted = (flags & 1) != 0;
        far = (flags & 2) != 0;
    }

    @Override public void toBytes(ByteBuf bytes) {
        bytes.writeLong(pos.func_177986_g());
        bytes.writeByte(size);
        // For example, inverted and far together give 1 | 2 = 3, and neither gives 0.
        bytes.writeByte((inverted ? 1 : 0) | (far ? 2 : 0));
    }

    public static final class Handler implements IMessageHandler<MessageCornerGlassGeometry, IMessage> {
        @Override public IMessage onMessage(MessageCornerGlassGeometry msg, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> apply(player, msg));
            return null;
        }
    }

    public static void apply(EntityPlayerMP player, MessageCornerGlassGeometry msg) {
        // A missing position, or one that fails the world check, stops here before any tile
        // lookup.
        if (msg.pos == null || !player.field_70170_p.func_175667_e(msg.pos)) return;
        if (player.field_71070_bA instanceof ContainerAnimatedScreenSelector) {
            applyWall(player, msg);
            return;
        }
        if (!(player.field_71070_bA instanceof ContainerProgrammableGlass)) return;
        TileEntity te = player.field_70170_p.func_175625_s(msg.pos);
        ContainerProgrammableGlass container = (ContainerProgrammableGlass) player.field_71070_bA;
        // The tile at pos must be the exact one the open container edits, the container must still
        // accept the player, and the player must pass ConfigurationAccess.
        if (te instanceof TileEntityProgrammableGlass && container.tile == te && container.func_75145_c(player)
                && ConfigurationAccess.canConfigure(player)) {
            IBlockState state = player.field_70170_p.func_180495_p(msg.pos);
            if (!(state.func_177230_c() instanceof BlockProgrammableCornerGlass)
                    || !((BlockProgrammableCornerGlass) state.func_177230_c()).sloped()) return;
            BlockProgrammableCornerGlass block = (BlockProgrammableCornerGlass) state.func_177230_c();
            // The low two metadata bits hold the turn, which is kept, while size, inverted and far
            // choose the rest; for example, turn 2 stays 2 while the diagonal changes.
            int turn = block.func_176201_c(state) & 3;
            IBlockState next = block.func_176203_a(CornerGlassGeometry.diagonal(turn, msg.size,
                    msg.inverted, msg.far).metadata());
            ((TileEntityProgrammableGlass) te).setCornerMode(msg.size);
            // The state is rewritten only when it differs, but the call below runs either way,
            // after the tile's corner mode has already been set.
            if (next != state) player.field_70170_p.func_180501_a(msg.pos, next, 3);
            player.field_70170_p.func_184138_a(msg.pos, next, next, 3);
        }
    }

    /**
     * Applies the same checks and the same metadata rule as the glass path, but to corner wall
     * blocks; the tile takes the size with a second argument of 0.
     */
    private static void applyWall(EntityPlayerMP player, MessageCornerGlassGeometry msg) {
        TileEntity te = player.field_70170_p.func_175625_s(msg.pos);
        // apply calls this only when the open container is a ContainerAnimatedScreenSelector, so
        // this cast holds.
        ContainerAnimatedScreenSelector container = (ContainerAnimatedScreenSelector) player.field_71070_bA;
        if (!(te instanceof TileEntityAnimatedScreenSelector) || container.getTileEntity() != te
                || !container.func_75145_c(player) || !ConfigurationAccess.canConfigure(player)) return;
        IBlockState state = player.field_70170_p.func_180495_p(msg.pos);
        if (!(state.func_177230_c() instanceof BlockProgrammableCornerWall)
                || !((BlockProgrammableCornerWall) state.func_177230_c()).sloped()) return;
        BlockProgrammableCornerWall block = (BlockProgrammableCornerWall) state.func_177230_c();
        int turn = block.func_176201_c(state) & 3;
        IBlockState next = block.func_176203_a(CornerGlassGeometry.diagonal(turn, msg.size,
                msg.inverted, msg.far).metadata());
        ((TileEntityAnimatedScreenSelector) te).setDiagonalGeometry(msg.size, 0);
        if (next != state) player.field_70170_p.func_180501_a(msg.pos, next, 3);
        player.field_70170_p.func_184138_a(msg.pos, next, next, 3);
    }
}
