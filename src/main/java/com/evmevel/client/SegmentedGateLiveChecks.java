/*
 * Drives a staged, tick-by-tick in-game check of segmented gates against a live integrated server.
 * Each call to tick advances at most one stage, and the static stage, ticks and checks fields
 * carry progress between calls. Stage 0 builds and probes the test area on the server thread.
 * Later stages wait until the client world matches the server, then make real ray traces, lever
 * and Configurizer clicks, dialog inputs, a resource reload and blend checks. Any failed
 * expectation throws an AssertionError that names the stage, and the method returns true once
 * stage 8 is reached.
 */
package com.evmevel.client;

import com.evmevel.client.segmented.SegmentedDoorRenderer;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedArtworkPolicy;
import com.evmevel.segmented.SegmentedDoorBlock;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.ScreenHousingTextures;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLever;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Holds only static state, so one run per game session is assumed; stage is never reset back to 0
 * once it reaches 8.
 */
final class SegmentedGateLiveChecks {
    /**
     * Anchor for every placement: three gate groups at x offsets 0, 5 and 10 from here, a plain
     * group at offset 15, and the placement probes at y-6, z+8.
     */
    private static final BlockPos BASE = new BlockPos(1480, 100, 1440);
    /**
     * Lever target. The stage-0 rays run along z from BASE z-1 to z+3 at x between BASE x+1 and
     * x+2 and y between BASE y+1 and y+2, so this block sits just behind the first gate's middle
     * cell.
     */
    private static final BlockPos LEVER = BASE.func_177974_f().func_177984_a().func_177968_d();
    /**
     * stage selects the branch in tick; ticks counts calls within the current stage and is reset
     * on each advance; checks counts every need call for the final PASS line.
     */
    private static int stage, ticks, checks;
    /**
     * Eye coordinates found by the server-side ray scans in stages 0 and 2, then reused to place
     * the player and to confirm the client position.
     */
    private static double eyeX, eyeY;

    /**
     * Counts the check before testing it, so checks includes passing ones; a failure aborts the
     * whole run with the current stage in the message.
     */
    private static void need(boolean ok, String why) {
        checks++;
        if (!ok) throw new AssertionError("Segmented gate stage=" + stage + ": " + why);
    }

