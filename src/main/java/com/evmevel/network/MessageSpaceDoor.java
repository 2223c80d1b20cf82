/*
 * Serializes a Space Door's full configuration on the client and, on the server, checks it and
 * writes it to the door, its double-door partner and any joined large doors. The constructors and
 * with* builders fill the fields. toBytes and fromBytes must keep the same field order, ending
 * with the channel field and an optional iris-blade byte. Panel-mode, corner and join bits share
 * one packed byte. The Handler runs on the server thread, drops the message at the first failed
 * check, and writes no door until every check has passed.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.container.ContainerSpaceDoor;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Carries a Space Door configuration from its editing screen to the server.
 */
public class MessageSpaceDoor implements IMessage {

	private BlockPos pos;
	private int design;
	private int detail;
	private int channel;
	/**
	 * Explicit channel set; when null, the single channel field stands in for it through
	 * getRedstoneChannels.
	 */
	private ChannelList channels;
	/**
	 * Set by fromBytes when the decoded data fail its structural checks and cleared by
	 * withChannels; while true getRedstoneChannels returns null, which makes the Handler drop the
	 * message.
	 */
	private boolean invalidChannels;
	/**
	 * Replaces the channel set and makes the single channel equal to its first entry, so the
	 * channel int written ahead of the set agrees with it; a null list throws.
	 */
	public MessageSpaceDoor withChannels(ChannelList channels) {
		if (channels == null) {
			throw new IllegalArgumentException("Invalid channel list");
		}
		this.channels = channels;
		this.channel = channels.first();
		this.invalidChannels = false;
		return this;
	}
	/** The channel set, or null when the decoded message was malformed. */
	public ChannelList getRedstoneChannels() {
		if (invalidChannels) return null;
		// With no explicit set this falls back to a one-channel list; a negative channel such as
		// -3 becomes channel 0.
		return channels != null ? channels : ChannelList.of(Math.max(0, channel));
	}

	/**
	 * Raw values as received; the Handler checks their ranges before apply uses them.
	 */
	private int slideDirectionRaw, depthRaw, triggerRaw;
	private boolean framed, sliding, doubleDoor, panel, tileTexture;

	/**
	 * -1 means unset: toBytes then writes 1 or 0 from the panel flag instead.
	 */
	private int panelMode = -1;
	/**
	 * securityAllowed defaults to 0x7f, the seven low bits; the Handler rejects values above 127.
	 */
	private int securityMode, securityAllowed = 0x7f;
	/**
	 * Layout of the packed flag byte: bits 2 and 3 hold the corner choice and bits 6 and 7 the
	 * join choice, while fromBytes takes the panel mode from bits 0, 1, 4 and 5 (mask 0x33).
	 */
	private static final int CORNERS_PRESENT = 1 << 2;
	private static final int CORNERS_DIAGONAL = 1 << 3;
	private static final int JOIN_PRESENT = 1 << 6;
	private static final int JOIN_VALUE = 1 << 7;
	private static final int CORNERS_MASK = CORNERS_PRESENT | CORNERS_DIAGONAL;
	/**
	 * Zero in either field means no change was asked for; the PRESENT bit marks an explicit write.
	 */
	private int frameCorners, joinFlags;

	/**
	 * The panel wake mode and the security lock mask travel with a door change so the
	 * whole configuration lands in one consistent snapshot.
	 */
	public MessageSpaceDoor withSecurity(int panelMode, int securityMode, int securityAllowed) {
		this.panelMode = panelMode;
		this.securityMode = securityMode;
		this.securityAllowed = securityAllowed;
		return this;
	}
	public MessageSpaceDoor withFrameCorners(boolean diagonal) {
		// Always sets CORNERS_PRESENT, so diagonal gives 0x0C and square gives 0x04.
		this.frameCorners = CORNERS_PRESENT | (diagonal ? CORNERS_DIAGONAL : 0);
		return this;
	}
	/** An explicit grouping write for large programmable doors; plain doors leave it unchanged. */
	public MessageSpaceDoor withJoin(boolean join) {
		// join true gives 0xC0 and false gives 0x40; the Handler drops a message whose join bits
		// are 0x80 alone.
		this.joinFlags = JOIN_PRESENT | (join ? JOIN_VALUE : 0);
		return this;
	}

