/*
 * Runs a scripted series of in-game render and dialog checks, one step per call to tick, keyed on
 * a static counter that each call advances. At fixed counts it builds test scenes and moves the
 * player inside lambdas given to func_152344_a and awaited with get(). It moves the client player
 * to match, writes PNG screenshots into the output directory, and opens block dialogs whose client
 * screen and server container are then compared. The gaps between counts give the world and
 * screens time to update before the next step reads them. Any failed check throws, and tick
 * returns true only at count 690.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.container.ContainerProgrammableGlass;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

final class GlassVisualChecks {
    /**
     * Number of tick calls so far. Each step fires only when this equals one exact value, and
     * nothing here resets it.
     */
    private static int ticks;

    static boolean tick(Minecraft mc, File output) throws Exception {
        // When this system property is true, the whole run is handed off and this counter is never
        // advanced.
        if (Boolean.getBoolean("evmevel.glassFrameChunkChecksOnly")) {
            return ProgrammableGlassFrameChunkChecks.tick(mc, output);
        }
        ticks++;
        mc.field_71474_y.field_82881_y = false;
        // Runs on the first call only, before any scene is built: it closes any open screen, sets
        // the tutorial to NONE and sets field_151451_c to 4.
        if (ticks == 1) {
            mc.func_147108_a(null);
            mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
            mc.field_71474_y.field_151451_c = 4;
        }
        if (ticks == 80) {
            // The suites and galleries run inside this lambda, and get() blocks until it finishes,
            // so the scenes exist before the client teleport below.
            mc.func_71401_C().func_152344_a(() -> {
                // get(0) takes the first listed player; if the list is empty it throws and the run
                // aborts.
                EntityPlayerMP player =
                        (EntityPlayerMP) mc.func_71401_C().func_184103_al()
                                .func_181057_v().get(0);
                MaterialRuntimeChecks.run(player);
                GlassAppearanceRuntimeChecks.run(player);
                JoinedGlassRuntimeChecks.run(player);
                JoinedGlassRuntimeChecks.buildGallery(player.field_70170_p);
                GlassAppearanceRuntimeChecks.buildGallery(player.field_70170_p);
                player.field_71075_bZ.field_75101_c = true;
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                player.field_71135_a.func_147364_a(45, 7, 33, 0f, 20f);
            }).get();
            // The client player gets the same position and angles as the server-side teleport, so
            // both sides agree at once.
            mc.field_71439_g.field_71075_bZ.field_75101_c = true;
            mc.field_71439_g.field_71075_bZ.field_75100_b = true;
            mc.field_71439_g.func_70080_a(45, 7, 33, 0f, 20f);
            mc.field_71474_y.field_74319_N = true;
        }
        // Sixty calls after the teleport, the screenshot-based suites run and the first image is
        // saved. Then the plain glass dialog at (42, 5, 40) opens with gui id 4.
        if (ticks == 140) {
            DoorAppearanceRuntimeChecks.run(mc, output);
            GlassJoinContourChecks.run(mc, output);
            GlassInsertLightingChecks.run(mc, output);
            TrapdoorFrameChecks.run(mc, output);
            RuntimeResourceChecks.animations(mc);
            GlassAppearanceRuntimeChecks.checkRenderMeshes(mc.field_71441_e, output);
            save(mc, output, "glass-strengths-and-frames");
            mc.field_71474_y.field_74319_N = false;
            openDialog(mc, new BlockPos(42, 5, 40), 4);
        }
        // Twenty calls later the dialog must be open. Presses go through the screen's action
        // handler with throwaway GuiButton objects, where only the id matters, and choose(0) falls
        // between the second and third presses.
        if (ticks == 160) {
            checkDialog(mc, false);
            ProgrammableDialogRuntimeChecks.check(mc);
            ((GuiProgrammableGlass) mc.field_71462_r).func_146284_a(
                    new GuiButton(4, 0, 0, ""));
            ((GuiProgrammableGlass) mc.field_71462_r).func_146284_a(
                    new GuiButton(5, 0, 0, ""));
            ((GuiProgrammableGlass) mc.field_71462_r).choose(0);
            ((GuiProgrammableGlass) mc.field_71462_r).func_146284_a(
                    new GuiButton(6, 0, 0, ""));
        }
        // Another 20 calls pass before checking again, so the client and server tiles compared by
        // checkDialog have had time to match before the screenshot.
        if (ticks == 180) {
            checkDialog(mc, false);
            ProgrammableDialogRuntimeChecks.check(mc);
            save(mc, output, "glass-regular-settings");
            // Gui id 0 at (42, 5, 43) opens the wall-style screen that checkDialog(mc, true)
            // expects at that position.
            openDialog(mc, new BlockPos(42, 5, 43), 0);
        }
        if (ticks == 200) {
            // Same pattern as the plain dialog, but with button ids 113 to 116 and choose(0)
            // between the second and third presses.
            checkDialog(mc, true);
            ProgrammableDialogRuntimeChecks.check(mc);
            ((GuiProgrammableWall) mc.field_71462_r).func_146284_a(
                    new GuiButton(113, 0, 0, ""));
            ((GuiProgrammableWall) mc.field_71462_r).func_146284_a(
                    new GuiButton(114, 0, 0, ""));
            ((GuiProgrammableWall) mc.field_71462_r).choose(0);
            ((GuiProgrammableWall) mc.field_71462_r).func_146284_a(
                    new GuiButton(115, 0, 0, ""));
            ((GuiProgrammableWall) mc.field_71462_r).func_146284_a(
                    new GuiButton(116, 0, 0, ""));
        }
        // Closes the dialog and places both the server and client player to frame the bare joined
        // edges. This does the same as camera, written out.
        if (ticks == 220) {
            checkDialog(mc, true);
            ProgrammableDialogRuntimeChecks.check(mc);
            save(mc, output, "glass-diagonal-settings");
            mc.field_71439_g.func_71053_j();
            mc.field_71474_y.field_74319_N = true;
            mc.func_71401_C().func_152344_a(() -> ((EntityPlayerMP) mc.func_71401_C()
                    .func_184103_al().func_181057_v().get(0)).field_71135_a
                    .func_147364_a(45.5, 5, 47, 0f, 30f)).get();
            mc.field_71439_g.func_70080_a(45.5, 5, 47, 0f, 30f);
        }
        if (ticks == 250) {
            save(mc, output, "glass-bare-joined-edges");
            mc.func_71401_C().func_152344_a(() -> ((EntityPlayerMP) mc.func_71401_C()
                    .func_184103_al().func_181057_v().get(0)).field_71135_a
                    .func_147364_a(41, 7, 60, -35f, 25f)).get();
            mc.field_71439_g.func_70080_a(41, 7, 60, -35f, 25f);
        }
        // From here on, each step saves the view set by the previous step and then moves the
        // camera for the next one, leaving about 30 calls for rendering.
        if (ticks == 280) {
            save(mc, output, "glass-w-joined-edges");
            camera(mc, 57.5, 8, 41, 0f, 42f);
        }
        if (ticks == 310) {
            save(mc, output, "glass-closed-frame-top-regular-diagonal");
            camera(mc, 57.5, 3.5, 41, 0f, -21f);
        }
        if (ticks == 340) {
            save(mc, output, "glass-closed-frame-bottom-regular-diagonal");
            camera(mc, 61, 6, 43, 67f, 16f);
        }
        // After saving, it builds an opacity grid: 2 block types times 4 tints, each a 2x2 patch
        // with one more block placed per cell.
        if (ticks == 370) {
            save(mc, output, "glass-closed-frame-side-regular-diagonal");
            mc.func_71401_C().func_152344_a(() -> {
                for (int type = 0; type < 2; type++) {
                    for (int tint = 0; tint < 4; tint++) {
                        BlockPos p =
                                new BlockPos(70 + (2 - tint) * 3, 5, 40 + type * 4);
                        for (int dx = 0; dx < 2; dx++) {
                            for (int dy = 0; dy < 2; dy++) {
                                BlockPos cell = p.func_177982_a(dx, dy, 0);
                                mc.func_71401_C().func_130014_f_().func_180501_a(cell,
                                        (type == 0 ?
                                                Block.func_149684_b(
                                                        "evmevel:programmable_glass") :
                                                ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS)
                                                .func_176223_P(), 3);
                                // The material stays at 0 for every patch, so only the tint
                                // differs across the grid.
                                NBTTagCompound appearance = new NBTTagCompound();
                                appearance.func_74768_a("glass_material", 0);
                                appearance.func_74768_a("glass_tint", tint);
                                ProgrammableSettings
                                        .apply(mc.func_71401_C().func_130014_f_(), cell,
                                                appearance);
                                // For every cell, a second block goes at cell.func_177970_e(2),
                                // which gives each patch its own backing row.
                                mc.func_71401_C().func_130014_f_().func_180501_a(
                                        cell.func_177970_e(2),
                                        Blocks.field_150340_R.func_176223_P(), 3);
                            }
                        }
                    }
                }
            }).get();
            // This step waits 40 calls instead of 30 before the save at 410, after the blocks
            // placed above.
            camera(mc, 73.5, 9, 33, 0f, 24f);
        }
        if (ticks == 410) {
            save(mc, output, "glass-material-opacity");
            camera(mc, 92.5, 7, 32, 0f, 18f);
        }
        if (ticks == 440) {
            // The joined-glass render checks run against the client world just before this
            // screenshot.
            JoinedGlassRuntimeChecks.renderChecks(mc.field_71441_e);
            save(mc, output, "glass-joined-tile-stretch");
            camera(mc, 92.5, 7, 40, 0f, 18f);
        }
        if (ticks == 470) {
            save(mc, output, "diagonal-glass-joined-tile-stretch");
            mc.field_71474_y.field_74319_N = false;
            // Shows the HUD again and opens the screen at (106, 5, 56), which steps 490 and 510
            // use.
            openDialog(mc, new BlockPos(106, 5, 56), 0);
        }
        if (ticks == 490) {
            GuiProgrammableWall gui = (GuiProgrammableWall) mc.field_71462_r;
            gui.func_146284_a(new GuiButton(129, 0, 0, ""));
            ProgrammableDialogRuntimeChecks.check(mc);
            // Step 510 fails unless the client tile at (106, 5, 56) reports shade 19 after this
            // selection and the press of 113.
            gui.choose(0x10000013);
            gui.func_146284_a(new GuiButton(113, 0, 0, ""));
        }
        // The shade is read from the client-side tile; checkWindowDialog then compares the rest
        // with the server tile.
        if (ticks == 510) {
            if (((TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(
                    new BlockPos(106, 5, 56))).getGlassShade() != 19)
                throw new IllegalStateException(
                        "Gold glass picker did not select shade 19");
            checkWindowDialog(mc, new BlockPos(106, 5, 56));
            save(mc, output, "porthole-glass-settings");
            openDialog(mc, new BlockPos(106, 5, 64), 0);
        }
        // Same flow for the second porthole at (106, 5, 64), here choosing 0 and pressing 115
        // before 113.
        if (ticks == 530) {
            GuiProgrammableWall gui = (GuiProgrammableWall) mc.field_71462_r;
            gui.func_146284_a(new GuiButton(129, 0, 0, ""));
            gui.choose(0);
            gui.func_146284_a(new GuiButton(115, 0, 0, ""));
            gui.func_146284_a(new GuiButton(113, 0, 0, ""));
            ProgrammableDialogRuntimeChecks.check(mc);
        }
        if (ticks == 550) {
            checkWindowDialog(mc, new BlockPos(106, 5, 64));
            save(mc, output, "diagonal-porthole-glass-settings");
            // Closes the screen and shows the world view for the two remaining stretch
            // screenshots.
            mc.field_71439_g.func_71053_j();
            mc.field_71474_y.field_74319_N = true;
            camera(mc, 92.5, 7, 48, 0f, 18f);
        }
        if (ticks == 580) {
            save(mc, output, "porthole-joined-tile-stretch");
            camera(mc, 92.5, 7, 56, 0f, 18f);
        }
        if (ticks == 610) {
            save(mc, output, "diagonal-porthole-joined-tile-stretch");
            camera(mc, 143, 6.5, 34.5, 14f, 15f);
        }
        // After saving, it places a door at x 150 and a trapdoor at x 154 on the server, each on a
        // stone block one below. Each block's func_180633_a is then called with a new ItemStack of
        // itself.
        if (ticks == 650) {
            save(mc, output, "porthole-octagon-wall-pipes");
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player =
                        (EntityPlayerMP) mc.func_71401_C().func_184103_al()
                                .func_181057_v().get(0);
                Block[] blocks = {Block
                        .func_149684_b("evmevel:programmable_door"),
                        ModBlocks.PROGRAMMABLE_TRAPDOOR};
                for (int i = 0; i < blocks.length; i++) {
                    BlockPos pos = new BlockPos(150 + i * 4, 5, 40);
                    player.field_70170_p.func_180501_a(pos.func_177977_b(),
                            Blocks.field_150348_b.func_176223_P(), 3);
                    player.field_70170_p.func_180501_a(pos, blocks[i].func_176223_P(),
                            3);
                    blocks[i].func_180633_a(player.field_70170_p, pos,
                            player.field_70170_p.func_180495_p(pos), player,
                            new ItemStack(blocks[i]));
                }
            }).get();
            mc.field_71474_y.field_74319_N = false;
            // Gui id 3 at the door must give GuiSpaceDoor, and gui id 9 at the trapdoor must give
            // GuiProgrammableTrapdoor. Both are checked 20 calls later.
            openDialog(mc, new BlockPos(150, 5, 40), 3);
        }
        if (ticks == 670) {
            if (!(mc.field_71462_r instanceof GuiSpaceDoor))
                throw new IllegalStateException("shared door picker did not open");
            ProgrammableDialogRuntimeChecks.check(mc);
            openDialog(mc, new BlockPos(154, 5, 40), 9);
        }
        if (ticks == 690) {
            if (!(mc.field_71462_r instanceof GuiProgrammableTrapdoor))
                throw new IllegalStateException(
                        "shared trapdoor picker did not open");
            ProgrammableDialogRuntimeChecks.check(mc);
            // Reaching this line means every earlier step ran without throwing, so it reports PASS
            // and ends the run with true.
            System.out.println("[evmevel] glass-render-live PASS strengths, "
                    + "closed frame caps, W joins, joined materials, porthole palettes "
                    + "and dialogs, opaque octagonal Wall Pipes example, "
                    + "shared door and trapdoor dialogs");
            return true;
        }
        // Every count that is not the final step returns false, so the caller keeps calling.
        return false;
    }

    /**
     * Moves the server-side player first and waits for it, then sets the client player to the same
     * place and angles, so the view changes right away.
     */
    private static void camera(Minecraft mc, double x, double y, double z, float yaw,
            float pitch) throws Exception {
        mc.func_71401_C().func_152344_a(() -> ((EntityPlayerMP) mc.func_71401_C()
                .func_184103_al().func_181057_v().get(0)).field_71135_a
                .func_147364_a(x, y, z, yaw, pitch)).get();
        mc.field_71439_g.func_70080_a(x, y, z, yaw, pitch);
    }

    /**
     * Closes the client screen and places both players 1.5 blocks before the target. It lays stone
     * below them and then opens gui id on the server. For (42, 5, 40), the player goes to (42.5,
     * 5, 38.5) and the stone to (42, 4, 38).
     */
    private static void openDialog(Minecraft mc, BlockPos pos, int gui)
            throws Exception {
        mc.func_147108_a(null);
        mc.field_71439_g.func_70080_a(pos.func_177958_n() + .5, pos.func_177956_o(),
                pos.func_177952_p() - 1.5, 0f, 10f);
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP player =
                    (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v()
                            .get(0);
            // On the server it closes any open container and sets the ability flags. It also
            // zeroes the vertical motion so the player does not drift away from the dialog target.
            player.func_71053_j();
            player.field_71075_bZ.field_75101_c = true;
            player.field_71075_bZ.field_75100_b = true;
            player.field_70181_x = 0;
            player.func_71016_p();
            player.field_70170_p.func_180501_a(pos.func_177982_a(0, -1, -2),
                    Blocks.field_150348_b.func_176223_P(), 3);
            player.field_71135_a.func_147364_a(pos.func_177958_n() + .5,
                    pos.func_177956_o(), pos.func_177952_p() - 1.5, 0f, 10f);
            player.openGui(EvmeVel.instance, gui, player.field_70170_p,
                    pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }).get();
    }

    /**
     * The screen type is checked first. Then the server container must be the matching type and
     * pass func_75145_c, and the server tile's tint, frame, material and stretch must equal the
     * client tile's, or it throws.
     */
    private static void checkDialog(Minecraft mc, boolean diagonal) throws Exception {
        if (!(diagonal ? mc.field_71462_r instanceof GuiProgrammableWall :
                mc.field_71462_r instanceof GuiProgrammableGlass))
            throw new IllegalStateException(
                    "Glass dialog did not open through server container");
        // The position is fixed to match the dialogs opened at steps 140 and 180: z 40 for plain
        // glass, 43 for diagonal.
        BlockPos pos = new BlockPos(42, 5, diagonal ? 43 : 40);
        // Tint and frame are read on this thread before the lambda, which captures them for
        // comparison.
        TileEntity clientTile = mc.field_71441_e.func_175625_s(pos);
        int tint = diagonal ? ((TileEntityAnimatedScreenSelector) clientTile).getGlassTint() : ((TileEntityProgrammableGlass) clientTile).getTint();
        boolean frame = diagonal ? ((TileEntityAnimatedScreenSelector) clientTile).isGlassFramed() : ((TileEntityProgrammableGlass) clientTile).isFramed();
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP player = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            boolean correct = diagonal ? player.field_71070_bA instanceof ContainerAnimatedScreenSelector : player.field_71070_bA instanceof ContainerProgrammableGlass;
            // The message includes the container's class name, the player position and the squared
            // distance to help tell a wrong container from being out of reach.
            if (!correct || !player.field_71070_bA.func_75145_c(player))
                throw new IllegalStateException("Glass dialog server container is missing or out of reach: container=" + player.field_71070_bA.getClass().getSimpleName() + ", player=" + player.func_174791_d() + ", target=" + pos + ", distanceSq=" + player.func_174818_b(pos));
            TileEntity tile = player.field_70170_p.func_175625_s(pos);
            int actualTint = diagonal ? ((TileEntityAnimatedScreenSelector) tile).getGlassTint() : ((TileEntityProgrammableGlass) tile).getTint();
            boolean actualFrame = diagonal ? ((TileEntityAnimatedScreenSelector) tile).isGlassFramed() : ((TileEntityProgrammableGlass) tile).isFramed();
            int material = diagonal ? ((TileEntityAnimatedScreenSelector) clientTile).getGlassMaterial() : ((TileEntityProgrammableGlass) clientTile).getMaterial();
            if (material != (diagonal ? ((TileEntityAnimatedScreenSelector) tile).getGlassMaterial() : ((TileEntityProgrammableGlass) tile).getMaterial()))
                throw new IllegalStateException(
                        "Glass material did not synchronize to server");
            boolean stretch = diagonal ?
                    ((TileEntityAnimatedScreenSelector) clientTile).isGlassStretch() :
                    ((TileEntityProgrammableGlass) clientTile).isStretch();
            boolean actualStretch = diagonal ?
                    ((TileEntityAnimatedScreenSelector) tile).isGlassStretch() :
                    ((TileEntityProgrammableGlass) tile).isStretch();
            if (stretch != actualStretch)
                throw new IllegalStateException(
                        "Glass layout did not synchronize to server");
            if (actualTint != tint || actualFrame != frame)
                throw new IllegalStateException(
                        "Glass dialog appearance did not synchronize to server");
        }).get();
    }

    /**
     * Writes the client tile to a fresh compound, then inside the server lambda compares five
     * glass keys against the server tile's compound by equals. A mismatch names the failing key.
     */
    private static void checkWindowDialog(Minecraft mc, BlockPos pos) throws Exception {
        TileEntityAnimatedScreenSelector client =
                (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(pos);
        NBTTagCompound appearance = client.func_189515_b(new NBTTagCompound());
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP player = (EntityPlayerMP) mc.func_71401_C().func_184103_al()
                    .func_181057_v().get(0);
            TileEntityAnimatedScreenSelector tile =
                    (TileEntityAnimatedScreenSelector) player.field_70170_p
                            .func_175625_s(pos);
            NBTTagCompound actual = tile.func_189515_b(new NBTTagCompound());
            for (String key : new String[]{"GlassShade", "GlassTint", "GlassMaterial",
                    "GlassStretch", "GlassTextureJoin"})
                if (!appearance.func_74781_a(key).equals(actual.func_74781_a(key)))
                    throw new IllegalStateException(
                            "Porthole setting did not synchronize: " + key);
            // The glass tab must leave the housing and side textures untouched
            if (tile.getHousingTexture() != 8 || tile.getSideTexture() != 26)
                throw new IllegalStateException("Glass tab changed main/side textures");
        }).get();
        System.out.println("[evmevel][reprolab] porthole-glass-dialog PASS " + pos);
    }

    /**
     * Captures the framebuffer at the current window size. The image goes to name plus ".png"
     * inside output.
     */
    private static void save(Minecraft mc, File output, String name) throws Exception {
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(output, name + ".png"));
    }
}
