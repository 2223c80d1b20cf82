/*
 * Builds a display grid powered by a wall slider with no redstone channels and checks that every
 * display shows the slider's level and band artwork. It then saves each tile through compressed
 * NBT, removes the tiles, rebuilds them from the saved data, and checks again. It covers seven
 * display families, slider steps 1 to 3, and the slider saved before or after the screens, which
 * is 42 scenarios. reloadedScene builds one such scene and leaves it in place, sending block
 * updates across it.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.DisplayJoinGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntitySignalControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Checks that displays powered by a wall slider without channels keep their
 * signal level and band artwork after their tiles are saved through
 * compressed NBT and reloaded, in both tile orders.
 */
final class DisplayLocalReloadChecks {
    /**
     * The scenario clears the area from BASE−(4,3,4) to BASE+(5,5,5), which holds the grid, the
     * slider and the stone below it.
     */
    private static final BlockPos BASE = new BlockPos(656, 100, 656);

    private static void require(boolean condition, String reason) {
        if (!condition) throw new IllegalStateException("Local display reload: " + reason);
    }

    static void run(WorldServer world) {
        int cases = 0;
        Block[] families = {
                ModBlocks.ANIMATED_SCREEN_SELECTOR,
                ModBlocks.PROGRAMMABLE_FULL_INPUT,
                ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN,
                ModBlocks.PROGRAMMABLE_INPUT,
                ModBlocks.PROGRAMMABLE_CONSOLE,
                ModBlocks.PROGRAMMABLE_HALF_CONSOLE,
                Block.func_149684_b("evmevel:programmable_diagonal_half_screen")
        };
        for (Block family : families) {
            for (int step = 1; step <= 3; step++) {
                for (boolean sourceFirst : new boolean[] { false, true }) {
                    scenario(world, family, step, sourceFirst, BASE);
                    cases++;
                }
            }
        }
        clear(world, BASE);
        System.out.println("[evmevel] display-local-reload PASS cases=" + cases
                + " seven families 3x3 supported joins three powered slider steps"
                + " no channels metadata compressed-NBT deferred-load both tile orders");
    }

    /**
     * Uses step 2 with the slider reloaded last, and does not clear the area, so the reloaded
     * scene stays in the world.
     */
    static void reloadedScene(WorldServer world, BlockPos pos) {
        scenario(world, ModBlocks.ANIMATED_SCREEN_SELECTOR, 2, false, pos);
        // Send block updates across the scene so clients redraw it.
        for (BlockPos marked : BlockPos.func_177980_a(pos.func_177976_e(), pos.func_177982_a(2, 2, 0))) {
            world.func_184138_a(marked, world.func_180495_p(marked), world.func_180495_p(marked), 3);
        }
    }

    private static void clear(WorldServer world, BlockPos base) {
        for (BlockPos pos : BlockPos.func_177980_a(base.func_177982_a(-4, -3, -4), base.func_177982_a(5, 5, 5))) {
            world.func_175698_g(pos);
        }
    }

