/*
 * Selects what a flat glass display or a wall block shows, using a choice number that
 * NativeGlassDisplay.sanitize must leave unchanged. Validation lives in the compact constructor,
 * so decoding bad values throws and every instance that exists has passed it; that is why encode
 * does no checks. apply follows the same two paths as the navigation channel payload: first the
 * glass menu the player is editing, else a matching ProgrammableMenu on a NativeWallEntity. Its
 * handler is registered in GlassSettingsPayload.register.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.ProgrammableMenu;
import com.evmevel.neoforge.shape.NativeWallEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record GlassVehicleDisplayPayload(BlockPos pos, int window, int choice) implements CustomPacketPayload {
    public static final Type<GlassVehicleDisplayPayload> TYPE =
            new Type<>(ResourceLocation.parse("evmevel:glass_vehicle_display"));

    /**
     * Runs for every construction, including decode, and refuses a negative window or a choice
     * that sanitize would alter.
     */
    public GlassVehicleDisplayPayload {
        if (pos == null || window < 0 || NativeGlassDisplay.sanitize(choice) != choice) {
            throw new IllegalArgumentException("Invalid Glass vehicle display selection");
        }
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, GlassVehicleDisplayPayload> CODEC = new StreamCodec<>() {
        @Override
        public GlassVehicleDisplayPayload decode(RegistryFriendlyByteBuf buf) {
            // Position takes 8 bytes, followed by two 4-byte ints.
            if (buf.readableBytes() != 16) {
                throw new IllegalArgumentException("Invalid Glass display packet length");
            }
            return new GlassVehicleDisplayPayload(buf.readBlockPos(), buf.readInt(), buf.readInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, GlassVehicleDisplayPayload value) {
            buf.writeBlockPos(value.pos);
            buf.writeInt(value.window);
            buf.writeInt(value.choice);
        }
    };

    public boolean apply(ServerPlayer actor) {
        NativeGlassMenu glassMenu = NativeGlassMenu.editing(actor, pos, window);
        // Unlike channel edits, a display choice is accepted whatever display is currently set,
        // and the block's current SIZE is passed on unchanged.
        if (glassMenu != null && NativeGlassDisplay.isFlat(glassMenu.tile.getBlockState())) {
            return glassMenu.tile.configure(
                    glassMenu.tile.settings().withVehicleDisplay(choice),
                    glassMenu.tile.getBlockState().getValue(NativeGlassBlock.SIZE));
        }
        // The wall fallback applies the same server-thread, permission, window, validity and
        // position checks before the wall takes the choice.
        return actor.getServer().isSameThread()
                && NativeConfigurationAccess.canConfigure(actor)
                && actor.containerMenu instanceof ProgrammableMenu menu
                && menu.containerId == window
                && menu.stillValid(actor)
                && menu.tile.getBlockPos().equals(pos)
                && menu.tile instanceof NativeWallEntity wall
                && wall.configureVehicleDisplay(choice);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
