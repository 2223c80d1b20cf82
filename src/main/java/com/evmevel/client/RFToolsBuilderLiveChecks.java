/*
 * Runs a staged live check, called once per client tick until it returns true, in which the
 * RFTools Builder places Canopy Glass first by direct buildBlock calls and then by filling a
 * powered Shape Card box. State carries over between calls in static fields: stage picks the step,
 * ticks counts calls since the last reset, filled keeps the positions the fill scan found, and
 * placedAt records when the box completed. World edits and checks run as tasks on the integrated
 * server thread, and get() blocks the client until each finishes. Any failed require throws and
 * ends the run.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.tiles.TileEntityCanopy;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/**
 * Places Canopy Glass through the RFTools Builder: first nine blocks via its buildBlock method,
 * then a powered 3×3×3 Shape Card box, and checks blocks, tiles and supply use on server and client.
 */
final class RFToolsBuilderLiveChecks {
    private static final BlockPos BUILDER = new BlockPos(560, 100, 400);

    /**
     * The 3×3 grid placed in stage 0 starts at this position, four blocks from the builder, and
     * lies inside the area cleared before placement.
     */
    private static final BlockPos TARGET = BUILDER.func_177965_g(4);
    /**
     * Reset to 0 when entering stages 1 and 2, then never reset again, so the stage-2 timeout and
     * the stage-3 wait read the same count.
     */
    private static int ticks;
    private static int stage;
    private static Block canopy;
    /**
     * Rebuilt on every stage-2 scan, and stage 3 checks exactly the positions from the last scan.
     */
    private static List<BlockPos> filled = new ArrayList<>();
    /**
     * The ticks value at the call where the box first reached 27 blocks.
     */
    private static int placedAt;

    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException("RFTools Builder: " + why);
        }
    }

    /**
     * Returns true only after all stage-3 server and client checks pass and the screenshot is
     * written. Otherwise it returns false, or it throws on a failed check.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        mc.func_147108_a(null);
        mc.field_71474_y.field_82881_y = false; // keep running without window focus
        // Stages 0 and 1 each wait 40 calls. From stage 2 on, the limit is 1, so the pre-increment
        // means the early return never fires and every call does work. For example, after stage 0
        // resets ticks to 0, the stage-1 work runs on the 40th call.
        if (++ticks < (stage < 2 ? 40 : 1)) {
            return false;
        }
        if (stage == 0) {
            // The task runs on the server thread. get() blocks until it is done and rethrows a
            // failure wrapped in an ExecutionException.
            mc.func_71401_C().func_152344_a(() -> {
                try {
                    WorldServer world = mc.func_71401_C().func_71218_a(0);
                    Block builder = Block.func_149684_b("rftools:builder");
                    canopy = Block.func_149684_b("evmevel:regular_canopy_glass");
                    // Both lookups must resolve: the builder name to a block other than the
                    // default, and the glass name to the mod's BlockCanopy type.
                    require(builder != Blocks.field_150350_a && canopy instanceof BlockCanopy,
                        "installed Builder and Canopy Glass registry");
                    // Loads the chunk of each position and clears it, so the builder, its chest
                    // and the grid start in an empty area.
                    for (BlockPos pos : (Iterable<BlockPos>) BlockPos.func_177980_a(
                        BUILDER.func_177982_a(-1, 0, -1), BUILDER.func_177982_a(12, 3, 7))) {
                        world.func_175726_f(pos);
                        world.func_175698_g(pos);
                    }
                    world.func_180501_a(BUILDER, builder.func_176223_P(), 3);
                    world.func_180501_a(BUILDER.func_177984_a(), Blocks.field_150486_ae.func_176223_P(), 3);
                    // The chest directly above the builder is the supply it draws from, and slot 0
                    // starts with 32 glass so that later counts can be checked by subtraction.
                    TileEntityChest supply = (TileEntityChest) world.func_175625_s(BUILDER.func_177984_a());
                    supply.func_70299_a(0, new ItemStack(canopy, 32));
                    Object machine = world.func_175625_s(BUILDER);
                    // The method is resolved by exact parameter types, so a signature change
                    // throws NoSuchMethodException, which the catch below wraps.
                    java.lang.reflect.Method build = machine.getClass().getMethod("buildBlock", int.class, BlockPos.class,
                        IBlockState.class, IBlockState.class);
                    for (int x = 0; x < 3; x++) {
                        for (int z = 0; z < 3; z++) {
                            BlockPos pos = TARGET.func_177982_a(x, 0, z);
                            build.invoke(machine, 0, pos, Blocks.field_150350_a.func_176223_P(),
                                (IBlockState) null);
                            // Each placement is checked as soon as it is made, before the next
                            // grid cell is built.
                            TileEntityCanopy tile = TileEntityCanopy.at(world, pos);
                            require(world.func_180495_p(pos).func_177230_c() == canopy && tile != null,
                                "native buildBlock did not place supplied Canopy Glass");
                        }
                    }
                    // 32 supplied minus 9 placed leaves 23.
                    require(supply.func_70301_a(0).func_190916_E() == 23,
                        "exactly nine supply blocks consumed");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).get();
            // Resetting ticks makes stage 1 wait another 40 calls, so the nine blocks sit through
            // server ticks before they are checked.
            stage++;
            ticks = 0;
            return false;
        }
        if (stage == 1) { // the nine placed blocks must survive the intervening server ticks
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                for (int x = 0; x < 3; x++) {
                    for (int z = 0; z < 3; z++) {
                        BlockPos pos = TARGET.func_177982_a(x, 0, z);
                        TileEntityCanopy tile = TileEntityCanopy.at(world, pos);
                        require(world.func_180495_p(pos).func_177230_c() == canopy && tile != null,
                            "Canopy Glass disappeared during native world ticks at " + pos);
                        // Each block's tile must still name its own position as anchor.
                        require(pos.equals(tile.anchor), "native root ownership changed at " + pos);
                    }
                }
            }).get();
            // Runs only after the survival task above has returned without throwing.
            mc.func_71401_C().func_152344_a(() -> {
                try {
                    WorldServer world = mc.func_71401_C().func_71218_a(0);
                    // This box contains the nine stage-0 blocks, so it clears them and the
                    // automatic fill starts from empty. Stage 2 scans the same box.
                    for (BlockPos pos : (Iterable<BlockPos>) BlockPos.func_177980_a(
                        BUILDER.func_177982_a(2, 0, -3), BUILDER.func_177982_a(13, 8, 6))) {
                        world.func_175698_g(pos);
                    }
                    TileEntityChest supply = (TileEntityChest) world.func_175625_s(BUILDER.func_177984_a());
                    // Refilled to 32 so that stage 3 can expect exactly 5 left after 27
                    // placements.
                    supply.func_70299_a(0, new ItemStack(canopy, 32));
                    // Takes the first connected player, so at least one must be present.
                    EntityPlayerMP player = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v()
                        .get(0);
                    player.func_71033_a(GameType.CREATIVE);
                    player.field_71075_bZ.field_75101_c = true;
                    player.field_71075_bZ.field_75100_b = true;
                    player.func_71016_p();
                    // Viewpoint for the screenshot taken once the fill is done.
                    player.field_71135_a.func_147364_a(BUILDER.func_177958_n() + 6, BUILDER.func_177956_o() + 5,
                        BUILDER.func_177952_p() + 8, 180.0F, 30.0F);
                    ItemStack card = new ItemStack(net.minecraft.item.Item.func_111206_d("rftools:shape_card"));
                    // An empty stack means the item name did not resolve.
                    require(!card.func_190926_b(), "native shape card item");
                    Class<?> type = Class.forName("mcjty.rftools.items.builder.ShapeCardItem");
                    Class<?> shape = Class.forName("mcjty.rftools.shapes.Shape");
                    type.getMethod("setShape", ItemStack.class, shape, boolean.class).invoke(null, card,
                        shape.getField("SHAPE_BOX").get(null), true);
                    // 3×3×3 gives the 27 blocks that stages 2 and 3 expect.
                    type.getMethod("setDimension", ItemStack.class, int.class, int.class, int.class).invoke(null,
                        card, 3, 3, 3);
                    // Wherever this offset puts the box, it must lie inside the stage-2 scan box,
                    // or the count never reaches 27 and the run times out.
                    type.getMethod("setOffset", ItemStack.class, int.class, int.class, int.class).invoke(null, card,
                        8, 3, 0);
                    Object machine = world.func_175625_s(BUILDER);
                    ((net.minecraft.inventory.IInventory) machine).func_70299_a(0, card);
                    machine.getClass().getMethod("modifyEnergyStored", long.class).invoke(machine, 1_000_000L);
                    machine.getClass().getMethod("setRSModeInt", int.class).invoke(machine, 2);
                    // Power the machine with a redstone block beside it.
                    machine.getClass().getMethod("setPowerInput", int.class).invoke(machine, 0);
                    world.func_180501_a(BUILDER.func_177976_e(), Blocks.field_150451_bX.func_176223_P(),
                        3);
                    machine.getClass().getMethod("setPowerInput", int.class).invoke(machine, 15);
                    System.out.println("[evmevel][reprolab] rftools-builder automatic Shape Card="
                        + card.func_77978_p());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).get();
            // Resetting ticks here starts the 600-call fill timeout at zero.
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) { // wait for the machine to fill the box on its own
            // Unlike the tasks above, this one returns a value, so get() hands the count back to
            // the client thread.
            int count = mc.func_71401_C().func_175586_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                filled.clear();
                for (BlockPos pos : (Iterable<BlockPos>) BlockPos.func_177980_a(
                    BUILDER.func_177982_a(2, 0, -3), BUILDER.func_177982_a(13, 8, 6))) {
                    if (world.func_180495_p(pos).func_177230_c() == canopy) {
                        // Stores an immutable copy of each matching position.
                        filled.add(pos.func_185334_h());
                    }
                }
                return filled.size();
            }).get();
            // The timeout is checked before the count. A box that completes exactly at call 600
            // still fails, and the message reports how many blocks were found.
            require(ticks < 600, "automatic solid-box fill timed out with " + count + " blocks");
            if (count < 27) {
                return false;
            }
            // Reached only with 27 or more blocks, so any surplus fails here.
            require(count == 27, "solid box filled wrong volume");
            stage = 3;
            placedAt = ticks;
            return false;
        }
        if (stage == 3) { // let 60 more ticks pass before verifying
            // For example, with placedAt at 120, the checks run when ticks reaches 180.
            if (ticks - placedAt < 60) {
                return false;
            }
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                for (BlockPos pos : filled) {
                    require(world.func_180495_p(pos).func_177230_c() == canopy
                            && TileEntityCanopy.at(world, pos) != null,
                        "automatic Builder lost block/tile after placement at " + pos);
                }
                // Runs after the loop above has proven that every tile exists, so tile.anchor
                // cannot be dereferenced on null.
                for (BlockPos pos : filled) {
                    TileEntityCanopy tile = TileEntityCanopy.at(world, pos);
                    require(pos.equals(tile.anchor) && tile.hasSavedFootprint(),
                        "automatic placement ownership missing at " + pos);
                }
                TileEntityChest supply = (TileEntityChest) world.func_175625_s(BUILDER.func_177984_a());
                // 32 supplied minus 27 placed leaves 5.
                require(supply.func_70301_a(0).func_190916_E() == 5,
                    "automatic Builder must consume exactly27 supplies");
            }).get();
            // The client checks run directly on the calling thread, against the client world.
            int mesh = 0;
            for (BlockPos pos : filled) {
                require(mc.field_71441_e.func_180495_p(pos).func_177230_c() == canopy
                        && TileEntityCanopy.at(mc.field_71441_e, pos) != null,
                    "client lost Canopy Glass at " + pos);
                // Counts tiles whose client mesh is set. At least one is required, not all of
                // them.
                if (TileEntityCanopy.at(mc.field_71441_e, pos).chunkMesh != null) {
                    mesh++;
                }
            }
            require(mesh > 0, "native glass chunk meshes never published on client");
            // Captures the framebuffer at the current display size into a png in the output
            // directory.
            ImageIO.write(
                ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
                new File(output, "rftools-builder-canopy-solid-fill.png"));
            System.out.println(
                "[evmevel][reprolab] rftools-builder PASS installed7.72 native-buildBlock9 automatic-powered-ShapeCard-solid-box27 exact-supply consumption"
                    + " persistent-after60-ticks client-blocks27 visible-meshes=" + mesh);
            return true;
        }
        // No stage beyond 3 exists, so further calls do nothing.
        return false;
    }

    private RFToolsBuilderLiveChecks() {
    }
}
