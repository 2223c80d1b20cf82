/*
 * Drives a two-process durability test of a swing-arm landing that is killed mid-journal, rolled
 * back and retried. The first run builds an arm column or group and places native plate or wheel
 * feet at the arm's socket, which lies in a different chunk from the construction cell. It writes
 * each foot's position, state and tile NBT to a gzip proof file, saves the chunks, then arms a
 * hook that blocks the server thread at a chosen journal point. Verify runs reload the proof,
 * check exact rollback, let the retry land and check that the feet bind to the original
 * controller. All progress sits in static fields advanced by per-tick calls to run.
 */
package com.evmevel.gear;

import com.evmevel.copier.PhysicalTileFactory;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.persistence.JournalFiles;
import com.evmevel.vehicle.TransferCheckpoint;
import com.evmevel.vehicle.VehicleStructure;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

public final class ArmLandingRecoveryChecks {
    /**
     * ROOT is the arm's top block. HOME, two blocks below at x 15, y 98, z 0, is the construction
     * cell the first foot lands in, just under the two-block arm column.
     */
    private static final BlockPos ROOT = new BlockPos(15, 100, 0);
    private static final BlockPos HOME = ROOT.func_177979_c(2);
    /**
     * stage counts steps within the current phase, starting at 0 in each process. ticks counts
     * calls to run and caps the whole test.
     */
    private static int stage, ticks;
    /**
     * resumed turns true only after the verify phase has confirmed rollback and handed the arm an
     * operator; paused reports its negation.
     */
    private static boolean resumed;
    /**
     * bound is set by the testBound hook once the retried landing binds while still at progress 0.
     */
    private static boolean bound;
    private static BlockPos source;
    /**
     * expected holds the proof compound: Feet, Large, Source, a top-level Tile and a Sources list
     * of per-cell Pos, Home, State and Tile entries. It is built in the first run and read back
     * from disk in verify runs.
     */
    private static NBTTagCompound expected;
    /**
     * checkpoint is non-null only while a chunk save spans several ticks; it is closed and cleared
     * once step reports completion.
     */
    private static TransferCheckpoint checkpoint;

    public static boolean active() { return System.getProperty("evmevel.armRecoveryPhase", "").contains("landing-attach-"); }
    static boolean paused() { return !resumed; }
    /**
     * Every failed check throws with the current stage and tick in its message, so a failure log
     * shows how far the run got.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Native landing cold stage=" + stage + " tick=" + ticks + ": " + message);
    }
    private static GearTileEntity root(WorldServer world) {
        TileEntity tile = world.func_175625_s(ROOT);
        require(tile instanceof GearTileEntity, "native arm root present");
        return (GearTileEntity) tile;
    }
    private static File proof(WorldServer world) {
        return new File(world.func_72860_G().func_75765_b(), "landing-attach-proof.nbt");
    }
    /**
     * Before a proof exists, feet counts as one. Afterwards it is the recorded Feet value: 4 for a
     * large or grouped arm, otherwise 1.
     */
    private static int feet() { return expected == null ? 1 : expected.func_74762_e("Feet"); }
    /**
     * Decodes the packed-long construction cell recorded for the nth source; list type 10 selects
     * compound entries.
     */
    private static BlockPos home(int n) { return BlockPos.func_177969_a(expected.func_150295_c("Sources", 10).func_150305_b(n).func_74763_f("Home")); }
    /**
     * Gathers the chunks holding the root, each construction cell and each source cell. The linked
     * set drops repeats while keeping the root chunk first, so a checkpoint covers each chunk
     * once.
     */
    private static Collection<Chunk> chunks(WorldServer world) {
        Set<Chunk> result = new LinkedHashSet<>();
        result.add(world.func_175726_f(ROOT));
        NBTTagList sources = expected.func_150295_c("Sources", 10);
        for (int n = 0; n < sources.func_74745_c(); n++) {
            result.add(world.func_175726_f(home(n)));
            result.add(world.func_175726_f(BlockPos.func_177969_a(sources.func_150305_b(n).func_74763_f("Pos"))));
        }
        return result;
    }
    /**
     * Rollback must be exact: each recorded source cell holds the identical block state instance
     * and equal full tile NBT, and its construction cell is air again.
     */
    private static void verifyOriginals(WorldServer world) {
        NBTTagList sources = expected.func_150295_c("Sources", 10);
        for (int n = 0; n < sources.func_74745_c(); n++) {
            NBTTagCompound cell = sources.func_150305_b(n);
            BlockPos at = BlockPos.func_177969_a(cell.func_74763_f("Pos"));
            require(world.func_180495_p(at) == NBTUtil.func_190008_d(cell.func_74775_l("State")), "rollback native source state exact " + n);
            require(world.func_175625_s(at) != null
                    && world.func_175625_s(at).func_189515_b(new NBTTagCompound()).equals(cell.func_74775_l("Tile")),
                    "rollback native source NBT and opaque capabilities exact " + n);
            require(world.func_175623_d(home(n)), "rollback construction cell empty " + n);
        }
    }

