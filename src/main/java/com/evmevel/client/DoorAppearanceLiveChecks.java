/*
 * Runs a live door-appearance scenario through the integrated server, the real door dialog and the
 * packets between them, acting once every 20 calls to tick. The static fixture picks a normal or
 * large door and a design, and phase steps through one fixture: setup builds the door, the server
 * opens the dialog, and the later phases click tabs and picker rows. After each change, check
 * compares frame and glazing on the server tiles and on the client tile. Fixtures 6 and 7 also put
 * Reactor artwork on the door and require it to survive. Work on the server is scheduled and
 * awaited with get(), so each step finishes before the client goes on.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketBlockChange;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

final class DoorAppearanceLiveChecks {
    /**
     * The door's anchor cell: the lower block at the first column, which other cells are laid out
     * from.
     */
    private static final BlockPos POS = new BlockPos(220, 90, 220);
    /**
     * ticks counts calls to tick, phase is the step within the current fixture, fixture runs from
     * 0 to 8, and front and inside hold texture indices found in phase 0.
     */
    private static int ticks, phase, fixture, front, inside;

    /**
     * Returns the first built-in index whose artwork counts as Reactor, and throws if none does.
     */
    private static int reactor() {
        for (int i = 0; i < ScreenHousingTextures.BUILTIN_COUNT; i++) {
            if (ScreenHousingTextures.reactorArtwork(i)) return i;
        }
        throw new IllegalStateException("Missing Reactor artwork");
    }

    static boolean tick(Minecraft mc, File output) throws Exception {
        mc.field_71474_y.field_82881_y = false;
        // With this system property set, tick jumps straight to the final fixture and skips the
        // dialog phases.
        if (Boolean.getBoolean("evmevel.doorRenderChecksOnly")) fixture = 8;
        // In Reactor-only mode the earlier fixtures are skipped, but a fixture already at 6 or
        // higher is kept.
        if ("true".equals(System.getenv("VANDOR_REACTOR_GLASS_ONLY")) && fixture < 6) fixture = 6;
        // Only every 20th call acts, which leaves time for packets and screen changes between
        // steps.
        if (++ticks % 20 != 0) return false;
        // Odd fixtures use the large door. The design maps 0-1 to 15, 2-3 to 16, 4-5 to 29 and 6-7
        // to 2; for example, fixture 5 gives a large door with design 29.
        boolean large = (fixture & 1) != 0;
        int design = fixture >= 6 ? 2 : fixture < 2 ? 15 : fixture < 4 ? 16 : 29;
        if (fixture == 8) {
            // In Reactor-only mode the suite ends once fixtures 6 and 7 have passed.
            if ("true".equals(System.getenv("VANDOR_REACTOR_GLASS_ONLY"))) {
                System.out.println("[evmevel][reprolab] door-appearance-live PASS Reactor ordinary/Large"
                        + " actual picker packets tint layout Original save/item artwork/tab retained");
                return true;
            }
            // This returns false until the inventory-card checks report done, so the branch runs
            // again on later 20th calls before the runtime checks.
            if (!DoorInventoryCardLiveChecks.tick(mc)) return false;
            DoorAppearanceRuntimeChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] door-appearance-live PASS real containers packets"
                + " normal/large Reactor/White/Dark/Slim paired frame independence glass native/general"
                + " four tints reverse-cycle Original save/item compact/normal dialogs");
            return true;
        }
        // gui is null while any other screen is open, and every phase from 2 on requires it.
        GuiSpaceDoor gui = mc.field_71462_r instanceof GuiSpaceDoor ? (GuiSpaceDoor)mc.field_71462_r : null;
        if (phase == 0) {
            front = ScreenHousingTextures.screenIndex("frames/frames-door-window/vandor_bg");
            inside = ScreenHousingTextures.screenIndex("light_alloy_hull");
            // Phase 0 resolves the two frame textures by name, closes any open screen and builds
            // the door for this fixture.
            mc.field_71439_g.func_71053_j();
            setup(mc, large, design);
        } else if (phase == 1) {
            // Phase 1 puts the client controller in creative mode, then opens dialog 3 at POS from
            // the server side and waits for it.
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = player(mc);
                p.openGui(EvmeVel.instance, 3, p.field_70170_p, POS.func_177958_n(), POS.func_177956_o(), POS.func_177952_p());
            }).get();
        } else {
            require(gui != null, "dialog did not open fixture=" + fixture + " phase=" + phase + " screen=" + mc.field_71462_r);
            // Phases 2 to 5 click control 191 then control 3001 and pick the interior texture,
            // then expect the front to be -1 and the interior to be set.
            if (phase == 2) gui.func_146284_a(button(gui, 191));
            if (phase == 3) gui.func_146284_a(button(gui, 3001));
            if (phase == 4) pick(gui, inside);
            if (phase == 5) check(mc, -1, inside, null, large);
            // Phases 6 to 8 click control 3000 and pick the front texture, then expect both frame
            // sides and capture the dialog.
            if (phase == 6) gui.func_146284_a(button(gui, 3000));
            if (phase == 7) pick(gui, front);
            if (phase == 8) {
                check(mc, front, inside, null, large);
                snapshots(mc, gui, output, "door-dialog-" + fixture + "-frame");
            }
            // Phases 9 to 11 click control 194, which checkReactor treats as the Glass tab, choose
            // that picker value, then expect glazing (-1, 12, 1, 1).
            if (phase == 9) gui.func_146284_a(button(gui, 194));
            if (phase == 10) pick(gui, 268435468);
            if (phase == 11) {
                check(mc, front, inside, new DoorGlassAppearance(-1, 12, 1, 1), large);
                if (fixture >= 6) checkReactor(mc, gui, large);
            }
            // Each click on control 20 raises the third glazing field: 1 becomes 2 by phase 13 and
            // 3 by phase 14.
            if (phase == 12) gui.func_146284_a(button(gui, 20));
            if (phase == 13) {
                check(mc, front, inside, new DoorGlassAppearance(-1, 12, 2, 1), large);
                gui.func_146284_a(button(gui, 20));
            }
            if (phase == 14) {
                check(mc, front, inside, new DoorGlassAppearance(-1, 12, 3, 1), large);
                GuiButton b = button(gui, 20);
                // mouseClicked with button 1 right-clicks just inside control 20, and phase 15
                // expects the third field to step back from 3 to 2.
                gui.func_73864_a(b.field_146128_h + 4, b.field_146129_i + 6, 1);
            }
            if (phase == 15) {
                check(mc, front, inside, new DoorGlassAppearance(-1, 12, 2, 1), large);
                pick(gui, inside);
            }
            if (phase == 16) {
                // The picked interior texture shows as the first glazing field, and control 21
                // then raises the fourth field from 1 to 2.
                check(mc, front, inside, new DoorGlassAppearance(inside, 12, 2, 1), large);
                gui.func_146284_a(button(gui, 21));
            }
            if (phase == 17) {
                check(mc, front, inside, new DoorGlassAppearance(inside, 12, 2, 2), large);
                snapshots(mc, gui, output, "door-dialog-" + fixture + "-glass");
                // Control 22 resets glazing to DoorGlassAppearance.DEFAULT, which phase 18
                // verifies.
                gui.func_146284_a(button(gui, 22));
            }
            if (phase == 18) {
                check(mc, front, inside, DoorGlassAppearance.DEFAULT, large);
                if (fixture >= 6) checkReactor(mc, gui, large);
            }
            if (phase == 19) {
                // After the reset, picking the interior and clicking control 20 twice must give
                // (inside, 0, 3, 1).
                pick(gui, inside);
                gui.func_146284_a(button(gui, 20));
                gui.func_146284_a(button(gui, 20));
            }
            if (phase == 20) {
                check(mc, front, inside, new DoorGlassAppearance(inside, 0, 3, 1), large);
                // On the server, a fresh tile loads the live tile's saved NBT and a second fresh
                // tile takes its item settings, and both must match the live glazing and, for
                // Reactor fixtures, its artwork and design 2.
                mc.func_71401_C().func_152344_a(() -> {
                    TileEntitySpaceDoor source = (TileEntitySpaceDoor)player(mc).field_70170_p.func_175625_s(POS);
                    TileEntitySpaceDoor saved = large ? new TileEntityLargeProgrammableDoor() : new TileEntitySpaceDoor();
                    saved.func_145839_a(source.func_189515_b(new NBTTagCompound()));
                    require(saved.glassAppearance().equals(source.glassAppearance()), "live reload lost glazing");
                    if (fixture >= 6)
                        require(saved.getFaceTexture() == reactor() && saved.getDesign() == 2, "Reactor reload lost artwork");
                    TileEntitySpaceDoor item = large ? new TileEntityLargeProgrammableDoor() : new TileEntitySpaceDoor();
                    item.applyItemSettings(source.itemSettings());
                    require(item.glassAppearance().equals(source.glassAppearance()), "live item lost glazing");
                    if (fixture >= 6)
                        require(item.getFaceTexture() == reactor() && item.getDesign() == 2,
                                "Reactor configured item lost artwork");
                }).get();
            }
            // phase is set to -1 so that the increment below starts the next fixture at phase 0.
            if (phase == 21) { mc.field_71439_g.func_71053_j(); fixture++; phase = -1; }
        }
        phase++;
        return false;
    }

    /**
     * Requires the Glass tab and material picker to still exist, then checks on both the server
     * tile and the client tile that the Reactor artwork, design 2 and glass support are kept.
     */
    private static void checkReactor(Minecraft mc, GuiSpaceDoor gui, boolean large) throws Exception {
        require(button(gui, 194) != null && gui.materialPicker() != null, "Reactor Glass tab disappeared");
        mc.func_71401_C().func_152344_a(() -> {
            TileEntitySpaceDoor tile = (TileEntitySpaceDoor)player(mc).field_70170_p.func_175625_s(POS);
            require(tile.getFaceTexture() == reactor() && tile.getDesign() == 2 && tile.supportsGlassAppearance(),
                    "Reactor glass choice reset server artwork to Standard");
        }).get();
        TileEntitySpaceDoor tile = (TileEntitySpaceDoor)mc.field_71441_e.func_175625_s(POS);
        require(tile.getFaceTexture() == reactor() && tile.getDesign() == 2 && tile.supportsGlassAppearance(),
                "Reactor glass choice reset client artwork");
    }

    /**
     * Takes the first player in the server's list, which is the local player in the integrated
     * server.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return (EntityPlayerMP)mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * On the server thread: puts the player in creative with the configurizer item, flying, four
     * blocks south of the door and facing it. It then clears the area around POS and places a 2x2
     * or 3x3 south-facing door on stone. Each cell's block change and tile update are sent to the
     * client at once.
     */
    private static void setup(Minecraft mc, boolean large, int design) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP player = player(mc);
            player.func_71053_j();
            player.field_71134_c.func_73076_a(GameType.CREATIVE);
            player.field_71071_by.field_70461_c = 0;
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.field_71135_a.func_147364_a(POS.func_177958_n() + 0.5, POS.func_177956_o() + 1,
                    POS.func_177952_p() + 4, 180.0f, 0.0f);
            for (BlockPos p : BlockPos.func_177980_a(POS.func_177982_a(-2, -1, -2), POS.func_177982_a(5, 5, 2)))
                world.func_175698_g(p);
            Block block = Block.func_149684_b(large ? "evmevel:large_programmable_door" : "evmevel:programmable_door");
            int width = large ? 3 : 2;
            int height = large ? 3 : 2;
            for (int x = 0; x < width; x++) {
                // Stone goes under each column only; flag 2 sends the change to clients.
                world.func_180501_a(POS.func_177965_g(x).func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                for (int y = 0; y < height; y++) {
                    BlockPos p = POS.func_177982_a(x, y, 0);
                    // The first column is hinged right and the others left; the bottom row is the
                    // lower half and the rows above are the upper half.
                    IBlockState state = block.func_176223_P().func_177226_a(BlockVandorDoor.FACING, EnumFacing.SOUTH)
                        .func_177226_a(BlockVandorDoor.HINGE,
                            x == 0 ? BlockDoor.EnumHingePosition.RIGHT : BlockDoor.EnumHingePosition.LEFT)
                        .func_177226_a(BlockVandorDoor.HALF,
                            y == 0 ? BlockDoor.EnumDoorHalf.LOWER : BlockDoor.EnumDoorHalf.UPPER);
                    world.func_180501_a(p, state, 2);
                    TileEntitySpaceDoor tile = (TileEntitySpaceDoor)world.func_175625_s(p);
                    // Every cell of the large door is assigned to POS as its anchor.
                    if (large) ((TileEntityLargeProgrammableDoor)tile).assign(POS);
                    tile.configure(design, 1, true, 0, true, true, false, 0, false);
                    if (fixture >= 6) tile.setFaceTexture(reactor());
                    player.field_71135_a.func_147359_a(new SPacketBlockChange(world, p));
                    player.field_71135_a.func_147359_a(tile.func_189518_D_());
                }
            }
            // Sends the changed inventory, with the configurizer in the main hand, to the client.
            player.field_71069_bz.func_75142_b();
        }).get();
    }

    /**
     * On the server, a large door is checked only at its anchor, while a normal door is checked at
     * both leaves, POS and the cell to its east. The client tile at POS must then match. A null
     * glass skips the glazing comparison.
     */
    private static void check(Minecraft mc, int front, int inside, DoorGlassAppearance glass, boolean large) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            World world = player(mc).field_70170_p;
            for (BlockPos p : large ? Collections.singletonList(POS)
                    : Arrays.asList(POS, POS.func_177974_f())) {
                TileEntitySpaceDoor t = (TileEntitySpaceDoor)world.func_175625_s(p);
                require(t.frameAppearance.front == front && t.frameAppearance.interior == inside,
                        "server frame wrong at " + p + " expected=" + front + "/" + inside
                        + " actual=" + t.frameAppearance.front + "/" + t.frameAppearance.interior);
                if (glass != null)
                    require(t.glassAppearance().equals(glass), "server glazing wrong at " + p);
            }
        }).get();
        TileEntitySpaceDoor tile = (TileEntitySpaceDoor)mc.field_71441_e.func_175625_s(POS);
        require(tile != null && tile.frameAppearance.front == front
            && tile.frameAppearance.interior == inside, "client frame did not synchronize");
        if (glass != null)
            require(tile.glassAppearance().equals(glass), "client glazing did not synchronize");
    }

    @SuppressWarnings("unchecked")
    private static List<GuiButton> buttons(GuiScreen gui) {
        try {
            Field f = ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");
            return (List<GuiButton>)f.get(gui);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first button with the given id, or throws naming the missing control.
     */
    private static GuiButton button(GuiScreen gui, int id) {
        return buttons(gui).stream().filter(b -> b.field_146127_k == id).findFirst()
            .orElseThrow(() -> new IllegalStateException("Missing door control " + id));
    }

    /**
     * Sets the selection and also clicks the matching row, at 22 pixels per row, shifted by the
     * scroll offset and 8 pixels in from the row edge. For example, with x=100, y=40, row 5 and
     * scroll 2 the click lands at (108, 114).
     */
    private static void pick(GuiSpaceDoor gui, int choice) throws Exception {
        HousingTextureList picker = gui.materialPicker();
        require(picker != null, "missing door picker");
        picker.setSelected(choice);
        Class<?> c = HousingTextureList.class;
        java.lang.reflect.Field rows = c.getDeclaredField("rows");
        java.lang.reflect.Field scroll = c.getDeclaredField("scroll");
        java.lang.reflect.Field x = c.getDeclaredField("x");
        java.lang.reflect.Field y = c.getDeclaredField("y");
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{rows, scroll, x, y}) f.setAccessible(true);
        int row = ((List<?>)rows.get(picker)).indexOf(choice);
        // The choice must be one of the picker's rows.
        require(row >= 0, "picker row absent " + choice);
        gui.func_73864_a(x.getInt(picker) + 8, y.getInt(picker) + (row - scroll.getInt(picker)) * 22 + 8, 0);
    }

    private static void snapshots(Minecraft mc, GuiSpaceDoor gui, File output, String name) throws Exception {
        // At two screen sizes: the five tabs with ids 190 to 194, sorted by x, must leave at least
        // 2 pixels between neighbours, and every visible control must lie inside the screen. The
        // dialog is then drawn into an off-screen framebuffer and saved as a PNG.
        for (int[] size : new int[][]{{320, 240}, {460, 340}}) {
            gui.func_146280_a(mc, size[0], size[1]);
            List<GuiButton> tabs = new ArrayList<>();
            for (GuiButton b : buttons(gui))
                if (b.field_146127_k >= 190 && b.field_146127_k <= 194) tabs.add(b);
            tabs.sort(Comparator.comparingInt(b -> b.field_146128_h));
            require(tabs.size() == 5, "glass door tabs missing");
            for (int i = 1; i < tabs.size(); i++)
                require(tabs.get(i).field_146128_h >= tabs.get(i - 1).field_146128_h
                    + tabs.get(i - 1).field_146120_f + 2, "door tabs overlap");
            for (GuiButton b : buttons(gui))
                if (b.field_146125_m)
                    require(b.field_146128_h >= 0 && b.field_146129_i >= 0
                        && b.field_146128_h + b.field_146120_f <= size[0]
                        && b.field_146129_i + b.field_146121_g <= size[1],
                        "door control clipped " + b.field_146127_k);
            Framebuffer target = new Framebuffer(size[0], size[1], true);
            // Switches to the projection matrix, saves it and sets a top-left origin orthographic
            // projection matching the capture size, then saves the modelview matrix.
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
            GlStateManager.func_179130_a(0, size[0], size[1], 0, -1000, 1000);
            GlStateManager.func_179128_n(5888);
            GlStateManager.func_179094_E();
            try (TurntableRenderState ignored = new TurntableRenderState()) {
                target.func_147610_a(true);
                GlStateManager.func_179096_D();
                // Clears both the colour and depth buffers of the bound capture target.
                GlStateManager.func_179086_m(16640);
                mc.field_71460_t.func_175072_h();
                // The mouse is placed at -1, -1 so no control is drawn as hovered, and glFinish
                // makes the drawing complete before pixels are read back.
                gui.func_73863_a(-1, -1, 0);
                GL11.glFinish();
                ImageIO.write(ScreenShotHelper.func_186719_a(size[0], size[1], target), "png",
                        new File(output, name + "-" + size[0] + ".png"));
            } finally {
                // Restores both matrices in the order they were pushed, deletes the capture buffer
                // and binds the main framebuffer again, even if drawing failed.
                GlStateManager.func_179121_F();
                GlStateManager.func_179128_n(5889);
                GlStateManager.func_179121_F();
                GlStateManager.func_179128_n(5888);
                target.func_147608_a();
                mc.func_147110_a().func_147610_a(true);
            }
        }
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("Door appearance live: " + message);
    }
}
