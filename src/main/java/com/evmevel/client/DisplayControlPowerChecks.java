/*
 * Places each display family on Stone or a Programmable Block with a lever beside that support
 * block, then flips the lever on, off and on. After each flip it checks the display's signal
 * level, its activation band and its two surface textures. It then places a rocker switch in each
 * of the six mounts and each of three settings, clicks it six times, and checks its latch, its
 * block state, a neighbouring lamp and channel output. A case that throws IllegalStateException is
 * recorded and the run continues. The player's flag read into sneaking is cleared for the run, and
 * the test area is wiped in the finally block.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableDiagonalScreen;
import com.evmevel.blocks.BlockProgrammableHalfConsole;
import com.evmevel.blocks.BlockProgrammableInput;
import com.evmevel.blocks.BlockRockerSwitch;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLever;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Audit of physical conduction.  Levers are used as players use them, powering
 * each display through the block below it; rocker switches are toggled on every
 * mount with local, channel and local-disabled output.
 */
final class DisplayControlPowerChecks {
    /**
     * Centre of the test cube that clear wipes, two blocks out in every direction. Every lever,
     * support and lamp placed below sits within one block of it.
     */
    private static final BlockPos POS = new BlockPos(704, 100, 704);

    /**
     * Checks throw IllegalStateException so that run can catch them per case and add the context.
     */
    private static void require(boolean condition, String reason) {
        if (!condition) throw new IllegalStateException(reason);
    }

    static void run(WorldServer world, EntityPlayerMP player) {
        List<String> failures = new ArrayList<>();
        // The flag is saved and cleared before any click, so every interaction runs with it false;
        // the finally block restores it.
        boolean sneaking = player.func_70093_af();
        player.func_70095_a(false);
        int total = 0;
        try {
            // The last family is looked up by registry name, and conduction casts the tile of
            // every family here to TileEntityAnimatedScreenSelector.
            Block[] displays = {ModBlocks.ANIMATED_SCREEN_SELECTOR,
                    ModBlocks.PROGRAMMABLE_FULL_INPUT,
                    ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN,
                    ModBlocks.PROGRAMMABLE_INPUT,
                    ModBlocks.PROGRAMMABLE_CONSOLE,
                    ModBlocks.PROGRAMMABLE_HALF_CONSOLE,
                    Block.func_149684_b("evmevel:programmable_diagonal_half_screen")};
            for (Block display : displays) {
                for (Block support : new Block[] { Blocks.field_150348_b, ModBlocks.PROGRAMMABLE_BLOCK }) {
                    // Cases are 7 displays times 2 supports times the length of this facing array
                    // squared, because both loops walk the same array.
                    for (EnumFacing facing : EnumFacing.field_176754_o) {
                        for (EnumFacing leverFacing : EnumFacing.field_176754_o) {
                            String context = display + " support=" + support
                                    + " facing=" + facing + " lever=" + leverFacing;
                            // Only IllegalStateException is recorded; any other exception, such as
                            // a failed cast, leaves the loops and still reaches the finally block.
                            try {
                                conduction(world, player, display, support, facing, leverFacing);
                            } catch (IllegalStateException failure) {
                                failures.add(context + ": " + failure.getMessage());
                            }
                            total++;
                        }
                    }
                }
            }

            // The rocker cases come to 6 mounts times 3 settings, which is 18.
            BlockRockerSwitch rocker = (BlockRockerSwitch) Block.func_149684_b("evmevel:rocker_switch");
            for (EnumFacing mount : EnumFacing.values()) {
                for (int mode : new int[] { 0, 1, 2 }) {
                    try {
                        rocker(world, player, rocker, mount, mode);
                    } catch (IllegalStateException failure) {
                        failures.add("rocker mount=" + mount + " setting=" + mode
                                + ": " + failure.getMessage());
                    }
                    total++;
                }
            }
        } finally {
            player.func_70095_a(sneaking);
            clear(world);
        }
        // At most 12 failures are printed, but the exception below reports the full count and the
        // first failure.
        for (int i = 0; i < Math.min(12, failures.size()); i++) {
            System.out.println("[evmevel] local-control FAIL " + failures.get(i));
        }
        require(failures.isEmpty(), "Local control power cases=" + total +
                " failed=" + failures.size() + " first=" +
                (failures.isEmpty() ? "" : failures.get(0)));
        System.out.println("[evmevel] local-control-power PASS cases=" + total
                + " seven display families all facings lever through Stone/Programmable Block below; rocker six mounts repeated On-Off-On local/channel/local-disabled native lamps");
    }

    /**
     * Removes every block in the 5×5×5 cube around POS, so each case starts with no leftover
     * levers, lamps or tiles.
     */
    private static void clear(WorldServer world) {
        for (BlockPos p : BlockPos.func_177980_a(POS.func_177982_a(-2, -2, -2), POS.func_177982_a(2, 2, 2))) {
            world.func_175698_g(p);
        }
    }

