/*
 * Carries edits from a segmented door screen to the server and applies them there. A constructor
 * and optional chained setters fill the fields and choose an operation code. toBytes writes a
 * fixed header, then channel data, then the texture and settings that the operation needs, and
 * fromBytes reads that same layout back strictly. Handler checks that the player's current
 * container matches the window id and accepts the player, then hands the operation to the door
 * tile. Any IllegalArgumentException it raises is shown to the player.
 */
package com.evmevel.segmented;

import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class SegmentedDoorMessage implements IMessage {
  private int window;
  private int operation;
  private int ticks;
  private int texture = -1;
  private boolean local;
  private boolean opens;
  private ChannelList channels;
  private SegmentedDoorSettings settings;

  public SegmentedDoorMessage() { }
  public SegmentedDoorMessage(int window, int operation, int ticks, boolean local, boolean opens, ChannelList channels)
  {
    this.window = window; this.operation = operation; this.ticks = ticks; this.local = local;
    this.opens = opens; this.channels = channels;
  }
  /**
   * Each setter overwrites the operation code, so when setters are chained the last one decides
   * what is sent; partSettings sets 4 through settings and then replaces it with 5.
   */
  public SegmentedDoorMessage texture(int choice) { texture = choice; operation = 3; return this; }
  public SegmentedDoorMessage settings(int choice, SegmentedDoorSettings value)
  {
    texture = choice; settings = value; operation = 4; return this;
  }
  public SegmentedDoorMessage partSettings(int choice, SegmentedDoorSettings value)
  {
    settings(choice, value); operation = 5; return this;
  }
  public SegmentedDoorMessage cellTexture(int choice, boolean inherit)
  {
    texture = choice; operation = inherit ? 7 : 6; return this;
  }

  @Override public void toBytes(ByteBuf b)
  {
    b.writeInt(window);
    b.writeByte(operation);
    b.writeByte(ticks);
    // Packs both booleans into bits 0 and 1, so local plus opens gives 3, the highest flags value
    // fromBytes accepts.
    b.writeByte((local ? 1 : 0) | (opens ? 2 : 0));
    ChannelData.write(b, channels);
    if(operation == 3 || operation == 6) b.writeInt(texture);
    else if(operation == 4 || operation == 5) { b.writeInt(texture); settings.encode(b); }
  }

  @Override public void fromBytes(ByteBuf b)
  {
    // The header takes 7 bytes, so this check also demands at least one byte of channel data.
    if(b.readableBytes() < 8) throw new IllegalArgumentException("Truncated segmented settings");
    window = b.readInt();
    operation = b.readUnsignedByte(); ticks = b.readUnsignedByte();
    int flags = b.readUnsignedByte();
    // Accepts operation codes 0 to 7 and ticks from 5 to 30; any other bit in the flags byte is
    // rejected.
    if(operation > 7 || ticks < 5 || ticks > 30 || flags > 3)
      throw new IllegalArgumentException("Invalid segmented settings");
    local = (flags & 1) != 0; opens = (flags & 2) != 0;
    channels = ChannelData.readField(b, 0);
    if(operation >= 3 && operation <= 6) {
      if(operation == 5 && b.readableBytes() != 20 && b.readableBytes() != 19 && b.readableBytes() != 18)
        throw new IllegalArgumentException("Truncated local Segmented Door settings");
      // A texture-only operation must leave exactly 4 bytes. Operations 4 and 5 must leave 18 to
      // 20 bytes, which is the 4-byte texture plus 14 to 16 bytes of encoded settings.
      if((operation == 4 || operation == 5) ? b.readableBytes() != 20 && b.readableBytes() != 19 && b.readableBytes() != 18 : b.readableBytes() != 4)
        throw new IllegalArgumentException("Invalid segmented texture field");
      texture = b.readInt();
      if(!SegmentedDoorTile.validTexture(texture))
        throw new IllegalArgumentException("Invalid segmented texture");
      if(operation == 4 || operation == 5) settings = SegmentedDoorSettings.decode(b);
    }
    // Decoding succeeds only if the channels were read and no bytes are left over, so a trailing
    // byte makes the message fail.
    if(channels != null && !b.isReadable()) return;
    throw new IllegalArgumentException("Invalid segmented channels");
  }

  public static final class Handler implements IMessageHandler<SegmentedDoorMessage, IMessage> {
    @Override public IMessage onMessage(SegmentedDoorMessage m, MessageContext context)
    {
      EntityPlayerMP actor = context.getServerHandler().field_147369_b;
      // The real work is deferred into the scheduled lambda. The handler returns null, so no reply
      // message is sent.
      actor.func_71121_q().func_152344_a(() -> {
        // A message aimed at a window the player no longer has open is dropped without notice.
        if(!(actor.field_71070_bA instanceof SegmentedDoorContainer) ||
            actor.field_71070_bA.field_75152_c != m.window) return;
        SegmentedDoorContainer container = (SegmentedDoorContainer) actor.field_71070_bA;
        if(!container.func_75145_c(actor)) return;
        try {
          // Codes 1 and 2 fall through to operate, which receives true only for 1.
          if(m.operation == 6 || m.operation == 7)
            container.tile.configureCellTexture(actor, m.texture, m.operation == 7);
          else if(m.operation == 5)
            container.tile.configurePart(actor, m.channels, m.ticks, m.local, m.opens, m.texture, m.settings);
          else if(m.operation == 4)
            container.tile.configureAll(actor, m.channels, m.ticks, m.local, m.opens, m.texture, m.settings);
          else if(m.operation == 0) container.tile.configure(actor, m.channels, m.ticks, m.local, m.opens);
          else if(m.operation == 3) container.tile.configureTexture(actor, m.texture);
          else container.tile.operate(actor, m.operation == 1);
        } catch(IllegalArgumentException invalid) {
          actor.func_146105_b(new TextComponentString(invalid.getMessage()), true);
        }
      });
      return null;
    }
  }
}
