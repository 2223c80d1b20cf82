/*
 * Sends a frame's full appearance for one block position from client to server and applies it
 * there. The appearance covers the front, interior and exterior surfaces, the tile and display-fit
 * flags, the split mode with its top and bottom rows, and the bare flag. toBytes always writes the
 * full 32-byte form, while fromBytes also accepts four shorter lengths and fills in defaults for
 * the missing trailing fields. The Handler validates the values and the player's open container on
 * the server world, then copies every field onto the target and, for a paired space door, onto its
 * mate. It finishes with block, lighting and glass-material refreshes.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.container.ContainerProgrammableGlass;
import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.JoinedDisplayPower;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntitySpaceDoor;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageFrameAppearance implements IMessage {

    private BlockPos pos;
    private int front;
    private int interior;
    /**
     * The -1 defaults for top and bottom remain when a short packet leaves out the split block;
     * fromBytes always reassigns exterior.
     */
    private int exterior = -1;
    private int top = -1;
    private int bottom = -1;
    private boolean tile;
    private boolean displayFit;
    private boolean split;
    private boolean bare;

    public MessageFrameAppearance() {
    }

    public MessageFrameAppearance(TileEntity entity, FrameAppearance appearance) {
        this.pos = entity.func_174877_v();
        this.front = appearance.front;
        this.interior = appearance.interior;
        this.exterior = appearance.exteriorChoice();
        this.tile = appearance.tile;
        this.displayFit = appearance.displayFit;
        this.split = appearance.split;
        this.top = appearance.splitTop;
        this.bottom = appearance.splitBottom;
        this.bare = appearance.bare;
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        int size = buffer.readableBytes();
        // Each accepted size is a prefix of the full layout. 17 holds position, front, interior
        // and tile; 18 adds displayFit; 27 adds split, top and bottom (1+4+4); 28 adds bare; 32
        // adds exterior.
        if (size != 17 && size != 18 && size != 27 && size != 28 && size != 32) {
            throw new DecoderException("Invalid frame appearance length");
        }
        pos = BlockPos.func_177969_a(buffer.readLong());
        front = buffer.readInt();
        interior = buffer.readInt();
        tile = buffer.readBoolean();
        displayFit = buffer.isReadable() && buffer.readBoolean();
        // At least 9 bytes remain here only for sizes 27, 28 and 32; for 17 or 18, split stays
        // false and top and bottom keep -1.
        if (buffer.readableBytes() >= 9) {
            split = buffer.readBoolean();
            top = buffer.readInt();
            bottom = buffer.readInt();
        }
        bare = buffer.isReadable() && buffer.readBoolean();
        // Only the 32-byte form has 4 bytes left at this point. Shorter forms copy interior, so a
        // 28-byte packet with interior 5 decodes exterior as 5.
        exterior = buffer.readableBytes() >= 4
                ? buffer.readInt()
                : interior;
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeLong(pos.func_177986_g());
        buffer.writeInt(front);
        buffer.writeInt(interior);
        buffer.writeBoolean(tile);
        buffer.writeBoolean(displayFit);
        buffer.writeBoolean(split);
        buffer.writeInt(top);
        buffer.writeInt(bottom);
        buffer.writeBoolean(bare);
        buffer.writeInt(exterior);
    }

    public static final class Handler implements IMessageHandler<MessageFrameAppearance, IMessage> {

        @Override
        public IMessage onMessage(MessageFrameAppearance msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                // Value ranges are checked before any tile lookup; a missing position, an unloaded
                // block or a player without configuration rights ends the task with no change.
                if (msg.pos == null
                        || !FrameAppearance.valid(msg.front)
                        || !FrameAppearance.validSurface(msg.interior)
                        || !FrameAppearance.validSurface(msg.exterior)
                        || !FrameAppearance.validSplit(msg.top)
                        || !FrameAppearance.validSplit(msg.bottom)
                        || !player.field_70170_p.func_175667_e(msg.pos)
                        || !ConfigurationAccess.canConfigure(player)) {
                    return;
                }
                TileEntity entity = player.field_70170_p.func_175625_s(msg.pos);
                Container container = player.field_71070_bA;
                // Interactive split modes are only accepted on selectors whose block supports them.
                if ((FrameAppearance.interactiveSplit(msg.top) || FrameAppearance.interactiveSplit(msg.bottom))
                        && !(entity instanceof TileEntityAnimatedScreenSelector
                            && RedstoneScreenInteractions.supportsSplitVehiclePanel(
                                entity.func_145838_q()))) {
                    return;
                }
                // The open container must be a programmable-glass, screen-selector or
                // redstone-channel container whose tile is this exact entity, compared by
                // identity.
                boolean matches = container instanceof ContainerProgrammableGlass && ((ContainerProgrammableGlass) container).tile == entity
                        || container instanceof ContainerAnimatedScreenSelector && ((ContainerAnimatedScreenSelector) container).getTileEntity() == entity
                        || container instanceof ContainerRedstoneChannel && ((ContainerRedstoneChannel) container).member.channelTile() == entity;
                FrameAppearance current = FrameAppearance.of(entity);
                // A null from FrameAppearance.of means the entity has no frame to edit.
                if (!matches || current == null || !container.func_75145_c(player)) {
                    return;
                }
                List<TileEntity> targets = new ArrayList<>();
                targets.add(entity);
                // A space door brings its mate along; if the mate is unloaded, is not a space door
                // or is not usable by the player, neither half is changed.
                if (entity instanceof TileEntitySpaceDoor) {
                    BlockPos matePos = ((TileEntitySpaceDoor) entity).mate();
                    if (matePos != null) {
                        if (!player.field_70170_p.func_175667_e(matePos)) {
                            return;
                        }
                        TileEntity mate = player.field_70170_p.func_175625_s(matePos);
                        if (!(mate instanceof TileEntitySpaceDoor)
                                || !((TileEntitySpaceDoor) mate).usable(player)) {
                            return;
                        }
                        targets.add(mate);
                    }
                }
                for (TileEntity target : targets) {
                    FrameAppearance frame = FrameAppearance.of(target);
                    boolean selectorFamily = BlockAnimatedScreenSelector.usesDeviceHousing(target.func_145838_q());
                    if (selectorFamily) {
                        frame.artworkVersion = 1;
                    }
                    frame.bare = msg.bare;
                    // Blocks that use the main front store -1 instead of the front value that was
                    // sent.
                    frame.front = FrameAppearance.usesMainFront(target.func_145838_q())
                            ? -1
                            : msg.front;
                    frame.interior = msg.interior;
                    frame.exterior = msg.exterior;
                    frame.tile = msg.tile;
                    frame.displayFit = msg.displayFit;
                    frame.split = msg.split;
                    frame.splitTop = msg.top;
                    frame.splitBottom = msg.bottom;
                    // After the fields change, the tile is marked dirty and selectors rebuild
                    // their split rows and notify JoinedDisplayPower. Then a block update with
                    // flag 3 and a lighting check run at the target's position.
                    target.func_70296_d();
                    if (target instanceof TileEntityAnimatedScreenSelector) {
                        TileEntityAnimatedScreenSelector selector =
                                (TileEntityAnimatedScreenSelector) target;
                        selector.refreshSplitRows();
                        JoinedDisplayPower.changed(selector);
                    }
                    IBlockState state = player.field_70170_p.func_180495_p(target.func_174877_v());
                    player.field_70170_p.func_184138_a(target.func_174877_v(), state, state, 3);
                    player.field_70170_p.func_175664_x(target.func_174877_v());
                }
                // Called once after all targets are updated, not once per target.
                GlassMaterials.changed();
            });
            return null;
        }
    }
}
