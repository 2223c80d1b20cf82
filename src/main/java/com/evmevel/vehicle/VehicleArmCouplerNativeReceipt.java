/*
 * Checks a server-side vehicle source against the live blocks and tiles it covers, then builds a
 * copy of the source whose Coupler head tile data carries new association patches. prepare() walks
 * the source cells and records each touched cell as a Witness. It collects the Coupler and gear
 * tiles, folds in each arm controller's payload, and ties materialized template heads to native
 * heads. It then builds Head objects, finds pairs through VehicleArmCouplerPairs, checks prior
 * proofs and identity uniqueness, and writes patched data into both plain cells and nested arm
 * payloads. Nothing here writes to the world: the result is a Prepared whose recheck() compares
 * the witnesses again before return and can be called again later. Every failed check throws, and
 * all calls must come from the thread of a non-vehicle server world.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.RigidTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

/** Prepares native Coupler head association patches for a physical source on the server thread. */
public final class VehicleArmCouplerNativeReceipt {
   /**
    * Base key for a head identity; the UUID lives under this name with "Most" and "Least"
    * suffixes, which identity() checks one by one before reading.
    */
   private static final String ID = "CouplerControlIdentity";

   /** A receipt head with the tile data it was read from. */
   private static final class HeadRecord {
      /**
       * The head built for one receipt address; that address keys records, mates, identities and
       * patches in prepare().
       */
      final VehicleArmCouplers.Head head;
      /**
       * Data the head's patch is derived from: the stored source cell's tile data for native
       * heads, or the payload cell's data for captured heads.
       */
      final NBTTagCompound data;

      HeadRecord(VehicleArmCouplers.Head head, NBTTagCompound data) {
         this.head = head;
         this.data = data;
      }
   }

   /** All physical cells touched by prepare(); includes arm roots, members, and heads. */
   private static final class Witness {
      final BlockPos at;
      final IBlockState state;
      /**
       * Null for vacant arm members; recheck() then requires that no tile has appeared at that
       * spot.
       */
      final TileEntity tile;

      Witness(BlockPos at, IBlockState state, TileEntity tile) {
         this.at = at;
         this.state = state;
         this.tile = tile;
      }
   }

   /**
    * Result of prepare(): the original and the possibly patched source, the generation, the head
    * snapshot, and the witnesses recheck() uses to confirm the world has not moved.
    */
   public static final class Prepared {
      private final World world;
      private final VehicleStructure original;
      private final VehicleStructure chosen;
      private final BlockPos origin;
      private final UUID generation;
      /**
       * The snapshot built from the heads before geometry is derived from it.
       */
      private final VehicleArmCouplers.Snapshot observations;
      private final List<Witness> witnesses;

      private Prepared(World world, VehicleStructure original, VehicleStructure chosen, BlockPos origin,
              UUID generation, VehicleArmCouplers.Snapshot observations, List<Witness> witnesses) {
         this.world = world;
         this.original = original;
         this.chosen = chosen;
         this.origin = origin;
         this.generation = generation;
         this.observations = observations;
         // Copied and wrapped, so later changes to prepare()'s list cannot alter what recheck()
         // compares.
         this.witnesses = Collections.unmodifiableList(new ArrayList<>(witnesses));
      }

      public VehicleStructure chosenSource() {
         return this.chosen;
      }

      /**
       * Null only when no heads were found and the caller supplied no generation.
       */
      public UUID generation() {
         return this.generation;
      }

      public boolean changed() {
         // Reference comparison: prepare() passes the original itself when there are no heads and
         // otherwise always builds a new structure, so this is true exactly when heads were
         // patched.
         return this.chosen != this.original;
      }

      public VehicleArmCouplers.Snapshot observations() {
         return this.observations;
      }

