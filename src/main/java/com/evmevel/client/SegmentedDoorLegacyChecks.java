/*
 * Runs a scripted, tick-by-tick scenario in an integrated-server world. It builds a nine-by-five
 * segmented door, configures it through its dialog, drives it open, closed and back open with a
 * redstone channel source, mines its top cell and reopens configuration, saving screenshots along
 * the way. The caller invokes tick repeatedly. The static fields stage, ticks, wait and reloaded
 * carry progress between calls, and each stage returns false until its condition holds, then
 * advances. Server-side work goes through server, which blocks the client thread until the server
 * has run it. Any failed check throws through require, tagged with the current stage.
 */
package com.evmevel.client;

import com.evmevel.client.segmented.SegmentedDoorVisuals;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.segmented.SegmentedDoorContainer;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketEntityAction;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * All state is static, so one scenario run per class load; a second run would start from the last
 * stage and counters.
 */
final class SegmentedDoorLegacyChecks {
    /**
     * Lower-front corner of the door: place and clientColumns put column x and row r at POS offset
     * by (x, r, 0), so the door spans x 0..8 and rows 0..4.
     */
    private static final BlockPos POS = new BlockPos(412, 94, 400);
    /**
     * Top row of the door, four above POS; stage 3 reads each column's root here, and stage 12
     * expects the root to move one below after this cell is mined.
     */
    private static final BlockPos TOP = POS.func_177981_b(4);
    /**
     * Offset by -2 on x and z, outside the door's footprint but inside the stone floor laid in
     * stage 0, which spans x -3..11 and z -3..2 around POS.
     */
    private static final BlockPos LEVER = POS.func_177982_a(-2, 0, -2);
    /**
     * Channel typed into the dialog in stage 6, checked on every cell in stage 7 and assigned to
     * the lever source.
     */
    private static final int CHANNEL = 65288;
    /**
     * Current step; the order runs 0 to 5, then 15, then 6 to 14, so the numbers are not
     * sequential.
     */
    private static int stage;
    /**
     * Counts every tick call across all stages for the overall timeout and is never reset.
     */
    private static int ticks;
    /**
     * Per-stage settle counter, reset to 0 on most stage changes and incremented only after a
     * stage's other conditions pass.
     */
    private static int wait;
    /**
     * Ensures the mid-motion resource reload in stage 8 happens at most once.
     */
    private static boolean reloaded;

    /**
     * Prefixes the stage so a failure names the step. When thrown inside a server callable, it
     * reaches the caller wrapped by the Future's get.
     */
    private static void require(boolean value, String reason) {
        if (!value) {
            throw new IllegalStateException("segmented-door-legacy stage=" + stage + ": " + reason);
        }
    }

    /**
     * First player in the server's list; with no player connected, get(0) throws.
     */
    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Blocks the client thread until the server has run the action, so server edits are complete
     * before the next client line, though the client still sees them only after packets arrive.
     */
    private static <T> T server(Minecraft mc, Callable<T> action) throws Exception {
        return mc.func_71401_C().func_175586_a(action).get();
    }

    private static Block block() {
        return Block.func_149684_b("evmevel:segmented_door");
    }

    /**
     * Moves the player through the server's network handler; the client learns the new position by
     * packet, which is why later stages poll the client distance before acting.
     */
    private static void camera(Minecraft mc, double x, double y, double z, float yaw, float pitch) throws Exception {
        server(mc, () -> {
            EntityPlayerMP p = actor(mc);
            p.field_71135_a.func_147364_a(x, y, z, yaw, pitch);
            return null;
        });
    }

    /**
     * Captures the current framebuffer at the window size and writes it as name.png into out.
     */
    private static void save(Minecraft mc, File out, String name) throws Exception {
        ImageIO.write(
                ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                "png",
                new File(out, name + ".png")
        );
    }

