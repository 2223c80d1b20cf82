/*
 * Runs a scripted close check on one existing canopy, driven by repeated `tick` calls that step a
 * stage counter from 0 to 6 through shared static fields. Stage 0 reads the target position from
 * the `evmevel.canopyClosePos` property, then schedules a server task that resolves the owning
 * canopy, prepares the player, snapshots the redstone inputs and logs nearby ramp boxes. Stages 1
 * to 4 click the canopy open, wait until it is fully open, recheck the inputs, click it closed and
 * require it to stay closed. Any scheduled task is stored in `pending`, and `tick` waits for it
 * and rethrows its failure before doing anything else. Stage 5 prints PASS, and `tick` returns
 * true from then on.
 */
package com.evmevel.client;

import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityControlledRamp;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/**
 * All state is static, so one check runs per class load, and nothing resets the stage, counters or
 * recorded inputs.
 */
final class ExistingCanopyCloseChecks {
    private static boolean initialLocal, initialRedstone;
    /**
     * Insertion order follows the canopy's channel array, which lets `unchangedInput` compare the
     * key order against a fresh array with `Arrays.equals`.
     */
    private static final Map<Integer, Integer> initialLevels = new LinkedHashMap<>();
    /**
     * `elapsed` counts every `tick` call, including waiting ones, and `hold` counts qualifying
     * calls in stages 2 and 4, reset when each stage is left.
     */
    private static int stage, elapsed, hold;
    private static Future<?> pending;
    /**
     * `selected` is the configured block, while `owner` is the position of that canopy's owner
     * tile, which may differ; later lookups use `owner`.
     */
    private static BlockPos selected, owner;

    /**
     * Failures inside server tasks throw here too and reach the caller through `pending.get()` on
     * a later tick.
     */
    private static void require(boolean ok, String text) { if (!ok) throw new IllegalStateException("existing canopy close: " + text); }
    private static WorldServer world(Minecraft mc) { return mc.func_71401_C().func_71218_a(0); }
    private static TileEntityCanopy canopy(WorldServer world) {
        TileEntityCanopy tile = TileEntityCanopy.at(world, owner);
        require(tile != null, "selected owner remains installed");
        return tile;
    }
    /**
     * Must run before any `unchangedInput` call, since that compares against these snapshots.
     */
    private static void recordInput(WorldServer world) {
        TileEntityCanopy tile = canopy(world);
        initialRedstone = tile.large.redstone;
        initialLocal = tile.hasLocalRedstoneSignal();
        for (int channel : tile.large.channels.toArray()) {
            initialLevels.put(channel, RedstoneChannels.level(world, channel));
        }
        System.out.println("[evmevel][reprolab] existing-canopy-close initial-input enabled="
                + initialRedstone + " local=" + initialLocal + " channels=" + initialLevels);
    }
    /**
     * Checks the enable flag and local signal, then that the channel list matches in order, then
     * each channel's current level against its recorded level.
     */
    private static void unchangedInput(WorldServer world) {
        TileEntityCanopy tile = canopy(world);
        require(tile.large.redstone == initialRedstone && tile.hasLocalRedstoneSignal() == initialLocal,
                "local configured input remains unchanged");
        require(Arrays.equals(tile.large.channels.toArray(),
                initialLevels.keySet().stream().mapToInt(Integer::intValue).toArray()),
                "configured channels remain unchanged");
        for (Map.Entry<Integer, Integer> input : initialLevels.entrySet()) {
            require(RedstoneChannels.level(world, input.getKey()) == input.getValue(),
                    "channel input changed: " + input.getKey());
        }
    }
    /**
     * Resets the client player's state the same way stage 0 resets the server player, then
     * requires the 36.0 distance bound and a SUCCESS result from the interaction on the UP face of
     * `selected`.
     */
    private static void click(Minecraft mc) {
        mc.field_71439_g.func_70095_a(false);
        mc.field_71439_g.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        require(mc.field_71439_g.func_174831_c(selected) < 36.0, "client click remains within actual server reach");
        require(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, selected, EnumFacing.UP,
                new Vec3d(selected).func_72441_c(0.5, 0.5, 0.5), EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS,
                "actual right-click packet accepted");
    }