      /** Revalidates every touched live block and tile. */
      public void recheck() {
         // Same thread gate as prepare(), so every world read here runs on the server thread.
         thread(this.world);
         // Each witness needs a loaded position, the same state object by reference, and the very
         // tile object prepare() saw, still valid, in this world and at the same position.
         for (Witness witness : this.witnesses)
            if (!this.world.func_175667_e(witness.at) || this.world.func_180495_p(witness.at) != witness.state
                  || loadedTile(this.world, witness.at) != witness.tile
                  || witness.tile != null && (witness.tile.func_145837_r()
                  || witness.tile.func_145831_w() != this.world || !witness.tile.func_174877_v().equals(witness.at)))
               throw new IllegalArgumentException("Native receipt state or tile identity changed at " + witness.at);
         // The whole-source comparison at the recorded origin runs last, after every witness has
         // passed.
         if (!this.original.matches(this.world, this.origin))
            throw new IllegalArgumentException("Native receipt original contents changed");
      }
   }

   private static void thread(World world) {
      // Four conditions, any of which throws: not a WorldServer, a VehicleWorld, the remote flag
      // set, or the server reporting that the caller is not on its thread.
      if (!(world instanceof WorldServer) || world instanceof VehicleWorld || world.field_72995_K
            || !((WorldServer) world).func_73046_m().func_152345_ab())
         throw new IllegalStateException("Native Coupler receipt requires physical server thread");
   }

   /**
    * Looks the tile up in an already loaded chunk's tile map and returns null when that chunk or
    * tile is absent.
    */
   private static TileEntity loadedTile(World world, BlockPos at) {
      // Chunk coordinates come from an arithmetic shift, which floors for negatives: x = -17 gives
      // -17 >> 4 = -2, the chunk spanning -32 to -17.
      Chunk chunk = world.func_72863_F().func_186026_b(at.func_177958_n() >> 4, at.func_177952_p() >> 4);
      return chunk == null ? null : chunk.func_177434_r().get(at);
   }

   private static boolean zero(UUID value) {
      // An all-zero UUID is refused throughout: as owner, supplied generation, head identity, and
      // prior vehicle or generation.
      return value.getMostSignificantBits() == 0L && value.getLeastSignificantBits() == 0L;
   }

   private static UUID identity(NBTTagCompound data) {
      // Null when neither key exists; throws when only one exists, when either has the wrong tag
      // type, or when the value is all zero. A head therefore has either no identity or a complete
      // nonzero one.
      boolean any = data.func_74764_b(ID + "Most") || data.func_74764_b(ID + "Least");
      if (!any)
         return null;
      if (!data.func_150297_b(ID + "Most", 4) || !data.func_150297_b(ID + "Least", 4))
         throw new IllegalArgumentException("Malformed native head identity");
      UUID result = data.func_186857_a(ID);
      if (zero(result))
         throw new IllegalArgumentException("Zero native head identity");
      return result;
   }

   private static boolean sameProof(CouplerAssociation first, CouplerAssociation second) {
      // Two absent proofs match and one absent proof never matches a present one; otherwise state,
      // head, vehicle and generation must all be equal.
      return first == null || second == null ? first == second : first.state == second.state
            && first.head.equals(second.head) && first.vehicle.equals(second.vehicle)
            && first.generation.equals(second.generation);
   }

   /** Template and native head cells must agree on id, release marker, identity and association proof. */
   static void header(VehicleStructure.Cell template, VehicleStructure.Cell nativeCell) {
      // Called by prepare() for each materialized template head and its live source cell; missing
      // tile data on either side or an unregistered Coupler tile class throws as well.
      NBTTagCompound templateData = template.tileData(), nativeData = nativeCell.tileData();
      ResourceLocation expected = TileEntity.func_190559_a(TileCoupler.class);
      // identity() can itself throw on a malformed identity on either side before the equality
      // test is reached.
      if (templateData == null || nativeData == null || expected == null
            || !expected.toString().equals(templateData.func_74779_i("id"))
            || !expected.toString().equals(nativeData.func_74779_i("id"))
            || templateData.func_74767_n("VehicleArmCouplerReleased") != nativeData.func_74767_n("VehicleArmCouplerReleased")
            || !Objects.equals(identity(templateData), identity(nativeData))
            || !sameProof(CouplerAssociationData.read(templateData),
               CouplerAssociationData.read(nativeData)))
         throw new IllegalArgumentException("Materialized native/template head ownership differs");
   }

