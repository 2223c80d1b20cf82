/*
 * Resolves a block position to an adjustable fixture only when the block type and its tile entity
 * agree, then hands out drag callbacks for it. find() checks chair, connected-seat and pilot-seat
 * pairs at their lower half, cockpits through their root, and controls with an adjustable mount.
 * motion() reads the fixture's starting values once, and the returned callback recomputes the
 * target from those start values and the player on every call.
 */
package com.evmevel.items;

import com.evmevel.blocks.BlockBridgeChair;
import com.evmevel.blocks.BlockCockpit;
import com.evmevel.blocks.BlockCockpitPart;
import com.evmevel.blocks.BlockConnectedSeat;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockPushButton;
import com.evmevel.blocks.BlockRockerSwitch;
import com.evmevel.blocks.BlockSignalControl;
import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.display.AlignifierMotion;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityConnectedSeat;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityProgrammableChair;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.util.function.Consumer;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Adjustable fixture at a position whose block and tile entity agree. */
final class AlignifierFixture {
    final TileEntity tile;
    final AlignifierMotion.Fixture kind;

    private AlignifierFixture(TileEntity tile, AlignifierMotion.Fixture kind) {
        this.tile = tile;
        this.kind = kind;
    }

    static AlignifierFixture find(World world, BlockPos pos) {
        // Never look into an unloaded chunk.
        if (!world.func_175667_e(pos)) return null;
        IBlockState state = world.func_180495_p(pos);
        Block block = state.func_177230_c();
        // All three seat kinds are two blocks tall and share the UPPER property from
        // BlockBridgeChair.
        if (block == ModBlocks.PROGRAMMABLE_CHAIR || block instanceof BlockConnectedSeat
                || block == ModBlocks.PILOT_SEAT) {
            // A click on the upper half moves to the other half, which holds the tile entity.
            if (((Boolean) state.func_177229_b((IProperty) BlockBridgeChair.UPPER))) {
                pos = pos.func_177977_b();
            }
            // The moved position must be loaded, hold the same block and be the lower half,
            // otherwise the pair is broken and nothing is returned.
            if (!world.func_175667_e(pos) || world.func_180495_p(pos).func_177230_c() != block
                    || ((Boolean) world.func_180495_p(pos)
                            .func_177229_b((IProperty) BlockBridgeChair.UPPER))) return null;
            TileEntity tile = world.func_175625_s(pos);
            if (block == ModBlocks.PROGRAMMABLE_CHAIR
                    && tile instanceof TileEntityProgrammableChair) {
                return new AlignifierFixture(tile, AlignifierMotion.Fixture.CHAIR);
            }
            if (block instanceof BlockConnectedSeat
                    && tile instanceof TileEntityConnectedSeat) {
                return new AlignifierFixture(tile, AlignifierMotion.Fixture.SEAT);
            }
            if (block == ModBlocks.PILOT_SEAT && tile instanceof TileEntityPilotSeat) {
                return new AlignifierFixture(tile, AlignifierMotion.Fixture.PILOT);
            }
            return null;
        }
        if (block instanceof BlockCockpitPart || block instanceof BlockCockpit) {
            // Any cockpit part leads to the root tile; both the tile's design and the root block's
            // design must be "chair_siderests".
            TileEntityCockpit cockpit = CockpitAssembly.root(world, pos);
            if (cockpit == null || !"chair_siderests".equals(cockpit.design())
                    || !world.func_175667_e(cockpit.func_174877_v())) return null;
            Block anchor = world.func_180495_p(cockpit.func_174877_v()).func_177230_c();
            if (!(anchor instanceof BlockCockpit)
                    || !"chair_siderests".equals(((BlockCockpit) anchor).design)) return null;
            // A matching cockpit is adjusted as a pilot fixture, using the cockpit tile.
            return new AlignifierFixture(cockpit, AlignifierMotion.Fixture.PILOT);
        }
        // Controls with an adjustable mount.
        if (block instanceof BlockIndustrialLever || block instanceof BlockRockerSwitch
                || block instanceof BlockPushButton || block instanceof BlockTokenSlot
                || (block instanceof BlockSignalControl
                && ((BlockSignalControl) block).hasAdjustableBase())) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityRedstoneChannel) {
                return new AlignifierFixture(tile, AlignifierMotion.Fixture.MOUNT);
            }
        }
        return null;
    }

    Consumer<EntityPlayer> motion(AlignifierMotion.FixtureDrag motion, int mode) {
        switch (kind) {
            case CHAIR:
            case SEAT: {
                TileEntityProgrammableChair chair = (TileEntityProgrammableChair) tile;
                if (mode == 1) {
                    int angle = chair.getAngle();
                    // The angle is taken before the callback exists, so every call computes from
                    // the drag-start angle instead of adding to the previous result.
                    return p -> chair.setAngle(motion.direction(
                            angle, kind, p.field_70177_z));
                }
                int height = chair.getHeight();
                // Any mode other than 1 adjusts height.
                return p -> chair.setHeight(height(motion, height, p));
            }
            case PILOT: {
                TileEntityPilotSeat pilot = (TileEntityPilotSeat) tile;
                int height = pilot.getHeight();
                return p -> {
                    int next = height(motion, height, p);
                    // Writes only when the height changes, so repeated calls with the same result
                    // leave the tile untouched.
                    if (next != pilot.getHeight()) pilot.setHeight(next);
                };
            }
            case MOUNT: {
                TileEntityRedstoneChannel control = (TileEntityRedstoneChannel) tile;
                int height = control.getBaseHeight();
                int tilt = control.getBaseTilt();
                int direction = control.getTiltDirection();
                return p -> {
                    // Mode 0 drags height and mode 1 drags tilt and direction; the other values
                    // are read fresh, so only the dragged ones move.
                    int h = mode == 0 ? height(motion, height, p)
                            : control.getBaseHeight();
                    int t = mode == 1 ? motion.tilt(tilt, p.field_70125_A)
                            : control.getBaseTilt();
                    int d = mode == 1 ? motion.direction(direction, kind, p.field_70177_z)
                            : control.getTiltDirection();
                    // configureMount receives all three values together and is skipped when none
                    // differ from the current state.
                    if (h != control.getBaseHeight() || t != control.getBaseTilt()
                            || d != control.getTiltDirection()) control.configureMount(h, t, d);
                };
            }
            default:
                throw new IllegalArgumentException("Invalid fixture kind " + kind);
        }
    }

    private int height(AlignifierMotion.FixtureDrag motion, int start, EntityPlayer player) {
        // Passes the drag-start value, the fixture kind, a vector taken from the player and one of
        // the player's rotation fields to the drag model.
        return motion.height(start, kind, ItemAlignifier.vector(player.func_174824_e(1.0F)),
                player.field_70125_A);
    }
}
