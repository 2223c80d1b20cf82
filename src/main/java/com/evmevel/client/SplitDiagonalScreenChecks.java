/*
 * Runs a staged, tick-driven in-game check of a shallow diagonal screen whose two halves get their
 * own redstone rows, plus a geometry sweep over all four horizontal facings. begin schedules world
 * and player setup on the integrated server; tick is then called repeatedly and moves through
 * stages 0 to 9, each gated by a tick count and a client condition. Server-side checks run as
 * scheduled futures held in work, and every later stage waits until that future finishes and
 * rethrows any failure. use spreads one aimed right-click over several ticks through the ready
 * future, and need turns every failed check into an exception tagged with the current stage.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableDiagonalScreen;
import com.evmevel.blocks.DiagonalScreenShape;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.io.File;
import java.util.concurrent.Future;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;

/*
 * Drives the Configurizer, the selector GUI and the split halves of a shallow diagonal screen in a
 * running game, and checks the shallow geometry for every horizontal facing.
 */
final class SplitDiagonalScreenChecks {
    /**
     * Block position of the screen under test; every check, aim point and gallery shot is relative
     * to it.
     */
    private static final BlockPos POS = new BlockPos(164, 100, 164);
    /**
     * Control numbers for the two halves, used both as use targets and as row-bank slots on the
     * tile.
     */
    private static final int TOP = 2;
    private static final int BOTTOM = 3;
    /**
     * Distinct channels so each half's latched output can be told apart in RedstoneChannels.level.
     */
    private static final int TOP_CHANNEL = 870241;
    private static final int BOTTOM_CHANNEL = 870242;
    /**
     * Two fixed camera shots, rendered once the final stage is reached.
     */
    private static final LiveGallery GALLERY = new LiveGallery("shot_split_diagonal", POS)
            .shot("forms", 1.55D, 0.12D, -2.70D, 0.0F, 17.0F)
            .shot("profile-comparison", -1.20D, 0.30D, 0.80D, -42.0F, 15.0F);
    /**
     * Pending server-side task; while non-null and unfinished, tick returns false without running
     * any stage.
     */
    private static Future<?> work;
    /**
     * Server-side readiness query started by use; non-null only between sending a look and
     * performing the click.
     */
    private static Future<Boolean> ready;
    private static int stage;
    /**
     * Ticks spent in the current stage, counted even while work is pending, so slow server tasks
     * also count toward the timeout.
     */
    private static int wait;
    private static boolean done;

    private SplitDiagonalScreenChecks() {}