   /**
    * Works on a copy of the data, stamps the identity, then leaves the association fields to
    * chosenPatch with the NEW_ASSEMBLY boundary.
    */
   private static NBTTagCompound patch(NBTTagCompound data, UUID identity, UUID owner, UUID generation,
           boolean paired) {
      NBTTagCompound result = data.func_74737_b();
      result.func_186854_a(ID, identity);
      result = CouplerAssociationData.chosenPatch(result, owner, generation,
         CouplerAssociation.Boundary.NEW_ASSEMBLY, true, paired);
      // If the marker is still set after chosenPatch, a paired head loses it and a "Released"
      // status becomes "Ready"; an unpaired released head keeps both.
      if (paired && result.func_74767_n("VehicleArmCouplerReleased")) {
         result.func_82580_o("VehicleArmCouplerReleased");
         if ("Released".equals(result.func_74779_i("CouplerStatus")))
            result.func_74778_a("CouplerStatus", "Ready");
      }
      return result;
   }

   /** Arm members outside the source must be vacant air cells backed by the root's stored sections. */
   private static void nativeMembers(World physical, VehicleStructure source, BlockPos origin, GearTileEntity root,
           List<Witness> witnesses, Set<BlockPos> vacancies) {
      // Stored section cells are relative to the root, so they are keyed here by world position to
      // allow direct member lookups.
      Map<BlockPos, VehicleStructure.Cell> stored = new HashMap<>();
      for (VehicleStructure.Cell cell : root.storedSectionCells())
         stored.put(root.func_174877_v().func_177971_a(cell.pos), cell);
      for (BlockPos member : root.members()) {
         // Members inside the source were already witnessed by prepare()'s first pass.
         if (source.at(member.func_177973_b(origin)) != null)
            continue;
         VehicleStructure.Cell retained = stored.get(member);
         // An outside member needs a stored cell of the root's own block, a loaded position
         // holding air with no tile, and must be new to the shared vacancies set, capped at 32768.
         // A position claimed by two arms throws.
         if (retained == null || retained.state.func_177230_c() != root.func_145838_q()
               || !physical.func_175667_e(member) || physical.func_180495_p(member) != Blocks.field_150350_a.func_176223_P()
               || loadedTile(physical, member) != null || vacancies.size() >= 32768
               || !vacancies.add(member.func_185334_h()))
            throw new IllegalArgumentException("Native arm member is outside the complete source");
         // Witnessed as air with a null tile, so recheck() fails if anything is later placed in
         // the vacancy.
         witnesses.add(new Witness(member.func_185334_h(), Blocks.field_150350_a.func_176223_P(),
            null));
      }
   }

