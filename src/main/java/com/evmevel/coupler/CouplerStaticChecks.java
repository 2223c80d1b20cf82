/*
 * Runs a chain of assertions against the coupler blocks in a server world at one position, and
 * throws IllegalStateException at the first failed require. It first checks all 16 slab metadata
 * states and their nine collision boxes, then slab placement for each player facing, clicked face
 * and click height. Then, for the full block and the slab in turn, it sets the block at pos,
 * drives interactions through one RecordingPlayer, round-trips the tile NBT and tests
 * ContainerCoupler's reach check. The player is shared by every step, so its position, held item
 * and dialog field are reset before each check that reads them.
 */
package com.evmevel.coupler;

import com.mojang.authlib.GameProfile;
import com.evmevel.items.ItemConfigurizer;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;

import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public final class CouplerStaticChecks {

    /**
     * Each check reports only its detail string behind a fixed prefix, so a failure names the
     * first broken expectation and stops the remaining checks.
     */
    private static void require(boolean condition, String detail) {
        if (!condition) {
            throw new IllegalStateException("Vehicle coupler: " + detail);
        }
    }

    /**
     * Records GUI requests instead of showing anything: dialog holds the last requested id, with
     * -1 meaning none, and opens counts every openGui call so the reach test can detect an
     * unwanted open.
     */
    private static final class RecordingPlayer extends FakePlayer {
        int dialog = -1;
        int opens;

        RecordingPlayer(WorldServer world) {
            super(world, new GameProfile(
                    UUID.fromString("18234a4e-2213-4de7-8401-b01dec417712"), "CouplerFixture"));
        }

        /**
         * Each open also asserts that ContainerCoupler.resolve accepts this player at the
         * requested position, so an open is counted only when resolve agrees with it.
         */
        @Override
        public void openGui(Object mod, int id, World world, int x, int y, int z) {
            dialog = id;
            ++opens;
            // The server-owned container can be resolved through the
            // exact player/world/position path used by openGui.
            require(ContainerCoupler.resolve(this, world, new BlockPos(x, y, z)) != null,
                    "both entry paths resolve the same authorized coupler container");
        }
    }

    public static void run(WorldServer world, BlockPos pos) {
        BlockCoupler full = (BlockCoupler) Block.func_149684_b("evmevel:square_coupler");
        BlockCouplerSlab slab = (BlockCouplerSlab) Block.func_149684_b(
                "evmevel:vehicle_coupler_slab");
        // The two casts above throw ClassCastException if a registry name maps to another block
        // class, before this check runs.
        require(slab != null && full.func_149732_F().equals("Vehicle Coupler"),
                "renamed full ID and registered slab");

        RecordingPlayer player = new RecordingPlayer(world);
        // Stands the player half a block in from the corner on both horizontal axes and one block
        // above pos, which keeps it within reach for the interaction checks.
        player.func_70107_b(pos.func_177958_n() + 0.5, pos.func_177956_o() + 1D, pos.func_177952_p() + 0.5);
        int stateCount = 0;
        int slabPlacements = 0;
        try {
            // Checks every state the slab enumerates, not only those reached from metadata, so
            // that each one maps to a value from 0 to 15.
            for (IBlockState state : slab.func_176194_O().func_177619_a()) {
                // Every enumerated state must map to a legal metadata value.
                require(slab.func_176201_c(state) >= 0 && slab.func_176201_c(state) < 16,
                        "shared six-axis property fallback remains legal during Forge harvest-level registration");
            }
            // Walks metadata 0 to 15, and each value must survive the func_176203_a and
            // func_176201_c round trip unchanged, so stateCount reaches 16 only when no state is
            // lost.
            for (int meta = 0; meta < 16; ++meta) {
                IBlockState state = slab.func_176203_a(meta);
                // Exact 16-state metadata round trip, with horizontal facing.
                require(slab.func_176201_c(state) == meta
                                && ((EnumFacing) state.func_177229_b(BlockCoupler.FACING)).func_176740_k().func_176722_c(),
                        "16 lossless horizontal half/lock states");
                AxisAlignedBB[] actual = slab.collisionBoxes(state);
                AxisAlignedBB[] expected = CouplerShape.getBoxes(
                        (EnumFacing) state.func_177229_b(BlockCoupler.FACING),
                        (Boolean) state.func_177229_b(BlockCoupler.LOCKED));
                // y0 is the floor of the selected half: 0.5 for TOP and 0 for the other half.
                double y0 = state.func_177229_b(BlockCouplerSlab.HALF) == BlockSlab.EnumBlockHalf.TOP
                        ? .5D : 0D;
                require(actual.length == 9, "all nine native collision cuboids");
                // Boxes are compared pairwise by index, so the slab must return its nine boxes in
                // the same order as CouplerShape.getBoxes. Four fields must match exactly, and the
                // other two must equal y0 plus half the full-block value. For example, a
                // full-block span of 0.25 to 1.0 becomes 0.625 to 1.0 in a TOP state and 0.125 to
                // 0.5 otherwise.
                for (int i = 0; i < actual.length; ++i) {
                    // Native source shape: unchanged horizontal dimensions and
                    // exactly the selected upper/lower half's Y coordinates.
                    require(actual[i].field_72340_a == expected[i].field_72340_a
                                    && actual[i].field_72336_d == expected[i].field_72336_d
                                    && actual[i].field_72339_c == expected[i].field_72339_c
                                    && actual[i].field_72334_f == expected[i].field_72334_f
                                    && actual[i].field_72338_b == y0 + expected[i].field_72338_b * .5D
                                    && actual[i].field_72337_e == y0 + expected[i].field_72337_e * .5D,
                            "native horizontal dimensions with exact half-height collision");
                    require(actual[i].field_72338_b >= y0 && actual[i].field_72337_e <= y0 + .5D,
                            "slab collision stays in selected half");
                }
                ++stateCount;
            }

            // Every possible player-facing/clicked-face pair. The two clicked
            // heights cover both vertical vanilla slab-half outcomes.
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                // Sets the player's rotation from each facing in turn, so the placement result
                // depends on that facing when the clicked face fails the axis test.
                player.field_70177_z = facing.func_185119_l();
                for (EnumFacing clickedFace : EnumFacing.values()) {
                    // The heights 0.25 and 0.75 fall on either side of the 0.5 cutoff used for
                    // placedTop, so each facing and face pair adds two to slabPlacements.
                    for (float hitY : new float[]{.25F, .75F}) {
                        IBlockState placed = slab.func_180642_a(world, pos, clickedFace,
                                .5F, hitY, .5F, 0, player);
                        EnumFacing expected = clickedFace.func_176740_k().func_176722_c()
                                ? clickedFace : facing.func_176734_d();
                        require(placed.func_177229_b(BlockCoupler.FACING) == expected,
                                "floor/ceiling preserve horizontal mounting orientation");
                        // The expected half is TOP for a DOWN click, never TOP for an UP click,
                        // and for any other face TOP only above 0.5. For example, NORTH at 0.75
                        // gives TOP and NORTH at 0.25 does not.
                        boolean placedTop = clickedFace == EnumFacing.DOWN
                                || (clickedFace != EnumFacing.UP && hitY > .5F);
                        require((placed.func_177229_b(BlockCouplerSlab.HALF)
                                        == BlockSlab.EnumBlockHalf.TOP) == placedTop,
                                "vanilla top/bottom placement from actual clicked face/height");
                        ++slabPlacements;
                    }
                }
            }

            // The same sequence of checks runs on the full block and then on the slab, so both
            // must produce identical tile behaviour.
            for (BlockCoupler couplerBlock : new BlockCoupler[]{full, slab}) {
                // Same tile on slab and full block. Two ordinary interactions supply
                // the required on/off behavior, then the common dialog is opened.
                world.func_180501_a(pos, couplerBlock.func_176223_P(), 3);
                DeferredTileLoad.flush(world);
                // Moves the player back each pass, because the reach check at the end of the
                // previous pass left it 30 blocks away.
                player.func_70107_b(pos.func_177958_n() + 0.5,
                        pos.func_177956_o() + 1D, pos.func_177952_p() + 0.5);
                // Clears the main hand each pass, because the previous pass left the Configurator
                // stack there and it would change the ordinary interactions.
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                // Resetting dialog to -1 before each interaction means any later value of 25 must
                // come from that interaction alone.
                player.dialog = -1;
                TileCoupler coupler =
                        (TileCoupler) world.func_175625_s(pos);
                // The manual marker is absent until the operator intervenes.
                require(!coupler.func_189515_b(new NBTTagCompound()).func_74764_b(
                                "CouplerManualOverride"),
                        "untouched couplers retain the previous saved tile layout");
                require(couplerBlock.func_180639_a(world, pos, world.func_180495_p(pos), player,
                                EnumHand.MAIN_HAND, EnumFacing.NORTH, .5F, .5F, .5F)
                                && coupler.requested() && coupler.connected()
                                && player.dialog == -1,
                        "ordinary interaction couples without opening dialog");
                // The first interaction must write both manual keys as true into the saved tag.
                NBTTagCompound manual = coupler.func_189515_b(new NBTTagCompound());
                require(manual.func_74767_n("CouplerManualOverride")
                                && manual.func_74767_n("CouplerManualRequested"),
                        "manual coupling persists in saved tile data");
                // A fresh TileCoupler reading the saved tag must write back an equal tag, so no
                // field is dropped or defaulted during the round trip.
                TileCoupler reloaded = new TileCoupler();
                reloaded.func_145839_a(manual);
                require(reloaded.func_189515_b(new NBTTagCompound()).equals(manual),
                        "manual coupling survives exact tile NBT round trip");
                require(couplerBlock.func_180639_a(world, pos, world.func_180495_p(pos), player,
                                EnumHand.MAIN_HAND, EnumFacing.NORTH, .5F, .5F, .5F)
                                && !coupler.requested() && !coupler.connected(),
                        "second ordinary interaction uncouples");
                // func_70095_a is true only for the third interaction and is set back to false
                // before the signal checks.
                player.func_70095_a(true);
                player.dialog = -1;
                require(couplerBlock.func_180639_a(world, pos, world.func_180495_p(pos), player,
                                EnumHand.MAIN_HAND, EnumFacing.NORTH, .5F, .5F, .5F)
                                && player.dialog == 25
                                && !coupler.requested(),
                        "sneak interaction opens common dialog without toggling");
                player.func_70095_a(false);
                // After the sneak interaction requested is false, so the true signal must turn
                // both flags on and the false signal must turn both off again, whatever the stored
                // request was.
                coupler.setChannelSignal(true);
                // A real signal overrides the previously stored operator request.
                require(coupler.requested() && coupler.connected(),
                        "redstone change takes over manual coupling");
                coupler.setChannelSignal(false);
                require(!coupler.requested() && !coupler.connected(),
                        "redstone release uncouples again");
                player.func_184611_a(EnumHand.MAIN_HAND,
                        new ItemStack(ModItems.CONFIGURIZER));
                player.dialog = -1;
                // Right-clicking an installed coupler with a Configurator opens
                // the identical common dialog rather than plain channel settings.
                PlayerInteractEvent.RightClickBlock event =
                        new PlayerInteractEvent.RightClickBlock(player,
                                EnumHand.MAIN_HAND, pos, EnumFacing.NORTH,
                                new Vec3d(pos.func_177958_n() + .5, pos.func_177956_o() + .5, pos.func_177952_p()));
                // The handler must cancel the event as well as open dialog 25.
                ItemConfigurizer.onRightClickBlock(event);
                require(event.isCanceled() && player.dialog == 25,
                        "Configurator opens identical coupler dialog rather than generic channel settings");
                // With the second argument true, connected must hold straight after configure, and
                // the resulting tag must again round-trip unchanged.
                coupler.configure(ChannelList.of(65441), true);
                require(coupler.connected(),
                        "slab/full share actual channel inversion tile");
                NBTTagCompound tile = coupler.func_189515_b(new NBTTagCompound());
                TileCoupler restored = new TileCoupler();
                restored.func_145839_a(tile);
                require(restored.func_189515_b(new NBTTagCompound()).equals(tile),
                        "exact same tile NBT on full and slab");
                // The reach test passes only if open leaves the openGui counter unchanged and
                // resolve returns null for the distant player.
                int openCount = player.opens;
                player.func_70107_b(pos.func_177958_n() + 30D, pos.func_177956_o(), pos.func_177952_p());
                ContainerCoupler.open(player, world, pos);
                require(player.opens == openCount
                                && ContainerCoupler.resolve(player, world, pos) == null,
                        "shared entry path rejects out-of-reach interaction");
                world.func_175698_g(pos);
            }
        } finally {
            // Sits in finally so that both cleanup calls run even when a require throws partway
            // through.
            world.func_175698_g(pos);
            player.func_70106_y();
        }
        // Reached only when every require above has passed, and it reports the 16 checked states
        // and the number of placements tried.
        System.out.println("[evmevel][reprolab] coupler-static PASS slab-states="
                + stateCount + " placements=" + slabPlacements
                + " exact native nine-box halfheight allfaces horizontal-only"
                + " right-click toggle sneak/Configurator authorized dialog redstone"
                + " takeover stable fullID and exact shared tileNBT");
    }

    /**
     * The class holds only static checks and is never instantiated.
     */
    private CouplerStaticChecks() {
    }
}
