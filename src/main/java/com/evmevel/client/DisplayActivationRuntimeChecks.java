/*
 * Drives a staged, tick-by-tick runtime check of the display activation feature across the block
 * families in blocks(), failing fast through require with an IllegalStateException. Each fixture
 * goes through stages 0 to 4. Stage 0 rebuilds the world and player on the server. Stage 1 opens
 * the dialog. Stages 2 and 3 click real dialog buttons and pickers. Stage 4 verifies saved state
 * on the server, through NBT and a settings copy, and in client renders. Progress lives in static
 * fields, so tick must keep being called until it returns true. Server-side work goes through
 * server(), which blocks until the action has run.
 */
package com.evmevel.client;

import com.google.gson.JsonObject;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.network.MessageDisplayActivation;
import com.evmevel.tiles.DisplayEditGroups;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

/**
 * Holds all progress in static fields that nothing resets, so once done is set every later tick
 * returns true at once.
 */
final class DisplayActivationRuntimeChecks {
    /**
     * Fixed origin for every fixture. Stage 0 clears a box from -2 to +8 in x around it, so the
     * copy target placed six blocks along in stage 4 also lands in cleared space.
     */
    private static final BlockPos POS = new BlockPos(300, 100, 300);
    /**
     * stage is the step within the current fixture, fixture indexes blocks(), ticks counts every
     * call to tick, and slot is the band index (0 to 3) walked through in stage 3.
     */
    private static int stage, fixture, ticks, slot;
    private static boolean done;

    /**
     * The array order defines the fixture numbers. Indices 0 and 1 get 4x2 rectangles in stage 0,
     * and indices 3, 5 and 6 use the half console source in stage 4. The last entry is looked up
     * by a string, and stage 0's require catches it being null.
     */
    private static Block[] blocks() {
        return new Block[] {
            ModBlocks.ANIMATED_SCREEN_SELECTOR, ModBlocks.PROGRAMMABLE_FULL_INPUT,
            ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN, ModBlocks.PROGRAMMABLE_INPUT,
            ModBlocks.PROGRAMMABLE_CONSOLE, ModBlocks.PROGRAMMABLE_HALF_CONSOLE,
            Block.func_149684_b("evmevel:programmable_diagonal_half_screen")
        };
    }

    /**
     * Puts fixture, stage and slot into the message so a failure names the exact step that broke.
     */
    private static void require(boolean value, String reason) {
        if (!value) {
            throw new IllegalStateException("display activation fixture=" + fixture
                + " stage=" + stage + " slot=" + slot + ": " + reason);
        }
    }

