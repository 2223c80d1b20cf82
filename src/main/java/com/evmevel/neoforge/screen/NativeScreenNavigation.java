/*
 * Resolves touch navigation on screen blocks. activate takes a player's eye-to-end ray and checks
 * that the slot is in navigation mode and that the player may use the screen. A hit on an
 * integrated chip frame goes to the chip holder; otherwise the hit is mapped into 0-to-1 canvas
 * coordinates. For a joined SCREEN group those coordinates and the canvas size are widened to span
 * every member. The canvas action number then goes to the CLIENT or SERVER hook, both public
 * non-final fields that start as handlers returning false.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.navigation.NavigationCanvas;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.persistence.ScreenData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.ScreenChipMount;
import com.evmevel.screen.ScreenControlLayout;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenJoinGeometry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class NativeScreenNavigation {
    @FunctionalInterface
    public interface Actions {
        boolean action(Player player, NativeScreenEntity tile, int slot, int action);
    }

    public static Actions SERVER = (player, tile, slot, action) -> false;
    public static Actions CLIENT = (player, tile, slot, action) -> false;

    /**
     * A slot is in navigation mode only when its controls are disabled, its surface setting equals
     * -5, and a chip is available for it. Slot 0 reads the primary surface and any other slot
     * reads the secondary.
     */
    public static boolean selected(NativeScreenEntity tile, int slot) {
        return tile != null && !tile.inert() && tile.family().supportsSlot(slot)
                && !tile.controls(slot).enabled()
                && (slot == 0 ? tile.screenSettings().primarySurface() : tile.screenSettings().secondarySurface())
                == -5
                && NativeScreenChipInteractions.available(tile, slot);
    }

    /**
     * Null and every non-SCREEN family return the tile itself. A SCREEN returns the screen entity
     * at its chip group's owner position, or null when it has no group, the owner's chunk is
     * unloaded, or no screen entity is there.
     */
    public static NativeScreenEntity owner(NativeScreenEntity tile) {
        if (tile == null || tile.family() != ScreenFamily.SCREEN)
            return tile;
        var group = NativeScreenChipGroups.group(tile);
        if (group == null || !tile.getLevel().hasChunkAt(group.owner()))
            return null;
        return tile.getLevel().getBlockEntity(group.owner()) instanceof NativeScreenEntity owner
                ? owner : null;
    }

    /**
     * Integrated families hold the navigation chip themselves. Joined SCREEN groups read slot 0 of
     * the group's credential reader and return EMPTY when the reader is absent, unloaded or inert.
     */
    public static ItemStack chipStack(NativeScreenEntity tile) {
        if (tile == null)
            return ItemStack.EMPTY;
        if (ScreenChipMount.integrated(tile.family()))
            return tile.chips().navigationChip();
        if (tile.family() != ScreenFamily.SCREEN)
            return ItemStack.EMPTY;
        var group = NativeScreenChipGroups.group(tile);
        if (group == null || group.reader() == null
                || !tile.getLevel().hasChunkAt(group.reader()))
            return ItemStack.EMPTY;
        return tile.getLevel().getBlockEntity(group.reader())
                instanceof NativeCredentialReaderEntity reader
                && !reader.inert() ? reader.getItem(0) : ItemStack.EMPTY;
    }

    /**
     * Channels are read from the group owner, so every member of a joined group reports the
     * owner's list.
     */
    public static ChannelList channels(NativeScreenEntity tile) {
        var owner = owner(tile);
        return owner == null ? ChannelList.EMPTY : owner.getRedstoneChannels();
    }

    /**
     * Dialog permission on the tile itself is enough. For a SCREEN, permission on any member of
     * its chip group also grants use.
     */
    public static boolean usable(Player player, NativeScreenEntity tile) {
        if (tile == null || tile.getLevel() == null || tile.inert() || tile.isRemoved())
            return false;
        if (NativeConfigurationAccess.canEditDialog(player, tile))
            return true;
        if (tile.family() != ScreenFamily.SCREEN)
            return false;
        var group = NativeScreenChipGroups.group(tile);
        if (group == null)
            return false;
        for (BlockPos member : group.members())
            if (NativeConfigurationAccess.canEditDialog(player, tile.getLevel(), member))
                return true;
        return false;
    }

    /**
     * Casts the block to NativeScreenBlock, so the tile must still sit in one.
     */
    public static ScreenControlLayout.Projection projection(NativeScreenEntity tile, int slot) {
        NativeScreenSettings settings = tile.screenSettings();
        ScreenData data = settings.scalar();
        return ScreenControlLayout.of(
                tile.family(),
                ((NativeScreenBlock) tile.getBlockState().getBlock())
                        .screenState(tile.getBlockState()),
                slot,
                data.smallInput,
                data.wallPosition,
                settings.ceilingMounted(),
                settings.ceilingPosition(),
                tile.family() == ScreenFamily.HALF_CONSOLE,
                settings.shallowDiagonal());
    }

    /**
     * Width is the x-span of the quad's top edge and height is the length of its right edge in the
     * y-z plane, each divided by 16. Example: a 16-by-16 quad on a SCREEN in a 3-column, 2-row
     * group gives a 3.0 by 2.0 canvas.
     */
    public static NavigationCanvas canvas(NativeScreenEntity tile, int slot) {
        ScreenSurface.Quad quad = projection(tile, slot).surface;
        double width = Math.abs(quad.topRight.x - quad.topLeft.x) / 16.0;
        double height = Math.hypot(
                quad.bottomRight.y - quad.topRight.y,
                quad.bottomRight.z - quad.topRight.z) / 16.0;
        if (tile.family() == ScreenFamily.SCREEN) {
            var group = NativeScreenChipGroups.group(tile);
            if (group != null) {
                width *= group.columns();
                height *= group.rows();
            }
        }
        return new NavigationCanvas(width, height, false);
    }

    public static boolean activate(
            NativeScreenEntity tile,
            Player player,
            InteractionHand hand,
            Vec3 eye,
            Vec3 end) {
        // Half consoles navigate on slot 1; all other families use slot 0.
        int slot = tile.family() == ScreenFamily.HALF_CONSOLE ? 1 : 0;
        if (hand != InteractionHand.MAIN_HAND || !selected(tile, slot) || !usable(player, tile))
            return false;
        ScreenFamily family = tile.family();
        ScreenFamily.State state = ((NativeScreenBlock) tile.getBlockState().getBlock())
                .screenState(tile.getBlockState());
        var settings = tile.screenSettings();
        // An integrated chip frame takes priority over the canvas. A ray that hits the frame is
        // consumed there: it returns true on the client and calls the chip holder on the server.
        // Diagonals pass their inverted flag and other families their upper flag, and a negative
        // ceiling position is passed as 1.
        if (ScreenChipMount.integrated(family)) {
            var frame = ScreenChipMount.frame(
                    family,
                    state.facing,
                    family == ScreenFamily.DIAGONAL ? state.inverted : state.upper,
                    settings.ceilingMounted(),
                    settings.ceilingPosition() < 0 ? 1 : settings.ceilingPosition(),
                    settings.shallowDiagonal());
            if (frame.hit(eye.x, eye.y, eye.z, end.x, end.y, end.z))
                return tile.getLevel().isClientSide
                        || tile.chips().interact((ServerPlayer) player, hand);
        }

        ScreenControlLayout.Projection projection = projection(tile, slot);
        ScreenControlLayout.Sample sample = projection.sample(
                eye.x, eye.y, eye.z, end.x, end.y, end.z);
        if (sample.column < 0 || sample.column > 128.0
                || sample.line < 0 || sample.line > projection.height)
            return false;
        // u and v are fractions of this one block's surface.
        double u = sample.column / 128.0;
        double v = sample.line / projection.height;
        // For a joined group, the block's cell is split into a column (high 32 bits) and a row
        // (low 32 bits) relative to the group minimum. Columns are mirrored for facing 1 and rows
        // for facing 0. The local fraction is then offset so that u and v span the whole group.
        // Example: in a 3-column group, col 0 with u 0.5 gives (3-1-0+0.5)/3 ≈ 0.833.
        if (family == ScreenFamily.SCREEN) {
            var group = NativeScreenChipGroups.group(tile);
            if (group != null) {
                ScreenJoinGeometry.Basis basis = ScreenJoinGeometry.basis(
                        family, state, settings.ceilingMounted());
                long cell = basis.cell(tile.getBlockPos().getX(),
                        tile.getBlockPos().getY(), tile.getBlockPos().getZ());
                int col = (int) (cell >> 32) - group.minColumn();
                int row = (int) cell - group.minRow();
                if (state.facing == 1)
                    col = group.columns() - 1 - col;
                if (state.facing == 0)
                    row = group.rows() - 1 - row;
                u = (group.columns() - 1 - col + u) / group.columns();
                v = (group.rows() - 1 - row + v) / group.rows();
            }
        }
        // A canvas action of 0 ends the attempt with false.
        int action = canvas(tile, slot).action(u, v);
        if (action == 0)
            return false;
        // Picks the hook for the side the tile's level runs on.
        return (tile.getLevel().isClientSide ? CLIENT : SERVER)
                .action(player, tile, slot, action);
    }

    private NativeScreenNavigation() { }
}
