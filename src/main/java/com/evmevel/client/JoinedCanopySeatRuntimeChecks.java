/*
 * Tests, tick by tick, three joined canopy blocks whose middle member shares a cell with a pilot
 * seat's upper half. Each stage waits for the client's root canopy to reach an open or closed
 * state, then runs checks and the next change on the server thread and blocks until they finish.
 * The invariants must hold through redstone open and close, a simulated reload, removal and
 * restore of the seat, a manual close under power, and an ordinary block in the shared cell. The
 * counters are static, so once stage 8 is reached every later call just reports success.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class JoinedCanopySeatRuntimeChecks {
    private static final BlockPos ROOT = new BlockPos(1300, 100, 250);
    /**
     * The seat's upper cell, which the canopy also tracks as one of its cells; SEAT, below it,
     * holds the lower half.
     */
    private static final BlockPos BACK = ROOT.func_177976_e().func_177978_c();
    private static final BlockPos SEAT = BACK.func_177977_b();
    /**
     * Lever whose channel opens and closes the canopy.
     */
    private static final BlockPos LEVER = ROOT.func_177965_g(4);
    private static final int CHANNEL = 1881;
    /**
     * stage steps through 0, 1, 2, 21, 3, 4, 5, 6, 7, 8. ticks counts every call for the timeout,
     * and hold counts how long a settled state has lasted.
     */
    private static int stage, ticks, hold;
    /**
     * Seat tile NBT saved at setup, which the seat must keep unchanged through every cycle.
     */
    private static NBTTagCompound seatData;

    private static void require(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("joined canopy seat: " + text);
    }

    private static WorldServer world(Minecraft mc) { return mc.func_71401_C().func_71218_a(0); }

    private static TileEntityCanopy root(WorldServer world) { return TileEntityCanopy.at(world, ROOT); }

    private static void power(WorldServer world, boolean high) {
        ((TileEntityRedstoneChannel) world.func_175625_s(LEVER)).setLocalOn(high);
    }

    /**
     * Invariants checked at each settled state: both seat halves stand with the right UPPER value
     * and the seat NBT still equals seatData. The middle member must also report BACK released and
     * not reserved, and the root must still span three.
     */
    private static void shared(WorldServer world) {
        require(world.func_180495_p(BACK).func_177230_c() == ModBlocks.PILOT_SEAT
                && world.func_180495_p(BACK).func_177229_b(BlockPilotSeat.UPPER),
            "shared cell preserves actual seat upper: state=" + world.func_180495_p(BACK)
                + " root=" + root(world).func_189515_b(new NBTTagCompound()));
        require(world.func_180495_p(SEAT).func_177230_c() == ModBlocks.PILOT_SEAT
                && !world.func_180495_p(SEAT).func_177229_b(BlockPilotSeat.UPPER), "lower seat survives");
        require(seatData.equals(world.func_175625_s(SEAT).func_189515_b(new NBTTagCompound())), "seat settings unchanged");
        TileEntityCanopy member = TileEntityCanopy.at(world, ROOT.func_177976_e());
        require(member.isReleasedCell(BACK) && !member.reservedCells().contains(BACK),
            "shared backrest remains logically released through close");
        require(root(world).width() == 3, "all three constituents retain their join");
    }

    /**
     * Rebuilds the lower seat with no placer and loads seatData into its tile entity, so later
     * shared() comparisons still match.
     */
    private static void restoreSeat(WorldServer world) {
        world.func_180501_a(SEAT, ModBlocks.PILOT_SEAT.func_176223_P(), 3);
        ModBlocks.PILOT_SEAT.func_180633_a(world, SEAT, world.func_180495_p(SEAT), null,
            new ItemStack(ModBlocks.PILOT_SEAT));
        world.func_175625_s(SEAT).func_145839_a(seatData.func_74737_b());
    }

    /**
     * Writes each member's NBT, reads it straight back, then calls onLoad, taking every member
     * through the load path with its current state.
     */
    private static void reload(WorldServer world) {
        for (int x = 0; x < 3; x++) {
            TileEntityCanopy member = TileEntityCanopy.at(world, ROOT.func_177985_f(x));
            member.func_145839_a(member.func_189515_b(new NBTTagCompound()));
            member.onLoad();
        }
    }

    /**
     * Returns true once the run has passed. Otherwise a tick either waits or, when the client
     * state fits the stage, does that stage's server work and advances.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (stage == 8) return true;
        // ticks is never reset, so the whole run must finish within 1499 calls.
        require(++ticks < 1500, "timeout stage=" + stage);
        if (stage == 0) {
            // Server setup: the player is dismounted, set flying and moved near the fixture. The
            // box from (-5,-3,-4) to (5,5,4) around ROOT is cleared, with each cell's chunk
            // fetched first.
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al()
                    .func_177451_a(mc.field_71439_g.func_110124_au());
                actor.func_184210_p();
                actor.field_71075_bZ.field_75100_b = true;
                actor.func_71016_p();
                actor.func_70634_a(ROOT.func_177958_n() + 2, ROOT.func_177956_o() + 3, ROOT.func_177952_p() - 4);
                for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-5, -3, -4), ROOT.func_177982_a(5, 5, 4))) {
                    world.func_175726_f(p);
                    world.func_175698_g(p);
                }
                BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:canopy");
                // Each member is placed facing south, then given the placement hook with a stack
                // tagged CanopyAngle 2 and CanopySlideForward.
                for (int x = 0; x < 3; x++) {
                    BlockPos p = ROOT.func_177985_f(x);
                    world.func_180501_a(p, block.func_176223_P()
                        .func_177226_a(BlockCanopy.FACING, EnumFacing.SOUTH), 2);
                    ItemStack stack = new ItemStack(block);
                    NBTTagCompound tag = new NBTTagCompound();
                    tag.func_74768_a("CanopyAngle", 2);
                    tag.func_74757_a("CanopySlideForward", true);
                    stack.func_77982_d(tag);
                    block.func_180633_a(world, p, world.func_180495_p(p), null, stack);
                }
                require(root(world).width() == 3, "three-wide fixture joins");
                world.func_180501_a(SEAT, ModBlocks.PILOT_SEAT.func_176223_P(), 3);
                ModBlocks.PILOT_SEAT.func_180633_a(world, SEAT, world.func_180495_p(SEAT), null,
                    new ItemStack(ModBlocks.PILOT_SEAT));
                // Snapshot taken right after placement, before any canopy motion, as the baseline
                // shared() compares against.
                seatData = world.func_175625_s(SEAT).func_189515_b(new NBTTagCompound());
                // The lever stands on a stone block and shares CHANNEL with the root canopy, so
                // powering it high starts the first opening.
                world.func_180501_a(LEVER.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
                BlockIndustrialLever lever = (BlockIndustrialLever) Block.func_149684_b("evmevel:industrial_power_lever");
                world.func_180501_a(LEVER, lever.func_176223_P()
                    .func_177226_a(BlockIndustrialLever.FLOOR, true), 3);
                ((TileEntityRedstoneChannel) world.func_175625_s(LEVER))
                    .setRedstoneChannels(ChannelList.of(CHANNEL));
                root(world).large.redstone = true;
                root(world).setRedstoneChannels(ChannelList.of(CHANNEL));
                power(world, true);
            }).get();
            stage = 1;
            return false;
        }

        // Until the root exists on the client, ticks only wait.
        TileEntityCanopy client = TileEntityCanopy.at(mc.field_71441_e, ROOT);
        if (client == null) return false;
        // In the opening stages, wait until the server agrees with the client's fully open state.
        if ((stage == 1 || stage == 3 || stage == 5) && client.progress == 1F && client.targetOpen
                && !mc.func_71401_C().func_175586_a(() -> root(world(mc)).progress == 1F
                && root(world(mc)).targetOpen).get()) return false;
        // First full open: check the invariants, run the sweep checks, cut power, flag the root as
        // waiting for reservations and reload every member.
        if (stage == 1 && client.progress == 1F && client.targetOpen) {
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                shared(world);
                CanopySweepRuntimeChecks.run(root(world));
                power(world, false);
                root(world).waitingForReservations = true;
                reload(world);
            }).get();
            stage = 2;
            hold = 0;
        } else if (stage == 2 && client.progress == 0F && !client.targetOpen
                && !client.waitingForReservations) {
            if (++hold >= 30) {
                mc.func_71401_C().func_152344_a(() -> {
                    WorldServer world = world(mc);
                    shared(world);
                    world.func_175698_g(SEAT);
                }).get();
                stage = 21;
                hold = 0;
            }
        } else if (stage == 21 && client.progress == 0F && !client.targetOpen) {
            if (++hold >= 30) {
                mc.func_71401_C().func_152344_a(() -> {
                    WorldServer world = world(mc);
                    require(world.func_175623_d(SEAT)
                            && world.func_180495_p(BACK).func_177230_c() == root(world).block(),
                        "closed seat removal safely reacquires vacated canopy helper: back="
                            + world.func_180495_p(BACK) + " middle=" + world.func_180495_p(ROOT.func_177976_e())
                            + " root=" + root(world).func_189515_b(new NBTTagCompound()));
                    require(root(world).width() == 3,
                        "closed helper recovery preserves all three joined constituents");
                    for (int x = 0; x < 3; x++) {
                        BlockPos anchor = ROOT.func_177985_f(x);
                        TileEntityCanopy member = TileEntityCanopy.at(world, anchor);
                        require(member != null && anchor.equals(member.anchor)
                                && ROOT.equals(member.pair),
                            "closed helper recovery retains constituent anchor/pair " + anchor);
                        // Each reserved cell must hold a canopy tile entity anchored to the member
                        // that reserved it.
                        for (BlockPos cell : member.reservedCells()) {
                            TileEntity raw = world.func_175625_s(cell);
                            require(raw instanceof TileEntityCanopy
                                    && anchor.equals(((TileEntityCanopy) raw).anchor),
                                "closed helper recovery retains owned helper " + cell);
                        }
                    }
                    // Seat and power come back so stage 3 sees a fresh redstone open.
                    restoreSeat(world);
                    reload(world);
                    power(world, true);
                }).get();
                stage = 3;
                hold = 0;
            }
        } else if (stage == 3 && client.progress == 1F && client.targetOpen) {
            mc.func_71401_C().func_152344_a(() -> {
                shared(world(mc));
                root(world(mc)).toggle();
            }).get();
            stage = 4;
            hold = 0;
        } else if (stage == 4 && client.progress == 0F && !client.targetOpen) {
            if (++hold >= 30) {
                mc.func_71401_C().func_152344_a(() -> {
                    WorldServer world = world(mc);
                    shared(world);
                    // After 30 closed ticks the channel must still read 15, so the manual close
                    // held under power. An off-then-on pulse then asks for a reopen.
                    require(RedstoneChannels.level(world, CHANNEL) == 15, "manual close holds while powered");
                    power(world, false);
                    power(world, true);
                }).get();
                stage = 5;
                hold = 0;
            }
        } else if (stage == 5 && client.progress == 1F && client.targetOpen) {
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                shared(world);
                // Removing the lower seat while open must leave BACK empty as well; an ordinary
                // block then fills it before power is cut.
                world.func_175698_g(SEAT);
                BlockPos foreign = BACK;
                require(world.func_175623_d(foreign), "removed seat frees released backrest for ordinary blocker");
                world.func_180501_a(foreign, Blocks.field_150340_R.func_176223_P(), 3);
                power(world, false);
            }).get();
            stage = 6;
            hold = 0;
        } else if (stage == 6 && client.waitingForReservations && !client.targetOpen) {
            if (++hold >= 25) {
                mc.func_71401_C().func_152344_a(() -> {
                    WorldServer world = world(mc);
                    require(root(world).progress == 1F && world.func_180495_p(BACK).func_177230_c() == Blocks.field_150340_R,
                        "ordinary foreign block still prevents closing: progress=" + root(world).progress
                            + " target=" + root(world).targetOpen + " waiting=" + root(world).waitingForReservations
                            + " blocker=" + world.func_180495_p(BACK));
                    require(world.func_175623_d(SEAT), "foreign-block test did not recreate removed seat");
                    // Clearing the blocker and restoring the seat lets stage 7 wait for the
                    // pending close to finish.
                    world.func_175698_g(BACK);
                    restoreSeat(world);
                }).get();
                stage = 7;
                hold = 0;
            }
        } else if (stage == 7 && client.progress == 0F && !client.targetOpen
                && !client.waitingForReservations && ++hold >= 40) {
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                shared(world);
                // After a final invariant check the whole fixture box is cleared.
                for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-5, -3, -4), ROOT.func_177982_a(5, 5, 4)))
                    world.func_175698_g(p);
            }).get();
            stage = 8;
            System.out.println("[evmevel][reprolab] joined-canopy-seat PASS three-wide normal-world-ticks "
                + "recreated-upper shared-closed-backrest pending-NBT-reload repeated-cycles "
                + "manual-HIGH-close real-channel-OFF foreign-blocker authoritative-client");
            return true;
        }
        return false;
    }
}
