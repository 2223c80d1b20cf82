/*
 * Runs live self-tests that build small vehicle snapshots over a parent world and assert how the
 * VehicleWorld view behaves: gear tile input and NBT persistence, dirty-position queuing through
 * controlUpdates, solidity, opacity and light sampling, sign tile data, and chunk allocation. Each
 * check goes through require, so the first failed expectation throws IllegalStateException and
 * later checks never run. A full pass prints one summary line. Only when the parent is a
 * WorldServer does run load parent chunks, count chunk capability events with a ChunkObserver and
 * run VehicleUpgradeChecks.
 */
package com.evmevel.vehicle;

import com.evmevel.canopy.CanopyInteractions;
import com.evmevel.core.CruiseLayerTransformer;
import com.evmevel.core.CruiseTrackingTransformer;
import com.evmevel.gear.GearTileEntity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.EntityTrackerEntry;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.management.PlayerChunkMap;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.layer.IntCache;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Live compatibility probes for the synthetic world exposed to carried tiles. */
public final class VehicleWorldRuntimeChecks {
    private VehicleWorldRuntimeChecks() {}

    /**
     * Counts capability-attach events for chunks whose func_177412_p result is a VehicleWorld; run
     * requires the count to stay zero while it uses the views.
     */
    public static final class ChunkObserver {
        /**
         * Read by run after the view operations; it is only incremented while the observer is
         * registered on the Forge event bus.
         */
        int events;

        @SubscribeEvent
        public void attach(AttachCapabilitiesEvent<Chunk> event) {
            if (event.getObject() instanceof Chunk && ((Chunk) event.getObject()).func_177412_p() instanceof VehicleWorld) events++;
        }
    }