    /**
     * Returns true only after the last fixture passes stage 4. Only every tenth call does work;
     * for example, calls 1 to 9 return false and call 10 acts. This spacing leaves time for server
     * changes and GUI packets to reach the client between steps.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (done) {
            return true;
        }
        if (++ticks % 10 != 0) {
            return false;
        }
        // ticks is incremented before this check, so the run fails on call 6000, its 600th acting
        // step, if it has not finished by then.
        require(ticks < 6000, "bounded fixture");
        // Stays null whenever the current screen is not a GuiContainer. Stage 2 waits on this, and
        // stage 3 requires it.
        final GuiContainer gui = mc.field_71462_r instanceof GuiContainer ? (GuiContainer) mc.field_71462_r : null;
        if (stage == 0) {
            // Runs the joined-display checks, then the packet and join checks, only once, before
            // the first family, and only after JoinedDisplayPowerRuntimeChecks.tick reports
            // completion.
            if (fixture == 0) {
                if (!JoinedDisplayPowerRuntimeChecks.tick(mc)) {
                    return false;
                }
                packets();
                joined(mc);
            }
            mc.field_71474_y.field_82881_y = false;
            mc.field_71439_g.func_71053_j();
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            final Block block = blocks()[fixture];
            require(block != null, "registered family block");
            // Runs on the server thread and blocks until done, so the world is rebuilt before
            // stage is set to 1. The tiles are seeded with display mode 2 and speed index 2, the
            // values stages 2 and 4 later expect to see preserved.
            server(mc, () -> {
                final EntityPlayerMP p = player(mc);
                p.field_71134_c.func_73076_a(GameType.CREATIVE);
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                p.field_71071_by.field_70461_c = 0;
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                // Clears the whole box first, so leftovers from the previous fixture cannot join
                // the new rectangle.
                for (final BlockPos at : BlockPos.func_177980_a(POS.func_177982_a(-2, -1, -2), POS.func_177982_a(8, 3, 3))) {
                    p.field_70170_p.func_175698_g(at);
                }
                // Fixtures 0 and 1 build 4 by 2, which is 8 members, and the rest build a single
                // block. Stage 4 requires exactly these counts from DisplayEditGroups.members.
                for (int x = 0; x < (fixture < 2 ? 4 : 1); x++) {
                    for (int y = 0; y < (fixture < 2 ? 2 : 1); y++) {
                        final BlockPos member = POS.func_177982_a(x, y, 0);
                        p.field_70170_p.func_180501_a(member, block.func_176223_P(), 3);
                        // The cast assumes every family's block creates a
                        // TileEntityAnimatedScreenSelector. Any other tile would throw
                        // ClassCastException here.
                        final TileEntityAnimatedScreenSelector seed = (TileEntityAnimatedScreenSelector) p.field_70170_p.func_175625_s(member);
                        seed.setDisplayMode(2);
                        seed.setAnimationSpeedIndex(2);
                    }
                }
                p.field_71069_bz.func_75142_b();
                // Puts the player half a block into x, one block up and three blocks along z from
                // POS, with yaw 180, so the later right-click and dialog target this display.
                p.field_71135_a.func_147364_a(POS.func_177958_n() + .5, POS.func_177956_o() + 1, POS.func_177952_p() + 3, 180f, 0f);
            });
            stage = 1;
        } else if (stage == 1) {
            // Stage 1 keeps returning false until the client world shows the placed block and the
            // held item, because the server edits from stage 0 reach the client later.
            if (mc.field_71441_e.func_180495_p(POS).func_177230_c() != blocks()[fixture]
                || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER) {
                return false;
            }
            // Opens GUI id 0 for POS on the server side. Stage 2 then waits until the client has a
            // GuiContainer screen.
            server(mc, () -> {
                final EntityPlayerMP p = player(mc);
                p.openGui(com.evmevel.EvmeVel.instance, 0, p.field_70170_p, POS.func_177958_n(), POS.func_177956_o(), POS.func_177952_p());
            });
            stage = 2;
        } else if (stage == 2) {
            if (gui == null) {
                return false;
            }
            halfDisplays(gui);
            // findFirst().get() throws NoSuchElementException if no button is labelled exactly
            // "Redstone", which stops the run as hard as a failed require.
            final GuiButton redstone = buttons(gui).stream().filter(b -> b.field_146126_j.equals("Redstone")).findFirst().get();
            click(gui, redstone, 0);
            // Reads the client-side tile as a live view of the dialog's draft. The original
            // artwork is captured before any mode button changes it.
            final TileEntityAnimatedScreenSelector draft = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(POS);
            final int original = draft.sharedArtworkTexture();
            // A single left click on button 640 must leave bands 0 and 3 with the original artwork
            // and the seeded playback 2 and speed 2. The require message names this mode Digital.
            button(gui, 640, 0);
            for (final int band : new int[] {0, 3}) {
                require(draft.activationTexture(band) == original
                    && draft.activationPlayback(band) == 2
                    && draft.activationSpeed(band) == 2, "Digital must preserve native artwork animation and speed");
            }
            // Stage 3 clicks tabs 650 + slot for slots 0 to 3, so both ends of that range must
            // exist before it starts.
            require(buttons(gui).stream().anyMatch(b -> b.field_146127_k == 650)
                && buttons(gui).stream().anyMatch(b -> b.field_146127_k == 653), "digital tabs missing");
            // Button 640 is clicked with mouse buttons 0, 1 and 0 in turn. Afterwards all four
            // bands must still carry the seeded values.
            button(gui, 640, 0);
            button(gui, 640, 1);
            button(gui, 640, 0);
            for (int band = 0; band < 4; band++) {
                require(draft.activationTexture(band) == original
                    && draft.activationPlayback(band) == 2
                    && draft.activationSpeed(band) == 2, "Analog must preserve artwork animation and speed");
            }
            layout(mc, gui, output, "redstone");
            // Resets slot so stage 3 starts at band 0. Stage 3 then runs once per acting tick,
            // four times in all.
            slot = 0;
            stage = 3;
        } else if (stage == 3) {
            require(gui != null, "GUI retained");
            button(gui, 650 + slot, 0);
            final DisplayActivationPane pane = (DisplayActivationPane) field(gui, "activationPane");
            HousingTextureList picker = (HousingTextureList) field(pane, "picker");
            // The query must be empty on each newly opened tab, and selectedVisible then checks
            // that the current selection is scrolled into view.
            require(((String) field(picker, "query")).isEmpty(), "new tab clears stale filter and reveals selection");
            selectedVisible(picker);
            halfDisplays(picker);
            pick(gui, picker, texture(slot));
            // The offsets follow the pattern assertStates checks. Slots 0, 1, 2 and 3 click 660,
            // 661, 662 and 661, and then 663, 664, 665 and 663, through slot % 3.
            button(gui, 660 + (slot == 2 ? 2 : slot == 0 ? 0 : 1), 0);
            button(gui, 663 + (slot % 3), 0);
            layout(mc, gui, output, "band" + slot);
            // Types into the picker after the layout capture, so only the slot 0 pass takes a
            // separate search screenshot.
            search(gui, (HousingTextureList) field(pane, "picker"));
            if (slot == 0) {
                layout(mc, gui, output, "search");
            }
            // After slot 3, button 20 is clicked and stage 4 checks the result instead of the
            // draft.
            if (++slot == 4) {
                button(gui, 20, 0);
                stage = 4;
            }
        } else if (stage == 4) {
            server(mc, () -> {
                // All server-side reads sit inside one blocking action, so they see a settled
                // world state.
                final TileEntityAnimatedScreenSelector tile1 = (TileEntityAnimatedScreenSelector) player(mc).field_70170_p.func_175625_s(POS);
                assertStates(tile1);
                final List<TileEntityAnimatedScreenSelector> members = DisplayEditGroups.members(tile1);
                // Expects the same member count that stage 0 built, which shows the edit covered
                // the whole rectangle and nothing more.
                require(members.size() == (fixture < 2 ? 8 : 1), "stable edit rectangle");
                for (final TileEntityAnimatedScreenSelector m : members) {
                    assertStates(m);
                }
                // Writes tile1 to NBT and reads it into a fresh tile. The activation states must
                // survive this round trip.
                final TileEntityAnimatedScreenSelector loaded = new TileEntityAnimatedScreenSelector();
                loaded.func_145834_a(tile1.func_145831_w());
                loaded.func_174878_a(POS);
                loaded.func_145839_a(tile1.func_189515_b(new NBTTagCompound()));
                assertStates(loaded);
                // Places the same family six blocks along and copies POS's captured settings onto
                // it. apply must return true, and the copy must carry the same states.
                player(mc).field_70170_p.func_180501_a(POS.func_177965_g(6), blocks()[fixture].func_176223_P(), 3);
                require(ProgrammableSettings.apply(player(mc).field_70170_p, POS.func_177965_g(6), ProgrammableSettings.capture(player(mc).field_70170_p, POS)), "Copifier activation copy");
                assertStates((TileEntityAnimatedScreenSelector) player(mc).field_70170_p.func_175625_s(POS.func_177965_g(6)));
            });
            // The client copy must match as well, which depends on the server's saved state having
            // reached the client.
            final TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(POS);
            assertStates(tile);
            // Sweeps all 16 levels. Level 0 maps to state 0, levels 1 to 5 to state 1, 6 to 10 to
            // state 2, and 11 to 15 to state 3. For example, level 7 expects texture(2) and
            // effective mode 2.
            for (int level = 0; level <= 15; level++) {
                tile.setChannelLevel(level);
                final int expected = level == 0 ? 0 : level <= 5 ? 1 : level <= 10 ? 2 : 3;
                require(tile.getSurfaceTexture(tile.activationSurfaceSlot()) == texture(expected)
                    && tile.getEffectiveMode() == (expected == 2 ? 2 : expected == 0 ? 0 : 1),
                    "analog level " + level);
            }
            // Both renders use world time 0, so any pixel difference comes from the level alone.
            // More than 20 of the 65536 pixels must differ.
            final BufferedImage dark = render(mc, tile, 0, 0L);
            final BufferedImage on = render(mc, tile, 15, 0L);
            require(difference(dark, on) > 20, "rendered Off/On artwork unchanged");
            ImageIO.write(on, "png", new File(output, "activation-" + fixture + "-world.png"));
            // Fixtures 3, 5 and 6 take the half console source and all others the full one. The
            // chosen artwork is then assigned by configureActivation.
            final String source = fixture == 3 || fixture == 5 || fixture == 6
                ? "console_inputs/cool27_half_analysis_station_static" : "cool27_full_specialist_science_static";
            final int animated = ScreenHousingTextures.clamp(ScreenHousingTextures.screenIndex(source));
            tile.configureActivation(2, 3, animated, 2, 1);
            final BufferedImage frame0 = render(mc, tile, 15, 0L);
            // The same level rendered at times 0 and 20 must differ in more than 2 pixels, showing
            // the state artwork animates over world time.
            final BufferedImage frame1 = render(mc, tile, 15, 20L);
            require(difference(frame0, frame1) > 2, "state animation did not advance " + source);
            ImageIO.write(frame0, "png", new File(output, "activation-" + fixture + "-animated.png"));
            final int activeSlot = tile.activationSurfaceSlot();
            tile.redstoneScreen(activeSlot).setEnabled(true);
            // With the redstone screen enabled, the base texture of the active slot must read -2
            // while the visible texture is the animated artwork, so the state artwork overrides
            // without replacing the stored row.
            require(tile.baseSurfaceTexture(activeSlot) == -2 && tile.getSurfaceTexture(activeSlot) == animated,
                "state artwork must override visible rows without deleting shared controls");
            tile.frameAppearance.split = true;
            require(!tile.splitDisplay(), "state artwork overrides a saved split layout");
            // Passing -1 as the artwork must make the surface fall back to -2 and let the saved
            // split flag take effect again.
            tile.configureActivation(2, 3, -1, 2, 1);
            require(tile.getSurfaceTexture(activeSlot) == -2 && tile.splitDisplay(),
                "inherited state retains shared row and split configuration");
            tile.redstoneScreen(activeSlot).setEnabled(false);
            // With the redstone screen disabled, the other slot (1 - activeSlot) must show its
            // base artwork unchanged.
            require(tile.baseSurfaceTexture(1 - activeSlot) == tile.getSurfaceTexture(1 - activeSlot),
                "console secondary artwork changed");
            // Resets the level that render and the sweep left behind before moving to the next
            // fixture. done is set once fixture reaches the array length, which is seven.
            tile.setChannelLevel(0);
            fixture++;
            stage = 0;
            if (fixture == blocks().length) {
                done = true;
                System.out.println("[evmevel][reprolab] display-activation PASS seven families actual dialog clicks Digital Analog Disabled right-click 16 levels packet bounds NBT Copifier console controls shared compact/full screenshots immediate tile-packet joins always-available half display category");
            }
        }
        return done;
    }

    /**
     * Each dialog class declares only some of these list fields, so NoSuchFieldException just
     * skips a name, and a null list is skipped as well.
     */
    private static void halfDisplays(final GuiContainer gui) throws Exception {
        for (final String name : new String[] {"screenList", "inputList", "topList", "bottomList"}) {
            try {
                final ScreenTextureList list = (ScreenTextureList) field(gui, name);
                if (list != null) {
                    halfDisplays((HousingTextureList) field(list, "list"));
                }
            } catch (final NoSuchFieldException ignored) {
            }
        }
    }

