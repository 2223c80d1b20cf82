/*
 * Carries a programmable glass configuration from the player's open glass screen to the server and
 * applies it there. The wire form starts with a fixed 17-byte head of position, size, shade and
 * join. Optional fields follow in order: tint, framed, material, stretch, layout and a 3-byte
 * playback extension, each with a default when the buffer ends before it. toBytes always writes
 * every field up to layout, so only the playback part is optional in what it produces. The handler
 * checks the values, container and block, may change the block's SIZE property, then hands all
 * fields to the tile entity's configure.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.container.ContainerProgrammableGlass;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.GlassPlayback;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import io.netty.buffer.ByteBuf;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageProgrammableGlass implements IMessage {
	/**
	 * A playbackMode of -1 means no playback extension was read or will be written; playbackSpeed
	 * then stays 1.
	 */
	private int playbackMode = -1,
			playbackSpeed = 1;

	public MessageProgrammableGlass withPlayback(int mode, int speed) {
		playbackMode = mode;
		playbackSpeed = speed;
		return this;
	}

	private void readPlayback(ByteBuf bytes) {
		if (!bytes.isReadable()) return;
		// The extension must be exactly three bytes starting with the marker 1, so trailing bytes
		// or a different marker throw.
		if (bytes.readableBytes() != 3 || bytes.readUnsignedByte() != 1) {
			throw new IllegalArgumentException("Invalid glass playback extension");
		}
		playbackMode = bytes.readUnsignedByte();
		playbackSpeed = bytes.readUnsignedByte();
		// Mode and speed are both checked with the same GlassPlayback.valid test.
		if (!GlassPlayback.valid(playbackMode)
				|| !GlassPlayback.valid(playbackSpeed)) {
			throw new IllegalArgumentException("Invalid glass playback values");
		}
	}

	private void writePlayback(ByteBuf bytes) {
		if (playbackMode < 0) return;
		bytes.writeByte(1);
		bytes.writeByte(playbackMode);
		bytes.writeByte(playbackSpeed);
	}

	private BlockPos pos;
	/**
	 * These defaults match the ones fromBytes uses when a field is missing: tint 1, material -1,
	 * layout 1 and framed true.
	 */
	private int size, shade, tint = 1, material = -1, layout = 1;
	private boolean join, framed = true, stretch;

	public MessageProgrammableGlass withTextureLayout(int layout) {
		this.layout = layout;
		// stretch is kept in step with layout: layout 1 means not stretched and any other value
		// means stretched, and withStretch maps back to 0 or 1.
		stretch = layout != 1;
		return this;
	}

	public MessageProgrammableGlass withStretch(boolean stretch) {
		layout = stretch ? 0 : 1;
		this.stretch = stretch;
		return this;
	}

	public MessageProgrammableGlass withMaterial(int material) {
		this.material = material;
		return this;
	}

	public MessageProgrammableGlass() {
		super();
	}

	public MessageProgrammableGlass(BlockPos pos, int size, int shade, boolean join) {
		this.pos = pos;
		this.size = size;
		this.shade = shade;
		this.join = join;
	}

	public MessageProgrammableGlass withAppearance(int tint, boolean framed) {
		this.tint = tint;
		this.framed = framed;
		return this;
	}

	@Override
	public void fromBytes(ByteBuf b) {
		pos = BlockPos.func_177969_a(b.readLong());
		size = b.readInt();
		shade = b.readInt();
		join = b.readBoolean();
		tint = b.isReadable() ? b.readUnsignedByte() : 1;
		framed = !b.isReadable() || b.readBoolean();
		// material is only read when a full int remains; with fewer bytes it stays -1, and those
		// bytes are read as stretch and layout instead.
		material = b.readableBytes() >= 4 ? b.readInt() : -1;
		stretch = b.isReadable() && b.readBoolean();
		// Without a layout byte, the layout comes from stretch: 0 when stretched and 1 otherwise.
		layout = b.isReadable() ? b.readUnsignedByte()
				: stretch ? 0 : 1;
		readPlayback(b);
	}

	@Override
	public void toBytes(ByteBuf b) {
		b.writeLong(pos.func_177986_g());
		b.writeInt(size);
		b.writeInt(shade);
		b.writeBoolean(join);
		b.writeByte(tint);
		b.writeBoolean(framed);
		b.writeInt(material);
		b.writeBoolean(stretch);
		// A negative layout is not written as is; it is replaced by 0 or 1 from stretch, so the
		// byte matches what a reader of the unsigned byte expects.
		b.writeByte(layout < 0 ? (stretch ? 0
				: 1) : layout);
		writePlayback(b);
	}

	private void apply(TileEntityProgrammableGlass tile) {
		tile.configure(size, shade, material, layout, join, tint, framed, playbackMode, playbackSpeed);
	}

	public static final class Handler implements IMessageHandler<MessageProgrammableGlass, IMessage> {
		@Override
		public IMessage onMessage(MessageProgrammableGlass msg, MessageContext context) {
			EntityPlayerMP player = context.getServerHandler().field_147369_b;
			player.func_71121_q().func_152344_a(() -> {
				if (!TextureLayoutMode.valid(msg.layout)
						|| !GlassMaterials.valid(msg.material)
						|| !GlassTextures.validTint(msg.tint) || msg.pos == null
						|| msg.size < 0
						|| msg.size > 2
						|| !GlassTextures.valid(msg.shade)
						|| !player.field_70170_p.func_175667_e(msg.pos)
						|| !(player.field_71070_bA instanceof ContainerProgrammableGlass)) return;
				TileEntity te = player.field_70170_p.func_175625_s(msg.pos);
				ContainerProgrammableGlass container = (ContainerProgrammableGlass) player.field_71070_bA;
				if (!(te instanceof TileEntityProgrammableGlass)
						|| container.tile != te
						|| !container.func_75145_c(player)
						|| !ConfigurationAccess.canConfigure(player)) return;
				IBlockState state = player.field_70170_p.func_180495_p(msg.pos);
				if (!(state.func_177230_c() instanceof BlockProgrammableGlass)) return;
				// The SIZE property only changes when DEPTH is 0, and the world write is skipped
				// when the new state is the same object as the current one.
				if (state.func_177229_b(BlockProgrammableGlass.DEPTH) == 0) {
					IBlockState changed = state.func_177226_a(BlockProgrammableGlass.SIZE, msg.size);
					if (changed != state) player.field_70170_p.func_180501_a(msg.pos, changed, 3);
				}
				// The tile entity is fetched again after the state write instead of reusing te, so
				// configure goes to whatever tile is at the position now.
				TileEntity updated = player.field_70170_p.func_175625_s(msg.pos);
				if (updated instanceof TileEntityProgrammableGlass) {
					msg.apply((TileEntityProgrammableGlass) updated);
				}
			});
			return null;
		}
	}
}