    /**
     * Called once per server tick. It returns true only when the phase has passed and false while
     * more ticks are needed. The counter allows at most 1199 calls before failing with a
     * diagnostic of the transaction and the root arm's state.
     */
    public static boolean run(WorldServer world, EntityPlayerMP actor, String phase) throws Exception {
        require(++ticks < 1200, "bounded journal preparation/publication " + ArmTransactions.diagnostic(world, ROOT)
                + " root=" + (world.func_175625_s(ROOT) instanceof GearTileEntity
                ? root(world).progress() + " target=" + root(world).target()
                + " operational=" + root(world).isOperational() + " error=" + root(world).error() : "missing"));
        // Enabled before any tile is written or checked; physicalFactories depends on the
        // RequirePhysicalWorld flag this capability writes.
        ArmEndpointLandingCaps.enable();
        // Touching ROOT plus or minus 4 on x and z loads the four chunks around the arm: x 11 and
        // 19 fall in chunks 0 and 1, and z -4 and 4 fall in chunks -1 and 0.
        for (int x : new int[] {-4, 4}) for (int z : new int[] {-4, 4})
            world.func_175726_f(ROOT.func_177982_a(x, 0, z));
        if (phase.startsWith("verify")) {
            // The proof is read once per process, with NBT reads capped at 1 MiB.
            if (expected == null) {
                try (DataInputStream input = new DataInputStream(new GZIPInputStream(
                        new FileInputStream(proof(world))))) {
                    expected = CompressedStreamTools.func_152456_a(input, new NBTSizeTracker(1048576L));
                }
                source = BlockPos.func_177969_a(expected.func_74763_f("Source"));
            }
            // While the arm's transaction is locked, verification waits for a later tick instead
            // of inspecting a half-applied arm.
            if (ArmTransactions.locked(world, ROOT)) return false;
            GearTileEntity arm = root(world);
            // verify2 follows a second cold load, so the retried landing must already be in place
            // and nothing else is driven.
            if (phase.startsWith("verify2")) {
                verifyBound(world, arm);
                System.out.println("[evmevel] arm-durable-recovery PASS " + phase
                        + " second cold load native landing owner exactly once physical ForgeCaps");
                return true;
            }
            // First verify tick: the killed run must have rolled back to progress 0 with the
            // target still requested and no landing assembly, and every foot must be back at its
            // source. Setting the operator, the trace observer and the bound hook, and then
            // resumed, lets the retry proceed on later ticks.
            if (stage == 0) {
                require(arm.progress() == 0D && arm.target() && !arm.isLandingAssembly()
                        && arm.payload() == null && !arm.middleHinge(),
                        "rollback restores active generic arm and pending requested target with legacy Base hinge default");
                verifyOriginals(world);
                arm.operator(actor);
                ArmActiveLanding.testObserver = message -> System.out.println("[evmevel] landing-cold trace " + message);
                ArmActiveLanding.testBound = landing -> {
                    require(landing.progress() == 0D && landing.isLandingAssembly(), "retry binds while active");
                    bound = true;
                };
                resumed = true;
                stage = 1;
                return false;
            }
            // On later ticks the target must stay requested, and run keeps returning false until
            // progress reaches 1 with a landing assembly.
            require(arm.target(), "pending retry remains requested progress=" + arm.progress()
                    + " error=" + arm.error());
            if (arm.progress() != 1D || !arm.isLandingAssembly()) return false;
            require(bound, "retry traversed real native binding");
            verifyBound(world, arm);
            // After the binding checks pass, the chunks are saved over as many ticks as step
            // needs, so the verify2 run loads the bound state from disk.
            if (checkpoint == null) checkpoint = new TransferCheckpoint(world, chunks(world));
            if (!checkpoint.step()) return false;
            checkpoint.close(); checkpoint = null; ArmActiveLanding.testBound = null;
            System.out.println("[evmevel] arm-durable-recovery PASS " + phase
                    + " killed process rollback then actual asynchronous retry native landing owner exactly once");
            return true;
        }
        // First run, first tick: builds the scene, writes the proof and starts a chunk save.
        if (stage == 0) {
            physicalFactories(world);
            // Clears tiles and blocks in the 9 by 8 by 9 box from ROOT-4 to ROOT+3 vertically, so
            // leftovers cannot affect the new arm.
            for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-4, -4, -4),
                    ROOT.func_177982_a(4, 3, 4))) { world.func_175713_t(at); world.func_175698_g(at); }
            // The stone above ROOT is the support the arm column hangs from.
            world.func_180501_a(ROOT.func_177984_a(), Blocks.field_150348_b.func_176223_P(), 2);
            actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_SWING_ARM, 2));
            boolean group = phase.contains("-group-");
            boolean large = phase.contains("-large-");
            GearBlock armBlock = large ? GearRegistry.LARGE_GEAR_SWING_ARM : GearRegistry.GEAR_SWING_ARM;
            // A group builds columns at x offsets 0 and 2, within the JoinRange of 3 set below.
            for (int column : group ? new int[] {0, 2} : new int[] {0}) {
                world.func_180501_a(ROOT.func_177965_g(column).func_177984_a(),
                        Blocks.field_150348_b.func_176223_P(), 2);
                actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(armBlock, 2));
                // Each use clicks the underside of the block above. n 0 clicks the stone at ROOT+1
                // and places at ROOT; n 1 clicks ROOT and places at ROOT-1, using both items of
                // the stack.
                for (int n = 0; n < 2; n++) require(actor.func_184614_ca().func_179546_a(actor, world,
                        ROOT.func_177965_g(column).func_177981_b(1 - n), EnumHand.MAIN_HAND,
                        EnumFacing.DOWN, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS, "ordinary supported column placement");
                GearTileEntity part = (GearTileEntity) world.func_175625_s(ROOT.func_177965_g(column));
                part.operator(actor); require(part.rebuild(), "bare column forms");
                NBTTagCompound settings = part.settings();
                settings.func_74757_a("RotatePayload", true); settings.func_74757_a("JoinArms", group);
                settings.func_74768_a("JoinRange", 3); part.configure(settings);
            }
            GearTileEntity arm = root(world);
            // The root arm must form with one column, or two when grouped.
            require(arm.rebuild() && arm.columns().size() == (group ? 2 : 1), "initial bare group forms");
            // Progress 0 with the target requested puts the arm in a pending move, so endpoint 0
            // can locate the active socket.
            arm.captureProgress(0D); arm.target(true);
            ArmPayload.Endpoint endpoint = ArmPayload.endpoint(arm, 0D);
            require(endpoint != null, "aligned active grid endpoint");
            source = endpoint.placed(HOME);
            // z >> 4 is the chunk z index. HOME's z of 0 is in chunk 0, so the source must lie
            // below z 0 or at z 16 or above, putting the source and construction cells in
            // different chunks.
            require((source.func_177952_p() >> 4) != (HOME.func_177952_p() >> 4),
                    "source and construction cell straddle chunk boundary");
            GearBlock foot = large ? GearRegistry.LARGE_LANDING_WHEEL : GearRegistry.LANDING_PLATE;
            ItemBlock item = (ItemBlock) Item.func_150898_a(foot);
            // Feet is 4 when large (one wheel of four cells) or grouped (four plates along +x),
            // otherwise 1.
            expected = new NBTTagCompound(); expected.func_74768_a("Feet", large || group ? 4 : 1);
            expected.func_74757_a("Large", large); expected.func_74772_a("Source", source.func_177986_g());
            List<BlockPos> nativeCells = new ArrayList<>();
            if (large) {
                // The template gives the wheel's canonical cell a GearTileEntity id and a downward
                // mount. The endpoint maps that canonical state to the posed state placed at the
                // source.
                NBTTagCompound template = new NBTTagCompound();
                template.func_74778_a("id", TileEntity.func_190559_a(GearTileEntity.class).toString());
                template.func_74778_a("ArmMountDirection", EnumFacing.DOWN.name());
                IBlockState canonical = foot.func_176223_P().func_177226_a((IProperty) GearBlock.FACING,
                        world.func_180495_p(ROOT).func_177229_b((IProperty) GearBlock.FACING));
                IBlockState posed = endpoint.placedState(new VehicleStructure.Cell(HOME, canonical, template));
                require(posed != null, "Large Wheel frame maps to active endpoint");
                // The placement scope fixes the component frame from the mapped mount side and the
                // posed facing only while the wheel is placed.
                try (ArmFootComponentFrame.Placement placement = ArmFootComponentFrame.placing(
                        endpoint.mappedFacing(EnumFacing.DOWN), (EnumFacing) posed.func_177229_b((IProperty) GearBlock.FACING))) {
                    require(item.placeBlockAt(new ItemStack(item), actor, world, source,
                            EnumFacing.UP, 0.5F, 0.5F, 0.5F, posed), "native four-cell Wheel placed in posed frame");
                }
                // The wheel's own cells become the recorded sources and must be intact before
                // anything is written.
                nativeCells.addAll(foot.componentCells(world, source));
                require(foot.componentIntact(world, source), "initial four-cell native component intact");
            } else for (int n = 0; n < feet(); n++) {
                BlockPos at = source.func_177965_g(n);
                require(item.placeBlockAt(new ItemStack(item), actor, world, at, EnumFacing.UP,
                        0.5F, 0.5F, 0.5F, foot.func_176223_P()), "native Plate placed at active socket/group");
                nativeCells.add(at);
            }
            // For each native cell the proof records its position, its endpoint construction cell,
            // its block state and its full tile NBT. verifyOriginals and verifyBound compare
            // against these.
            NBTTagList sources = new NBTTagList();
            for (BlockPos at : nativeCells) {
                NBTTagCompound cell = new NBTTagCompound(); cell.func_74772_a("Pos", at.func_177986_g());
                cell.func_74772_a("Home", endpoint.construction(at).func_177986_g());
                cell.func_74782_a("State", NBTUtil.func_190009_a(new NBTTagCompound(), world.func_180495_p(at)));
                cell.func_74782_a("Tile", world.func_175625_s(at).func_189515_b(new NBTTagCompound()));
                sources.func_74742_a(cell);
            }
            expected.func_74782_a("Sources", sources);
            expected.func_74782_a("Tile", sources.func_150305_b(0).func_74775_l("Tile"));
            // The proof is compressed in memory, then written, fsynced and its directory synced,
            // so it is on disk before any journal point can block and be killed.
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            CompressedStreamTools.func_74799_a(expected, encoded);
            try (FileOutputStream output = new FileOutputStream(proof(world))) {
                output.write(encoded.toByteArray());
                output.getFD().sync();
            }
            JournalFiles.syncDirectory(proof(world).toPath().getParent()); arm.func_70296_d();
            checkpoint = new TransferCheckpoint(world, chunks(world));
            stage = 1; return false;
        }
        // Once the scene chunks are saved, the fault hook is armed. stage 2 is set in the same
        // tick, and that tick falls through to payload motion.
        if (stage == 1) {
            if (!checkpoint.step()) return false;
            checkpoint.close(); checkpoint = null;
            ArmTransactions.testFault = point -> {
                // The hook fires only at "prepared" when the phase ends with "prepared"; otherwise
                // it fires at "attach-foot".
                if (!point.equals(phase.endsWith("prepared") ? "prepared" : "attach-foot")) return;
                try {
                    // A partial phase first saves only HOME's chunk, polling every 5 ms with a
                    // 15-second limit, so the construction chunk on disk is newer than the rest
                    // when the kill lands.
                    if (phase.endsWith("partial")) {
                        try (TransferCheckpoint partial = new TransferCheckpoint(world,
                                Collections.singleton(world.func_175726_f(HOME)))) {
                            long until = System.nanoTime() + 15_000_000_000L;
                            while (!partial.step()) {
                                if (System.nanoTime() > until) throw new IllegalStateException("Landing partial save timeout");
                                Thread.sleep(5L);
                            }
                        }
                    }
                    File marker = new File(world.func_72860_G().func_75765_b(), "arm-crash-ready.txt");
                    try (FileOutputStream markerOutput = new FileOutputStream(marker)) {
                        // The marker holds the text before '@' in the runtime name, which on
                        // common JVMs is the process id. It is synced so the harness can read it
                        // before killing.
                        markerOutput.write(ManagementFactory.getRuntimeMXBean().getName().split("@")[0].getBytes(StandardCharsets.US_ASCII));
                        markerOutput.getFD().sync();
                    }
                    System.out.println("[evmevel] arm-durable-crash " + phase
                            + " real native landing journal durable");
                    System.out.flush();
                    // Block the server thread until the harness kills the process.
                    new CountDownLatch(1).await();
                } catch (Exception failure) { throw new IllegalStateException(failure); }
            };
            stage = 2;
        }
        // In stage 2, and on the tick that enters it, the root arm's payload motion is driven each
        // tick while run keeps returning false.
        root(world).preparePayloadMotion();
        return false;
    }

    /**
     * The settled landing needs progress 1, the target kept, a landing assembly, no payload and
     * the recorded foot count; a large run also needs a wheel-kind assembly intact at HOME. For
     * each foot, the source must be air. The tile at its construction cell must name this same arm
     * instance as its loaded controller and share its mount direction. It must also keep the
     * recorded ForgeCaps compound unchanged.
     */
    private static void verifyBound(WorldServer world, GearTileEntity arm) {
        require(arm.progress() == 1D && arm.target() && arm.isLandingAssembly()
                && arm.payload() == null && arm.assembly().feet().size() == feet(),
                "one formed landing owner at deployed endpoint");
        if (expected.func_74767_n("Large")) require(arm.assembly().kind()
                == GearTopology.FootKind.WHEEL
                && GearRegistry.LARGE_LANDING_WHEEL.componentIntact(world, HOME),
                "cold four-cell wheel retains exact native component");
        NBTTagList sources = expected.func_150295_c("Sources", 10);
        for (int n = 0; n < feet(); n++) {
            require(world.func_175623_d(BlockPos.func_177969_a(
                    sources.func_150305_b(n).func_74763_f("Pos"))), "old native source retired " + n);
            TileEntity raw = world.func_175625_s(home(n));
            require(raw instanceof GearTileEntity && ((GearTileEntity) raw).loadedController() == arm
                    && ((GearTileEntity) raw).mountDirection() == arm.mountDirection(),
                    "native foot bound to original mounting controller " + n);
            if (expected.func_74767_n("Large")) require(((GearTileEntity) raw).componentFrame()
                    == arm.mountDirection(), "cold native component frame retained " + n);
            require(raw.func_189515_b(new NBTTagCompound()).func_74775_l("ForgeCaps")
                    .equals(sources.func_150305_b(n).func_74775_l("Tile")
                            .func_74775_l("ForgeCaps")), "opaque physical capability bytes retained " + n);
        }
    }
    /**
     * Sets up a chest holding 7 diamonds in slot 0 and a standing sign on stone. For each, its NBT
     * must carry RequirePhysicalWorld under the landing capability key. PhysicalTileFactory must
     * build a copy with this world, this position and equal NBT, while the world still holds the
     * original tile.
     */
    private static void physicalFactories(WorldServer world) {
        BlockPos chest = ROOT.func_177970_e(3), sign = ROOT.func_177970_e(4);
        world.func_180501_a(chest, Blocks.field_150486_ae.func_176223_P(), 2);
        ((IInventory) world.func_175625_s(chest)).func_70299_a(0, new ItemStack(Items.field_151045_i, 7));
        world.func_180501_a(sign.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
        world.func_180501_a(sign, Blocks.field_150472_an.func_176223_P(), 2);
        ((TileEntitySign) world.func_175625_s(sign)).field_145915_a[0] =
                new TextComponentString("Physical factory context");
        for (BlockPos pos : new BlockPos[] {chest, sign}) {
            TileEntity original = world.func_175625_s(pos);
            NBTTagCompound data = original.func_189515_b(new NBTTagCompound());
            require(data.func_74775_l("ForgeCaps").func_74775_l(ArmEndpointLandingCaps.KEY.toString())
                    .func_74767_n("RequirePhysicalWorld"), "vanilla factory probe requires physical context");
            TileEntity copy = PhysicalTileFactory.create(world, world.func_180495_p(pos), data);
            require(copy.func_145831_w() == world && copy.func_174877_v().equals(pos)
                    && copy.func_189515_b(new NBTTagCompound()).equals(data)
                    && world.func_175625_s(pos) == original,
                    "vanilla chest/sign physical factory exact own fields and opaque caps without publication");
            // Removing the tile and then setting air clears each probe block, and the stone under
            // the sign goes after the loop.
            world.func_175713_t(pos);
            world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 2);
        }
        world.func_180501_a(sign.func_177977_b(), Blocks.field_150350_a.func_176223_P(), 2);
        System.out.println("[evmevel] landing-physical-factory PASS vanilla chest/sign world and position available during capability deserialization exact opaque fields noonLoad");
    }

    private ArmLandingRecoveryChecks() {}
}