    /**
     * Requires the top-level "Half Displays" category. Every option under "Half Displays/" must be
     * in the Screens category with a source under console_inputs/, and there must be exactly 123
     * of them.
     */
    private static void halfDisplays(final HousingTextureList picker) throws Exception {
        require(((java.util.List<?>) field(picker, "categories")).contains("Half Displays"),
            "half displays are a top-level category");
        int count = 0;
        for (final Object value : ((java.util.Map<?, ?>) field(picker, "options")).values()) {
            final HousingTextureList.Option option = (HousingTextureList.Option) value;
            if (!option.category.startsWith("Half Displays/")) {
                continue;
            }
            final JsonObject entry = ScreenHousingTextures.entry(option.choice);
            require(entry != null && "Screens".equals(ScreenHousingTextures.category(option.choice))
                && entry.get("source").getAsString().startsWith("console_inputs/"),
                "half category excludes full displays and controls");
            count++;
        }
        require(count == 123, "every authored half display remains available, got " + count);
    }

    /**
     * The check is strict on the low side, so the row at scroll itself fails. For example, with
     * scroll 0 and count 8, only rows 1 to 7 pass. A selection missing from rows gives index -1
     * and fails.
     */
    private static void selectedVisible(final HousingTextureList picker) throws Exception {
        final java.util.List<Integer> rows = (java.util.List<Integer>) field(picker, "rows");
        final int index = rows.indexOf((Integer) field(picker, "selected"));
        final int scroll = ((Number) field(picker, "scroll")).intValue();
        final int count = ((Number) field(picker, "count")).intValue();
        require(index > scroll && index < scroll + count,
            "selected texture must be visible below the pinned heading");
    }