    /**
     * The first display placed at base is only used to find the join basis and whether the family
     * joins. A joining family gets a 3×3 grid; any other family gets a single display.
     */
    private static void scenario(WorldServer world, Block family, int step,
            boolean sourceFirst, BlockPos base) {
        Block slider = Block.func_149684_b("evmevel:wall_slider");
        for (BlockPos pos : BlockPos.func_177980_a(base.func_177982_a(-4, -3, -4), base.func_177982_a(5, 5, 5))) {
            world.func_175698_g(pos);
        }
        world.func_180501_a(base, family.func_176223_P(), 3);
        TileEntityAnimatedScreenSelector first = (TileEntityAnimatedScreenSelector)
                world.func_175625_s(base);
        DisplayJoinGeometry.Basis basis =
                DisplayJoinGeometry.basis(first, world.func_180495_p(base));
        int side = DisplayJoinGeometry.supportsJoining(first) ? 3 : 1;
        List<BlockPos> screens = new ArrayList<>();
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                // Cell (x, y) is base plus x times steps[0] plus y times steps[2]. For example,
                // (1, 2) is base + steps[0] + 2·steps[2], so the grid lies in the plane those two
                // steps span.
                BlockPos pos = base.func_177982_a(
                        basis.steps[0].func_177958_n() * x + basis.steps[2].func_177958_n() * y,
                        basis.steps[0].func_177956_o() * x + basis.steps[2].func_177956_o() * y,
                        basis.steps[0].func_177952_p() * x + basis.steps[2].func_177952_p() * y);
                world.func_180501_a(pos, family.func_176223_P(), 3);
                TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector)
                        world.func_175625_s(pos);
                // Bands 0 to 3 are set up on every screen so that check can expect the band number
                // as the activated texture.
                for (int band = 0; band < 4; band++)
                    screen.configureActivation(2, band, band, 1, 1);
                screens.add(pos);
            }
        }
        // The slider sits one step before cell (0, 0) along steps[0], with stone under it, and
        // faces up.
        BlockPos source = base.func_177973_b(basis.steps[0]);
        world.func_180501_a(source.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
        world.func_180501_a(source, slider.func_176223_P()
                .func_177226_a(BlockVandorSwitch.FACING, EnumFacing.UP), 3);
        DeferredTileLoad.flush(world);
        TileEntitySignalControl control = (TileEntitySignalControl)
                world.func_175625_s(source);
        // The scenario requires no channels, so the displays can only be powered through local
        // output.
        require(control.getRedstoneChannels().isEmpty(), "fixture has no channel");
        control.setStep(step);
        int level = control.levelForStep(step);
        check(world, screens, source, level, family + " before reload");

        // Save every tile separately through compressed NBT, with the slider
        // either first or last, then unload and reload them in that order.
        List<BlockPos> cells = new ArrayList<>(screens);
        if (sourceFirst) cells.add(0, source); else cells.add(source);
        Map<BlockPos, IBlockState> states = new LinkedHashMap<>();
        Map<BlockPos, NBTTagCompound> saved = new LinkedHashMap<>();
        for (BlockPos pos : cells) {
            IBlockState old = world.func_180495_p(pos);
            // Each state is rebuilt from its metadata, so the reload keeps only what metadata
            // encodes, not the full live state.
            states.put(pos, old.func_177230_c().func_176203_a(
                    old.func_177230_c().func_176201_c(old)));
            saved.put(pos, persist(world.func_175625_s(pos)));
        }
        // Every tile is unloaded and removed before any is rebuilt, so no reloaded tile can read a
        // neighbour that is still live.
        for (BlockPos pos : cells) {
            world.func_175625_s(pos).onChunkUnload();
            world.func_175713_t(pos);
        }
        for (BlockPos pos : cells) {
            // Flag 2 is used when putting the block back, then a tile is built from the saved NBT,
            // set in the world and given onLoad, in the same order as cells.
            world.func_180501_a(pos, states.get(pos), 2);
            TileEntity loaded = TileEntity.func_190200_a(world, saved.get(pos));
            require(loaded != null, "saved tile factory");
            world.func_175690_a(pos, loaded);
            loaded.onLoad();
        }
        // The flush lets tiles that deferred work in onLoad finish it before the second check.
        DeferredTileLoad.flush(world);
        check(world, screens, source, level, family + " after reload sourceFirst="
                + sourceFirst);
    }

    /**
     * Writes the tile's NBT to a compressed byte stream and reads it back, so only data that
     * survives that encoding reaches the reload. An IOException is rethrown as
     * IllegalStateException.
     */
    private static NBTTagCompound persist(TileEntity tile) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CompressedStreamTools.func_74799_a(
                    tile.func_189515_b(new NBTTagCompound()), bytes);
            return CompressedStreamTools.func_74796_a(
                    new ByteArrayInputStream(bytes.toByteArray()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void check(WorldServer world, List<BlockPos> screens,
            BlockPos source, int level, String context) {
        // The slider's own output is read from its block state toward EAST and must equal
        // levelForStep before the screens are checked.
        int physical = world.func_180495_p(source)
                .func_185911_a(world, source, EnumFacing.EAST);
        require(physical == level, context + " Wall Slider physical output="
                + physical + " expected=" + level);
        for (BlockPos pos : screens) {
            TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector)
                    world.func_175625_s(pos);
            require(screen.getSignalLevel() == level, context + " display=" + pos
                    + " actual=" + screen.getSignalLevel() + " expected=" + level);
            // Levels up to 5 give band 1, 6 to 10 give band 2, and higher levels give band 3. For
            // example, level 7 expects band 2 and texture 2 in the activation slot.
            int band = level <= 5 ? 1 : level <= 10 ? 2 : 3;
            require(screen.activationState() == band && screen.getSurfaceTexture(
                    screen.activationSurfaceSlot()) == band, context + " band artwork");
        }
    }

    private DisplayLocalReloadChecks() {}
}
