/*
 * Runs a staged, tick-driven check of three signal controls that share numeric redstone channels,
 * using real client interactions and verifying the results on the integrated server. tick is
 * called once per client tick. Stage 0 builds the fixture and prepares the player, stage 1 waits
 * for the client to catch up, and each click advances stage by one. Every later stage waits at
 * least 6 ticks after the last click, asserts server-side levels on the server thread, then clicks
 * the next control. The static fields ticks, stage, at and checks carry this state between calls.
 * The run fails after 600 ticks and returns true only when the final stage passes.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.tiles.TileEntitySignalControl;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Real packet-path proof for all physical control modes and numeric channels. */
final class ControlLatchRuntimeChecks {
    /**
     * varSetup lays a floor at y 99 over x and z from 14 to 22, and the three controls stand on
     * it.
     */
    private static final BlockPos ROCKER = new BlockPos(16, 100, 16);
    private static final BlockPos SLIDER = ROCKER.func_177965_g(4);
    private static final BlockPos BUTTON = ROCKER.func_177970_e(4);
    /**
     * Channel numbers: ROCKER gets A and B, SLIDER gets B and C, and BUTTON gets D and E. B is
     * therefore the only channel the rocker and the slider share, and the button shares none.
     */
    private static final int A = 64301, B = 64302, C = 64303, D = 64304, E = 64305;
    /**
     * Nothing here resets these fields, so one run is possible per class load.
     */
    private static int ticks, stage, at, checks;

    /**
     * Counts every assertion, including those that pass, for the PASS line.
     */
    private static void require(boolean value, String message) {
        checks++;
        if (!value) throw new IllegalStateException("control latch: " + message);
    }

    /**
     * Queues the action on the integrated server and blocks on get until it has run. A require
     * failure inside the action comes out of get wrapped in an ExecutionException.
     */
    private static void server(Minecraft minecraft, Runnable action) throws Exception {
        minecraft.func_71401_C().func_152344_a(action).get();
    }

    private static WorldServer world(Minecraft minecraft) {
        return minecraft.func_71401_C().func_71218_a(0);
    }

    /**
     * The cast requires every checked position to hold a TileEntityRedstoneChannel.
     */
    private static TileEntityRedstoneChannel tile(WorldServer world, BlockPos pos) {
        return (TileEntityRedstoneChannel) world.func_175625_s(pos);
    }

    /**
     * Aims at the centre of pos, 0.04 above its base, on the UP face. Only a SUCCESS result
     * records at and advances stage; any other result throws.
     */
    private static void click(Minecraft minecraft, BlockPos pos) {
        EnumActionResult result = minecraft.field_71442_b.func_187099_a(
                minecraft.field_71439_g, minecraft.field_71441_e, pos, EnumFacing.UP,
                new Vec3d(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.04, pos.func_177952_p() + 0.5),
                EnumHand.MAIN_HAND);
        require(result == EnumActionResult.SUCCESS, "real interaction refused stage=" + stage);
        at = ticks;
        stage++;
    }