    /**
     * Polled check that the client world holds count complete columns. Each cell must be ready
     * with height 5 and topOffset 4 - row, so row 0 gives 4 and the top row gives 0. It returns
     * false at the first missing or unready tile so the caller retries.
     */
    private static boolean clientColumns(Minecraft mc, int count) {
        for (int x = 0; x < count; x++) {
            for (int row = 0; row < 5; row++) {
                SegmentedDoorTile tile = SegmentedDoorTile.at(mc.field_71441_e, POS.func_177982_a(x, row, 0));
                if (tile == null || !tile.ready() || tile.height != 5 || tile.topOffset != 4 - row) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Places columns first..last inclusive as a player would, by using the held stack on the block
     * below each target with face UP. Rows go bottom to top so each segment rests on the previous
     * one. Any non-SUCCESS result fails the run.
     */
    private static void place(Minecraft mc, int first, int last) throws Exception {
        server(mc, () -> {
            EntityPlayerMP p = actor(mc);
            p.field_71071_by.field_70461_c = 0;
            p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block(), 64));
            for (int x = first; x <= last; x++) {
                for (int row = 0; row < 5; row++) {
                    BlockPos at = POS.func_177982_a(x, row, 0);
                    require(p.func_184614_ca().func_179546_a(
                            p,
                            p.func_71121_q(),
                            at.func_177977_b(),
                            EnumHand.MAIN_HAND,
                            EnumFacing.UP,
                            0.5F,
                            1.0F,
                            0.5F
                    ) == EnumActionResult.SUCCESS, "ordinary segment placement " + at);
                }
            }
            // Resends the player's inventory container so the client's held item matches the
            // server-side edits.
            p.func_71120_a(p.field_71069_bz);
            return null;
        });
    }

    /**
     * Clicks a button by invoking press and release at its centre through reflection; for a button
     * at x 100 with width 20, the click lands at x 110. A missing id fails immediately.
     */
    private static void guiButton(GuiSegmentedDoor gui, int id) throws Exception {
        // Both the development name and the runtime name are passed so the lookup works in either
        // environment.
        List<GuiButton> list = (List<GuiButton>) ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n").get(gui);
        GuiButton b = list.stream().filter(x -> x.field_146127_k == id).findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing segmented button " + id));
        ReflectionHelper.findMethod(
                GuiScreen.class,
                "mouseClicked",
                "func_73864_a",
                int.class,
                int.class,
                int.class
        ).invoke(gui, b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2, 0);
        ReflectionHelper.findMethod(
                GuiScreen.class,
                "mouseReleased",
                "func_146286_b",
                int.class,
                int.class,
                int.class
        ).invoke(gui, b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2, 0);
    }

    /**
     * Returns true once, when every stage has passed; false means call again next tick. ticks is
     * pre-incremented, so the 1800th call throws a timeout that reports the client's game mode,
     * held item, slot and position.
     */
    static boolean tick(Minecraft mc, File out) throws Exception {
        require(
                ++ticks < 1800,
                "timeout client-mode=" + mc.field_71442_b.func_178889_l()
                        + " held=" + mc.field_71439_g.func_184614_ca()
                        + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                        + " pos=" + mc.field_71439_g.func_180425_c()
        );
        // Resets the scene: closes any screen, sets creative mode on both sides, gives the player
        // the door block, and clears a box from (-4,-1,-5) to (12,8,10) around POS.
        if (stage == 0) {
            mc.field_71439_g.func_71053_j();
            mc.field_71474_y.field_82881_y = false;
            mc.field_71474_y.field_74319_N = true;
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            server(mc, () -> {
                EntityPlayerMP p = actor(mc);
                p.func_71033_a(GameType.CREATIVE);
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                p.field_71071_by.field_70461_c = 0;
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block(), 64));
                // Empties the off hand so only the main-hand stack can be used.
                p.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
                WorldServer w = p.func_71121_q();
                for (BlockPos at : BlockPos.func_177980_a(POS.func_177982_a(-4, -1, -5), POS.func_177982_a(12, 8, 10))) {
                    w.func_175698_g(at);
                }
                // The floor is laid after clearing, because the cleared box includes the y-1 layer
                // the floor occupies.
                for (BlockPos at : BlockPos.func_177980_a(POS.func_177982_a(-3, -1, -3), POS.func_177982_a(11, -1, 2))) {
                    // Flag 3 notifies neighbours and sends the change to clients.
                    w.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 3);
                }
                return null;
            });
            // x + 4.5 is the centre of columns 0..8, and z - 12 stands in front of the door with
            // yaw 0 looking toward positive z.
            camera(
                    mc,
                    POS.func_177958_n() + 4.5,
                    POS.func_177956_o() + 2.3,
                    POS.func_177952_p() - 12,
                    0.0F,
                    0.0F
            );
            stage = 1;
            wait = 0;
            return false;
        }
        if (stage == 1) {
            // Squared distance under 0.1 means the teleport packet has reached the client.
            if (mc.field_71439_g.func_70092_e(POS.func_177958_n() + 4.5, POS.func_177956_o() + 2.3, POS.func_177952_p() - 12) > 0.1) {
                return false;
            }
            // 24 further ticks let chunks render before the screenshot.
            if (++wait < 24) {
                return false;
            }
            save(mc, out, "segmented-build-1-foundation");
            // One column first for its own screenshot, then the remaining eight in stage 2.
            place(mc, 0, 0);
            stage = 2;
            wait = 0;
            return false;
        }
        if (stage == 2) {
            // The short-circuit means wait only counts once the columns are present on the client.
            if (!clientColumns(mc, 1) || ++wait < 24) {
                return false;
            }
            save(mc, out, "segmented-build-2-column");
            place(mc, 1, 8);
            stage = 3;
            wait = 0;
            return false;
        }
        if (stage == 3) {
            if (!clientColumns(mc, 9) || ++wait < 24) {
                return false;
            }
            // A root not yet suppressed only defers to the next tick, but once a root is
            // suppressed, any cell in its column lacking the baked flag fails the run.
            for (int x = 0; x < 9; x++) {
                SegmentedDoorTile root = SegmentedDoorTile.at(mc.field_71441_e, TOP.func_177965_g(x));
                if (!root.clientSuppressed) {
                    return false;
                }
                for (int row = 0; row < 5; row++) {
                    require(SegmentedDoorTile.at(mc.field_71441_e, TOP.func_177965_g(x).func_177979_c(row)).clientBaked, "closed terrain flag missing");
                }
            }
            // The server-side root at TOP must report exactly nine linked columns.
            require(server(mc, () -> SegmentedDoorTile.at(actor(mc).func_71121_q(), TOP).columns().size() == 9), "linked nine-column topology");
            save(mc, out, "segmented-build-3-closed");
            SegmentedDoorBenchmark.contracts(mc, out);
            // Puts the configurizer item in slot 0 and syncs it for the right-click in stage 4.
            server(mc, () -> {
                EntityPlayerMP p = actor(mc);
                p.field_71071_by.field_70461_c = 0;
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                p.func_71120_a(p.field_71069_bz);
                return null;
            });
            // Stands one below the top row and three blocks in front of the door, facing it at the
            // middle column.
            camera(
                    mc,
                    TOP.func_177958_n() + 4.5,
                    TOP.func_177956_o() - 1,
                    TOP.func_177952_p() - 3,
                    0.0F,
                    0.0F
            );
            stage = 4;
            return false;
        }
        if (stage == 4) {
            // Every server-side change from stage 3 must have reached the client before the
            // right-click, or the client would use the wrong item or miss the cell.
            if (mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER
                    || mc.field_71439_g.func_70092_e(TOP.func_177958_n() + 4.5, TOP.func_177956_o() - 1, TOP.func_177952_p() - 3) > 0.1
                    || mc.field_71442_b.func_178889_l() != GameType.CREATIVE) {
                return false;
            }
            // Right-clicks the north face of the middle column's top cell, TOP + 4, with a hit
            // point inside that block.
            mc.field_71442_b.func_187099_a(
                    mc.field_71439_g,
                    mc.field_71441_e,
                    TOP.func_177965_g(4),
                    EnumFacing.NORTH,
                    new Vec3d(TOP.func_177965_g(4)).func_72441_c(0.5, 0.94, 0.4),
                    EnumHand.MAIN_HAND
            );
            stage = 5;
            wait = 0;
            return false;
        }
        if (stage == 5) {
            // The dialog must be open, then five ticks pass before the screenshot.
            if (!(mc.field_71462_r instanceof GuiSegmentedDoor) || ++wait < 5) {
                return false;
            }
            save(mc, out, "segmented-mechanism-settings");
            // Texture selection is delegated; stage 7 later reads SegmentedTextureChecks.selected
            // to verify it.
            SegmentedTextureChecks.choose(mc, (GuiSegmentedDoor) mc.field_71462_r);
            stage = 15;
            wait = 0;
            return false;
        }
        if (stage == 15) {
            if (++wait < 5) {
                return false;
            }
            save(mc, out, "segmented-texture-settings");
            // Button 91 is pressed after the texture screenshot; stage 6 then reads the channels
            // text field.
            guiButton((GuiSegmentedDoor) mc.field_71462_r, 91);
            stage = 6;
            wait = 0;
            return false;
        }
        if (stage == 6) {
            if (++wait < 5) {
                return false;
            }
            GuiSegmentedDoor gui = (GuiSegmentedDoor) mc.field_71462_r;
            // channels is read by reflection from the dialog instance.
            GuiTextField field = (GuiTextField) ReflectionHelper.findField(
                    GuiSegmentedDoor.class,
                    "channels"
            ).get(gui);
            field.func_146180_a(Integer.toString(CHANNEL));
            save(mc, out, "segmented-redstone-settings");
            // Buttons 2, 1 and 0 are pressed in that order; stage 7 waits until no screen is open.
            guiButton(gui, 2);
            guiButton(gui, 1);
            guiButton(gui, 0);
            stage = 7;
            wait = 0;
            return false;
        }
        if (stage == 7) {
            if (mc.field_71462_r != null) {
                return false;
            }
            // Returns false, so the stage retries, while any cell still uses local redstone or
            // lacks CHANNEL. The texture check instead fails hard: only the clicked cell may carry
            // an artwork override.
            boolean configured = server(mc, () -> {
                WorldServer w = actor(mc).func_71121_q();
                for (int x = 0; x < 9; x++) {
                    for (int row = 0; row < 5; row++) {
                        SegmentedDoorTile tile = SegmentedDoorTile.at(w, POS.func_177982_a(x, row, 0));
                        if (tile.localRedstone || !tile.getRedstoneChannels().contains(CHANNEL)) {
                            return false;
                        }
                        // Column 4, row 4 is TOP + 4, the cell right-clicked in stage 4; every
                        // other cell must keep base and effective texture -1.
                        boolean edited = x == 4 && row == 4;
                        require(tile.texture == -1
                                        && tile.effectiveTexture() == (edited ? SegmentedTextureChecks.selected : -1)
                                        && tile.cellArtwork.overridden == edited,
                                "per-cell artwork or inherited neighbor changed at " + tile.func_174877_v()
                                        + " base=" + tile.texture
                                        + " effective=" + tile.effectiveTexture());
                    }
                }
                // The lever is placed by using the item on the floor block under LEVER, which must
                // succeed.
                Block lever = Block.func_149684_b("evmevel:small_power_lever");
                EntityPlayerMP p = actor(mc);
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(lever));
                require(p.func_184614_ca().func_179546_a(
                        p,
                        w,
                        LEVER.func_177977_b(),
                        EnumHand.MAIN_HAND,
                        EnumFacing.UP,
                        0.5F,
                        1.0F,
                        0.5F
                ) == EnumActionResult.SUCCESS, "ordinary mounted source placement");
                // The configurizer goes back into the main hand and is synced to the client.
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                p.func_71120_a(p.field_71069_bz);
                // The placed source gets CHANNEL, is switched on, and the channel network is told
                // its input changed, which should drive the door open.
                TileEntityRedstoneChannel source =
                        (TileEntityRedstoneChannel) w.func_175625_s(LEVER);
                source.setRedstoneChannels(ChannelList.of(CHANNEL));
                source.setLocalOn(true);
                RedstoneChannels.inputChanged(source);
                return true;
            });
            if (!configured) {
                return false;
            }
            // Back to the front view used for the build screenshots, to capture the opening.
            camera(
                    mc,
                    POS.func_177958_n() + 4.5,
                    POS.func_177956_o() + 2.3,
                    POS.func_177952_p() - 12,
                    0.0F,
                    0.0F
            );
            stage = 8;
            wait = 0;
            return false;
        }
        if (stage == 8) {
            // Fully open on the server means pose at partial tick 0 is exactly 1 and the target is
            // open.
            boolean open = server(mc, () -> {
                WorldServer w = actor(mc).func_71121_q();
                require(w.func_175625_s(LEVER) instanceof TileEntityRedstoneChannel, "mounted source was lost");
                SegmentedDoorTile root = SegmentedDoorTile.at(w, TOP);
                return root.pose(0.0D) == 1.0D && root.targetOpen;
            });
            SegmentedDoorTile seen = SegmentedDoorTile.at(mc.field_71441_e, TOP);
            // The first time the client sees the door targeting open, resources are reloaded
            // mid-motion, and the tile's chunk-handoff flag must be unchanged afterwards.
            if (!reloaded && seen != null && seen.targetOpen) {
                boolean waiting = seen.clientAwaitingChunk;
                mc.func_110436_a();
                require(seen.clientAwaitingChunk == waiting, "resource reload lost chunk handoff state");
                reloaded = true;
                return false;
            }
            // Waits for server completion, a client visual pose of at least 0.999 and then 12
            // ticks.
            if (!open || seen == null || SegmentedDoorVisuals.pose(seen, 1.0F) < 0.999 || ++wait < 12) {
                return false;
            }
            save(mc, out, "segmented-open");
            // Switching the source off starts the close.
            server(mc, () -> {
                ((TileEntityRedstoneChannel) actor(mc).func_71121_q().func_175625_s(LEVER)).setLocalOn(false);
                return null;
            });
            stage = 9;
            wait = 0;
            return false;
        }
        if (stage == 9) {
            // 18 ticks into closing, the door must be partway, with pose strictly between 0 and 1.
            if (++wait < 18) {
                return false;
            }
            boolean reversing = server(mc, () -> {
                EntityPlayerMP p = actor(mc);
                SegmentedDoorTile tile = SegmentedDoorTile.at(p.func_71121_q(), TOP);
                double before = tile.pose(0.0D);
                require(before > 0.0D && before < 1.0D, "closing channel motion " + before);
                ((TileEntityRedstoneChannel) p.func_71121_q().func_175625_s(LEVER)).setLocalOn(true);
                DeferredTileLoad.flush(p.func_71121_q());
                require(tile.targetOpen && Math.abs(tile.pose(0.0D) - before) < 1.0E-9D, "redstone reversal jumped");
                // Round-trips the moving tile through NBT into a fresh instance; the world is set
                // before reading. Height, identity, sequence, channels and the exact pose must
                // survive.
                NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                SegmentedDoorTile copy = new SegmentedDoorTile();
                copy.func_145834_a(p.func_71121_q());
                copy.func_145839_a(saved);
                require(copy.height == 5
                                && copy.identity.equals(tile.identity)
                                && copy.sequence == tile.sequence
                                && copy.getRedstoneChannels().equals(tile.getRedstoneChannels())
                                && copy.pose(0.0D) == tile.pose(0.0D),
                        "saved motion round trip");
                return true;
            });
            require(reversing, "reverse operation failed");
            stage = 10;
            wait = 0;
            return false;
        }
        if (stage == 10) {
            // 55 ticks pass after the reversal before mining starts.
            if (++wait < 55) {
                return false;
            }
            server(mc, () -> {
                EntityPlayerMP p = actor(mc);
                p.field_71071_by.field_70461_c = 0;
                // Gives the player this vanilla item in slot 0 for the left-click on the top cell.
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Items.field_151046_w));
                p.func_71120_a(p.field_71069_bz);
                return null;
            });
            // Moves to column 0, whose top cell is TOP.
            camera(
                    mc,
                    TOP.func_177958_n() + 0.5,
                    TOP.func_177956_o() - 1,
                    TOP.func_177952_p() - 3,
                    0.0F,
                    0.0F
            );
            stage = 11;
            return false;
        }
        if (stage == 11) {
            if (mc.field_71439_g.func_184614_ca().func_77973_b() != Items.field_151046_w
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_70092_e(TOP.func_177958_n() + 0.5, TOP.func_177956_o() - 1, TOP.func_177952_p() - 3) > 0.1) {
                return false;
            }
            // Left-clicks TOP from the north; stage 12 requires that cell to become air.
            mc.field_71442_b.func_180511_b(TOP, EnumFacing.NORTH);
            stage = 12;
            wait = 0;
            return false;
        }
        if (stage == 12) {
            // Once TOP is air, the cell below must become a ready root of height 4, and it must
            // keep CHANNEL.
            SegmentedDoorTile owner = SegmentedDoorTile.at(mc.field_71441_e, TOP.func_177977_b());
            if (mc.field_71441_e.func_180495_p(TOP).func_177230_c() != Blocks.field_150350_a
                    || owner == null
                    || !owner.ready()
                    || !owner.isRoot()
                    || owner.height != 4
                    || ++wait < 12) {
                return false;
            }
            require(owner.getRedstoneChannels().contains(CHANNEL), "new top lost channel settings");
            server(mc, () -> {
                EntityPlayerMP p = actor(mc);
                // An empty hand is required by stage 13 before the sneaking right-click.
                p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                p.func_71120_a(p.field_71069_bz);
                return null;
            });
            // Moves in front of column 1, TOP + 1.
            camera(
                    mc,
                    TOP.func_177958_n() + 1.5,
                    TOP.func_177956_o() - 1,
                    TOP.func_177952_p() - 3,
                    0.0F,
                    0.0F
            );
            stage = 13;
            return false;
        }
        if (stage == 13) {
            if (!mc.field_71439_g.func_184614_ca().func_190926_b()
                    || mc.field_71439_g.func_70092_e(TOP.func_177958_n() + 1.5, TOP.func_177956_o() - 1, TOP.func_177952_p() - 3) > 0.1) {
                return false;
            }
            // Sneaking is set on the client and sent by packet so the server also sees the player
            // as sneaking during the right-click.
            mc.field_71439_g.func_70095_a(true);
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(
                    mc.field_71439_g,
                    CPacketEntityAction.Action.START_SNEAKING
            ));
            // Right-clicks column 1's top cell with an empty hand while sneaking.
            mc.field_71442_b.func_187099_a(
                    mc.field_71439_g,
                    mc.field_71441_e,
                    TOP.func_177974_f(),
                    EnumFacing.NORTH,
                    new Vec3d(TOP.func_177974_f()).func_72441_c(0.5, 0.94, 0.4),
                    EnumHand.MAIN_HAND
            );
            stage = 14;
            return false;
        }
        if (stage == 14) {
            // Once the dialog opens, the server player's open container must be
            // SegmentedDoorContainer.
            if (!(mc.field_71462_r instanceof GuiSegmentedDoor)) {
                return false;
            }
            require(server(mc, () -> actor(mc).field_71070_bA instanceof SegmentedDoorContainer),
                    "ordinary configuration did not use dedicated container");
            // Closes the dialog and stops sneaking on both sides before the server checks.
            mc.field_71439_g.func_71053_j();
            mc.field_71439_g.func_70095_a(false);
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(
                    mc.field_71439_g,
                    CPacketEntityAction.Action.STOP_SNEAKING
            ));
            // Server checks run last; true is returned only after they complete without throwing
            // and the pass line is printed.
            SegmentedDoorServerChecks.run(mc);
            System.out.println("[evmevel][reprolab] segmented-door-legacy PASS native-placement cross-chunk-9x5 terrain-upload-handoff resource-reload-during-motion real-configurizer ordinary-config same-dialog channels open close reversal save mining-new-root bounds packet-limits visual-clock per-cell-texture inherited-neighbors");
            return true;
        }
        // An unrecognised stage returns false, so only the tick timeout ends the run.
        return false;
    }

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private SegmentedDoorLegacyChecks() {
    }
}
