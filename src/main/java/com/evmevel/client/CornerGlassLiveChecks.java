/*
 * Runs a staged live check of corner glass, driven by repeated calls to tick, which returns true
 * only when every stage has passed. A shared tick counter sequences the work: at tick 40 the
 * server side builds a fixture and asserts placement, metadata, frame-mask and ray rules through
 * verify; later ticks wait for the client to see the fixture, pin the camera and take a
 * screenshot. Setting baseDone then hands every later call to gallery, which builds a second scene
 * on the server and lets a LiveGallery take its shots. Any failed require throws
 * IllegalStateException with its label.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

final class CornerGlassLiveChecks {
    private CornerGlassLiveChecks() {}

    /**
     * Every check in this class fails by throwing, so a false condition stops the run instead of
     * returning false.
     */
    private static void require(boolean condition, String label) {
        if (!condition) {
            throw new IllegalStateException(label);
        }
    }

    /**
     * The verify fixture uses cells from BASE-(2,1,2) to BASE+(4,3,4), plus a support cell at
     * BASE-(6,0,6).
     */
    private static final BlockPos BASE = new BlockPos(5, 109, 5);
    private static final String FLAT = "evmevel:programmable_corner_glass";
    private static final String SLOPED = "evmevel:programmable_diagonal_corner_glass";
    /**
     * The count keeps running after baseDone is set, so the 1200 limit in the gallery stage counts
     * from the first call, not from the start of the gallery.
     */
    private static int ticks;
    private static boolean baseDone;

    /**
     * Returns false while work remains and true once the gallery finishes; the caller must keep
     * calling it once per tick.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (baseDone) {
            // The gallery stage may take until the shared counter reaches 1200; after that it
            // fails.
            require(++ticks < 1200, "bounded corner gallery");
            if (!gallery(mc, output)) {
                return false;
            }
            System.out.println("[evmevel][reprolab] corner-glass PASS registers/actual placement/two straight joins/Join off/metadata/sloped profile/24 stack placements/client/gallery");
            return true;
        }
        if (++ticks == 40) {
            // The setup runs as a task on mc's server, and get() makes this client call wait until
            // the task is done, so the fixture exists before any client check below.
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                verify(world, player);
                for (int x = 1; x <= 5; ++x) {
                    for (int z = 1; z <= 6; ++z) {
                        world.func_180501_a(BASE.func_177982_a(x, -1, z), Blocks.field_150371_ca.func_176223_P(), 3);
                    }
                }
                world.func_72877_b(6000L);
                player.field_71075_bZ.field_75101_c = true;
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                player.field_71135_a.func_147364_a((double)BASE.func_177958_n() + 4.5, (double)BASE.func_177956_o() + 0.3, (double)BASE.func_177952_p() + 5.5, 148.0f, 17.0f);
            }).get();
        }
        // Waits at least 65 ticks, and then until the client has BASE loaded with the flat corner
        // in it; if that has not happened by tick 240 the run fails.
        if (ticks < 65 || !mc.field_71441_e.func_175667_e(BASE) || mc.field_71441_e.func_180495_p(BASE).func_177230_c() != Block.func_149684_b((String)FLAT)) {
            require(ticks < 240, "client never received both corner panes");
            return false;
        }
        require(mc.field_71441_e.func_180495_p(BASE.func_177984_a()).func_177230_c() == Block.func_149684_b((String)FLAT), "stacked pane arrived on client");
        require(!((TileEntityProgrammableGlass)mc.field_71441_e.func_175625_s(BASE.func_177984_a())).hasFastRenderer(), "stacked corner keeps its authored renderer");
        require(mc.field_71441_e.func_180495_p(BASE.func_177965_g(2)).func_177230_c() == Block.func_149684_b((String)SLOPED), "sloped model arrived on the client");
        // The view is set again on every tick from here on, so the client view stays on the
        // fixture angles until the screenshot is taken.
        mc.func_175607_a(mc.field_71439_g);
        mc.field_71474_y.field_74319_N = true;
        mc.field_71474_y.field_74320_O = 0;
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 148.0f;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 17.0f;
        // Gives the client 20 more ticks after the panes first appear, so the view it captures has
        // had time to settle.
        if (ticks < 85) {
            return false;
        }
        // The client player must be within 1 of the teleport point, so the screenshot shows the
        // fixture.
        require(mc.field_71439_g.func_70092_e((double)BASE.func_177958_n() + 4.5, (double)BASE.func_177956_o() + 0.3, (double)BASE.func_177952_p() + 5.5) < 1.0, "visible fixture camera");
        ImageIO.write(ScreenShotHelper.func_186719_a((int)mc.field_71443_c, (int)mc.field_71440_d, mc.func_147110_a()), "png", new File(output, "corner-glass-middle.png"));
        CornerGlassIconChecks.run(mc, output);
        // Returns false even here; the true result comes only from the gallery branch on a later
        // call.
        baseDone = true;
        return false;
    }

    /**
     * Runs on the server thread. Each step depends on the state the step before it left, and the
     * function ends by leaving the fixture in place for the client checks.
     */
    private static void verify(WorldServer world, EntityPlayerMP player) {
        BlockProgrammableGlass straight = (BlockProgrammableGlass)Block.func_149684_b("evmevel:programmable_glass");
        BlockProgrammableCornerGlass flat = (BlockProgrammableCornerGlass)Block.func_149684_b(FLAT);
        BlockProgrammableCornerGlass sloped = (BlockProgrammableCornerGlass)Block.func_149684_b(SLOPED);
        for (BlockPos p : BlockPos.func_177980_a((BlockPos)BASE.func_177982_a(-2, -1, -2), (BlockPos)BASE.func_177982_a(4, 3, 4))) {
            world.func_175698_g(p);
        }
        // Puts a block under BASE and two straight panes beside it, one with ROTATED set, so the
        // corner at BASE touches a straight pane on two sides.
        world.func_180501_a(BASE.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
        world.func_180501_a(BASE.func_177976_e(), straight.func_176223_P(), 3);
        world.func_180501_a(BASE.func_177978_c(), (IBlockState)straight.func_176223_P().func_177226_a((IProperty)BlockGlassWall.ROTATED, true), 3);
        // Every metadata value 0 to 11 of both variants must survive the state-to-meta round trip.
        for (BlockProgrammableCornerGlass variant : new BlockProgrammableCornerGlass[]{flat, sloped}) {
            for (int meta = 0; meta < 12; meta++) {
                require(variant.func_176201_c(variant.func_176203_a(meta)) == meta, "placement metadata");
            }
        }
        ItemStack stack = new ItemStack(flat);
        player.func_184611_a(EnumHand.MAIN_HAND, stack);
        // Using the item on the unrotated pane with face EAST at hit x 1.0 must put the corner
        // into BASE, the cell next to that face.
        require(stack.func_77973_b().func_180614_a(player, world, BASE.func_177976_e(), EnumHand.MAIN_HAND, EnumFacing.EAST, 1.0f, 0.5f, 0.5f) == EnumActionResult.SUCCESS, "place the corner from the edge of a Middle pane");
        IBlockState cornerState = world.func_180495_p(BASE);
        require(cornerState.func_177230_c() == flat && ((Integer)cornerState.func_177229_b((IProperty)BlockGlassWall.DEPTH)).intValue() == 0 && ((Integer)cornerState.func_177229_b((IProperty)BlockProgrammableCornerGlass.TURN)).intValue() == 0, "placement chooses a middle northwest bevel");
        // With both neighbours joined the mask is 12. Turning Join off on the ROTATED neighbour
        // raises it to 14, so that neighbour's contact is what removes the bit worth 2.
        require(flat.frameMask(world, BASE, cornerState) == 12, "both Middle straight contacts omit their shared rails");
        require(!((Boolean)straight.func_176221_a(world.func_180495_p(BASE.func_177976_e()), world, BASE.func_177976_e()).func_177229_b((IProperty)BlockGlassWall.RIGHT)).booleanValue(), "straight contact reciprocally hides its inside rail");
        ((TileEntityProgrammableGlass)world.func_175625_s(BASE.func_177978_c())).setJoin(false);
        require(flat.frameMask(world, BASE, cornerState) == 14, "Join Off retains the north edge");
        ((TileEntityProgrammableGlass)world.func_175625_s(BASE.func_177978_c())).setJoin(true);
        // Join is switched back on before this loop. It runs 2 variants times 12 metas, which
        // gives the 24 stack placements in the PASS message.
        for (BlockProgrammableCornerGlass variant : new BlockProgrammableCornerGlass[]{flat, sloped}) {
            for (int meta = 0; meta < 12; ++meta) {
                BlockPos support = BASE.func_177982_a(-6, 0, -6);
                world.func_180501_a(support, variant.func_176203_a(meta), 3);
                world.func_175698_g(support.func_177984_a());
                ItemStack placing = new ItemStack(variant);
                player.func_184611_a(EnumHand.MAIN_HAND, placing);
                // The hit point 0.8, 1.0, 0.2 is on the support's top face and is the same for
                // every meta, so the meta check below shows that stacking copies the support's
                // meta rather than deriving it from the hit.
                require(placing.func_77973_b().func_180614_a(player, world, support, EnumHand.MAIN_HAND, EnumFacing.UP, 0.8f, 1.0f, 0.2f) == EnumActionResult.SUCCESS, "stack corner through the actual ItemBlock hand overload");
                require(world.func_180495_p(support.func_177984_a()).func_177230_c() == variant && variant.func_176201_c(world.func_180495_p(support.func_177984_a())) == meta, "stack retains every cardinal turn and Near/Middle/Far metadata=" + meta);
                // Both cells are cleared, so the next iteration starts from an empty column.
                world.func_175698_g(support.func_177984_a());
                world.func_175698_g(support);
            }
        }
        world.func_180501_a(BASE.func_177984_a(), flat.func_176203_a(0), 3);
        world.func_180501_a(BASE.func_177965_g(2), sloped.func_176203_a(0), 3);
        world.func_180501_a(BASE.func_177965_g(2).func_177984_a(), sloped.func_176203_a(0), 3);
        // Both rays run along z at height 0.5 inside the cell. At x offset 0.25 the ray must hit
        // the bevel, and at x offset 0.9 it must pass through the empty corner of the meta-0
        // shape.
        require(flat.func_180636_a(cornerState, world, BASE, new Vec3d(BASE).func_72441_c(0.25, 0.5, 0.0), new Vec3d(BASE).func_72441_c(0.25, 0.5, 0.85)) != null, "ray crosses the bevel");
        require(flat.func_180636_a(cornerState, world, BASE, new Vec3d(BASE).func_72441_c(0.9, 0.5, 0.0), new Vec3d(BASE).func_72441_c(0.9, 0.5, 0.85)) == null, "ray clears the missing corner");
    }

    /**
     * The gallery cells run from GALLERY-(6,1,6) to GALLERY+(14,4,12), well apart from the verify
     * fixture.
     */
    private static final BlockPos GALLERY = new BlockPos(40, 109, 40);
    private static LiveGallery gallery;
    private static boolean galleryRequested;
    /**
     * Declared volatile because it is set by the server task and read on the client thread.
     */
    private static volatile boolean galleryBuilt;

    /**
     * The build is requested once and not awaited. Until the server task sets galleryBuilt this
     * returns false; after that it builds the shot list once and passes each call to it.
     */
    private static boolean gallery(Minecraft mc, File output) throws Exception {
        if (!galleryRequested) {
            galleryRequested = true;
            mc.func_71401_C().func_152344_a(() -> {
                CornerGlassLiveChecks.buildGallery(mc.func_71401_C().func_71218_a(0));
                galleryBuilt = true;
            });
        }
        if (!galleryBuilt) {
            return false;
        }
        if (gallery == null) {
            // Each shot gives a name, an offset from GALLERY and two angles. The near, middle and
            // far x offsets line up with the three columns built at x 0, 4 and 8.
            gallery = new LiveGallery("corner-glass-gallery", GALLERY).shot("near-outside", 2.3, 1.7, 2.3, 135.0f, 20.0f).shot("near-inside", -1.6, 1.7, -1.6, -45.0f, 20.0f).shot("middle-outside", 6.3, 1.7, 2.3, 135.0f, 20.0f).shot("middle-inside", 2.4, 1.7, -1.6, -45.0f, 20.0f).shot("far-outside", 10.3, 1.7, 2.3, 135.0f, 20.0f).shot("far-inside", 6.4, 1.7, -1.6, -45.0f, 20.0f).shot("floor-contact", 5.6, 0.25, 1.9, 150.0f, 12.0f).shot("sloped-outside", 6.3, 1.7, 8.3, 135.0f, 15.0f).shot("sloped-inside", 2.4, 1.7, 4.4, -45.0f, 15.0f).shot("overview", 11.5, 3.5, 9.5, 135.0f, 25.0f).shot("solo-rail-inside", 13.3, 0.9, -1.7, -45.0f, 35.0f).shot("solo-rail-outside", 15.3, 0.9, 0.3, 135.0f, 35.0f);
        }
        return gallery.tick(mc, output);
    }

    /**
     * Positions with no programmable-glass tile are skipped. Each tinted tile also gets Join
     * switched on.
     */
    private static void tint(WorldServer world, BlockPos pos, int value) {
        TileEntityProgrammableGlass tile = (TileEntityProgrammableGlass)world.func_175625_s(pos);
        if (tile != null) {
            tile.setShade(value);
            tile.setJoin(true);
        }
    }

    /**
     * Runs on the server thread. It must finish before galleryBuilt is set, because the shots
     * expect the whole scene to be in place.
     */
    private static void buildGallery(WorldServer world) {
        BlockProgrammableGlass straight = (BlockProgrammableGlass)Block.func_149684_b("evmevel:programmable_glass");
        BlockProgrammableCornerGlass flat = (BlockProgrammableCornerGlass)Block.func_149684_b(FLAT);
        BlockProgrammableCornerGlass sloped = (BlockProgrammableCornerGlass)Block.func_149684_b(SLOPED);
        for (BlockPos p : BlockPos.func_177980_a((BlockPos)GALLERY.func_177982_a(-6, -1, -6), (BlockPos)GALLERY.func_177982_a(14, 4, 12))) {
            // Within the box, the layer one below GALLERY gets a floor block and every other cell
            // is emptied, so earlier blocks are cleared before building.
            world.func_180501_a(p, p.func_177956_o() == GALLERY.func_177956_o() - 1 ? (IBlockState)Blocks.field_150371_ca.func_176223_P() : (IBlockState)Blocks.field_150350_a.func_176223_P(), 2);
        }
        // Column i gets DEPTH depths[i], so the columns at x 0, 4 and 8 hold depths 1, 0 and 2.
        int[] depths = new int[]{1, 0, 2};
        // Maps a depth to the ROTATED neighbour's depth: 0 stays 0, while 1 and 2 swap. For
        // example, d = 1 gives the north pane depth 2.
        int[] mirror = new int[]{0, 2, 1};
        for (int i = 0; i < 3; ++i) {
            for (int row = 0; row < 2; ++row) {
                BlockProgrammableCornerGlass variant = row == 0 ? flat : sloped;
                int d = depths[i];
                // Row 0 holds flat corners at z 0 and row 1 holds sloped corners at z 6.
                BlockPos at = GALLERY.func_177982_a(i * 4, 0, row * 6);
                for (int h = 0; h < 2; h++) {
                    BlockPos c = at.func_177981_b(h);
                    if (h == 0) {
                        // The lower corner gets meta d*4. For d = 2 that is meta 8.
                        world.func_180501_a(c, (IBlockState)variant.func_176203_a(d * 4), 3);
                    } else {
                        EntityPlayerMP player = world.func_73046_m().func_184103_al().func_181057_v().get(0);
                        // The upper corner is placed from the item onto the lower corner's top
                        // face and must end up with the same meta d*4.
                        require(LiveGallery.place(world, player, new ItemStack(variant), at, EnumFacing.UP, 0.3f, 1.0f, 0.7f), "stack corner in gallery");
                        require(world.func_180495_p(c).func_177230_c() == variant && variant.func_176201_c(world.func_180495_p(c)) == d * 4, "gallery stack keeps the lower bevel");
                    }
                    // Only the flat row gets straight neighbours, so the sloped row shows the
                    // corners alone.
                    if (row == 0) {
                        world.func_180501_a(c.func_177976_e(), (IBlockState)straight.func_176223_P().func_177226_a((IProperty)BlockGlassWall.DEPTH, d), 3);
                        world.func_180501_a(c.func_177978_c(), (IBlockState)((IBlockState)straight.func_176223_P().func_177226_a((IProperty)BlockGlassWall.ROTATED, true)).func_177226_a((IProperty)BlockGlassWall.DEPTH, mirror[d]), 3);
                        CornerGlassLiveChecks.tint(world, c.func_177976_e(), 4);
                        CornerGlassLiveChecks.tint(world, c.func_177978_c(), 4);
                    }
                    CornerGlassLiveChecks.tint(world, c, 4);
                }
            }
        }
        // A single flat corner with no straight neighbours, on a block of meta 14; the solo-rail
        // shots are aimed here.
        world.func_180501_a(GALLERY.func_177982_a(14, 0, -1), flat.func_176203_a(0), 3);
        CornerGlassLiveChecks.tint(world, GALLERY.func_177982_a(14, 0, -1), 4);
        world.func_180501_a(GALLERY.func_177982_a(14, -1, -1), Blocks.field_150325_L.func_176203_a(14), 3);
        world.func_72877_b(6000L);
    }
}
