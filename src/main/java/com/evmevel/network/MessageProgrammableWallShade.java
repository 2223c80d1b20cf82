/*
 * Carries a client's glass settings for a programmable wall to the server and applies them to the
 * tile behind the open selector screen. A fixed part holds position, shade, join flag and porthole
 * shape. An appearance section (tint, frame, material, stretch, texture join, layout) and a
 * playback section (mode, speed) are appended only when set through the builders. fromBytes tells
 * the optional sections apart by how many bytes are left, so its reads must stay in step with
 * toBytes. The handler checks the values, the player's open screen and their rights before
 * changing the tile.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.GlassPlayback;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageProgrammableWallShade implements IMessage {
    /**
     * A playbackMode of -1 means no playback section: writePlayback writes nothing and the handler
     * leaves the tile's playback as it is.
     */
    private int playbackMode = -1, playbackSpeed = 1; private BlockPos pos;
    public MessageProgrammableWallShade withPlayback(int m, int s) { playbackMode = m; playbackSpeed = s; return this; }
    /**
     * Accepts either nothing or exactly three bytes: a marker of 1, then mode and speed. Any other
     * remainder, or values GlassPlayback.valid rejects, throws, so the packet is not applied.
     */
    private void readPlayback(ByteBuf b) {
        if (!b.isReadable()) return;
        if (b.readableBytes() == 3 && b.readUnsignedByte() == 1) {
            playbackMode = b.readUnsignedByte(); playbackSpeed = b.readUnsignedByte();
            if (!GlassPlayback.valid(playbackMode) || !GlassPlayback.valid(playbackSpeed)) throw new IllegalArgumentException("Invalid glass playback values");
        } else throw new IllegalArgumentException("Invalid glass playback extension");
    }
    private void writePlayback(ByteBuf b) { if (playbackMode >= 0) { b.writeByte(1); b.writeByte(playbackMode); b.writeByte(playbackSpeed); } }
    private int tint = 1, material = -1; private boolean stretch, textureJoin = true;
    private int layout = 1; private boolean framed, appearance;
    /**
     * Any mode other than 1 also sets stretch, keeping the flag consistent with the layout; for
     * example withLayout(2, true) gives layout 2, stretch true and textureJoin true.
     */
    public MessageProgrammableWallShade withLayout(int mode, boolean join) { layout = mode; stretch = mode != 1; textureJoin = join; return this; }
    /**
     * Maps the boolean onto layout 0 for stretched and 1 otherwise, the same pairing fromBytes
     * falls back to when no layout byte arrives.
     */
    public MessageProgrammableWallShade withLayout(boolean stretchValue, boolean joinValue) { layout = stretchValue ? 0 : 1; stretch = stretchValue; textureJoin = joinValue; return this; }
    public MessageProgrammableWallShade withMaterial(int value) { material = value; return this; }
    private int shade; private boolean join; private int shape;
    public MessageProgrammableWallShade() {}
    public MessageProgrammableWallShade(BlockPos pos, int shade, boolean join, int shape) {
        this.pos = pos; this.shade = shade; this.join = join; this.shape = shape;
    }
    /**
     * Marks the appearance section for sending. Material and layout from the other builders travel
     * only inside this section, so toBytes drops them unless this is also called.
     */
    public MessageProgrammableWallShade withAppearance(int tint, boolean framed) {
        this.tint = tint; this.framed = framed; appearance = true; return this;
    }

    @Override public void fromBytes(ByteBuf buf) {
        // The fixed header is 17 bytes: 8 for the packed position, 4 for shade, 1 for join and 4
        // for shape.
        pos = BlockPos.func_177969_a(buf.readLong());
        shade = buf.readInt(); join = buf.readBoolean(); shape = buf.readInt();
        // Trailing sections are optional and are read only when enough bytes remain. The field
        // order must match toBytes.
        // Exactly 3 trailing bytes are the playback section on its own.
        boolean playbackOnly = buf.readableBytes() == 3;
        // With both sections present, 12 bytes remain here. That is not 3, so the 9-byte
        // appearance section is read and the last 3 go to readPlayback. With playback alone, the
        // defaults below apply: material -1, stretch false, textureJoin true, layout 1.
        appearance = !playbackOnly && buf.readableBytes() >= 2;
        if (appearance) {
            tint = buf.readUnsignedByte();
            framed = buf.readBoolean();
        }
        // Each later field has its own guard, so a shorter remainder gets defaults for the missing
        // fields instead of failing.
        material = !playbackOnly && buf.readableBytes() >= 4 ? buf.readInt() : -1;
        stretch = !playbackOnly && buf.isReadable() && buf.readBoolean(); textureJoin = playbackOnly || !buf.isReadable() || buf.readBoolean();
        // Without a layout byte the layout follows stretch: 0 when stretched, 1 otherwise.
        layout = !playbackOnly && buf.isReadable() ? buf.readUnsignedByte() : stretch ? 0 : 1;
        // Whatever remains after the appearance fields must be empty or a valid playback section;
        // anything else throws.
        readPlayback(buf);
    }

    @Override public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g()); buf.writeInt(shade); buf.writeBoolean(join); buf.writeInt(shape);
        if (appearance) { buf.writeByte(tint); buf.writeBoolean(framed); }
        // A negative layout is replaced by 0 or 1 from stretch because the byte is read back
        // unsigned, so -1 would arrive as 255.
        if (appearance) { buf.writeInt(material); buf.writeBoolean(stretch); buf.writeBoolean(textureJoin); buf.writeByte(layout < 0 ? stretch ? 0 : 1 : layout); }
        writePlayback(buf);
    }

    public static final class Handler implements IMessageHandler<MessageProgrammableWallShade, IMessage> {
        @Override public IMessage onMessage(MessageProgrammableWallShade msg, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            // The checks and tile updates run as a task scheduled on the player's world, not
            // directly in the network callback.
            player.func_71121_q().func_152344_a(() -> {
                // Layout, material and tint are checked even when no appearance section arrived.
                // The defaults (layout 1, material -1, tint 1) must therefore pass these
                // validators for a shade-only update to apply. Shape must lie in 0 to 3 and the
                // position must be loaded.
                if (!TextureLayoutMode.valid(msg.layout) || !GlassMaterials.valid(msg.material) || !GlassTextures.validTint(msg.tint) || msg.pos == null || !GlassTextures.valid(msg.shade)
                        || msg.shape < 0 || msg.shape > 3 || !player.field_70170_p.func_175667_e(msg.pos)
                        || !(player.field_71070_bA instanceof ContainerAnimatedScreenSelector)) return;
                ContainerAnimatedScreenSelector c = (ContainerAnimatedScreenSelector) player.field_71070_bA;
                TileEntity e = player.field_70170_p.func_175625_s(msg.pos);
                // The tile must be the one the open container is bound to, the container must
                // still accept the player, and the player must be allowed to configure. By
                // operator precedence, the block must be a BlockProgrammableWall that reports a
                // porthole shape or is a BlockProgrammableDiagonalGlass. The cast runs only after
                // the instanceof test passes.
                if (!(e instanceof TileEntityAnimatedScreenSelector) || e != c.getTileEntity() || !c.func_75145_c(player)
                        || !ConfigurationAccess.canConfigure(player) || !(player.field_70170_p.func_180495_p(msg.pos).func_177230_c() instanceof BlockProgrammableWall)
                        || !((BlockProgrammableWall) player.field_70170_p.func_180495_p(msg.pos).func_177230_c()).isPortholeShape()
                        && !(player.field_70170_p.func_180495_p(msg.pos).func_177230_c() instanceof BlockProgrammableDiagonalGlass)) return;
                ((TileEntityAnimatedScreenSelector) e).setGlassShade(msg.shade);
                // Playback changes only when the message carried that section.
                if (msg.playbackMode >= 0) ((TileEntityAnimatedScreenSelector) e).glassPlayback.set(msg.playbackMode, msg.playbackSpeed);
                // Without an appearance section the tile keeps its current material, tint, frame
                // and layouts.
                if (msg.appearance) {
                    TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) e;
                    tile.setGlassMaterial(msg.material); tile.setGlassAppearance(msg.tint, msg.framed); tile.setGlassLayout(msg.stretch, msg.textureJoin);
                    tile.setGlassTextureLayout(msg.layout);
                }
                ((TileEntityAnimatedScreenSelector) e).setJoinPortholes(msg.join);
                ((TileEntityAnimatedScreenSelector) e).setPortholeShape(msg.shape);
            });
            return null;
        }
    }
}