    /**
     * Returns false while the check is still running, true once it has passed, and throws on any
     * failed requirement.
     */
    static boolean tick(Minecraft mc, int ticks, File output) throws Exception {
        // The 1000th call fails, whatever the stage, and reports the stage and the client-side
        // tile.
        require(++elapsed < 1000, "timeout stage=" + stage + " client="
                + (owner == null ? null : TileEntityCanopy.at(mc.field_71441_e, owner)));
        // Wait for any server-side task to finish and surface its failure.
        if (pending != null) { if (!pending.isDone()) return false; pending.get(); pending = null; }
        // Stage 5 is only reached after stage 4 schedules its final server check, and the pending
        // wait above runs first, so PASS prints only after that check finished without throwing.
        if (stage == 5) {
            System.out.println("[evmevel][reprolab] existing-canopy-close PASS copied-world real-right-click unchanged-configured-input actual-lower-ramp-geometry normal-world-ticks authoritative-client stable-closed");
            stage = 6;
            return true;
        }
        if (stage == 6) return true;
        if (stage == 0) {
            // The first 40 ticks pass with no action.
            if (ticks < 40) return false;
            // Without the property the split cannot yield three parts and the check fails; for
            // example "10, 64, -5" becomes BlockPos(10,64,-5) after trimming.
            String[] xyz = System.getProperty("evmevel.canopyClosePos", "").split(",");
            require(xyz.length == 3, "set canopyClosePos=x,y,z for disposable copy");
            selected = new BlockPos(Integer.parseInt(xyz[0].trim()), Integer.parseInt(xyz[1].trim()),
                    Integer.parseInt(xyz[2].trim()));
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                // Make sure the chunk holding the selected block is loaded.
                world.func_175726_f(selected);
                TileEntityCanopy configured = TileEntityCanopy.at(world, selected);
                require(configured != null, "configured block is a canopy");
                owner = configured.owner().func_174877_v();
                require(canopy(world).opening(), "selected canopy can open");
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al()
                        .func_177451_a(mc.field_71439_g.func_110124_au());
                actor.func_184210_p();
                actor.func_70095_a(false);
                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                actor.field_71075_bZ.field_75100_b = true;
                actor.field_71075_bZ.field_75101_c = true;
                actor.func_71016_p();
                // For selected (10,64,-5) the coordinates passed are (10.5, 65, -8).
                actor.func_70634_a(selected.func_177958_n() + 0.5, selected.func_177956_o() + 1,
                        selected.func_177952_p() - 3);
                recordInput(world);
                System.out.println("[evmevel][reprolab] existing-canopy-close BEFORE "
                        + canopy(world).func_189515_b(new NBTTagCompound()));
                // Log the ramp collision boxes near the canopy owner.
                AxisAlignedBB area = new AxisAlignedBB(owner).func_186662_g(8.0);
                for (BlockPos at : BlockPos.func_177980_a(owner.func_177982_a(-8, -3, -8), owner.func_177982_a(8, 3, 8))) {
                    if (world.func_175667_e(at)
                            && world.func_175625_s(at) instanceof TileEntityControlledRamp) {
                        TileEntityControlledRamp part =
                                (TileEntityControlledRamp)world.func_175625_s(at);
                        for (AxisAlignedBB box : part.boxes(0.0)) {
                            if (area.func_72326_a(box.func_186670_a(at))) {
                                System.out.println("[evmevel][reprolab] existing-canopy-close ramp="
                                        + at + " actual=" + box.func_186670_a(at));
                            }
                        }
                    }
                }
            });
            // Set while the task may still be running; the pending check at the top holds later
            // stages until it completes.
            stage = 1;
            return false;
        }
        TileEntityCanopy tile = owner == null ? null : TileEntityCanopy.at(mc.field_71441_e, owner);
        // Nothing advances while the client has no tile at `owner` or the player is at or beyond
        // the 36.0 bound.
        if (tile == null || mc.field_71439_g.func_174831_c(selected) >= 36.0) return false;
        if (stage == 1) {
            // Clicks only if the canopy is not already targeting open, but the stage advances
            // either way.
            if (!tile.targetOpen) click(mc);
            stage = 2;
        } else if (stage == 2 && tile.targetOpen && tile.progress == 1) {
            if (++hold < 20) return false;
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                unchangedInput(world);
                TileEntityCanopy server = canopy(world);
                // The sweep checks run only for a width-3, south-facing block of kind "canopy"
                // with mount 0.
                if (server.block().kind.equals("canopy") && server.width() == 3
                        && server.facing() == EnumFacing.SOUTH && server.large.mount == 0) {
                    CanopySweepRuntimeChecks.run(server);
                }
            });
            click(mc);
            stage = 3;
            hold = 0;
        } else if (stage == 3) {
            // Closed means not targeting open, progress 0 and no waiting for reservations.
            if (!tile.targetOpen && tile.progress == 0 && !tile.waitingForReservations) {
                stage = 4;
                hold = 0;
            }
        } else if (stage == 4) {
            // Every call in this stage must still see the closed state, and 60 such calls are
            // required.
            require(!tile.targetOpen && tile.progress == 0 && !tile.waitingForReservations,
                    "authoritative client close remains stable with unchanged input");
            if (++hold >= 60) {
                pending = mc.func_71401_C().func_152344_a(() -> {
                    WorldServer world = world(mc);
                    TileEntityCanopy server = canopy(world);
                    unchangedInput(world);
                    require(!server.targetOpen && server.progress == 0
                            && !server.waitingForReservations,
                            "real server close settled through ordinary ticks");
                    System.out.println("[evmevel][reprolab] existing-canopy-close AFTER "
                            + server.func_189515_b(new NBTTagCompound()));
                });
                // The screenshot is written in the same call that schedules the final server
                // check, so it is saved even if that check later fails.
                ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                        mc.func_147110_a()), "png", new File(output, "shot_existing_canopy_closed.png"));
                stage = 5;
            }
        }
        return false;
    }
}
