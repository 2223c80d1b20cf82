/*
 * Carries autopilot or waypoint settings from the client to the server. The payload is a block
 * position, as a packed long, and an NBT tag. The handler runs as a scheduled task and first
 * requires a tag, a position, dialog edit rights, and an open ContainerRedstoneChannel. That
 * container's member must be the autopilot tile at that position, and the container must still be
 * usable. Waypoints validate and store four ints and two flags. Other autopilots validate a
 * trigger mode, a marker block name and its meta, and are then disabled. Both kinds then
 * re-authorize the player, set their channels and call changed.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityWaypoint;
import com.evmevel.tiles.WorldActionAuthorization;

import io.netty.buffer.ByteBuf;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageAutopilot implements IMessage {
    private BlockPos pos;
    private NBTTagCompound settings;

    public MessageAutopilot() {}

    public MessageAutopilot(BlockPos pos, NBTTagCompound settings) {
        this.pos = pos;
        this.settings = settings;
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        pos = BlockPos.func_177969_a(buffer.readLong());
        // The tag can come back null, which is why the handler checks for it.
        settings = ByteBufUtils.readTag(buffer);
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeLong(pos.func_177986_g());
        ByteBufUtils.writeTag(buffer, settings);
    }

    public static final class Handler implements IMessageHandler<
            MessageAutopilot, IMessage> {
        @Override
        public IMessage onMessage(MessageAutopilot message,
                                  MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                if (message.settings == null || message.pos == null
                        || !ConfigurationAccess.canEditDialog(player, player.field_70170_p, message.pos)) return;
                if (!(player.field_71070_bA instanceof ContainerRedstoneChannel)) return;
                ContainerRedstoneChannel container =
                        (ContainerRedstoneChannel) player.field_71070_bA;
                // The tile at the message position must be the very object the open container
                // holds. Any other tile, or another position, drops the message.
                if (!(container.member instanceof TileEntityAutopilot)
                        || player.field_70170_p.func_175625_s(message.pos) != container.member
                        || !container.func_75145_c(player)) return;
                TileEntityAutopilot tile = (TileEntityAutopilot) container.member;
                NBTTagCompound tag = message.settings;
                // These channels are only used for non-waypoint autopilots. Waypoints take their
                // channels from their slots further down.
                ChannelList channels = ChannelData.read(tag, 0);
                if (tile instanceof TileEntityWaypoint) {
                    int delay = tag.func_74762_e("WaypointDelay");
                    int stop = tag.func_74762_e("WaypointStop");
                    int depart = tag.func_74762_e("WaypointDepart");
                    int height = tag.func_74762_e("WaypointHeight");
                    // Any value out of range drops the whole message before a field is written. A
                    // missing WaypointDepart reads as 0 and fails the check, because departure
                    // must be 1 or 2.
                    if (delay < 0 || delay > 72_000 || stop < 0 || stop > 2
                            || depart < 1 || depart > 2 || height < 0
                            || height > 16) return;
                    TileEntityWaypoint waypoint = (TileEntityWaypoint) tile;
                    // The two boolean flags have no range check and are applied as they are.
                    waypoint.autoDepart = tag.func_74767_n("WaypointAuto");
                    waypoint.directSignal = tag.func_74767_n("WaypointDirect");
                    waypoint.delay = delay;
                    waypoint.stopMode = stop;
                    waypoint.departMode = depart;
                    waypoint.hoverHeight = height;
                } else {
                    int mode = tag.func_74762_e("AutopilotTrigger");
                    int meta = tag.func_74762_e("RouteMarkerMeta");
                    String marker = tag.func_74779_i("RouteMarker");
                    // The marker must be lowercase namespace:path text of at most 128 characters.
                    // For example, "minecraft:stone" passes, while "Stone" fails because it has no
                    // colon.
                    if (marker.length() > 128
                            || !marker.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                        return;
                    Block block = Block.func_149684_b(marker);
                    // The trigger must be 0 to 2 and the meta 0 to 15. The name must also resolve
                    // to a block that is neither null nor the excluded default.
                    if (mode < 0 || mode > 2 || meta < 0 || meta > 15
                            || block == null || block == Blocks.field_150350_a)
                        return;
                    tile.trigger = mode;
                    tile.marker = marker;
                    tile.markerMeta = meta;
                    // Changing the trigger or marker leaves the autopilot disabled.
                    tile.setEnabled(false);
                }
                // Authorization happens only after validation, and before the channels and changed
                // are applied.
                WorldActionAuthorization.authorize(tile, player);
                // Waypoints ignore the channels in the tag and rebuild them from TransmitterSlots.
                tile.setRedstoneChannels(
                    tile instanceof TileEntityWaypoint
                        ? TransmitterSlots.channels(tile) : channels);
                // changed runs last, once every field has its new value.
                tile.changed();
            });
            return null;
        }
    }
}
