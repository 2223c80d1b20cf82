/*
 * Runs a staged end-to-end check of the navigation features inside a running integrated-server
 * world. It builds a fixture of a Navigation Table, two observers, an assembler and a screen slot
 * around POS, and checks coverage, chips, radar, wire format, the screen picker, observer settings
 * and no-power images. The client calls tick once per frame: it advances the static stage number,
 * waits on ticks thresholds and on client-side state, and uses server to run blocking work on the
 * server thread. render is the other half of a screenshot handshake: tick sets shot and clears
 * captured, and render writes the PNG and sets captured, which stages 9, 14 and 19 wait for. Any
 * failed require throws and ends the run.
 */
package com.evmevel.client;

import com.mojang.authlib.GameProfile;
import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.blocks.ScreenChipGroups;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationCanvas;
import com.evmevel.navigation.NavigationChip;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.navigation.NavigationOverlay;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.navigation.NavigationService;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.navigation.NavigationSurface;
import com.evmevel.navigation.NavigationSurfaceData;
import com.evmevel.navigation.NavigationViewport;
import com.evmevel.network.MessageNavigationImage;
import com.evmevel.ports.PowerPortTile;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.tiles.TileEntityTokenSlot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.client.config.GuiSlider;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class NavigationWorldChecks {
    /**
     * Every check goes through this. The exception carries a common prefix, and because nothing in
     * tick catches it, one failed condition aborts the whole sequence.
     */
    private static void require(boolean value, String why) {
        if (!value) throw new IllegalStateException("navigation-world: " + why);
    }

    /**
     * Anchor of the fixture. The table sits at POS, the dish and array observers four blocks to
     * either side, and the assembler and screen slot at the offsets below. The cleared box in
     * stage 0 is sized to contain all of them.
     */
    private static final BlockPos POS = new BlockPos(88, 110, 88);
    private static final BlockPos BUILDER = POS.func_177965_g(12);
    private static final BlockPos SCREEN = POS.func_177970_e(7);
    /**
     * Indexed by kind, one entry per screen family checked in stages 10 to 14. The viewscreen
     * appears twice: index 4 is a single block and index 5 places a second block beside the first
     * to form a joined pair.
     */
    private static final String[] SCREENS = {
        "programmable_diagonal_half_screen", "programmable_diagonal_screen",
        "programmable_half_console", "programmable_console",
        "programmable_viewscreen", "programmable_viewscreen"
    };
    /**
     * enhancements makes sure the stage 8 extra checks run only once. refinementSeen is set by
     * observeRefinement, and stage 8 waits for it.
     */
    private static boolean enhancements, refinementSeen;
    /**
     * The last preliminary low-density image seen for POS, kept so a later detailed image of the
     * same view can be matched against it.
     */
    private static MessageNavigationImage preview;
    /**
     * Time in milliseconds when preview was recorded, used only to report the preview-to-detail
     * delay.
     */
    private static long previewAt;
    /**
     * Lets stage 19 keep calling the module checks each tick without rerunning the flight checks
     * after they have passed once.
     */
    private static boolean flightComplete;
    /**
     * stage selects the step, ticks counts calls since the last stage change (every transition
     * resets it to 0), and kind indexes SCREENS across the screen-family loop.
     */
    private static int stage, ticks, kind;
    /**
     * Set to true by render after the requested screenshot has been written. Stages that request a
     * capture set it to false first.
     */
    private static boolean captured;
    /**
     * Directory for screenshots. It is refreshed on every tick because render reads it.
     */
    private static File output;
    /**
     * File name of the pending screenshot, or null when none is pending. render clears it after
     * writing.
     */
    private static String shot;
    /**
     * Takes the first entry of the server's player list, so the run expects exactly one connected
     * player. It is cast to the server-side player type.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }
    /**
     * Schedules the work on the server thread and blocks the client thread on the returned future
     * until it finishes. An exception thrown inside the work, including a failed require, comes
     * back through get and ends the tick.
     */
    private static void server(Minecraft mc, Runnable work) throws Exception {
        mc.func_71401_C().func_152344_a(work).get();
    }
    /**
     * Reads the table tile at POS in either the client or the server world and returns its
     * reader(), which is the tile that holds the assembly's settings and chip slot.
     */
    private static TileEntityNavigationTable table(World w) {
        return ((TileEntityNavigationTable) w.func_175625_s(POS)).reader();
    }
    /**
     * Frames the named design twice, passing 0 and 2, then asks the origin tile to assemble. On
     * failure the message carries assemblyProblem. Deferred tile loads are flushed so the
     * assembled members are usable as soon as this returns.
     */
    private static TileEntityConstructor build(WorldServer w, BlockPos at, String name) {
        FrameMachineDesign spec = FrameMachineDesign.get(name);
        BridgeMachineChecks.frame(w, at, spec, 0);
        BridgeMachineChecks.frame(w, at, spec, 2);
        TileEntityConstructor tile = (TileEntityConstructor) w.func_175625_s(at);
        require(tile.assemble(), "assemble " + name + " " + tile.assemblyProblem());
        DeferredTileLoad.flush(w);
        return tile;
    }

    /**
     * Returns false while work remains and true once every stage, including the flight and module
     * checks, has passed. It throws on a failed check or on a stage timeout.
     */
    static boolean tick(Minecraft mc, File directory) throws Exception {
        output = directory; mc.field_71474_y.field_82881_y = false;
        // The limit applies per stage because ticks resets on each transition: a stage that waits
        // 1600 calls fails with the GUI, client tile, game mode, selected slot and held item in
        // the message.
        if (++ticks > 1600) throw new IllegalStateException(
            "navigation timeout stage=" + stage + " kind=" + kind + " gui=" + (mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getName())
            + " clientTile=" + mc.field_71441_e.func_175625_s(SCREEN) + " mode=" + mc.field_71439_g.func_184812_l_()
            + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held=" + mc.field_71439_g.func_184614_ca());
        // Polled on every tick after setup, because the preview and its detailed upgrade can
        // arrive at any time. Stage 8 will not proceed until this has seen one upgrade.
        if (stage > 0 && !refinementSeen) observeRefinement();
        // Setup stage. The client is reset, then one blocking server task builds the fixture and
        // runs all the server-only checks. The stage only moves on if none of them throws.
        if (stage == 0) {
            // The client's screen, game mode and selected slot are reset here. The held-item
            // packet keeps the server's selected slot in step with the client's slot 0, which
            // stage 1 relies on.
            mc.field_71439_g.func_71053_j(); mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.func_147114_u().func_147297_a(new CPacketHeldItemChange(0));
            server(mc, () -> {
                EntityPlayerMP p = player(mc); WorldServer w = p.func_71121_q();
                // Reset the server player to an empty Survival inventory that is flying.
                p.field_71134_c.func_73076_a(GameType.SURVIVAL); p.field_71071_by.func_174888_l();
                // Flying with flying allowed keeps the player in the air over the cleared area
                // while aim teleports it around.
                p.field_71071_by.field_70461_c = 0; p.field_71075_bZ.field_75101_c = true;
                p.field_71075_bZ.field_75100_b = true; p.func_71016_p();
                // Clears a box from (-4,-1,-4) to (22,7,8) relative to POS, covering both
                // observers, the assembler at offset 12 and the screen area. The layer one below
                // POS gets one block state as a floor and everything else gets the other state.
                for (BlockPos at : BlockPos.func_177980_a(POS.func_177982_a(-4, -1, -4),
                    POS.func_177982_a(22, 7, 8))) {
                    w.func_180501_a(at, at.func_177956_o() == POS.func_177956_o() - 1
                        ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
                }
                // Build a two-by-two Navigation Table, front row facing north and back row south.
                for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
                    // Four flat table modules are placed at POS and the three neighbouring cells.
                    // The facing is chosen by z, so the z==0 row faces north and the z==1 row
                    // faces south.
                    w.func_180501_a(POS.func_177982_a(x, 0, z), Block.func_149684_b(
                        "evmevel:navigation_table_flat").func_176223_P().func_177226_a(BlockVandorDirectional.FACING,
                            z == 0 ? EnumFacing.NORTH : EnumFacing.SOUTH), 3);
                }
                // Joins the four modules into one assembly. table() only returns the shared reader
                // after this has run.
                NavigationAssemblies.rebuild(w, POS);
                TileEntityNavigationTable navTable = table(w);
                // A freshly built table must report texture -5. The next steps save it, overwrite
                // NavigationTexture with -1 and load that into a new tile, which must keep -1
                // rather than fall back to the default.
                require(navTable.screenSettings().texture == -5, "fresh Navigation default");
                NBTTagCompound old = navTable.func_189515_b(new NBTTagCompound());
                old.func_74768_a("NavigationTexture", -1);
                TileEntityNavigationTable prior = new TileEntityNavigationTable();
                prior.func_145839_a(old); require(prior.screenSettings().texture == -1,
                    "saved black choice preserved");
                // Without power the linked observers must report no power and give no coverage.
                TileEntityConstructor dish = build(w, POS.func_177965_g(4), "standalone_dish");
                TileEntityConstructor array = build(w, POS.func_177985_f(4), "standalone_antenna");
                // The dish transmits on channel 42 and the array on 43, both with range 256. The
                // table then listens on both, so coverage can be checked per channel.
                com.evmevel.redstone.TransmitterSlots.configure(dish, ChannelList.of(42), 256, false);
                com.evmevel.redstone.TransmitterSlots.configure(array, ChannelList.of(43), 256, false);
                navTable.configureDisplay(new NavigationScreenSettings(-5, true, 1, false, false), true, 127, 0,
                    ChannelList.of(42, 43));
                // No power ports exist yet, so both linked observers must report no power and
                // contribute no coverage.
                require(NavigationSources.noPower(w, navTable.func_174877_v(), ChannelList.of(42, 43))
                    && NavigationService.coverage(navTable).isEmpty(), "linked observers without input report no power");
                // For each observer, every cell of the bottom layer is probed. Only the cell at
                // observerPowerPort may expose an energy capability from below.
                for (TileEntityConstructor observer : new TileEntityConstructor[] { dish, array }) {
                    for (int x = 0; x < observer.structureWidth(); x++) for (int z = 0; z < observer.structureDepth(); z++) {
                        BlockPos at = observer.cell(x, 0, z);
                        TileEntity cell = w.func_175625_s(at);
                        boolean accepts = cell != null && cell.getCapability(CapabilityEnergy.ENERGY, EnumFacing.DOWN) != null;
                        require(accepts == at.equals(observer.observerPowerPort()),
                            "only the centre Power Port accepts RF cell=" + x + "," + z
                                + " accepts=" + accepts + " port=" + observer.observerPowerPort().func_177973_b(observer.func_174877_v()));
                    }
                    // The port must accept energy only through its down face. A request from above
                    // returns null.
                    TileEntity member = w.func_175625_s(observer.observerPowerPort());
                    IEnergyStorage input = member.getCapability(CapabilityEnergy.ENERGY, EnumFacing.DOWN);
                    require(input != null && member.getCapability(CapabilityEnergy.ENERGY, EnumFacing.UP) == null,
                        "only the underside of the centre Power Port accepts power");
                    // A simulated receive accepts the 20 units but must leave the observer
                    // unpowered. Only the real receive on the next line makes observerPowered
                    // true, so power comes from stored energy and not from an offer.
                    require(input.receiveEnergy(20, true) == 20 && !observer.observerPowered(),
                        "simulated input stays unpowered");
                    require(input.receiveEnergy(20, false) == 20 && observer.observerPowered(),
                        "RF makes the installed observer available");
                }
                // With both observers powered, the two channels give two coverage entries, one per
                // source.
                require(NavigationService.coverage(navTable).size() == 2, "multiple channels union");
                // Boundary is inclusive.
                require(NavigationSources.contains(NavigationService.coverage(navTable),
                    dish.func_174877_v().func_177958_n() + NavigationSources.radius(dish), dish.func_174877_v().func_177952_p()),
                    "dish radius inclusive");
                // The counterpart to the previous check. It pins the edge of coverage at exactly
                // radius, not radius + 1.
                require(!NavigationSources.contains(NavigationService.coverage(navTable),
                    dish.func_174877_v().func_177958_n() + NavigationSources.radius(dish) + 1, dish.func_174877_v().func_177952_p()),
                    "beyond dish radius excluded");
                // Both observers are powered at this point. radar restores the table to channels
                // 42 and 43 and removes its fake contact before returning.
                radar(p, w, navTable, dish, array);
                // With only channel 43, the single coverage entry must come from the array and
                // carry the array's radius.
                navTable.setRedstoneChannels(ChannelList.of(43));
                require(NavigationService.coverage(navTable).size() == 1
                    && NavigationService.coverage(navTable).get(0).radius == NavigationSources.radius(array), "array radius");
                navTable.setRedstoneChannels(ChannelList.of(42, 43));
                // Transmission range is a separate inclusive boundary.
                com.evmevel.redstone.TransmitterSlots.configure(dish, ChannelList.of(42), 4, false);
                require(NavigationService.coverage(navTable).size() == 2, "connection radius inclusive");
                com.evmevel.redstone.TransmitterSlots.configure(dish, ChannelList.of(42), 256, false);
                // Dismantled observers drop out of coverage entirely. Reassembling must succeed,
                // and each is fed again through power before the chip checks.
                dish.dismantle(); array.dismantle();
                require(NavigationService.coverage(navTable).isEmpty(), "unformed sources disconnected");
                require(dish.assemble() && array.assemble(), "source repair reconnects");
                power(w, dish); power(w, array);
                // A saved chip supplies the table pin and a coverage radius independent of the
                // connected sources.
                ItemStack chip = new ItemStack(ModItems.DATA_CHIP, 1, 3);
                // Inserting a chip written with these coordinates must move the view to x 120000,
                // z -130000. The point at x 121000 is far from both observers, so its coverage can
                // only come from the chip.
                NavigationChip.write(chip, 0, 120_000, -130_000); navTable.func_70299_a(0, chip);
                NavigationService.View view = NavigationService.view(navTable);
                require(view.x == 120_000 && view.z == -130_000, "inserted pin recenters");
                require(NavigationSources.contains(NavigationService.coverage(navTable), 121_000, -130_000),
                    "saved chip radius independent of source");
                // Pans the view by 200. The view call in between lets the service see the empty
                // slot, so reinserting the chip must re-centre the view to the chip's x rather
                // than keep the panned 120200.
                view.x += 200;
                ItemStack removed = navTable.func_70304_b(0);
                NavigationService.view(navTable);
                navTable.func_70299_a(0, removed);
                require(NavigationService.view(navTable).x == 120_000, "reinsertion recenters");
                // A copy of the chip is compared with the chip slot of a table loaded from this
                // table's NBT, so coordinates and metadata survive saving. The chip must also hold
                // the default Y of 64, which was not passed to write.
                ItemStack retained = navTable.func_70301_a(0).func_77946_l();
                TileEntityNavigationTable saved = new TileEntityNavigationTable();
                saved.func_145839_a(navTable.func_189515_b(new NBTTagCompound()));
                require(ItemStack.func_77989_b(retained, saved.func_70301_a(0)),
                    "saved coordinates and chip metadata round trip");
                require(NavigationChip.value(retained, "Y") == 64, "unused default Y stored");
                // Return to an unprogrammed chip and a manual view centred on the table.
                navTable.func_70304_b(0); NavigationService.view(navTable);
                navTable.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP));
                view.x = POS.func_177958_n(); view.z = POS.func_177952_p(); view.zoom = 1;
                // Sample a wide grid of seed colours without loading any chunk.
                int chunks = w.func_72863_F().func_73152_e();
                Set<Integer> colors = new HashSet<>();
                for (int x = 0; x < 48; x++) for (int z = 0; z < 48; z++) {
                    colors.add(NavigationService.color(w, 100_000 + x * 128, 100_000 + z * 128));
                }
                require(colors.size() > 3, "seed image contains terrain diversity");
                require(w.func_72863_F().func_73152_e() == chunks, "seed requests never load chunks");
                // These server-side sub-checks share the world and the retained chip. support
                // builds and removes its assemblers at BUILDER before the synthesis tower below is
                // built in the same place.
                generatorError(w); artworkPreservation(w); wire(retained); support(w, p);
                NavigationObserverChecks.run(w);
                // The tower starts with activation off. The player then gets two levers, the
                // inventory change is sent to the client, and the player is aimed at the front
                // wall for the Survival placement in stages 1 and 2.
                TileEntityConstructor builder = build(w, BUILDER, "synthesis_tower");
                builder.configureSynthesisRedstone(1, ChannelList.EMPTY);
                require(!builder.synthesisEnabled(), "activation starts off");
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Blocks.field_150442_at, 2));
                p.field_71069_bz.func_75142_b();
                // Face the builder's front wall for the lever placement.
                aim(p, new Vec3d(BUILDER).func_72441_c(1.5, 1.5, -2.0), new Vec3d(BUILDER).func_72441_c(1.5, 1.5, 0));
                System.out.println("[evmevel] navigation-world-runtime PASS coverage channels radii chip-persistence seed-colors="
                    + colors.size() + " chunks=" + chunks + " unchanged");
            });
            // Every transition sets ticks to 0, so each later stage's ticks threshold counts from
            // its own start.
            stage = 1; ticks = 0; return false;
        }
        if (stage == 1) {
            // Waits at least 20 ticks and until the client shows Survival mode, slot 0 and a stack
            // of exactly two levers. Otherwise the click would run with stale client state.
            if (ticks < 20 || mc.field_71439_g.func_184812_l_() || mc.field_71439_g.field_71071_by.field_70461_c != 0
                || mc.field_71439_g.func_184614_ca().func_77973_b() != Item.func_150898_a(Blocks.field_150442_at)
                || mc.field_71439_g.func_184614_ca().func_190916_E() != 2) return false;
            BlockPos wall = BUILDER.func_177982_a(1, 1, 0);
            // The wall member must exist client-side before clicking. The click goes through the
            // client interaction controller on the wall's north face, so the real item-use path
            // places the lever.
            if (!(mc.field_71441_e.func_175625_s(wall) instanceof TileEntityConstructorPart)) return false;
            Vec3d target = new Vec3d(wall).func_72441_c(0.5, 0.5, 0);
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, wall, EnumFacing.NORTH, target, EnumHand.MAIN_HAND);
            stage = 2; ticks = 0; return false;
        }
        if (stage == 2) {
            // The lever should end up one block north of the clicked wall cell. Once the client
            // sees it, the server stack must have dropped from two to one. The lever is then
            // clicked to switch it.
            BlockPos lever = BUILDER.func_177982_a(1, 1, -1);
            if (mc.field_71441_e.func_180495_p(lever).func_177230_c() != Blocks.field_150442_at) return false;
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                require(p.func_184614_ca().func_190916_E() == 1, "Survival wall attachment consumes one lever");
            });
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, lever, EnumFacing.NORTH,
                new Vec3d(lever).func_72441_c(0.5, 0.5, 0.5), EnumHand.MAIN_HAND);
            stage = 3; ticks = 0; return false;
        }
        if (stage == 3) {
            // After 15 ticks the server tower must be enabled by the lever. The hand is emptied,
            // and the player is aimed from 3 blocks above and 0.8 behind the world point of map
            // button 1 on the 2 by 2 north-facing flat table.
            if (ticks < 15) return false;
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                require(((TileEntityConstructor) p.field_70170_p.func_175625_s(BUILDER)).synthesisEnabled(),
                    "wall lever activates assembler");
                p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                p.field_71069_bz.func_75142_b();
                // Aim at the table's first map button.
                NavigationLayout.Screen screen = NavigationLayout.mapScreen(NavigationLayout.Kind.FLAT,
                    NavigationLayout.Facing.NORTH, new NavigationLayout.Cell(POS.func_177958_n(), POS.func_177956_o(),
                        POS.func_177952_p()), 2, 2);
                NavigationLayout.Vec3 at = screen.overlayPoint(NavigationViewport.canvas(table(p.field_70170_p), 0).buttonU(1),
                    NavigationViewport.canvas(table(p.field_70170_p), 0).buttonV(1));
                Vec3d aimTarget = new Vec3d(at.x, at.y, at.z);
                aim(p, aimTarget.func_72441_c(0, 3, -0.8), aimTarget);
            });
            stage = 4; ticks = 0; return false;
        }
        if (stage == 4) {
            // Waits for the client to see the empty hand and the table. It then clicks the up face
            // of POS at height 0.875, so the hit lands on the button the player is aimed at.
            if (ticks < 20 || !mc.field_71439_g.func_184614_ca().func_190926_b()) return false;
            if (table(mc.field_71441_e) == null) return false;
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, POS, EnumFacing.UP,
                new Vec3d(POS).func_72441_c(0.5, 0.875, 0.5), EnumHand.MAIN_HAND);
            // Wait for the server thread to process the click.
            server(mc, () -> {}); stage = 5; ticks = 0; return false;
        }
        if (stage == 5) {
            // Button 1 must have moved the view to an x below the table's. The view is reset, and
            // the player is re-aimed at button 7, the write button.
            if (ticks < 20) return false;
            server(mc, () -> {
                EntityPlayerMP p = player(mc); TileEntityNavigationTable navTable = table(p.field_70170_p);
                NavigationService.View v = NavigationService.view(navTable);
                require(v.x < POS.func_177958_n(), "real table button pans map");
                v.x = POS.func_177958_n(); v.z = POS.func_177952_p();
                // Aim at the write button.
                NavigationLayout.Screen screen = NavigationLayout.mapScreen(NavigationLayout.Kind.FLAT,
                    NavigationLayout.Facing.NORTH, new NavigationLayout.Cell(POS.func_177958_n(), POS.func_177956_o(),
                        POS.func_177952_p()), 2, 2);
                NavigationLayout.Vec3 at = screen.overlayPoint(NavigationViewport.canvas(navTable, 0).buttonU(7),
                    NavigationViewport.canvas(navTable, 0).buttonV(7));
                Vec3d aimTarget = new Vec3d(at.x, at.y, at.z);
                aim(p, aimTarget.func_72441_c(0, 3, -0.8), aimTarget);
            });
            stage = 6; ticks = 0; return false;
        }
        if (stage == 6) {
            // The renderer is bound every tick. The write click is only tried every 5 ticks after
            // the first 15, and only once the server can capture a surface for the current view,
            // so the chip gets a real snapshot.
            TileEntityNavigationTable tile = table(mc.field_71441_e);
            NavigationMapRenderer.bind(tile, 0, 1);
            if (ticks < 15 || ticks % 5 != 0 || !surfaceReady(mc)) return false;
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, POS, EnumFacing.UP,
                new Vec3d(POS).func_72441_c(0.5, 0.875, 0.5), EnumHand.MAIN_HAND);
            stage = 7; ticks = 0; return false;
        }
        if (stage == 7) {
            // After 30 ticks, the table's chip must be programmed. The player is then aimed down
            // at the table, and a client option flag is set for the capture. Stage 10 clears that
            // flag again.
            if (ticks < 30) return false;
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                require(NavigationChip.programmed(table(p.field_70170_p).func_70301_a(0)),
                    "real write button programs retained chip");
                // Look down at the table for the capture.
                aim(p, new Vec3d(POS).func_72441_c(1, 4, -1.5), new Vec3d(POS).func_72441_c(1, 0.875, 1));
            });
            mc.field_71474_y.field_74319_N = true; stage = 8; ticks = 0; return false;
        }
        if (stage == 8) {
            // Waits at least 180 ticks, a ready map at POS and a seen refinement. The one-off
            // checks then run before the table screenshot is requested. surface also reads the
            // chip written in stage 7.
            if (ticks < 180 || !NavigationMapRenderer.ready(POS) || !refinementSeen) return false;
            // Run the surface, observer and enhancement checks once before the table capture.
            if (!enhancements) {
                server(mc, () -> surface(player(mc))); NavigationObserverChecks.visual(mc);
                NavigationEnhancementChecks.run(mc, output, table(mc.field_71441_e));
                enhancements = true;
            }
            shot = "navigation-world-table.png"; captured = false; stage = 9; ticks = 0; return false;
        }
        // Stage 9 does nothing until render has written navigation-world-table.png.
        if (stage == 9 && captured) { stage = 10; ticks = 0; return false; }
        if (stage == 10) {
            // Runs once per screen family. It clears the box from (-1,0,-1) to (3,2,2) around
            // SCREEN so the previous family's blocks and chip slot are gone, then places
            // SCREENS[kind] and, for kind 5, a second block next to it.
            mc.field_71474_y.field_74319_N = false; mc.field_71439_g.func_71053_j();
            server(mc, () -> {
                EntityPlayerMP p = player(mc); WorldServer w = p.func_71121_q();
                for (BlockPos at : BlockPos.func_177980_a(SCREEN.func_177982_a(-1, 0, -1), SCREEN.func_177982_a(3, 2, 2))) {
                    w.func_175698_g(at);
                }
                Block block = Block.func_149684_b("evmevel:" + SCREENS[kind]);
                require(block != null, "screen family " + SCREENS[kind]);
                w.func_180501_a(SCREEN, block.func_176223_P(), 3);
                if (kind == 5) w.func_180501_a(SCREEN.func_177974_f(), block.func_176223_P(), 3);
                TileEntityAnimatedScreenSelector t1 = (TileEntityAnimatedScreenSelector) w.func_175625_s(SCREEN);
                int slotIndex = ScreenChipSupport.displaySlot(block);
                // The family's display slot must be able to show Navigation before any picking is
                // tried.
                require(ScreenChipSupport.navigationAvailable(t1, slotIndex), "Navigation supported on existing mount family");
                // Viewscreens get an external chip slot; the other families use their own reader.
                ItemStack pin = new ItemStack(ModItems.DATA_CHIP, 1, 2);
                // The pin is written with x 88 and z 88, the x and z of POS. Kinds 4 and 5 get a
                // separate chip slot block two cells away for the joined pair and one otherwise,
                // so it clears the screens. Other kinds use the screen's own reader.
                NavigationChip.write(pin, 0, 88, 88);
                if (kind >= 4) {
                    BlockPos mount = SCREEN.func_177965_g(kind == 5 ? 2 : 1);
                    w.func_180501_a(mount, Block.func_149684_b("evmevel:data_chip_slot").func_176223_P()
                        .func_177226_a(BlockVandorSwitch.FACING, EnumFacing.EAST), 3);
                    ((TileEntityTokenSlot) w.func_175625_s(mount)).func_70299_a(0, pin);
                } else {
                    t1.ownedChipReader().func_70299_a(0, pin);
                }
                // The player is aimed at the screen from 2 blocks back and handed the
                // configurizer, and the inventory change is sent so the client can see it.
                aim(p, new Vec3d(SCREEN).func_72441_c(0.5, 1.2, -2), new Vec3d(SCREEN).func_72441_c(0.5, 0.5, 0.5));
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                p.field_71069_bz.func_75142_b();
            });
            stage = 101; ticks = 0; return false;
        }
        if (stage == 101) {
            // Waits for the client screen tile and the configurizer in hand, then clicks the
            // centre of the screen's north face to open its configuration GUI.
            if (ticks < 20 || !(mc.field_71441_e.func_175625_s(SCREEN) instanceof TileEntityAnimatedScreenSelector)
                || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER) return false;
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, SCREEN, EnumFacing.NORTH,
                new Vec3d(SCREEN).func_72441_c(0.5, 0.5, 0), EnumHand.MAIN_HAND);
            stage = 11; ticks = 0; return false;
        }
        if (stage == 11) {
            // Reads private GUI fields by name. Kind 2 keeps its list in topList, and the others
            // in screenList. The picker must offer a Navigation action, and the row with id
            // -100_004 must be present.
            if (ticks < 15 || mc.field_71462_r == null
                || !(mc.field_71441_e.func_175625_s(SCREEN) instanceof TileEntityAnimatedScreenSelector)) return false;
            Object gui = mc.field_71462_r;
            ScreenTextureList textures = (ScreenTextureList) field(gui, kind == 2 ? "topList" : "screenList");
            HousingTextureList picker = (HousingTextureList) field(textures, "list");
            require(field(picker, "navigationAction") != null, "Navigation picker row " + SCREENS[kind]);
            picker.setSelected(-5); List<Integer> rows = (List<Integer>) field(picker, "rows");
            int index = rows.indexOf(-100_004);
            require(index >= 0, "Navigation appended row");
            // Use the widget's own coordinate origin and scroll to find the row.
            int x = (Integer) field(picker, "x") + 8;
            int y = (Integer) field(picker, "y") + (index - (Integer) field(picker, "scroll")) * 22 + 8;
            picker.click(x, y, 0);
            mc.field_71439_g.func_71053_j(); stage = 12; ticks = 0; return false;
        }
        if (stage == 12) {
            // Waits until the client tile reports Navigation on its display slot. The server tile
            // must agree, its pin must come from the chip mount, and the chip alone must give
            // exactly one coverage entry.
            if (ticks < 20) return false;
            TileEntityAnimatedScreenSelector t = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(SCREEN);
            int slot = ScreenChipSupport.displaySlot(t.func_145838_q());
            if (!t.hasNavigation(slot)) return false;
            server(mc, () -> {
                TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) player(mc).field_70170_p.func_175625_s(SCREEN);
                require(tile.hasNavigation(slot),
                    "authorized Navigation selection round trip");
                require(NavigationChip.programmed(NavigationService.chip(tile)),
                    "existing chip mount supplies pin");
                require(NavigationService.coverage(tile).size() == 1,
                    "chip-only navigation coverage");
                // For the joined pair, the second block must also show Navigation in slot 0, and
                // the chip group must keep both members.
                if (kind == 5) {
                    require(((TileEntityAnimatedScreenSelector) player(mc).field_70170_p.func_175625_s(SCREEN.func_177974_f()))
                        .hasNavigation(0), "joined Navigation selection");
                    require(ScreenChipGroups.group(tile).members.size() == 2, "joined reader retained");
                }
                // The hand is emptied and the view aimed. For kind 5 the aim point moves to x 1.0
                // so it centres between the two blocks.
                player(mc).func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                player(mc).field_71069_bz.func_75142_b();
                aim(player(mc), new Vec3d(SCREEN).func_72441_c(1, 2, -2.5), new Vec3d(SCREEN).func_72441_c(kind == 5 ? 1.0 : 0.5, 0.5, 0.5));
            });
            mc.field_71474_y.field_74319_N = true; stage = 13; ticks = 0; return false;
        }
        if (stage == 13) {
            // Waits 200 ticks and a ready map at SCREEN. Only kind 0 goes through stage 131: the
            // dish's feeding port is removed and the screen listens on channel 42, so its next
            // image must be the no-power one.
            if (ticks < 200 || !NavigationMapRenderer.ready(SCREEN)) return false;
            // The first family also checks the no-power display after its observer loses power.
            if (kind == 0) {
                server(mc, () -> {
                    WorldServer w = player(mc).func_71121_q();
                    TileEntityConstructor dish = (TileEntityConstructor) w.func_175625_s(POS.func_177965_g(4));
                    w.func_175698_g(dish.observerPowerPort().func_177977_b());
                    ((TileEntityAnimatedScreenSelector) w.func_175625_s(SCREEN)).setRedstoneChannels(ChannelList.of(42));
                });
                // Marks the screen's map as changed so the renderer builds a new image for the
                // unpowered state.
                NavigationMapRenderer.changed(SCREEN); stage = 131; ticks = 0; return false;
            }
            shot = "navigation-world-screen-" + kind + ".png";
            captured = false; stage = 14; ticks = 0; return false;
        }
        if (stage == 131) {
            // Waits until the screen image is flagged noPower and the text is drawn. It then
            // restores the dish's feed and clears the screen's channels before the normal capture.
            if (!hasPowerHaiku(SCREEN)) return false;
            server(mc, () -> {
                WorldServer w = player(mc).func_71121_q();
                power(w, (TileEntityConstructor) w.func_175625_s(POS.func_177965_g(4)));
                ((TileEntityAnimatedScreenSelector) w.func_175625_s(SCREEN)).setRedstoneChannels(ChannelList.EMPTY);
            });
            System.out.println("[evmevel] navigation-screen power-haiku PASS");
            shot = "navigation-world-screen-" + kind + ".png";
            captured = false; stage = 14; ticks = 0; return false;
        }
        if (stage == 14 && captured) {
            // Each capture moves kind on. Stage 10 repeats until all six families are done, and
            // kind stays at SCREENS.length after that.
            if (++kind < SCREENS.length) { stage = 10; ticks = 0; return false; }
            // Open the array observer's configuration screen to edit its range and channels.
            server(mc, () -> {
                // After the last family, the array observer's GUI (id 22) is opened directly on
                // the server, with the configurizer in hand and the player aimed at the array.
                EntityPlayerMP p = player(mc); BlockPos at = POS.func_177985_f(4);
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                p.field_71069_bz.func_75142_b();
                aim(p, new Vec3d(at).func_72441_c(0.5, 1, -2), new Vec3d(at).func_72441_c(0.5, 0.5, 0.5));
                p.openGui(EvmeVel.instance, 22, p.field_70170_p, at.func_177958_n(), at.func_177956_o(), at.func_177952_p());
            });
            stage = 15; ticks = 0; return false;
        }
        if (stage == 15) {
            // The GUI's button list is private, so it is read by reflection under both field
            // names. The button labelled Redstone is clicked 4 pixels inside its corner.
            if (ticks < 20 || !(mc.field_71462_r instanceof GuiNavigationTable)) return false;
            GuiNavigationTable gui = (GuiNavigationTable) mc.field_71462_r;
            // Read the screen's private button list to click the Redstone button.
            List<GuiButton> buttons = ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList", "field_146292_n");
            for (GuiButton button : buttons) if (button.field_146126_j.equals("Redstone")) {
                gui.func_73864_a(button.field_146128_h + 4, button.field_146129_i + 4, 0); break;
            }
            stage = 16; ticks = 0; return false;
        }
        if (stage == 16) {
            if (ticks < 15) return false;
            // The channel field must exist. It is filled with "47,48" and focused, then a space
            // and Enter (LWJGL key codes 57 and 28) are sent through the widget.
            GuiNavigationTable gui = (GuiNavigationTable) mc.field_71462_r;
            GuiTextField field = InlineTransmitterWidget.channelsField(gui);
            require(field != null, "observer inline channel editor");
            field.func_146180_a("47,48"); field.func_146195_b(true);
            // Type a space and Enter into the channel editor, then click and release every slider.
            InlineTransmitterWidget.keyInput(gui, ' ', 57);
            InlineTransmitterWidget.keyInput(gui, '\r', 28);
            // Each slider is pressed 5 pixels inside its corner and then released. Stage 17
            // expects the array's range to read 4 afterwards.
            for (GuiButton control : InlineTransmitterWidget.controls(gui)) if (control instanceof GuiSlider) {
                InlineTransmitterWidget.mouseInput(gui, control.field_146128_h + 5, control.field_146129_i + 5, 0); control.func_146118_a(0, 0);
            }
            stage = 17; ticks = 0; return false;
        }
        if (stage == 17) {
            if (ticks < 20) return false;
            // The server array must now transmit on 47 and 48 with range 4, which shows the GUI
            // packets were applied. The chip is removed, the range goes back to 256, and the
            // array's feeding port is removed, so the table on channel 47 alone must show no
            // power.
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                TileEntityConstructor source = (TileEntityConstructor) p.field_70170_p.func_175625_s(POS.func_177985_f(4));
                require(source.transmittedChannels().equals(ChannelList.of(47, 48))
                    && source.transmissionRange() == 4, "observer range/channels actual settings packets");
                TileEntityNavigationTable navTable = table(p.field_70170_p);
                navTable.func_70304_b(0); // take the chip out of the shared table
                com.evmevel.redstone.TransmitterSlots.configure(source, ChannelList.of(47, 48), 256, false);
                p.field_70170_p.func_175698_g(source.observerPowerPort().func_177977_b());
                navTable.setRedstoneChannels(ChannelList.of(47));
                aim(p, new Vec3d(POS).func_72441_c(1, 4, -1.5), new Vec3d(POS).func_72441_c(1, 0.875, 1));
            });
            mc.field_71439_g.func_71053_j(); mc.field_71474_y.field_74319_N = true;
            // The GUI closes and the client flag is set again. The table's map is marked changed
            // so its image is rebuilt.
            NavigationMapRenderer.changed(POS); stage = 18; ticks = 0; return false;
        }
        if (stage == 18) {
            // The table is bound every tick. After 200 ticks, the table's image must be the
            // no-power one with its text drawn before the no-signal screenshot is taken.
            NavigationMapRenderer.bind(table(mc.field_71441_e), 0, 1);
            if (ticks < 200 || !hasPowerHaiku(POS)) return false;
            System.out.println("[evmevel] navigation-table power-haiku PASS");
            shot = "navigation-world-no-signal.png"; captured = false; stage = 19; ticks = 0;
            return false;
        }
        if (stage == 19 && captured) {
            // After the no-signal capture, the flight checks run on each tick until they return
            // true. The module checks then run on each tick, and true is returned only when they
            // pass.
            if (!flightComplete) {
                if (!NavigationFlightChecks.tick(mc, output)) return false;
                flightComplete = true;
            }
            if (!NavigationModuleLiveChecks.tick(mc, output)) return false;
            System.out.println("[evmevel] navigation-world PASS rendered seed map families=6 joined external mount actual picker and observer range/channel packets real pan/write clicks Survival lever placement activation bounded wire no-signal");
            return true;
        }
        return false;
    }

    /** Places a powered Power Port beneath the observer's centre power port. */
    static BlockPos power(WorldServer world, TileEntityConstructor observer) {
        // The port is placed directly below observerPowerPort, which matches the down-face-only
        // input checked in stage 0. The position is returned so callers can remove it later.
        BlockPos port = observer.observerPowerPort().func_177977_b();
        powerPort(world, port); return port;
    }

    static void powerPort(WorldServer world, BlockPos port) {
        Block block = Block.func_149684_b("evmevel:power_port");
        // The block is placed, told to face down, and deferred loads are flushed before its
        // capability is read. It must accept the full 1,000,000 units in one real receive.
        world.func_180501_a(port, block.func_176223_P(), 3);
        PowerPortTile feed = (PowerPortTile) world.func_175625_s(port);
        feed.place(EnumFacing.DOWN); com.evmevel.tiles.DeferredTileLoad.flush(world);
        require(feed.getCapability(CapabilityEnergy.ENERGY, EnumFacing.DOWN).receiveEnergy(1_000_000, false) == 1_000_000,
            "power supply accepts RF");
    }

    private static boolean hasPowerHaiku(BlockPos pos) throws Exception {
        // Reads the renderer's private static IMAGES map keyed by position. It returns false while
        // there is no entry or the entry's image is not flagged noPower, so stages keep waiting.
        java.lang.reflect.Field images = NavigationMapRenderer.class.getDeclaredField("IMAGES");
        images.setAccessible(true); Object entry = ((Map<?, ?>) images.get(null)).get(pos);
        if (entry == null) return false;
        MessageNavigationImage image = (MessageNavigationImage) field(entry, "data");
        if (image == null || !image.noPower) return false;
        // Counts pixels from flat index 128 * 192 (24576) to the end whose RGB, alpha masked off,
        // equals the text colour. Once a noPower image exists, 100 or fewer such pixels is a
        // failure and not a reason to wait.
        int[] pixels = ((DynamicTexture) field(entry, "ui")).func_110565_c();
        int glyphs = 0;
        // Count text-coloured pixels in the lower part of the texture.
        for (int i = 128 * 192; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0xCCE7EE) glyphs++;
        }
        require(glyphs > 100, "all three no-power haiku lines rendered");
        return true;
    }

    private static Object field(Object value, String name) throws Exception {
        // Searches the class and then each superclass for a declared field of that name. The first
        // match wins, so a subclass field hides one of the same name higher up.
        // NoSuchFieldException only follows when the whole chain lacks it.
        Class<?> type = value.getClass();
        while (type != null) {
            try {
                java.lang.reflect.Field f = type.getDeclaredField(name);
                f.setAccessible(true); return f.get(value);
            } catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    private static void aim(EntityPlayerMP p, Vec3d eye, Vec3d target) {
        // Yaw is atan2(-dx, dz) and pitch is -atan2(dy, horizontal distance), both in degrees. A
        // target straight along +z gives yaw 0, and one straight below gives pitch 90. The y
        // passed is eye minus eye height, so the eye lands exactly at the given point.
        Vec3d d = target.func_178788_d(eye);
        p.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - p.func_70047_e(), eye.field_72449_c,
            (float) Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c)),
            (float) -Math.toDegrees(Math.atan2(d.field_72448_b, Math.hypot(d.field_72450_a, d.field_72449_c))));
        // Motion is zeroed so the player does not drift off the aimed position before the client
        // acts on it.
        p.field_70179_y = 0; p.field_70181_x = 0; p.field_70159_w = 0;
    }

    /** Checks that each assembler's walls are solid and accept vanilla and industrial levers on every horizontal side. */
    private static void support(WorldServer w, EntityPlayerMP p) {
        // Each design is built at BUILDER. Both the origin cell and the (1,1,0) wall cell must be
        // solid on every horizontal side and accept both lever types there.
        BlockPos root = BUILDER;
        for (String name : new String[] { "synthesis_tower", "assembly_press", "enclosed_gantry" }) {
            TileEntityConstructor tile = build(w, root, name);
            for (BlockPos at : new BlockPos[] { root, root.func_177982_a(1, 1, 0) }) for (EnumFacing side : EnumFacing.field_176754_o) {
                require(w.func_180495_p(at).isSideSolid(w, at, side), "assembler attachment support " + name + side);
                require(Blocks.field_150442_at.func_176198_a(w, at.func_177972_a(side), side), "vanilla lever placement " + name + side);
                Block lever = Block.func_149684_b("evmevel:industrial_power_lever");
                require(lever.func_176198_a(w, at.func_177972_a(side), side), "industrial lever placement " + name + side);
            }
            // The design is dismantled and a 7 by 6 by 5 box from BUILDER is emptied, so the next
            // design and the later tower build on clear ground.
            tile.dismantle(); for (BlockPos at : BlockPos.func_177980_a(root, root.func_177982_a(6, 5, 4))) w.func_175698_g(at);
        }
        System.out.println("[evmevel] assembler-wall-support PASS builders=3 vanilla and industrial levers");
    }

    private static void generatorError(WorldServer world) {
        // The world provider's biome source is swapped by reflection for one that throws on any
        // query. Sampling a far corner must then return the error colour 0xFFB746B8.
        java.lang.reflect.Field biomeField = ReflectionHelper.findField(WorldProvider.class, "biomeProvider", "field_76578_c");
        try {
            Object original = biomeField.get(world.field_73011_w);
            try {
                biomeField.set(world.field_73011_w, new BiomeProvider() {
                    @Override public Biome[] func_76931_a(Biome[] biomes, int x, int z, int w, int h, boolean full) {
                        throw new IllegalStateException("injected navigation sampling failure");
                    }
                });
                require(NavigationService.color(world, -29_999_000, 29_999_000) == 0xFFB746B8, "generator failure colored distinctly");
            } finally {
                // The original provider is restored even when the check fails. The same point must
                // then give another colour, so a generator error is not kept for later queries.
                biomeField.set(world.field_73011_w, original);
            }
            require(NavigationService.color(world, -29_999_000, 29_999_000) != 0xFFB746B8, "transient generator error retries");
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    private static void artworkPreservation(WorldServer world) {
        // The first module goes next to a point four blocks from POS and is loaded as a saved tile
        // with texture -1 and no NavigationExplicit key. A fresh module is then joined to it. The
        // joined reader must keep -1, and both blocks are removed afterwards.
        BlockPos at = POS.func_177964_d(4);
        Block block = Block.func_149684_b("evmevel:navigation_table_flat");
        world.func_180501_a(at.func_177974_f(), block.func_176223_P(), 2);
        TileEntityNavigationTable old = (TileEntityNavigationTable) world.func_175625_s(at.func_177974_f());
        NBTTagCompound saved = old.func_189515_b(new NBTTagCompound());
        saved.func_74768_a("NavigationTexture", -1); saved.func_82580_o("NavigationExplicit"); old.func_145839_a(saved);
        NavigationAssemblies.rebuild(world, at.func_177974_f());
        world.func_180501_a(at, block.func_176223_P(), 2); NavigationAssemblies.rebuild(world, at);
        require(((TileEntityNavigationTable) world.func_175625_s(at)).reader().screenSettings().texture == -1,
            "joining fresh module preserves previous-release black artwork");
        world.func_175698_g(at); world.func_175698_g(at.func_177974_f());
    }

    private static boolean surfaceReady(Minecraft mc) throws Exception {
        // Runs on the server thread and blocks for the answer. The private captureSurface is
        // called with the current view centre, and a non-null result means a surface snapshot can
        // be taken there.
        return mc.func_71401_C().func_175586_a(() -> {
            TileEntityNavigationTable tile = table(player(mc).field_70170_p);
            NavigationService.View view = NavigationService.view(tile);
            java.lang.reflect.Method capture = NavigationService.class.getDeclaredMethod(
                "captureSurface", TileEntityNavigationTable.class, int.class, int.class);
            capture.setAccessible(true);
            return capture.invoke(null, tile, view.x, view.z) != null;
        }).get();
    }

    private static void surface(EntityPlayerMP player) {
        WorldServer world = player.func_71121_q();
        TileEntityNavigationTable table = table(world);
        // The world's saved navigation surface data must exist, which shows the live table has
        // scheduled scans. Its private atlas must already hold at least one tile.
        NavigationSurfaceData saved = (NavigationSurfaceData) world.getPerWorldStorage()
            .func_75742_a(NavigationSurfaceData.class, "evmevel_navigation_surface");
        require(saved != null, "live table schedules scans");
        try {
            NavigationSurface.Atlas atlas = (NavigationSurface.Atlas) field(saved, "atlas");
            require(atlas.tileCount() > 0, "scanner records loaded columns");
            java.lang.reflect.Method sample = NavigationSurfaceData.class.getDeclaredMethod(
                "sample", WorldServer.class, int.class, int.class);
            sample.setAccessible(true);
            // The sample column is 96 blocks above the table. Its chunk must already be loaded and
            // its height map below that point, so the placed block becomes the top surface there.
            int chunks = world.func_72863_F().func_73152_e();
            BlockPos column = table.func_174877_v().func_177982_a(0, 96, 0);
            Chunk chunk = world.func_72863_F().func_186026_b(column.func_177958_n() >> 4, column.func_177952_p() >> 4);
            require(chunk != null, "fixture table column already loaded");
            int height = chunk.func_76611_b(column.func_177958_n() & 15, column.func_177952_p() & 15);
            require(column.func_177956_o() > height, "fixture gold is above the existing surface at " + height);
            IBlockState original = world.func_180495_p(column);
            try {
                require(world.func_180501_a(column, Blocks.field_150340_R.func_176223_P(), 3), "fixture places the gold surface");
                // The sampled value divided by 4 must equal the placed block's map colour index.
                // For example, colour index 30 allows packed values 120 to 123. The original block
                // state is put back even when this fails.
                int packed = (Integer) sample.invoke(saved, world, column.func_177958_n(), column.func_177952_p());
                require(packed / 4 == MapColor.field_151647_F.field_76290_q,
                    "scan uses the placed gold surface, packed=" + packed + " height="
                        + chunk.func_76611_b(column.func_177958_n() & 15, column.func_177952_p() & 15) + " state="
                        + chunk.func_177435_g(column));
            } finally {
                world.func_180501_a(column, original, 3);
            }
            // A point at 25,000,000 on both axes has no loaded chunk. The sample must return 0,
            // and the loaded chunk count must not change.
            require((Integer) sample.invoke(saved, world,
                    25_000_000, 25_000_000) == 0
                    && world.func_72863_F().func_73152_e() == chunks,
                "scan skips absent chunks without loading one");

            // The data is saved into NBT and loaded into a fresh instance, and the atlas tile
            // count must match. The table's chip must also carry a Colors array of at least 128 *
            // 128 entries from the write in stage 7.
            NavigationSurfaceData restored = new NavigationSurfaceData("evmevel_navigation_surface");
            restored.func_76184_a(saved.func_189551_b(new NBTTagCompound()));
            require(((NavigationSurface.Atlas) field(restored, "atlas")).tileCount() == atlas.tileCount(),
                "world atlas saved-data round trip");
            ItemStack chip = table.func_70301_a(0);
            require(chip.func_77942_o() && chip.func_77978_p().func_74775_l("NavigationSurface")
                .func_74770_j("Colors").length >= 128 * 128, "SET writes a portable surface snapshot");
            System.out.println("[evmevel] navigation-surface PASS loaded column, no chunk load, saved atlas and SET snapshot tiles="
                + atlas.tileCount());
        } catch (Exception failure) { throw new IllegalStateException(failure); }
    }

    private static void observeRefinement() throws Exception {
        java.lang.reflect.Field images = NavigationMapRenderer.class.getDeclaredField("IMAGES");
        // Only POS's image is watched. No-signal, pixel-less and zoom-above-1 images are ignored,
        // as are canvases that cannot refine at the image's zoom.
        images.setAccessible(true); Object entry = ((Map<?, ?>) images.get(null)).get(POS);
        if (entry == null) return;
        MessageNavigationImage image = (MessageNavigationImage) field(entry, "data");
        if (image == null || image.pixels == null || image.noSignal) return;
        NavigationCanvas canvas = new NavigationCanvas(image.canvasWidth, image.canvasHeight, true);
        if (image.zoom > 1) return;
        if (!canvas.canRefine(image.zoom)) return;
        // An image whose size equals the plain grid at its zoom is a preview. The same object seen
        // again is skipped, so previewAt keeps the time it first appeared.
        boolean preliminary = image.width == canvas.gridWidth(image.zoom)
            && image.height == canvas.gridHeight(image.zoom);
        if (preliminary) {
            // Remember when a new preview first appears.
            if (image == preview) return;
            preview = image; previewAt = Minecraft.func_71386_F();
            return;
        }
        // Only a detailed image of the same view as the preview counts as its upgrade.
        if (preview == null || preview.x != image.x || preview.z != image.z
            || preview.zoom != image.zoom || preview.canvasWidth != image.canvasWidth
            || preview.canvasHeight != image.canvasHeight) return;
        // The detailed image must match the preview's position, zoom and canvas size. It must
        // carry a higher revision and have the size of the dense grid. After reporting, preview is
        // cleared so a later preview starts a new pairing.
        require(image.revision > preview.revision && image.width == canvas.gridWidth(image.zoom, true)
                && image.height == canvas.gridHeight(image.zoom, true),
            "preview upgrades in place at twice the raster density");
        refinementSeen = true;
        System.out.println("[evmevel] navigation-refinement PASS " + preview.width + "x" + preview.height
            + " -> " + image.width + "x" + image.height + " zoom=" + NavigationOverlay.zoomLabel(image.zoom)
            + " preview-to-detail-ms=" + (Minecraft.func_71386_F() - previewAt));
        preview = null;
    }

    /** Checks the radar overlay snapshot against a fake player contact at the observers' radar boundaries. */
    private static void radar(EntityPlayerMP viewer, WorldServer world, TileEntityNavigationTable table,
        TileEntityConstructor dish, TileEntityConstructor array) {
        // A fake player with a fixed UUID acts as the radar contact. It is added to the world's
        // player list and the observers refresh their inputs, so the overlay can see it.
        FakePlayer target = new FakePlayer(world,
            new GameProfile(new UUID(0L, 211256L), "RadarContact"));
        // The image request is centred on the dish. It is only used as an argument to the private
        // overlay method, so no map is rendered.
        MessageNavigationImage image = new MessageNavigationImage(table.func_174877_v(), 0, 1,
            dish.func_174877_v().func_177958_n(), dish.func_174877_v().func_177952_p(), 4, 16, false,
            ItemStack.field_190927_a, true, world.field_73011_w.getDimension(), null);
        world.field_73010_i.add(target); dish.refreshInputs(); array.refreshInputs();
        table.setRedstoneChannels(ChannelList.of(42));
        try {
            java.lang.reflect.Method snapshot = NavigationService.class.getDeclaredMethod(
                "overlay", EntityPlayerMP.class, TileEntity.class, MessageNavigationImage.class);
            snapshot.setAccessible(true);
            // With only channel 42, the dish's radar triple must be x, z and radius 256. A contact
            // at dx 256 one block above sea level is found, and its x comes first in the two-value
            // players array.
            int x = dish.func_174877_v().func_177958_n(), z = dish.func_174877_v().func_177952_p();
            int sea = world.func_181545_F();
            target.func_70107_b(x + 256, sea + 1, z);
            NavigationOverlay data = (NavigationOverlay) snapshot.invoke(null, viewer, table, image);
            require(data.radars.length == 3 && data.radars[2] == 256 && data.players.length == 2
                && data.players[0] == x + 256, "active dish detects surface contact at exact radar radius");
            // dx 257 is just past the radius. The later contacts at sea level and while crouching
            // sit only one block away, so distance cannot be what excludes them.
            target.func_70107_b(x + 257, sea + 1, z);
            require(((NavigationOverlay) snapshot.invoke(null, viewer, table, image)).players.length == 0,
                "contact beyond 256 blocks excluded");
            target.func_70107_b(x + 1, sea, z);
            require(((NavigationOverlay) snapshot.invoke(null, viewer, table, image)).players.length == 0,
                "sea-level contact excluded");
            target.func_70107_b(x + 1, sea + 1, z); target.func_70095_a(true);
            require(((NavigationOverlay) snapshot.invoke(null, viewer, table, image)).players.length == 0,
                "crouching contact excluded");
            target.func_70095_a(false);
            // One cycle switches the dish off. It then has no radar and no players but keeps one
            // circle triple of terrain coverage.
            dish.cycleActivity(); data = (NavigationOverlay) snapshot.invoke(null, viewer, table, image);
            // Powered observers remain terrain scanners while live radar is active-only.
            require(data.radars.length == 0 && data.players.length == 0 && data.circles.length == 3,
                "off observer retains map coverage and clears live radar");
            // With both channels, two circle triples are listed and their third values have
            // opposite signs. Only the array has radar, with its own x, z and radius 128, and it
            // finds a contact at dx -128 but not at -129.
            table.setRedstoneChannels(ChannelList.of(42, 43));
            x = array.func_174877_v().func_177958_n(); z = array.func_174877_v().func_177952_p();
            target.func_70107_b(x - 128, sea + 1, z);
            data = (NavigationOverlay) snapshot.invoke(null, viewer, table, image);
            require(data.circles.length == 6 && data.circles[2] * data.circles[5] < 0
                && data.radars.length == 3 && data.radars[0] == x && data.radars[1] == z
                && data.radars[2] == 128, "both observers show terrain coverage, only the active array has radar");
            require(data.players.length == 2 && data.players[0] == x - 128,
                "array detects contact at exact radar radius");
            target.func_70107_b(x - 129, sea + 1, z);
            require(((NavigationOverlay) snapshot.invoke(null, viewer, table, image)).players.length == 0,
                "contact beyond 128 blocks excluded");
            while (dish.activity() != 2) dish.cycleActivity();
            data = (NavigationOverlay) snapshot.invoke(null, viewer, table, image);
            require(data.circles.length == 6 && data.radars.length == 6 && ((data.radars[2] == 128 && data.radars[5] == 256)
                || (data.radars[2] == 256 && data.radars[5] == 128)), "linked dish and array each show their own coverage and radar");
        } catch (ReflectiveOperationException failure) { throw new IllegalStateException(failure); }
        finally {
            // Restore the shared fixture even when a check fails.
            while (dish.activity() != 2) dish.cycleActivity();
            table.setRedstoneChannels(ChannelList.of(42, 43));
            world.field_73010_i.remove(target);
        }
        System.out.println("[evmevel] navigation-radar PASS mixed-observers active/off 128/256-boundaries sea-level crouching snapshot");
    }

    private static void wire(ItemStack chip) {
        // The message carries 128 * 72 pixels and a no-power link state. Encoding, decoding a copy
        // and encoding again must give equal bytes, with noPower kept and unlinked false.
        MessageNavigationImage message = new MessageNavigationImage(POS, 0, 123, -20, 30, 4, 16, false, chip,
            true, 0, new int[128 * 72]).linkState(false, true);
        ByteBuf first = Unpooled.buffer(), second = Unpooled.buffer();
        try {
            message.toBytes(first); int size = first.readableBytes();
            MessageNavigationImage copy = new MessageNavigationImage(); copy.fromBytes(first.copy()); copy.toBytes(second);
            require(first.equals(second) && copy.noPower && !copy.unlinked, "raster and no-power link state round trip");
            // With the chip and marker turned off, one rendered pixel must show the raw error
            // colour, and then the raw uncovered colour, as given.
            Arrays.fill(message.pixels, 0xFFB746B8); message.hasChip = false; message.marker = false;
            require(NavigationMapRenderer.image(message, "").getRGB(1, 80) == 0xFFB746B8,
                "error pixels rendered");
            Arrays.fill(message.pixels, 0xFF121D29);
            require(NavigationMapRenderer.image(message, "").getRGB(1, 80) == 0xFF121D29,
                "uncovered pixels rendered differently");
            // The encoded size must be exactly 9275 bytes for these 9216 pixels.
            require(size == 9275, "bounded palette image bytes");
            // One extra trailing byte must make decoding throw IllegalArgumentException. If it
            // decodes, the IllegalStateException thrown inside the try is not caught here and ends
            // the run.
            first.writeByte(0); try { new MessageNavigationImage().fromBytes(first); throw new IllegalStateException("oversize accepted"); }
            catch (IllegalArgumentException e) { System.out.println("[evmevel] navigation-wire PASS request=18 image=" + size + " bytes round-trip bounded"); }
        } finally { first.release(); second.release(); }
    }

    /**
     * Called from the client's rendering. When a shot is pending, the framebuffer at display size
     * is written as a PNG into output. Only then is shot cleared and captured set, so a failed
     * write leaves the waiting stage unsatisfied and the exception propagates.
     */
    static void render(Minecraft mc) {
        if (shot == null) return;
        try { ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png", new File(output, shot)); shot = null; captured = true; }
        catch (Exception failure) { throw new IllegalStateException(failure); }
    }
}