	/**
	 * -1 means no blade count: toBytes then omits the trailing byte, and fromBytes reads -1 back
	 * when no byte remains.
	 */
	private int irisBlades = -1;
	/** Keeps iris sizing in the same door update as its shape and texture. */
	public MessageSpaceDoor withIrisBlades(int irisBlades) {
		this.irisBlades = irisBlades;
		return this;
	}

	private int textureLayout = 0;
	/**
	 * -1 means no face texture; the Handler accepts -1 or a choice ScreenHousingTextures accepts.
	 */
	private int faceTexture = -1;

	/** Sets the texture layout; layout 1 also sets the tiled-texture flag. */
	public MessageSpaceDoor withTextureLayout(int textureLayout) {
		this.textureLayout = textureLayout;
		this.tileTexture = textureLayout == 1;
		return this;
	}

	public MessageSpaceDoor() {
	}
	
	/**
	 * The channel given here becomes the fallback channel set when withChannels is not called;
	 * apply later passes depth 0 to configure as true.
	 */
	public MessageSpaceDoor(BlockPos pos, int design, int detail, boolean framed, int channel, int slideDirection, int depth, boolean sliding, boolean doubleDoor, int trigger, boolean panel) {
		this.pos = pos;
		this.design = design;
		this.detail = detail;
		this.framed = framed;
		this.channel = channel;
		this.slideDirectionRaw = slideDirection;
		this.depthRaw = depth;
		this.sliding = sliding;
		this.doubleDoor = doubleDoor;
		this.triggerRaw = trigger;
		this.panel = panel;
	}

	public MessageSpaceDoor(BlockPos pos, int design, int detail, boolean framed, int channel, int slideDirection, int depth, boolean sliding, boolean doubleDoor, int trigger, boolean panel, int faceTexture) {
		this(pos, design, detail, framed, channel, slideDirection, depth, sliding, doubleDoor, trigger, panel);
		this.faceTexture = faceTexture;
	}

	public MessageSpaceDoor(BlockPos pos, int design, int detail, boolean framed, int channel, int slideDirection, int depth, boolean sliding, boolean doubleDoor, int trigger, boolean panel, int faceTexture, boolean tileTexture) {
		this(pos, design, detail, framed, channel, slideDirection, depth, sliding, doubleDoor, trigger, panel, faceTexture);
		// Keeps the layout and the tiled flag in step: true gives layout 1, false layout 0.
		this.tileTexture = tileTexture;
		this.textureLayout = tileTexture ? 1 : 0;
	}

	@Override
	public void fromBytes(ByteBuf buf)
	{
		// Fields are read in exactly the order toBytes writes them, so a change to one method
		// needs the same change to the other.
		pos = BlockPos.func_177969_a(buf.readLong());
		design = buf.readInt();
		detail = buf.readInt();
		framed = buf.readBoolean();
		channel = buf.readInt();
		slideDirectionRaw = buf.readInt();
		depthRaw = buf.readInt();
		sliding = buf.readBoolean();
		doubleDoor = buf.readBoolean();
		triggerRaw = buf.readInt();
		panel = buf.readBoolean();
		faceTexture = buf.readInt();
		tileTexture = buf.readBoolean();
		// One byte packs panel mode, corner and join bits, and each mask keeps only its own bits;
		// for example 0xC5 gives panel mode 1, corners 0x04 and join 0xC0.
		int packedFlags = buf.readUnsignedByte();
		panelMode = packedFlags & 0x33;
		joinFlags = packedFlags & (JOIN_PRESENT | JOIN_VALUE);
		frameCorners = packedFlags & CORNERS_MASK;
		securityMode = buf.readUnsignedByte();
		securityAllowed = buf.readUnsignedByte();
		textureLayout = buf.readUnsignedByte();
		// The channel field is decoded with the single channel as fallback; a null result counts
		// as malformed below.
		this.channels = ChannelData.readField(buf, channel);
		// The blade count is the optional last byte.
		if (buf.isReadable()) irisBlades = buf.readUnsignedByte();
		else irisBlades = -1;
		// Malformed when the channel field is missing, bytes remain after the blade byte, the
		// blade count lies outside 4 to 8, the diagonal bit arrives without the present bit, or a
		// corner change is sent for a shape acceptsDiagonalFrame refuses.
		invalidChannels = channels == null || buf.isReadable()
			|| (irisBlades != -1 && (irisBlades < 4 || irisBlades > 8))
			|| frameCorners == CORNERS_DIAGONAL
			|| (frameCorners != 0 && !TileEntitySpaceDoor.acceptsDiagonalFrame(framed, sliding, slideDirectionRaw));
	}

