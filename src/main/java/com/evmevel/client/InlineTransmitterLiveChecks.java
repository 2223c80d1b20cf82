/*
 * Runs a staged in-game check on a single-player integrated server, advancing one stage per
 * qualifying client tick. It saves the server player's state and builds a transmitter, the block
 * west of it and a receiver at fixed coordinates. It then puts the player in survival holding a
 * tool and a configured module, and right-clicks the transmitter through the normal input path.
 * Next it drives the inline settings widget: the channel field, the range slider and the
 * local-output toggle. After each input it polls server-side tile state until the effect shows.
 * Static fields carry the stage, the counters, the saved player state and the open container
 * between calls, and stage 8 restores the player and clears the fixture.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockWirelessRedstone;
import com.evmevel.container.ContainerWirelessRedstone;
import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityWirelessRedstone;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class InlineTransmitterLiveChecks {
    /**
     * The fixture sits at fixed coordinates; the receiver is eight blocks east of the transmitter,
     * so range settings below and above eight decide whether it is reached.
     */
    private static final BlockPos POS = new BlockPos(2020, 160, 2090);
    private static final BlockPos RX = POS.func_177965_g(8);
    /**
     * The receiver and the handheld module both use this channel; later the transmitter is
     * switched to 65292 so the receiver should go dark.
     */
    private static final int CHANNEL = 65291;
    /**
     * Selects which branch of tick runs; next() advances it and resets ticks, so each stage's
     * "ticks < 4" wait counts from its own start.
     */
    private static int stage;
    private static int ticks;
    /**
     * Counts every tick call across all stages and bounds the whole run to 1200 calls.
     */
    private static int total;
    /**
     * Window id and container captured in stage 2; owners compares against both to prove the
     * settings never reopened or swapped the server container.
     */
    private static int window;
    private static int selected;
    private static Container serverWindow;
    /**
     * The settings screen found in stage 2, reused by later stages to reach the inline widget.
     */
    private static GuiWirelessRedstone parent;

    /**
     * Every failure message carries the current stage, so a thrown error shows where the run
     * stopped.
     */
    private static void require(final boolean value, final String message) {
        if (!value) {
            throw new IllegalStateException("inline transmitter survival stage=" + stage + ": " + message);
        }
    }

    private static EntityPlayerMP actor(final Minecraft mc) {
        // Takes the first entry of the server's player list, which is the local player in
        // single-player.
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static WorldServer world(final Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    private static TileEntityWirelessRedstone tx(final Minecraft mc) {
        return (TileEntityWirelessRedstone) world(mc).func_175625_s(POS);
    }

    /**
     * Runs the callable on the integrated server's thread and blocks on get(), so server-side
     * objects are touched on their own thread and the boolean result can be polled as a wait
     * condition.
     */
    private static boolean server(final Minecraft mc, final Callable<Boolean> action) throws Exception {
        return mc.func_71401_C().func_175586_a(action).get();
    }

    /**
     * Snapshot of the server player taken in stage 0 and written back in stage 8.
     */
    private static NBTTagList inventory;
    private static ItemStack cursor;
    private static GameType mode;
    private static Vec3d position;
    private static float yaw;
    private static float pitch;
    private static boolean noGravity;
    private static boolean allowFlying;
    private static boolean flying;

    private static void next() {
        stage++;
        ticks = 0;
    }

    /**
     * Must run inside server() because it reads the server player. It sums the counts of valid
     * transmitter stacks over every inventory slot plus the cursor stack. With the single module
     * given in stage 0, an expected count of 1 proves that opening and using the settings consumed
     * no item.
     */
    private static void owners(final Minecraft mc, final int expected) {
        final EntityPlayerMP actor = actor(mc);
        int count = 0;
        for (int i = 0; i < actor.field_71071_by.func_70302_i_(); i++) {
            final ItemStack stack = actor.field_71071_by.func_70301_a(i);
            if (ItemRedstoneTransmitter.valid(stack)) {
                count += stack.func_190916_E();
            }
        }
        final ItemStack held = actor.field_71071_by.func_70445_o();
        if (ItemRedstoneTransmitter.valid(held)) {
            count += held.func_190916_E();
        }
        require(count == expected, "handheld transmitter count=" + count + " expected=" + expected);
        // Identity and window-id comparison against the values captured in stage 2.
        require(actor.field_71070_bA == serverWindow && actor.field_71070_bA.field_75152_c == window,
                "original server container/window retained");
        require(actor.field_71134_c.func_73081_b() == GameType.SURVIVAL
                && actor.field_71071_by.field_70461_c == 0, "authoritative survival mode/selected hotbar retained");
    }

    private static void click(final GuiScreen gui, final int x, final int y) throws Exception {
        // mouseClicked and mouseReleased are protected, so they are found by reflection under both
        // the readable and the runtime name; both use button 0 at the same point, giving a full
        // click.
        ReflectionHelper.findMethod(GuiScreen.class, "mouseClicked", "func_73864_a",
                int.class, int.class, int.class).invoke(gui, x, y, 0);
        ReflectionHelper.findMethod(GuiScreen.class, "mouseReleased", "func_146286_b",
                int.class, int.class, int.class).invoke(gui, x, y, 0);
    }

    private static void slot(final GuiContainer gui, final Slot slot) throws Exception {
        final int left = (Integer) ReflectionHelper.getPrivateValue(GuiContainer.class, gui, "guiLeft", "field_147003_i");
        final int top = (Integer) ReflectionHelper.getPrivateValue(GuiContainer.class, gui, "guiTop", "field_147009_r");
        // Adds the screen offset and 8 pixels to reach the middle of a 16-pixel slot; with guiLeft
        // 100 and slot x 8 the click lands at x 116.
        click(gui, left + slot.field_75223_e + 8, top + slot.field_75221_f + 8);
    }

    private static GuiButton button(final GuiScreen gui, final String label) {
        // Only visible buttons whose label matches exactly count; the first such one is returned,
        // otherwise the lookup throws.
        final List<GuiButton> buttons = (List<GuiButton>) ReflectionHelper.getPrivateValue(GuiScreen.class, gui,
                "buttonList", "field_146292_n");
        for (final GuiButton candidate : buttons) {
            if (candidate.field_146125_m && candidate.field_146126_j.equals(label)) {
                return candidate;
            }
        }
        throw new IllegalStateException("Missing inline button " + label);
    }

    /**
     * Advances the survival check by one client tick; returns true once every stage has passed
     * and the player state has been restored.
     */
    static boolean tick(final Minecraft mc, final File output) throws Exception {
        ticks++;
        // On the 1200th call this throws with a snapshot of the client's mode, slot, held and
        // cursor items and screen, to show which wait never finished.
        require(++total < 1200, "timeout mode=" + mc.field_71442_b.func_178889_l()
                + " selected=" + mc.field_71439_g.field_71071_by.field_70461_c
                + " held=" + mc.field_71439_g.func_184614_ca()
                + " hotbar1=" + mc.field_71439_g.field_71071_by.func_70301_a(1)
                + " cursor=" + mc.field_71439_g.field_71071_by.func_70445_o()
                + " screen=" + (mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getSimpleName()));
        // Stage 0 closes any open screen on both sides, then snapshots and rebuilds the server
        // player and fixture in one server task.
        if (stage == 0) {
            mc.field_71439_g.func_71053_j();
            server(mc, () -> {
                final EntityPlayerMP player = actor(mc);
                player.func_71053_j();
                // The inventory is written to a fresh tag list and the cursor stack copied, so
                // later changes cannot alter the saved state.
                inventory = player.field_71071_by.func_70442_a(new NBTTagList());
                cursor = player.field_71071_by.func_70445_o().func_77946_l();
                mode = player.field_71134_c.func_73081_b();
                selected = player.field_71071_by.field_70461_c;
                position = player.func_174791_d();
                yaw = player.field_70177_z;
                pitch = player.field_70125_A;
                noGravity = player.func_189652_ae();
                allowFlying = player.field_71075_bZ.field_75101_c;
                flying = player.field_71075_bZ.field_75100_b;
                final WorldServer world = world(mc);
                // Loads each fixture chunk and refuses to run unless every cell is empty, so
                // existing world blocks are never overwritten.
                for (final BlockPos at : new BlockPos[]{POS, POS.func_177976_e(), RX}) {
                    world.func_175726_f(at);
                    require(world.func_175623_d(at), "isolated fixture cell is empty " + at);
                }
                final BlockWirelessRedstone block = (BlockWirelessRedstone)
                        Block.func_149684_b("evmevel:redstone_transmitter_block");
                final BlockWirelessRedstone receiver = (BlockWirelessRedstone)
                        Block.func_149684_b("evmevel:redstone_receiver_block");
                // Flag 3 both notifies neighbours and sends the change to clients.
                world.func_180501_a(POS, block.func_176223_P()
                        .func_177226_a(BlockWirelessRedstone.FACING, EnumFacing.WEST), 3);
                // The block placed west of the transmitter gives it a signal to send; stage 3
                // later waits for the receiver to reach level 15.
                world.func_180501_a(POS.func_177976_e(), Blocks.field_150451_bX.func_176223_P(), 3);
                world.func_180501_a(RX, receiver.func_176223_P()
                        .func_177226_a(BlockWirelessRedstone.FACING, EnumFacing.UP), 3);
                ((TileEntityWirelessRedstone) world.func_175625_s(RX)).setRedstoneChannels(ChannelList.of(CHANNEL));
                // The transmitter starts with no channels, range 16 and local output on, so each
                // later widget action shows up as a change.
                TransmitterSlots.configure(tx(mc), ChannelList.EMPTY, 16, true);
                // Survival with flying enabled and on and gravity off keeps the player hovering in
                // place; func_71016_p then sends the new abilities to the client.
                player.func_71033_a(GameType.SURVIVAL);
                player.func_70095_a(false);
                player.func_189654_d(true);
                player.field_71075_bZ.field_75101_c = true;
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                // The inventory and cursor are emptied, then slot 0 gets the tool and slot 1 a
                // module set to CHANNEL.
                player.field_71071_by.func_174888_l();
                player.field_71071_by.func_70437_b(ItemStack.field_190927_a);
                player.field_71071_by.field_70461_c = 0;
                player.field_71071_by.func_70299_a(0, new ItemStack(ModItems.CONFIGURIZER));
                final ItemStack module = new ItemStack(ModItems.REDSTONE_TRANSMITTER, 1, 0);
                ItemRedstoneTransmitter.configure(module, ChannelList.of(CHANNEL));
                player.field_71071_by.func_70299_a(1, module);
                // Pushes the container contents and the selected slot 0 to the client so stage 1
                // can see them.
                player.field_71069_bz.func_75142_b();
                player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
                // Pitch that aims the eyes at the middle of the transmitter block 2.5 blocks ahead.
                final float look = (float) -Math.toDegrees(Math.atan2(0.5
                        - player.func_70047_e(), 2.5));
                // Yaw 0 faces south, and standing two blocks north of the block's north edge puts
                // the block centre 2.5 blocks ahead. With eye height 1.62 the pitch works out to
                // -degrees(atan2(-1.12, 2.5)), about 24 degrees downward.
                player.field_71135_a.func_147364_a(POS.func_177958_n() + 0.5, POS.func_177956_o(),
                        POS.func_177952_p() - 2, 0.0f, look);
                return true;
            });
            // The client controller gets the same mode and slot; stage 1 still waits for the
            // server's updates to arrive.
            mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            next();
            return false;
        }
        if (stage == 1) {
            // Waits at least 10 ticks and until the client sees survival, a non-creative ability,
            // slot 0 holding the tool, a valid module in slot 1 and the transmitter block loaded.
            // The player must also be within 4 blocks, a squared distance of 16.
            if (ticks < 10 || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || mc.field_71439_g.field_71075_bZ.field_75098_d || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER
                    || !ItemRedstoneTransmitter.valid(mc.field_71439_g.field_71071_by.func_70301_a(1))
                    || mc.field_71441_e.func_180495_p(POS).func_177230_c().getRegistryName() == null
                    || !mc.field_71441_e.func_180495_p(POS).func_177230_c().getRegistryName().func_110623_a()
                    .equals("redstone_transmitter_block")
                    || mc.field_71439_g.func_174818_b(POS) > 16.0D) {
                return false;
            }
            // After the client agrees, the server must also report the same mode, slot and held
            // items before the click is sent.
            require(server(mc, () -> {
                final EntityPlayerMP player = actor(mc);
                return player.field_71134_c.func_73081_b() == GameType.SURVIVAL
                        && player.field_71071_by.field_70461_c == 0
                        && player.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER
                        && ItemRedstoneTransmitter.valid(player.field_71071_by.func_70301_a(1));
            }), "client/server mode, selected slot and held stack synchronize before interaction");
            // Sets a hit on the middle of the transmitter's north face, then calls the private
            // right-click handler so the normal use path opens the screen.
            mc.field_71476_x = new RayTraceResult(new Vec3d(POS).func_72441_c(0.5, 0.5, 0.0),
                    EnumFacing.NORTH, POS);
            ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse", "func_147121_ag").invoke(mc);
            next();
            return false;
        }
        if (stage == 2) {
            if (!(mc.field_71462_r instanceof GuiWirelessRedstone) || ticks < 4) {
                return false;
            }
            parent = (GuiWirelessRedstone) mc.field_71462_r;
            final GuiButton redstone = button(parent, "Redstone");
            // An enabled Redstone button means that tab is not yet current; General must then be
            // the disabled, current tab. The click returns early, and the same stage retries on
            // the next tick.
            if (redstone.field_146124_l) {
                require(!button(parent, "General").field_146124_l, "native General tab opens first");
                click(parent, redstone.field_146128_h + 4, redstone.field_146129_i + 4);
                return false;
            }
            // Waits for exactly two inline controls: index 0 is the range slider and index 1 the
            // local toggle.
            if (InlineTransmitterWidget.controls(parent).size() != 2) {
                return false;
            }
            // Records the server container and window id that later owners calls compare against.
            server(mc, () -> {
                serverWindow = actor(mc).field_71070_bA;
                window = serverWindow.field_75152_c;
                owners(mc, 1);
                require(serverWindow instanceof ContainerWirelessRedstone, "native container retained");
                return true;
            });
            require(parent.field_147002_h.field_75151_b.isEmpty(),
                    "settings append no module or hotbar inventory slots");
            final GuiTextField field = InlineTransmitterWidget.channelsField(parent);
            require(field != null && field.func_146176_q(), "channels available without an item");
            // Clicking the field focuses it, then it is cleared and the digits typed one by one;
            // the newline with key code 28 commits the value.
            InlineTransmitterWidget.mouseInput(parent, field.field_146209_f + 4, field.field_146210_g + 4, 0);
            field.func_146180_a("");
            for (final char c : Integer.toString(CHANNEL).toCharArray()) {
                InlineTransmitterWidget.keyInput(parent, c, 0);
            }
            InlineTransmitterWidget.keyInput(parent, '\n', 28);
            next();
            return false;
        }
        if (stage == 3) {
            // Waits until the receiver reports level 15, meaning the committed channel reached it.
            if (ticks < 4 || !server(mc,
                    () -> ((TileEntityWirelessRedstone) world(mc).func_175625_s(RX)).getOutputLevel() == 15)) {
                return false;
            }
            final GuiButton range = (GuiButton) InlineTransmitterWidget.controls(parent).get(0);
            // Presses near the slider's left end and releases it; stage 4 expects this to give
            // range 4.
            InlineTransmitterWidget.mouseInput(parent, range.field_146128_h + 4, range.field_146129_i + 10, 0);
            range.func_146118_a(0, 0);
            next();
            return false;
        }
        if (stage == 4) {
            // Range 4 is short of the receiver eight blocks away, so its output must drop to 0.
            if (ticks < 4 || !server(mc, () -> tx(mc).transmissionRange() == 4
                    && ((TileEntityWirelessRedstone) world(mc).func_175625_s(RX)).getOutputLevel() == 0)) {
                return false;
            }
            final GuiButton range = (GuiButton) InlineTransmitterWidget.controls(parent).get(0);
            // The x offset skips the 4-pixel inset and moves one sixth of the remaining track plus
            // a pixel; for width 150 that is 4 + 23 + 1 = 28 pixels. Stage 5 expects range 8.
            InlineTransmitterWidget.mouseInput(parent,
                    range.field_146128_h + 4 + (range.field_146120_f - 8) / 6 + 1, range.field_146129_i + 10, 0);
            range.func_146118_a(0, 0);
            next();
            return false;
        }
        if (stage == 5) {
            // At range 8 the receiver is reached again and must return to 15.
            if (ticks < 4 || !server(mc, () -> tx(mc).transmissionRange() == 8
                    && ((TileEntityWirelessRedstone) world(mc).func_175625_s(RX)).getOutputLevel() == 15)) {
                return false;
            }
            final GuiButton local = (GuiButton) InlineTransmitterWidget.controls(parent).get(1);
            // Mouse button 1 is a right click on the local toggle; stage 6 waits for local
            // redstone to turn off.
            InlineTransmitterWidget.mouseInput(parent, local.field_146128_h + 4, local.field_146129_i + 4, 1);
            next();
            return false;
        }
        if (stage == 6) {
            if (ticks < 4 || !server(mc, () -> !TransmitterSlots.localRedstone(tx(mc)))) {
                return false;
            }
            server(mc, () -> {
                // With local output off, the receiver must still get 15 over the channel while the
                // transmitter's weak power on its west side reads 0.
                owners(mc, 1);
                require(actor(mc).field_71070_bA.field_75151_b.isEmpty(),
                        "built-in settings add no item inventory");
                require(((TileEntityWirelessRedstone) world(mc).func_175625_s(RX)).getOutputLevel() == 15,
                        "channels continue with local output disabled");
                require(world(mc).func_180495_p(POS).func_185911_a(world(mc), POS,
                        EnumFacing.WEST) == 0, "physical output disabled");
                return true;
            });
            VehicleTaxiRuntimeChecks.screenshot(mc, output, "shot_transmission_range_local.png");
            // Types 65292 without pressing Enter, so the value stays a draft in the field.
            final GuiTextField field = InlineTransmitterWidget.channelsField(parent);
            InlineTransmitterWidget.mouseInput(parent, field.field_146209_f + 4, field.field_146210_g + 4, 0);
            field.func_146180_a("");
            for (final char c : Integer.toString(65292).toCharArray()) {
                InlineTransmitterWidget.keyInput(parent, c, 0);
            }
            // Rebuilding the screen and firing the draw events must leave the draft text in the
            // rebuilt field.
            parent.func_73866_w_();
            InlineTransmitterWidget.beforeDraw(new GuiScreenEvent.DrawScreenEvent.Pre(parent, 0, 0, 0));
            InlineTransmitterWidget.afterDraw(new GuiScreenEvent.DrawScreenEvent.Post(parent, 0, 0, 0));
            require(InlineTransmitterWidget.channelsField(parent).func_146179_b().equals(Integer.toString(65292)),
                    "rebuild retains pending channel draft");
            next();
            return false;
        }
        if (stage == 7) {
            // The transmitter must now send 65292, and the receiver, still on CHANNEL, must read
            // 0.
            if (ticks < 4 || !server(mc, () -> tx(mc).transmittedChannels().contains(65292)
                    && ((TileEntityWirelessRedstone) world(mc).func_175625_s(RX)).getOutputLevel() == 0)) {
                return false;
            }
            mc.field_71439_g.func_71053_j();
            next();
            return false;
        }
        if (stage == 8) {
            if (ticks < 4) {
                return false;
            }
            // Restores the saved state in reverse: it closes the server container, clears the
            // three fixture cells and reloads the inventory, cursor, slot, mode, gravity and
            // flight. It then resends the abilities, container and held slot, and teleports the
            // player back to the saved position and angles.
            server(mc, () -> {
                final EntityPlayerMP player = actor(mc);
                player.func_71053_j();
                for (final BlockPos at : new BlockPos[]{POS, POS.func_177976_e(), RX}) {
                    world(mc).func_175698_g(at);
                }
                player.field_71071_by.func_70443_b(inventory);
                player.field_71071_by.func_70437_b(cursor);
                player.field_71071_by.field_70461_c = selected;
                player.func_71033_a(mode);
                player.func_189654_d(noGravity);
                player.field_71075_bZ.field_75101_c = allowFlying;
                player.field_71075_bZ.field_75100_b = flying;
                player.func_71016_p();
                player.field_71069_bz.func_75142_b();
                player.field_71135_a.func_147359_a(new SPacketHeldItemChange(selected));
                player.field_71135_a.func_147364_a(position.field_72450_a, position.field_72448_b,
                        position.field_72449_c, yaw, pitch);
                return true;
            });
            // The client controller is set back to the saved mode; returning true tells the caller
            // the check finished.
            mc.field_71442_b.func_78746_a(mode);
            System.out.println("[evmevel][reprolab] inline-transmitter-survival PASS "
                    + "native-right-click synchronized-survival real-range-slider finite-boundary "
                    + "right-click-local-toggle no-item-consumption original-window receiver-update");
            return true;
        }
        // Calls after the final stage do nothing and report unfinished.
        return false;
    }

}
