/*
 * Carries a client's shape and texture choice for a battery or hex tank from its open screen to
 * the server. The sender passes the window id and block flag to the constructor, then may chain
 * withCasing and withLayout; -1 in casing or layout means "leave unchanged". The handler re-checks
 * the request against the player's open container. A battery, reached through a resource port or a
 * storage-status screen, takes only shape and casing, while a hex tank also accepts a layout of 1
 * or 2. Any mismatch drops the message with no reply.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerStorageStatus;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.ports.ResourcePortContainer;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.vehicle.VehicleService;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageTankShape implements IMessage {
    /**
     * casing and layout default to -1, the no-change marker the handler tests for; window must
     * equal the open container's id or the request is ignored.
     */
    private int window, casing = -1, layout = -1;
    private boolean block;

    public MessageTankShape() {
    }

    public MessageTankShape(int window, boolean block) {
        this.window = window;
        this.block = block;
    }

    /**
     * Returns this so it can chain after the constructor; passing -1 restores the no-change
     * default.
     */
    public MessageTankShape withCasing(int casing) {
        this.casing = casing;
        return this;
    }

    public MessageTankShape withLayout(int layout) {
        this.layout = layout;
        return this;
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        // Reads in the same order toBytes writes: int, boolean, int, int, 13 bytes in all.
        window = buffer.readInt();
        block = buffer.readBoolean();
        casing = buffer.readInt();
        layout = buffer.readInt();
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeInt(window);
        buffer.writeBoolean(block);
        buffer.writeInt(casing);
        buffer.writeInt(layout);
    }

    public static final class Handler implements IMessageHandler<MessageTankShape, IMessage> {
        @Override
        public IMessage onMessage(MessageTankShape m, MessageContext c) {
            EntityPlayerMP p = c.getServerHandler().field_147369_b;
            // The checks and tile changes are queued as a task on the player's world rather than
            // run directly in the message callback.
            p.func_71121_q().func_152344_a(() -> {
                // A stale message, sent for a screen the player has since closed or replaced, no
                // longer matches the window id.
                if (p.field_71070_bA.field_75152_c != m.window)
                    return;

                if (p.field_71070_bA instanceof ResourcePortContainer) {
                    ResourcePortContainer port = (ResourcePortContainer) p.field_71070_bA;
                    // A battery has no layout, so any layout other than -1 rejects the whole
                    // request; casing is checked only when present, e.g. casing 5 must pass
                    // validChoice while -1 skips the check.
                    if (!(port.tile instanceof TileEntityBattery)
                            || !port.func_75145_c(p) || m.layout != -1
                            || m.casing != -1 && !ScreenHousingTextures.validChoice(m.casing)
                            || !ConfigurationAccess.canEditDialog(p, p.field_70170_p, port.tile.func_174877_v()))
                        return;
                    // Reached only on the resource-port path, after every check has passed.
                    VehicleService.permission(p, port.tile.func_174877_v());
                    TileEntityBattery battery = (TileEntityBattery) port.tile;
                    // Shape is always applied; the housing texture changes only when a casing was
                    // sent.
                    battery.setBlockShape(m.block);
                    if (m.casing != -1)
                        battery.setHousingTexture(m.casing);
                    return;
                }
                if (!(p.field_71070_bA instanceof ContainerStorageStatus))
                    return;
                ContainerStorageStatus container = (ContainerStorageStatus) p.field_71070_bA;
                // Battery case of the storage-status screen, with the same rules as the port path
                // but without the permission call.
                if (container.func_75145_c(p)
                        && container.tile instanceof TileEntityBattery
                        && m.layout == -1
                        && ConfigurationAccess.canEditDialog(p, p.field_70170_p, container.tile.func_174877_v())) {
                    // An invalid casing ends processing here instead of falling through to the
                    // hex-tank branch.
                    if (m.casing != -1 && !ScreenHousingTextures.validChoice(m.casing))
                        return;
                    TileEntityBattery battery = (TileEntityBattery) container.tile;
                    battery.setBlockShape(m.block);
                    if (m.casing != -1)
                        battery.setHousingTexture(m.casing);
                    return;
                }
                // Reached whenever the battery condition above fails; only a hex tank the player
                // can still use and edit goes on.
                if (!container.func_75145_c(p)
                        || !(container.tile instanceof TileEntityHexTank))
                    return;
                if (!ConfigurationAccess.canEditDialog(p, p.field_70170_p, container.tile.func_174877_v()))
                    return;
                TileEntityHexTank tank = (TileEntityHexTank) container.tile;
                if (m.casing != -1 && !ScreenHousingTextures.validChoice(m.casing))
                    return;
                // Layout accepts only 1 or 2, or -1 to keep the current one; 0 or 3, for example,
                // drop the request before anything changes.
                if (m.layout != -1 && m.layout != 1 && m.layout != 2)
                    return;
                // All validation comes first, so a rejected request leaves the tank untouched;
                // changes apply shape, then layout, then casing.
                tank.setBlockShape(m.block);
                if (m.layout != -1)
                    tank.setMainTextureLayout(m.layout);
                if (m.casing != -1)
                    tank.setHousingTexture(m.casing);
            });
            return null;
        }
    }
}