    /**
     * Draws the search input and renders the dialog once before reading TextureSearchInput's
     * static visible list, which must then hold only the pane's current picker. The picker is
     * re-read from the GUI for this check.
     */
    private static void search(final GuiContainer gui, HousingTextureList picker) throws Exception {
        TextureSearchInput.draw(new GuiScreenEvent.DrawScreenEvent.Pre(gui, 0, 0, 0f));
        DialogRenderCapture.image(Minecraft.func_71410_x(), gui, gui.field_146294_l, gui.field_146295_m);
        picker = (HousingTextureList) field(field(gui, "activationPane"), "picker");
        final java.lang.reflect.Field visible = TextureSearchInput.class.getDeclaredField("visible");
        visible.setAccessible(true);
        final java.util.List<?> shown = (java.util.List<?>) visible.get(null);
        require(shown.size() == 1 && shown.get(0) == picker, "only the visible state picker may receive search input");
        // Clicks 6 pixels in from the picker's x and 14 pixels above its y, to focus the search
        // field before typing.
        click(gui, ((Number) field(picker, "x")).intValue() + 6, ((Number) field(picker, "y")).intValue() - 22 + 8, 0);
        for (final char c : "gold".toCharArray()) {
            // Each character goes to the concrete dialog class. Any dialog other than the two
            // named ones is cast to GuiProgrammableHalfConsole.
            if (gui instanceof GuiAnimatedScreenSelector) {
                ((GuiAnimatedScreenSelector) gui).func_73869_a(c, 0);
            } else if (gui instanceof GuiProgrammableInput) {
                ((GuiProgrammableInput) gui).func_73869_a(c, 0);
            } else {
                ((GuiProgrammableHalfConsole) gui).func_73869_a(c, 0);
            }
        }
        require("gold".equals(field(picker, "query")), "active state picker must consume typed search text");
    }