    /**
     * Maps a catalog id to its choice value by linear search of ScreenHousingTextures.IDS, using
     * the first matching index. An absent id throws instead of returning a sentinel.
     */
    private static int choice(String id) {
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
            if (id.equals(ScreenHousingTextures.IDS[i])) return ScreenHousingTextures.choiceAt(i);
        }
        throw new AssertionError("Missing catalog " + id);
    }

    /**
     * Returns false while the run is still in progress and true when finished. Stages that are
     * waiting for sync simply return false and are retried on the next call.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // Until the client world, the player and the integrated server all exist, nothing runs and
        // no ticks are counted.
        if (stage == 8 || mc.field_71441_e == null || mc.field_71439_g == null || mc.func_71401_C() == null) {
            return stage == 8;
        }
        // Stage 0 does all world edits inside one task on the server thread. The blocking get()
        // makes this call wait, so eyeX and eyeY are set before the stage advances.
        if (stage == 0) {
            mc.func_147108_a(null);
            mc.field_71474_y.field_82881_y = false;
            // The server-side player is looked up by the client player's UUID so that server edits
            // and teleports act on the same person.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al()
                        .func_177451_a(mc.field_71439_g.func_110124_au());
                WorldServer world = actor.func_71121_q();
                // Clears a box from BASE(-2,-2,-3) to BASE(20,5,5), covering all four 3x3 groups
                // and the lever, so leftovers from an earlier run cannot affect the checks.
                for (BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(-2, -2, -3),
                        BASE.func_177982_a(20, 5, 5))) {
                    world.func_175698_g(p);
                }
                Block block = Block.func_149684_b("evmevel:segmented_door");
                // Each style gets a 3x3 north-facing wall at x = styleIndex*5 + column, leaving a
                // two-block gap between groups.
                for (int styleIndex = 0; styleIndex < 3; styleIndex++) {
                    for (int column = 0; column < 3; column++) {
                        for (int row = 0; row < 3; row++) {
                            world.func_180501_a(BASE.func_177982_a(styleIndex * 5 + column, row, 0),
                                    block.func_176223_P().func_177226_a(SegmentedDoorBlock.FACING, EnumFacing.NORTH), 3);
                        }
                    }
                }
                // Flushes the deferred tile loads six times before any tile is read with at().
                for (int i = 0; i < 6; i++) DeferredTileLoad.flush(world);
                // One shared settings value for all three gates. Later checks require window and
                // join to stay set on every cell even though gates hide those controls.
                SegmentedDoorSettings latent = new SegmentedDoorSettings(0, false, 1, 0, true, 2, true,
                        SegmentedDoorSettings.DEFAULT.glass);
                for (int styleIndex = 0; styleIndex < 3; styleIndex++) {
                    // The gate artwork must be valid for segmented doors yet not a general
                    // texture, so it can only be picked for this block.
                    int selected = choice(SegmentedArtworkPolicy.gateId(styleIndex));
                    need(SegmentedDoorTile.validTexture(selected)
                            && !ScreenHousingTextures.generalTexture(selected), "gate is Segmented-only choice");
                    SegmentedDoorTile root = SegmentedDoorTile
                            .at(world, BASE.func_177982_a(styleIndex * 5, 2, 0));
                    root.configureAll(actor, ChannelList.EMPTY, 10, false, true, selected, latent);
                    for (int column = 0; column < 3; column++) {
                        SegmentedDoorTile cell = SegmentedDoorTile
                                .at(world, BASE.func_177982_a(styleIndex * 5 + column, 1, 0));
                        // Checks every cell of the middle row, not only the root that was
                        // configured, so the configuration must have reached the whole 3x3 group.
                        need(cell.settings.window && cell.settings.join && !cell.canBake(),
                                "latent window survives model selection and model stays complex");
                        // Compares both the saved NBT and itemSettings() with the selected choice,
                        // so the artwork value is the same in both outputs.
                        NBTTagCompound saved = cell.func_189515_b(new NBTTagCompound());
                        need(saved.func_74762_e("SegmentedTexture") == selected
                                        && cell.itemSettings().func_74762_e("SegmentedTexture") == selected,
                                "saved/configured artwork survives projection");
                    }
                }
                // A fourth 3x3 group at x offset 15 is configured with the tile artwork for style
                // 2 and an explicit glass appearance instead of gate artwork. Stage 1 waits on its
                // cell at offset 16.
                for (int column = 0; column < 3; column++) {
                    for (int row = 0; row < 3; row++) {
                        world.func_180501_a(BASE.func_177982_a(15 + column, row, 0),
                                block.func_176223_P().func_177226_a(SegmentedDoorBlock.FACING, EnumFacing.NORTH), 3);
                    }
                }
                for (int i = 0; i < 6; i++) DeferredTileLoad.flush(world);
                // Configured from its top-left cell at (15,2,0), like the gates.
                SegmentedDoorTile.at(world, BASE.func_177982_a(15, 2, 0)).configureAll(actor, ChannelList.EMPTY,
                        10, false, true, choice(SegmentedArtworkPolicy.tileId(2)),
                        new SegmentedDoorSettings(0, false, 1, 0, false, 0, false,
                                new DoorGlassAppearance(0xFFFFFFFF, 1, 1, 1)));
                // Casts vertical rays from two blocks above down to the top middle cell at x
                // fractions 0.10, 0.50 and 0.90. Each must hit that cell's UP face, so the whole
                // width of every gate style can be clicked from above.
                for (int styleIndex = 0; styleIndex < 3; styleIndex++) {
                    BlockPos top = BASE.func_177982_a(styleIndex * 5 + 1, 2, 0);
                    for (double x : new double[] {0.10D, 0.50D, 0.90D}) {
                        RayTraceResult cap = world.func_72933_a(
                                new Vec3d(top.func_177958_n() + x, top.func_177956_o() + 2,
                                        top.func_177952_p() + 0.5D),
                                new Vec3d(top.func_177958_n() + x, top.func_177956_o(), top.func_177952_p() + 0.5D));
                        // Checks both the hit block and the face, because a hit on a side face
                        // would still return a non-null result.
                        need(cap != null && cap.func_178782_a().equals(top)
                                && cap.field_178784_b == EnumFacing.UP,
                                "top placement face exists across custom gate width style=" + styleIndex);
                    }
                }
                // Places blocks through the real ItemBlock path rather than setting states
                // directly, so the placement hooks that set settings.position run.
                ItemBlock placer = (ItemBlock) Item.func_150898_a(block);
                actor.field_70177_z = 0;
                for (int placement = 0; placement < 3; placement++) {
                    // Three probe spots three blocks apart, each with stone placed underneath and
                    // the two cells above it cleared first.
                    BlockPos target = BASE.func_177982_a(placement * 3, -6, 8);
                    world.func_175698_g(target);
                    world.func_175698_g(target.func_177984_a());
                    world.func_180501_a(target.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
                    // The click depth passed as hitZ picks the expected plane: 0.5 gives position
                    // 0, 0.1 gives 1 and 0.9 gives 2, matching the loop index.
                    float click = placement == 0 ? 0.5F : (placement == 1 ? 0.1F : 0.9F);
                    IBlockState state = block.func_180642_a(world, target, EnumFacing.UP, 0.5F, 1.0F, click, 0,
                            actor);
                    need(placer.placeBlockAt(new net.minecraft.item.ItemStack(block), actor, world, target,
                            EnumFacing.UP, 0.5F, 1.0F, click, state), "fresh actual item placement");
                    // Reads the tile just placed and requires its position to equal the loop index
                    // chosen from the click.
                    need(SegmentedDoorTile.at(world, target).settings.position == placement,
                            "clicked depth matches Programmable Wall plane");
                    // The second door is placed above with a centred 0.5 click but reuses the
                    // first door's state. It must still report the first click's plane, so the
                    // plane is inherited rather than taken from the new click.
                    need(placer.placeBlockAt(new net.minecraft.item.ItemStack(block), actor, world,
                            target.func_177984_a(), EnumFacing.UP, 0.5F, 1.0F, 0.5F, state),
                            "continued item placement");
                    need(SegmentedDoorTile.at(world, target.func_177984_a()).settings.position == placement,
                            "continued door inherits clicked section plane");
                }
                // Stone behind the lever, then the lever itself, facing north toward the gate.
                world.func_180501_a(LEVER.func_177968_d(), Blocks.field_150348_b.func_176223_P(), 3);
                world.func_180501_a(LEVER, Blocks.field_150442_at.func_176223_P().func_177226_a(
                        BlockLever.field_176360_a, BlockLever.EnumOrientation.NORTH), 3);
                boolean found = false;
                // Scans hit points 6/16 to 10/16 across the middle cell for a horizontal ray that
                // passes through the artwork and reaches the lever; the first hit is kept as the
                // eye position.
                for (int x = 6; x <= 10 && !found; x++) {
                    for (int y = 6; y <= 10 && !found; y++) {
                        // For example, x=6 and y=6 give px = BASE x + 1.375 and py = BASE y +
                        // 1.375, inside the first gate's middle cell.
                        double px = BASE.func_177958_n() + 1 + x / 16.0D;
                        double py = BASE.func_177956_o() + 1 + y / 16.0D;
                        RayTraceResult leverHit = world.func_72933_a(new Vec3d(px, py, BASE.func_177952_p() - 1),
                                new Vec3d(px, py, BASE.func_177952_p() + 3));
                        if (leverHit != null && LEVER.equals(leverHit.func_178782_a())) {
                            eyeX = px;
                            eyeY = py;
                            found = true;
                        }
                    }
                }
                // Fails if every sampled ray is blocked by the door, so the gap must be real in
                // collision, not only in the rendering.
                need(found, "actual world ray traverses authored Picket gap and finds the lever behind");
                // Creative mode, an empty hotbar slot 0, an empty main hand and flying are set up
                // so that stage 1 can compare the client state with exactly these values.
                actor.func_71033_a(GameType.CREATIVE);
                actor.field_71071_by.func_174888_l();
                actor.field_71071_by.field_70461_c = 0;
                actor.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND,
                        net.minecraft.item.ItemStack.field_190927_a);
                actor.field_71075_bZ.field_75101_c = true;
                actor.field_71075_bZ.field_75100_b = true;
                actor.func_71016_p();
                // Teleports so the eye lands on (eyeX, eyeY) one block in front of the gate;
                // subtracting the eye height turns the eye point into feet coordinates.
                actor.field_71135_a.func_147364_a(eyeX, eyeY - actor.func_70047_e(),
                        BASE.func_177952_p() - 1, 0.0F, 0.0F);
                // Sends the cleared inventory so that the client's held-item check in stage 1 can
                // pass.
                actor.func_71120_a(actor.field_71069_bz);
            }).get();
            // Mirrors creative mode and slot 0 on the client without waiting for packets; stage 1
            // still checks the synced values.
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            stage = 1;
            ticks = 0;
            return false;
        }
        // Every stage after 0 gets 399 calls to make progress. The message records game mode, held
        // item and position, the values the stages wait on.
        need(++ticks < 400, "synchronization timeout mode=" + mc.field_71442_b.func_178889_l()
                + " held=" + mc.field_71439_g.func_184614_ca()
                + " position=" + mc.field_71439_g.func_174791_d());
        // Stage 1 waits until the client sees the top middle cell with gate artwork, the player
        // within 0.03 squared distance of the target feet position, an empty hand and slot 0.
        if (stage == 1) {
            SegmentedDoorTile root = SegmentedDoorTile.at(mc.field_71441_e, BASE.func_177974_f().func_177981_b(2));
            // These are wait conditions, not failures: any mismatch just retries next tick until
            // the timeout.
            if (root == null || !root.ready() || root.effectiveTexture()
                    != choice(SegmentedArtworkPolicy.gateId(0))
                    || mc.field_71439_g.func_70092_e(eyeX, eyeY - mc.field_71439_g.func_70047_e(),
                    BASE.func_177952_p() - 1) > 0.03D
                    || !mc.field_71439_g.func_184614_ca().func_190926_b()
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0) {
                return false;
            }
            // Each gate's top middle cell must be loaded with its own artwork, and prepare must
            // report model kind equal to the style index for row 1.
            for (int style = 0; style < 3; style++) {
                SegmentedDoorTile part = SegmentedDoorTile
                        .at(mc.field_71441_e, BASE.func_177982_a(style * 5 + 1, 2, 0));
                if (part == null || !part.ready() || part.effectiveTexture()
                        != choice(SegmentedArtworkPolicy.gateId(style))) return false;
                SegmentedGateContexts.Prepared prepared = SegmentedGateContexts.prepare(part);
                // Once loaded, a missing prepared context is a hard failure rather than a wait.
                need(prepared != null && prepared.context != null && prepared.kind(1) == style,
                        "actual installed column publishes prepared model rows");
            }
            SegmentedDoorTile glazing = SegmentedDoorTile
                    .at(mc.field_71441_e, BASE.func_177982_a(16, 2, 0));
            if (glazing == null || !glazing.ready() || glazing.effectiveTexture()
                    != choice(SegmentedArtworkPolicy.tileId(2))) return false;
            // Captures the first prepared result and the read and build counters, then calls
            // prepare 10000 more times. Identity and unchanged counters prove that the warm path
            // is served from cache.
            SegmentedGateContexts.Prepared first = SegmentedGateContexts.prepare(root);
            long reads = SegmentedGateContexts.loadedReads();
            long builds = SegmentedGateContexts.builds();
            for (int i = 0; i < 10000; i++) {
                need(SegmentedGateContexts.prepare(root) == first, "warm context identity");
            }
            need(reads == SegmentedGateContexts.loadedReads() && builds == SegmentedGateContexts.builds(),
                    "warm preparation performs no topology reads/rebuilds");
            // With this environment variable set to "true", the run captures documentation, prints
            // a PASS line and ends at stage 8, skipping all interaction stages.
            if ("true".equals(System.getenv("VANDOR_LABS_GATE_DOC_CAPTURE"))) {
                SegmentedGateDocumentation.capture(mc, BASE, output);
                System.out.println("[evmevel][reprolab] utility26-focused PASS gate-documentation-only");
                stage = 8;
                return true;
            }
            // Blend checks run before the lever click; stage 7 runs them again after the reload.
            SegmentedGateBlendChecks.run(mc, BASE, output);
            // Casts five blocks straight along +z from the client eye at the player's 0/0 facing
            // set in stage 0. It must reach the lever, so the client's collision shape also leaves
            // the gap open.
            Vec3d start = mc.field_71439_g.func_174824_e(1.0F);
            Vec3d end = start.func_72441_c(0.0D, 0.0D, 5.0D);
            RayTraceResult hit = mc.field_71441_e.func_72933_a(start, end);
            need(hit != null && LEVER.equals(hit.func_178782_a()),
                    "real client world ray passes the gap instead of the broad hover/physical leaf");
            // Uses the real right-click path, so the interaction reaches the server as a packet,
            // as in normal play.
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, LEVER, hit.field_178784_b,
                    hit.field_72307_f, net.minecraft.util.EnumHand.MAIN_HAND);
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            // Waits at least five calls and then until both the server and the client report the
            // lever powered, so the toggle has round-tripped.
            if (ticks < 5) return false;
            // Reads the server state on the server thread through a callable future.
            boolean powered = mc.func_71401_C().func_175586_a(() -> mc.func_71401_C().func_71218_a(0)
                    .func_180495_p(LEVER).func_177229_b(BlockLever.field_176359_b)).get();
            if (!powered || !mc.field_71441_e.func_180495_p(LEVER).func_177229_b(BlockLever.field_176359_b))
                return false;
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al()
                        .func_177451_a(mc.field_71439_g.func_110124_au());
                actor.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND,
                        new net.minecraft.item.ItemStack(ModItems.CONFIGURIZER));
                // With a Configurizer in hand, scans x from 1/16 to 15/16 at the stored eye height
                // for a ray that stops on the gate's middle cell itself. This is a solid bar,
                // unlike the gap found in stage 0.
                boolean bar = false;
                for (int x = 1; x < 16 && !bar; x++) {
                    double px = BASE.func_177958_n() + 1 + x / 16.0D;
                    RayTraceResult barHit = actor.field_70170_p.func_72933_a(
                            new Vec3d(px, eyeY, BASE.func_177952_p() - 1),
                            new Vec3d(px, eyeY, BASE.func_177952_p() + 3));
                    // Only eyeX changes; eyeY keeps the height that passed the gap in stage 0.
                    if (barHit != null && barHit.func_178782_a().equals(BASE.func_177974_f().func_177984_a())) {
                        eyeX = px;
                        bar = true;
                    }
                }
                need(bar, "visible authored bar available for actual Configurizer click");
                actor.field_71135_a.func_147364_a(eyeX, eyeY - actor.func_70047_e(), BASE.func_177952_p() - 1,
                        0.0F, 0.0F);
                actor.func_71120_a(actor.field_71069_bz);
            }).get();
            stage = 3;
            ticks = 0;
            return false;
        }
        // Stage 3 waits until the client holds the Configurizer and has reached the new eye
        // position, then right-clicks the bar.
        if (stage == 3) {
            if (mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER
                    || mc.field_71439_g.func_70092_e(eyeX, eyeY - mc.field_71439_g.func_70047_e(),
                    BASE.func_177952_p() - 1) > 0.03D) return false;
            Vec3d start = mc.field_71439_g.func_174824_e(1.0F);
            RayTraceResult pointed = mc.field_71441_e.func_72933_a(start,
                    start.func_72441_c(0.0D, 0.0D, 5.0D));
            // The client ray must stop on the door cell, not pass through to the lever behind it.
            need(pointed != null && pointed.func_178782_a().equals(BASE.func_177974_f().func_177984_a()),
                    "actual synchronized eye ray hits a visible authored bar before requesting configuration");
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, pointed.func_178782_a(),
                    pointed.field_178784_b, pointed.field_72307_f, net.minecraft.util.EnumHand.MAIN_HAND);
            stage = 4;
            ticks = 0;
            return false;
        }
        // Stage 4 waits for the dedicated segmented door GUI and gives it four more calls before
        // inspecting it.
        if (stage == 4) {
            if (!(mc.field_71462_r instanceof GuiSegmentedDoor) || ticks < 4) return false;
            GuiSegmentedDoor gui = (GuiSegmentedDoor) mc.field_71462_r;
            // buttonList is read by reflection under both of its field names, since the field is
            // not public.
            Field buttons = ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");
            List<GuiButton> controls = (List<GuiButton>) buttons.get(gui);
            GuiButton direction = null;
            for (GuiButton button : controls) {
                // Button ids 8 to 11, 93, 15 and 16 must all be absent, and id 6, the motion
                // control, must be present.
                need(button.field_146127_k < 8 || button.field_146127_k > 11,
                        "gate dialog hides only inapplicable layout/window/shape/join controls");
                need(button.field_146127_k != 93, "gate dialog hides latent glass tab");
                if (button.field_146127_k == 6) direction = button;
                need(button.field_146127_k != 15 && button.field_146127_k != 16,
                        "obsolete artwork buttons removed");
            }
            need(direction != null, "real dedicated gate dialog retains motion");
            // The private textures picker and its groups map are read to count options in the
            // segmented category.
            Field textures = GuiSegmentedDoor.class.getDeclaredField("textures");
            textures.setAccessible(true);
            HousingTextureList list = (HousingTextureList) textures.get(gui);
            Field groups = HousingTextureList.class.getDeclaredField("groups");
            groups.setAccessible(true);
            java.util.Map<String, List<HousingTextureList.Option>> grouped = (java.util.Map<String, List<HousingTextureList.Option>>) groups.get(list);
            // Exactly eight options, one default plus seven others, per the check message.
            need(grouped.containsKey("Doors/Segmented") && grouped.get("Doors/Segmented").size() == 8,
                    "one default Dark panel plus seven other Segmented choices");
            direction = null;
            // The button list is read again rather than reusing the earlier reference, and motion
            // button 6 must still be there.
            controls = (List<GuiButton>) buttons.get(gui);
            for (GuiButton button : controls) {
                if (button.field_146127_k == 6) direction = button;
            }
            need(direction != null, "motion control persists after scope change");
            // Mouse button 1 clicks four pixels inside the button's corner; a right click must
            // step the direction to 3.
            gui.func_73864_a(direction.field_146128_h + 4, direction.field_146129_i + 4, 1);
            Field settings = GuiSegmentedDoor.class.getDeclaredField("settings");
            settings.setAccessible(true);
            // Reads the dialog's own settings field, not the tile, because nothing has been sent
            // to the server yet.
            need(((SegmentedDoorSettings) settings.get(gui)).direction == 3,
                    "right click selects previous movement direction");
            // Finds button 6 again and left-clicks it. Stage 5 later waits for direction 0 on the
            // server.
            controls = (List<GuiButton>) buttons.get(gui);
            for (GuiButton button : controls) {
                if (button.field_146127_k == 6) {
                    gui.func_73864_a(button.field_146128_h + 4, button.field_146129_i + 4, 0);
                    break;
                }
            }
            // Saves the dialog under "supplied_gate", which is what stage 5 waits to see applied
            // on the server.
            SegmentedDoorDialogChecks.save(mc, gui, output, "supplied_gate");
            stage = 5;
            ticks = 0;
            return false;
        }
        // Stage 5 polls the server tile after five calls until direction 0, window, shape 2, join
        // and the first gate's artwork all hold. The latent window and join from stage 0 must
        // survive the save.
        if (stage == 5) {
            if (ticks < 5) return false;
            // Runs on the server thread so the read does not race with the tile updates applied
            // there.
            boolean restored = mc.func_71401_C().func_175586_a(() -> {
                SegmentedDoorTile tile = SegmentedDoorTile.at(mc.func_71401_C().func_71218_a(0),
                        BASE.func_177974_f().func_177984_a());
                return tile.settings.direction == 0 && tile.settings.window
                        && tile.settings.shape == 2 && tile.settings.join
                        && tile.effectiveTexture() == choice(SegmentedArtworkPolicy.gateId(0));
            }).get();
            if (!restored) return false;
            // Closes the dialog before the resource reload stage.
            mc.func_147108_a(null);
            stage = 6;
            ticks = 0;
            return false;
        }
        // Stage 6 waits ten calls, then reloads resources. The gate bake object must exist
        // beforehand and be a different instance afterward.
        if (stage == 6) {
            if (ticks < 10) return false;
            // Compares by identity, so a reload that reuses the old bake object fails.
            Object previous = SegmentedDoorRenderer.currentGateBake();
            mc.func_110436_a();
            need(previous != null && previous != SegmentedDoorRenderer.currentGateBake(),
                    "actual Source reload replaces the gate bake");
            stage = 7;
            ticks = 0;
            return false;
        }
        // Stage 7 gives the reload five calls to settle, reruns the blend checks against the new
        // bake, and prints the PASS summary with the total check count.
        if (stage == 7) {
            if (ticks < 5) return false;
            SegmentedGateBlendChecks.run(mc, BASE, output);
            System.out.println("[evmevel][reprolab] segmented-gates-live PASS checks="
                    + checks + " actual3styles/latentWindow/savedItemProjection/warm10000NoReads"
                    + "/behindGapWorldRay/realLeverPacket/dedicatedConfigurator/pickerCategory"
                    + "/reverseCycles/exactResourceReload");
            System.out.println("[evmevel][reprolab] utility26-focused PASS segmented-gates-only");
            // Stage 8 makes every later call return true at once through the guard at the top.
            stage = 8;
            return true;
        }
        return false;
    }
}
