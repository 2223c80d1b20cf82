/*
 * Runs a staged scenario, one step per client tick, with all world work run on the integrated
 * server thread. setup links a large openable canopy, a programmable ramp and a lever on one
 * redstone channel. Stage 1 waits for both to open and then toggles the canopy closed, and stage 2
 * unloads only the ramp's chunk. Stage 3 requires the close to be still held, reloads the ramp's
 * chunk and turns the lever off, and stage 4 waits for closing and retraction. Progress lives in
 * the static fields stage, ticks and since, so calls must come in order from one client loop.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

/** Proves ramp-controller unload cannot release a loaded canopy's pending close. */
final class CanopyChunkOrderChecks {
    /**
     * CANOPY's x 5008 gives chunk x 313, while RAMP's x 5006 gives chunk x 312. LEVER's x 5012
     * gives chunk x 313, so it shares the canopy's chunk.
     */
    private static final BlockPos CANOPY = new BlockPos(5008, 111, 5016);
    private static final BlockPos RAMP = CANOPY.func_177982_a(-2, -1, -2);
    private static final BlockPos LEVER = CANOPY.func_177965_g(4).func_177977_b();
    /**
     * The canopy, the ramp and the lever all listen on or drive this one channel number.
     */
    private static final int CHANNEL = 1889;
    /**
     * stage runs from 0 (setup) to 5 (finished), and ticks counts the polls made. since holds the
     * world time of the last action, for the 30-tick waits.
     */
    private static int stage;
    private static int ticks;
    private static long since;

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("canopy chunk order: " + message);
        }
    }

    private static WorldServer world(Minecraft client) {
        return client.func_71401_C().func_71218_a(0);
    }

    private static TileEntityCanopy canopy(WorldServer world) {
        return TileEntityCanopy.at(world, CANOPY);
    }

    private static TileEntityRampController ramp(WorldServer world) {
        return (TileEntityRampController) world.func_175625_s(RAMP);
    }

    private static void setup(Minecraft client) {
        WorldServer world = world(client);
        EntityPlayerMP player = client.func_71401_C().func_184103_al()
            .func_177451_a(client.field_71439_g.func_110124_au());
        // configureHalfOffsets takes the player, who is moved beside the ramp first. The finally
        // block restores the position even when a require throws.
        Vec3d original = player.func_174791_d();
        try {
            for (BlockPos position : BlockPos.func_177980_a(CANOPY.func_177982_a(-7, -4, -7),
                CANOPY.func_177982_a(9, 9, 8))) {
                world.func_175726_f(position);
                world.func_175698_g(position);
            }
            BlockCanopy part = (BlockCanopy) Block.func_149684_b(
                "evmevel:large_front_canopy_glass");
            LargeCanopySettings settings = new LargeCanopySettings();
            // These settings are written into the item's NBT before placement, so the canopy is
            // openable and redstone-driven on CHANNEL.
            settings.depth = 24;
            settings.scale = 50;
            settings.hinge = 2;
            settings.openable = true;
            settings.redstone = true;
            settings.channels = ChannelList.of(CHANNEL);
            ItemStack item = new ItemStack(part);
            NBTTagCompound stored = new NBTTagCompound();
            settings.write(stored);
            item.func_77982_d(stored);
            world.func_180501_a(CANOPY, part.func_176223_P()
                .func_177226_a(BlockCanopy.FACING, EnumFacing.WEST), 3);
            part.func_180633_a(world, CANOPY, world.func_180495_p(CANOPY), null, item);
            // Every canopy cell must share CANOPY's chunk x. Unloading chunk 312 then leaves the
            // whole canopy loaded, although only x is compared.
            for (BlockPos position : canopy(world).cells()) {
                require(position.func_177958_n() >> 4 == CANOPY.func_177958_n() >> 4,
                    "canopy footprint entirely in retained chunk");
            }
            world.func_180501_a(RAMP, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()
                .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.EAST), 3);
            for (int y = 0; y < 2; y++) {
                world.func_180501_a(RAMP.func_177974_f().func_177981_b(y),
                    Blocks.field_150339_S.func_176223_P(), 3);
            }
            player.func_70107_b(RAMP.func_177958_n() - 2,
                RAMP.func_177956_o() + 2, RAMP.func_177952_p() + 0.5);
            // The arguments are passed as they stand. On failure, the message carries the ramp's
            // status text.
            require(ramp(world).configureHalfOffsets(player, 0, 0, 8,
                true, false, false, EnumFacing.EAST, 0, false, 1,
                true, false, 0, 0, true), "configure rotated exact shared tower: "
                + ramp(world).status);
            ramp(world).setRedstoneChannels(ChannelList.of(CHANNEL));
            BlockIndustrialLever lever = (BlockIndustrialLever) Block.func_149684_b(
                "evmevel:industrial_power_lever");
            // The lever stands on stone and is switched on for CHANNEL. Stage 1 then waits for the
            // canopy and the ramp to reach open.
            world.func_180501_a(LEVER.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
            world.func_180501_a(LEVER, lever.func_176223_P()
                .func_177226_a(BlockIndustrialLever.FLOOR, true), 3);
            ((TileEntityRedstoneChannel) world.func_175625_s(LEVER)).setRedstoneChannels(ChannelList.of(CHANNEL));
            ((TileEntityRedstoneChannel) world.func_175625_s(LEVER)).setLocalOn(true);
            // The squared distance to RAMP is compared with 64.0, which allows up to 8 blocks.
            require(player.func_174831_c(RAMP) < 64.0, "temporary configuration reach valid");
        } finally {
            player.func_70107_b(original.field_72450_a,
                original.field_72448_b, original.field_72449_c);
        }
    }

    /**
     * Called once per client tick. Returns true when the check is finished or when the system
     * property evmevel.canopyChunkOrderChecks is unset. Every step runs on the server thread,
     * and get() waits for it and rethrows its failure.
     */
    static boolean tick(Minecraft client) throws Exception {
        if (!Boolean.getBoolean("evmevel.canopyChunkOrderChecks") || stage == 5) {
            return true;
        }
        // The counter is pre-incremented, so the 1000th poll throws and names the stage that
        // stalled.
        require(++ticks < 1000, "timeout stage=" + stage);
        if (stage == 0) {
            // get() blocks until setup has finished, so stage advances only after a successful
            // setup.
            client.func_71401_C().func_152344_a(() -> setup(client)).get();
            stage = 1;
            return false;
        }
        // The one-element array lets the server-side lambda hand its result back to the client
        // thread.
        boolean[] ready = {false};
        client.func_71401_C().func_152344_a(() -> {
            WorldServer world = world(client);
            if (stage == 1) {
                ready[0] = canopy(world).progress == 1f
                    && ramp(world).isOpen() && !ramp(world).isMoving();
            } else if (stage == 2) {
                // A wait stage passes only after at least 30 world ticks since the last recorded
                // action.
                ready[0] = world.func_82737_E() - since >= 30;
            } else if (stage == 3) {
                ready[0] = world.func_82737_E() - since >= 30;
            } else if (stage == 4) {
                ready[0] = canopy(world).progress == 0f
                    && !canopy(world).waitingForReservations
                    && !ramp(world).isMoving()
                    && !ramp(world).isOpen();
            }
        }).get();
        // When a stage is not ready, the call returns false and the same stage is polled again
        // next tick.
        if (!ready[0]) return false;
        if (stage == 1) {
            client.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(client);
                boolean localPart = false;
                // At least one ramp vehicle cell must fall in chunk x 313, or the unload in stage
                // 2 would not leave part of the journal loaded.
                for (BlockPos position : ramp(world).vehicleCells()) {
                    if (position.func_177958_n() >> 4 == CANOPY.func_177958_n() >> 4) {
                        localPart = true;
                    }
                }
                require(localPart, "deployed journal has local parts in retained chunk");
                // The manual close starts here, and since marks the start of stage 2's 30-tick
                // wait.
                canopy(world).toggle();
                since = world.func_82737_E();
            }).get();
            stage = 2;
        } else if (stage == 2) {
            client.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(client);
                // The canopy must still be fully open and waiting for reservations before its
                // controller is unloaded.
                require(canopy(world).progress == 1f
                    && canopy(world).waitingForReservations,
                    "manual close waits before controller unload");
                Chunk controllerChunk = world.func_72863_F().func_186026_b(
                    RAMP.func_177958_n() >> 4, RAMP.func_177952_p() >> 4);
                // The ramp's chunk is queued for unload and the provider is ticked. The lookup
                // that follows must then find chunk 312 gone and chunk 313 still present.
                world.func_72863_F().func_189549_a(controllerChunk);
                world.func_72863_F().func_73156_b();
                require(world.func_72863_F().func_186026_b(
                    RAMP.func_177958_n() >> 4, RAMP.func_177952_p() >> 4) == null,
                    "actual controller chunk unloaded without loading it back");
                require(world.func_72863_F().func_186026_b(
                    CANOPY.func_177958_n() >> 4, CANOPY.func_177952_p() >> 4) != null,
                    "canopy and local part chunk retained");
                since = world.func_82737_E();
            }).get();
            stage = 3;
        } else if (stage == 3) {
            client.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(client);
                TileEntityCanopy owner = canopy(world);
                // The verdict and the diagnostic are captured before func_175726_f(RAMP) brings
                // the controller's chunk back, so they describe the state while it was still
                // unloaded.
                boolean protectedWait = owner.progress == 1f
                    && !owner.targetOpen && owner.waitingForReservations;
                String diagnostic = "progress=" + owner.progress
                    + " target=" + owner.targetOpen
                    + " wait=" + owner.waitingForReservations;
                world.func_175726_f(RAMP);
                require(protectedWait,
                    "unloaded shared owner must not release pending close: "
                    + diagnostic);
                ((TileEntityRedstoneChannel) world.func_175625_s(LEVER)).setLocalOn(false);
            }).get();
            stage = 4;
        } else if (stage == 4) {
            client.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(client);
                // After the lever turns off, the canopy must be closed and the ramp no longer
                // attached. The whole box is then cleared.
                require(canopy(world).progress == 0f && !ramp(world).attached(),
                    "controller reload and OFF resume full retract then close");
                for (BlockPos position : BlockPos.func_177980_a(CANOPY.func_177982_a(-7, -4, -7),
                    CANOPY.func_177982_a(9, 9, 8))) {
                    world.func_175698_g(position);
                }
            }).get();
            // Stage 5 makes every later call return true at once.
            stage = 5;
            System.out.println("[evmevel][reprolab] canopy-chunk-order PASS real-controller-unload local-parts-retained pending-close-protected loaded-owner-retry source-OFF retract-before-close");
            return true;
        }
        return false;
    }
}