	@Override
	public void toBytes(ByteBuf buf)
	{
			// Writes the same order fromBytes reads; the position travels as one packed long.
			buf.writeLong(pos.func_177986_g());
			buf.writeInt(design);
			buf.writeInt(detail);
			buf.writeBoolean(framed);
			buf.writeInt(channel);
			buf.writeInt(slideDirectionRaw);
			buf.writeInt(depthRaw);
			buf.writeBoolean(sliding);
			buf.writeBoolean(doubleDoor);
			buf.writeInt(triggerRaw);
			buf.writeBoolean(panel);
			buf.writeInt(faceTexture);
			buf.writeBoolean(tileTexture);
			// Example: panelMode -1 with panel true, join true and diagonal corners writes 1 |
			// 0xC0 | 0x0C = 0xCD.
			buf.writeByte((panelMode < 0 ? (panel ? 1 : 0) : panelMode) | joinFlags | frameCorners);
			buf.writeByte(securityMode);
			buf.writeByte(securityAllowed);
			// A negative layout is replaced by the tiled flag, 1 or 0.
			buf.writeByte(textureLayout < 0 ? (tileTexture ? 1 : 0) : textureLayout);
			// A channel set is always written, falling back to the single channel clamped at zero.
			ChannelData.write(buf, channels != null ? channels : ChannelList.of(Math.max(0, channel)));
			// Omitted when unset, which fromBytes reads back as -1.
			if (irisBlades != -1) buf.writeByte(irisBlades);
	}

	/**
	 * Writes the decoded configuration into one door; the Handler calls it for the player's door,
	 * each usable joined member and the double-door partner, in that order. Iris, face texture and
	 * layout are set before configure, and the placement depth is set separately after it.
	 */
	private void apply(TileEntitySpaceDoor tile) {
		tile.setIrisBlades(irisBlades);
		tile.setFaceTexture(faceTexture);
		tile.setTextureLayout(textureLayout);

		tile.configure(design, detail, framed, slideDirectionRaw, depthRaw == 0, sliding, doubleDoor, triggerRaw, panel);
		// Corners change only when the present bit is set, so a message without a corner choice
		// leaves the door's frame as it was.
		if ((frameCorners & CORNERS_PRESENT) != 0) {
			tile.setDiagonalFrame((frameCorners & CORNERS_DIAGONAL) != 0);
		}
		tile.setPlacementDepth(depthRaw);
		tile.setPanelMode(panelMode);
		tile.configureSecurity(securityMode, securityAllowed);
		// Not null here, because the Handler returns earlier when the set is null.
		tile.setRedstoneChannels(getRedstoneChannels());
		// Join is written only for large programmable doors and only when the message carries an
		// explicit join bit.
		if ((joinFlags & JOIN_PRESENT) != 0 && tile instanceof TileEntityLargeProgrammableDoor) {
			((TileEntityLargeProgrammableDoor) tile).setJoin((joinFlags & JOIN_VALUE) != 0);
		}
    }

	/**
	 * Receives the message and hands every check and write to the server thread; it sends no
	 * reply.
	 */
	public static class Handler implements IMessageHandler<MessageSpaceDoor, IMessage> {