    /**
     * Takes the first player on the integrated server, which assumes a single-player session.
     */
    private static EntityPlayerMP server(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * A missing tile casts to null, which localReady checks for; a tile of another type would
     * throw ClassCastException.
     */
    private static TileEntityAnimatedScreenSelector tile(World world) {
        return (TileEntityAnimatedScreenSelector) world.func_175625_s(POS);
    }

    private static void need(boolean good, String message) {
        if (!good) {
            throw new IllegalStateException("Split/diagonal screen stage " + stage + ": " + message);
        }
    }

    /**
     * Resetting wait makes each stage's delay and its 220-tick limit count from that stage's own
     * start.
     */
    private static void advance() {
        stage++;
        wait = 0;
    }

    /**
     * Must be called before the first tick; the setup runs later on the server thread and tick
     * holds every stage until work is done.
     */
    static void begin(Minecraft mc) {
        // Creative mode is set on the client controller here and on the server player below,
        // because localReady and use's server query both demand it.
        mc.field_71442_b.func_78746_a(GameType.CREATIVE);
        work = mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP player = server(mc);
            player.func_184210_p();
            player.func_71033_a(GameType.CREATIVE);
            // Slot 0 holds the Configurizer for the configuration clicks, and slot 1 is emptied
            // for the bare-hand row clicks of stages 6 and 7.
            player.field_71071_by.func_70299_a(1, ItemStack.field_190927_a);
            player.field_71071_by.field_70461_c = 0;
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
            player.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
            // The slot, abilities and inventory are pushed to the client so localReady, which
            // reads client state, sees the same hand as the server.
            player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.field_71069_bz.func_75142_b();
            // Clear the test area, then place the screen under test, a neighbour and a ceiling screen.
            for (BlockPos cell : BlockPos.func_177980_a(POS.func_177982_a(-3, -2, -4),
                                                       POS.func_177982_a(4, 3, 3))) {
                // The cleared box runs from (-3,-2,-4) to (+4,+3,+3) around POS, covering the test
                // screen, its neighbours and the row at z+4.
                player.field_70170_p.func_175698_g(cell);
            }
            // Flag 3 both notifies neighbours and sends the change to clients, so the client tile
            // exists for tile(mc.theWorld)-style lookups.
            player.field_70170_p.func_180501_a(POS, ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN
                    .func_176223_P(), 3);
            player.field_70170_p.func_180501_a(POS.func_177974_f(), ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN
                    .func_176223_P(), 3);
            BlockPos above = POS.func_177965_g(2);
            player.field_70170_p.func_180501_a(above, ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN
                    .func_176223_P().func_177226_a(BlockProgrammableDiagonalScreen.INVERTED, true), 3);
            ((TileEntityAnimatedScreenSelector) player.field_70170_p.func_175625_s(above)).setShallowDiagonalScreen(true);
            // A row of normal and inverted screens, alternating between shallow and full profiles.
            for (int i = 0; i < 4; i++) {
                // With i from 0 to 3 the row is normal shallow, normal full, inverted shallow,
                // inverted full, spaced two blocks apart along x.
                BlockPos at = POS.func_177982_a(i * 2, 0, 4);
                player.field_70170_p.func_180501_a(at, ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN
                        .func_176223_P().func_177226_a(BlockProgrammableDiagonalScreen.INVERTED, i >= 2), 3);
                ((TileEntityAnimatedScreenSelector) player.field_70170_p.func_175625_s(at))
                        .setShallowDiagonalScreen(i % 2 == 0);
            }
            // Puts the player in front of the screen, 2.1 blocks toward negative z and 0.4 above
            // its base, within the 5-block reach that use traces.
            player.func_70634_a(POS.func_177958_n() + 0.5D, POS.func_177956_o() + 0.4D, POS.func_177952_p() - 2.1D);
        });
    }

    /**
     * Returns true once the final stage has passed; throws when a check fails or a stage exceeds
     * its tick limit.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (done) {
            return true;
        }
        // The failure message records the open GUI, held item and position, which show why a
        // stage's gate never opened.
        need(++wait < 220, "timed out with " + mc.field_71462_r
                + " held=" + mc.field_71439_g.func_184614_ca() + " pos=" + mc.field_71439_g.func_174791_d());
        if (work != null) {
            if (!work.isDone()) {
                return false;
            }
            // get rethrows any exception from the server task, so a need failure there ends the
            // run at the next tick.
            work.get();
            work = null;
        }
        // use returns false until the server has the same look and item, so the stage stays at 0
        // and retries on later ticks.
        if (stage == 0 && wait > 8 && localReady(mc, 0)) {
            if (!use(mc, 0)) {
                return false;
            }
            advance();
        } else if (stage == 1 && wait > 4
                && mc.field_71462_r instanceof GuiAnimatedScreenSelector) {
            // Stage 2 waits until the client tile reports the shallow profile, which this button
            // press is expected to bring about.
            ScreenModeTransitionRuntimeChecks.button(mc.field_71462_r, 33);
            advance();
        } else if (stage == 2 && wait > 5
                && tile(mc.field_71441_e).isShallowDiagonalScreen()) {
            // The geometry sweep is scheduled on the server while the GUI steps continue; stage 3
            // cannot start until it has finished.
            work = mc.func_71401_C().func_152344_a(() -> geometry(server(mc)));
            ScreenModeTransitionRuntimeChecks.button(mc.field_71462_r, 3007);
            // Buttons 3007 and 3006 each come before choosing the same picker entry, and
            // chooseHalf then requires rowSlot to match the half for that button.
            chooseHalf(mc, 2);
            advance();
        } else if (stage == 3 && wait > 5) {
            addRow(mc, 2, "Top latch", TOP_CHANNEL);
            ScreenModeTransitionRuntimeChecks.button(mc.field_71462_r, 3006);
            chooseHalf(mc, 3);
            advance();
        } else if (stage == 4 && wait > 5) {
            addRow(mc, 3, "Bottom latch", BOTTOM_CHANNEL);
            // Closing the GUI is what stage 5 waits for, via a null current screen.
            ScreenModeTransitionRuntimeChecks.button(mc.field_71462_r, 20); // Done
            advance();
        } else if (stage == 5 && wait > 9 && mc.field_71462_r == null) {
            // After the GUI closes, the saved state is checked on the server tile rather than the
            // client copy.
            work = mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = server(mc);
                TileEntityAnimatedScreenSelector screen = tile(p.field_70170_p);
                need(screen.redstoneScreen(TOP).rows().size() == 1
                                && screen.redstoneScreen(BOTTOM).rows().size() == 1,
                        "both half editors saved their own row");
                // Both row banks must survive a save and load round trip.
                NBTTagCompound saved = screen.func_189515_b(new NBTTagCompound());
                // A fresh tile made by the block and loaded from the saved compound proves the
                // data survives without the original instance.
                TileEntityAnimatedScreenSelector loaded =
                        (TileEntityAnimatedScreenSelector) ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN
                        .createTileEntity(p.field_70170_p, p.field_70170_p.func_180495_p(POS));
                loaded.func_145834_a(p.field_70170_p);
                loaded.func_174878_a(POS);
                loaded.func_145839_a(saved);
                need(loaded.isShallowDiagonalScreen() && loaded.hasSplitRedstone()
                                && loaded.redstoneScreen(TOP).maxRows() == 4
                                && ((RedstoneScreenContents.Row) loaded.redstoneScreen(TOP).rows().get(0))
                                .channels.contains(TOP_CHANNEL)
                                && ((RedstoneScreenContents.Row) loaded.redstoneScreen(BOTTOM).rows().get(0))
                                .channels.contains(BOTTOM_CHANNEL),
                        "round trip keeps both choices, row banks and Shallow");
                // Tag type 10 in the key check means the bottom half's data must be stored as a
                // nested compound inside BlockEntityTag.
                NBTTagCompound item = ((BlockProgrammableDiagonalScreen)
                        ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN).createConfiguredDrop(screen)
                        .func_179543_a("BlockEntityTag");
                need(item != null && item.func_74767_n("ShallowDiagonalScreen")
                                && item.func_150297_b(TileEntityAnimatedScreenSelector.redstoneTag(BOTTOM), 10),
                        "configured inventory item retains profile and halves");
                // Switch to the empty hotbar slot for the live row clicks.
                p.field_71071_by.field_70461_c = 1;
                p.field_71135_a.func_147359_a(new SPacketHeldItemChange(1));
                p.field_71069_bz.func_75142_b();
            });
            advance();
        } else if (stage == 6 && localReady(mc, 1)) {
            if (!use(mc, TOP)) {
                return false;
            }
            advance();
        } else if (stage == 7 && wait > 5 && localReady(mc, 1)) {
            if (!use(mc, BOTTOM)) {
                return false;
            }
            advance();
        } else if (stage == 8 && wait > 7) {
            work = mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = server(mc);
                TileEntityAnimatedScreenSelector screen = tile(p.field_70170_p);
                // Level 15 on both channels shows each bare-hand click latched only its own half's
                // row.
                need(RedstoneChannels.level(p.field_70170_p, POS, TOP_CHANNEL) == 15
                                && RedstoneChannels.level(p.field_70170_p, POS, BOTTOM_CHANNEL) == 15,
                        "real world touches address independent channels");
                // Hiding the halves stops their publication; the latched values return when the
                // split is restored.
                screen.frameAppearance.split = false;
                screen.refreshSplitRows();
                need(RedstoneChannels.level(p.field_70170_p, POS, TOP_CHANNEL) == 0
                                && RedstoneChannels.level(p.field_70170_p, POS, BOTTOM_CHANNEL) == 0,
                        "hidden halves stop publishing");
                screen.frameAppearance.split = true;
                screen.refreshSplitRows();
                need(RedstoneChannels.level(p.field_70170_p, POS, TOP_CHANNEL) == 15
                                && RedstoneChannels.level(p.field_70170_p, POS, BOTTOM_CHANNEL) == 15,
                        "restored halves retain latched values");
            });
            advance();
        } else if (stage == 9 && GALLERY.tick(mc, output)) {
            System.out.println(
                    "[evmevel][reprolab] split-diagonal-screens PASS real Configurizer and "
                            + "half picker, separate live row clicks, four facings "
                            + "and two profile flips, NBT and pick item");
            done = true;
        }
        return done;
    }

    /**
     * Slot 0 must hold the Configurizer and any other slot must be empty; the client tile must
     * exist and the off hand must be empty.
     */
    private static boolean localReady(Minecraft mc, int slot) {
        return mc.field_71442_b.func_178889_l() == GameType.CREATIVE
                && mc.field_71439_g.field_71071_by.field_70461_c == slot
                && (slot == 0
                ? mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER
                : mc.field_71439_g.func_184614_ca().func_190926_b())
                && tile(mc.field_71441_e) != null
                && mc.field_71439_g.func_184592_cb().func_190926_b();
    }

    /**
     * The picker is reached through a private framePane field, and rowSlot is read back to see
     * which half's editor opened.
     */
    private static void chooseHalf(Minecraft mc, int expected) throws Exception {
        FrameAppearancePane pane = (FrameAppearancePane) ScreenModeTransitionRuntimeChecks
                .field(mc.field_71462_r, "framePane");
        ScreenModeTransitionRuntimeChecks.choose(
                mc.field_71462_r, pane.picker(), -100001);
        need((Integer) ScreenModeTransitionRuntimeChecks
                .field(mc.field_71462_r, "rowSlot") == expected, "correct half opens its own editor");
    }

    /**
     * Button 600 adds a row to the editor for the given slot; its label and channel fields are
     * filled before button 580 confirms.
     */
    private static void addRow(Minecraft mc, int slot, String label, int channel)
            throws Exception {
        NativeRedstoneRowsPane[] editors = (NativeRedstoneRowsPane[])
                ScreenModeTransitionRuntimeChecks.field(mc.field_71462_r, "rowEditors");
        RedstoneRowsPane pane = (RedstoneRowsPane) ScreenModeTransitionRuntimeChecks
                .field(editors[slot], "rows");
        ScreenModeTransitionRuntimeChecks.button(mc.field_71462_r, 600);
        pane.labelField().func_146180_a(label);
        pane.channelField().func_146180_a(Integer.toString(channel));
        ScreenModeTransitionRuntimeChecks.button(mc.field_71462_r, 580);
    }

    /**
     * Gives a world-space point on the screen surface for the control: slot 0 aims at a fixed 35%
     * down the surface, other slots at 4 units below the row's top on a 64-unit scale.
     */
    private static Vec3d point(IBlockState state, TileEntityAnimatedScreenSelector tile,
                               int slot) {
        ScreenSurface.Quad q = RedstoneScreenInteractions.surface(state, tile, slot);
        // Fraction along the surface: a fixed point for the frame control, otherwise inside the row.
        double v = slot == 0 ? 0.35D
                : (RedstoneScreenInteractions.rowTop(state.func_177230_c(), slot) + 4) / 64.0D;
        // Quad coordinates are in pixels, hence the division by 16; x is fixed at the block's
        // centre and y and z are interpolated along the left edge from top to bottom.
        return new Vec3d(POS).func_72441_c(0.5D,
                (q.topLeft.y + (q.bottomLeft.y - q.topLeft.y) * v) / 16.0D,
                (q.topLeft.z + (q.bottomLeft.z - q.topLeft.z) * v) / 16.0D);
    }

    /**
     * Returns true only after a click was sent; the first call sends the look and starts a server
     * query, and later calls return false until that query answers true.
     */
    private static boolean use(Minecraft mc, int control) {
        Vec3d direction = point(mc.field_71441_e.func_180495_p(POS), tile(mc.field_71441_e), control)
                .func_178788_d(mc.field_71439_g.func_174824_e(1.0F));
        // Yaw is atan2(-dx, dz), so a target straight toward +z gives 0 and one toward +x gives
        // -90; pitch is negated, so a target 1 up and 1 ahead gives -45.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.field_72450_a, direction.field_72449_c));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.field_72448_b,
                Math.hypot(direction.field_72450_a, direction.field_72449_c)));
        // Look at the target locally, then wait until the server has the same look and held item.
        mc.field_71439_g.field_70126_B = yaw;
        mc.field_71439_g.field_70177_z = yaw;
        mc.field_71439_g.field_70127_C = pitch;
        mc.field_71439_g.field_70125_A = pitch;
        // The look is sent only once per attempt; the server query keeps the yaw and pitch
        // captured at that moment.
        if (ready == null) {
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(yaw, pitch, false));
            ready = mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP p = server(mc);
                int hotbar = control == 0 ? 0 : 1;
                return p.field_71071_by.field_70461_c == hotbar
                        && p.field_71134_c.func_73081_b() == GameType.CREATIVE
                        && (hotbar == 0
                        ? p.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER
                        : p.func_184614_ca().func_190926_b())
                    && Math.abs(p.field_70177_z - yaw) < 0.1
                    && Math.abs(p.field_70125_A - pitch) < 0.1;
            });
            return false;
        }
        if (!ready.isDone()) {
            return false;
        }
        // ready is cleared in every outcome, so a false answer makes the next call send the look
        // again and start a new query.
        try {
            if (!ready.get()) {
                return false;
            }
        } catch (Exception failed) {
            throw new IllegalStateException(failed);
        } finally {
            ready = null;
        }
        Vec3d eye = mc.field_71439_g.func_174824_e(1.0F);
        // A 5-block ray along the computed look, matching what the server will accept for a click.
        Vec3d end = eye.func_178787_e(Vec3d.func_189986_a(pitch, yaw).func_186678_a(5.0D));
        IBlockState state = mc.field_71441_e.func_180495_p(POS);
        if (control != 0) {
            // hitRow takes the ray relative to the block corner and must return 0 for the targeted
            // half.
            need(RedstoneScreenInteractions.hitRow(state, tile(mc.field_71441_e), control,
                            eye.func_178788_d(new Vec3d(POS)), end.func_178788_d(new Vec3d(POS)), 1) == 0,
                    "real client ray addresses its half");
        }
        // The block state's own ray trace supplies the face and hit vector passed to the click, so
        // the click lands where the shallow housing really is.
        RayTraceResult hit = state.func_185910_a(mc.field_71441_e, POS, eye, end);
        need(hit != null, "ray hits actual shallow housing");
        mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, POS, hit.field_178784_b,
                hit.field_72307_f, EnumHand.MAIN_HAND);
        return true;
    }

    /**
     * Runs on the server thread; checks both normal and inverted shallow states for each
     * horizontal facing against the full diagonal and fixed pixel positions.
     */
    private static void geometry(EntityPlayerMP player) {
        TileEntityAnimatedScreenSelector screen = tile(player.field_70170_p);
        need(screen.isShallowDiagonalScreen(), "actual profile button synchronized authoritative tile");
        BlockProgrammableDiagonalScreen block =
                (BlockProgrammableDiagonalScreen) ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN;
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            for (boolean upper : new boolean[] {false, true}) {
                IBlockState state = block.func_176223_P()
                        .func_177226_a(BlockProgrammableDiagonalScreen.FACING, facing)
                        .func_177226_a(BlockProgrammableDiagonalScreen.INVERTED, upper);
                AxisAlignedBB bounds = block.func_185496_a(state, player.field_70170_p, POS);
                // A shallow housing is 0.75 blocks tall, 12 of 16 pixels.
                need(bounds.field_72337_e - bounds.field_72338_b == 0.75D, "shallow collision height for " + facing);
                ScreenSurface.Quad q = RedstoneScreenInteractions.surface(state, screen, 0);
                ScreenSurface.Quad full = ScreenSurface.diagonal(upper, false);
                // The ratio of slanted lengths must equal the ratio of widths, so the shallow
                // image keeps the full one's aspect and its normal keeps the same angle.
                double length = Math.hypot(q.topLeft.y - q.bottomLeft.y, q.topLeft.z - q.bottomLeft.z);
                double fullLength = Math.hypot(full.topLeft.y - full.bottomLeft.y,
                        full.topLeft.z - full.bottomLeft.z);
                need(q.ny == full.ny && q.nz == full.nz
                                && Math.abs(length / fullLength
                                - (q.topRight.x - q.topLeft.x) / (full.topRight.x - full.topLeft.x))
                                < 0.0000001D,
                        "angle and display proportions");
                for (ScreenSurface.Vertex v : q.vertices) {
                    // The plane is y = z - 4 pixels for normal and y = 20 - z for inverted; at z =
                    // 8 that gives y = 4 or y = 12, with z clipped to 2..15.
                    need(v.z >= 2.0D && v.z <= 15.0D
                                    && Math.abs(v.y - (upper ? 20.0D - v.z : v.z - 4.0D)) < 0.00000001D,
                            "image lies on the translated, clipped plane");
                }
                MachineMountSurface reader = ScreenChipSupport.localMount(state, screen);
                // The reader centre sits 1 pixel from the base, or 15 for inverted, and its
                // half-width projected on the 45-degree slope must stay short of 4.25 pixels in z.
                need(Math.abs(reader.center.field_72448_b - (upper ? 0.9375D : 0.0625D)) < 0.00000001D
                                && reader.center.field_72449_c
                                + (reader.width / 2.0D) / Math.sqrt(2.0D) < 4.25D / 16.0D,
                        "chip reader fits ahead of artwork");
                DiagonalScreenShape shape = DiagonalScreenShape.of(facing, upper, true);
                need(shape.collision.length == 13,
                        "wedge and its one-pixel front lip occupy thirteen slices");
                // The midpoint of each collision slice must lie inside the selection box.
                for (AxisAlignedBB slice : shape.collision) {
                    need(bounds.func_72318_a(new Vec3d((slice.field_72340_a + slice.field_72336_d) / 2.0D,
                                    (slice.field_72338_b + slice.field_72337_e) / 2.0D,
                                    (slice.field_72339_c + slice.field_72334_f) / 2.0D)),
                            "collision slice within selection bounds");
                }
                // At z = 3.5 pixels the plane would sit below the block, so a vertical ray there
                // can hit only the one-pixel cap at 1/16, or 15/16 when inverted.
                Vec3d lip = DiagonalScreenShape.world(0.5D, 0.5D, 3.5D / 16.0D, facing);
                // The ray points up for normal and down for inverted; the trace starts on the open
                // side and crosses toward the solid side.
                Vec3d ray = new Vec3d(0.0D, upper ? -1.0D : 1.0D, 0.0D);
                RayTraceResult toe = shape.trace(BlockPos.field_177992_a, lip.func_178787_e(ray),
                        lip.func_178788_d(ray));
                need(toe != null
                                && Math.abs(toe.field_72307_f.field_72448_b - (upper ? 15.0D / 16.0D : 1.0D / 16.0D))
                                < 0.0000001D,
                        "one-pixel lower end cap");
                // A vertical ray through the front half must miss both selection and shape.
                Vec3d front = DiagonalScreenShape.world(0.5D, 0.25D, 0.06D, facing);
                need(!bounds.func_72318_a(front)
                                && shape.trace(BlockPos.field_177992_a, front.func_72441_c(0.0D, 1.0D, 0.0D),
                                front.func_72441_c(0.0D, -1.0D, 0.0D)) == null,
                        "front half has no selection or hidden pick face");
                // At z = 12 pixels both planes give y = 12 - 4 = 20 - 12 = 8 pixels, so either
                // orientation must be hit at 8/16.
                Vec3d slope = DiagonalScreenShape.world(0.5D, 0.5D, 12.0D / 16.0D, facing);
                Vec3d vertical = new Vec3d(0.0D, upper ? -1.0D : 1.0D, 0.0D);
                RayTraceResult hit = shape.trace(BlockPos.field_177992_a, slope.func_178787_e(vertical),
                        slope.func_178788_d(vertical));
                need(hit != null && Math.abs(hit.field_72307_f.field_72448_b - 8.0D / 16.0D) < 0.0000001D,
                        "picked 45-degree incline");
                // Horizontal rays: one through the solid part of the wedge, one through the empty side.
                double y = upper ? 0.9D : 0.1D;
                double empty = upper ? 0.15D : 0.85D;
                need(shape.trace(BlockPos.field_177992_a, DiagonalScreenShape.world(-0.2D, y, 0.8D, facing),
                                DiagonalScreenShape.world(1.2D, y, 0.8D, facing)) != null
                                && shape.trace(BlockPos.field_177992_a, DiagonalScreenShape.world(-0.2D, empty, 0.8D, facing),
                                DiagonalScreenShape.world(1.2D, empty, 0.8D, facing)) == null,
                        "ray distinguishes shallow solid and empty space for " + facing);
            }
        }
    }
}