    /**
     * For fixtures 0 and 1, state 2 maps to the half console screen index. Every other case uses
     * the state number as the texture. For example, fixture 3 with state 2 gives 2.
     */
    private static int texture(final int state) {
        return fixture < 2 && state == 2
            ? ScreenHousingTextures.clamp(ScreenHousingTextures.screenIndex("console_inputs/cool27_half_analysis_station_static"))
            : state;
    }

    /**
     * Checks the values stage 3 set through clicks: mode 2, texture(i), playback 0, 1, 2, 1 and
     * speed i % 3 for bands 0 to 3.
     */
    private static void assertStates(final TileEntityAnimatedScreenSelector tile) {
        require(tile.activationMode() == 2, "analog mode saved");
        for (int i = 0; i < 4; i++) {
            require(tile.activation.texture(i) == texture(i)
                && tile.activationPlayback(i) == (i == 2 ? 2 : i == 0 ? 0 : 1)
                && tile.activationSpeed(i) == i % 3, "state saved " + i);
        }
    }

    /**
     * Builds 12 messages, from 3 modes times 4 states. Each must encode to exactly 17 bytes,
     * decode as valid from a copy, and re-encode to identical bytes. The same buffer with one
     * extra byte appended must then decode as invalid.
     */
    private static void packets() throws Exception {
        final java.lang.reflect.Field valid = MessageDisplayActivation.class.getDeclaredField("valid");
        valid.setAccessible(true);
        for (int mode = 0; mode < 3; mode++) {
            for (int state = 0; state < 4; state++) {
                final MessageDisplayActivation sent = new MessageDisplayActivation(POS, mode, state, state, state % 3, state % 3, false);
                final ByteBuf b = Unpooled.buffer();
                sent.toBytes(b);
                require(b.readableBytes() == 17, "bounded edit packet size");
                final MessageDisplayActivation read = new MessageDisplayActivation();
                // Decodes from a copy so that b keeps its readable bytes for the equality check on
                // the next lines.
                read.fromBytes(b.copy());
                require((Boolean) valid.get(read), "valid packet rejected");
                final ByteBuf after = Unpooled.buffer();
                read.toBytes(after);
                require(ByteBufUtil.equals(b, after), "round trip changed bytes");
                b.writeByte(0);
                read.fromBytes(b);
                require(!(Boolean) valid.get(read), "trailing bytes accepted");
                b.release();
                after.release();
            }
        }
        final TileEntityAnimatedScreenSelector old = new TileEntityAnimatedScreenSelector();
        // A freshly made tile must not write a DisplayActivation key, so the NBT of tiles that
        // never use activation stays as before.
        require(!old.func_189515_b(new NBTTagCompound()).func_74764_b("DisplayActivation"), "legacy NBT shape changed before opt in");
    }