   /** A null supplied generation gets a fresh random one when heads are present. */
   public static Prepared prepare(World physical, VehicleStructure original, BlockPos origin, UUID prospectiveOwner,
           UUID suppliedGeneration) {
      // Cheap argument checks run before any world read; the 32768-cell cap bounds the first pass.
      thread(physical);
      Objects.requireNonNull(original);
      Objects.requireNonNull(origin);
      Objects.requireNonNull(prospectiveOwner);
      if (zero(prospectiveOwner) || suppliedGeneration != null && zero(suppliedGeneration)
            || original.cells.size() > 32768)
         throw new IllegalArgumentException("Invalid native receipt owner or source");
      origin = origin.func_185334_h();
      List<Witness> witnesses = new ArrayList<>();
      // Linked maps keep source order, so later passes visit gears and heads in the order of
      // original.cells; keys are source-relative positions.
      Map<BlockPos, GearTileEntity> gears = new LinkedHashMap<>();
      Map<BlockPos, TileCoupler> nativeTiles = new LinkedHashMap<>();
      // First pass: every cell must be loaded and must have a live tile when its stored data or
      // the live block calls for one; any tile it has must be valid and in place, and each cell is
      // witnessed with its live state and tile.
      for (VehicleStructure.Cell cell : original.cells) {
         BlockPos at = origin.func_177971_a(cell.pos);
         if (!physical.func_175667_e(at))
            throw new IllegalArgumentException("Native receipt chunk unavailable");
         TileEntity tile = loadedTile(physical, at);
         if (cell.hasTileData() || physical.func_180495_p(at).func_177230_c().hasTileEntity(physical.func_180495_p(at)))
            if (tile == null)
               throw new IllegalArgumentException("Native receipt tile unavailable");
         if (tile != null
               && (tile.func_145837_r() || tile.func_145831_w() != physical || !tile.func_174877_v().equals(at)))
            throw new IllegalArgumentException("Native receipt tile identity unavailable");
         witnesses.add(new Witness(at, physical.func_180495_p(at), tile));
         // Classification uses the stored cell's state; a stored Coupler or gear must be backed by
         // a live tile of the matching class.
         if (cell.state.func_177230_c() instanceof BlockCoupler) {
            // A quarantined Coupler is refused here.
            if (!(tile instanceof TileCoupler) || ((TileCoupler) tile).quarantined())
               throw new IllegalArgumentException("Native Coupler retained or unavailable");
            nativeTiles.put(cell.pos, (TileCoupler) tile);
         }
         if (cell.state.func_177230_c() instanceof GearBlock) {
            if (!(tile instanceof GearTileEntity))
               throw new IllegalArgumentException("Native arm unavailable");
            gears.put(cell.pos, (GearTileEntity) tile);
         }
      }
      // After the per-cell checks, the source as a whole must still match the world at origin.
      if (!original.matches(physical, origin))
         throw new IllegalArgumentException("Native receipt original snapshot changed");
      Map<BlockPos, ArmPayload> payloads = new LinkedHashMap<>();
      Map<BlockPos, VehicleArmCouplers.Address> materialized = new HashMap<>();
      // rows starts at the source cell count and grows by each root's payload and stored section
      // cells, capped at 65536: 40000 cells plus an arm with 20000 payload and 6000 stored cells
      // gives 66000 and throws.
      long rows = original.cells.size();
      // Counts only non-materialized payloads that hold Couplers; it is passed to
      // nativeReceiptSnapshot.
      int arms = 0;
      // Shared by all arms, so one vacancy cannot be claimed by two roots.
      Set<BlockPos> vacancies = new HashSet<>();
      // Each arm's membership and payload are covered once, from its controller.
      for (Map.Entry<BlockPos, GearTileEntity> entry : gears.entrySet()) {
         BlockPos rootLocal = entry.getKey();
         GearTileEntity gear = entry.getValue();
         if (gear.hasFailedArmSnapshot())
            throw new IllegalArgumentException("Retained native arm failure");
         // A gear with any arm evidence must name a root that is a gear in this source, is this
         // gear's loaded controller, and has no failed snapshot. Gears without such evidence are
         // skipped.
         if (gear.payload() != null || original.at(rootLocal).hasTileKey("ArmPayload") || gear.hasStoredSections()) {
            BlockPos owner = gear.owner();
            GearTileEntity root = owner == null ? null : gears.get(owner.func_177973_b(origin));
            if (root == null || gear.loadedController() != root || root.hasFailedArmSnapshot())
               throw new IllegalArgumentException("Incomplete native arm membership");
            // Non-root members stop here; their root covers membership and payload once.
            if (root != gear)
               continue;
            nativeMembers(physical, original, origin, root, witnesses, vacancies);
            if (gear.parkingHeld() && !gear.validateParkingHoldInstalled(true))
               throw new IllegalArgumentException("Native arm hold is pending or invalid");
            VehicleStructure.Cell rootCell = original.at(rootLocal);
            ArmPayload payload = gear.payload();
            // No live payload is allowed only when none was retained. An operational arm with no
            // ownership journal needs a retained ArmPayload of the expected tag type equal to the
            // live payload's write(). Every other case throws.
            if (payload == null) {
               if (rootCell.hasTileKey("ArmPayload"))
                  throw new IllegalArgumentException("Retained native arm payload unavailable");
               continue;
            } else if (gear.isOperational() && !payload.hasOwnershipJournal()
                  && rootCell.hasTileKey("ArmPayload", 10)) {
               if (!payload.write().equals(rootCell.tileData().func_74775_l("ArmPayload")))
                  throw new IllegalArgumentException("Native arm retained snapshot changed");
            } else {
               throw new IllegalArgumentException("Native arm requires recovery");
            }
            rows += payload.blocks.cells.size() + gear.storedSectionCells().size();
            if (rows > 65536L)
               throw new IllegalArgumentException("Native receipt metadata budget");
            // Nested gear blocks are refused, so a payload holds only one arm frame level.
            for (VehicleStructure.Cell nested : payload.blocks.cells)
               if (nested.state.func_177230_c() instanceof GearBlock)
                  throw new IllegalArgumentException("Nested native arm frames unsupported");
            // Materialized payloads have their Couplers placed in the source; each must be a
            // native Coupler of the same block at placedCellPosition, pass header(), and belong to
            // only one template.
            if (payload.materialized()) {
               // Each placed template head must have a matching native head in the source.
               for (int i = 0; i < payload.blocks.cells.size(); i++) {
                  VehicleStructure.Cell nested = payload.blocks.cells.get(i);
                  if (nested.state.func_177230_c() instanceof BlockCoupler) {
                     BlockPos at = payload.placedCellPosition(rootLocal, i);
                     VehicleStructure.Cell live = original.at(at);
                     if (live == null || live.state.func_177230_c() != nested.state.func_177230_c()
                           || !nativeTiles.containsKey(at))
                        throw new IllegalArgumentException("Materialized head native owner unavailable");
                     header(nested, live);
                     VehicleArmCouplers.Address address =
                        VehicleArmCouplers.Address.payloadCell(rootLocal, nested.pos);
                     // Maps the native position to its template address, so that head's record and
                     // patch are keyed by the payload address.
                     if (materialized.put(at, address) != null)
                        throw new IllegalArgumentException("Multiple arm templates own one native head");
                  }
               }
               // The placed snapshot, read against original, replaces the payload and is what gets
               // rewritten with patches later.
               payload = payload.snapshotPlaced(rootLocal, original);
            } else if (!payload.blocks.couplers.isEmpty()) {
               arms++;
            }
            payloads.put(rootLocal, payload);
         }
      }
      List<VehicleArmCouplers.Head> heads = new ArrayList<>();
      Map<VehicleArmCouplers.Address, HeadRecord> records = new LinkedHashMap<>();
      // Native heads come first, using the template address when materialized, else a native-cell
      // address; an address with no arm passes the head's own position as its arm position.
      for (Map.Entry<BlockPos, TileCoupler> entry : nativeTiles.entrySet()) {
         BlockPos local = entry.getKey();
         VehicleArmCouplers.Address address = materialized.get(local);
         if (address == null)
            address = VehicleArmCouplers.Address.nativeCell(local);
         VehicleArmCouplers.Head head;
         head = VehicleArmCouplers.nativeReceiptHead(address, address.arm == null ? local : address.arm, local,
            original.at(local).state, entry.getValue());
         heads.add(head);
         // Record data comes from the stored source cell, not from the live tile.
         records.put(address, new HeadRecord(head, original.at(local).tileData()));
      }
      // Captured heads: each non-materialized payload's Couplers are placed by a frame built from
      // the gear's progress and shifted by minus origin, so a frame at x 105 with origin x 100
      // ends at x 5.
      for (Map.Entry<BlockPos, ArmPayload> entry : payloads.entrySet()) {
         if (entry.getValue().materialized())
            continue;
         GearTileEntity gear = gears.get(entry.getKey());
         RigidTransform frame = VehicleArmCouplers.payloadFrame(entry.getValue(), gear, gear.progress());
         frame = new RigidTransform(frame.r, frame.x - origin.func_177958_n(), frame.y - origin.func_177956_o(),
            frame.z - origin.func_177952_p());
         for (int i = 0; i < entry.getValue().blocks.cells.size(); i++) {
            VehicleStructure.Cell cell = entry.getValue().blocks.cells.get(i);
            if (!(cell.state.func_177230_c() instanceof BlockCoupler))
               continue;
            VehicleArmCouplers.Address address =
               VehicleArmCouplers.Address.payloadCell(entry.getKey(), cell.pos);
            VehicleArmCouplers.Head head = VehicleArmCouplers.capturedReceiptHead(address, entry.getKey(), cell,
               frame, entry.getValue().placedCellPosition(entry.getKey(), i),
               entry.getValue().placedCellState(i));
            // Native and captured heads must not share an address; records and the head list grow
            // in step.
            if (records.put(address, new HeadRecord(head, cell.tileData())) != null)
               throw new IllegalArgumentException("Duplicate native receipt address");
            heads.add(head);
         }
      }
      if (heads.size() > 32768)
         throw new IllegalArgumentException("Native receipt head budget");
      // geometry is derived from observed; the identity map pairs the i-th geometry head with the
      // i-th built head, so pairs found on geometry resolve to real addresses.
      VehicleArmCouplers.Snapshot observed = VehicleArmCouplers.nativeReceiptSnapshot(heads, arms);
      VehicleArmCouplers.Snapshot geometry = VehicleArmCouplers.nativeReceiptGeometry(observed);
      Map<VehicleArmCouplers.Head, VehicleArmCouplers.Head> actual = new IdentityHashMap<>();
      for (int i = 0; i < heads.size(); i++)
         actual.put(geometry.heads.get(i), heads.get(i));
      Map<VehicleArmCouplers.Address, VehicleArmCouplers.Address> mates = new HashMap<>();
      // mates is symmetric: a pair A, B stores A to B and B to A, so a partner can be found from
      // either side.
      for (VehicleArmCouplerPairs.Pair pair : VehicleArmCouplerPairs.discoverForNativeReceipt(geometry).pairs) {
         VehicleArmCouplers.Address firstAddress = actual.get(pair.first).address;
         VehicleArmCouplers.Address secondAddress = actual.get(pair.second).address;
         mates.put(firstAddress, secondAddress);
         mates.put(secondAddress, firstAddress);
      }
      Map<UUID, VehicleArmCouplers.Address> unique = new HashMap<>();
      Map<VehicleArmCouplers.Address, UUID> identities = new HashMap<>();
      for (HeadRecord record : records.values()) {
         UUID id = identity(record.data);
         CouplerAssociation prior = CouplerAssociationData.read(record.data);
         // A prior proof needs a nonzero identity equal to its head field, plus nonzero vehicle
         // and generation.
         if (prior != null && (id == null || !prior.head.equals(id) || zero(prior.vehicle) || zero(prior.generation)))
            throw new IllegalArgumentException("Prior native proof identity mismatch");
         VehicleArmCouplers.Address mate = mates.get(record.head.address);
         // A head whose prior proof is in state 2 must not be released and must be mated again
         // with a partner whose own proof is state 2 for the same vehicle and generation.
         if (prior != null && prior.state == 2) {
            if (record.head.released)
               throw new IllegalArgumentException("Expected pair has inconsistent release marker");
            HeadRecord partner = records.get(mate);
            CouplerAssociation other =
               partner == null ? null : CouplerAssociationData.read(partner.data);
            if (other == null || other.state != 2 || !prior.vehicle.equals(other.vehicle)
                  || !prior.generation.equals(other.generation))
               throw new IllegalArgumentException(
                  "Previously paired native head lost its complete prior mate");
         }
         // A captured head (arm address, no native cell) that has no mate now needs a prior proof
         // in state 1.
         if (record.head.address.arm != null && record.head.nativeCell == null && mate == null
               && (prior == null || prior.state != 1))
            throw new IllegalArgumentException("Captured legacy head has no authenticated unpaired proof");
         if (id != null) {
            // Two different addresses carrying one identity throw.
            VehicleArmCouplers.Address before = unique.put(id, record.head.address);
            if (before != null && !before.equals(record.head.address))
               throw new IllegalArgumentException("Different native heads share one identity");
         }
         // Heads without an identity map to null here and get a random one only if patching goes
         // ahead.
         identities.put(record.head.address, id);
      }
      // With no heads there is nothing to patch: the original is returned as the chosen source and
      // the supplied generation, possibly null, is kept.
      if (heads.isEmpty())
         return new Prepared(physical, original, original, origin, suppliedGeneration, observed, witnesses);
      // One generation is shared by every patch in this receipt.
      UUID generation = suppliedGeneration == null ? UUID.randomUUID() : suppliedGeneration;
      for (Map.Entry<VehicleArmCouplers.Address, UUID> entry : identities.entrySet())
         if (entry.getValue() == null)
            entry.setValue(UUID.randomUUID());
      Map<VehicleArmCouplers.Address, NBTTagCompound> patches = new HashMap<>();
      // A patch marks its head as paired exactly when the head has a mate.
      for (HeadRecord record : records.values())
         patches.put(record.head.address,
            patch(record.data, identities.get(record.head.address), prospectiveOwner, generation,
               mates.containsKey(record.head.address)));
      List<VehicleStructure.Cell> chosen = new ArrayList<>();
      // Rebuild pass: a cell keeps its original object unless a native head patch or a rewritten
      // arm payload applies.
      for (VehicleStructure.Cell cell : original.cells) {
         NBTTagCompound data = null;
         TileCoupler nativeTile = nativeTiles.get(cell.pos);
         if (nativeTile != null) {
            // Mirrors the address choice made in the native head loop, so the same patch is found.
            VehicleArmCouplers.Address address = materialized.get(cell.pos);
            if (address == null)
               address = VehicleArmCouplers.Address.nativeCell(cell.pos);
            data = patches.get(address);
         }
         ArmPayload payload = payloads.get(cell.pos);
         if (payload != null) {
            Map<BlockPos, NBTTagCompound> nested = new LinkedHashMap<>();
            // Every Coupler in a retained payload must have a patch under its payload address, or
            // the receipt throws.
            for (VehicleStructure.Cell head : payload.blocks.couplers) {
               NBTTagCompound patch = patches
                  .get(VehicleArmCouplers.Address.payloadCell(cell.pos, head.pos));
               if (patch == null)
                  throw new IllegalArgumentException("Native receipt omitted retained head");
               // Each nested patch is copied and given the head's payload-relative x, y and z.
               NBTTagCompound local = patch.func_74737_b();
               local.func_74768_a("x", head.pos.func_177958_n());
               local.func_74768_a("y", head.pos.func_177956_o());
               local.func_74768_a("z", head.pos.func_177952_p());
               nested.put(head.pos, local);
            }
            if (!nested.isEmpty()) {
               // When any head was rewritten, the root cell's data gains the rebuilt payload; for
               // a root that is also a Coupler, this replaces the native patch chosen above.
               data = cell.tileData();
               data.func_74782_a("ArmPayload", payload.withRejoinedCouplerAssociations(nested).write());
            }
         }
         chosen.add(data == null ? cell : new VehicleStructure.Cell(cell.pos, cell.state, data));
      }
      // Display-only sources stay display-only; others keep their seat, facing and gear count.
      VehicleStructure result = original.displayOnly ? VehicleStructure.display(chosen)
            : new VehicleStructure(chosen, original.seat, original.facing, original.gearCount);
      Prepared prepared =
         new Prepared(physical, original, result, origin, generation, observed, witnesses);
      // Witnesses and the original are checked once more, so a Prepared is returned only if the
      // world still matched after the build.
      prepared.recheck();
      return prepared;
   }

   /**
    * Static helpers only; the class is never instantiated.
    */
   private VehicleArmCouplerNativeReceipt() {
   }
}