    /**
     * One lever case: the display sits at POS over the support, and the lever is mounted on the
     * support's leverFacing side. Power must therefore pass from the lever, through the support
     * and into the display above it.
     */
    private static void conduction(WorldServer world, EntityPlayerMP player,
            Block display, Block support, EnumFacing facing, EnumFacing leverFacing) {
        clear(world);
        IBlockState state = display.func_176223_P();
        // Each family group takes its FACING property from a different block class; families
        // outside the first two groups use BlockAnimatedScreenSelector.FACING.
        if (display instanceof BlockProgrammableInput) {
            state = state.func_177226_a((IProperty) BlockProgrammableInput.FACING, facing);
        } else if (display instanceof BlockProgrammableDiagonalScreen) {
            state = state.func_177226_a((IProperty) BlockProgrammableDiagonalScreen.FACING, facing);
        } else {
            state = state.func_177226_a(BlockAnimatedScreenSelector.FACING, facing);
        }
        world.func_180501_a(POS.func_177977_b(), support.func_176223_P(), 3);
        world.func_180501_a(POS, state, 3);
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                world.func_175625_s(POS);
        // Sets up activation on bands 0 to 3. The checks below expect the activated surface to
        // show texture 3 at level 15 and texture 0 when unpowered.
        for (int band = 0; band < 4; band++) tile.configureActivation(2, band, band, 1, 1);

        BlockPos lever = POS.func_177977_b().func_177972_a(leverFacing);
        // The lever's orientation comes from leverFacing, so it is attached to the support face it
        // stands against.
        world.func_180501_a(lever, Blocks.field_150442_at.func_176223_P().func_177226_a(
                BlockLever.field_176360_a,
                BlockLever.EnumOrientation.func_176856_a(leverFacing, EnumFacing.NORTH)), 3);
        // Pending tile loads are flushed before the first click, so the display reacts to the
        // lever rather than to a half-loaded tile.
        DeferredTileLoad.flush(world);
        // Each pass clicks the lever once as the player would. The three states expected in turn
        // are on (15, band 3), off (0, band 0) and on again, which also catches a display that
        // fails to return to power.
        for (boolean on : new boolean[] { true, false, true }) {
            Blocks.field_150442_at.func_180639_a(world, lever, world.func_180495_p(lever), player,
                    EnumHand.MAIN_HAND, leverFacing, 0.5F, 0.5F, 0.5F);
            int expected = on ? 15 : 0;
            require(tile.getSignalLevel() == expected, "conducted power=" +
                    tile.getSignalLevel() + " expected=" + expected);
            require(tile.activationState() == (on ? 3 : 0), "wrong display band");
            // The half console activates surface slot 1; every other family activates slot 0. The
            // other slot must keep its base texture.
            int activeSlot = display instanceof BlockProgrammableHalfConsole ? 1 : 0;
            require(tile.getSurfaceTexture(activeSlot) == (on ? 3 : 0), "wrong activated surface");
            require(tile.getSurfaceTexture(1 - activeSlot)
                    == tile.baseSurfaceTexture(1 - activeSlot), "shared controls changed");
        }
    }

    /**
     * The three settings are: 0 has no channels and local output; 1 has channel 63177 and local
     * output; 2 has the same channel with local output disabled.
     */
    private static void rocker(WorldServer world, EntityPlayerMP player, BlockRockerSwitch rocker,
            EnumFacing mount, int mode) {
        clear(world);
        // The stone support is on the side opposite the mount direction, and the lamp is on the
        // mount side.
        BlockPos support = POS.func_177972_a(mount.func_176734_d());
        BlockPos lamp = POS.func_177972_a(mount);
        world.func_180501_a(support, Blocks.field_150348_b.func_176223_P(), 3);
        world.func_180501_a(lamp, Blocks.field_150379_bu.func_176223_P(), 3);
        world.func_180501_a(POS, rocker.func_176223_P().func_177226_a(
                BlockVandorSwitch.FACING, mount), 3);
        DeferredTileLoad.flush(world);
        TileEntityRedstoneChannel tile = (TileEntityRedstoneChannel) world.func_175625_s(POS);
        // The last argument turns local output off only for setting 2; the 16 is passed through
        // unchanged in all settings.
        TransmitterSlots.configure(tile, mode == 0 ? ChannelList.EMPTY : ChannelList.of(63177),
                16, mode != 2);

        // Clicks 0, 2 and 4 turn the switch on and clicks 1, 3 and 5 turn it off, so a latch that
        // fails to toggle is caught on any of the six.
        for (int click = 0; click < 6; click++) {
            boolean localOn = (click & 1) == 0;
            rocker.func_180639_a(world, POS, world.func_180495_p(POS), player,
                    EnumHand.MAIN_HAND, mount, 0.5F, 0.5F, 0.5F);
            require(tile.isLocalOn() == localOn, "toggle latch click=" + click);
            require((Boolean) world.func_180495_p(POS).func_177229_b((IProperty) BlockVandorSwitch.ON) == localOn,
                    "toggle block state click=" + click);

            // A lit lamp only goes dark on its scheduled tick; run that tick
            // now so the check below sees the settled lamp state.
            if (!localOn && world.func_180495_p(lamp).func_177230_c() == Blocks.field_150374_bv) {
                Blocks.field_150374_bv.func_180650_b(world, lamp,
                        world.func_180495_p(lamp), world.field_73012_v);
            }
            boolean vanillaOn = world.func_180495_p(lamp).func_177230_c() == Blocks.field_150374_bv;
            // The lamp must be lit only when the switch is on and local output is enabled. The
            // message includes the world's power reading at the lamp to help find the failure.
            require(vanillaOn == (localOn && mode != 2), "lamp missed notification click=" +
                    click + " physical=" + world.func_175640_z(lamp));
            // With a channel configured (settings 1 and 2), the level at the lamp on channel 63177
            // must follow the switch: 15 when on and 0 when off, even when local output is
            // disabled.
            if (mode > 0) require(RedstoneChannels.level(world, lamp, 63177)
                    == (localOn ? 15 : 0), "channel output click=" + click);
        }
    }

    private DisplayControlPowerChecks() {}
}