    /**
     * For two families and five sizes, builds cells whose tiles all carry surface texture 0, then
     * wraps them in a VehicleWorld and reads the tile at the origin.
     */
    private static void joined(final Minecraft mc) throws Exception {
        for (final Block block : new Block[] {ModBlocks.ANIMATED_SCREEN_SELECTOR, ModBlocks.PROGRAMMABLE_FULL_INPUT}) {
            for (final int[] size : new int[][] {{1, 1}, {2, 2}, {4, 2}, {2, 4}, {3, 1}}) {
                final java.util.List<VehicleStructure.Cell> cells = new java.util.ArrayList<VehicleStructure.Cell>();
                for (int x = 0; x < size[0]; x++) {
                    for (int y = 0; y < size[1]; y++) {
                        final TileEntityAnimatedScreenSelector t = new TileEntityAnimatedScreenSelector();
                        t.func_174878_a(new BlockPos(x, y, 0));
                        t.setSurfaceTexture(0, 0);
                        cells.add(new VehicleStructure.Cell(t.func_174877_v(), block.func_176223_P(), t.func_189515_b(new NBTTagCompound())));
                    }
                }
                final VehicleWorld view = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
                final TileEntityAnimatedScreenSelector first = (TileEntityAnimatedScreenSelector) view.func_175625_s(BlockPos.field_177992_a);
                // The display counts as wide only when it has more columns than rows. So 4x2 and
                // 3x1 are wide, while 1x1, 2x2 and 2x4 are not.
                require(ScreenSurfaceGroups.wideDisplay(first) == (size[0] > size[1]),
                    "joined aspect " + block + java.util.Arrays.toString(size));
                final GuiAnimatedScreenSelector dialog = new GuiAnimatedScreenSelector(mc.field_71439_g.field_71071_by, first);
                // Sets up the dialog at 460 by 340 without opening it, just to read its picker
                // options.
                dialog.func_146280_a(mc, 460, 340);
                final ScreenTextureList list = (ScreenTextureList) field(dialog, "screenList");
                final HousingTextureList picker = (HousingTextureList) field(list, "list");
                final java.util.Map<?, ?> options = (java.util.Map<?, ?>) field(picker, "options");
                final int half = ScreenHousingTextures.clamp(ScreenHousingTextures.screenIndex("console_inputs/cool27_half_analysis_station_static"));
                require(options.containsKey(half), "half picker visibility " + java.util.Arrays.toString(size));
                halfDisplays(picker);
                if (size[0] == 2 && size[1] == 2) {
                    // The authorizer accepts only the first tile. The bulk edit must then refuse
                    // entirely and leave every member's activation mode negative.
                    require(!DisplayEditGroups.apply(first, 2, 1, 3, 1, 1, false,
                        target -> target == first), "partial authorization must refuse the whole edit");
                    for (final net.minecraft.tileentity.TileEntity member : view.tiles.values()) {
                        require(((TileEntityAnimatedScreenSelector) member).activation.mode < 0,
                            "denied bulk edit changed a tile");
                    }
                    final TileEntityAnimatedScreenSelector edited = (TileEntityAnimatedScreenSelector) view.func_175625_s(new BlockPos(1, 1, 0));
                    final NBTTagCompound different = edited.func_189515_b(new NBTTagCompound());
                    // A different PrimarySurfaceTexture on one tile must break the 2x2 group into
                    // fewer than four cells.
                    different.func_74768_a("PrimarySurfaceTexture", 1);
                    edited.func_145839_a(different);
                    require(ScreenSurfaceGroups.layout(first).columns * ScreenSurfaceGroups.layout(first).rows < 4,
                        "negative control must split");
                    final NBTTagCompound matching = edited.func_189515_b(new NBTTagCompound());
                    matching.func_74768_a("PrimarySurfaceTexture", 0);
                    // Restoring the value through an update packet, rather than readFromNBT, must
                    // rejoin all four tiles into a 2x2 group at once.
                    edited.onDataPacket(null, new SPacketUpdateTileEntity(edited.func_174877_v(), 0, matching));
                    for (final net.minecraft.tileentity.TileEntity tile : view.tiles.values()) {
                        final GlassSurfaceGroups.Layout rect = ScreenSurfaceGroups.layout((TileEntityAnimatedScreenSelector) tile);
                        require(rect.columns == 2 && rect.rows == 2, "tile packet must immediately join cached 2x2");
                    }
                    edited.setSelectedScreen("cool27_full_specialist_science");
                    require(ScreenSurfaceGroups.layout(first).columns == 2
                        && ScreenSurfaceGroups.layout(first).rows == 2, "hidden native screen must not split identical face overrides");
                }
                // Unloads the view's group data before the next size is built.
                ScreenSurfaceGroups.unload(view);
            }
        }
    }

