/*
 * Decides whether a screen-selector tile shows a chip deck, finds the token-slot reader that
 * supplies the chip, builds the deck's geometric frame, and turns player clicks into chip
 * insertion, chip removal or page turning. Integrated console blocks use their own reader, while
 * plain animated screen selectors borrow the reader of their joined group or of a neighbouring
 * chip slot. mount derives a north-facing frame from the block family and mounting flags, rotates
 * it to the block's facing and caches it per block state and variant; bounds and activate both
 * build on that cached frame. activate tries a deck hit first, then falls back to row and column
 * hit testing on the display surface.
 */
package com.evmevel.blocks;

import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.programmer.ProgrammerJournalView;
import com.evmevel.render.InputSurfaceLayout;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.ScreenChipMount;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.tiles.DisplayJoinGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.vehicle.VehicleWorld;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class ScreenChipSupport {
    private ScreenChipSupport() {}

    /**
     * The half-console front input surface, inset by 0.4 in the first of its four inset arguments
     * and by 0 in the rest; it is built once and the same quad is returned by every deck() call.
     */
    private static final ScreenSurface.Quad DECK = ScreenSurface.inset(ScreenSurface.input(
            InputSurfaceLayout.halfConsoleFront()), 0.4D, 0.0D, 0.0D, 0.0D);

    public static ScreenSurface.Quad deck() {
        return DECK;
    }

    /**
     * True for the two half-console kinds, the full console and the diagonal screen, which hold
     * their own chip reader. The display-arm test runs first, so a display arm is excluded even if
     * its class extends one of the accepted ones.
     */
    public static boolean integrated(Block block) {
        return !(block instanceof BlockDisplayArm)
                && (block instanceof BlockDiagonalHalfConsole || block instanceof BlockProgrammableHalfConsole
                || block instanceof BlockProgrammableConsole || block instanceof BlockProgrammableDiagonalScreen);
    }

    /**
     * Half consoles show the chip on surface slot 1 and every other block uses slot 0; the slot
     * arguments of navigationAvailable, available and activate are compared against this value.
     */
    public static int displaySlot(Block block) {
        return block instanceof BlockProgrammableHalfConsole ? 1 : 0;
    }

    /**
     * The deck is active only on an integrated block whose display slot has base texture -4 or -5;
     * a non-integrated block never qualifies.
     */
    public static boolean selected(TileEntityAnimatedScreenSelector tile) {
        return integrated(tile.func_145838_q()) && (tile.baseSurfaceTexture(
                displaySlot(tile.func_145838_q())) == -4 || tile.baseSurfaceTexture(
                displaySlot(tile.func_145838_q())) == -5);
    }

    /**
     * Only a tile in a world whose block class is exactly BlockAnimatedScreenSelector, not a
     * subclass, can have an attached reader, and that reader must be mounted facing away from the
     * display.
     */
    public static TileEntityTokenSlot attached(TileEntityAnimatedScreenSelector tile) {
        if (tile.func_145831_w() == null || tile.func_145838_q().getClass() != BlockAnimatedScreenSelector.class) {
            return null;
        }
        return neighboringReader(tile, true);
    }

    /**
     * Scans the six neighbours in EnumFacing order and returns the first one that passes the
     * world's position check, holds a BlockTokenSlot with chip set, and has a TileEntityTokenSlot.
     * With requireDisplayMount, the slot's FACING must equal the step from the display, e.g. a
     * slot one block east must face EAST. Returns null when there is no world or no match.
     */
    public static TileEntityTokenSlot neighboringReader(TileEntity display, boolean requireDisplayMount) {
        World world = display.func_145831_w();
        if (world == null) {
            return null;
        }
        for (EnumFacing face : EnumFacing.values()) {
            BlockPos at = display.func_174877_v().func_177972_a(face);
            if (world.func_175668_a(at, false)) {
                IBlockState state = world.func_180495_p(at);
                if (state.func_177230_c() instanceof BlockTokenSlot
                        && ((BlockTokenSlot) state.func_177230_c()).chip && (!requireDisplayMount
                        || state.func_177229_b(BlockVandorSwitch.FACING) == face)) {
                    TileEntity reader = world.func_175625_s(at);
                    if (reader instanceof TileEntityTokenSlot) {
                        return (TileEntityTokenSlot) reader;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike available, navigation does not need a reader: the display slot of any integrated
     * block or of an exact BlockAnimatedScreenSelector is enough.
     */
    public static boolean navigationAvailable(TileEntityAnimatedScreenSelector tile, int slot) {
        return slot == displaySlot(tile.func_145838_q()) && (integrated(tile.func_145838_q())
                || tile.func_145838_q().getClass() == BlockAnimatedScreenSelector.class);
    }

    /**
     * Integrated blocks always qualify on their display slot; other tiles need a joined group that
     * has a non-null reader.
     */
    public static boolean available(TileEntityAnimatedScreenSelector tile, int slot) {
        return slot == displaySlot(tile.func_145838_q()) && (integrated(tile.func_145838_q())
                || groupReader(tile) != null);
    }

    public static TileEntityTokenSlot reader(TileEntityAnimatedScreenSelector tile) {
        return integrated(tile.func_145838_q()) ? tile.ownedChipReader() : groupReader(tile);
    }

    /**
     * Only exact BlockAnimatedScreenSelector tiles use group readers; a group with no reader also
     * yields null.
     */
    private static TileEntityTokenSlot groupReader(TileEntityAnimatedScreenSelector tile) {
        if (tile.func_145838_q().getClass() != BlockAnimatedScreenSelector.class) {
            return null;
        }
        ScreenChipGroups.Group group = ScreenChipGroups.group(tile);
        return group == null ? null : group.reader;
    }

    /**
     * Slot 0 of the reader, or the empty stack when no reader is found.
     */
    public static ItemStack stack(TileEntityAnimatedScreenSelector tile) {
        TileEntityTokenSlot reader = reader(tile);
        return reader == null ? ItemStack.field_190927_a : reader.func_70301_a(0);
    }

    /**
     * Chooses the family from the block type and reads UPPER or INVERTED as the upper flag for the
     * two diagonal kinds. Any block not matched falls to DIAGONAL, so its state must carry
     * INVERTED. The frame is expressed for a north-facing block; mount rotates it into place.
     */
    public static MachineMountSurface localMount(IBlockState state, TileEntityAnimatedScreenSelector tile) {
        Block block = state.func_177230_c();
        boolean upper = false;
        ScreenFamily family;
        if (block instanceof BlockDiagonalHalfConsole) {
            family = ScreenFamily.HALF_DIAGONAL;
            upper = (Boolean) state.func_177229_b(BlockDiagonalHalfConsole.UPPER);
        } else if (block instanceof BlockProgrammableHalfConsole) {
            family = ScreenFamily.HALF_CONSOLE;
        } else if (block instanceof BlockProgrammableConsole) {
            family = ScreenFamily.CONSOLE;
        } else {
            family = ScreenFamily.DIAGONAL;
            upper = (Boolean) state.func_177229_b(BlockProgrammableDiagonalScreen.INVERTED);
        }
        ScreenChipMount.Frame frame = ScreenChipMount.local(family, upper, tile.isCeilingMounted(),
                tile.getCeilingPosition(1), tile.isShallowDiagonalScreen());
        return new MachineMountSurface(vector(frame.center), vector(frame.u), vector(frame.v),
                vector(frame.normal), frame.width, frame.height);
    }

    private static Vec3d vector(ScreenChipMount.Point point) {
        return new Vec3d(point.x, point.y, point.z);
    }

    /**
     * Holds four cached frames for each block state; mount is synchronized because this map is
     * shared by every caller.
     */
    private static final Map<IBlockState, MachineMountSurface[]> FRAMES = new HashMap<>();

    /**
     * The variant index is getCeilingPosition(1) for ceiling-mounted half consoles, 3 for shallow
     * diagonal screens and 1 otherwise, so it must stay within 0..3 or the array access throws.
     * Tiles with the same state and variant share one cached frame.
     */
    public static synchronized MachineMountSurface mount(IBlockState state, TileEntityAnimatedScreenSelector tile) {
        int slot = state.func_177230_c() instanceof BlockProgrammableHalfConsole
                && tile.isCeilingMounted() ? tile.getCeilingPosition(1) : 1;
        MachineMountSurface[] frames = FRAMES.computeIfAbsent(state, key -> new MachineMountSurface[4]);
        if (state.func_177230_c() instanceof BlockProgrammableDiagonalScreen && tile.isShallowDiagonalScreen()) {
            slot = 3;
        }
        // Cached per block state and mounting variant, rotated into world orientation.
        if (frames[slot] == null) {
            MachineMountSurface local = localMount(state, tile);
            EnumFacing facing = RedstoneScreenInteractions.facing(state);
            frames[slot] = new MachineMountSurface(rotate(local.center, facing), direction(local.u, facing),
                    direction(local.v, facing), direction(local.normal, facing), local.width, local.height);
        }
        return frames[slot];
    }

    /**
     * Rotates a direction by moving it to the block centre, rotating about that centre and moving
     * it back, so only its orientation changes. Example: u = (1,0,0) facing EAST becomes
     * (1.5,0.5,0.5), then (0.5,0.5,1.5), then (0,0,1).
     */
    private static Vec3d direction(Vec3d v, EnumFacing f) {
        return rotate(v.func_72441_c(0.5D, 0.5D, 0.5D), f).func_178786_a(0.5D, 0.5D, 0.5D);
    }

    /**
     * Rotates a point about the block centre (0.5,0.5,0.5); NORTH and any other unlisted facing
     * return it unchanged. The horizontal facings keep y, while UP and DOWN move the original y
     * offset into z.
     */
    private static Vec3d rotate(Vec3d p, EnumFacing f) {
        double x = p.field_72450_a - 0.5D;
        double y = p.field_72448_b - 0.5D;
        double z = p.field_72449_c - 0.5D;
        switch (f) {
            case EAST: return new Vec3d(0.5D - z, p.field_72448_b, 0.5D + x);
            case SOUTH: return new Vec3d(0.5D - x, p.field_72448_b, 0.5D - z);
            case WEST: return new Vec3d(0.5D + z, p.field_72448_b, 0.5D - x);
            case UP: return new Vec3d(0.5D - x, 0.5D - z, 0.5D - y);
            case DOWN: return new Vec3d(p.field_72450_a, 0.5D + z, 0.5D - y);
            default: return p;
        }
    }

    /**
     * A plate one sixteenth thick spanning z 0 to 0.5, at the bottom of the block or at the top
     * when UPPER is set, defined facing north and then rotated to the block's facing; the state
     * must carry UPPER.
     */
    public static AxisAlignedBB tray(IBlockState state) {
        boolean upper = (Boolean) state.func_177229_b(BlockDiagonalHalfConsole.UPPER);
        return PanelPlacement.rotateFromNorth(new AxisAlignedBB(0.0D, upper ? 15.0D / 16.0D : 0.0D, 0.0D,
                1.0D, upper ? 1.0D : 1.0D / 16.0D, 0.5D), RedstoneScreenInteractions.facing(state));
    }

    /**
     * Encloses the four deck corners and the same corners pushed 0.09 along the normal, so the box
     * gains that thickness. Example: width 0.8 and height 0.5 put the corners at center ±0.4·u
     * ±0.25·v.
     */
    public static AxisAlignedBB bounds(IBlockState state, TileEntityAnimatedScreenSelector tile) {
        MachineMountSurface m = mount(state, tile);
        AxisAlignedBB bounds = null;
        for (int a : new int[] {-1, 1}) for (int b : new int[] {-1, 1}) for (int c : new int[] {0, 1}) {
            Vec3d p = m.center.func_178787_e(m.u.func_186678_a(a * m.width / 2.0D))
                    .func_178787_e(m.v.func_186678_a(b * m.height / 2.0D))
                    .func_178787_e(m.normal.func_186678_a(c * 0.09D));
            AxisAlignedBB point = new AxisAlignedBB(p.field_72450_a, p.field_72448_b, p.field_72449_c,
                    p.field_72450_a, p.field_72448_b, p.field_72449_c);
            bounds = bounds == null ? point : bounds.func_111270_a(point);
        }
        return bounds;
    }

    /**
     * Returns the full quad unchanged for every state and tile.
     */
    public static ScreenSurface.Quad display(IBlockState state, TileEntityAnimatedScreenSelector tile,
            ScreenSurface.Quad full) {
        return full;
    }

    /**
     * Sneaking players and players holding the configurizer are refused before any hit test. On
     * the server outside a vehicle, the player also needs dialog edit permission at the tile's
     * position.
     */
    public static boolean activate(TileEntityAnimatedScreenSelector tile, EntityPlayer player, EnumHand hand,
            Vec3d eye, Vec3d end) {
        if (player.func_70093_af() || player.func_184586_b(hand).func_77973_b() == ModItems.CONFIGURIZER) return false;
        World world = tile.func_145831_w();
        // For a vehicle world the client/server side is read from its parent world.
        World physical = world instanceof VehicleWorld ? ((VehicleWorld) world).parent : world;
        if (!physical.field_72995_K && !(world instanceof VehicleWorld)
                && !ConfigurationAccess.canEditDialog(player, world, tile.func_174877_v())) {
            return false;
        }
        if (selected(tile) && mount(world.func_180495_p(tile.func_174877_v()), tile).hit(eye, end)) {
            // On the client a deck hit only consumes the click; the item moves happen on the
            // server.
            if (physical.field_72995_K) return true;
            TileEntityTokenSlot reader = tile.ownedChipReader();
            ItemStack held = player.func_184586_b(hand);
            // An empty hand takes the chip out of slot 0; if the inventory does not accept it, the
            // stack is passed to the player's other item call with false.
            if (held.func_190926_b()) {
                ItemStack removed = reader.func_70304_b(0);
                if (!removed.func_190926_b() && !player.field_71071_by.func_70441_a(removed)) {
                    player.func_71019_a(removed, false);
                }
            } else if (reader.accepts(held) && reader.func_191420_l()) {
                ItemStack one = held.func_77946_l();
                one.func_190920_e(1);
                reader.func_70299_a(0, one);
                if (!player.field_71075_bZ.field_75098_d) held.func_190918_g(1);
            } else return false;
            // Marks the inventory changed and runs the container's change detection so both sides
            // see the new hand contents.
            player.field_71071_by.func_70296_d();
            player.field_71069_bz.func_75142_b();
            return true;
        }
        // Anything other than a deck hit is a page-turn attempt: rows are tested with a count of
        // 12, and columns span 0 to 128 across one tile.
        int slot = displaySlot(tile.func_145838_q());
        if (!tile.hasChipSurface(slot)) return false;
        int row = RedstoneScreenInteractions.hitRow(world.func_180495_p(tile.func_174877_v()), tile,
                slot, eye, end, 12);
        double column = RedstoneScreenInteractions.hitColumn(world.func_180495_p(tile.func_174877_v()), tile,
                slot, eye, end);
        // Negative results mean a miss, and columns above 128 lie past the surface.
        if (row < 0 || column < 0.0D || column > 128.0D) return false;
        TileEntityAnimatedScreenSelector display = tile;
        // Joined groups page on their owner tile, so this tile's local column is converted to a
        // column across the whole group.
        if (!integrated(tile.func_145838_q())) {
            ScreenChipGroups.Group group = ScreenChipGroups.group(tile);
            if (group == null) return false;
            display = group.owner;
            // Map the hit column of this tile onto the column range of the whole joined group.
            int col = (int) (DisplayJoinGeometry.basis(tile,
                    world.func_180495_p(tile.func_174877_v())).cell(tile.func_174877_v()) >> 32) - group.minColumn;
            // The tile's group column comes from the high 32 bits of its packed cell minus
            // minColumn, and UP-facing selectors mirror it.
            if (world.func_180495_p(tile.func_174877_v()).func_177229_b(BlockAnimatedScreenSelector.FACING)
                    == EnumFacing.UP) col = group.columns - 1 - col;
            // Tiles are placed in reverse column order. Example: with 4 columns, col 0 and a local
            // hit of 32, the result is (3 + 0.25) × 128 / 4 = 104.
            column = ((group.columns - 1 - col) + column / 128.0D) * 128.0D / group.columns;
        }
        ProgrammerJournalView view = display.chipDisplay();
        // With no journal view the click is not consumed.
        if (view == null) return false;
        // Only the server changes the page: a column below 64 steps back and one at 64 or above
        // steps forward, clamped to 0..pages−1. With no pages, min gives −1 and max lifts it to 0.
        if (!physical.field_72995_K) {
            display.chipPage = Math.max(0, Math.min(view.pages.size() - 1,
                    display.chipPage + (column < 64.0D ? -1 : 1)));
            display.func_70296_d();
            // Inside a vehicle, the craft's signal tracker is told of the change instead;
            // otherwise the world gets a block update for the owner with flag 2.
            if (world instanceof VehicleWorld) {
                VehicleWorld carried = (VehicleWorld) world;
                if (carried.craft != null) carried.craft.signals.changed(display.func_174877_v());
            } else world.func_184138_a(display.func_174877_v(), world.func_180495_p(display.func_174877_v()),
                    world.func_180495_p(display.func_174877_v()), 2);
        }
        return true;
    }
}
