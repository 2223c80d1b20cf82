/*
 * Runs a scripted in-game check of joined 2x2 programmable screens that share one chip reader.
 * Each failed condition throws through require with a "joined chip:" prefix. run first runs the
 * vehicle preview checks, then tests a renamed block id and the preview rotation timing. It then
 * builds a 2x2 group in the live world and checks group lookup, rendering, mesh caching and
 * company colours, followed by orientation and removal cases. render draws one group offscreen and
 * may check and save the image, and it always restores matrices and the main framebuffer before
 * returning.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.blocks.ScreenChipGroups;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.items.ModItems;
import com.evmevel.programmer.ProgrammerContainer;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.programmer.client.GuiProgrammer;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.DisplayEditGroups;
import com.evmevel.tiles.DisplayJoinGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.vehicle.VehicleChip;
import com.evmevel.vehicle.VehicleShape;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

final class ScreenChipJoinedChecks {
    /**
     * Every check in this class reports failure through this method, so a failure stops the run at
     * the first broken condition, with the reason in the message.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("joined chip: " + why);
    }

    static void run(Minecraft mc, File output) throws Exception {
        // The vehicle preview checks run first, so the files they write share this output
        // directory.
        VehicleDetailedPreviewChecks.run(mc, output);
        Block renamed = Block.func_149684_b("evmevel:programmable_diagonal_half_screen");
        require(renamed != null && renamed.func_149732_F().equals("Programmable Diagonal Half Screen"),
                "renamed screen registry and display name");
        // For all 16 metadata values, the renamed block must resolve to the same unlit sprite as
        // the old console identifier. This keeps existing artwork the same after the rename.
        for (int meta = 0; meta < 16; meta++) {
            int old = CustomBlockMaterials.identifier(
                    "evmevel:programmable_diagonal_half_console", meta);
            int current = CustomBlockMaterials.identifier(renamed, meta);
            require(CustomBlockTextures.sprite(old, false)
                            == CustomBlockTextures.sprite(current, false),
                    "renamed sampled artwork metadata " + meta);
        }
        // A fresh owner object per speed gives a new phase origin at tick 100. After 10 ticks the
        // expected angle is 6 * 2^speed, so 6, 12 and 24 for speeds 0, 1 and 2. Reading the same
        // tick at the next speed must return that same angle, so a speed change never makes the
        // rotation jump.
        for (int speed = 0; speed < 3; speed++) {
            Object owner = new Object();
            require(VehicleShapeRenderer.angleAt(owner, 100, speed) == 0.0, "rotation origin");
            double angle = VehicleShapeRenderer.angleAt(owner, 110, speed);
            require(Math.abs(angle - 6 * (1 << speed)) < 1e-09, "slow/normal/fast rotation rates");
            require(VehicleShapeRenderer.angleAt(owner, 110, (speed + 1) % 3) == angle,
                    "speed change/paused frame jumped phase");
        }

        BlockPos base = new BlockPos(120, 120, 120);
        Block block = Block.func_149684_b("evmevel:programmable_viewscreen");
        // The whole box from base-1 to base+(4,4,1) is reset before placement, so blocks left from
        // earlier runs cannot join or split the new group.
        for (BlockPos at : BlockPos.func_177980_a(base.func_177982_a(-1, -1, -1),
                base.func_177982_a(4, 4, 1))) mc.field_71441_e.func_175698_g(at);
        // Places four screens at x,y in {0,1} in one plane, each given the same surface texture,
        // to form a 2x2 wall.
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) {
            BlockPos at = base.func_177982_a(x, y, 0);
            mc.field_71441_e.func_180501_a(at, block.func_176223_P(), 3);
            ((TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(at))
                    .setSurfaceTexture(0, -4);
        }
        // The reader sits off to one side of the wall rather than beside the owner. The group test
        // below proves that the wall still finds it through a non-owner cell.
        BlockPos mount = base.func_177974_f().func_177984_a().func_177978_c();
        mc.field_71441_e.func_180501_a(mount, Block.func_149684_b("evmevel:data_chip_slot")
                .func_176223_P().func_177226_a(BlockTokenSlot.FACING, EnumFacing.NORTH), 3);
        TileEntityTokenSlot reader = (TileEntityTokenSlot) mc.field_71441_e.func_175625_s(mount);
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP);
        VehicleChip.blank(chip);
        // A three-cell vehicle shape: two cells side by side and a third above the origin cell,
        // written into the blank chip with a display name.
        VehicleShape shape = VehicleShape.of(VehicleStructure.display(Arrays.asList(
                new VehicleStructure.Cell(BlockPos.field_177992_a,
                        Blocks.field_150339_S.func_176223_P(), null),
                new VehicleStructure.Cell(BlockPos.field_177992_a.func_177974_f(),
                        Blocks.field_150339_S.func_176223_P(), null),
                new VehicleStructure.Cell(BlockPos.field_177992_a.func_177984_a(),
                        Blocks.field_150359_w.func_176223_P(), null))));
        shape.write(chip.func_77978_p());
        chip.func_77978_p().func_74778_a("VehicleName", "Joined vehicle preview");
        reader.func_70299_a(0, chip);
        TileEntityAnimatedScreenSelector first = (TileEntityAnimatedScreenSelector)
                mc.field_71441_e.func_175625_s(base);
        ScreenChipGroups.Group group = ScreenChipGroups.group(first);
        // The group must report two columns, two rows, four members and the reader placed above.
        require(group.columns == 2 && group.rows == 2 && group.members.size() == 4
                && group.reader == reader, "2x2 shares a reader on a non-owner cell");
        // The group test alone is not enough here. Each panel must also resolve the shared reader
        // itself and see slot 0 as available.
        for (TileEntityAnimatedScreenSelector tile : group.members) {
            require(ScreenChipSupport.reader(tile) == reader
                    && ScreenChipSupport.available(tile, 0), "every panel sees attached chip");
        }
        // 400 lookups (100 rounds over 4 members) must return the same group object without
        // raising the build counter. This shows the group is cached and not found again per frame.
        int builds = ScreenChipGroups.builds;
        for (int i = 0; i < 100; i++) for (TileEntityAnimatedScreenSelector tile : group.members) {
            require(ScreenChipGroups.group(tile) == group, "cached group identity");
        }
        require(ScreenChipGroups.builds == builds, "per-frame group discovery");
        int before = ScreenChipRenderer.submissions;
        // One render of the whole group must add exactly one submission, so the 2x2 is drawn as
        // one stretched canvas, not four separate ones.
        render(mc, group, new File(output, "screen-chip-joined-vehicle.png"));
        require(ScreenChipRenderer.submissions - before == 1,
                "2x2 must submit one stretched canvas");
        // Renders 100 more frames with no output file. The rotation must change only the
        // transform, so the mesh build counter must stay the same. The elapsed microseconds are
        // only printed.
        int meshes = VehicleShapeRenderer.meshBuilds;
        long start = System.nanoTime();
        for (int i = 0; i < 100; i++) render(mc, group, null);
        long micros = (System.nanoTime() - start) / 1000L;
        require(VehicleShapeRenderer.meshBuilds == meshes,
                "rotation rebuilt immutable voxel geometry");
        // Expected preview colour for each chip metadata value (generic and companies).
        int[] previewColors = {0xeeeeee, 0xffd34d, 0xff6868, 0x8aff75, 0xa78bff,
                0xff9b45, 0xa5e0e6};
        // Changes the metadata of the stack in slot 0 for each of the seven palette entries, then
        // checks both the computed colour and the rendered pixels. These file names do not contain
        // "company", so render skips its logo checks for them.
        for (int company = 0; company < 7; company++) {
            ItemStack colored = reader.func_70301_a(0);
            colored.func_77964_b(company);
            require(VehicleShapeRenderer.chipColor(colored) == previewColors[company],
                    "preview company palette " + company);
            File picture = new File(output, "screen-chip-vehicle-color-" + company + ".png");
            render(mc, ScreenChipGroups.group(first), picture);
            BufferedImage pixels = ImageIO.read(picture);
            int matches = 0;
            // Scans the central 220x220 block of the frame. A pixel matches when each of its three
            // low colour bytes is within 8 of the target; alpha is ignored. For example, 0xf8d050
            // against 0xffd34d differs by 7, 3 and 3, so it counts. More than 10 matches are
            // required.
            for (int y = 130; y < 350; y++) for (int x = 130; x < 350; x++) {
                int rgb = pixels.getRGB(x, y);
                boolean close = true;
                for (int shift : new int[] {0, 8, 16}) {
                    if (Math.abs(((rgb >> shift) & 0xff)
                            - ((previewColors[company] >> shift) & 0xff)) > 8) close = false;
                }
                if (close) matches++;
            }
            require(matches > 10, "company preview color missing from rendered voxels "
                    + company + " pixels=" + matches);
        }
        programmerColors(mc, output, chip, previewColors);
        // The count is taken after the coloured renders above. Cycling through all seven companies
        // again must then reuse the cached geometry and build no new mesh.
        int coloredBuilds = VehicleShapeRenderer.meshBuilds;
        for (int company = 0; company < 7; company++) {
            reader.func_70301_a(0).func_77964_b(company);
            render(mc, ScreenChipGroups.group(first), null);
        }
        require(VehicleShapeRenderer.meshBuilds == coloredBuilds,
                "company switching rebuilt cached geometry");

        // Metadata 1 to 6 each need a logo choice of zero or more. The file names contain
        // "company", so render also requires visible ink for each one.
        for (int company = 1; company < 7; company++) {
            ItemStack master = new ItemStack(ModItems.DATA_CHIP, 1, company);
            require(ProgrammerJournalRenderer.companyChoice(master) >= 0,
                    "Corp logo for company " + company);
            reader.func_70299_a(0, master);
            render(mc, ScreenChipGroups.group(first),
                    new File(output, "screen-chip-company-" + company + ".png"));
        }
        // Taking the chip out must leave the owner's source stack empty. Removing the mount block
        // must then make slot 0 unavailable, so the shared lookup cannot keep a stale reader.
        reader.takeForDrop();
        require(ScreenChipSupport.stack(first).func_190926_b(), "removal updates joined source");
        mc.field_71441_e.func_175698_g(mount);
        require(!ScreenChipSupport.available(first, 0), "removed mount invalidates shared lookup");
        // Both follow-up cases use a base offset from the first wall, so their 7x7x7 reset boxes
        // stay apart from it.
        orientations(mc, base.func_177981_b(4), output);
        removedScreens(mc, base.func_177981_b(4));
        System.out.println("[evmevel][reprolab] screen-chip-joined PASS 2x2 one-canvas four-panel-shared-reader cached-group six-Corp-logos removed-reader mesh-builds-for-100-rotations=0 render-us=" + micros);
    }

    /**
     * Feeds each palette entry into a real Programmer dialog and checks its rendered pixels. The
     * caller's chip is copied each time, so the original stack's metadata is left as it was.
     */
    private static void programmerColors(Minecraft mc, File output, ItemStack chip, int[] colors)
            throws Exception {
        // Render the Programmer dialog for each chip colour and count pixels
        // within a small tolerance of the expected preview colour.
        for (int company = 0; company < colors.length; company++) {
            ItemStack input = chip.func_77946_l();
            input.func_77964_b(company);
            ProgrammerTile tile = new ProgrammerTile();
            tile.func_70299_a(1, input);
            GuiProgrammer gui = new GuiProgrammer(new ProgrammerContainer(
                    mc.field_71439_g.field_71071_by, tile));
            // The dialog is opened, the shared helper presses button 6, and the dialog is sized to
            // 480x400 before capture at the same size. The whole capture is then scanned with the
            // same 8-per-channel tolerance.
            mc.func_147108_a(gui);
            VehicleTaxiRuntimeChecks.button(mc, 6);
            gui.func_146280_a(mc, 480, 400);
            BufferedImage pixels = DialogRenderCapture.image(mc, gui, 480, 400);
            int matches = 0;
            for (int y = 0; y < 400; y++) for (int x = 0; x < 480; x++) {
                int rgb = pixels.getRGB(x, y);
                boolean close = true;
                for (int shift : new int[] {0, 8, 16}) {
                    if (Math.abs(((rgb >> shift) & 0xff)
                            - ((colors[company] >> shift) & 0xff)) > 8) close = false;
                }
                if (close) matches++;
            }
            require(matches > 10, "Programmer dialog preview color " + company
                    + " pixels=" + matches);
            ImageIO.write(pixels, "png", new File(output,
                    "vehicle-chip-programmer-color-" + company + ".png"));
            // Closing the screen here means the next iteration opens its dialog with no other
            // screen still open.
            mc.func_147108_a(null);
        }
        System.out.println("[evmevel][reprolab] vehicle-chip-programmer-colors PASS all-seven-company/generic actual-GUI rendered-pixels");
    }

    /**
     * Builds one 2x2 wall for each of the six facings and renders it with a metadata-1 chip. The
     * file names contain both "company" and "facing", so render runs all of its pixel checks on
     * them.
     */
    private static void orientations(Minecraft mc, BlockPos base, File output) throws Exception {
        Block block = Block.func_149684_b("evmevel:programmable_viewscreen");
        for (EnumFacing facing : EnumFacing.values()) {
            for (BlockPos at : BlockPos.func_177980_a(base.func_177982_a(-3, -3, -3),
                    base.func_177982_a(3, 3, 3))) mc.field_71441_e.func_175698_g(at);
            mc.field_71441_e.func_180501_a(base, block.func_176223_P()
                    .func_177226_a(BlockAnimatedScreenSelector.FACING, facing), 3);
            TileEntityAnimatedScreenSelector first = (TileEntityAnimatedScreenSelector)
                    mc.field_71441_e.func_175625_s(base);
            // The basis gives the in-plane directions. Cell (x,y) sits at base + x*steps[0] +
            // y*steps[2], so the wall stays flat in the plane of the chosen facing.
            DisplayJoinGeometry.Basis basis = DisplayJoinGeometry.basis(first,
                    mc.field_71441_e.func_180495_p(base));
            for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) {
                BlockPos at = base.func_177982_a(
                        basis.steps[0].func_177958_n() * x + basis.steps[2].func_177958_n() * y,
                        basis.steps[0].func_177956_o() * x + basis.steps[2].func_177956_o() * y,
                        basis.steps[0].func_177952_p() * x + basis.steps[2].func_177952_p() * y);
                mc.field_71441_e.func_180501_a(at, block.func_176223_P()
                        .func_177226_a(BlockAnimatedScreenSelector.FACING, facing), 3);
                ((TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(at))
                        .setSurfaceTexture(0, -4);
            }
            // The mount is placed one step along the facing from the owner and given the same
            // facing. It then sits beside the owner cell, unlike the offset mount in run.
            BlockPos mount = base.func_177972_a(facing);
            mc.field_71441_e.func_180501_a(mount, Block.func_149684_b("evmevel:data_chip_slot")
                    .func_176223_P().func_177226_a(BlockTokenSlot.FACING, facing), 3);
            ((TileEntityTokenSlot) mc.field_71441_e.func_175625_s(mount))
                    .func_70299_a(0, new ItemStack(ModItems.DATA_CHIP, 1, 1));
            ScreenChipGroups.Group group = ScreenChipGroups.group(first);
            require(group.columns == 2 && group.rows == 2, "joined orientation " + facing);
            render(mc, group, new File(output, "screen-chip-company-facing-"
                    + facing.func_176610_l() + ".png"));
        }
    }

    /**
     * Runs 12 cases: six facings, each removing either the owner or the first non-owner member.
     * Each case rebuilds a fresh wall, removes one tile, checks the survivors and then places a
     * replacement at the same position.
     */
    private static void removedScreens(Minecraft mc, BlockPos base) {
        Block block = Block.func_149684_b("evmevel:programmable_viewscreen");
        int cases = 0;
        for (EnumFacing facing : EnumFacing.values()) for (boolean removeOwner : new boolean[] {true, false}) {
            for (BlockPos at : BlockPos.func_177980_a(base.func_177982_a(-3, -3, -3), base.func_177982_a(3, 3, 3))) mc.field_71441_e.func_175698_g(at);
            mc.field_71441_e.func_180501_a(base, block.func_176223_P().func_177226_a(BlockAnimatedScreenSelector.FACING, facing), 3);
            TileEntityAnimatedScreenSelector first = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(base);
            DisplayJoinGeometry.Basis basis = DisplayJoinGeometry.basis(first, mc.field_71441_e.func_180495_p(base));
            for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) {
                BlockPos at = base.func_177982_a(basis.steps[0].func_177958_n() * x + basis.steps[2].func_177958_n() * y, basis.steps[0].func_177956_o() * x + basis.steps[2].func_177956_o() * y, basis.steps[0].func_177952_p() * x + basis.steps[2].func_177952_p() * y);
                mc.field_71441_e.func_180501_a(at, block.func_176223_P().func_177226_a(BlockAnimatedScreenSelector.FACING, facing), 3);
                ((TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(at)).setSurfaceTexture(0, -4);
            }
            ScreenChipGroups.Group before = ScreenChipGroups.group(first);
            TileEntityAnimatedScreenSelector removed = removeOwner ? before.owner
                    : before.members.stream().filter(tile -> tile != before.owner).findFirst().get();
            // Bounds are read before and after the removal, and again after replacement. The test
            // needs these calls to finish on a tile whose block is gone.
            removed.getRenderBoundingBox();
            BlockPos at = removed.func_174877_v();
            mc.field_71441_e.func_175698_g(at);
            removed.getRenderBoundingBox();
            // After its block is removed, the old tile must have no chip group and must find only
            // itself in display discovery.
            require(ScreenChipGroups.group(removed) == null, "removed tile retained a Chip group");
            require(DisplayEditGroups.members(removed).size() == 1, "removed tile entered shared display discovery");
            // Each of the three survivors must still get a group, and that group must not list the
            // removed tile.
            for (TileEntityAnimatedScreenSelector survivor : before.members) if (survivor != removed) {
                ScreenChipGroups.Group after = ScreenChipGroups.group(survivor);
                require(after != null && !after.members.contains(removed), "survivors retained removed owner/member");
                survivor.getRenderBoundingBox();
            }
            mc.field_71441_e.func_180501_a(at, block.func_176223_P().func_177226_a(BlockAnimatedScreenSelector.FACING, facing), 3);
            TileEntityAnimatedScreenSelector replacement = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(at);
            replacement.setSurfaceTexture(0, -4);
            // The new tile at the same position must get a group while the old object still gets
            // none. Otherwise the old object would be taking over the replacement's group.
            require(ScreenChipGroups.group(replacement) != null && ScreenChipGroups.group(removed) == null, "old tile stole replacement group");
            removed.getRenderBoundingBox(); cases++;
        }
        System.out.println("[evmevel][reprolab] screen-chip-removal PASS cases=" + cases + " all-six-faces old-tile-bounds owner/member removal replacement-identity survivors");
    }

    /** Renders every panel of the group into an offscreen 480x480 frame, optionally checking and saving it. */
    private static void render(Minecraft mc, ScreenChipGroups.Group group, File output)
            throws Exception {
        // The projection spans -1.25..1.25 over 480 pixels, which is 192 pixels per block. A 2x2
        // wall covers 384 pixels, from 48 to 432, so pixel 0,0 shows only the cleared colour.
        Framebuffer frame = new Framebuffer(480, 480, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-1.25, 1.25, -1.25, 1.25, -10.0, 10.0);
        GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        // Both matrices are pushed before the try block, and the finally block pops them in the
        // reverse order. The offscreen frame is then deleted and the main framebuffer bound again,
        // even when a check throws.
        try (TurntableRenderState saved = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179082_a(0.08F, 0.12F, 0.16F, 1.0F);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179140_f(); GlStateManager.func_179106_n(); GlStateManager.func_179129_p();
            EnumFacing face = (EnumFacing) group.owner.func_145831_w()
                    .func_180495_p(group.owner.func_174877_v())
                    .func_177229_b(BlockAnimatedScreenSelector.FACING);
            // Turns the model view by the owner's facing. Every wall then faces the camera the
            // same way, so the fixed pixel windows below apply to all six facings. The switch has
            // no case for SOUTH, which takes the default and is not turned.
            switch (face) {
                case NORTH: GlStateManager.func_179114_b(180.0F, 0.0F, 1.0F, 0.0F); break;
                case EAST: GlStateManager.func_179114_b(-90.0F, 0.0F, 1.0F, 0.0F); break;
                case WEST: GlStateManager.func_179114_b(90.0F, 0.0F, 1.0F, 0.0F); break;
                case UP: GlStateManager.func_179114_b(90.0F, 1.0F, 0.0F, 0.0F); break;
                case DOWN: GlStateManager.func_179114_b(-90.0F, 1.0F, 0.0F, 0.0F); break;
                default: break;
            }
            // Moves the group's bounds centre to the origin. For example, an owner at x=120 with
            // bounds 120..122 gives a shift of -1, so tiles at deltas 0 and 1 end up spanning
            // -1..1.
            GlStateManager.func_179137_b(
                    group.owner.func_174877_v().func_177958_n() - (group.bounds.field_72340_a + group.bounds.field_72336_d) / 2.0,
                    group.owner.func_174877_v().func_177956_o() - (group.bounds.field_72338_b + group.bounds.field_72337_e) / 2.0,
                    group.owner.func_174877_v().func_177952_p() - (group.bounds.field_72339_c + group.bounds.field_72334_f) / 2.0);
            // Each member is drawn at its offset from the owner, so the whole group shares the
            // transform set up above.
            for (TileEntityAnimatedScreenSelector tile : group.members) {
                BlockPos delta = tile.func_174877_v().func_177973_b(group.owner.func_174877_v());
                new TEAnimatedScreenSelector().func_192841_a(tile, delta.func_177958_n(),
                        delta.func_177956_o(), delta.func_177952_p(), 0.0F, -1, 1.0F);
            }
            if (output != null) {
                BufferedImage image = ScreenShotHelper.func_186719_a(480, 480, frame);
                if (output.getName().contains("company")) {
                    int ink = 0;
                    // Pixel 0,0 lies outside the centred group and shows only the cleared background.
                    int background = image.getRGB(0, 0) & 0xffffff;
                    // More than 200 pixels in the central 260x260 box must differ from the
                    // background colour, or the logo counts as blank.
                    for (int y = 110; y < 370; y++) for (int x = 110; x < 370; x++) {
                        if ((image.getRGB(x, y) & 0xffffff) != background) ink++;
                    }
                    require(ink > 200, "company logo rendered blank: " + output.getName());
                    // Count bluish pixels along the vertical and horizontal
                    // seams between the four panels.
                    if (output.getName().contains("facing")) {
                        int framePixels = 0;
                        // With the wall spanning 48..432, the seams fall near 240. Each stripe, 20
                        // pixels wide and centred there, counts pixels whose blue byte is more
                        // than 25 above their red byte. Fewer than 10 such pixels are allowed.
                        for (int y = 100; y < 370; y++) for (int x = 230; x < 250; x++) {
                            int color = image.getRGB(x, y);
                            if ((color & 0xff) - ((color >> 16) & 0xff) > 25) framePixels++;
                        }
                        for (int y = 230; y < 250; y++) for (int x = 100; x < 370; x++) {
                            int color = image.getRGB(x, y);
                            if ((color & 0xff) - ((color >> 16) & 0xff) > 25) framePixels++;
                        }
                        require(framePixels < 10,
                                "internal frame crosses joined Chip canvas: " + output.getName());
                    }
                    // Every panel quadrant must show non-background content at its centre.
                    if (output.getName().contains("facing")) for (int y : new int[] {144, 336})
                        for (int x : new int[] {144, 336}) {
                            require((image.getRGB(x, y) & 0xffffff) != background,
                                    "joined canvas missed panel centre: "
                                            + output.getName() + " " + x + "," + y);
                        }
                }
                // The image is saved only after all checks pass, so a failing frame is never
                // written to the file.
                ImageIO.write(image, "png", output);
            }
        } finally {
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * A private constructor, so the class holds only static checks and is never created.
     */
    private ScreenChipJoinedChecks() {}
}