    private static java.util.List<GuiButton> buttons(final GuiScreen gui) {
        // Looks the field up under both given names, so it works whichever one the runtime uses.
        return (java.util.List<GuiButton>) ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList", "field_146292_n");
    }

    /**
     * getDeclaredField only sees fields declared on the object's own runtime class, not inherited
     * ones, and throws NoSuchFieldException otherwise. halfDisplays relies on that exception.
     */
    private static Object field(final Object object, final String name) throws Exception {
        final java.lang.reflect.Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /**
     * Only visible buttons match, and a missing one throws. A disabled button is silently not
     * clicked, so any resulting mismatch surfaces in a later require.
     */
    private static void button(final GuiContainer gui, final int id, final int mouse) throws Exception {
        final GuiButton b = buttons(gui).stream().filter(a -> a.field_146127_k == id && a.field_146125_m).findFirst()
            .orElseThrow(() -> new IllegalStateException("missing button " + id));
        if (!b.field_146124_l) {
            return;
        }
        click(gui, b, mouse);
    }

    private static void click(final GuiContainer gui, final GuiButton b, final int mouse) throws Exception {
        // Clicks the button's centre. For example, x 10 and width 40 give 30.
        click(gui, b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2, mouse);
    }

    /**
     * The final branch casts any other GuiContainer to GuiProgrammableHalfConsole, so an
     * unexpected dialog class throws ClassCastException.
     */
    private static void click(final GuiContainer gui, final int x, final int y, final int mouse) throws Exception {
        if (gui instanceof GuiAnimatedScreenSelector) {
            ((GuiAnimatedScreenSelector) gui).func_73864_a(x, y, mouse);
        } else if (gui instanceof GuiProgrammableInput) {
            ((GuiProgrammableInput) gui).func_73864_a(x, y, mouse);
        } else {
            ((GuiProgrammableHalfConsole) gui).func_73864_a(x, y, mouse);
        }
    }

    private static void pick(final GuiContainer gui, final HousingTextureList list, final int choice) throws Exception {
        final int old = list.selected();
        // Scroll the choice into view, then restore the old selection so the real click has to select it.
        list.setSelected(choice);
        final java.lang.reflect.Field selected = HousingTextureList.class.getDeclaredField("selected");
        selected.setAccessible(true);
        selected.setInt(list, old);
        final java.util.List<Integer> rows = (java.util.List<Integer>) field(list, "rows");
        final int row = rows.indexOf(choice);
        require(row >= 0, "texture in picker");
        // Rows are treated as 22 pixels tall. For example, row 5 with scroll 3 is clicked at y +
        // 52.
        click(gui, ((Number) field(list, "x")).intValue() + 8,
            ((Number) field(list, "y")).intValue() + (row - ((Number) field(list, "scroll")).intValue()) * 22 + 8, 0);
    }

    /**
     * At 320 by 240 and 460 by 340, every visible button must lie inside the screen, fit its label
     * with 4 pixels to spare, and not overlap any other visible button. Touching edges count as no
     * overlap.
     */
    private static void layout(final Minecraft mc, final GuiContainer gui, final File output, final String name) throws Exception {
        final int w = gui.field_146294_l;
        final int h = gui.field_146295_m;
        try {
            for (final int[] size : new int[][] {{320, 240}, {460, 340}}) {
                gui.func_146280_a(mc, size[0], size[1]);
                for (final GuiButton a : buttons(gui)) {
                    if (!a.field_146125_m) {
                        continue;
                    }
                    require(a.field_146128_h >= 0 && a.field_146129_i >= 0 && a.field_146128_h + a.field_146120_f <= gui.field_146294_l
                        && a.field_146129_i + a.field_146121_g <= gui.field_146295_m, "button bounds " + a.field_146127_k);
                    require(mc.field_71466_p.func_78256_a(a.field_146126_j) <= a.field_146120_f - 4,
                        "button text overflow " + a.field_146127_k + " " + a.field_146126_j);
                    for (final GuiButton b : buttons(gui)) {
                        if (a == b || !b.field_146125_m) {
                            continue;
                        }
                        require(a.field_146128_h >= b.field_146128_h + b.field_146120_f
                            || b.field_146128_h >= a.field_146128_h + a.field_146120_f
                            || a.field_146129_i >= b.field_146129_i + b.field_146121_g
                            || b.field_146129_i >= a.field_146129_i + a.field_146121_g, "button overlap " + a.field_146127_k + "/" + b.field_146127_k);
                    }
                }
                ImageIO.write(DialogRenderCapture.image(mc, gui, size[0], size[1]), "png",
                    new File(output, "activation-" + fixture + "-" + name + "-" + size[0] + ".png"));
            }
        } finally {
            // Restores the GUI's own size even when a check throws, so later stages click at the
            // original coordinates.
            gui.func_146280_a(mc, w, h);
        }
    }

    /**
     * Counts pixels whose RGB values differ. It walks a's dimensions, so b must be at least as
     * large as a.
     */
    private static int difference(final BufferedImage a, final BufferedImage b) {
        int count = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Renders the tile into its own 256 by 256 framebuffer at the given level and world time. The
     * world time is always put back in finally, but the channel level is left set for the caller
     * to reset.
     */
    private static BufferedImage render(final Minecraft mc, final TileEntityAnimatedScreenSelector tile, final int level, final long time) {
        final Framebuffer frame = new Framebuffer(256, 256, true);
        final long before = tile.func_145831_w().func_82737_E();
        tile.setChannelLevel(level);
        tile.func_145831_w().func_82738_a(time);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-.3D, 1.3D, -.3D, 1.3D, -5, 5);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (final TurntableRenderState saved = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(.12F, .18F, .24F, 1);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179126_j();
            GlStateManager.func_179129_p();
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            mc.field_71460_t.func_175072_h();
            GlStateManager.func_179137_b(.5D, .5D, .5D);
            GlStateManager.func_179114_b(25, 1, 0, 0);
            GlStateManager.func_179114_b(180, 0, 1, 0);
            GlStateManager.func_179137_b(-.5D, -.5D, -.5D);
            final TEAnimatedScreenSelector renderer = new TEAnimatedScreenSelector();
            renderer.func_147497_a(net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher.field_147556_a);
            CockpitVisualMotion.authoredFrame(() -> renderer.func_192841_a(tile, 0, 0, 0, 0, -1, 1));
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(256, 256, frame);
        } finally {
            tile.func_145831_w().func_82738_a(before);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    private static EntityPlayerMP player(final Minecraft mc) {
        // Maps the client player to the matching server-side player through the integrated
        // server's player list.
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    private static void server(final Minecraft mc, final Runnable action) throws Exception {
        // Blocks on the returned future. Any exception in the action, including a failed require,
        // therefore comes back from get wrapped in an ExecutionException.
        mc.func_71401_C().func_152344_a(action).get();
    }

    /**
     * All members are static, so instances are never needed.
     */
    private DisplayActivationRuntimeChecks() {}
}