		@Override
		public IMessage onMessage(final MessageSpaceDoor message, MessageContext ctx) {
			final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;

			// Checks run from plain field ranges to permission, loaded position, open container
			// and the door itself; any failure drops the request without writing.
			player.func_71121_q().func_152344_a(() -> {
				// Join bits 0x80 alone are refused; 0x00 (no join change), 0x40 and 0xC0 pass.
				if (message.joinFlags == JOIN_VALUE) return;
				if (message.panelMode > 2) {
					return;
				}
				// Panel mode 2 is only allowed with depth 0.
				if (message.panelMode == 2 && message.depthRaw != 0) {
					return;
				}
				if (message.securityMode > 4) {
					return;
				}
				if (message.securityAllowed > 127) {
					return;
				}
				if (!TextureLayoutMode.valid(message.textureLayout)) {
					return;
				}
				if (!TileEntitySpaceDoor.valid(message.design, message.detail)) {
					return;
				}
				if (!TileEntitySpaceDoor.validSlideDirection(message.slideDirectionRaw)) {
					return;
				}
				if (!SpaceDoorData.validTrigger(message.triggerRaw)) {
					return;
				}
				if (message.faceTexture < -1
						|| (message.faceTexture != -1
								&& !ScreenHousingTextures.validChoice(message.faceTexture))) {
					return;
				}
				// Depth must be 0, 1 or 2.
				if (message.depthRaw < 0 || message.depthRaw > 2) {
					return;
				}
				if (message.channel < 0) {
					return;
				}
				if (message.pos == null) {
					return;
				}
				// Null here means fromBytes marked the data malformed.
				if (message.getRedstoneChannels() == null) return;
				if (!ConfigurationAccess.canConfigure(player)) {
					return;
				}
				if (!player.field_70170_p.func_175667_e(message.pos)) {
					return;
				}

				// The player must still have a Space Door screen open, and it must belong to this
				// very tile and still be usable by them.
				if (!(player.field_71070_bA instanceof ContainerSpaceDoor)) {
					return;
				}
				TileEntity tileentity = player.field_70170_p.func_175625_s(message.pos);
				ContainerSpaceDoor container = (ContainerSpaceDoor)player.field_71070_bA;
				if (!(tileentity instanceof TileEntitySpaceDoor) || container.member != tileentity || !container.func_75145_c(player)) {
					return;
				}
				TileEntitySpaceDoor tile = (TileEntitySpaceDoor)tileentity;
				// Checks specific to this door: it must accept the design and the slide direction.
				if (!tile.acceptsDesign(message.design)) {
					return;
				}
				if (!tile.acceptsSlideDirection(message.slideDirectionRaw)) {
					return;
				}
				if (tile instanceof TileEntityLargeProgrammableDoor) {
					// Joined or joining large doors need permission to edit their neighbours.
					TileEntityLargeProgrammableDoor door = (TileEntityLargeProgrammableDoor) tile;
					if ((door.joins() || (message.joinFlags & JOIN_VALUE) != 0) && !((BlockLargeProgrammableDoor) door.func_145838_q()).mayEditJoinedNeighbors(
							player.field_70170_p, door.func_174877_v(),
							player.field_70170_p.func_180495_p(door.func_174877_v()).func_177229_b(BlockVandorDoor.FACING), door.isHorizontal(), player, player.func_184614_ca()
					)) {
						return;
					}
				}
				// Both faces of a double door are one configuration: verify and
				// resolve the partner before touching the player's half.
				BlockPos mate = tile.mate();
				// A partner that is unloaded, not a Space Door or not usable by the player stops
				// the whole request.
				TileEntitySpaceDoor other = null;
				if (mate != null) {
					if (!player.field_70170_p.func_175667_e(mate) || !(player.field_70170_p.func_175625_s(mate) instanceof TileEntitySpaceDoor)) {
						return;
					}
					other = (TileEntitySpaceDoor)player.field_70170_p.func_175625_s(mate);
					if (!other.usable(player)) {
						return;
					}
				}
				// A joined group of large doors shares the configuration.
				List<TileEntitySpaceDoor> joined = new ArrayList<>();
				if (tile instanceof TileEntityLargeProgrammableDoor) {
					// Members the player cannot use are skipped, unless a frame-corner change is
					// requested.
					for (TileEntityLargeProgrammableDoor member : ((TileEntityLargeProgrammableDoor) tile).joinedGroup().members) {
						if (member == tile) {
							continue;
						}
						if (member.usable(player)) {
							joined.add(member);
						} else if (message.frameCorners != 0) {
							// A frame change must reach every member; refuse it rather
							// than leave one member unchanged.
							return;
						}
					}
				}
				// Every check has passed; the player's door is written first, then the joined
				// members, then the partner.
				message.apply(tile);
				for (TileEntitySpaceDoor member : joined) {
					message.apply(member);
				}
				if (other != null) {
					message.apply(other);
				}
				// Let the block refresh the joined group after the shared write.
				if (tile instanceof TileEntityLargeProgrammableDoor && tile.func_145838_q() instanceof BlockLargeProgrammableDoor) {
					((BlockLargeProgrammableDoor) tile.func_145838_q()).joinChanged(tile.func_145831_w(), (TileEntityLargeProgrammableDoor) tile);
				}
			});

			// No reply packet is sent.
			return null;
        }
    }
}