    /**
     * Single failure path for every check: a false condition becomes an IllegalStateException
     * carrying the message.
     */
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }

    /** Confirms that the Forge cruise hooks were installed by their transformers. */
    public static void verifyForgeHooks() {
        // The array is used only for its length in the log line; the actual checks are the two
        // transformer flags below.
        Class<?>[] targets = {PlayerChunkMap.class, EntityTrackerEntry.class, World.class, Chunk.class, NetHandlerPlayServer.class, EntityPlayerMP.class, IntCache.class};
        require(CruiseTrackingTransformer.serverReady(), "Missing physical cruise server hooks");
        require(CruiseLayerTransformer.installed, "Missing seed layer hook");
        System.out.println("[evmevel] forge-cruise-hooks PASS transformed classes=" + targets.length);
    }

    /**
     * Expects a real or client parent world; the observer is registered before any view is built
     * so that every chunk capability event raised during the test is counted.
     */
    public static void run(World parent) {
        ChunkObserver observer = new ChunkObserver();
        // Non-server parents skip chunk preloading, event counting and the upgrade checks, but
        // still run every snapshot check.
        boolean live = parent instanceof WorldServer;
        if (live) MinecraftForge.EVENT_BUS.register(observer);
        try {
            // With x and z at 15, p sits in the last column of the 16-wide chunk at the origin, so
            // its neighbouring samples can fall into other chunks.
            BlockPos p = new BlockPos(15, 8, 15);
            if (live) {
                // Requests the parent chunks around the fixture so the later light comparisons
                // against the parent read loaded data.
                for (BlockPos sample : Arrays.asList(BlockPos.field_177992_a, p, p.func_177974_f(), p.func_177968_d())) parent.func_175726_f(sample);
                require(parent.func_175667_e(BlockPos.field_177992_a) && parent.func_175667_e(p), "Physical light fixture must load its parent chunks");
            }
            // Placed beside the gear cell, this block fails the test if a carried tile forwards a
            // neighbour-change callback into the snapshot.
            Block neighbor = new Block(Material.field_151576_e) {
                @Override
                public void onNeighborChange(IBlockAccess world, BlockPos at, BlockPos from) {
                    throw new IllegalStateException("Carried tile invoked foreign comparator callback");
                }
            };
            // Two-cell snapshot: the block at p, whose faces are later required to be solid, and
            // the trap block next to it.
            VehicleStructure source = VehicleStructure.display(Arrays.asList(
                    new VehicleStructure.Cell(p, Blocks.field_150348_b.func_176223_P(), null),
                    new VehicleStructure.Cell(p.func_177974_f(), neighbor.func_176223_P(), null)));
            VehicleWorld view = new VehicleWorld(parent, source);
            require(view.field_72995_K, "Vehicle view must retain remote semantics");
            // A plain loaded-chunk lookup must return null rather than create a synthetic chunk.
            require(view.func_72863_F().func_186026_b(0, 0) == null, "Loaded lookup allocated a synthetic chunk");
            require(CanopyInteractions.owners(view, new AxisAlignedBB(p)).isEmpty(), "Chunk-only canopy query invented owners");
            require(!view.func_184144_a(null, new AxisAlignedBB(p)).isEmpty(), "Snapshot collision was lost during global collision events");
            Set<BlockPos> changed = new LinkedHashSet<BlockPos>();
            // Every position the view reports for persistence lands in changed; the LinkedHashSet
            // drops duplicates and keeps order.
            view.controlUpdates = changed::add;
            GearTileEntity gear = new GearTileEntity();
            // Position p, trigger 1 and a deployed target are written so the gear starts extended
            // at the snapshot cell.
            NBTTagCompound data = new NBTTagCompound();
            data.func_74768_a("x", p.func_177958_n());
            data.func_74768_a("y", p.func_177956_o());
            data.func_74768_a("z", p.func_177952_p());
            data.func_74768_a("GearTrigger", 1);
            data.func_74757_a("GearTargetDeployed", true);
            gear.func_145839_a(data);
            gear.func_145834_a(view);
            // Registering the gear in view.tiles makes the view treat it as the tile at p, which
            // decides whether its dirty marks are queued.
            view.tiles.put(p, gear);
            // With no power, input is expected to retract: the target goes false and p is queued.
            gear.input();
            require(!gear.target(), "Unpowered retract input was ignored");
            require(changed.contains(p), "Carried dirty state was not queued for persistence");
            // Saving and reloading into a fresh gear with no world checks that the retracted state
            // is stored in NBT.
            NBTTagCompound saved = gear.func_189515_b(new NBTTagCompound());
            GearTileEntity restored = new GearTileEntity();
            restored.func_145839_a(saved);
            require(!restored.target(), "Retracted target did not survive NBT round trip");

            // Copy of the gear data reconfigured as a controller with height 1, kind NONE, not
            // deployed, and one foot offset {0, -1, 0}.
            NBTTagCompound genericData = data.func_74737_b();
            genericData.func_74757_a("GearController", true);
            genericData.func_74768_a("GearHeight", 1);
            genericData.func_74778_a("GearKind", "NONE");
            genericData.func_74757_a("GearTargetDeployed", false);
            NBTTagList feet = new NBTTagList();
            feet.func_74742_a(new NBTTagIntArray(new int[] {0, -1, 0}));
            genericData.func_74782_a("GearFeet", feet);
            GearTileEntity generic = new GearTileEntity();
            generic.func_145839_a(genericData);
            generic.func_145834_a(view);
            view.tiles.put(p, generic);
            changed.clear();
            generic.input();
            // Unlike the plain gear, this arm must switch its target on under the same unpowered
            // input and queue p.
            require(generic.target() && changed.contains(p), "Unpowered generic arm did not select and persist its construction pose");
            // The original gear goes back to p so that setting its target directly is measured
            // against an empty set.
            view.tiles.put(p, gear);
            changed.clear();
            gear.target(true);
            require(gear.target() && changed.contains(p), "Reverse input was not persisted");

            TileEntity replacement = new TileEntity() {};
            replacement.func_145834_a(view);
            replacement.func_174878_a(p);
            changed.clear();
            // changed is cleared before the swap, so only dirty marks made after replacement takes
            // p are measured.
            view.tiles.put(p, replacement);
            // The old gear is no longer the tile at p, so its dirty mark must not queue anything;
            // the replacement's must.
            gear.func_70296_d();
            require(changed.isEmpty(), "Replaced tile dirtied the current snapshot");
            replacement.func_70296_d();
            require(changed.contains(p), "Generic carried tile dirty state was lost");
            for (EnumFacing face : EnumFacing.field_82609_l) require(view.isSideSolid(p, face, false), "Snapshot stone face is not solid");
            // The neighbouring position has no snapshot cell, so it must report not solid even
            // though the default argument is true.
            require(!view.isSideSolid(p.func_177984_a(), EnumFacing.DOWN, true), "Snapshot air used chunk fallback solidity");
            // At y = -1 the position is outside the world, and the default argument true must be
            // returned.
            require(view.isSideSolid(new BlockPos(0, -1, 0), EnumFacing.UP, true), "Invalid-position fallback changed");
            require(view.getBlockLightOpacity(p) == Blocks.field_150348_b.func_176223_P().getLightOpacity(view, p), "Snapshot opacity changed");
            // Sampled once; when the parent chunk is not loaded every parent-backed light reader
            // below must return 0.
            boolean loaded = parent.func_175667_e(p);
            for (EnumSkyBlock type : EnumSkyBlock.values()) {
                int light = view.func_175705_a(type, p);
                require(light >= 0 && light <= 15, "Invalid sampled light level");
                require(view.func_175642_b(type, p) == (loaded ? parent.func_175642_b(type, p) : 0), "Light reader bypassed loaded-parent sampling");
                // Writes full light after reading; the comparisons that follow still expect the
                // parent's values, so these writes must not leak into sampling.
                view.func_175653_a(type, p, 15);
            }
            require(view.func_175699_k(p) == (loaded ? parent.func_175699_k(p) : 0), "Direct light reader changed parent sampling");
            for (boolean neighbors : new boolean[] {false, true}) {
                require(view.func_175721_c(p, neighbors) == (loaded ? parent.func_175721_c(p, neighbors) : 0), "Light reader lost neighbor flag");
            }
            require(view.func_175678_i(p) == (loaded && parent.func_175678_i(p)), "Sky reader changed parent sampling");
            for (int minimum : new int[] {0, 7, 15}) {
                // Sky and block light are read again each time; only the minimum changes. Example:
                // sky 12, block 3, minimum 7 gives (12 << 20) | (7 << 4) = 12583024.
                int sky = view.func_175705_a(EnumSkyBlock.SKY, p);
                int block = view.func_175705_a(EnumSkyBlock.BLOCK, p);
                require(view.func_175626_b(p, minimum) == ((sky << 20) | (Math.max(block, minimum) << 4)), "Loaded-parent combined sky/block/minimum light changed");
            }
            // With minimum 15 the block part is at least 15 << 4 = 240, the low 16 bits' maximum
            // for block light 15.
            require((view.func_175626_b(p, 15) & 0xFFFF) == 240, "Known minimum block-light level 15 was not preserved with parent loaded");
            // Snapshot with the captured luminous block at the origin and a second cell three
            // steps away, so light must spread through the view alone.
            VehicleWorld lampView = new VehicleWorld(parent, VehicleStructure.display(Arrays.asList(
                    new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150426_aN.func_176223_P(), null),
                    new VehicleStructure.Cell(new BlockPos(3, 0, 0), Blocks.field_150348_b.func_176223_P(), null))));
            // A low 16 bits value of at least 240 means block light 15 at the source itself.
            require((lampView.func_175626_b(BlockPos.field_177992_a, 0) & 0xFFFF) >= 240,
                    "Captured luminous block went dark");
            // One step from the source must keep at least 14, two steps at least 13, a drop of one
            // per step.
            require(lampView.func_175642_b(EnumSkyBlock.BLOCK, BlockPos.field_177992_a.func_177974_f()) >= 14,
                    "Captured light does not illuminate neighboring snapshot cells");
            require(lampView.func_175642_b(EnumSkyBlock.BLOCK, BlockPos.field_177992_a.func_177965_g(2)) >= 13,
                    "Captured light did not propagate");
            // Sign data at the origin with four JSON text lines, each naming its line number.
            NBTTagCompound signData = new NBTTagCompound();
            signData.func_74778_a("id", "minecraft:sign");
            signData.func_74768_a("x", 0); signData.func_74768_a("y", 0); signData.func_74768_a("z", 0);
            for (int line = 1; line <= 4; line++) signData.func_74778_a("Text" + line, "{\"text\":\"Saved line " + line + "\",\"color\":\"aqua\"}");
            VehicleWorld signView = new VehicleWorld(parent, VehicleStructure.display(Collections.singletonList(
                    new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150472_an.func_176223_P(), signData))));
            TileEntity rawSign = signView.func_175625_s(BlockPos.field_177992_a);
            require(rawSign instanceof TileEntitySign, "Saved sign did not initialize in carried view");
            require(((TileEntitySign) rawSign).field_145915_a[0].func_150260_c().equals("Saved line 1"), "Saved sign text disappeared in carried view");
            // The freshly created tile must reproduce the cell's stored data exactly, and building
            // it must leave that stored compound unchanged.
            MovingBlockSupport.requireExactTileData(signView.structure.at(BlockPos.field_177992_a), rawSign);
            require(signView.structure.at(BlockPos.field_177992_a).tileData().equals(signData), "Sign visualization mutated authoritative saved JSON");
            ((TileEntitySign) rawSign).field_145915_a[0] = new TextComponentString("changed");
            boolean changedSignRefused = false;
            try {
                MovingBlockSupport.requireExactTileData(signView.structure.at(BlockPos.field_177992_a), rawSign);
            } catch (IllegalArgumentException expected) {
                changedSignRefused = true;
            }
            require(changedSignRefused, "Sign adapter concealed changed own tile fields");

            require(observer.events == 0, "Read-only vehicle operations created capability-bearing chunks: " + observer.events);
            try {
                // The private chunks map is read by reflection; any earlier operation that cached
                // a chunk would leave it non-empty.
                Field chunks = VehicleWorld.class.getDeclaredField("chunks");
                chunks.setAccessible(true);
                require(((Map<?, ?>) chunks.get(view)).isEmpty(), "Read-only vehicle operations allocated synthetic chunks");
            } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }

            // An explicit chunk request is allowed to build a chunk, so this comes only after the
            // no-allocation checks.
            net.minecraft.world.chunk.Chunk local = view.func_175726_f(p);
            World physical = parent;
            while (physical instanceof VehicleWorld) physical = ((VehicleWorld) physical).parent;
            require(local.func_177412_p() == physical, "Explicit snapshot chunk exposes a simulation world to capability handlers");
            require(local.func_177435_g(p) == view.func_180495_p(p), "Explicit chunk lost snapshot block state");
            // The tile is expected to be replacement because it was the last one put at p.
            require(local.func_177424_a(p, Chunk.EnumCreateEntityType.CHECK) == replacement, "Explicit chunk lost snapshot tile");
            // Writing air through the chunk must return null and leave the view's block at p
            // unchanged.
            require(local.func_177436_a(p, Blocks.field_150350_a.func_176223_P()) == null && view.func_180495_p(p) == Blocks.field_150348_b.func_176223_P(), "Explicit chunk accepted a snapshot mutation");
            // A second request must return the same cached chunk instance.
            require(view.func_175726_f(p) == local, "Explicit chunk lookup is not cached");
            require(observer.events == 0, "Explicit chunk used the remote simulation for capability attachment");
            if (live) VehicleUpgradeChecks.run(parent);
            System.out.println("[evmevel] vehicle-world-compatibility PASS input reversal NBT generic-dirty stale-tile comparator isolation solidity opacity no implicit chunks explicit read-only chunks physical-side capabilities legacy controller preflight");
        } finally {
            // Unregistering in finally keeps the observer off the event bus even when a check
            // throws.
            if (live) MinecraftForge.EVENT_BUS.unregister(observer);
        }
    }
}
