/*
 * Drives the programmable ramp controller through placement, metadata, NBT, platform capture and
 * recovery on the integrated server, then checks its baked block models on the client. The world
 * phase is queued as a server task, and the caller blocks on it, so every world and tile edit
 * happens on the server thread, and the client model loop starts only after that task has
 * finished. Each of the twelve cases clears the same box, places the controller, and carries it
 * through to recovery. A finally block puts the player's position and view back, and any failed
 * requirement throws and ends the run.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockRampController;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityRampController;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

final class RampActiveFaceChecks {
    /**
     * Failures from the server phase come back out of the future's get; failures from the model
     * phase surface directly as IllegalStateException.
     */
    static void run(Minecraft mc) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            // The vehicle attachment checks run first, on the same overworld instance the ramp
            // cases then use.
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            VehicleAttachmentChecks.run(world);
            // The first connected player places the controller, so at least one player must be
            // present.
            EntityPlayerMP player = (EntityPlayerMP)
                mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            BlockRampController block = (BlockRampController) ModBlocks.PROGRAMMABLE_RAMP;
            BlockPos pos = new BlockPos(28, 70, 28);
            // Position, yaw and pitch are saved because each case overrides the player's view, and
            // the finally block must restore it.
            Vec3d old = player.func_174791_d();
            float yaw = player.field_70177_z;
            float pitch = player.field_70125_A;
            int cases = 0;
            try {
                // Four headings times pitch bands −1, 0 and 1 gives twelve cases, which is the
                // count the pass line reports.
                for (EnumFacing horizontal : EnumFacing.field_176754_o) {
                    for (int vertical = -1; vertical <= 1; vertical++) {
                        // Clears the box from −4,−5,−4 to +4,+5,+4 around the controller, so that
                        // stone, redstone or a platform from the previous case cannot affect this
                        // placement.
                        for (BlockPos p : BlockPos.func_177980_a(
                            pos.func_177982_a(-4, -5, -4),
                            pos.func_177982_a(4, 5, 4))) world.func_175698_g(p);
                        // Stands the player half a block into the controller's column, one block
                        // up and two blocks to the south.
                        player.func_70107_b(pos.func_177958_n() + .5,
                            pos.func_177956_o() + 1, pos.func_177952_p() + 2);
                        player.field_70177_z = horizontal.func_185119_l();
                        // Pitch becomes −80 (looking up), 0 or 80 (looking down). For example,
                        // vertical = 1 gives 80, which must select the DOWN scan face.
                        player.field_70125_A = vertical * 80;
                        // The hit face and hit point are fixed, so only the player's yaw and pitch
                        // decide the placement state.
                        IBlockState placed = block.func_180642_a(world, pos,
                            EnumFacing.UP, .5F, .5F, .5F, 0, player);
                        // A vertical view takes priority over the heading: looking up scans UP,
                        // looking down scans DOWN, and a level view scans the heading itself.
                        EnumFacing expectedFace = vertical < 0 ? EnumFacing.UP :
                            vertical > 0 ? EnumFacing.DOWN : horizontal;
                        require(BlockRampController.scanFacing(placed) == expectedFace,
                            "placement follows vertical view or horizontal direction");
                        // The state is written before the placement callback runs, so the tile
                        // entity exists when that callback configures it.
                        world.func_180501_a(pos, placed, 2);
                        block.func_180633_a(world, pos, placed, player,
                            new ItemStack(block));
                        TileEntityRampController tile = (TileEntityRampController)
                            world.func_175625_s(pos);
                        // Even when the scan face is vertical, the tile's travel direction must
                        // stay the horizontal heading.
                        require(tile.rampDirection() == horizontal,
                            "horizontal deployment retained");
                        // Round-trips the placed state through metadata with ACTIVE both off and
                        // on; the scan face and the active bit must both survive.
                        for (boolean active : new boolean[]{false, true}) {
                            IBlockState state = block.func_176203_a(
                                block.func_176201_c(placed.func_177226_a(
                                    BlockRampController.ACTIVE, active)));
                            require(BlockRampController.scanFacing(state) == expectedFace &&
                                state.func_177229_b(BlockRampController.ACTIVE) == active,
                                "six scan faces preserve legacy metadata and active bit");
                        }
                        // Every metadata value from 0 to 7 must map to a state and back to the
                        // same number.
                        for (int legacy = 0; legacy < 8; legacy++) {
                            require(block.func_176201_c(
                                block.func_176203_a(legacy)) == legacy,
                                "legacy controller metadata unchanged");
                        }
                        // The saved NBT is loaded into a fresh tile that has the same world and
                        // position, so the direction check does not depend on the live tile.
                        NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                        TileEntityRampController copy = new TileEntityRampController();
                        copy.func_145834_a(world);
                        copy.func_174878_a(pos);
                        copy.func_145839_a(saved);
                        require(copy.rampDirection() == horizontal,
                            "vertical placement travel direction survives NBT");
                        // Builds a 2×2 stone patch whose corner is one block past the controller
                        // on the scan face, extending along the heading and its clockwise side.
                        // For example, heading NORTH with scan face UP puts stone above the
                        // controller, spanning one block north and one block east.
                        List<BlockPos> sources = new ArrayList<BlockPos>();
                        BlockPos seed = pos.func_177972_a(expectedFace);
                        for (int i = 0; i < 2; i++) {
                            for (int j = 0; j < 2; j++) {
                                BlockPos source = seed.func_177967_a(horizontal, i)
                                    .func_177967_a(horizontal.func_176746_e(), j);
                                sources.add(source);
                                world.func_180501_a(source,
                                    net.minecraft.init.Blocks.field_150348_b
                                        .func_176223_P(), 2);
                            }
                        }
                        // The fourth argument is true only for a DOWN scan face; the other values
                        // are the same in every case.
                        require(tile.configure(player, 2, 8,
                            expectedFace == EnumFacing.DOWN, true, false, false),
                            "configure active-face capture");
                        // The redstone block sits on the side opposite the scan face, so power
                        // reaches the controller without standing in the captured patch.
                        BlockPos rail = pos.func_177972_a(expectedFace.func_176734_d());
                        world.func_180501_a(rail, net.minecraft.init.Blocks.field_150451_bX
                            .func_176223_P(), 3);
                        // Power is re-evaluated directly, so capture has happened before attached
                        // is checked.
                        tile.updatePower();
                        require(tile.attached(), "platform captured through " +
                            expectedFace + " error=" + tile.status);
                        require(tile.rampDirection() == horizontal,
                            "capture does not rotate deployment vertically");
                        // Recovery must succeed, and each of the four stone positions must be
                        // stone again afterwards.
                        require(tile.recover(true), "captured platform safely restored");
                        for (BlockPos source : sources) {
                            require(world.func_180495_p(source).func_177230_c() ==
                                net.minecraft.init.Blocks.field_150348_b,
                                "source material restored");
                        }
                        // The counter rises only after every check in the case has passed.
                        cases++;
                    }
                }
            } finally {
                // Runs even when a check throws: it clears the box and restores the player's
                // position and view, so later checks start from the original state.
                for (BlockPos p : BlockPos.func_177980_a(
                    pos.func_177982_a(-4, -5, -4), pos.func_177982_a(4, 5, 4))) {
                    world.func_175698_g(p);
                }
                player.func_70107_b(old.field_72450_a, old.field_72448_b,
                    old.field_72449_c);
                player.field_70177_z = yaw;
                player.field_70125_A = pitch;
            }
            System.out.println("[evmevel][reprolab] ramp-active-face PASS placements=" +
                cases + " six scan faces, legacy metadata, horizontal travel, capture and recovery");
        }).get();
        // Runs on the calling thread after the server task has finished. Six faces × seven modes ×
        // two activity values gives 84 states.
        BlockRampController block = (BlockRampController) ModBlocks.PROGRAMMABLE_RAMP;
        for (EnumFacing face : EnumFacing.values()) {
            for (int mode = 0; mode < 7; mode++) {
                for (boolean active : new boolean[]{false, true}) {
                    // FACING accepts only horizontal values, so a horizontal active face is paired
                    // with itself and UP or DOWN is paired with NORTH.
                    IBlockState state = block.func_176223_P()
                        .func_177226_a(BlockRampController.ACTIVE_FACE, face)
                        .func_177226_a(BlockRampController.FACING,
                            face.func_176740_k().func_176722_c() ? face : EnumFacing.NORTH)
                        .func_177226_a(BlockRampController.MODE, mode)
                        .func_177226_a(BlockRampController.ACTIVE, active);
                    IBakedModel model = mc.func_175602_ab().func_184389_a(state);
                    // Only the quads culled on the active face itself are searched, and one of
                    // them must use the texture named by MODE_TEXTURES for the mode.
                    List<BakedQuad> quads = model.func_188616_a(state, face, 0);
                    String expected = "evmevel:block/ramp_mode_" +
                        BlockRampController.MODE_TEXTURES[mode];
                    require(quads.stream().anyMatch(q ->
                        q.func_187508_a().func_94215_i().equals(expected)),
                        "active-face model orientation " + face + "/" + mode);
                }
            }
        }
        System.out.println("[evmevel][reprolab] ramp-active-face-models PASS six faces seven modes active/inactive");
    }

    /**
     * Every failure throws with a suite prefix, so the message names both the suite and the
     * expectation that was broken.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("Ramp active face: " + message);
        }
    }
}
