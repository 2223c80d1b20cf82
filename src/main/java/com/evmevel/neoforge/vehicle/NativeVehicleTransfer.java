/*
 * Moves ownership of a ground vehicle between placed blocks and a vehicle entity through the
 * cell-transaction journal. Assembly turns a scanned hull into a vehicle actor, parking writes the
 * actor's hull back as blocks, and Coupler use attaches, releases or splits sections. The player
 * entry points check their preconditions, build a before/after terrain snapshot pair and a
 * schema-tagged recipe compound, and submit them. The FAMILY callbacks then decode that recipe
 * into a Receipt, authorize it with permission and protection probes, publish cells, and swap
 * actor entities under an escrow marker kept in persistent data. PENDING_ACTORS and that marker
 * make escrowed() refuse a second transfer of the same vehicle until release.
 */
package com.evmevel.neoforge.vehicle;

import com.mojang.logging.LogUtils;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.apu.NativeApuEntity;
import com.evmevel.neoforge.builders.NativeBuilderProtection;
import com.evmevel.neoforge.builders.NativeBuilderTransfer;
import com.evmevel.neoforge.coupler.NativeCouplerBlock;
import com.evmevel.neoforge.coupler.NativeCouplerEntity;
import com.evmevel.neoforge.gear.NativeCarriedArmOwnership;
import com.evmevel.neoforge.gear.NativeGearJournal;
import com.evmevel.neoforge.navigation.observer.NativeObserverProtection;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.neoforge.seating.NativeSeatUpdates;
import com.evmevel.neoforge.transfer.NativeCellTransactions;
import com.evmevel.neoforge.transfer.NativeEntityCheckpoint;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.neoforge.waypoint.NativeWaypointEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeVehicleTransfer {
  /**
   * Id under which FAMILY registers; holdsTerrain and preparingTerrain query reservations by this
   * id rather than by a transaction header.
   */
  private static final ResourceLocation FAMILY_ID = ResourceLocation.fromNamespaceAndPath(
      "evmevel", "vehicle_transfer");
  /**
   * Key, inside the entity's NeoForgeData persistent data, of the escrow marker built by marker().
   * Every decoder refuses a recipe entity that already carries it, restoreActor writes it onto
   * published actors, and released removes it once it matches the transaction.
   */
  private static final String ESCROW = "EvmeVelVehicleEscrow";
  /**
   * Exact key set decode accepts for schema 1 and 4 assembly or parking recipes; an extra or
   * missing key is rejected as malformed, so recipe() and decode must change together.
   */
  private static final Set<String> RECIPE_FIELDS = Set.of(
      "Schema", "Parking", "Pilot", "Facing", "Quarter", "Entity");
  /**
   * Schema 7 adds "Riders", written by recipe() only when the seat assignments it is given are not
   * empty.
   */
  private static final Set<String> RIDER_RECIPE_FIELDS = Set.of(
      "Schema", "Parking", "Pilot", "Facing", "Quarter", "Entity", "Riders");
  /**
   * Key set of a schema 3 rigid split recipe, written by split().
   */
  private static final Set<String> SPLIT_FIELDS = Set.of("Schema", "Head", "Entity");
  /**
   * Key set of a schema 6 articulated split recipe; DetachedPosition holds the pose chosen by
   * splitArticulated's candidate search.
   */
  private static final Set<String> ARTICULATED_SPLIT_FIELDS = Set.of(
      "Schema", "Head", "Entity", "DetachedPosition");
  /**
   * Only these top-level entity keys are copied from the original actor into a rigid split's
   * detached actor; decodeSplit writes UUID, Pos and Vehicle itself.
   */
  private static final Set<String> DETACHED_ENTITY_FIELDS = Set.of(
      "Motion", "Rotation", "FallDistance", "Fire", "Air", "OnGround",
      "Invulnerable", "PortalCooldown");
  /**
   * Schema numbers of the continuous variants; the other schemas are literals at their use sites:
   * 2 and 5 coupling, 3 rigid split, 4 assembly or parking, 6 articulated split, 7 assembly or
   * parking with riders.
   */
  private static final int CONTINUOUS_SPLIT = 8;
  private static final int CONTINUOUS_COUPLING = 9;
  /**
   * Continuous split recipes carry Signal in addition to the schema 6 keys; decodeArticulatedSplit
   * compares the whole key set.
   */
  private static final Set<String> CONTINUOUS_SPLIT_FIELDS = Set.of(
      "Schema", "Head", "Entity", "Signal", "DetachedPosition");
  /**
   * Continuous coupling recipes add Signal to the schema 2/5 keys; useCoupler writes Signal only
   * when continuous so the sets match.
   */
  private static final Set<String> CONTINUOUS_COUPLING_FIELDS = Set.of(
      "Schema", "Attach", "Head", "Entity", "Signal");
  private static final Set<String> COUPLING_FIELDS = Set.of(
      "Schema", "Attach", "Head", "Entity");
  /**
   * Exact key sets escrowed() accepts for an escrow marker; marker() adds ActorRoot only when the
   * actor's anchor differs from the header root, as for a split's detached actor.
   */
  private static final Set<String> MARKER_FIELDS = Set.of("Operation", "Owner", "Actor", "Root");
  private static final Set<String> SPLIT_MARKER_FIELDS = Set.of(
      "Operation", "Owner", "Actor", "Root", "ActorRoot");
  // Reuse the structure family's bounds.
  private static final NativeTransferSnapshot.Limits LIMITS = NativeVehicleStructure.LIMITS;
  /**
   * Per-level set of actor UUIDs submitted but not yet released; submit adds them for parking,
   * coupling and split schemas, released removes them, and escrowed() treats a listed vehicle as
   * escrowed. Keyed by level identity and dropped when the level unloads.
   */
  private static final Map<ServerLevel, Set<UUID>> PENDING_ACTORS = new IdentityHashMap<>();
  /**
   * Set on the current thread while authorization posts its synthetic break or place event.
   * requireEntry refuses to start a transfer while it is set, and the is*BreakProbe methods
   * compare its event by identity.
   */
  private static final ThreadLocal<BreakProbe> PROBE = new ThreadLocal<>();

  /**
   * Pairs a posted break event with the header whose reservations it may cover; placeProbe stores
   * one with both parts null.
   */
  private record BreakProbe(
      BlockEvent.BreakEvent event, NativeCellTransactions.Header header) {}

  /**
   * Decoded, in-memory form of one journal operation. The final fields come from a decoder; the
   * mutable ones hold continuous-coupling data plus the checkpoint and futures that the polling
   * callbacks create lazily and keep between calls.
   */
  private static final class Receipt {
    /**
     * True when the operation ends with blocks in the world: parking and Coupler release.
     * Assembly, attachment and both splits pass false.
     */
    final boolean placesTerrain;
    /**
     * original is the actor before the operation; coupled replaces it for couplings and splits
     * (the retained section); detached exists only for splits.
     */
    final ActorReceipt original;
    final ActorReceipt coupled;
    final ActorReceipt detached;
    final List<ActorReceipt> actors;
    /**
     * World cell of the clicked Coupler head; authorize requires it to be air and within reach for
     * couplings.
     */
    final BlockPos coupler;
    /**
     * Terrain side that holds the hull blocks: after for parking, before for assembly, the plan
     * terrain for couplings, and the projected footprint or witness for splits.
     */
    final NativeTransferSnapshot occupied;
    final Set<BlockPos> held;
    NativeVehicleArticulatedSplit articulated;
    BlockPos continuousHead;
    BlockPos signalMate;
    boolean signal;
    Rotation riderProjection;
    /**
     * Cells whose tiles stage() builds through NativeCarriedArmOwnership instead of
     * NativeVehicleStructure; filled by withArmPayloads.
     */
    Set<BlockPos> nativeArmPayload = Set.of();
    /**
     * Entity checkpoint for one direction; checkpointRollback records which direction it was built
     * for.
     */
    NativeEntityCheckpoint checkpoint;
    boolean checkpointRollback;
    /**
     * Actors loaded from their saved tags, keyed by UUID; readyAdditional and authorize fill it
     * and restoreActor publishes from it.
     */
    final Map<UUID, NativeGroundVehicle> staged = new HashMap<>();
    Future<Void> retirement;
    boolean retirementRollback;
    /**
     * Rider seats read from a schema 7 recipe; empty for every other schema.
     */
    Map<UUID, BlockPos> riders = Map.of();
    /**
     * The recipe's Riders compound, compared in authorize against the vehicle's live seat
     * assignments when parking and against the stationary chairs when assembling.
     */
    CompoundTag riderAssignments = new CompoundTag();
    Rotation riderRotation = Rotation.NONE;
    /**
     * Future of the rider receipt checkpoint; riderCheckpointRollback records its direction.
     */
    Future<Void> riderCheckpoint;
    boolean riderCheckpointRollback;

    Receipt(boolean placesTerrain, ActorReceipt original,
        ActorReceipt coupled, ActorReceipt detached, BlockPos coupler,
        NativeTransferSnapshot occupied, Set<BlockPos> held) {
      this.placesTerrain = placesTerrain;
      this.original = original;
      this.coupled = coupled;
      this.detached = detached;
      this.coupler = coupler;
      this.occupied = occupied;
      this.held = held;
      // Lists every actor the operation touches, in the order original, coupled, detached; the
      // entity checkpoint watches each one's anchor chunk.
      this.actors = detached != null ? List.of(original, coupled, detached)
          : coupled != null ? List.of(original, coupled) : List.of(original);
    }

    /**
     * Computes the arm payload cells from the occupied terrain; decoders chain it straight onto
     * the constructor.
     */
    Receipt withArmPayloads(HolderLookup.Provider registries) {
      nativeArmPayload = NativeVehicleArms.nativePayloadPositions(occupied, registries);
      return this;
    }

    /**
     * Actors that must exist once the operation has moved in the given direction. Parking forward
     * expects none and rolled back expects the original; assembly forward expects the original and
     * rolled back expects none; couplings expect the coupled actor (plus detached for splits)
     * forward and the original on rollback.
     */
    List<ActorReceipt> expected(boolean rollback) {
      if (coupled == null) {
        return placesTerrain == rollback ? List.of(original) : List.of();
      }
      if (rollback) {
        return List.of(original);
      }
      return detached == null ? List.of(coupled) : List.of(coupled, detached);
    }

    /**
     * Builds the checkpoint once per direction; switching direction discards staged actors so they
     * are reloaded for the new side. The checkpoint covers each actor's anchor chunk, first throws
     * if any anchor is no longer reserved by this header, and validates each saved chunk record
     * through requireActorRecord.
     */
    NativeEntityCheckpoint checkpoint(ServerLevel world,
        NativeCellTransactions.Header header, boolean rollback) {
      if (checkpoint == null || checkpointRollback != rollback) {
        checkpointRollback = rollback;
        staged.clear();
        checkpoint = new NativeEntityCheckpoint(world,
            actors.stream().map(ActorReceipt::chunk).toList(), () -> {
              for (ActorReceipt actor : actors) {
                if (!NativeCellTransactions.reservedBy(world, header, actor.anchor())) {
                  throw new IllegalStateException(
                      "Vehicle actor checkpoint lost its cell authority");
                }
              }
            }, 2,
            (chunk, saved) -> requireActorRecord(header, this, rollback, chunk, saved));
      }
      return checkpoint;
    }

    /**
     * For continuous couplings, maps each rider of the original's seat assignments to the actor
     * and seat that will hold them. Riders found in an expected actor must also be in the
     * original's assignments and appear once. Riders left over are allowed only on a forward
     * release with a projection, where their projected seat must be a parked seat root in the
     * occupied terrain; they get a target with no actor identity.
     */
    Map<UUID, NativeVehicleRiderReceipts.Target> riderTargets(boolean rollback) {
      if (continuousHead == null) {
        return Map.of();
      }
      CompoundTag originalSeats = assignments(original);
      if (originalSeats.isEmpty()) {
        return Map.of();
      }
      HashMap<UUID, NativeVehicleRiderReceipts.Target> targets = new HashMap<>();
      for (ActorReceipt actor : expected(rollback)) {
        CompoundTag mounted = assignments(actor);
        for (String rider : mounted.getAllKeys()) {
          BlockPos seat = BlockPos.of(mounted.getLong(rider));
          NativeVehicleRiderReceipts.Target target = new NativeVehicleRiderReceipts.Target(
              actor.identity(), actor.anchor(), seat);
          if (!originalSeats.contains(rider, Tag.TAG_LONG)
              || targets.putIfAbsent(UUID.fromString(rider), target) != null) {
            throw new IllegalArgumentException("A Coupler rider has more than one seat owner");
          }
        }
      }
      for (String rider : originalSeats.getAllKeys()) {
        UUID identity = UUID.fromString(rider);
        if (targets.containsKey(identity)) {
          continue;
        }
        if (rollback || !placesTerrain || riderProjection == null) {
          throw new IllegalArgumentException("The Coupler transfer lost an occupied seat");
        }
        // Projects the local seat into the world: a seat at (1,0,0) with projection CLOCKWISE_90
        // rotates to (0,0,1) and is then offset from the original anchor.
        BlockPos position = original.anchor().offset(
            BlockPos.of(originalSeats.getLong(rider)).rotate(riderProjection));
        boolean parkedSeat = occupied.cells().stream().anyMatch(cell ->
            cell.pos.equals(position) && NativeCarriedSeat.root(cell.state));
        if (!parkedSeat) {
          throw new IllegalArgumentException("The detached seat has no stationary owner");
        }
        targets.put(identity, new NativeVehicleRiderReceipts.Target(
            null, original.anchor(), position));
      }
      return targets;
    }

    /**
     * Polled repeatedly; returns true at once when no riders are recorded. Otherwise starts one
     * rider receipt checkpoint per direction and returns false until it completes. Executor
     * rejection means "try again later" rather than failure, while a failed future is cleared and
     * rethrown so a later poll can start a fresh one.
     */
    boolean checkpointRiders(ServerLevel world, NativeCellTransactions.Header header,
        boolean rollback) {
      if (riders.isEmpty()
          && (continuousHead == null || assignments(original).isEmpty())) {
        return true;
      }
      if (riderCheckpoint == null || riderCheckpointRollback != rollback) {
        try {
          Map<UUID, NativeVehicleRiderReceipts.Target> targets = continuousHead != null
              ? riderTargets(rollback)
              : NativeVehicleRiderTransfer.targets(riders, original.identity(),
                  header.root(), riderRotation, placesTerrain != rollback);
          riderCheckpoint = NativeVehicleRiderReceipts.checkpoint(
              world, header.operation(), targets);
          riderCheckpointRollback = rollback;
        } catch (RejectedExecutionException busy) {
          return false;
        }
      }
      if (!riderCheckpoint.isDone()) {
        return false;
      }
      try {
        riderCheckpoint.get();
        return true;
      } catch (ExecutionException unavailable) {
        riderCheckpoint = null;
        throw new CompletionException(unavailable.getCause());
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw new CompletionException(interrupted);
      }
    }

    /**
     * Same polling pattern for the retirement checkpoint of the original identity. Assembly, which
     * neither places terrain nor couples, has no retirement step.
     */
    boolean retire(ServerLevel world, NativeCellTransactions.Header header,
        boolean rollback) {
      if (!placesTerrain && coupled == null) {
        return true;
      }
      if (retirement == null || retirementRollback != rollback) {
        try {
          retirement = NativeVehicleRetirements.checkpoint(
              world, original.identity(), header.owner(), header.operation(), rollback);
          retirementRollback = rollback;
        } catch (RejectedExecutionException busy) {
          return false;
        }
      }
      if (!retirement.isDone()) {
        return false;
      }
      try {
        retirement.get();
        return true;
      } catch (ExecutionException unavailable) {
        retirement = null;
        throw new CompletionException(unavailable.getCause());
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw new CompletionException(interrupted);
      }
    }
  }

  /**
   * Registers FAMILY with NativeCellTransactions so this family's operations are routed to its
   * callbacks.
   */
  public static void register() {
    NativeCellTransactions.register(FAMILY);
  }

  /**
   * True when a transaction of this family has reserved the cell.
   */
  public static boolean holdsTerrain(ServerLevel world, BlockPos pos) {
    return NativeCellTransactions.reservedByFamily(world, FAMILY_ID, pos);
  }

  public static boolean holdsScreenChannels(ServerLevel world, BlockPos pos) {
    // Also holds while the transfer is still preparing.
    return holdsTerrain(world, pos)
        || preparingTerrain(world, pos);
  }

  /**
   * True while a transaction of this family is still preparing its reservation of the cell.
   */
  static boolean preparingTerrain(ServerLevel world, BlockPos pos) {
    return NativeCellTransactions.preparingByFamily(world, FAMILY_ID, pos);
  }

  /**
   * Public assembly always uses mode 0, the grounded Taxi pose.
   */
  public static void assemble(ServerPlayer player, BlockPos controller) {
    assemble(player, controller, 0);
  }

  /**
   * Cockpit modes 0, 1 and 2 map to parked, Taxi and Hover: mode 0 only reports that the cockpit
   * is already parked, mode 1 assembles in vehicle mode 0 and mode 2 in vehicle mode 1. A boarding
   * request needs the pilot set to taxi, and its failures are not shown to the player.
   */
  public static boolean cockpitMode(ServerPlayer player, NativeChairEntity cockpit,
      int mode, boolean boarding) {
    ServerLevel world = player.serverLevel();
    if (!NativeConfigurationAccess.canEditDialog(player, cockpit)
        || cockpit.cockpitTouch() == null
        || mode < 0 || mode > 2
        || (boarding && !cockpit.cockpitPilot().taxi())) {
      return false;
    }
    if (mode == 0) {
      player.displayClientMessage(
          Component.literal("The cockpit is already parked."), true);
      return true;
    }
    try {
      BlockPos controller = NativeVehicleScan.controllerFromCockpit(
          world, cockpit.getBlockPos(), player.getUUID());
      return assemble(player, controller, mode == 2 ? 1 : 0);
    } catch (RuntimeException failure) {
      // Boarding attempts fail quietly.
      if (!boarding) {
        refused(player, failure);
      }
      return false;
    }
  }

  /**
   * Checks entry, a loaded controller and the controller's owner and permissions, scans the hull,
   * and builds a vehicle entity centred on the controller with the scanned hull installed. It then
   * submits the physical hull as before and an all-air copy as after, with a Parking=false,
   * quarter 0 recipe. Any runtime failure is reported to the player and yields false.
   */
  private static boolean assemble(ServerPlayer player, BlockPos controller, int mode) {
    ServerLevel world = player.serverLevel();
    try {
      requireEntry(world, player);
      NativeVehicleScan.requireLoaded(world, controller);
      if (!(world.getBlockEntity(controller)
          instanceof NativeVehicleControllerEntity root)
          || root.ownerId() == null
          || !NativeConfigurationAccess.canEditDialog(player, root)
          || !root.mayOperate(player)) {
        throw new IllegalArgumentException(
            "The installed Vehicle Controller did not authorize assembly");
      }
      NativeVehicleScan.Result hull = NativeVehicleScan.scan(
          world, controller, player.getUUID());
      // The entity is never added to the world here; only its saved tag travels in the recipe, and
      // installAdditional later publishes a copy loaded from that tag.
      NativeGroundVehicle craft = create(world);
      craft.setOwner(root.ownerId());
      craft.setPos(controller.getX() + 0.5D, controller.getY(),
          controller.getZ() + 0.5D);
      craft.install(hull.local(), hull.pilot(), hull.facing());
      // Hover assembly checks lift and pose before anything is submitted, so a failed check leaves
      // the terrain untouched.
      if (mode == 1 && !craft.assembleHover()) {
        throw new IllegalArgumentException(
            "The vehicle needs lift and a clear Hover pose");
      }
      NativeWaypointDeparture departure = root.waypointDeparture();
      // Only an assembly by the controller's owner resumes the remembered route.
      if (departure != null && root.ownerId().equals(player.getUUID())) {
        NativeWaypointEntity waypoint = departure.waypoint(world, controller);
        if (waypoint != null) {
          // Resume the remembered waypoint route.
          craft.resumeWaypoint(departure, waypoint.settings());
        }
      }
      // Assembly's after side blanks every hull cell to air; decode requires this empty
      // counterpart.
      NativeTransferSnapshot empty = air(hull.physical());
      submit(world, player, controller, root.ownerId(), hull.physical(), empty,
          recipe(false, 0, hull.pilot(), hull.facing(), craft,
              NativeVehicleRiderTransfer.stationary(
                  world, hull.physical(), controller)));
      return true;
    } catch (RuntimeException failure) {
      refused(player, failure);
      return false;
    }
  }

  public static void park(ServerPlayer player, NativeGroundVehicle craft) {
    park(player, craft, null);
  }

  /**
   * Snaps the vehicle to its anchor and quarter heading, projects its local snapshot into the
   * world with that rotation and applies the arm parking form. After the arm and canopy clearance
   * checks it submits the current cells (which must be empty) as before and the projected hull as
   * after. The recipe records the live seat assignments, so occupied seats produce schema 7.
   */
  static boolean park(ServerPlayer player, NativeGroundVehicle craft,
      NativeWaypointDeparture departure) {
    ServerLevel world = player.serverLevel();
    try {
      requireEntry(world, player);
      // Cleared again below if the transfer is refused.
      craft.parkedWaypoint(departure);
      if (!mayPark(world, player, craft) || escrowed(craft)) {
        throw new IllegalArgumentException(
            "Only the owner can park a settled vehicle");
      }
      // Example: a vehicle at (10.7, 64.4, -3.2) anchors at (10, 64, -4), since Y is rounded and X
      // and Z are floored.
      BlockPos pos = anchor(craft);
      int turn = quarter(craft.getYRot());
      NativeTransferSnapshot placed = NativeVehicleArms.parking(
          NativeVehicleStructure.translate(
              craft.snapshot(), pos, rotation(turn), world.registryAccess()),
          world.registryAccess());
      NativeVehicleArms.requireClearParking(world, placed, craft);
      NativeVehicleCanopies.requireClearParking(world, placed);
      submit(world, player, pos, craft.owner(), emptyDestination(world, placed), placed,
          recipe(true, turn, craft.pilotSeat(), craft.facing(), craft,
              craft.liveSeatAssignments()));
      return true;
    } catch (RuntimeException failure) {
      craft.parkedWaypoint(null);
      refused(player, failure);
      return false;
    }
  }

  /** Maps a local rack position to its position in the parked hull. */
  static BlockPos parkingRack(NativeGroundVehicle craft, BlockPos rack) {
    // Example: yaw 180 gives quarter 2 and CLOCKWISE_180, so rack (1,0,2) becomes (-1,0,-2) before
    // the anchor offset.
    return anchor(craft).offset(rack.rotate(rotation(quarter(craft.getYRot()))));
  }

  /**
   * Manual Coupler use is never a signal request, and every failure is reported to the player.
   */
  static void toggleCoupler(ServerPlayer player, NativeGroundVehicle craft, BlockPos head) {
    try {
      useCoupler(player, craft, head, false);
    } catch (RuntimeException failure) {
      refused(player, failure);
    }
  }

  /**
   * Signal-driven Coupler use. It returns false without a message when preconditions fail or
   * useCoupler throws IllegalArgumentException, and reports other runtime failures. An attach
   * request also needs the vehicle stopped, the couplers aligned, and an engaged Coupler entity on
   * the block the head faces.
   */
  static boolean signalCoupler(
          ServerPlayer player,
          NativeGroundVehicle craft,
          BlockPos head,
          boolean attach) {
    if (!mayCouple(player.serverLevel(), player, craft, head)
            || !craft.resources().armsReadyToPark()
            || escrowed(craft)) {
      return false;
    }
    if (attach) {
      if (!stationary(craft) || !craft.couplersAligned()) {
        return false;
      }
      Vec3 local = craft.toWorld(head);
      BlockPos headPos = BlockPos.containing(local);
      NativeRawCell cell = craft.snapshot().cells().stream()
              .filter(candidate -> candidate.pos.equals(head))
              .findFirst()
              .orElseThrow();
      Vec3 localFace = Vec3.atLowerCornerOf(
              NativeCouplerBlock.facing(cell.state).getNormal());
      Vec3 face = NativeVehicleHull.rotate(
              localFace,
              craft.getYRot(),
              0.0F,
              craft.facing());
      // The head face's normal is rotated by the vehicle yaw and facing, then snapped to the
      // nearest axis to find the neighbouring block in the world.
      BlockPos matePos = headPos.relative(Direction.getNearest(face.x, face.y, face.z));
      ServerLevel world = player.serverLevel();
      // getChunkNow does not load chunks, so an unloaded mate counts as not engaged.
      LevelChunk chunk = world.getChunkSource().getChunkNow(
              matePos.getX() >> 4,
              matePos.getZ() >> 4);
      if (chunk == null
              || !(chunk.getBlockEntity(matePos) instanceof NativeCouplerEntity mate)
              || !mate.engaged()) {
        return false;
      }
    }
    try {
      useCoupler(player, craft, head, true);
      return true;
    } catch (IllegalArgumentException blocked) {
      return false;
    } catch (RuntimeException failure) {
      refused(player, failure);
      return false;
    }
  }

  /**
   * Chooses attach or detach by whether the head is already attached. The transfer is continuous
   * when it is a signal request, in Hover mode, carrying passengers or moving. A detach that
   * leaves a controlled section goes to splitArticulated when it is continuous or the head is a
   * joint, and to the rigid split otherwise. Remaining cases are planned by NativeVehicleCouplings
   * and submitted as terrain moves.
   */
  private static void useCoupler(
          ServerPlayer player, NativeGroundVehicle craft, BlockPos head, boolean signal) {
    ServerLevel world = player.serverLevel();
    requireEntry(world, player);
    if (!mayCouple(world, player, craft, head)
        || !craft.resources().armsReadyToPark() || escrowed(craft)) {
      throw new IllegalArgumentException(
          "The vehicle owner must be present in grounded Taxi or stopped Hover with all Arms settled");
    }
    BlockPos root = anchor(craft);
    CompoundTag entity = canonicalActor(save(craft));
    NativeTransferSnapshot hull = craft.snapshot();
    boolean attach = !NativeVehicleCouplings.attached(hull, head);
    // Continuous transfers keep the vehicle and its riders live, which is why decodeCoupling then
    // carries the seat assignments over.
    boolean continuous = signal || craft.mode() == 1
        || !craft.getPassengers().isEmpty() || !stationary(craft);
    NativeVehicleCouplings.Sections sections = attach ? null
        : NativeVehicleCouplings.separate(hull, head, !signal);
    BlockPos detachedController = attach ? null
        : NativeVehicleCouplings.detachedController(sections);
    if (detachedController != null
        && (continuous || craft.articulation().isJoint(head))) {
      splitArticulated(world, player, craft, root, entity, hull, head,
          detachedController, sections.detachedHead(), signal, continuous);
      return;
    }
    // Every path below moves terrain or splits rigidly, and both need straight sections.
    if (!craft.couplersAligned()) {
      throw new IllegalArgumentException(
          "Straighten the articulated sections before transferring terrain ownership");
    }
    // Also requires the entity to be centred on the grid and motionless, so a misaligned vehicle
    // is refused here before any plan is made.
    Rotation rotation = couplingRotation(root, entity);
    BlockPos clicked = root.offset(head.rotate(rotation));
    // The clicked Coupler's world cell must be air before either plan is built.
    if (!NativeVehicleScan.requireLoaded(world, clicked)
        .getBlockState(clicked).isAir()) {
      throw new IllegalArgumentException(
          "Clear terrain around the carried Coupler first");
    }
    NativeVehicleCouplings.Plan plan;
    if (attach) {
      // The mate is the cell beyond the head's outward face, rotated into world space; the parked
      // trailer is scanned from there.
      NativeRawCell first = hull.cells().stream()
          .filter(cell -> cell.pos.equals(head)).findFirst().orElseThrow();
      BlockPos mate = root.offset(head.relative(
          NativeCouplerBlock.facing(first.state)).rotate(rotation));
      NativeTransferSnapshot parked = NativeVehicleScan.trailer(
          world, mate, root, craft.owner(), player.getUUID());
      plan = NativeVehicleCouplings.attach(
          hull, head, root, rotation, parked, world.registryAccess(), true,
          !signal);
    } else {
      if (detachedController != null) {
        split(world, player, craft, root, entity, head, rotation);
        return;
      }
      plan = NativeVehicleCouplings.detach(
          sections, root, rotation, world.registryAccess(), true);
    }
    // Signal is written only for schema 9 so that the recipe's key set matches what decodeCoupling
    // expects.
    CompoundTag data = new CompoundTag();
    data.putInt("Schema", continuous ? CONTINUOUS_COUPLING : 5);
    data.putBoolean("Attach", attach);
    if (continuous) {
      data.putBoolean("Signal", signal);
    }
    data.putLong("Head", head.asLong());
    data.put("Entity", entity);
    NativeTransferSnapshot terrain = plan.terrain();
    // Attach takes the trailer blocks from the world (before = terrain, after = air); detach
    // requires the destination to be empty now and writes the plan terrain into it.
    NativeTransferSnapshot empty = attach ? air(terrain)
        : emptyDestination(world, terrain);
    submit(world, player, root, craft.owner(),
        attach ? terrain : empty, attach ? empty : terrain, data);
  }

  /**
   * Thresholds: a drive speed under 0.001 and a squared velocity under 0.000001, that is, a speed
   * under 0.001 blocks per tick.
   */
  private static boolean stationary(NativeGroundVehicle craft) {
    return Math.abs(craft.driveSpeed()) < 0.001D
        && craft.getDeltaMovement().lengthSqr() < 0.000001D;
  }

  /**
   * The vehicle must be the live, admitted entity registered under its UUID, owned by the player,
   * and must drive the head cell. It must be grounded in Taxi or stopped in Hover, not navigating
   * on its own, and either carry the player or be within 8 blocks (64 squared) of the player's
   * eyes.
   */
  private static boolean mayCouple(ServerLevel world, ServerPlayer player,
      NativeGroundVehicle craft, BlockPos head) {
    return craft.level() == world && craft.admitted() && craft.isAlive()
        && world.getEntity(craft.getUUID()) == craft
        && player.getUUID().equals(craft.owner())
        && craft.drivesCell(head)
        && ((craft.mode() == 0 && craft.onGround())
        || (craft.mode() == 1 && stationary(craft)))
        && !craft.autonavigationRunning()
        && (player.getVehicle() == craft
        || (!player.isPassenger()
        && player.getEyePosition().distanceToSqr(craft.toWorld(head)) <= 64.0D));
  }

  /**
   * A rigid split reserves the whole projected hull footprint but uses one unchanged air witness
   * at the root as both before and after, so the journal rewrites no terrain; the actual work is
   * swapping actor entities. decodeSplit checks exactly this shape.
   */
  private static void split(ServerLevel world, ServerPlayer player,
      NativeGroundVehicle craft, BlockPos root, CompoundTag entity,
      BlockPos head, Rotation rotation) {
    NativeTransferSnapshot projection = NativeVehicleStructure.translate(
        craft.snapshot(), root, rotation, world.registryAccess());
    List<BlockPos> held = projection.cells().stream().map(cell -> cell.pos).toList();
    NativeTransferSnapshot witness = new NativeTransferSnapshot(List.of(
        new NativeRawCell(root, NativeVehicleScan.requireLoaded(world, root)
            .getBlockState(root), null, LIMITS.tileBytes())), LIMITS);
    CompoundTag data = new CompoundTag();
    data.putInt("Schema", 3);
    data.putLong("Head", head.asLong());
    data.put("Entity", entity);
    submit(world, player, root, craft.owner(), witness, witness, held, data);
  }

  /**
   * Searches for a pose where the detached section can settle. Heights are the exact controller
   * height, then the height rounded to 1/16 and to 1/2; separations along the outward face are 0,
   * 0.125 and 0.25 blocks. The first candidate whose two resulting actors load admitted, do not
   * intersect, give a valid detached pose and pass the release sweep is submitted.
   */
  private static void splitArticulated(ServerLevel world, ServerPlayer player,
      NativeGroundVehicle craft, BlockPos root, CompoundTag old,
      NativeTransferSnapshot hull, BlockPos head, BlockPos controller,
      BlockPos detachedHead, boolean signal, boolean continuous) {
    NativeGroundVehicle.SavedVehicle saved = NativeGroundVehicle.readSavedVehicle(
        old, world.registryAccess());
    Vec3 centre = craft.toWorld(controller, new Vec3(
        controller.getX(), controller.getY(), controller.getZ()));
    NativeRawCell clicked = hull.cells().stream()
        .filter(cell -> cell.pos.equals(head)).findFirst().orElseThrow();
    Direction face = NativeCouplerBlock.facing(clicked.state);
    // Direction of the clicked Coupler's outer face in world space, flipped
    // when the clicked head belongs to the detached section.
    Vec3 from = craft.toWorld(head);
    Vec3 toward = craft.toWorld(head, new Vec3(
        head.getX() + face.getStepX(),
        head.getY() + 0.5D + face.getStepY(),
        head.getZ() + face.getStepZ())).subtract(from);
    if (head.equals(detachedHead)) {
      toward = toward.scale(-1.0D);
    }
    NativeTransferSnapshot witness = new NativeTransferSnapshot(List.of(
        new NativeRawCell(root, NativeVehicleScan.requireLoaded(world, root)
            .getBlockState(root), null, LIMITS.tileBytes())), LIMITS);
    // Rigid joints try only the current height without separation; movable
    // joints also try rounded heights and small offsets along the face.
    boolean rigid = !craft.articulation().isJoint(head);
    // The LinkedHashSet keeps the try order and drops duplicates: with centre.y 64.53,
    // rint(1032.48)/16 and rint(129.06)/2 both give 64.5, so only 64.53 and 64.5 are tried.
    LinkedHashSet<Double> heights = new LinkedHashSet<>();
    heights.add(centre.y);
    if (!rigid) {
      heights.add(Math.rint(centre.y * 16.0D) / 16.0D);
      heights.add(Math.rint(centre.y * 2.0D) / 2.0D);
    }
    double[] separations = rigid ? new double[] { 0.0D }
        : new double[] { 0.0D, 0.125D, 0.25D };
    // Heights are tried in the outer loop, so every separation at the exact height is tried before
    // any rounded height.
    for (double height : heights) {
      for (double separation : separations) {
        Vec3 candidate = new Vec3(centre.x, height, centre.z)
            .add(toward.scale(separation));
        NativeVehicleArticulatedSplit plan = new NativeVehicleArticulatedSplit(
            old, saved, head, candidate, world.registryAccess(), !signal,
            continuous);
        // Load both resulting actors to test the candidate pose before
        // anything is submitted.
        NativeGroundVehicle retained = loadActor(world, plan.retainedActor);
        NativeGroundVehicle detached = loadActor(world, plan.detachedActor);
        if (!retained.admitted() || !detached.admitted()
            || !detached.validCouplingPose()
            || retained.hull().intersects(retained, detached)
            || !craft.hull().articulate(craft, 0.0D).releaseSweep(
                plan.before, plan.after)) {
          continue;
        }
        CompoundTag data = new CompoundTag();
        data.putInt("Schema", continuous ? CONTINUOUS_SPLIT : 6);
        if (continuous) {
          data.putBoolean("Signal", signal);
        }
        data.putLong("Head", head.asLong());
        data.put("Entity", old);
        data.put("DetachedPosition", NativeVehicleArticulatedSplit.positionTag(
            candidate));
        submit(world, player, root, craft.owner(), witness, witness,
            plan.held, data);
        return;
      }
    }
    // Reached only when every candidate fails; no recipe is submitted.
    throw new IllegalArgumentException(
        "The detached section cannot settle clear of terrain");
  }

  /**
   * Snapshot of the current cells at the hull's target positions, with no tiles. Any non-air block
   * or existing block entity aborts, naming its position. Used as the before side of parking and
   * detachment.
   */
  private static NativeTransferSnapshot emptyDestination(ServerLevel world,
      NativeTransferSnapshot occupied) {
    ArrayList<NativeRawCell> cells = new ArrayList<>(occupied.cells().size());
    for (NativeRawCell cell : occupied.cells()) {
      BlockState current = NativeVehicleScan.requireLoaded(world, cell.pos)
          .getBlockState(cell.pos);
      if (!current.isAir() || world.getBlockEntity(cell.pos) != null) {
        throw new IllegalArgumentException(
            "Parking is obstructed at " + cell.pos.toShortString());
      }
      cells.add(new NativeRawCell(cell.pos, current, null, LIMITS.tileBytes()));
    }
    return new NativeTransferSnapshot(cells, LIMITS);
  }

  /**
   * Requires the saved pose to sit centred on the root within 0.075 blocks in X, Y and Z, with
   * pitch 0 and motion zero within 0.001, and the yaw within 0.075 degrees of a multiple of 90.
   * Example: yaw -90 rounds to turn -1, which floorMod maps to 3, COUNTERCLOCKWISE_90.
   */
  private static Rotation couplingRotation(BlockPos root, CompoundTag actor) {
    ListTag point = actor.getList("Pos", Tag.TAG_DOUBLE);
    ListTag angle = actor.getList("Rotation", Tag.TAG_FLOAT);
    ListTag motion = actor.getList("Motion", Tag.TAG_DOUBLE);
    if (point.size() != 3 || angle.size() != 2 || motion.size() != 3
        || !near(point.getDouble(0), root.getX() + 0.5D, 0.075D)
        || !near(point.getDouble(1), root.getY(), 0.075D)
        || !near(point.getDouble(2), root.getZ() + 0.5D, 0.075D)
        || !near(angle.getFloat(1), 0.0D, 0.001D)
        || !near(motion.getDouble(0), 0.0D, 0.001D)
        || !near(motion.getDouble(1), 0.0D, 0.001D)
        || !near(motion.getDouble(2), 0.0D, 0.001D)) {
      throw new IllegalArgumentException(
          "Center the vehicle over the block grid before using the Coupler");
    }
    float yaw = angle.getFloat(0);
    int turn = Math.round(yaw / 90.0F);
    if (!near(Mth.wrapDegrees(yaw - turn * 90.0F), 0.0D, 0.075F)) {
      throw new IllegalArgumentException(
          "Align the Coupler with a cardinal heading");
    }
    return rotation(Math.floorMod(turn, 4));
  }

  /**
   * A NaN or infinite value is never near anything.
   */
  private static boolean near(double value, double target, double tolerance) {
    return Double.isFinite(value) && Math.abs(value - target) <= tolerance;
  }

  /**
   * A transfer may start only on the server thread for a live, non-spectator player, and never
   * while a probe event is being posted on this thread. That stops event listeners from starting
   * transfers during authorization. World saving must also be on.
   */
  private static void requireEntry(ServerLevel world, ServerPlayer player) {
    if (!world.getServer().isSameThread() || !player.isAlive()
        || player.isSpectator() || player.isRemoved() || PROBE.get() != null) {
      throw new IllegalArgumentException(
          "Vehicle transfer requires an active player on the server thread");
    }
    if (world.noSave) {
      throw new IllegalArgumentException(
          "Enable world saving before moving vehicle ownership");
    }
  }

  /**
   * Reserves every before cell plus the root, so the anchor cell is held even when it is not part
   * of the hull.
   */
  private static void submit(ServerLevel world, ServerPlayer actor, BlockPos root,
      UUID owner, NativeTransferSnapshot before, NativeTransferSnapshot after,
      CompoundTag data) {
    LinkedHashSet<BlockPos> held = new LinkedHashSet<>(before.cells().stream()
        .map(cell -> cell.pos).toList());
    held.add(root);
    submit(world, actor, root, owner, before, after, held, data);
  }

  /**
   * A null operation means the journal refused the request for capacity or recovery. For parking,
   * coupling and split schemas the existing entity's UUID is added to PENDING_ACTORS at once, so
   * escrowed() blocks another use before the transaction reaches it. Assembly adds nothing here.
   */
  private static void submit(ServerLevel world, ServerPlayer actor, BlockPos root,
      UUID owner, NativeTransferSnapshot before, NativeTransferSnapshot after,
      Collection<BlockPos> held, CompoundTag data) {
    NativeCellTransactions.Operation<Receipt> op = NativeCellTransactions.submit(
        world, FAMILY, actor, new NativeCellTransactions.Request(
            root, owner, before, after, held, data));
    if (op == null) {
      throw new IllegalArgumentException(
          "Vehicle transfer is waiting for journal capacity or recovery");
    }
    int schema = data.getInt("Schema");
    if (schema == 2 || schema == 3 || schema == 5 || schema == 6
        || schema == CONTINUOUS_SPLIT || schema == CONTINUOUS_COUPLING
        || data.getBoolean("Parking")) {
      PENDING_ACTORS.computeIfAbsent(world, unused -> new HashSet<>())
          .add(data.getCompound("Entity").getUUID("UUID"));
    }
    String message = schema == 3 || schema == 6 || schema == CONTINUOUS_SPLIT
        ? "Preparing vehicle separation"
        : schema == 2 || schema == 5 || schema == CONTINUOUS_COUPLING
        ? data.getBoolean("Attach") ? "Preparing Coupler attachment"
        : "Preparing Coupler release"
        : data.getBoolean("Parking") ? "Preparing vehicle parking"
        : "Preparing vehicle assembly";
    actor.displayClientMessage(Component.literal(message), true);
  }

  /**
   * Copies each position with the default air state and no tile.
   */
  private static NativeTransferSnapshot air(NativeTransferSnapshot occupied) {
    ArrayList<NativeRawCell> cells = new ArrayList<>(occupied.cells().size());
    for (NativeRawCell cell : occupied.cells()) {
      cells.add(new NativeRawCell(cell.pos, Blocks.AIR.defaultBlockState(),
          null, LIMITS.tileBytes()));
    }
    return new NativeTransferSnapshot(cells, LIMITS);
  }

  /**
   * Parking also needs the vehicle to accept its riders and the player within 8 blocks (64
   * squared).
   */
  private static boolean mayPark(ServerLevel world, ServerPlayer player,
      NativeGroundVehicle craft) {
    return mayOperate(world, player, craft) && craft.canParkWithRiders()
        && player.distanceToSqr(craft) <= 64.0D;
  }

  private static boolean mayOperateStopped(ServerLevel world, ServerPlayer player,
      NativeGroundVehicle craft) {
    return mayOperate(world, player, craft) && craft.canPark();
  }

  private static boolean mayOperate(ServerLevel world, ServerPlayer player,
      NativeGroundVehicle craft) {
    return craft.level() == world && !craft.isRemoved()
        && world.getEntity(craft.getUUID()) == craft
        && player.getUUID().equals(craft.owner());
  }

  /**
   * Continuous couplings recheck the coupling preconditions and require the live seat assignments
   * to equal those in the saved original. Parking uses mayPark; other couplings use
   * mayOperateStopped.
   */
  private static boolean mayTransfer(ServerLevel world, ServerPlayer player,
      NativeGroundVehicle craft, Receipt receipt) {
    if (receipt.continuousHead != null) {
      // Continuous couplings also require unchanged seat assignments.
      return mayCouple(world, player, craft, receipt.continuousHead)
          && assignments(receipt.original).equals(craft.liveSeatAssignments());
    }
    return receipt.coupled == null
        ? mayPark(world, player, craft) : mayOperateStopped(world, player, craft);
  }

  static BlockPos anchor(NativeGroundVehicle craft) {
    return BlockPos.containing(craft.getX(), Math.round(craft.getY()), craft.getZ());
  }

  /**
   * Snaps a yaw to 0–3 quarter turns, allowing 12 degrees of error. Examples: 100 rounds to 1 with
   * a 10-degree error and gives 1; -95 rounds to -1 with a -5-degree error and gives 3. A
   * non-finite yaw is refused.
   */
  private static int quarter(float yaw) {
    int nearest = Math.round(yaw / 90.0F);
    if (!Float.isFinite(yaw) || Math.abs(Mth.wrapDegrees(yaw - nearest * 90.0F)) > 12.0F) {
      throw new IllegalArgumentException(
          "Align the craft within 12 degrees of a cardinal heading before parking");
    }
    return Math.floorMod(nearest, 4);
  }

  /**
   * Quarter turns map clockwise: 1 is CLOCKWISE_90 and 3 is COUNTERCLOCKWISE_90.
   */
  private static Rotation rotation(int turn) {
    return switch (turn) {
      case 0 -> Rotation.NONE;
      case 1 -> Rotation.CLOCKWISE_90;
      case 2 -> Rotation.CLOCKWISE_180;
      case 3 -> Rotation.COUNTERCLOCKWISE_90;
      default -> throw new IllegalArgumentException("Invalid vehicle parking heading");
    };
  }

  /**
   * Creates an entity that has not been added to the world; a null factory result aborts.
   */
  private static NativeGroundVehicle create(ServerLevel world) {
    NativeGroundVehicle craft = NativeVehicleBindings.VEHICLE.create(world);
    if (craft == null) {
      throw new IllegalStateException("Missing native vehicle entity factory");
    }
    return craft;
  }

  /**
   * Schema 4 without riders and 7 with; the field set written here must match RECIPE_FIELDS or
   * RIDER_RECIPE_FIELDS. The entity is stored in canonical form so later comparisons ignore an
   * empty NeoForgeData.
   */
  private static CompoundTag recipe(boolean parking, int turn, BlockPos pilot,
      Direction facing, NativeGroundVehicle craft, CompoundTag riders) {
    CompoundTag encoded = new CompoundTag();
    encoded.putInt("Schema", riders.isEmpty() ? 4 : 7);
    if (!riders.isEmpty()) {
      encoded.put("Riders", riders);
    }
    encoded.putBoolean("Parking", parking);
    encoded.putInt("Quarter", turn);
    encoded.putLong("Pilot", pilot.asLong());
    encoded.putInt("Facing", facing.get3DDataValue());
    encoded.put("Entity", canonicalActor(save(craft)));
    return encoded;
  }

  /**
   * saveWithoutId leaves out "id", which the decoders require to be absent.
   */
  private static CompoundTag save(NativeGroundVehicle craft) {
    return craft.saveWithoutId(new CompoundTag());
  }

  /**
   * Identity, anchor and a private copy of the saved tag; the anchor's chunk is where the
   * checkpoint expects to find this actor.
   */
  private record ActorReceipt(UUID identity, BlockPos anchor, CompoundTag tag) {
    ActorReceipt(CompoundTag tag, BlockPos anchor) {
      this(tag.getUUID("UUID"), anchor, tag.copy());
    }

    ChunkPos chunk() {
      return new ChunkPos(anchor);
    }
  }

  /**
   * Routes coupling and split schemas to their own decoders, then checks an assembly or parking
   * recipe: exact keys, the pose on the journal anchor, held cells equal to the occupied hull, and
   * an all-air empty side. It then reverses and reproduces the hull to prove the block receipt and
   * the entity's saved hull describe the same cells.
   */
  private static Receipt decode(HolderLookup.Provider registries,
      NativeCellTransactions.Header header, NativeTransferSnapshot before,
      NativeTransferSnapshot after, Set<BlockPos> held, CompoundTag encoded) {
    if (encoded.contains("Schema", Tag.TAG_INT)) {
      int schema = encoded.getInt("Schema");
      if (schema == 2 || schema == 5 || schema == CONTINUOUS_COUPLING) {
        return decodeCoupling(registries, header, before, after, held, encoded,
            schema == CONTINUOUS_COUPLING);
      }
      if (schema == 3) {
        return decodeSplit(registries, header, before, after, held, encoded);
      }
      if (schema == 6 || schema == CONTINUOUS_SPLIT) {
        return decodeArticulatedSplit(registries, header, before, after, held,
            encoded, schema == CONTINUOUS_SPLIT);
      }
    }
    int schema = encoded.getInt("Schema");
    boolean occupiedSeats = schema == 7;
    if (!encoded.getAllKeys().equals(occupiedSeats ? RIDER_RECIPE_FIELDS : RECIPE_FIELDS)
        || !encoded.contains("Schema", Tag.TAG_INT)
        || (schema != 1 && schema != 4 && !occupiedSeats)
        || (occupiedSeats && !encoded.contains("Riders", Tag.TAG_COMPOUND))
        || !encoded.contains("Parking", Tag.TAG_BYTE)
        || encoded.getByte("Parking") < 0 || encoded.getByte("Parking") > 1
        || !encoded.contains("Pilot", Tag.TAG_LONG)
        || !encoded.contains("Facing", Tag.TAG_INT)
        || !encoded.contains("Quarter", Tag.TAG_INT)
        || !encoded.contains("Entity", Tag.TAG_COMPOUND)) {
      throw new IllegalArgumentException("Malformed Vehicle transfer recipe");
    }
    boolean parking = encoded.getBoolean("Parking");
    int turn = encoded.getInt("Quarter");
    Rotation rotation = rotation(turn);
    BlockPos pilot = BlockPos.of(encoded.getLong("Pilot"));
    int heading = encoded.getInt("Facing");
    // Facing must be a horizontal 3D data value (2–5, north to east), and assembly must be
    // unrotated.
    if (heading < 2 || heading > 5 || (!parking && turn != 0)) {
      throw new IllegalArgumentException("Invalid vehicle receipt heading");
    }
    Direction.from3DDataValue(heading);
    CompoundTag original = encoded.getCompound("Entity");
    if (!original.hasUUID("UUID") || original.contains("Passengers")
        || original.contains("id") || original.getCompound("NeoForgeData").contains(ESCROW)) {
      throw new IllegalArgumentException("Invalid Vehicle entity owner receipt");
    }
    ListTag point = original.getList("Pos", Tag.TAG_DOUBLE);
    ListTag angle = original.getList("Rotation", Tag.TAG_FLOAT);
    if (point.size() != 3 || angle.size() != 2
        || !Double.isFinite(point.getDouble(0)) || !Double.isFinite(point.getDouble(1))
        || !Double.isFinite(point.getDouble(2))
        || quarter(angle.getFloat(0)) != turn || !Float.isFinite(angle.getFloat(1))) {
      throw new IllegalArgumentException("Malformed Vehicle actor pose receipt");
    }
    BlockPos position = BlockPos.containing(point.getDouble(0),
        Math.round(point.getDouble(1)), point.getDouble(2));
    // The actor must sit on the journal anchor; assembly also requires the
    // exact centred, unrotated pose.
    if (!position.equals(header.root())
        || (!parking && (point.getDouble(0) != position.getX() + 0.5D
            || point.getDouble(1) != position.getY()
            || point.getDouble(2) != position.getZ() + 0.5D
            || angle.getFloat(0) != 0.0F))) {
      throw new IllegalArgumentException("Vehicle actor pose differs from its journal anchor");
    }
    NativeTransferSnapshot occupied = parking ? after : before;
    NativeTransferSnapshot empty = parking ? before : after;
    // The journal may hold only the occupied hull cells, with no extra anchor cell.
    if (!held.equals(new HashSet<>(occupied.cells().stream()
        .map(cell -> cell.pos).toList()))) {
      throw new IllegalArgumentException("Vehicle journal holds cells outside the occupied hull");
    }
    for (NativeRawCell cell : empty.cells()) {
      if (!cell.state.isAir() || cell.hasTile()) {
        throw new IllegalArgumentException("Vehicle parking and assembly require an empty counterpart");
      }
    }
    CompoundTag body = original.getCompound("Vehicle");
    NativeGroundVehicle.SavedVehicle saved = NativeGroundVehicle.readSavedVehicle(
        original, registries);
    NativeTransferSnapshot local = saved.snapshot();
    // For assembly, the world hull (after arm capture, unless schema 1) is shifted to the origin
    // and turned back by the inverse quarter. Example: quarter 1 is undone by
    // rotation(floorMod(-1, 4)) = COUNTERCLOCKWISE_90. It must then serialize identically to the
    // entity's saved local hull.
    if (!parking || schema == 1) {
      NativeTransferSnapshot source = schema == 1 ? occupied
          : NativeVehicleArms.capture(occupied, registries);
      NativeTransferSnapshot hull = NativeVehicleStructure.translate(
          source, BlockPos.ZERO.subtract(header.root()), Rotation.NONE, registries);
      NativeTransferSnapshot assembled = NativeVehicleStructure.translate(
          hull, BlockPos.ZERO, rotation(Math.floorMod(-turn, 4)), registries);
      if (!assembled.write().equals(local.write())) {
        throw new IllegalArgumentException(
            "Vehicle assembly changes its block ownership receipt");
      }
    }
    // The controller tile at local origin and the entity body must both name the header owner, and
    // the body's Pilot, Facing and Blocks must agree with the recipe.
    CompoundTag controller = local.cells().stream()
        .filter(cell -> cell.pos.equals(BlockPos.ZERO)).findFirst().orElseThrow().tile();
    if (!controller.hasUUID("VehicleOwner") || !controller.getUUID("VehicleOwner").equals(header.owner())
        || !body.hasUUID("Owner") || !body.getUUID("Owner").equals(header.owner())
        || !body.contains("Pilot", Tag.TAG_LONG) || body.getLong("Pilot") != pilot.asLong()
        || !body.contains("Facing", Tag.TAG_INT) || body.getInt("Facing") != heading
        || !body.getCompound("Blocks").equals(local.write())) {
      throw new IllegalArgumentException("Vehicle entity hull and exclusive block owner differ");
    }
    // For parking, the reverse check: projecting the saved hull forward with the arm parking form
    // must serialize identically to the occupied terrain.
    if (parking || schema == 1) {
      NativeTransferSnapshot reproduced = NativeVehicleStructure.translate(
          local, header.root(), rotation, registries);
      if (schema != 1) {
        reproduced = NativeVehicleArms.parking(reproduced, registries);
      }
      if (!reproduced.write().equals(occupied.write())) {
        throw new IllegalArgumentException("Vehicle terrain receipt is not a reversible hull");
      }
    }
    Receipt receipt = new Receipt(parking, new ActorReceipt(original, position), null, null,
        null, occupied, held).withArmPayloads(registries);
    if (occupiedSeats) {
      receipt.riderAssignments = encoded.getCompound("Riders").copy();
      // Rider seats are read against the saved hull and occupied terrain with the same root and
      // rotation used for the blocks.
      receipt.riders = NativeVehicleRiderTransfer.read(
          receipt.riderAssignments, saved, occupied, header.root(), rotation, parking);
      // Rider seats are projected with the parking rotation.
      receipt.riderRotation = rotation;
    }
    return receipt;
  }

  /**
   * Checks a coupling recipe, replans the attach or detach from the saved hull, and requires the
   * plan terrain to serialize identically to the occupied side. The replacement actor takes the
   * operation UUID and the retained hull; continuous recipes also carry seats and rider targets.
   * placesTerrain is !attach, because a release writes the section into the world.
   */
  private static Receipt decodeCoupling(HolderLookup.Provider registries,
      NativeCellTransactions.Header header, NativeTransferSnapshot before,
      NativeTransferSnapshot after, Set<BlockPos> held, CompoundTag encoded,
      boolean continuous) {
    if (!encoded.getAllKeys().equals(continuous ? CONTINUOUS_COUPLING_FIELDS : COUPLING_FIELDS)
        || (continuous && !validSignal(encoded))
        || !encoded.contains("Attach", Tag.TAG_BYTE)
        || encoded.getByte("Attach") < 0 || encoded.getByte("Attach") > 1
        || !encoded.contains("Head", Tag.TAG_LONG)
        || !encoded.contains("Entity", Tag.TAG_COMPOUND)) {
      throw new IllegalArgumentException("Malformed Coupler transfer recipe");
    }
    CompoundTag old = encoded.getCompound("Entity");
    if (!old.hasUUID("UUID") || old.contains("Passengers") || old.contains("id")
        || old.getCompound("NeoForgeData").contains(ESCROW) || !header.actor().equals(header.owner())) {
      throw new IllegalArgumentException("Invalid Coupler entity owner receipt");
    }
    BlockPos root = header.root();
    Rotation rotation = couplingRotation(root, old);
    NativeGroundVehicle.SavedVehicle saved = NativeGroundVehicle.readSavedVehicle(old, registries);
    if (!header.owner().equals(saved.owner()) || !couplingMode(old, saved, continuous)
        || Math.abs(saved.speed()) >= 0.001D) {
      throw new IllegalArgumentException("Coupler transfer requires a settled vehicle owner");
    }
    CompoundTag controller = saved.snapshot().cells().stream()
        .filter(cell -> cell.pos.equals(BlockPos.ZERO)).findFirst().orElseThrow().tile();
    if (!controller.hasUUID("VehicleOwner") || !header.owner().equals(controller.getUUID("VehicleOwner"))) {
      throw new IllegalArgumentException("The Coupler Vehicle Controller has another owner");
    }
    BlockPos head = BlockPos.of(encoded.getLong("Head"));
    boolean attach = encoded.getBoolean("Attach");
    NativeTransferSnapshot occupied = attach ? before : after;
    NativeTransferSnapshot empty = attach ? after : before;
    HashSet<BlockPos> positions = new HashSet<>(occupied.cells().stream()
        .map(cell -> cell.pos).toList());
    // add returns false if the root is already an occupied cell, so the anchor must lie outside
    // the section; with it added the set must equal the held cells exactly.
    if (!positions.add(root) || !positions.equals(held) || empty.cells().stream()
        .anyMatch(cell -> !cell.state.isAir() || cell.hasTile())) {
      throw new IllegalArgumentException("Coupler journal terrain differs from its reserved section");
    }
    // Terrain receipts require aligned sections.
    if (!saved.articulation().aligned()) {
      throw new IllegalArgumentException(
          "Coupler transfer requires aligned sections");
    }
    // Schema 2 plans without captured arms; 5 and 9 plan with them.
    boolean capturedArms = encoded.getInt("Schema") != 2;
    boolean signal = continuous && encoded.getBoolean("Signal");
    NativeVehicleCouplings.Plan plan = attach
            ? NativeVehicleCouplings.attach(
            saved.snapshot(), head, root, rotation, occupied,
            registries, capturedArms, !signal)
            : NativeVehicleCouplings.detach(
            saved.snapshot(), head, root, rotation,
            registries, capturedArms, !signal);
    if (!plan.terrain().write().equals(occupied.write()) ) {
      throw new IllegalArgumentException("Coupler journal terrain differs from its exclusive owner");
    }
    // The operation UUID becomes the replacement actor's UUID, so it must differ from the
    // original's.
    if (header.operation().equals(old.getUUID("UUID"))) {
      throw new IllegalArgumentException("Duplicate Coupler vehicle identity");
    }
    CompoundTag next = old.copy();
    next.putUUID("UUID", header.operation());
    writeReplacement(next, plan.retained(), saved.articulation(), BlockPos.ZERO);
    if (continuous) {
      // Carry the seat assignments over to the retained hull.
      NativeVehicleSeats.writeAssignments(next.getCompound("Vehicle"),
          saved.seatAssignments(), plan.retained(), BlockPos.ZERO);
    }
    NativeGroundVehicle.readSavedVehicle(next, registries); // Factory preflight.
    // A released section that contains a controller would be a vehicle of its own, which only the
    // split paths create.
    if (!attach && plan.terrain().cells().stream()
        .anyMatch(cell -> cell.state.is(NativeVehicleBindings.CONTROLLER))) {
      throw new IllegalArgumentException(
          "A controlled section must separate as its own vehicle");
    }
    Receipt receipt = new Receipt(!attach, new ActorReceipt(old, root),
        new ActorReceipt(next, root), null,
        root.offset(head.rotate(rotation)), occupied, held).withArmPayloads(registries);
    if (continuous) {
      receipt.continuousHead = head;
      receipt.signal = signal;
      // A signal attach must find the mate Coupler engaged at authorization, so its world cell is
      // recorded here.
      if (signal && attach) {
        NativeRawCell first = saved.snapshot().cells().stream()
            .filter(cell -> cell.pos.equals(head)).findFirst().orElseThrow();
        receipt.signalMate = root.offset(head.relative(
            NativeCouplerBlock.facing(first.state)).rotate(rotation));
      }
      receipt.riderProjection = rotation;
      // Validate the rider targets up front.
      receipt.riderTargets(false);
    }
    return receipt;
  }

  /**
   * Checks a rigid split recipe: owner-only, settled, no occupied seats, the single-witness
   * terrain shape, and held cells equal to the projected footprint. It builds a retained actor
   * with the operation UUID and a detached actor with a name-based UUID, then test-loads both.
   */
  private static Receipt decodeSplit(HolderLookup.Provider registries,
      NativeCellTransactions.Header header, NativeTransferSnapshot before,
      NativeTransferSnapshot after, Set<BlockPos> held, CompoundTag encoded) {
    if (!encoded.getAllKeys().equals(SPLIT_FIELDS) || !encoded.contains("Head", Tag.TAG_LONG)
        || !encoded.contains("Entity", Tag.TAG_COMPOUND) || !header.owner().equals(header.actor())) {
      throw new IllegalArgumentException("Malformed rigid vehicle separation");
    }
    CompoundTag old = encoded.getCompound("Entity");
    if (!old.hasUUID("UUID") || old.contains("Passengers") || old.contains("id")
        || old.getCompound("NeoForgeData").contains(ESCROW)) {
      throw new IllegalArgumentException("Invalid separation owner receipt");
    }
    BlockPos root = header.root();
    Rotation rotation = couplingRotation(root, old);
    NativeGroundVehicle.SavedVehicle saved = NativeGroundVehicle.readSavedVehicle(old, registries);
    if (!header.owner().equals(saved.owner()) || !couplingMode(old, saved, false)
        || Math.abs(saved.speed()) >= 0.001D
        // Occupied sections are refused.
        || !saved.seatAssignments().isEmpty()) {
      throw new IllegalArgumentException("Separation requires a settled vehicle owned by the player");
    }
    NativeTransferSnapshot projected = NativeVehicleStructure.translate(
        saved.snapshot(), root, rotation, registries);
    HashSet<BlockPos> positions = new HashSet<>(projected.cells().stream()
        .map(cell -> cell.pos).toList());
    NativeRawCell witness = before.cells().getFirst();
    if (before.cells().size() != 1 || after.cells().size() != 1
        || !witness.identical(after.cells().getFirst()) || !witness.pos.equals(root)
        || !witness.state.isAir() || witness.hasTile() || !positions.equals(held)) {
      throw new IllegalArgumentException("Separation does not own its exact hull footprint");
    }
    BlockPos head = BlockPos.of(encoded.getLong("Head"));
    NativeVehicleCouplings.Sections sections = NativeVehicleCouplings.separate(
        saved.snapshot(), head);
    BlockPos controller = NativeVehicleCouplings.detachedController(sections);
    if (controller == null) {
      throw new IllegalArgumentException("The detached section has no Vehicle Controller");
    }
    NativeTransferSnapshot detached = NativeVehicleStructure.translate(
        sections.detached(), BlockPos.ZERO.subtract(controller),
        Rotation.NONE, registries);
    NativeVehicleCouplings.Pilot pilot = NativeVehicleCouplings.pilot(detached);
    BlockPos detachedAnchor = root.offset(controller.rotate(rotation));
    // Derived from the operation id, so recovery that decodes the same recipe derives the same
    // detached UUID.
    UUID detachedId = UUID.nameUUIDFromBytes(("evmevel:rigid_split/"
        + header.operation()).getBytes(StandardCharsets.UTF_8));
    if (header.operation().equals(old.getUUID("UUID")) || detachedId.equals(old.getUUID("UUID"))
        || detachedId.equals(header.operation())) {
      throw new IllegalArgumentException("Duplicate separation vehicle identity");
    }

    CompoundTag retainedActor = old.copy();
    retainedActor.putUUID("UUID", header.operation());
    writeReplacement(retainedActor, sections.retained(), saved.articulation(), BlockPos.ZERO);

    CompoundTag detachedActor = new CompoundTag();
    for (String key : DETACHED_ENTITY_FIELDS) {
      if (old.contains(key)) {
        detachedActor.put(key, old.get(key).copy());
      }
    }
    detachedActor.putUUID("UUID", detachedId);
    ListTag pose = old.getList("Pos", Tag.TAG_DOUBLE);
    // Place the detached actor at its controller's offset from the original pose.
    float yaw = old.getList("Rotation", Tag.TAG_FLOAT).getFloat(0);
    // The detached actor's pose is the original pose plus the controller's local offset rotated by
    // yaw and facing; it must round to the same anchor as the block rotation of the controller,
    // otherwise the two projections disagree.
    Vec3 offset = NativeVehicleHull.rotate(new Vec3(
        controller.getX(), controller.getY(), controller.getZ()), yaw, 0.0F, saved.facing());
    ListTag detachedPosition = new ListTag();
    detachedPosition.add(DoubleTag.valueOf(pose.getDouble(0) + offset.x));
    detachedPosition.add(DoubleTag.valueOf(pose.getDouble(1) + offset.y));
    detachedPosition.add(DoubleTag.valueOf(pose.getDouble(2) + offset.z));
    if (!BlockPos.containing(detachedPosition.getDouble(0),
        Math.round(detachedPosition.getDouble(1)), detachedPosition.getDouble(2))
        .equals(detachedAnchor)) {
      throw new IllegalArgumentException("Split anchor pose changed");
    }
    detachedActor.put("Pos", detachedPosition);

    // The body is stored before writeReplacement runs, so the Blocks and joint pose it writes, and
    // the pilot and facing set after it, all land in this one copy.
    CompoundTag body = old.getCompound("Vehicle").copy();
    detachedActor.put("Vehicle", body);
    writeReplacement(detachedActor, detached, saved.articulation(), controller);
    body.putLong("Pilot", pilot.seat().asLong());
    body.putInt("Facing", pilot.facing().get3DDataValue());
    // Runtime driving state does not carry over to the new section.
    body.putDouble("HoverTarget", detachedPosition.getDouble(1));
    body.remove("PilotAssignment");
    body.remove("SpeedHold");
    body.remove("Autonavigation");

    NativeGroundVehicle.readSavedVehicle(retainedActor, registries); // Factory preflight.
    NativeGroundVehicle.readSavedVehicle(detachedActor, registries); // Factory preflight.
    return new Receipt(false, new ActorReceipt(old, root),
        new ActorReceipt(retainedActor, root),
        new ActorReceipt(detachedActor, detachedAnchor),
        root.offset(head.rotate(rotation)), projected, held);
  }

  /**
   * Writes the new hull into the actor's Vehicle body, rebuilds the articulation from that hull,
   * and copies joint angles from the old articulation shifted by offset. An empty saved pose
   * removes CouplerJointPose rather than storing an empty compound.
   */
  private static void writeReplacement(CompoundTag actor,
      NativeTransferSnapshot snapshot, NativeVehicleArticulation old, BlockPos offset) {
    CompoundTag body = actor.getCompound("Vehicle");
    body.put("Blocks", snapshot.write());
    NativeVehicleArticulation topology = NativeVehicleArticulation.build(snapshot);
    topology.copyAngles(old, offset);
    CompoundTag pose = topology.save();
    if (pose.isEmpty()) {
      body.remove("CouplerJointPose");
    } else {
      body.put("CouplerJointPose", pose);
    }
  }

  /**
   * Checks an articulated split recipe, rebuilds the split plan at the recorded DetachedPosition,
   * and requires its root, held cells and single unchanged air witness to match the journal. Both
   * resulting actors receive their UUIDs and are test-loaded before the Receipt is built.
   */
  private static Receipt decodeArticulatedSplit(
      HolderLookup.Provider registries, NativeCellTransactions.Header header,
      NativeTransferSnapshot before, NativeTransferSnapshot after,
      Set<BlockPos> held, CompoundTag recipe, boolean continuous) {
    if (!recipe.getAllKeys().equals(continuous ? CONTINUOUS_SPLIT_FIELDS : ARTICULATED_SPLIT_FIELDS)
        || (continuous && !validSignal(recipe))
        || !recipe.contains("Head", Tag.TAG_LONG)
        || !recipe.contains("Entity", Tag.TAG_COMPOUND)
        || !recipe.contains("DetachedPosition", Tag.TAG_LIST)
        || !header.actor().equals(header.owner())) {
      throw new IllegalArgumentException("Malformed articulated separation recipe");
    }
    CompoundTag original = recipe.getCompound("Entity");
    if (!original.hasUUID("UUID") || original.contains("Passengers")
        || original.contains("id") || original.getCompound("NeoForgeData").contains(ESCROW)) {
      throw new IllegalArgumentException("Invalid articulated separation owner receipt");
    }
    NativeGroundVehicle.SavedVehicle saved = NativeGroundVehicle.readSavedVehicle(
        original, registries);
    Vec3 movement = NativeVehicleArticulatedSplit.position(
        original.getList("Motion", Tag.TAG_DOUBLE));
    // A continuous split skips the stopped and unoccupied checks, since its riders are carried by
    // riderTargets.
    if (!header.owner().equals(saved.owner()) || !couplingMode(original, saved, continuous)
        || (!continuous
        && (Math.abs(saved.speed()) >= 0.001D || movement.lengthSqr() >= 0.000001D
        // A stopped split refuses occupied sections.
        || !saved.seatAssignments().isEmpty()))) {
      throw new IllegalArgumentException(
          "Articulated separation requires grounded Taxi or stopped Hover");
    }
    BlockPos head = BlockPos.of(recipe.getLong("Head"));
    if (!continuous && !saved.articulation().isJoint(head)) {
      throw new IllegalArgumentException("The selected Coupler does not articulate");
    }
    Vec3 destination = NativeVehicleArticulatedSplit.position(
        recipe.getList("DetachedPosition", Tag.TAG_DOUBLE));
    // The sixth argument mirrors splitArticulated's !signal: it is always true for schema 6, and
    // for schema 8 it is the inverse of the recorded Signal.
    NativeVehicleArticulatedSplit plan = new NativeVehicleArticulatedSplit(
        original, saved, head, destination, registries, !continuous || !recipe.getBoolean("Signal"),
        continuous);
    NativeRawCell witness = before.cells().getFirst();
    if (!plan.root.equals(header.root()) || !plan.held.equals(held)
        || before.cells().size() != 1 || after.cells().size() != 1
        || !witness.identical(after.cells().getFirst()) || !witness.pos.equals(plan.root)
        || !witness.state.isAir() || witness.hasTile()) {
      throw new IllegalArgumentException("Articulated separation reservations changed");
    }
    UUID detachedId = UUID.nameUUIDFromBytes(("evmevel:articulated_split/"
        + header.operation()).getBytes(StandardCharsets.UTF_8));
    if (header.operation().equals(original.getUUID("UUID"))
        || detachedId.equals(original.getUUID("UUID"))
        || detachedId.equals(header.operation())) {
      throw new IllegalArgumentException("Duplicate articulated separation identity");
    }
    plan.retainedActor.putUUID("UUID", header.operation());
    plan.detachedActor.putUUID("UUID", detachedId);
    NativeGroundVehicle.readSavedVehicle(plan.retainedActor, registries); // Factory preflight.
    NativeGroundVehicle.readSavedVehicle(plan.detachedActor, registries); // Factory preflight.
    Receipt receipt = new Receipt(false, new ActorReceipt(original, plan.root),
        new ActorReceipt(plan.retainedActor, plan.root),
        new ActorReceipt(plan.detachedActor, plan.detachedAnchor),
        plan.clicked, before, held);
    receipt.articulated = plan;
    if (continuous) {
      receipt.continuousHead = head;
      receipt.signal = recipe.getBoolean("Signal");
      receipt.riderTargets(false);
    }
    return receipt;
  }

  /**
   * Signal must be a byte holding 0 or 1.
   */
  private static boolean validSignal(CompoundTag recipe) {
    return recipe.contains("Signal", Tag.TAG_BYTE)
        && recipe.getByte("Signal") >= 0
        && recipe.getByte("Signal") <= 1;
  }

  /**
   * Taxi (mode 0) needs the saved OnGround flag. Hover qualifies only for continuous recipes and
   * only when both the drive speed and the saved motion are below the stationary thresholds.
   */
  private static boolean couplingMode(
          CompoundTag actor,
          NativeGroundVehicle.SavedVehicle saved,
          boolean continuous) {
    if (saved.mode() == 0) {
      return actor.getBoolean("OnGround");
    }
    return continuous
            && saved.mode() == 1
            && Math.abs(saved.speed()) < 0.001D
            && NativeVehicleArticulatedSplit.position(
            actor.getList("Motion", Tag.TAG_DOUBLE)).lengthSqr() < 0.000001D;
  }
  /**
   * Loads a copy so the receipt's tag is never mutated; the entity is not added to the world.
   */
  private static NativeGroundVehicle loadActor(ServerLevel world, CompoundTag data) {
    NativeGroundVehicle craft = create(world);
    craft.load(data.copy());
    return craft;
  }

  /**
   * Loads each actor once per UUID and requires that saving it again, without a marker, reproduces
   * the receipt tag exactly.
   */
  private static NativeGroundVehicle stagedActor(ServerLevel world,
      Receipt receipt, ActorReceipt actor) {
    return receipt.staged.computeIfAbsent(actor.identity(), unused -> {
      NativeGroundVehicle staged = loadActor(world, actor.tag());
      if (!sameActor(actor, staged, null)) {
        throw new IllegalStateException("Vehicle actor factory changed its saved receipt");
      }
      return staged;
    });
  }

  private static final NativeCellTransactions.Family<Receipt> FAMILY =
      new NativeCellTransactions.Family<>() {
        @Override
        public ResourceLocation id() {
          return FAMILY_ID;
        }

        @Override
        public NativeTransferSnapshot.Limits limits() {
          return LIMITS;
        }

        @Override
        public Receipt readRecipe(HolderLookup.Provider registries,
            NativeCellTransactions.Header header, NativeTransferSnapshot before,
            NativeTransferSnapshot after, Set<BlockPos> held, CompoundTag encoded) {
          return decode(registries, header, before, after, held, encoded);
        }

        // Rechecks everything at commit time. Moves of an existing actor need the same live,
        // unchanged entity, its permissions and seats; assembly needs the controller and its
        // authorization. A split then checks its anchor, the entity volume, the cell permissions
        // and both poses, and returns early. Every other operation checks lift, seats, clearance
        // and entities, then posts a place probe (parking) or a break probe (all else) for each
        // occupied cell.
        @Override
        public void authorize(ServerLevel world, NativeCellTransactions.Header header,
            ServerPlayer actor, Receipt receipt) {
          BlockPos root = header.root();
          NativeVehicleScan.requireLoaded(world, root);
          NativeGroundVehicle craft = null;
          // Assembly is the only case with no existing actor to match.
          if (receipt.placesTerrain || receipt.coupled != null) {
            if (!(world.getEntity(receipt.original.identity())
                instanceof NativeGroundVehicle current)
                || !mayTransfer(world, actor, current, receipt)
                || (receipt.coupled != null && !current.resources().armsReadyToPark())
                || !sameActor(receipt.original, current, null)) {
              throw new IllegalArgumentException("The vehicle or its owner changed before parking");
            }
            craft = current;
            if (receipt.coupled == null && !receipt.riderAssignments.equals(
                current.liveSeatAssignments())) {
              throw new IllegalArgumentException(
                  "The occupied vehicle seats changed before parking");
            }
            if (receipt.coupled != null) {
              requirePermission(world, header, actor, receipt.coupler);
              // A rider of a continuous coupling is exempt from the reach check.
              if ((receipt.continuousHead == null || actor.getVehicle() != craft)
                  && actor.getEyePosition().distanceToSqr(receipt.coupler.getCenter()) > 64.0D
                  || !NativeVehicleScan.requireLoaded(world, receipt.coupler)
                  .getBlockState(receipt.coupler).isAir()
                  || !world.getBlockState(root).isAir()
                  || world.getBlockEntity(root) != null) {
                throw new IllegalArgumentException(
                    "Clear terrain around the carried Coupler and anchor");
              }
              // The Coupler's live signal request must still match the recipe: requested exactly
              // when a mate was recorded.
              if (receipt.signal
                  && current.resources().couplers.requested(
                  current, receipt.continuousHead) != (receipt.signalMate != null)) {
                throw new IllegalArgumentException(
                    "The carried Coupler signal changed before the transfer");
              }
              if (receipt.signalMate != null
                  && (!(world.getBlockEntity(receipt.signalMate)
                  instanceof NativeCouplerEntity mate)
                  || !mate.engaged())) {
                throw new IllegalArgumentException("The opposing Coupler is open");
              }
            } else if (actor.distanceToSqr(current) > 64.0D) {
              throw new IllegalArgumentException("Move closer to the vehicle before parking");
            }
          } else if (!(world.getBlockEntity(root)
              instanceof NativeVehicleControllerEntity controller)
              || controller.isRemoved() || !header.owner().equals(controller.ownerId())
              || !controller.mayOperate(actor) || actor.distanceToSqr(root.getCenter()) > 64.0D) {
            throw new IllegalArgumentException(
                "The Vehicle Controller or its authorization changed");
          }
          // Refused while a stationary Arm transfer overlaps any held cell.
          if (NativeGearJournal.intersectsTransfer(world, receipt.held)) {
            throw new IllegalArgumentException(
                "Wait for the stationary Arm ownership transfer to finish");
          }
          if (receipt.detached != null) {
            BlockPos detachedAnchor = receipt.detached.anchor();
            if (!NativeVehicleScan.requireLoaded(world, detachedAnchor)
                .getBlockState(detachedAnchor).isAir()
                || world.getBlockEntity(detachedAnchor) != null) {
              throw new IllegalArgumentException(
                  "Clear terrain at the detached Vehicle Controller");
            }
            // The combined bounds of the original and both resulting hulls
            // must be free of other entities.
            NativeGroundVehicle retained = stagedActor(world, receipt, receipt.coupled);
            NativeGroundVehicle detached = stagedActor(world, receipt, receipt.detached);
            // Spans the original and both resulting hulls, widened by 0.125 horizontally; riders
            // of a continuous coupling are exempt.
            AABB bounds = craft.getBoundingBox()
                .minmax(retained.getBoundingBox())
                .minmax(detached.getBoundingBox())
                .inflate(0.125D, 0.0D, 0.125D);
            if (!world.getEntities(craft, bounds,
                entity -> !currentRider(entity, receipt)).isEmpty()) {
              throw new IllegalArgumentException(
                  "Clear players and other entities from the coupled hull");
            }
            for (BlockPos pos : receipt.held) {
              NativeVehicleScan.requireLoaded(world, pos);
              requirePermission(world, header, actor, pos);
            }
            if (receipt.articulated != null) {
              NativeVehicleArticulatedSplit plan = receipt.articulated;
              if (!craft.hull().articulate(craft, 0.0D).releaseSweep(
                  plan.before, plan.after)
                  || retained.hull().intersects(retained, detached)) {
                throw new IllegalArgumentException(
                    "The detached section cannot settle clear of the original hull");
              }
            }
            if (!retained.validCouplingPose() || !detached.validCouplingPose()) {
              throw new IllegalArgumentException(
                  "Both sections need clear poses and sufficient lift or ground support");
            }
            return;
          }
          // A Hover coupling is refused when the coupled actor lacks Hover lift in any section.
          if (receipt.coupled != null && craft.mode() == 1
              && !stagedActor(world, receipt, receipt.coupled).hasHoverLift()) {
            throw new IllegalArgumentException(
                "The resulting vehicle needs sufficient Hover lift in every coupled section");
          }
          // For assembly, the stationary chairs must still hold the recorded riders and may still
          // permit them; the hull boundary is checked against the occupied section.
          if (!receipt.placesTerrain) {
            if (receipt.coupled == null && (!receipt.riderAssignments.equals(
                NativeVehicleRiderTransfer.stationary(world, receipt.occupied, root))
                || !receipt.riders.isEmpty() && !NativeVehicleRiderTransfer.permitsAssembly(
                    world, loadActor(world, receipt.original.tag()), receipt.riders))) {
              throw new IllegalArgumentException(
                  "The occupied stationary chairs or Pilot Seat permission changed");
            }
            HashSet<BlockPos> section = new HashSet<>(receipt.occupied.cells().stream()
                .map(cell -> cell.pos).toList());
            NativeVehicleScan.requireBoundary(world, receipt.occupied, section);
          }
          if (receipt.placesTerrain) {
            NativeVehicleCanopies.requireClearParking(world, receipt.occupied);
            NativeVehicleArms.requireClearParking(world, receipt.occupied, craft);
          }
          // Only the vehicle itself, current continuous riders and riders the transfer allows may
          // be inside the widened hull volume.
          AABB volume = NativeVehicleScan.bounds(receipt.occupied)
              .inflate(0.125D, 0.0D, 0.125D);
          NativeGroundVehicle transferCraft = craft;
          if (!world.getEntities(craft, volume,
              entity -> !currentRider(entity, receipt)
                  && !NativeVehicleRiderTransfer.allows(entity, transferCraft, receipt.riders, root))
              .isEmpty()) {
            throw new IllegalArgumentException(
                "Clear players and other entities from the vehicle hull");
          }
          // Parking cells must still be empty and pass a place probe; assembly and coupling cells
          // pass a break probe as the player.
          for (NativeRawCell cell : receipt.occupied.cells()) {
            LevelChunk chunk = NativeVehicleScan.requireLoaded(world, cell.pos);
            requirePermission(world, header, actor, cell.pos);
            if (receipt.placesTerrain) {
              if (!chunk.getBlockState(cell.pos).isAir()
                  || world.getBlockEntity(cell.pos) != null) {
                throw new IllegalArgumentException(
                    "Parking is obstructed at " + cell.pos.toShortString());
              }
              placeProbe(world, actor, cell);
            } else {
              breakProbe(world, header, actor, cell);
            }
          }
        }

        @Override
        public BlockEntity stage(ServerLevel world, NativeCellTransactions.Header header,
            NativeRawCell cell, Receipt receipt) {
          // Arm payload cells stage through the arm ownership path; others through the structure
          // path.
          return receipt.nativeArmPayload.contains(cell.pos)
              ? NativeCarriedArmOwnership.stagePayload(world, cell)
              : NativeVehicleStructure.stage(cell, world);
        }

        @Override
        public boolean same(CompoundTag expected, CompoundTag actual) {
          return sameTile(expected, actual);
        }

        // Writes a cell only if its state differs, removing the old tile first, through the
        // builder or observer protection path when either state needs it. The flags skip neighbour
        // shape updates, neighbour notification and client sync; released later sends the client
        // updates. A staged tile then replaces whatever is at the cell, and a cell meant to have
        // no tile must be left without one.
        @Override
        public void publish(ServerLevel world, NativeCellTransactions.Header header,
            NativeRawCell before, NativeRawCell after, BlockEntity staged,
            NativeTransferHolds.Lease lease, Receipt receipt) {
          LevelChunk chunk = NativeVehicleScan.requireLoaded(world, after.pos);
          if (chunk.getBlockState(after.pos) != after.state) {
            if (before.hasTile()) {
              world.removeBlockEntity(after.pos);
            }
            boolean written;
            try (NativeTransferHolds.Scope scope = lease.allowOnce(after.pos)) {
              int flags = Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_MOVE_BY_PISTON;
              written = NativeBuilderTransfer.builder(before.state)
                  || NativeBuilderTransfer.builder(after.state)
                  ? NativeBuilderProtection.set(world, after.pos, after.state, flags)
                  : NativeVehicleObservers.block(before.state)
                  || NativeVehicleObservers.block(after.state)
                  ? NativeObserverProtection.set(world, after.pos, after.state, flags)
                  : world.setBlock(after.pos, after.state, flags);
            }
            if (!written) {
              throw new IllegalStateException(
                  "Vehicle block publication refused at " + after.pos.toShortString());
            }
          }
          if (after.hasTile()) {
            if (staged == null) {
              throw new IllegalStateException("Missing staged Vehicle tile");
            }
            world.removeBlockEntity(after.pos);
            world.setBlockEntity(staged);
            staged.setChanged();
          } else if (world.getBlockEntity(after.pos) != null) {
            throw new IllegalStateException("Unexpected tile survived Vehicle publication");
          }
          chunk.setUnsaved(true);
        }

        // True when the occupied side's block is in place but its tile is missing, which is the
        // gap between setBlock and setBlockEntity.
        @Override
        public boolean intermediate(ServerLevel world,
            NativeCellTransactions.Header header,
            NativeRawCell before, NativeRawCell after, Receipt receipt) {
          NativeRawCell occupied = receipt.placesTerrain ? after : before;
          return occupied.hasTile()
              && world.getBlockState(occupied.pos) == occupied.state
              && world.getBlockEntity(occupied.pos) == null;
        }

        // Waits for the checkpoint to load, then stages each expected actor so installAdditional
        // can publish without loading anything.
        @Override
        public boolean readyAdditional(ServerLevel world,
            NativeCellTransactions.Header header, boolean rollback, Receipt receipt) {
          if (!receipt.checkpoint(world, header, rollback).loaded()) {
            return false;
          }
          // Stage every actor expected in this direction.
          for (ActorReceipt actor : receipt.expected(rollback)) {
            stagedActor(world, receipt, actor);
          }
          return true;
        }

        // Removes the original first, except for assembly where none exists, then publishes each
        // forward actor.
        @Override
        public void installAdditional(ServerLevel world,
            NativeCellTransactions.Header header, Receipt receipt) {
          if (receipt.placesTerrain || receipt.coupled != null) {
            removeActor(world, header, receipt, receipt.original, false);
          }
          for (ActorReceipt target : receipt.expected(false)) {
            restoreActor(world, header, receipt, target, false);
          }
        }

        // Rollback removes the forward actors; removeActor with rollback=true tolerates one that
        // is already gone.
        @Override
        public void beforeRollbackAdditional(ServerLevel world,
            NativeCellTransactions.Header header, Receipt receipt) {
          for (ActorReceipt target : receipt.expected(false)) {
            removeActor(world, header, receipt, target, true);
          }
        }

        @Override
        public void rollbackAdditional(ServerLevel world,
            NativeCellTransactions.Header header, Receipt receipt) {
          for (ActorReceipt target : receipt.expected(true)) {
            restoreActor(world, header, receipt, target, true);
          }
        }

        // Each actor must be present with its marker when expected in this direction and absent
        // otherwise.
        @Override
        public boolean additionalMatches(ServerLevel world,
            NativeCellTransactions.Header header, boolean rollback, Receipt receipt) {
          List<ActorReceipt> expected = receipt.expected(rollback);
          for (ActorReceipt target : receipt.actors) {
            Entity actor = actor(world, header, receipt, target, rollback);
            if (expected.contains(target)) {
              if (!(actor instanceof NativeGroundVehicle craft)
                  || !sameActor(target, craft, marker(header, target))) {
                return false;
              }
            } else if (actor != null) {
              return false;
            }
          }
          return true;
        }

        // The three steps run in order and short-circuit, so retirement starts only after the
        // entity checkpoint and the rider checkpoint only after retirement.
        @Override
        public boolean checkpointAdditional(ServerLevel world,
            NativeCellTransactions.Header header, boolean rollback, Receipt receipt) {
          return receipt.checkpoint(world, header, rollback).poll()
              && receipt.retire(world, header, rollback)
              && receipt.checkpointRiders(world, header, rollback);
        }

        // Runs once the transaction ends. It drops the pending entry, refreshes tiles and clients
        // in loaded held chunks (skipped for splits, whose held cells were never rewritten),
        // clears markers that still match this transaction, and releases rider receipts. It logs a
        // rollback error and messages the actor.
        @Override
        public void released(ServerLevel world, NativeCellTransactions.Header header,
            boolean rollback, String error, Receipt receipt) {
          Set<UUID> pending = PENDING_ACTORS.get(world);
          if (pending != null) {
            pending.remove(receipt.original.identity());
            if (pending.isEmpty()) {
              PENDING_ACTORS.remove(world);
            }
          }
          for (BlockPos position : receipt.detached == null ? receipt.held : Set.<BlockPos>of()) {
            if (world.getChunkSource().getChunkNow(
                position.getX() >> 4, position.getZ() >> 4) == null) {
              continue;
            }
            world.invalidateCapabilities(position);
            BlockEntity tile = world.getBlockEntity(position);
            if (tile instanceof NativeCouplerEntity coupler) {
              NativeRedstoneChannels.queueRegistration(coupler);
            }
            if (tile instanceof NativeVehicleControllerEntity controller) {
              NativeWaypointDeparture.queue(controller);
            }
            if (tile instanceof NativeScreenEntity screen) {
              NativeRedstoneChannels.queueRegistration(screen);
            }
            if (tile instanceof NativeChairEntity seat) {
              // Re-queue updates for the published chair; non-proxy seats
              // also resume their vehicle channels.
              NativeSeatUpdates.queue(seat);
              if (!NativeSeatBlock.proxy(seat.getBlockState())) {
                seat.resumeVehicleChannels();
              }
            }
            if (tile instanceof NativeApuEntity apu) {
              apu.refreshChannels();
            }
            BlockState state = world.getBlockState(position);
            world.sendBlockUpdated(position, state, state, Block.UPDATE_CLIENTS);
          }
          for (ActorReceipt target : receipt.expected(rollback)) {
            if (world.getEntity(target.identity()) instanceof NativeGroundVehicle craft
                && craft.getPersistentData().getCompound(ESCROW)
                .equals(marker(header, target))) {
              NativeVehicleRetirements.active(craft);
              craft.getPersistentData().remove(ESCROW);
            }
          }
          // Riders are released when their checkpoint was started or the transaction ended without
          // error.
          if (receipt.riderCheckpoint != null || error.isEmpty()) {
            Set<UUID> riders = receipt.continuousHead == null
                ? receipt.riders.keySet() : receipt.riderTargets(rollback).keySet();
            NativeVehicleRiderReceipts.released(
                world, header.operation(), riders);
          }
          ServerPlayer player = world.getServer().getPlayerList().getPlayer(header.actor());
          if (rollback && !error.isEmpty()) {
            LogUtils.getLogger().warn("Vehicle transfer rolled back at {}: {}",
                header.root().toShortString(), error);
          }
          if (player != null) {
            player.displayClientMessage(Component.literal(rollback
                ? error.isEmpty() ? "Vehicle transfer rolled back" : error
                : receipt.detached != null
                ? "Coupler separated into two vehicles"
                : receipt.coupled != null
                ? receipt.placesTerrain ? "Coupler section released" : "Coupler section attached"
                : receipt.placesTerrain ? "Vehicle parked" : "Vehicle assembled"), true);
          }
        }
      };

  /**
   * Resolves the checkpoint's actor for the target. A different entity visible under the same UUID
   * is tolerated only on the first server tick, only for the original of an operation that moves
   * an existing actor, and only if it has the same owner; it is then discarded.
   */
  private static Entity actor(ServerLevel world, NativeCellTransactions.Header header,
      Receipt receipt, ActorReceipt target, boolean rollback) {
    Entity actual = receipt.checkpoint(world, header, rollback)
        .actor(target.chunk(), target.identity());
    Entity visible = world.getEntity(target.identity());
    if (visible != null && visible != actual) {
      // Only on the first server tick may a stale copy of the original actor,
      // owned by the same owner, be discarded.
      if (world.getServer().getTickCount() != 0
          || (!receipt.placesTerrain && receipt.coupled == null)
          || !target.equals(receipt.original)
          || !(visible instanceof NativeGroundVehicle stale)
          || !header.owner().equals(stale.owner())) {
        throw new IllegalStateException("Vehicle actor moved outside its escrow chunk");
      }
      visible.discard();
    }
    return actual == null || actual.isRemoved() ? null : actual;
  }

  /**
   * Idempotent for recovery: an existing actor matching with this marker, or on rollback matching
   * without one, just gets the marker; any other entity aborts. Otherwise the staged actor is
   * marked and added.
   */
  private static void restoreActor(ServerLevel world,
      NativeCellTransactions.Header header, Receipt receipt, ActorReceipt target,
      boolean rollback) {
    CompoundTag marker = marker(header, target);
    Entity there = actor(world, header, receipt, target, rollback);
    if (there != null) {
      if (there instanceof NativeGroundVehicle current && (sameActor(target, current, marker)
          || rollback && sameActor(target, current, null))) {
        current.getPersistentData().put(ESCROW, marker);
        return;
      }
      throw new IllegalStateException("Vehicle recovery found another entity owner");
    }
    NativeGroundVehicle staged = receipt.staged.get(target.identity());
    if (staged == null || staged.isRemoved()) {
      throw new IllegalStateException("Missing staged Vehicle actor");
    }
    staged.getPersistentData().put(ESCROW, marker);
    if (!world.addFreshEntity(staged)) {
      throw new IllegalStateException("Vehicle actor publication refused");
    }
  }

  /**
   * Forward removal requires the unmarked original; rollback removal requires the marked forward
   * actor or accepts its absence.
   */
  private static void removeActor(ServerLevel world,
      NativeCellTransactions.Header header, Receipt receipt, ActorReceipt target,
      boolean rollback) {
    Entity there = actor(world, header, receipt, target, rollback);
    if (there == null && rollback) {
      return;
    }
    if (!(there instanceof NativeGroundVehicle craft)
        || !sameActor(target, craft, rollback ? marker(header, target) : null)) {
      throw new IllegalStateException("Vehicle owner changed before removal");
    }
    craft.discard();
  }

  /**
   * Seat assignments stored in the actor tag's Vehicle body, keyed by rider UUID string with a
   * long seat position.
   */
  private static CompoundTag assignments(ActorReceipt receiver) {
    return receiver.tag().getCompound("Vehicle").getCompound("SeatAssignments");
  }

  /**
   * A player riding the original vehicle and listed in its seats, for continuous couplings only.
   */
  private static boolean currentRider(Entity entity, Receipt receipt) {
    return receipt.continuousHead != null
        && entity instanceof ServerPlayer rider
        && rider.getVehicle() instanceof NativeGroundVehicle vehicle
        && vehicle.getUUID().equals(receipt.original.identity())
        && assignments(receipt.original).contains(rider.getStringUUID(), Tag.TAG_LONG);
  }

  /**
   * Passenger count must equal the recorded seat count and every passenger must be a listed
   * player.
   */
  private static boolean allRidersRecorded(ActorReceipt receipt,
      NativeGroundVehicle craft) {
    CompoundTag expected = assignments(receipt);
    return expected.size() == craft.getPassengers().size()
        && craft.getPassengers().stream().allMatch(rider ->
        rider instanceof ServerPlayer && expected.contains(
            rider.getStringUUID(), Tag.TAG_LONG));
  }

  /**
   * UUID.fromString throws on any key that is not a UUID.
   */
  private static Set<UUID> riderIdentities(CompoundTag seats) {
    HashSet<UUID> result = new HashSet<>();
    for (String id : seats.getAllKeys()) {
      result.add(UUID.fromString(id));
    }
    return result;
  }

  /**
   * With schema 7 riders, passengers must be players in the rider map instead of matching the
   * actor's own seat record.
   */
  private static boolean sameActor(ActorReceipt actor, NativeGroundVehicle craft,
      CompoundTag marker, Receipt transfer) {
    if (transfer.riders.isEmpty()) {
      return sameActor(actor, craft, marker);
    }
    if (!craft.getPassengers().stream().allMatch(rider ->
        rider instanceof ServerPlayer && transfer.riders.containsKey(rider.getUUID()))) {
      return false;
    }
    return craft.snapshot() != null && craft.getUUID().equals(actor.identity())
        && actorDataMatches(actor, save(craft), marker);
  }

  /**
   * The entity must have a hull, only recorded riders aboard, the receipt UUID and identical
   * canonical saved data.
   */
  private static boolean sameActor(ActorReceipt receipt, NativeGroundVehicle craft,
      CompoundTag marker) {
    // Any passengers must all be riders recorded in the receipt.
    return craft.snapshot() != null
        && (craft.getPassengers().isEmpty() || allRidersRecorded(receipt, craft))
        && craft.getUUID().equals(receipt.identity())
        && actorDataMatches(receipt, save(craft), marker);
  }

  /**
   * Without a marker the saved data must carry none; with one it must match exactly. The marker is
   * removed before comparing so the escrow state does not affect the equality.
   */
  private static boolean actorDataMatches(ActorReceipt receipt, CompoundTag raw,
      CompoundTag marker) {
    CompoundTag canonical = raw.copy();
    CompoundTag data = canonical.getCompound("NeoForgeData");
    if (marker == null ? data.contains(ESCROW)
        : !data.getCompound(ESCROW).equals(marker)) {
      return false;
    }
    data.remove(ESCROW);
    return canonicalActor(canonical).equals(receipt.tag());
  }

  /**
   * Edits the tag in place and returns it; an empty NeoForgeData equals one that is absent.
   */
  private static CompoundTag canonicalActor(CompoundTag raw) {
    // An empty NeoForgeData map is treated as absent.
    if (raw.contains("NeoForgeData", Tag.TAG_COMPOUND)
        && raw.getCompound("NeoForgeData").isEmpty()) {
      raw.remove("NeoForgeData");
    }
    return raw;
  }

  /**
   * Validates a saved chunk: each record bearing one of the receipt's actor UUIDs must be an
   * expected actor in this chunk, appear once, have the vehicle entity type id and match with this
   * transaction's marker. Every expected actor for the chunk must be found, and a null chunk
   * counts as containing none.
   */
  private static void requireActorRecord(NativeCellTransactions.Header header,
      Receipt receipt, boolean rollback, ChunkPos position, CompoundTag chunk) {
    HashMap<UUID, ActorReceipt> expected = new HashMap<>();
    for (ActorReceipt actor : receipt.expected(rollback)) {
      if (actor.chunk().equals(position)) {
        expected.put(actor.identity(), actor);
      }
    }
    if (chunk != null) {
      for (Tag item : chunk.getList("Entities", Tag.TAG_COMPOUND)) {
        CompoundTag raw = (CompoundTag) item;
        if (!raw.hasUUID("UUID") || receipt.actors.stream()
            .noneMatch(actor -> actor.identity().equals(raw.getUUID("UUID")))) {
          continue;
        }
        ActorReceipt target = expected.remove(raw.getUUID("UUID"));
        if (target == null) {
          throw new IllegalStateException(
              "Unexpected or duplicate Vehicle in the saved entity checkpoint");
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE
            .getKey(NativeVehicleBindings.VEHICLE);
        if (!raw.getString("id").equals(type.toString())) {
          throw new IllegalStateException("Saved Vehicle type differs");
        }
        CompoundTag saved = raw.copy();
        saved.remove("id");
        if (!actorDataMatches(target, saved, marker(header, target))) {
          throw new IllegalStateException("Saved Vehicle ownership receipt differs");
        }
      }
    }
    if (!expected.isEmpty()) {
      throw new IllegalStateException("Missing Vehicle in the saved entity checkpoint");
    }
  }

  /**
   * Ties an actor to one transaction; decoders refuse recipe entities that still carry such a
   * marker.
   */
  private static CompoundTag marker(NativeCellTransactions.Header header,
      ActorReceipt actor) {
    CompoundTag data = new CompoundTag();
    data.putUUID("Operation", header.operation());
    data.putUUID("Owner", header.owner());
    data.putUUID("Actor", header.actor());
    data.putLong("Root", header.root().asLong());
    if (!actor.anchor().equals(header.root())) {
      data.putLong("ActorRoot", actor.anchor().asLong());
    }
    return data;
  }

  /**
   * Off the server thread this always answers false. Pending actors, malformed markers, markers
   * naming another owner or anchor, and markers whose transaction is still known all count as
   * escrowed. A marker whose transaction is absent is dropped only when retirement does not block
   * the vehicle and the anchor cell is loaded and air.
   */
  public static boolean escrowed(NativeGroundVehicle craft) {
    if (!(craft.level() instanceof ServerLevel world)
        || !world.getServer().isSameThread()) {
      return false;
    }
    Set<UUID> pending = PENDING_ACTORS.get(world);
    if (pending != null && pending.contains(craft.getUUID())) {
      return true;
    }
    CompoundTag data = craft.getPersistentData();
    if (!data.contains(ESCROW)) {
      return retirementBlocks(world, craft);
    }
    CompoundTag saved = data.getCompound(ESCROW);
    boolean detached = saved.contains("ActorRoot", Tag.TAG_LONG);
    if (!saved.getAllKeys().equals(detached ? SPLIT_MARKER_FIELDS : MARKER_FIELDS)
        || !saved.hasUUID("Operation") || !saved.hasUUID("Owner")
        || !saved.hasUUID("Actor") || !saved.contains("Root", Tag.TAG_LONG)) {
      return true;
    }
    BlockPos root = BlockPos.of(saved.getLong("Root"));
    BlockPos actorRoot = detached ? BlockPos.of(saved.getLong("ActorRoot")) : root;
    if (!saved.getUUID("Owner").equals(craft.owner()) || !actorRoot.equals(anchor(craft))) {
      return true;
    }
    // The match predicate lets a transaction count only if one of its actors has this UUID at this
    // anchor.
    var state = NativeCellTransactions.escrowState(world, FAMILY,
        saved.getUUID("Operation"), root, craft.owner(), saved.getUUID("Actor"),
        receipt -> receipt.actors.stream().anyMatch(actor ->
            actor.identity().equals(craft.getUUID())
                && actor.anchor().equals(actorRoot)));
    // Any transaction state other than ABSENT keeps the vehicle escrowed.
    if (state != NativeCellTransactions.EscrowState.ABSENT) {
      return true;
    }
    if (retirementBlocks(world, craft)) {
      return true;
    }
    LevelChunk chunk = world.getChunkSource().getChunkNow(
        actorRoot.getX() >> 4, actorRoot.getZ() >> 4);
    // Drop a stale marker only when the anchor cell is loaded and air.
    if (chunk != null && chunk.getBlockState(actorRoot).isAir()) {
      data.remove(ESCROW);
      return false;
    }
    return true;
  }

  /**
   * As a side effect, discards a vehicle whose retirement is complete; anything other than ACTIVE
   * blocks use.
   */
  private static boolean retirementBlocks(ServerLevel world, NativeGroundVehicle craft) {
    NativeVehicleRetirements.State state = NativeVehicleRetirements.admission(world, craft);
    if (state == NativeVehicleRetirements.State.RETIRED) {
      craft.discard();
    }
    return state != NativeVehicleRetirements.State.ACTIVE;
  }

  /**
   * The player must be allowed to interact and use the held item at the cell, the cell must not be
   * held for a ramp, and a hold counts only if this transaction reserved it.
   */
  private static void requirePermission(ServerLevel world,
      NativeCellTransactions.Header header, ServerPlayer actor, BlockPos pos) {
    if (!world.mayInteract(actor, pos)
        || !actor.mayUseItemAt(pos, Direction.UP, actor.getMainHandItem())
        || NativeRampHeldOwners.foreignToCellReservation(world, pos)
        // A held cell is admissible only when this transaction reserved it.
        || (NativeTransferHolds.reserved(world, pos)
        && !NativeCellTransactions.reservedBy(world, header, pos))) {
      throw new IllegalArgumentException(
          "A protection or ownership rule refused " + pos.toShortString());
    }
  }

  /**
   * Checks the player's block action restriction and storage access, reads storage contents where
   * supported, then posts a real break event with PROBE set so listeners can recognize it. A
   * cancelled event refuses the cell, and the previous probe is restored even when an exception is
   * thrown.
   */
  private static void breakProbe(ServerLevel world,
      NativeCellTransactions.Header header, ServerPlayer player, NativeRawCell cell) {
    if (player.blockActionRestricted(world, cell.pos, player.gameMode.getGameModeForPlayer())) {
      throw new IllegalArgumentException(
          "The player cannot remove vehicle cell " + cell.pos.toShortString());
    }
    BlockEntity tile = world.getBlockEntity(cell.pos);
    NativeVehicleScan.requireStorageAccess(world, cell.pos, cell.state, tile,
        header.owner(), player.getUUID());
    if (NativeVehicleRftoolsCell.supports(cell.state)) {
      // Check the storage contents before the break event fires.
      NativeVehicleRftoolsCell.contents(
          tile.saveWithFullMetadata(world.registryAccess()));
    }
    BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(
        world, cell.pos, cell.state, player);
    BreakProbe previous = PROBE.get();
    PROBE.set(new BreakProbe(event, header));
    try {
      if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
        throw new IllegalArgumentException(
            "A break protection rule refused " + cell.pos.toShortString());
      }
    } finally {
      if (previous == null) {
        PROBE.remove();
      } else {
        PROBE.set(previous);
      }
    }
  }

  /**
   * Accepts only the exact event object being probed, and only for a cell reserved by that probe's
   * transaction.
   */
  public static boolean isAuthorizedBreakProbe(BlockEvent.BreakEvent event) {
    BreakProbe probe = PROBE.get();
    // Only the exact probe event for a cell reserved by its transaction.
    return probe != null && probe.event == event
        && event.getLevel() instanceof ServerLevel world
        && NativeCellTransactions.reservedBy(world, probe.header, event.getPos());
  }

  /**
   * Like isAuthorizedBreakProbe, but keyed on the block being an Arm block rather than on the
   * reservation.
   */
  public static boolean isGearBreakProbe(BlockEvent.BreakEvent event) {
    BreakProbe probe = PROBE.get();
    return probe != null && probe.event == event
        && NativeVehicleArms.block(event.getState());
  }

  public static boolean isBuilderBreakProbe(BlockEvent.BreakEvent event) {
    BreakProbe probe = PROBE.get();
    return probe != null && probe.event == event
        && NativeBuilderTransfer.builder(event.getState());
  }

  public static boolean isObserverBreakProbe(BlockEvent.BreakEvent event) {
    BreakProbe probe = PROBE.get();
    return probe != null && probe.event == event
        && NativeVehicleObservers.block(event.getState());
  }

  /**
   * Posts a place event as the player for the block parking will write. The overrides report the
   * cell's future state, because the snapshot holds the current air. PROBE is set with null parts
   * so requireEntry refuses new transfers while no break probe can match.
   */
  private static void placeProbe(ServerLevel world, ServerPlayer player, NativeRawCell cell) {
    BlockState below = NativeVehicleScan.requireLoaded(world, cell.pos.below())
        .getBlockState(cell.pos.below());
    BlockSnapshot previous = BlockSnapshot.create(world.dimension(), world, cell.pos);
    BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(
        previous, below, player) {
      @Override
      public BlockState getPlacedBlock() {
        return cell.state;
      }

      @Override
      public BlockState getState() {
        return cell.state;
      }
    };
    BreakProbe previousProbe = PROBE.get();
    // Mark this thread as probing while the place event runs; no break probe
    // matches this marker.
    PROBE.set(new BreakProbe(null, null));
    try {
      if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
        throw new IllegalArgumentException(
            "A placement protection rule refused " + cell.pos.toShortString());
      }
    } finally {
      if (previousProbe == null) {
        PROBE.remove();
      } else {
        PROBE.set(previousProbe);
      }
    }
  }

  /**
   * Equal references or equal tags match at once; if only one side is null they differ; otherwise
   * both are compared after canonicalization.
   */
  static boolean sameTile(CompoundTag expected, CompoundTag actual) {
    if (Objects.equals(expected, actual)) {
      return true;
    }
    if (expected == null || actual == null) {
      return false;
    }
    // Compare both records in canonical form.
    return canonicalTile(expected).equals(canonicalTile(actual));
  }

  /**
   * Works on a copy. Canopy helper data is normalized, and a false keepPacked or an empty
   * NeoForgeData is removed so it equals its absence.
   */
  private static CompoundTag canonicalTile(CompoundTag raw) {
    CompoundTag result = raw.copy();
    NativeVehicleCanopies.canonicalizeHelper(result);
    // An explicit false keepPacked is treated like an absent one.
    if (result.contains("keepPacked", Tag.TAG_BYTE) && !result.getBoolean("keepPacked")) {
      result.remove("keepPacked");
    }
    if (result.contains("NeoForgeData", Tag.TAG_COMPOUND)
        && result.getCompound("NeoForgeData").isEmpty()) {
      result.remove("NeoForgeData");
    }
    return result;
  }

  /**
   * Falls back to a generic message when the failure has none.
   */
  private static void refused(ServerPlayer player, RuntimeException failure) {
    player.displayClientMessage(Component.literal(
        Objects.toString(failure.getMessage(), "Vehicle transfer refused")), true);
  }

  /**
   * Drops the level's pending set so the identity map does not keep an unloaded level.
   */
  @SubscribeEvent
  public static void unload(LevelEvent.Unload event) {
    if (event.getLevel() instanceof ServerLevel world) {
      PENDING_ACTORS.remove(world);
    }
  }

  private NativeVehicleTransfer() {
  }
}