    static boolean tick(Minecraft minecraft) throws Exception {
        if (minecraft.field_71439_g == null || minecraft.field_71441_e == null) return false;
        // The timeout message reports game mode, selected slot, held item and position, which are
        // the conditions that can hold stage 1.
        if (++ticks > 600) {
            throw new IllegalStateException("control latch timeout stage=" + stage
                    + " mode=" + minecraft.field_71442_b.func_178889_l()
                    + " selected=" + minecraft.field_71439_g.field_71071_by.field_70461_c
                    + " held=" + minecraft.field_71439_g.func_184614_ca()
                    + " pos=" + minecraft.field_71439_g.func_180425_c());
        }
        // Server side: builds the fixture and puts the player in survival at (17, 100, 17) with
        // hotbar slot 0. The client then mirrors the game type and slot.
        if (stage == 0) {
            server(minecraft, () -> {
                WorldServer w = world(minecraft); varSetup(w);
                EntityPlayerMP player = (EntityPlayerMP) minecraft.func_71401_C()
                        .func_184103_al().func_181057_v().get(0);
                player.field_71134_c.func_73076_a(GameType.SURVIVAL);
                player.field_71071_by.func_174888_l();
                player.field_71071_by.field_70461_c = 0; player.func_70095_a(false);
                player.field_71135_a.func_147364_a(17.0, 100.0, 17.0, 0.0f, 30.0f);
                player.func_71120_a(player.field_71069_bz);
            });
            minecraft.field_71442_b.func_78746_a(GameType.SURVIVAL);
            minecraft.field_71439_g.field_71071_by.field_70461_c = 0;
            minecraft.field_71439_g.field_71071_by.func_174888_l();
            minecraft.field_71439_g.func_70095_a(false); stage = 1; at = ticks; return false;
        }
        if (stage == 1) {
            // Waits at least 20 ticks, then until the client shows survival, slot 0, an empty main
            // hand, a distance result within 0.2 of (17, 100, 17) and a channel tile at ROCKER.
            if (ticks < at + 20 || minecraft.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || minecraft.field_71439_g.field_71071_by.field_70461_c != 0
                    || !minecraft.field_71439_g.func_184614_ca().func_190926_b()
                    || minecraft.field_71439_g.func_70092_e(17.0, 100.0, 17.0) > 0.2
                    || !(minecraft.field_71441_e.func_175625_s(ROCKER)
                        instanceof TileEntityRedstoneChannel)) return false;
            click(minecraft, ROCKER); return false;
        }
        // Every stage from 2 on waits 6 ticks after the last click so the interaction has reached
        // the server.
        if (ticks < at + 6) return false;
        if (stage == 2) {
            server(minecraft, () -> { WorldServer w = world(minecraft);
                // Rocker on drives A and B at 15. The slider sees B at 15 and C at 0, and its own
                // output stays 0 because only part of its bank is on.
                require(tile(w, ROCKER).getOutputLevel() == 15
                        && tile(w, SLIDER).getOutputLevel() == 0
                        && tile(w, SLIDER).localSignalLevel(B) == 15
                        && tile(w, SLIDER).localSignalLevel(C) == 0,
                        "rockerON creates partial numeric peer bank"); });
            click(minecraft, SLIDER);
        } else if (stage == 3) {
            server(minecraft, () -> { WorldServer w = world(minecraft);
                // The first slider click writes its lower limit 3 onto B and C. The rocker latches
                // A 15 and B 3, and its output is the minimum of its bank: min(15, 3) = 3.
                require(tile(w, ROCKER).getOutputLevel() == 3
                        && tile(w, SLIDER).getOutputLevel() == 3
                        && tile(w, ROCKER).latchedLevel(A) == 15
                        && tile(w, ROCKER).latchedLevel(B) == 3,
                        "numeric low does not amplify overlapping rocker bank"); });
            click(minecraft, SLIDER);
        } else if (stage == 4) {
            server(minecraft, () -> { WorldServer w = world(minecraft);
                // The second slider click gives the middle of limits 3 and 13, which is 8. Both
                // outputs then read 8, the rocker as min(15, 8).
                require(tile(w, ROCKER).getOutputLevel() == 8
                        && tile(w, SLIDER).getOutputLevel() == 8,
                        "numeric middle uses minimum bank output"); });
            click(minecraft, ROCKER);
        } else if (stage == 5) {
            server(minecraft, () -> { WorldServer w = world(minecraft);
                TileEntityRedstoneChannel slider = tile(w, SLIDER);
                // Turning the rocker off clears only A and B. The slider's C keeps 8, but its
                // output falls to 0 because B is 0.
                require(tile(w, ROCKER).getOutputLevel() == 0 && slider.getOutputLevel() == 0
                        && slider.localSignalLevel(B) == 0 && slider.localSignalLevel(C) == 8,
                        "OFF only overlapping channels retains independent numeric channel");
                NBTTagCompound saved = slider.func_189515_b(new NBTTagCompound());
                TileEntitySignalControl restored = new TileEntitySignalControl();
                restored.func_145839_a(saved);
                // A fresh TileEntitySignalControl loaded from the saved compound must hold the
                // same latched levels and output, and must write back an equal compound.
                require(restored.latchedLevel(B) == 0 && restored.latchedLevel(C) == 8
                        && restored.getOutputLevel() == 0
                        && saved.equals(restored.func_189515_b(new NBTTagCompound())),
                        "actual partial saved bank exact reload"); });
            click(minecraft, ROCKER);
        } else if (stage == 6) {
            server(minecraft, () -> { WorldServer w = world(minecraft);
                // Rocker on again sets B to 15. The slider's output becomes min(15, 8) = 8, and C
                // still reads 8 through RedstoneChannels.
                require(tile(w, ROCKER).getOutputLevel() == 15
                        && tile(w, SLIDER).getOutputLevel() == 8
                        && RedstoneChannels.level(w, SLIDER, C) == 8,
                        "ON reset preserves other peer channel level"); });
            click(minecraft, BUTTON);
        } else if (stage == 7) {
            server(minecraft, () -> { WorldServer w = world(minecraft);
                require(tile(w, BUTTON).isLocalOn() && tile(w, BUTTON).getOutputLevel() == 15
                        && RedstoneChannels.level(w, BUTTON, D) == 15,
                        "momentary real press emits15"); });
            // No click is made here, so at keeps the press tick and stage 8 measures its wait from
            // the press.
            stage = 8;
        } else if (stage == 8 && ticks > at + 45) {
            server(minecraft, () -> { WorldServer w = world(minecraft);
                require(!tile(w, BUTTON).isLocalOn() && tile(w, BUTTON).getOutputLevel() == 0
                        && RedstoneChannels.level(w, BUTTON, D) == 0
                        && RedstoneChannels.level(w, BUTTON, E) == 0,
                        "ordinary scheduled momentary release withdraws bank"); });
            System.out.println("[evmevel][reprolab] control-latch-levels-live PASS checks="
                    + checks + " real survival rocker and slider packets partial numeric bank"
                    + " min output exact saved reload momentary release");
            return true;
        }
        return false;
    }

    /**
     * Server-only fixture. It places the floor and the three controls facing UP, assigns the
     * channel lists, sets slider limits 3 and 13, and then flushes DeferredTileLoad for the world.
     */
    private static void varSetup(WorldServer world) {
        for (int x = 14; x <= 22; ++x) for (int z = 14; z <= 22; ++z)
            world.func_180501_a(new BlockPos(x, 99, z),
                    Blocks.field_150348_b.func_176223_P(), 3);
        String[] ids = {"rocker_switch", "wall_slider", "push_button"};
        BlockPos[] positions = {ROCKER, SLIDER, BUTTON};
        for (int i = 0; i < ids.length; ++i) {
            Block block = Block.func_149684_b("evmevel:" + ids[i]);
            world.func_180501_a(positions[i], block.func_176223_P()
                    .func_177226_a(BlockVandorSwitch.FACING, EnumFacing.UP), 3);
        }
        tile(world, ROCKER).setRedstoneChannels(ChannelList.of(A, B));
        tile(world, SLIDER).setRedstoneChannels(ChannelList.of(B, C));
        tile(world, BUTTON).setRedstoneChannels(ChannelList.of(D, E));
        ((TileEntitySignalControl) tile(world, SLIDER)).configureLimits(3, 13);
        DeferredTileLoad.flush(world);
    }
}
